/*
 * Tracks the last known online state of each user id and calls at most one weakly held listener
 * per user when an update for that user arrives.
 */
package com.jaltanex.smoocci.model;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IsOnlineStorage {
	
	public static interface OnIsOnlineListener{
		public void OnIsOnlineChanged(boolean isOnline);
	}

	private static IsOnlineStorage mInstance;
	public static IsOnlineStorage getInstance(){
		if(mInstance == null){
			mInstance = new IsOnlineStorage();
		}
		return mInstance;
	}
	
	public IsOnlineStorage(){
		
	}
	
	private HashMap<Long, Boolean> mIsOnline = new HashMap<Long, Boolean>(); 
	private HashMap<Long, WeakReference<OnIsOnlineListener>>	mListeners = new HashMap<Long, WeakReference<OnIsOnlineListener>>();
	/**
	 * A user with no update yet reads as offline.
	 */
	public boolean isOnline(long userId){
		Boolean v = mIsOnline.get(userId);
		if(v != null){
			return v;
		}
		else{
			return false;
		}
	}
	/**
	 * A null map marks the user offline; otherwise the Online value must be a Long equal to 1 to
	 * count as online. A non-numeric sender id or a non-Long value is caught and leaves the stored
	 * state untouched with no listener call. The listener is called on every update, even when the
	 * state did not change.
	 */
	public void update(String notifySenderId, HashMap hashMap){
		try{
			long userId = Long.parseLong(notifySenderId);
			boolean isOnline = false;
			if(hashMap == null){
				isOnline = false;
				mIsOnline.put(userId, isOnline);
			}
			else{
				isOnline = ((Long)hashMap.get("Online")) == 1;
				mIsOnline.put(userId, 
						isOnline
						);
			}
			
			
			//notify listeners
			WeakReference<OnIsOnlineListener> listener = mListeners.get(userId);
			if(listener != null  &&  listener.get() != null){
				listener.get().OnIsOnlineChanged(isOnline);
			}
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}
		catch(ClassCastException e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Replaces any earlier listener for the same user; the weak reference lets a discarded
	 * listener be collected, after which updates skip it.
	 */
	public void subscribeForUpdates(long userId, OnIsOnlineListener listener){
		mListeners.put(userId, new WeakReference<OnIsOnlineListener>(listener));
	}
	
}
