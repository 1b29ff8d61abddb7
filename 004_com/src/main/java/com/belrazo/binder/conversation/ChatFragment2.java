/*
 * Runs a chat screen for one binder: a ListView of feed items backed by ChatFeedAdapter, an input
 * bar that switches between text and hold-to-talk voice, an audio player for voice comments, and
 * popup and context menus that forward, copy, delete, share, download or open feed items. Data
 * comes from the BinderFileSource that the BoardPagesListener delegate supplies. loadAllFeeds
 * fills the adapter, and the bus handlers onBoardViewEvent and onBelrazoEvent keep it current as
 * creations, updates, upload progress and dialog answers arrive. Recording, playback, share links
 * and the chosen send mode live in fields shared by these handlers. The delegate has to be set
 * before the view is built, because loadFeeds and most actions log or return early without it. A
 * Handler ticks recording and playback progress every 200 ms and also serves pull-to-refresh.
 */
package com.belrazo.binder.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

import com.belrazo.binder.AppContext;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.NotificationCenter;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.board.TodoItem;
import com.belrazo.binder.board.TodoListener;
import com.belrazo.binder.chat.AudioRecorder;
import com.belrazo.binder.chat.ChatAdapter;
import com.belrazo.binder.chat.ChatFeedAdapter;
import com.belrazo.binder.chat.ChatItem;
import com.belrazo.binder.contacts.ContactSelector;
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.event.BoardViewEvent;
import com.belrazo.binder.fragment.BaseFragment2;
import com.belrazo.binder.fragment.ChatButtonsFragment;
import com.belrazo.binder.loader.FileSource;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.MemberPickerFragment;
import com.belrazo.binder.member.MemberProfileFragment;
import com.belrazo.binder.pagecopy.BasePageCopyFragment;
import com.belrazo.binder.pagecopy.CopyToBinderFragment;
import com.belrazo.binder.pageview.PageViewBaseActivity;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.share.ShareMenu;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.FragmentHelper;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.ConfirmDialog;
import com.belrazo.binder.widget.ProgressDialogs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Implements ChatAdapter.Listener so rows report taps through onItemAction and audio rows hand
 * over their progress views through bindAudioPlayer; the click and focus listener interfaces serve
 * the text input field.
 */
public class ChatFragment2 extends BaseFragment2 implements View.OnClickListener, View.OnFocusChangeListener, ChatAdapter.Listener {
    /**
     * Static so the chosen feed is still known when ConfirmDialog's answer arrives as BoardEvent
     * 156 in onBelrazoEvent. It is shared by all instances and cleared after one answer.
     */
    private static FeedItem feedToDelete = null;
    private static final String TAG = ChatFragment2.class.getSimpleName();
    private CheckableImageButton toolbarButton;
    private CheckableImageButton voiceButton;
    private EditText inputEditText;
    private ViewSwitcher inputSwitcher;
    private LinearLayout chatButtonsLayout;

    private ListView chatListView;
    private Button holdTalkButton;

    /**
     * True from a started recording until finishRecording or cancelRecording. Playback code reads
     * it so it does not drop the keep-screen-on flag while recording, and the touch handler
     * ignores a new ACTION_DOWN while it is set.
     */
    private boolean recording;
    /**
     * Elapsed recording time in seconds. Each 200 ms tick of handler message 0 adds 0.2, it resets
     * to 0 when a recording ends, and the tick finishes the recording once it reaches 30.
     */
    private float recordSeconds = 0;
    /**
     * Feed created for the file being recorded. It stays set after finishRecording until
     * BoardViewEvent 9 reports that same feed updated, which is how that event knows this
     * recording's upload landed; cancelRecording unpins and clears it.
     */
    private FeedItem recordingFeed;
    private PageActionMenu feedMenu;
    private ChatFeedAdapter chatAdapter;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Feed whose voice comment is playing or waiting for its audio file. It is set before a
     * download starts so BoardViewEvent 10 can tell whether the ready resource is still the one
     * the user tapped.
     */
    private FeedItem playingFeed = null;
    /**
     * Progress bar and time label of the row last bound through bindAudioPlayer. The handler
     * writes into them only when the bar's tag is the feed being recorded or played.
     */
    private ProgressBar progressBar = null;
    private TextView timeView = null;

    private View dummyView;
    private List<FeedItem> feeds = null;
    /**
     * Share state is set by forwardFeed or openResource before a link request, and read when the
     * dummyView menu is built and its items handled. canEmail allows emailing the whole feed;
     * sharingResource selects the attachment-link path over the public page link.
     */
    private boolean canEmail = false;
    private boolean sharingResource = false;

    private BoardPagesListener modelDelegate;
    private ShareMenu shareManager;
    private List<Page> selectedPages;
    /**
     * shareLink holds the link returned for one attachment (BoardViewEvent 110) and
     * publicShareLink the one for pages (event 1). Each event nulls the other, so only one is live
     * at a time.
     */
    private String shareLink;
    private String publicShareLink;
    private FeedItem currentFeed;
    private Attachment currentResource;
    /**
     * First page of the feed chosen for Add To Do. addTodo stores it while the text dialog is
     * open, and addTodoFromText attaches it to the new item.
     */
    private Page todoPage = null;

    private Button sendButton;
    /**
     * Send mode for the next message, one of the CHAT_OPTION constants, which also serve as popup
     * menu item ids. It is saved in onSaveInstanceState, restored in onCreate and reset to CHAT
     * after every send.
     */
    private int chatOption = ChatFragment2.CHAT_OPTION_CHAT;
    private static final int CHAT_OPTION_TODO = 0;
    private static final int CHAT_OPTION_REQUEST_NORMAL = 1;
    private static final int CHAT_OPTION_CHAT = 2;

    /**
     * Sets the delegate that supplies the binder shown in this chat.
     */
    public void setModelDelegate(BoardPagesListener modelDelegate) {
        this.modelDelegate = modelDelegate;
    }

    /**
     * The keys written here are read back by onCreate (chat_option) and initInput (the two button
     * states). Renaming a key on one side only loses that state when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ToolbarState", this.toolbarButton.isChecked());
        outState.putBoolean("VoiceButtonState", this.voiceButton.isChecked());
        outState.putInt("chat_option", chatOption);
        super.onSaveInstanceState(outState);
    }

    public boolean closeToolbar() {
        // Returns true only when the panel was open and a click was performed to close it.
        if (this.chatButtonsLayout != null && this.chatButtonsLayout.getVisibility() == View.VISIBLE && this.toolbarButton != null) {
            this.toolbarButton.performClick();
            return true;
        }
        return false;
    }

    private SharedPreferences prefs;

    private DownloadManager downloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The adapter, bus registration and share menu are created once per fragment instance, not
        // per view, and are released in onDestroy. Bus events can therefore arrive even while no
        // view exists.
        chatAdapter = new ChatFeedAdapter(AppContext.getContext());
        chatAdapter.setListener(this);
        EventBusHolder.getBus().register(this);
        shareManager = ShareMenu.create();
        prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());

        // upToDate starts false so the first all-feeds-loaded event adds the footer spinner;
        // BoardViewEvent 61 sets it later.
        upToDate = false;
        if (savedInstanceState != null) {
            chatOption  = savedInstanceState.getInt("chat_option", CHAT_OPTION_CHAT);
        } else {
            chatOption = CHAT_OPTION_CHAT;
        }
        Log.d(TAG, "onCreate done");
    }
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ShareMenu gets the activity here, once getActivity() is attached. The binder is set only
        // if the delegate was supplied before this point.
        shareManager.setActivity(getActivity());

        if (modelDelegate != null) {
            shareManager.setBinder(modelDelegate.getBinderSource());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment leaves the foreground. The download receiver
        // registered in onResume is unregistered here, which keeps the two calls paired.
        stopPlayback();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the system download-complete broadcast only while resumed; downloadReceiver
        // then logs the status of the last enqueued download.
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(downloadReceiver, downloadFilter);
        Log.d(TAG, "onResume");
    }


    private void loadFeeds() {
        loadAllFeeds(false);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus first so that no event reaches the adapter after it is released
        // and nulled below.
        EventBusHolder.getBus().unregister(this);
        if (this.chatAdapter != null) {
            ViewRecycler.recycleViews(this.chatAdapter);
            this.chatAdapter.release();
            this.chatAdapter = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (shareManager != null) {
            shareManager.release();
            shareManager = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        return rootView;
    }


    /**
     * Builds the share menu that opens on the invisible dummyView after a share link arrives.
     * Every item is in group 4, which onContextItemSelected routes to handleShareMenuItem: id 5
     * Public Link, 1 Copy, 2 Save to Album and 3 Email. Save to Album is always offered; Email
     * appears when sharing an attachment or when the feed allows email.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == dummyView) {
            menu.setHeaderTitle(R.string.Share_Options);
            menu.addSubMenu(4, 5, 0, R.string.Public_Link);
            menu.addSubMenu(4, 1, 0, R.string.Copy);
            if (this.sharingResource) {
                menu.add(4, 2, 0, AppContext.getString(R.string.Save_to_Album));
                menu.add(4, 3, 0, AppContext.getString(R.string.Email));
            } else if (this.canEmail) {
                menu.add(4, 2, 0, AppContext.getString(R.string.Save_to_Album));
                menu.add(4, 3, 0, AppContext.getString(R.string.Email));
            } else {
                menu.add(4, 2, 0, AppContext.getString(R.string.Save_to_Album));
            }
        }
    }

    /**
     * Pairs with registerForContextMenu(dummyView) in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dummyView != null) {
            unregisterForContextMenu(dummyView);
        }
    }

    private View controlLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        controlLayout = view.findViewById(R.id.layout_chat_control);
        // ChatListView
        this.chatListView = (ListView) view.findViewById(R.id.lv_chat_content_list);
        // When the user starts dragging the list, the input loses focus, the keyboard hides, and
        // an open attachment panel is closed by clicking its toggle.
        this.chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    clearInputFocus();
                    if (toolbarButton != null && toolbarButton.isChecked()) {
                        toolbarButton.performClick();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        this.chatListView.setDivider(null);

        // The adapter is bound before loadFeeds fills it and before the input's focus listener can
        // scroll the list.
        setupAdapter();

        initExtras();

        // savedInstanceState decides whether a new ChatButtonsFragment is added or the restored
        // one is reattached.
        initChatButtons(savedInstanceState);
        initInput(view, savedInstanceState);

        // Recording and playback state is reset each time the view is rebuilt, because the rows
        // and progress bars of the previous view are gone.
        recording = false;
        recordingFeed = null;
        playingFeed = null;
        this.holdTalkButton = (Button) view.findViewById(R.id.btn_hold_talk);
        // Hold-to-talk. ACTION_DOWN starts recording when the raw touch point is at or right of,
        // and at or below, the button's top-left corner in window coordinates. On release or
        // cancel, lifting above the top edge of controlLayout discards the recording and anywhere
        // else finishes and uploads it. holdingTalk records whether the finger is still down so
        // BoardViewEvent 9 can start a follow-up recording. Returning false leaves the button's
        // own press handling active.
        this.holdTalkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int[] location = new int[2];
                v.getLocationInWindow(location);
                int downY = location[1];
                int downX = location[0];
                int[] location2 = new int[2];
                controlLayout.getLocationInWindow(location2);
                int upY = location2[1];
                int upX = location2[0];
                float curY = event.getRawY();
                float curX = event.getRawX();
                if (event.getAction() == MotionEvent.ACTION_DOWN && (!recording)) {
                    holdingTalk = true;
                    if (curY >= downY && curX >= downX) {
                        startRecording();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holdingTalk = false;
                    if (!recording) {
                        return false;
                    }
                    // Releasing above the top of controlLayout, or a cancelled touch, discards the
                    // recording; releasing anywhere else sends it.
                    if (curY < upY || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        cancelRecording();
                    } else {
                        finishRecording();
                    }
                }
                return false;
            }
        });
        loadFeeds();
        dummyView = view.findViewById(R.id.MX_DummyView);
        // Registered for a context menu so the share menu can be opened from code with
        // showContextMenu once a link arrives.
        registerForContextMenu(dummyView);
        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        // The loading spinner stays visible until BoardViewEvent 54 or 61 hides it.
        if (modelDelegate != null && (!modelDelegate.isLoaded())) {
            loadingProgress.setVisibility(View.VISIBLE);
        }


        final CheckBox showChat = (CheckBox) view.findViewById(R.id.show_chat);
        // The checkbox starts hidden. Checking it filters the adapter to chat items, and
        // unchecking it removes the filter.
        showChat.setVisibility(View.GONE);
        showChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showChat.isChecked()) {
                    showChatItems();
                } else {
                    hideChatItems();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh runs through MSG_REFRESH_CHAT_LIST after a one-second delay, and
                // that message stops the spinner when done.
                handler.sendEmptyMessageDelayed(MSG_REFRESH_CHAT_LIST, 1000);
            }
        });

        refreshLayout.setColorScheme(
                R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple
        );

        sendButton = (Button)view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInput();
            }
        });

        ImageButton chatDropdownButton = (ImageButton) view.findViewById(R.id.btn_chat_dropdown);
        chatDropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        // Applies the hint and icon for the chat option restored in onCreate.
        updateInputHint();
    }

    /**
     * Offers send modes as popup items whose ids are the CHAT_OPTION constants. In to-do mode the
     * first item returns to normal chat; otherwise Add To Do appears if branding allows it. When a
     * binder source exists, another item offers normal or silent sending depending on
     * fileSource.isVisible(). Picking silent enables the source and any other mode disables it;
     * sendInput disables it again after each send.
     */
    private void showPopupMenu(View v) {

        if (modelDelegate == null) {
            return;
        }
        final BinderFileSource fileSource = modelDelegate.getBinderSource();
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                BinderFileSource fileSource = modelDelegate.getBinderSource();
                switch (item.getItemId()) {
                    case CHAT_OPTION_TODO:
                        if (fileSource != null) {
                            fileSource.setEnabled(false);
                        }
                        chatOption = CHAT_OPTION_TODO;
                        break;
                    case CHAT_OPTION_REQUEST_NORMAL:
                        if (fileSource != null) {
                            fileSource.setEnabled(true);
                        }
                        chatOption = CHAT_OPTION_REQUEST_NORMAL;
                        break;
                    case CHAT_OPTION_CHAT:
                        if (fileSource != null) {
                            fileSource.setEnabled(false);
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

        if (chatOption == CHAT_OPTION_TODO) {
            popup.getMenu().add(0, CHAT_OPTION_CHAT, 0, R.string.Send_a_message);
        } else if (BrandingConfig.getInstance().isShowTodo()) {
            popup.getMenu().add(0, CHAT_OPTION_TODO, 0, R.string.Add_a_To_Do_item);
        }
        if (fileSource != null) {
            boolean visible = fileSource.isVisible();
            popup.getMenu().add(0, visible ? CHAT_OPTION_CHAT : CHAT_OPTION_REQUEST_NORMAL, 0, visible ?
                    R.string.Send_a_message : R.string.Send_a_silent_message);
        }
        popup.show();
    }

    /**
     * Stops the recorder and keeps the file, clears the recording state, then uploads it. The
     * keep-screen-on flag is dropped only if no playback is running. recordingFeed stays set for
     * uploadRecording2 and BoardViewEvent 9.
     */
    private void finishRecording() {
        AudioRecorder.getInstance().stopRecording(false);

        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            DeviceUtils.setKeepScreenOn(false, getActivity());
        }
        recording = false;
        recordSeconds = 0;
        AudioRecorder.getInstance().stopRecording(false);
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            DeviceUtils.setKeepScreenOn(false, getActivity());
        }
        recordSeconds = 0;
        uploadRecording2();
    }

    /**
     * Stops the recorder and discards the file, then unpins the feed that startRecording created
     * for it and forgets that feed. The screen flag is released only when nothing is playing.
     */
    private void cancelRecording() {
        AudioRecorder.getInstance().stopRecording(true);

        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            DeviceUtils.setKeepScreenOn(false, getActivity());
        }
        recording = false;
        recordSeconds = 0;

        if (recordingFeed != null) {
            recordingFeed.unpin();
            recordingFeed = null;
        }
    }

    /**
     * Creates a new voice file, asks the binder source for a feed for that path and marks it
     * RECORDING. The adapter draws that row with a progress bar and its bindAudioPlayer call
     * starts the 200 ms tick. Playing audio is stopped and the screen kept on. If the recorder
     * fails to start, cancelRecording undoes the feed; a null feed leaves recording false.
     */
    private void startRecording() {
        if (modelDelegate == null) {
            Log.e(TAG, "ConversationModelDelegate not be implemented");
            return;
        }
        AudioRecorder.getInstance().createVoiceFile();
        String path = AudioRecorder.getInstance().getFilePath();

        if (path == null) {
            Log.e(TAG, "getRecordAbsPath is null");
            return;
        }
        // create audio file feed
        recordingFeed = modelDelegate.getBinderSource().getPage(path);
        setFeedState(recordingFeed, ChatAdapter.AudioState.RECORDING);
        this.chatAdapter.notifyDataSetChanged();
        if (recordingFeed != null) {
            recording = true;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                stopPlayback();
            }
            DeviceUtils.setKeepScreenOn(true, getActivity());
            if (!AudioRecorder.getInstance().startRecording()) {
                cancelRecording();
            }
        }
    }

    /**
     * The text watcher swaps the send and voice buttons: any text shows Send and hides the voice
     * toggle, and empty text does the reverse. A long press forces the keyboard open. Button
     * states come from the saved bundle and default to voice checked with the panel closed.
     */
    private void initInput(View view, Bundle savedInstanceState) {
        this.inputEditText = (EditText) view.findViewById(R.id.et_input);
        this.inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    sendButton.setVisibility(hasText?View.VISIBLE:View.GONE);
                }
                if (voiceButton != null) {
                    voiceButton.setVisibility(hasText?View.GONE:View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.inputEditText.setOnFocusChangeListener(this);
        this.inputEditText.setOnClickListener(ChatFragment2.this);
        this.inputEditText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                UiUtils.showKeyboard(inputEditText.getContext(), inputEditText);
                return false;
            }
        });

        if (savedInstanceState != null) {
            initVoiceButton(view, savedInstanceState.getBoolean("VoiceButtonState"));
            initToolbar(view, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            initVoiceButton(view, true);
            initToolbar(view, false);
        }
    }

    private ChatButtonsFragment chatButtonsFragment;
    /**
     * On a fresh start the buttons fragment is added into layout_chat_buttons. After recreation
     * the FragmentManager restores it, so it is looked up by container and only its listener is
     * set again. The parent fragment is cast to ChatButtonsListener, so a parent that does not
     * implement it throws ClassCastException.
     */
    private void initChatButtons(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            this.chatButtonsFragment = new ChatButtonsFragment();
            this.chatButtonsFragment.setListener((ChatButtonsFragment.ChatButtonsListener) this.getParentFragment());
            FragmentHelper.addFragment(getChildFragmentManager(), this.chatButtonsFragment, null, R.id.layout_chat_buttons);
        } else {
            this.chatButtonsFragment = (ChatButtonsFragment) FragmentHelper.findFragment(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (this.chatButtonsFragment != null) {
                this.chatButtonsFragment.setListener((ChatButtonsFragment.ChatButtonsListener) this.getParentFragment());
            }
        }
    }

    private void initExtras() {
    }

    /**
     * True while a finger is down on the hold-to-talk button; BoardViewEvent 9 reads it to decide
     * whether to start the next recording right away.
     */
    private boolean holdingTalk;



    /**
     * Reads the recorded file's duration in milliseconds from its metadata and passes it, with the
     * Audio title, to updatePage for recordingFeed. Any failure while opening or reading the file
     * is logged and the update is skipped; a missing duration tag leaves 0. The finally block
     * closes the stream and releases the retriever on both paths, including after the early
     * return.
     */
    private void uploadRecording2() {
        if (modelDelegate == null) {
            Log.e(TAG, "ConversationModelDelegate not be implemented");
            return;
        }

        String path = AudioRecorder.getInstance().getFilePath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (recordingFeed == null || getActivity() == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream fis = null;
        long duration = 0;
        try {
            fis = new FileInputStream(path);
            retriever.setDataSource(fis.getFD());
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!StringUtils.isEmpty(durationStr)) {
                duration = Long.parseLong(durationStr);
            }


        } catch (Throwable e) {
            Log.e(TAG, "uploadRecording()", e);
            return;
        } finally   {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // release all resources occupied by the retriever.
            retriever.release();

        }
        modelDelegate.getBinderSource().updatePage(recordingFeed,
                getActivity().getString(R.string.Audio),
                duration);

    }

    /**
     * The toggle starts disabled, and BoardViewEvent 54 enables it once feeds are loaded. If
     * InviteManager supplies a dismiss listener, that listener handles clicks and
     * chatButtonsLayout is never looked up, so updateToolbar and closeToolbar do nothing.
     * Otherwise the panel follows the checked state through updateToolbar, which is applied once
     * here for the restored state.
     */
    private void initToolbar(View view, boolean savedToolbarButtonState) {
        this.toolbarButton = (CheckableImageButton) view
                .findViewById(R.id.iv_addbutton);
        this.toolbarButton.setEnabled(false);
        this.toolbarButton.setChecked(savedToolbarButtonState);
        this.toolbarButton.setVisibility(BrandingConfig.getInstance().isShowAddFile() ? View.VISIBLE : View.GONE);
        View.OnClickListener toolbarButtonClickListener = InviteManager
                .getInstance().getDismissListener();
        if (toolbarButtonClickListener == null) {
            toolbarButtonClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateToolbar();
                }
            };
            this.chatButtonsLayout = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
            updateToolbar();
        } else {
            InviteManager.getInstance().setRequestSource("CHAT");
            this.toolbarButton.refreshState();
        }

        this.toolbarButton.setOnClickListener(toolbarButtonClickListener);

    }

    /**
     * Opening the panel hides the keyboard but gives the input focus, and posts BoardEvent 167 on
     * the bus before showing the panel; closing only hides it. BoardEvent 160 in onBelrazoEvent
     * unchecks the toggle and runs this to close the panel.
     */
    private void updateToolbar() {
        if (this.chatButtonsLayout != null && this.toolbarButton != null) {
            UiUtils.hideKeyboard(this.inputEditText.getContext(), this.inputEditText);
            if (this.toolbarButton.isChecked()) {
                this.inputEditText.requestFocus();
                EventBusHolder.getBus().post(new BoardEvent(167));
                this.chatButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                this.chatButtonsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The checked state selects child 0 of the view switcher; unchecked selects child 1 and hides
     * the keyboard. The click listener reapplies this after each toggle.
     */
    private void initVoiceButton(View view, boolean savedState) {
        this.voiceButton = (CheckableImageButton) view
                .findViewById(R.id.iv_textorvoice);
        this.inputSwitcher =  (ViewSwitcher) view.findViewById(R.id.vs_viewSwitcher);

        this.voiceButton.setChecked(savedState);
        updateVoiceSwitcher();
        if (null != this.voiceButton) {
            this.voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateVoiceSwitcher();
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }
    }

    private void updateVoiceSwitcher() {
        if (this.voiceButton != null && this.inputSwitcher != null) {
            if (this.voiceButton.isChecked()) {
                this.inputSwitcher.setDisplayedChild(0);
            } else {
                // hide keyboard
                UiUtils.hideKeyboard(getActivity(), inputEditText);
                this.inputSwitcher.setDisplayedChild(1);
            }
        }
    }

    private void setupAdapter() {
        if (getActivity() == null) {
            Log.d("MXChatFragment", "mBoardViewModel is null");
            return;
        }
        bindAdapter();
    }
    /**
     * Handler message codes. Code 0, the recording tick, is used as a literal.
     */
    private static final int MSG_PLAYBACK_UPDATE = 1;
    private static final int MSG_REFRESH_CHAT_LIST = 2;
    private ProgressBar loadingProgress;
    private boolean upToDate;
    /**
     * Spinner added as a list footer while the board is not yet up to date. It is built with the
     * application context when the fragment is constructed.
     */
    private final ProgressBar footerProgress = new ProgressBar(AppContext.getContext());


    /**
     * Reacts to board view events from the bus, chosen by event.getAction(). Several actions only
     * log. The rest redraw the list, update upload or conversion progress on a feed, continue
     * voice recording or playback, or complete a share-link request by storing the link and
     * opening the dummyView share menu.
     */
    @com.d.a.k
    public void onBoardViewEvent(BoardViewEvent event) {
        switch (event.getAction()) {
            // A page share link arrived. It becomes publicShareLink and shareLink is cleared, so
            // the share handlers take the page-link path. An empty URL shows a retry message
            // instead.
            case 1:
            {
                String url = (String) event.getData();
                ProgressDialogs.dismiss();
                if (TextUtils.isEmpty(url)) {
                    super.showMessage(getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                    return;
                }
                this.publicShareLink = url;
                this.shareLink = null;
                if (dummyView != null) {
                    dummyView.showContextMenu();
                }
            }
            break;
            case 2:
            {
                // Only dismisses the progress dialog that was shown while the link was requested.
                ProgressDialogs.dismiss();
            }
            break;
            case 8:
            {
                // New feed. If getWebLinkUrl reports true, nothing more happens here; otherwise
                // the feed's converted chat items are handed to the adapter.
                FeedItem feed = (FeedItem) event.getData();
                if (chatAdapter == null || feed == null) {
                    return;
                }
                Log.d(TAG, "Action_onBoardFeedCreated, " + feed.toString());
                if (chatAdapter.getWebLinkUrl(feed)) {
                    return;
                }
                chatAdapter.setItems(ChatItemConverter.convert(feed));
                chatAdapter.notifyDataSetChanged();
            }
            break;

            case 9: {
                Log.d(TAG, "Action_onBoardFeedUpdated");
                FeedItem p = (FeedItem) event.getData();
                // When the updated feed is the one just recorded, its upload has completed: the
                // row returns to NORMAL and recordingFeed is cleared. If the finger is still on
                // the hold-to-talk button, a new recording starts. It is posted to the handler so
                // it runs after this event has been handled.
                if (p != null && p == recordingFeed) {

                    setFeedState(recordingFeed, ChatAdapter.AudioState.NORMAL);
                    recordingFeed = null;
                    if (handler != null) {
                        handler.post (new Runnable() {
                            @Override
                            public void run() {
                                if (holdingTalk) {
                                    startRecording();
                                }
                            }
                        });
                    }
                }
                chatAdapter.notifyDataSetChanged();
            }
            break;
            case 10:
            {
                Log.d(TAG, "Action_onFeedResourceReady");
                // A voice resource finished downloading. It plays only if it is still the feed the
                // user last tapped (playingFeed); otherwise its row just returns to NORMAL.
                FeedItem feed = (FeedItem) event.getData();
                if (isCurrentFeed(feed)) {
                    Comment comment = feed.getCommentItem();
                    if (comment == null) {
                        return;
                    }
                    playAudio(feed, comment.getAudioPath(feed));
                } else {
                    setFeedState(feed, ChatAdapter.AudioState.NORMAL);
                }
            }
            break;
            case 11:
            {
                Log.d("BoardViewEvent", "Action_onResourceFeedDownloadProgress");
            }
            break;
            case 12:
            {
                Log.d("BoardViewEvent", "Action_onBoardCommentCreate");
            }
            break;
            case 16:
                chatAdapter.notifyDataSetChanged();
                break;
            case 17:
                chatAdapter.notifyDataSetChanged();
                break;
            case 18:
            {
                // Conversion progress; data holds the feed, a total count and a done count.
                // Conversion fills the band above 66 percent. For example, 1 of 2 gives (0.66 +
                // 0.5/3) × 100 ≈ 82.7, and 2 of 2 gives about 99.3, with a cap at 100. The feed's
                // progress only moves up, and a total of zero is skipped.
                Object[] objects = (Object[]) event.getData();
                FeedItem feed = (FeedItem)objects[0];
                if (feed == null) {
                    Log.e("#####ConvertProgress", "Feed is null");
                    return;
                }

                int totalCount = ((Integer)objects[1]).intValue();
                int progress = ((Integer)objects[2]).intValue();

                if (totalCount > 0) {
                    double percentage = (0.66 + (float)progress/totalCount/3.0)*100;
                    if (percentage >= 100) {
                        percentage = 100;
                    }
                    double currentProgresss = feed.getProgress();
                    feed.setProgress(percentage > currentProgresss ? percentage : currentProgresss);
                    if (chatAdapter != null) {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 48:
            {
                Log.d("BoardViewEvent", "Action_boardPageCreated");
            }
            break;
            case 49:
            {
                chatAdapter.notifyDataSetChanged();
                Log.d("BoardViewEvent", "Action_boardPageUpdated");
            }
            break;
            case 50:
            {
                FeedItem feed = (FeedItem) event.getData();
                chatAdapter.removeFeed(feed);
                chatAdapter.notifyDataSetChanged();
            }
            break;
            case 51:
                chatAdapter.notifyDataSetChanged();
                break;
            case 52:
                chatAdapter.notifyDataSetChanged();
                break;
            case 53: {
                refreshFirstItem();
            }
            break;
            case 54:
            {
                Log.d("BoardViewEvent", "Action_onAllFeedsLoaded");
                // All feeds loaded: the list is rebuilt, the toolbar toggle is enabled and the
                // spinner hidden. The footer spinner is added unless event 61 already marked the
                // board up to date. event.value must be a non-null Boolean, since it is unboxed.
                Boolean latRead = (Boolean) event.value;
                loadAllFeeds(latRead.booleanValue());
                this.toolbarButton.setEnabled(true);
                // Dismiss loading progress
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }
                if (!upToDate) {
                    showFooter();
                }


            }
            break;

            case 59:
            {
                Log.d("BoardViewEvent", "Action_onBoardUpToDate");
            }
            break;
            case 61:
            {
                Log.d("BoardViewEvent", "Action_onBoardUpToDate");
                // Board is up to date: upToDate is set so a later event 54 adds no footer, and the
                // current footer and spinner are removed.
                upToDate = true;
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }
                hideFooter();
            }
            break;
            case 100:
            {
                Log.d("BoardViewEvent", "Action_onBoardResourceUploadFailedWithFeed");
            }
            break;
            case 101:
            {
                // Upload progress, with the feed and a progress value. For page-convertible types,
                // upload fills 33 to 66 percent and leaves the rest to conversion (case 18): 0.5
                // gives (0.33 + 0.5/3) × 100 ≈ 49.7, capped at 66. Other types fill 50 to 100
                // percent, so 0.5 gives 75. As in case 18, progress never decreases.
                Object[] objects = (Object[]) event.getData();
                FeedItem feed = (FeedItem)objects[0];
                if (feed == null) {
                    return;
                }
                double progress = ((Double)objects[1]).doubleValue();
                String type = MimeUtils.getExtension(feed.getPageName());

                double percentage = 0;
                if (MimeUtils.isPageConvertible(type)) {
                    percentage = (0.33 + progress/3)*100;
                    if (percentage >= 66)  {
                        percentage = 66;
                    }
                } else {
                    percentage = (0.5 + progress/2)*100;
                    if (percentage >= 100)  {
                        percentage = 100;
                    }
                }

                double currentProgresss = feed.getProgress();
                feed.setProgress(percentage > currentProgresss ? percentage : currentProgresss);

                if (chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }

            }
            break;
            case 102:
            {
                Log.d("BoardViewEvent", "Action_onBoardResourcesUploadPathReadyWithFeed");
            }
            break;
            case 103:
            {
                Log.d("BoardViewEvent", "Action_onMediaCommentPublicViewUrlRequestSuccess");
            }
            break;
            case 104:
            {
                Log.d("BoardViewEvent", "Action_onMediaCommentPublicViewUrlRequestFailed");
            }
            break;
            case 105:
            {
                Log.d("BoardViewEvent", "Action_onPagePublicViewUrlRequestSuccess");
            }
            break;
            case 106:
            {
                Log.d("BoardViewEvent", "Action_onPagePublicViewUrlRequestFailed");
            }
            break;
            case 107:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.Failed));
                builder.setMessage(getActivity().getString(R.string.Failed_to_convert_uploaded_file_to_pages));
                builder.setPositiveButton(getActivity().getString(R.string.OK),  null);
                builder.show();
            }
            break;
            case 110:
            {
                // An attachment share link arrived. The attachment, its pages and the link are
                // stored and publicShareLink is cleared, so handleShareMenuItem takes the
                // attachment branch. Then the share menu opens on dummyView.
                Attachment attachment = (Attachment) event.getSource();
                String url = (String) event.getData();
                ProgressDialogs.dismiss();
                if (TextUtils.isEmpty(url)) {
                    super.showMessage(getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                    return;
                }
                this.currentResource = attachment;
                this.selectedPages = getResourcePages(this.currentFeed, attachment);
                this.shareLink = url;
                this.publicShareLink = null;
                if (this.dummyView != null) {
                    this.dummyView.showContextMenu();
                }
            }
            break;
            case 111:
            {
                ProgressDialogs.dismiss();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Redraws only when the first visible row is the board-creation item and leaves the list alone
     * otherwise. The bounds check also rules out -1, which getFirstVisiblePosition can return.
     */
    private void refreshFirstItem() {
        if (this.chatListView != null && this.chatAdapter != null) {
            int position = this.chatListView.getFirstVisiblePosition();
            if (position != -1 && position < this.chatAdapter.getCount()) {
                ChatItem item = chatAdapter.getItem(position);
                if (item != null) {
                    PageTypes.FeedType type = item.getFeedType();
                    if (type == PageTypes.FeedType.FEED_BOARD_CREATE) {
                        this.chatAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Replaces the adapter's items with every page the binder source lists, converted to chat
     * items. Clearing first keeps repeated calls from duplicating rows.
     */
    private void loadAllFeeds(boolean updateListView) {
        Log.d(TAG, "getAllFeeds");
        if (modelDelegate == null || modelDelegate.getBinderSource() == null) {
            Log.e(TAG, "ConversationModelDelegate not be implemented");
            return;
        }

        BinderFileSource session = modelDelegate.getBinderSource();
        int oldsize = 0;
        if (feeds != null) {
            oldsize = feeds.size();
        }
        this.feeds = session.listPages();
        this.chatAdapter.clearItems();
        this.chatAdapter.setItems(ChatItemConverter.convertAll(this.feeds));
        this.chatAdapter.notifyDataSetChanged();
        this.chatListView.setHeaderDividersEnabled(false);
        if (oldsize != this.feeds.size()) {
        }
        if (modelDelegate.isLoaded()) {
        }
        Log.d(TAG, "getAllFeeds  done");
    }

    /**
     * Adds the spinner only when exactly one footer is already present, so repeated calls do not
     * stack copies. hideFooter removes it only when more than one footer exists.
     */
    private void showFooter() {
        if (chatListView != null && chatListView.getFooterViewsCount() == 1) {
            chatListView.addFooterView(footerProgress);
        }
    }

    private void hideFooter() {
        if (chatListView != null && chatListView.getFooterViewsCount() > 1){
            chatListView.removeFooterView(footerProgress);
        }
    }

    /**
     * Long-press menus on rows come from contextMenuListener; onCreateContextMenu handles only
     * dummyView.
     */
    private void bindAdapter() {
        // Binder feed adapter
        this.chatListView.setAdapter(this.chatAdapter);
        this.chatListView.setOnCreateContextMenuListener(contextMenuListener);
    }

    /**
     * Popup for a row's extra button. Its items come from getFeedMenuFlags, and each action value
     * is the same bit used there (4 deletes, 512 downloads), matching the ids in
     * handleChatMenuItem.
     */
    private void showFeedMenu(ChatItem feed, View view) {
        if (feed == null) {
            return;
        }
        this.feedMenu = new PageActionMenu(view);
        int flags = getFeedMenuFlags(feed);
        this.feedMenu.addMenuItems(flags);
        this.feedMenu.setTarget(feed);
        this.feedMenu.setListener(new PageActionMenu.ActionListener() {
            @Override
            public void onActionSelected(int action, Object target) {
                ChatItem item = (ChatItem) target;
                switch (action) {
                    case 1:
                        forwardFeed(item);
                        break;
                    case 2:
                        copyFeed(item.getFeed());
                        break;
                    case 4:
                        deleteFeed(item.getFeed());
                        break;
                    case 8:
                        annotatePage(item.getFeed());
                        break;
                    case 16:
                        commentPage(item.getFeed());
                        break;
                    case 32:
                        recordPage(item.getFeed());
                        break;
                    case 64:
                        shareFeed(item.getFeed());
                        break;
                    case 128:
                        addTodo(item.getFeed());
                        break;
                    case 512:
                        downloadResource(item);
                        break;
                    case 1024:
                        editPage(item.getFeed());
                        break;
                    default:
                        break;
                }
            }
        });
        this.feedMenu.show();
    }

    /**
     * Type 4 downloads the feed's annotation attachment under its own name, and type 5 downloads
     * the first page's video as the page name plus .mp4. Any other type, or a missing attachment
     * or page, leaves the URI null, and downloadFile then shows the failure alert.
     */
    private void  downloadResource(ChatItem item) {
        URI fileUri = null;
        String fileName = "";
        switch (item.getType()) {
            case 4:
                Attachment attachment = item.getFeed().createAnnotationItem();
                if (attachment != null) {
                    fileUri = attachment.getUri();
                    fileName = attachment.getName();
                }
                break;
            case 5:
                Page firstPage = item.getFeed().getFirstPage();
                if (firstPage != null) {
                    fileUri = firstPage.getVideoUri();
                    fileName = firstPage.getName() + ".mp4";
                }
                break;
            default:
                break;
        }

        downloadFile(fileUri, fileName);
    }

    /**
     * Queues the file with the system DownloadManager into Downloads/ChatFiles, over Wi-Fi or
     * mobile data, with a notification that stays after completion. The MIME type comes from the
     * lowercased name. Only the latest download id is kept, in default preferences under
     * download_id, so the receiver checks the most recent download only.
     */
    private void downloadFile(URI fileUri, String fileName) {

        if (fileUri == null) {
            UiUtils.showAlert(getActivity(), getString(R.string.Download_failed_please_try_again));
            return;
        }

        downloadManager = (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUri.toString()));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS + "/ChatFiles"
                , fileName);
        request.setTitle(fileName);
        request.setDescription(getString(R.string.belrazo_app_name));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        String mineType = MimeUtils.getMimeType(fileName.toLowerCase());
        request.setMimeType(mineType);
        long downloadId = downloadManager.enqueue(request);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("download_id", downloadId);
        editor.commit();

        UiUtils.showToast(AppContext.getContext(), R.string.Downloading);
    }



    /**
     * Runs for every completed download on the device while the fragment is resumed. It looks up
     * the stored download id and logs that download's status.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // no download was started by this fragment instance
            if (downloadManager == null) {
                return;
            }
            logDownloadStatus();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(prefs.getLong("download_id", 0));
            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
            }
        }
    };

    /**
     * Queries the download stored under download_id and logs its status, with a reason name for
     * paused and failed states. A query with no row logs nothing. downloadManager must already be
     * set, and the receiver checks this before calling.
     */
    private void logDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        long downloadedId = prefs.getLong("download_id", 0);
        query.setFilterById(downloadedId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);
            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(columnReason);

            switch(status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.e(TAG, "download successful");
                    break;
                case DownloadManager.STATUS_PAUSED:
                    String reasonString = "";
                    switch(reason){
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            reasonString = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            reasonString = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            reasonString = "PAUSED_WAITING_TO_RETRY";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            reasonString = "PAUSED_UNKNOWN";
                            break;
                    }
                    Log.e(TAG, "download paused = " +reasonString);
                    break;
                case DownloadManager.STATUS_FAILED:
                    String reasonString2 = "";
                    switch(reason){
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            reasonString2 = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            reasonString2 = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            reasonString2 = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            reasonString2 = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            reasonString2 = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            reasonString2 = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            reasonString2 = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            reasonString2 = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            reasonString2 = "ERROR_UNKNOWN";
                            break;
                    }
                    Log.e(TAG, "download failed = " +reasonString2);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Log.e(TAG, "download running");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Log.e(TAG, "download pending");
                    break;
            }
        }
    }

    /**
     * Returns a bitmask read by addFeedMenuItems: 0x1 Share, 0x2 Forward, 0x4 Delete, 0x8
     * Annotation, 0x10 Comments, 0x20 Note, 0x80 Add To Do, 0x200 Download, 0x400 Edit. On
     * editable boards, images get 551 (Download, Note, Delete, Forward, Share), other type-4 files
     * 519 (Download, Delete, Forward, Share), type 5 gets 647 (those plus Add To Do), and types 8
     * and 12 get 135 (To Do, Delete, Forward, Share). Read-only boards get 514 (Download, Forward)
     * or 2 (Forward). Any other type keeps -1, which has every bit set.
     */
    private int getFeedMenuFlags(ChatItem item) {
        int flags = -1;
        if (!item.isBoardReadOnly()) {
            switch (item.getType()) {
                case 4:
                    if (item.isImageFile()) {
                        flags = 551;
                    } else {
                        flags = 519;
                    }
                    break;
                case 5:
                    flags = 647;
                    break;
                case 8:
                case 12:
                    flags = 135;
                    break;
            }
        } else {
            switch (item.getType()) {
                case 4:
                case 5:
                    flags = 514;
                    break;
                case 8:
                case 12:
                    flags = 2;
                    break;
            }
        }
        return flags;
    }


    @Override
    public void onItemAction(ChatAdapter.ClickAction action, ChatItem item, View view, Object param) {
        switch (action) {
            case AUDIO:
               playFeed(item.getFeed());
                break;
            case EXTRA:
                showFeedMenu(item, view);
                break;
            case AVATAR:
                openProfile(item.getFeed(), view);
                break;
            case AVATAR_LONG:
                showTextInput(item, view);
                break;
            case PAGE:
                openPage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case ANNOTATE:
                openPage(item.getFeed(), PageMode.ANNOTATE_PAGE);
                break;
            case EDIT:
                openPage(item.getFeed(), PageMode.EDIT_PAGE);
                break;
            case COMMENT:
                openPage(item.getFeed(), PageMode.COMMENT_PAGE);
                break;
            case SHARE:
                forwardFeed(item);
                break;
            case EMAIL_RESOURCE:
                previewResource(item.getFeed(), (Integer)param);
                break;
            case EMAIL_RESOURCE_SHARE:
                openResource(item.getFeed(), (Integer)param);
                break;
            case TODO:
                openTodo(param);
                break;
            case VIDEO:
                playPageMedia(item.getFeed());
                break;
            case NOTE:
                recordPage(item.getFeed());
                break;
            case CONTAINER_LONG:
            case TODO_LONG:
                getActivity().openContextMenu(view);
                break;

            case BEGINNING_ADD_MEMBERS:
                if (modelDelegate != null) {
                    modelDelegate.onAddMembers();
                }
                break;
            case BEGINNING_EDIT:
                if (modelDelegate != null && param instanceof String) {
                    modelDelegate.onEditBinder((String)param);
                }
                break;
            default:
                break;
        }
    }

    private void openTodo(Object param) {
        if (param == null) {
            return;
        }
        if (modelDelegate != null) {
            modelDelegate.onOpenTodo((TodoItem)param);
        }
    }

    /**
     * Prepares share state for one attachment of the feed (sharingResource true, feed email off,
     * no pages yet) and starts the link request through createSelectPageActionBar. On success a
     * progress dialog waits for BoardViewEvent 110 or 111; on failure a connectivity message is
     * shown. An out-of-range index does nothing after the state is set.
     */
    private void openResource(FeedItem feed, int pos) {
       if (feed.getRelatedAnnotations() == null) {
           return;
       }
       this.selectedPages = null;
       this.canEmail = false;
       this.currentFeed = feed;
       this.sharingResource = true;
       Attachment attachment = getResourceAt(feed, pos);
       if (attachment != null) {
           boolean success = PagesFragment.createSelectPageActionBar(getSession().addEntry(attachment));
           if (success) {
               ProgressDialogs.show(getActivity());
           } else {
               super.showMessage(getString(R.string.Network_connectivity_is_required_to_complete_the_task));
           }
       }
    }

    /**
     * Index-guarded lookup. With three attachments, positions 0 to 2 return one and 3 or -1 return
     * null. getRelatedAnnotations must be non-null for a non-null feed.
     */
    private Attachment getResourceAt(FeedItem feed, int pos) {

        if (feed != null && pos >= 0) {
            List<Attachment> resources = feed.getRelatedAnnotations();
            if (pos < resources.size()) {
                return resources.get(pos);
            } else {
                return null;
            }
        }
        return  null;
    }

    /**
     * Always returns a new list, empty when either argument is null, so callers can add to or
     * iterate it without a null check.
     */
    private List<Page> getResourcePages(FeedItem feed, Attachment resource) {
        List<Page> pages = new ArrayList<Page>();
        if (feed == null || resource == null) {
            return pages;
        }

        pages.addAll(feed.getPagesById(resource.getId()));
        return pages;
    }

    /**
     * Opens the page viewer at the first page converted from the attachment, and only for types
     * that MimeUtils treats as page-convertible. Other types, or an attachment with no pages, do
     * nothing.
     */
    private void previewResource(FeedItem feed, Integer pos) {
        Attachment resource = getResourceAt(feed, pos.intValue());
        if (resource == null) {
            Log.e(TAG, "No resource");
            return;
        }
        String type = MimeUtils.getExtension(resource.getName());
        if (TextUtils.isEmpty(type) || (!MimeUtils.isPageConvertible(type))) {
            return;
        }

        List<Page> pages = getResourcePages(feed, resource);
        if (pages == null || pages.isEmpty()) {
            return;
        }
        PageViewBaseActivity.startPageView(getActivity(), feed.createBoardItem(), pages.get(0));
    }

    /**
     * Toggle for a voice comment. Tapping the feed that is playing stops it. Otherwise any other
     * playback is reset, and if the comment has audio this feed becomes playingFeed. With no local
     * path yet the row goes to DOWNLOAD and playback resumes in BoardViewEvent 10; with a path,
     * playAudio starts it now.
     */
    private void playFeed(FeedItem feed) {
        if (feed == null) {
            return;
        }
        // The player is released and nulled in onDestroy, so a new one is created on demand.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        if (isFeedPlaying(feed)) {
            mediaPlayer.reset();
            if (!recording) {
                DeviceUtils.setKeepScreenOn(false, getActivity());
            }
            setFeedState(feed, ChatAdapter.AudioState.NORMAL);
            playingFeed = null;

        } else {
            if (isMediaPlaying()) {
                mediaPlayer.reset();
                if (!recording) {
                    DeviceUtils.setKeepScreenOn(false, getActivity());
                }
                setFeedState(this.playingFeed, ChatAdapter.AudioState.NORMAL);
            }

            Comment comment = feed.getCommentItem();
            if (comment == null) {
                return;
            }
            if (comment.hasAudio()) {
                playingFeed = feed;
                String pagePath = comment.getAudioPath(feed);
                if (isMissingPath(pagePath).booleanValue()) {
                    setFeedState(feed, ChatAdapter.AudioState.DOWNLOAD);
                    return;
                }
                playAudio(feed, pagePath);
            }

        }
    }

    private boolean hasPlayableMedia(FeedItem feed) {
        if (feed == null) {
            return false;
        }
        PageTypes.FeedType type = feed.getFeedType();
        if (type == PageTypes.FeedType.FEED_PAGES_CREATE) {
            List<Page> pages = feed.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isPlayable()) {
                        return true;
                    }
                }
            }
        } else if (type == PageTypes.FeedType.FEED_PAGES_COMMENT) {
            Comment comment = feed.getPageCommentItem();
            if (comment.hasAudio() && comment.getDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    private Page getFirstPlayablePage(FeedItem feed) {
        if (feed == null) {
            return null;
        }
        PageTypes.FeedType type = feed.getFeedType();
        if (type == PageTypes.FeedType.FEED_PAGES_CREATE) {
            List<Page> pages = feed.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isPlayable()) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Plays the first playable page of a pages-created feed in an outside player. A local path is
     * used through FileSource.FILE.wrap when present, and the remote URI otherwise. Video and note
     * pages go to the video player and audio pages to the audio player. In-app voice playback is
     * stopped first.
     */
    private void playPageMedia(FeedItem feed) {
        if (feed == null) {
            return;
        }
        if (!hasPlayableMedia(feed)) {
            return;
        }

        if (feed.getFeedType() == PageTypes.FeedType.FEED_PAGES_CREATE) {
            Page page = getFirstPlayablePage(feed);
            if (page == null) {
                return;
            }
            String localPath = page.getLocalPath();
            String path = "";

            if (TextUtils.isEmpty(localPath)) {
                URI thumbPath = page.getRemoteUri();
                if (thumbPath != null) {
                    path = thumbPath.toString();
                }
            } else {
                path = FileSource.FILE.wrap(localPath);
            }
            if (!TextUtils.isEmpty(path)) {
                stopPlayback();
                PageTypes.PageType pageType = page.getPageType();
                if (pageType == PageTypes.PageType.PAGE_TYPE_VIDEO || pageType == PageTypes.PageType.PAGE_TYPE_NOTE) {
                    UiUtils.playVideoFile(AppContext.getContext(), path);
                } else if (pageType == PageTypes.PageType.PAGE_TYPE_AUDIO) {
                    UiUtils.playAudioFile(AppContext.getContext(), path);
                }
            }
        }
    }

    /**
     * Opens the feed's first page in the page viewer in the requested mode and stops voice
     * playback first. Nothing happens when the feed has no pages list, an empty list, or
     * createBoardItem returns null.
     */
    private void openPage(FeedItem feed, PageMode mode) {
        if (feed == null) {
            return;
        }
        if (feed.getPages() == null) {
            return;
        }
        Page page = null;
        if (feed.getPages().size() > 0) {
            page = (Page) feed.getPages().get(0);
        }
        BoardItem board = feed.createBoardItem();
        if (modelDelegate != null) {
            for (Object entry : modelDelegate.getBinderSource().listEntries()) {
                if (((Page) entry).isSamePage(page)) {
                    break;
                }
            }
        }
        if (page != null && board != null) {
            stopPlayback();
            switch (mode) {
                case NORMAL_PAGE:
                    PageViewBaseActivity.startPageView(getActivity(), board, page);
                    break;
                case COMMENT_PAGE:
                    PageViewBaseActivity.startPageViewWithComment(getActivity(), board, page);
                    break;
                case ANNOTATE_PAGE:
                    PageViewBaseActivity.startPageViewWithAnnotation(getActivity(), board, page, false);
                    break;
                case RECORDING_PAGE:
                    PageViewBaseActivity.startPageViewForRecording(getActivity(), board, page);
                    break;
                case EDIT_PAGE:
                    PageViewBaseActivity.startPageViewForWebDocEdit(getActivity(), board, page, false);
                    break;
            }
        }
    }


    /**
     * Viewer modes; openPage maps each one to the matching PageViewBaseActivity starter.
     */
    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    /**
     * Main-thread handler that drives progress. Message 0 is the recording tick: every 200 ms
     * while recording it adds 0.2 s and sets progress to seconds × 100 / 30, so 15 s shows 50 and
     * 15.0. MSG_PLAYBACK_UPDATE reposts itself every 200 ms while audio plays for the bound row.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The 30-second check comes first, so the tick that reaches the limit ends the
                    // recording instead of rescheduling itself.
                    if (recordSeconds >= 30) {
                        finishRecording();
                        break;
                    }
                    if (recording) {
                        FeedItem recordFeed = (FeedItem) progressBar.getTag();
                        if (recordFeed == ChatFragment2.this.recordingFeed) {
                            progressBar.setProgress((int) (recordSeconds * 100 / 30f));
                            timeView.setText(new DecimalFormat("00.0").format(recordSeconds));
                            recordSeconds += 0.2;
                        }
                        sendMessageDelayed(obtainMessage(0), 200);
                    }
                    break;
                case MSG_PLAYBACK_UPDATE:
                    // Within 400 ms of the end, the bar shows full and the time shows 00.0.
                    // Otherwise, duration 10000 ms at position 2500 gives 25 percent and 07.5
                    // seconds left.
                    if (isMediaPlaying() && (FeedItem) progressBar.getTag() == ChatFragment2.this.playingFeed) {
                        if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() < 400) {
                            progressBar.setProgress(mediaPlayer.getDuration() * 100 / mediaPlayer.getDuration());
                            timeView.setText(new DecimalFormat("00.0").format((mediaPlayer.getDuration() - mediaPlayer.getDuration()) / 1000f));
                        } else {
                            progressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                            timeView.setText(new DecimalFormat("00.0").format((mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000f));
                        }
                        sendMessageDelayed(obtainMessage(MSG_PLAYBACK_UPDATE), 200);
                    }
                    break;
                // Loads earlier items and selects the row whose index equals the number of rows
                // added: 20 rows growing to 35 selects row 15. The swipe spinner is stopped
                // afterwards.
                case MSG_REFRESH_CHAT_LIST: {
                    final int oldItemCount = chatListView.getCount();
                    chatAdapter.loadMore();
                    chatAdapter.notifyDataSetChanged();
                    chatListView.setSelection(chatListView.getCount() - oldItemCount);
                    refreshLayout.setRefreshing(false);
                }
                break;
            }
        }
    };
    private SwipeRefreshLayout refreshLayout;


    /**
     * Called by the adapter when an audio row is bound; the bar's tag must be that row's FeedItem.
     * A RECORDING row restarts the recording tick, removing pending ticks first so only one loop
     * runs. Any other row starts playback updates, which stop by themselves unless that feed is
     * playing.
     */
    @Override
    public void bindAudioPlayer(ProgressBar bar, TextView time, boolean isCurrentItem) {
        if (time != null) {
            progressBar = bar;
            timeView = time;
            if (((FeedItem) bar.getTag()).getData() == ChatAdapter.AudioState.RECORDING) {
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(MSG_PLAYBACK_UPDATE);
            }
        }
    }

    /**
     * Hands the adapter the delegate's binder source, or null when no delegate is set.
     */
    @Override
    public BinderFileSource getSession() {
        if (modelDelegate != null) {
            return modelDelegate.getBinderSource();
        }
        return null;
    }

    /**
     * Stores the audio state on the feed, where the adapter reads it when drawing, and redraws the
     * list. A null feed still triggers the redraw.
     */
    private void setFeedState(FeedItem feed, ChatAdapter.AudioState state) {
        if (feed != null) {
            feed.setData(state);
        }
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    private Boolean isFeedPlaying (FeedItem feed) {
        return feed == playingFeed && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private Boolean isMediaPlaying() {
        return (mediaPlayer != null) && mediaPlayer.isPlaying();
    }

    /**
     * Only null counts as missing. An empty path passes here, and playAudio rejects it with a
     * Failed toast.
     */
    private Boolean isMissingPath(String path) {
        if (path == null) {
            return true;
        }
        return false;
    }

    private Boolean isCurrentFeed(FeedItem feed) {
        if (playingFeed == null) {
            return false;
        }
        return feed == playingFeed;
    }

    /**
     * Plays from a file descriptor, preparing synchronously on the calling thread, then marks the
     * row PLAYING and keeps the screen on unless a recording already does. Each caught failure
     * clears playingFeed and resets the row. The completion listener resets the player, clears the
     * state, stops progress updates and continues through playNextFeed. The listener is set after
     * the attempt even when it failed.
     */
    private void playAudio(final FeedItem feed, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            UiUtils.showToast(AppContext.getContext(), R.string.Failed);
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();
            if (!recording) {
                DeviceUtils.setKeepScreenOn(true, getActivity());
            }
            mediaPlayer.start();
            setFeedState(feed, ChatAdapter.AudioState.PLAYING);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feed, ChatAdapter.AudioState.NORMAL);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feed, ChatAdapter.AudioState.NORMAL);
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feed, ChatAdapter.AudioState.NORMAL);
        } catch (IllegalStateException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feed, ChatAdapter.AudioState.NORMAL);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            playingFeed = null;
            setFeedState(feed, ChatAdapter.AudioState.NORMAL);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.reset();
                setFeedState(feed, ChatAdapter.AudioState.NORMAL);
                playingFeed = null;
                handler.removeMessages(MSG_PLAYBACK_UPDATE);
                playNextFeed(feed);
            }
        });

    }

    /**
     * Continues with the next feed only when it comes from the same user name, so consecutive
     * items from one sender play in a row. Otherwise the keep-screen-on flag is released unless a
     * recording is running.
     */
    private void playNextFeed(FeedItem currentFeed) {
        FeedItem nextFeed = this.chatAdapter.getNextFeedItem(currentFeed);
        if (nextFeed != null && currentFeed != null && (nextFeed.getUserName().equals(currentFeed.getUserName()))) {
            playFeed(nextFeed);
        } else if (!recording) {
            DeviceUtils.setKeepScreenOn(false, getActivity());
        }
    }

    /**
     * This and the menu actions below clear feedMenu after acting, so the popup built in
     * showFeedMenu is not kept.
     */
    private void annotatePage(FeedItem feed) {
        if (feed == null) {
            return;
        }
        openPage(feed, PageMode.ANNOTATE_PAGE);
        feedMenu = null;
    }

    private void editPage(FeedItem feed) {
        if (feed == null) {
            return;
        }
        openPage(feed, PageMode.EDIT_PAGE);
        feedMenu = null;
    }



    private void commentPage(FeedItem feed) {
        if (feed == null) {
            return;
        }
        openPage(feed, PageMode.COMMENT_PAGE);
        feedMenu = null;
    }

    private void recordPage(FeedItem feed) {
        if (feed == null) {
            return;
        }
        openPage(feed, PageMode.RECORDING_PAGE);
        feedMenu = null;
    }

    /**
     * Clears the NotificationCenter singleton, then loads it with the feed's board and pages
     * before opening the contact selector, so no earlier selection remains.
     */
    private void shareFeed(FeedItem feed) {
        if (feed == null) {
            return;
        }
        stopPlayback();
        NotificationCenter.getInstance().clear();
        NotificationCenter.getInstance().setBoard(feed.createBoardItem());
        NotificationCenter.getInstance().setPages(feed.getPages());

        ContactSelector.show(getFragmentManager(), getActivity());
        feedMenu = null;
    }

    /**
     * Prepares share state for all pages of the feed: canEmail follows whether the item is a
     * document, and sharingResource is false. The link request goes through
     * createSelectPageActionBar. On success a progress dialog waits for BoardViewEvent 1 or 2;
     * otherwise a connectivity message is shown and feedMenu is kept.
     */
    private void forwardFeed(ChatItem item) {
        if (item == null) {
            return;
        }

        if (modelDelegate == null) {
            return;
        }

        BinderFileSource session = modelDelegate.getBinderSource();
        if (session == null) {
            return;
        }
        this.currentResource = null;
        this.canEmail = item.isDocumentFile();
        this.sharingResource = false;
        this.currentFeed = item.getFeed();
        this.selectedPages = this.currentFeed.getPages();
        boolean success = PagesFragment.createSelectPageActionBar(session.addEntries(this.selectedPages));
        if (!success) {
            super.showMessage(getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            return;
        }
        ProgressDialogs.show(getActivity());
        feedMenu = null;
    }



    /**
     * Feeds with pages open BasePageCopyFragment with their page ids and the board id. Feeds
     * without pages pass the feed through the static CopyToBinderFragment.copySource and open that
     * fragment. Both receive copy=true.
     */
    private void copyFeed(FeedItem feed) {
        if (feed != null) {
            Bundle args = new Bundle();
            args.putBoolean("copy", true);
            args.putString("board", feed.getBoardId());
            ArrayList<String> entryId = new ArrayList<String>();
            List<Page> pages = feed.getPages();
            if (pages != null && pages.size() > 0) {
                for (int i=0; i<feed.getPages().size(); i++) {
                    entryId.add(pages.get(i).getId());
                }
                args.putStringArrayList("pages", entryId);
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        BasePageCopyFragment.class.getName(),
                        args);
            } else {
                CopyToBinderFragment.copySource = feed;
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        CopyToBinderFragment.class.getName(),
                        args);
            }

        }
        feedMenu = null;
    }

    private void deleteFeed(FeedItem feed) {
        if (feed != null) {
            // The 156 passed below is the action of the BoardEvent handled in onBelrazoEvent. The
            // feed waits in the static field until then.
            ChatFragment2.feedToDelete = feed;
            ConfirmDialog.show(getFragmentManager(),
                    null,
                    156,
                    getString(R.string.Delete_this_file),
                    getString(R.string.Pages_related_with_this_file_also_will_be_deleted),
                    R.string.Delete);
        }
        feedMenu = null;
    }

    private void addTodo(FeedItem feed) {
        if (feed == null) {
            return;
        }
        super.showTextInputDialog(AppContext.getString(R.string.Add_a_To_Do_item), null,
                193, R.string.Completed, null);
        todoPage = feed.getFirstPage();
        feedMenu = null;
    }

    /**
     * Acts only while the player is actually playing. Otherwise playingFeed and the row state are
     * left as they are.
     */
    private void stopPlayback() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            setFeedState(playingFeed, ChatAdapter.AudioState.NORMAL);
            playingFeed = null;
            DeviceUtils.setKeepScreenOn(false, getActivity());
        }
    }

    /**
     * Long-press menu for list rows, all in group 1. Type 1 rows get item id 0 with the action in
     * the order: 0 Copy, 1 Delete if flagged else Reply, 2 Forward, 3 Add To Do. Flagged type 0
     * rows get id 1, order 0, Delete. Type 11 rows get id 2 with order 0 Copy and, unless the feed
     * is a to-do deletion, 1 Forward and 2 Delete. Types 4, 5 and 8 get the group 6 items from
     * getFeedMenuFlags instead.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            ChatFragment2.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = adapterMenuInfo.position;

            final ChatItem chatItem = (ChatItem) chatListView.getItemAtPosition(position);
            if (chatItem == null) {
                return;
            }


            if (chatItem.getType() == 1) {
                menu.add(1, 0, 0, getString(R.string.Copy));
                menu.add(1, 0, 2, getString(R.string.Forward));
                if (BrandingConfig.getInstance().isShowTodo()) {
                    menu.add(1, 0, 3, getString(R.string.Add_a_To_Do));
                }
                if (chatItem.isFlagged()) {
                    menu.add(1, 0, 1, getString(R.string.Delete));
                } else {
                    menu.add(1, 0, 1, getString(R.string.Reply));
                }
            }
            else if (chatItem.getType() == 0 && chatItem.isFlagged()) {
                menu.add(1, 1, 0, getString(R.string.Delete));
            }
            else if (chatItem.getType() == 11) {
                if (chatItem.getFeed().getFeedType() != PageTypes.FeedType.FEED_TODO_DELETE) {
                    menu.add(1, 2, 1, getString(R.string.Forward));
                    menu.add(1, 2, 2, getString(R.string.Delete));
                }
                menu.add(1, 2, 0, getString(R.string.Copy));
            }
            else if (chatItem.getType() == 8 ||
                    chatItem.getType() == 5 ||
                    chatItem.getType() == 4) {
                int flags = getFeedMenuFlags(chatItem);
                addFeedMenuItems(menu, flags);
            }
        }
    };

    /**
     * Adds one group 6 item per set bit and uses the bit value as the item id, so
     * handleChatMenuItem can switch on it. A running index serves as the order, so items appear in
     * this code's sequence. Add To Do also needs branding to allow to-dos. For example, 519 yields
     * Share, Forward, Delete, Download.
     */
    private void addFeedMenuItems(ContextMenu menu, int flags) {
        int itemId = 0;
        if ((flags & 0x20) != 0) {
            menu.add(6, 32, itemId, getString(R.string.Note));
            itemId++;
        }
        if ((flags & 0x1) != 0) {
            menu.add(6, 1, itemId, getString(R.string.Share));
            itemId++;
        }
        if ((flags & 0x80) != 0 && BrandingConfig.getInstance().isShowTodo()) {
            menu.add(6, 128, itemId, getString(R.string.Add_a_To_Do));
            itemId++;
        }
        if ((flags & 0x2) != 0) {
            menu.add(6, 2, itemId, getString(R.string.Forward));
            itemId++;
        }
        if ((flags & 0x4) != 0) {
            menu.add(6, 4, itemId, getString(R.string.Delete));
            itemId++;
        }
        if ((flags & 0x8) != 0) {
            menu.add(6, 8, itemId, getString(R.string.Annotation));
            itemId++;
        }
        if ((flags & 0x400) != 0) {
            menu.add(6, 1024, itemId, getString(R.string.Edit));
            itemId++;
        }
        if ((flags & 0x10) != 0) {
            menu.add(6, 16, itemId, getString(R.string.Comments));
            itemId++;
        }

        if ((flags & 0x200) != 0) {
            menu.add(6, 512, itemId, getString(R.string.Download));
            itemId++;
        }
    }

    /**
     * Groups: 1 holds row items from contextMenuListener, 4 the dummyView share menu, and 6 the
     * flag-based feed items. The superclass result is returned in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuGroup = item.getGroupId();
        if (menuGroup == 1) {
            handleFeedMenuItem(item);
        } else if (menuGroup == 4) {
            handleShareMenuItem(item);
        } else if (menuGroup == 6) {
            handleChatMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Item ids are the flag bits from addFeedMenuItems. The row is found again from the position
     * in the menu info.
     */
    private void handleChatMenuItem(MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ChatItem chatItem = (ChatItem) chatListView.getItemAtPosition(menuInfo.position);
        if (chatItem == null) {
            return;
        }
        switch (id) {
            case 1:
                forwardFeed(chatItem);
                break;
            case 2:
                copyFeed(chatItem.getFeed());
                break;
            case 4:
                deleteFeed(chatItem.getFeed());
                break;
            case 8:
                annotatePage(chatItem.getFeed());
                break;
            case 16:
                commentPage(chatItem.getFeed());
                break;
            case 32:
                recordPage(chatItem.getFeed());
                break;
            case 128:
                addTodo(chatItem.getFeed());
                break;
            case 512:
                downloadResource(chatItem);
                break;
            case 1024:
                editPage(chatItem.getFeed());
                break;
        }

    }

    /**
     * Copy and Public Link use shareLink when an attachment is shared and publicShareLink
     * otherwise. Email sends the feed with the public link when canEmail is set, or else the
     * attachment with its link when sharingResource is set.
     */
    private void handleShareMenuItem(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                if (this.shareManager != null) {
                    this.shareManager.copyLink(this.sharingResource ? this.shareLink : this.publicShareLink);
                }
                break;
            case 2:
                if (this.shareManager != null) {
                    this.shareManager.saveToAlbum(this.selectedPages);
                }
                break;
            case 3:
                if (this.shareManager != null) {
                    if (this.canEmail) {
                        this.shareManager.emailFeed(this.currentFeed, this.publicShareLink);
                    } else if (this.sharingResource) {
                        this.shareManager.setAttachment(this.currentResource);
                        this.shareManager.emailAttachment(this.currentResource, this.shareLink);
                    }
                }
                break;
            case 4:
                if (modelDelegate == null) {
                    break;
                }
                if (this.shareManager != null) {
                    this.shareManager.setPages(this.selectedPages);
                }
                Bundle data = new Bundle();
                data.putInt("invite_type", 9);
                UiUtils.startActivityForResult(getActivity(), super.getParentFragment(), 101, MXInviteActivity.class, null, data);
                break;
            case 5:
                if (this.shareManager != null) {
                    ShareMenu.shareText(this.sharingResource ? this.shareLink : this.publicShareLink);
                } else {
                    UiUtils.shareText(getActivity(), "", this.sharingResource ? this.shareLink : this.publicShareLink);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles request 101, the invite picker started from handleShareMenuItem. On RESULT_OK the
     * addresses in the data extra receive the selected pages through ShareMenu.sendPagesToChats.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (requestCode !=  101) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> contactEmails = data.getStringArrayListExtra("data");
            if (this.shareManager != null) {
                this.shareManager.sendPagesToChats(contactEmails);
            }
        }
    }

    private void handleFeedMenuItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;

        ChatItem chatItem = (ChatItem) chatListView.getItemAtPosition(position);
        FeedItem feed = chatItem.getFeed();
        switch (item.getItemId()) {
            case 0:
                switch (item.getOrder()) {
                    case 0: {
                        Comment comment = feed.getCommentItem();
                        ClipboardUtils.copyText(getActivity(), comment.getText());
                        break;
                    }
                    case 1: {
                        CharSequence title = item.getTitle();
                        // Delete and Reply share the same id and order, so the title is compared
                        // with the Delete string to tell them apart.
                        boolean isRemove =  title.equals(getString(R.string.Delete));
                        if (isRemove) {
                            feed.unpin();
                            break;
                        }
                        insertMention(feed);
                        break;
                    }
                    case 2: {
                        Comment comment = feed.getCommentItem();
                        if (comment == null) {
                            return;
                        }
                        // onBelrazoEvent's case 154 reads these same keys, invite_type CHAT and
                        // data.
                        Bundle args = new Bundle();
                        args.putString("sourceBoardId", feed.getBoardId());
                        args.putString("data", comment.getText());
                        args.putString("invite_type", "CHAT");
                        UiUtils.startStackActivity(getActivity(),
                                MXStackActivity.class,
                                MemberPickerFragment.class.getName(),
                                args);
                    }
                    break;
                    case 3: {
                        Comment comment = feed.getCommentItem();
                        if (comment== null) {
                            return;
                        }
                        String itemId = comment.getText();
                        if (!TextUtils.isEmpty(itemId)) {
                            this.modelDelegate.getBinderSource().getFolder(itemId);
                        }
                    }
                    break;
                }
                break;
            case 1:
                switch (item.getOrder()) {
                    case 0:
                        feed.unpin();
                        if (feed == this.playingFeed) {
                            stopPlayback();
                        }
                        break;
                }
                break;
            case 2:
                TodoItem todo = feed.getTodo();
                if (todo == null) {
                    return;
                }
                String todoName = todo.getName();
                switch (item.getOrder()) {
                    case 0:
                        ClipboardUtils.copyText(getActivity(), todoName);
                        break;
                    case 1:
                        forwardTo(todo);
                        break;
                    case 2:
                        getSession().addFolder(todo);
                        break;
                }
                break;
        }
    }

    private void insertMention(FeedItem feed) {
        if (this.inputEditText == null || feed == null || TextUtils.isEmpty(feed.getDisplayName())) {
            return;
        }
        this.inputEditText.setText(String.format("@%s ", new Object[] {feed.getDisplayName().trim()}));
        Editable text = this.inputEditText.getText();
        if (!TextUtils.isEmpty(text)) {
            Selection.setSelection(text, text.length());
        }
        inputEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEditText.requestFocus();
                UiUtils.showKeyboard(inputEditText.getContext(), inputEditText);
            }
        }, 200);
    }

    public void forwardTo(TodoItem todo) {
        if (modelDelegate != null) {
            modelDelegate.onForwardTodo(todo);
        }
    }

    /**
     * A profile callback registered with InviteManager takes precedence and receives the user id.
     * Otherwise the member is handed to BinderManager2 and MemberProfileFragment opens in a stack
     * activity.
     */
    private void openProfile(FeedItem feed, View view) {
        if (feed == null) {
            return;
        }
        BoardMember member = feed.getMember();
        if (member == null) {
            return;
        }
        UserProfileCallback callback = InviteManager.getInstance().getProfileCallback();
        if (callback != null && member != null) {
            callback.openUserProfile(member.getUserId(), null);
            return;
        }

        BinderManager2.getInstance().setMember(member);
        UiUtils.startStackActivityWithFragment(getActivity(), MXStackActivity.class, MemberProfileFragment.class, null);
    }

    private void showTextInput(ChatItem item, View view) {
        if (item == null) {
            return;
        }
        if (!item.isFlagged()) {
            this.insertMention(item.getFeed());
        }
        this.voiceButton.setChecked(true);
        inputSwitcher.setDisplayedChild(0);
    }

    public void refreshChat() {
        if (this.chatAdapter != null) {
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops voice playback and hides the keyboard; it does not close the attachment panel.
     */
    public void dismissInput() {
        stopPlayback();
        if (inputEditText != null) {
            UiUtils.hideKeyboard(this.inputEditText.getContext(), this.inputEditText);
        }
    }

    /**
     * Bus handler for board events, mostly answers from dialogs and pickers this fragment opened:
     * 154 forwarded text, 156 the delete confirmation, 193 the to-do text, 160 closing the panel,
     * and 166 messages to send.
     */
    @com.d.a.k
    public void onBelrazoEvent(BoardEvent event) {
        switch (event.getAction()) {
            case 154:
            {
                Bundle args = event.getArgs();

                if (args == null){
                    return;
                }
                BoardItem item = (BoardItem) event.getData();
                String command = args.getString("invite_type");
                // For CHAT requests, the data text is passed with the board from event data to
                // createFolder, followed by a success toast.
                if (command.equals("CHAT") ) {
                    String folderId = args.getString("data");
                    if (!TextUtils.isEmpty(folderId) && item != null) {
                        if (modelDelegate == null) {
                            Log.e(TAG, "ConversationModelDelegate not be implemented");
                            return;
                        }
                        this.modelDelegate.getBinderSource().createFolder(folderId, null, 0, item);
                        UiUtils.showToast(getActivity(), R.string.Forwarded_successfully);
                    }
                }
            }
            break;
            case 156: {
                // Delete confirmed: a feed with a non-empty page name is pinned, otherwise
                // unpinned. The static holder is then cleared so a later answer cannot act on the
                // same feed again.
                if (ChatFragment2.feedToDelete != null) {
                    String pageId = ChatFragment2.feedToDelete.getPageName();
                    if (pageId != null && pageId.length() > 0) {
                        ChatFragment2.feedToDelete.pin();
                    } else {
                        ChatFragment2.feedToDelete.unpin();
                    }
                    ChatFragment2.feedToDelete = null;
                }
            }
            break;
            case 193: {
                String input = event.getArgs().getString("textInput");
                if (!TextUtils.isEmpty(input)) {
                    addTodoFromText(input);
                }
            }
            break;
            case 160:
                if (this.toolbarButton != null) {
                    this.toolbarButton.setChecked(false);
                    this.updateToolbar();
                }
                break;

            case 166:
                Bundle data = event.getArgs();
                // Only requests marked with REQUEST_FROM CHAT are handled here. The event data is
                // the message list, and each entry is sent as its own message.
                if ("CHAT".equals(data.getString("REQUEST_FROM"))) {
                    List<String> emails = (List<String>)event.getData();
                    sendMessages(emails);
                }
                break;
        }
    }

    private void addTodoFromText(String text) {
        if (getSession() == null || todoPage == null) {
            return;
        }
        TodoItem item = getSession().getFolder(text);
        if (item != null) {
            BaseTodoManager todoFolder = getSession().openFolder(item, (TodoListener)null);
            if (todoFolder != null) {
                todoFolder.addPages(Arrays.asList(new Page[]{todoPage}));
                UiUtils.showToast(getActivity(), R.string.New_To_Do_added);
            }
        }
    }

    /**
     * Tapping the input closes an open attachment panel and unchecks its toggle.
     */
    @Override
    public void onClick(View v) {
        if (v == this.inputEditText) {
            if (this.toolbarButton.isChecked()) {
                this.chatButtonsLayout.setVisibility(View.GONE);
                this.toolbarButton.setChecked(!this.toolbarButton.isChecked());
            }
        }
    }

    /**
     * Posts each string as a separate message to the board, each with a fresh random UUID as its
     * id. Returns false only when there is no delegate; a null board skips every post but still
     * returns true.
     */
    public boolean sendMessages(List<String> msgs) {
        if (modelDelegate == null) {
            return false;
        }
        BoardItem board = this.modelDelegate.getBinderSource().getBoardItem();
        for (int i=0; i<msgs.size(); i++) {
            String uuid = UUID.randomUUID().toString();
            sendText(msgs.get(i), uuid, board);
        }
        return true;
    }


    private void sendText(String msg, String id, BoardItem board) {
        if (board != null && modelDelegate != null) {
            this.modelDelegate.getBinderSource().postMessage(msg, board, null, id);
        }
    }

    private void clearInputFocus() {
        inputEditText.clearFocus();
        UiUtils.hideKeyboard(getActivity(), inputEditText);
    }

    /**
     * When the input gains focus, the list scrolls to its last row. The scroll is posted so it
     * runs after the current focus handling, and it is skipped if the fragment was detached in the
     * meantime.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_input) {
            if (hasFocus && chatAdapter != null && chatListView != null) {
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached() && chatListView != null && chatAdapter != null) {
                            chatListView.setSelection(chatAdapter.getCount() - 1);
                        }
                    }
                });
            }
        }
    }

    private void showChatItems() {
        if (this.chatAdapter != null) {
            this.chatAdapter.setFilter(ChatAdapter.FilterType.CHAT);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    private void hideChatItems() {
        if (this.chatAdapter != null) {
            this.chatAdapter.setFilter(ChatAdapter.FilterType.NONE);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the input according to chatOption. To-do mode calls getFolder with the text. Normal
     * and silent modes pass a text that fully matches Patterns.WEB_URL to buildUrl and anything
     * else to openFile. Empty input does nothing. Afterwards the source is disabled, the field
     * cleared and the mode reset to CHAT, so silent and to-do modes apply to one message only.
     */
    private void sendInput() {
        if (inputEditText == null) {
            return;
        }
        String msg = inputEditText.getText().toString();
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        DeviceUtils.hideSoftInput(AppContext.getContext(), this.inputEditText);
        if (modelDelegate != null) {
            BinderFileSource session = modelDelegate.getBinderSource();
            if (session != null) {
                switch (chatOption) {
                    case CHAT_OPTION_TODO:
                        modelDelegate.getBinderSource().getFolder(msg);
                        break;
                    case CHAT_OPTION_REQUEST_NORMAL:
                    case CHAT_OPTION_CHAT:
                        if (Patterns.WEB_URL.matcher(msg).matches()) {
                            session.buildUrl(msg, (Page)null);
                        } else {
                            session.openFile(msg, (String) null, 0, (String) null);
                        }
                        break;
                }
                session.setEnabled(false);
            }
        }
        if (inputEditText != null) {
            inputEditText.setText("");
        }
        this.chatOption = CHAT_OPTION_CHAT;
        this.updateInputHint();
    }


    /**
     * Each mode sets its own hint and leading indicator drawable, and normal chat removes the
     * drawable. A null input field leaves everything unchanged.
     */
    private void updateInputHint() {
        switch (chatOption) {
            case CHAT_OPTION_TODO:
                if (this.inputEditText != null) {
                    this.inputEditText.setHint(R.string.Add_a_To_Do_item_);
                    this.inputEditText.setCompoundDrawablesWithIntrinsicBounds(
                            AppContext.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                }
                break;
            case CHAT_OPTION_REQUEST_NORMAL:
                if (this.inputEditText != null) {
                    this.inputEditText.setHint(R.string.Send_a_silent_message_);
                    this.inputEditText.setCompoundDrawablesWithIntrinsicBounds(
                            AppContext.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
                }
                break;
            case CHAT_OPTION_CHAT:
                if (this.inputEditText != null) {
                    this.inputEditText.setHint(R.string.Send_message);
                    this.inputEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                }
                break;
        }
    }

}
