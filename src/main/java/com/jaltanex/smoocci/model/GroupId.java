/*
 * Derives a conversation identifier from a set of user ids: the ids are sorted ascending, their
 * decimal forms are joined with no separator, and the result is hashed with MD5 into lowercase
 * hex. Sorting makes the id independent of member order, so GroupId(6, 2) and GroupId(2, 6) both
 * hash the string "26". The member list can be saved as JSON and rebuilt, and rebuilding
 * regenerates the same id.
 */
package com.jaltanex.smoocci.model;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupId {
	private String groupId;
	private ArrayList<Long> mMembers = new ArrayList<Long>();

	
	/**
	 * Checks the ids built for two fixed pairs against stored hex values and logs the first
	 * mismatch.
	 */
	public static boolean test(){
		GroupId groupId = new GroupId(6, 2);		
		if(!groupId.toString().equals("4e732ced3463d06de0ca9a15b6153677")){
			Log.e("GroupId", "GroupId test FAIL GroupId(6,2)="+groupId.toString());
			return false;
		}
		groupId = new GroupId(5, 22);		
		if(!groupId.toString().equals("53fde96fcc4b4ce72d7739202324cd49")){
			Log.e("GroupId", "GroupId test FAIL GroupId(5,22)="+groupId.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Leaves groupId null until generate runs; unflat fills in the members first and then
	 * generates.
	 */
	public GroupId(){
	}
	public GroupId(long id1, long id2){
		this();
		
		mMembers.add(id1);		
		mMembers.add(id2);		
		generate();		
	}

	private void sort(){
		Collections.sort(mMembers, new Comparator<Long>() {
			@Override
			public int compare(Long a, Long b) {
				return (a < b ? -1 : (a.equals(b) ? 0 : 1));				
			}
		});
	}
	
	private void generate(){
		sort();

		String str = "";
		for(Long m : mMembers){
			str += m;
		}
		groupId = md5(str);
	}
	
	public final static String md5(final String s) {
		final String MD5 = "MD5";
	    try {
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking with 0xFF turns the signed byte into 0 to 255, and the padding keeps two
	            // digits per byte, so 0x0A becomes "0a" and a full digest gives 32 characters.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString().toLowerCase();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Returned when MD5 is unavailable.
	    return "";
	}

	@Override
	public String toString(){
		return groupId;
	}
	
	/**
	 * Produces a members array in the list's current order, which is sorted once generate has run.
	 */
	public String flat() throws JSONException {
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		for(Long l : mMembers){
			arr.put(l);
		}
		obj.put("members", arr);
		return obj.toString();		
	}
	public static GroupId unflat(String str) throws JSONException {
		JSONObject obj = new JSONObject(str);
		JSONArray arr = obj.getJSONArray("members");
		GroupId res = new GroupId();
		for(int i=0;i<arr.length();i++){
			res.mMembers.add(arr.getLong(i));
		}
		res.generate();
		return res;
	}
	/**
	 * Returns the first member that is not the current user, or -1 when every member is the
	 * current user or the list is empty.
	 */
	public long getOpponentId(){
		long	user_id = User.getInstance().getUserId();
		for(long id : mMembers){
			if(user_id != id){
				return id;
			}
		}
		return -1;
	}
};
