/*
 * Drives the recording controls of a speech-bubble editor: a start button, a recording row (pause,
 * stop, elapsed time, progress bar) and a finished row (play, delete, replay time), swapping their
 * visibility as RecorderState changes. The audio work itself goes to the
 * OnAudioRecordEventListener, which is told of each user action. A TimerHandler tick, posted once
 * a second, counts elapsed time up while recording and replay time down while playing. Both
 * counters live as Integer tags on the two time TextViews, shared with the click handlers. Views
 * are found in onFinishInflate, which must run first, and recording begins only through
 * startRecording.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.common.framework.R;

/**
 * Audio record panel - Bubble fragment
 *
 */
public class AudioRecorderPanel extends FrameLayout implements View.OnClickListener {

    /**
     * Callbacks through which the host does the audio work; onStartRecord returning false makes
     * startRecording show a toast and leave the panel idle.
     */
    public interface OnAudioRecordEventListener {
        boolean onStartRecord(View view);

        void onStopRecord(View view);

        void onPlayRecord(View view);

        void onDeleteRecord(View view);

        void onPauseRecord(View view);

        void onResumeRecord(View view);

        //check permission.
        void checkPermission(View view);
    }

    public enum RecorderState {
        REC_NONE,
        REC_IN_PROGRESS,
        REC_PAUSE,
        REC_DONE,
        REC_PLAYING
    }

    private FrameLayout recordingLayout;
    private FrameLayout stopLayout;

    private ImageButton startButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton deleteButton;

    private TextView recTimeText;
    private TextView replayTimeText;

    private ProgressBar progressBar;

    /**
     * Starts null and changes only through the methods below, so getRecordState returns null on a
     * fresh panel.
     */
    private RecorderState state;
    private OnAudioRecordEventListener eventListener;

    /**
     * Created with the panel, so ticks are delivered on the thread that built the view; every tick
     * uses what 0, which lets removeMessages(0) cancel a pending one.
     */
    private TimerHandler handler = new TimerHandler();

    public AudioRecorderPanel(Context context) {
        super(context);
    }

    public AudioRecorderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRecorderPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Audio recorder panel UI handler
     */
    private class TimerHandler extends Handler {

        /**
         * While recording, adds one second to recTimeText's tag (null taken as 0), shows it as
         * mm:ss and posts the next tick a second later; e.g. tag 59 becomes 60 and shows "01:00".
         * While playing, counts the replay time down. In any other state nothing is reposted, so
         * pausing, stopping or finishing playback ends the chain at the next tick.
         */
        @Override
        public void handleMessage(Message msg) {
            Integer sec;
            if (AudioRecorderPanel.this.state == RecorderState.REC_IN_PROGRESS) {
                final android.widget.ProgressBar pb = (android.widget.ProgressBar) AudioRecorderPanel.this.progressBar;
                pb.setVisibility(VISIBLE);

                // update the time in progress
                sec = (Integer) AudioRecorderPanel.this.recTimeText.getTag();
                if (sec == null) {
                    sec = 0;
                }
                sec++;
                int mins = sec / 60;
                int secs = sec - mins * 60;

                // set time text;
                AudioRecorderPanel.this.recTimeText
                        .setText(String.format("%1$02d:%2$02d", mins, secs));
                AudioRecorderPanel.this.recTimeText.setTag(sec);

                // re-schedule next message
                this.sendMessageDelayed(this.obtainMessage(0), 1000);
            } else if (AudioRecorderPanel.this.state == RecorderState.REC_PLAYING) {
                // update the time in playing
                sec = (Integer) AudioRecorderPanel.this.replayTimeText.getTag();
                // The tag holds the negated remaining seconds, set by onPlayClick. Example for 5
                // seconds: tag -5 shows "-00:05" and stores -4; at 1 remaining it shows "-00:01",
                // reaches 0, stores 0 and sets REC_DONE, so the following tick matches no branch
                // and stops.
                sec = -sec.intValue();
                int mins = sec / 60;
                int secs = sec - mins * 60;

                // set time text;
                AudioRecorderPanel.this.replayTimeText
                        .setText(String.format("-%1$02d:%2$02d", mins, secs));

                sec--;
                if (sec <= 0) {
                    sec = 0;
                    AudioRecorderPanel.this.state = RecorderState.REC_DONE;
                }
                AudioRecorderPanel.this.replayTimeText.setTag(-sec);

                // re-schedule next message
                this.sendMessageDelayed(this.obtainMessage(0), 1000);
            } else if (AudioRecorderPanel.this.state == RecorderState.REC_PAUSE) {
                final android.widget.ProgressBar pb = (android.widget.ProgressBar) AudioRecorderPanel.this.progressBar;
                pb.setVisibility(INVISIBLE);
            }
        }

        /**
         * Posts a fresh what-0 message after delay milliseconds, whatever the current state.
         */
        public void scheduleTick(int delay) {
            // re-schedule next message
            Message msg = new Message();
            msg.what = 0;
            this.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Serves both a user stop and a restored finished recording. Setting REC_DONE also stops any
     * running tick chain, and copying the text makes the replay time show the full recorded
     * length.
     */
    private void showDoneState() {
        state = RecorderState.REC_DONE;

        // copy the duration time text to the replay time text;
        this.replayTimeText.setText(this.recTimeText.getText());

        // show stop layout
        if (this.stopLayout != null) {
            this.stopLayout.setVisibility(VISIBLE);
        }

        // hide recording layout
        if (this.recordingLayout != null) {
            this.recordingLayout.setVisibility(GONE);
        }

        // hide start rec button
        this.startButton.setVisibility(GONE);
    }

    private boolean isPlaying() {
        return (this.state == RecorderState.REC_PLAYING);
    }

    private boolean isPaused() {
        return (this.state == RecorderState.REC_PAUSE);
    }

    private boolean isRecording() {
        return (this.state == RecorderState.REC_IN_PROGRESS);
    }

    /**
     * Acts only from recording or paused; in any other state the button does nothing.
     */
    private void togglePause(View v) {
        if (isRecording()) {
            // pause
            state = RecorderState.REC_PAUSE;

            if (this.eventListener != null) {
                this.eventListener.onPauseRecord(v);
            }
        } else if (isPaused()) {
            // resumed now
            state = RecorderState.REC_IN_PROGRESS;
            // Drops a tick still pending from before the pause, so resuming within the same second
            // does not run two chains at once.
            this.handler.removeMessages(0);
            this.handler.scheduleTick(1000);

            if (this.eventListener != null) {
                this.eventListener.onResumeRecord(v);
            }
        }
    }

    private void onStopClick(View v) {
        this.showDoneState();

        // fire event to caller
        if (this.eventListener != null) {
            this.eventListener.onStopRecord(v);
        }
    }

    /**
     * Ignored while already playing. Seeds the countdown with the recorded seconds negated, e.g.
     * 42 stores -42, and ticks at once so "-00:42" appears immediately.
     */
    private void onPlayClick(View v) {
        // it's in "playing" state now?
        if (isPlaying()) {
            return;
        }

        state = RecorderState.REC_PLAYING;
        Integer secInrTag = (Integer) this.recTimeText.getTag();
        if (secInrTag == null) {
            secInrTag = 0;
        }
        secInrTag = -secInrTag;
        this.replayTimeText.setTag(secInrTag);
        this.handler.removeMessages(0);
        this.handler.scheduleTick(0);

        // fire event to caller
        if (this.eventListener != null) {
            this.eventListener.onPlayRecord(v);
        }
    }

    /**
     * Ignored while playing. Only changes visibility; state and the time tags keep their values
     * until startRecording resets them.
     */
    private void onDeleteClick(View v) {

        // it's in "playing" state now?
        if (isPlaying()) {
            return;
        }

        // hide stop layout
        if (this.stopLayout != null) {
            this.stopLayout.setVisibility(GONE);
        }

        // hide recording layout
        if (this.recordingLayout != null) {
            this.recordingLayout.setVisibility(GONE);
        }

        // show start rec button
        this.startButton.setVisibility(VISIBLE);

        // fire event to caller
        if (this.eventListener != null) {
            this.eventListener.onDeleteRecord(v);
        }
    }

    public void setOnEventListener(OnAudioRecordEventListener listener) {
        this.eventListener = listener;
    }

    public RecorderState getRecordState() {
        return this.state;
    }

    /**
     * A null totalTime restores the full recorded length text; otherwise the given text is shown.
     */
    public void setPlayDone(String totalTime) {
        state = RecorderState.REC_DONE;

        if (totalTime == null) {
            // copy the duration time text to the replay time text;
            this.replayTimeText.setText(this.recTimeText.getText());
        } else {
            this.replayTimeText.setText(totalTime);
        }
    }

    /**
     * Restores a saved recording; only REC_DONE has any effect. The seconds are split into mm:ss,
     * e.g. 125 gives "02:05". Both tags receive the positive total, and onPlayClick negates
     * recTimeText's for the countdown.
     */
    public void initRecState(RecorderState state, int totalRecTime) {
        int mins = totalRecTime / 60;
        int secs = totalRecTime - mins * 60;
        String timeString = String.format("%1$02d:%2$02d", mins, secs);

        if (state == RecorderState.REC_DONE) {
            this.showDoneState();
            this.recTimeText.setText(timeString);
            this.recTimeText.setTag(totalRecTime);
            this.replayTimeText.setText(timeString);
            this.replayTimeText.setTag(totalRecTime);
        }
    }

    /**
     * recordingLayout and stopLayout are null-checked, but when present their buttons and time
     * text are expected inside them. Both rows start hidden, so only the start button shows.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.startButton = (ImageButton) findViewById(R.id.btn_start_rec);
        this.startButton.setOnClickListener(this);

        this.recordingLayout = (FrameLayout) findViewById(R.id.fl_rec_recording);
        if (this.recordingLayout != null) {
            this.recordingLayout.setVisibility(GONE);
            this.pauseButton = (ImageButton) this.recordingLayout.findViewById(R.id.btn_pause_rec);
            this.progressBar = (ProgressBar) this.recordingLayout
                    .findViewById(R.id.record_progressbar);
            this.pauseButton.setOnClickListener(this);
            this.stopButton = (ImageButton) this.recordingLayout.findViewById(R.id.btn_stop_rec);
            this.stopButton.setOnClickListener(this);
            this.recTimeText = (TextView) this.recordingLayout.findViewById(R.id.tv_rec_time);
        }

        this.stopLayout = (FrameLayout) findViewById(R.id.fl_rec_stop);
        if (this.stopLayout != null) {
            this.stopLayout.setVisibility(GONE);
            this.playButton = (ImageButton) this.stopLayout.findViewById(R.id.btn_play_rec);
            this.playButton.setOnClickListener(this);
            this.deleteButton = (ImageButton) this.stopLayout.findViewById(R.id.btn_delete_rec);
            this.deleteButton.setOnClickListener(this);
            this.replayTimeText = (TextView) this.stopLayout.findViewById(R.id.tv_replay_time);
        }
    }

    /**
     * Proceeds only when there is no listener or its onStartRecord returns true. Resets the
     * counter to 0 and posts the first tick one second later; by the time that tick arrives, state
     * is already REC_IN_PROGRESS.
     */
    public void startRecording(View v) {
        if (eventListener != null) {
            if (!eventListener.onStartRecord(v)) {
                Toast.makeText(getContext(), R.string.Unable_to_access_microphone,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // show the updated UI
        if (this.recordingLayout != null) {
            this.recordingLayout.setVisibility(VISIBLE);
        }
        this.startButton.setVisibility(GONE);

        this.recTimeText.setTag(0);
        this.recTimeText.setText(ApplicationDelegate.getString(R.string.oo_oo));

        this.handler.scheduleTick(1000);
        this.state = RecorderState.REC_IN_PROGRESS;
    }

    /**
     * The start button only asks the listener to check permission, and with no listener it does
     * nothing. Pause reacts only on API level 24 and above.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_start_rec) {
            if (eventListener != null) {
                eventListener.checkPermission(v);
                return;
            }

        } else if (id == R.id.btn_pause_rec) {
            // pausing is only handled on Android 7.0 (API 24) and above
            if (Build.VERSION.SDK_INT >= 24) {
                this.togglePause(v);
            }
        } else if (id == R.id.btn_stop_rec) {
            this.onStopClick(v);
        } else if (id == R.id.btn_play_rec) {
            this.onPlayClick(v);
        } else if (id == R.id.btn_delete_rec) {
            this.onDeleteClick(v);
        }
    }
}
