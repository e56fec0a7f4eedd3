/*
 * Login form with email and password fields and a show/hide toggle for the password. Login
 * validates both fields, then calls ServerAPI.login behind the wait overlay. Success opens
 * PreCardsActivity and closes this screen; an error only removes the overlay. In testing mode the
 * fields are prefilled, and the forgot button opens ForgotActivity.
 */
package com.jaltanex.smoocci.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;
import com.jaltanex.smoocci.utils.FontUtils;

import org.json.JSONObject;

public class LoginActivity extends BasicActivity {
    private EditText et_email;
    private EditText et_pwd;
    private ImageView password_show_hide;
    private TextView login_button;
    private TextView forgot_button;

    private boolean mIsPasswordVisible = false;

    public static void show(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        et_email = (EditText) findViewById(R.id.et_email);

        et_pwd = (EditText) findViewById(R.id.et_pwd);
        // The typeface is reapplied after every setInputType, because password input types change
        // the field's typeface.
        et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_pwd.setTypeface(FontUtils.getTypeface());

        // Prefills demo credentials only when TheApp reports a testing build.
        if (TheApp.isTesting()) {
            et_email.setText("demo.account@testmail.example");
            et_pwd.setText("TEST_PASSWORD_PLACEHOLDER");
        }


        password_show_hide = (ImageView) findViewById(R.id.password_show_hide);
        password_show_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caret is saved because changing the input type resets the cursor.
                int selectionStart = et_pwd.getSelectionStart();

                // The flag still holds the state before this click; it is flipped at the end.
                if (mIsPasswordVisible) {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_pwd.setTypeface(FontUtils.getTypeface());
                    password_show_hide.setImageResource(R.drawable.password_hide);
                } else {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_pwd.setTypeface(FontUtils.getTypeface());
                    password_show_hide.setImageResource(R.drawable.password_show);
                }

                // setSelection is skipped for -1 (no cursor) or an empty field, since it needs a
                // position inside the text.
                if (selectionStart != -1 && et_pwd.getText() != null && et_pwd.getText().length() != 0) {
                    et_pwd.setSelection(selectionStart);
                }

                mIsPasswordVisible = !mIsPasswordVisible;
            }
        });

        login_button = (TextView) findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email_str = et_email.getText().toString();
                String password_str = et_pwd.getText().toString();
                // Invalid input does nothing and shows no message.
                if (User.isEmailValid(email_str) && User.isPasswordValid(password_str)) {
                    showWaitDialog();
                    ServerAPI.getInstance().login(email_str, password_str, new OnResponseListener() {
                        @Override
                        public void OnResponse(Object someobj) {
                            removeCustomDialog();
                            PreCardsActivity.show(LoginActivity.this);
                            // Finishing removes login from the back stack, so back from the cards
                            // doesn't return here.
                            finish();
                        }

                        @Override
                        public void OnErrorResponse(int http_rc, JSONObject responseJson) {
                            // The failure only hides the wait overlay; no message is shown.
                            removeCustomDialog();
                        }
                    });
                }
            }
        });

        forgot_button = (TextView) findViewById(R.id.forgot_button);
        forgot_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForgotActivity.show(LoginActivity.this);
            }
        });
    }
}
