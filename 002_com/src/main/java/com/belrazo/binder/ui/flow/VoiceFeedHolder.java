/*
 * Binds a voice comment's state in a feed row to four child views looked up once in the
 * constructor: play button, optional sending spinner, audio progress bar and timer text.
 * updateAudioState reads the DecoratedFeed's VoiceComment and picks one branch per AudioFeedState,
 * each setting the icon, timer, progress and spinner visibility. Call setNeedFixed before
 * updateAudioState, since the NORMAL branch reads the flag to decide whether to resize the
 * progress bar.
 */
package com.belrazo.binder.ui.flow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.VoiceComment;
import com.belrazo.binder.ui.util.ViewUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.apache.commons.lang3.time.DateFormatUtils;

public class VoiceFeedHolder {
    public final ImageView ivPlay;
    private final ProgressBar sendingProgress;
    private final ProgressBar audioProgress;
    private final TextView timerText;
    // when set, the progress bar keeps its width instead of following the media length
    private boolean needFixed = false;

    public void setNeedFixed(boolean needFixed) {
        this.needFixed = needFixed;
    }

    public VoiceFeedHolder(View itemView) {
        ivPlay = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        sendingProgress = (ProgressBar) itemView.findViewById(R.id.pb_sending);
        audioProgress = (ProgressBar) itemView.findViewById(R.id.pb_audio_progressing);
        timerText = (TextView) itemView.findViewById(R.id.tv_timer_counter);
    }

    public void updateAudioState(DecoratedFeed feed) {
        // audioState stays null when the feed has no voice comment, which sends it to the final
        // else branch, so the PLAYING and RECORDING branches only run with a non-null comment.
        AudioFeedState audioState = null;
        long mediaLength = 0;
        VoiceComment comment = feed.getVoiceComment();
        if (comment != null) {
            mediaLength = comment.getMediaDuration();
            // A comment with no state yet is shown as NORMAL.
            if (comment.getAudioState() == null) {
                audioState = AudioFeedState.NORMAL;
            } else {
                audioState = comment.getAudioState();
            }
        }
        boolean isOnServer = feed.getOriginalFeed() != null && feed.getOriginalFeed().isServerFeed();
        // bind the data with view.
        ivPlay.setTag(feed);
        audioProgress.setTag(feed);
        if (audioState == AudioFeedState.NORMAL) {
            ivPlay.setImageResource(R.drawable.ic_feed_audio_play);
            // formatUTC treats the value as milliseconds, so 65000 shows as "1:05"; minutes wrap
            // at 60 because "m" is minute of hour.
            String audioLength = DateFormatUtils.formatUTC(mediaLength, "m:ss");
            timerText.setText(audioLength);
            if (!needFixed) {
                ViewGroup.LayoutParams layoutParams = audioProgress.getLayoutParams();
                // The width comes from ViewUtil based on the clip length, so longer clips get a
                // wider bar.
                layoutParams.width = ViewUtil.getPbAudioProgressWidth(mediaLength);
                audioProgress.setLayoutParams(layoutParams);
            }
            // Progress is reset so a bar filled by earlier playback shows empty.
            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                // The spinner stays visible until the original feed is marked as a server feed.
                sendingProgress.setVisibility(isOnServer ? View.GONE : View.VISIBLE);
            }

        } else if (audioState == AudioFeedState.DOWNLOAD) {
            ivPlay.setImageResource(R.drawable.ic_feed_audio_play);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            String audioLength = DateFormatUtils.formatUTC(mediaLength, "m:ss");
            timerText.setText(audioLength);
            audioProgress.setProgress(0);
        } else if (audioState == AudioFeedState.PLAYING) {
            ivPlay.setImageResource(R.drawable.ic_feed_audio_stop);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
            audioProgress.setProgress(comment.getProgress());
            // While playing, the timer shows the comment's duration value rather than the media
            // length.
            String audioLength = DateFormatUtils.formatUTC((long) comment.getDuration(), "m:ss");
            timerText.setText(audioLength);
        } else if (audioState == AudioFeedState.RECORDING) {
            ivPlay.setImageResource(R.drawable.chat_recording);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
            audioProgress.setProgress(comment.getProgress());
            String audioLength = DateFormatUtils.formatUTC((long) comment.getDuration(), "m:ss");
            timerText.setText(audioLength);
        } else {
            // Resource id 0 clears the button image for states not handled above.
            ivPlay.setImageResource(0);
            timerText.setText("0");
            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    public void setTimerTextColor(int color) {
        if (timerText != null)
            timerText.setTextColor(color);
    }
}
