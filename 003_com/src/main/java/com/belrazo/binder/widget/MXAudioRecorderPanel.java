/*
 * Drives a record, stop, play and delete flow for audio in a FrameLayout whose child views come
 * from the inflated layout. onFinishInflate looks up the buttons and time labels and hides both
 * frames. onClick then routes each button by id to a handler that swaps which of the start button,
 * recording frame and stop frame is visible, sets recordState and notifies the RecordListener.
 * RecordTimerHandler ticks once a second and reads recordState to decide whether to count the
 * recording up or the replay down. It keeps the seconds as Integer tags on the two time labels.
 * The panel must be inflated before showTime, setPlayDone or any click, since they dereference the
 * looked-up views directly.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.R;

/**
 * Audio record panel
 */
public class MXAudioRecorderPanel extends FrameLayout implements View.OnClickListener {
    /**
     * Optional; every notification is skipped while it is null.
     */
    private RecordListener listener;

    public void setOnEventListener(RecordListener l) {
        this.listener = l;
    }

    public static enum RecordState {
        REC_NONE, REC_IN_PROGRESS, REC_PAUSE, REC_DONE, REC_PLAYING
    };

    /**
     * Null until the first state-changing call, so getRecordState returns null before any button
     * press, showTime(REC_DONE) or setPlayDone.
     */
    private RecordState recordState;

    public RecordState getRecordState() {
        return recordState;
    }

    private ImageButton btnStartRec;
    private TextView tvRecTime;

    private FrameLayout flRecRecording;
    private ImageButton btnStopRec;
    private ImageButton btnPauseRec;

    private FrameLayout flRecStop;
    private ImageButton btnPlayRec;
    private ImageButton btnDeleteRec;
    private TextView tvReplayTime;

    /**
     * Each tick re-posts itself only while the state is REC_IN_PROGRESS or REC_PLAYING. Changing
     * the state ends the chain on its next tick. Starting playback also clears any pending tick.
     */
    private RecordTimerHandler timerHandler = new RecordTimerHandler();

    /**
     * Counts the recording time up, or the replay time down, once per second.
     */
    private class RecordTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Recording: the tag holds elapsed seconds, and a missing tag counts as 0. Example:
            // tag 124 becomes 125, giving iMin 2, iSec 5 and the text "02:05".
            if (recordState == RecordState.REC_IN_PROGRESS) {
                Integer iTime = (Integer) tvRecTime.getTag();
                if (iTime == null) {
                    iTime = 0;
                }
                iTime++;
                int iMin = iTime / 60;
                int iSec = iTime - iMin * 60;
                tvRecTime.setText(String.format("%1$02d:%2$02d", iMin, iSec));
                tvRecTime.setTag(iTime);
                // Uses what 0 so that removeMessages(0) in onPlayRecord can cancel this tick.
                sendMessageDelayed(obtainMessage(0), 1000);
            } else if (recordState == RecordState.REC_PLAYING) {
                // Replay: the tag holds the remaining seconds negated, as stored by onPlayRecord,
                // so negating it gives the positive remainder. The text is shown before the
                // decrement; with 65 seconds left it shows "-01:05" and stores -64.
                Integer iTime = -((Integer) tvReplayTime.getTag()).intValue();
                int iMin = iTime / 60;
                int iSec = iTime - iMin * 60;
                tvReplayTime.setText(String.format("-%1$02d:%2$02d", iMin, iSec));
                iTime--;
                // The count stops at 0, so each later tick keeps showing "-00:00" until the state
                // changes.
                if (iTime <= 0) {
                    iTime = 0;
                }
                tvReplayTime.setTag(-iTime);
                sendMessageDelayed(obtainMessage(0), 1000);
            }
        }

        /**
         * Posts a fresh what-0 tick after intervalMill ms; 0 makes the first tick run as soon as
         * the queue reaches it.
         */
        public void startTimer(int intervalMill) {
            Message msg = new Message();
            msg.what = 0;
            sendMessageDelayed(msg, intervalMill);
        }
    }

    public MXAudioRecorderPanel(Context context) {
        super(context);
    }

    public MXAudioRecorderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXAudioRecorderPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ends playback, because REC_DONE stops the countdown chain at its next tick. A null playTime
     * restores the replay label to the recorded length shown in tvRecTime.
     */
    public void setPlayDone(String playTime) {
        recordState = RecordState.REC_DONE;
        if (playTime == null) {
            tvReplayTime.setText(tvRecTime.getText());
        } else {
            tvReplayTime.setText(playTime);
        }
    }

    /**
     * Only REC_DONE has an effect, and other states are ignored. It switches to the stop frame and
     * seeds both labels and tags with iSecs, so a later play counts down from iSecs. Example: 90
     * gives "01:30".
     */
    public void showTime(RecordState state, int iSecs) {
        int iMin = iSecs / 60;
        int iSec = iSecs - iMin * 60;
        String str = String.format("%1$02d:%2$02d", iMin, iSec);
        if (state == RecordState.REC_DONE) {
            showStopState();
            tvRecTime.setText(str);
            tvRecTime.setTag(iSecs);
            tvReplayTime.setText(str);
            tvReplayTime.setTag(iSecs);
        }
    }

    /**
     * Setting REC_DONE also ends a running recording tick chain, freezing tvRecTime at the last
     * count, which is then copied into the replay label.
     */
    private void showStopState() {
        recordState = RecordState.REC_DONE;
        tvReplayTime.setText(tvRecTime.getText());
        if (flRecStop != null) {
            flRecStop.setVisibility(View.VISIBLE);
        }

        if (flRecRecording != null) {
            flRecRecording.setVisibility(View.GONE);
        }
        btnStartRec.setVisibility(View.GONE);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The recording and stop widgets are looked up only inside their frames, so those ids must
        // be children of those frames.
        btnStartRec = (ImageButton) findViewById(R.id.btn_start_rec);
        btnStartRec.setOnClickListener(this);

        flRecRecording = (FrameLayout) findViewById(R.id.fl_rec_recording);
        if (null != flRecRecording) {
            // Both frames start hidden, leaving only the start button visible.
            flRecRecording.setVisibility(View.GONE);
            btnPauseRec = (ImageButton) flRecRecording.findViewById(R.id.btn_pause_rec);
            btnPauseRec.setOnClickListener(this);
            btnPauseRec.setEnabled(false);
            btnStopRec = (ImageButton) flRecRecording.findViewById(R.id.btn_stop_rec);
            btnStopRec.setOnClickListener(this);
            tvRecTime = (TextView) flRecRecording.findViewById(R.id.tv_rec_time);
        }

        flRecStop = (FrameLayout) findViewById(R.id.fl_rec_stop);
        if (null != flRecStop) {
            flRecStop.setVisibility(View.GONE);
            btnPlayRec = (ImageButton) flRecStop.findViewById(R.id.btn_play_rec);
            btnPlayRec.setOnClickListener(this);
            btnDeleteRec = (ImageButton) flRecStop.findViewById(R.id.btn_delete_rec);
            btnDeleteRec.setOnClickListener(this);
            tvReplayTime = (TextView) flRecStop.findViewById(R.id.tv_replay_time);
        }
    }

    private boolean isPlaying() {
        if (recordState == RecordState.REC_PLAYING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the count to 0 before the first tick, which arrives one second later and shows
     * "00:01". The state is set after posting; this works because the tick is delayed.
     */
    private void onStartRecord(View v) {
        if (null != flRecRecording) {
            flRecRecording.setVisibility(View.VISIBLE);
        }
        btnStartRec.setVisibility(View.GONE);
        if (listener != null) {
            listener.onRecordStart(v);
        }
        tvRecTime.setTag(0);
        tvRecTime.setText("00:00");
        timerHandler.startTimer(1000);
        recordState = RecordState.REC_IN_PROGRESS;
    }

    private void onPauseRecord(View v) {

    }

    /**
     * The listener is notified after the panel has already switched to the stop frame.
     */
    private void onStopRecord(View v) {
        showStopState();
        if (listener != null) {
            listener.onRecordStop(v);
        }
    }

    /**
     * Ignored while already playing, so repeated taps don't restart the countdown. The recorded
     * seconds from tvRecTime's tag (0 if missing) are stored negated on tvReplayTime for the
     * handler. startTimer(0) makes the first tick show the full length at once.
     */
    private void onPlayRecord(View v) {
        if (isPlaying()) {
            return;
        }
        recordState = RecordState.REC_PLAYING;
        Integer iTime = (Integer) tvRecTime.getTag();
        if (null == iTime) {
            iTime = 0;
        }
        iTime = -iTime;
        tvReplayTime.setTag(iTime);
        // Drop any tick still pending from an earlier chain so only one chain runs.
        timerHandler.removeMessages(0);
        timerHandler.startTimer(0);
        if (listener != null) {
            listener.onPlayStart(v);
        }
    }

    /**
     * Ignored during playback. Returns the panel to its start-button view but leaves recordState
     * and both tags unchanged until the next recording resets them.
     */
    private void onDeleteRecord(View v) {
        if (isPlaying()) {
            return;
        }
        if (null != flRecStop) {
            flRecStop.setVisibility(View.GONE);
        }
        if (null != flRecRecording) {
            flRecRecording.setVisibility(View.GONE);
        }
        btnStartRec.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onRecordDelete(v);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than the five buttons are ignored.
        int id = v.getId();

        if (id == R.id.btn_start_rec) {
            onStartRecord(v);
        } else if (id == R.id.btn_pause_rec) {
            onPauseRecord(v);
        } else if (id == R.id.btn_stop_rec) {
            onStopRecord(v);
        } else if (id == R.id.btn_play_rec) {
            onPlayRecord(v);
        } else if (id == R.id.btn_delete_rec) {
            onDeleteRecord(v);
        }

    }

    /**
     * Each callback receives the button view that was clicked.
     */
    public static interface RecordListener {

        public void onRecordStart(View v);

        public void onRecordStop(View v);

        public void onPlayStart(View v);

        public void onRecordDelete(View v);
    }

}
