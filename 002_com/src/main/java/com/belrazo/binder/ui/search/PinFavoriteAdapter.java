/*
 * Shows pinned or favorited feeds as list rows, each with a title from the provider, content text
 * or a thumbnail, and an indicator icon whose taps go to the listener. Voice comments play through
 * one shared MediaPlayer. A play-button tap toggles playback, sets the feed's AudioFeedState and
 * refreshes the list. The fields playingFeed, progressBar and durationView are shared state:
 * progressbarUpdate registers the bar and label, and progressHandler then polls the player every
 * 200 ms to fill them. Calling sort orders the rows newest favorite first.
 */
package com.belrazo.binder.ui.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.flow.VoiceFeedHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Comparator;

public class PinFavoriteAdapter extends EnhancedArrayAdapter<DecoratedFeed> implements
        View.OnClickListener
{
    /**
     * Values for listMode, which newView uses to pick the indicator icon.
     */
    public static final int FAVORITE_TYPE = 1;
    public static final int PINNED_TYPE = 2;
    /**
     * Row kinds that newView and bindView switch on to choose a layout and what to fill in.
     */
    public static final int ITEM_TYPE_CHAT = 0;
    public static final int ITEM_TYPE_FILE = 1;
    public static final int ITEM_TYPE_PIC = 2;
    public static final int ITEM_TYPE_AUDIO = 3;
    public static final int ITEM_TYPE_BOOKMARK = 4;

    public static final int ITEM_TYPE_COMMON = 5;
    // Newest favorite first
    private static final Comparator<DecoratedFeed> favoriteTimeComparator = new Comparator<DecoratedFeed>() {
        // The comparison is inverted so larger timestamps sort first; for example, left=100 and
        // right=200 gives result -1, so the method returns 1 and right goes before left. If either
        // side is null the pair counts as equal.
        @Override
        public int compare(DecoratedFeed left, DecoratedFeed right) {
            if (left != null && right != null) {
                BinderFeed lhs = left.getOriginalFeed();
                BinderFeed rhs = right.getOriginalFeed();
                long lh = lhs.getFavoriteTimestamp();
                long rh = rhs.getFavoriteTimestamp();
                int result = (lh < rh) ? -1 : ((lh == rh) ? 0 : 1);
                if (result > 0) {
                    return -1;
                } else if (result < 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return 0;
        }
    };
    /**
     * The trailing s is a literal suffix, so 3.2f is shown as "3.2s".
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.0s");
    /**
     * Holds FAVORITE_TYPE or PINNED_TYPE; newView reads it to choose the indicator icon.
     */
    private int listMode;
    private OnPinFavoriteListener listener;
    private MediaPlayer player = new MediaPlayer();
    /**
     * The feed whose voice comment owns the player, compared by reference in isPlayingFeed and in
     * the progress handler.
     */
    private DecoratedFeed playingFeed = null;
    private final OnPinFavoriteProvider provider;
    private Activity activity;
    private boolean inverseBackground;
    /**
     * The bar and label most recently passed to progressbarUpdate; progressHandler writes to
     * these.
     */
    private ProgressBar progressBar = null;
    private TextView durationView = null;
    /**
     * This Handler is built without a Looper argument, so it runs on the thread that constructs
     * the adapter.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Polling continues only while audio plays and the registered bar is tagged
                    // with the playing feed. If either check fails, no new message is queued and
                    // the chain stops.
                    if (isAudioPlaying() && (DecoratedFeed) progressBar.getTag() == playingFeed) {
                        int leftTime = player.getDuration() - player.getCurrentPosition();
                        // In the last 400 ms the bar is pinned to 100 and the label to "0.0s",
                        // because duration*100/duration is 100 and duration-duration is 0.
                        // Otherwise, with a duration of 5000 and a position of 2000, progress is
                        // 40 and the label reads "3.0s".
                        if (leftTime < 400) {
                            progressBar.setProgress((player.getDuration() * 100)
                                    / player.getDuration());
                            durationView.setText(DECIMAL_FORMAT.format(
                                    (player.getDuration() - player.getDuration()) / 1000.0f));
                        } else {
                            progressBar.setProgress((player.getCurrentPosition() * 100)
                                    / player.getDuration());
                            durationView.setText(DECIMAL_FORMAT.format(
                                    (player.getDuration() - player.getCurrentPosition()) / 1000.0f));
                        }
                        // Queues the next tick 200 ms later; onCompletion removes pending ticks.
                        sendMessageDelayed(obtainMessage(1), 200);
                    }


                    break;
            }
        }
    };

    public PinFavoriteAdapter(Context context, int listMode, OnPinFavoriteListener listener,
                              OnPinFavoriteProvider provider) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException; the activity is
        // kept for locking screen rotation.
        activity = (Activity) context;
        this.listMode = listMode;
        this.listener = listener;
        this.provider = provider;
    }


    /**
     * A tap on the playing feed stops it and clears playingFeed. A tap on any other feed first
     * stops whatever is playing, then picks the voice comment by feed type and either starts
     * playback or marks the feed DOWNLOAD when the media path is empty.
     */
    private void toggleVoicePlayback(DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        // Recreates the player if the field is null, so later calls can use it directly.
        if (player == null) {
            player = new MediaPlayer();
        }
        if (isPlayingFeed(feed)) {
            // Resetting returns the player to its idle state so a new data source can be set; the
            // rotation lock taken in startPlayback is released here.
            player.reset();
            AndroidUtils.lockScreenRotation(false, activity);
            feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
            notifyDataSetChanged();
            playingFeed = null;
        } else {
            if (isAudioPlaying()) {
                player.reset();
                AndroidUtils.lockScreenRotation(false, activity);
                playingFeed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
                notifyDataSetChanged();
            }
            BinderComment comment = null;
            int type = feed.getFeedType();
            // Type 102 takes the comment from getBinderComment and type 260 from getPageComment;
            // any other type leaves comment null, so nothing plays.
            if (type == 102) {
                comment = feed.getOriginalFeed().getBinderComment();
            } else if (type == 260) {
                comment = feed.getOriginalFeed().getPageComment();
            }
            if (comment != null && comment.hasMedia()) {
                // playingFeed is set before the path check, so a feed marked DOWNLOAD is also
                // recorded as the current feed.
                playingFeed = feed;
                String path = comment.getMediaPath();
                if (isPathEmpty(path)) {
                    feed.getVoiceComment().setAudioState(AudioFeedState.DOWNLOAD);
                    notifyDataSetChanged();
                } else {
                    startPlayback(feed, path);
                }
            }
        }
    }

    /**
     * Opens the file, hands its descriptor to the player and prepares it synchronously before
     * starting, so prepare can block on large files. On any listed exception the feed goes back to
     * NORMAL and playingFeed is cleared.
     */
    private void startPlayback(final DecoratedFeed feed, final String path) {
        FileInputStream fis = null;
        try {

            if (TextUtils.isEmpty(path)) {
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
                return;
            }
            fis = new FileInputStream(path);
            player.setDataSource(fis.getFD());
            player.prepare();
            // The rotation lock is taken only after prepare succeeds, so a failed prepare leaves
            // rotation unlocked.
            AndroidUtils.lockScreenRotation(true, activity);
            player.start();
            feed.getVoiceComment().setAudioState(AudioFeedState.PLAYING);
            notifyDataSetChanged();
        } catch (FileNotFoundException e) {
            playingFeed = null;
            feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
            notifyDataSetChanged();
        } catch (IllegalArgumentException e) {
            playingFeed = null;
            feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
            notifyDataSetChanged();
        } catch (SecurityException e) {
            playingFeed = null;
            feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            playingFeed = null;
            feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
            notifyDataSetChanged();
        } catch (IOException e) {
            playingFeed = null;
            feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
            notifyDataSetChanged();
        } finally {
            // The stream is closed in every case, including after successful playback has started.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Registered after the try block, so a failed start still replaces the listener; the early
        // return for an empty path skips this registration.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // On natural end, the player is reset, the row goes back to NORMAL, and pending
                // progress ticks are dropped so the handler stops polling.
                mp.reset();
                feed.getVoiceComment().setAudioState(AudioFeedState.NORMAL);
                notifyDataSetChanged();
                playingFeed = null;
                progressHandler.removeMessages(1);
            }
        });
    }

    private boolean isPlayingFeed(DecoratedFeed feed) {
        // Compares by reference, so the same feed data wrapped in a different DecoratedFeed does
        // not match.
        return (feed == playingFeed && player != null && player.isPlaying());
    }

    private boolean isAudioPlaying() {
        return player != null && player.isPlaying();
    }

    private boolean isPathEmpty(String path) {
        return TextUtils.isEmpty(path);
    }

    private String getFeedText(BinderFeed feed) {
        return BinderFeedUtil.getFullFeedContent(feed);
    }

    @Override
    public void onClick(View v) {
        // Both clickable views carry their DecoratedFeed as the view tag, which bindView sets.
        if (v.getId() == R.id.indicator) {
            if (null != listener) {
                listener.onIndicatorClick((DecoratedFeed) v.getTag());
            }
        } else if (v.getId() == R.id.iv_play_btn) {
            toggleVoicePlayback((DecoratedFeed) v.getTag());
        }
    }

    public void setInverseBackground(boolean inverse) {
        inverseBackground = inverse;
    }

    /**
     * Sorts with favoriteTimeComparator, newest favorite first, then refreshes the list.
     */
    public void sort() {
        super.sort(favoriteTimeComparator);
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports ITEM_TYPE_COMMON, and newView and bindView switch on this value.
        return ITEM_TYPE_COMMON;
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        // The holder was stored as the row's tag in newView.
        ViewHolder holder = (ViewHolder) v.getTag();
        DecoratedFeed decoratedFeed = super.getItem(position);
        if (holder.indicatorView != null) {
            // Tags the indicator with the row's feed so onClick can hand it to the listener.
            holder.indicatorView.setTag(decoratedFeed);
        }

        BinderFeed feed = decoratedFeed.getOriginalFeed();
        String title = null;
        // With no provider the title stays null, and the title view is set to null text.
        if (provider != null) {
            title = provider.getTitle(context, decoratedFeed);
        }
        if (holder.titleView != null) {
            holder.titleView.setText(title);
        }
        switch (getItemViewType(position)) {
            case ITEM_TYPE_FILE: {
                // set file name
                if (holder.contentView != null) {
                    String content = feed.getFileName();
                    holder.contentView.setText(content);
                }
                break;
            }
            case ITEM_TYPE_AUDIO: {

                // Tags the play button with the feed so onClick can toggle playback for it.
                holder.playButton.setTag(decoratedFeed);
                holder.voiceCommentHolder.updateAudioState(decoratedFeed);
                break;
            }
            case ITEM_TYPE_PIC: {
                // Without a thumbnail the row shows the file name and hides the image. With a
                // thumbnail it hides the text and loads the first page's thumbnail; if there is no
                // first page, the image view is left as it was.
                if (provider != null && !provider.hasThumbnail(decoratedFeed)) {
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.picView.setVisibility(View.GONE);
                    if (holder.contentView != null) {
                        String content = feed.getFileName();
                        if (content != null) {
                            holder.contentView.setText(content);
                        }
                    }
                    break;
                }
                holder.contentView.setVisibility(View.GONE);
                holder.picView.setVisibility(View.VISIBLE);
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    MXImageLoader.loadPageThumbnail(page, holder.picView);
                }
                break;
            }
            case ITEM_TYPE_BOOKMARK: {
                break;
            }
            case ITEM_TYPE_CHAT:
            case ITEM_TYPE_COMMON: {
                // set text content
                if (holder.contentView != null) {
                    String content = getFeedText(feed);
                    holder.contentView.setText(content);
                }
                break;
            }
            default:
                break;
        }
    }

    public void progressbarUpdate(ProgressBar progressBar, TextView durationView,
                                  boolean progressUpdate) {
        // Stores the bar and label for progressHandler and starts polling when the feed tagged on
        // the bar has PLAYING as its tag. A null durationView leaves the earlier pair in place.
        if (durationView != null) {
            this.progressBar = progressBar;
            this.durationView = durationView;
            DecoratedFeed decoratedFeed = (DecoratedFeed) progressBar.getTag();
            if (decoratedFeed.getTag() == AudioFeedState.PLAYING) {
                // Each call made while a feed is playing queues one immediate tick, which then
                // reschedules itself.
                progressHandler.sendEmptyMessage(1);
            }

        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View rowView;
        ViewHolder holder = new ViewHolder();
        switch (getItemViewType(position)) {
            case ITEM_TYPE_FILE:
                rowView = View.inflate(parent.getContext(), R.layout.row_pin_favorite_file, null);
                holder.contentView = (TextView) rowView.findViewById(R.id.content);
                holder.contentView.setTextColor(inverseBackground ? Color.BLACK : Color.WHITE);
                break;
            case ITEM_TYPE_AUDIO:
                rowView = View.inflate(parent.getContext(), R.layout.row_pin_favorite_audio, null);
                holder.playButton = (ImageView) rowView.findViewById(R.id.iv_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.audioProgressBar = (ProgressBar) rowView
                        .findViewById(R.id.pb_audio_progressing);
                holder.audioProgressBar
                        .setProgressDrawable(ApplicationDelegate.getDrawable(
                                inverseBackground ? R.drawable.progress_horizontal
                                        : R.drawable.progress_audio_comment));
                // The loading bar found here is kept only in this local variable and is not stored
                // in the holder.
                ProgressBar audioProLoading = (ProgressBar) rowView
                        .findViewById(R.id.pb_audio_loading);
                holder.timerView = (TextView) rowView.findViewById(R.id.tv_timer_conter);
                holder.timerView.setTextColor(inverseBackground ? Color.BLACK : Color.WHITE);
                holder.voiceCommentHolder = new VoiceFeedHolder(rowView);
                break;
            case ITEM_TYPE_CHAT:
            case ITEM_TYPE_BOOKMARK:
            case ITEM_TYPE_COMMON:
                rowView = View.inflate(parent.getContext(), R.layout.row_pin_favorite_chat, null);
                holder.contentView = (TextView) rowView.findViewById(R.id.content);
                holder.contentView.setTextColor(inverseBackground ? Color.BLACK : Color.WHITE);
                break;
            case ITEM_TYPE_PIC:
                rowView = View.inflate(parent.getContext(), R.layout.row_pin_favorite_pic, null);
                holder.picView = (ImageView) rowView.findViewById(R.id.content);
                holder.contentView = (TextView) rowView.findViewById(R.id.content_name);
                holder.contentView.setTextColor(inverseBackground ? Color.BLACK : Color.WHITE);
                break;
            default:
                // An unknown kind gets an empty RelativeLayout, so the indicator and title lookups
                // below return null and those holder fields stay null.
                rowView = new RelativeLayout(parent.getContext());
        }
        holder.indicatorView = (ImageView) rowView.findViewById(R.id.indicator);
        if (holder.indicatorView != null) {
            holder.indicatorView.setOnClickListener(this);
            // Any listMode other than the two constants keeps whatever icon the layout defines.
            switch (listMode) {
                case FAVORITE_TYPE:
                    holder.indicatorView.setImageResource(R.drawable.ic_bookmark_on);
                    break;
                case PINNED_TYPE:
                    holder.indicatorView.setImageResource(R.drawable.search_pin_button);
                    break;
            }
        }
        holder.titleView = (TextView) rowView.findViewById(R.id.title);
        if (holder.titleView != null) {
            holder.titleView.setTextColor(inverseBackground ? Color.BLACK : Color.WHITE);
        }

        rowView.setTag(holder);
        return rowView;
    }

    /**
     * Lets the host decide each row's title and whether the row shows a thumbnail or a file name.
     */
    public interface OnPinFavoriteProvider {
        boolean hasThumbnail(DecoratedFeed feed);

        String getTitle(Context context, DecoratedFeed feed);
    }

    /**
     * Receives the feed whose indicator icon was tapped.
     */
    public interface OnPinFavoriteListener {
        void onIndicatorClick(DecoratedFeed feed);
    }

    /**
     * Caches a row's child views so bindView does not look them up again; fields that do not apply
     * to a row kind stay null.
     */
    public static class ViewHolder {
        ImageView indicatorView;
        ImageView picView;
        ImageView playButton;
        ProgressBar audioProgressBar;
        TextView timerView;
        TextView contentView;
        public VoiceFeedHolder voiceCommentHolder;
        TextView titleView;
    }

}
