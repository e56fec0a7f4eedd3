/*
 * Loading screen that asks the server whether the signed-in user is blocked and then opens either
 * the cards screen or the blocked screen. Both results finish this activity, and so does a failed
 * request. While the check runs it also starts a request for the chat expiry time and registers
 * for push messages.
 */
package com.jaltanex.smoocci.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.gcm.GCM;
import com.jaltanex.smoocci.model.CardsStorage;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.BlockedActivity;

import org.json.JSONObject;

// выполняется в начале, и контролирует проверку на блокировку
public class PreCardsActivity extends BasicActivity implements OnInitFinishedListener {
  private static final String TAG = "myTag/PreCardsActivity";

  /**
   * Starts this activity from any context with a plain intent and no extras.
   */
  public static void show(Context context) {
    Log.d(TAG, "show");
    Intent intent = new Intent(context, PreCardsActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pre_cards);

    // запускаем процесс проверки блока и загрузки данных
    checkBlockedStateAndLoadCards();

    // Получаем время таймаута чата
    Log.d("myTag/PreCardsAct", "onCreate, chat_get_expired_time");
    // A null listener means the expiry time is requested but nothing here handles the answer.
    ServerAPI.getInstance().chat_get_expired_time(User.getInstance().getUserId(), null);

    // запускаем авторизацию оповещений
    GCM.getInstance(this).register(this);
  }

  @Override
  public void OnInitFinished(boolean isNetworkOk) {
    // Only logs; no work starts from this callback.
    Log.d("myTag/PreCardsAct", "OnInitFinished");
  }


  private void checkBlockedStateAndLoadCards() {
    ServerAPI.getInstance().user_is_blocked(User.getInstance().getUserId(), new OnResponseListener() {
      @Override
      public void OnResponse(Object response) {
        // Clears any listener set on CardsStorage before leaving, so the storage no longer holds
        // one.
        CardsStorage.getInstance().setOnInitFinishedListener(null);
        // The server answer is taken as a Boolean where true means not blocked.
        boolean notBlocked = (boolean) response;
        if (notBlocked) {
          // пользователь не заблокирован. Показываем карточки
          CardsActivity.show(PreCardsActivity.this);
          // finish after starting the next screen keeps this one off the back stack, so back does
          // not return to it.
          finish();
        } else {
          // пользователь заблокирован. Показываем блокировочный экран
          BlockedActivity.show(PreCardsActivity.this);
          finish();
        }
      }

      @Override
      public void OnErrorResponse(int error, JSONObject errorResponse) {
        // ServerAPI has shown the error; the user leaves the loading screen
        finish();
      }
    });
  }

}
