/*
 * A chat message bubble that shows either a text line or a picture thumbnail, drawn over a bubble
 * shape with an optional tail at the top corner. Subclasses choose the side through isLeft() and
 * supply the drawables in their own init(). The side decides the padding, the text colour and
 * where the bubble and tail are drawn. setBackgroundResource and setTailResource only store
 * drawables for this class's onDraw. Both are skipped when the id is unchanged.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.AImageStore;
import com.jaltanex.smoocci.model.ChatImageStore;
import com.jaltanex.smoocci.model.Message;
import com.jaltanex.smoocci.utils.DinamicDimensions;

public abstract class ChatBubble extends LinearLayout {

    /**
     * Resource ids of the stored drawables, compared against new ids to skip reloading the same
     * one.
     */
    private int mTailResource;
    private int mBubbleResource;
    protected Drawable mTailDrawable;
    protected Drawable mBubbleDrawable;

    /**
     * When true, onDraw also paints the tail drawable. It is toggled per bubble through
     * setTailMode.
     */
    protected boolean mTailMode;
    private FontTextView mTextView;
    private ImageView mPicture;

    public ChatBubble(Context context) {
        super(context);
        init();
    }

    public ChatBubble(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * This runs from the constructor, and subclasses call it through super.init(). isLeft() is
     * called here, before any subclass fields are set, so overrides must return a value that does
     * not depend on those fields.
     */
    protected void init()
    {
        setOrientation(VERTICAL);
        // A LinearLayout normally skips onDraw. This call makes the bubble and tail drawing below
        // actually happen.
        setWillNotDraw(false);

        mTextView = new FontTextView(getContext());
        addView(mTextView);
        mPicture = new ImageView(getContext());
        addView(mPicture);

        if (isLeft())
        {
            // Half the tail width is added on the tail's side so the content clears the tail. For
            // example, with a tail width of 47, the left padding is 40 + 23 = 63.
            setPadding(leftPadding() + tailWidth()/2, topPadding(), rightPadding(), bottomPadding());
            mTextView.setTextColor(TheApp.getColorResId(R.color.textDark));
        }
        else
        {
            setPadding(leftPadding(), topPadding(), rightPadding() + tailWidth()/2, bottomPadding());
            mTextView.setTextColor(TheApp.getColorResId(R.color.textWhite));
        }

        // Text wraps at half the display width, so a bubble never spans the whole screen.
        mTextView.setMaxWidth((int)(DinamicDimensions.getInstance().getCurrentDisplayWidth() * 0.5f));
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_medium_textsize));
    }

    public void setText(CharSequence text)
    {
        // The text and picture views replace each other. Showing text hides the picture, and
        // setPicture does the reverse.
        if (mPicture!=null)
            mPicture.setVisibility(GONE);

        if (mTextView !=null) {
            mTextView.setText(text);
            mTextView.setVisibility(VISIBLE);
        }
    }

    public void setPicture(final Message msg)
    {
        if (mPicture!=null)
        {
            mPicture.setVisibility(VISIBLE);
            // A thumbnail already cached on the message is used first, and the image store is
            // asked only when none is cached.
            Bitmap thumb = msg.getPictureThumb();

            if (thumb==null)
                thumb = ChatImageStore.getInstance().getChatThumbImage(msg.getPictureUrl(), new AImageStore.OnImageReadyListener() {
                    @Override
                    public void OnImageReady(Bitmap bitmap) {
                        mPicture.setImageBitmap(bitmap);
                        msg.setPictureThumb(bitmap);
                    }
                });

            // A non-null result from the store is used at once and cached on the message. A null
            // result means the image is not ready yet, so the placeholder shows until the listener
            // fires.
            if (thumb!=null)
            {
                mPicture.setImageBitmap(thumb);
                msg.setPictureThumb(thumb);
            }
            else
                mPicture.setImageResource(R.drawable.chat_image_placeholder);

        }

        if (mTextView!=null)
            mTextView.setVisibility(GONE);
    }

    /**
     * This replaces View's background handling. It does not call super, so the view's real
     * background is left unchanged. An id of 0 clears the stored drawable, and a repeated non-zero
     * id skips loading the drawable again.
     */
    public void setBackgroundResource( @DrawableRes int bubbleResId)
    {
        if (bubbleResId==0 || bubbleResId != mBubbleResource)
        {
            mBubbleDrawable = bubbleResId!=0 ? TheApp.getDrawableResId(bubbleResId) : null;
            mBubbleResource = bubbleResId;
        }
    }

    /**
     * Same rules as setBackgroundResource, for the tail drawable.
     */
    public void setTailResource( @DrawableRes int tailResId)
    {
        if (tailResId==0 || tailResId != mTailResource)
        {
            mTailDrawable = tailResId!=0 ? TheApp.getDrawableResId(tailResId) : null;
            mTailResource = tailResId;
        }
    }

    public void setTailMode(boolean tailMode)
    {
        mTailMode = tailMode;
    }

    protected abstract boolean isLeft();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The bubble is never shorter than the tail, so a one-line message still fits the whole
        // tail.
        if (height< tailHeight())
            height = tailHeight();

        setMeasuredDimension(width, height);
    }

    private int tailHeight()
    {
        // The tail height is half the avatar dimension. For example, a 104px avatar gives a 52px
        // tail.
        return (int)(getResources().getDimension(R.dimen.avatar_width_height) * 0.5f);
    }

    private int tailWidth()
    {
        // Keeps the tail's 94:104 width-to-height ratio. For example, 52*94/104 gives a width of
        // 47.
        return tailHeight()*94/104;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBubbleDrawable!=null)
        {
            // The bubble starts 45% of a tail width in from the tail's side, so the tail sticks
            // out past the bubble's edge. For example, with a tail width of 47 the bubble starts
            // at x = 21.
            if (isLeft())
                mBubbleDrawable.setBounds((int)(tailWidth()*0.45f), 0, getWidth(), getHeight());
            else
                mBubbleDrawable.setBounds(0, 0, (int)(getWidth()-tailWidth()*0.45f), getHeight());
            mBubbleDrawable.draw(canvas);
        }

        // The tail is drawn after the bubble, so it lies on top of the bubble's corner.
        if (mTailMode && mTailDrawable!=null)
        {
            if (isLeft())
                mTailDrawable.setBounds(0, 0, tailWidth(), tailHeight());
            else
                mTailDrawable.setBounds(getWidth()-tailWidth(), 0, getWidth(), tailHeight());
            mTailDrawable.draw(canvas);
        }

        // The bubble and tail are painted before the children are drawn, so the text and picture
        // appear on top of them.
        super.onDraw(canvas);
    }

    /**
     * Fixed padding in raw pixels. It does not scale with screen density.
     */
    private int bottomPadding() {
        return 20;
    }

    private int leftPadding() {
        return 40;
    }

    private int rightPadding() {
        return 40;
    }

    private int topPadding() {
        return 20;
    }
}
