/*
 * Callback an observer gets each time a ChatController's messages change.
 */
package com.jaltanex.smoocci.firebase;

public interface ChatObserver  {
    void notifyDataSetChanged(ChatController chatController);
}
