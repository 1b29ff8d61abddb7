package com.belrazo.binder.ui.chat;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.emoji.Emojicon;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.flow.VoiceFeedHolder;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatListViewAdapterNotification,
        View.OnTouchListener,
        VoiceFeedHelper.OnVoiceCommentListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener  {

    private static final String TAG = "chat_fragment";

    private static final String CHAT_OPTION = "chat_option";

    private static final int INPUT_MODE_VOICE = 2;

    private int inputMode = INPUT_MODE_VOICE;

    private boolean contextMenuDisabled;
    private float downX,downY;
    /**
     * Static, so the value is shared by all instances.
     */
    private static int maxInputLines = 20;

    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    ListView chatListView;
    ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    ChatAdapter chatAdapter;
    private MentionedPeopleAdapter mentionAdapter;

    /**
     * Set only when the chat is opened without a target feed or sequence.
     */
    int lastUnreadIndex = 0;

    private VoiceFeedHelper voiceFeedHelper;

    private TextView titleView;
    private TextView subtitleView;
    private ImageButton voiceButton;

    private ImageView avatarView;
    private BrandingImageButton sendButton;

    private RelativeLayout inputContainer;
    private View contentView2;
    private View emptyStateView2;
    private EmojiconAutoMentionedTextView messageInput;
    BrandingImageButton addButton;
    private ConversationModelDelegate conversationDelegate;
    private FileImportFragment fileImportFragment;
    private boolean editing;
    private BinderFeed replyFeed = null;
    private LinearLayout emojiContainer;
    private View bottomBarView;
    /**
     * Cleared in onDestroy under the fragment's monitor.
     */
    private Map<BinderMember, Long> memberTimestamps = new HashMap<BinderMember, Long>();
    private Handler uiHandler;

    BinderPage selectedPage = null;

    private AlertDialogFragment alertDialog;


    private void showInputContainer(boolean show) {
        // the title and the input container replace each other
        if (titleView != null) {
            titleView.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (inputContainer != null) {
            inputContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the button is absent. States with no case leave the button unchanged.
     */
    private void updateVoiceButtonState(int recorderState) {
        // build recording button
        if (voiceButton == null) return;

        switch (recorderState) {
            // 101 and 102 share one look: no background, with the branding or disabled tint
            // depending on whether the button is enabled.
            case 101:
            case 102:{
                voiceButton.setBackgroundDrawable(null);//No circle state
                if (voiceButton.isEnabled()) {
                    voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                }else{
                    voiceButton.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
                }
                voiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            }
            case 103: {
                // record button is a branded circle with the microphone in the foreground color
                voiceButton.setImageResource(R.drawable.chat_action_record);
                Drawable drawable = this.getResources().getDrawable(R.drawable.blue_circle_bg);
                drawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                voiceButton.setBackgroundDrawable(drawable);
                voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
                break;
            }
            case 104: {
                // record button is a stop button now
                voiceButton.setImageResource(R.drawable.chat_record_stop);
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(null);
                break;
            }
        }
    }

    private AlphaAnimation blinkAnimation;
    /**
     * Fades from opaque to transparent in 500 ms and then reverses, so one full blink takes 1000
     * ms. It repeats until cleared.
     */
    private void startBlinkAnimation() {
        // play blink animation
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(500); // set animation duration

        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        avatarView.startAnimation(blinkAnimation);
    }

    /**
     * A feed whose resource is still converting is not opened.
     */
    private void openFeedFlow(DecoratedFeed feed, boolean isOpenPage) {
        if (feed.isResourceConverting()) {
            return;
        }
        if (feed != null) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            Navigator.navigateToFlow(getActivity(), originalFeed, isOpenPage);
        }
    }

    /**
     * Opens whatever the feed's flow points at. Deleted pages and deleted signature files are
     * ignored, and any other base object type does nothing.
     */
    private void openFeedBaseObject(BinderFeed feed, PageMode pageMode) {
        if (feed == null) {
            return;
        }

        BinderFlow binderFlow = feed.getFlow();
        if (binderFlow == null) {
            return;
        }

        EntityBase baseObject = binderFlow.getBaseObject();
        if (baseObject == null) {
            return;
        }

        if (baseObject instanceof BinderPage) {
            BinderPage page = (BinderPage) baseObject;
            if (page == null || page.isDeleted()) {
                return;
            }
            openPageReference(feed, pageMode, page);
        } else if (baseObject instanceof SignatureFile) {
            SignatureFile signFile = (SignatureFile)baseObject;
            if (signFile.isDeleted()) {
                return;
            }
            BinderObject binderObject = feed.getBinderObject();
            Navigator.navigateToViewSignAtFile(getContext(), binderObject, signFile, false);
        } else if (baseObject instanceof BinderFile) {
            BinderFile file = (BinderFile) baseObject;
            openFileReference(feed, pageMode, file);
        }
    }

    /**
     * Opens only the first usable entry. Deleted pages are skipped and scanning continues; entries
     * that are neither pages nor files are ignored.
     */
    private void openFlowReferenceFile(BinderFeed feed, PageMode pageMode) {
        if (feed == null) {
            return;
        }

        FlowReference flowReference = feed.getFlowReference();
        if (flowReference == null || flowReference.isDeleted()) {
            return;
        }

        final List<EntityBase> files = flowReference.getFiles();
        if (files == null || files.isEmpty()) {
            return;
        }


        for (EntityBase entityBase : files) {
            if (entityBase instanceof BinderPage) {
                BinderPage page = (BinderPage) entityBase;
                if (page == null || page.isDeleted()) {
                    continue;
                }
                openPageReference(feed, pageMode, page);
                return;
            } else if (entityBase instanceof BinderFile) {
                BinderFile file = (BinderFile) entityBase;
                openFileReference(feed, pageMode, file);
                return;
            }
        }
    }

    /**
     * Follows the same rule as openFlowReferenceFile: only the first usable page or file is
     * opened, and deleted pages are skipped.
     */
    private void openTodoReferenceFile(BinderFeed feed, PageMode pageMode) {
        if (feed == null) {
            return;
        }

        BinderReference todoReference = feed.getTodoReference();
        if (todoReference == null || todoReference.isDeleted()) {
            return;
        }

        List<EntityBase> files = todoReference.getFiles();
        if (files == null || files.isEmpty()) {
            return;
        }

        for (EntityBase entityBase : files) {
            if (entityBase instanceof BinderPage) {
                BinderPage page = (BinderPage) entityBase;
                if (page == null || page.isDeleted()) {
                    continue;
                }
                openPageReference(feed, pageMode, page);
                return;
            } else if (entityBase instanceof BinderFile) {
                BinderFile file = (BinderFile) entityBase;
                openFileReference(feed, pageMode, file);
                return;
            }
        }
    }

    /**
     * Asks before deleting a feed. The feed is copied into a parcelable BinderFeedVO under
     * "BinderFeedVO" so the positive-button callback on this fragment can recover it from the
     * dialog extras.
     */
    private void confirmDeleteFeed(BinderFeed feed) {

        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(
                getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        final Bundle bundle = new Bundle();
        BinderFeedVO companion = new BinderFeedVO();
        companion.copyFrom(feed);
        bundle.putParcelable("BinderFeedVO", Parcels.wrap(companion));
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }

    /**
     * STYLE_DEFAULT applies whenever no chat config was found.
     */
    private ChatConfig.InputLayout getInputLayoutStyle() {

        ChatConfig.InputLayout inputLayout = ChatConfig.InputLayout.STYLE_DEFAULT;
        if (chatConfig != null) {
            inputLayout = chatConfig.getInputLayout();
        }

        return inputLayout;
    }

    private boolean isDefaultInputLayout() {
        return ChatConfig.InputLayout.STYLE_DEFAULT == getInputLayoutStyle();
    }

    private void showAddToDoDialog(final BinderFeed feed){

        if (feed == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Add_a_To_Do_item);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_with_edit, null);
        final EditText input = (EditText) view.findViewById(R.id.editText);
        builder.setView(view);
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UIDevice.hideSoftKeyboard(getActivity(), input);
                String todoName = input.getText().toString();
                if(todoName.trim().length() > 0){
                    if (mPresenter != null) {
                        mPresenter.addToDoWithFeedResource(feed, todoName,
                                MentionedPeopleUtil.getMentionedUserIds(todoName, mentionAdapter.getOriginalValues()));
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UIDevice.hideSoftKeyboard(getActivity(), input);
            }
        });
        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        // getButton only returns the button after show(), so this lookup has to follow
        // dialog.show(). Done starts disabled.
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Done is enabled only while the text has a non-whitespace character. The click
                // handler checks the same condition again.
                if(s.toString().trim().length() > 0) {
                    button.setEnabled(true);
                }else{
                    button.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void updateInputVisibility(boolean isMCUJoined) {


        // When joined, the text input and emoji panel are always shown and the ACL is not
        // consulted. The voice button is left as it is.
        if (isMCUJoined) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }

            if (emojiContainer != null) {
                emojiContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a presenter nothing changes.
            if (mPresenter == null) {
                return;
            }

            boolean chatEnabled = true;
            // A missing ACL manager counts as permission granted, for both text and voice.
            if (MEPCoreManager.getInstance().getACLManager() != null) {
                chatEnabled = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            }

            if (messageInput != null) {
                messageInput.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
            }

            if (emojiContainer != null) {
                emojiContainer.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
            }

            boolean voiceEnabled = true;
            if (MEPCoreManager.getInstance().getACLManager() != null) {
                voiceEnabled = MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage();
            }

            if (voiceButton != null) {
                voiceButton.setVisibility(voiceEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            contextMenuDisabled = false;
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == android.view.MotionEvent.ACTION_MOVE && contextMenuDisabled == false) {
            float deltaX = Math.abs(event.getX() - downX);
            float deltaY = Math.abs(event.getY() - downY);
            // Once the finger moves more than maxInputLines (20) from the down point on either
            // axis, the gesture counts as a drag and contextMenuDisabled stays true until
            // ACTION_UP or the next ACTION_DOWN.
            if (deltaX > maxInputLines || deltaY > maxInputLines) {
                contextMenuDisabled = true;
            }
        }
        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            contextMenuDisabled = false;
        }
        // This listener only records drag state; the view still handles the event itself, so
        // clicks and scrolling keep working.
        return v.onTouchEvent(event);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        if (messageInput != null) {
            EmojiconsFragment.input(messageInput, emojicon);
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        if (messageInput != null) {
            EmojiconsFragment.backspace(messageInput);
        }
    }

    public void setDelegate(ConversationModelDelegate delegate) {
        Log.i(TAG, "setDelegate delegate={}", delegate);
        this.conversationDelegate = delegate;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The toolbar state is saved only once the add button exists.
        if (null != addButton)
            outState.putBoolean("ToolbarState", addButton.isSelected());

        outState.putInt(CHAT_OPTION, inputMode);

        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void processEvents(SwitchBinderEvent event) {
        initPresenter(event.getBinder());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The arguments must exist and carry UserBinderVO; there is no fallback.
        final UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));

        mPresenter = new ChatPresenterImpl();
        mPresenter.initialize(binderVO.toUserBinder());

        // Registered on two buses; onDestroy unregisters both, so keep the pairs together.
        BusProvider.getInstance().register(this);

        // Read under the same key that onSaveInstanceState writes, defaulting to voice input.
        if (savedInstanceState != null) {
            inputMode = savedInstanceState.getInt(CHAT_OPTION, INPUT_MODE_VOICE);
        } else {
            inputMode = INPUT_MODE_VOICE;
        }

        mentionAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());
        // This is null when no controller is registered for this binder. chatConfig then stays
        // null, and the input layout falls back to STYLE_DEFAULT.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId2(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // A reply feed takes precedence over a sequence. The sequence needs both keys.
        // lastUnreadIndex is recorded only when neither is given.
        if (getArguments().containsKey("BinderFeedVO")) {
            BinderFeedVO feedVO = Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
            replyFeed = feedVO.toBinderFeed();
            mPresenter.setEntityBase(null, replyFeed.getSequence());
        } else if (getArguments().containsKey("sequence_type") && getArguments().containsKey("entity_sequence")) {
            String type = getArguments().getString("sequence_type");
            long position = getArguments().getLong("entity_sequence");
            mPresenter.setEntityBase(type, position);
        } else {
            // Save last unread index of feed if neither a feed nor a sequence is given
            lastUnreadIndex = getUserBinder().getUnreadFeedCount();
        }

        EventBus.getDefault().register(this);

        Log.d(TAG, "onCreate() done");
    }

    @Override
    public void onPlayStateChanged(DecoratedFeed feed) {
        VoiceFeedHolder holder = null;
        if (null != chatListView && null != chatAdapter) {
            int touchPosition = -1;
            int firstVisiablePosition = chatListView.getFirstVisiblePosition();
            int lastVisiablePosition = chatListView.getLastVisiblePosition();
            if (feed.getOriginalFeed() != null) {
                touchPosition = chatAdapter.getDisplayPosition(feed.getOriginalFeed().getId());
                if (touchPosition >= firstVisiablePosition && touchPosition <= lastVisiablePosition) {
                    // Child indexes are relative to the first visible row. For example, display
                    // position 12 with first visible position 10 gives child 2. Feeds scrolled off
                    // screen have no child, so they get no holder.
                    View convertView = chatListView.getChildAt(touchPosition - firstVisiablePosition);
                    ChatListViewAdapter.ViewHolder viewHolder = (ChatListViewAdapter.ViewHolder) convertView.getTag(R.id.tag_key_2);
                    if (null != viewHolder) {
                        holder = viewHolder.voiceCommentHolder;
                    }
                }
            }
        }

        // The tag is compared by identity, so a recycled row now showing another feed is not
        // updated.
        if (holder != null && holder.ivPlay.getTag() == feed && feed.getOriginalFeed() != null) {
            holder.updateAudioState(feed);
        }

    }
    @Override
    public void onPlayCompleted(DecoratedFeed feed) {
        Log.i(TAG, "onPlayCompleted: feed={}");
        playNextAudio(feed);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Fragment fragment = getFragmentManager().findFragmentByTag("descriptionEditor");
        // onCreate always builds a new presenter, so an editor fragment that survived recreation
        // is given the current one here.
        if (fragment instanceof BinderDescriptionEditorFragment) {
            ((BinderDescriptionEditorFragment) fragment).setChatPresenter(mPresenter);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.setFront(false);
        }

        // Playback is stopped only when the helper reports the screen is on.
        if (voiceFeedHelper != null && voiceFeedHelper.isScreenOn()) {
            tryToStopMediaPlayer();
        }

        // While editing, pausing discards the recording and removes pending what=0 messages, so
        // the timer does not keep running in the background.
        if (editing) {

            discardRecording();

            if (timerHandler != null) {
                // stop timer
                timerHandler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleAddFilePanel();
        if (mPresenter != null) {
            mPresenter.setFront(true);
        }

        Log.d(TAG, "onResume()");
    }

    @Override
    public void onDestroy() {

        BusProvider.getInstance().unregister(this);

        // The adapter is cast to ChatListViewAdapter here. Nulling it afterwards makes
        // onPlayStateChanged skip its row lookup.
        if (chatAdapter != null) {
            ImageRecycler.recycleAdapterView(chatAdapter);
            ((ChatListViewAdapter) chatAdapter).unregisterNotification();
            ((ChatListViewAdapter) chatAdapter).cleanup();
            chatAdapter = null;
        }

        replyFeed = null;

        PageFeedShareHelper.getInstance().cleanup();

        if (voiceFeedHelper != null) {
            voiceFeedHelper.cleanup();
            voiceFeedHelper = null;
        }

        // removeCallbacksAndMessages(null) drops every pending callback and message, so none runs
        // after destroy.
        synchronized (this) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (memberTimestamps != null) {
                memberTimestamps.clear();
            }
        }

        alertDialog = null;

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        if (mPresenter != null) {
            // Unread messages are cleared before the view is torn down.
            mPresenter.clearUnreadMessages();
        }

        super.onDestroyView();

        if (timerHandler != null) {
            // Pending messages with what=2 are dropped once the view is gone.
            timerHandler.removeMessages(2);
        }

        // This runs on every view teardown, not only when the fragment is destroyed.
        saveDraftComment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The load-more view is inflated without a parent; attaching it is left to other code.
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);
        contentView2 = inflater.inflate(R.layout.mx_chat_load_more, null);
        emptyStateView2 = contentView2.findViewById(R.id.progress_load_more);
        return mRootView;
    }

}
