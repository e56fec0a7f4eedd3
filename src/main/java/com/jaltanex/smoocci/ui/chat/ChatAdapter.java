/*
 * Turns a chat's message history into list rows and binds them into one recycled row layout. When
 * the chat object signals a change, notifyDataSetChanged(ChatController) rebuilds mChats as a flat
 * sequence: an optional load-more row, then a date header at each day change, then one row per
 * message. Each message row records whether it starts a run of messages from one sender. getView
 * reads that row and shows either the date line or a message bubble on the side chosen by sender,
 * with time and avatar.
 */
package com.jaltanex.smoocci.ui.chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.firebase.ChatController;
import com.jaltanex.smoocci.firebase.ChatObserver;
import com.jaltanex.smoocci.model.ContactStore;
import com.jaltanex.smoocci.model.Message;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.ImageViewActivity;
import com.jaltanex.smoocci.ui.view.ChatBubble;
import com.jaltanex.smoocci.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends BaseAdapter implements ChatObserver {

    /* ================================================================================================================
     * Adapter data
     * ================================================================================================================
     */

    private ArrayList<ChatItem> mChats;

    /**
     * Discards the previous rows and rebuilds the whole list from the controller's current
     * messages, so rows never carry over between updates. It ends by calling the no-argument
     * BaseAdapter method, which makes the attached list redraw from the new mChats.
     */
    @Override
    public void notifyDataSetChanged(ChatController chatController) {
        mChats = new ArrayList<>();
        if (chatController.isNeedLoadMoreChats())
            mChats.add(ChatItem.createLoadMore(mContext.getString(R.string.load_more)));

        Date lastDate = null;

        // -1 is used as "no previous sender", so the next message always counts as the start of a
        // run.
        long last_sender = -1;
        for (Message msg : chatController.getMessages()) {
            Date msgDate = msg.getUpdatedAt();
            // Compares calendar days rather than exact times. For messages at 23:50 and 00:10, two
            // headers are emitted; for messages at 09:00 and 18:00 on one day, only one.
            if (lastDate == null || !DateUtils.isEqualsDay(lastDate,msgDate)) {
                lastDate = msgDate;
                mChats.add(ChatItem.createDate(lastDate));
                // Resetting the sender after a header makes the first message under each date
                // start a new run even when the same person also sent the last message of the
                // previous day.
                last_sender = -1;
            }
            // The tail flag is true when the sender differs from the previous message's sender.
            // Senders A, A, B on one day give the rows: date, A (tail), A (not tail), B (tail).
            mChats.add(ChatItem.createMessage(msg,last_sender!=msg.getSenderId()));
            last_sender = msg.getSenderId();
        }
        notifyDataSetChanged();
    }


    /**
     * Lets a caller check a tapped position before acting on it; the position must be within the
     * current mChats or get throws.
     */
    public boolean isLoadMore(int position){
        return mChats.get(position).isLoadMore();
    }

    private Activity mContext;

    public ChatAdapter(Activity context){
        mContext = context;
        mChats = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mChats.size();
    }

    @Override
    public Object getItem(int position) {
        return mChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so an item's id shifts whenever rows are inserted before
        // it, for example a load-more row or older messages.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row is reused only if it carries a ViewHolder tag. Otherwise the row is
        // inflated and every child view is looked up once and cached in the holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_message, parent, false);
            holder = new ViewHolder();
            holder.root = convertView;

            convertView.setTag(holder);

            holder.margin_top = holder.root.findViewById(R.id.margin_top);
            holder.message_line = holder.root.findViewById(R.id.message_line);
            holder.bubble_left = (ChatBubble) holder.root.findViewById(R.id.bubble_left);
            holder.bubble_right = (ChatBubble) holder.root.findViewById(R.id.bubble_right);
            holder.avatar_left = (ImageView) holder.root.findViewById(R.id.avatar_left);
            holder.avatar_right = (ImageView) holder.root.findViewById(R.id.avatar_right);
            holder.time_left = (TextView) holder.root.findViewById(R.id.time_left);
            holder.time_right = (TextView) holder.root.findViewById(R.id.time_right);
            holder.date_line = holder.root.findViewById(R.id.date_line);
            holder.date = (TextView) holder.root.findViewById(R.id.date);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatItem item = mChats.get(position);

        // Load-more and date rows share the date line and differ only in text. They return before
        // any message binding, so the bubble views are left as they were but hidden with
        // message_line.
        if (item.isLoadMore() || item.isDate()){
            holder.margin_top.setVisibility(View.VISIBLE);
            holder.message_line.setVisibility(View.GONE);
            holder.date_line.setVisibility(View.VISIBLE);
            holder.date.setText(item.mAltText);
            return convertView;
        }

        // Messages whose sender id equals the current user's id are drawn in the left bubble with
        // the left time and avatar, and all other senders use the right side. Each branch sets
        // every visibility explicitly because a recycled row may still show the other side's
        // views.
        if (item.mMsg.getSenderId() == User.getInstance().getUserId()) {
            holder.message_line.setVisibility(View.VISIBLE);
            holder.date_line.setVisibility(View.GONE);

            if (item.mMsg.getType() == Message.Type.PICTURE) {
                holder.bubble_left.setPicture(item.mMsg);
                // Tapping a picture bubble opens the message's full picture file in the image
                // viewer.
                holder.bubble_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewActivity.show(mContext,item.mMsg.getFullPictureFile());
                    }
                });
            } else {
                holder.bubble_left.setText(item.mMsg.getText());
                // Clearing the listener matters because a recycled bubble may still hold the click
                // handler from a picture row.
                holder.bubble_left.setOnClickListener(null);
            }

            holder.bubble_left.setVisibility(View.VISIBLE);
            holder.bubble_left.setTailMode(item.mIsTail);

            holder.bubble_right.setVisibility(View.GONE);

            holder.time_left.setText(item.getTimeStr());
            holder.time_left.setVisibility(View.VISIBLE);

            holder.time_right.setVisibility(View.GONE);
            holder.avatar_right.setVisibility(View.GONE);

            // Only the first row of a run gets top spacing and a visible avatar. Later rows use
            // INVISIBLE, not GONE, so the avatar keeps its space and the bubbles in a run stay
            // aligned.
            if (item.mIsTail) {
                holder.margin_top.setVisibility(View.VISIBLE);
                holder.avatar_left.setVisibility(View.VISIBLE);
                User.getInstance().showAvatar(holder.avatar_left);
            } else {
                holder.margin_top.setVisibility(View.GONE);
                holder.avatar_left.setVisibility(View.INVISIBLE);
            }


        } else {
            holder.message_line.setVisibility(View.VISIBLE);
            holder.date_line.setVisibility(View.GONE);

            if (item.mMsg.getType() == Message.Type.PICTURE) {
                holder.bubble_right.setPicture(item.mMsg);
                holder.bubble_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewActivity.show(mContext,item.mMsg.getFullPictureFile());
                    }
                });
            } else {
                holder.bubble_right.setText(item.mMsg.getText());
                holder.bubble_right.setOnClickListener(null);
            }

            holder.bubble_right.setVisibility(View.VISIBLE);
            holder.bubble_right.setTailMode(item.mIsTail);

            holder.bubble_left.setVisibility(View.GONE);

            holder.time_right.setText(item.getTimeStr());
            holder.time_right.setVisibility(View.VISIBLE);

            holder.time_left.setVisibility(View.GONE);
            holder.avatar_left.setVisibility(View.GONE);

            if (item.mIsTail) {
                holder.margin_top.setVisibility(View.VISIBLE);
                holder.avatar_right.setVisibility(View.VISIBLE);
                // The other party's avatar comes from the contact lookup in ChatItem.showAvatar,
                // while the current user's avatar is drawn by the user singleton.
                item.showAvatar(holder.avatar_right);
            } else {
                holder.margin_top.setVisibility(View.GONE);
                holder.avatar_right.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Caches the child views of one inflated row so rebinding avoids repeated findViewById calls.
     */
    private static class ViewHolder{
        public View root;
        public ChatBubble bubble_left;
        public ChatBubble bubble_right;
        public ImageView avatar_left;
        public ImageView avatar_right;
        public TextView time_left;
        public TextView time_right;
        public View date_line;
        public TextView date;
        private View message_line;
        private View margin_top;
    }

    private enum ItemType{
        MSG, LOAD_MORE, DATE
    }

    /**
     * One list row: a message with its tail flag, or a load-more or date row whose only content is
     * mAltText. The factory methods set the type and the matching fields.
     */
    private static class ChatItem{
        private ItemType mType = ItemType.MSG;
        /**
         * Defaults to true, so a row starts a run unless createMessage passes false.
         */
        private boolean mIsTail = true;
        public String mAltText;

        public static ChatItem createMessage(Message msg, boolean isTail){
            ChatItem item = new ChatItem();
            item.mType = ItemType.MSG;
            item.mMsg = msg;
            item.mIsTail = isTail;
            return item;
        }

        public static ChatItem createLoadMore(String loadMore){
            ChatItem item = new ChatItem();
            item.mAltText = loadMore;
            item.mType = ItemType.LOAD_MORE;
            return item;
        }

        public static ChatItem createDate(Date date){
            ChatItem item = new ChatItem();
            item.mAltText = DateUtils.DateToString(date);
            item.mType = ItemType.DATE;
            return item;
        }

        public boolean isLoadMore(){
            return mType == ItemType.LOAD_MORE;
        }

        public boolean isDate(){
            return mType == ItemType.DATE;
        }

        public Message mMsg;
        public CharSequence mTimeStr;

        /**
         * Looks up the sender among stored contacts and draws that contact's avatar. If the sender
         * is unknown, it falls back to the placeholder image.
         */
        public void showAvatar(ImageView avatar){
            User u = ContactStore.getInstance().getUserById(mMsg.getSenderId());
            if (u != null){
                u.showAvatar(avatar);
            } else {
                avatar.setImageResource(R.drawable.avatar_placeholder);
            }
        }

        /**
         * Reads the time text from the message itself, so it is only valid for message rows; on
         * other rows mMsg is null.
         */
        public CharSequence getTimeStr() {
            return mMsg.getTimeStr();
        }
    }
}
