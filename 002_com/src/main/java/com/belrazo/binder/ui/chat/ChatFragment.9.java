package com.belrazo.binder.ui.chat;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.AudioRecordProgressDialog;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen view. It builds the message list, the input area in the configured style,
 * hold-to-talk recording, the typing indicator, and the pending invite, document and transaction
 * banners.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener, VoiceFeedHelper.OnVoiceCommentListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private static final int UPDATE_TYPING_INDICATOR = 1;
    private static final int CLEAR_TYPING_INDICATOR = 2;
    /**
     * 7 * 1000 = 7000 ms. This is both the delay before the typing indicator clears and the age
     * after which an entry is stale.
     */
    private static final int MSG_DELAY_TYPING_INDICATOR = 7 * 1000; //in milliseconds

    private RelativeLayout inputContainer, attachmentPanel;
    private LinearLayout inputContainer2;
    private ImageView avatarView;
    private TextView titleView;
    private TextView subtitleView;
    ListView chatListView;

    private ImageButton voiceButton;
    private BrandingImageButton sendButton;
    private Button holdToTalkButton;
    private AudioRecordProgressDialog recordProgressDialog;
    private CheckableImageButton emojiButton;
    private LinearLayout addPanelLayout;
    private LinearLayout emojiPanel;
    private boolean keyboardVisible = false;

    private View emptyStateView;
    /**
     * Maps each typing member to the time its typing was reported. Writes happen under
     * synchronized (ChatFragment.this).
     */
    private Map<BinderMember, Long> memberTimestamps = new HashMap<BinderMember, Long>();
    private long lastTimestamp = 0;
    private Handler uiHandler;

    DecoratedFeed pendingFeed = null;

    BinderFile selectedFile = null;

    private String editingText = null;
    private TextView dateText;
    private LinearLayout chatLayout;

    private LinearLayout attachmentLayout;
    private TextView newMessageBadgeText;

    LinearLayout inputLayout;
    private TextView statusText;
    private View pendingDocumentsHolder;
    private View editChatLayout;
    private View attachmentsView;
    private View bottomBarView;
    private View chatControlLayout;
    private FlexibleRichTextView feedRichTextView;
    private FlexibleRichTextView documentRichTextView;
    private FlexibleRichTextView pendingTransactionsText;
    private TextView replyTextView;
    private LinearLayout attachmentLayout2;
    private TextView saveText;
    private ImageView badgeView;
    private ImageView closeDocNotificationButton;
    private  ImageView closeTransactionButton;
    private View contentView2;
    private View emptyStateView2;
    private TextView countTextView;
    private boolean editing;
    private DecoratedFeed recordingFeed;
    private boolean holdToTalkActive;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button sendButton2;
    private View actionView;
    private ChatConfig chatConfig;
    BrandingImageButton addButton;
    ChatAdapter chatAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatLayout = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);
        // A color of 0 means none was configured, and the layout background is kept.
        if (chatConfig != null && chatConfig.getChatBackgroundColor() != 0) {
            chatLayout.setBackgroundColor(chatConfig.getChatBackgroundColor());
        }
        /**
         * Initialize Chat Input Style
         */
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.chat_input_style_view);

        int layoutChatInput = R.layout.layout_chat_input_default_style;
        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
            layoutChatInput = R.layout.layout_chat_input_style_classic;
        }
        // The layout resource must be set before inflate. Every view looked up through
        // inputTextLayout below comes from the chosen style.
        viewStub.setLayoutResource(layoutChatInput);
        View inputTextLayout = viewStub.inflate();

        emptyStateView = view.findViewById(R.id.layout_relation_inactived);
        attachmentPanel = (RelativeLayout) inputTextLayout.findViewById(R.id.layout_voice_record_root);
        inputContainer2 = (LinearLayout) inputTextLayout.findViewById(R.id.layout_send_text);
        chatControlLayout = inputTextLayout.findViewById(R.id.layout_chat_control);
        chatControlLayout.setVisibility(View.GONE);
        editChatLayout = inputTextLayout.findViewById(R.id.layout_edit_chat);
        editChatLayout.setVisibility(View.GONE);

        View cancelButton = inputTextLayout.findViewById(R.id.tv_cancel);

        cancelButton.setOnClickListener(this);

        saveText = (TextView) inputTextLayout.findViewById(R.id.tv_save);
        saveText.setOnClickListener(this);
        chatListView = (ListView) view.findViewById(R.id.lv_chat_content_list);

        chatListView.setOnTouchListener(this);
        chatListView.setRecyclerListener(new ListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Clearing the Glide request when a row is scrapped stops a late image load from
                // landing in the recycled row that now shows another item.
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.pic != null) {
                    Glide.with(ApplicationDelegate.getContext()).clear(holder.pic);
                }
            }
        });
        // The footer is added before setAdapter, because older ListView versions reject
        // addFooterView once an adapter is set.
        chatListView.addFooterView(contentView2);
        emptyStateView2.setVisibility(View.GONE);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItem = chatListView.getFirstVisiblePosition();
                int lastVisibleItem = chatListView.getLastVisiblePosition();
                // On a drag the keyboard, add panel and emoji panel are closed by performClick, so
                // each button's own toggle logic runs instead of hiding views directly. The date
                // label shows only while the finger drags, and at idle it is hidden again.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    clearInputFocus();
                    if (addButton != null && addButton.isSelected()) {
                        addButton.performClick();
                    }
                    dateText.setVisibility(View.VISIBLE);
                    if (emojiButton != null && emojiButton.isChecked()) {
                        emojiButton.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    boolean isVisible = false;
                    if (chatAdapter != null) {
                        int newMessagePosition = chatAdapter.getNewMessagesDisplayPosition();
                        // The unread badge layout is hidden once the new-messages position has
                        // scrolled into the visible range.
                        if (chatListView != null && newMessagePosition >= firstVisibleItem && newMessagePosition <= lastVisibleItem) {
                            isVisible = true;
                        }
                        if (inputLayout != null && isVisible) {
                            inputLayout.setVisibility(View.GONE);
                        }
                    }
                    dateText.setVisibility(View.GONE);
                    /**
                     * If scroll to bottom, load newest data.
                     */
                    if (lastVisibleItem == chatAdapter.getCount()) {
                        if(mPresenter != null){
                            mPresenter.loadMoreFeeds(false);
                        }
                        showNewMessageBadge(false,0);
                    }

                }
                // The floating date always shows the creation date of the first visible item.
                DecoratedFeed feed = (DecoratedFeed) (chatAdapter.getItem(firstVisibleItem));
                dateText.setText(DateFormatUtil.formatDate(feed.getOriginalFeed().getCreatedTime()));
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        chatListView.setDivider(null);
        // The presenter must also implement BinderChatProvider, or this cast throws.
        chatAdapter = new ChatAdapter(ApplicationDelegate.getInstance().getApplication(), (BinderChatProvider) mPresenter);
        chatAdapter.registerNotification(this);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        addPanelLayout = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        emojiPanel = (LinearLayout) view.findViewById(R.id.layout_emojicon);

        emojiButton = (CheckableImageButton) inputTextLayout.findViewById(R.id.iv_emoji);
        boolean emojiEnabled = Flaggr.getInstance().isEnabled(R.bool.enable_emoji);
        // A chat config, when present, overrides the feature flag. The button is only ever made
        // visible here; otherwise it keeps its layout visibility.
        if (chatConfig != null){
            emojiEnabled = chatConfig.isEmojiEnabled();
        }
        if (emojiEnabled) {
            emojiButton.setVisibility(View.VISIBLE);
        }
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPanel();
            }
        });

        setupFileImportFragment(savedInstanceState);
        setupEmojiconsFragment(savedInstanceState);

        initInputView(inputTextLayout, savedInstanceState);

        editing = false;
        recordingFeed = null;

        if (AndroidUtils.isPhone(getActivity())) {
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.show_chat);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    filterChatItems();
                } else {
                    clearFilter();
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                timerHandler.sendEmptyMessage(2);
            }
        });
        swipeRefreshLayout.setColorSchemeColors(new int[]{OrgBranding.getInstance().getBrandingColor()});
        sendButton = (BrandingImageButton) inputTextLayout.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitComment(false);
            }

        });

        // Without voice messages, the send button follows the ACL, and it defaults to allowed when
        // there is no ACL manager. In the classic style with an add-file button, the send button
        // is left as laid out. The input margins are zeroed.
        if (!isVoiceMessageAllowed()) {
            boolean enableSend = true;
            if (MEPCoreManager.getInstance().getACLManager() != null) {
                enableSend = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            }
            // The second half repeats the style check; effectively this reads: not classic, or
            // classic without add-file.
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC ||
                    (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !hasAddFile())) {
                sendButton.setVisibility(enableSend ? View.VISIBLE : View.GONE);
            }
            ((RelativeLayout.LayoutParams) (inputContainer2.getLayoutParams())).setMargins(0, 0, 0, 0);

        }

        setupVoiceButton(inputTextLayout, true);
        updateInputHint();
        // The draft is restored only on a fresh start, not when the view is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            restoreDraftComment();
        }
        inputLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        // The badge background must be a GradientDrawable shape, or this cast throws. It uses the
        // branding color only when bubble branding is enabled.
        GradientDrawable drawable = (GradientDrawable) inputLayout.getBackground();
        int brandingColor = ApplicationDelegate.getColor(R.color.def_primary_color);
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding)) {
            brandingColor = OrgBranding.getInstance().getBrandingColor();
        }
        drawable.setColor(brandingColor);
        statusText = (TextView) view.findViewById(R.id.unread_badge);
        inputLayout.setOnClickListener(new NewMessagesClickListener(this));
        attachmentLayout = (LinearLayout) view.findViewById(R.id.new_message_badge_layout);
        GradientDrawable drawable2 = (GradientDrawable) attachmentLayout.getBackground();
        int brandingColor2 = ApplicationDelegate.getColor(R.color.def_primary_color);
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding)) {
            brandingColor2 = OrgBranding.getInstance().getBrandingColor();
        }
        drawable2.setColor(brandingColor2);
        newMessageBadgeText = (TextView) view.findViewById(R.id.new_message_badge);
        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardVisible = true;
                if (mPresenter != null) {
                    // The entity is reset before scrolling, and the badge is hidden because the
                    // user has asked to jump to the new messages.
                    mPresenter.setEntityBase(null, null);
                    mPresenter.preScrollToNewMessage();
                }
                showNewMessageBadge(false, 0);
            }
        });
        // setPadding takes raw pixels, so 48 is not scaled by density. The layout listener below
        // takes over later adjustments.
        chatListView.setPadding(0, 0, 0, 48);
        chatListView.addOnLayoutChangeListener(new PaddingLayoutListener(this));
        attachmentLayout2 = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        replyTextView = (TextView) view.findViewById(R.id.typing_indicator_text);

        // Shows who is typing; CLEAR_TYPING_INDICATOR hides the indicator and forgets the members.
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_TYPING_INDICATOR:
                        List<BinderMember> typing_members = (ArrayList<BinderMember>) msg.obj;
                        boolean isStart = false;
                        long timestamp = System.currentTimeMillis();
                        Bundle msgBundle = msg.getData();
                        if (msgBundle != null && msgBundle.containsKey("chat_feed_timestamp")) {
                            // A feed timestamp from the bundle replaces the current time.
                            // Staleness is measured against the current clock, so a member stamped
                            // 8000 ms ago already counts as expired against the 7000 ms limit.
                            timestamp = msgBundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        // arg1 == 2 marks a start-typing event. Any other value only drops the
                        // listed members and redraws the indicator from whoever is left.
                        if (msg.arg1 == 2) {
                            isStart = true;
                        }

                        // Null entries and team members are skipped and never shown as typing.
                        for (BinderMember typing_member : typing_members) {
                            if (typing_member == null || typing_member.isTeam()) {
                                continue;
                            }

                            boolean start = isStart;
                            synchronized (ChatFragment.this) {

                                if (start) {
                                    // A new start cancels the pending clear, and it is sent again
                                    // below. The indicator then stays up for a full 7000 ms after
                                    // the latest start rather than the first.
                                    uiHandler.removeMessages(CLEAR_TYPING_INDICATOR);
                                }

                                for (BinderMember member : memberTimestamps.keySet()) {
                                    // The loop breaks right after a removal, so it never continues
                                    // over a map it has just changed. Each pass drops at most one
                                    // entry: this member's old entry, or an entry older than
                                    // MSG_DELAY_TYPING_INDICATOR.
                                    if (typing_member.equals(member) || (System.currentTimeMillis() - memberTimestamps.get(member)) > MSG_DELAY_TYPING_INDICATOR) {
                                        memberTimestamps.remove(member);
                                        break;
                                    }
                                }

                                if (start) {
                                    // Only a start adds the member, so a stop event just removes
                                    // it.
                                    memberTimestamps.put(typing_member, timestamp);
                                }
                            }

                        }

                        String participants = "";

                        int totalNum = memberTimestamps.keySet().size();
                        Object[] members = memberTimestamps.keySet().toArray();

                        if (totalNum == 1) {
                            String actorName = UserNameUtil.getActorFullName((BinderMember) members[0]);
                            if (!TextUtils.isEmpty(actorName)) {
                                participants += actorName;
                            }
                        } else if (totalNum >= 2) {
                            // At most two names are shown, in HashMap key order rather than typing
                            // order. With three members the text is the first two names plus the
                            // "and others" string.
                            for (int i = 0; i < 2; i++) {
                                BinderMember member = (BinderMember) members[i];
                                if (i != 0) {
                                    participants += ", ";
                                }
                                String actorName = UserNameUtil.getActorFullName(member);
                                if (!TextUtils.isEmpty(actorName)) {
                                    participants += actorName;
                                }
                            }
                        }

                        String replyText = null;
                        if (totalNum == 0 || TextUtils.isEmpty(participants)) {
                            // Nobody left typing, or no printable name: any pending delayed clear
                            // is dropped and the clear runs at once. Returning here skips the text
                            // update.
                            uiHandler.removeMessages(CLEAR_TYPING_INDICATOR);
                            uiHandler.sendEmptyMessage(CLEAR_TYPING_INDICATOR);
                            return;
                        }

                        switch (totalNum) {
                            case 1:
                                replyText = ApplicationDelegate.getString(R.string.is_typing, participants);
                                break;
                            case 2:
                                replyText = ApplicationDelegate.getString(R.string.are_typing, participants);
                                break;
                            default:
                                replyText = ApplicationDelegate.getString(R.string.and_others_are_typing, participants);
                        }

                        if (replyTextView != null) {
                            replyTextView.setText(replyText);
                        }
                        if (attachmentLayout2 != null) {
                            attachmentLayout2.setVisibility(View.VISIBLE);
                        }
                        if (isStart) {
                            uiHandler.sendEmptyMessageDelayed(CLEAR_TYPING_INDICATOR, MSG_DELAY_TYPING_INDICATOR);
                        }
                        break;

                    case CLEAR_TYPING_INDICATOR:
                        if (attachmentLayout2 != null) {
                            attachmentLayout2.setVisibility(View.GONE);
                        }
                        if (memberTimestamps != null) {
                            synchronized (ChatFragment.this) {
                                // A single timeout hides the indicator and forgets every member at
                                // once, not just the ones that expired.
                                memberTimestamps.clear();
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        pendingDocumentsHolder = view.findViewById(R.id.pending_invites_holder);
        pendingDocumentsHolder.setOnClickListener(this);
        attachmentsView = view.findViewById(R.id.pending_documents_holder);
        attachmentsView.setOnClickListener(this);
        bottomBarView = view.findViewById(R.id.transaction_holder);
        bottomBarView.setOnClickListener(this);
        feedRichTextView = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        feedRichTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onRootViewClick(View view) {
                showMemberRequests();
            }

            @Override
            public boolean onRootViewLongClick(View view) {
                return false;
            }

            @Override
            public void onImgClick(ImageView imgView) {

            }

            @Override
            public void onAttClick(Attachment attachment) {

            }

            @Override
            public void onQuoteButtonClick(View view, boolean expand) {

            }

            @Override
            public void onMxButtonClick(View view) {

            }


        });
        documentRichTextView = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_documents);
        documentRichTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onRootViewClick(View view) {
                openSignDocList();
            }

            @Override
            public boolean onRootViewLongClick(View view) {
                return false;
            }

            @Override
            public void onImgClick(ImageView imgView) {

            }

            @Override
            public void onAttClick(Attachment attachment) {

            }

            @Override
            public void onQuoteButtonClick(View view, boolean expand) {

            }

            @Override
            public void onMxButtonClick(View view) {

            }


        });
        pendingTransactionsText = (FlexibleRichTextView) view.findViewById(R.id.tv_transaction);
        pendingTransactionsText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onRootViewClick(View view) {
                openTransactionList();
            }

            @Override
            public boolean onRootViewLongClick(View view) {
                return false;
            }

            @Override
            public void onImgClick(ImageView imgView) {

            }

            @Override
            public void onAttClick(Attachment attachment) {

            }

            @Override
            public void onQuoteButtonClick(View view, boolean expand) {

            }

            @Override
            public void onMxButtonClick(View view) {

            }

        });
        badgeView = (ImageView) view.findViewById(R.id.btn_close_notification);
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_close_invite_approve)) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE, so the button still takes up its space in the banner
            // row.
            badgeView.setVisibility(View.INVISIBLE);
        }
        closeDocNotificationButton = (ImageView) view.findViewById(R.id.btn_close_doc_notification);
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_close_esign)) {
            closeDocNotificationButton.setVisibility(View.VISIBLE);
            closeDocNotificationButton.setOnClickListener(this);
        } else {
            closeDocNotificationButton.setVisibility(View.INVISIBLE);
        }
        //close transaction notification
        closeTransactionButton = (ImageView) view.findViewById(R.id.btn_close_transaction);
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_close_transaction)) {
            closeTransactionButton.setVisibility(View.VISIBLE);
            closeTransactionButton.setOnClickListener(this);
        } else {
            closeTransactionButton.setVisibility(View.INVISIBLE);
        }

        titleView = (TextView) inputTextLayout.findViewById(R.id.tv_voice_record_hold_info);

        subtitleView = (TextView) inputTextLayout.findViewById(R.id.tv_record_timer);

        inputContainer = (RelativeLayout) inputTextLayout.findViewById(R.id.layout_voice_record);
        avatarView = (ImageView) inputTextLayout.findViewById(R.id.iv_record_indicator);

        dateText = (TextView) view.findViewById(R.id.tv_date);
        dateText.setVisibility(View.GONE);

        actionView = inputTextLayout.findViewById(R.id.input_text_layout);
        sendButton2 = (Button) inputTextLayout.findViewById(R.id.btn_hold_talk);
        recordProgressDialog = AudioRecordProgressDialog.build(getActivity());
        if (sendButton2 != null) {
            sendButton2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Recording starts only when not already editing and audio permission is
                    // granted. holdToTalkActive is set before recording starts.
                    if (action == MotionEvent.ACTION_DOWN && !editing) {
                        if (requestRecordAudioPermission()) {
                            recordProgressDialog.show();
                            sendButton2.setText(R.string.Slide_up_to_cancel);
                            sendButton2.setBackgroundResource(R.drawable.chat_action_holdtotalk_highlighted);
                            sendButton2.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_press_text_color));
                            holdToTalkActive = true;
                            startVoiceRecording();
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        recordProgressDialog.dismiss();
                        sendButton2.setText(R.string.Hold_to_Talk);
                        sendButton2.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        sendButton2.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
                        if (editing) {
                            holdToTalkActive = false;
                            // Releasing the finger above the button's top edge discards the
                            // recording; releasing anywhere else stops and keeps it.
                            if (event.getY() < 0) {/*out of vertical bounds*/
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so the button's normal touch
                    // handling still runs.
                    return false;
                }
            });
        }

        boolean enableSend = true;
        boolean enableVoice = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            enableSend = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            enableVoice = MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage();
        }
        sendButton.setEnabled(enableSend);
        // voiceButton is used here but never assigned in this method, so the earlier setup steps
        // have to provide it.
        voiceButton.setEnabled(enableVoice);
        // The voice button is greyed when either sending or voice is denied, while the send button
        // depends on the send permission only.
        if (!enableSend || !enableVoice) {
            voiceButton.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
        }

        countTextView = (TextView) view.findViewById(R.id.tv_tip);
        ((GradientDrawable) countTextView.getBackground()).setColor(OrgBranding.getInstance().getLightBrandingColor());
        if (mPresenter != null) {
            // The presenter is told last, so it sees a fully built view with the adapter and
            // handlers in place.
            mPresenter.onViewCreate(this);
        }
    }

}
