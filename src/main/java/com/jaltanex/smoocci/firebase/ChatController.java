/*
 * Keeps one chat's messages in memory from Firebase child events, and sends new text or image
 * messages that show at once as pending until the same message arrives from the database. The
 * constructor asks the server whether the chat is new. Only after that answer does it register
 * with FirebaseStorage, attach value listeners to both users' recent-chat records, and pass queued
 * messages to the chat sender. Each send queues the message, notifies the ChatObserver and writes
 * a recent entry for both sides. destroy() removes the listeners and stops a late server answer
 * from attaching them.
 */
package com.jaltanex.smoocci.firebase;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.Message;
import com.jaltanex.smoocci.model.Recent;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ChatController implements ChildEventListener {

    protected static final int LIMIT =30 ;
    private static final String LOG_TAG = "ChatController";
    private Recent mCurrentMyRecent;
    private Recent mCurrentOpponentRecent;
    private HashMap mEarliestMsg;
    /**
     * Count of the lowest-count message stored so far; null until the first message arrives, and
     * isNeedLoadMoreChats reads it.
     */
    private Long mEarliestCount;
    private GroupId mGroupId;
    /**
     * Messages sent locally but not yet matched by a stored one; getMessages lists them after the
     * stored messages and removes each one that an equal stored message matches.
     */
    private ArrayList<Message> mOutgoungMessages;
    /**
     * Highest count seen among stored and pending messages; only getMessages raises it, and send
     * numbers each new message from it.
     */
    private long mMaxCount;
    /**
     * Set by destroy so that a server answer arriving later does not register this controller or
     * attach listeners.
     */
    private boolean mDestroyed;

    /**
     * After this, sends still reach updateRecents, which returns early because the my-recent
     * reference is null.
     */
    public void destroy() {
        mDestroyed = true;
        FirebaseStorage.getInstance().removeChatController(mGroupId, this);
        mCurrentOpponentRecent=null;
        // the references are only set once the server has answered chat_is_new
        if (mMyRecentRef != null) {
            mMyRecentRef.removeEventListener(mOnUpdateMyRecent);
        }
        mMyRecentRef=null;


        if (mOpponentRecentRef != null) {
            mOpponentRecentRef.removeEventListener(mOnUpdateOpponentRecent);
        }
        mOpponentRecentRef = null;
    }

    public interface ChatSender {
        void send(Message message);
    }
    /**
     * Raw message maps keyed by database child key; putMsg fills it and onChildRemoved removes
     * entries by key.
     */
    private HashMap mData;
    /**
     * Key of the lowest-count message, handed to FirebaseStorage.loadMoreChats.
     */
    private String mEarliestKey;
    private ChatSender mChatSender;

    private DatabaseReference mMyRecentRef;
    private DatabaseReference mOpponentRecentRef;
    /**
     * Keeps a Recent parsed from my recent record, and creates the record with counter and newChat
     * at 0 when it is absent.
     */
    private ValueEventListener mOnUpdateMyRecent=new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("myTag/ChatController", "ValueEventListener mOnUpdateMyRecent=new ValueEventListener()");
            Object value = dataSnapshot.getValue();

            Log.d(LOG_TAG, "mMyRecentRef.mRecentChats: Value obj is: " + value);
// This method is called once with the initial value and again
            // whenever data at this location is updated.

            if (value != null){
                Log.d(LOG_TAG, "mMyRecentRef.mRecentChats: Value obj: " + value.getClass().getCanonicalName());

                Log.d(LOG_TAG, "myId(Rec0): " + dataSnapshot.child("userId").getValue());
                // Both fields are written to 0 on every change, so they stay at 0 while this
                // listener is attached.
                dataSnapshot.child("counter").getRef().setValue(0);
                dataSnapshot.child("newChat").getRef().setValue(0);


                HashMap map = (HashMap) value;
                Log.d(LOG_TAG, "mMyRecentRef.mRecentChats: Map is: " + map);

                mCurrentMyRecent = new Recent(map);
            } else {
                createMyRecents(new Recent(mGroupId));
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // Failed to read value
            Log.w(LOG_TAG, "mMyRecentRef.mRecentChats: Failed to read value.", error.toException());
        }
    };
    /**
     * The server's chat_is_new answer, or false when the request fails; createOpponentRecents
     * writes it as the opponent's newChat value, 1 or 0.
     */
    private boolean mForOpponentIsNewChat;
    /**
     * Keeps the opponent's record parsed so that later sends can set its counter one higher, and
     * creates the record when it does not exist.
     */
    private ValueEventListener mOnUpdateOpponentRecent=new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Object value = dataSnapshot.getValue();
            Log.d(LOG_TAG, "mOpponentRecentRef.mRecentChats: Value obj is: " + value);

// This method is called once with the initial value and again
            // whenever data at this location is updated.

            if (value != null){
                Log.d(LOG_TAG, "mOpponentRecentRef.mRecentChats: Value obj: " + value.getClass().getCanonicalName());

                HashMap map = (HashMap) value;
                Log.d(LOG_TAG, "mOpponentRecentRef.mRecentChats: Map is: " + map);

                mCurrentOpponentRecent  = new Recent(map);
            } else {
                Log.d("myTag/ChatController", "createOpponentRecents(new Recent(mGroupId))");
                createOpponentRecents(new Recent(mGroupId));
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // Failed to read value
            Log.w(LOG_TAG, "mOpponentRecentRef.mRecentChats: Failed to read value.", error.toException());
        }
    };

    private ChatObserver mChatObserver;



    public ChatController(GroupId groupId) {
        mOutgoungMessages = new ArrayList<>();
        mMaxCount = 0;

        mGroupId = groupId;
        mData = new HashMap();

        long myId = User.getInstance().getUserId();
        // Listeners are attached only after this answer, because createOpponentRecents needs
        // mForOpponentIsNewChat to be set.
        ServerAPI.getInstance().chat_is_new(myId, groupId, new OnResponseListener() {
            @Override
            public void OnResponse(Object o) {
                // A null or non-Boolean answer, or a destroyed controller, leaves the listeners
                // unattached and the queue unsent.
                if (o != null && o instanceof Boolean && !mDestroyed) {
                    mForOpponentIsNewChat = ((Boolean) o).booleanValue();
                    Log.d("myTag/ChatController", "mForOpponentIsNewChat: " + mForOpponentIsNewChat);
                    FirebaseStorage.getInstance().setChatController(mGroupId, ChatController.this);

                    mMyRecentRef = FirebaseStorage.getInstance().getMyRecentRef(mGroupId);
                    mMyRecentRef.addValueEventListener(mOnUpdateMyRecent);

                    mOpponentRecentRef = FirebaseStorage.getInstance().getOpponentRecentRef(mGroupId);
                    mOpponentRecentRef.addValueEventListener(mOnUpdateOpponentRecent);

                    // messages sent before the answer go now
                    for (Message message : mOutgoungMessages) {
                        mChatSender.send(message);
                    }
                }
            }

            @Override
            public void OnErrorResponse(int i, JSONObject jsonObject) {
                // checkResponse shows the error; the chat works on as one that is not new
                OnResponse(false);
            }
        });

        // Called without a listener, so its result is ignored.
        ServerAPI.getInstance().chat_change_available_chats(myId, groupId, null);
    }

    public void setObserver(ChatObserver o) {
        mChatObserver = o;
    }
    private void notifyObserver() {
        if (mChatObserver != null) {
            mChatObserver.notifyDataSetChanged(this);
        }
    }
    private void createMyRecents(Recent rec) {
        Log.d(LOG_TAG, "createMyRecents");
        mMyRecentRef.setValue(rec.toMap(0, 0));
    }

    private void createOpponentRecents(Recent rec) {
        Log.d(LOG_TAG, "createOpponentRecents");
        // Example: a last-read counter of 4 gives the new record 5; with no record read yet it
        // starts at 0.
        long counter = mCurrentOpponentRecent == null ? 0 : mCurrentOpponentRecent.counter+1;
        mOpponentRecentRef.setValue(rec.reverse().toMap(counter, mForOpponentIsNewChat?1:0));
    }

    /**
     * Writes the message's recent entry for me as it is, and in reversed form for the opponent.
     */
    private void updateRecents(Recent rec) {
        Log.d("myTag,ChatConrtoller", "updateRecents (Rec0,Rec1)");
        // the references are only set once the server has answered chat_is_new
        if (mMyRecentRef == null) {
            return;
        }
        rec.updateToBase(mMyRecentRef);
        Log.d("myTag,ChatConrtoller", "mMyRecentRef key: " + mMyRecentRef.child("userId").getKey() + "; mRec0: " + mMyRecentRef.toString());

        // The opponent's copy gets a counter one above the last value read, so 2 becomes 3, and
        // each send raises it by one.
        rec.reverse()
                .setCounter(mCurrentOpponentRecent == null ? 0 :mCurrentOpponentRecent.counter+1)
                .updateToBase(mOpponentRecentRef);

        Log.d("myTag,ChatConrtoller", "(without reverse())mOpponentRecentRef key: " + mOpponentRecentRef.child("userId").getKey() + "; mRec1: " + mOpponentRecentRef.toString());
    }

    /**
     * True while the earliest stored message has a count other than 1. With an earliest count of
     * 31, older messages remain; a count of 1, or no messages at all, means none do.
     */
    public boolean isNeedLoadMoreChats() {
        return (mEarliestCount != null && mEarliestCount != 1);
    }

    public void loadMoreChats() {
        FirebaseStorage.getInstance().loadMoreChats(mEarliestKey, this);
    }

    /**
     * Rebuilds the list on each call: stored messages sorted by database key in string order, then
     * pending messages in send order. Along the way it raises mMaxCount and drops pending messages
     * that a stored one now matches.
     */
    public ArrayList<Message> getMessages() {

        ArrayList<Message> messages = new ArrayList<Message>();
        Iterator iterator = mData.keySet().iterator();
        while (iterator.hasNext()) {
            String obj_id = (String) iterator.next();
            HashMap map = (HashMap) mData.get(obj_id);
            Message message = new Message(map, obj_id);

            if (mMaxCount < message.getCount()) {
                mMaxCount = message.getCount();
            }
            messages.add(message);

            // remove outgoung mesages
            checkOutgoing(message);
        }

        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message msg1, Message msg2) {

                return msg1.getObjectId().compareTo(msg2.getObjectId());
            }
        });

        for(Message msg : mOutgoungMessages) {
            if (mMaxCount < msg.getCount()) {
                mMaxCount = msg.getCount();
            }
            messages.add(msg);
        }
        return messages;
    }

    /**
     * Removes every pending message that Message.equals reports equal to the stored one.
     */
    private void checkOutgoing(Message message) {
        Iterator<Message> it = mOutgoungMessages.iterator();
        while (it.hasNext()) {
            if (it.next().equals(message)) {
                it.remove();
            }
        }
    }

    protected void setChatSender(ChatSender sender) {
        mChatSender = sender;
    }

    /**
     * Empty text is ignored. The new count is one above the highest count getMessages has seen, so
     * 7 gives 8.
     */
    public void send(String text) {
        Log.d("myTag/ChatController","send message");
        if (text.length() == 0) {
            return;
        }

        // create message
        Message message = new Message(text, mGroupId, getMaxCount() + 1);

        // send message to Firebase
        if (mChatSender != null) {
            mChatSender.send(message);
        }

        // Held as pending so that the observer shows it at once, until the database copy arrives
        // and checkOutgoing drops it.
        mOutgoungMessages.add(message);
        notifyObserver();

        // send push
        ServerAPI.getInstance().chat_send_push(mGroupId.getOpponentId(), message, null);

        // update recent
        updateRecents(new Recent(message));
    }

    /**
     * Same steps as the text send, except that no push is sent.
     */
    public void send(Bitmap bitmap) {
        Log.d("myTag/ChatController","send Bitmap");
        if (bitmap == null) {
            return;
        }
        // create message
        Message message = new Message(bitmap, mGroupId, getMaxCount() + 1);

        // send message to Firebase
        if (mChatSender != null) {
            mChatSender.send(message);
        }

        mOutgoungMessages.add(message);
        notifyObserver();

        // update recent
        updateRecents(new Recent(message));
    }

    private long getMaxCount() {
        return mMaxCount;
    }

    /**
     * Stores or replaces the map under its key and tracks the lowest count. After counts 40 then
     * 35, the earliest key is the one holding 35.
     */
    private void putMsg(DataSnapshot dataSnapshot) {
        Log.d("myTag/ChatController","putMsg");
        String key = dataSnapshot.getKey();
        HashMap msg1 = (HashMap) dataSnapshot.getValue();
        mData.put(key, msg1);

        if (mEarliestCount == null) {
            Log.d("myTag/ChatController","mEarliestCount==null");
            mEarliestMsg = msg1;
            mEarliestKey = key;
            mEarliestCount = (Long) msg1.get("count");
            Log.d("myTag/ChatController","mEarliestCount: "+mEarliestCount);

        } else {
            Long count = (Long) msg1.get("count");
            Log.d("myTag/ChatController","count: "+count);
            // The strict comparison keeps the first key seen when two messages share a count.
            if ( count< mEarliestCount) {
                mEarliestMsg = msg1;
                mEarliestKey = key;
                mEarliestCount = (Long) msg1.get("count");
            }
        }
    }
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        Log.d(LOG_TAG, "ChatController onChildAdded dataSnapshot=" + dataSnapshot.toString() + " s=" + s);

        // Adds and changes are handled alike, since putMsg overwrites by key.
        putMsg(dataSnapshot);

        notifyObserver();
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        Log.d(LOG_TAG, "ChatController onChildChanged dataSnapshot=" + dataSnapshot.toString() + " s=" + s);

        putMsg(dataSnapshot);
        notifyObserver();
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        Log.d(LOG_TAG, "ChatController onChildRemoved dataSnapshot=" + dataSnapshot.toString());

        mData.remove(dataSnapshot.getKey());
        notifyObserver();
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        // Display order comes from the key sort in getMessages, so moves need no handling.
        Log.d(LOG_TAG, "ChatController onChildMoved dataSnapshot=" + dataSnapshot.toString() + " s=" + s);

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.d(LOG_TAG, "ChatController onCancelled databaseError=" + databaseError);

        // The observer is still notified, so it refreshes from the data already held.
        notifyObserver();
    }
}
