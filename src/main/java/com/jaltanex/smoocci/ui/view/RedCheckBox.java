/*
 * A checkbox that draws its button drawable stretched over the whole view instead of the standard
 * layout, sized to 40 by 25 density units. init loads a default drawable by resource id unless the
 * view is in the layout editor. Both setButtonDrawable overloads end in the Drawable one, which
 * keeps the drawable in mButtonDrawable for onDraw and passes it to CheckBox.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.DinamicDimensions;

public class RedCheckBox extends CheckBox {

    /**
     * The explicit null initializer runs after the CheckBox constructor, so any value stored
     * through the override during that constructor is cleared before init runs.
     */
    private Drawable mButtonDrawable = null;

    public RedCheckBox(Context context) {
        super(context, null);
        init(context, null);
    }

    public RedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) return;
        setButtonDrawable(R.drawable.checkbox_bg);
    }

    @Override
    public void setButtonDrawable(int resid) {
        // A resource id of 0 clears the drawable, and any other id is resolved through TheApp.
        if (resid != 0) {
            mButtonDrawable = TheApp.getDrawableResId(resid);
        } else {
            mButtonDrawable = null;
        }
        setButtonDrawable(mButtonDrawable);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        mButtonDrawable = d;
        super.setButtonDrawable(mButtonDrawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float density = DinamicDimensions.getInstance().getDisplayDensity();

        // For a density of 2.0 the view measures 80 by 50 pixels, whatever the measure specs
        // allow.
        int width = (int)(40*density);
        int height = (int)(25*density);
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mButtonDrawable != null) {
            // The bounds are reset on every draw so the drawable always fills the current size.
            mButtonDrawable.setBounds(0, 0, getWidth(), getHeight());
            mButtonDrawable.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }


}
