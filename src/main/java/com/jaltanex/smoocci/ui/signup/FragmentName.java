/*
 * Sign-up page for the user's name. The field is prefilled from SignUpData, every edit is written
 * back to SignUpData, and the page is accepted once the field holds any text. create reuses one
 * instance the same way as FragmentGeolocation.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltanex.smoocci.R;

import java.lang.ref.WeakReference;

public class FragmentName extends SignUpPageFragment {

    protected static WeakReference<SignUpPageFragment> mInstance;

    private EditText et_name;

    protected static SignUpPageFragment create() {
        if (mInstance==null || mInstance.get()==null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentName());
        }
        return mInstance.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_name, container, false);

        et_name = (EditText) rootView.findViewById(R.id.et_name);

        // The field is prefilled before the watcher is added, so restoring the text does not write
        // it back; the length check below accepts the page instead.
        if (SignUpData.getInstance().isNameExists()) {
            et_name.setText(SignUpData.getInstance().getName());
        }

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field stores an empty name but does not withdraw an earlier
                // acceptance.
                SignUpData.getInstance().setName(s.toString());
                if (s.length()>0) {
                    acceptData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (et_name.length()>0) {
            acceptData();
        }

        return rootView;
    }
}
