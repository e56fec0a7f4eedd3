/*
 * Lists the user's recent chats and how many chats are still available, driven by listeners
 * registered with FirebaseStorage. A count change updates the label, asks the server for the
 * expired time and restarts the countdown. A recents change collects opponent ids, asks the server
 * for their info and, on a true reply, rebuilds ChatsAdapter from RecentStorage. A left swipe
 * removes a row locally and on the server, and a tap opens the chat. The countdown runnable
 * reposts itself each second while mTimer is non-null; onPause clears mTimer to end it.
 */
package com.jaltanex.smoocci.ui.recentlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.Recent;
import com.jaltanex.smoocci.model.RecentStorage;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.ShopActivity;
import com.jaltanex.smoocci.ui.chat.ChatActivity;
import com.jaltanex.smoocci.ui.view.DialogButton;
import com.jaltanex.smoocci.ui.view.SideSwipeListView;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.SoundManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AllChatsActivity extends BasicActivity {

    private SideSwipeListView mChatsList;
	private View mEmptyPanel;
	private ChatsAdapter mChatsAdapter;

	private TextView mAvailableCharts;
	/**
	 * Held weakly; each timer tick checks for null and skips the label when it is gone.
	 */
	private WeakReference<TextView> mAvailableChartsTimer;
	/**
	 * Current countdown runnable; null makes the chain stop at its next tick.
	 */
	private Runnable mTimer = null;

	public static void show(Context context) {
        context.startActivity(new Intent(context, AllChatsActivity.class));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_chats);

		mEmptyPanel = findViewById(R.id.empty_panel);

		// The empty-state image is half the smaller display width wide and 0.9 of that tall, so
		// 1080 gives 540 by 486.
		int width = DinamicDimensions.getInstance().getDisplayMinWidth();
		int rightPanelWidth = width / 2;
		LinearLayout.LayoutParams emptyImageParams = new LinearLayout.LayoutParams(rightPanelWidth, (int)(rightPanelWidth * 0.9f));
		View emptyImage = findViewById(R.id.empty_image);
		emptyImage.setLayoutParams(emptyImageParams);

		DialogButton gameButton = (DialogButton)findViewById(R.id.game);
		gameButton.setArrow(true);
		gameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mAvailableCharts = (TextView)findViewById(R.id.available_charts);
		mAvailableChartsTimer = new WeakReference<TextView>((TextView)findViewById(R.id.charts_available_timer));

		mChatsList = (SideSwipeListView)findViewById(R.id.chats_list);
		mChatsList.setSideSwipes(true, false);
		mChatsList.setOnSideSwipeListener(new SideSwipeListView.OnSideSwipeListener() {
			@Override
			public void onSideSwipe(int position, long id, SideSwipeListView.SwipeState state) {
				if (state == SideSwipeListView.SwipeState.SWIPED_LEFT) {
					// Only a left swipe deletes, and the item must be a ChatItem before its recent
					// is used.
					Object obj = mChatsAdapter.getItem(position);
					if ((obj != null)&&(obj instanceof ChatsAdapter.ChatItem)) {
						ChatsAdapter.ChatItem chatItem = (ChatsAdapter.ChatItem)obj;
						deleteRecent(chatItem.recent);
					}
				}
			}
		});

		FirebaseStorage.getInstance().setOnAvailableChatsCountChangedListener(new FirebaseStorage.OnAvailableChatsCountChangedListener() {
			@Override
			public void OnAvailableChatsCountChanged(int count, boolean connected) {
				Log.d("myTag/AllChatsAct", "OnAvailableChatsCountChanged,count: "+count+"; connected: "+connected);
				// The countdown only runs while fewer than 5 chats are available; startTimer
				// checks this itself.
				mAvailableCharts.setText(count + "");

				// Нужно вывести таймер обратного отсчета в случае количества меньше 5
				ServerAPI.getInstance().chat_get_expired_time(User.getInstance().getUserId(), null);

				startTimer();
			}

		});


		FirebaseStorage.getInstance().setOnRecentChatsChangedListener(new FirebaseStorage.OnRecentChatsChangedListener() {
			@Override
			public void OnRecentChatsChanged(final Recent[] recents) {

						// A null array gives an adapter with no rows, so the empty panel is shown.
						if (recents == null) {
							mChatsAdapter = new ChatsAdapter(AllChatsActivity.this, null);
							setAdapter();
							return;
						}

						// Ids keep the order of the recents, so opponents 7 and 9 give {7, 9},
						// fetched in one request.
						long[] ids = new long[recents.length];

						for (int i = 0; i < recents.length; i++) {
							ids[i] = recents[i].getOpponentId();
						}
						//загружаю информацию по всей этой информации

						ServerAPI.getInstance().user_get_info(ids, new OnResponseListener() {
							@Override
							public void OnResponse(Object response) {
								Log.e("AllChatsActivity","AllChatsActivity user_get_info OnResponse 0" );
								// Only a Boolean true reply rebuilds the list, and the rows come
								// from RecentStorage rather than the array passed in; an error
								// reply leaves the list as it was.
								if ((response != null)&&(response instanceof Boolean)&&((boolean)response == true)) {
									Log.e("AllChatsActivity","AllChatsActivity user_get_info OnResponse 1" );
									mChatsAdapter = new ChatsAdapter(AllChatsActivity.this, RecentStorage.getInstance().getRecents());
									setAdapter();
								}
							}

							@Override
							public void OnErrorResponse(int statusCode, JSONObject response) {

							}
						});


			}
		});

		mChatsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks before any adapter exists are ignored; the chat opened is the group of
				// the current user and the row's opponent.
				if (mChatsAdapter != null) {
					long userId = mChatsAdapter.getOpponentId(position);
					ChatActivity.show(AllChatsActivity.this, new GroupId(User.getInstance().getUserId(), userId));
				}
			}
		});

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.shop_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopActivity.show(AllChatsActivity.this);
			}
		});

	}

	/**
	 * Called after every change of mChatsAdapter; a count of zero hides the list and shows the
	 * empty panel, any other count does the opposite.
	 */
	private void setAdapter() {
		mChatsList.setAdapter(mChatsAdapter);
		mChatsList.setVisibility(mChatsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
		mEmptyPanel.setVisibility(mChatsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void deleteRecent(Recent recent) {

		SoundManager.getInstance().playSoundDelete();

		// The row disappears locally first, by rebuilding from RecentStorage without that group
		// id, then removal is requested from the server with no reply listener.
		mChatsAdapter = new ChatsAdapter(this, RecentStorage.getInstance().getRecentsWithoutThisRecent(recent.getGroupId()));
		setAdapter();
		ServerAPI.getInstance().chat_remove(recent.getUserId(), recent.getGroupId(), null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopTimer();
	}

	/**
	 * With 5 or more available chats mTimer is cleared and no countdown runs; otherwise the new
	 * runnable runs once immediately and then keeps rescheduling.
	 */
	private void startTimer() {
		// Если имеется меньше 5 доступных чатов, таймер перезапускается каждую секунду
		if (FirebaseStorage.getInstance().getAvailableChatsCount() < 5) {
			mTimer = new Runnable() {
				@Override
				public void run() {
					// timer string
					TextView timerLabel = mAvailableChartsTimer.get();
					if (timerLabel != null) {
						String str = FirebaseStorage.getInstance().getExpiredTimeLeftMsg(AllChatsActivity.this);
						// A null message hides the label instead of showing empty text.
						if (str != null) {
							timerLabel.setText(str);
							timerLabel.setVisibility(View.VISIBLE);
						} else timerLabel.setVisibility(View.GONE);
					}

					// This posts whatever mTimer holds at that moment, not necessarily this
					// runnable, and posts nothing once the field has been set to null.
					if (mTimer != null) {
						TheApp.getInstance().runOnUiThread(mTimer, 1000);
					}
				}
			};
			mTimer.run();
		} else {
			mTimer = null;
		}
	}

	/**
	 * Clearing the field is enough: a pending tick still updates the label once, then finds null
	 * and posts nothing further.
	 */
	private void stopTimer() {
		mTimer = null;
	}
}
