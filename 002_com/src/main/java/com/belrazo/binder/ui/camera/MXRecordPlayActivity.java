/*
 * Plays back the clip just recorded and lets the user keep or drop it. The path arrives in the
 * DATA extra; playback waits paused on the first frame and the play button toggles it. Save
 * finishes with RESULT_OK and a "save" extra that MXRecordActivity checks, while cancel finishes
 * with no data. Back is ignored, so one of the two must be chosen. The position is stored in
 * onPause and restored in onResume.
 */
package com.belrazo.binder.ui.camera;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.R;

public class MXRecordPlayActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String DATA = "URL";
    PlayView videoView;
    ImageView playButton;
    private ImageView cancelButton;
    private ImageView saveButton;
    String videoUri;
    /**
     * Both stay -1 until set, so on the first onResume the seek goes to 1 ms.
     */
    private long savedPosition = -1;
    private long duration = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        videoView = (PlayView) findViewById(R.id.playView);
        playButton = (ImageView) findViewById(R.id.playBtn);
        playButton.setOnClickListener(this);
        saveButton = (ImageView) findViewById(R.id.record_save);
        saveButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.record_cancel);
        cancelButton.setOnClickListener(this);

        videoUri = getIntent().getStringExtra(DATA);
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Seeks to 1 ms rather than 0, then pauses so the first frame stays visible.
                videoView.seekTo(1);
                pausePlayback();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The view is sized from the video's dimensions before relayout, and duration is
                // kept for onResume's range check; pausing makes playback wait for the play
                // button.
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                videoView.setSizeH(videoHeight);
                videoView.setSizeW(videoWidth);
                videoView.requestLayout();
                duration = mp.getDuration();
                pausePlayback();
            }
        });
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if (!isScreenOn) {
            pausePlayback();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.playBtn) {
            togglePlayback();
        } else if (v.getId() == R.id.record_save) {
            // Puts "save" on this activity's own intent and returns it as the result data.
            setResult(RESULT_OK, getIntent().putExtra("save", true));
            finish();
        } else if (v.getId() == R.id.record_cancel) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedPosition > 0) {
            pausePlayback();
        }
        // Restores the stored position only when it lies strictly between 0 and duration;
        // otherwise, as on the first resume with both at -1, it seeks to 1 ms.
        videoView.seekTo((int) ((savedPosition > 0 && savedPosition < duration) ? savedPosition : 1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        savedPosition = videoView.getCurrentPosition();
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
    }

    private void pausePlayback() {
        videoView.pause();
        playButton.setImageResource(R.drawable.video_play);
    }

    private void startPlayback() {
        videoView.start();
        playButton.setImageResource(R.drawable.video_pause);
    }

    private void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            // At the end of the clip it rewinds to 0 first, so play restarts from the beginning.
            if (videoView.getCurrentPosition() == videoView.getDuration()) {
                videoView.seekTo(0);
            }
            startPlayback();
        }
    }
}
