/*
 * Callback reporting that loading ended and whether the network worked.
 */
package com.jaltanex.smoocci.ui.cards;

public interface OnInitFinishedListener {
  void OnInitFinished(boolean isNetworkOk);
}
