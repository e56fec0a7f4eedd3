/*
 * A chat message whose fields live in a HashMap that other model code reads directly, such as
 * Recent. The map holds text, createdAt and updatedAt as seconds in doubles, sender and opponent
 * ids as strings, count, groupId, type and status, and the getters convert these back. The picture
 * constructor chains to the text constructor, then keeps a full-size and a thumbnail bitmap in
 * memory and marks the type "picture". uploadPicture sends the full bitmap, records the returned
 * URL under "picture", saves both bitmaps locally and releases the full bitmap. After that,
 * getFullPictureFile resolves the local file from the URL.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;

import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public enum Type {
        TEXT,
        PICTURE
    }

    /**
     * Formatted once, on the first getTimeStr call; later changes to updatedAt are not reflected.
     */
    private CharSequence mTimeStr = null;
    /**
     * Zero means "not read yet", so a stored count of 0 is read from the map again on every
     * getCount call.
     */
    private long mCount;
    private Bitmap mPicture;      // in scale fit FULL
    private Bitmap mThumb;        // in scale fit THUMB
    private File mPictureFile;    // file in ChatImageStore dir

    public Message(Bitmap picture, GroupId id, long count) {
        // The chained constructor sets "text" to this placeholder, so getText returns it for
        // picture messages and equals compares it.
        this("[Picture message]", id, count);

        mPicture = ImageUtils.debugMarkBitmap(ImageUtils.scaleBitmapToFit(picture,
                DinamicDimensions.getInstance().CHAT_IMAGE_FULL_WIDTH,
                DinamicDimensions.getInstance().CHAT_IMAGE_FULL_HEIGHT));
        // The thumbnail is scaled from the already-scaled full bitmap, not from the original
        // picture.
        mThumb = ImageUtils.debugMarkBitmap(ImageUtils.scaleBitmapToFit(mPicture,
                DinamicDimensions.getInstance().CHAT_IMAGE_THUMB_WIDTH,
                DinamicDimensions.getInstance().CHAT_IMAGE_THUMB_HEIGHT, false));

        // The original dimensions are kept, not the scaled ones held in mPicture.
        mMap.put("picture_width", picture.getWidth()); // Store original image size
        mMap.put("picture_height", picture.getHeight());
        // This replaces the "text" type set by the chained constructor; getType depends on this
        // exact string.
        mMap.put("type", "picture");
    }

    /**
     * This map is not copied: the map constructor wraps the caller's map, and toMap hands this
     * same map out.
     */
    protected HashMap mMap;

    public Message(String text, GroupId id, long count) {
        mMap = new HashMap<>();
        mMap.put("text", text);
        long time = new Date().getTime();
        // Milliseconds are divided by 1000.0 to get fractional seconds, for example 1500 ms
        // becomes 1.5; getCreatedAt and getUpdatedAt multiply back by 1000.
        mMap.put("createdAt", time / 1000.0);
        // Ids are stored as strings, and getSenderId and getOpponentId parse them back with
        // Long.valueOf.
        mMap.put("senderId", "" + User.getInstance().getUserId());
        mMap.put("type", "text");
        mMap.put("status", "Delivered");
        mMap.put("updatedAt", time / 1000.0);
        mMap.put("count", count);
        mMap.put("groupId", id.toString());
        mMap.put("opponentId", "" + id.getOpponentId());
        mMap.put("senderName", User.getInstance().getName());
    }

    public String getText() {
        return (String) mMap.get("text");
    }

    public long getSenderId() {
        // Throws NumberFormatException if the stored id is not a numeric string.
        return Long.valueOf((String) mMap.get("senderId"));
    }

    public long getOpponentId() {
        return Long.valueOf((String) mMap.get("opponentId"));
    }

    public String getPictureUrl() {
        return (String) mMap.get("picture");
    }


    public Bitmap getPictureThumb() {
        return mThumb;
    }

    public Bitmap getPictureBmp() {
        return mPicture;
    }

    public void setPictureThumb(Bitmap thumb) {
        mThumb = thumb;
    }

    public File getFullPictureFile() {
        // Looked up lazily from the URL and then cached; it stays null while no "picture" URL
        // exists, for example before an upload completes.
        if (mPictureFile == null && getPictureUrl() != null) {
            mPictureFile = ChatImageStore.getInstance().getFullImageFile(getPictureUrl());
        }
        return mPictureFile;
    }

    public Date getUpdatedAt() {
        // Requires the map value to be a Double; a value of another boxed type fails the cast.
        return new Date((long) ((double) mMap.get("updatedAt") * 1000));
    }

    public Date getCreatedAt() {
        return new Date((long) ((double) mMap.get("createdAt") * 1000));
    }

    public CharSequence getTimeStr() {
        if (mTimeStr == null) {
            mTimeStr = DateFormat.format("HH:mm", getUpdatedAt());
        }
        return mTimeStr;
    }

    public long getCount() {
        if (mCount == 0) {
            // Requires the stored "count" to be a Long.
            mCount = (long) mMap.get("count");
        }
        return mCount;
    }

    public HashMap toMap(String objectId) {
        // Adds objectId to this message's own map and returns that map, so the message itself is
        // changed.
        mMap.put("objectId", objectId);
        return mMap;
    }

    private String mObjectId;

    /**
     * Only this constructor sets mObjectId; messages built by the other constructors return null
     * from getObjectId.
     */
    public Message(HashMap map, String objectId) {
        mMap = map;
        mObjectId = objectId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void uploadPicture(final Runnable onFinish) {
        // Does nothing, and never runs onFinish, when no in-memory picture exists, as with text
        // messages or after an earlier upload.
        if (mPicture != null) {
            // 1. set 'picture' field in Firebase message (to link pic on server)
            // 2. save pic in local ChatImageStore
            // 3. remove Picture bitmap from Message object (initiate load from disk)
            FirebaseStorage.getInstance().uploadPicture(mPicture, new FirebaseStorage.OnPictureUploadedListener() {
                @Override
                public void OnPictureUploaded(Uri downloadUrl) {
                    // The URL is recorded first so the picture is linked; mPicture is cleared only
                    // after saveLocalImage has used it.
                    mMap.put("picture", downloadUrl.toString());
                    mPictureFile = ChatImageStore.getInstance().saveLocalImage(downloadUrl.toString(), mThumb, mPicture);
                    mPicture = null;

                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            });
        }
    }

    public Type getType() {
        Object type = mMap.get("type");
        // Only the exact string "picture" gives PICTURE; a missing or non-string type counts as
        // TEXT.
        if (type == null || !(type instanceof String) || !((String) type).equals("picture")) {
            return Type.TEXT;
        } else {
            return Type.PICTURE;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // For null or a non-Message, this falls back to Object identity, which yields false.
        if (obj == null || !(obj instanceof Message))
            return super.equals(obj);
        Message anotherMessage = (Message) obj;

        // Two messages are equal when count, creation time, text, sender, opponent and type all
        // match; objectId and the picture URL are not compared.
        return anotherMessage.getCount() == getCount() &&
                anotherMessage.getCreatedAt().getTime() == getCreatedAt().getTime() &&
                anotherMessage.getText().equals(getText()) &&
                anotherMessage.getSenderId() == getSenderId() &&
                anotherMessage.getOpponentId() == getOpponentId() &&
                anotherMessage.getType() == getType();
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            // Writes a short form: type "text" with the text as content, or type "img" with the
            // picture URL as content.
            if (getType() == Type.TEXT) {
                object.put("type", "text");
                object.put("content", getText());
            } else {
                object.put("type", "img");
                object.put("content", getPictureUrl());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
