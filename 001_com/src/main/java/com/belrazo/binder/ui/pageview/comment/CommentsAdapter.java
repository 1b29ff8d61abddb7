/*
 * Renders a page's comment list in three row kinds (text comments, audio comments and activity
 * entries) and lets one text comment at a time be edited in place. getItemViewType picks the kind
 * for each item, newView inflates the matching layout and caches its views in a holder, and
 * bindView fills them on every bind, including recycled rows. The comment being edited is held in
 * editingComment. setEditingComment rebinds the list so that row swaps its text view for an edit
 * field, and editDone reports the new text through OnCommentItemListener before leaving edit mode.
 * Taps on an audio row's play button reach the same listener with that row's item.
 */
package com.belrazo.binder.ui.pageview.comment;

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
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;

import java.text.DecimalFormat;

import org.apache.commons.lang3.time.DateFormatUtils;

public class CommentsAdapter extends EnhancedArrayAdapter<DecoratedComment> implements View.OnClickListener {
    /**
     * Caches the views of one row. newView looks up only the fields for that row's kind, so the
     * rest stay null, and bindView may touch only the fields that match the row kind or are
     * null-checked.
     */
    private static class CommentViewHolder {
        public ImageView avatar;
        public TextView owner;
        public ProgressBar loadingProgress;
        public ImageView play;
        public EmojiconTextView content;
        public EmojiconAutoMentionedTextView editContent;
        public TextView duration;
        public ProgressBar playProgress;
        public TextView activities;
    }

    /**
     * Callbacks to the screen hosting the list, set through setOnCommentItemListener. The listener
     * may be absent, so each call to it in this adapter is guarded by a null check.
     */
    public interface OnCommentItemListener {
        void onPageCommentPlay(View v, DecoratedComment item);

        void onPageCommentUpdate(DecoratedComment comment, String newText);

        void onPageCommentShare(View view);
    }


    /**
     * Formats seconds with one decimal and a trailing s, so 7 becomes 7.0s.
     */
    public static final DecimalFormat MEDIA_LEN_FORMAT = new DecimalFormat("#0.0s");
    /**
     * Pads to two integer digits with one decimal, so 5 becomes 05.0.
     */
    public static final DecimalFormat PLAYING_DURATION_FORMAT = new DecimalFormat("00.0");
    /**
     * Minute-of-hour and two-digit seconds pattern for DateFormatUtils.formatUTC, so 75000 ms
     * becomes 1:15.
     */
    public static final String M_SS = "m:ss";

    /**
     * Suggestion source attached to the edit field; bindView passes it the typed mention text as a
     * filter constraint.
     */
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    private OnCommentItemListener itemListener = null;
    /**
     * The comment currently being edited in place, matched by identity in bindView; null when no
     * row is in edit mode.
     */
    private DecoratedComment editingComment;
    /**
     * Edit field of the row bound for editingComment, read by editDone to get the new text;
     * cleared when edit mode ends.
     */
    private EditText editText;

    public CommentsAdapter(Context context) {
        super(context);
    }

    public void setMentionedPeopleAdapter(MentionedPeopleAdapter mentionedList) {
        this.mentionedPeopleAdapter = mentionedList;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        DecoratedComment item = super.getItem(position);
        // Holder stored by newView for a row of the same kind.
        CommentViewHolder holder = (CommentViewHolder) view.getTag();

        // Activity rows have no owner or avatar views, so these are null-checked. The owner line
        // reads as the commenter name, a dash, and the relative update time.
        if (holder.owner != null) {
            holder.owner.setText(String.format("%s - %s", item.getCommenterName(),
                    AndroidUtils.formatRelativeTimeStampString(context, item.getUpdatedTime())));
        }

        if (holder.avatar != null) {
            String avatarUrl = null;
            BinderMember commenter = item.getCommenter();
            if (commenter != null) {
                avatarUrl = commenter.getPicture();
            }
            // Without a commenter or picture the default avatar is set explicitly, so a recycled
            // row does not keep another person's image.
            if (avatarUrl != null) {
                MXImageLoader.loadAvatar(holder.avatar, avatarUrl);
            } else {
                holder.avatar.setImageResource(R.drawable.user_default_avatar);
            }
        }

        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: { //normal page comment
                String content = item.getText();
                holder.content.setText(content);

                holder.editContent.setAdapter(mentionedPeopleAdapter);
                // Identity comparison: only the very object passed to setEditingComment shows the
                // edit field, not an equal copy.
                if (editingComment != null && editingComment == item) {
                    holder.content.setVisibility(View.GONE);
                    holder.editContent.setVisibility(View.VISIBLE);
                    // Typed mention text is forwarded as the suggestion adapter's filter
                    // constraint.
                    holder.editContent.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                        @Override
                        public void onPerformFiltering(CharSequence constraint) {
                            if (CommentsAdapter.this.mentionedPeopleAdapter != null) {
                                CommentsAdapter.this.mentionedPeopleAdapter.setConstraint(constraint.toString());
                            }
                        }
                    });
                    holder.editContent.setText(content);
                    // Remembered so editDone can read this field's text and hide the keyboard from
                    // it.
                    editText = holder.editContent;
                    if (editText != null) {
                        // Either Enter on a hardware key or the Done action from the soft keyboard
                        // finishes the edit through editDone.
                        editText.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    editDone();
                                    return true;
                                }
                                return false;
                            }
                        });

                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if ((actionId == EditorInfo.IME_ACTION_DONE)
                                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                    editDone();
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    // Focus plus a cursor at the end lets typing continue after the existing text;
                    // setSelection is skipped when the text is empty.
                    holder.editContent.requestFocus();
                    if (!TextUtils.isEmpty(content)) {
                        holder.editContent.setSelection(content.length());
                    }
                } else {
                    // Rows are recycled, so every non-editing bind resets the read-only state and
                    // removes the mention listener.
                    holder.content.setVisibility(View.VISIBLE);
                    holder.editContent.setVisibility(View.GONE);
                    holder.editContent.setOnAutoMentionedListener(null);
                }
            }

            break;

            case 1: { //audio page comment
                // The play button carries the item as its tag so onClick can hand it to the
                // listener.
                if (item.hasMedia()) {
                    holder.play.setTag(item);
                    updateAudioViews(holder, item, super.getContext());
                }
            }

            break;

            case 2: { // activities for comments
                // Activity rows describe a feed event. msg stays empty for feed types not handled
                // below, and when there is no feed the text view is left untouched.
                DecoratedFeed decortedFeed = item.getFeed();
                String msg = "";
                if (decortedFeed != null) {
                    BinderFeed feed = decortedFeed.getOriginalFeed();
                    String actorName = BinderFeedUtil.getActorName(feed);
                    int feedType = feed.getType();
                    BinderFile file = feed.getFile();
                    BinderPage page = null;
                    if (file != null) {
                        page = file.getFirstPage();
                    }

                    switch (feedType) {
                        case Constants.BinderFeedType.FEED_PAGES_CREATE:
                        case Constants.BinderFeedType.FEED_PAGES_CREATE_WITH_ANNOTATION:
                            // Without a first page the event falls back to the generic file
                            // message.
                            if (page != null) {
                                int type = page.getType();
                                if (type == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD) { //whiteboard
                                    msg = ApplicationDelegate.getString(R.string.Msg_add_whiteboard, actorName);
                                } else if (type == Constants.BinderPageType.PAGE_TYPE_WEB) { //note or file
                                    if (feed.getResource() != null) { //file or email
                                        String docName = page.getOriginalDocumentName();
                                        // A web page with a resource is treated as an email, and
                                        // gets no message here, when its original document name
                                        // ends in .eml. Other resources count as files, and web
                                        // pages without a resource count as notes.
                                        if (docName != null && docName.endsWith(".eml")) {
                                            msg = ""; //email
                                        } else {
                                            msg = ApplicationDelegate.getString(R.string.Msg_add_file, actorName, feed.getFileName());
                                        }
                                    } else { //note
                                        msg = ApplicationDelegate.getString(R.string.Msg_add_note, actorName);
                                    }
                                } else if (type == Constants.BinderPageType.PAGE_TYPE_GEO) { //location
                                    msg = ApplicationDelegate.getString(R.string.Msg_add_location, actorName);
                                } else { //other file type would treat as file
                                    msg = ApplicationDelegate.getString(R.string.Msg_add_file, actorName, feed.getFileName());
                                }
                            } else { //other file type would treat as file
                                msg = ApplicationDelegate.getString(R.string.Msg_add_file, actorName, feed.getFileName());
                            }

                            break;

                        case Constants.BinderFeedType.FEED_PAGES_ANNOTATION:
                            msg = ApplicationDelegate.getString(R.string.Msg_add_annotation, actorName);

                            break;

                        // Edits produce a message only for web pages (notes); other page types
                        // leave msg empty.
                        case Constants.BinderFeedType.FEED_PAGES_UPDATE:
                            if (page != null) {
                                int type = page.getType();
                                if (type == Constants.BinderPageType.PAGE_TYPE_WEB) { //only for notes
                                    msg = ApplicationDelegate.getString(R.string.Msg_edit_note, actorName);
                                }
                            }

                            break;

                        case Constants.BinderFeedType.FEED_EMAIL_RECEIVE:
                            msg = ApplicationDelegate.getString(R.string.Msg_add_email, actorName);

                            break;

                        case Constants.BinderFeedType.FEED_PAGES_RENAME:
                            if (page != null) {
                                int type = page.getType();
                                if (type == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD) { //whiteboard
                                    msg = ApplicationDelegate.getString(R.string.Msg_rename_whiteboard, actorName, feed.getFileName());
                                } else if (type == Constants.BinderPageType.PAGE_TYPE_WEB) { //note or file or email
                                    // Here the file's original resource, not the feed's resource,
                                    // decides between file or email on one side and note on the
                                    // other.
                                    if (file != null && file.getOriginalResource() != null) { //file or email
                                        String docName = page.getOriginalDocumentName();
                                        if (docName != null && docName.endsWith(".eml")) {
                                            msg = ApplicationDelegate.getString(R.string.Msg_rename_email, actorName, feed.getFileName());
                                        } else {
                                            msg = ApplicationDelegate.getString(R.string.Msg_rename_file, actorName, feed.getFileName());
                                        }
                                    } else { //note
                                        msg = ApplicationDelegate.getString(R.string.Msg_rename_note, actorName, feed.getFileName());
                                    }
                                } else if (type == Constants.BinderPageType.PAGE_TYPE_GEO) { //location
                                    msg = ApplicationDelegate.getString(R.string.Msg_rename_location, actorName, feed.getFileName());
                                } else { //other file type would treat as file
                                    msg = ApplicationDelegate.getString(R.string.Msg_rename_file, actorName, feed.getFileName());
                                }
                            } else { //other file type would treat as file
                                msg = ApplicationDelegate.getString(R.string.Msg_rename_file, actorName, feed.getFileName());
                            }

                            break;
                    }

                    // The event text and its relative time go on two lines; with an empty msg the
                    // first line is blank.
                    holder.activities.setText(String.format("%s\n%s", msg, AndroidUtils.formatRelativeTimeStampString(context, feed.getUpdatedTime())));
                }
            }

            break;
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
        View row = null;

        CommentViewHolder holder = new CommentViewHolder();

        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: //normal page comment
                row = LayoutInflater.from(context).inflate(
                        R.layout.row_normal_page_comment, null);

                holder.owner = (TextView) row.findViewById(R.id.tv_owner);
                holder.content = (EmojiconTextView) row.findViewById(R.id.tv_content);
                holder.avatar = (ImageView) row.findViewById(R.id.iv_user_avator);

                holder.editContent = (EmojiconAutoMentionedTextView) row.findViewById(R.id.et_content);

                break;

            case 1: //audio page comment
                row = LayoutInflater.from(context).inflate(
                        R.layout.row_audio_page_comment, null);

                holder.owner = (TextView) row.findViewById(R.id.tv_owner);
                holder.avatar = (ImageView) row.findViewById(R.id.iv_user_avator);
                holder.play = (ImageView) row.findViewById(R.id.iv_play);
                // The adapter itself handles play taps; see onClick.
                holder.play.setOnClickListener(this);
                holder.duration = (TextView) row.findViewById(R.id.tv_duration);
                holder.playProgress = (ProgressBar) row.findViewById(R.id.play_progress);
                holder.loadingProgress = (ProgressBar) row.findViewById(R.id.loading_progress);

                break;

            case 2: //activities for comments
                row = LayoutInflater.from(context).inflate(
                        R.layout.row_activities_page_comment, null);

                holder.activities = (TextView) row.findViewById(R.id.tv_activities);

                break;
        }

        row.setTag(holder);
        return row;
    }

    @Override
    public int getItemViewType(int position) {
        DecoratedComment item = super.getItem(position);
        if (item != null) {
            DecoratedFeed feed = item.getFeed();
            if (feed != null && item.getComment() == null) { //activities for comments
                return 2;
            } else if (item.hasMedia()) { //audio page comment
                return 1;
            } else { //normal page comment
                return 0;
            }
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three kinds returned by getItemViewType: 0, 1 and 2.
        return 3;
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // Only the play button is handled; its tag holds the item set in bindView.
        int id = v.getId();
        switch (id) {
            case R.id.iv_play:
                if (itemListener != null) {
                    itemListener.onPageCommentPlay(v, (DecoratedComment) v.getTag());
                }
                break;
            default:
                break;
        }
    }

    public void setOnCommentItemListener(OnCommentItemListener listener) {
        itemListener = listener;
    }

    /**
     * Passing null leaves edit mode. Either way the whole list rebinds, so the chosen row shows
     * the edit field and the others show the text view.
     */
    public void setEditingComment(DecoratedComment comment) {
        if (comment == null) {
            editText = null;
            editingComment = null;
        }

        editingComment = comment;
        super.notifyDataSetChanged();
    }

    /**
     * Reads the text only while the edit field is visible, hides the keyboard, and reports
     * non-empty text together with the comment still held; empty text is dropped. Edit mode ends
     * in every case, and the report happens before setEditingComment(null) clears editingComment.
     */
    public void editDone() {
        if (editText != null && editText.getVisibility() == View.VISIBLE) {
            AndroidUtils.hideSoftKeyboard(editText.getContext(), editText);
            String newText = editText.getText().toString();
            if (!TextUtils.isEmpty(newText) && itemListener != null) {
                itemListener.onPageCommentUpdate(editingComment, newText);
            }
        }

        setEditingComment(null);
    }


    /**
     * Sets the icon, time label and bars from the item's audio state, counting a null state as
     * NORMAL. The loading spinner is hidden first and shown again only while downloading, so
     * recycled rows do not keep it.
     */
    private void updateAudioViews(CommentViewHolder holder, DecoratedComment item, Context context) {
        if (item == null) {
            return;
        }

        long mediaLength = item.getMediaDuration();

        AudioFeedState state = item.getAudioState();
        if (state == null) {
            state = AudioFeedState.NORMAL;
        }

        holder.loadingProgress.setVisibility(View.GONE);
        if (state == AudioFeedState.NORMAL) {
            holder.play.setImageResource(R.drawable.chat_play);
            // formatUTC reads the length in milliseconds as a UTC time. Because m is minute of
            // hour, lengths of an hour or more wrap, so 3,700,000 ms shows as 1:40.
            String formated = DateFormatUtils.formatUTC(mediaLength, M_SS);
            holder.duration.setText(formated);
            // The bar width grows with the length (see getAudioWidth), and the progress resets to
            // empty.
            ViewGroup.LayoutParams playProgressParams = holder.playProgress.getLayoutParams();
            playProgressParams.width = getAudioWidth(mediaLength);
            holder.playProgress.setLayoutParams(playProgressParams);
            holder.playProgress.setProgress(0);
        } else if (state == AudioFeedState.DOWNLOAD) {
            holder.play.setImageResource(R.drawable.chat_play);
            String formated = DateFormatUtils.formatUTC(mediaLength, M_SS);
            holder.duration.setText(formated);
            holder.playProgress.setProgress(0);
            holder.loadingProgress.setVisibility(View.VISIBLE);
        } else if (state == AudioFeedState.PLAYING) {
            holder.play.setImageResource(R.drawable.chat_stop);
            holder.playProgress.setProgress(item.getProgress());
            // During playback the label shows the item's duration value instead of the media
            // length, and the bar shows its progress.
            String formated = DateFormatUtils.formatUTC((long) item.getDuration(), M_SS);
            holder.duration.setText(formated);
        } else if (state == AudioFeedState.RECORDING) {
            // views are left unchanged while recording
        } else {
            // Any other state clears the icon and shows a plain 0.
            holder.play.setImageResource(0);
            holder.duration.setText("0");
            holder.playProgress.setProgress(0);
        }
    }

    /**
     * Maps a length in milliseconds to a bar width in pixels. Up to 10 whole seconds get 30dp, and
     * each further second adds the pixel width of 120dp divided by 50 with integer division. With
     * 2 px per dp, 25000 ms gives 25 s, so 60 + 240 / 50 * 15 = 60 + 60 = 120 px.
     */
    private int getAudioWidth(long mediaLength) {
        int width = 0;
        // The cast applies before the division, so the length is first truncated to int and
        // fractions of a second are dropped: 10999 ms counts as 10 s.
        int second = (int) mediaLength / 1000;

        if (second <= 10) { // up to 10s is 30dp
            width = UIDevice.dip2px(getContext(), 30);
        } else {
            // each second beyond 10s adds 1/50 of 120dp
            width = UIDevice.dip2px(getContext(), 30) + UIDevice.dip2px(getContext(), 120) / 50 * (second - 10);
        }

        return width;
    }
}
