/*
 * Chat screen for one conversation, whose GroupId is passed as a flattened string in the intent. A
 * ChatController sends and loads messages and pushes updates into a ChatAdapter, which is set as
 * its observer and drives the ListView. Text changes raise a typing flag through FirebaseStorage,
 * and a self-reposting check clears it after a pause; the opponent's typing state comes back
 * through OnTypingChanged. Pictures are taken from the gallery or the camera, decoded and scaled
 * on a background task, then sent through the same controller. onDestroy releases the controller
 * and the typing listener.
 */
package com.jaltanex.smoocci.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.firebase.ChatController;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.firebase.ITypingListener;
import com.jaltanex.smoocci.model.ContactStore;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.popup.ChromePopup;
import com.jaltanex.smoocci.utils.AsyncParralelTask;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BasicActivity implements ITypingListener {
  private static final String LOG_TAG = "FragmentPhoto";

  private GroupId mGroupId;
  private static final String GROUP_ID_KEY = "groupId";

  private ListView mChat;
  private ChatAdapter mChatAdapter;
  private EditText mSendText;
  private ChatController mChatController;
  private View mRoot, mTyping;
  private View clip_button, camera_button;
  private TextView name_toolbar;

  /**
   * Time of the last text change, in milliseconds since the epoch; read by mCheckTyping.
   */
  private long mLastTypingTime = 0;
  private boolean mIsTyping = false;
  /**
   * Runs every 2000 ms and turns typing off once more than 1000 ms have passed without a text
   * change. Example: last key at 0 and a check at 1500 gives a gap of 1500, so typing(false) is
   * sent. A check at 800 would leave the flag on until the next check at 2800, so the stop goes
   * out between 1 and 3 seconds after the last key.
   */
  private Runnable mCheckTyping = new Runnable() {
    @Override
    public void run() {
      if (mIsTyping && System.currentTimeMillis()-mLastTypingTime > 1000) {
        mIsTyping = false;
        FirebaseStorage.getInstance().typing(false);
      }

      // Reposts itself only while the activity is alive, so the loop ends after destruction.
      if (!isDestroyed()) {
        TheApp.getInstance().runOnUiThread(mCheckTyping, 2000);
      }
    }
  };

  public static void show(Context context, GroupId groupId)
  {
    Intent intent = new Intent(context, ChatActivity.class);
    try {
      // flat() may throw JSONException; the stack trace is printed and no chat is opened.
      intent.putExtra(GROUP_ID_KEY, groupId.flat());
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);

    try {
      // If the group id cannot be read back, the activity closes before any view or listener is
      // set up, so mChatController stays null.
      mGroupId = GroupId.unflat(getIntent().getStringExtra(GROUP_ID_KEY));
    } catch (JSONException e) {
      e.printStackTrace();
      finish();
      return;
    }
    Log.e("ChatActivity", "ChatActivity begin_chat groupId=" + mGroupId.toString());

    mRoot = findViewById(R.id.root);
    // The background is chosen per conversation from Prefs.
    mRoot.setBackgroundResource(new Prefs().getBackgroundResId(mGroupId));
    name_toolbar = (TextView) findViewById(R.id.name_toolbar);
    // First fills the toolbar from the cached contact, if one exists; the request below can
    // refresh it.
    updateToolbar();
    ServerAPI.getInstance().user_get_info(new long[]{mGroupId.getOpponentId()}, new OnResponseListener() {
      @Override public void OnResponse(Object response) {
        // Only a Boolean true refreshes the toolbar and the message list; other answers and errors
        // do nothing.
        if (response instanceof Boolean) {
          if ((Boolean)response) {
            updateToolbar();
            mChatAdapter.notifyDataSetChanged();
          }
        }
      }

      @Override public void OnErrorResponse(int error, JSONObject errorResponse) {

      }
    });

    mChat = (ListView) findViewById(R.id.chat);
    mChatAdapter = new ChatAdapter(this);
    // The adapter exists before the controller gets it as observer, so any update it pushes has a
    // target.
    mChatController = new ChatController(mGroupId);
    mChat.setAdapter(mChatAdapter);
    mChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only the load-more row reacts to taps, asking the controller for older messages.
        if (mChatAdapter.isLoadMore(i)) {
          mChatController.loadMoreChats();
        }
      }
    });
    mChatController.setObserver(mChatAdapter);



    mSendText = (EditText) findViewById(R.id.send_text);
    mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the keyboard's send action; other actions keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEND)
        {
          send();
          return true;
        }
        return false;
      }
    });

    mSendText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.e("ChatActivity", "Typing onTextChanged mIsTyping=" + mIsTyping);
        // Every change moves the idle timer forward, but typing(true) is sent only when the flag
        // was off, so the server sees one start per burst of typing.
        mLastTypingTime = System.currentTimeMillis();
        if (mIsTyping == false) FirebaseStorage.getInstance().typing(true);
        mIsTyping = true;
      }

      @Override public void afterTextChanged(Editable editable) {}
    });

    mTyping = findViewById(R.id.typing);
    // Starts the idle check loop; it keeps running while the activity lives.
    TheApp.getInstance().runOnUiThread(mCheckTyping, 2000);
    // Subscribes to this conversation's typing events, which arrive in OnTypingChanged.
    FirebaseStorage.getInstance().setTypingListener(mGroupId, this);

    clip_button = findViewById(R.id.clip_button);
    camera_button = findViewById(R.id.camera_button);

    findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ChatActivity.this.send();
      }
    });

    camera_button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ChatActivity.this.openBottomSheet();
      }
    });

    findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ChatActivity.this.onBackPressed();
      }
    });

    findViewById(R.id.more_options_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        View popupView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.popup_chat, null);

        final ChromePopup chromePopup = new ChromePopup(ChatActivity.this, popupView);

        chromePopup.show(findViewById(R.id.popup_target));

        popupView.findViewById(R.id.menu_block).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            chromePopup.dismiss();

            // The chat closes at once; the block request is sent next and its answer and errors
            // are ignored.
            finish();

            Log.d(LOG_TAG, "menu user_id=" + User.getInstance().getUserId() + " opponent_id=" + mGroupId.getOpponentId());

            ServerAPI.getInstance().user_block(
                    User.getInstance().getUserId(),
                    mGroupId.toString(),
                    mGroupId.getOpponentId(),
                    new OnResponseListener() {
                      @Override
                      public void OnResponse(Object response) {
                      }

                      @Override public void OnErrorResponse(int error, JSONObject errorResponse) {

                      }
                    }
            );
          }
        });
      }
    });
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Setting the same adapter again makes the list rebuild its rows for the new configuration.
    if (mChatAdapter != null) mChat.setAdapter(mChatAdapter);
  }

  /**
   * Opens a bottom sheet dialog, full width and anchored at the screen's bottom, offering camera,
   * gallery or cancel. Each choice dismisses the dialog first and then starts its picker.
   */
  public void openBottomSheet(){

    final View view = getLayoutInflater().inflate(R.layout.fragment_bottomsheet, null);

    TextView cameraText = (TextView) view.findViewById(R.id.tv_camera);
    TextView galleryText = (TextView) view.findViewById(R.id.tv_galery);
    TextView cancelText = (TextView) view.findViewById(R.id.tv_cancel);

    TextView headerTitle = (TextView) view.findViewById(R.id.tv_type);
    headerTitle.setText(getResources().getString(R.string.picker_photo_header));
    cameraText.setText(getResources().getString(R.string.from_camera));
    galleryText.setText(getResources().getString(R.string.from_gallery));
    cancelText.setText(getResources().getString(R.string.cancel));

    final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
    mBottomSheetDialog.setContentView(view);
    mBottomSheetDialog.setCancelable(true);
    mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
    mBottomSheetDialog.show();

    cameraText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mBottomSheetDialog.dismiss();
        onAddPictureCamera();
      }
    });

    galleryText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mBottomSheetDialog.dismiss();
        onAddPictureGallery();
      }
    });

    cancelText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mBottomSheetDialog.dismiss();
      }
    });
  }

  private void updateToolbar() {
    User user = ContactStore.getInstance().getUserById(mGroupId.getOpponentId());

    // If the contact is not known yet the toolbar is left as it is.
    if (user != null) name_toolbar.setText(user.getName() + ", " + user.getAge());
  }

  private void send() {
    // Clearing the field afterwards is itself a text change, so the watcher sets the typing flag
    // again and the idle check later clears it.
    mChatController.send(mSendText.getText().toString());
    mSendText.setText("");
  }

  private void sendImage(Bitmap image) {
    mChatController.send(image);
  }

  @Override
  public void onDestroy() {
    // mChatController is null when onCreate closed early on a bad group id.
    if (mChatController != null) mChatController.destroy();

    FirebaseStorage.getInstance().destroyTypingListener();
    super.onDestroy();
  }

  @Override
  public void OnTypingChanged(boolean isVisible) {
    mTyping.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * The request codes tell the two picture sources apart in onActivityResult.
   */
  private static final int CAPTURE_REQUEST_ID = 1;
  private static final int GALLERY_REQUEST_ID = 2;

  private void onAddPictureGallery() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent,"Select Picture"), GALLERY_REQUEST_ID);
  }
  private void onAddPictureCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Nothing happens when no app can take a picture.
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // The camera writes to the temp JPEG path, and the capture result later decodes that same
      // path.
      Uri photoUri = Uri.fromFile(new File(StoreUtils.getTempJpgFilename()));
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      startActivityForResult(takePictureIntent, CAPTURE_REQUEST_ID);
    }
  }

  /**
   * Only animates the button that started the load; no dialog is shown.
   */
  private void showProgressDialog(View sender) {
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.mirror_anim);
    sender.startAnimation(animation);
  }

  /**
   * Clears both buttons, as it does not know which one was animated.
   */
  private void hideProgressDialog() {
    clip_button.clearAnimation();
    camera_button.clearAnimation();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results are handled here; cancelled ones and unknown codes go to super.
    if (requestCode == GALLERY_REQUEST_ID && resultCode == RESULT_OK) {
      showProgressDialog(clip_button);
      new AsyncParralelTask<Uri, Void, Bitmap>() {
        @Override
        protected Bitmap doInBackground(Uri... uris) {
          String imagePath;
          // A file URI already holds a path; other URIs are resolved to a file path through
          // FileUtils, which may return null.
          if ("file".equals(uris[0].getScheme())) {
            imagePath = uris[0].getPath();

            Log.d(LOG_TAG, "imagePath[file]=" + imagePath);
          } else {
            imagePath = FileUtils.getRealPathFromURI(uris[0]);

            Log.d(LOG_TAG, "imagePath[cursor]=" + imagePath);
          }

          Bitmap bitmap = null;
          // With no file path the image is read whole through the content resolver; a failed read
          // leaves bitmap null and nothing is sent.
          if (imagePath == null) {
            try {
              bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uris[0]);
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            // With a path the file is decoded sampled down toward the chat image size, which
            // limits memory for large photos.
            bitmap = ImageUtils.decodeSampledBitmapFromFile(
                    imagePath,
                    DinamicDimensions.getInstance().CHAT_IMAGE_FULL_WIDTH,
                    DinamicDimensions.getInstance().CHAT_IMAGE_FULL_HEIGHT);
          }

          Log.e("AvatarChanger", "mImageUri=" + uris + " imagePath=" + imagePath);

          if (bitmap != null) {
            Bitmap scaledBitmap = ImageUtils.scaleBitmapToFit(
                    bitmap,
                    DinamicDimensions.getInstance().CHAT_IMAGE_FULL_WIDTH,
                    DinamicDimensions.getInstance().CHAT_IMAGE_FULL_HEIGHT);
            // The source is recycled only when scaling returned a different bitmap, so the one
            // being returned is never recycled.
            if (scaledBitmap != bitmap) {
              bitmap.recycle();
            }
            return scaledBitmap;
          }

          return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
          // Runs on the UI thread after decoding: stops the button animation and sends the picture
          // if one was produced.
          hideProgressDialog();
          if (bitmap != null) sendImage(bitmap);
        }
      }.FileworkExecute(data.getData());

    } else if (requestCode == CAPTURE_REQUEST_ID && resultCode == RESULT_OK) {
      showProgressDialog(camera_button);
      new AsyncParralelTask<String, Void, Bitmap>() {
        @Override
        protected Bitmap doInBackground(String... strings) {
          // Decodes the photo the camera wrote to the temp path passed in below.
          Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(
                  strings[0],
                  DinamicDimensions.getInstance().CHAT_IMAGE_FULL_WIDTH,
                  DinamicDimensions.getInstance().CHAT_IMAGE_FULL_HEIGHT);
          if (bitmap != null) {
            Bitmap scaledBitmap = ImageUtils.scaleBitmapToFit(
                    bitmap,
                    DinamicDimensions.getInstance().CHAT_IMAGE_FULL_WIDTH,
                    DinamicDimensions.getInstance().CHAT_IMAGE_FULL_HEIGHT);
            if (scaledBitmap != bitmap) {
              bitmap.recycle();
            }
            return scaledBitmap;
          } else return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
          hideProgressDialog();
          if (bitmap != null) sendImage(bitmap);
        }
      }.FileworkExecute(StoreUtils.getTempJpgFilename());
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
