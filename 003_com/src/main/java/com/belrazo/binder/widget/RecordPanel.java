/*
 * A two-child ViewSwitcher that drives a record control: child 0 holds the start/stop button and
 * running time, and child 1 is shown in the cancelling state. Button clicks move the panel from
 * reset to recording and report start and stop to a RecordPanelListener. An indicator view
 * forwards its clicks and, when draggable, its raw touch events to the same listener. An
 * ElapsedTimer created at init reports ticks through onTimeChanged, which writes the time into
 * both text views. The state field is written only through applyState, so it and the displayed
 * child stay in step.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.R;
import com.belrazo.binder.util.ElapsedTimer;

/**
 * The panel of the record tools
 * 
 */
public class RecordPanel extends ViewSwitcher implements View.OnClickListener, View.OnTouchListener, ElapsedTimer.TimeListener {

    // RecordPanel State: Reset
    public static final int STATE_RESET = 0;
    // RecordPanel State: Cancelling
    public static final int STATE_CANCELLING = 1;
    // RecordPanel State: Recording
    public static final int STATE_RECORDING = 2;

    private ImageView startStopButton;

    private TextView timeCountView;

    private TextView indicatorTimeCountView;

    private RecordPanelListener listener;

    private int state;

    private ElapsedTimer recorder;

    /**
     * Reused for every tick's formatting; both format calls in onTimeChanged receive this same
     * builder, one after the other.
     */
    private StringBuilder timeBuilder = new StringBuilder(8);

    /**
     * When false, onTouch stops forwarding indicator touches and hands the event to the panel's
     * own onTouchEvent instead.
     */
    private boolean draggable = true;

    public RecordPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecordPanel(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflates the layout straight into this switcher, so its top-level views become the
        // children that applyState switches between by index 0 and 1.
        LayoutInflater.from(getContext()).inflate(R.layout.page_detail_record_panel, this);

        // With this off, children that are GONE are left out of measurement, so the panel's size
        // follows the shown child rather than the largest one.
        setMeasureAllChildren(false);

        state = STATE_RESET;

        startStopButton = (ImageView) findViewById(R.id.note_start_stop);
        startStopButton.setOnClickListener(this);

        findViewById(R.id.note_indicator).setOnTouchListener(this);
        findViewById(R.id.note_indicator).setOnClickListener(this);

        timeCountView = (TextView) findViewById(R.id.tv_time_count);

        indicatorTimeCountView = (TextView) findViewById(R.id.tv_indicator_time_count);

        // Registering the panel as the timer's listener is how onTimeChanged gets called.
        recorder = ElapsedTimer.create();
        recorder.setListener(this);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setOnRecordPanelListener(RecordPanelListener listener) {
        this.listener = listener;

    }

    public int getState() {
        return state;
    }

    public void setRecording(boolean recording) {
        if (recording) {
            applyState(STATE_CANCELLING);
        } else {
            applyState(STATE_RECORDING);
        }
    }

    /**
     * Clears both time texts and stops the timer before returning to child 0 with the start icon
     * and the time hidden; after init this is the only path back to STATE_RESET.
     */
    public void reset() {
        timeCountView.setText("");
        indicatorTimeCountView.setText("");
        recorder.stop();
        applyState(STATE_RESET);
    }

    @Override
    public void onClick(View v) {
        // From STATE_RESET a click switches to recording and fires onRecordStart; from
        // STATE_RECORDING it stops the timer and fires onRecordStop but leaves the state as it is,
        // so the panel stays in recording until reset or setRecording is called. In
        // STATE_CANCELLING the click does nothing.
        if (v.getId() == R.id.note_start_stop) {
            if (getState() == STATE_RESET) {
                applyState(STATE_RECORDING);

                if (listener != null) {
                    listener.onRecordStart();
                }
            } else if (getState() == STATE_RECORDING) {
                recorder.stop();
                if (listener != null) {
                    listener.onRecordStop();
                }
            }
        } else if (v.getId() == R.id.note_indicator) {
            if (listener != null) {
                listener.onIndicatorClick();
            }
        }
    }

    /**
     * Child 0 serves both reset and recording, which differ only in the button icon and whether
     * the time view is shown; child 1 is shown for cancelling and the button is left untouched.
     */
    private void applyState(int state) {
        this.state = state;
        switch (state) {
            case STATE_RESET:
            case STATE_RECORDING:
                setDisplayedChild(0);
                startStopButton.setImageResource(state == STATE_RESET ? R.drawable.note_start
                        : R.drawable.stop_recording);
                timeCountView.setVisibility(state == STATE_RESET ? View.GONE : View.VISIBLE);
                break;

            case STATE_CANCELLING:
                setDisplayedChild(1);
                break;
        }
    }

    @Override
    public void onTimeChanged(long hours, long minutes, long seconds) {
        if (timeCountView != null) {
            timeCountView.setText(ElapsedTimer.formatHms(timeBuilder, hours, minutes, seconds));
        }
        if (indicatorTimeCountView != null) {
            // The indicator gets minutes and seconds only, with the part before the first ':'
            // drawn 1.5 times larger; for a text like 03:25 the colon is at index 2, so the span
            // covers 03.
            String timeText = ElapsedTimer.formatMs(timeBuilder, minutes, seconds);
            // An empty result leaves the indicator showing its previous text.
            if (!TextUtils.isEmpty(timeText)) {
                SpannableString ss = new SpannableString(timeText);
                int index = timeText.indexOf(':');
                ss.setSpan(new RelativeSizeSpan(1.5f), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                indicatorTimeCountView.setText(ss);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!draggable)
            return super.onTouchEvent(event);

        if (v.getId() == R.id.note_indicator) {
            // Returning true for ACTION_DOWN claims the gesture so later MOVE and UP events reach
            // this listener; those return false, letting the view's own touch handling also see
            // them.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (listener != null) {
                    listener.onIndicatorTouch(event);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (listener != null) {
                    listener.onIndicatorTouch(event);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (listener != null) {
                    listener.onIndicatorTouch(event);
                }
            }
        }
        return false;
    }

    /**
     * Each callback is invoked only when a listener is set, so with a null listener the panel
     * still changes state but reports nothing.
     */
    public interface RecordPanelListener {
        public void onRecordStart();

        public void onRecordStop();

        public void onIndicatorClick();

        public void onIndicatorTouch(MotionEvent event);
    }
}
