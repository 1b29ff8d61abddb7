/*
 * Runs the chat pane of a conversation. It shows a list of feed items taken from the host's
 * conversation board, offers text input or hold-to-talk voice input, and hosts a panel of add-item
 * buttons as a child fragment. Board changes arrive as bus events: onBoardViewEvent switches on a
 * pair-event code and onBelrazoEvent on a message's what value. Each event becomes an adapter
 * refresh, a progress HUD change, a share dialog or a screen launch. The host passed to
 * setDelegate supplies the conversation, and many actions return without effect while it is null.
 * Recording and playback share one MediaPlayer, the recordingFeed and playingFeed fields, and a
 * Handler whose self-reposting 200 ms messages fill the progress bar of the bound row; each feed's
 * payload holds its AudioState.
 */
package com.belrazo.binder.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.SessionStateListener;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.h.ChatButtonsFragment;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.chat.AudioRecorder;
import com.belrazo.binder.chat.ChatFeedAdapter;
import com.belrazo.binder.chat.ChatFeedAdapter.AudioState;
import com.belrazo.binder.chat.FeedItemWrapper;
import com.belrazo.binder.chat.FeedListAdapter;
import com.belrazo.binder.contacts.InviteMembersFragment;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.prefs.ConfigPrefs;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.share2.PageFeedShareHelper;
import com.belrazo.binder.share2.ResourceFeedShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.FileUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.OpenWithUtils;
import com.belrazo.binder.share2.FilesShareHelper;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.board.BoardProto.BoardPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ChatFragment2 extends QueuedFragment implements View.OnClickListener
        , View.OnFocusChangeListener, ChatFeedAdapter.ActionListener {

    private static final String TAG = ChatFragment2.class.getSimpleName();

    /**
     * Bundle keys for the voice-button check, the toolbar check and the chat option.
     * onSaveInstanceState writes them; initInputView and onCreate read them back.
     */
    private static final String PROPERTY_VOICEBUTTONSTATE = "VoiceButtonState";
    private static final String PROPERTY_TOOLBARSTATE = "ToolbarState";
    private static final String PROPERTY_CHAT_OPTION = "chat_option";

    /**
     * Opens and closes the add-items panel. initToolbar disables it until feeds are loaded, and
     * its checked state decides what toggleAddPanel shows.
     */
    private CheckableImageButton toolbarButton;
    /**
     * Switches the ViewSwitcher through switchVoiceText: checked shows child 0 and unchecked shows
     * child 1. It starts checked unless a saved state says otherwise.
     */
    private CheckableImageButton voiceButton;

    // input button to send message
    private Button sendButton;

    // input field
    private EmojiconAutoMentionedTextView inputText;

    // chat content list view
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    // record hold talk button
    private Button holdTalkButton;

    private ProgressBar binderLoadingProgress;

    private ViewSwitcher inputSwitcher;
    private LinearLayout buttonsLayout;
    /**
     * Set to true by startRecording before the recorder starts, and cleared by finishRecording and
     * discardRecording. The tick loop, the touch handler and the orientation unlocking all read
     * it.
     */
    private boolean isRecording;
    /**
     * Feed that startRecording finds by the recorder's file path. An update event for this same
     * object, compared by reference, ends one recording cycle.
     */
    private FeedItem recordingFeed;
    /**
     * Feed being played, or waiting for its audio download after togglePlayback. Comparisons
     * against it are by reference.
     */
    private FeedItem playingFeed = null;
    private FeedListAdapter feedAdapter;
    private List<FeedItem> feeds = null;
    private View chatControlView;

    /**
     * Used only for playback. onDestroy releases and nulls it, and togglePlayback creates a new
     * one when it is null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * onAudioAction binds these to the row reported by the adapter. Both handler loops write into
     * whichever row is currently bound.
     */
    private ProgressBar playbackProgressBar = null;
    private TextView playbackTimeText = null;

    private ConversationHost delegate;
    private View loadMoreView;
    private View loadMoreProgress;

    /**
     * Receives the board's users each time the all-feeds-loaded event (code 54) is handled.
     */
    private ParticipantAdapter resourceAdapter;

    /**
     * The delegate should be set before onViewCreated runs. A host set later misses the immediate
     * feed load there and waits for event 54 instead.
     */
    public void setDelegate(ConversationHost delegate) {
        Log.w(TAG, "setDelegate delegate=" + delegate);
        this.delegate = delegate;
    }

    /**
     * The input controls are shown only once the host's conversation reports it is loaded. The
     * toolbar is unchecked each time. The buttons panel is only hidden when it was showing and the
     * conversation is not loaded, so a showing panel stays up when the conversation is loaded.
     */
    private void updateControlVisibility() {
        if (chatControlView == null) {
            return;
        }

        boolean accessible = false;
        if (delegate != null && delegate.getConversation() != null) {
            accessible = delegate.getConversation().isLoaded();
        }
        chatControlView.setVisibility(accessible ? View.VISIBLE : View.GONE);
        // close the toolbar panel
        toolbarButton.setChecked(false);
        if (buttonsLayout != null && buttonsLayout.getVisibility() == View.VISIBLE) {
            buttonsLayout.setVisibility(accessible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set on ACTION_DOWN of the hold-to-talk button and cleared on UP or CANCEL. The
     * recording-feed update in event 9 reads it to begin the next clip while the finger is still
     * down.
     */
    private boolean isHoldingTalk;
    /**
     * Each button state is saved only when its view exists. The chat option is always saved so
     * onCreate can restore to-do or silent mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (toolbarButton != null) {
            outState.putBoolean(PROPERTY_TOOLBARSTATE, toolbarButton.isChecked());
        }

        if (voiceButton != null) {
            outState.putBoolean(PROPERTY_VOICEBUTTONSTATE, voiceButton.isChecked());
        }

        outState.putInt(PROPERTY_CHAT_OPTION, chatOption);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null when there are no arguments. The draft key is built from this id, so without it
     * saveDraft and restoreDraft do nothing.
     */
    private String getBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("boardID", null);
    }

    /**
     * Returns true when the panel was showing and a tap was simulated on the toolbar button, so
     * the host can use a back press to close the panel. The tap runs whichever click listener
     * initToolbar installed.
     */
    public boolean collapseToolbar() {
        if (buttonsLayout != null && buttonsLayout.getVisibility() == View.VISIBLE) {
            if (toolbarButton != null) {
                // close the toolbar panel
                toolbarButton.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses which PageViewLauncher entry openPageWith uses for a feed's page.
     */
    private enum PageOpenMode { NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE }

    private static FeedItem sharedFeed = null;


    /**
     * The adapter is created and registered with the bus before any view exists, so events can
     * update it early. feedsUpToDate starts false so the first all-feeds-loaded event shows the
     * load-more spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        feedAdapter = new FeedListAdapter(ApplicationDelegate.getContext());
        feedAdapter.setListener(this);
        EventBus.getInstance().register(this);

        feedsUpToDate = false;
        if (savedInstanceState != null) {
            chatOption = savedInstanceState.getInt(PROPERTY_CHAT_OPTION, CHAT_OPTION_CHAT);
        } else {
            // default state for chat option
            chatOption = CHAT_OPTION_CHAT;
        }
        resourceAdapter = new ParticipantAdapter(getActivity(), new ArrayList<>());
        Log.d(TAG, "onCreate done");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Leaving the screen stops playback and throws the current recording away rather than
     * uploading it. Removing message 0 stops the recording tick loop.
     */
    @Override
    public void onPause() {
        super.onPause();

        // stop the playback audio.
        stopPlayback();

        // stop the record audio.
        if (isRecording) {
            discardRecording();
            if (handler != null) {
                handler.removeMessages(0);
            }
        }

    }

    /**
     * Stores the unsent text under "C_" plus the board id; for example, board id b7 gives key
     * C_b7. Empty input is not written. restoreDraft has already removed the key, so nothing stale
     * comes back.
     */
    private void saveDraft() {
        String boardId = getBoardId();
        if (!TextUtils.isEmpty(boardId) && inputText != null
                && !TextUtils.isEmpty(inputText.getText())) {
            String key = String.format("C_%s", boardId);
            ConfigPrefs.putString(key, inputText.getText().toString());
        }
    }

    /**
     * Reads the draft once and deletes the key whether or not there was text, so a draft is
     * restored at most one time.
     */
    private void restoreDraft() {
        String boardId = getBoardId();
        if (!TextUtils.isEmpty(boardId)) {
            String key = String.format("C_%s", boardId);
            String data = ConfigPrefs.getString(key, null);
            if (inputText != null && !TextUtils.isEmpty(data)) {
                inputText.setText(data);
            }
            ConfigPrefs.removePref(key);
        }
    }

    /**
     * Re-syncs the add-items panel with the toolbar check state, which may have been restored from
     * saved state.
     */
    @Override
    public void onResume() {
        super.onResume();
        toggleAddPanel();
        Log.d(TAG, "onResume");
    }

    /**
     * Unregisters from the bus first so no event reaches the released adapter or player. The share
     * helpers are shared instances and are reset so they hold no feed from this screen.
     */
    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        if (feedAdapter != null) {
            ViewRecycler.releaseViews(feedAdapter);
            feedAdapter.releaseListener();
            feedAdapter = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        PageFeedShareHelper.getInstance().reset();
        ResourceFeedShareHelper.getInstance().reset();
        super.onDestroy();
    }

    /**
     * The load-more footer is inflated here without a parent so onViewCreated can attach it to the
     * list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        loadMoreView = inflater.inflate(R.layout.mx_chat_load_more, null);
        loadMoreProgress = loadMoreView.findViewById(R.id.progress_load_more);
        return rootView;
    }

    /**
     * Drops a pending load-more request that would touch the destroyed list, then saves the typed
     * text as a draft.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            handler.removeMessages(MSG_LOAD_MORE);
        }
        saveDraft();
    }

    /**
     * Order matters here. The footer is added before initList sets the adapter. initInputView runs
     * before the buttons are used, because initToolbar calls toggleAddPanel, which needs
     * inputText. The audio state is reset before touch handling is installed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        chatControlView = view.findViewById(R.id.layout_chat_control);
        chatControlView.setVisibility(View.GONE);

        // Create the list view
        listView = (ListView) view.findViewById(R.id.lv_chat_content_list);
        // The footer goes in before bindAdapter; on older platform versions a ListView footer can
        // only be added before setAdapter.
        listView.addFooterView(loadMoreView);
        loadMoreProgress.setVisibility(View.GONE);

        // hide the soft keyboard when start to scroll
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a drag started by the finger hides the keyboard and closes an open
                // add-items panel; fling and idle states are ignored.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    clearInputFocus();
                    // close the toolbar popup menu
                    if (toolbarButton != null && toolbarButton.isChecked()) {
                        // close the toolbar panel
                        toolbarButton.performClick();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setDivider(null);
        initList();
        setupEmpty();

        initChatButtons(savedInstanceState);
        initInputView(view, savedInstanceState);

        // A recreated view starts with no recording and no playing feed. Any earlier audio was
        // stopped in onPause.
        isRecording = false;
        recordingFeed = null;
        playingFeed = null;

        holdTalkButton = (Button) view.findViewById(R.id.btn_hold_talk);
        holdTalkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // voiceX holds the button's window y coordinate and rightX its x coordinate,
                // despite the names. The chat control view's top y is the limit used to cancel.
                int[] vLocations = new int[2];
                v.getLocationInWindow(vLocations);
                int voiceX = vLocations[1];
                int rightX = vLocations[0];

                int[] chatBtnLoc = new int[2];
                chatControlView.getLocationInWindow(chatBtnLoc);
                int chatY = chatBtnLoc[1];
                int chatX = chatBtnLoc[0];

                float ry = event.getRawY();
                float rx = event.getRawX();

                int action = event.getAction();

                // A second ACTION_DOWN while already recording is ignored. Recording starts only
                // when the raw touch point is at or below the button's top and at or right of its
                // left edge.
                if (action == MotionEvent.ACTION_DOWN && !isRecording) {
                    isHoldingTalk = true;
                    if (ry >= voiceX && rx >= rightX) {
                        startRecording();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    isHoldingTalk = false;
                    if (!isRecording) {
                        return false;
                    }
                    // Releasing above the top of the chat control view, or a cancelled gesture,
                    // throws the clip away. Releasing anywhere lower finishes and uploads it.
                    if (ry < chatY || action == MotionEvent.ACTION_CANCEL) {
                        discardRecording();
                    } else {
                        finishRecording();
                    }
                }
                // Returns false in every branch so the button still gets its normal pressed-state
                // handling.
                return false;
            }
        });

        // The board-loading spinner is only looked up on phones, so on other devices
        // binderLoadingProgress stays null and every use of it is skipped.
        if (AndroidUtils.isPhone(getActivity())) {
            binderLoadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }

        if (delegate != null) {
            Log.d(TAG, "onViewCreated mPBBinderLoading=" + binderLoadingProgress + " mDelegate=" + delegate);
            // A host that is not yet editable shows the spinner until event 54 or event 61 hides
            // it.
            if (!delegate.isEditable() && binderLoadingProgress != null) {
                Log.d(TAG, "onViewCreated show Loading progress");
                binderLoadingProgress.setVisibility(View.VISIBLE);
            }
            // The host's board may have loaded before this fragment subscribed, so event 54 came
            // too early to fill the list: its feeds are shown now, as event 54 shows them.
            if (delegate.isEditable()) {
                loadAllFeeds();
                toolbarButton.setEnabled(true);
                updateControlVisibility();
            }
        }

        // The chat-only filter checkbox is hidden but still wired, switching the adapter between
        // the CHAT and NONE filters.
        final CheckBox showChat = (CheckBox) view.findViewById(R.id.show_chat);
        showChat.setVisibility(View.GONE);
        showChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showChat.isChecked()) {
                    showChatFeeds();
                } else {
                    hideChatFeeds();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // A pull triggers MSG_LOAD_MORE after one second; the handler loads older items and stops
        // the refresh animation.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 1000);
            }
        });
        refreshLayout.setColorScheme(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);

        sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInput();
            }
        });
        final ImageButton more = (ImageButton)view.findViewById(R.id.btn_chat_dropdown);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFeedPopupMenu(view);
            }
        });

        // update the hint for input text field.
        updateInputHint();

        // A draft is restored only on a fresh start. After recreation the EditText already keeps
        // its own text.
        if (savedInstanceState == null) {
            // restore the draft binder data
            restoreDraft();
        }
    }
    /**
     * Last feed action menu shown. Each action handler sets it back to null after acting.
     */
    private PageActionMenu cPopupMenu;
    /**
     * Builds the popup that switches the chat option. The option constants double as menu item
     * ids, so the click switch below maps an item straight back to an option.
     */
    private void showFeedPopupMenu(View view) {
        if (delegate == null) {
            return;
        }

        final BoardBase board = delegate.getConversation();

        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                BoardBase b = delegate.getConversation();
                // Only silent mode marks the board read-only. The to-do and chat modes clear the
                // flag, and sendInput clears it again after sending.
                switch (menuItem.getItemId()){
                    case CHAT_OPTION_TODO:
                        if (b != null) {
                            b.setReadOnly(false);
                        }
                        chatOption = CHAT_OPTION_TODO;
                        break;
                    case CHAT_OPTION_SILENT:
                        if (b != null) {
                            b.setReadOnly(true);
                        }
                        chatOption = CHAT_OPTION_SILENT;
                        break;
                    case CHAT_OPTION_CHAT:
                        if (b != null) {
                            b.setReadOnly(false);
                        }
                        chatOption = CHAT_OPTION_CHAT;
                        break;
                    default:
                        break;

                }
                updateInputHint();
                return false;
            }
        });

        // In to-do mode the first entry returns to chat. Otherwise a to-do entry is offered when
        // the feature flag allows it.
        if (chatOption == CHAT_OPTION_TODO) {
            popup.getMenu().add(0,CHAT_OPTION_CHAT,0,R.string.Send_a_message);
        } else {
            if (FeatureFlags.getInstance().isShowTodo()) {
                popup.getMenu().add(0,CHAT_OPTION_TODO,0,R.string.Add_a_To_Do_item);
            }
        }

        // The second entry depends on the board: with pending changes it offers a plain message,
        // otherwise a silent one. No board means no second entry.
        if (board != null) {
            if (board.hasPendingChanges()) {
                popup.getMenu().add(0,CHAT_OPTION_CHAT,0,R.string.Send_a_message);
            } else {
                popup.getMenu().add(0,CHAT_OPTION_SILENT,0,R.string.Send_a_silent_message);

            }
        }

        popup.show();
    }

    /**
     * Stops the recorder and keeps the file, unlocks orientation unless playback still holds it,
     * clears the counters, and then reads the clip's duration for upload.
     */
    private void finishRecording() {
        AudioRecorder.getInstance().stopRecording(false);
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        isRecording = false;
        recordSeconds = 0.0f;
        uploadRecording2();
    }

    /**
     * Stops the recorder and discards the file. The recording feed is deselected and released, so
     * the next event 9 no longer matches it.
     */
    private void discardRecording() {
        AudioRecorder.getInstance().stopRecording(true);
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        isRecording = false;
        recordSeconds = 0.0f;
        if (recordingFeed != null) {
            recordingFeed.deselect();
            recordingFeed = null;
        }
    }

    /**
     * Seconds recorded so far. The handler adds 0.2 every 200 ms tick, and at 60.0 the clip is
     * finished.
     */
    private float recordSeconds = 0.0f;

    /**
     * Creates a fresh file path and finds the feed tied to that path. Only when a feed is found
     * does recording begin: playback stops, orientation locks, and the recorder starts. A recorder
     * that fails to start is discarded at once.
     */
    private void startRecording() {
        if(delegate == null){
            Log.e(TAG, "ConversationModelDelegate not be implemented");
            return;
        }

        AudioRecorder.getInstance().createFilePath();
        String record = AudioRecorder.getInstance().getFilePath();
        if(record == null)
        {
            Log.e(TAG, "getRecordAbsPath is null");
            return;
        }

        // The feed is found by the recorder's path and marked RECORDING before the null check.
        // setFeedState skips a null feed but still repaints.
        recordingFeed = delegate.getConversation().getFeedById(record);
        setFeedState(recordingFeed, AudioState.RECORDING);
        feedAdapter.notifyDataSetChanged();
        if (recordingFeed != null) {
            isRecording = true;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // stop the playback audio.
                stopPlayback();
            }

            AndroidUtils.lockOrientation(true, getActivity());
            if (!AudioRecorder.getInstance().startRecording()) {
                discardRecording();
            }
        }
    }

    /**
     * The EditText is found first because initToolbar, called at the end, runs toggleAddPanel,
     * which uses inputText.
     */
    private void initInputView(View view, Bundle savedInstanceState) {
        inputText = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_input);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // With text present only the send button shows. With empty input the toolbar and
                // voice buttons come back instead. After the first edit this overrides the toolbar
                // visibility that initToolbar set from the feature flag.
                final boolean textEmpty = TextUtils.isEmpty(charSequence);
                if (sendButton != null) {
                    sendButton.setVisibility(textEmpty ? View.GONE : View.VISIBLE);
                }

                if (toolbarButton != null) {
                    toolbarButton.setVisibility(textEmpty ? View.VISIBLE : View.GONE);
                }

                if (voiceButton != null) {
                    voiceButton.setVisibility(textEmpty ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        inputText.setOnFocusChangeListener(this);
        inputText.setOnClickListener(this);
        // Long press forces the keyboard up and returns false, so the view's own long-click
        // handling, such as text selection, still runs.
        inputText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.showSoftKeyboard(inputText.getContext(), inputText);
                return false;
            }
        });

        // With no saved state the voice button starts checked, which shows switcher child 0, and
        // the toolbar starts unchecked.
        if (savedInstanceState != null) {
            initVoiceButton(view, savedInstanceState.getBoolean(PROPERTY_VOICEBUTTONSTATE, true));
            initToolbar(view, savedInstanceState.getBoolean(PROPERTY_TOOLBARSTATE));
        } else {
            initVoiceButton(view, true);
            initToolbar(view, false);
        }
    }

    private ChatButtonsFragment chatButtonsFragment;

    /**
     * On a fresh start the add-items fragment is created and attached under layout_chat_buttons.
     * On recreation the existing child fragment is found and gets the listener again. The parent
     * fragment must implement ChatButtonsFragment.ChatButtonsListener, or the cast throws.
     */
    private void initChatButtons(Bundle savedInstanceState) {
        if (savedInstanceState == null && chatButtonsFragment == null) {
            // create the ChatButtonsFragment instance
            chatButtonsFragment = new ChatButtonsFragment();
            // put extra to indicate that it is from CHAT
            Bundle extras = new Bundle();
            // Events 160 and 166 check REQUEST_FROM for "CHAT" before acting on this pane.
            extras.putString("REQUEST_FROM", "CHAT");
            chatButtonsFragment.setListener((ChatButtonsFragment.ChatButtonsListener) getParentFragment());
            FragmentUtils.addFragment(getChildFragmentManager(),
                    chatButtonsFragment, extras, R.id.layout_chat_buttons);
        } else {
            chatButtonsFragment = (ChatButtonsFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (chatButtonsFragment != null) {
                chatButtonsFragment.setListener((ChatButtonsFragment.ChatButtonsListener) getParentFragment());

            }
        }
    }

    private void setupEmpty() {
    }

    /**
     * Runs after finishRecording. It reads the clip's duration and writes it, with the Audio
     * label, into the recording feed. It stops early when there is no path, no recording feed or
     * no activity.
     */
    private void uploadRecording2() {
        if(delegate == null){
            Log.e(TAG, "ConversationModelDelegate not be implemented");
            return;
        }

        final String audioPath = AudioRecorder.getInstance().getFilePath();
        if(TextUtils.isEmpty(audioPath))  {
            return;
        }

        if (recordingFeed != null && getActivity() != null) {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            long nAudioDuration = 0;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(audioPath);
                metaRetriver.setDataSource(fis.getFD());
                String durationStr = metaRetriver
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is a millisecond string, for example "4200", which becomes
                // 4200. A missing value leaves the duration at 0.
                if (!StringUtils.isEmpty(durationStr)) {
                    nAudioDuration = Long.parseLong(durationStr);
                }
            } catch (Throwable th) {
                Log.e(TAG, "uploadRecording()", th);
                // Any failure reading the file or its metadata returns before the feed is updated.
                // The finally block still closes the stream and releases the retriever.
                return;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try { metaRetriver.release(); } catch (IOException ignored) { }
            }

            delegate.getConversation().updateFeedText(recordingFeed, getActivity().getString(R.string.Audio), nAudioDuration);
        }
    }

    /**
     * The button starts disabled. Event 54, or the early load in onViewCreated, enables it once
     * feeds are present.
     */
    private void initToolbar(View view, boolean isChecked) {
        toolbarButton = (CheckableImageButton) view.findViewById(R.id.iv_addbutton);
        toolbarButton.setEnabled(false); // make the button disable until all the data are loaded
        toolbarButton.setChecked(isChecked);
        toolbarButton.setVisibility((FeatureFlags.getInstance().isShowAddFile() == true) ?
                View.VISIBLE : View.GONE);

        // An SDK-supplied click listener replaces the built-in panel. buttonsLayout then stays
        // null, so toggleAddPanel and collapseToolbar do nothing.
        View.OnClickListener customListener = SDKFeatureConfig.getInstance().getAddFileBtnClickedListener();
        if (customListener == null) {
            customListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleAddPanel();
                }
            };
            // buttons
            buttonsLayout = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
            // Shows or hides the panel right away to match the restored check state.
            toggleAddPanel();
        } else {
            // update the resource uploader to container name
            SDKFeatureConfig.getInstance().setResourceUploader("CHAT");
            toolbarButton.reset();
        }

        toolbarButton.setOnClickListener(customListener);
    }

    /**
     * Keeps the panel in step with the toolbar check. Opening it focuses the input, posts message
     * 167 on the bus and shows the layout. The keyboard is hidden either way so it does not cover
     * the panel.
     */
    private void toggleAddPanel() {
        if (buttonsLayout == null || toolbarButton == null) {
            return;
        }

        AppUtils.hideSoftKeyboard(inputText.getContext(), inputText);
        if (toolbarButton.isChecked()) {
            inputText.requestFocus();
            //notify chat button panel to be shown.
            EventBus.getInstance().post(new com.belrazo.binder.event.Message(167));
            buttonsLayout.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The initial check state is applied before the click listener is set. switchVoiceText then
     * runs at once, so the switcher matches a restored state.
     */
    private void initVoiceButton(View view, boolean isChecked) {
        voiceButton = (CheckableImageButton) view.findViewById(R.id.iv_textorvoice);
        // view switcher
        inputSwitcher = (ViewSwitcher) view.findViewById(R.id.vs_viewSwitcher);
        voiceButton.setChecked(isChecked);
        switchVoiceText();

        if (null != voiceButton) {
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchVoiceText();
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }
    }

    /**
     * Switching to child 1 also hides the keyboard. Switching to child 0 leaves the keyboard as it
     * is.
     */
    private void switchVoiceText() {
        if (voiceButton != null && inputSwitcher != null) {
            if (voiceButton.isChecked()) {
                inputSwitcher.setDisplayedChild(0);
            } else {
                AppUtils.hideSoftKeyboard(getActivity(), inputText);
                inputSwitcher.setDisplayedChild(1);
            }
        }
    }

    /**
     * The adapter is bound only while attached to an activity.
     */
    private void initList() {
        if(getActivity() != null) {
            bindAdapter();
        } else {
            Log.d("MXChatFragment", "mBoardViewModel is null");
        }
    }

    /**
     * Handles board events by their numeric code. Many codes only log or repaint. The main work is
     * appending and removing feeds, finishing the load (54), driving audio (9, 10) and finishing
     * share-link requests (105, 106, 110, 111).
     */
    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PairEvent e) {
        switch(e.getCode()) {
            // Dismisses the progress HUD only while attached. Cases 16 and 17 do the same before
            // their copy result toasts.
            case 2:
                if (!super.isDetached()) {
                    ProgressHud.dismiss2();
                }
                break;
            case 6:
                updateControlVisibility();
                break;
            // A created feed is appended unless the adapter classes it as a page feed. When its
            // wrapper still needs conversion and the feed is not final, it is marked complete
            // before being added.
            case 8: {
                FeedItem feedItem = (FeedItem) e.getPayload();
                if (feedAdapter != null && feedItem != null) {
                    Log.d(TAG, "Action_onBoardFeedCreated, " + feedItem.toString());
                    if (!feedAdapter.isPageFeed(feedItem)) {
                        final FeedItemWrapper feedWrap = ChatItemConverter.convert(feedItem);
                        if (feedWrap.isNeedsConversion() && !feedItem.isFinal()) {
                            feedItem.setComplete(true);
                        }
                        feedAdapter.add(feedWrap);
                        feedAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 9: {
                Log.d(TAG, "Action_onBoardFeedUpdated");
                FeedItem updatedFeed = (FeedItem)e.getPayload();

                // Only an update to the feed being recorded ends a cycle. The feed returns to
                // NORMAL and, through a posted runnable, startRecording runs again while
                // isHoldingTalk is true, so holding the button records clip after clip.
                if (updatedFeed != null && updatedFeed == recordingFeed) {
                    setFeedState(recordingFeed, AudioState.NORMAL);
                    recordingFeed = null;
                    // keep recording while the talk button is still held
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isHoldingTalk) {
                                    startRecording();
                                }
                            }
                        });
                    }
                }

                feedAdapter.notifyDataSetChanged();
                break;
            }
            case 10: {
                Log.d(TAG, "Action_onFeedResourceReady");
                FeedItem readyFeed = (FeedItem)e.getPayload();

                // When the ready feed is the one togglePlayback left waiting in DOWNLOAD, its
                // comment is loaded and played now. If the comment has no local content the method
                // returns without changing state. Any other ready feed just goes back to NORMAL.
                if (isCurrentPlayingFeed(readyFeed)) {
                    PageComment comment = null;
                    final FeedType type = readyFeed.getType();
                    if (type == FeedType.FEED_BOARD_COMMENT) {
                        comment = readyFeed.getComment();
                    } else if (type == FeedType.FEED_PAGES_COMMENT){
                        comment = readyFeed.getPendingComment();
                    }

                    if (comment != null && comment.hasLocalContent()) {
                        playAudio(readyFeed, comment.loadContent(readyFeed));
                        break;
                    }
                    return;
                }

                setFeedState(readyFeed, AudioState.NORMAL);
                break;
            }
            case 11:
                Log.d("BoardViewEvent", "Action_onResourceFeedDownloadProgress");
                break;
            case 12:
                Log.d("BoardViewEvent", "Action_onBoardCommentCreate");
                break;
            case 16:
                if (!super.isDetached()) {
                    ProgressHud.dismiss2();
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
                }
                break;
            case 17:
                if (!super.isDetached()) {
                    ProgressHud.dismiss2();
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
                }
                break;
            case 18:
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
                break;
            case 48:
                Log.d("BoardViewEvent", "Action_boardPageCreated");
                break;
            case 49:
                feedAdapter.notifyDataSetChanged();
                Log.d("BoardViewEvent", "Action_boardPageUpdated");
                break;
            // The removed payload feed is dropped from the adapter, then the list repaints.
            case 50: {
                FeedItem removedFeed = (FeedItem) e.getPayload();
                feedAdapter.removeItem(removedFeed);
                feedAdapter.notifyDataSetChanged();
                break;
            }
            case 51:
                feedAdapter.notifyDataSetChanged();
                break;
            case 52:
                feedAdapter.notifyDataSetChanged();
                break;
            // Repaints only when the first visible row is the board-create feed; see
            // refreshCreateItem.
            case 53:
                refreshCreateItem();
                break;
            // Runs when the board's feeds are all available. It replaces the adapter's items,
            // enables the toolbar, hides the loading spinner, and shows the load-more spinner
            // unless event 61 already marked the board up to date. It then handles a pending meet
            // start time, refreshes control visibility, adds participants and imports files shared
            // into the app.
            case 54: {
                Boolean upToDate = (Boolean) e.first;
                Log.w(TAG, "Action_onAllFeedsLoaded upToDate=" + upToDate + " bUpdateToServer=" + feedsUpToDate);

                loadAllFeeds();

                if (toolbarButton != null) {
                    toolbarButton.setEnabled(true);
                }

                if (binderLoadingProgress != null) {
                    binderLoadingProgress.setVisibility(View.GONE);
                }

                if (!feedsUpToDate) {
                    showLoadMore();
                }

                // A nonzero start time from MeetSessionState posts message 228 with the feed at
                // that time and this session, so onBelrazoEvent scrolls to it. The time is then
                // reset to 0 so the scroll happens once.
                if (MeetSessionState.getInstance().getStartTime() != 0L) {
                    com.belrazo.binder.event.Message message = new com.belrazo.binder.event.Message(228);
                    message.arg1 = getBoardDelegate().getFeedAt(MeetSessionState.getInstance().getStartTime());
                    message.arg2 = getBoardDelegate().getSession();
                    EventBus.getInstance().post(message);
                    MeetSessionState.getInstance().setStartTime(0L);
                }
                updateControlVisibility();

                // Participants are added on each event 54 without clearing the adapter first.
                if (delegate != null && resourceAdapter != null) {
                    final BoardBase board = delegate.getConversation();
                    if (board != null) {
                        final List participants = board.getUsers();

                        if (participants != null && !participants.isEmpty()) {
                            resourceAdapter.addAll(participants);
                        }
                    }
                }
                //share files, if have!
                shareIncomingFiles();
                Log.d(TAG, "Action_onAllFeedsLoaded done");
                break;
            }
            case 59:
                Log.d("BoardViewEvent", "Action_onBoardLoadFailed");
                updateControlVisibility();
                break;
            // Marks the board up to date so later event 54 calls skip the load-more spinner. The
            // spinner is hidden only when the host is editable.
            case 61:
                Log.d("BoardViewEvent", "Action_onBoardUpToDate ");
                feedsUpToDate = true;
                if (binderLoadingProgress != null && delegate.isEditable()) {
                    binderLoadingProgress.setVisibility(View.GONE);
                }
                hideLoadMore();
                break;
            case 100:
                Log.d("BoardViewEvent", "Action_onBoardResourceUploadFailedWithFeed");
                break;
            case 101:
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
                break;
            case 102:
                Log.d("BoardViewEvent", "Action_onBoardResourcesUploadPathReadyWithFeed");
                break;
            case 103:
                Log.d("BoardViewEvent", "Action_onMediaCommentPublicViewUrlRequestSuccess");
                break;
            case 104:
                Log.d("BoardViewEvent", "Action_onMediaCommentPublicViewUrlRequestFailed");
                break;
            // Page share link ready. A configured SDK share callback gets the link and title, and
            // the method returns. Otherwise PageFeedShareHelper, set up earlier by shareFeed,
            // shows share options for the payload feed.
            case 105:
                Log.d("BoardViewEvent", "Action_onPagePublicViewUrlRequestSuccess");
                if(!super.isDetached()) {
                    ProgressHud.dismiss2();
                    String publicUrl = (String) e.first;
                    String title = (String) e.second;
                    ShareResourceCallback shareCallback = SDKFeatureConfig.getInstance().getShareResourceCallback();
                    if (shareCallback != null) {
                        shareCallback.shareResource(publicUrl, title);
                        return;
                    }
                    FeedItem sharedPageFeed = (FeedItem)e.getPayload();
                    PageFeedShareHelper.getInstance().showShareOptions(sharedPageFeed, publicUrl);
                }
                break;
            // Page share failed. The HUD is dismissed while attached, then either the SDK callback
            // receives the event's flags and tag or a long toast is shown.
            case 106: {
                Log.d("BoardViewEvent", "Action_onPagePublicViewUrlRequestFailed");
                if(!super.isDetached()) {
                    ProgressHud.dismiss2();
                }
                ShareResourceCallback shareCallback = SDKFeatureConfig.getInstance().getShareResourceCallback();
                if(shareCallback != null) {
                    shareCallback.shareResourceFailed(e.getFlags(), e.getTag());
                    break;
                }
                AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
                break;
            }
            case 107: {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getActivity().getString(R.string.Failed));
                alertDialog.setMessage(getActivity().getString(R.string.Failed_to_convert_uploaded_file_to_pages));
                alertDialog.setPositiveButton(getActivity().getString(R.string.OK), null);
                alertDialog.show();
                break;
            }
            // Payload is an array whose first two entries are logged as bytes done and total
            // bytes.
            case 109: {
                Object[] progress = (Object[])e.getPayload();
                Log.d(TAG, "Action_onConvertUploadProgress bytes=" + progress[0] + " totalBytes=" + progress[1]);
                break;
            }
            // Resource share link result. An empty link is reported as not ready, through the SDK
            // callback with code 0 or an alert. A link goes to the SDK callback if set, else
            // ResourceFeedShareHelper shows options when the payload is a FeedItem.
            case 110:
                if(!super.isDetached()) {
                    ProgressHud.dismiss2();
                    String publicUrl = (String) e.first;
                    String title = (String) e.second;
                    ShareResourceCallback shareCallback = SDKFeatureConfig.getInstance().getShareResourceCallback();
                    if(TextUtils.isEmpty(publicUrl)) {
                        if(shareCallback != null) {
                            shareCallback.shareResourceFailed(0, this.getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                        } else {
                            super.showAlert3(this.getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                        }
                        return;
                    }

                    if(shareCallback != null) {
                        shareCallback.shareResource(publicUrl, title);
                        return;
                    }

                    Object feed = e.getPayload();
                    if (feed instanceof FeedItem) {
                        FeedItem resourceFeed = (FeedItem) feed;
                        ResourceFeedShareHelper.getInstance().showShareOptions(resourceFeed, publicUrl);
                    }
                }
                break;
            case 111: {
                if(!super.isDetached()) {
                    ProgressHud.dismiss2();
                }
                ShareResourceCallback shareCallback = SDKFeatureConfig.getInstance().getShareResourceCallback();
                if(shareCallback != null) {
                    shareCallback.shareResourceFailed(e.getFlags(), e.getTag());
                    break;
                }
                AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
                break;
            }
            case 134:
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Imports files that other apps shared into this conversation and then clears the list in
     * MeetSessionState, so each batch is imported once. Does nothing while detached.
     */
    private void shareIncomingFiles() {
        if (isDetached()) {
            return;
        }
        List uris = MeetSessionState.getInstance().getUris();
        if (uris != null) {
            List<String> paths = new ArrayList<>();
            ContentResolver resolver = ApplicationDelegate.getContentResolver();
            if (resolver != null) {
                for (Uri uri : (List<Uri>) uris) {
                    String path = null;
                    // A file URI is used as its path. Other URIs are copied into a temp file in
                    // the cache directory. If the MIME type maps to extension pdf, the name is
                    // share plus digits plus .pdf; with no mapping the suffix is null and
                    // File.createTempFile uses .tmp.
                    if (uri.getScheme().equals("file")) {
                        path = uri.getPath();
                    } else {
                        // copy the shared content into a temporary file
                        MimeTypeMap singleton = MimeTypeMap.getSingleton();
                        String ext = singleton.getExtensionFromMimeType(resolver.getType(uri));
                        String suffix = ext != null ? "." + ext : null;
                        try {
                            File file = File.createTempFile("share", suffix, ApplicationDelegate.getContext().getCacheDir());
                            org.apache.commons.io.FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), file);
                            path = file.getAbsolutePath();
                        } catch (IOException ex) {
                            Log.e(TAG, "Error when create temp file", ex);
                        }
                    }
                    // A URI whose copy failed leaves path null and is skipped. The other files
                    // still import.
                    if (!TextUtils.isEmpty(path)) {
                        paths.add(path);
                    }
                }
            }
            if (!paths.isEmpty()) {
                importFiles(paths);
            }
            MeetSessionState.getInstance().setUris((List) null);
        }
    }

    /**
     * Repaints only when the top visible row is the board-create feed, so that one header row can
     * refresh without a repaint on every event.
     */
    private void refreshCreateItem() {
        if (listView != null && feedAdapter != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            if (firstVisiblePosition != -1 && firstVisiblePosition < feedAdapter.getCount()) {
                FeedItemWrapper item = feedAdapter.getItem(firstVisiblePosition);
                if (item != null && item.getFeedType() == FeedType.FEED_BOARD_CREATE) {
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Replaces the adapter's items with the conversation's whole feed list. It logs an error and
     * leaves the list unchanged when there is no host or conversation.
     */
    private void loadAllFeeds() {
        Log.d(TAG, "getAllFeeds");
        if (delegate != null && delegate.getConversation() != null) {
            feeds = delegate.getConversation().getFeeds();
            feedAdapter.setItems(feeds);
            feedAdapter.notifyDataSetChanged();
            listView.setHeaderDividersEnabled(false);
            Log.d(TAG, "getAllFeeds  done feeds=" + feeds.size());
            return;
        }
        Log.e(TAG, "ConversationModelDelegate not be implemented");
    }

    private void showLoadMore() {
        if (loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadMore() {
        if (loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The context menu listener is attached with the adapter; its items are handled in
     * onContextItemSelected.
     */
    private void bindAdapter() {
        listView.setAdapter(feedAdapter);
        listView.setOnCreateContextMenuListener(contextMenuListener);
    }

    /**
     * Builds the per-feed action popup from the bit mask of getFeedActions. The selected bit is
     * dispatched below. A feed whose duration is not set gets no menu at all.
     */
    private void showFeedActionMenu(FeedItemWrapper content, View view) {
        if (content != null && content.getFeedItem() != null) {
            if (!content.getFeedItem().isDurationSet()) {
                return;
            }
            cPopupMenu = new PageActionMenu(view);
            cPopupMenu.addMenuItems(getFeedActions(content));
            cPopupMenu.setTarget(content);
            cPopupMenu.setListener(new PageActionMenu.ActionListener() {
                @Override
                public void onActionSelected(int action, Object target) {
                    FeedItemWrapper wrapper = (FeedItemWrapper) target;
                    if (wrapper == null) {
                        return;
                    }
                    switch (action) {
                        // Bit 1 shares a resource feed through its annotation resource; other
                        // feeds share their pages through shareFeed.
                        case 1:
                            if (wrapper.isResourceFeed()) {
                                FeedItem feedItem = wrapper.getFeedItem();
                                if (feedItem != null) {
                                    shareResource(feedItem, feedItem.getAnnotation());
                                }
                                break;
                            }
                            shareFeed(wrapper);
                            break;
                        case 2:
                            copyFeed(wrapper.getFeedItem());
                            break;
                        case 4:
                            deleteFeed(wrapper.getFeedItem());
                            break;
                        case 8:
                            annotatePage(wrapper.getFeedItem());
                            break;
                        case 16:
                            commentPage(wrapper.getFeedItem());
                            break;
                        case 32:
                            recordPage(wrapper.getFeedItem());
                            break;
                        case 64:
                            sharePageFeed(wrapper.getFeedItem());
                            break;
                        case 128:
                            editFeedPage(wrapper.getFeedItem());
                            break;
                        case 512:
                            openFeedWith(wrapper);
                            break;
                        case 1024:
                            editPage(wrapper.getFeedItem());
                            break;
                        case 2048:
                            shareFeedLink(wrapper);
                            break;
                        default:
                            break;
                    }
                }
            });
            cPopupMenu.show();
        }
    }

    /**
     * View type 4 opens the feed's annotation resource. View type 5 opens the file of the first
     * page, preferring the file's content view. Otherwise it falls back to the page's content URI
     * named by the file's group name or, if that is empty, the page title.
     */
    private void openFeedWith(FeedItemWrapper content) {
        switch (content.getViewType()) {
            case 4: {
                BoardResource resource = content.getFeedItem().getAnnotation();
                OpenWithUtils.openResource(getActivity(), resource);
                break;
            }
            case 5: {
                PageItem page = content.getFeedItem().getFirstPage();
                if (page != null) {
                    BoardBase board = getBoardDelegate();
                    if (board != null) {
                        PageGroupItem file = board.getFileOfPage(page);
                        if (file != null) {
                            BoardResource resource = file.createContentView();
                            if (resource != null) {
                                OpenWithUtils.openResource(getActivity(), resource);
                                break;
                            }
                            URI uri = page.resolveContentUri();
                            String name = file.getPageGroupName();
                            if (TextUtils.isEmpty(name)) {
                                name = page.getPageTitle();
                            }
                            if (uri != null && !TextUtils.isEmpty(name)) {
                                OpenWithUtils.openFile(getActivity(), Uri.parse(uri.toString()), name);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // bit mask of the actions offered in the feed popup menu
    private int getFeedActions(FeedItemWrapper content) {
        // Starts at -1 and returns -1 for view types without a mask. Or-ing 0x800 into -1 leaves
        // it -1, and the check at the end turns any nonpositive value into -1.
        int actions = -1;
        if (!content.isBoardNoAccess()) {
            switch (content.getViewType()) {
                case 4:
                    // 647 = 512+128+4+2+1, which sets the bits for open with, add to-do, delete,
                    // copy and share in the action switch.
                    actions = 647;
                    break;
                case 5:
                    actions = 647;
                    break;
                case 8:
                    // 135 = 128+4+2+1, the same bits as 647 without open with.
                    actions = 135;
                    break;
                case 12:
                    actions = 135;
                    break;
                default:
                    break;
            }
            // 0x800 is 2048, the share-link bit, added when any of the feed's pages can be shared.
            // For view type 4 this gives 647|2048 = 2695.
            if (FilesShareHelper.hasShareablePages(content.getFeedItem().getPages())) {
                actions |= 0x800;
            }
        } else {
            switch (content.getViewType()) {
                case 4:
                case 5:
                    // Without board access only copy, plus open with for types 4 and 5 (514 =
                    // 512+2), remains.
                    actions = 514;
                    break;
                case 8:
                case 12:
                    actions = 2;
                    break;
                default:
                    break;
            }
        }
        if (actions > 0) {
            return actions;
        }
        return -1;
    }

    /**
     * Routes taps from adapter rows to the matching handler. extra carries an index for the
     * email-resource actions, a to-do item for the to-do actions and an error text for
     * BEGINNING_EDIT.
     */
    @Override
    public void onAction(ChatFeedAdapter.ClickAction action, FeedItemWrapper content, View view, Object extra) {
        switch (action) {
            case AUDIO:
                togglePlayback(content.getFeedItem());
                break;
            case AVATAR:
                openUserProfile(content.getFeedItem(), view);
                break;
            case AVATAR_LONG:
                focusInputForFeed(content, view);
                break;
            case VIDEO:
                showFeedPageResource(content.getFeedItem());
                break;
            case EXTRA:
                showFeedActionMenu(content, view);
                break;
            case PAGE:
                openPage(content.getFeedItem(), PageOpenMode.NORMAL_PAGE);
                break;
            case ANNOTATE:
                openPage(content.getFeedItem(), PageOpenMode.ANNOTATE_PAGE);
                break;
            case EDIT:
                openPage(content.getFeedItem(), PageOpenMode.EDIT_PAGE);
                break;
            case COMMENT:
                openPage(content.getFeedItem(), PageOpenMode.COMMENT_PAGE);
                break;
            case SHARE:
                shareFeed(content);
                break;
            case EMAIL_RESOURCE:
                openResource(content.getFeedItem(), (Integer) extra);
                break;
            case EMAIL_RESOURCE_SHARE:
                shareResourceAt(content.getFeedItem(), ((Integer) extra).intValue());
                break;
            case TODO:
                showTodo(extra);
                break;
            case TODO_ACTIVITIES:
                showTodoActivities(extra);
                break;
            case NOTE:
                recordPage(content.getFeedItem());
                break;
            case CONTAINER_LONG:
            case TODO_LONG:
                getActivity().openContextMenu(view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (delegate != null) {
                    delegate.refresh();
                }
                break;
            // Opens a fixed web address. If the URL cannot be built, null is passed on to
            // AppUtils.openUrl.
            case BEGINNING_ADD_SERVICE: {
                URL url = null;
                try {
                    url = new URL("http://www.service.example");
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                AppUtils.openUrl(ApplicationDelegate.getContext(), url);
                break;
            }
            case BEGINNING_EMAIL_TO_BINDER:
                emailToBinder();
                break;
            case BEGINNING_EDIT:
                if (delegate != null && extra instanceof String) {
                    delegate.showError((String) extra);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the email-address screen in a stack activity, passing the conversation's binder email.
     */
    private void emailToBinder() {
        if (delegate != null && delegate.getConversation() != null) {
            Bundle args = new Bundle();
            args.putString("binder_email", delegate.getConversation().getBinderEmail());
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                    EmailAddressFragment.class.getName(), args);
        }
    }

    private void showTodo(Object todo) {
        if (todo != null && delegate != null) {
            delegate.onMessageAdded((BoardItem) todo);
        }
    }

    private void showTodoActivities(Object todo) {
        if (todo != null && delegate != null) {
            delegate.onMessageUpdated((BoardItem) todo);
        }
    }

    /**
     * Looks up the resource at the given index among the feed's annotations. getResourceAt returns
     * null out of range, and shareResource then does nothing.
     */
    private void shareResourceAt(final FeedItem feedItem, final int index) {
        ResourceFeedShareHelper.getInstance().reset();
        if (feedItem == null) {
            Log.e(TAG, "onEmailResourceShareClick(), feed is null");
            return;
        }
        if (feedItem.getAnnotations() == null) {
            return;
        }
        shareResource(feedItem, getResourceAt(feedItem, index));
    }

    /**
     * Loads ResourceFeedShareHelper with the activity, feed, board and resource, then asks for the
     * resource's public link. A fatal error shows a connectivity alert. Otherwise a HUD waits for
     * event 110 or 111.
     */
    private void shareResource(final FeedItem feedItem, final BoardResource resource) {
        ResourceFeedShareHelper.getInstance().reset();
        if (feedItem != null && resource != null) {
            final BoardBase board = delegate.getConversation();
            if (board != null) {
                ResourceFeedShareHelper.getInstance().setActivity(getActivity());
                ResourceFeedShareHelper.getInstance().setPage(feedItem);
                ResourceFeedShareHelper.getInstance().setFeed(board);
                ResourceFeedShareHelper.getInstance().setResource(resource);
                if (!ErrorHandler.isNonFatalError(getBoardDelegate().requestResourcePublicViewUrl(resource))) {
                    super.showAlert3(getString(R.string.Network_connectivity_is_required_to_complete_the_task));
                    return;
                }
                ProgressHud.showEmpty(getActivity());
            }
        }
    }

    /**
     * Handler message ids: 0 is the recording tick, 1 the playback tick, and 2 the delayed load of
     * older items.
     */
    private static final int MSG_LOAD_MORE = 2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Recording tick. Every 200 ms while recording, the bar shows recordSeconds out of
                // a 60 s cap. After 150 ticks recordSeconds is about 30, so progress is
                // (int)(30*100/60) = 50.
                case 0:
                    // At 60 s the clip is finished and uploaded. This branch queues no further
                    // tick, so the loop ends.
                    if (recordSeconds >= 60.0f) {
                        // notify to save the recording file
                        ChatFragment2.this.finishRecording();
                    } else {
                        if (isRecording) {
                            // Needs onAudioAction to have bound playbackProgressBar and
                            // playbackTimeText first. recordSeconds advances only while the bound
                            // bar's tag is the recording feed. The loop keeps running either way.
                            if((FeedItem)playbackProgressBar.getTag()== recordingFeed){
                                playbackProgressBar.setProgress((int) (recordSeconds * 100.0f / 60.0f));
                                playbackTimeText.setText(ChatFeedAdapter.DURATION_FORMAT.format(recordSeconds));
                                recordSeconds += 0.2;
                            }
                            sendMessageDelayed(obtainMessage(0), 200);
                        }
                    }
                    break;
                // Playback tick. It repeats every 200 ms only while the player runs and the bound
                // bar still belongs to playingFeed; otherwise the loop ends until onAudioAction
                // restarts it.
                case 1:
                    if (isPlaying()) {
                        if ((FeedItem) playbackProgressBar.getTag() == playingFeed) {
                            long remain = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                            // With less than 400 ms left the bar is set full
                            // (duration*100/duration = 100) and the time to 0. Otherwise position
                            // 3000 of 12000 ms gives progress 25 and 9.0 s remaining.
                            if (remain < 400) {
                                playbackProgressBar.setProgress(mediaPlayer.getDuration() * 100 / mediaPlayer.getDuration());
                                playbackTimeText.setText(ChatFeedAdapter.DURATION_FORMAT.format((mediaPlayer.getDuration() - mediaPlayer.getDuration()) / 1000.0f));
                            } else {
                                playbackProgressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                                playbackTimeText.setText(ChatFeedAdapter.DURATION_FORMAT.format((mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000.0f));
                            }
                            sendMessageDelayed(obtainMessage(1), 200);
                        }
                    }
                    break;
                // Loads older items and then moves the selection by the number of rows added, so
                // the row that was on top stays in view. Going from 20 rows to 35 selects row 15.
                case MSG_LOAD_MORE:
                    int oldCount = listView.getCount();
                    feedAdapter.loadRecentItems();
                    feedAdapter.notifyDataSetChanged();
                    listView.setSelection(listView.getCount() - oldCount);
                    refreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Called by the adapter when an audio row binds its bar and time text. The row's tag is cast
     * to FeedItem and its payload picks the loop. RECORDING restarts message 0 after removing
     * queued ones so one recording loop runs; any other state starts message 1.
     */
    @Override
    public void onAudioAction(ProgressBar playbackProgressBar, TextView playbackTimeText, boolean p2p) {
        if(playbackTimeText != null){
            this.playbackProgressBar = playbackProgressBar;
            this.playbackTimeText = playbackTimeText;
            if ( ((FeedItem)playbackProgressBar.getTag()).getPayload() == AudioState.RECORDING) {
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Returns the host's conversation, or null without a host. The adapter and many helpers here
     * use it.
     */
    @Override
    public BoardBase getBoardDelegate() {
        if (delegate != null) {
            return delegate.getConversation();
        }
        return null;
    }
    /**
     * Chat modes for the next sent message. They also serve as popup menu item ids and are saved
     * in instance state.
     */
    private static final int CHAT_OPTION_TODO = 0;
    private static final int CHAT_OPTION_SILENT = 1;
    private static final int CHAT_OPTION_CHAT = 2;

    private int chatOption = CHAT_OPTION_CHAT;// chat

    /**
     * The four page-opening actions share one shape: a null feed is ignored, then openPage runs in
     * the matching mode and the action menu reference is cleared.
     */
    private void annotatePage(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        openPage(feedItem, PageOpenMode.ANNOTATE_PAGE);
        cPopupMenu = null;
    }

    private void editPage(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        openPage(feedItem, PageOpenMode.EDIT_PAGE);
        cPopupMenu = null;
    }

    private void commentPage(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        openPage(feedItem, PageOpenMode.COMMENT_PAGE);
        cPopupMenu = null;
    }

    private void recordPage(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        openPage(feedItem, PageOpenMode.RECORDING_PAGE);
        cPopupMenu = null;
    }

    /**
     * Stops playback before leaving the screen. It clears CreateMeetModel and fills it with the
     * feed's board entry and pages before the invite screen reads it.
     */
    private void sharePageFeed(FeedItem feedItem){
        if (feedItem == null){
            return ;
        }
        // before jump to invite, stop the playback
        stopPlayback();

        CreateMeetModel.getInstance().cleanup();
        CreateMeetModel.getInstance().setBinder(feedItem.getBoardEntry());
        // add the pages to be attached to the meeting
        CreateMeetModel.getInstance().addMembers(feedItem.getPages());

        // launch the InviteMembersFragment
        InviteMembersFragment.launch(getFragmentManager(), getActivity());
        cPopupMenu = null;
    }

    /**
     * Loads PageFeedShareHelper with the board, feed and activity, then attaches the feed to its
     * pages. A fatal error shows a connectivity alert. Otherwise a HUD waits for event 105 or 106
     * to supply the link.
     */
    private void shareFeed(FeedItemWrapper content) {
        PageFeedShareHelper.getInstance().reset();
        if (content == null || delegate == null) {
            return;
        }

        final BoardBase board = delegate.getConversation();
        if (board == null) {
            return;
        }

        final FeedItem feedItem = content.getFeedItem();
        if (feedItem != null) {
            PageFeedShareHelper.getInstance().setFeed(board);
            PageFeedShareHelper.getInstance().setPage(feedItem);
            PageFeedShareHelper.getInstance().setActivity(getActivity());

            if (!ErrorHandler.isNonFatalError(board.attachFeedToPages(feedItem.getPages(), feedItem))) {
                super.showAlert3(getString(R.string.Network_connectivity_is_required_to_complete_the_task));
                return;
            }
            ProgressHud.showEmpty(getActivity());
            cPopupMenu = null;
        }
    }

    /**
     * Unlike shareFeed, this shares right away through PageFeedShareHelper without asking the
     * board for a link.
     */
    private void shareFeedLink(FeedItemWrapper content){
        PageFeedShareHelper.getInstance().reset();
        if (content == null || delegate == null) {
            return;
        }

        final FeedItem feedItem = content.getFeedItem();
        if (feedItem != null) {
            feedItem.getPages();
            PageFeedShareHelper.getInstance().setFeed(delegate.getConversation());
            PageFeedShareHelper.getInstance().setPage(feedItem);
            PageFeedShareHelper.getInstance().setActivity(getActivity());
            PageFeedShareHelper.getInstance().share();
        }
    }

    /**
     * Prepares BoardActionManager with the meet session's board as target and this conversation as
     * source, then opens the folder picker. A feed with an attachment URL is copied as a resource
     * feed; otherwise its pages are copied if there are any.
     */
    private void copyFeed(FeedItem feed){
        cPopupMenu = null;
        if (delegate == null) {
            return;
        }

        final BoardBase sourceboard = delegate.getConversation();
        if (sourceboard == null || feed == null) {
            return;
        }

        BoardActionManager.getInstance().setTargetBoard(MeetSessionState.getInstance().getBoard());
        BoardActionManager.getInstance().setBoardController(sourceboard);

        final Bundle args = new Bundle();
        args.putString("sourceBoardId", sourceboard.getBoardId());
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_current_binder", sourceboard.isLoaded());

        if (feed.hasAttachmentUrl()) {
            args.putString("action_type", "action_copy_feed_resource");
            BoardActionManager.getInstance().setSelectedFeed(feed);
        } else {
            args.putString("action_type", "action_copy_pages");

            List<PageItem> pages = feed.getPages();
            if (pages != null && !pages.isEmpty()) {
                BoardActionManager.getInstance().setSelectedPages(pages);
            }
        }

        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                SelectBinderFragment.class.getName(), args);
    }
    /**
     * Asks for confirmation. On confirm, a feed with a nonempty resource URL is selected and any
     * other feed is deselected. The action menu reference is cleared either way.
     */
    private void deleteFeed(final FeedItem feed){
        if (feed != null) {
            MXAlertDialog.showConfirm(getActivity(), getString(R.string.Delete_this_file_),
                    getString(R.string.Pages_related_with_this_file_also_will_be_deleted),
                    R.string.Delete, new MXAlertDialog.ConfirmCallback() {

                        @Override
                        public void onConfirm() {
                            if (feed != null) {
                                String url = feed.getResourceUrl();
                                if (url != null && url.length() > 0) {
                                    feed.select();
                                } else {
                                    feed.deselect();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    }
            );
        }

        cPopupMenu = null;
    }

    /**
     * Asks for a to-do id in a dialog. For a resource feed the id and the resource's file go to
     * addTodoItem; otherwise the id and the first page go to addTodoPage.
     */
    private void addFeedTodo(final FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_with_edit,null);
        final EditText input = (EditText) dialogView.findViewById(R.id.editText);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.Done, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.hideSoftKeyboard(getActivity(), input);
                        final String title = input.getText().toString();
                        final BoardResource resource = feedItem.getAnnotation();
                        final BoardBase board = getBoardDelegate();
                        if (resource != null) {
                            if (board != null) {
                                final PageGroupItem file = board.getFileOfResource(resource);
                                addTodoItem(file, title);
                            }
                        } else {
                            final PageItem page = feedItem.getFirstPage();
                            addTodoPage(page, title);
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.hideSoftKeyboard(getActivity(), input);
                    }
                });

        Dialog dialog = builder.create();
        // The keyboard is asked to show with the dialog so typing can begin at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void editFeedPage(FeedItem feed) {

        if (feed == null) {
            return;
        }
        addFeedTodo(feed);
        cPopupMenu = null;
    }

    /**
     * Acts only while audio is playing. It stops and resets the player so a new data source can be
     * set, returns playingFeed to NORMAL, and unlocks orientation.
     */
    private void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            setFeedState(playingFeed, AudioState.NORMAL);
            playingFeed = null;
            AndroidUtils.lockOrientation(false, getActivity());
        }
    }

    /**
     * Builds the long-press menu for a list row. All items use group 1 so onContextItemSelected
     * sends them to handleContextMenuItem, and ids 100 to 108 pick the action there.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

            // Lets the fragment add its own items first.
            ChatFragment2.super.onCreateContextMenu(menu, v, menuInfo);

            AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItemWrapper feedItemWrapper = (FeedItemWrapper)listView.getItemAtPosition(info.position);
            if (feedItemWrapper == null){
                return;
            }

            // View type 1 offers copy, then delete when the row is selected or reply when not,
            // then copy-to and, if allowed, add-to-do.
            if(feedItemWrapper.getViewType() == 1){
                menu.add(1, 100, 0, getString(R.string.Copy));
                if (feedItemWrapper.isSelected()) {
                    menu.add(1, 101, 0, getString(R.string.Delete));
                } else {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                menu.add(1, 103, 0, getString(R.string.Copy_to));
                if (FeatureFlags.getInstance().isShowTodo()) {
                    menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                }
            } else if(feedItemWrapper.getViewType() == 0 && feedItemWrapper.isSelected()){
                menu.add(1, 105, 0, getString(R.string.Delete));
            } else if (feedItemWrapper.getViewType() == 11) {
                if (!feedItemWrapper.isTodoDelete()) {
                    menu.add(1, 106, 0, getString(R.string.Copy));
                    menu.add(1, 107, 0, getString(R.string.Copy_to));
                    boolean isBinderLoaded = false;
                    if (delegate != null && delegate.getConversation() != null) {
                        isBinderLoaded = delegate.getConversation().isLoaded();
                    }
                    if (isBinderLoaded) {
                        menu.add(1, 108, 0, getString(R.string.Delete));
                    }
                }
            } else if(feedItemWrapper.getViewType() != 8
                    && feedItemWrapper.getViewType() != 5
                    && feedItemWrapper.getViewType() != 4
                    && feedItemWrapper.getViewType() == 7){
                // The chain of checks before this line only passes for view type 7, which offers
                // copy of the row's link.
                menu.add(1, 100, 0, getString(R.string.Copy));
            }
        }
    };

    /**
     * Group 1 items are handled here. The parent's result is still returned for every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getGroupId() == 1) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request 101 comes from the invite screen that events 230 and 232 start. The type extra
     * echoes that event number, so 230 posts the chosen emails through the page helper and 232
     * through the resource helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> choosedEmails = data.getStringArrayListExtra("data");
                    int type = data.getIntExtra("email_public_link_type", 0);

                    if (type == 230) {
                        PageFeedShareHelper.getInstance().postToFeed(choosedEmails);
                    } else if (type == 232){
                        ResourceFeedShareHelper.getInstance().postToFeed(choosedEmails);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Resolves the long-pressed row from the menu info and runs the chosen action on it.
     */
    private void handleContextMenuItem(MenuItem item){
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final FeedItemWrapper feedItemWrapper = (FeedItemWrapper)listView.getItemAtPosition(menuInfo.position);
        final FeedItem feedItem = ((FeedItemWrapper)listView.getItemAtPosition(menuInfo.position)).getFeedItem();

        switch(item.getItemId()){
            case 100:
                // View type 7 copies the link taken from the feed; other rows copy the comment's
                // file name.
                if (feedItemWrapper.getViewType() == 7) {
                    String url = FeedListAdapter.extractLinkUrl(feedItem);
                    ClipboardUtils.copyText(getActivity(), url);
                } else {
                    ClipboardUtils.copyText(getActivity(), feedItem.getComment().getFileName());
                }

                break;
            case 101:
                if (feedItem != null) {
                    feedItem.deselect();
                }
                break;
            case 102:
                replyToFeed(feedItem);
                break;
            // Opens the forward picker with the comment's file name and invite type CHAT. The pick
            // comes back as event 154, which uploads that file to the chosen board.
            case 103: {
                final PageComment comment = feedItem.getComment();
                if (comment == null) {
                    return;
                }

                final Bundle args =new Bundle();
                args.putString("sourceBoardId", feedItem.getBoardId());
                args.putString("data", comment.getFileName());
                args.putString("invite_type", "CHAT");
                args.putBoolean("show_current_binder", false);

                AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        SelectBinderForwardFragment.class.getName(), args);
                break;
            }
            case 104:{
                final PageComment comment = feedItem.getComment();
                if (comment == null) {
                    return;
                }

                final String todoId = comment.getFileName();
                if (!TextUtils.isEmpty(todoId)) {
                    delegate.getConversation().getTodoById(todoId);
                }
                break;
            }
            case 105:
                if (feedItem != null) {
                    feedItem.deselect();
                }
                // Deleting the row that is playing also stops playback.
                if (feedItem == playingFeed) {
                    // audio playback
                    stopPlayback();
                }
                break;
            case 106: {
                if(feedItem == null){
                    return;
                }

                BoardItem todo = feedItem.getTodo();
                if (todo != null) {
                    String todoId = todo.getId();
                    ClipboardUtils.copyText(getActivity(), todoId);
                }
                break;
            }
            case 107:{
                if(feedItem == null){
                    return;
                }

                BoardItem todo = feedItem.getTodo();
                if (todo != null) {
                    handleTodoAction(todo);
                }
                break;
            }
            case 108: {
                if(feedItem == null){
                    return;
                }

                BoardItem todo = feedItem.getTodo();
                if (todo != null) {
                    BoardBase board = getBoardDelegate();
                    if(board != null) {
                        board.addTodo(todo);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void replyToFeed(FeedItem feedItem) {
        if (inputText == null || feedItem == null
                || TextUtils.isEmpty(feedItem.getDisplayName())) {
            return;
        }

        // The display name is trimmed, so " Ann " becomes "@Ann ". The whole input is replaced,
        // not appended to.
        String display = String.format("@%s ", feedItem.getDisplayName().trim());
        inputText.setText(display);
        // move cursor to end
        Editable editable = inputText.getText();
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }

        // focus the editable field
        inputText.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputText.requestFocus();
                AppUtils.showSoftKeyboard(inputText.getContext(), inputText);
            }
        }, 200);
    }
    public void handleTodoAction(final BoardItem todoItem) {
        if (delegate != null) {
            delegate.onMessageRemoved(todoItem);
        }
    }

    /**
     * Opens the profile only through the SDK profile callback, keyed by the user's phone number.
     * Without a callback or a phone number nothing happens.
     */
    private void openUserProfile(FeedItem item, View view) {
        if (item == null) {
            return;
        }

        UserProfile user = item.findUser();
        if (user == null) {
            return ;
        }

        final UserProfileCallback userProfileCallback = SDKFeatureConfig.getInstance()
                .getUserProfileCallback();
        if (userProfileCallback == null) {
            return;
        }

        if (user != null && !TextUtils.isEmpty(user.getUserPhone())) {
            userProfileCallback.openUserProfile(user.getUserPhone(), null);
        }
    }

    /**
     * focus the input text field
     * @param feedItem  The feed item to be replied
     * @param view  The target view
     */
    private void focusInputForFeed(FeedItemWrapper feedItem, View view) {
        if (feedItem == null) {
            return;
        }

        // only reset reply feed if the feed is not selected
        if (!feedItem.isSelected()) {
            // not selected yet, set the reply flag
            replyToFeed(feedItem.getFeedItem());
        }

        // Also switches the input to child 0, so the reply can be typed right away.
        voiceButton.setChecked(true);
        inputSwitcher.setDisplayedChild(0);
    }

    /**
     * Becomes true on event 61. Event 54 reads it to decide whether the load-more spinner shows.
     */
    private boolean feedsUpToDate;

    /**
     * Becoming visible repaints the list; becoming hidden stops playback and hides the keyboard.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            notifyFeedsChanged();
        } else {
            onHideChat();
        }
    }

    private void notifyFeedsChanged() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void onHideChat() {
        stopPlayback();

        // hide the keyboard
        if (inputText != null) {
            AppUtils.hideSoftKeyboard(inputText.getContext(), inputText);
        }
    }

    /**
     * Handles app messages by their what value. Several of them carry a REQUEST_FROM or
     * invite_type of "CHAT", which this pane sets when it starts the flow.
     */
    @com.squareup.otto.Subscribe
    public void onBelrazoEvent(com.belrazo.binder.event.Message event) {
        int what = event.getWhat();
        switch (what) {
            // Forward result from the picker started in handleContextMenuItem. The bundle's data
            // is the file name, and it is uploaded to the chosen board. Bundles from other invite
            // types are ignored.
            case 154:{
                Bundle bundle = event.getBundle();
                if (bundle == null){
                    break;
                }
                BoardItem3 board = (BoardItem3)event.getReplyTo();
                if (!bundle.getString("invite_type").equals("CHAT")){
                    break;
                }
                String fileName = bundle.getString("data");
                if (!TextUtils.isEmpty(fileName) && board != null) {
                    if(delegate == null){
                        Log.e(TAG, "ConversationModelDelegate not be implemented");
                        break;
                    }

                    delegate.getConversation().uploadFile(fileName, null, 0L, board);
                    AppUtils.showLongToast(getActivity(), R.string.Forwarded_successfully);
                }
                break;
            }
            // The buttons panel asked to close. Unchecking first makes toggleAddPanel hide the
            // layout.
            case 160: {
                Bundle bundle = event.getBundle();
                if (bundle != null && "CHAT".equals(
                        bundle.getString("REQUEST_FROM")) && toolbarButton != null) {
                    toolbarButton.setChecked(false);
                    // close the toolbar panel
                    toggleAddPanel();
                }
                break;
            }
            // Files picked in the panel are imported only when the request came from this pane.
            case 166:
                if ("CHAT".equals(event.getBundle().getString("REQUEST_FROM"))) {
                    importFiles((List<String>) event.getReplyTo());
                }
                break;
            // arg1 is either a time, looked up as a feed, or the feed itself. arg2 must be a board
            // entry; scrollToFeed checks that it is this conversation.
            case 228: {
                FeedItem feedItem;
                if (event.arg1 instanceof Long) {
                    feedItem = getBoardDelegate().getFeedAt(((Long) event.arg1).longValue());
                } else {
                    feedItem = (FeedItem) event.arg1;
                }

                scrollToFeed(feedItem, (BoardItem3) event.arg2);
                break;
            }
            case 230:
            // Opens the invite screen for result 101 with the public link. The event number is
            // passed as the link type so onActivityResult can pick the right share helper.
            case 232: {
                Bundle args = new Bundle();
                args.putInt("invite_type", 9);
                args.putString("public_link",(String)event.getReplyTo());
                args.putInt("email_public_link_type", what);

                AppUtils.startStackActivityForResult(getActivity(), getParentFragment(),
                        101, MXInviteActivity.class, null, args);
                break;
            }
            // Shows the Copying HUD only when the copy concerns this conversation and the fragment
            // is attached. Event 16 or 17 dismisses it.
            case 239: {
                final Object arg = event.getObj();
                if (delegate != null && arg == delegate.getConversation() && !super.isDetached()) {
                    ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Copying));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Bounds-checked lookup among the feed's annotations. With 3 annotations, index 2 returns the
     * last one and index 3 or -1 returns null.
     */
    private BoardResource getResourceAt(final FeedItem feedItem, final int idx) {
        if (feedItem != null && idx >= 0) {
            final List<BoardResource> resources = feedItem.getAnnotations();
            if (idx < resources.size()) {
                return resources.get(idx);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps a resource to its page record on the board by resource id; null inputs give null.
     */
    private PageItem getResourceHandle(final FeedItem feedItem, final BoardResource resource) {
        if (feedItem != null && resource != null) {
            return getBoardDelegate().getRecord(resource.getResourceId());
        } else {
            return null;
        }
    }

    /**
     * Opens the page view at the page record of the tapped resource. It logs and returns when the
     * index has no resource.
     */
    private void openResource(final FeedItem feedItem, final Integer index) {
        final BoardResource resource = getResourceAt(feedItem, index.intValue());
        if (resource == null) {
            Log.e(TAG, "No resource");
            return;
        }

        final PageItem page = getResourceHandle(feedItem, resource);
        if (page != null) {
            PageViewLauncher.openPageViewAtPage(getActivity(), feedItem.getBoardEntry(), page);
        }
    }

    /**
     * Tapping the playing feed stops it. Tapping another feed stops any current audio, takes the
     * comment for the feed's type and plays its local file. When the comment is there but its file
     * is not yet loaded, the feed waits in DOWNLOAD until event 10 plays it.
     */
    private void togglePlayback(FeedItem feedItem) {
        if (feedItem ==  null) {
            return;
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // A feed matches only if it is playingFeed and the player is running. A feed left waiting
        // in DOWNLOAD therefore counts as a new request when tapped again.
        if (isPlayingFeed(feedItem)) {
            mediaPlayer.reset();
            if (!isRecording) {
                AndroidUtils.lockOrientation(false, getActivity());
            }
            setFeedState(feedItem, AudioState.NORMAL);
            playingFeed = null;
        } else {
            if (isPlaying()) {
                mediaPlayer.reset();
                if (!isRecording) {
                    AndroidUtils.lockOrientation(false, getActivity());
                }
                setFeedState(playingFeed, AudioState.NORMAL);
            }

            PageComment comment = null;
            final FeedType type = feedItem.getType();
            if (type == FeedType.FEED_BOARD_COMMENT) {
                comment = feedItem.getComment();
            } else if (type == FeedType.FEED_PAGES_COMMENT){
                comment = feedItem.getPendingComment();
            }

            // Only board comments and page comments with local content can play; other feed types
            // return here without changing state.
            if (comment == null || !comment.hasLocalContent()) {
                return;
            }

            // playingFeed is set before the path check so event 10 can tell that this feed is the
            // one waiting.
            playingFeed = feedItem;
            final String path = comment.loadContent(feedItem);
            if (isEmptyPath(path)) {
                setFeedState(feedItem, AudioState.DOWNLOAD);
                return;
            }
            playAudio(feedItem, path);
        }
    }

    /**
     * True when a pages-create feed has a media page, or a pages-comment feed has local content
     * with a positive length. showFeedPageResource uses it as a gate.
     */
    private boolean hasPageResource(final FeedItem feedItem) {
        if (feedItem == null) {
            return false;
        }

        final FeedType type = feedItem.getType();
        if (type == FeedType.FEED_PAGES_CREATE) {
            final List<PageItem> pages = feedItem.getPages();
            if (pages != null) {
                for (PageItem page : pages) {
                    if (page != null && page.isMediaPage()) {
                        return true;
                    }
                }
            }
        } else if (type == FeedType.FEED_PAGES_COMMENT) {
            final PageComment comment = feedItem.getPendingComment();
            if (comment.hasLocalContent() && comment.getLength() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first media page of a pages-create feed, skipping null entries; other feed types
     * give null.
     */
    private PageItem findPageResource(final FeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }

        final FeedType type = feedItem.getType();
        if (type == FeedType.FEED_PAGES_CREATE) {
            final List<PageItem> pages = feedItem.getPages();
            if (pages != null) {
                for (PageItem page : pages) {
                    if (page != null && page.isMediaPage()) {
                        return page;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Plays a feed's media page in an outside player. Only pages-create feeds get past the type
     * check, even though hasPageResource also accepts page comments.
     */
    private void showFeedPageResource(final FeedItem feedItem) {
        if (feedItem == null || !hasPageResource(feedItem)) {
            return;
        }

        final FeedType type = feedItem.getType();
        if (type == FeedType.FEED_PAGES_CREATE) {
            final PageItem page = findPageResource(feedItem);
            if (page != null) {
                // A local vector URL is wrapped as a file path; without one the page's content URI
                // is used. Video and note pages open as video, audio pages as audio, and other
                // types do nothing.
                String path = page.loadVectorUrl();
                if (TextUtils.isEmpty(path)) {
                    URI uri = page.resolveContentUri();
                    if (uri != null) {
                        path = uri.toString();
                    }
                } else {
                    path = FileType.FILE.wrap(path);
                }

                if (!TextUtils.isEmpty(path)) {
                    stopPlayback();
                    final PageType pageType = page.getPageType();
                    if (pageType == PageType.PAGE_TYPE_VIDEO || pageType == PageType.PAGE_TYPE_NOTE) {
                        AppUtils.playVideo(ApplicationDelegate.getContext(), path);
                    } else if (pageType == PageType.PAGE_TYPE_AUDIO){
                        AppUtils.playAudio(ApplicationDelegate.getContext(), path);
                    }
                }
            }
        }
    }

    /**
     * A feed with pages opens its first non-hidden page. A feed without pages builds a resource
     * from the feed's resource page and opens the file that holds it.
     */
    private void openPage(final FeedItem feedItem, final PageOpenMode mode) {
        if (feedItem == null) {
            return;
        }

        if (feedItem.getFirstPage() == null) {
            BoardPage boardPage = feedItem.getResourceOf();
            BoardResource res = null;
            if (boardPage != null) {
                res = new BoardResource(ApplicationDelegate.getClient());
                res.setCache(null);
                res.setResource(boardPage, feedItem.getBoardId());
            }
            if (delegate != null) {
                BoardBase board = delegate.getConversation();
                if(board != null) {
                    PageGroupItem file = board.getFileOfResource(res);
                    if (file != null) {
                        openPageWith(feedItem, mode, file);
                    }
                }
            }

        } else {
            final List<PageItem> pages = feedItem.getPages();
            PageItem first = null;
            if (pages != null) {
                // The loop stops at the first non-null, non-hidden page. If every page is hidden,
                // first ends as the last entry, so a list of hidden A then hidden B opens B.
                for (int i=0; i<pages.size(); i++) {
                    first = pages.get(i);
                    if (first != null && !first.isHidden()) {
                        break;
                    }
                }
            }
            openPageWith(feedItem, mode, first);
        }
    }

    /**
     * Does nothing without a page or board entry. Otherwise playback stops before the page screen
     * opens in the chosen mode.
     */
    private void openPageWith(final FeedItem feedItem,
                          final PageOpenMode mode,
                          final PageItem page) {
        if (feedItem == null || mode == null) {
            return;
        }

        final BoardItem3 binder = feedItem.getBoardEntry();
        if (page != null && binder != null) {
            // stop the current playback if has
            stopPlayback();

            switch (mode) {
                case NORMAL_PAGE:
                    PageViewLauncher.openPageViewAtPage(getActivity(), binder, page);
                    break;
                case COMMENT_PAGE:
                    PageViewLauncher.openPageViewWithComment(getActivity(), binder, null, page);
                    break;
                case ANNOTATE_PAGE:
                    PageViewLauncher.openPageViewWithAnnotation(getActivity(),
                        binder, page, false);
                    break;
                case EDIT_PAGE:
                    PageViewLauncher.openWebDocumentEditor(getActivity(),
                        binder, page, false);
                    break;

                case RECORDING_PAGE:
                    PageViewLauncher.startRecordingOnOpen(getActivity(),
                        binder, page);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only while the given feed is the one actually playing.
     */
    private boolean isPlayingFeed(FeedItem feedItem) {
        return feedItem == playingFeed && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private boolean isEmptyPath(String path) {
        return TextUtils.isEmpty(path);
    }

    /**
     * Reference match against playingFeed, whether or not the player runs. This lets event 10 find
     * a feed waiting for download.
     */
    private boolean isCurrentPlayingFeed(final FeedItem feedItem) {
        return playingFeed != null ? feedItem == playingFeed : false;
    }

    /**
     * The AudioState is stored as the feed's payload, where the adapter and onAudioAction read it.
     * The list repaints even when the feed is null.
     */
    private void setFeedState(FeedItem feedItem, AudioState state) {
        if (feedItem != null) {
            feedItem.setPayload(state);
        }

        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Plays a local file through the shared player. Any setup failure clears playingFeed and
     * returns the feed to NORMAL. Orientation is locked only when not recording, because recording
     * already holds the lock.
     */
    private void playAudio(final FeedItem feedItem, final String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(audioPath);
            mediaPlayer.setDataSource(fis.getFD());
            // prepare is synchronous, so start right after it is valid. The stream is closed in
            // finally once the player has the descriptor.
            mediaPlayer.prepare();
            if (!isRecording) {
                AndroidUtils.lockOrientation(true, getActivity());
            }
            mediaPlayer.start();
            setFeedState(feedItem, AudioState.PLAYING);
        } catch (final FileNotFoundException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feedItem, AudioState.NORMAL);
        }  catch (final IllegalArgumentException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feedItem, AudioState.NORMAL);
        }  catch (final SecurityException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feedItem, AudioState.NORMAL);
        }  catch (final IllegalStateException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feedItem, AudioState.NORMAL);
        }  catch (final IOException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feedItem, AudioState.NORMAL);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The completion listener is set after every call. On completion it resets the player,
        // clears the tick loop and tries the next feed.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                setFeedState(feedItem, AudioState.NORMAL);
                playingFeed = null;
                handler.removeMessages(1);
                playNextFeed(feedItem);
            }
        });
    }

    /**
     * Plays the adapter's next feed right away when it has the same name as the one that just
     * ended, so consecutive clips play in a row. Otherwise orientation is unlocked unless a
     * recording holds it.
     */
    private void playNextFeed(FeedItem feedItem) {
        FeedItem next = feedAdapter.nextFeed(feedItem);
        if (next != null && feedItem != null && next.getName().equals(feedItem.getName())) {
            togglePlayback(next);
        } else {
            if (!isRecording) {
                AndroidUtils.lockOrientation(false, getActivity());
            }
        }
    }



    /**
     * Tapping the input while the panel is open hides the panel and unchecks the toolbar, leaving
     * room for the keyboard.
     */
    @Override
    public void onClick(View view) {
        if (view == inputText) {
            if (toolbarButton.isChecked()) {
                // close the toolbar panel
                buttonsLayout.setVisibility(View.GONE);
                toolbarButton.setChecked(!toolbarButton.isChecked());
            }
        }
    }

    // paste url or local attachment
    private boolean importFiles(List<String> data) {
        // Warns when the files exceed the size limit, but still uploads every one to this
        // conversation's session. Returns false only without a host.
        if(delegate == null) {
            return false;
        }
        BoardItem3 board = delegate.getConversation().getSession();
        if (FileUtils.exceedsLimit(data)) {
            MXAlertDialog.showSimpleMessage(getActivity(),
                getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation),
                null);
        }

        // support multiple attachment
        for(int i = 0; i < data.size(); i++) {
            uploadFile(data.get(i), UUID.randomUUID().toString(), board);
        }
        return true;
    }

    /**
     * Paths that do not exist on disk are skipped silently, as are calls without a board or host.
     */
    private void uploadFile(String data, String color, BoardItem3 board) {

        File file = new File(data);
        if(!file.exists()) {
            return;
        }

        if (board == null || delegate == null) {
            return;
        }

        final BoardBase boardController = delegate.getConversation();
        if (boardController != null) {
            boardController.uploadFile(data, null, 0L, board);
        }
    }

    /**
     * Clear all the focus of input components.
     */
    private void clearInputFocus() {
        inputText.clearFocus();
        AppUtils.hideSoftKeyboard(getActivity(), inputText);
    }

    /**
     * When the input gains focus the list jumps to its last row. The jump is posted so it runs
     * after the keyboard resize, and it checks that the fragment is still attached.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view.getId() == R.id.et_input) {
            if (hasFocus && feedAdapter != null && listView != null) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached() && listView != null && feedAdapter != null) {
                            listView.setSelection(feedAdapter.getCount() - 1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Scrolls to a feed of this conversation. The target is found again by sequence number. If the
     * adapter has no more items at that position, older ones are loaded first. The selection is
     * set 500 ms later so the list can lay out the new rows.
     */
    private void scrollToFeed(final FeedItem feedItem, final BoardItem3 board) {
        // make sure it's my board
        if (!board.isSameBoard(getBoardDelegate().getSession())) {
            Log.w(TAG, "scrollToFeed: not me binder, skip!");
            return;
        }

        if (feedItem == null) {
            Log.w(TAG, "scrollToFeed: feed is null");
            return;
        }

        final FeedItem target = getBoardDelegate().getFeedAt(feedItem.getSequence());
        int idx = feedAdapter.actorName(target);
        if (!feedAdapter.hasMoreItems(idx)) {
            feedAdapter.loadOlderItems(idx);
            feedAdapter.notifyDataSetChanged();
        }
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int idx = feedAdapter.targetName(target);
                listView.setSelection(idx);
            }
        }, 500);
    }

    /**
     * The filter changes which rows the adapter exposes; the repaint applies it.
     */
    private void showChatFeeds() {
        if (feedAdapter != null) {
            feedAdapter.setFilter(ChatFeedAdapter.FilterMode.CHAT);
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void hideChatFeeds() {
        if (feedAdapter != null) {
            feedAdapter.setFilter(ChatFeedAdapter.FilterMode.NONE);
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the to-do by the typed id and, through its session controller, adds the single page
     * to it. A toast confirms success; a missing to-do or controller does nothing.
     */
    private void addTodoPage(final PageItem page, final String todoId) {

        BoardBase board = getBoardDelegate();
        if (board == null || page == null || TextUtils.isEmpty(todoId)) {
            return;
        }

        BoardItem todo = board.getTodoById(todoId);
        if (todo != null) {
            final SessionController sessionCtl = board.openTodoDetail(todo, (SessionStateListener) null);
            if (sessionCtl != null) {
                //add page to DO
                sessionCtl.addPages(Arrays.asList(new PageItem[]{page}));
                AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
            }
        }
    }

    /**
     * Same lookup as addTodoPage, but hands the file as a one-element list to the session
     * controller's removeItems.
     */
    private void addTodoItem(final PageGroupItem todoItem, final String todoId) {

        BoardBase board = getBoardDelegate();
        if (board == null || todoItem == null || TextUtils.isEmpty(todoId)) {
            return;
        }

        BoardItem todo = board.getTodoById(todoId);
        if (todo != null) {
            final SessionController sessionCtl = board.openTodoDetail(todo, (SessionStateListener) null);
            if(sessionCtl != null)
            {
                //add item to DO
                sessionCtl.removeItems(Arrays.asList(new PageGroupItem[]{todoItem}));
                AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
            }
        }
    }

    /**
     * Sends the input in the current chat mode and then resets the pane. Empty input does nothing.
     * The keyboard is hidden before sending.
     */
    private void sendInput() {
        if (inputText == null) {
            return;
        }

        String input = inputText.getText().toString();
        if (TextUtils.isEmpty(input)) {
            return;
        }

        AndroidUtils.hideKeyboard(ApplicationDelegate.getContext(), inputText);
        if (delegate != null) {
            BoardBase board = delegate.getConversation();
            if (board != null) {
                // To-do mode passes the text to getTodoById. Silent and normal mode post it as a
                // named file titled Web Page when the whole input matches Patterns.WEB_URL,
                // otherwise as a comment.
                switch (chatOption) {
                    case CHAT_OPTION_TODO:
                        // new todo item
                        delegate.getConversation().getTodoById(input);
                        break;
                    case CHAT_OPTION_SILENT:
                    case CHAT_OPTION_CHAT:
                        if(Patterns.WEB_URL.matcher(input).matches()){
                            board.createNamedFile(input, (BoardNode) null, ApplicationDelegate.getString(R.string.Web_Page));
                        } else {
                            board.createComment(input, (String)null, 0L, (String) null);
                        }
                        break;
                    default:
                        break;
                }

                // always reset the read-only flag
                board.setReadOnly(false);
            }
        }

        // The input clears and the mode returns to chat after each send, even without a board, so
        // to-do or silent mode lasts for one message.
        inputText.setText("");
        chatOption = CHAT_OPTION_CHAT;
        updateInputHint();
    }

    /**
     * Each mode sets its own hint and left-side indicator icon; chat mode removes the icon.
     * Unknown values change nothing.
     */
    private void updateInputHint() {
        switch (chatOption) {
            case CHAT_OPTION_TODO:
                if (inputText != null) {
                    inputText.setHint(R.string.Add_a_To_Do_item_);
                    inputText.setCompoundDrawablesWithIntrinsicBounds(
                        ApplicationDelegate.getDrawable2(R.drawable.chat_todo_indicator),
                        null, null, null);
                }
                break;
            case CHAT_OPTION_SILENT:
                if (inputText != null) {
                    inputText.setHint(R.string.Send_a_silent_message_);
                    inputText.setCompoundDrawablesWithIntrinsicBounds(
                        ApplicationDelegate.getDrawable2(R.drawable.chat_silent_indicator),
                        null, null, null);
                }
                break;
            case CHAT_OPTION_CHAT:
                if (inputText != null) {
                    inputText.setHint(R.string.Send_message);
                    inputText.setCompoundDrawablesWithIntrinsicBounds(
                        null,null, null, null);
                }
                break;
            default:
                break;
        }
    }
}
