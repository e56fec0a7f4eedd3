/*
 * Builds a match card from one user JSON object: the user read from the whole object, a conformity
 * value and an optional list of answers.
 */
package com.jaltanex.smoocci.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {
	private User			mUser;
	private float			mConformity;
	private ArrayList<Answer> mAnswers = new ArrayList<Answer>();	
	
	public Card(JSONObject obj) throws JSONException {
		mUser = User.createFromJson(obj.toString());
		// conformity is required; a missing value throws and no card is built.
		mConformity = (float) obj.getDouble("conformity");
		
		if(obj.has("answers")){
			JSONArray answersJsonStore = obj.getJSONArray("answers");
			for(int q=0;q< answersJsonStore.length();q++){
				// Each answer is parsed on its own, so a bad entry is skipped while the rest are
				// kept.
				try{
					mAnswers.add(new Answer(answersJsonStore.getJSONObject(q)));
				}catch(JSONException e){e.printStackTrace();};
			}
		}
	}
	

	public User getUser(){
		return mUser;
	}
	public float getConformity(){
		return mConformity;
	}
	public ArrayList<Answer> getAnswers(){
		return mAnswers;		
	}

	@Override
	public String toString(){
		return "Card("+mUser+", "+mConformity+", answers>"+mAnswers.size()+")";
	}
	
	
	
	
}
