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
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment acts as its own listener for clicks, focus changes, touches, voice comments, emoji
 * picks and emoji backspace, so one instance handles all of these callbacks.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener,
        VoiceFeedHelper.OnVoiceCommentListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    public static final String TAG = "chat_fragment";
    /**
     * Voice recording states, numbered upward from normal through pre-record and hold to
     * recording.
     */
    public static final int RECORD_STATE_NORMAL = 101;
    public static final int RECORD_STATE_PRE_RECORD = 102;
    public static final int RECORD_STATE_HOLD = 103;
    public static final int RECORD_STATE_RECORDING = 104;

    /**
     * Format pattern for a draft key. For example, String.format with "42" gives "C_42".
     */
    public static final String DRAFT_FOR_CHAT_INPUT = "C_%s";

    public static final String TAG_DESCRIPTION_EDITOR = "descriptionEditor";

    /**
     * Static, so the limit is shared by every instance of this fragment, not set per screen.
     */
    private static int maxInputLines = 20;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView avatarView;
    private RelativeLayout inputContainer;
    private BrandingImageButton sendButton;
    private int inputMode = 2;

    private View contentView;
    private View bottomBarView;

    BrandingImageButton addButton;
    private ImageButton voiceButton;
    private LinearLayout chatLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private FileImportFragment fileImportFragment;

    ListView chatListView;
    private LinearLayout emptyStateView;
    private TextView countTextView;

    /**
     * HashMap lookups depend on BinderMember's equals and hashCode, so two member objects count as
     * one key only if those methods match them.
     */
    private Map<BinderMember, Long> memberTimestamps = new HashMap<>();
    private long lastTimestamp = 0L;

    private Handler uiHandler;

    /**
     * Package-private, so other classes in this package can read or set the selection.
     */
    DecoratedFeed selectedFeed = null;
    BinderFile selectedFile = null;
    BinderPage selectedPage = null;
    private BinderFeed currentFeed = null;
    private String pendingText = null;

    private View attachmentLayout;
    private View closeTransactionButton;
    private View closeDocNotificationButton;
    private View pendingDocumentsHolder;

    private FlexibleRichTextView pendingDocumentNameTextView;
    private FlexibleRichTextView pendingDocumentsSpinnerTextView;
    private FlexibleRichTextView pendingTransactionTextView;

    private AlertDialogFragment alertDialog;

    private boolean isScrolling = false;
    private float downX;
    private float downY;
    private boolean touchMoved;
    private AlphaAnimation blinkAnimation;
    private float startX = 0.0F;
    private float inputLayoutStartX = 0.0F;
    private ImageView recordIndicatorView;

    /**
     * Holds two ints, an x and a y, matching the array that Android's View location calls fill in.
     * As a field it can be refilled in place.
     */
    private int[] viewLocation = new int[2];

    private TextView recordTimeText;

    int lastUnreadIndex = 0;

    ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    private LinearLayout emojiPanel;
    private LinearLayout emojiContainer;
    private LinearLayout addPanelLayout;

    private EmojiconsFragment emojiconsFragment;
    private CheckableImageButton emojiButton;

    private TextView pendingTransactionsText;
    private TextView saveText;

    int unreadCount = 0;

    private ImageView badgeView;
    private ImageView lockIconView;
    private ImageView closeIconView;

    private View dividerView;

}
