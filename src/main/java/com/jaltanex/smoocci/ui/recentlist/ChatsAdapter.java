/*
 * Turns recent chats into rows of row_chats for the chat list. The constructor keeps only recents
 * whose opponent is found in ContactStore, so the row count can be smaller than the array. getView
 * reuses rows through a ViewHolder stored as the view tag and fills name, last message, date,
 * unread badge, new-chat marker and avatar. Item ids are simply positions.
 */
package com.jaltanex.smoocci.ui.recentlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.ContactStore;
import com.jaltanex.smoocci.model.Recent;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.view.AvatarImageView;
import com.jaltanex.smoocci.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class ChatsAdapter extends BaseAdapter {

	private final static String TAG="myTag/ChatsAdapter";

	/**
	 * Wraps one Recent; the swipe handler in AllChatsActivity reads its recent field to delete the
	 * chat.
	 */
	public static class ChatItem {
		public Recent recent;
		public ChatItem(Recent recent) {this.recent=recent;}
	}


	private ArrayList<ChatItem> mChats;
	private Context mContext;

	private static class ViewHolder {
		public TextView name;
		public TextView last_message;
		public TextView date;
		public TextView count_unread;
		public View new_chat_panel;
		public View root;
		public AvatarImageView avatar;
	}

	public ChatsAdapter(Context context, Recent[] recents) {
		mContext = context;
		mChats = new ArrayList<ChatItem>();

		// Recents whose opponent is missing from ContactStore are dropped, so three recents with
		// one unknown opponent give a count of 2.
		if (recents!=null) {
			Log.d(TAG, "recents!=null, recents.size(): "+recents.length);
			for (Recent recent : recents) {
				User contact = ContactStore.getInstance().getUserById(recent.getOpponentId());
				if (contact!=null){
					Log.d(TAG, "contact!=null ");
				 mChats.add(new ChatItem(recent));
				} else {
					Log.d(TAG, "contact==null, NEW contact!");
				}
			}
		}
	}

	/**
	 * Position indexes the filtered list, so it matches the rows shown rather than the recents
	 * array.
	 */
	public long getOpponentId(int position) {
		return mChats.get(position).recent.getOpponentId();
	}

	@Override
	public int getCount() {
		return mChats.size();
	}

	@Override
	public Object getItem(int i) {
		return mChats.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A recycled view without a holder tag is inflated afresh; the keyed IS_SIDESWIPABLE tag
		// is kept apart from the unkeyed tag that carries the holder.
		if (convertView == null || convertView.getTag() == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_chats, parent, false);
			convertView.setTag(R.id.IS_SIDESWIPABLE, Boolean.TRUE);

			holder = new ViewHolder();
			holder.root = convertView;
			convertView.setTag(holder);

			holder.name = (TextView)holder.root.findViewById(R.id.name);
			holder.last_message = (TextView)holder.root.findViewById(R.id.last_message);
			holder.date = (TextView)holder.root.findViewById(R.id.date);
			holder.count_unread = (TextView)holder.root.findViewById(R.id.count_unread);
			holder.avatar = (AvatarImageView) holder.root.findViewById(R.id.avatar);
			holder.new_chat_panel = holder.root.findViewById(R.id.new_chat_panel);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		ChatItem item = mChats.get(pos);

		Recent recent = item.recent;


		// Reused rows keep old state, so every field is set on each bind, including an empty name,
		// user id -1 and the placeholder avatar when the contact is missing.
		holder.new_chat_panel.setVisibility(View.GONE);
		Log.d("myTag/ChatAdapter","recent");
		if (recent.isNewChat()){
			Log.d("myTag/ChatAdapter","recent NEW chat");
			holder.new_chat_panel.setVisibility(View.VISIBLE);
		}else {
			Log.d("myTag/ChatAdapter","recent OLD chat");
			holder.new_chat_panel.setVisibility(View.GONE);
		}


		User contact = ContactStore.getInstance().getUserById(recent.getOpponentId());

		if (contact !=null ){
			if (TheApp.isTesting()) {
				holder.name.setText(""+contact.getUserId()+": "+contact.getName() + ", " + contact.getAge());
			} else {
				holder.name.setText(contact.getName() + ", " + contact.getAge());
			}
			holder.last_message.setText(recent.lastMessage);
			holder.avatar.setUserId(contact.getUserId());
			contact.showAvatar(holder.avatar);
		}

		else{ // Этот контакт почему-то не загрузился
			holder.avatar.setUserId(-1);
			holder.name.setText(null);
			holder.last_message.setText(recent.lastMessage);

			holder.avatar.setImageResource(R.drawable.avatar_placeholder);
			}

		// lastMessageDate is taken as seconds and turned into milliseconds for Date, so 60 becomes
		// 60000.
		holder.date.setText(DateUtils.TimeToString(new Date((long) (recent.lastMessageDate * 1000))));

		long counter = recent.counter;
		Log.d("myTag/ChatsAdapter","counter: "+counter);
		// A counter of 3 shows "3"; zero or a negative value hides the badge.
		if(counter>0) {
			holder.count_unread.setText(""+counter);
			holder.count_unread.setVisibility(View.VISIBLE);
		} else {
		    holder.count_unread.setVisibility(View.GONE);
		}



		return convertView;
	}
}
