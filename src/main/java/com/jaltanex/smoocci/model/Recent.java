/*
 * A row of the recent-chats list: counter, last message text and times in seconds, group id, the
 * two participants as string ids and a members list. It can be built from a database map, from
 * stored JSON, from a Message, by copying another row, or as an empty row for a GroupId. It is
 * written back whole with toMap or toJSONObject, or in part with updateToBase. reverse gives the
 * same row seen from the opponent's side.
 */
package com.jaltanex.smoocci.model;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recent {
    public double createdAt;
    public long counter;
    public String groupId;
    public String lastMessage;
    public String opponentId;
    public String type;
    public String userId;
    public double updatedAt;
    public double lastMessageDate;
    public ArrayList<Long> members;
    public boolean newChat;

    /**
     * Each cast needs the exact boxed type: Long for counter and newChat, Double for the times. A
     * missing key unboxes null and throws NullPointerException.
     */
    public Recent(HashMap map) throws NullPointerException {
        counter = (long) map.get("counter");
        createdAt = (double) map.get("createdAt");
        groupId = (String) map.get("groupId");
        lastMessage= (String) map.get("lastMessage");
        lastMessageDate = (double) map.get("lastMessageDate");
        opponentId = (String) map.get("opponentId");
        type = (String) map.get("type");
        updatedAt = (double) map.get("updatedAt");
        userId = (String) map.get("userId");
        // Unchecked cast; the element types of the list are not verified.
        members = (ArrayList<Long>) map.get("members");
        // newChat is stored as a number, and only 1 means true.
        newChat = (long) map.get("newChat") == 1;
    }

    public Recent(JSONObject object) throws JSONException {
        counter = object.getLong("counter");
        createdAt = object.getDouble("createdAt");
        groupId = object.getString("groupId");
        lastMessage= object.getString("lastMessage");
        lastMessageDate = object.getDouble("lastMessageDate");
        opponentId = object.getString("opponentId");
        type = object.getString("type");
        updatedAt = object.getDouble("updatedAt");
        userId = object.getString("userId");
        // members is rebuilt as a new list from the JSON array.
        JSONArray arr = object.getJSONArray("members");
        members = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
            members.add(arr.getLong(i));
        newChat = object.getLong("newChat") == 1;
    }

    /**
     * Reads the message's map directly. lastMessage is its "text", which is the placeholder for
     * picture messages, and lastMessageDate equals createdAt.
     */
    public Recent(Message message) {
        long senderId = message.getSenderId();
        long receiverId = message.getOpponentId();

        counter = (long) message.mMap.get("count");
        createdAt = (double) message.mMap.get("createdAt");
        groupId = (String) message.mMap.get("groupId");;
        lastMessage = (String) message.mMap.get("text");
        lastMessageDate = createdAt;
        opponentId = "" + receiverId;
        type = "private";
        updatedAt = (double) message.mMap.get("updatedAt");
        userId = "" + senderId;
        members = new ArrayList<>();
        members.add(senderId);
        members.add(receiverId);
        newChat = false;
    }

    public Recent(Recent recent) {
        // Long.valueOf throws NumberFormatException if either id is not numeric.
        long senderId = Long.valueOf(recent.userId);
        long receiverId = Long.valueOf(recent.opponentId);

        counter = recent.counter;
        createdAt = recent.createdAt;
        groupId = recent.groupId;
        lastMessage = recent.lastMessage;
        lastMessageDate = recent.lastMessageDate;
        opponentId = recent.opponentId;
        // The type is always reset to "private". members is rebuilt as [userId, opponentId] rather
        // than copied from the source row.
        type = "private";
        updatedAt = recent.updatedAt;
        userId = recent.userId;
        newChat = recent.isNewChat();
        Log.d("myTag/Recent", "isNewChat: " + newChat);
        members = new ArrayList<>();
        members.add(senderId);
        members.add(receiverId);
    }

    /**
     * An empty conversation between the current user and the group's opponent, with createdAt,
     * lastMessageDate and updatedAt all set to the same current time.
     */
    public Recent(GroupId groupId) {
        long senderId = User.getInstance().getUserId();
        long opponentId = groupId.getOpponentId();

        counter = 0;
        createdAt = new Date().getTime() / 1000.0;
        this.groupId = groupId.toString();
        this.lastMessage = "";
        this.lastMessageDate = createdAt;
        this.opponentId = "" + groupId.getOpponentId();
        this.type = "private";
        this.updatedAt = createdAt;
        this.userId = "" + User.getInstance().getUserId();
        this.newChat = false;

        members = new ArrayList<>();
        members.add(senderId);
        members.add(opponentId);
    }

    public long getUserId() {
        try {
            // Only numeric ids within int range parse; anything else logs a stack trace and
            // returns -1.
            return Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public long getOpponentId() {
        // Same rule as getUserId: a non-numeric id or one outside int range yields -1.
        try {
            return Integer.parseInt(opponentId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public long getCounter() {
        return counter;
    }

    public boolean isNewChat() {
        Log.d("myTag/Recent", "isNewChat: " + newChat);
        return newChat;
    }

    /**
     * counter and newChat come from the arguments, not from the fields. objectId repeats groupId,
     * and the members list is put in as is, not copied.
     */
    public HashMap toMap(long counter, int newChat) {
        Log.d("myTag/Recent", "toMap, counter: " + counter + "; newChat: " + newChat);
        HashMap map = new HashMap();
        map.put("counter", counter);
        map.put("createdAt", createdAt);
        map.put("groupId", groupId);
        map.put("lastMessage", lastMessage);
        map.put("lastMessageDate", lastMessageDate);
        map.put("members", members);
        map.put("newChat", newChat);
        map.put("objectId", groupId);
        map.put("opponentId", opponentId);
        map.put("type", type);
        map.put("updatedAt", updatedAt);
        map.put("userId", userId);
        return map;
    }

    /**
     * Produces the form Recent(JSONObject) reads back. newChat is written as 1 or 0 to match the
     * "== 1" check there.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("counter", counter);
            object.put("createdAt", createdAt);
            object.put("groupId", groupId);
            object.put("lastMessage", lastMessage);
            object.put("lastMessageDate", lastMessageDate);
            JSONArray arr = new JSONArray();
            for (long arrItem: members) {
                arr.put(arrItem);
            }
            object.put("members", arr);
            object.put("objectId", groupId);
            object.put("opponentId", opponentId);
            object.put("type", type);
            object.put("updatedAt", updatedAt);
            object.put("userId", userId);
            object.put("newChat", newChat ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Writes only four children; all other fields in the room are left as they were. updatedAt
     * gets the current time in seconds, not this object's field.
     */
    public void updateToBase(DatabaseReference room) {

        room.child("counter").setValue(counter);
        long time = new Date().getTime();
        room.child("lastMessage").setValue(lastMessage);
        room.child("lastMessageDate").setValue(lastMessageDate);
        room.child("updatedAt").setValue(time / 1000.0);
    }

    /**
     * Returns this so the call can be chained.
     */
    public Recent setCounter(long counter) {
        this.counter = counter;
        return this;
    }

    /**
     * Swaps userId and opponentId on a copy. members keeps the original order: userId "5" with
     * opponentId "9" gives userId "9", opponentId "5" and members [5, 9].
     */
    public Recent reverse() {
        Recent reversed = new Recent(this);
        reversed.userId = opponentId;
        reversed.opponentId = userId;
        return reversed;
    }
}
