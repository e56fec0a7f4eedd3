/*
 * A chat bubble for the left side, with dark text and the left-hand bubble and tail drawables.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltanex.smoocci.R;

public class ChatBubbleLeft extends ChatBubble {

    public ChatBubbleLeft(Context context) {
        super(context);
    }

    public ChatBubbleLeft(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * This runs from ChatBubble's constructor. super.init() must come first so the base layout is
     * built before the drawables are set.
     */
    protected void init()
    {
        super.init();
        setBackgroundResource(R.drawable.bubble_left);
        setTailResource(R.drawable.bubble_left_tail);
    }

    @Override
    protected boolean isLeft() {
        return true;
    }

}
