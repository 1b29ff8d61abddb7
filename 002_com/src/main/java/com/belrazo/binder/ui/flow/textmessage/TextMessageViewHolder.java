/*
 * Binds one flow comment into a list row that shows either rich text or an audio clip with a play
 * button, plus an optional to-do switch. The constructor wires the text view and switch listeners
 * and forwards clicks to the callbacks the caller passed in. setBaseObject wraps the comment in a
 * DecoratedComment, which holds the audio state, progress and remaining time. onBindViewHolder
 * then picks the audio or the text layout. A play tap goes through toggleAudio, which downloads
 * the media and plays it through MediaPlayerHelper, registering this holder as the play listener.
 * Playback callbacks write into the wrapper, and updateAudioState redraws the row from it, so
 * setBaseObject must run before any audio update.
 */
package com.belrazo.binder.ui.flow.textmessage;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.pageview.comment.DecoratedComment;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.ViewUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.common.framework.R;
import com.belrazo.core.audio.MediaPlayerHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class TextMessageViewHolder extends BaseFlowDetailsViewHolder<BinderComment> implements
        MediaPlayerHelper.OnAudioPlayListener {
    private FlexibleRichTextView commentText;
    private LinearLayout audioLayout;
    private ImageView playButton;
    private ProgressBar sendingProgress;
    /**
     * Wrapper around the bound comment that carries audio state, progress and remaining duration;
     * updateAudioState reads everything from it.
     */
    private DecoratedComment decoratedComment;
    private OnMxButtonListener mxButtonListener;

    private ProgressBar audioProgress;
    private TextView timerCounter;

    /**
     * The comment this holder started playing, or null. It is compared with decoratedComment by
     * equals, so playback callbacks drive the row only while the row still shows that comment.
     */
    private DecoratedComment playingComment;

    private final View todoOptionLayout;
    private BrandingSwitch todoSwitch;
    private TextView todoTitle;

    /**
     * Zero means the text view keeps its own line limit.
     */
    private int maxLines;
    /**
     * Null leaves the text view's own ellipsize setting in place.
     */
    private TextUtils.TruncateAt ellipsize;
    /**
     * Assigned only in toggleAudio, so stop() does nothing until a play attempt has happened.
     */
    private MediaPlayerHelper mediaPlayer;
    private OnCheckedChangeListener checkedChangeListener;


    public interface OnMxButtonListener {
        void onMxButtonClick(View view);
    }

    public interface OnRootViewClickListener {
        void onRootViewClick(View rootView);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChange(CompoundButton todoSwitch, boolean selectState);
    }

    public TextMessageViewHolder(Context mContext, View rootView, OnItemClickListener mItemListener,
                                 TextMessageViewHolder.OnMxButtonListener mxButtonListener,
                                 TextMessageViewHolder.OnRootViewClickListener rootViewClickListener, final View.OnClickListener rootViewLongClickListener) {
        this(mContext, rootView, mItemListener, mxButtonListener, rootViewClickListener, rootViewLongClickListener, false);
    }

    public TextMessageViewHolder(Context context, final View rootView, OnItemClickListener mItemListener,
                                 TextMessageViewHolder.OnMxButtonListener mxButtonListener,
                                 final TextMessageViewHolder.OnRootViewClickListener rootViewClickListener,
                                 final View.OnClickListener rootViewLongClickListener, boolean isEditorMode) {
        super(context, rootView, mItemListener, isEditorMode, !isEditorMode);

        commentText = (FlexibleRichTextView) rootView.findViewById(R.id.tv_comment);
        commentText.setImgClickable(true);
        commentText.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
        commentText.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
        // Content width is the screen width minus 32dp. For example, on a 1080-pixel screen where
        // 32dp is 96px, it is 984px.
        commentText.setContentWidth((int) UIDevice.getScreenSize(mContext).width - UIDevice.dip2px(context, 32.0f));
        final FlexibleRichTextView.OnViewClickListener viewClickListener = new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onImgClick(ImageView view) {
                UIDevice.tapOnBBCodeImage(mContext, view);
            }

            @Override
            public void onAttClick(Attachment attachment) {

            }

            @Override
            public void onMxButtonClick(View view) {
                if (TextMessageViewHolder.this.mxButtonListener != null) {
                    TextMessageViewHolder.this.mxButtonListener.onMxButtonClick(view);
                }
            }

            @Override
            public void onQuoteButtonClick(View view, boolean isExpanded) {
            }

            @Override
            public void onRootViewClick(View view) {
                if (rootViewClickListener != null) {
                    rootViewClickListener.onRootViewClick(view);
                }
            }

            @Override
            public boolean onRootViewLongClick(View view) {
                // trigger root view long click event instead
                rootView.performLongClick();
                return true;
            }
        };
        commentText.setOnViewClickListener(viewClickListener);
        // Long presses on the text view itself are also sent to the row, so one long-click handler
        // serves the whole item.
        commentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rootView.performLongClick();
                return true;
            }
        });
        audioLayout = (LinearLayout) rootView.findViewById(R.id.layout_audio);
        playButton = (ImageView) rootView.findViewById(R.id.iv_play_btn);
        sendingProgress = (ProgressBar) rootView.findViewById(R.id.pb_sending);
        audioProgress = (ProgressBar) rootView.findViewById(R.id.pb_audio_progressing);
        timerCounter = (TextView) rootView.findViewById(R.id.tv_timer_counter);

        // setTodoOptionVisibility checks for null, so layouts without this container still work.
        todoOptionLayout = (RelativeLayout) rootView.findViewById(R.id.layout_todo_option);

        //=========ToDoCheckBox
        todoSwitch = (BrandingSwitch) rootView.findViewById(R.id.btn_todo_switch);
        setTodoOptionVisibility();

        todoTitle = (TextView) rootView.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitle != null) {
                // Sets the initial title colour from the switch's current checked state.
                todoTitle.setTextColor(todoSwitch.isChecked() ? ApplicationDelegate.getColor(R.color.flow_todo_title_enable) : ApplicationDelegate.getColor(R.color.flow_todo_title_disable));
            }
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Clears the inherited mNeedAlert flag on any touch. Returning false still
                    // lets the switch handle the touch and toggle.
                    mNeedAlert = false;
                    return false;
                }
            });

            // Forwards the new state first, then recolours the title. This also fires when
            // setChecked changes the state during binding.
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkedChangeListener != null) {
                        checkedChangeListener.onCheckedChange(buttonView, isChecked);
                    }

                    if (todoTitle != null) {
                        int color = ApplicationDelegate.getColor(R.color.flow_todo_title_disable);
                        if (isChecked) {
                            color = ApplicationDelegate.getColor(R.color.flow_todo_title_enable);
                        }
                        todoTitle.setTextColor(color);
                    }
                }
            });
        }
        //=========ToDoCheckBox

        this.mxButtonListener = mxButtonListener;
    }

    /**
     * Tapping the clip that is playing stops it. Any other tap stops whatever the shared player is
     * playing, then downloads this clip and plays it once the download completes.
     */
    private void toggleAudio(final View view, DecoratedComment decoratedComment) {
        if (decoratedComment == null) {
            return;
        }

        mediaPlayer = MediaPlayerHelper.getInstance(ApplicationDelegate.getContext());
        // This also requires the player to be actually playing, so a tap after a clip has finished
        // starts it again.
        if (isPlayingComment(decoratedComment)) {
            // already playing
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            setAudioFeedState(AudioFeedState.NORMAL);
            playingComment = null;
        } else {


            // Resets the shared player when something else is playing. resetPlayingComment clears
            // only this holder's own tracked comment.
            if (isMediaPlaying()) {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                }
                resetPlayingComment();
            }

            // Set before the download starts so that later position callbacks recognise this
            // comment as the one playing.
            playingComment = decoratedComment;
            decoratedComment.getComment().downloadMediaPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String s, long progress, long max) {
                    // Each download progress tick sets DOWNLOAD and redraws, which shows the
                    // sending spinner.
                    setAudioFeedState(AudioFeedState.DOWNLOAD);
                }

                @Override
                public void onComplete(String s, String localPath) {
                    if (mediaPlayer == null) {
                        return;
                    }
                    // The listener is registered right before playback, so position and completion
                    // callbacks come to this holder.
                    mediaPlayer.setOnAudioPlayListener(TextMessageViewHolder.this);
                    mediaPlayer.playAudio(localPath);
                }

                @Override
                public void onError(String s, int i, String s1) {
                    // A failed download returns the row to NORMAL and drops the tracking, so the
                    // next tap starts over.
                    setAudioFeedState(AudioFeedState.NORMAL);
                    playingComment = null;
                }
            });
        }
    }

    private boolean isMediaPlaying() {
        MediaPlayerHelper helper = MediaPlayerHelper.getInstance(ApplicationDelegate.getContext());
        return helper.isPlaying();
    }

    private boolean isPlayingComment(DecoratedComment decoratedComment) {
        return playingComment != null && playingComment.equals(decoratedComment) && MediaPlayerHelper.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private void setAudioFeedState(AudioFeedState state) {
        // Writes to the bound wrapper, not to playingComment, and then redraws the row.
        decoratedComment.setAudioState(state);
        updateAudioState();
    }

    private void resetPlayingComment() {
        if (playingComment != null) {
            setAudioFeedState(AudioFeedState.NORMAL);
            playingComment = null;
        }
    }

    @Override
    public void setBaseObject(BinderComment baseObject) {
        super.setBaseObject(baseObject);
        // Each rebind creates a fresh wrapper, so the row's audio state comes from the new
        // wrapper.
        decoratedComment = DecoratedComment.wrap(mBaseObject);
    }

    @Override
    public void onBindViewHolder(final int position) {
        // In editor mode, the first item is skipped
        if (mIsEditorMode && position == 0) {
            return;
        }

        if (mFlow != null && todoSwitch != null) {
            // Done before super binds. Changing the checked state here fires the switch listener
            // and so reaches checkedChangeListener.
            todoSwitch.setChecked(mFlow.hasTodoFlag());
        }

        super.onBindViewHolder(position);

        // Checked after super.onBindViewHolder, so the base class binds even when there is no
        // comment.
        if (this.mBaseObject == null) {
            return;
        }

        setCreatorAndTime(mBaseObject.getCommenter(), mBaseObject.getCreatedTime());

        if (this.mBaseObject.hasMedia()) {
            audioLayout.setVisibility(View.VISIBLE);
            commentText.setVisibility(View.GONE);
            updateAudioState();

            // Set again on every bind. The handler reads the decoratedComment field at click time,
            // so it always uses the current binding.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleAudio(view, decoratedComment);
                }
            });
        } else {
            audioLayout.setVisibility(View.GONE);
            commentText.setVisibility(View.VISIBLE);
            // Line limit and ellipsize are applied only to text rows and only when the caller set
            // them.
            if (maxLines != 0) {
                commentText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentText.setEllipsize(ellipsize);
            }
            String comment = BinderCommentUtil.getComment(this.mBaseObject);
            // An edited comment gets a marker string appended before it is handed to the rich text
            // view.
            if (mBaseObject.isModified()) {
                comment = comment + "~!@#_EDIT_TAG_~!@#";
            }
            commentText.setText(comment);
        }
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    /**
     * Redraws button icon, timer, progress bar and spinner from the wrapper's audio state. A
     * missing state counts as NORMAL.
     */
    public void updateAudioState() {
        // With no wrapper the duration stays 0, which formats as "0:00".
        long duration = 0l;
        if (decoratedComment != null) {
            duration = decoratedComment.getMediaDuration();
        }

        if (sendingProgress != null) {
            sendingProgress.setVisibility(View.GONE);
        }
        AudioFeedState audioState = decoratedComment.getAudioState();
        if (audioState == null) {
            audioState = AudioFeedState.NORMAL;
        }
        if (audioState == AudioFeedState.NORMAL) {
            playButton.setImageResource(R.drawable.ic_play_w);
            // formatUTC treats the value as milliseconds. For example, 75000 becomes "1:15".
            String readableDuration = DateFormatUtils.formatUTC(duration, "m:ss");
            timerCounter.setText(readableDuration);
            // Only the NORMAL state resizes the bar, with its width derived from the clip
            // duration.
            ViewGroup.LayoutParams params = audioProgress.getLayoutParams();
            params.width = ViewUtil.getPbAudioProgressWidth(duration);
            audioProgress.setLayoutParams(params);
            audioProgress.setProgress(0);
        } else if (audioState == AudioFeedState.DOWNLOAD) {
            playButton.setImageResource(R.drawable.ic_play_w);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            String readableDuration = DateFormatUtils.formatUTC(duration, "m:ss");
            timerCounter.setText(readableDuration);
            audioProgress.setProgress(0);
        } else if (audioState == AudioFeedState.PLAYING) {
            playButton.setImageResource(R.drawable.ic_stop_w);
            audioProgress.setProgress(decoratedComment.getProgress());
            // Here getDuration is the remaining time stored by onPlayPositionChanged, so the timer
            // counts down.
            String readableDuration = DateFormatUtils.formatUTC((long) decoratedComment.getDuration(), "m:ss");
            timerCounter.setText(readableDuration);
        } else {
            // Any other state clears the icon, shows "0" and hides the spinner.
            playButton.setImageResource(0);
            timerCounter.setText("0");
            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setTruncateAt(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    @Override
    protected boolean canEdit() {
        // Editing needs write permission, a loaded flow, and a flow that is not completed.
        return mCanWrite && mFlow != null && !mFlow.isCompleted();
    }

    @Override
    public void updateViewsAfterRoleChange(boolean isFeedPublic) {
        super.updateViewsAfterRoleChange(isFeedPublic);
        // Write permission may change with the role, so the to-do row's visibility is worked out
        // again.
        setTodoOptionVisibility();
    }

    public void setTodoOptionVisibility() {
        if (todoOptionLayout != null) {
            // Shown only when the user can write and the enable_todo_option flag is on.
            boolean visible = mCanWrite && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option);
            todoOptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlayCompleted() {
        // When a clip ends, the row returns to its idle look and the tracking is cleared, so the
        // next tap plays from the start.
        setAudioFeedState(AudioFeedState.NORMAL);
        playingComment = null;
    }

    @Override
    public void onPlayPositionChanged(float total, float current) {
        // The state is set to PLAYING only while the bound comment is the one being tracked.
        if (playingComment != null && playingComment.equals(decoratedComment)) {
            setAudioFeedState(AudioFeedState.PLAYING);
            // Example: with total 60000 and current 30000, progress is 50 and the remaining 30000
            // shows as "0:30".
            float remainingTime = total - current;
            if (remainingTime < 400) { // for 100% progress, it has gap to playing state
                // Near the end, progress is snapped to 100 and the remaining duration to 0, so the
                // bar shows full before completion arrives.
                playingComment.setProgress((int) (total * 100 / total));
                playingComment.setDuration(total - total);
            } else {
                playingComment.setProgress((int) (current * 100 / total));
                playingComment.setDuration(remainingTime);
            }
            updateAudioState();
        }
    }

    @Override
    public void showNormal() {
        setAudioFeedState(AudioFeedState.NORMAL);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Stops playback and resets the audio state.
     */
    public void stop() {
        // Acts only when the player this holder obtained is playing. Otherwise nothing changes.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            setAudioFeedState(AudioFeedState.NORMAL);
            playingComment = null;
        }
    }
}
