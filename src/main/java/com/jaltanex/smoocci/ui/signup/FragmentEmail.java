/*
 * Email and password step of sign-up. Both fields are filled from SignUpData when values are
 * already stored. Each keystroke copies the text into mEmail or mPwd and calls checkAcceptData,
 * which stores each value only once it passes User's checks and accepts the page only when both
 * pass. When the email field loses focus, it is marked first by a local format check and then by
 * ServerAPI.validate_email, whose answer can still mark it as an error. An eye icon switches the
 * password between hidden and visible input types.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.utils.FontUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FragmentEmail extends SignUpPageFragment {

    protected static WeakReference<SignUpPageFragment> mInstance;

    private EditText et_email;
    private EditText et_pwd;

    private ImageView password_show_hide;
    /**
     * True while the password is shown as plain text; flipped at the end of each icon tap.
     */
    private boolean mIsPasswordVisible = false;

    /**
     * Latest text of each field, kept apart from SignUpData, which only receives values that pass
     * validation.
     */
    private String mEmail;
    private String mPwd;

    protected static SignUpPageFragment create() {
        if (mInstance==null || mInstance.get()==null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentEmail());
        }
        return mInstance.get();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_email, container, false);

        et_email = (EditText) rootView.findViewById(R.id.et_email);
        et_pwd = (EditText) rootView.findViewById(R.id.et_pwd);

        // The app typeface is applied after the input type is set, because switching to a password
        // input type can replace the field's typeface.
        et_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_pwd.setTypeface(FontUtils.getTypeface());

        if (SignUpData.getInstance().isEmailExists()) {
            mEmail = SignUpData.getInstance().getEmail();
            et_email.setText(mEmail);
        }

        if (SignUpData.getInstance().isPasswordExists()) {
            mPwd = SignUpData.getInstance().getPassword();
            et_pwd.setText(mPwd);
        }

        // The text above is set before any watcher is attached, so validation has to be run by
        // hand when both values were restored.
        if (SignUpData.getInstance().isEmailExists() && SignUpData.getInstance().isPasswordExists()) {
            checkAcceptData();
        }

        password_show_hide = (ImageView) rootView.findViewById(R.id.password_show_hide);
        password_show_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The caret position is read before the input type changes and put back afterward,
                // but only when a selection exists and the field has text.
                int startSelection=et_pwd.getSelectionStart();

                if (mIsPasswordVisible) {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_pwd.setTypeface(FontUtils.getTypeface());
                    password_show_hide.setImageResource(R.drawable.password_hide);
                }
                else {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_pwd.setTypeface(FontUtils.getTypeface());
                    password_show_hide.setImageResource(R.drawable.password_show);
                }
                if(startSelection!=-1 && et_pwd.getText()!=null && et_pwd.getText().length()!=0)
                    et_pwd.setSelection(startSelection);

                mIsPasswordVisible=!mIsPasswordVisible;
            }
        });


        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEmail = s.toString();
                checkAcceptData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The background first reflects the local format check; the server answer
                    // below can only switch it to the error state, never back.
                    if (User.isEmailValid(et_email.getText().toString())) {
                        et_email.setBackgroundResource(R.drawable.edit_bg);
                    }
                    else {
                        et_email.setBackgroundResource(R.drawable.edit_bg_error);
                    }

                    ServerAPI.getInstance().validate_email(et_email.getText().toString(), new OnResponseListener() {
                        @Override
                        public void OnResponse(Object obj) {
                            // Anything other than a Boolean true (null, another type, or false)
                            // counts as the email being taken. The toast is skipped when the
                            // fragment no longer has a context.
                            if (obj==null || !(obj instanceof  Boolean) || !(Boolean) obj) {
                                et_email.setBackgroundResource(R.drawable.edit_bg_error);
                                if (getContext()!=null)
                                    Toast.makeText(getContext(),"Email занят!!!", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void OnErrorResponse(int errCode, JSONObject json) {

                        }
                    });
                } else {
                    // Regaining focus clears any error background until the next focus loss.
                    et_email.setBackgroundResource(R.drawable.edit_bg);
                }
            }
        });

        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPwd = s.toString();
                checkAcceptData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }

    private void checkAcceptData() {
        // Empty or invalid text is not written, and this method never clears a value stored
        // earlier.
        if (mEmail!=null && mEmail.length()>0) {
            if (User.isEmailValid(mEmail)) {
                SignUpData.getInstance().setEmail(mEmail);
            }
        }

        if (mPwd!=null && mPwd.length()>0) {
            if (User.isPasswordValid(mPwd)) {
                SignUpData.getInstance().setPassword(mPwd);
                // Only the password background reacts on each keystroke; the email background
                // changes only on focus events.
                et_pwd.setBackgroundResource(R.drawable.edit_bg);
            }
            else et_pwd.setBackgroundResource(R.drawable.edit_bg_error);
        }


        // The page is accepted only when both current texts pass, whatever SignUpData already
        // held.
        if (mEmail!=null && mPwd!=null && User.isPasswordValid(mPwd) && User.isEmailValid(mEmail)) {
            acceptData();
        }
    }
}
