/*
 * Implements the chat screen for one binder: it shows the binder's feeds in a ListView through
 * ChatAdapter, turns taps, long presses and input into ChatPresenter calls, and implements the
 * ChatView callbacks the presenter uses to push feeds, badges and share results back. Feeds flow
 * from the presenter into the adapter through setListItems, onLoadMoreData and the notifyItems
 * methods. User actions go back out through submitComment, the long-press menu built by
 * onCreateContextMenuListener and dispatched by item id in handleContextItem, and tagged
 * confirmation dialogs that onClickPositive turns into presenter deletes. Voice messages take a
 * round trip: startVoiceRecording asks the presenter for a feed, startRecording starts the
 * recorder and the timerHandler ticks, and stopRecording measures and uploads the file. onCreate
 * must build the presenter and read chatConfig before onViewCreated binds views, because layout
 * style, voice, emoji and add-file choices all read them.
 */
package com.belrazo.binder.ui.chat;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import java.util.HashMap;
import java.util.Map;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.widget.AdapterView;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderReferenceUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.conversation.settings.BinderDescriptionEditorFragment;
import com.belrazo.binder.ui.conversation.settings.BinderEmailFragment;
import com.belrazo.binder.ui.files.sign.SignDocListFragment;
import com.belrazo.binder.ui.transactionlist.TransListFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AudioRecordProgressDialog;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.parceler.Parcels;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.SPUtils;
import com.belrazo.binder.ui.widget.FteBubble;
import android.media.MediaMetadataRetriever;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import org.apache.commons.lang3.StringUtils;
import java.io.FileInputStream;
import java.io.IOException;
import android.text.Selection;
import android.view.MenuItem;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.share.ShareMenuHelper;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.sdk.common.ApiCallback;
import java.util.ArrayList;
import java.util.List;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.sdk.common.impl.UserImpl;
import java.io.File;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import com.belrazo.binder.model.entity.FlowReference;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.binder.ui.flow.VoiceFeedHolder;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.util.DateFormatUtil;
import android.support.v4.app.DialogFragment;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.core.ACLManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import android.support.v4.app.FragmentTransaction;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.page.ContactFileDetailsFragment;
import com.belrazo.binder.ui.util.ContactFileUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import ezvcard.VCard;
import java.net.MalformedURLException;
import java.net.URL;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatImageButton;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.sdk.chat.impl.ChatImpl;

/**
 * The fragment acts as its own listener for clicks, focus changes, touches, voice comments, emoji
 * picks and emoji backspace, so one instance handles all of these callbacks.
 *
 * The fragment displays chat feeds and related functions.
 *
 * Chat Fragment
 *
 * Chat screen view. It builds the message list, the input area in the configured style,
 * hold-to-talk recording, the typing indicator, and the pending invite, document and transaction
 * banners.
 *
 * A fragment class which represents chat function of one binder.
 *
 * Chat screen that turns list-item clicks, presenter share and email callbacks, and confirmed
 * dialogs into presenter calls or navigation. Nearly every presenter call is guarded by a null
 * check on mPresenter, so a late callback after the presenter is gone does nothing.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener,
        VoiceFeedHelper.OnVoiceCommentListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Same text as the literal "chat_fragment" passed to many Log calls further down, so both
     * kinds of call log under one tag.
     */
    public static final String TAG = "chat_fragment";
    /**
     * States passed to updateVoiceButtonState: NORMAL and PRE_RECORD draw the same plain branded
     * microphone, HOLD draws it on a filled branded circle, and RECORDING swaps in the stop icon.
     */
    public static final int RECORD_STATE_NORMAL = 101;
    public static final int RECORD_STATE_PRE_RECORD = 102;
    public static final int RECORD_STATE_HOLD = 103;
    public static final int RECORD_STATE_RECORDING = 104;

    /**
     * Format of the GlobalSettings key for unsent drafts. saveDraftComment and restoreDraftComment
     * build the same key from a literal, so binder id b1 stores its draft under C_b1.
     */
    public static final String DRAFT_FOR_CHAT_INPUT = "C_%s";

    /**
     * Same value as the tag literal that onActivityCreated and editDescription use to find and
     * show the description editor dialog.
     */
    public static final String TAG_DESCRIPTION_EDITOR = "descriptionEditor";

    /**
     * Static, so the limit is shared by every instance of this fragment, not set per screen.
     *
     * Static, so the value is shared by all instances.
     */
    private static int maxInputLines = 20;

    /**
     * onViewCreated binds this to the hold-to-record hint text. onVoiceButtonToggled shows it only
     * when voice mode was opened by a single tap, and showInputContainer swaps it with the record
     * container.
     */
    private TextView titleView;
    /**
     * Bound to the recording timer text. In the default layout each timerHandler tick writes the
     * elapsed time as m:ss, so 65000 ms shows 1:05.
     */
    private TextView subtitleView;
    /**
     * Bound to the record indicator image, which startBlinkAnimation fades in and out while a
     * recording runs.
     */
    private ImageView avatarView;
    /**
     * Bound to the voice-record container. moveInputLayout and moveVoiceAndLayout slide it
     * sideways during drag-to-cancel, and inputLayoutStartX keeps its x before the first drag so
     * resetVoiceButtonPosition can move it back.
     */
    private RelativeLayout inputContainer;
    /**
     * The input TextWatcher shows this button only when sending is permitted and there is text or
     * voice input is unavailable. onViewCreated enables it from the ACL manager's chat permission.
     */
    private BrandingImageButton sendButton;
	/**
	 * inputMode starts at 2. startEditingComment reveals the send-message views only when it is 0.
	 */
    // 0: to-do item, 1: silent message, 2: chat message
    // 0 creates a to-do, 1 and 2 create a comment
    private int inputMode = 2;

    /**
     * onViewCreated points this field and bottomBarView at the same transaction banner, so
     * showPendingTransactions, hideSecondaryOptionsView and hideAttachmentsView all act on one
     * view.
     */
    private View contentView;
    private View bottomBarView;

    /**
     * Package-private. Its selected state is the open or closed flag of the add-file panel:
     * toggleAddFilePanel reads it, and onSaveInstanceState stores it as ToolbarState so
     * initInputView can restore it.
     */
    BrandingImageButton addButton;
    /**
     * Found in setupVoiceButton. Its touch listener and gesture detector drive hold, tap and
     * double-tap recording in the default layout; in the classic layout a click only toggles voice
     * mode.
     */
    private ImageButton voiceButton;
    /**
     * Root chat layout; onViewCreated gives it chatConfig's background color when one is set to a
     * nonzero value.
     */
    private LinearLayout chatLayout;
    /**
     * Text input with emoji and @-mention support. Every send, edit, draft and mention path reads
     * or writes its text, and most helpers check it for null first.
     */
    private EmojiconAutoMentionedTextView messageInput;
    /**
     * Child fragment placed in the layout_chat_buttons container. setupFileImportFragment
     * recreates it after a restore so its listener is the current parent fragment.
     */
    private FileImportFragment fileImportFragment;

    // chat messages list view
    ListView chatListView;
    /**
     * Bound to the inactive-relation view. refreshSendChatUI shows it when the chat input is reset
     * and hides it otherwise.
     */
    private LinearLayout emptyStateView;
    /**
     * Bound to the tip view that onUserRelationPending shows or hides; onViewCreated tints its
     * background with the light branding color.
     */
    private TextView countTextView;

    /**
     * HashMap lookups depend on BinderMember's equals and hashCode, so two member objects count as
     * one key only if those methods match them.
     *
     * Cleared in onDestroy under the fragment's monitor.
     *
     * Maps each typing member to the time its typing was reported. Writes happen under
     * synchronized (ChatFragment.this).
     */
    private Map<BinderMember, Long> memberTimestamps = new HashMap<>();
    /**
     * Time of the last typing indication sent. The input watcher sends a new one only when more
     * than 4000 ms have passed, so a send at 10000 blocks further sends until after 14000.
     * submitComment resets it to 0 so the first keystroke after a send reports typing at once.
     */
    private long lastTimestamp = 0L;

    /**
     * Created in onViewCreated. It shows and clears the typing indicator, so notifyItemsAdded and
     * updateTypingIndicator, which post to it, rely on the view having been created first.
     */
    private Handler uiHandler;

    DecoratedFeed selectedFeed = null;
    /**
     * Download target picked from a to-do or flow reference by menu items 132 and 133. Item 114
     * clears it and selectedPage and sets pendingFeed instead before calling onDownloadRes.
     */
    BinderFile selectedFile = null;
    BinderPage selectedPage = null;
    private BinderFeed currentFeed = null;
    private String pendingText = null;

    /**
     * Bound to the new-messages badge. Clicking it jumps to new messages, and showNewMessageBadge
     * shows or hides it.
     */
    private View attachmentLayout;
    /**
     * Close button of the transaction banner. It is visible and clickable only when the
     * enable_chat_close_transaction flag is on; otherwise it is made invisible.
     */
    private View closeTransactionButton;
    /**
     * Close button of the pending-documents notice, gated by the enable_chat_close_esign flag.
     * onClick routes it to hideTodoOptionsView.
     */
    private View closeDocNotificationButton;
    /**
     * Bound to the pending invites holder. Its click opens member requests, and
     * hideTodoOptionsView and showPendingDocuments change its visibility.
     */
    private View pendingDocumentsHolder;

    private FlexibleRichTextView pendingDocumentNameTextView;
    private FlexibleRichTextView pendingDocumentsSpinnerTextView;
    private FlexibleRichTextView pendingTransactionTextView;

    /**
     * Holds only the cancel-upload dialog. notifyItemsUpdated dismisses it and nulls this field
     * when an updated server feed matches the dialog's objectId and itemId, and onDestroy drops
     * it.
     */
    private AlertDialogFragment alertDialog;

    /**
     * Set once the input contains '@' and the mention list has been reloaded. It is cleared when
     * the input becomes empty, so the reload runs once per stretch of non-empty text rather than
     * on every keystroke.
     */
    private boolean isScrolling = false;
    /**
     * Touch-down point on the chat list. onTouch compares later moves against it to decide whether
     * a long press may still open the context menu.
     */
    private float downX;
    private float downY;
    private boolean touchMoved;
    /**
     * Infinite fade on the record indicator started by startBlinkAnimation. stopRecording and
     * discardRecording cancel it if it exists.
     */
    private AlphaAnimation blinkAnimation;
    /**
     * x of the voice button before any drag, captured on the first touch because layout positions
     * are not known earlier. 0 means not captured yet, and resetVoiceButtonPosition moves the
     * button back by its offset from this value.
     */
    private float startX = 0.0F;
    private float inputLayoutStartX = 0.0F;
    private ImageView recordIndicatorView;

    /**
     * Reused output buffer for getLocationInWindow, so updateRecordIndicatorPosition allocates
     * nothing on each drag event.
     */
    private int[] viewLocation = new int[2];

    private TextView recordTimeText;

    /**
     * Unread feed count read in onCreate when no target feed or sequence is given.
     * updateUnreadIndicator uses it when the adapter reports a negative unread index.
     */
    int lastUnreadIndex = 0;

    /**
     * Host controller looked up in ActionListenerManager by binder id under the key
     * ChatController. It may be null, and every host callback path checks it before calling a
     * listener.
     */
    ChatControllerImpl chatController;
    /**
     * Taken from chatController. When null, the helpers fall back to defaults: default input
     * layout, voice and add-file allowed, and flags decide emoji and message menus.
     */
    private ChatConfig chatConfig;

    /**
     * Emoji picker panel. toggleEmojiPanel shows it when emojiButton is checked, and it and the
     * add-file panel close each other.
     */
    private LinearLayout emojiPanel;
    private LinearLayout emojiContainer;
    /**
     * Add-file panel holding fileImportFragment. Its visibility follows addButton's selected state
     * through toggleAddFilePanel.
     */
    private LinearLayout addPanelLayout;

    private EmojiconsFragment emojiconsFragment;
    /**
     * Checkable toggle for the emoji panel. Several paths close the panel by performClick on it so
     * that toggleEmojiPanel runs and the keyboard comes back.
     */
    private CheckableImageButton emojiButton;

    /**
     * Text of the transaction banner. showPendingTransactions fills it and its root click opens
     * the transaction list.
     */
    private FlexibleRichTextView pendingTransactionsText;
    /**
     * Save button of the edit bar. The input watcher enables it only when the trimmed text is
     * non-empty, and onClick submits an edit through it.
     */
    private TextView saveText;

    int unreadCount = 0;

    /**
     * Bound to the btn_close_notification view. It is visible and clickable only under the
     * enable_chat_close_invite_approve flag, and clicking it calls hideAttachmentsView.
     */
    private ImageView badgeView;
    private ImageView lockIconView;
    private ImageView closeIconView;

    private View dividerView;
    /**
     * Set by onTouch when a finger moves past the threshold over the list. The context menu
     * listener returns early while it is true, and the next down or up event clears it.
     */
    private boolean contextMenuDisabled;
    /**
     * Builds the long-press menu for one list row. Every item uses group 1, which
     * onContextItemSelected requires before calling handleContextItem, and the item id chosen here
     * is the action that handleContextItem switches on. The items shown depend on the row's
     * display feed type, the capability helper, per-action expire times from chatConfig, and
     * feature flags.
     */
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuDisabled) {
                return;
            }
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);

            // The listener is installed only on chatListView, whose long-press menu info is an
            // AdapterContextMenuInfo, so the cast holds for every call.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DecoratedFeed decoratedFeed = (DecoratedFeed) chatListView.getItemAtPosition(info.position);
            if (decoratedFeed == null) {
                return;
            }

            int feedType = decoratedFeed.getFeedType();
            BinderFeed feed = decoratedFeed.getOriginalFeed();
            int feedSubType = feed.getType();
            BinderFlow flow = feed.getFlow();
            boolean isBookmarked = flow != null && flow.isBookmarked();
            boolean isFavorite = feed.isFavorite();
            // Built per row from the feed's binder object and whether the owner has a delegate.
            // Every can* check below reads from it, so all permissions follow that binder.
            BinderCapabilityHelper capabilityHelper =
                    new BinderCapabilityHelper(feed.getBinderObject(), mPresenter.ownerHasDelegate());

            // Check edit and delete expire time here
            boolean isCommentEditTimeValid = BinderFeedUtil.isEditOrDeleteTimeValid(feed,
                    BinderUtil.getCommentEditExpireTime(chatConfig));
            // Each action reads its own expire time from chatConfig, so a message can stay
            // deletable after it can no longer be edited, or the reverse.
            boolean isCommentDeleteTimeValid = BinderFeedUtil.isEditOrDeleteTimeValid(feed,
                    BinderUtil.getCommentDeleteExpireTime(chatConfig));
            boolean isFileDeleteTimeValid = BinderFeedUtil.isEditOrDeleteTimeValid(feed,
                    BinderUtil.getFileDeleteExpireTime(chatConfig));

            // The flag gives only the default; a present chatConfig replaces it, so with menus
            // disabled there, feed types 1 and 0 show no menu at all.
            boolean enableMenuForTAMsg = Flaggr.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            if (chatConfig != null) {
                enableMenuForTAMsg = chatConfig.isMessageFeedMenuEnabled();
            }

            // Reply and flow bookmark need a flow. Ids 112 and 116 bookmark the flow, while id 110
            // toggles the feed's favorite state under the same pair of labels.
            if (feedType == 1) {
                if (!enableMenuForTAMsg) {
                    return;
                }

                if (flow != null) {
                    if (capabilityHelper.canReplyComment()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }

                    if (capabilityHelper.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }
                if (capabilityHelper.canForwardMessage()) {
                    menu.add(1, 103, 0, getString(R.string.Copy_to));
                }
                // Added for every type 1 row once menus are enabled; handleContextItem copies the
                // comment's normal text to the clipboard.
                menu.add(1, 100, 0, getString(R.string.Copy));

                if (isCommentEditTimeValid && BinderFeedUtil.canEdit(feed)
                        && capabilityHelper.canEdit()) {
                    menu.add(1, 111, 0, getString(R.string.Edit));
                }

                if (capabilityHelper.canAddTodo()) {
                    menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                }
                if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                    // The same id 101 is used whether the label reads Recall or Delete, so the
                    // flag changes only the text and not the action handleContextItem runs.
                    menu.add(1, 101, 0, (Flaggr.getInstance().isEnabled(R.bool.enable_recall))
                            ? getString(R.string.Recall) : getString(R.string.Delete));
                }
            } else if (feedType == 0) {
                // Feed type 0 rows get no Copy, Edit or Add to-do items. Their delete uses id 105,
                // which also stops playback if this feed is the one playing.
                if (!enableMenuForTAMsg) {
                    return;
                }
                if (flow != null) {
                    if (capabilityHelper.canReplyComment()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }

                    if (capabilityHelper.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }

                if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                    menu.add(1, 105, 0, (Flaggr.getInstance().isEnabled(R.bool.enable_recall))
                            ? getString(R.string.Recall) : getString(R.string.Delete));
                }
            } else if (feedType == 24) {
                // For type 24 the subtype picks the item set. Audio comments never get Copy or
                // Edit, and Edit uses id 121, which fills the input from
                // BinderFeedUtil.getComment.
                boolean isAudioComment = BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed));
                if (feedSubType == 102) {
                    // Favorite is left out when the flow's base object type is 80. This reads flow
                    // without a null check, so the row's flow must be present for subtype 102.
                    if (capabilityHelper.canFavorite() && flow.getBaseObjectType() != 80) {
                        menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    if (!isAudioComment) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }

                    if (!isAudioComment
                            && isCommentEditTimeValid
                            && BinderFeedUtil.canEdit(feed)
                            && capabilityHelper.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }

                    if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                        menu.add(1, 119, 0, getString(R.string.Delete));
                    }
                } else if (feedSubType == 260 && !decoratedFeed.isDeleted()) {
                    // Subtype 260 rows get items only while not deleted; a deleted one falls
                    // through with no items.
                    if (capabilityHelper.canFavorite()) {
                        menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    if (!isAudioComment) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }

                    if (!isAudioComment
                            && isCommentEditTimeValid
                            && BinderFeedUtil.canEdit(feed)
                            && capabilityHelper.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }

                    if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                        menu.add(1, 119, 0, getString(R.string.Delete));
                    }
                }
            } else if (feedType == 11) {
                // A deleted to-do row, or one whose feed has no to-do, opens no menu.
                if (decoratedFeed.isDeleted()) {
                    return;
                }

                BinderTodo todo = feed.getTodo();
                if (todo == null) {
                    return;
                }

                if (capabilityHelper.canReply()) {
                    menu.add(1, 138, 0, getString(R.string.Reply));
                }

                // Favorite appears only for subtypes 600 and 601 of a to-do row.
                if ((feedSubType == 600 || feedSubType == 601) && capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }

                // Completed to-dos offer only reply and favorite; Copy to and Delete need an open
                // to-do.
                if (!todo.isCompleted()) {
                    if (capabilityHelper.canCopyTo()) {
                        menu.add(1, 107, 0, getString(R.string.Copy_to));
                    }

                    if (capabilityHelper.canDelete()) {
                        menu.add(1, 108, 0, getString(R.string.Delete));
                    }
                }
            } else if (feedType != 8 && feedType != 5 && feedType != 10 && feedType != 7 && feedType != 12
                    && feedType != 28) {
                // This branch covers every type except 8, 5, 10, 7, 12 and 28, which fall to the
                // final else. Inside it only types 9, 22, 15, 2, 25, 29 and 31 add items, so any
                // other type gets no items.
                if (feedType == 9) {
                    // Meeting
                    if (feed.isMeetDeleted()) {
                        // A deleted meeting opens no menu.
                        return;
                    }
                    if (flow != null) {
                        if (capabilityHelper.canReply()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                    }
                    if (capabilityHelper.canShareMeet()) {
                        menu.add(1, 113, 0, getString(R.string.Share));
                    }

                    // Edit of a meeting needs both the meet-level rule from BinderUtil and the
                    // capability check; handleContextItem sends id 118 to onEditMeetClick.
                    if (BinderUtil.canEditMeet(feed.getMeet()) && capabilityHelper.canEdit()) {
                        menu.add(1, 118, 0, getString(R.string.Edit));
                    }
                } else if (feedType == 22) {
                    int signatureStatus;
                    SignatureFile signatureFile = feed.getSignatureFile();
                    if (signatureFile == null) {
                        // A signature row without a signature file opens no menu.
                        return;
                    }
                    signatureStatus = signatureFile.getSignStatus();

                    // Status 40 offers only Reply.
                    if (signatureStatus == 40 && flow != null) {
                        if (capabilityHelper.canReplySignature()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                    }

                    // && binds tighter than ||, so status 0 and 20 always qualify while status 30
                    // qualifies only when the feed is self-signed.
                    if (signatureStatus == 0
                            || signatureStatus == 20
                            || signatureStatus == 30 && feed.isSelfSigned()) {

                        if (flow != null) {
                            if (capabilityHelper.canReplySignature()) {
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }

                            if (capabilityHelper.canBookmark()) {
                                if (isBookmarked) {
                                    menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                } else {
                                    menu.add(1, 112, 0, getString(R.string.Bookmark));
                                }
                            }
                        }
                        // Status 0 never gets Favorite even though it gets reply, bookmark and
                        // delete.
                        if (signatureStatus != 0 && capabilityHelper.canFavorite()) {
                            menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                        }
                        if (BinderFileUtil.canDeleteSignature(feed.getOriginalSignatureFile())
                                && capabilityHelper.canDeleteSignature()
                                && isFileDeleteTimeValid) {
                            menu.add(1, 135, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 15) {
                    // Type 15 Edit uses id 122, which edits the position comment. The base object
                    // is cast to BinderComment to skip audio comments.
                    if (capabilityHelper.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                    if (capabilityHelper.canFavorite()) {
                        menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    if (flow != null && !BinderCommentUtil.isAudioComment((BinderComment) flow.getBaseObject())
                            && BinderFeedUtil.canEdit(feed)
                            && capabilityHelper.canEdit()
                            && isCommentEditTimeValid) {
                        menu.add(1, 122, 0, getString(R.string.Edit));
                    }

                    if (BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete() && isCommentDeleteTimeValid) {
                        menu.add(1, 134, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 2) {
                    // Type 2 uses ids 123 and 124, which handleContextItem maps to editing and
                    // deleting the page comment.
                    if (!decoratedFeed.isDeleted()) {
                        boolean isAudioComment = BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed));
                        if (capabilityHelper.canFavorite()) {
                            menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                        }
                        if (!isAudioComment) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isAudioComment && BinderFeedUtil.canEdit(feed) && capabilityHelper.canEdit()
                                && isCommentEditTimeValid) {
                            menu.add(1, 123, 0, getString(R.string.Edit));
                        }
                        if (BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete() && isCommentDeleteTimeValid) {
                            menu.add(1, 124, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 25) {
                    // A deleted row opens no menu. Favorite here reads the original feed again,
                    // which is the same object as feed.
                    if (decoratedFeed.isDeleted()) {
                        return;
                    }
                    if (capabilityHelper.canFavorite()) {
                        menu.add(1, 110, 0, decoratedFeed.getOriginalFeed().isFavorite()
                                ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    // Subtype 605 rows act as a comment and use ids 125 and 126, which map to
                    // editing and deleting the to-do comment. Every other subtype is treated as an
                    // attachment reference below.
                    if (feed.getType() == 605) {
                        boolean isAudioComment = BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed));
                        if (!isAudioComment) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isAudioComment && BinderFeedUtil.canEdit(feed) && capabilityHelper.canEdit()
                                && isCommentEditTimeValid) {
                            menu.add(1, 125, 0, getString(R.string.Edit));
                        }
                        if (BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete() && isCommentDeleteTimeValid) {
                            menu.add(1, 126, 0, getString(R.string.Delete));
                        }
                    } else {
                        BinderReference todoReference = feed.getTodoReference();
                        // A deleted reference opens no menu. getTodoReference is used without a
                        // null check, so non-605 type 25 rows must carry a reference.
                        if (todoReference.isDeleted()) {
                            return;
                        }
                        if (capabilityHelper.canCopyTo()) {
                            menu.add(1, 128, 0, getString(R.string.Copy_to));
                        }
                        if (capabilityHelper.canShare()) {
                            menu.add(1, 130, 0, getString(R.string.Share));
                        }

                        if (BinderReferenceUtil.canSaveToAlbum(todoReference) && capabilityHelper.canDownload()) {
                            menu.add(1, 132, 0, getString(R.string.Download));
                        }

                        // An attachment can be deleted only while its to-do is open, within the
                        // file delete time, and when both the reference and the capability allow
                        // it.
                        if (!feed.getTodo().isCompleted() && isFileDeleteTimeValid &&
                                BinderReferenceUtil.canDelete(todoReference)
                                && capabilityHelper.canDelete()) {
                            menu.add(1, 127, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 29 || feedType == 31) {
                    // Types 29 and 31 offer only Reply.
                    if (capabilityHelper.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                }
            } else {
                // Types 8, 5, 10, 7, 12 and 28 land here. Only feeds that already exist on the
                // server get a menu, so local rows still uploading get none.
                if (!feed.isServerFeed()) {
                    return;
                }
                // Reply and bookmark are skipped while the resource is converting or when the feed
                // has no flow.
                if (!decoratedFeed.isResourceConverting() && flow != null) {
                    boolean isNonPreviewFile = feed.getFirstPage() == null;
                    Log.d("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}",
                            new Object[]{feedType, isNonPreviewFile});
                    // A file without a first page gets Reply only when
                    // enable_comment_on_non_preview_file is on; files with a preview page get it
                    // whenever the capability allows.
                    if ((Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile)
                            && capabilityHelper.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }

                    if (capabilityHelper.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }
                BinderPage page = null;
                // The first page, if any, decides between Copy address and Download: the two
                // checks below use canCopyAddress and its negation, so a row never shows both.
                if (feed.getPages().size() > 0) {
                    page = feed.getPages().get(0);
                }
                if (BinderPageUtil.canCopyAddress(page) && capabilityHelper.canCopyAddress()) {
                    menu.add(1, 115, 0, getString(R.string.copy_address));
                }
                if (feedType == 7) {
                    // For type 7 the Copy handler copies the web page URL of the feed object, not
                    // comment text.
                    menu.add(1, 100, 0, getString(R.string.Copy));
                }
                if (capabilityHelper.canCopyTo()) {
                    menu.add(1, 117, 0, getString(R.string.Copy_to));
                }
                if (capabilityHelper.canShare()) {
                    menu.add(1, 113, 0, getString(R.string.Share));
                }
                if (capabilityHelper.canAddTodo()) {
                    menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                }
                if (!BinderPageUtil.canCopyAddress(page) && capabilityHelper.canDownload()) {
                    menu.add(1, 114, 0, getString(R.string.Download));
                }
                // Delete needs the file delete time window, the feed-level rule and the
                // file-delete capability.
                if (isFileDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDeleteFile()) {
                    menu.add(1, 136, 0, getString(R.string.Delete));
                }
            }
        }
    };
    /**
     * Wrapped feed for the recording in progress. startRecording sets it; notifyItemsAdded clears
     * it once its feed arrives, and discardRecording clears it on cancel. uploadRecording2 only
     * sends while it is non-null.
     */
    private DecoratedFeed recordingFeed;
    /**
     * True while a finger holds a recording, from the voice button's long press or the
     * hold-to-talk button. Drag-to-cancel, the delayed disable message and notifyItemsAdded check
     * it.
     */
    private boolean holdToTalkActive;
    /**
     * True after a double tap starts a recording that continues without holding. A later single
     * tap stops and sends it, and MSG_RECORDING_DISABLE is ignored while it is set.
     */
    private boolean isRecordingLocked = false;
    /**
     * True while a single tap is being handled. It blocks further single taps, makes
     * onVoiceButtonToggled schedule the 3-second auto cancel, and decides whether the hold hint is
     * shown.
     */
    private boolean isTapPending = false;
    /**
     * Text inside the new-messages badge; showNewMessageBadge writes the running count into it.
     */
    private TextView newMessageBadgeText;
    /**
     * Package-private and bound to the unread-count badge. updateUnreadIndicator shows it with a
     * count, and the scroll listener hides it once the new-messages line is on screen.
     */
    LinearLayout inputLayout;
    /**
     * Unread badge text. updateUnreadIndicator also stores the count in its tag.
     */
    private TextView statusText;
    /**
     * Text entry row. Its margins leave 44 dp for the voice button, on the left in the classic
     * style and on the right in the default style, and it is hidden while a tap-opened voice mode
     * is shown.
     */
    private LinearLayout inputContainer2;
    /**
     * Voice record root view. setRecordingMode hides it while recording and shows it again
     * afterwards.
     */
    private RelativeLayout attachmentPanel;
    /**
     * Package-private list adapter, created in onViewCreated and cleaned up and nulled in
     * onDestroy; most list callbacks return early when it is null.
     */
    ChatAdapter chatAdapter;
    /**
     * Hidden until refreshSendChatUI shows it, which requires sending to be allowed and, with an
     * ACL manager, permission to upload or send chat messages.
     */
    private View chatControlLayout;
    /**
     * True from startRecording until stopRecording or discardRecording. It tracks an active voice
     * recording, and the timer, gesture handlers and onPause branch on it.
     */
    private boolean editing;
    /**
     * True while voice mode is shown instead of the text input. Only onVoiceButtonToggled changes
     * it, and the long press and double tap read it after asking for voice mode to learn whether a
     * running meeting refused it.
     */
    private boolean hasMoreHistory = false;
    /**
     * Pull-to-refresh wrapper; a pull posts MSG_LOAD_PAST, and every list update path stops its
     * spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Text input row of the classic layout, swapped with the hold-to-talk button when voice mode
     * is toggled.
     */
    private View actionView;
    /**
     * List footer inflated in onCreateView. It holds the load-more progress bar, and
     * isLastPosition treats the list as at its end when this view is the last child.
     */
    private View contentView2;
    /**
     * Package-private feed for a pending whole-feed download, set by menu item 114 and cleared by
     * items 132 and 133 before onDownloadRes.
     */
    DecoratedFeed pendingFeed = null;
    /**
     * Non-null while an existing comment is being edited. The input watcher then hides the send
     * and add buttons, submitComment routes to the update calls, and resetInput clears it.
     */
    private BinderFeed editingFeed = null;
    /**
     * Text of the comment when editing began. Save compares the input with it and leaves edit mode
     * without a server call when nothing changed.
     */
    private String editingText = null;
    /**
     * Progress bar in the list footer, shown by addLoadingFootView and hidden by
     * removeLoadingFootView.
     */
    private View emptyStateView2;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView detailRichTextView;
    private MentionedPeopleAdapter mentionAdapter;
    /**
     * Host delegate set by setDelegate. When null, to-do, to-do activity and add-member actions do
     * nothing.
     */
    private ConversationModelDelegate conversationDelegate;
    /**
     * Bound to the hold-to-talk button of the classic layout, which records while pressed;
     * onVoiceButtonToggled shows it in voice mode and hides it otherwise.
     */
    private Button sendButton2;
    private View footerView;
    /**
     * Recording overlay used by the classic hold-to-talk button; the timer resets it when a
     * classic recording reaches the maximum length.
     */
    private AudioRecordProgressDialog recordProgressDialog;
    /**
     * Feed to scroll to once the list has loaded. It comes from the BinderFeedVO argument or
     * setTargetFeed and is cleared by scrollToFeed after a successful scroll.
     */
    private BinderFeed replyFeed = null;
    /**
     * Playback helper, created lazily on the first audio tap and released in onDestroy. Recording
     * and deletion paths stop it when it plays an affected feed.
     */
    private VoiceFeedHelper voiceFeedHelper;
    /**
     * Start of the current recording. startRecording resets it to 0, and the first timer tick
     * stores the current time, so elapsed time counts from that tick.
     */
    private long recordingStartTime = 0;
    boolean pendingRefresh = false;
    private int pendingPosition = 0;
    private boolean viewReady = false;

    /**
     * Recording limit of 60000 ms. With 200 ms ticks the timer stops at the first tick where
     * elapsed time reaches 59800 ms, one tick before the limit.
     */
    private static final long MAX_ALLOWED_DURATION = (60 * 1000);
    private static final int MSG_UPDATE_COUNTER = 0;
    private static final int MSG_LOAD_PAST = 2;
    private static final int MSG_RECORDING_CANCELLED = 3;
    private static final int MSG_RECORDING_DISABLE = 4;
    /**
     * Period of the recording timer ticks and the margin subtracted from MAX_ALLOWED_DURATION.
     */
    private static final long UPDATE_DELAY = 200;
    /**
     * Created during field initialization with the no-argument constructor, so it runs on the
     * looper of the thread that constructs the fragment. It drives the recording timer, the
     * history load from a swipe refresh, and the delayed exits from voice mode.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_COUNTER:
                    long elapsedTime = System.currentTimeMillis();
                    // First tick of a recording: startRecording zeroes the start time, so elapsed
                    // time is measured from here.
                    if (recordingStartTime == 0) {
                        recordingStartTime = elapsedTime;
                    }
                    elapsedTime = elapsedTime - recordingStartTime;
                    // Example: a tick at 59800 ms elapsed meets 60000 - 200 and stops the
                    // recording, which is then sent. Earlier ticks reschedule themselves only
                    // while editing, so the chain ends on its own once recording stops.
                    if (elapsedTime >= MAX_ALLOWED_DURATION - UPDATE_DELAY) {
                        if (!isDefaultInputLayout()) {
                            recordProgressDialog.resetDialog();
                        }
                        stopRecording();
                    } else if (editing) {
                        // Only the default layout has the timer text; the classic layout shows its
                        // own progress dialog.
                        if (isDefaultInputLayout() && subtitleView != null) {
                            subtitleView.setText(DateFormatUtils.formatUTC(elapsedTime, "m:ss"));
                        }
                        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(MSG_UPDATE_COUNTER), UPDATE_DELAY);
                    }
                    break;
                case MSG_LOAD_PAST:
                    // Posted by the swipe refresh; true asks the presenter for older history.
                    mPresenter.loadMoreFeeds(true);
                    break;
                case MSG_RECORDING_CANCELLED:
                    // Sent 3000 ms after a single tap opens voice mode. It clears all three
                    // gesture flags and leaves voice mode; a long press or double tap removes it
                    // first, so a real recording is not cancelled.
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
                    // Sent 300 ms after the finger lifts from a held recording. A double tap that
                    // locks the recording within that window makes it do nothing; otherwise a
                    // running recording is stopped and sent, and voice mode is left.
                    timerHandler.removeMessages(MSG_RECORDING_DISABLE);
                    if (isRecordingLocked) {
                        return;
                    }
                    if (editing) {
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

    /**
     * Switches this screen to another binder. The old presenter is torn down first, then the
     * arguments are rewritten so getBinderId2 and getUserBinder return the new binder. The
     * controller and config are fetched again before onViewCreate attaches the new presenter to
     * this view.
     */
    private void reinitPresenter(UserBinder binder) {
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
            mPresenter.cleanup();
            mPresenter = null;
        }
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        mPresenter = new ChatPresenterImpl();
        mPresenter.initialize(binder);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(),
                "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        mPresenter.onViewCreate(this);
    }

    /**
     * Creates the playback helper once, with this fragment as its listener for play state changes
     * and completion.
     */
    private void initVoiceFeedHelper() {
        if(voiceFeedHelper == null) {
            voiceFeedHelper = new VoiceFeedHelper(this);
        }
    }

    /**
     * Updates the unread messages indicator.
     */
    private void updateUnreadIndicator() {
        // Left unchanged while the presenter is not showing the newest page.
        if (mPresenter != null && !mPresenter.isLoadNewest()) {
            return;
        }

        if (chatListView == null || inputLayout == null || chatAdapter == null) {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
            return;
        }

        // If the new-messages line is within the visible rows the badge is hidden. Otherwise the
        // adapter's unread index is shown, falling back to lastUnreadIndex when negative: an index
        // of -1 with lastUnreadIndex 5 shows 5 unread.
        int pos = chatAdapter.getNewMessagesDisplayPosition();
        boolean atBottom = false;
        if (null != chatListView && pos >= chatListView.getFirstVisiblePosition() && pos <= chatListView.getLastVisiblePosition()) {
            atBottom = true;
        }

        if (atBottom) {
            inputLayout.setVisibility(View.GONE);
        } else {
            int unreadCount = chatAdapter.getUnreadFeedIndex();
            if (unreadCount < 0) {
                unreadCount = lastUnreadIndex;
            }
            if (unreadCount > 0) {
                inputLayout.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string._Unread_Messages, unreadCount));
                statusText.setTag(unreadCount);
            } else {
                inputLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showMemberRequests() {
        // Passes this fragment's own arguments, which carry the UserBinderVO, to the member
        // requests screen.
        Class activity = Navigator.getActivity(Navigator.STACK_ACTIVITY);
        Bundle extras = getArguments();
        UIDevice.showAdaptiveUI(getContext(), activity, MemberRequestsFragment.class, extras);
    }

    private void hideAttachmentsView() {
        // bottomBarView is the transaction banner bound in onViewCreated; the close-notification
        // button's click reaches this method.
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
        }
    }

    private void openSignDocList() {
        // Opens the sign document list with this fragment's own arguments, so it receives the same
        // UserBinderVO.
        Class activity = Navigator.getActivity(Navigator.STACK_ACTIVITY);
        Bundle extras = getArguments();
        UIDevice.showAdaptiveUI(getContext(), activity, SignDocListFragment.class, extras);
    }

    private void hideTodoOptionsView() {
        // pendingDocumentsHolder is bound to the pending invites holder; the
        // close-doc-notification button's click reaches this method.
        if (pendingDocumentsHolder != null) {
            pendingDocumentsHolder.setVisibility(View.GONE);
        }
    }

    private void openTransactionList() {
        // Unlike the other banner targets, this builds a new bundle with only the binder id
        // instead of passing this fragment's arguments.
        Bundle extras = new Bundle();
        extras.putString("binderId", getBinderId2());
        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                TransListFragment.class, extras);
    }

    private void hideSecondaryOptionsView() {
        // contentView is the transaction banner, so the transaction close button hides it here.
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    private void clearInputFocus() {
        // Called when the user starts dragging the list, so the keyboard gets out of the way of
        // scrolling.
        messageInput.clearFocus();
        UIDevice.hideSoftKeyboard(getActivity(), messageInput);
    }

    /**
     * update chat input hint text according to the input mode
     */
    private void updateInputHint() {
        // Mode 0 shows the to-do indicator with 4 dp padding, mode 1 the silent indicator, and
        // mode 2 clears the icon and padding. Mode 1 does not set padding, so it keeps whatever
        // padding was set before; any other value leaves the hint unchanged.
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
        // submitComment always calls this with false after a new comment or to-do, which turns
        // notifications back on.
        if (mPresenter != null) {
            mPresenter.setSendNotificationOff(off);
        }
    }

    /**
     * Checks run in order: a valid actor, the user profile flag, then the presenter's own
     * handling. Only when the presenter declines is a local broadcast sent with the member wrapped
     * as a BinderMemberVO.
     */
    private void openMemberProfile(DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        BinderMember member = feed.getOriginalFeed().getActor();
        if (member == null || member.isDisabled() || member.isDeleted()) {
            Log.w(TAG, "openMemberProfile: invalid member!");
            return;
        }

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
    /**
     * After a restore the existing child is removed and a fresh one added so its listener is the
     * current parent. Without a restore a fragment is created once, and later calls only point the
     * existing one at the parent again. The parent fragment must implement
     * OnFileImportEntryListener or the cast throws.
     */
    private void setupFileImportFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (fileImportFragment != null) {
                FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
            }
            // REQUEST_FROM CHAT is written into the new fragment's own arguments before it is
            // added.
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
                fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
                if (fileImportFragment != null) {
                    fileImportFragment.setOnFileImportEntryListener((FileImportFragment.OnFileImportEntryListener)getParentFragment());
                }
            }
        }

    }

    /**
     * On a fresh start the picker is created once; after a restore the system has already re-added
     * it, so it is only looked up by container id.
     */
    private void setupEmojiconsFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && emojiconsFragment == null) {
            emojiconsFragment = EmojiconsFragment.newInstance(false);
            FragmentUtil.addFragmentById(getChildFragmentManager(), emojiconsFragment, null, R.id.layout_emojicon);
        } else {
            emojiconsFragment = (EmojiconsFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_emojicon);
        }
    }

    /**
     * Wires the input row: mention lookup, the text watcher that drives button visibility and
     * typing indications, keyboard and delete-key handling, and finally the add button with its
     * saved state.
     */
    private void initInputView(View v, Bundle savedInstanceState) {
        emojiContainer = (LinearLayout) v.findViewById(R.id.layout_et_input);
        messageInput = (EmojiconAutoMentionedTextView) v.findViewById(R.id.et_input);
        // Mention suggestions are attached only in non-public conversations; in public ones no
        // adapter is attached to the input.
        if (!mPresenter.isPublicConversation()) {
            messageInput.setAdapter(mentionAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence string) {
                // Each filtering pass from the input pushes the text after '@' into the mention
                // adapter as its constraint.
                if (mentionAdapter != null) {
                    mentionAdapter.setConstraint(string.toString());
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
                    // Example: with no edit in progress and empty text, send is hidden when voice
                    // is allowed, because the voice button takes its place. When voice is not
                    // allowed it shows in the default style, but in the classic style only when
                    // the add-file button is absent.
                    boolean enableSend = editingFeed == null && (hasWord
                            || (!isVoiceMessageAllowed() && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC)
                            || (!isVoiceMessageAllowed() && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !hasAddFile()));
                    sendButton.setVisibility(enableSend && canSend ? View.VISIBLE : View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputContainer2.getLayoutParams();
                    // With empty text and voice allowed, a 44 dp margin (28 + 16) leaves room for
                    // the voice button on the side where that style puts it; otherwise the margin
                    // is removed.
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
                    isScrolling = false;
                }

                if (voiceButton != null && isVoiceMessageAllowed()) {
                    // The voice button and typed text replace each other while voice messages are
                    // allowed.
                    voiceButton.setVisibility(hasWord ? View.GONE : View.VISIBLE);
                }

                if(addButton != null && hasAddFile()) {
                    // Add-file is hidden while editing an existing comment or while there is text.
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
                    isScrolling = true;
                    mPresenter.reloadMentionList();
                }

                /* enable/disable save button */
                if (saveText != null) {
                    // Save follows the trimmed text, so whitespace-only input keeps it disabled.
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

        // onFocusChange has an empty body, so focus changes have no effect here.
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        // Returns false so the default long-click handling of the text, such as selection, still
        // runs after the keyboard is shown.
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
                return false;
            }
        });
        // In to-do mode a delete key on empty input switches back to message mode.
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDeleteClick() {
                if (inputMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
                    showSendMessageViews();
                }
            }
        });
        // Restores the add panel's open state from ToolbarState after a rotation; a fresh start
        // opens it closed.
        if (savedInstanceState != null) {
            boolean toolbarOpenState = savedInstanceState.getBoolean("ToolbarState");
            setupAddButton(v, toolbarOpenState);
        } else {
            setupAddButton(v, false);
        }

    }

    /**
     * Preference key for the one-time share tip; dismissing the tip writes false, and the tip is
     * shown only while it reads true.
     */
    private static final String SPUTILS_SHARING_COTEXT_TIPS = "sharing_content_tips";

    /**
     * Bound to the typing indicator text, which uiHandler fills with who is typing.
     */
    private TextView replyTextView;

    /**
     * Initializes the voice button and the touch, tap and drag handling used for voice recording.
     *
     * @param root
     */
    private void setupVoiceButton(final View root, final boolean createFeedOnShortClicked) {
        // The second parameter is not read in this method.
        voiceButton = (ImageButton) root.findViewById(R.id.iv_voice);

        if (!isVoiceMessageAllowed()) {
            voiceButton.setVisibility(View.GONE);
        }

        // In non-default layouts a click only toggles voice mode, and the method returns before
        // the gesture handling and lockIconView are set up, so lockIconView stays null in those
        // layouts.
        if (!isDefaultInputLayout()) {
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVoiceButtonToggled(!hasMoreHistory);
                }
            });

            return;
        }
        // In the default layout a locked recording can be cancelled by dragging this label: the
        // container follows the finger and passing a third of the screen width discards the
        // recording. On a 1080 px screen that is 360 px left of the start, or right in the classic
        // style.
        final TextView tvSlideToCancel = (TextView) root.findViewById(R.id.tv_slide_to_cancel);
        onVoiceButtonToggled(false);
        if (tvSlideToCancel != null) {
            tvSlideToCancel.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0;
                float tmpX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    boolean change = false;

                    if (action == MotionEvent.ACTION_DOWN) {
                        tmpX = event.getRawX();
                        // The anchor is set only on the first down and reset to 0 on up or after a
                        // cancel, so the distance is measured from where the drag began.
                        if (lastX == 0) {
                            lastX = tmpX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (editing && isRecordingLocked) {
                            float relative = tmpX - event.getRawX();
                            moveInputLayout(relative);
                            tmpX = event.getRawX();

                            change = event.getRawX() - lastX < -(UIDevice.getScreenSize(getActivity()).width / 3L);
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                change = event.getRawX() - lastX > UIDevice.getScreenSize(getActivity()).width / 3L;
                            }
                            if (change) {
                                discardRecording();
                                if (lastX != 0) {
                                    lastX = 0;
                                    resetVoiceButtonPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (lastX != 0) {
                            lastX = 0;
                            resetVoiceButtonPosition();
                        }
                    }
                    return true;
                }
            });
        }
        if (voiceButton != null) {
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long press starts a held recording. It is ignored while a locked recording
                    // runs and needs the audio permission. The pending auto cancel is removed,
                    // voice mode is opened if needed, and if a meeting's audio refused voice mode
                    // the method stops before recording.
                    if (isRecordingLocked) {
                        return;
                    }
                    if (!requestRecordAudioPermission()) return;
                    timerHandler.removeMessages(MSG_RECORDING_CANCELLED);
                    holdToTalkActive = true;
                    isRecordingLocked = false;
                    isTapPending = false;
                    if (!hasMoreHistory) {
                        onVoiceButtonToggled(true);
                        if (!hasMoreHistory) {
                            // refused: a meeting has the audio
                            holdToTalkActive = false;
                            return;
                        }
                    }
                    updateVoiceButtonState(RECORD_STATE_HOLD);
                    startVoiceRecording();

                    // Puts the lock overlay on top of the button, where it follows later drags.
                    updateRecordIndicatorPosition();
                    lockIconView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A single tap either stops and sends a locked recording or opens voice mode.
                    // isTapPending makes that open schedule the 3-second auto cancel and show the
                    // hold hint.
                    if (isTapPending) {
                        // ignore further taps while one is being handled
                        return false;
                    }
                    isTapPending = true;
                    if (isRecordingLocked) {
                        if (editing) {
                            stopRecording();
                        }
                        holdToTalkActive = false;
                        isRecordingLocked = false;
                        isTapPending = false;
                        onVoiceButtonToggled(false);
                    } else {
                        onVoiceButtonToggled(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap stops a running recording; otherwise it starts a locked
                    // recording that continues after the finger lifts, unless a meeting's audio
                    // refuses voice mode.
                    if (!requestRecordAudioPermission()) return false;
                    if (editing) {
                        stopRecording();
                        holdToTalkActive = false;
                        isRecordingLocked = false;
                        isTapPending = false;
                        onVoiceButtonToggled(false);
                        return true;
                    }
                    timerHandler.removeMessages(MSG_RECORDING_CANCELLED);
                    holdToTalkActive = false;
                    isRecordingLocked = true;
                    isTapPending = false;
                    if (!hasMoreHistory) {
                        onVoiceButtonToggled(true);
                        if (!hasMoreHistory) {
                            // refused: a meeting has the audio
                            isRecordingLocked = false;
                            return true;
                        }
                    }
                    updateVoiceButtonState(RECORD_STATE_RECORDING);
                    startVoiceRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0;
                float tmpX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Positions are captured on the first touch because layout coordinates are not
                    // known earlier; 0 means not captured yet.
                    if (startX == 0) {
                        startX = voiceButton.getX();
                    }
                    if (inputLayoutStartX == 0) {
                        inputLayoutStartX = inputContainer.getX();
                    }
                    int action = event.getAction();
                    boolean change = false;

                    // The finger's start point anchors drag-to-cancel, and the presenter is told
                    // the button is held.
                    if (action == MotionEvent.ACTION_DOWN && !editing) {

                        lastX = event.getRawX();
                        if (tmpX == 0) {
                            tmpX = lastX;
                        }
                        if (mPresenter != null) {
                            mPresenter.setVoiceButtonHold(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (editing && holdToTalkActive) {
                            float relative = lastX - event.getRawX();
                            dragVoiceButton(relative);
                            lastX = event.getRawX();

                            // Drag-to-cancel works only while holding: passing a third of the
                            // screen width from the first touch, left in the default style or
                            // right in the classic one, discards the recording and snaps the views
                            // back.
                            change = event.getRawX() - tmpX < -(UIDevice.getScreenSize(getActivity()).width / 3L);
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                change = event.getRawX() - tmpX > UIDevice.getScreenSize(getActivity()).width / 3L;
                            }
                            if (change) {
                                discardRecording();
                                if (tmpX != 0) {
                                    tmpX = 0;
                                    resetVoiceButtonPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (holdToTalkActive) {
                            // Stopping is delayed 300 ms through MSG_RECORDING_DISABLE, and that
                            // message does nothing if a double tap locks the recording in the
                            // meantime.
                            timerHandler.sendEmptyMessageDelayed(MSG_RECORDING_DISABLE, 300);

                            if (tmpX != 0) {
                                tmpX = 0;
                                resetVoiceButtonPosition();
                            }
                        }
                        if (!editing && mPresenter != null) {
                            mPresenter.setVoiceButtonHold(false);
                        }

                        lockIconView.setVisibility(View.GONE);
                    }
                    // Every event also goes to the gesture detector, so long press, single tap and
                    // double tap come from the same stream; returning true keeps the button
                    // receiving the rest of the gesture.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The 88 dp overlay is added to the activity's decor view rather than to this layout, so
        // it can be placed anywhere in the window by translation.
        lockIconView = new ImageView(getContext());
        lockIconView.setImageResource(R.drawable.chat_action_record);
        lockIconView.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
        drawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        lockIconView.setBackgroundDrawable(drawable);
        lockIconView.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(lockIconView, UIDevice.dip2px(getActivity(), 88.0f), UIDevice.dip2px(getActivity(), 88.0f));
        lockIconView.setVisibility(View.GONE);
    }

    private void updateRecordIndicatorPosition() {
        // Centers the overlay on the voice button in window coordinates: a 96 px button at (900,
        // 1700) has center (948, 1748), and an 88 px overlay is moved to (904, 1704).
        voiceButton.getLocationInWindow(viewLocation);

        int centerX = viewLocation[0] + voiceButton.getWidth() / 2;
        int centerY = viewLocation[1] + voiceButton.getHeight() / 2;

        float w = lockIconView.getWidth() / 2.0f;
        float h = lockIconView.getHeight() / 2.0f;
        lockIconView.setTranslationX(centerX - w);
        lockIconView.setTranslationY(centerY - h);
    }

    private void resetVoiceButtonPosition() {
        // Moves both the button and the container back by their offsets from the positions
        // captured on the first touch, then hides the overlay.
        moveVoiceAndLayout(voiceButton.getX() - startX, inputContainer.getX() - inputLayoutStartX);

        ObjectAnimator animator4 = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1.f, 1.f);
        ObjectAnimator animator5 = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1.f, 1.f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator4, animator5);
        animSet.setDuration(500);
        animSet.start();

        updateRecordIndicatorPosition();
        lockIconView.setVisibility(View.GONE);
    }

    private void dragVoiceButton(float rel) {
        // The button and the container move by the same amount so they stay aligned while
        // dragging.
        moveVoiceAndLayout(rel, rel);

        updateRecordIndicatorPosition();
        lockIconView.setVisibility(View.VISIBLE);
    }

    private void moveInputLayout(float rel) {
        // A zero-duration animator moves the container at once, one drag step at a time.
        ObjectAnimator animator = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), inputContainer.getX() - rel);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator);
        animSet.setDuration(0);
        animSet.start();
    }

    private void moveVoiceAndLayout(float relVoiceX, float relLayoutX) {
        // The button is clamped to the screen: at x 100 a move of 150 gives -50, which is raised
        // to 0. The container is not clamped.
        float dragX = (voiceButton.getX() - relVoiceX);

        if (dragX < 0) {
            dragX = 0;
        } else if (dragX > UIDevice.getScreenSize(getActivity()).width - voiceButton.getWidth()) {
            dragX = UIDevice.getScreenSize(getActivity()).width - voiceButton.getWidth();
        }
        float layoutX = inputContainer.getX() - relLayoutX;
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), layoutX);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), dragX);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator2, animator1);
        animSet.setDuration(0);
        animSet.start();
    }

    private boolean hasAddFile() {
        // With no chatConfig only the presenter decides; when present, both must allow adding
        // files.
        boolean addFileEnabled = true;
        if (chatConfig != null) {
            addFileEnabled = chatConfig.isAddFileEnabled();
        }
        return (mPresenter != null && mPresenter.hasAddFile()) && addFileEnabled;
    }

    private boolean isVoiceMessageAllowed() {
        // Both the ACL manager, when present, and chatConfig, when present, must allow voice
        // messages.
        boolean isAllowed = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            isAllowed = MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage();
        }
        return (chatConfig == null || chatConfig.isVoiceMessageEnabled()) && isAllowed;
    }

    private void setupAddButton(final View root, boolean addActionButton) {
        this.addButton = (BrandingImageButton) root.findViewById(R.id.iv_addbutton);
        // Stays disabled until refreshSendChatUI enables it, so it cannot be used before the
        // presenter reports whether sending is allowed.
        addButton.setEnabled(false);
        addButton.setSelected(addActionButton);
        addButton.setVisibility(hasAddFile() ? View.VISIBLE : View.GONE);

        // The share tip is shown 100 ms after setup, only when the tips flag is on, add-file is
        // available and the one-time preference still reads true.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_show_tips_view) && hasAddFile() && (Boolean) SPUtils.get(ApplicationDelegate.getContext(), SPUTILS_SHARING_COTEXT_TIPS, true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareContentTips(addButton);
                }
            }, 100L);
        }

        View.OnClickListener addButtonListener;
        // When the presenter reports that the host handles the add button, clicks go to the
        // controller's listener and the built-in panel is never shown.
        if (super.mPresenter.handleAddButtonClick()) { // provide host custmization callback
            addButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getAddFilesActionListener() != null) {
                        chatController.getAddFilesActionListener().onAction(v, null);
                    }
                }
            };
        } else {
            addButtonListener = new AddFileClickListener(this);
            // The built-in panel is synced to the restored selection immediately, so a saved open
            // state reopens the panel.
            toggleAddFilePanel();
        }
        addButton.setOnClickListener(addButtonListener);
    }

    private void onVoiceButtonToggled(boolean isHolding) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isHolding);
        if (voiceButton == null) {
            return;
        }
        // Leaving voice mode restores the text row. In the default layout it also cancels the
        // pending auto cancel and redraws the normal button; in the classic layout it swaps the
        // hold-to-talk button back for the text row.
        if (!isHolding) {
            hasMoreHistory = false;
            if (isDefaultInputLayout()) {
                inputContainer2.setVisibility(View.VISIBLE);
                timerHandler.removeMessages(MSG_RECORDING_CANCELLED);
                updateVoiceButtonState(RECORD_STATE_NORMAL);
            } else {
                actionView.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.INVISIBLE);
                voiceButton.setImageResource(R.drawable.chat_action_record);
            }

        } else {
            // Voice mode is refused while a running meeting uses audio. hasMoreHistory then stays
            // false, which callers read to detect the refusal.
            if ((LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted())) {
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
                isTapPending = false;
                return;
            }
            hasMoreHistory = true;
            if (isDefaultInputLayout()) {
                inputContainer2.setVisibility(View.INVISIBLE);
                updateVoiceButtonState(RECORD_STATE_PRE_RECORD);
                if (isTapPending) {
                    // Only a tap-opened voice mode closes itself after 3000 ms; holds and double
                    // taps have removed that message before calling here.
                    timerHandler.sendEmptyMessageDelayed(MSG_RECORDING_CANCELLED, 3000);
                }
            } else {
                actionView.setVisibility(View.INVISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                voiceButton.setImageResource(R.drawable.keyboard_emoji);
            }
            titleView.setVisibility(isTapPending ? View.VISIBLE : View.GONE);
            // The emoji panel is closed by a click so that toggleEmojiPanel runs its normal
            // closing path.
            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.performClick();
            }
        }
    }

    final void toggleAddFilePanel() {
        // The panel follows addButton's selected state, so callers flip that state first and then
        // call here. Opening closes the emoji panel; closing scrolls the import list back to its
        // first item.
        if (addPanelLayout == null || addButton == null) {
            return;
        }

        UIDevice.hideSoftKeyboard(messageInput.getContext(), messageInput);
        boolean toShow = addButton.isSelected();
        if (toShow) {
            messageInput.requestFocus();
            addPanelLayout.setVisibility(View.VISIBLE);

            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
        } else {
            addPanelLayout.setVisibility(View.GONE);
            if (fileImportFragment != null) {
                fileImportFragment.scrollToFirstItem();
            }
        }
    }

    private void showShareContentTips(View view) {
        // Any failure while building or showing the tip is caught and printed, so a missing anchor
        // only skips the tip.
        try {
            final View bubbleView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_share_content, null);
            final FteBubble bubble = (FteBubble) bubbleView.findViewById(R.id.bubble_layout);
            BubblePopupWindow bubblePopupWindow = new BubblePopupWindow(bubbleView, bubble);
            bubblePopupWindow.setCancelOnTouch(true);
            bubblePopupWindow.setCancelOnTouchOutside(true);
            bubblePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    SPUtils.put(ApplicationDelegate.getContext(), SPUTILS_SHARING_COTEXT_TIPS, false);
                }
            });
            RelativePos relativePos = new RelativePos(2, 1);
            bubblePopupWindow.showArrowTo(view, relativePos,
                    -UIDevice.dip2px(ApplicationDelegate.getContext(), 15.0f), -UIDevice.dip2px(ApplicationDelegate.getContext(), 30.0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleEmojiPanel() {
        // emojiButton is checkable, so its state has already flipped when its click calls here.
        // Opening hides the keyboard and the add panel; closing brings the keyboard back.
        if (emojiPanel == null || emojiButton == null) {
            return;
        }

        boolean toShow = emojiButton.isChecked();
        if (toShow) {
            UIDevice.hideSoftKeyboard(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);
            if (addPanelLayout != null && addButton != null && addButton.isSelected()) {
                addButton.setSelected(false);
                addPanelLayout.setVisibility(View.GONE);
            }
        } else {
            UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
            emojiPanel.setVisibility(View.GONE);
        }
    }
    /**
     * Pending invites text; clicking its root opens member requests.
     */
    private FlexibleRichTextView feedRichTextView;

    /**
     * Stops and keeps the recorded file, unlocks rotation unless audio is playing, clears editing
     * before the upload, then restores the input row.
     */
    private void stopRecording() {
        Log.d("chat_fragment", "stopRecording");
        AudioRecorder.getInstance().stop(false);
        if (voiceFeedHelper != null && !voiceFeedHelper.isPlaying())
            AndroidUtils.lockScreenRotation(false, this.getActivity());

        editing = false;
        uploadRecording2();
        setRecordingMode(false);

        if (blinkAnimation != null)
            blinkAnimation.cancel();
    }

    /**
     * Stops and deletes the recording, then clears every gesture flag and the recording feed so no
     * later handler sends it.
     */
    private void discardRecording() {
        Log.d("chat_fragment", "discardRecording");
        AudioRecorder.getInstance().stop(true);
        if (voiceFeedHelper != null && !voiceFeedHelper.isPlaying())
            AndroidUtils.lockScreenRotation(false, this.getActivity());

        editing = false;
        recordingFeed = null;
        holdToTalkActive = false;
        isRecordingLocked = false;
        isTapPending = false;
        onVoiceButtonToggled(false);
        setRecordingMode(false);

        if (blinkAnimation != null)
            blinkAnimation.cancel();
    }

    /**
     * Sends the input text as a new comment or to-do, or as an update when editing.
     * Whitespace-only text is ignored, and a host message filter may rewrite the text first.
     */
    private void submitComment(boolean isEditing) {
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }

        if ((chatController != null) && (chatController.getChatMessageFilter() != null)) {
            text = chatController.getChatMessageFilter().filter(text);
        }

        if (mPresenter != null) {
            if (isEditing) {
                // The edited feed's type picks the update call: 260 updates a page comment, 605 a
                // to-do comment, and any other type a plain comment.
                int type = editingFeed.getType();
                if (type == 260) {
                    mPresenter.updatePageComment(editingFeed, text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                } else if (type == 605) {
                    mPresenter.updateTodoComment(editingFeed, text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                } else {
                    mPresenter.updateCommentOffline(editingFeed, text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                }
            } else {
                // Mode 0 creates a to-do; modes 1 and 2 make the same comment call here.
                switch (inputMode) {
                    case 0:
                        mPresenter.createBinderTodoWithMessage(text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                        break;
                    case 1:
                    case 2:
                        mPresenter.createCommentOffline(text, null, 0, null, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                        break;
                }
                setNotificationOff(false);
            }
        }

        if (messageInput != null) {
            // After any send the input is cleared, the mode goes back to 2, and the typing
            // throttle resets so the next keystroke reports typing at once.
            messageInput.setText("");
        }
        inputMode = 2;
        updateInputHint();
        lastTimestamp = 0;
    }

    private void setVoiceCommentState(DecoratedFeed df, AudioFeedState state) {
        // Changes the state of the feed's voice comment and redraws the list so its play control
        // updates.
        if (df != null && df.getVoiceComment() != null) {
            df.getVoiceComment().setAudioState(state);
            if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
        }
    }

    private void tryToStopMediaPlayer() {
        // Rotation is unlocked whether or not anything was playing.
        if (voiceFeedHelper != null)
            voiceFeedHelper.stop();

        AndroidUtils.lockScreenRotation(false, getActivity());
    }

    // Reads the recorded duration and sends the voice message, or discards a too short one
    private void uploadRecording2() {
        // The duration comes from the file's metadata. Any failure while reading it is logged and
        // returns without sending or discarding, leaving the recording feed in place.
        String recordPath = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(recordPath))
            return;

        if (recordingFeed != null && getActivity() != null) {
            long duration = 0;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(recordPath);
                mmr.setDataSource(inputStream.getFD());
                String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!StringUtils.isEmpty(durationString))
                    duration = Long.parseLong(durationString);
            } catch (Throwable e) {
                Log.e("chat_fragment", "uploadRecording()", e);
                return;
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                // Released in finally so the retriever is freed on both the success and the
                // failure path (release() throws IOException on API 29+).
                try { mmr.release(); } catch (IOException ignored) { }
            }

            // if recorded duration is not longer than 800 ms, then treat as invalid
            if (duration / 1000.0 > 0.8) {
                // Reached only above 800 ms: 801 ms gives 0.801 and is sent, while exactly 800 ms
                // gives 0.8 and is discarded.
                if (mPresenter != null) {
                    mPresenter.sendVoiceMessage(recordingFeed.getOriginalFeed(), recordPath, duration, this.getActivity().getString(R.string.Audio));
                }
                setVoiceCommentState(recordingFeed, AudioFeedState.NORMAL);
            } else
                discardRecording();
        }
    }

    private void saveDraftComment() {
        // A draft is written only for a new message; text shown while editing an existing comment
        // is not saved.
        String binderId = getBinderId2();
        if (!TextUtils.isEmpty(binderId)) {
            if (messageInput != null && !TextUtils.isEmpty(messageInput.getText()) && editingFeed == null) {
                GlobalSettings.write(String.format("C_%s", binderId), (messageInput.getText()).toString());
            }
        }
    }

    private String getBinderId2() {
        // Unwraps the UserBinderVO from the arguments on each call, so after reinitPresenter
        // rewrites them the new binder id is returned.
        if (getArguments() == null)
            return null;
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            UserBinder binder = binderVO.toUserBinder();
            return binder.getBinderId();
        }
        return null;
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null)
            return null;
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    private void restoreDraftComment() {
        // The draft is deleted right after it is read, so it is restored only once.
        String binderId = getBinderId2();
        if (!TextUtils.isEmpty(binderId)) {
            String draftKey = String.format("C_%s", binderId);
            String draft = GlobalSettings.read(draftKey, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
            GlobalSettings.delete(draftKey);
        }
    }

    private void filterChatItems() {
        // Narrows the list to chat items; driven by the show_chat checkbox, which onViewCreated
        // hides.
        if (chatAdapter != null) {
            chatAdapter.filter(ChatListViewAdapter.FilterType.CHAT);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void clearFilter() {
        if (chatAdapter != null) {
            chatAdapter.filter(ChatListViewAdapter.FilterType.NONE);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the action for a context menu item id produced by onCreateContextMenuListener on the
     * row under the menu.
     */
    private void handleContextItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info.position < 0 || info.position >= chatAdapter.getCount()) {
            Log.i("chat_fragment", "java.lang.IndexOutOfBoundsException  return");
            return; // 过滤后的列表越界
        }
        DecoratedFeed feed = (DecoratedFeed) chatListView.getItemAtPosition(info.position);
        if (feed == null)
			return;
        BinderFeed orgFeed = feed.getOriginalFeed();
		switch (item.getItemId()) {
			case 100:
				// Type 7 copies the web page URL of the feed object; other types copy the
				// comment's normal text.
				if (feed.getFeedType() == 7) {
					String url = BinderFeedUtil.getWebPageURLWithFeedObject(orgFeed);
					ClipboardUtil.copyToClipboard(getActivity(), url);
				} else {
					String comment = BinderCommentUtil.getNormalComment(BinderFeedUtil.getComment(orgFeed));
					ClipboardUtil.copyToClipboard(getActivity(), comment);
				}
				break;
			case 101:
				// With the delete-message flag, a confirmation is always shown. Without it, a
				// message with replies asks first through showDeleteCommentDialog and one without
				// replies is deleted at once.
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteMessageDialog(orgFeed);
				} else {
					if (BinderFeedUtil.getRepliesCommentCount(orgFeed) > 0) {
						showDeleteCommentDialog(orgFeed);
					} else {
						if (mPresenter != null) {
							mPresenter.deleteFeed(orgFeed, false);
						}
					}
				}
				break;
			case 102:
				openFeedFlow(feed, true);
				break;
			case 103:
				// Forwards the rich text when present and the plain text otherwise, with action id
				// 114 and without the current binder as a target.
				BinderComment comment = orgFeed.getBinderComment();
				if (comment == null)
					break;
				String richText;
				if (!TextUtils.isEmpty(comment.getRichText())) {
					richText = comment.getRichText();
				} else {
					richText = comment.getText();
				}
				Bundle args = new Bundle();
				args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
				args.putBoolean("show_current_binder", false);
				args.putString("data", richText);
				args.putInt("action_id", 114);
				UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
						ForwardBinderFragment.class.getName(), args,
						"forward_binder_fragment");
				break;
			case 104:
				// Creates a to-do named after the comment text, with mentions resolved to user
				// ids.
				comment = orgFeed.getBinderComment();
				if (comment != null) {
					String content = comment.getText();
					if (!TextUtils.isEmpty(content) && mPresenter != null)
						mPresenter.createTodo(content, null, MentionedPeopleUtil.getMentionedUserIds(content, mentionAdapter.getOriginalValues()));
				}
				break;
			case 105:
				// Like 101 but without the reply check; the voice player is stopped if it is
				// playing this feed.
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteMessageDialog(orgFeed);
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deleteFeed(orgFeed, false);
					}
                    if (voiceFeedHelper != null && voiceFeedHelper.isCurFeedPlaying(feed)) {
						tryToStopMediaPlayer();
					}
				}
				break;
			case 119:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteReplyDialog(orgFeed, "delete_chat_reply_dlg");
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deleteFlowComment(orgFeed);
					}
				}
				break;
			case 124:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteReplyDialog(orgFeed, "delete_page_reply_dlg");
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deletePageComment(orgFeed);
					}
				}
				break;
			case 126:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteReplyDialog(orgFeed, "delete_todo_reply_dlg");
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deleteTodoComment(orgFeed);
					}
				}
				break;
            case 106:
				// Copies the to-do's name to the clipboard.
				BinderTodo todo = orgFeed != null ? orgFeed.getTodo() : null;
				if (todo != null) {
					String todoName = todo.getName();
					ClipboardUtil.copyToClipboard(getActivity(), todoName);
				}
				break;
            case 107:
				todo = orgFeed != null ? orgFeed.getTodo() : null;
				if (todo != null) {
					onForwardTodo(todo);
				}
				break;
			case 108:
				// Both to-do delete ids use the same dialog; the tag decides whether
				// onClickPositive calls deleteFeed or deletePureTodo.
				showDeleteTodoDialog(orgFeed, "delete_todo_dlg");
				break;
			case 137:
				showDeleteTodoDialog(orgFeed, "delete_pure_todo_dlg");
				break;
			case 112:
				// Bookmarks act on the feed's flow, not on the feed itself.
				if (mPresenter != null) {
					mPresenter.setFlowBookmark(orgFeed.getFlow(), true);
				}
				break;
			case 116:
				if (mPresenter != null) {
					mPresenter.setFlowBookmark(orgFeed.getFlow(), false);
				}
				break;
			case 111:
				// Each edit id picks which comment object fills the input: 111 the binder comment,
				// 125 the to-do comment, 121 BinderFeedUtil's comment, 122 the position comment,
				// 123 the page comment.
				startEditingComment(feed, orgFeed.getBinderComment());
				break;
			case 125:
				startEditingComment(feed, orgFeed.getTodoComment());
				break;
			case 121:
				startEditingComment(feed, BinderFeedUtil.getComment(orgFeed));
				break;
			case 122:
				startEditingComment(feed, orgFeed.getPositionComment());
				break;
			case 123:
				startEditingComment(feed, orgFeed.getPageComment());
				break;
            case 115:
				BinderPageUtil.onCopyAddress(orgFeed.getFirstPage());
				break;
			case 110:
				// Flips the favorite state the feed has now.
				if (orgFeed != null) {
					toggleFavorite(orgFeed);
				}
				break;
			case 114:
				// Downloads the feed itself, so the file and page targets used by 132 and 133 are
				// cleared.
				pendingFeed = feed;
				selectedFile = null;
				selectedPage = null;
				onDownloadRes();
				break;
			case 117:
				// With pages the first page's file is copied; without pages the resource's file,
				// or all files when there is no resource.
				List<BinderFile> fileInfos = new ArrayList<>();
				List<BinderPage> pages = orgFeed.getPages();
				if (CollectionUtil.isEmpty(pages)) {
					BinderResource res = orgFeed.getResource();
					if (res != null) {
						fileInfos.add(res.getFile());
					} else {
						fileInfos.addAll(orgFeed.getFiles());
					}
				} else {
					fileInfos.add(pages.get(0).getFile());
				}
				showCopyMoveDialog(orgFeed, fileInfos, pages);
				break;
			case 113:
				// Meetings share a recording link for subtype 804 or their meet URL otherwise;
				// file feeds request a public link for their resource; other feeds request one for
				// their file.
				if (feed.getFeedType() == 9) {
					UserBinder meet = orgFeed.getMeet();
                    if (feed.getOriginalFeed().getType() == 804) {
                        long recordingNumber = feed.getOriginalFeed().getMeetRecordSequence();
                        mPresenter.fetchMeetRecordUrlForShare(feed.getOriginalFeed(), meet, recordingNumber);
                    } else {
                        if (meet != null) {
                            String url = meet.getMeetUrl();
                            if (!TextUtils.isEmpty(url)) {
                                ShareMenuHelper.sharePlainText(url);
                            }
                        }
                    }
				} else if (feed.isFileFeed()) {
					fetchPublicViewUrlForShare2(orgFeed, orgFeed.getResource());
				} else {
					BinderFile file = feed.getOriginalFeed().getFile();
					requestShareFileUrl(file);
				}
				break;
			case 118:
				// Passes the meeting to the host's edit listener, if one is set.
				onEditMeetClick(orgFeed);
				break;
			case 138:
				openTodo(orgFeed.getTodo());
				break;
			case 134:
				// Both ids open the same dialog, which creates a to-do from this feed's resource.
				showAddToDoDialog(orgFeed);
				break;
			case 135:
				showDeleteSignFileDialog(orgFeed);
				break;
			case 139:
				showAddToDoDialog(orgFeed);
				break;
			case 136:
				// Three file delete ids share one dialog layout; only the tag differs, and it
				// picks the presenter call in onClickPositive.
				showDeleteFileDialog(orgFeed, "delete_pages_dlg");
				break;
			case 120:
				showDeleteFileDialog(orgFeed, "delete_flow_attachment_dlg");
				break;
			case 127:
				showDeleteFileDialog(orgFeed, "delete_todo_attachment_dlg");
				break;
			case 128:
				// Splits the reference's entities into files and pages for the copy dialog;
				// anything else is dropped.
				List<EntityBase> todoResFiles = (List<EntityBase>) (List) orgFeed.getTodoReference().getFiles();
				List<BinderFile> todoBinderFiles = new ArrayList<>();
				List<BinderPage> todoBinderPages = new ArrayList<>();
				for (EntityBase entity : todoResFiles) {
					if (entity instanceof BinderFile) {
						todoBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						todoBinderPages.add((BinderPage) entity);
					}
				}
				showCopyMoveDialog(orgFeed, todoBinderFiles, todoBinderPages);
				break;
			case 129:
				List<EntityBase> flowResFiles = (List<EntityBase>) (List) orgFeed.getFlowReference().getFiles();
				List<BinderFile> flowBinderFiles = new ArrayList<>();
				List<BinderPage> flowBinderPages = new ArrayList<>();
				for (EntityBase entity : flowResFiles) {
					if (entity instanceof BinderFile) {
						flowBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						flowBinderPages.add((BinderPage) entity);
					}
				}
				showCopyMoveDialog(orgFeed, flowBinderFiles, flowBinderPages);
				break;
			case 130:
				// Only the first file is shared, and pages are ignored; with no files nothing
				// happens.
				List<EntityBase> fileResFiles = (List<EntityBase>) (List) orgFeed.getTodoReference().getFiles();
				List<BinderFile> todoLinkBinderFiles = new ArrayList<>();
				for (EntityBase entity : fileResFiles) {
					if (entity instanceof BinderFile) {
						todoLinkBinderFiles.add((BinderFile) entity);
					}
				}
				if (todoLinkBinderFiles.isEmpty()) {
					break;
				}
				BinderFile file = todoLinkBinderFiles.get(0);
				requestShareFileUrl(file);
				break;
			case 131:
				List<EntityBase> flowResLinkFiles = (List<EntityBase>) (List) orgFeed.getFlowReference().getFiles();
				List<BinderFile> flowLinkBinderFiles = new ArrayList<>();
				for (EntityBase entity : flowResLinkFiles) {
					if (entity instanceof BinderFile) {
						flowLinkBinderFiles.add((BinderFile) entity);
					}
				}
				if (flowLinkBinderFiles.isEmpty()) {
					break;
				}
				BinderFile linkFile = flowLinkBinderFiles.get(0);
				requestShareFileUrl(linkFile);
				break;
			case 132:
				todoResFiles = (List<EntityBase>) (List) orgFeed.getTodoReference().getFiles();
				todoBinderFiles = new ArrayList<>();
				todoBinderPages = new ArrayList<>();
				for (EntityBase entity : todoResFiles) {
					if (entity instanceof BinderFile) {
						todoBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						todoBinderPages.add((BinderPage) entity);
					}
				}

				// Files are preferred over pages, and only the first match becomes the download
				// target.
				if (!todoBinderFiles.isEmpty()) {
					selectedFile = todoBinderFiles.get(0);
				} else if (!todoBinderPages.isEmpty()) {
					selectedPage = todoBinderPages.get(0);
				}
				pendingFeed = null;
				onDownloadRes();
				break;
			case 133:
				flowResFiles = (List<EntityBase>) (List) orgFeed.getFlowReference().getFiles();
				flowBinderFiles = new ArrayList<>();
				flowBinderPages = new ArrayList<>();
				for (EntityBase entity : flowResFiles) {
					if (entity instanceof BinderFile) {
						flowBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						flowBinderPages.add((BinderPage) entity);
					}
				}

				if (!flowBinderFiles.isEmpty()) {
					selectedFile = flowBinderFiles.get(0);
				} else if (!flowBinderPages.isEmpty()) {
					selectedPage = flowBinderPages.get(0);
				}
				pendingFeed = null;
				onDownloadRes();
				break;
			default:
				break;
		}
	}

	/**
	 * Loads an existing comment into the input for editing. Any earlier edit is reset first, to-do
	 * mode is switched back to message mode, and the keyboard is requested again 200 ms later so
	 * focus arrives after the input becomes visible.
	 */
	private void startEditingComment(DecoratedFeed feed, BinderComment comment) {
		resetInput();
        BinderFeed orgFeed = feed.getOriginalFeed();
		editingFeed = orgFeed;

        if (inputMode == 0)
            showSendMessageViews();

        showSoftKeyboardAndEnableVoice(true);

        if (orgFeed == null || messageInput == null || comment == null) {
			return;
		}

        editingText = BinderCommentUtil.getComment(comment);
        updateInputVisibility(true);
		messageInput.setText(editingText);
        messageInput.setSelection(editingText.length());
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200);
	}

	/**
	 * Leaves voice input for the text input, shows the soft keyboard and sets the voice button's
	 * enabled state.
	 */
	private void showSoftKeyboardAndEnableVoice(boolean enableVoice) {
		onVoiceButtonToggled(false);
		if (messageInput != null) {
			UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
		}
		if (voiceButton != null) {
			voiceButton.setEnabled(enableVoice);
		}
	}

	private void insertMention(BinderFeed orgFeed) {
		if (messageInput == null || orgFeed == null || TextUtils.isEmpty(BinderFeedUtil.getActorName(orgFeed))) {
			return;
		}
        resetInput();
		String text = messageInput.getText().toString();
		String mention = String.format("@%s", BinderFeedUtil.getActorName(orgFeed).trim());
		int selectionStart = messageInput.getSelectionStart();
		Editable editable = messageInput.getText();
		editable.insert(selectionStart, selectionStart > 0 ? String.format(" %s ", mention) : String.format("%s ", mention));
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200);
	}

	private void toggleFavorite(BinderFeed feed) {
		// Asks the presenter to set the opposite of the feed's current favorite state.
		if (mPresenter != null) {
			mPresenter.setFavorite(feed, !feed.isFavorite());
		}
	}

	private boolean isFeedRequiring2FA(DecoratedFeed feed) {
		// Feed types 200, 201 and 606 need a second-factor check before their menu opens.
		int type = feed.getOriginalFeedType();
		return type == 200
				|| type == 201
				|| type == 606;
	}

	/**
	 * Opens a row's context menu, first asking the host's 2FA listener when the feed type requires
	 * it. The controller is looked up by the feed's own binder id; a false result or an error
	 * leaves the menu closed.
	 */
	private void openContextMenuWith2FA(DecoratedFeed feed, View view) {
		Log.i("chat_fragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);
		if (feed == null) {
			getActivity().openContextMenu(view);
			return;
		}
		String binderId = feed.getOriginalFeed().getBinderId();
		ChatControllerImpl chatController = (ChatControllerImpl)
				ActionListenerManager.getInstance().getObject(binderId, "ChatController");
		if (chatController == null || chatController.get2FAActionListener() == null || !isFeedRequiring2FA(feed)) {
			Log.i("chat_fragment", "check2FABeforeShowContextMenu: No 2FA required");
			getActivity().openContextMenu(view);
			return;
		}

		chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
			@Override
			public void onCompleted(Boolean result) {
				Log.i("chat_fragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", result);
				if (result) {
					getActivity().openContextMenu(view);
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				Log.e("chat_fragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
			}
		});
	}

	/**
	 * objectId and itemId travel in the dialog extras because onClickPositive rebuilds the feed
	 * from them; this fragment listens to both buttons.
	 */
	private void showDeleteTodoDialog(BinderFeed feed, String tag) {
		if (feed == null)
			return;

		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
		String title = ApplicationDelegate.getString(R.string.Confirm);
		String msg = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.Delete, this);
		builder.setNegativeButton(R.string.Cancel, this);
		Bundle data = new Bundle();
		data.putString("objectId", feed.getObjectId());
		data.putString("itemId", feed.getId());
		builder.setExtras(data);
		super.showDialog(builder.create(), tag);
	}

	/**
	 * Uses the delete_chat_message_dlg tag, so confirming deletes through deleteFeed like
	 * showDeleteMessageDialog.
	 */
	private void showDeleteCommentDialog(BinderFeed feed) {
		if (feed == null)
			return;

		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
		String title = ApplicationDelegate.getString(R.string.Delete_Item_);
		String msg = ApplicationDelegate.getString(R.string.confirm_delete_position_comment);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.Delete, this);
		builder.setNegativeButton(R.string.Cancel, this);
		Bundle data = new Bundle();
		data.putString("objectId", feed.getObjectId());
		data.putString("itemId", feed.getId());
		builder.setExtras(data);
		super.showDialog(builder.create(), "delete_chat_message_dlg");
	}
    private View attachmentsView;
    private LinearLayout attachmentLayout2;

    /**
     * Each mode selects one Navigator entry point in navigateToPage.
     *
     * Tells the open* helpers how to present a page. Item clicks use only NORMAL_PAGE and
     * EDIT_PAGE.
     */
    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        /**
         * Used only by navigateToRecordingPage, which handles NOTE item clicks.
         */
        RECORDING_PAGE,
        EDIT_PAGE
    };

    /**
     * Shares its tag with showDeleteCommentDialog, so both confirm through deleteFeed.
     */
    private void showDeleteMessageDialog(final BinderFeed feed) {
        if (feed == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Delete_Message)).setMessage(
                ApplicationDelegate.getString(R.string.Delete_this_message_and_any_associated_replies));
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        showDialog(builder.create(), "delete_chat_message_dlg");
    }

    /**
     * The caller's tag selects which reply delete onClickPositive runs: flow, page or to-do
     * comment.
     */
    private void showDeleteReplyDialog(final BinderFeed feed, final String dialogTag) {
        if (feed == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Delete_Reply)).setMessage(
                ApplicationDelegate.getString(R.string.Delete_your_reply));
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        showDialog(builder.create(), dialogTag);
    }

    /**
     * The caller's tag picks page, flow attachment or to-do attachment deletion on confirm.
     */
    private void showDeleteFileDialog(final BinderFeed feed, final String dialogTag) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Dlg_title_delete_file)).setMessage(
                ApplicationDelegate.getString(R.string.Msg_delete_file));
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        showDialog(builder.create(), dialogTag);
    }

    /**
     * Confirming runs deleteSignatureFile with the feed rebuilt from its ids.
     */
    private void showDeleteSignFileDialog(final BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Dlg_title_delete_file)).setMessage(
                ApplicationDelegate.getString(R.string.Msg_delete_sign_file));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        showDialog(builder.create(), "delete_sign_file_dlg");
    }

    /**
     * The only dialog kept in alertDialog, so notifyItemsUpdated can close it when that upload's
     * server feed arrives.
     */
    private void showCancelUploadDialog(final BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setMessage(ApplicationDelegate.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        alertDialog = builder.create();
        showDialog(alertDialog, "cancel_uploading_dlg");
    }

    /**
     * Stores the member's ids instead of a feed; onClickPositive rebuilds a BinderMember from them
     * and starts a voice call once permissions are granted.
     */
    private void showMissedCallDialog(final BinderMember member) {
        if (member == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        final String title = ApplicationDelegate.getString(R.string.You_are_about_to_make_a_call);
        final String message = ApplicationDelegate.getString(R.string.You_are_about_to_call_back,
                                                        UserNameUtil.getDisplayName(member));

        builder.setTitle(title).setMessage(message);
        Bundle args = new Bundle();
        args.putString("objectId", member.getObjectId());
        args.putString("itemId", member.getId());
        builder.setExtras(args);

        builder.setPositiveButton(R.string.Call, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "dial_missed_call_dlg");
    }

    private void onAudioButtonClick(final DecoratedFeed df) {
        // Creates the player on first use and plays the tapped voice feed.
        if (null == voiceFeedHelper) {
            initVoiceFeedHelper();
        }
        if (null != voiceFeedHelper) {
            voiceFeedHelper.play(df);
        }
    }

    private void playNextAudio(final DecoratedFeed df) {
        // Keeps playing when the next feed comes from the same actor; otherwise rotation is
        // unlocked unless a recording is running.
        DecoratedFeed nextFeed = ((ChatListViewAdapter) chatAdapter).getNextFeed(df);
        if ((null != nextFeed) && (null != df)) {
            // keep playing while the next feed comes from the same sender
            BinderFeed nextOriginFeed = nextFeed.getOriginalFeed();
            BinderFeed originFeed = df.getOriginalFeed();
            final String nextId = nextOriginFeed.getActorId();
            final String preId = originFeed.getActorId();
            if (TextUtils.equals(nextId, preId)) {
                onAudioButtonClick(nextFeed);
                return;
            }
        }
        if (!editing) {
            AndroidUtils.lockScreenRotation(false, this.getActivity());
        }
    }

    /**
     * While not recording, a host listener receives the member; without one, another user's name
     * is inserted as a mention and the text row is shown again.
     */
    private void onAvatarLongClicked(final DecoratedFeed feed, View avatarView) {
        if (feed != null && !editing) {
            if (chatController != null && chatController.getMemberAvatarLongClickedActionListener() != null) {
                BinderFeed binderFeed = feed.getOriginalFeed();
                BinderMember member = binderFeed.getActor();
                chatController.getMemberAvatarLongClickedActionListener().onAction(
                        avatarView, new UserImpl(member));
            } else {
                if (!feed.isMyself()) {
                    insertMention(feed.getOriginalFeed());
                }

                inputContainer2.setVisibility(View.VISIBLE); 

               if (!isDefaultInputLayout()) {
                   if (isVoiceMessageAllowed()) {
                       actionView.setVisibility(View.VISIBLE);
                       sendButton2.setVisibility(View.INVISIBLE);
                       voiceButton.setImageResource(R.drawable.chat_action_record);
                   }
               }
            }
        }
    }

    private void playPageMedia(BinderFeed binderFeed) {
        if (binderFeed == null || !hasPlayableMedia(binderFeed)) {
            return;
        }

        BinderPage page = null;
        String path = null;
        Uri mediaUri = null;
        // Only type 200 feeds resolve a page here. A local vector file is preferred over the
        // remote URL; if that file is missing the URI stays null.
        if (binderFeed.getType() == 200) {
            page = getPlayablePage(binderFeed);
            if (page != null) {
                path = page.getVectorPath();
                if (TextUtils.isEmpty(path)) {
                    path = page.getVectorUrl();
                    mediaUri = Uri.parse(path);
                } else {
                    File vectorFile = new File(path);
                    if (vectorFile.exists()) {
                        mediaUri = FileUriParser.fileToUri(ApplicationDelegate.getContext(), vectorFile);
                    }
                }
            }
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        tryToStopMediaPlayer();

        // Page type 40 is played as audio, and 30 and 70 as video.
        switch (page.getType()) {
        case 40:
            UIDevice.playAudio(ApplicationDelegate.getContext(), mediaUri);
            break;
        case 30:
        case 70:
            UIDevice.playVideo(ApplicationDelegate.getContext(), mediaUri);
            break;
        default:
            break;
        }

    }

    private boolean hasPlayableMedia(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        // Type 200 needs a playable page; type 260 needs a page comment with media longer than
        // zero.
        if (feed.getType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage p : pages) {
                    if (p != null && p.isPlayable()) {
                        return true;
                    }
                }
            }
        } else if (feed.getType() == 260) {
            BinderComment comment = feed.getPageComment();
            if (comment.hasMedia() && comment.getMediaDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    private BinderPage getPlayablePage(BinderFeed feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage p : pages) {
                    if (p != null && p.isPlayable()) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Chooses the target in order: the page comment's page, the position comment's page, the file
     * when there is no first page, and otherwise the first page that is not deleted.
     */
    private void openFeedPage(BinderFeed feed, PageMode mode) {
        if (feed == null) {
            return;
        }
        BinderPage commentPage;
        if (feed.getPageComment() != null && (commentPage = feed.getPageComment().getPage()) != null) {
            navigateToPage(feed, mode, commentPage);
            return;
        }
        BinderPage positionCommentPage;
        if (feed.getFlow() != null && feed.getFlow().getBaseObject() != null
                && feed.getFlow().getBaseObject() instanceof BinderPositionComment
                && (positionCommentPage = ((BinderPositionComment) feed.getFlow().getBaseObject()).getPage()) != null) {
            navigateToPage(feed, mode, positionCommentPage);
            return;
        }
        if (feed.getFirstPage() == null) {
            navigateToPage(feed, mode, feed.getFile());
            return;
        }
        List<BinderPage> pages = feed.getPages();
        BinderPage targetPage = null;
        if (pages != null) {
            // If every page is deleted the loop ends with the last page, which is then opened.
            for (int i = 0; i < pages.size(); i++) {
                targetPage = pages.get(i);
                if (targetPage != null && !targetPage.isDeleted()) {
                    break;
                }
            }
        }
        navigateToPage(feed, mode, targetPage);
    }

    /**
     * Only pages and files can be opened. Media playback is stopped before navigating so audio
     * does not continue behind the new screen.
     */
    private void navigateToPage(BinderFeed feed, PageMode mode, EntityBase targetPage) {
        if (feed == null || mode == null || targetPage == null) {
            return;
        }

        if (!(targetPage instanceof BinderPage) && !(targetPage instanceof BinderFile)) {
            return;
        }
        BinderObject binder = feed.getBinderObject();
        if (targetPage == null || binder == null) {
            return;
        }

        // switch page
        tryToStopMediaPlayer();
        switch (mode) {
            case NORMAL_PAGE:
                Navigator.navigateToPageView(this.getActivity(), binder, targetPage);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToCommentAtPageView(this.getActivity(), binder, null, targetPage);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageView(this.getActivity(), binder, targetPage, false);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView(this.getActivity(), binder, targetPage, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView(this.getActivity(), binder, targetPage);
                break;
            default:
                break;
        }
    }

    private void requestShareFileUrl(BinderFile file) {
        if (mPresenter != null) {
            mPresenter.requestFilePublicViewUrlForShare(file, null);
        }
    }

    /**
     * Opens the email attachment at the given index in the page view rather than sharing it.
     */
    private void shareEmailResource(BinderFeed feed, Integer resourceId) {
        BinderResource resource = getEmailAttachment(feed, resourceId);
        if (resource == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }
        BinderFile file = resource.getFile();
        if (file != null) {
            Navigator.navigateToPageView(this.getActivity(), feed.getBinderObject(), file);
        }
    }

    private BinderResource getEmailAttachment(BinderFeed feed, int attachmentPosition) {
        // Negative or out-of-range positions give null; an attachment list that is itself null is
        // not checked here.
        if (feed == null || attachmentPosition < 0) {
            return null;
        }
        List<BinderResource> attachments = feed.getEmailAttachments();
        if (attachmentPosition < attachments.size()) {
            return attachments.get(attachmentPosition);
        }
        return null;
    }

    /**
     * Requests a public view URL to share the email attachment at the given position.
     *
     * @param binderFeed The feed of the attachment.
     * @param attachmentPosition the position of the email attachment.
     */
    private void onEmailResourceShareClick2(BinderFeed binderFeed, int attachmentPosition) {
        if (binderFeed == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        List<BinderResource> attachments = binderFeed.getEmailAttachments();
        if (attachments == null) {
            return;
        }

        BinderResource resource = getEmailAttachment(binderFeed, attachmentPosition);
        fetchPublicViewUrlForShare2(binderFeed, resource);
    }

    private void fetchPublicViewUrlForShare2(BinderFeed binderFeed, BinderResource resource) {
        // The presenter answers through onResourceRequestPublicViewUrlSuccess or
        // onResourceRequestPublicViewUrlFailed.
        if (mPresenter != null) {
            mPresenter.fetchPublicViewUrlForShare(binderFeed, resource);
        }
    }

    private void openTodo(Object item) {
        // extra must be an AbsTodo; nothing happens without a delegate.
        if (conversationDelegate != null) {
            conversationDelegate.openTodo((AbsTodo)item, true);
        }
    }

    private void openTodoActivities(Object item) {
        // extra must be a BinderTodo; nothing happens without a delegate.
        if (conversationDelegate != null) {
            conversationDelegate.openTodoActivities((BinderTodo) item);
        }
    }

    private void onEmptyHook() {
        // intentionally empty
    }

    private void navigateToRecordingPage(BinderFeed feed) {
        // Opens the note's page in recording mode.
        if (feed == null) {
            return;
        }
        openFeedPage(feed, PageMode.RECORDING_PAGE);
    }

    /**
     * Opens the binder or folder picker for a copy. Only files are handed to the presenter for
     * copying, and only when there are some, so the page list is not passed. The binder picker is
     * used when copying to another binder is allowed, and the folder picker otherwise.
     */
    private void showCopyMoveDialog(BinderFeed feed, List<BinderFile> files, List<BinderPage> pages) {
        if (feed == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId2());
        args.putInt("action_module", 2);

        if (files != null && !files.isEmpty()) {
            args.putString("action_type", "action_copy_feed_resource");
            args.putInt("action_id", 124);

            if (mPresenter != null) {
                mPresenter.setCopiedFiles(files);
            }
        }

        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", canWrite());
        args.putParcelable("UserBinderVO",
                getArguments().getParcelable("UserBinderVO"));
        if (mPresenter != null && mPresenter.hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }

    /**
     * The recording does not start here: the presenter creates a voice feed and calls
     * startRecording, which starts the recorder.
     */
    private void startVoiceRecording() {
        Log.d("chat_fragment", "preStartRecording");
        AudioRecorder.getInstance().createFilePath();
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (filePath == null) {
            Log.e("chat_fragment", "getRecordAbsPath() returns null");
        }

        setRecordingMode(true);

        if (mPresenter != null) mPresenter.createVoiceMessageFeed(filePath);
    }

    /**
     * The scroll runs after the next layout that notifyDataSetChanged triggers, so positions are
     * measured on the updated list; the listener removes itself so it fires once.
     */
    private void scrollToPosition(final int position) {
        if (position < 0) {
            return;
        }
        ViewTreeObserver vto = chatListView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ViewTreeObserver obs = chatListView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
                chatListView.smoothScrollToPosition(position);
            }
        });
        ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
    }

    /**
     * The request is asynchronous, so the first call returns false until the user grants the
     * permission, and the gesture has to be repeated.
     */
    private boolean requestRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20190,
                null);
        return PermissionHelper.hasPermissions(activity, "android.permission.RECORD_AUDIO");
    }

    private boolean canWrite() {
        if (mPresenter != null) {
            return mPresenter.canWrite();
        } else {
            return false;
        }
    }

    /**
     * Recording hides the send, add and voice controls and shows attachmentsView. Stopping
     * restores them and gives the text row a 44 dp margin on the voice button's side.
     */
    private void setRecordingMode(boolean isRecording) {
        if (isRecording) {
            onVoiceButtonToggled(false);
            attachmentsView.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.INVISIBLE);
            if (attachmentPanel != null) {
                attachmentPanel.setVisibility(View.INVISIBLE);
            }
            voiceButton.setVisibility(View.INVISIBLE);
        } else {
            attachmentsView.setVisibility(View.GONE);
            addButton.setVisibility(hasAddFile() ? View.VISIBLE : View.INVISIBLE);
            if (attachmentPanel != null) {
                attachmentPanel.setVisibility(View.VISIBLE);
            }
            voiceButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)inputContainer2.getLayoutParams();
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                lp.setMargins(0,0, UIDevice.dip2px(this.getActivity(), 44.0F),0);
            } else {
                lp.setMargins(UIDevice.dip2px(this.getActivity(), 44.0F), 0, 0, 0);
            }
            inputContainer2.setLayoutParams(lp);
        }
    }

    /**
     * Leaves comment editing. Without an edit in progress it does nothing, so text being composed
     * is kept.
     */
    private void resetInput() {
        if (editingFeed == null) {
            return;
        }

        setRecordingMode(false);

        updateInputVisibility(false);

        editingFeed = null;
        editingText = null;

        if (messageInput != null) {
            messageInput.setText("");
        }

        InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private static final String CHAT_OPTION = "chat_option";

    /**
     * Value 2, the same as message mode; onCreate uses it as the default and fallback for
     * inputMode.
     */
    private static final int INPUT_MODE_VOICE = 2;

    /**
     * The hint text and the record container replace each other.
     */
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
     * Redraws the voice button for a state. The normal state uses the disabled filter when the
     * button is disabled, so an ACL-disabled button stays grey.
     */
    private void updateVoiceButtonState(int recorderState) {
        // build recording button
        if (voiceButton == null) return;

        switch (recorderState) {
            case RECORD_STATE_NORMAL:
            case RECORD_STATE_PRE_RECORD:{
                voiceButton.setBackgroundDrawable(null);//No circle state
                if (voiceButton.isEnabled()) {
                    voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                }else{
                    voiceButton.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
                }
                voiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            }
            case RECORD_STATE_HOLD: {
                // record button is a branded circle with the microphone in the foreground color
                voiceButton.setImageResource(R.drawable.chat_action_record);
                Drawable drawable = this.getResources().getDrawable(R.drawable.blue_circle_bg);
                drawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                voiceButton.setBackgroundDrawable(drawable);
                voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
                break;
            }
            case RECORD_STATE_RECORDING: {
                // record button is a stop button now
                voiceButton.setImageResource(R.drawable.chat_record_stop);
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(null);
                break;
            }
        }
    }
    /**
     * Fades the record indicator from full to none every 500 ms and back, until stopRecording or
     * discardRecording cancels it.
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
     * Rows whose resource is still converting do not open their flow.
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
     * Opens what the feed's flow points at: a page that is not deleted, a signature file that is
     * not deleted, or a file.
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
            navigateToPage(feed, pageMode, page);
        } else if (baseObject instanceof SignatureFile) {
            SignatureFile signFile = (SignatureFile)baseObject;
            if (signFile.isDeleted()) {
                return;
            }
            BinderObject binderObject = feed.getBinderObject();
            Navigator.navigateToViewSignAtFile(getContext(), binderObject, signFile, false);
        } else if (baseObject instanceof BinderFile) {
            BinderFile file = (BinderFile) baseObject;
            navigateToPage(feed, pageMode, file);
        }
    }

    /**
     * Opens the first entry that is a page not deleted or a file, whichever comes first in the
     * reference.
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
                navigateToPage(feed, pageMode, page);
                return;
            } else if (entityBase instanceof BinderFile) {
                BinderFile file = (BinderFile) entityBase;
                navigateToPage(feed, pageMode, file);
                return;
            }
        }
    }

    /**
     * Same rule as openFlowReferenceFile, applied to the to-do reference.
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
                navigateToPage(feed, pageMode, page);
                return;
            } else if (entityBase instanceof BinderFile) {
                BinderFile file = (BinderFile) entityBase;
                navigateToPage(feed, pageMode, file);
                return;
            }
        }
    }

    /**
     * Stores the whole feed as a BinderFeedVO, and confirming deletes it as a page comment. The
     * cancel button has no listener.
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
     * Defaults to the default style when there is no chatConfig.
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

    /**
     * Asks for a to-do name and creates it from the feed's resource. Done stays disabled until the
     * name has non-blank text; the button is looked up after show, when the dialog's buttons
     * exist.
     */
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
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    /**
     * true shows the text input and emoji row regardless of ACL, as used when editing. false
     * applies the ACL chat and voice permissions and does nothing without a presenter.
     */
    private void updateInputVisibility(boolean isMCUJoined) {

        if (isMCUJoined) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }

            if (emojiContainer != null) {
                emojiContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPresenter == null) {
                return;
            }

            boolean chatEnabled = true;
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

    /**
     * Disables the context menu once the finger moves more than maxInputLines (20) pixels on
     * either axis: a move of 25 px sets it. Returning the view's own onTouchEvent result keeps
     * normal list scrolling.
     */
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
            if (deltaX > maxInputLines || deltaY > maxInputLines) {
                contextMenuDisabled = true;
            }
        }
        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            contextMenuDisabled = false;
        }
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

    /**
     * Supplies the host delegate used to open to-dos and add team members.
     */
    public void setDelegate(ConversationModelDelegate delegate) {
        Log.i(TAG, "setDelegate delegate={}", delegate);
        this.conversationDelegate = delegate;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (null != addButton)
            outState.putBoolean("ToolbarState", addButton.isSelected());

        outState.putInt(CHAT_OPTION, inputMode);

        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void processEvents(SwitchBinderEvent event) {
        reinitPresenter(event.getBinder());
    }

    /**
     * Reads the binder from the arguments, which must hold a UserBinderVO. It builds the presenter
     * and registers on both event buses before the view exists, then picks the scroll target: a
     * reply feed, an entity sequence, or the unread count.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        final UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));

        mPresenter = new ChatPresenterImpl();
        mPresenter.initialize(binderVO.toUserBinder());

        BusProvider.getInstance().register(this);

        if (savedInstanceState != null) {
            inputMode = savedInstanceState.getInt(CHAT_OPTION, INPUT_MODE_VOICE);
        } else {
            inputMode = INPUT_MODE_VOICE;
        }

        mentionAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId2(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        if (getArguments().containsKey("BinderFeedVO")) {
            BinderFeedVO feedVO = Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
            // A reply feed sets the presenter to load around its sequence and is scrolled to once
            // the list is loaded.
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

        // Registered on the shared EventBus as well as BusProvider; onDestroy unregisters both.
        EventBus.getDefault().register(this);

        Log.d(TAG, "onCreate() done");
    }

    /**
     * Updates only a visible row. The play button's tag must still be this feed, so a recycled row
     * that now shows another feed is left alone.
     */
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
                    View convertView = chatListView.getChildAt(touchPosition - firstVisiablePosition);
                    ChatListViewAdapter.ViewHolder viewHolder = (ChatListViewAdapter.ViewHolder) convertView.getTag(R.id.tag_key_2);
                    if (null != viewHolder) {
                        holder = viewHolder.voiceCommentHolder;
                    }
                }
            }
        }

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
        // After a restore the description editor dialog may still exist, and it gets the current
        // presenter again.
        final Fragment fragment = getFragmentManager().findFragmentByTag("descriptionEditor");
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

        if (voiceFeedHelper != null && voiceFeedHelper.isScreenOn()) {
            tryToStopMediaPlayer();
        }

        if (editing) {

            discardRecording();

            if (timerHandler != null) {
                // stop timer
                timerHandler.removeMessages(MSG_UPDATE_COUNTER);
            }
        }
    }

    @Override
    public void onResume() {
        // Syncs the add panel with the button state and marks the presenter as in front.
        super.onResume();
        toggleAddFilePanel();
        if (mPresenter != null) {
            mPresenter.setFront(true);
        }

        Log.d(TAG, "onResume()");
    }

    /**
     * Releases the adapter, share helper and player, and clears the typing state under the same
     * lock the typing handler uses.
     */
    @Override
    public void onDestroy() {

        BusProvider.getInstance().unregister(this);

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
            mPresenter.clearUnreadMessages();
        }

        super.onDestroyView();

        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_LOAD_PAST);
        }

        saveDraftComment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);
        contentView2 = inflater.inflate(R.layout.mx_chat_load_more, null);
        emptyStateView2 = contentView2.findViewById(R.id.progress_load_more);
        return mRootView;
    }

    private static final int UPDATE_TYPING_INDICATOR = 1;
    private static final int CLEAR_TYPING_INDICATOR = 2;
    /**
     * A typing indicator clears itself 7000 ms after the last start report.
     */
    private static final int MSG_DELAY_TYPING_INDICATOR = 7 * 1000; //in milliseconds

    private Button holdToTalkButton;
    /**
     * Set by the new-messages badge click; the next setListItems without a reply feed scrolls to
     * the bottom and clears it.
     */
    private boolean keyboardVisible = false;
    private TextView dateText;
    private View editChatLayout;
    private FlexibleRichTextView documentRichTextView;

    /**
     * Builds the view in the configured input style, wires list, input, voice, banners and typing
     * indicator, and finally attaches the presenter so its first callbacks find every view bound.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatLayout = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);
        if (chatConfig != null && chatConfig.getChatBackgroundColor() != 0) {
            chatLayout.setBackgroundColor(chatConfig.getChatBackgroundColor());
        }
        /**
         * Initialize Chat Input Style
         */
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.chat_input_style_view);

        // The classic style inflates its own layout; every other style uses the default one.
        int layoutChatInput = R.layout.layout_chat_input_default_style;
        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
            layoutChatInput = R.layout.layout_chat_input_style_classic;
        }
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
        // Clears Glide loads on rows moved to the scrap heap, so a recycled row does not receive
        // an image meant for an earlier row.
        chatListView.setRecyclerListener(new ListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.pic != null) {
                    Glide.with(ApplicationDelegate.getContext()).clear(holder.pic);
                }
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        chatListView.addFooterView(contentView2);
        emptyStateView2.setVisibility(View.GONE);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItem = chatListView.getFirstVisiblePosition();
                int lastVisibleItem = chatListView.getLastVisiblePosition();
                // Starting a drag clears focus and closes both panels, and shows the date label.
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
                // The date label shows the creation date of the first visible row.
                DecoratedFeed feed = chatAdapter.getItem(firstVisibleItem);
                dateText.setText(DateFormatUtil.formatDate(feed.getOriginalFeed().getCreatedTime()));
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        chatListView.setDivider(null);
        // The presenter also acts as the adapter's data provider.
        chatAdapter = new ChatAdapter(ApplicationDelegate.getInstance().getApplication(), (BinderChatProvider) mPresenter);
        chatAdapter.registerNotification(this);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        addPanelLayout = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        emojiPanel = (LinearLayout) view.findViewById(R.id.layout_emojicon);

        emojiButton = (CheckableImageButton) inputTextLayout.findViewById(R.id.iv_emoji);
        // The flag gives the default and a present chatConfig overrides it.
        boolean emojiEnabled = Flaggr.getInstance().isEnabled(R.bool.enable_emoji);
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

        // The child fragments are set up before the input row because setupAddButton's panel sync
        // needs the import fragment.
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
                // The refresh goes through timerHandler, which loads older history.
                timerHandler.sendEmptyMessage(MSG_LOAD_PAST);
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

        // Without voice messages the send button shows even for empty text, except in the classic
        // style when the add-file button holds that place, and the text row loses its voice
        // margin.
        if (!isVoiceMessageAllowed()) {
            boolean enableSend = true;
            if (MEPCoreManager.getInstance().getACLManager() != null) {
                enableSend = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            }
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC ||
                    (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !hasAddFile())) {
                sendButton.setVisibility(enableSend ? View.VISIBLE : View.GONE);
            }
            ((RelativeLayout.LayoutParams) (inputContainer2.getLayoutParams())).setMargins(0, 0, 0, 0);

        }

        setupVoiceButton(inputTextLayout, true);
        updateInputHint();
        // On a restore the draft is not read, so it stays stored for a later fresh start.
        if (savedInstanceState == null) {
            restoreDraftComment();
        }
        inputLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        // The badge takes the branding color only under enable_chat_bubble_branding; otherwise the
        // default primary color.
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
        // Clears any target entity, asks the presenter to move to new messages, and arranges a
        // scroll to the bottom on the next list load.
        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardVisible = true;
                if (mPresenter != null) {
                    mPresenter.setEntityBase(null, null);
                    mPresenter.preScrollToNewMessage();
                }
                showNewMessageBadge(false, 0);
            }
        });
        // 48 px of bottom padding; PaddingLayoutListener adjusts it on later layout changes.
        chatListView.setPadding(0, 0, 0, 48);
        chatListView.addOnLayoutChangeListener(new PaddingLayoutListener(this));
        attachmentLayout2 = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        replyTextView = (TextView) view.findViewById(R.id.typing_indicator_text);

        // Shows who is typing; CLEAR_TYPING_INDICATOR hides the indicator and forgets the members.
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // arg1 2 is a typing start from updateTypingIndicator and arg1 1 a message from
                // notifyItemsAdded, which removes the sender from the typing list.
                switch (msg.what) {
                    case UPDATE_TYPING_INDICATOR:
                        List<BinderMember> typing_members = (ArrayList<BinderMember>) msg.obj;
                        boolean isStart = false;
                        long timestamp = System.currentTimeMillis();
                        Bundle msgBundle = msg.getData();
                        if (msgBundle != null && msgBundle.containsKey("chat_feed_timestamp")) {
                            timestamp = msgBundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        if (msg.arg1 == 2) {
                            isStart = true;
                        }

                        for (BinderMember typing_member : typing_members) {
                            if (typing_member == null || typing_member.isTeam()) {
                                continue;
                            }

                            boolean start = isStart;
                            synchronized (ChatFragment.this) {

                                if (start) {
                                    uiHandler.removeMessages(CLEAR_TYPING_INDICATOR);
                                }

                                // Removes at most one entry per member: the same member, or the
                                // first one older than 7000 ms. The loop ends right after the
                                // remove, so the key set is not iterated after a change.
                                for (BinderMember member : memberTimestamps.keySet()) {
                                    if (typing_member.equals(member) || (System.currentTimeMillis() - memberTimestamps.get(member)) > MSG_DELAY_TYPING_INDICATOR) {
                                        memberTimestamps.remove(member);
                                        break;
                                    }
                                }

                                if (start) {
                                    memberTimestamps.put(typing_member, timestamp);
                                }
                            }

                        }

                        String participants = "";

                        // Example: three typing members give totalNum 3, only the first two names
                        // are joined as "A, B", and the and-others text is used.
                        int totalNum = memberTimestamps.keySet().size();
                        Object[] members = memberTimestamps.keySet().toArray();

                        if (totalNum == 1) {
                            String actorName = UserNameUtil.getActorFullName((BinderMember) members[0]);
                            if (!TextUtils.isEmpty(actorName)) {
                                participants += actorName;
                            }
                        } else if (totalNum >= 2) {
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
                        // With nobody left, or no displayable name, the indicator is cleared right
                        // away.
                        if (totalNum == 0 || TextUtils.isEmpty(participants)) {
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
                        // Only a start report schedules the automatic clear.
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
                                memberTimestamps.clear();
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        pendingDocumentsHolder = view.findViewById(R.id.pending_invites_holder);
        // The invites holder opens member requests, and the documents holder opens the sign
        // document list.
        pendingDocumentsHolder.setOnClickListener(this);
        attachmentsView = view.findViewById(R.id.pending_documents_holder);
        attachmentsView.setOnClickListener(this);
        // The transaction banner opens the transaction list when clicked.
        contentView = bottomBarView = view.findViewById(R.id.transaction_holder);
        bottomBarView.setOnClickListener(this);
        feedRichTextView = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        // Only the root click is handled; the other rich-text callbacks are left empty.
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

        // The voice record views come from the input layout inflated from the view stub, not from
        // the fragment root.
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
            // Hold-to-talk records while pressed once the permission is granted. Lifting with the
            // finger above the button discards the recording, otherwise it is sent; returning
            // false lets the button handle the touch as well.
            sendButton2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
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
                            if (event.getY() < 0) {/*out of vertical bounds*/
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        // Without an ACL manager both send and voice stay enabled.
        boolean enableSend = true;
        boolean enableVoice = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            enableSend = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            enableVoice = MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage();
        }
        sendButton.setEnabled(enableSend);
        voiceButton.setEnabled(enableVoice);
        if (!enableSend || !enableVoice) {
            voiceButton.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
        }

        countTextView = (TextView) view.findViewById(R.id.tv_tip);
        ((GradientDrawable) countTextView.getBackground()).setColor(OrgBranding.getInstance().getLightBrandingColor());
        // Attached last, so presenter callbacks during onViewCreate find every view bound.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    /**
     * When true, the next onLoadMoreData with more history jumps to the new-messages line and
     * clears this flag.
     */
    boolean scrollToNewMessages = false;
    private ImageView imageView;
    private RelativeLayout relativeLayout;
    private View todoOptionsView;
    private View secondaryOptionsView;

    /**
     * Handles clicks on cancel, save, banners, their close buttons and the text input.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_cancel) {
            resetInput();
        } else if (id == R.id.tv_save) {
            // Saving unchanged text just leaves edit mode without a server call; whitespace-only
            // text is ignored.
            String text = messageInput.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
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

    /**
     * hasMore means older history that is added above; otherwise newer feeds are appended. An
     * empty page only stops the spinner.
     */
    @Override
    public void onLoadMoreData(List<BinderFeed> feeds, boolean hasMore, boolean bIsFirstPage) {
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
                    if (position != -1) {
                        chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                chatListView.setSelectionFromTop(position, 50);
                            }
                        });
                    }
                } else {
                    // Keeps the reading position: with 40 rows before and 60 after, selecting row
                    // 20 puts the previously first row back on top.
                    chatListView.setSelection(chatListView.getCount() - size);
                }
            } else {
                // Appending a later page nudges the list by one pixel first, on API 19 and newer.
                if (!bIsFirstPage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    chatListView.scrollListBy(-1);
                }
                chatAdapter.addAllWithInsertUnreadMessageLineFeed(feeds);
                ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the list, using the binder's last access time to place the unread line, and
     * refreshes the unread badge one second later. It then scrolls to the reply feed or, after a
     * badge click, to the bottom, and checks for open-in files.
     */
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

        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000);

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

    /**
     * Refreshes the unread badge one second later and scrolls to the pending reply feed.
     */
    @Override
    public void updateListUI() {
        swipeRefreshLayout.setRefreshing(false);
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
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

    /**
     * If the recording's own feed has arrived and the finger still holds or recording is locked,
     * the recording starts on the next handler turn. Senders of new feeds are then removed from
     * the typing indicator.
     */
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
        // arg1 1 makes the typing handler only remove these senders, not add them.
        if (!chatUsers.isEmpty() && (mPresenter == null || !mPresenter.isPublicConversation())) {
            Message msg = uiHandler.obtainMessage(UPDATE_TYPING_INDICATOR, 1, 0, chatUsers);
            Bundle data = new Bundle();
            msg.setData(data);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Closes a cancel-upload dialog whose upload has finished on the server. Local feeds with
     * convert status 10 only update their progress bar; any other feed triggers a full list
     * refresh.
     */
    @Override
    public void notifyItemsUpdated(List<BinderFeed> feeds) {
        if (chatAdapter == null) {
            return;
        }
        boolean refreshView = false;
        for (BinderFeed feed : feeds) {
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
        if (refreshView) {
            chatAdapter.resetDecoratedFeedType(feeds);
            ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Updates the progress bar of a visible row only. The bar's tag must hold this exact feed
     * object, so a recycled row is not changed.
     */
    public void updateFileUploadProgress(BinderFeed feed) {
        ChatListViewAdapter.ViewHolder holder;
        ProgressBar pbUploading = null;
        if (chatListView != null && chatAdapter != null) {
            int displayPosition = chatAdapter.getDisplayPosition(feed.getId());
            if (displayPosition >= chatListView.getFirstVisiblePosition() &&
                    displayPosition <= chatListView.getLastVisiblePosition() ) {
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
        if (f == feed) {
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
        // Switches the input to to-do mode and updates the hint.
        inputMode = 0;
        updateInputHint();
    }

    public void showSendMessageViews() {
        inputMode = 2;
        updateInputHint();
    }

    /**
     * Shows another member typing. The user's own events and public conversations are ignored, and
     * arg1 2 marks a start, which restarts the 7-second clear.
     */
    @Override
    public void updateTypingIndicator(BinderMember user, long timestamp) {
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
        Message msg = uiHandler.obtainMessage(UPDATE_TYPING_INDICATOR, 2, 0, l);
        Bundle data = new Bundle();
        data.putLong("chat_feed_timestamp", timestamp);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    public void toggleAddBtn() {
        // Flips the add panel state only; toggleAddFilePanel applies it.
        if (addButton != null) {
            addButton.setSelected(!addButton.isSelected());
        }
    }

    /**
     * Updates the input area after the presenter decides whether sending is allowed. It enables
     * the add button, keeps the add panel open only if sending is allowed, and leaves comment
     * editing when it is not.
     */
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
                boolean show = canSend && (aclManager == null || aclManager.canUploadFile() || aclManager.canSendChatMessage());
                chatControlLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        boolean isAddPanelShown = false;
        if (addPanelLayout != null) {
            isAddPanelShown = (addPanelLayout.getVisibility() == View.VISIBLE);
            if (isAddPanelShown) {
                addPanelLayout.setVisibility(canSend ? View.VISIBLE : View.GONE);
            }
        }
        if (addButton != null) {
            addButton.setEnabled(true);
            addButton.setSelected(isAddPanelShown);
        }

        if (!canSend) {
            resetInput();
        }

        updateInputVisibility(false);
    }

    @Override
    public void reloadBinderMembers(final List<BinderMember> chatUsers) {
        // The mention adapter gets the binder's members as candidates.
        MentionedPeopleUtil.addBinderMembers(mentionAdapter, chatUsers);
    }

    @Override
    public void reloadBots(final List<Bot> bots) {
        // The mention adapter gets the binder's bots as candidates.
        MentionedPeopleUtil.addBots(mentionAdapter, bots);
    }

    /**
     * Called by the presenter after createVoiceMessageFeed. It stops playback, locks rotation,
     * starts the recorder and the timer, and blinks the indicator in the default layout.
     */
    @Override
    public void startRecording(BinderFeed feed) {
        Log.d("chat_fragment", "startRecording");
        if (feed == null) {
            Log.e("chat_fragment", "startRecording recordingFeed = null");
            return;
        }
        recordingFeed = DecoratedFeed.wrap(feed);
        if (recordingFeed != null) {
            editing = true;
            if (voiceFeedHelper != null) {
                voiceFeedHelper.stop();
            }
            AndroidUtils.lockScreenRotation(true, getActivity());
            AudioRecorder.getInstance().start();
            recordingStartTime = 0;
            timerHandler.sendEmptyMessage(MSG_UPDATE_COUNTER);
            if (isDefaultInputLayout()) {
                startBlinkAnimation();
            }
        }
    }

    /**
     * Back first closes the add panel, then the emoji panel; false lets the host handle it.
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
        // Only group 1 items come from this fragment's menu; the super call still runs for every
        // item.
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
        // Only a flow whose base object is a UserBinder is passed to the host, wrapped as a
        // MeetImpl.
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

    /**
     * Routes taps from list rows to the matching action. The keyboard is hidden after every type
     * except when JOIN_MEET reaches the host listener or SIGN finds the file deleted, which return
     * early.
     */
    @Override
    public void onItemClick(ChatListViewAdapter.ChatListViewAdapterNotificationType type, DecoratedFeed decoratedFeed, View view, Object extra) {
        switch (type) {
            case AVATAR:
                openMemberProfile(decoratedFeed);
                break;
            case AVATAR_LONG:
                onAvatarLongClicked(decoratedFeed, view);
                break;
            case AUDIO:
                onAudioButtonClick(decoratedFeed);
                break;
            case VIDEO:
                playPageMedia(decoratedFeed.getOriginalFeed());
                break;
            case PAGE: {
                openFeedBaseObject(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case EDIT_PAGE: {
                openFeedBaseObject(decoratedFeed.getOriginalFeed(), PageMode.EDIT_PAGE);
                break;
            }
            case EMAIL_RESOURCE: {
                // extra carries the attachment index for both email cases.
                shareEmailResource(decoratedFeed.getOriginalFeed(), (Integer) extra);
                break;
            }
            case EMAIL_RESOURCE_SHARE:
                onEmailResourceShareClick2(decoratedFeed.getOriginalFeed(), (int) extra);
                break;
            case TODO: {
                openTodo(extra);
                break;
            }
            case TODO_ACTIVITIES: {
                openTodoActivities(extra);
                break;
            }
            case ALL_PINNED_ITEMS: {
                onEmptyHook();
                break;
            }
            case NOTE:
                navigateToRecordingPage(decoratedFeed.getOriginalFeed());
                break;
            case CONTAINER_LONG:
                openContextMenuWith2FA(decoratedFeed, view);
                break;
            case BEGINNING_ADD_MEMBERS: {
                if (conversationDelegate != null) {
                    UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
                    conversationDelegate.addTeamMembers(userBinderVO.toUserBinder().getInnerBinder());
                }
                break;
            }
            case BEGINNING_ADD_SERVICE:
                // Opens a fixed URL; a malformed one would leave the URL null.
                URL endpoint = null;
                try {
                    endpoint = new URL("http://www.vendor.example");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UIDevice.openURL(ApplicationDelegate.getContext(), endpoint);
                break;
            case BEGINNING_EMAIL_TO_BINDER: {
                if (mPresenter != null) {
                    mPresenter.requestBinderEmailAddress();
                }
                break;
            }
            case BEGINNING_EDIT: {
                editDescription((String) extra);
                break;
            }
            case PLAY_MEET_RECORDING: {
                // Plays the meeting recording URL as video; a missing URL is only logged.
                String url = decoratedFeed.getOriginalFeed().getMeetRecordUrl();
                if (url != null) {
                    UIDevice.playVideo(ApplicationDelegate.getContext(), url);
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            }
            case JOIN_MEET: {
                if (decoratedFeed == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }
                BinderFeed feed = decoratedFeed.getOriginalFeed();
                if (feed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }
                UserBinder meetFeed = feed.getMeet();
                // Joining goes to the host listener when set; without one nothing else happens
                // here.
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener()
                            .onAction(null, new MeetImpl(meetFeed));
                    return;
                }
                break;
            }
            case CANCEL_UPLOADING:
                if (decoratedFeed != null) {
                    showCancelUploadDialog(decoratedFeed.getOriginalFeed());
                }
                break;
            case MXBUTTON:
                // The row view's tags carry the button key, name, os value and callback id; only
                // account-link and postback keys call the presenter.
                if (decoratedFeed != null) {
                    Log.e(TAG, "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
                    String key = (String) view.getTag(R.id.tag_key_1);
                    String name = (String) view.getTag(R.id.tag_key_2);
                    String os = (String) view.getTag(R.id.tag_key_3);
                    String callbackId = (String) view.getTag(R.id.tag_key_4);
                    if ("bot_account_link".equals(key)) {
                        if (mPresenter != null) {
                            mPresenter.createWebAppToken(decoratedFeed.getOriginalFeed());
                        }
                    } else if ("bot_postback".equals(key)) {
                        if (mPresenter != null) {
                            mPresenter.botPostBack(decoratedFeed.getOriginalFeed(), os, name, callbackId, ApplicationDelegate.getInstance().getDomainUrl());
                        }
                    } else if ("callback".equals(key)) {
                    }
                }
                break;
            case SIGN: {
                // A deleted signature file is not opened.
                SignatureFile signFile = decoratedFeed.getOriginalFeed().getOriginalSignatureFile();
                if (signFile.isDeleted()) {
                    return;
                }
                BinderObject binderFile = decoratedFeed.getOriginalFeed().getBinderObject();
                Navigator.navigateToViewSignAtFile(this.getContext(), binderFile, signFile, false);
                break;
            }
            case FLOW_ATTACHMENT: {
                openFlowReferenceFile(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case TODO_ATTACHMENT: {
                openTodoReferenceFile(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case FLOW_BASE_OBJECT_PAGE: {
                openFeedBaseObject(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case SHOW_CONTACT_DETAILS: {
                // Opens contact details with the file wrapped as a BinderFileVO.
                BinderFile contactFile = decoratedFeed.getOriginalFeed().getFile();
                if (null != contactFile) {
                    Bundle args = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(contactFile);
                    args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                    UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, ContactFileDetailsFragment.class.getName(), args);
                }
                break;
            }
            case SAVE_CONTACT: {
                // The vCard comes from the row view's tag.
                VCard card = (VCard) view.getTag(R.id.tag_key_2);
                ContactFileUtil.saveContact(getActivity(), card);
                break;
            }
            case INITIATE_AUDIO_CALL: {
                // A host listener gets the meeting owner; without one a call is offered only when
                // the ACL allows starting meetings.
                BinderMember owner = decoratedFeed.getOriginalFeed().getMeet().getOwner();
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    chatController.getOnMissedCallClickedListener().onAction(view, new UserImpl(owner));
                } else {
                    if (MEPCoreManager.getInstance().getACLManager().canStartMeet()) {
                        showMissedCallDialog(owner);
                    }
                }
                break;
            }
            case FLOW:
                openFeedFlow(decoratedFeed, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                openFeedFlow(decoratedFeed, true);
                break;
            default:
                break;
        }

        UIDevice.hideSoftKeyboard(getActivity(), messageInput);
    }

    /**
     * The presenter may handle the shared link itself; otherwise the shared helper is reset for
     * this activity and share options are shown.
     */
    @Override
    public void onPageRequestPublicViewUrlSuccess(BinderFile page, List<BinderPage> pages, String nameWithExtenstion, String url, String source) {
        if (null == mPresenter) {
            return;
        }
        if (!mPresenter.handleShareResource(nameWithExtenstion, url, source)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            BinderFileUtil.showShareOptions((PageElementsDataProvider) mPresenter, page, nameWithExtenstion);
        }
    }

    @Override
    public void onPageRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        if (null == mPresenter) {
            return;
        }
        // A toast is shown only when the presenter does not handle the failure.
        if (!mPresenter.handleShareResourceFailed(errorCode, errorMsg)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onResourceRequestPublicViewUrlSuccess(BinderFeed resource, String nameWithExtension, final String source, String url) {
        if (null == mPresenter) {
            return;
        }
        // Same flow as the page case, but the helper also receives the resource and uses a
        // different share options call.
        if (!mPresenter.handleShareResource(nameWithExtension, source, url)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(resource.getResource());
            PageFeedShareHelper.getInstance().showShareOptions(!resource.isMeetFeed(), false, nameWithExtension, 2);
        }
    }

    @Override
    public void onResourceRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        if (null == mPresenter) {
            return;
        }
        if (!mPresenter.handleShareResourceFailed(errorCode, errorMsg)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void showBinderEmail(String emailAddress) {
        Bundle args = new Bundle();
        args.putString("binder_email", emailAddress);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderEmailFragment.class.getName(), args);
    }

    /**
     * Stores the to-do in the presenter and opens the forward picker with action id 115, without
     * the current binder as a target.
     */
    public void onForwardTodo(BinderTodo todo) {
        if (todo == null || mPresenter == null) {
            return;
        }
        mPresenter.setForwardTodo(todo);

        Bundle args = new Bundle();
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 115);

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
    }

    /**
     * Replaces any open description editor, adds the change to the back stack, and hands the
     * editor the presenter.
     */
    public void editDescription(String oldDescription) {
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            fragTransaction.remove(prev);
        }

        fragTransaction.addToBackStack(null);
        BinderDescriptionEditorFragment edit = BinderDescriptionEditorFragment.newInstance(oldDescription);
        edit.setChatPresenter(mPresenter);
        edit.show(fragTransaction, "descriptionEditor");
    }

    /**
     * Runs the confirmed action chosen by the dialog tag. Most branches rebuild a minimal
     * BinderFeed from the objectId and itemId extras, because the dialog stores only ids and not
     * the feed.
     */
    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePageFeed(feed);
            }
        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteFlowAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteFeed(feed, false);
                // The rebuilt feed is a new object, so the playback check sees the ids only as far
                // as isCurFeedPlaying compares them.
                if (voiceFeedHelper != null && voiceFeedHelper.isCurFeedPlaying(feed)) {
                    tryToStopMediaPlayer();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteFlowComment(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePageComment(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteTodoComment(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (mPresenter != null) {
                BinderFeedVO feedVO = Parcels.unwrap(dialog.getArguments().getParcelable("BinderFeedVO"));
                mPresenter.deletePageComment(feedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            if (mPresenter != null) {
                mPresenter.deleteSignatureFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderMember contact = new BinderMember();
            contact.setObjectId(objectId);
            contact.setId(itemId);
            // The call starts only after all requested permissions are granted.
            if (mPermissionHelper != null) {
                mPermissionHelper.checkAndRequestPermissions(getActivity(), 20190, new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(final int requestCode) {
                        if (mPresenter != null) {
                            mPresenter.initateVoiceCall(contact);
                        }
                    }
                });
            }
        }
    }

    /**
     * Joins a meeting that has started or starts a scheduled one, and never runs while another
     * meeting is in progress.
     */
    public void startScheduledMeet(UserBinder meet) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (meet != null && meet.isMeet()) {
            if (meet.isMeetStarted()) {
                if (mPresenter != null) {
                    mPresenter.joinMeet(meet);
                }
            } else {
                if (mPresenter != null) {
                    mPresenter.startScheduledMeet(meet);
                }
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    private static final int REQUEST_CODE_FOR_OPEN_IN = 20150;
    private static final int REQUEST_CODE_FOR_DOWNLOAD = 20160;

    private final static int INPUT_TYPE_IME_ADDACTION = 2;
    private int newMessageCount = 0;
    private View pendingInvitesHolder;

    /**
     * The permission listener carries on with the download once storage access is granted.
     */
    public void onDownloadRes() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DownloadPermissionListener listener = new DownloadPermissionListener(this);
        mPermissionHelper.checkAndRequestPermissions(activity, REQUEST_CODE_FOR_DOWNLOAD, listener);
    }

    /**
     * Announces the copy, then lets the host listener react or, with the jump flag, opens the
     * target binder; skipNavigation suppresses both.
     */
    @Override
    public void onCopyFeedResourceSuccess(UserBinder binder, boolean skipNavigation) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if (!skipNavigation) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
            } else if (conversationDelegate != null
                && Flaggr.getInstance()
                .isEnabled(R.bool.enable_jump_after_copy_resource)) {
                conversationDelegate.openTargetBinderAfterCopied(binder);
            }
        }
    }

    @Override
    public void onCopyFeedResourceFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Closes the add panel after a page is added.
     */
    @Override
    public void addPageButtonClicked() {
        ((AppCompatImageButton) addButton).setSelected(false);
        toggleAddFilePanel();
    }

    /**
     * Downloads the URL under the given file name.
     */
    @Override
    public void onRequestDownloadUrlSuccess(String url, String fileName) {
        DownloadUtils.download(getActivity(), Uri.parse(url.toString()), fileName);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String errorMsg) {

    }

    /**
     * Scrolls to a feed of this binder when it is loaded; otherwise, when reloadIfMissing is set,
     * it records the feed and reloads around its sequence, and setListItems scrolls once the list
     * arrives.
     */
    @Override
    public void scrollToFeed(EntityBase base, boolean reloadIfMissing) {
        if (base == null) {
            return;
        }
        String roomId = "";
        int position = 0;
        if (base instanceof BinderFeed) {
            BinderFeed feed = (BinderFeed) base;
            roomId = feed.getBinderId();
            position = chatAdapter.getPosition(feed.getId());
        }
        if (!roomId.equals(getUserBinder().getBinderId())) {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }
        if (position != -1) {
            scrollToPosition(position);
            replyFeed = null;
        } else if (reloadIfMissing) {
            replyFeed = (BinderFeed) base;
            mPresenter.setEntityBase(null, replyFeed.getSequence());
            mPresenter.reloadFeeds();
        }
    }

    @Override
    public void navigateToMeet(String sessionKey) {
        Bundle bundle = new Bundle();
        Navigator.navigateToMeet(getContext(), bundle);
    }

    @Override
    public void addLoadingFootView() {
        if (emptyStateView2 != null) {
            emptyStateView2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void removeLoadingFootView() {
        if (emptyStateView2 != null) {
            emptyStateView2.setVisibility(View.GONE);
        }
    }

    /**
     * After permissions are granted, files from the open-in binder are uploaded. The argument is
     * removed after use, so they are uploaded only once.
     */
    public void checkOpenIn() {
        if (isDetached()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity, REQUEST_CODE_FOR_OPEN_IN,
            new PermissionHelper.ResultListener() {
                @Override public void onAllPermissionsGranted(int requestCode) {
                    UserBinder openInBinder = null;
                    if (getArguments().containsKey("extra_open_in_binder")) {
                        Parcelable binderParcel = getArguments().getParcelable("extra_open_in_binder");
                        openInBinder = ((UserBinderVO) Parcels.unwrap(binderParcel)).toUserBinder();
                        getArguments().remove("extra_open_in_binder");
                    }

                    if (mPresenter != null && openInBinder != null) {
                        mPresenter.uploadOpenInFiles(openInBinder);
                    }
                }
            });
    }

    @Override
    public void notifyListDataChanged() {
        if (chatAdapter != null) {
            // Hidden feeds are removed in public conversations before the list is redrawn.
            if (mPresenter.isPublicConversation()) {
                chatAdapter.removeHiddenFeeds();
            }
            ((ChatListViewAdapter) chatAdapter).notifyDataSetChanged();
        }
    }

    @Override
    public void showPendingInvites(int pendingInvitesCount) {
        if (pendingInvitesHolder != null) {
            pendingInvitesHolder.setVisibility(pendingInvitesCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (feedRichTextView != null && pendingInvitesCount > 0) {
            // The branding color is inserted as hex text: an ARGB value ff0a84ff becomes
            // #ff0a84ff.
            if (pendingInvitesCount == 1) {
                String tip = String.format(getResources()
                        .getString(R.string.you_have_one_pending_invites_to_approve),
                    "#" + Integer.toHexString(OrgBranding.getInstance().getBrandingColor()));
                feedRichTextView.setText(tip);
            } else {
                String tip = String.format(getResources()
                        .getString(R.string.you_have_number_pending_invites_to_approve),
                    "#" + Integer.toHexString(OrgBranding.getInstance().getBrandingColor()),
                    pendingInvitesCount);
                feedRichTextView.setText(tip);
            }
        }
    }

    @Override
    public void showPendingDocuments(int pendingDocumentsCount) {
        // Shows the pending-documents count in the documents text; the visibility change is
        // applied to pendingDocumentsHolder.
        Log.i(TAG, "showPendingDocuments() called with: pendingDocumentsCount = {}",
                pendingDocumentsCount);
        if (pendingDocumentsHolder != null) {
            pendingDocumentsHolder.setVisibility(
                    pendingDocumentsCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (documentRichTextView != null && pendingDocumentsCount > 0) {
            if (pendingDocumentsCount == 1) {
                String tip = String.format(getResources().getString(R.string.You_have_document_to_sign),
                        "#" + Integer.toHexString(OrgBranding.getInstance().getBrandingColor()));
                documentRichTextView.setText(tip);
            } else {
                String tip = String.format(getResources().getString(R.string.You_have_documents_to_sign),
                        "#" + Integer.toHexString(OrgBranding.getInstance().getBrandingColor()), pendingDocumentsCount);
                documentRichTextView.setText(tip);
            }
        }
    }

    @Override
    public void showPendingTransactions(int transactionsCount) {
        // The banner shows only for a positive count, with singular or plural text.
        if (contentView != null) {
            contentView.setVisibility(transactionsCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingTransactionsText != null && transactionsCount > 0) {
            if (transactionsCount == 1) {
                String tip = String.format(getResources().getString(R.string.you_have_one_active_transaction),
                        "#" + Integer.toHexString(OrgBranding.getInstance().getBrandingColor()));
                pendingTransactionsText.setText(tip);
            } else {
                String tip = String.format(getResources().getString(R.string.you_have_number_active_transaction),
                        "#" + Integer.toHexString(OrgBranding.getInstance().getBrandingColor()), transactionsCount);
                pendingTransactionsText.setText(tip);
            }
        }
    }

    @Override
    public void navigateToBotAutoLink(String url) {
        // A malformed link is printed and the URL passed on is null.
        if (!TextUtils.isEmpty(url)) {
            URL link = null;
            try {
                link = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDevice.openURL(getActivity(), link);
        }
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
        if (chatAdapter != null) {
            chatAdapter.onUserEnterBinder(readStatus);
        }
    }

    @Override
    public boolean isLastPosition() {
        int count;
        if (chatListView == null || chatAdapter == null) {
            return true;
        }
        if ((count = chatListView.getChildCount()) <= 0) {
            return true;
        }
        return chatListView.getChildAt(count - 1) == contentView2;
    }

    /**
     * Counts accumulate while shown: 2 and then 3 show 5, and hiding resets the count to 0.
     */
    @Override
    public void showNewMessageBadge(boolean show, int count) {
        if (attachmentLayout != null) {
            attachmentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (newMessageBadgeText != null) {
            if (show) {
                newMessageCount += count;
                String text = getString(R.string._New_Messages, newMessageCount);
                newMessageBadgeText.setText(text);
            } else {
                newMessageCount = 0;
            }
        }
    }

    @Override
    public void scrollToBottom() {
        if (chatListView != null && chatAdapter != null) {
            chatListView.smoothScrollToPosition(chatAdapter.getCount() - 1);
        }
    }

    @Override
    public void setTargetFeed(BinderFeed feed) {
        replyFeed = feed;
    }
}
