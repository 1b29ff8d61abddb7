package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the button a user pressed on a bot message back to the server: the binder and feed of the
 * message and the button's three values, as JSON to the given url. The view's progress, shown by
 * the caller, is hidden when the post ends; a failed post is shown as an error.
 */
public class BotPostBackTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = BotPostBackTask.class.getSimpleName();

    private final BinderFeed feed;
    private final String actionType;
    private final String actionName;
    private final String actionValue;
    private final String url;
    private final MvpView view;

    public BotPostBackTask(BinderFeed feed, String actionType, String actionName, String actionValue, String url, MvpView view) {
        this.feed = feed;
        this.actionType = actionType;
        this.actionName = actionName;
        this.actionValue = actionValue;
        this.url = url;
        this.view = view;
    }

    /**
     * Returns null on success, otherwise the error message.
     */
    @Override
    protected String doInBackground(Void... params) {
        String payload;
        try {
            JSONObject json = new JSONObject();
            json.put("binder_id", feed.getObjectId());
            json.put("feed_sequence", feed.getSequence());
            json.put("action_type", actionType);
            json.put("action_name", actionName);
            json.put("action_value", actionValue);
            payload = json.toString();
        } catch (JSONException e) {
            return e.getMessage();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            Log.d(TAG, "postback response({})", response);
            return response.isSuccessful() ? null : response.message();
        } catch (IOException e) {
            Log.e(TAG, "postback failed: {}", e.getMessage());
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (view != null) {
            view.hideProgress();
            if (error != null) {
                view.showError(error);
            }
        }
    }
}
