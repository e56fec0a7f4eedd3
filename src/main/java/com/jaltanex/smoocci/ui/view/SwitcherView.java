/*
 * Draws a horizontal segmented switch on a gradient strip. Each unselected cell is painted white
 * with coloured text, and the selected cell lets the gradient show through with white text. onDraw
 * computes the shared geometry fields itemWidth, centerX and realWidth, and onTouchEvent reuses
 * them for hit testing, so taps map to cells only after a first draw. A tap, toogle or
 * setSelectedId moves the selection through changePos and then starts a SwitchAnimation. That
 * animation stores its progress in mInterpolatedTime, which onDraw reads to slide the highlight
 * from the old cell to the new one.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.FontUtils;

public class SwitcherView extends TextView {

    /**
     * Items in display order. This stays null until setItems; while it is null, onDraw stops after
     * reading sizes and touches go to TextView.
     */
    private Item mItems[];
    private int mCurPos = 0;
    /**
     * Selection before the latest change; the slide animation starts from this cell.
     */
    private int mLastPos = 0;
    private Paint paintColor;
    private Paint paintTextColor;
    private Paint paintWhite;
    private Paint paintTextWhite;
    /**
     * Set by ACTION_DOWN, so only an UP that follows a DOWN on this view counts as a tap.
     */
    private boolean isDowned = false;
    private OnSwitchListener mOnSwitchListener = null;
    private boolean mIsAnimatedNow = false;
    /**
     * Progress of the running switch animation after interpolation; onDraw uses it to place the
     * sliding highlight.
     */
    private float mInterpolatedTime;
    private final Rect textBounds = new Rect();
    private Paint paintBg;
    /**
     * Gap in pixels between the view edge and the strip on every side; setNoBorder sets it to 0.
     */
    private int outerBorder = 15;
    /**
     * Inset of each cell inside its slot, which leaves 2*innerBorder of gradient between
     * neighbouring cells as a divider.
     */
    private int innerBorder = 2;
    /**
     * itemWidth, centerX and realWidth are computed in onDraw and read by touch handling and the
     * draw helpers.
     */
    private int itemWidth;
    private int centerX;
    private int realWidth;
    TextPaint textPaint;

    public void setItems(Item[] items){
        mItems = items;
    }

    public static class Item {
        public int id;
        public String title;
        public Drawable icon;
        public Drawable icon_colored;

        public Item(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public Item(int id, String title, Drawable icon, Drawable icon_colored) {
            this(id, title);
            this.icon = icon;
            this.icon_colored = icon_colored;
        }
    }

    public SwitcherView(Context context) {
        super(context);
        init();
    }

    public SwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Records the previous position for the animation and wraps any index past the end to 0, so
     * toogle cycles 0, 1, ..., n-1, 0; negative values are not wrapped.
     */
    private void changePos(int pos) {
        mLastPos = mCurPos;
        mCurPos = pos;
        if (mCurPos >= mItems.length) {
            mCurPos = 0;
        }
    }

    /**
     * Selects the item with the given id without notifying the listener. Every matching item
     * triggers a change and a new animation, so with duplicate ids the last match wins; an unknown
     * id leaves the selection unchanged.
     */
    public void setSelectedId(int id) {
        for (int i = 0; i < mItems.length; i++)
            if (mItems[i].id == id) {
                changePos(i);
                update();
            }
    }

    /**
     * Builds the paints once. paintColor is the accent, paintWhite fills the white cells, and the
     * two text paints share size and typeface; textPaint only measures title widths when placing
     * icons.
     */
    private void init() {
        setSingleLine();

        paintBg = new Paint();
        paintBg.setAntiAlias(true);

        paintColor = new Paint();
        paintColor.setAntiAlias(true);
        paintColor.setColor(TheApp.getColorResId(R.color.colorAccent));

        paintWhite = new Paint();
        paintWhite.setAntiAlias(true);
        paintWhite.setColor(getContext().getResources().getColor(android.R.color.white));

        paintTextColor = new Paint();
        paintTextColor.setAntiAlias(true);
        // Captures the TextView text colour at construction; nothing shown here updates this paint
        // afterwards.
        paintTextColor.setColor(getCurrentTextColor());
        paintTextColor.setTextSize(getContext().getResources().getDimension(R.dimen.big_medium_textsize));
        paintTextColor.setTypeface(FontUtils.getTypeface());

        paintTextWhite = new Paint();
        paintTextWhite.setAntiAlias(true);
        paintTextWhite.setColor(getContext().getResources().getColor(android.R.color.white));
        paintTextWhite.setTextSize(getContext().getResources().getDimension(R.dimen.big_medium_textsize));
        paintTextWhite.setTypeface(FontUtils.getTypeface());

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.big_medium_textsize));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width follows the parent's spec, so a 600 px width yields a 100 px height.
        int measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // height is always 1/6 of the width
        setMeasuredDimension(measuredWidth, measuredWidth / 6);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for DOWN keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mItems != null) {
            isDowned = true;
            return true;
        } else if (isDowned && event.getAction() == MotionEvent.ACTION_UP && mItems != null) {
            isDowned = false;
            // Cell i accepts x from strip left + innerBorder + itemWidth*i to strip left -
            // innerBorder + itemWidth*(i+1). With a 600 px view, 3 items and borders 15/2, cell 1
            // spans 207..393; taps in the 4 px gaps match no cell and fall through to TextView.
            for (int i = 0; i < mItems.length; i++) {
                if(centerX-realWidth/2+innerBorder+itemWidth*i<=event.getX() && event.getX()<=centerX-realWidth/2-innerBorder+itemWidth*(i+1)) {
                    // The listener fires even when the tapped cell was already selected, and the
                    // animation then runs from that cell to itself.
                    changePos(i);
                    if (mOnSwitchListener != null)
                        mOnSwitchListener.OnSwitch(mCurPos, mItems[mCurPos]);
                    update();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        mOnSwitchListener = onSwitchListener;
    }

    /**
     * Callback for changes made by a tap or toogle; it receives the new index and its item.
     */
    public interface OnSwitchListener {
        void OnSwitch(int position, SwitcherView.Item item);
    }

    /**
     * Applies no transformation of its own. It only feeds interpolated time into
     * mInterpolatedTime, redraws, and toggles mIsAnimatedNow so onDraw takes the animated path.
     */
    private class SwitchAnimation extends Animation {
        public SwitchAnimation() {
            // Set here as well as in onAnimationStart, so the flag is true as soon as the
            // animation object exists.
            mIsAnimatedNow = true;
            mInterpolatedTime = 0;
            setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    mIsAnimatedNow = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mIsAnimatedNow = false;
                }
            });
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            // Half-second slide with ease in and out; fill-after keeps the final time of 1
            // applied.
            setDuration(500);
            setFillAfter(true);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            mInterpolatedTime = interpolatedTime;
            invalidate();
        }

    }

    /**
     * startAnimation replaces any running animation with a new one starting at time 0 from
     * mLastPos.
     */
    private void update() {
        startAnimation(new SwitchAnimation());
    }

    /**
     * Advances to the next item, wrapping after the last, and always notifies the listener.
     */
    public void toogle() {
        changePos(mCurPos + 1);
        if (mOnSwitchListener != null)
            mOnSwitchListener.OnSwitch(mCurPos, mItems[mCurPos]);
        update();
    }

    /**
     * Centres the glyph bounds rather than the advance box on (cx, cy); subtracting the exact
     * centre of the measured bounds shifts the text on both axes.
     */
    private void drawTextCentred(Canvas canvas, String text, float cx, float cy, Paint paint) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
    }

    /**
     * Only drawing reads outerBorder, so the measured size stays the same.
     */
    public void setNoBorder() {
        outerBorder = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Example: 600 px wide, 3 items and border 15 give availableWidth 570, itemWidth 190,
        // realWidth 570, and a strip from x 15 to 585. Integer division can make realWidth
        // slightly narrower than availableWidth; the strip stays centred.
        int availableWidth = getWidth() - 2 * outerBorder;
        int realHeight = getHeight() - 2 * outerBorder;

        if (mItems == null)
            return;

        itemWidth = availableWidth / mItems.length;
        centerX = getWidth() / 2;
        realWidth = itemWidth * mItems.length;

        // Horizontal gradient spanning exactly the strip, from redStart at its left edge to redEnd
        // at its right. paintBg is reused below for the highlight, so the highlight matches the
        // background.
        paintBg.setShader(new LinearGradient(centerX-realWidth/2, 0, centerX+realWidth/2, 0, TheApp.getColorResId(R.color.redStart), TheApp.getColorResId(R.color.redEnd), Shader.TileMode.MIRROR));
        // API 21 and later clip to a rounded rect of radius 10 and flood it with the gradient;
        // older versions draw square corners.
        if (TheApp.isAPI21OrLater()) {
            canvas.save();
            Path clippedImage = new Path();
            clippedImage.addRoundRect(new RectF(centerX-realWidth/2,outerBorder,centerX+realWidth/2,getHeight()-outerBorder), 10, 10, Path.Direction.CW);
            canvas.clipPath(clippedImage);
            canvas.drawPaint(paintBg);
            canvas.restore();
        } else {
            canvas.drawRect(centerX-realWidth/2,outerBorder,centerX+realWidth/2,getHeight()-outerBorder, paintBg);
        }


        if (mIsAnimatedNow) {
            canvas.save();

            // The highlight moves linearly between the old and new cell left edges. Moving from 0
            // to 2 with the numbers above, start is 17, finish is 397, and time 0.5 gives 207.
            int startPos = centerX-realWidth/2+innerBorder+itemWidth*mLastPos;
            int finishPos = centerX-realWidth/2+innerBorder+itemWidth*mCurPos;
            int realPos = (int) (startPos + (finishPos - startPos) * mInterpolatedTime);

            // Region.Op.REPLACE discards the previous clip each pass, so the full-strip white
            // shape shows only through cell i while the gaps keep the gradient as dividers.
            for (int i = 0; i < mItems.length; i++) {
                canvas.clipRect(centerX-realWidth/2+innerBorder+itemWidth*i, 0, centerX-realWidth/2-innerBorder+itemWidth*(i+1), getHeight(), android.graphics.Region.Op.REPLACE);
                drawFullRect(canvas, paintWhite, outerBorder);
            }
            canvas.restore();


            // All titles are drawn in coloured text first; the white copies drawn afterwards are
            // limited to the highlight clip, so letters change colour exactly where the highlight
            // covers them.
            for (int i = 0; i < mItems.length; i++) {
                drawColoredText(canvas, i, outerBorder, realHeight);
            }

            // This clip stays in effect for the rest of onDraw, and that is what limits the white
            // text loop below.
            canvas.clipRect(realPos, 0, realPos+itemWidth, getHeight(), android.graphics.Region.Op.REPLACE);
            drawFullRect(canvas, paintBg, outerBorder);

            for (int i = 0; i < mItems.length; i++) {
                drawWhiteText(canvas, i, outerBorder, realHeight);
            }

        } else {
            canvas.save();

            // At rest the selected cell is left unpainted, so the background gradient shows
            // through as the highlight.
            for (int i = 0; i < mItems.length; i++) {
                if(i==mCurPos)
                    continue;
                canvas.clipRect(centerX-realWidth/2+innerBorder+itemWidth*i, 0, centerX-realWidth/2-innerBorder+itemWidth*(i+1), getHeight(), android.graphics.Region.Op.REPLACE);
                drawFullRect(canvas, paintWhite, outerBorder);
            }
            canvas.restore();

            for (int i = 0; i < mItems.length; i++) {
                if(i==mCurPos)
                    drawWhiteText(canvas, i, outerBorder, realHeight);
                else
                    drawColoredText(canvas, i, outerBorder, realHeight);
            }
        }
    }

    /**
     * Draws the strip inset by innerBorder on every side; callers narrow it to single cells with a
     * clip.
     */
    private void drawFullRect(Canvas canvas, Paint paint, int border) {
        if(TheApp.isAPI21OrLater())
            canvas.drawRoundRect(centerX-realWidth/2+innerBorder,innerBorder+border,centerX+realWidth/2-innerBorder,getHeight()-border-innerBorder,10,10,paint);
        else
            canvas.drawRect(centerX-realWidth/2+innerBorder,innerBorder+border,centerX+realWidth/2-innerBorder,getHeight()-border-innerBorder,paint);
    }

    /**
     * With an icon, the title stays centred in cell pos. The icon is scaled to half the strip
     * height with its aspect ratio kept and sits one icon width left of the title's measured
     * start; its intrinsic height is a divisor and must be non-zero. Example: realHeight 70 and
     * border 15 give iconHeight 35 and a vertical span of 33..67, centred on 50.
     */
    private void drawWhiteText(Canvas canvas, int pos, int border, int realHeight) {
        if (mItems[pos].icon != null) {
            int iconHeight = realHeight / 2;
            int iconWidth = iconHeight * mItems[pos].icon.getIntrinsicWidth() / mItems[pos].icon.getIntrinsicHeight();

            // Title width is measured with textPaint, which shares the size but not the typeface
            // of the drawing paints.
            int textGap = (int) textPaint.measureText(mItems[pos].title);

            int imgX = centerX-realWidth/2+innerBorder+itemWidth*pos + itemWidth/2;
            int left = imgX - textGap / 2;
            Rect rect = new Rect(left - (iconWidth * 2), border + iconHeight - iconHeight / 2,
                    left - (iconWidth ), border + iconHeight + iconHeight / 2);
            mItems[pos].icon.setBounds(rect);
            mItems[pos].icon.draw(canvas);
            drawTextCentred(canvas, mItems[pos].title, imgX, getHeight() / 2,
                    paintTextWhite);
        } else {
            drawTextCentred(canvas, mItems[pos].title, centerX-realWidth/2+innerBorder+itemWidth*pos + itemWidth/2 , getHeight() / 2,
                    paintTextWhite);
        }
    }

    /**
     * Same layout as drawWhiteText, but with icon_colored and the text colour; used for cells
     * outside the highlight.
     */
    private void drawColoredText(Canvas canvas, int pos, int border, int realHeight) {
        if (mItems[pos].icon_colored != null) {
            int iconHeight = realHeight / 2;
            int iconWidth = iconHeight * mItems[pos].icon_colored.getIntrinsicWidth() / mItems[pos].icon_colored.getIntrinsicHeight();

            int textGap = (int) textPaint.measureText(mItems[pos].title);

            int imgX = centerX-realWidth/2+innerBorder+itemWidth*pos + itemWidth/2;
            int left = imgX - textGap / 2;
            Rect rect = new Rect(left - (iconWidth * 2), border + iconHeight - iconHeight / 2,
                    left - (iconWidth ), border + iconHeight + iconHeight / 2);
            mItems[pos].icon_colored.setBounds(rect);
            mItems[pos].icon_colored.draw(canvas);
            drawTextCentred(canvas, mItems[pos].title, centerX-realWidth/2+innerBorder+itemWidth*pos + itemWidth/2, getHeight() / 2, paintTextColor);
        } else {
            drawTextCentred(canvas, mItems[pos].title, centerX-realWidth/2+innerBorder+itemWidth*pos + itemWidth/2, getHeight() / 2, paintTextColor);
        }
    }


}
