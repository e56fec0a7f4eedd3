/*
 * Callback a data store uses to tell its view to refresh.
 */
package com.jaltanex.smoocci.ui.cards;

public interface CardsObserver {
  void notifyDataSetChanged();
}
