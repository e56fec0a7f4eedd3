/*
 * Forwards touches that reach this layout to a chosen target view, and hands them to the parent
 * when the target does not consume them. The layout never intercepts, so its children still see
 * events first.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TouchDelegateLinearLayout extends LinearLayout {

    public TouchDelegateLinearLayout(Context context) {
        super(context);
    }

    public TouchDelegateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchDelegateLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View mTarget;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is reported consumed, even with no target set. The parent gets touches only
        // through the explicit call below, which needs the parent to be a View.
        if((mTarget!=null) && (mTarget.onTouchEvent(event))==false ){
            ((View)getParent()).onTouchEvent(event);
        }
        return true;
    }

    public void setTouchTarget(View target){
        mTarget = target;
    }
}
