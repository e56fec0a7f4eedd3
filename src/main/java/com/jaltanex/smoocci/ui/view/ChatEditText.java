/*
 * A multi-line text field with no background. Even though it accepts several lines, the soft
 * keyboard still shows its action key, such as Send, instead of a newline key.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class ChatEditText extends FontEditText {

    public ChatEditText(Context context) {
        super(context);
        init();
    }

    public ChatEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        this.setSingleLine(false);
        // A resource id of 0 removes the default field background.
        setBackgroundResource(0);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // The low 8 bits of imeOptions hold the action id, which is the part covered by
        // EditorInfo.IME_MASK_ACTION.
        int imeActions = outAttrs.imeOptions&0xff;

        if (imeActions==EditorInfo.IME_ACTION_SEND)
        {
            // The action bits are cleared and then set to Send, so only the Send action remains in
            // them.
            outAttrs.imeOptions &= ~imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
        }

        // Multi-line text fields get IME_FLAG_NO_ENTER_ACTION, which makes the keyboard show a
        // newline key. Clearing the flag lets the configured action key appear.
        if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION)!=0)
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        return connection;
    }
}
