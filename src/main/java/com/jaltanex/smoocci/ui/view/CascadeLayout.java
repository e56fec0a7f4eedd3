/*
 * Arranges child views in rows that wrap, like words in a paragraph, inside a vertical
 * LinearLayout. Callers call begin(), add views with addView(View), then call end(). Until end(),
 * views are only collected in a list. end() rebuilds the whole layout: it removes the old rows and
 * places each view inside its own wrapper. A new horizontal row starts once the widths in the
 * current row reach 95% of the display width.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jaltanex.smoocci.utils.DinamicDimensions;

import java.util.ArrayList;

public class CascadeLayout extends LinearLayout {

    /**
     * Views collected between begin() and end(). They are not attached to this layout until
     * populate runs.
     */
    private ArrayList<View> mViews;

    public CascadeLayout(Context context) {
        super(context);
        init();
    }

    public CascadeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mViews = new ArrayList<View>();
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * This overrides only the single-argument addView. It queues the child instead of attaching
     * it, and nothing shows until end() is called. populate uses super.addView to attach the real
     * rows.
     */
    public void addView(View child)
    {
        mViews.add(child);
    }

    public void begin()
    {
        // Throws away views queued since the last end(), without touching the rows already shown.
        mViews.clear();
    }

    public void end()
    {
        // The list is copied to an array before it is cleared, so populate works on a stable
        // snapshot.
        populate(mViews.toArray(new View[mViews.size()]));
        mViews.clear();
    }

    private void populate(View[] views)
    {
        removeAllViews();
        int totalLength = 0;
        // The row width limit comes from the display width, not from this view's own measured
        // width.
        int maxWidth = (int)(DinamicDimensions.getInstance().getCurrentDisplayWidth() * 0.95f);

        LinearLayout currentLine = new LinearLayout(getContext());
        currentLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        currentLine.setGravity(Gravity.LEFT);
        currentLine.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < views.length; i++) {
            LinearLayout wrapLayout = new LinearLayout(getContext());
            wrapLayout.setOrientation(LinearLayout.HORIZONTAL);
            wrapLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            wrapLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Each view is measured with no limit so its natural width is known before it is
            // placed. That width is then fixed in its LayoutParams.
            views[i].measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    views[i].getMeasuredWidth(),
                    LayoutParams.WRAP_CONTENT);

            wrapLayout.addView(views[i], params);

            wrapLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The width is added before the check, so the view that reaches the limit moves to a
            // new row. For example, with a limit of 950 and widths 400, 400 and 300: the total
            // becomes 400, then 800, then 1100. The third view therefore starts a new row, and the
            // total resets to 300.
            totalLength += views[i].getMeasuredWidth();
            if (totalLength >= maxWidth) {
                super.addView(currentLine);
                currentLine = new LinearLayout(getContext());
                currentLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                currentLine.setOrientation(LinearLayout.HORIZONTAL);
                currentLine.setGravity(Gravity.LEFT);
                // The wrapper gets explicit measured sizes as it becomes the first entry of the
                // new row.
                currentLine.addView(wrapLayout, new LayoutParams(wrapLayout.getMeasuredWidth(), wrapLayout.getMeasuredHeight()));
                totalLength = wrapLayout.getMeasuredWidth();
            } else {
                currentLine.addView(wrapLayout);
            }
        }
        // The last row is attached after the loop, since the loop only attaches a row when it
        // overflows.
        super.addView(currentLine);
    }

}
