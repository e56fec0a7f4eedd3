/*
 * Holds cards fetched page by page from the server in an index-keyed map and tells a weakly held
 * observer when a reply arrives. loadMore requests cards from the current offset and zone; a reply
 * carrying a count advances the offset, and an empty first page widens the zone from city to
 * country to all and asks again. addCards parses a users array into cards stored after the current
 * size. A one-shot init listener is told once the first card's big image is ready, or when a reply
 * arrives.
 */
package com.jaltanex.smoocci.model;

import android.util.Log;

import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.network.ServerAPI.CardZone;
import com.jaltanex.smoocci.ui.cards.CardsObserver;
import com.jaltanex.smoocci.ui.cards.OnInitFinishedListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsStorage {
	private static CardsStorage	mInstance;

	/**
	 * Indexed from 0 in arrival order; reset and upLevel set the size to 0 without clearing the
	 * map, so later cards overwrite earlier indexes.
	 */
	private HashMap<Integer, Card>	mCards = new HashMap<Integer, Card>();
			
	private WeakReference<CardsObserver> mCardsObserver;
	private OnInitFinishedListener mOnInitFinishedListener = null;

	private int	mOffset = 0;
	private int	mSize = 0;
	private CardZone	mLevel = CardZone.city;
	
	
	public static CardsStorage getInstance(){
		if(mInstance == null){
			mInstance = new CardsStorage();
		}
		return mInstance;
	}
	private CardsStorage(){
		load();
	}
	
	
	public void setOnInitFinishedListener(OnInitFinishedListener l){
		mOnInitFinishedListener = l;
	}
	
	public void loadCards(){
		loadMore();
	}
	
	public void setCardsObserver(CardsObserver observer){
		mCardsObserver = new WeakReference<CardsObserver>(observer);
	}
	
	private void updateObserver(){
		Log.d("myTag/CardsStorage", "updateObserver");
		if(mCardsObserver !=null  &&  mCardsObserver.get()!=null){
			Log.d("myTag/CardsStorage", "mCardsObserver!=null && mCardsObserver.get()!=null");
			try {
				mCardsObserver.get().notifyDataSetChanged();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.d("myTag/CardsStorage", "mCardsObserver==null && mCardsObserver.get()==null");
		}
	}
	
	/**
	 * New cards take indexes from mSize upward: with mSize 10 and three users, they land at 10, 11
	 * and 12 and mSize becomes 13. Returns the number of users in the reply, or 0 if parsing fails
	 * before the array is read; a failure midway keeps the cards already added.
	 */
	public int addCards(String str){
		int size = 0;
		try{

			int key = mSize;
			JSONObject jsonobject = new JSONObject(str);
			JSONArray usersJsonStore = jsonobject.getJSONArray("users");
			size = usersJsonStore.length();
			for(int i=0;i< usersJsonStore.length();i++){
				JSONObject objj = usersJsonStore.getJSONObject(i);
				Card card = new Card(objj);
				int index = key+i;
				
				Log.e("CardsStorage", "addCard("+index+")="+card);
				
				mCards.put(index, card);
				
				// Only the first card parsed while a listener is set uses it: the listener fires
				// at once if that user's big image is ready, otherwise it is handed to the
				// download, and then it is cleared.
				if(mOnInitFinishedListener != null){
					
					if(card.getUser().isBigImageReady()){
						mOnInitFinishedListener.OnInitFinished(true);
					}
					else{
						card.getUser().downloadBigImage(mOnInitFinishedListener);
					}
					mOnInitFinishedListener = null;
				}
			
				Log.w("CardsStorage", "CardsStorage mCards.put("+index+")");
  				if(index+1>mSize) mSize = index+1;
			}
		}catch(JSONException e){e.printStackTrace();};
		
		save();
		
		return size;
	}
	 
	
	
	public void reset(){
		Log.d("myTag/CardsStorage", "reset");
		mOffset = 0;
		mSize = 0;
		mLevel = CardZone.city;
		loadMore();
	}
	private void upLevel(){
		if(mLevel == CardZone.city){
			mLevel = CardZone.country;
		}
		else if(mLevel == CardZone.country){
			mLevel = CardZone.all;
		}
		mOffset = 0;
		mSize = 0;
	}
	public void loadMore(){
		Log.e("CardsStorage", "CardsStorage loadMore offset="+mOffset+" mLevel="+mLevel);
		ServerAPI.getInstance().user_get_cards(User.getInstance().getUserId(), mOffset, mLevel, 
				
				new OnResponseListener() {
			
			@Override
			public void OnResponse(Object result) {
				
				if(result != null  &&  result instanceof Integer){
					int loaded = (Integer)result;
					if(loaded == 0){
						// An empty first page below zone all moves one zone wider and reloads; an
						// empty later page, or an empty page at zone all, sets the offset back to
						// 0 so the next loadMore starts over in the same zone.
						if(mOffset == 0  &&  mLevel != CardZone.all){
							upLevel();
							loadMore();
						}
						else{
							mOffset = 0;
						}
						
					}
					else{
						// For example, offset 20 and a reply of 10 loaded cards make the next
						// request start at offset 30.
						mOffset += loaded;
						
					}
				}
				
				// Fires on every reply while a listener is still set, including a reply with no
				// Integer result.
				if(mOnInitFinishedListener != null){
					mOnInitFinishedListener.OnInitFinished(true);
				}
				
				updateObserver();
			}

			@Override
			public void OnErrorResponse(int errorCode, JSONObject result) {
				
			}
		});
		
	}
	private void save(){
		
	}
	private void load(){
		
	}
	public int size(){
		return mSize;
	}
	public Card getCard(int i){
		Log.d("CardsStorage", "CardsStorage getCard("+i+") mSize="+mSize);
		return mCards.get(i);
	}
	
}
