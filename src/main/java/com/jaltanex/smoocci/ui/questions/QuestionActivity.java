/*
 * Shows one question taken from QuestionStore, with up to four answer panels, and sends the tapped
 * answer to the server. onCreate binds the views and fetches the next question, and finishes at
 * once if there is none. A tap calls sendAnswer with that panel's index, which posts the answer
 * and may relaunch this screen for the next start question before finishing. Back is ignored while
 * the question is a start question.
 */
package com.jaltanex.smoocci.ui.questions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.Answer;
import com.jaltanex.smoocci.model.Question;
import com.jaltanex.smoocci.model.QuestionStore;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BasicActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuestionActivity extends BasicActivity {

	private ImageView mImage;
	private TextView mQuestionText;
	private View mAnswer0Panel;
	private ImageView mAnswer0Icon;
	private TextView mAnswer0Text;

	private View mAnswer1Panel;
	private ImageView mAnswer1Icon;
	private TextView mAnswer1Text;

	private View mAnswer2Panel;
	private ImageView mAnswer2Icon;
	private TextView mAnswer2Text;

	private View mAnswer3Panel;
	private ImageView mAnswer3Icon;
	private TextView mAnswer3Text;

	private Question mQuestion;

	/**
	 * Starts a fresh instance of this screen; sendAnswer uses it to chain to the next start
	 * question.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, QuestionActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);

		mImage = (ImageView)findViewById(R.id.image);
		mQuestionText = (TextView)findViewById(R.id.question_text);
		mAnswer0Panel = findViewById(R.id.answer0_panel);
		mAnswer0Icon = (ImageView)findViewById(R.id.answer0_icon);
		mAnswer0Text = (TextView)findViewById(R.id.answer0_text);

		mAnswer1Panel = findViewById(R.id.answer1_panel);
		mAnswer1Icon = (ImageView)findViewById(R.id.answer1_icon);
		mAnswer1Text = (TextView)findViewById(R.id.answer1_text);

		mAnswer2Panel = findViewById(R.id.answer2_panel);
		mAnswer2Icon = (ImageView)findViewById(R.id.answer2_icon);
		mAnswer2Text = (TextView)findViewById(R.id.answer2_text);

		mAnswer3Panel = findViewById(R.id.answer3_panel);
		mAnswer3Icon = (ImageView)findViewById(R.id.answer3_icon);
		mAnswer3Text = (TextView)findViewById(R.id.answer3_text);

		// Click listeners are attached inside a runnable handed to TheApp with a 1000 argument
		// rather than directly, so panel taps do nothing until that runnable has run.
		TheApp.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAnswer0Panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendAnswer(0);
					}
				});
				mAnswer1Panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendAnswer(1);
					}
				});
				mAnswer2Panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendAnswer(2);
					}
				});
				mAnswer3Panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendAnswer(3);
					}
				});
			}
		}, 1000);


		// With no question left the screen closes before any view is filled.
		mQuestion = QuestionStore.getInstance().getNextQuestion();
		if (mQuestion == null) {
			finish();
			return;
		}
		mQuestion.setImage(mImage);
		mQuestionText.setText(mQuestion.getText());
		ArrayList<Answer> answers = mQuestion.getAnswers();
		// Panels are only switched to VISIBLE, never hidden, so a question with two answers fills
		// panels 0 and 1 and leaves 2 and 3 at the layout's own visibility.
		if (answers != null) {
			if (answers.size() > 0) {
				Answer answer = answers.get(0);
				mAnswer0Text.setText(answer.getText());
				answer.setImage(mAnswer0Icon);
				mAnswer0Panel.setVisibility(View.VISIBLE);
			}

			if (answers.size() > 1) {
				Answer answer = answers.get(1);
				mAnswer1Text.setText(answer.getText());
				answer.setImage(mAnswer1Icon);
				mAnswer1Panel.setVisibility(View.VISIBLE);
			}

			if (answers.size() > 2) {
				Answer answer = answers.get(2);
				mAnswer2Text.setText(answer.getText());
				answer.setImage(mAnswer2Icon);
				mAnswer2Panel.setVisibility(View.VISIBLE);
			}

			if (answers.size() > 3) {
				Answer answer = answers.get(3);
				mAnswer3Text.setText(answer.getText());
				answer.setImage(mAnswer3Icon);
				mAnswer3Panel.setVisibility(View.VISIBLE);
			}
		}
	}

	private void sendAnswer(int index) {
		// The panel index is used directly as the position in the answer list; only a successful
		// reply marks the question answered, and an error reply is ignored.
		ServerAPI.getInstance().question_save_answer(User.getInstance().getUserId(), mQuestion.getId(), mQuestion.getAnswers().get(index).getId(), new OnResponseListener() {
			@Override
			public void OnResponse(Object answerObj) {
				mQuestion.markAsAnswered();
			}

			@Override
			public void OnErrorResponse(int statusCode, JSONObject response) {

			}
		});

		// This runs right after the request is sent, without waiting for the reply. A value of -1
		// means no start question is left; otherwise a new instance is launched before this one
		// finishes.
		if (QuestionStore.getInstance().getNextStartQuestion() != -1) {
			show(this);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed for a start question, so the user must answer it to leave.
		if (!mQuestion.isStart()) {
			super.onBackPressed();
		}
	}
}
