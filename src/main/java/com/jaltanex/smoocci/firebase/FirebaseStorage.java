/*
 * Keeps one shared Firebase session for the signed-in user. auth signs in with a custom token and,
 * on success, setAllListeners goes online and starts three long-lived listeners: the user's
 * available-chat count, the user's recent chats, and the connection list of all users. Each update
 * is stored in Prefs, RecentStorage or IsOnlineStorage, and passed to at most one registered
 * callback of each kind. Chat screens attach a ChatController to a group's message node, load more
 * history by widening the query window, and exchange typing flags through per-user nodes. unauth
 * removes the listeners and drops the shared instance, so the next getInstance builds a fresh one.
 */
package com.jaltanex.smoocci.firebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.IsOnlineStorage;
import com.jaltanex.smoocci.model.Message;
import com.jaltanex.smoocci.model.Recent;
import com.jaltanex.smoocci.model.RecentStorage;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.ServerAPI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FirebaseStorage
{
    private final static      String  LOG_TAG                = "FirebaseStorage";
    private static final      String  FIREBASE_STORAGE       = "gs://app-bucket.example";
    public static final       int     MAX_AVAILABLE_CHAT_COUNT = 5;
    /**
     * Created lazily by getInstance and set back to null by unauth.
     */
    private static            FirebaseStorage sharedInstance  = null;

    private DatabaseReference mAvailableChats;
    private DatabaseReference mRecentChats;
    private DatabaseReference mConnections;
    private Query             mChatQuery;
    private DatabaseReference mChat;
    private DatabaseReference mMyTyping;
    private DatabaseReference mOpponentTyping;
    private ValueEventListener mOnTypingListener;
    /**
     * Null until the first server read. While it is null, getAvailableChatsCount falls back to the
     * value saved in Prefs, and callbacks are told the count is not from the server.
     */
    private Integer           mAvailableChatsCount  = null;
    private OnAvailableChatsCountChangedListener mOnAvailableChatsCountChangedListener = null;
    /**
     * Null until the recent-chats listener has run once. notifyOnNewMessageCountChanged stays
     * silent while it is null.
     */
    private Integer           mNewMessageCount      = null;
    private OnNewMessageCountChangedListener mOnNewMessageCountChangedListener         = null;
    private OnRecentChatsChangedListener     mOnRecentChatsChangedListener             = null;
    /**
     * Size of the message window for the open chat. It starts at ChatController.LIMIT and grows by
     * that amount on each loadMoreChats call. setChatController uses whatever value it currently
     * holds.
     */
    private int               mCurrentChatLimit     = ChatController.LIMIT;
    /**
     * Expiry moment in epoch milliseconds. getExpiredTimeLeftMsg treats -1 and 0 as no timer set.
     */
    private long              mExpiredTime          = -1;

    private FirebaseDatabase      mDatabase;
    private FirebaseAuth          mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private ValueEventListener    mAvailableChatsListener;
    private ValueEventListener    mRecentChatsListener;
    private ChildEventListener    mConnectionsListener;

    public interface OnAvailableChatsCountChangedListener
    {
        void OnAvailableChatsCountChanged(int count, boolean isFromServer);
    }

    public interface OnNewMessageCountChangedListener
    {
        void OnNewMessageCountChanged(int count);
    }

    public interface OnRecentChatsChangedListener
    {
        void OnRecentChatsChanged(Recent[] recents);
    }

    /**
     * Synchronizes on the LOG_TAG string constant, which is one shared object, so concurrent first
     * calls create a single instance.
     */
    public static FirebaseStorage getInstance()
    {
        synchronized (LOG_TAG)
        {
            if (sharedInstance == null)
                sharedInstance = new FirebaseStorage();
            return sharedInstance;
        }
    }

    /**
     * Takes the default database and auth instances and registers a listener that only logs
     * sign-in changes. unauth removes that listener again.
     */
    private FirebaseStorage()
    {
        mDatabase = FirebaseDatabase.getInstance();
        mAuth     = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null)
                {
                    // User is signed in
                    Log.d(LOG_TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                }
                else
                {
                    // User is signed out
                    Log.d(LOG_TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Sign-in is asynchronous. The user-scoped references and listeners are created only inside
     * the completion callback and only on success, so they stay null until then. A failed sign-in
     * is only logged.
     */
    public void auth(String auth_token)
    {
        mAuth.signInWithCustomToken(auth_token).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.d(LOG_TAG, "signInWithCustomToken:onComplete:" + task.isSuccessful());

                if (task.isSuccessful())
                {
                    setAllListeners();
                }
                else
                {
                    Log.w(LOG_TAG, "signInWithCustomToken", task.getException());
                }
            }
        });
    }

    /**
     * Goes offline first, then removes the listeners, signs out and clears the singleton. One null
     * check on mAvailableChats covers all three removals, because setAllListeners assigns all
     * three references in the same synchronous pass.
     */
    public void unauth()
    {
        if (mDatabase != null)
        {
            mDatabase.goOffline();
        }

        // the next login's instance listens for its own user
        if (mAvailableChats != null)
        {
            mAvailableChats.removeEventListener(mAvailableChatsListener);
            mRecentChats.removeEventListener(mRecentChatsListener);
            mConnections.removeEventListener(mConnectionsListener);
        }
        mAuth.removeAuthStateListener(mAuthListener);

        FirebaseAuth.getInstance().signOut();
        sharedInstance = null;
    }

    /**
     * Runs from the sign-in callback. goOnline reverses a goOffline left by an earlier unauth.
     * Every path is built from User's numeric id, so User must already hold the signed-in user.
     */
    private void setAllListeners()
    {
        mDatabase.goOnline();

        long user = User.getInstance().getUserId();
        mAvailableChats = mDatabase.getReference("AvailableChats/"+user+"/count");
        mAvailableChatsListener = mAvailableChats.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                Integer value = dataSnapshot.getValue(Integer.class);
                Log.d(LOG_TAG, "mAvailableChats: Value is: " + value);

                // Caches the value, which is null when the node is absent, and copies it to Prefs.
                // That copy is what getAvailableChatsCount returns while the cache is null, for
                // example right after the next login.
                mAvailableChatsCount = value;
                Prefs prefs = new Prefs();
                prefs.setAvailableChatsCount(mAvailableChatsCount);
                notifyOnAvailableChatsCountChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w(LOG_TAG, "mAvailableChats: Failed to read value.", error.toException());
            }
        });

        mRecentChats = mDatabase.getReference("Recent/" + User.getInstance().getUserId());
        mRecentChatsListener = mRecentChats.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                Log.d(LOG_TAG, "onDataChange Recent");
                // The Recent node is read untyped: a map keyed by chat, whose values are maps of
                // fields that Recent parses.
                Object value = dataSnapshot.getValue();
                Log.d(LOG_TAG, "mRecentChats: Value obj is: " + value);
                if (value != null)
                {
                    Log.d(LOG_TAG, "mRecentChats: Value obj: " + value.getClass().getCanonicalName());

                    HashMap map = (HashMap) value;
                    Log.d(LOG_TAG, "mRecentChats: Value is: " + map);

                    ArrayList<Recent> recents     = new ArrayList<>();
                    Collection        hmCol       = map.values();

                    // Sum of the counters of all parsed entries. For example, two chats with
                    // counters 2 and 3 give 5 new messages.
                    int new_messages = 0;
                    Iterator hmIter = hmCol.iterator();
                    while(hmIter.hasNext())
                    {
                        Object obj = hmIter.next();
                        // Values that are not maps are skipped. An entry whose Recent constructor
                        // throws NullPointerException is logged and left out, so one incomplete
                        // record does not lose the whole list.
                        if (obj != null && obj instanceof HashMap)
                        {
                            try
                            {
                                Recent recent = new Recent((HashMap) obj);
                                recents.add(recent);
                                new_messages += recent.getCounter();
                            }
                            catch(NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    Recent recentsArr[] = recents.toArray(new Recent[recents.size()]);
                    RecentStorage.getInstance().setRecents(recentsArr);

                    mNewMessageCount = new_messages;
                }
                else
                {
                    // A missing node clears the stored recents and sets the count to 0, so stale
                    // chats from an earlier value are not kept.
                    RecentStorage.getInstance().setRecents(null);
                    mNewMessageCount = 0;
                }
                // The recents callback reads RecentStorage, which was just updated, and the count
                // callback reads mNewMessageCount. The list is persisted afterwards.
                notifyOnRecentChatsChanged();
                notifyOnNewMessageCountChanged();
                RecentStorage.getInstance().save();
            }


            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w(LOG_TAG, "mRecentChats: Failed to read value.", error.toException());
            }
        });

        // Marks this user online and registers a server-side delete for when this client
        // disconnects, so other clients see the entry disappear without a call from this app.
        DatabaseReference con = mDatabase.getReference("Connections/" + User.getInstance().getUserId() + "/Online");
        con.setValue(Integer.valueOf(1));
        con.onDisconnect().removeValue();

        mConnections = mDatabase.getReference("Connections");
        // Watches every user's connection entry. An add, change or move passes that user's map to
        // IsOnlineStorage under the user key, and a removal passes null.
        mConnectionsListener = mConnections.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                HashMap map = (HashMap) dataSnapshot.getValue();
                Log.d(LOG_TAG, "mConnections: onChildAdded s="+s+" key="+key+" map="+map);
                IsOnlineStorage.getInstance().update(key, map);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s)
            {
                String key = dataSnapshot.getKey();
                HashMap map = (HashMap) dataSnapshot.getValue();
                Log.d(LOG_TAG, "mConnections: onChildChanged s="+s+" key="+key+" map="+map);
                IsOnlineStorage.getInstance().update(key, map);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot)
            {
                String key = dataSnapshot.getKey();
                Log.d(LOG_TAG, "mConnections: onChildRemoved key="+key+" map="+((HashMap) dataSnapshot.getValue()));
                IsOnlineStorage.getInstance().update(key, null);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s)
            {
                String key = dataSnapshot.getKey();
                HashMap map = (HashMap) dataSnapshot.getValue();
                Log.d(LOG_TAG, "mConnections: onChildMoved s="+s+" key="+key+" map="+map);
                IsOnlineStorage.getInstance().update(key, map);
            }

            @Override
            public void onCancelled(DatabaseError error)
            {
                // Failed to read value
                Log.w(LOG_TAG, "mConnections: Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Calls the new listener at once with the current count, so it need not wait for the next
     * server change. Only one listener is held, and setting another replaces it.
     */
    public void setOnAvailableChatsCountChangedListener(OnAvailableChatsCountChangedListener listener)
    {
        mOnAvailableChatsCountChangedListener = listener;
        notifyOnAvailableChatsCountChanged();
    }

    private void notifyOnAvailableChatsCountChanged()
    {
        if (mOnAvailableChatsCountChangedListener != null)
            mOnAvailableChatsCountChangedListener.OnAvailableChatsCountChanged(getAvailableChatsCount(), mAvailableChatsCount != null);
    }

    public int getAvailableChatsCount()
    {
        if (mAvailableChatsCount == null)
        {
            Prefs prefs = new Prefs();
            return prefs.getAvailableChatsCount();
        }
        return mAvailableChatsCount;
    }

    public void setOnNewMessageCountChangedListener(OnNewMessageCountChangedListener listener)
    {
        // Replays the current count straight away, but only if the recent-chats listener has
        // already produced one.
        mOnNewMessageCountChangedListener = listener;
        notifyOnNewMessageCountChanged();
    }

    private void notifyOnNewMessageCountChanged()
    {
        if (mNewMessageCount != null && mOnNewMessageCountChangedListener != null)
            mOnNewMessageCountChangedListener.OnNewMessageCountChanged(mNewMessageCount);
    }

    public void setOnRecentChatsChangedListener(OnRecentChatsChangedListener listener)
    {
        // Replays the recents currently held in RecentStorage straight away.
        mOnRecentChatsChangedListener = listener;
        notifyOnRecentChatsChanged();
    }

    private void notifyOnRecentChatsChanged()
    {
        if (mOnRecentChatsChangedListener != null)
            mOnRecentChatsChangedListener.OnRecentChatsChanged(RecentStorage.getInstance().getRecents());
    }


    /**
     * Points mChat at the group's message node and attaches the controller to a query for the last
     * mCurrentChatLimit messages. The installed sender writes through mChat, so messages go to
     * whichever chat was set most recently.
     */
    protected void setChatController(GroupId group_id, ChatController chatController)
    {
        mChat = mDatabase.getReference("Message/" + group_id.toString());
        mChatQuery = mChat.limitToLast(mCurrentChatLimit);
        mChatQuery.addChildEventListener(chatController);

        chatController.setChatSender(new ChatController.ChatSender() {
            @Override
            public void send(final Message msg)
            {
                // Pictures are written only when Message.uploadPicture runs the callback. Every
                // other type is written immediately. push creates a new unique child, and its key
                // is also passed into toMap.
                if (msg.getType() == Message.Type.PICTURE)
                {
                    msg.uploadPicture(new Runnable() {
                        @Override
                        public void run()
                        {
                            DatabaseReference child = mChat.push();
                            child.setValue(msg.toMap(child.getKey()));
                        }
                    });
                }
                else
                {
                    DatabaseReference child = mChat.push();
                    child.setValue(msg.toMap(child.getKey()));
                }
            }
        });
    }

    /**
     * Detaches the controller from the old query before attaching it to the wider one, so it sits
     * on only one query at a time. If LIMIT were 20, the window would grow 20, 40, 60. Attaching a
     * child listener delivers onChildAdded again for every message in the new window, including
     * messages already shown.
     */
    protected void loadMoreChats(String loadFrom, ChatController chatController)
    {
        mChatQuery.removeEventListener(chatController);
        mCurrentChatLimit += ChatController.LIMIT;
        mChatQuery = mChat.limitToLast(mCurrentChatLimit);
        mChatQuery.addChildEventListener(chatController);
    }

    protected void removeChatController(GroupId group_id, ChatController chatController)
    {
        // Does nothing if no chat has been set.
        if (mChat != null)
        {
            mChat.removeEventListener(chatController);
        }
    }

    /**
     * Requires setAllListeners to have run, since mRecentChats is assigned there. The entry sits
     * under this user's Recent node, keyed by the group.
     */
    public DatabaseReference getMyRecentRef(GroupId group_id)
    {
        return mRecentChats.child(group_id.toString());
    }

    public DatabaseReference getOpponentRecentRef(GroupId group_id)
    {
        // Same group key, but under the Recent node of the user that GroupId reports as the
        // opponent.
        return mDatabase.getReference("Recent/" + group_id.getOpponentId()).child(group_id.toString());
    }

    /**
     * Writes go to this user's Typing entry for the group, while reads come only from the
     * opponent's entry. Values that are not Boolean are ignored, including the null of a deleted
     * entry.
     */
    public void setTypingListener(GroupId group_id, final ITypingListener listener)
    {
        mMyTyping       = mDatabase.getReference("Typing/" + group_id.toString() + "/" + User.getInstance().getUserId());
        mOpponentTyping = mDatabase.getReference("Typing/" + group_id.toString() + "/" + group_id.getOpponentId());
        mOnTypingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && listener != null)
                {
                    Object obj = dataSnapshot.getValue();
                    if (obj != null && obj instanceof Boolean)
                    {
                        Boolean istyping = (Boolean) obj;
                        listener.OnTypingChanged(istyping);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w(LOG_TAG, "mOnTypingListener: Failed to read value.", databaseError.toException());
            }
        };
        mOpponentTyping.addValueEventListener(mOnTypingListener);
    }

    /**
     * Must follow setTypingListener, since mOpponentTyping is used without a check. Clearing
     * mMyTyping turns later typing calls into no-ops.
     */
    public void destroyTypingListener()
    {
        mOpponentTyping.removeEventListener(mOnTypingListener);
        mOpponentTyping = null;
        mMyTyping = null;
    }

    public void typing(boolean isTyping)
    {
        Log.e(LOG_TAG, "Typing typing isTyping=" + isTyping);
        // Writes only while a typing listener is set.
        if (mMyTyping != null)
        {
            mMyTyping.setValue(isTyping);
        }
    }

    public interface OnPictureUploadedListener
    {
        void OnPictureUploaded(Uri uri);
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 and uploads it under the user's message_image
     * folder, named by the current time in milliseconds. The listener receives the download URL on
     * success only.
     */
    public void uploadPicture(Bitmap bitmap, final OnPictureUploadedListener listener)
    {
        String filename = System.currentTimeMillis() + ".jpg";
        // The bucket URL constant gives the storage root; the path under it is per user.
        StorageReference storage = com.google.firebase.storage.FirebaseStorage.getInstance().getReferenceFromUrl(FIREBASE_STORAGE);
        StorageReference imgRef = storage.child(User.getInstance().getUserId() + "/message_image/" + filename);
        // Compress the bitmap to JPEG bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = imgRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception)
            {

            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                if (listener != null) listener.OnPictureUploaded(downloadUrl);
            }
        });

    }

    public void setExpiredTime(long expiredTime)
    {
        mExpiredTime = expiredTime;
    }

    /**
     * Formats the time left as hours, minutes and seconds, with hours not wrapped at 24. For
     * example, 3,725,000 ms left gives 3725 s, which is 1 h 2 min 5 s. Division truncates toward
     * zero, so up to 999 ms past expiry still shows zeros.
     */
    public String getExpiredTimeLeftMsg(Context context)
    {
        if (mExpiredTime == -1 || mExpiredTime == 0)
            return "";

        long current_time = System.currentTimeMillis();
        long diff = mExpiredTime - current_time;

        long seconds = diff / 1000;
        if (seconds >= 0)
        {
            // Returns an empty string when no timer is set.
            long SECONDS = seconds % 60;
            long MINUTES = (seconds / 60) % 60;
            long HOURS   = (seconds / 60) / 60;
            return context.getString(R.string.charts_available_timer, HOURS, MINUTES, SECONDS);
        }
        else
        {
            // After expiry, resets to -1, asks ServerAPI for a fresh expiry time and returns null.
            // Callers get null once, then an empty string until setExpiredTime runs again.
            mExpiredTime = -1;
            ServerAPI.getInstance().chat_get_expired_time(User.getInstance().getUserId(), null);
        }
        return null;
    }
}
