/*
 * A fragment that lists a page's comments, lets the user post, copy, modify or delete them, and
 * plays audio comments. onCommentsLoaded fills the PageCommentAdapter from a BinderStore2, and
 * onCommentsChanged only redraws it. Every change the user makes goes out through the
 * CommentActions listener rather than being applied here. Playback shares state across several
 * members: one lazily created MediaPlayer, playingComment for the row being heard, and
 * progressHandler, which polls the player every 200 ms to move the row's progress bar. Each
 * comment's audio state is stored as its tag, and the adapter is told to redraw after each change.
 */
package com.belrazo.binder.pageview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.browser2.DialogQueueFragment;
import com.belrazo.binder.chat.ChatFeedAdapter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class CommentsFragment extends DialogQueueFragment implements
        View.OnClickListener,
        AdapterView.OnItemLongClickListener,
        PageCommentAdapter.CommentListener {
    private final static String tag = CommentsFragment.class.getSimpleName();

    /**
     * The host implements this to carry out comment changes. The fragment only calls these methods
     * and never edits the store itself.
     */
    public interface CommentActions {
        public void modifyComment(PageComment p, String s);

        public void postComment(String body);

        public void onCommentsClosed();

        public void deleteComment(PageComment p);

        boolean canEditComments();
    }

    /**
     * Must be set before onViewCreated, because the input area's visibility is decided once from
     * canEditComments at that point.
     */
    private CommentActions listener;

    private PageCommentAdapter adapter;

    private EditText commentInput;

    private BoardBase commentSource;

    public void setCommentSource(BoardBase source) {
        commentSource = source;
    }

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here rather than in onCreateView, so store callbacks that arrive
        // before the view exists still have a list to fill.
        adapter = new PageCommentAdapter(getActivity());
        adapter.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending messages stops the 200 ms progress loop. Releasing the player frees its
        // native resources, and nulling it makes onPlayClicked build a fresh one if playback
        // happens again.
        progressHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setListener(CommentActions listener) {
        this.listener = listener;
    }

    // UI

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_comments, container, false);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setAdapter(adapter);

        // The input area is hidden when no listener is set or when the listener reports that
        // comments cannot be edited.
        view.findViewById(R.id.input_container).setVisibility(
                (listener != null && listener.canEditComments()) ? View.VISIBLE : View.GONE);

        final ImageView sendButton = (ImageView) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        commentInput = (EditText) view.findViewById(R.id.et_comments);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is shown only while the box holds text, so an empty comment
                // cannot be sent from the button.
                boolean editing = (!TextUtils.isEmpty(s));
                if (sendButton != null) {
                    sendButton.setVisibility(editing ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View dismissBtn = view.findViewById(R.id.iv_close_comments);
        dismissBtn.setOnClickListener(this);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll that is not idle leaves editing mode, so the inline editor does not
                // stay tied to a row that scrolls away.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (adapter != null) {
                        adapter.setEditingComment(null);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        getListView().setOnItemLongClickListener(this);
    }

    public void onPublicViewUrlSuccess(String tag, String url, PageComment p) {
        Logger.debug(CommentsFragment.tag, "onMediaCommentPublicViewUrlRequestSuccess()");
    }

    public void onPublicViewUrlFailed(int errorCode, String errorMsg, PageComment p) {
        Logger.debug(tag, "onMediaCommentPublicViewUrlRequestFailed()");
    }


    /**
     * A long press opens the menu with Copy included and consumes the event so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showCommentMenu(position, true);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        showCommentMenu(position, false);
    }

    private void showCommentMenu(final int position, boolean isCopyVisible) {
        if (adapter == null) {
            return;
        }
        final PageComment comment = adapter.getItem(position);
        if (comment == null || comment.hasLocalContent()) {
            return;
        }

        // Any inline edit in progress is closed before the menu opens.
        adapter.setEditingComment(null);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        SparseIntArray actions = new SparseIntArray();
        if (isCopyVisible) {
            actions.put(0, R.string.Copy);
        }
        if (comment.isCreatedByMe()) {
            actions.put(1, R.string.Delete);
        }
        if (comment.isOwnedByMe()) {
            actions.put(2, R.string.Modify);
        }
        if (actions.size() > 0) {
            final ArrayAdapter<String> arrayAdapter = AndroidUtils.createResourceAdapter(getActivity(),
                    actions);
            dlgBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen row's item id is compared with the keys put into actions above.
                    int action = (int) arrayAdapter.getItemId(which);
                    if (action == 1) {
                        confirmDelete(comment);
                    } else if (action == 2) {
                        if (adapter != null) {
                            adapter.setEditingComment(comment);
                            // Modify switches the adapter into inline editing for this comment and
                            // scrolls to it; the new text comes back through onCommentModified.
                            getListView().smoothScrollToPosition(position);
                        }
                    } else if (action == 0) {
                        // Copy puts the comment's file name on the clipboard; when it has no file
                        // name, nothing is copied and no toast is shown.
                        if (!TextUtils.isEmpty(comment.getFileName())) {
                            ClipboardUtils.copyText(ApplicationDelegate.getContext(), comment.getFileName());
                            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
                        }
                    }
                }
            });
            dlgBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlgBuilder.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_comments:
                dismissComments();
                break;
            case R.id.btn_send:
                sendComment(v);
                break;
        }
    }

    private void sendComment(View view) {
        // The keyboard is hidden even when there is nothing to send.
        AndroidUtils.hideKeyboard(view.getContext(), view);
        Editable editable = commentInput.getText();
        // Blank input is ignored. Otherwise the box is cleared and the text is passed to
        // postComment; nothing is posted when no listener is set.
        if (!TextUtils.isEmpty(editable.toString())) {
            commentInput.setText("");
            if (listener != null) {
                listener.postComment(editable.toString());
            }
        }
    }

    private void dismissComments() {
        if (listener != null) {
            listener.onCommentsClosed();
        }
    }


    //*****************MEDIA COMMENT**************************

    private MediaPlayer mediaPlayer;

    private ProgressBar progressBar;

    private TextView durationText;

    private PageComment playingComment;

    /**
     * Each message with what 1 redraws the progress and posts the next one 200 ms later. The loop
     * stops by itself once the player is not playing or the bar's tagged comment is no longer
     * playingComment.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (isPlaying()
                            && (PageComment) CommentsFragment.this.progressBar.getTag() == playingComment) {
                        // Within the last 400 ms the bar is set to full and the remaining time to
                        // 00.0, so the row ends cleanly. Otherwise, for example at 3000 ms of
                        // 12000 ms, progress is 3000*100/12000 = 25 and the text is
                        // (12000-3000)/1000 = 9.0, shown as "09.0".
                        if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() < 400) {
                            progressBar.setProgress(mediaPlayer.getDuration() * 100 / mediaPlayer.getDuration());
                            durationText.setText(new DecimalFormat("00.0").format((float) (mediaPlayer.getDuration() - mediaPlayer
                                    .getDuration()) / 1000.0f));
                        } else {
                            progressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                            durationText.setText(new DecimalFormat("00.0").format((float) (mediaPlayer.getDuration() - mediaPlayer
                                    .getCurrentPosition()) / 1000.0f));
                        }
                        sendMessageDelayed(obtainMessage(1), 200);
                    }
                    break;
            }
        }
    };

    @Override
    public void onPlayClicked(View v, final PageComment comment) {
        if (comment == null) {
            return;
        }
        // The player is created on first use and is reused afterwards; it is released only in
        // onDestroy.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (isPlayingComment(comment)) {
            mediaPlayer.reset();
            setCommentState(comment, ChatFeedAdapter.AudioState.NORMAL);
            playingComment = null;
            return;
        }
        // reset stops the previous playback before its row is returned to NORMAL.
        if (isPlaying()) {
            mediaPlayer.reset();
            setCommentState(playingComment, ChatFeedAdapter.AudioState.NORMAL);
        }
        playingComment = comment;
        String mc = comment.getCachedUrl();
        if (TextUtils.isEmpty(mc)) {
            setCommentState(comment, ChatFeedAdapter.AudioState.DOWNLOAD);
            return;
        }

        playComment(comment, mc);
    }

    private boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The comment counts as playing only while the player is actually playing; a comment left in
     * DOWNLOAD does not match.
     */
    private boolean isPlayingComment(PageComment p) {
        return playingComment == p
                && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The state is kept on the comment's tag and read back by the adapter, so redrawing the whole
     * list is what makes it visible.
     */
    private void setCommentState(PageComment p, ChatFeedAdapter.AudioState newState) {
        if (p != null) {
            p.setTag(newState);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays a local file synchronously: reset, set the data source from the file descriptor,
     * prepare, start. Any failure from opening or preparing returns the row to NORMAL and clears
     * playingComment, so the next tap starts fresh.
     */
    private void playComment(final PageComment p, String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localPath);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
            setCommentState(p, ChatFeedAdapter.AudioState.PLAYING);
        } catch (FileNotFoundException e) {
            Log.e("Comments", "", e);
            playingComment = null;
            setCommentState(p, ChatFeedAdapter.AudioState.NORMAL);
        } catch (IllegalArgumentException e) {
            Log.e("Comments", "", e);
            playingComment = null;
            setCommentState(p, ChatFeedAdapter.AudioState.NORMAL);

        } catch (SecurityException e) {
            Log.e("Comments", "", e);
            playingComment = null;
            setCommentState(p, ChatFeedAdapter.AudioState.NORMAL);
        } catch (IllegalStateException e) {
            Log.e("Comments", "", e);
            playingComment = null;
            setCommentState(p, ChatFeedAdapter.AudioState.NORMAL);
        } catch (IOException e) {
            Log.e("Comments", "", e);
            playingComment = null;
            setCommentState(p, ChatFeedAdapter.AudioState.NORMAL);
        } finally {
            // The stream is closed once the player has been given its descriptor and prepared,
            // whether or not that succeeded.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The completion listener is attached after every attempt. When playback ends, it resets
        // the player, returns the row to NORMAL and stops the progress loop.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                setCommentState(p, ChatFeedAdapter.AudioState.NORMAL);
                playingComment = null;
                progressHandler.removeMessages(1);
            }
        });

    }

    @Override
    public void onPlaybackUpdated(ProgressBar progressBar, TextView durationText, boolean isPlaying) {
        this.progressBar = progressBar;
        this.durationText = durationText;
        PageComment p = (PageComment) progressBar.getTag();
        if (p.getTag() != ChatFeedAdapter.AudioState.RECORDING) {
            progressHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCommentModified(PageComment p, String newComment) {
        if (listener != null) {
            listener.modifyComment(p, newComment);
        }
    }

    /**
     * Only redraws the list; the adapter's contents are replaced solely by onCommentsLoaded.
     */
    public void onCommentsChanged(BinderStore2 store) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list with the store's comments; a null store leaves it empty.
     */
    public void onCommentsLoaded(BinderStore2 store) {
        if (adapter != null) {
            adapter.clear();
            if (store != null) {
                List<PageComment> comments = store.getComments();
                adapter.addAll(comments);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only leaves inline editing mode; the listed comments stay in the adapter.
     */
    public void clearComments() {
        if (adapter != null) {
            adapter.setEditingComment(null);
        }
    }

    /**
     * Asks for confirmation first; only OK forwards the delete to the host, and Cancel just closes
     * the dialog.
     */
    private void confirmDelete(final PageComment comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Confirm);
        builder.setMessage(R.string.Delete_the_comment);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.deleteComment(comment);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
