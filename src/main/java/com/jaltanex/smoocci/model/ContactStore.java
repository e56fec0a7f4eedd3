/*
 * Keeps users parsed from JSON arrays in a map keyed by user id for later lookup.
 */
package com.jaltanex.smoocci.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactStore {
	private static ContactStore mInstance;
	private HashMap<Long, User> mContacts = new HashMap<Long, User>();
	public static ContactStore getInstance(){
		if(mInstance == null){
			mInstance = new ContactStore();
		}
		return mInstance;
	}
	
	private ContactStore(){
		
	}
	
	/**
	 * A user whose id is already stored replaces the earlier entry, and null users are skipped.
	 * Returns false for a null array or on a JSON error, though users parsed before the error stay
	 * stored.
	 */
	public boolean appendFromJson(JSONArray jsonStore){
		if(jsonStore == null){
			return false;
		}
		
		try {
			for(int i=0;i<jsonStore.length();i++){
				JSONObject obj = jsonStore.getJSONObject(i);
				User user = User.createFromJson(obj.toString());
				if(user != null){
					mContacts.put(user.getUserId(), user);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public User getUserById(long id){
		return mContacts.get(id);
	}
}
