/*
 * A process-wide store of questions keyed by id in a SparseArray, so iteration runs in ascending
 * id order. The first getInstance creates an empty store and returns it at once, while it requests
 * the start questions and then, after that succeeds, the regular questions. onFinish runs only
 * once the second request succeeds. If either request fails, the instance is cleared so the next
 * getInstance starts again, and the caller's earlier reference becomes stale. getNextQuestion
 * removes and returns an unanswered start question first, otherwise the lowest-id question left.
 */
package com.jaltanex.smoocci.model;

import android.util.Log;
import android.util.SparseArray;

import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionStore {
    private SparseArray<Question> mQuestions = new SparseArray<>();
    private static QuestionStore mInstance;

    /**
     * Same as getInstance(null): starts loading if needed, with no completion callback.
     */
    public static QuestionStore getInstance() {
        return getInstance(null);
    }

    public static void reset() {
        // The next getInstance creates a fresh store and requests both lists again.
        mInstance = null;
    }

    public static QuestionStore getInstance(final Runnable onFinish) {
        if (mInstance == null) {
            // The instance is assigned before the requests finish. A later call made while loading
            // takes the else branch and runs its onFinish at once, even though the data may not
            // have arrived.
            mInstance = new QuestionStore();

            ServerAPI.getInstance().question_get_start_questions(User.getInstance().getUserId(), new OnResponseListener() {
                @Override
                public void OnErrorResponse(int status, JSONObject response) {
                    Log.d("myTag/QuestAct", "OnErrorResponse. ");
                    // On failure, the onFinish passed to this call is never run.
                    mInstance = null; // the next call loads again
                }

                @Override
                public void OnResponse(Object o) {
                    Log.d("myTag/QuestAct", "OnResponse");
                    // The second request starts only after the first succeeds, so the two requests
                    // run one after the other.
                    ServerAPI.getInstance().question_get(User.getInstance().getUserId(), new OnResponseListener() {
                        @Override
                        public void OnErrorResponse(int status, JSONObject response) {
                            Log.d("myTag/QuestAct", "OnErrorResponse");
                            mInstance = null; // the next call loads again
                        }

                        @Override
                        public void OnResponse(Object o) {
                            if (onFinish != null)
                                onFinish.run();
                        }
                    });
                }
            });
        } else {
            if (onFinish != null) {
                onFinish.run();
            }
        }
        return mInstance;
    }


    public void addStartQuestions(JSONArray jsonQuestions) {
        addQuestions(jsonQuestions, true);
    }

    public void addQuestions(JSONArray jsonQuestions) {
        addQuestions(jsonQuestions, false);
    }

    /**
     * A null array is ignored. A malformed element is skipped on its own, because each element is
     * parsed inside its own try.
     */
    public void addQuestions(JSONArray jsonQuestions, boolean isStart) {
        if (jsonQuestions == null)
            return;
        for (int i = 0; i < jsonQuestions.length(); ++i) {
            try {
                Question question = new Question(jsonQuestions.getJSONObject(i), isStart);
                // A regular question never replaces a stored start question with the same id, but
                // start questions always overwrite. For example, if start question 7 is stored and
                // the regular list also has id 7, the regular one is skipped and 7 keeps isStart.
                if (!isStart) {
                    Question startQuest = mQuestions.get(question.getId());
                    if (startQuest != null && startQuest.isStart()) {
                        continue;
                    }
                }
                mQuestions.put(question.getId(), question);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Question getNextQuestion() {
        Log.d("myTag/QuestAct", "getNextQuestion");
        int pos = getNextStartQuestion();
        if (pos != -1) {
            Question question = mQuestions.valueAt(pos);
            // The returned question is removed, so each question is handed out once unless it is
            // added again.
            mQuestions.removeAt(pos);
            return question;
        } else {
            if (mQuestions == null || mQuestions.size() <= 0) {
                return null;
            }
            // Index 0 holds the smallest id. This fallback does not check isAnswered, so with {3:
            // answered start, 5: regular} it returns question 3.
            Question questions = mQuestions.valueAt(0);
            mQuestions.removeAt(0);
            return questions;
        }
    }

    /**
     * Returns the index, not the id, of the first unanswered start question in ascending id order,
     * or -1 when there is none.
     */
    public int getNextStartQuestion() {
        Log.d("myTag/QuestAct", "getNextStartQuestion");
        if (mQuestions != null && mQuestions.size() > 0) {
            for (int i = 0; i < mQuestions.size(); ++i) {
                Question q = mQuestions.valueAt(i);
                // Each start question checked reads Prefs through isAnswered.
                if (q.isStart() && !q.isAnswered()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
