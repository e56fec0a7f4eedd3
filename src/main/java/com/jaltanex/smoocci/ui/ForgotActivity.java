/*
 * Password-reset form. The send button passes the typed email to ServerAPI.user_reset_password.
 * Success shows a toast and closes the screen; an error shows a toast and keeps the form open for
 * another try. Cancel just closes the screen.
 */
package com.jaltanex.smoocci.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;

import org.json.JSONObject;

public class ForgotActivity extends BasicActivity {
    private EditText et_email;

    private TextView send_button;
    private TextView cancel_button;


    public static void show(Context context) {
        context.startActivity(new Intent(context, ForgotActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        et_email = (EditText) findViewById(R.id.et_email);

        send_button = (TextView) findViewById(R.id.send_button);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is sent as typed, without the local validation LoginActivity performs,
                // and no wait overlay is shown while the request runs.
                ServerAPI.getInstance().user_reset_password(et_email.getText().toString(), new OnResponseListener() {
                    @Override
                    public void OnResponse(Object someobj) {
                        Toast.makeText(ForgotActivity.this, R.string.reset_password_success_msg, Toast.LENGTH_LONG).show();
                        // The screen closes only on success, so the user returns to the previous
                        // screen.
                        finish();
                    }

                    @Override
                    public void OnErrorResponse(int http_rc, JSONObject responseJson) {
                        // On failure the screen stays open so the address can be corrected and
                        // sent again.
                        Toast.makeText(ForgotActivity.this, R.string.reset_password_error_msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        cancel_button = (TextView) findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
