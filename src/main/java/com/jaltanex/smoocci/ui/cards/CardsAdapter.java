/*
 * Shows each entry of the shared CardsStorage as one swipeable card, built from the layout, the
 * user's picture, match percent, name and age, online state and zodiac sign. The adapter registers
 * itself as the storage's observer, so storage changes call notifyDataSetChanged here, which
 * refreshes the list and then tells the optional OnCardsUpdateListener. Count, items and views are
 * all read live from the storage by position, with no local copy. Each card's menu can block that
 * card's user on the server.
 */
package com.jaltanex.smoocci.ui.cards;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.model.Card;
import com.jaltanex.smoocci.model.CardsStorage;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.IsOnlineStorage;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.popup.ChromePopup;
import com.jaltanex.smoocci.ui.signup.FragmentZodiac;
import com.jaltanex.smoocci.ui.view.OnlineIndicator;
import com.jaltanex.smoocci.ui.view.PercentIndicator;

import org.json.JSONObject;

public class CardsAdapter extends BaseAdapter implements CardsObserver {
  private static final String LOG_TAG = "CardsAdapter";
  private Context mContext;
  private final LayoutInflater layoutInflater;
  /**
   * -1 means no override, so cards keep the bottom padding from their layout.
   */
  private int mFragmentsBottomPadding = -1;
  private OnCardsUpdateListener mOnCardsUpdateListener;

  public CardsAdapter(Context context) {
    mContext = context;
    layoutInflater = LayoutInflater.from(context);
    // CardsStorage keeps this adapter as its observer from here on, so storage changes reach
    // notifyDataSetChanged below.
    CardsStorage.getInstance().setCardsObserver(this);
  }

  public void setFragmentsBottomPadding(int height) {
    mFragmentsBottomPadding = height;
  }

  public void setOnCardsUpdateListener (OnCardsUpdateListener listener) {
    mOnCardsUpdateListener = listener;
  }

  /**
   * Also satisfies CardsObserver; the listener is told after the list has been refreshed.
   */
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    if (mOnCardsUpdateListener != null) mOnCardsUpdateListener.OnCardsUpdate();
  }

  @Override
  public View getView(int position, View v, ViewGroup vg) {
    Log.d("myTag/CardsAdapter", "getView");
    final Card card = CardsStorage.getInstance().getCard(position);

    // A fresh card view is inflated on each call and v is not reused, so every card gets its own
    // listeners bound to its own Card.
    final View view = layoutInflater.inflate(R.layout.fragment_card, vg, false);
    if (mFragmentsBottomPadding != -1) {
      view.setPadding(view.getPaddingLeft(),
              view.getPaddingTop(),
              view.getPaddingRight(),
              mFragmentsBottomPadding);
    }

    // With no card at this position an empty card with the padding applied is returned.
    if (card == null) return view;

    ImageView image = (ImageView) view.findViewById(R.id.card_image);
    card.getUser().showBigImage(image);

    PercentIndicator conformity = (PercentIndicator) view.findViewById(R.id.conformity);
    conformity.setPercent(card.getConformity());

    // имя
    TextView name = (TextView) view.findViewById(R.id.card_name);
    // Shown as the name, a comma and a space, then the age.
    name.setText(card.getUser().getName() + ", " + card.getUser().getAge());

    // онлайн
    boolean isOnline = IsOnlineStorage.getInstance().isOnline(card.getUser().getUserId());
    OnlineIndicator onlineIndicator = (OnlineIndicator) view.findViewById(R.id.isonline);
    onlineIndicator.setOnline(isOnline);

    // знак зодиака
    int zodiac_id = card.getUser().getZodiacId();
    // The same zodiac id picks both the icon and the title from FragmentZodiac's tables.
    int zodiacIconResId = FragmentZodiac.getZodiacIconResId(zodiac_id);
    int zodiacNameResId = FragmentZodiac.getZodiacTitleResId(zodiac_id);
    ImageView zodiacIcon = (ImageView) view.findViewById(R.id.card_zodiac_icon);
    zodiacIcon.setImageResource(zodiacIconResId);
    TextView zodiacName = (TextView) view.findViewById(R.id.card_zodiac_title);
    zodiacName.setText(zodiacNameResId);

    view.findViewById(R.id.more_options_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_chat, null);

        final ChromePopup chromePopup = new ChromePopup(mContext, popupView);

        // The popup is anchored to this card's own popup_target, which is why view is final and
        // captured here.
        chromePopup.show(view.findViewById(R.id.popup_target));
        popupView.findViewById(R.id.menu_block).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            chromePopup.dismiss();

            // The listener hears of the block before the server request is sent, not after it
            // succeeds.
            if (mOnCardsUpdateListener != null) mOnCardsUpdateListener.OnBlockUser();

            long user_id = User.getInstance().getUserId();
            long opponent_id = card.getUser().getUserId();

            Log.d(LOG_TAG, "menu user_id=" + user_id + " opponent_id=" + opponent_id);

            // The group id is built from the pair of own id and card user id; the server's answer
            // and any error are ignored here.
            ServerAPI.getInstance().user_block(
                    user_id,
                    new GroupId(user_id, opponent_id).toString(),
                    opponent_id,
                    new OnResponseListener() {
                      @Override
                      public void OnResponse(Object response) {
                      }

                      @Override public void OnErrorResponse(int error, JSONObject errorResponse) {

                      }
                    }
            );
          }
        });

      }
    });


    return view;
  }

  @Override
  public Card getItem(int position) {
    return CardsStorage.getInstance().getCard(position);
  }

  @Override
  public int getCount() {
    return CardsStorage.getInstance().size();
  }

  @Override
  public long getItemId(int position) {
    // Ids are just positions, so an id follows the slot, not the card that is in it.
    return position;
  }

  /**
   * OnCardsUpdate follows every data refresh; OnBlockUser follows a tap on block in a card's menu.
   */
  public interface OnCardsUpdateListener {
    void OnCardsUpdate();
    void OnBlockUser();
  }
}
