/*
 * Shows a YouTube video preview: it inflates a layout, loads the video's thumbnail with Glide,
 * opens a player activity when the play button is tapped, and fetches the video title in the
 * background. The title view is filled and made visible only when the fetch returns a title; on
 * any failure it is left as the layout set it. setupView reads videoId to build both the thumbnail
 * address and the title request, so the id must be assigned before setupView runs, as the
 * two-argument constructor does.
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
import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeView extends LinearLayout {

    private ImageView thumbnailView;
    private ImageView playButton;
    private TextView titleView;
    private String videoId;

    public YoutubeView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        setupView(this);
    }

    public YoutubeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoutubeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(this);
    }

    /**
     * Called with this as parent: the layout is inflated without attaching and then added with
     * addView, so the inflated root becomes this view's single child.
     */
    private void setupView(final ViewGroup parent) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.default_youtube_view,
                parent, false);
        thumbnailView = (ImageView) rootView.findViewById(R.id.iv_video_src);
        playButton = (ImageView) rootView.findViewById(R.id.iv_video_play_btn);
        Glide.with(parent.getContext())
                .load("https://img.youtube.com/vi/"+ videoId + "/sddefault.jpg")
                .into(thumbnailView);

        // The listener reads videoId from the outer view when tapped and hands it to the player
        // activity together with the captured context.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                YoutubePlayActivity.open(context, videoId);
            }
        });

        titleView = (TextView) rootView.findViewById(R.id.tv_video_title);
        addView(rootView);
        // Each call to setupView starts one new title request.
        new TitleTask().execute();
    }

    /**
     * doInBackground runs fetchTitle on a worker thread; onPostExecute runs on the UI thread, so
     * touching titleView there is allowed.
     */
    class TitleTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchTitle();
        }

        @Override
        protected void onPostExecute(Object title) {
            // fetchTitle returns null for a non-200 status, a network error or a response that
            // fails to parse, so in all those cases the title view is not changed.
            if(title != null) {
                titleView.setText((String) title);
                titleView.setVisibility(VISIBLE);
            }
            super.onPostExecute(title);
        }
        /**
         * Requests the snippet of this video from the YouTube Data API, parses the body only on
         * HTTP 200, and returns the title of the first item; an empty items array throws in
         * items.get(0), is caught, and yields null.
         */
        public String fetchTitle() {
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                String pseudoUrl =  "https://www.googleapis.com/youtube/v3/videos?part=snippet&id="+
                        videoId+ "&fields=items(id,snippet)&key=YOUR_YOUTUBE_API_KEY";
                URL url = new URL(pseudoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("GET");
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 200) {
                    in = new BufferedInputStream(urlConnection.getInputStream());

                    String response = AndroidUtils.inputStream2String(in);
                    JSONObject jsonObject = new JSONObject(response);
                    // The items value is turned back into a string and reparsed to get a
                    // JSONArray.
                    JSONArray items = new JSONArray(String.valueOf(jsonObject.get("items")));
                    JSONObject item1 = (JSONObject) items.get(0);
                    JSONObject snippet = (JSONObject) item1.get("snippet");
                    return (String) snippet.get("title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }
}
