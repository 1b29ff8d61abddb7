/*
 * Shows a non-cancelable, centred HUD dialog with a running mm:ss counter for an audio recording.
 * A Handler posts message 17 to itself every second, and each delivery increments elapsedSeconds,
 * rewrites the message view and schedules the next one. show() restarts the count from 00:00
 * through resetDialog(), while hide() and dismiss() remove the pending message so the chain stops.
 * build() is the configured entry point, and setMessage() needs the content view to be set first.
 */
package com.belrazo.binder.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.common.framework.R;

import org.apache.commons.lang3.time.DateFormatUtils;

public class AudioRecordProgressDialog extends Dialog {

    /**
     * Created in every constructor. The no-argument Handler binds to the Looper of the
     * constructing thread, so the dialog must be built on a Looper thread such as the main thread.
     */
    private Handler handler;
    private long elapsedSeconds = 0;
    private TextView messageView;

    public AudioRecordProgressDialog(@NonNull Context context) {
        super(context);
        initHandler(context);
    }

    public AudioRecordProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initHandler(context);
    }

    protected AudioRecordProgressDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initHandler(context);
    }

    private void initHandler(Context context) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ++elapsedSeconds;
                // The count is formatted as a UTC duration, so 75 seconds gives 75000 ms and
                // "01:15". Only minutes and seconds are shown, so 3600 seconds wraps to "00:00".
                AudioRecordProgressDialog.this.setMessage(DateFormatUtils.formatUTC(elapsedSeconds * 1000L, "mm:ss"));

                // send again
                handler.sendMessageDelayed(obtainMessage(17), 1000);
            }
        };
    }

    public static AudioRecordProgressDialog build(Context context) {
        AudioRecordProgressDialog dialog = new AudioRecordProgressDialog(context, R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_hud_audio_record);
        dialog.setMessage("00:00");
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    @Override
    public void show() {
        super.show();

        resetDialog();
    }

    @Override
    public void hide() {
        super.hide();

        handler.removeMessages(17);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        handler.removeMessages(17);
    }

    public void setMessage(CharSequence message) {
        // The view is looked up once and cached, which needs a content view holding R.id.message;
        // build() sets it before its first setMessage call.
        if (messageView == null) {
            messageView = (TextView) findViewById(R.id.message);
        }
        messageView.setText(message);
    }

    public void resetDialog() {
        // Clearing first keeps a repeated show() from starting a second chain that would advance
        // the counter twice per second.
        handler.removeMessages(17);

        elapsedSeconds = 0;
        setMessage("00:00");
        handler.sendMessageDelayed(handler.obtainMessage(17), 1000);
    }

}
