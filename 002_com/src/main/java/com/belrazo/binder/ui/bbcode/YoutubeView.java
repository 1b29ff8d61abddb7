/*
 * Shows a YouTube video as a thumbnail with a play button and a title that loads in the
 * background. Construction calls initViews, which inflates the layout, loads the thumbnail for
 * videoId with Glide, wires the play button to YoutubePlayActivity and then starts FetchTitleTask.
 * The task requests the video's snippet over HTTP off the UI thread, and onPostExecute shows the
 * title only when one was parsed. videoId must be set before initViews runs, because the thumbnail
 * URL, the click handler and the task all read it.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Youtube Video view
 */

public class YoutubeView extends LinearLayout {
    /**
     * Only the (Context, String) constructor assigns this.
     */
    private String videoId;
    private ImageView thumbnail;
    private ImageView playButton;
    private TextView titleView;

    public YoutubeView(Context context, String videoId) {
        super(context);
        // Assigned before initViews, which builds the thumbnail URL and title request from it.
        this.videoId = videoId;
        initViews(this);
    }

    public YoutubeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoutubeView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initViews(this);
    }

    private void initViews(ViewGroup container) {
        Context context = container.getContext();
        // Inflated with attachToRoot false because addView at the end attaches the root; attaching
        // here as well would conflict with that call.
        View root = LayoutInflater.from(context).inflate(R.layout
                .default_youtube_view, container, false);
        this.thumbnail = (ImageView) root.findViewById(R.id.iv_video_src);
        this.playButton = (ImageView) root.findViewById(R.id.iv_video_play_btn);
        Glide.with(container.getContext()).load(String.format
                ("https://img.youtube.com/vi/%s/sddefault.jpg", videoId)).into(thumbnail);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubePlayActivity.open(context, videoId);
            }
        });
        titleView = (TextView) root.findViewById(R.id.tv_video_title);
        addView(root);

        // Started last so titleView is assigned before onPostExecute writes to it.
        new FetchTitleTask().execute();
    }

    class FetchTitleTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTitle();
        }

        @Override
        protected void onPostExecute(Object title) {
            // A null result leaves the title view as the layout set it.
            if (title != null) {
                titleView.setText((String) title);
                titleView.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(title);
        }

        public String fetchTitle() {
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                String url = "https://www.googleapis.com/youtube/v3/videos?part=snippet&id=" + videoId + "&fields=items(id,snippet)&key=YOUR_API_KEY";
                URL Url = new URL(url);
                connection = (HttpURLConnection) Url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("GET");
                // A non-200 response yields null, and the finally block still releases the
                // connection.
                if (connection.getResponseCode() == 200) {
                    in = new BufferedInputStream(connection.getInputStream());
                } else {
                    return null;
                }
                String str = AndroidUtils.inputStream2String(in);
                JSONObject json = new JSONObject(str);
                // An empty items array, such as for an unknown id, makes get(0) throw
                // JSONException, which is caught and ends in a null result.
                JSONArray itms = new JSONArray(String.valueOf(json.get("items")));
                // A body like {"items":[{"id":"x","snippet":{"title":"T"}}]} resolves to "T".
                JSONObject itm = (JSONObject) itms.get(0);
                JSONObject snippet = (JSONObject) itm.get("snippet");
                return (String) snippet.get("title");
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the early return, so the stream is closed and the
                // connection dropped.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }
}
