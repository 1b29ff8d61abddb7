/*
 * Base for editor screens that pair text with one recorded voice clip. It passes
 * AudioRecorderPanel events to the shared AudioRecorder singleton, plays the clip back with a
 * MediaPlayer, and reads the clip's length into the panel. The clip lives at recordPath:
 * onStartRecord sets it, onDeleteRecord clears it, and playback and duration loading do nothing
 * while it is null. Layout resizes from ResizeLinearLayout become handler messages that call the
 * subclass's showTextPanel or hideTextPanel. The action bar shows the subclass title with Cancel
 * and Done buttons.
 */
package com.belrazo.binder.pageview;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.chat.AudioRecorder;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioRecorderPanel;
import com.belrazo.binder.ui.pageview.annotation.bubble.ResizeLinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class BaseAudioFragment extends QueuedFragment implements MediaPlayer.OnCompletionListener, ActionBarProvider, AudioRecorderPanel.OnAudioRecordEventListener, ResizeLinearLayout.OnResizeListener {
    private static String TAG = BaseAudioFragment.class.getSimpleName();

    /**
     * onPlayRecord replaces this player on each call. onCompletion releases and nulls it only when
     * the player that finished is this same instance.
     */
    private MediaPlayer player;
    /**
     * This is the current recording file, and null means there is none. Subclasses may seed it
     * from their arguments before loadRecordDuration runs.
     */
    protected String recordPath;
    protected AudioRecorderPanel recordPanel;

    /**
     * RecordHandler calls this when the layout grows back, meaning the keyboard has closed.
     */
    protected abstract void showTextPanel();

    protected abstract void hideTextPanel();

    protected abstract int getTitleRes();

    @Override
    public ActionBarConfig getActionBarConfig(boolean hasActionBarrifRoot) {
        // The config only stores a callback, so setupActionBar runs when the action bar is
        // actually configured, and getTitleRes is read at that time.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                setupActionBar(actionbar);
            }
        };
    }

    /**
     * Reads the clip's length from its metadata and puts the panel in the REC_DONE state with that
     * many seconds. Any failure, such as a missing file or unreadable metadata, is logged and
     * leaves the panel unchanged. recordPanel must already be set, as onCreateView does in the
     * subclass.
     */
    public void loadRecordDuration() {
        if (recordPath == null) {
            return;
        }

        player = new MediaPlayer();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(recordPath);
            retriever.setDataSource(stream.getFD());
            String sdurat = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!StringUtils.isEmpty(sdurat)) {
                // The metadata duration is in milliseconds and integer division truncates it to
                // whole seconds, so "65400" becomes 65.
                long duration = Long.parseLong(sdurat) / 1000;
                recordPanel.initRecState(AudioRecorderPanel.RecorderState.REC_DONE, (int) duration);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "initAudioStatus", t);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The retriever is released even when reading failed, so its native resources are not
            // held until garbage collection.
            try { retriever.release(); } catch (IOException ignored) { }
        }
    }

    protected void setupActionBar(ActionBarView actionbar) {
        actionbar.setTitle(getTitleRes());
        actionbar.showLeftButtonAsNormal(R.string.Cancel);
        actionbar.showRightButtonAsNormal(R.string.Done);
    }

    /**
     * Stops any recording in progress as well as playback, so Cancel and Done both end all audio
     * activity before the screen closes.
     */
    protected void stopPlayback() {
        AudioRecorder.getInstance().stopRecording(false);
        if (player != null) {
            // the player may never have been prepared
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // reset then release frees the player's native resources whatever state it reached.
            player.reset();
            player.release();
        }
    }

    @Override
    public boolean onStartRecord(View v) {
        // The recorder makes a new file path on each start, so this fragment keeps a pointer to
        // the latest recording only.
        AudioRecorder.getInstance().createFilePath();
        String path = AudioRecorder.getInstance().getFilePath();
        // The path is stored before the null check, so a failed start also clears any earlier
        // recordPath.
        recordPath = path;
        if (path == null) {
            Logger.error(TAG, "onStartRecord getRecordAbsPath is null");
            return false;
        }
        return AudioRecorder.getInstance().startRecording();
    }

    @Override
    public void checkPermission(View v) {
        recordPanel.startRecording(v);
    }

    @Override
    public void onPauseRecord(View v) {
    }

    @Override
    public void onResumeRecord(View v) {
    }

    @Override
    public void onStopRecord(View v) {
        AudioRecorder.getInstance().stopRecording(false);
    }

    @Override
    public void onPlayRecord(View v) {
        if (recordPath == null) {
            return;
        }

        FileInputStream stream = null;
        try {
            player = new MediaPlayer();
            stream = new FileInputStream(recordPath);
            // Once setDataSource has taken the descriptor, the finally block may close the stream
            // without breaking playback.
            player.setDataSource(stream.getFD());
            player.setOnCompletionListener(this);
            // prepare is synchronous, so a missing or corrupt file surfaces here as an IOException
            // and start is never reached.
            player.prepare();
            player.start();
        } catch (FileNotFoundException fn) {
            fn.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (IllegalStateException is) {
            is.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeleteRecord(View v) {
        if (recordPath == null) {
            return;
        }
        // After the file is deleted, recordPath is nulled, so a later save sees no clip and play
        // or duration requests return at once.
        File file = new File(recordPath);
        if (file.exists()) {
            file.delete();
        }
        recordPath = null;
    }

    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {
        // a shrinking height means the soft keyboard is shown
        boolean ime = oldh > h ? true : false;
        // The show/hide is posted through the handler instead of being done inline, so it runs
        // after the resize callback returns rather than during the layout pass.
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = ime ? 1 : 0;
        recordHandler.sendMessage(msg);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The identity check ignores completions from a player that a newer onPlayRecord has
        // already replaced.
        if (this.player != null && player == this.player) {
            this.player.reset();
            this.player.release();
            this.player = null;
            // This tells the panel playback has finished so it can leave its playing state.
            recordPanel.setPlayDone(null);
        }
    }

    /**
     * Handles only what 1. Other message codes fall through to the base Handler without action.
     */
    class RecordHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 comes from OnResize; arg1 1 means the height shrank, so the text panel is
                // hidden.
                case 1:
                    if (msg.arg1 == 1) {
                        hideTextPanel();
                    } else {
                        showTextPanel();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there.
     */
    private RecordHandler recordHandler = new RecordHandler();
}
