package com.belrazo.binder.ui.chat;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.ACLManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment class which represents chat function of one binder.
 */
public class ChatFragment extends MvpFragment<ChatPresenter>
        implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener,
        VoiceFeedHelper.OnVoiceCommentListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * One-shot flag: the next page load that has more to show clears it and jumps to the
     * new-messages marker instead of keeping the old position.
     */
    boolean scrollToNewMessages = false;

    private Handler uiHandler;

    private FlexibleRichTextView feedRichTextView;
    private FlexibleRichTextView documentRichTextView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;
    private RelativeLayout relativeLayout;
    private int inputMode = 2;
    BrandingImageButton addButton;
    private ImageButton voiceButton;
    private LinearLayout emojiPanel;
    private LinearLayout addPanelLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private FileImportFragment fileImportFragment;
    private CheckableImageButton emojiButton;
    private View todoOptionsView;
    private View attachmentsView;
    private View secondaryOptionsView;
    private TextView countTextView;
    private View chatControlLayout;
    private View emptyStateView;
    private AlertDialogFragment alertDialog;
    ChatControllerImpl chatController;
    private DecoratedFeed recordingFeed;
    private boolean editing;
    private boolean holdToTalkActive;
    // chat messages list view
    ListView chatListView;
    ChatAdapter chatAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MentionedPeopleAdapter mentionAdapter;
    private VoiceFeedHelper voiceFeedHelper;
    private long recordingStartTime = 0L;

    private BinderFeed editingFeed = null;
    private String editingText = null;
    private BinderFeed replyFeed = null;

    private boolean keyboardVisible = false;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_cancel) {
            resetInput();
        } else if (id == R.id.tv_save) {
            String text = messageInput.getText().toString();
            // A blank edit is ignored and the input stays in edit mode.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // Saving unchanged text only leaves edit mode, with nothing submitted.
            if (messageInput != null && StringUtils.equals(text, editingText)) {
                resetInput();
                return;
            }
            submitComment(true);
            setRecordingMode(false);
            updateInputVisibility(false);
            editingFeed = null;
            editingText = null;
            // Dismiss the keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        } else if (id == R.id.btn_close_notification) {
            hideAttachmentsView();
        } else if (id == R.id.pending_invites_holder) {
            showMemberRequests();
        } else if (id == R.id.btn_close_doc_notification) {
            hideTodoOptionsView();
        } else if (id == R.id.pending_documents_holder) {
            openSignDocList();
        } else if (id == R.id.et_input) {
            // Hide emoji panel
            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
            // Hide Add panel
            if (addButton.isSelected()) {
                addButton.setSelected(false);
                addPanelLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_close_transaction) {
            hideSecondaryOptionsView();
        } else if (id == R.id.transaction_holder) {
            openTransactionList();
        }
    }

    @Override
    public void onLoadMoreData(List<BinderFeed> feeds, boolean hasMore, boolean bIsFirstPage) {
        // An empty page still has to stop the pull-to-refresh spinner.
        if (feeds == null || feeds.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (chatAdapter != null) {
            if (hasMore) {
                int size = chatListView.getCount();
                chatAdapter.showMore(feeds);
                ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                if (scrollToNewMessages) {
                    scrollToNewMessages = false;
                    final int position = chatAdapter.getNewMessagesDisplayPosition();
                    // A position of -1 means there is no new-messages marker, so the scroll stays
                    // where it is.
                    if (position != -1) {
                        // Posted so the jump runs after the list has laid out the new rows. The
                        // marker row lands 50 pixels below the top.
                        chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                chatListView.setSelectionFromTop(position, 50);
                            }
                        });
                    }
                } else {
                    // The list's count is read before and after older feeds are prepended, so the
                    // difference is the number of rows added. Selecting that index keeps the row
                    // that was on top still on top: 30 rows plus 20 older ones gives 50, and
                    // selection 20 is the old first row.
                    chatListView.setSelection(chatListView.getCount() - size);
                }
            } else {
                // scrollListBy exists only from API 19, so older devices and the first page skip
                // this one-pixel nudge.
                if (!bIsFirstPage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    chatListView.scrollListBy(-1);
                }
                chatAdapter.addAllWithInsertUnreadMessageLineFeed(feeds);
                ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setListItems(List<BinderFeed> listItems) {
        swipeRefreshLayout.setRefreshing(false);
        if (chatAdapter != null) {
            UserBinder ub = getUserBinder();
            if (ub != null) {
                chatAdapter.initOriginalFeeds(listItems, ub.getLastAccessedTime());
            }
            ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
        }

        // The unread indicator is refreshed a second after the list is filled, so it reads the
        // laid-out rows.
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // A pending reply target takes priority over scrolling to the bottom. The keyboard flag is
        // used at most once.
        if (replyFeed != null) {
            scrollToFeed(replyFeed, false);
        } else {
            if (keyboardVisible) {
                scrollToBottom();
                keyboardVisible = false;
            }
        }
        checkOpenIn();
    }

    @Override
    public void updateListUI() {
        swipeRefreshLayout.setRefreshing(false);
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);
        scrollToFeed(replyFeed, false);
    }

    @Override
    public void onUserRelationPending(boolean show) {
        if (countTextView != null) {
            countTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void notifyItemsAdded(List<BinderFeed> feeds, boolean updateAdapter) {
        if (chatAdapter == null) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        // check if the recording feed has just been added or not
        for (BinderFeed f : feeds) {
            // Feeds are matched by identity with the wrapped original. Once the recording feed
            // arrives, recording starts only if the user is still holding to talk or has locked
            // recording. recordingFeed is then cleared, so a later batch cannot start recording
            // again.
            if (recordingFeed != null && recordingFeed.getOriginalFeed() == f) {
                if (timerHandler != null) {
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (holdToTalkActive || isRecordingLocked) {
                                startVoiceRecording();
                            }
                        }
                    });
                }
                recordingFeed = null;
            }
        }

        if (updateAdapter) {
            // Insert the unread message line if the binder is not up-to-date
            if (mPresenter != null && !mPresenter.isBinderUpToDate()) {
                chatAdapter.addAllWithInsertUnreadMessageLineFeed(feeds);
            } else {
                chatAdapter.addAll(feeds);
            }
            ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
        }

        // update typing message status
        List<BinderMember> chatUsers = new ArrayList<>();
        for (BinderFeed feed : feeds) {
            chatUsers.add(feed.getActor());
        }
        // Skipped in public conversations. A missing presenter counts as not public.
        if (!chatUsers.isEmpty() && (mPresenter == null || !mPresenter.isPublicConversation())) {
            // Uses the same message code as typing updates, with arg1 1 instead of 2. The bundle
            // is left empty, because only typing updates carry a timestamp.
            Message msg = uiHandler.obtainMessage(1, 1, 0, chatUsers);
            Bundle data = new Bundle();
            msg.setData(data);
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> feeds) {
        if (chatAdapter == null) {
            return;
        }
        boolean refreshView = false;
        for (BinderFeed feed : feeds) {
            // A dialog opened for a feed is dismissed once an updated server feed matches the
            // objectId and itemId stored in its arguments.
            if (alertDialog != null && alertDialog.isAdded()) {
                Bundle args = ((DialogFragment) alertDialog).getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                if (feed.isServerFeed() &&
                        feed.getObjectId().equals(objectId) &&
                        feed.getId().equals(itemId)) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }

            // Local feeds still uploading only get their progress bar updated
            if (feed.isServerFeed() || feed.getConvertStatus() != 10) {
                refreshView = true;
            } else {
                updateFileUploadProgress(feed);
            }
        }
        // The adapter is refreshed once for the whole batch, and only if some feed needs more than
        // a progress update.
        if (refreshView) {
            chatAdapter.resetDecoratedFeedType(feeds);
            ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
        }
    }

    public void updateFileUploadProgress(BinderFeed feed) {
        ChatListViewAdapter.ViewHolder holder;
        ProgressBar pbUploading = null;
        if (chatListView != null && chatAdapter != null) {
            int displayPosition = chatAdapter.getDisplayPosition(feed.getId());
            if (displayPosition >= chatListView.getFirstVisiblePosition() &&
                    displayPosition <= chatListView.getLastVisiblePosition() ) {
                // Only on-screen rows have child views. The child index is relative to the first
                // visible row: display position 12 with first visible 10 gives child 2.
                View view = chatListView.getChildAt(displayPosition - chatListView.getFirstVisiblePosition());
                holder = (ChatListViewAdapter.ViewHolder) view.getTag(R.id.tag_key_2);
                if (holder != null) {
                    pbUploading = holder.pbUploading;
                }
            }
        }
        if (pbUploading == null) {
            return;
        }

        DecoratedFeed decoratedFeed = (DecoratedFeed) pbUploading.getTag();
        BinderFeed f = decoratedFeed.getOriginalFeed();
        // Rows are recycled, so the progress bar may now belong to another feed. Progress is set
        // only when its tagged feed is this one.
        if (f == feed) {
            // The cast truncates the progress, so 42.9 shows as 42.
            int percentage = (int) feed.getTotalProgress();
            pbUploading.setProgress(percentage);
        }
    }

    @Override
    public void notifyItemsDeleted(List<BinderFeed> feeds) {
        if (chatAdapter == null) {
            return;
        }
        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        for (BinderFeed feed : feeds) {
            // Playback of a feed being deleted is stopped before its row is removed.
            if (voiceFeedHelper != null && voiceFeedHelper.isCurFeedPlaying(feed)) {
                tryToStopMediaPlayer();
            }
            chatAdapter.remove(feed);
        }
        ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    public void showSendTodoViews() {
        // inputMode 0 is used for to-dos and 2 for messages, which is also the default.
        inputMode = 0;
        updateInputHint();
    }

    public void showSendMessageViews() {
        inputMode = 2;
        updateInputHint();
    }

    @Override
    public void updateTypingIndicator(BinderMember user, long timestamp) {
        // Typing from the current user and typing in public conversations is not shown.
        if (user == null) {
            return;
        }
        if (user.isMyself()) {
            return;
        }

        if (mPresenter != null && mPresenter.isPublicConversation()) {
            return;
        }

        List<BinderMember> l = new ArrayList<>();
        l.add(user);
        Message msg = uiHandler.obtainMessage(1, 2, 0, l);
        Bundle data = new Bundle();
        data.putLong("chat_feed_timestamp", timestamp);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    public void toggleAddBtn() {
        if (addButton != null) {
            addButton.setSelected(!addButton.isSelected());
        }
    }

    @Override
    public void refreshSendChatUI(boolean canSend, boolean resetChatInput) {
        if (resetChatInput) {
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.VISIBLE);
            }
            if (chatControlLayout != null) {
                chatControlLayout.setVisibility(View.GONE);
            }
        } else {
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.GONE);
            }
            if (chatControlLayout != null){
                ACLManager aclManager = MEPCoreManager.getInstance().getACLManager();
                // The input bar shows only when sending is allowed and the ACL permits file upload
                // or chat messages.
                boolean show = canSend && (aclManager.canUploadFile() || aclManager.canSendChatMessage());
                chatControlLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        boolean isAddPanelShown = false;
        if (addPanelLayout != null) {
            isAddPanelShown = (addPanelLayout.getVisibility() == View.VISIBLE);
            // This only hides an open add panel when sending is not allowed. It never opens the
            // panel.
            if (isAddPanelShown) {
                addPanelLayout.setVisibility(canSend ? View.VISIBLE : View.GONE);
            }
        }
        if (addButton != null) {
            addButton.setEnabled(true);
            addButton.setSelected(isAddPanelShown);
        }

        // When sending is not allowed, any draft or edit in progress is cleared.
        if (!canSend) {
            resetInput();
        }

        updateInputVisibility(false);
    }

    @Override
    public void reloadBinderMembers(final List<BinderMember> chatUsers) {
        MentionedPeopleUtil.addBinderMembers(mentionAdapter, chatUsers);
    }

    @Override
    public void reloadBots(final List<Bot> bots) {
        MentionedPeopleUtil.addBots(mentionAdapter, bots);
    }

    private boolean isRecordingLocked = false;

    @Override
    public void startRecording(BinderFeed feed) {
        Log.d("chat_fragment", "startRecording");
        if (feed == null) {
            Log.e("chat_fragment", "startRecording recordingFeed = null");
            return;
        }
        // The wrapped feed is checked for null before recording begins.
        recordingFeed = DecoratedFeed.wrap(feed);
        if (recordingFeed != null) {
            editing = true;
            if (voiceFeedHelper != null) {
                voiceFeedHelper.stop();
            }
            // Screen rotation stays locked while recording.
            AndroidUtils.lockScreenRotation(true, getActivity());
            AudioRecorder.getInstance().start();
            // The elapsed time restarts from zero, and message 0 starts the timer ticks.
            recordingStartTime = 0;
            timerHandler.sendEmptyMessage(0);
            // The blinking indicator runs only in the default input layout.
            if (isDefaultInputLayout()) {
                startBlinkAnimation();
            }
        }
    }


    /**
     * Back closes the add panel first, then the emoji panel. performClick lets each button's own
     * handler do the closing. Returns true only when a panel was closed.
     */
    public boolean onBackPressed() {
        if (addPanelLayout != null
                && addPanelLayout.getVisibility() == View.VISIBLE
                    && addButton != null
                        && addButton.isSelected()) {
            //Close add panel
            addButton.performClick();
            return true;
        }

        if (emojiPanel != null
                && emojiPanel.getVisibility() == View.VISIBLE
                    && emojiButton != null
                        && emojiButton.isChecked()) {
            //Close emoji panel
            emojiButton.performClick();
            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 1 items are handled here. The super call still runs for every item.
        if (item.getGroupId() == 1) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Passes the meet of the given feed to the edit meet action listener
     *
     * @param feed Feed
     */
    public void onEditMeetClick(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        BinderFlow flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase object = flow.getBaseObject();
        // A meet edit is forwarded only when the flow's base object is a UserBinder and an edit
        // listener is registered.
        if (object instanceof UserBinder &&
                chatController != null &&
                chatController.getEditMeetActionListener() != null) {
            MeetImpl meet = new MeetImpl((UserBinder) object);
            chatController.getEditMeetActionListener().onAction(null, meet);
        }
    }

    @Override
    public void onProgressbarUpdate(ProgressBar pbUploading, TextView tvFileStatus, boolean bUploadFinished) {
    }
}
