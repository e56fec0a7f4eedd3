/*
 * Drives the card-swiping screen: a swipe deck of profile cards, an info panel for the top card,
 * and a bottom row of buttons for chats, next card and settings. A left exit counts toward a
 * question prompt and refreshes the panel, while a right exit or the chat button opens a chat if
 * chat credits allow it. Tapping the deck opens or closes an expanded view with a set of 600 ms
 * animations. Those animations use screen positions measured once after the first layout; the same
 * callback also attaches the adapter, so the deck stays empty until that measurement has run.
 */
package com.jaltanex.smoocci.ui.cards;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.model.Answer;
import com.jaltanex.smoocci.model.Card;
import com.jaltanex.smoocci.model.CardsStorage;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.IsOnlineStorage;
import com.jaltanex.smoocci.model.QuestionStore;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.SettingsActivity;
import com.jaltanex.smoocci.ui.ShopActivity;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.ui.chat.ChatActivity;
import com.jaltanex.smoocci.ui.popup.ChromePopup;
import com.jaltanex.smoocci.ui.questions.QuestionActivity;
import com.jaltanex.smoocci.ui.recentlist.AllChatsActivity;
import com.jaltanex.smoocci.ui.signup.FragmentZodiac;
import com.jaltanex.smoocci.ui.view.CascadeLayout;
import com.jaltanex.smoocci.ui.view.FontTextView;
import com.jaltanex.smoocci.ui.view.OnlineIndicator;
import com.jaltanex.smoocci.ui.view.PercentIndicator;
import com.jaltanex.smoocci.ui.view.QuarterButton;
import com.jaltanex.smoocci.ui.view.QuarterTextButton;
import com.jaltanex.smoocci.utils.DinamicDimensions;

import in.arjsna.swipecardlib.SwipeCardView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CardsActivity extends BasicActivity
{

    private static final String TAG = "myTag/CardsActivity";
    private static final String LOG_TAG = "CardsActivity";
    /**
     * Length in ms of every expand and collapse animation, and also the delay passed with the
     * deferred actions that must wait for an animation to end.
     */
    private static final int DURATION = 600;
    private CardsAdapter mCardAdapter;
    private View mButtonPanel;
    /**
     * Becomes true on the first scroll of any card, so refills from onAdapterAboutToEmpty only
     * start once the user has actually moved a card.
     */
    private boolean mIsCardsMoved = false;
    /**
     * Only assigned here, so it stays -1 in this class and the cardsLeft <= 1 test in
     * updateTopCardView always passes.
     */
    private int cardsLeft = -1;
    /**
     * Each start/end pair holds the two ends of one animation; -1 means not measured yet, and
     * mStartButtonPanelY == -1 is the test both the layout listener and the deck click handler
     * use.
     */
    private float mStartButtonPanelY = -1;
    private float mEndButtonPanelY = -1;
    private float mStartFogPanelY = -1;
    private float mEndFogPanelY = -1;
    private float mStartCardTopInfoPanelY = -1;
    private float mEndCardTopInfoPanelY = -1;
    private float mStartAdditionalY = -1;
    private float mEndAdditionalY = -1;
    private float mStartCardsPagerY = -1;


    private SwipeCardView mCardsPager;
    /**
     * True while the expanded view is shown; deck clicks, the next button and the block menu read
     * it to decide between opening and closing.
     */
    private boolean mAnimationOpened = false;
    private QuarterTextButton mAllChats;
    private QuarterButton mChat;
    private QuarterButton mNext;
    private QuarterButton mSettings;
    private View mNoCardsPanel;
    private PercentIndicator mConformity;
    private TextView mCity;
    private ImageView mCardZodiacIcon;
    private TextView mCardZodiacTitle;
    private CascadeLayout mInterestsLayout;
    private TextView mCardName;
    private OnlineIndicator mIsOnline;
    private View mAdditionalPanel;
    private View mInterestsTitle;
    private View mX;
    private View mFogWhite;
    private View mCardTopInfoPanel;
    /**
     * Counts down on each left exit; when it reaches zero the question screen is shown and the
     * count goes back to 5.
     */
    private int mNextQuestionCount = 5;


    /**
     * Starts this screen; CLEAR_TOP with SINGLE_TOP makes an existing instance in the back stack
     * come to the front, instead of a second copy being stacked on it.
     */
    public static void show(Context context)
    {
        Intent intent = new Intent(context, CardsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d(TAG, "show");
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cards);
        Log.d("myTag/CardsAct","onCreate");

        mButtonPanel = findViewById(R.id.button_panel);


        mAdditionalPanel = findViewById(R.id.additional_panel);
        mFogWhite = findViewById(R.id.card_fog_white);
        mCardTopInfoPanel = findViewById(R.id.card_topinfo_panel);
        mInterestsTitle = findViewById(R.id.interests_title);
        mInterestsLayout = (CascadeLayout) findViewById(R.id.interests_layout);
        mX = findViewById(R.id.x);
        mCardName = (TextView) findViewById(R.id.card_name);
        mIsOnline = (OnlineIndicator) findViewById(R.id.isonline);
        mConformity = (PercentIndicator) findViewById(R.id.conformity);
        mCity = (TextView) findViewById(R.id.city);
        mCardZodiacIcon = (ImageView) findViewById(R.id.card_zodiac_icon);
        mCardZodiacTitle = (TextView) findViewById(R.id.card_zodiac_title);
        mAllChats = (QuarterTextButton) findViewById(R.id.all_chats_button);
        mChat = (QuarterButton) findViewById(R.id.chat_btn);
        // Starts disabled; the available-chats listener set in onResume turns it on or off from
        // the premium flag.
        mChat.setEnabled(false);
        mNext = (QuarterButton) findViewById(R.id.next_btn);
        mSettings = (QuarterButton) findViewById(R.id.settings_btn);
        mCardsPager = (SwipeCardView) findViewById(R.id.cards);
        mNoCardsPanel = findViewById(R.id.no_cards_panel);
        mCardAdapter = new CardsAdapter(this);
        // Asks the shared storage for a first batch now, because the deck's onAdapterAboutToEmpty
        // refill is gated on mIsCardsMoved and will not fire before the user has scrolled.
        CardsStorage.getInstance().loadMore();
        mCardAdapter.setOnCardsUpdateListener(new CardsAdapter.OnCardsUpdateListener()
        {
            @Override
            public void OnCardsUpdate()
            {
                Log.d("myTag/CardsAct", "OnCardsUpdate");

                // Adapter data changed, so the info panel is filled again from whichever card is
                // now on top.
                updateTopCardView();
            }

            @Override
            public void OnBlockUser()
            {
                // When the adapter reports a blocked user, the top card is thrown off to the left,
                // the same way as a left swipe.
                mCardsPager.throwLeft();
            }
        });

        mCardsPager.setFlingListener(new SwipeCardView.OnCardFlingListener()
        {
            @Override
            public void onCardExitLeft(Object dataObject)
            {
                // A left exit means "next": refresh the panel and count toward the question
                // prompt.
                OnNextCard();
            }

            @Override
            public void onCardExitRight(Object dataObject)
            {
                // A right exit opens a chat with that card's user, subject to the chat credit
                // check in openChat.
                OnChat(dataObject);

            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter)
            {
                Log.e(LOG_TAG, "CardsActivity onAdapterAboutToEmpty itemsInAdapter=" + itemsInAdapter);
                // The first batch came from onCreate, so more cards are only requested after the
                // user has started swiping.
                if (mIsCardsMoved)
                {
                    Log.d("myTag/CardsAct", "mIsCardsMoved");
                    CardsStorage.getInstance().loadMore();
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent, View view)
            {
                mIsCardsMoved = true;
                if (view != null)
                {
                    // Negative progress is a drag to the left and fades in the "next" overlay,
                    // positive fades in the "chat" overlay; at exactly zero both are cleared. For
                    // example, -0.4 sets nextCardBg to alpha 0.4 and leaves toChatBg as it was.
                    if (scrollProgressPercent < 0)
                    {
                        View v = view.findViewById(R.id.nextCardBg);
                        if (v != null)
                            v.setAlpha(Math.abs(scrollProgressPercent));
                    } else if (scrollProgressPercent > 0)
                    {
                        View v = view.findViewById(R.id.toChatBg);
                        if (v != null)
                            v.setAlpha(Math.abs(scrollProgressPercent));

                    } else
                    {
                        View v = view.findViewById(R.id.nextCardBg);
                        if (v != null)
                            v.setAlpha(0);
                        View v1 = view.findViewById(R.id.toChatBg);
                        if (v1 != null)
                            v1.setAlpha(0);
                    }
                }
            }

            @Override
            public void onCardExitTop(Object dataObject)
            {

            }

            @Override
            public void onCardExitBottom(Object dataObject)
            {

            }
        });
        mCardsPager.setOnItemClickListener(new SwipeCardView.OnItemClickListener()
        {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject)
            {
                // Ignored until the layout listener has measured positions, since every animation
                // below uses those values.
                if (mStartButtonPanelY != -1)
                {

                    if (!mAnimationOpened)
                    {
                        Log.d(LOG_TAG, "!mAnimationOpened");
                        // Expand: the button panel moves down to mid-screen, the deck grows by 1.3
                        // and rises 100 px, and the fog, additional panel and top info panel slide
                        // in from their start positions while the X fades in.
                        ObjectAnimator.ofFloat(mButtonPanel, View.Y, mStartButtonPanelY, mEndButtonPanelY)
                                .setDuration(DURATION)
                                .start();
                        ObjectAnimator.ofFloat(mCardsPager, View.SCALE_X, 1f, 1.3f)
                                .setDuration(DURATION)

                                .start();
                        ObjectAnimator.ofFloat(mCardsPager, View.SCALE_Y, 1f, 1.3f)
                                .setDuration(DURATION)
                                .start();
                        ObjectAnimator.ofFloat(mCardsPager, View.TRANSLATION_Y, mStartCardsPagerY, mStartCardsPagerY - 100)
                                .setDuration(DURATION)
                                .start();

                        mFogWhite.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(mFogWhite, View.TRANSLATION_Y, mStartFogPanelY, mEndFogPanelY)
                                .setDuration(DURATION)
                                .start();
                        ObjectAnimator.ofFloat(mX, View.ALPHA, 0, 1)
                                .setDuration(DURATION)
                                .start();

                        ObjectAnimator.ofFloat(mAdditionalPanel, View.ALPHA, 0, 1)
                                .setDuration(DURATION)
                                .start();
                        // Made visible as the fade from alpha 0 begins, so it appears without a
                        // jump.
                        mAdditionalPanel.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(mAdditionalPanel, View.TRANSLATION_Y, mStartAdditionalY, mEndAdditionalY)
                                .setDuration(DURATION)
                                .start();


                        mCardTopInfoPanel.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(mCardTopInfoPanel, View.TRANSLATION_Y, mStartCardTopInfoPanelY, mEndCardTopInfoPanelY)
                                .setDuration(DURATION)
                                .start();
                        ObjectAnimator.ofFloat(mCardTopInfoPanel, View.ALPHA, 0, 1)
                                .setDuration(DURATION)
                                .start();
                        mAnimationOpened = true;
                        // Swiping is turned off while expanded; closeAnimation turns it back on.
                        mCardsPager.setEnabled(false);
                    } else
                    {
                        closeAnimation();
                    }


                }
            }
        });
        mX.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeAnimation();
            }
        });

        mAllChats.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AllChatsActivity.show(CardsActivity.this);
            }
        });

        mChat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnChat(mCardsPager.getSelectedItem());
            }
        });
        mNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mAnimationOpened)
                {
                    closeAnimation();
                    // Collapse first, then throw the card once the collapse has had DURATION, so
                    // the throw does not start while the deck is still scaled and shifted.
                    TheApp.getInstance().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mCardsPager.throwLeft();
                        }
                    }, DURATION);
                } else
                {
                    mCardsPager.throwLeft();
                }

            }
        });
        mSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.show(CardsActivity.this);

            }
        });

        // The callback given to QuestionStore shows the question screen at startup if it reports a
        // pending start question, i.e. anything other than -1.
        QuestionStore.getInstance(new Runnable()
        {
            @Override
            public void run()
            {
                if (QuestionStore.getInstance().getNextStartQuestion() != -1)
                    QuestionActivity.show(CardsActivity.this);
            }
        });


        // Positions for the open/close animation are measured once, after the first layout
        ViewTreeObserver vto = mButtonPanel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {

                // The layout listener stays attached and runs on every layout pass, so this guard
                // keeps the positions from the first pass and attaches the adapter only once.
                if (mStartButtonPanelY == -1)
                {

                    // Worked example with a display height of 1600 and a 150 px button panel:
                    // panelHeight = 200, button panel end = 800, additional panel goes from 1600
                    // to 950, fog from 1600 to 500 (800 - 300), top info panel ends at 600 (500 +
                    // 100) and starts 150 above the panel's first y.
                    int displayHeight = DinamicDimensions.getInstance().getCurrentDisplayHeight();
                    int panelHeight = displayHeight / 8;
                    mStartButtonPanelY = mButtonPanel.getY();
                    mEndButtonPanelY = displayHeight / 2;
                    mStartCardsPagerY = mCardsPager.getY();
                    mStartAdditionalY = displayHeight;
                    mEndAdditionalY = mEndButtonPanelY + mButtonPanel.getHeight();
                    // The card fragments and the empty-deck panel get bottom padding equal to the
                    // button panel's height, so their content is not hidden behind the buttons.
                    setFragmentsBottomPadding(mButtonPanel.getHeight());
                    // The adapter is attached only now, after the positions are known, so a deck
                    // click can never happen before measurement.
                    mCardsPager.setAdapter(mCardAdapter);

                    // The additional panel is cut to the room left below its end position; with
                    // the numbers above, a 1600 px parent gives 1600 - 950 = 650 px.
                    int maxHeight = (int) (((View) mAdditionalPanel.getParent()).getHeight() - mEndAdditionalY);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, maxHeight);
                    params.height = maxHeight;
                    mAdditionalPanel.setLayoutParams(params);


                    mStartFogPanelY = displayHeight;
                    mEndFogPanelY = mEndButtonPanelY - panelHeight * 1.5f;

                    mStartCardTopInfoPanelY = mStartButtonPanelY - mButtonPanel.getHeight();
                    mEndCardTopInfoPanelY = mEndFogPanelY + panelHeight * 0.5f;

                }


            }
        });
        findViewById(R.id.more_options_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final View popupTarget = findViewById(R.id.popup_target);
                int[] location = new int[2];
                popupTarget.getLocationOnScreen(location);
                final View rootView = LayoutInflater.from(CardsActivity.this).inflate(R.layout.popup_chat, null);
                final ChromePopup cp = new ChromePopup(CardsActivity.this, rootView);

                // The popup is anchored to the target's screen location shifted by the top info
                // panel's travel, end minus start, which is where that panel sits once expanded.
                cp.show(popupTarget, new Point(location[0], (int) (location[1] + mEndCardTopInfoPanelY - mStartCardTopInfoPanelY)));
                rootView.findViewById(R.id.menu_block).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        cp.dismiss();
                        closeAnimation();
                        TheApp.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mCardsPager.throwLeft();
                            }
                        }, DURATION);
                        // The selected card is read now, before the deferred throw runs, so the
                        // block request is for the card the menu was opened on and not for the one
                        // after it.
                        Card c = mCardAdapter.getItem(mCardsPager.getSelectedItemPosition());
                        long user_id = User.getInstance().getUserId();
                        long opponent_id = c.getUser().getUserId();
                        Log.d("CardsActivity", "menu user_id=" + user_id +
                                " opponent_id=" + opponent_id);
                        // GroupId is built from the current user's id and the blocked user's id,
                        // and its string form goes to the server with both ids.
                        GroupId groupId = new GroupId(user_id, opponent_id);
                        ServerAPI.getInstance().
                                user_block(user_id, groupId.toString(), opponent_id, new OnResponseListener()
                                {
                                    // The server's success and error responses are not acted on
                                    // here; removal of the card on screen comes from the deferred
                                    // throwLeft above.
                                    @Override
                                    public void OnResponse(Object response)
                                    {

                                    }

                                    @Override
                                    public void OnErrorResponse(int codeError, JSONObject jObject)
                                    {

                                    }
                                });

                    }
                });


            }
        });


        updateTopCardView();

        // A chat requested from elsewhere through User's static field is opened once here, and the
        // field is reset to -1 so it does not open again on the next creation.
        if (User.getGoToChatWithId() != -1)
        {
            openChat(User.getGoToChatWithId());
            User.setGoToChatWithId(-1);
        }


    }

    private void setFragmentsBottomPadding(int h)
    {
        mCardAdapter.setFragmentsBottomPadding(h);
        // Only the bottom padding changes; the other three sides keep their current values.
        mNoCardsPanel.setPadding(mNoCardsPanel.getPaddingLeft(), mNoCardsPanel.getPaddingTop(), mNoCardsPanel.getPaddingRight(), h);
    }


    /**
     * Reverses each expand animation from its end value back to its start value and turns swiping
     * back on. The fog and the additional panel are only moved back to the screen bottom and
     * faded, not set to GONE; the top info panel alone is hidden, after DURATION.
     */
    private void closeAnimation()
    {

        Log.d(LOG_TAG, "closeAnimation");
        ObjectAnimator.ofFloat(mButtonPanel, View.Y, mEndButtonPanelY, mStartButtonPanelY)
                .setDuration(DURATION)
                .start();
        ObjectAnimator.ofFloat(mCardsPager, View.SCALE_X, 1.3f, 1f)
                .setDuration(DURATION)
                .start();
        ObjectAnimator.ofFloat(mCardsPager, View.SCALE_Y, 1.3f, 1f)
                .setDuration(DURATION)
                .start();
        ObjectAnimator.ofFloat(mCardsPager, View.TRANSLATION_Y, mStartCardsPagerY - 100, mStartCardsPagerY)
                .setDuration(DURATION)
                .start();


        ObjectAnimator.ofFloat(mFogWhite, View.TRANSLATION_Y, mEndFogPanelY, mStartFogPanelY)
                .setDuration(DURATION)
                .start();
        ObjectAnimator.ofFloat(mX, View.ALPHA, 1, 0)
                .setDuration(DURATION)
                .start();

        ObjectAnimator.ofFloat(mAdditionalPanel, View.ALPHA, 1, 0)
                .setDuration(DURATION)
                .start();
        ObjectAnimator.ofFloat(mAdditionalPanel, View.TRANSLATION_Y, mEndAdditionalY, mStartAdditionalY)
                .setDuration(DURATION)
                .start();


        ObjectAnimator.ofFloat(mCardTopInfoPanel, View.TRANSLATION_Y, mEndCardTopInfoPanelY, mStartCardTopInfoPanelY)
                .setDuration(DURATION)
                .start();
        ObjectAnimator.ofFloat(mCardTopInfoPanel, View.ALPHA, 1, 0)
                .setDuration(DURATION)
                .start();
        // Passed DURATION so that GONE is set only once the top panel's 600 ms fade-out has had
        // its time.
        TheApp.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(LOG_TAG, "mCardTopInfoPanel.setVisibility(View.GONE);");
                mCardTopInfoPanel.setVisibility(View.GONE);
            }
        }, DURATION);


        // Reset at once, not after the animations, so a quick second tap starts the expand
        // animations again.
        mAnimationOpened = false;
        mCardsPager.setEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();


        // Both listeners are set again on every resume, so this screen receives the counts each
        // time it comes back to the front.
        FirebaseStorage.getInstance().setOnAvailableChatsCountChangedListener(new FirebaseStorage.OnAvailableChatsCountChangedListener()
        {
            @Override
            public void OnAvailableChatsCountChanged(int count, boolean isPremium)
            {
                // The count is shown as the chat button's badge, while the button is enabled only
                // for premium users, whatever the count.
                mChat.setCounter(count);
                mChat.setEnabled(isPremium);
            }
        });


        FirebaseStorage.getInstance().setOnNewMessageCountChangedListener(new FirebaseStorage.OnNewMessageCountChangedListener()
        {
            @Override
            public void OnNewMessageCountChanged(int count)
            {
                // Only a yes/no indicator is shown: any non-zero number of new messages lights it.
                mAllChats.setIndicator(count != 0);
            }
        });


    }

    /**
     * Fills the info panel from the card at the deck's selected position and shows or hides the
     * empty-deck panel. With no card, the text fields keep their old values and only the
     * empty-deck panel is updated.
     */
    private void updateTopCardView()
    {

        Log.d(LOG_TAG, "updateTopCardView");
        Card card = mCardAdapter.getItem(mCardsPager.getSelectedItemPosition());

        if (card != null)
        {
            Log.d("myTag/CardsAct", "card!=null");
            mCardName.setText(card.getUser().getName() + ", " + card.getUser().getAge());
            mIsOnline.setOnline(IsOnlineStorage.getInstance().isOnline(card.getUser().getUserId()));
            mConformity.setPercent(card.getConformity());
            mCity.setText(card.getUser().getCityName());


            int zodiac_id = card.getUser().getZodiacId();
            mCardZodiacIcon.setImageResource(FragmentZodiac.getZodiacIconResId(zodiac_id));
            mCardZodiacTitle.setText(FragmentZodiac.getZodiacTitleResId(zodiac_id));
            //answers
            ArrayList<Answer> answers = card.getAnswers();
            // The interest rows are added between begin and end on the CascadeLayout, which is
            // called on every refresh, with or without answers.
            mInterestsLayout.begin();
            if (answers != null && answers.size() > 0)
            {
                mInterestsTitle.setVisibility(View.VISIBLE);
                // The icon is half the small-icon dimension square, and one LayoutParams with top,
                // right and bottom margins is reused for every answer icon.
                int wh = (int) getResources().getDimension(R.dimen.small_icon_width_height) / 2;
                int m = (int) getResources().getDimension(R.dimen.border_margin_half);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(wh, wh);
                ll.topMargin = m;
                ll.rightMargin = m;
                ll.bottomMargin = m;
                for (Answer answ : answers)
                {
                    LinearLayout answItem = new LinearLayout(CardsActivity.this);
                    answItem.setOrientation(LinearLayout.HORIZONTAL);
                    answItem.setGravity(Gravity.CENTER_VERTICAL);
                    answItem.setBackgroundResource(R.drawable.elevated_small_panel);
                    ImageView icon = new ImageView(CardsActivity.this);
                    icon.setLayoutParams(ll);
                    // The Answer object sets the image of the newly made ImageView itself.
                    answ.setImage(icon);
                    answItem.addView(icon);
                    FontTextView text = new FontTextView(this);
                    text.setSingleLine();
                    text.setText(answ.getText());
                    text.setTextColor(TheApp.getColorResId(R.color.textDark));
                    // The text size is read in pixels from the dimension resource, so
                    // COMPLEX_UNIT_PX is used to keep it from being scaled again.
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_textsize));
                    answItem.addView(text);
                    mInterestsLayout.addView(answItem);
                }
            } else
            {
                mInterestsTitle.setVisibility(View.GONE);
            }
            mInterestsLayout.end();

        }

        if (mCardAdapter.getCount() == 0)
        {
            Log.d("myTag/CardsAct", "mCardAdapter.getCount()==0,  mNoCardsPanel.setVisibility(View.VISIBLE);");
            mNoCardsPanel.setVisibility(View.VISIBLE);
        } else
        {
            Log.d("myTag/CardsAct", "mCardAdapter.getCount()!=0,  mNoCardsPanel.setVisibility(View.GONE);");
            // Because cardsLeft stays -1, any non-empty adapter hides the empty-deck panel.
            if (cardsLeft <= 1)
                mNoCardsPanel.setVisibility(View.GONE);
        }
    }


    private void OnNextCard()
    {
        Log.d(LOG_TAG, "OnNextCard");
        updateTopCardView();
        // Pre-decrement: from 5, the fifth left exit brings the count to 0, which shows the
        // question screen and resets the count to 5.
        if (--mNextQuestionCount == 0)
        {
            mNextQuestionCount = 5;
            QuestionActivity.show(this);
        }

    }

    private void OnChat(Object dataObject)
    {

        // The swipe library hands over a plain Object, so anything that is not a Card, or is null,
        // opens nothing.
        if (dataObject != null && dataObject instanceof Card)
        {
            Card card = (Card) dataObject;
            openChat(card);
        }
    }

    private void openChat(Card card)
    {

        Log.e(LOG_TAG, "openChat card.user.getName()=" + card.getUser().getName());
        openChat(card.getUser().getUserId());

    }

    private void openChat(long sender_id)
    {
        Log.e(LOG_TAG, "openChat sender_id=" + sender_id);
        // A chat opens only when FirebaseStorage reports at least one available chat; at zero the
        // no-chats dialog offering the shop is shown.
        if (FirebaseStorage.getInstance().getAvailableChatsCount() > 0)
        {
            Log.d("myTag/CardsAct", "FirebaseStorage.getInstance().getAvailableChatsCount()>0");
            // The chat is keyed by a GroupId built from the current user's id and the other user's
            // id, the same pairing the block request uses.
            ChatActivity.show(this, new GroupId(User.getInstance().getUserId(), sender_id));
        } else
        {
            showNoChatsDialog();

        }
    }


    /**
     * One listener is shared by the dialog content and its container, so a tap anywhere on the
     * dialog closes it.
     */
    private View.OnClickListener mOnCloseDialog = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            removeCustomDialog();
        }
    };

    private void showNoChatsDialog()
    {
        // Any earlier dialog content is removed from the container first, so repeated calls do not
        // stack dialogs.
        getDialogView().removeAllViews();
        getDialogView().setVisibility(View.VISIBLE);
        View v = getLayoutInflater().inflate(R.layout.dialog_no_chats, null);
        getDialogView().addView(v);
        v.setOnClickListener(mOnCloseDialog);
        getDialogView().setOnClickListener(mOnCloseDialog);
        v.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                removeCustomDialog();
            }
        });
        v.findViewById(R.id.shop_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is closed before the shop opens, so it is gone when the user comes
                // back.
                removeCustomDialog();
                openShop();
            }
        });
    }

    private void openShop()
    {
        ShopActivity.show(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("myTag/CardsAct", "onActivityResult, requestCode = " + requestCode + "; resultCode= " + resultCode);

        // From settings, a logout result finishes this screen and shows the start screen with its
        // stack cleared; any other settings result resets the card storage so the deck is built
        // again. Other request codes go to the base class.
        if (requestCode == SettingsActivity.REQUEST_ID)
        {

            if (resultCode == SettingsActivity.RESULT_LOGOUT)
            {
                finish();
                Log.d("myTag/CardsAct", "resultCode==SettingsActivity.RESULT_LOGOUT");
                StartActivity.showAndClearTop(CardsActivity.this);
            } else
            {
                Log.d("myTag/CardsAct", " CardsStorage.getInstance().reset();");
                CardsStorage.getInstance().reset();
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



}
