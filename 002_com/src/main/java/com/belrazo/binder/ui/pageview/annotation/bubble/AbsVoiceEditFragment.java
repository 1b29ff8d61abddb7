/*
 * Base fragment for editing a bubble annotation that carries styled text and an optional voice
 * recording. Recorder-panel callbacks drive the AudioRecorder and MediaPlayerHelper singletons and
 * keep the current recording path in mAudioFilePath. Text-style callbacks write into
 * mBubbleTagData and apply the change to mEdtText, while refreshUI pushes all stored style into
 * both the edit text and the style panel. Layout resize events become queued messages that call
 * the subclass keyboard hooks. Subclasses must assign mEdtText, mAudioRecPanel, mBubbleTagData and
 * mTextPanel before these callbacks or refreshUI run.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.OutlinedEditText;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class AbsVoiceEditFragment extends MXFragment implements
        AudioRecorderPanel.OnAudioRecordEventListener, MediaPlayerHelper.OnAudioPlayListener,
        ResizeLinearLayout.OnResizeListener, TextStyleSelectView.TextStyleListener,
        SimpleBarConfigurationFactory, SensorEventListener {

    private static final String TAG = AbsVoiceEditFragment.class.getSimpleName();

    protected OutlinedEditText mEdtText;
    protected AudioRecorderPanel mAudioRecPanel;
    protected BubbleTagData mBubbleTagData;
    protected TextStyleSelectView mTextPanel;

    protected String mAudioFilePath;
    private SensorManager sensorManager;

    /**
     * Message what 1 carries the keyboard state in arg1, with 1 meaning shown and anything else
     * meaning hidden. The no-argument Handler constructor binds to the Looper of the thread that
     * creates the fragment.
     */
    private class KeyboardHandler extends Handler {
        public void handleMessage(Message msg) {
            final int what = msg.what;
            switch (what) {
                case 1:
                    final int keyboardStatus = msg.arg1;
                    if (keyboardStatus == 1) {
                        onKeyboardShown();
                    } else {
                        onKeyBoardHidden();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private KeyboardHandler handler = new KeyboardHandler();

    protected abstract int getTitle();

    protected abstract void onKeyboardShown();

    protected abstract void onKeyBoardHidden();

    /**
     * Reads the recording's duration metadata in milliseconds and passes it to the panel as whole
     * seconds in the REC_DONE state. For example, "2750" becomes 2750 / 1000 = 2 seconds,
     * truncated. A missing or empty duration, or any failure, leaves the panel unchanged; failures
     * are only logged.
     */
    public void initAudioStatus() {
        if (mAudioFilePath == null) return;
        MediaMetadataRetriever mmr = null;
        FileInputStream inputStream = null;
        try {
            mmr = new MediaMetadataRetriever();
            inputStream = new FileInputStream(mAudioFilePath);
            mmr.setDataSource(inputStream.getFD());
            String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(time)) {
                long duration = Long.parseLong(time) / 1000;
                mAudioRecPanel.initRecState(AudioRecorderPanel.RecorderState.REC_DONE, (int) duration);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "initAudioStatus", throwable);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mmr != null) {
                // release() throws IOException on API 29+
                try { mmr.release(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Stops any active recording and releases the shared media player.
     */
    protected void releaseAudioPlayer() {
        AudioRecorder.getInstance().stop(false);
        MediaPlayerHelper.getInstance(getActivity()).cleanUp();
    }

    /**
     * Each start points the recorder at the temp folder, creates a fresh file path and stores it,
     * replacing any earlier path. Returns false when no path is produced, otherwise the recorder's
     * own start result.
     */
    @Override
    public boolean onStartRecord(View v) {
        AudioRecorder.getInstance().setRecordPath(ApplicationDelegate.getTempFolder());
        AudioRecorder.getInstance().createFilePath();
        mAudioFilePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (mAudioFilePath == null) {
            Log.e(TAG, "onStartRecord getRecordAbsPath is null");
            return false;
        }
        return AudioRecorder.getInstance().start();
    }

    @Override
    public void onStopRecord(View v) {
        AudioRecorder.getInstance().stop(false);
    }

    @Override
    public void onPlayRecord(View v) {
        // Registering this fragment as listener before playing is what routes onPlayCompleted back
        // to the panel.
        if (mAudioFilePath == null) return;
        MediaPlayerHelper.getInstance(getActivity()).setOnAudioPlayListener(AbsVoiceEditFragment.this);
        MediaPlayerHelper.getInstance(getActivity()).playAudio(mAudioFilePath);
    }

    @Override
    public void onDeleteRecord(View v) {
        // Clearing the path afterwards turns later play and initAudioStatus calls into no-ops
        // until a new recording starts.
        if (mAudioFilePath == null) return;
        File file = new File(mAudioFilePath);
        if (file.exists()) {
            file.delete();
        }
        mAudioFilePath = null;
    }

    @Override
    public void onPauseRecord(View v) {
        AudioRecorder.getInstance().pause();
    }

    @Override
    public void onResumeRecord(View v) {
        AudioRecorder.getInstance().resume();
    }

    @Override
    public void onPlayPositionChanged(float progress, float max) {

    }

    @Override
    public void onPlayCompleted() {
        mAudioRecPanel.setPlayDone(null);
    }

    /**
     * Recording starts through the panel only in the all-granted callback. Nothing here handles
     * denial.
     */
    @Override
    public void checkPermission(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        mPermissionHelper.checkAndRequestPermissions(activity,
                20190,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        mAudioRecPanel.startRecording(null);
                    }
                });
    }

    /**
     * Equal or larger heights count as the keyboard being hidden. Queuing through the handler runs
     * the hooks after this resize callback returns, not inside it.
     */
    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {
        // The layout shrinking means the soft keyboard appeared
        boolean visible = oldh > h;
        Message msg = new Message();
        msg.what = 1;
        if (visible) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        handler.sendMessage(msg);
    }

    /**
     * Each style callback stores the new value on the model first, then rebuilds the typeface from
     * it so font, bold and italic stay combined.
     */
    @Override
    public void onFont(String fontName) {
        mBubbleTagData.mFontName = fontName;
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
    }

    @Override
    public void onFontBold(boolean isBold) {
        mBubbleTagData.mIsFontBold = isBold;
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
    }

    @Override
    public void onFontItalic(boolean isItalic) {
        mBubbleTagData.mIsFontItalic = isItalic;
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
    }

    @Override
    public void onFontColor(int fontColor) {
        mBubbleTagData.mFontColor = fontColor;
        mEdtText.setFontColor(fontColor);
    }

    @Override
    public void onOutlineColor(int outlineColor) {
        mBubbleTagData.mOutlineColor = outlineColor;
        mEdtText.setOutlineColor(outlineColor);
    }

    @Override
    public void onAlign(String align) {
        mBubbleTagData.mAlign = align;
        applyAlign(align);
    }

    @Override
    public void onTextEditDone() {
        InputMethodManager imm = (InputMethodManager) mEdtText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtText.getWindowToken(), 0);
    }

    /**
     * Steps by one unit with no lower or upper bound.
     */
    @Override
    public void onFontSizeSmaller() {
        mBubbleTagData.mFontSize -= 1;
        updateFontSize();
    }

    @Override
    public void onFontSizeBigger() {
        mBubbleTagData.mFontSize += 1;
        updateFontSize();
    }

    /**
     * mFontSize is divided by scaledDensity before setTextSize, which takes scaled pixels. For
     * example, 42 with a density of 3.0 becomes 14.
     */
    private void updateFontSize() {
        Resources res = getContext().getResources();
        float density = res.getDisplayMetrics().scaledDensity;
        mEdtText.setTextSize(mBubbleTagData.mFontSize / density);
    }

    /**
     * Matching ignores case. A null or unrecognized value leaves the current gravity unchanged.
     */
    private void applyAlign(String align) {
        if ("center".equalsIgnoreCase(align)) {
            mEdtText.setGravity(Gravity.CENTER);
        } else if ("start".equalsIgnoreCase(align)) {
            mEdtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if ("end".equalsIgnoreCase(align)) {
            mEdtText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Re-applies every stored style to the edit text and then mirrors it in the style panel. Font
     * and outline colors are applied to the edit text only when set.
     */
    protected void refreshUI() {
        updateFontSize();
        if (mBubbleTagData.mFontColor != null) {
            mEdtText.setFontColor(mBubbleTagData.mFontColor);
        }
        if (mBubbleTagData.mOutlineColor != null) {
            mEdtText.setOutlineColor(mBubbleTagData.mOutlineColor);
        }
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
        mEdtText.setStrokeWidth(mBubbleTagData.mStrokeWidth);
        applyAlign(mBubbleTagData.mAlign);

        mTextPanel.setBold(mBubbleTagData.mIsFontBold);
        mTextPanel.setItalic(mBubbleTagData.mIsFontItalic);
        mTextPanel.setAlign(mBubbleTagData.mAlign);
        mTextPanel.setFontColor(mBubbleTagData.mFontColor);
        if (mBubbleTagData.mOutlineColor != null) {
            mTextPanel.setOutlineColor(mBubbleTagData.mOutlineColor);
        }
        mTextPanel.setFontName(mBubbleTagData.mFontName);
    }

    /**
     * showNavMenu is ignored; configuration is delegated to setActionBar so subclasses can
     * override it.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean showNavMenu) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                setActionBar(actionBarView);
            }
        };
    }

    /**
     * Left shows Cancel in the regular style and right shows Done in bold, with the title resource
     * supplied by the subclass.
     */
    protected void setActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(getTitle());
        actionBarView.showLeftButtonAsNormal(R.string.Cancel);
        actionBarView.showRightButtonAsBold(R.string.Done);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The proximity sensor is registered at UI rate on every resume and unregistered in
        // onPause, keeping registration tied to the visible lifecycle.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();

        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void showNormal() {
    }
}
