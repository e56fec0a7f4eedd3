/*
 * Gender and orientation step of sign-up, built from two SwitcherView controls whose items carry
 * ids 1 to 2 and 1 to 3. Each switch writes the selected item's id straight to SignUpData. When
 * the view is created, a stored id is shown as selected, and a missing one is stored as 1 without
 * touching the switcher, so both values exist before acceptData runs at the end.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.ui.view.SwitcherView;

import java.lang.ref.WeakReference;

public class FragmentGender extends SignUpPageFragment {

    protected static WeakReference<SignUpPageFragment> mInstance;

    private SwitcherView sw_gender;
    private SwitcherView sw_sex_orientation;


    protected static SignUpPageFragment create() {
        if (mInstance==null || mInstance.get()==null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentGender());
        }
        return mInstance.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_gender, container, false);

        sw_gender = (SwitcherView) rootView.findViewById(R.id.sw_gender);
        // Each gender item pairs a plain and a colored drawable; ids 1 and 2 are the values
        // SignUpData receives, not the item positions.
        sw_gender.setItems(new SwitcherView.Item[]{
                                new SwitcherView.Item(1, getString(R.string.man), TheApp.getDrawableResId(R.drawable.man), TheApp.getDrawableResId(R.drawable.man_colored)),
                                new SwitcherView.Item(2, getString(R.string.woman), TheApp.getDrawableResId(R.drawable.woman), TheApp.getDrawableResId(R.drawable.woman_colored))
                                });

        sw_gender.setOnSwitchListener(new SwitcherView.OnSwitchListener() {
            @Override
            public void OnSwitch(int index, SwitcherView.Item selectedItem) {
                // The item id, not the index, is stored, so the stored value stays tied to the ids
                // given in setItems.
                SignUpData.getInstance().setGenderId(selectedItem.id);
            }
        });

        sw_sex_orientation = (SwitcherView) rootView.findViewById(R.id.sw_sex_orientation);
        // Orientation items are text-only, with ids 1 to 3.
        sw_sex_orientation.setItems(new SwitcherView.Item[]{
                new SwitcherView.Item(1, getString(R.string.hetero)),
                new SwitcherView.Item(2, getString(R.string.bi)),
                new SwitcherView.Item(3, getString(R.string.gay))
        });

        sw_sex_orientation.setOnSwitchListener(new SwitcherView.OnSwitchListener() {
            @Override
            public void OnSwitch(int index, SwitcherView.Item selectedItem) {
                SignUpData.getInstance().setSexOrientationId(selectedItem.id);
            }
        });


        if (SignUpData.getInstance().isGenderExists()) {
            sw_gender.setSelectedId(SignUpData.getInstance().getGenderId());
        }
        else {
            // The default id 1 goes only into SignUpData; the switcher's initial selection is left
            // to SwitcherView.
            SignUpData.getInstance().setGenderId(1);
        }
        if (SignUpData.getInstance().isSexOrientationIdExists()) {
            sw_sex_orientation.setSelectedId(SignUpData.getInstance().getSexOrientationId());
        }
        else {
            SignUpData.getInstance().setSexOrientationId(1);
        }

        // The page is accepted at once, because both values now exist, whether restored or
        // defaulted.
        acceptData();

        return rootView;
    }
}
