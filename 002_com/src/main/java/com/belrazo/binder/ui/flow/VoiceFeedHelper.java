/*
 * Toggles playback of the voice comment attached to a feed item. play either stops the feed
 * already playing or resets the player, marks the new feed as downloading and fetches its audio
 * through the inner download listener, which starts playback once a local path arrives. Player
 * callbacks then move the comment between playing and normal states, update its progress and
 * remaining time, and report each change to the supplied listener. All of this shares playingFeed
 * and the current download listener, and a download result is used only while its feed is still
 * playingFeed.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;

public class VoiceFeedHelper {

    private static final String TAG = VoiceFeedHelper.class.getSimpleName();

    /**
     * The feed chosen for playback. It is set as soon as its download starts, not only once audio
     * plays, so download callbacks can check it.
     */
    private DecoratedFeed playingFeed;

    private MediaPlayerHelper mediaPlayer;

    private FeedDownloadListener feedDownloadListener;

    private OnVoiceCommentListener listener;

    public interface OnVoiceCommentListener {
        void onPlayStateChanged(DecoratedFeed feed);

        void onPlayCompleted(DecoratedFeed feed);
    }

    public VoiceFeedHelper(OnVoiceCommentListener listener) {
        this.listener = listener;

        mediaPlayer = MediaPlayerHelper.getInstance(ApplicationDelegate.getContext());
    }

    public void play(DecoratedFeed feed) {
        // Fetched again on each call because cleanup sets the field to null, so a later play can
        // still reach a player.
        mediaPlayer = MediaPlayerHelper.getInstance(ApplicationDelegate.getContext());

        if (feed == null) {
            return;
        }

        // Calling play on the feed that is already sounding acts as a stop toggle. It resets the
        // player and returns the feed to normal without starting anything new.
        if (isCurFeedPlaying(feed)) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            setFeedState(playingFeed, AudioFeedState.NORMAL);
            playingFeed = null;
        } else {
            if (isPlaying()) {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                }
            }
            // The previous feed (possibly null, which setFeedState ignores) is returned to normal,
            // even if it was still downloading.
            setFeedState(playingFeed, AudioFeedState.NORMAL);

            playingFeed = feed;
            // The old listener is cleared before it is replaced, so a late callback from its
            // download finds no feed and neither plays nor shows an error.
            if (feedDownloadListener != null) {
                feedDownloadListener.clear();
                feedDownloadListener = null;
            }
            feedDownloadListener = new FeedDownloadListener();
            feedDownloadListener.download(playingFeed);
        }
    }

    public void stop() {
        if (isPlaying()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }
        setFeedState(playingFeed, AudioFeedState.NORMAL);
        playingFeed = null;
        // Without this, a download still in flight could start audio after stop.
        if (feedDownloadListener != null) {
            feedDownloadListener.clear();
            feedDownloadListener = null;
        }
    }

    public boolean isCurFeedPlaying(DecoratedFeed feed) {
        return (feed == playingFeed) && isPlaying();
    }

    /**
     * The feed must be non-null, since equals is called on it. The match is by equality with the
     * wrapped original feed, not by identity of the wrapper.
     */
    public boolean isCurFeedPlaying(BinderFeed feed) {
        return (playingFeed != null) && feed.equals(playingFeed.getOriginalFeed()) && isPlaying();
    }

    public boolean isScreenOn() {
        return (mediaPlayer != null) && mediaPlayer.isScreenOn();
    }

    public void cleanup() {
        if (mediaPlayer != null) {
            mediaPlayer.cleanUp();
            mediaPlayer = null;
        }

        if (feedDownloadListener != null) {
            feedDownloadListener.clear();
            feedDownloadListener = null;
        }

        playingFeed = null;
    }

    public boolean isPlaying() {
        return (mediaPlayer != null) && mediaPlayer.isPlaying();
    }

    /**
     * Feeds without a voice comment are skipped entirely, and the listener is notified only when a
     * state was actually set.
     */
    private void setFeedState(DecoratedFeed feed, AudioFeedState state) {
        if ((feed != null) && (feed.getVoiceComment() != null)) {
            feed.getVoiceComment().setAudioState(state);

            if (listener != null) {
                listener.onPlayStateChanged(feed);
            }
        }
    }

    /**
     * An empty path means the download produced no usable file. The user sees a failure toast and
     * the feed stays in its downloading state.
     */
    private void playFeedAudio(final DecoratedFeed feed, String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.playAudio(localPath);
            mediaPlayer.setOnAudioPlayListener(new MediaPlayerHelper.OnAudioPlayListener() {

                @Override
                public void showNormal() {
                    setFeedState(feed, AudioFeedState.NORMAL);
                }

                @Override
                public void onPlayPositionChanged(float duration, float currentPosition) {
                    setFeedState(feed, AudioFeedState.PLAYING);

                    // after manually stop, mediaPlayer might be null,
                    // or the playingFeed might be changed, do not update the voice comment state at the moment
                    if (isPlaying() && (feed == playingFeed)) {
                        int progress = 0;
                        if (duration - currentPosition < 400.0F) {
                            progress = (int) (100 * duration / duration);
                            float remainingDuration = duration - duration;
                            feed.getVoiceComment().setProgress(progress);
                            feed.getVoiceComment().setDuration(remainingDuration);
                        } else {
                            progress = (int) (100 * currentPosition / duration);
                            float remainingDuration = duration - currentPosition;
                            feed.getVoiceComment().setProgress(progress);
                            feed.getVoiceComment().setDuration(remainingDuration);
                        }

                        if (listener != null) {
                            listener.onPlayStateChanged(feed);
                        }
                    }
                }

                @Override
                public void onPlayCompleted() {
                    setFeedState(feed, AudioFeedState.NORMAL);
                    // Clearing playingFeed here means a later play on the same feed downloads and
                    // starts it again, rather than toggling it off.
                    playingFeed = null;
                    if (listener != null) {
                        listener.onPlayCompleted(feed);
                    }
                }
            });
        }
    }

    // Class to handle the downloading of Feed
    private class FeedDownloadListener implements EntityBase.OnDownloadListener {

        private DecoratedFeed downloadingFeed;

        public void clear() {
            downloadingFeed = null;
        }

        public void download(DecoratedFeed feed) {
            if (feed == null) {
                return;
            }

            setFeedState(feed, AudioFeedState.DOWNLOAD);
            downloadingFeed = feed;

            BinderComment feedComment = BinderFeedUtil.getComment(feed.getOriginalFeed());
            // When the comment has no media, nothing is downloaded and the feed keeps its
            // downloading state until another call changes it.
            if ((feedComment != null) && feedComment.hasMedia()) {
                feedComment.downloadMediaPath(this);
            }
        }

        @Override
        public void onProgressUpdate(String identifier, long current, long total) {
        }

        @Override
        public void onComplete(String identifier, String localPath) {
            Log.d(TAG, "onComplete(), result = {}", localPath);

            // play only if the downloaded feed is still the one to be played
            if (downloadingFeed != null && downloadingFeed.equals(playingFeed)) {
                playFeedAudio(downloadingFeed, localPath);
                clear();
            }
        }

        @Override
        public void onError(String identifier, int errorCode, String errorMsg) {
            Log.d(TAG, "onError(), errorCode = {}", errorCode);

            // An error on a feed that is no longer current is ignored apart from clearing this
            // listener.
            if (downloadingFeed != null && downloadingFeed.equals(playingFeed)) {
                setFeedState(downloadingFeed, AudioFeedState.NORMAL);
                playingFeed = null;
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            }
            clear();
        }
    }
}
