/*
 * Greets the logged-in user by name with a gender-specific message and their avatar. Pressing the
 * progress button opens PreCardsActivity and finishes this screen, so back does not return here.
 */
package com.jaltanex.smoocci.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;
import com.jaltanex.smoocci.ui.view.AvatarImageView;

public class WelcomeActivity extends BasicActivity {


    public static void show(Context context){
        context.startActivity(new Intent(context, WelcomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        final User user = User.getInstance();

        AvatarImageView avatar_image = (AvatarImageView) findViewById(R.id.avatar);
        TextView welcome_msg = (TextView) findViewById(R.id.welcome_msg);
        // Only gender id 1 selects the masculine text; 2 or any other value, including an unset
        // one, gets the feminine text.
        if(user.getGenderId()==1){
            welcome_msg.setText(getString(R.string.welcome_msg_m,user.getName()));
        } else {
            welcome_msg.setText(getString(R.string.welcome_msg_f,user.getName()));
        }
        user.showAvatar(avatar_image);

        View progress_button = findViewById(R.id.progress_button);
        progress_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreCardsActivity.show(WelcomeActivity.this);
                WelcomeActivity.this.finish();
            }
        });
    }
}
