package com.belrazo.binder.ui.chat;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.files.sign.SignDocListFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.transactionlist.TransListFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AudioRecordProgressDialog;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.parceler.Parcels;

/**
 * The fragment displays chat feeds and related functions.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener, VoiceFeedHelper.OnVoiceCommentListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private static final String TAG = "chat_fragment";
    private TextView titleView;
    private TextView subtitleView;
    private BrandingImageButton sendButton;
    // 0: to-do item, 1: silent message, 2: chat message
    private int inputMode = 2;
    private View actionView;
    private View contentView2;
    BrandingImageButton addButton;
    private ImageButton voiceButton;
    private LinearLayout addPanelLayout;
    private EmojiconAutoMentionedTextView messageInput;
    ListView chatListView;
    /**
     * A value of 0 means no typing indication has been sent yet, so the first keystroke sends one
     * at once.
     */
    private long lastTimestamp = 0;
    DecoratedFeed pendingFeed = null;
    private BinderFeed editingFeed = null;
    private String editingText = null;
    private View emptyStateView2;
    private View bottomBarView;
    private View pendingDocumentsHolder;
    private View contentView;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView detailRichTextView;
    private boolean isScrolling = false;
    ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private LinearLayout emojiContainer;
    private EmojiconsFragment emojiconsFragment;
    private TextView saveText;
    int lastUnreadIndex = 0;
    private boolean editing;
    private boolean isRecordingLocked = false;
    private boolean isTapPending = false;
    private TextView statusText;
    LinearLayout inputLayout;
    private LinearLayout inputContainer2;
    ChatAdapter chatAdapter;
    private boolean holdToTalkActive;
    private MentionedPeopleAdapter mentionAdapter;
    private ConversationModelDelegate conversationDelegate;
    private Button sendButton2;
    private View footerView;
    private AudioRecordProgressDialog recordProgressDialog;
    private BinderFeed replyFeed = null;
    private VoiceFeedHelper voiceFeedHelper;
    private long recordingStartTime = 0;
    boolean pendingRefresh = false;
    private int pendingPosition = 0;
    private boolean viewReady = false;

    private static final long MAX_ALLOWED_DURATION = (60 * 1000);
    private static final int MSG_UPDATE_COUNTER = 0;
    private static final int MSG_LOAD_PAST = 2;
    private static final int MSG_RECORDING_CANCELLED = 3;
    private static final int MSG_RECORDING_DISABLE = 4;
    private static final long UPDATE_DELAY = 200;
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_COUNTER:
                    long elapsedTime = System.currentTimeMillis();
                    // A start time of 0 marks a recording not yet timed, so the first tick of a
                    // recording stamps the current time and counts 0 ms elapsed.
                    if (recordingStartTime == 0) {
                        recordingStartTime = elapsedTime;
                    }
                    elapsedTime = elapsedTime - recordingStartTime;
                    // The cap is checked 200 ms early, one UPDATE_DELAY short of
                    // MAX_ALLOWED_DURATION. With ticks every 200 ms, recording stops once elapsed
                    // time reaches 59,800 ms, before the 60 s limit is crossed.
                    if (elapsedTime >= MAX_ALLOWED_DURATION - 200) {
                        if (!isDefaultInputLayout()) {
                            recordProgressDialog.resetDialog();
                        }
                        stopRecording();
                    } else if (editing) {
                        if (isDefaultInputLayout() && subtitleView != null) {
                            // Formatting as UTC keeps a time-zone offset out of the elapsed value,
                            // so 59,800 ms shows as "0:59".
                            subtitleView.setText(DateFormatUtils.formatUTC(elapsedTime, "m:ss"));
                        }
                        // The counter reschedules itself only while editing is set. Once editing
                        // clears, no further message is queued and the loop ends on its own.
                        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(MSG_UPDATE_COUNTER), UPDATE_DELAY);
                    }
                    break;
                case MSG_LOAD_PAST:
                    mPresenter.loadMoreFeeds(true);
                    break;
                case MSG_RECORDING_CANCELLED:
                    // Any further cancel messages still queued are dropped, so a burst of cancels
                    // is handled once.
                    timerHandler.removeMessages(MSG_RECORDING_CANCELLED);
                    holdToTalkActive = false;
                    isRecordingLocked = false;
                    isTapPending = false;
                    if (holdToTalkActive || isRecordingLocked) {
                        break;
                    }
                    onVoiceButtonToggled(false);
                    break;
                case MSG_RECORDING_DISABLE:
                    // Queued duplicates are dropped here as well. When recording is locked, the
                    // message is consumed and the recording keeps going.
                    timerHandler.removeMessages(MSG_RECORDING_DISABLE);
                    if (isRecordingLocked) {
                        return;
                    }
                    if (editing) {
                        // Only a recording in progress is stopped, but the flags and the voice
                        // button are reset in either case.
                        stopRecording();
                    }
                    holdToTalkActive = false;
                    isRecordingLocked = false;
                    isTapPending = false;
                    onVoiceButtonToggled(false);
                    break;
            }
        }
    };

    private void reinitPresenter(UserBinder binder) {
        // The old presenter is torn down and released before the new one is built, so the view
        // never has two presenters delivering to it.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
            mPresenter.cleanup();
            mPresenter = null;
        }
        if (getArguments() != null) {
            // The arguments are rewritten with the new binder. Later screens opened with these
            // arguments, such as member requests and sign documents, then see the same binder as
            // the presenter.
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        mPresenter = new ChatPresenterImpl();
        mPresenter.initialize(binder);
        // The controller is looked up by binder id and may be absent. In that case chatConfig
        // keeps whatever value it had before.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(),
                "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        // The view is attached last so the presenter sees the fresh chatController and chatConfig.
        mPresenter.onViewCreate(this);
    }

    private void initVoiceFeedHelper() {
        if(voiceFeedHelper == null) {
            voiceFeedHelper = new VoiceFeedHelper(this);
        }
    }

    /**
     * Updates the unread messages indicator.
     */
    private void updateUnreadIndicator() {
        // The indicator only applies when the newest feeds are loaded. With an older page shown,
        // the current banner state is left as it is. A null presenter does not block the update.
        if (mPresenter != null && !mPresenter.isLoadNewest()) {
            return;
        }

        if (chatListView == null || inputLayout == null || chatAdapter == null) {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
            return;
        }

        int pos = chatAdapter.getNewMessagesDisplayPosition();
        boolean atBottom = false;
        // The banner hides once the new-messages position lies between the first and last visible
        // rows.
        if (null != chatListView && pos >= chatListView.getFirstVisiblePosition() && pos <= chatListView.getLastVisiblePosition()) {
            atBottom = true;
        }

        if (atBottom) {
            inputLayout.setVisibility(View.GONE);
        } else {
            int unreadCount = chatAdapter.getUnreadFeedIndex();
            if (unreadCount < 0) {
                // A negative index from the adapter falls back to the last known index, so the
                // banner keeps its previous count.
                unreadCount = lastUnreadIndex;
            }
            if (unreadCount > 0) {
                inputLayout.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string._Unread_Messages, unreadCount));
                // The count is also stored on the view as its tag.
                statusText.setTag(unreadCount);
            } else {
                inputLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showMemberRequests() {
        Class activity = Navigator.getActivity(8);
        Bundle extras = getArguments();
        UIDevice.showAdaptiveUI(getContext(), activity, MemberRequestsFragment.class, extras);
    }

    private void hideAttachmentsView() {
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
        }
    }

    private void openSignDocList() {
        Class activity = Navigator.getActivity(8);
        Bundle extras = getArguments();
        UIDevice.showAdaptiveUI(getContext(), activity, SignDocListFragment.class, extras);
    }

    private void hideTodoOptionsView() {
        if (pendingDocumentsHolder != null) {
            pendingDocumentsHolder.setVisibility(View.GONE);
        }
    }

    private void openTransactionList() {
        Bundle extras = new Bundle();
        extras.putString("binderId", getBinderId2());
        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(8),
                TransListFragment.class, extras);
    }

    private void hideSecondaryOptionsView() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    private void clearInputFocus() {
        messageInput.clearFocus();
        UIDevice.hideSoftKeyboard(getActivity(), messageInput);
    }

    /**
     * update chat input hint text according to the input mode
     */
    private void updateInputHint() {
        switch (inputMode) {
        case 0:
            if (messageInput != null) {
                messageInput.setHint(R.string.Add_a_To_Do_item_);
                messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                messageInput.setCompoundDrawablePadding(UIDevice.dip2px(getActivity(), 4));
            }
            break;
        case 1:
            if (messageInput != null) {
                messageInput.setHint(R.string.Send_a_silent_message_);
                messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
            }
            break;
        case 2:
            if (messageInput != null) {
                messageInput.setHint(R.string.Send_message);
                messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                messageInput.setCompoundDrawablePadding(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Turns notifications for sent messages on or off.
     * @param off true to turn notifications off, false to turn them on
     */
    private void setNotificationOff(boolean off) {
        if (mPresenter != null) {
            mPresenter.setSendNotificationOff(off);
        }
    }

    private void openMemberProfile(DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        BinderMember member = feed.getOriginalFeed().getActor();
        // Disabled or deleted members have no profile to show.
        if (member == null || member.isDisabled() || member.isBoardUserDeleted()) {
            Log.w(TAG, "openMemberProfile: invalid member!");
            return;
        }

        // Profiles open only when the feature flag is on. The presenter then gets the first chance
        // to handle the member, and the broadcast is the fallback.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        if (mPresenter != null && mPresenter.handleUserProfile(member)) {
            return;
        }

        Intent intent = new Intent(SdkIntent.ACTION_SHOW_USER_PROFILE);
        BinderMemberVO memberVO = new BinderMemberVO();
        memberVO.copyFrom(member);
        intent.putExtra("BinderMemberVO", Parcels.wrap(memberVO));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private FileImportFragment fileImportFragment;
    private void setupFileImportFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (fileImportFragment != null) {
                FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
            }
            // After a restore, the child manager may hold a restored fragment whose listener is
            // not the current parent, so that fragment is removed and a fresh one is added.
            // getParentFragment() must implement OnFileImportEntryListener, or the cast throws
            // ClassCastException.
            fileImportFragment = FileImportFragment.newInstance((FileImportFragment.OnFileImportEntryListener) getParentFragment(), getBinderId2(), false);
            Bundle bundle = fileImportFragment.getArguments();
            bundle.putString("REQUEST_FROM", "CHAT");
            FragmentUtil.addFragmentById(getChildFragmentManager(), fileImportFragment, bundle, R.id.layout_chat_buttons);
        } else {
            if (fileImportFragment == null) {
                fileImportFragment = FileImportFragment.newInstance((FileImportFragment.OnFileImportEntryListener) getParentFragment(), getBinderId2(), false);

                Bundle bundle = fileImportFragment.getArguments();
                bundle.putString("REQUEST_FROM", "CHAT");
                FragmentUtil.addFragmentById(getChildFragmentManager(), fileImportFragment, bundle, R.id.layout_chat_buttons);
            } else {// the existing fragment gets the current parent as its listener
                // The field is refreshed from the child manager and rebound to the current parent
                // fragment as its listener.
                fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
                if (fileImportFragment != null) {
                    fileImportFragment.setOnFileImportEntryListener((FileImportFragment.OnFileImportEntryListener)getParentFragment());
                }
            }
        }

    }

    private void setupEmojiconsFragment(Bundle savedInstanceState) {
        // The emoji grid is added only once. In every other case the instance already attached to
        // the child manager is reused.
        if (savedInstanceState == null && emojiconsFragment == null) {
            emojiconsFragment = EmojiconsFragment.newInstance();
            FragmentUtil.addFragmentById(getChildFragmentManager(), emojiconsFragment, null, R.id.layout_emojicon);
        } else {
            emojiconsFragment = (EmojiconsFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_emojicon);
        }
    }

    private void initInputView(View v, Bundle savedInstanceState) {
        emojiContainer = (LinearLayout) v.findViewById(R.id.layout_et_input);
        messageInput = (EmojiconAutoMentionedTextView) v.findViewById(R.id.et_input);
        // Mention suggestions are not offered in public conversations.
        if (!mPresenter.isPublicConversation()) {
            messageInput.setAdapter(mentionAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence string) {
                if (mentionAdapter != null) {
                    mentionAdapter.setFilterString(string.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasWord = !TextUtils.isEmpty(s); // input has word
                if (sendButton != null) {
                    boolean canSend = true;
                    if (MEPCoreManager.getInstance().getACLManager() != null) {
                        canSend = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
                    }
                    // The send button shows only when no existing feed is being edited and one of
                    // two things holds: there is text, or voice messages are off and no other
                    // button fills that slot. The second case covers any non-classic style, and
                    // classic style without an add-file button. The ACL check can still hide it.
                    boolean enableSend = editingFeed == null && (hasWord
                            || (!isVoiceMessageAllowed() && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC)
                            || (!isVoiceMessageAllowed() && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !hasAddFile()));
                    sendButton.setVisibility(enableSend && canSend ? View.VISIBLE : View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputContainer2.getLayoutParams();
                    // With an empty input and voice allowed, 44 dp (28 + 16) is reserved beside
                    // the input for the voice button: on the left in classic style, on the right
                    // otherwise.
                    if (!hasWord && editingFeed == null && isVoiceMessageAllowed()) {
                        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            params.setMargins(UIDevice.dip2px(getActivity(), 28 + 16), 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, UIDevice.dip2px(getActivity(), 28 + 16), 0);
                        }
                    } else {
                        params.setMargins(0, 0, 0, 0);
                    }
                    inputContainer2.setLayoutParams(params);
                }

                if (!hasWord) {
                    // Emptying the input resets the flag, so the next '@' reloads the mention list
                    // again.
                    isScrolling = false;
                }

                if (voiceButton != null && isVoiceMessageAllowed()) {
                    voiceButton.setVisibility(hasWord ? View.GONE : View.VISIBLE);
                }

                if(addButton != null && hasAddFile()) {
                    addButton.setVisibility(editingFeed == null && !hasWord ? View.VISIBLE : View.GONE);
                }

                // send a typing indication at most every 4 seconds
                if (System.currentTimeMillis() - 4000 > lastTimestamp) {
                    lastTimestamp = System.currentTimeMillis();
                    if(mPresenter != null) {
                        mPresenter.sendTypeIndication();
                    }
                }

                // reload the mention list once the input contains '@'
                if (!isScrolling && s.toString().contains("@") && mPresenter != null) {
                    // The flag latches after the first reload, so later keystrokes with '@' still
                    // present do not reload the list again.
                    isScrolling = true;
                    mPresenter.reloadMentionList();
                }

                /* enable/disable save button */
                if (saveText != null) {
                    // Whitespace-only text does not enable saving.
                    String text = s.toString().trim();
                    boolean saveEnabled = !TextUtils.isEmpty(text);
                    saveText.setEnabled(saveEnabled);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
                // Returning false lets the default long-click handling, such as text selection,
                // still run after the keyboard is shown.
                return false;
            }
        });
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDeleteClick() {
                // In to-do mode, pressing delete on an empty input leaves to-do mode and restores
                // the send-message views.
                if (inputMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
                    showSendMessageViews();
                }
            }
        });
        if (savedInstanceState != null) {
            // The add-button toolbar reopens in the state saved before recreation. A fresh start
            // begins with it closed.
            boolean toolbarOpenState = savedInstanceState.getBoolean("ToolbarState");
            setupAddButton(v, toolbarOpenState);
        } else {
            setupAddButton(v, false);
        }

    }
}
