/*
 * Renders a list of page comments as rows of two kinds. Text rows show a name and can switch in
 * place to an edit field. Audio rows show a play button, a duration and a progress bar.
 * getItemViewType picks the kind from hasLocalContent, newView2 inflates the matching layout and
 * stores a ViewHolder as the view's tag, and bindView2 fills that holder. Editing has a set order:
 * setEditingComment marks one comment and redraws, bindView2 keeps that row's edit field, and
 * commitEdit reads the field, reports the text through CommentListener and clears editing.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.chat.ChatFeedAdapter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoader;

import java.net.URI;
import java.text.DecimalFormat;

public class PageCommentAdapter extends BaseObjectAdapter<PageComment> implements
        View.OnClickListener {
    /**
     * Text rows fill owner, content, avatar and editText; audio rows fill owner, avatar and the
     * four playback fields, so the fields of the other kind stay null.
     */
    private static class ViewHolder {
        public TextView owner;
        public TextView content;
        public ImageView avatar;
        public EditText editText;

        public ImageView playButton;
        public TextView duration;
        public ProgressBar playProgress;
        public ProgressBar loadingProgress;

    }

    public interface CommentListener {
        void onCommentModified(PageComment audio, String newText);

        void onPlayClicked(View view, PageComment audio);

        void onPlaybackUpdated(ProgressBar progressBar, TextView duration, boolean complete);
    }

    /**
     * Shows milliseconds as seconds with one decimal, for example 2500 / 1000 = 2.5f gives "2.5s"
     * and 500 gives "0.5s" because of the "#0" pattern.
     */
    public static final DecimalFormat DURATION_FORMAT = new DecimalFormat("#0.0s");

    /**
     * Stays null until setListener; each callback below is skipped while it is null.
     */
    private CommentListener listener = null;
    /**
     * Matched by reference in bindView2, so only that exact object's row enters edit mode.
     */
    private PageComment editingComment;
    /**
     * The EditText of the row currently being edited, kept so commitEdit can read it outside
     * bindView2.
     */
    private EditText editText;

    public PageCommentAdapter(Context context) {
        super(context);
    }

    /**
     * The owner line and avatar are bound for both row kinds; the rest depends on the same view
     * type that newView2 used, so the holder fields read here are the ones it filled.
     */
    @Override
    protected void bindView2(View view, Context context, int position) {
        PageComment item = super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        String displayName = item.getAuthorName();
        String time = AndroidUtils.formatRelativeTime(context, item.getTimestamp());
        // Joins author and relative time with a middle dot, for example "Ann · 5 min ago".
        holder.owner.setText(String.format("%s \u00b7 %s", displayName, time));
        final URI avatarUri = item.getUri();
        if (avatarUri != null) {
            ImageLoader.loadUserAvatar(holder.avatar, avatarUri.getPath());
        } else {
            holder.avatar.setImageResource(R.drawable.user_default_avatar);
        }

        switch (this.getItemViewType(position)) {
            case 0: {
                String filename = item.getFileName();
                holder.content.setText(filename);
                holder.editText.setText(filename);
                // Rows reuse views, so each bind must set both visibilities; the else branch
                // undoes an edit state left from an earlier binding.
                if (editingComment != null && editingComment == item) {
                    holder.content.setVisibility(View.GONE);
                    holder.editText.setVisibility(View.VISIBLE);
                    // Kept in the field because commitEdit runs from listeners and from outside
                    // callers, where no holder is at hand.
                    editText = holder.editText;
                    if (editText != null) {
                        // A hardware Enter key and the keyboard's Done action both commit, and
                        // returning true consumes the event.
                        editText.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int keycode, KeyEvent event) {
                                if (keycode == KeyEvent.KEYCODE_ENTER) {
                                    commitEdit();
                                    return true;
                                }
                                return false;
                            }
                        });
                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // IME actions can arrive with a null event, so the key code is
                                // read only when an event exists.
                                if (actionId == EditorInfo.IME_ACTION_DONE ||
                                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                    commitEdit();
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    // Focus goes to the field and the cursor goes after the last character, for
                    // example position 9 for "notes.pdf".
                    holder.editText.requestFocus();
                    if (!TextUtils.isEmpty(filename)) {
                        holder.editText.setSelection(filename.length());
                    }
                } else {
                    holder.content.setVisibility(View.VISIBLE);
                    holder.editText.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                if (item.hasLocalContent()) {
                    // The play button carries its comment so onClick can pass it to onPlayClicked.
                    holder.playButton.setTag(item);
                    bindAudioControls(holder, item, this.getContext());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int type) {
        View view = null;
        ViewHolder holder = new ViewHolder();
        // The type is recomputed from the position rather than taken from the type argument.
        switch (this.getItemViewType(position)) {
            case 0: {
                view = LayoutInflater.from(context).inflate(R.layout.row_normal_page_comment, null);

                holder.owner = (TextView) view.findViewById(R.id.tv_owner);
                holder.content = (TextView) view.findViewById(R.id.tv_content);
                holder.avatar = (ImageView) view.findViewById(R.id.iv_user_avator);
                holder.editText = (EditText) view.findViewById(R.id.et_content);
                break;
            }
            case 1: {
                view = LayoutInflater.from(context).inflate(R.layout.row_audio_page_comment, null);

                holder.owner = (TextView) view.findViewById(R.id.tv_owner);
                holder.avatar = (ImageView) view.findViewById(R.id.iv_user_avator);
                holder.playButton = (ImageView) view.findViewById(R.id.iv_play);
                // One adapter instance listens to every audio row's play button.
                holder.playButton.setOnClickListener(this);
                holder.duration = (TextView) view.findViewById(R.id.tv_duration);
                holder.playProgress = (ProgressBar) view.findViewById(R.id.play_progress);
                holder.loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
                break;
            }
            default:
                break;
        }

        // bindView2 reads the holder back from this tag instead of looking up views again.
        view.setTag(holder);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        PageComment item = super.getItem(position);
        // A comment with local content is an audio row (type 1), and anything else, including a
        // null item, is a text row (type 0).
        if (item != null && item.hasLocalContent()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two types returned by getItemViewType so the list recycles views per
        // kind.
        return 2;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_play && listener != null) {
            listener.onPlayClicked(v, (PageComment) v.getTag());
        }
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null also drops the stored edit field, so a later commitEdit does nothing. The
     * redraw makes every row re-check whether it is the one being edited.
     */
    public void setEditingComment(PageComment comment) {
        if (comment == null) {
            editText = null;
        }
        this.editingComment = comment;
        super.notifyDataSetChanged();
    }

    /**
     * Reports only non-empty text from a visible edit field and hides the keyboard first. The
     * listener gets the comment before editing is cleared, and editing ends on every call, even
     * when nothing was reported.
     */
    public void commitEdit() {
        if (editText != null && editText.getVisibility() == View.VISIBLE) {
            AndroidUtils.hideKeyboard(editText.getContext(), editText);
            String input = editText.getText().toString();
            if (!TextUtils.isEmpty(input) && listener != null) {
                listener.onCommentModified(editingComment, input);
            }
        }
        setEditingComment((PageComment) null);
    }


    /**
     * The playback state is read from the comment's tag, and null counts as NORMAL. getSize is
     * shown as milliseconds, for example 3200 gives "3.2s".
     */
    private void bindAudioControls(ViewHolder holder, PageComment audio, Context context) {
        if (audio == null) {
            return;
        }

        if (audio.isHidden()) {
        }

        long duration = audio.getSize();
        Object tag = audio.getTag();
        ChatFeedAdapter.AudioState state;
        if (tag == null) {
            state = ChatFeedAdapter.AudioState.NORMAL;
        } else {
            state = (ChatFeedAdapter.AudioState) tag;
        }
        // NORMAL and DOWNLOAD show the same thing: the play icon, the full duration and empty
        // progress.
        if (state == ChatFeedAdapter.AudioState.NORMAL) {
            holder.playButton.setImageResource(R.drawable.pageview_comment_audio_play);
            String textDuration = DURATION_FORMAT.format((float) duration / 1000);
            holder.duration.setText(textDuration);
            holder.playProgress.setProgress(0);
            // The progress bar carries its comment too, so code that updates playback can tell
            // which row it belongs to.
            holder.playProgress.setTag(audio);
        } else if (state == ChatFeedAdapter.AudioState.DOWNLOAD) {
            holder.playButton.setImageResource(R.drawable.pageview_comment_audio_play);

            String textDuration = DURATION_FORMAT.format((float) duration / 1000);
            holder.duration.setText(textDuration);
            holder.playProgress.setProgress(0);
            holder.playProgress.setTag(audio);
        } else if (state == ChatFeedAdapter.AudioState.PLAYING) {
            // While playing, the listener drives the progress bar and duration text; false passes
            // the complete flag as not done.
            holder.playButton.setImageResource(R.drawable.pageview_comment_audio_stop);
            holder.playProgress.setTag(audio);

            if (listener != null) {
                listener.onPlaybackUpdated(holder.playProgress, holder.duration, false);
            }
        } else if (state == ChatFeedAdapter.AudioState.RECORDING) {
        } else {
            // Any other state clears the icon and shows "0" with empty progress, and RECORDING
            // leaves the row as it was.
            holder.playButton.setImageResource(0);
            holder.duration.setText("0");
            holder.playProgress.setProgress(0);
        }
    }
}
