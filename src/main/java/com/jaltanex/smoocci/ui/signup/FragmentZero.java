/*
 * Sign-up page that only inflates the static zero_page layout and keeps it in the inherited
 * rootView; it has no state or listeners.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltanex.smoocci.R;

public class FragmentZero extends SignUpPageFragment {

	public FragmentZero() {
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zero_page, container, false);
		return rootView;
	}

} // класс FragmentZero
