/*
 * Wraps a comment together with playback state for a voice message: duration, progress and audio
 * feed state. Media length and downloading go to the wrapped comment, which may be null.
 */
package com.belrazo.binder.ui.base;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.vo.AudioFeedState;

public class VoiceComment {
    private final BinderComment comment;
    private float duration;
    private int progress;
    private AudioFeedState audioState;

    private VoiceComment(BinderComment comment) {
        this.comment = comment;
    }

    public static <T> VoiceComment wrap(BinderComment comment) {
        return new VoiceComment(comment);
    }

    public AudioFeedState getAudioState() {
        return audioState;
    }

    public void setAudioState(AudioFeedState audioState) {
        this.audioState = audioState;
        // Moving back to NORMAL resets progress to 0; other states keep the current progress.
        if (audioState == AudioFeedState.NORMAL) {
            setProgress(0);
        }
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getMediaDuration() {
        // Returns -1 when no comment is wrapped.
        return comment != null ? comment.getMediaDuration() : -1;
    }

    public void download(final EntityBase.OnDownloadListener downloadListener) {
        if (comment != null) {
            // Does nothing, and never calls the listener here, when no comment is wrapped.
            comment.downloadMediaPath(downloadListener);
        }
    }
}
