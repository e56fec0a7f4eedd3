/*
 * City step of sign-up: typing into the city field asks Geo for place predictions, up to four of
 * which appear as tappable rows, and tapping one stores its title and coordinates in SignUpData.
 * mPlacedCity remembers the last chosen title, so writing that title into the field does not start
 * a new query. Rows and their layout are hidden either at once, through
 * hidePredictionLayoutForced, or after an animation, through hidePredictionLayout. The forced path
 * re-shows the next button once a city has been chosen, while showing predictions hides it.
 * update() restores a stored city name and runs before the text watcher is attached.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.utils.Geo;

import java.lang.ref.WeakReference;
import java.util.List;

public class FragmentCity extends SignUpPageFragment {

    protected static WeakReference<SignUpPageFragment> mInstance;

    private TextView et_city;

    private View mPredictionLayout;
    private TextView[] mPrediction;

    private List<Geo.PlaceItem> mPredictionList;

    /**
     * Title of the last picked prediction; it stays null until one is picked, and while it is null
     * hidePredictionLayoutForced does not bring the next button back.
     */
    private String mPlacedCity = null;

    protected static SignUpPageFragment create() {
        if (mInstance==null || mInstance.get()==null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentCity());
        }
        return mInstance.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_city, container, false);

        et_city = (TextView) rootView.findViewById(R.id.et_city);
        // A tap anywhere on the page background closes the prediction list.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePredictionLayout();
            }
        });


        mPredictionLayout = rootView.findViewById(R.id.prediction_layout);
        mPrediction = new TextView[4];
        mPrediction[0] = (TextView) rootView.findViewById(R.id.prediction0);
        mPrediction[1] = (TextView) rootView.findViewById(R.id.prediction1);
        mPrediction[2] = (TextView) rootView.findViewById(R.id.prediction2);
        mPrediction[3] = (TextView) rootView.findViewById(R.id.prediction3);

        // One listener serves all four rows: the Integer tag on a row is its index into
        // mPredictionList. The size check skips a row whose index is past the current list, or any
        // row when no results have arrived yet; the list closes either way.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object val = v.getTag();
                if (val!=null && val instanceof Integer) {
                    Integer index = (Integer) val;
                    if (mPredictionList!=null  &&  mPredictionList.size()>index) {
                        Log.d("myTag/FragCity", "mPredictionList!=null && mPredictionList.size()>index");
                        Geo.PlaceItem placeItem = mPredictionList.get(index);
                        setCity(placeItem);
                    }
                    hidePredictionLayout();
                }
            }
        };

        mPrediction[0].setTag(0);
        mPrediction[1].setTag(1);
        mPrediction[2].setTag(2);
        mPrediction[3].setTag(3);

        mPrediction[0].setOnClickListener(clickListener);
        mPrediction[1].setOnClickListener(clickListener);
        mPrediction[2].setOnClickListener(clickListener);
        mPrediction[3].setOnClickListener(clickListener);

        // Runs before the text watcher is added, so filling the field with a stored name here
        // starts no Geo query.
        update();

        et_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Any non-empty text accepts the page, even before a prediction is picked.
                if (s.length()>0) {
                    acceptData();
                }
                // Queries start at three characters. Text equal to mPlacedCity is skipped, which
                // is exactly the case when setCity writes the picked title back into the field.
                if (s.length()>=3
                    &&  !s.toString().equals(mPlacedCity)) {
                    Log.d("myTag/FragCity","s.length()>=3 && !s.toString().equals(mPlacedCity) , placedCity: "+mPlacedCity);


                    Geo.getInstance().query(s.toString(), new Geo.OnPredictionsReadyListener() {
                        @Override
                        public void OnPredictionsReady(List<Geo.PlaceItem> predictionList) {
                            hidePredictionLayout();
                            Log.d("myTag/FragCity", "OnPredictionsReady()");
                            if (predictionList!=null && predictionList.size()>0) {
                                // Hiding everything first clears rows left visible by an earlier,
                                // longer result list, so only the first min(size, 4) rows
                                // reappear; for example, two results show rows 0 and 1.
                                hidePredictionLayoutForced();
                                showPredictionLayout();
                                mPredictionList = predictionList;
                                for (int i=0; i<mPredictionList.size() && i<mPrediction.length; i++) {
                                    Log.d("myTag/FragCity", "mPredictionList.get(i).title: "+mPredictionList.get(i).title);
                                    mPrediction[i].setText(mPredictionList.get(i).title);
                                    mPrediction[i].setVisibility(View.VISIBLE);
                                }
                                // The next button stays hidden while the list is open;
                                // hidePredictionLayoutForced brings it back only when mPlacedCity
                                // is set.
                                showNextButton(false);
                            }
                        }
                    });
                }
                else {
                    Log.d("myTag/FragCity","onTextChanged , hidePredictionLayout, mPlacedCity: "+mPlacedCity);
                    hidePredictionLayout();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }


    private void showPredictionLayout() {
        Log.d("myTag/FragCity", "showPredictionLayout()");
        mPredictionLayout.setVisibility(View.VISIBLE);

        mPredictionLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_scale_down));
    }

    private void hidePredictionLayoutForced() {
        mPredictionLayout.setVisibility(View.GONE);
        for (TextView predict : mPrediction) {
            predict.setVisibility(View.GONE);
        }

        if (mPlacedCity!=null) {
            showNextButton(true);
        }
    }

    private void hidePredictionLayout() {

        Log.d("myTag/FragCity", "hidePredictionLayout()" );
        // The layout and rows become GONE only when the hide animation ends, so they stay visible
        // while it plays.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hide_scale_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidePredictionLayoutForced();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mPredictionLayout.startAnimation(animation);
    }

    private void setCity(Geo.PlaceItem placeItem) {
        // mPlacedCity is set before the text changes, so both text callbacks that follow see it:
        // the cleared text and the appended title each fall into the hide branch instead of
        // querying.
        mPlacedCity = placeItem.title;
        et_city.setText("");
        et_city.append(mPlacedCity);
        // The prediction's coordinates are stored together with its name.
        SignUpData.getInstance().setCityName(mPlacedCity, new SignUpData.CityLocation(placeItem.latitude, placeItem.longitude));
    }

    @Override
    public void update() {
        super.update();

        // A stored name fills the field and accepts the page. With no name but a geolocation flag
        // set, the adapter listener, when present, is asked to refresh the pager.
        if (SignUpData.getInstance().isCityNameExists()) {
            et_city.setText(SignUpData.getInstance().getCityName());
            Log.d("myTag/FragCity","SignUpData.getInstance().isCityNameExists(): "+SignUpData.getInstance().getCityName());

            acceptData();
        }
        else if (SignUpData.getInstance().isGeolocated()) {
            if (mAdapterListener!=null) {
                mAdapterListener.needToUpdatePager();
            }
        }

        // Ends with the list closed at once, without animation.
        hidePredictionLayoutForced();
    }

}
