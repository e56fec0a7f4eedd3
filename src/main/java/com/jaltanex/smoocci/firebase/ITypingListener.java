/*
 * Callback for the opponent's typing state, fed by FirebaseStorage.setTypingListener.
 */
package com.jaltanex.smoocci.firebase;

public interface ITypingListener
{
    void OnTypingChanged(boolean isTyping);
}
