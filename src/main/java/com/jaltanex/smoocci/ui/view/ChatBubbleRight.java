/*
 * A chat bubble for the right side, with white text and the right-hand bubble and tail drawables.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltanex.smoocci.R;

public class ChatBubbleRight extends ChatBubble {

    public ChatBubbleRight(Context context) {
        super(context);
    }

    public ChatBubbleRight(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * This runs from ChatBubble's constructor. super.init() builds the base layout first, then the
     * right-hand drawables are set.
     */
    protected void init()
    {
        super.init();
        setBackgroundResource(R.drawable.bubble_right);
        setTailResource(R.drawable.bubble_right_tail);
    }

    @Override
    protected boolean isLeft() {
        return false;
    }

}
