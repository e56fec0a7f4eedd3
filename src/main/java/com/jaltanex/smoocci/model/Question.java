/*
 * One quiz question parsed from JSON, holding its id, text, image name, answers and a flag saying
 * whether it came from the start-question list. The image is downloaded on the first setImage call
 * and cached in the object. Answered state is kept in Prefs, keyed by the question id, not in the
 * object.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.utils.ImageDownloaderMem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
    private int question_id;
    private String question;
    private String img;
    private ArrayList<Answer> answers = new ArrayList<>();
    private boolean isStart;
    private Bitmap mBmp;

    public Question(JSONObject jsonObject, boolean isStart) throws JSONException {
        // Accepts either "question_id" or "id", preferring the former; if both are missing, getInt
        // throws JSONException.
        if (jsonObject.has("question_id")) {
            question_id = jsonObject.getInt("question_id");
        } else {
            question_id = jsonObject.getInt("id");
        }
        question = jsonObject.getString("question");
        // getString throws if "img" is missing; an empty value means the question has no image.
        img = jsonObject.getString("img");

        JSONArray json_answers = jsonObject.getJSONArray("answers");
        for (int i = 0; i < json_answers.length(); ++i) {
            // A malformed answer element aborts construction of the whole question with
            // JSONException.
            answers.add(new Answer(json_answers.getJSONObject(i)));
        }

        this.isStart = isStart;
    }

    public int getId() {
        return question_id;
    }

    public String getText() {
        return question;
    }

    public void setImage(ImageView imageView) {
        // With no image, the ImageView is left unchanged, so it keeps whatever it showed before.
        if (img == null || img.length() == 0) {
            return;
        }

        if (mBmp != null) {
            imageView.setImageBitmap(mBmp);
        } else {
            // The weak reference keeps a pending download from holding the view. Each call made
            // before a bitmap is cached starts a new download.
            final WeakReference<ImageView> imview = new WeakReference<>(imageView);
            new ImageDownloaderMem(ServerAPI.getImageFullUrl(img),
                    new ImageDownloaderMem.OnFinishDownloadListener() {
                        @Override
                        public void onProgressPercent(int percent, long total, long current) {

                        }

                        @Override
                        public void onFinishDownload(Bitmap bmp) {
                            if (bmp != null && imview != null && imview.get() != null) {
                                // The bitmap is cached only when a view is still present. If the
                                // download returns null or the view is gone, the next call
                                // downloads again.
                                mBmp = bmp;
                                imview.get().setImageBitmap(bmp);
                            }
                        }
                    }).execute();
        }
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean isAnswered() {
        // Each call creates a new Prefs and reads the stored flag for this id.
        return new Prefs().isQuestionAnswered(getId());
    }

    public void markAsAnswered() {
        new Prefs().markAsAnswered(getId());
    }
}
