/*
 * Drives the chat screen of one binder: it lists feeds in a ListView through ChatAdapter, takes
 * text, to-do, edited, voice and emoji input, and hands each action to a ChatPresenter, receiving
 * results through the ChatView methods it implements. Voice input is a small state machine over
 * the recording, holdRecording, holdToTalk and doubleTapped flags, driven by touch and gesture
 * listeners and timed by messages on uiHandler. Audio playback shares one MediaPlayer, with
 * playingFeed naming the feed requested or playing and an AudioFeedDownloader fetching the media
 * before playback starts. Typing indicators, drafts, long-press and popup menus, sharing,
 * downloads and permission retries all read and write the same fragment fields.
 */
package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.calendar.MeetInfoFragment;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.files.sign.SignDocListFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.profile.BinderMemberProfileFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AudioRecordProgressDialog;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.parceler.Parcels;

/**
 * One instance serves as click, focus and touch listener, adapter notification target, emoji panel
 * listener and presenter view, so callbacks from all of these land on the same fields. Every use
 * of conversationDelegate checks it for null, so actions that need it do nothing until setDelegate
 * has been called.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, ChatListViewAdapter.ChatListViewAdapterNotification, ChatView, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    public static final String TAG = "chat_fragment";

    public static final int REQUEST_CODE_SELECT_CONTACTS = 101;

    /**
     * Looks that applyVoiceButtonState gives the voice button: NORMAL is idle, PRE_RECORD is the
     * tinted waiting look, HOLD is the filled circle shown during a long press, and RECORDING
     * shows the stop icon for hands-free recording.
     */
    public static final int RECORD_STATE_NORMAL = 101;

    public static final int RECORD_STATE_PRE_RECORD = 102;

    public static final int RECORD_STATE_HOLD = 103;

    public static final int RECORD_STATE_RECORDING = 104;

    /**
     * Key pattern for the saved input draft in GlobalSettings; a binder id of abc gives the key
     * C_abc.
     */
    public static final String DRAFT_FOR_CHAT_INPUT = "C_%s";

    /**
     * Bit flags for the file-feed popup: buildPopupButtons ORs them into one int and the popup
     * listener switches on the single flag that was clicked. The listener also handles the literal
     * values 64, 8192 and 32768, which have no named constant here.
     */
    public static final int BTN_SHARE = 1;

    public static final int BTN_COPY = 2;

    public static final int BTN_DELETE = 4;

    public static final int BTN_ANNOTATE = 8;

    public static final int BTN_COMMENT = 16;

    public static final int BTN_NOTE = 32;

    public static final int BTN_TODO = 128;

    public static final int BTN_DOWNLOAD = 512;

    public static final int BTN_EDIT = 1024;

    public static final int BTN_SAVE_TO_ALBUM = 2048;

    public static final String TAG_DESCRIPTION_EDITOR = "descriptionEditor";
    /**
     * Minutes and two-digit seconds pattern used with DateFormatUtils for the recording timer and
     * the playback time left.
     */
    public static final String M_SS = "m:ss";
    // 0: to-do, 1: silent message, 2: normal message
    private int inputMode = 2;
    /**
     * Footer view inflated in onCreateView; its progress spinner is shown and hidden by
     * addLoadingFootView and removeLoadingFootView.
     */
    private View loadMoreView;
    private View loadMoreProgress;
    /**
     * Its checked state means the add panel is open; it is saved as ToolbarState and read back in
     * setupTextInput.
     */
    private CheckableImageButton addButton;
    private ImageButton voiceButton;
    private LinearLayout buttonsLayout;
    /**
     * Input box that also offers member and bot mentions through mentionAdapter.
     */
    private EmojiconAutoMentionedTextView inputEditText;
    private FileImportFragment fileImportFragment;
    private ListView chatListView;
    /**
     * Mirrored into the presenter by setSendNotificationOff; it is turned on only by choosing item
     * 1 in the dropdown and turned off after each new message is sent.
     */
    private boolean sendNotificationOff = false;
    private LinearLayout typingIndicatorLayout;
    private TextView typingIndicatorText;
    /**
     * Stores the delegate used for permission requests, opening to-dos, adding team members and
     * jumping to a binder after a copy.
     */
    public void setDelegate(ConversationModelDelegate delegate) {
        Log.i(TAG, "setDelegate delegate={}",delegate);
        this.conversationDelegate = delegate;
    }

    /**
     * Members shown as typing, mapped to the millisecond time their typing started. It is changed
     * only inside blocks synchronized on this fragment, in typingHandler and onDestroy, and
     * entries older than 7000 ms count as expired.
     */
    private Map<BinderMember, Long> typingMembers = new HashMap<BinderMember, Long>();
    /**
     * Time of the last typing notice sent to the presenter; notices go out at most once per 4000
     * ms, and sendMessageOrUpdate resets this to 0 so the next keystroke reports at once.
     */
    private long lastTypingTime = 0L;
    /**
     * Created in onViewCreated, so updateTypingIndicator and notifyItemsAdded need the view to
     * exist.
     */
    private Handler typingHandler = null;

    /**
     * Set by the popup Download button and kept while a storage permission request is pending;
     * cleared once DownloadUtils reports what to download.
     */
    private DecoratedFeed downloadFeed = null;
    /**
     * Non-null exactly while a message is being edited; the text watcher, saveDraft and the Save
     * button all test it.
     */
    private BinderFeed editingFeed = null;
    /**
     * Text placed in the box when editing began; Save with the same text acts as Cancel.
     */
    private String editingOriginalText = null;
    private View editLayout;
    private View pendingInvitesHolder;
    private View pendingDocumentsHolder;
    private TextView pendingInvitesText;
    private TextView pendingDocumentsText;
    /**
     * The cancel-upload confirmation, kept so notifyItemsUpdated can close it when the uploading
     * feed changes.
     */
    private AlertDialogFragment alertDialog;
    /**
     * Becomes true once an @ in the text has triggered a mention list reload, and false again when
     * the box is emptied.
     */
    private boolean mentionListLoaded = false;

    /**
     * Down position of the current list touch, compared against later moves in onTouch.
     */
    private float touchStartX;

    private float touchStartY;

    /**
     * True once the current list gesture has moved beyond touchSlop; contextMenuListener then
     * shows no menu.
     */
    private boolean scrolling;

    /**
     * Movement in pixels, along either axis, that turns a list touch into a scroll.
     */
    private static int touchSlop = 20;

    /**
     * Marks a list gesture as scrolling once the finger has moved more than touchSlop pixels from
     * where it went down, and clears the mark on down and up. Example: down at (100, 100) then a
     * move to (100, 125) gives diffY 25 > 20, so scrolling becomes true and a long press in that
     * gesture opens no menu. The event is still passed to the list's own onTouchEvent and its
     * result returned, so scrolling itself is unchanged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.scrolling = false;
            this.touchStartX = event.getX();
            this.touchStartY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && !this.scrolling) {
            float diffX = Math.abs(event.getX() - this.touchStartX);
            float diffY = Math.abs(event.getY() - this.touchStartY);
            if (diffX > touchSlop || diffY > touchSlop) {
                this.scrolling = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.scrolling = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Blink on the record indicator, started by startRecordBlink and cancelled when recording
     * stops or is discarded.
     */
    private AlphaAnimation recordBlinkAnimation;
    /**
     * Resting X of the voice button and record layout, taken on the first voice button touch; 0
     * means not yet taken, and animateVoiceButtonBack returns both views to these values.
     */
    private float voiceButtonStartX = 0.0F;
    private float recordLayoutStartX = 0.0F;
    /**
     * Circle drawn over the voice button in the window's decor view while a held recording is
     * dragged.
     */
    private ImageView floatingRecordButton;
    /**
     * Reused by getLocationInWindow in updateVoiceIndicatorPosition so each move needs no new
     * array.
     */
    private int[] locationBuffer = new int[2];
    /**
     * Controller registered for this binder id, looked up in onCreate; when it is null its
     * listeners are skipped and chatConfig stays null.
     */
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private LinearLayout rootLayout;
    private LinearLayout emojiconLayout;
    private EmojiconsFragment emojiconsFragment;
    private CheckableImageButton emojiButton;

    /**
     * Inserts the chosen emoji into the input box at the cursor through the emoji library helper.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        if (this.inputEditText != null) {
            EmojiconsFragment.input(this.inputEditText, emojicon);
        }
    }

    /**
     * Deletes one character or emoji from the input box through the emoji library helper.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        if (this.inputEditText != null) {
            EmojiconsFragment.backspace(this.inputEditText);
        }
    }

    /**
     * Receives the media download for one audio feed and starts playback when it completes. It is
     * static and reaches the fragment only through feedOwner, which reset() clears; playAudioFeed
     * and onDestroy reset the old instance, so a download that finishes later plays nothing.
     */
    private static class AudioFeedDownloader implements EntityBase.OnDownloadListener {
        private ChatFragment feedOwner;
        private BinderFeed downloadingFeed;

        private AudioFeedDownloader(ChatFragment chatFragment) {
            this.feedOwner = chatFragment;
        }

        public static AudioFeedDownloader create(ChatFragment chatFragment) {
            return new AudioFeedDownloader(chatFragment);
        }

        /**
         * Drops both references so later callbacks find feedOwner null and do nothing.
         */
        public void reset() {
            this.feedOwner = null;
            this.downloadingFeed = null;
        }

        /**
         * Marks the feed as downloading in the list, remembers it, then picks the comment that
         * carries the media: the binder comment for type 102, the page comment for type 260, and
         * for any other type the binder comment only when the pinned content type is 102. When no
         * comment with media is found nothing is requested and the row keeps its download state.
         */
        public void startDownload(BinderFeed audioFeed) {
            if (audioFeed == null) {
                return;
            }

            if (this.feedOwner != null)
                this.feedOwner.updateFeedAudioState(audioFeed, AudioFeedState.DOWNLOAD);

            this.downloadingFeed = audioFeed;

            // Get the feed type
            BinderComment binderComment = null;
            int type = audioFeed.getType();
            if (type == 102) {
                binderComment = audioFeed.getBinderComment();
            } else if (type == 260) {
                binderComment = audioFeed.getPageComment();
            } else {
                // The local type is reused here to hold the pinned content type, so the check
                // below is against that value.
                type = audioFeed.getPinnedFeedContentType();
                if (type == 102) {
                    binderComment = audioFeed.getBinderComment();
                }
            }

            // For voice message, start downloading immediately.
            if (binderComment != null && binderComment.hasMedia()) {
                // This object is the download listener, so completion arrives in onComplete below
                // with the local path as result.
                binderComment.downloadMediaPath(this);
            }
        }

        /**
         * Plays the file only while feedOwner is set and the downloaded feed is still the
         * fragment's playingFeed; a tap on another feed meanwhile changes playingFeed and the
         * result is ignored. After a hand-off to downloadFileFromPath the downloader lets go of
         * both references.
         */
        public void onComplete(String requestId, String result) {
            Log.d(TAG, "onComplete(), result = {}", result);

            if (this.feedOwner != null && this.downloadingFeed != null && this.downloadingFeed.equals(this.feedOwner.playingFeed)) {
                this.feedOwner.downloadFileFromPath(this.downloadingFeed, result);
                this.reset();
            }
        }

        public void onError(String requestId, int errorCode, String errorMessage) {
        }

        public void onProgressUpdate(String requestId, long bytes, long totalBytes) {
        }
    }

    /**
     * Builds the long-press menu for a chat row. Every item goes into group 1, which
     * onContextItemSelected routes to handleContextMenuItem, where the item id picks the action.
     * Which items appear depends on the row's feed type, write access, feature flags and the
     * optional ChatConfig.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A long press that came after a drag beyond touchSlop opens no menu.
            if (scrolling)
                return;

            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);

            // info.position is the row index in the list, used to fetch the DecoratedFeed the menu
            // is for.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DecoratedFeed feed = (DecoratedFeed) chatListView.getItemAtPosition(info.position);
            if (feed == null) {
                return;
            }

            // Favorites default to on and the message menu to its feature flag; a ChatConfig, when
            // present, replaces both values.
            boolean favoriteEnabled = true;
            if (chatConfig != null) {
                favoriteEnabled = chatConfig.isFavoriteEnabled();
            }
            boolean contextMenuOfMessageEnabled = Flaggr.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            if (chatConfig != null) {
                contextMenuOfMessageEnabled = chatConfig.isMessageFeedMenuEnabled();
            }
            // Type 1 and type 0 rows are governed by contextMenuOfMessageEnabled; when it is off
            // they get no menu at all.
            int feedType = feed.getFeedType();
            if (feedType == 1) {
                if(!contextMenuOfMessageEnabled) {
                    return;
                }
                // Edit and recall are offered only inside this window: 30 * 60 * 1000 = 1,800,000
                // ms by default, replaced by a positive ChatConfig value.
                int modifyExpireTime = 30 * 60 * 1000;
                if (chatConfig != null && chatConfig.getModifyExpireTime() > 0) {
                    modifyExpireTime = chatConfig.getModifyExpireTime();
                }
                // Edit needs the user's own feed, write access and a creation time no older than
                // the window. Example with the default: a feed created 29 minutes ago passes, one
                // created 31 minutes ago does not.
                if (feed.isMyself() && canWrite() && System.currentTimeMillis() - feed.getOriginalFeed().getCreatedTime() <= modifyExpireTime) {
                    menu.add(1, 111, 0, getString(R.string.Edit));
                }
                if(favoriteEnabled) {
                    menu.add(1, 110, 0, getString(feed.getOriginalFeed().isFavorite() ? R.string.Unfavorite : R.string.Favorite));
                }
                menu.add(1, 100, 0, getString(R.string.Copy));
                if (!feed.isMyself() && canWrite()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }
                menu.add(1, 103, 0, getString(R.string.Copy_to));
                if (Branding.getInstance().hasTodo() && canWrite()) {
                    menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                }
                if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                    menu.add(1, 109, 0, getString(feed.getOriginalFeed().isPinned() ? R.string.Unpin_to_This_Binder : R.string.Pin_to_This_Binder));
                }
                // Recall uses the feed timestamp and a strict less-than, unlike the edit check
                // above; the label reads Recall or Delete by flag, but both map to id 101.
                if (feed.isMyself() && canWrite() && System.currentTimeMillis() - feed.getOriginalFeed().getTimestamp() < modifyExpireTime) {
                    if(Flaggr.getInstance().isEnabled(R.bool.enable_recall)) {
                        menu.add(1, 101, 0, getString(R.string.Recall));
                    } else {
                        menu.add(1, 101, 0, getString(R.string.Delete));
                    }
                }
            } else if (feedType == 0) {
                // For type 0 rows delete uses id 105 instead of 101; handleContextMenuItem then
                // also stops playback when that feed is the one playing.
                if(!contextMenuOfMessageEnabled) {
                    return;
                }
                if(favoriteEnabled) {
                    menu.add(1, 110, 0, getString(feed.getOriginalFeed().isFavorite() ? R.string.Unfavorite : R.string.Favorite));
                }
                if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                    menu.add(1, 109, 0, getString(feed.getOriginalFeed().isPinned() ? R.string.Unpin_to_This_Binder : R.string.Pin_to_This_Binder));
                }
                if (feed.isMyself() && canWrite()) {
                    if(Flaggr.getInstance().isEnabled(R.bool.enable_recall)) {
                        menu.add(1, 105, 0, getString(R.string.Recall));
                    } else {
                        menu.add(1, 105, 0, getString(R.string.Delete));
                    }
                }
            } else if (feedType == 11) {
                // Type 11 rows use ids 106 to 108, which act on the feed's to-do rather than on
                // comment text; a deleted row gets no items.
                if(!feed.isDeleted()) {
                    menu.add(1, 106, 0, getString(R.string.Copy));
                    menu.add(1, 107, 0, getString(R.string.Copy_to));
                    if (canWrite())
                        menu.add(1, 108, 0, getString(R.string.Delete));
                }
            } else if (feedType != 8 && feedType != 5 && feedType != 4 && feedType != 12) {
                // Types 8, 5, 4 and 12 get no long-press menu; type 7 gets favorite, copy and pin,
                // and every other type except 14 and 3 gets favorite and pin only.
                if (feedType == 7) {
                    if(favoriteEnabled) {
                        menu.add(1, 110, 0, getString(feed.getOriginalFeed().isFavorite() ? R.string.Unfavorite : R.string.Favorite));
                    }
                    // Copy on a type 7 row copies the web page URL of the feed instead of comment
                    // text; see id 100 in handleContextMenuItem.
                    menu.add(1, 100, 0, getString(R.string.Copy));
                    if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                        menu.add(1, 109, 0, getString(feed.getOriginalFeed().isPinned() ? R.string.Unpin_to_This_Binder : R.string.Pin_to_This_Binder));
                    }
                } else if (feedType != 14 && feedType != 3) {
                    if(favoriteEnabled) {
                        menu.add(1, 110, 0, getString(feed.getOriginalFeed().isFavorite() ? R.string.Unfavorite : R.string.Favorite));
                    }
                    if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                        menu.add(1, 109, 0, getString(feed.getOriginalFeed().isPinned() ? R.string.Unpin_to_This_Binder : R.string.Pin_to_This_Binder));
                    }
                }
            }
        }
    };

    /**
     * Feed created for the voice message being recorded; notifyItemsAdded clears it when the same
     * object arrives, and uploadRecording2 sends nothing while it is null.
     */
    private BinderFeed recordingFeed;
    /**
     * True from startRecording until stopRecording or discardRecording.
     */
    private boolean recording;
    /**
     * True in hands-free recording started by a double tap; the recording keeps running after the
     * finger lifts, and a single tap stops and sends it.
     */
    private boolean holdToTalk = false;
    /**
     * Set by a confirmed single tap so further single taps are ignored; while set, entering the
     * pre-record state arms message 3, which clears it after 3000 ms.
     */
    private boolean doubleTapped = false;
    /**
     * Elapsed recording time, advanced 200 ms per tick of message 0 and reset to 0 when recording
     * stops.
     */
    private long recordDuration = 0;
    /**
     * Current file-feed popup; most popup actions set it back to null when done.
     */
    private ChatPopupMenu popupMenu;
    private TextView unreadBadgeText;
    private LinearLayout unreadBadgeLayout;
    private LinearLayout sendTextLayout;
    private ChatAdapter chatAdapter;
    /**
     * Runs timed UI work keyed by msg.what: 0 is the recording timer, 1 the playback progress, 2
     * loading more rows, 3 the end of the pre-record state, and 4 the end of a released long-press
     * recording.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Recording timer tick. At 60000 ms the recording is stopped and sent; with 200 ms
                // ticks that point comes after 300 ticks. In the classic layout the progress
                // dialog is reset before stopping.
                case 0: {
                    // recording
                    if (recordDuration >= 60000L) {
                        if (!isDefaultInputLayout()) {
                            recordProgressDialog.resetDialog();
                        }
                        // max 1 minute
                        stopRecording();
                        break;
                    }
                    // While recording, shows the elapsed time in the default layout, adds 200 ms
                    // and schedules the next tick; once recording is false no tick is scheduled
                    // and the loop ends.
                    if (recording) {
                        if (isDefaultInputLayout() && recordTimerText != null)
                            recordTimerText.setText(DateFormatUtils.format(recordDuration, M_SS));
                        recordDuration += 200L;
                        msg = obtainMessage(0);
                        sendMessageDelayed(msg, 200L);
                    }
                    break;
                }
                case 1: {
                    // playing
                    if (isAudioPlaying()) {
                        // The progress row is the one the adapter last passed to
                        // onProgressbarUpdate, whose tag holds its DecoratedFeed; updates continue
                        // only while that row shows the feed being played.
                        DecoratedFeed dfeed = (DecoratedFeed) audioProgressBar.getTag();
                        if (dfeed.getOriginalFeed() == playingFeed) {
                            // Within the last 400 ms the bar is drawn full and the time left as
                            // zero. Otherwise progress is a percentage of the duration: at 3000 ms
                            // of 12000 ms the bar shows 25 and the text 9000 ms left.
                            if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() < 400) {
                                audioProgressBar.setProgress(mediaPlayer.getDuration() * 100 / mediaPlayer.getDuration());
                                audioTimeText.setText(DateFormatUtils.format(mediaPlayer.getDuration() - mediaPlayer.getDuration(), M_SS));
                            } else {
                                audioProgressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                                audioTimeText.setText(DateFormatUtils.format(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition(), M_SS));
                            }

                            msg = obtainMessage(1);
                            sendMessageDelayed(msg, 200L);
                        }
                    }
                    break;
                }

                case 2: {
                    // add load more items
                    int count = chatListView.getCount();
                    // Adds more rows while keeping the reading position: with 20 rows before and
                    // 40 after, the selection moves to row 20, the row count that was added, which
                    // is where the previously first row sits when the new rows go above it.
                    chatAdapter.showMore();
                    chatAdapter.notifyDataSetChanged();
                    chatListView.setSelection(chatListView.getCount() - count);
                    // Stops the pull-to-refresh spinner that led to this message.
                    refreshLayout.setRefreshing(false);
                    break;
                }

                // Ends the pre-record state that a single tap started: all voice flags are cleared
                // and the bar goes back to text input.
                case 3: {
                    // cancel "hold to talk" or "voice record" after sending
                    // recording
                    uiHandler.removeMessages(3);
                    holdRecording = false;
                    holdToTalk = false;
                    doubleTapped = false;
                    if (!holdRecording && !holdToTalk) {
                        onVoiceButtonToggled(false);
                    }
                    break;
                }
                // Sent 300 ms after a long-pressed voice button is released. If holdToTalk is true
                // by then, the recording keeps running; otherwise any recording is stopped and
                // sent and the voice flags are cleared.
                case 4: {
                    uiHandler.removeMessages(4);
                    if (holdToTalk) {
                        return;
                    }
                    if (recording) {
                        stopRecording();
                    }
                    holdRecording = false;
                    holdToTalk = false;
                    doubleTapped = false;
                    onVoiceButtonToggled(false);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Feed from the BinderFeedVO argument to scroll to once the list is loaded; cleared in
     * onDestroy.
     */
    private BinderFeed initialFeed = null;
    /**
     * Created on the first audio tap in playAudioFeed, reused for every clip after reset(), and
     * released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Feed whose audio is being fetched or played; null when nothing is playing.
     */
    private BinderFeed playingFeed;
    /**
     * Progress bar and time text of the playing row, handed over by the adapter in
     * onProgressbarUpdate.
     */
    private ProgressBar audioProgressBar;
    private TextView audioTimeText;
    private View chatControlLayout;
    /**
     * True while recording from a long press on the voice button or a press on the hold-to-talk
     * button.
     */
    private boolean holdRecording;
    /**
     * Holds the last argument given to onVoiceButtonToggled; a single tap on the classic voice
     * button passes its inverse.
     */
    private boolean textMode = false;
    private ProgressBar loadingProgressBar;
    private boolean pendingStop;
    private SwipeRefreshLayout refreshLayout;
    private MentionedPeopleAdapter mentionAdapter;
    private ImageView waterMarkIcon;
    private ConversationModelDelegate conversationDelegate;
    private Button holdTalkButton;
    private View inputTextLayout;
    private TextView holdInfoText;
    private TextView recordTimerText;
    private AudioRecordProgressDialog recordProgressDialog;
    private RelativeLayout voiceRecordLayout;
    private ImageView recordIndicator;
    private ImageView sendButton;

    /**
     * Saves whether the add panel is open and the input mode; onCreate reads chat_option and
     * setupTextInput reads ToolbarState when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (this.addButton != null) {
            savedInstanceState.putBoolean("ToolbarState", this.addButton.isChecked());
        }
        savedInstanceState.putInt("chat_option", this.inputMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets up what must exist before the view: the recorder's temp folder, a presenter for the
     * binder in the UserBinderVO argument, event bus registration (undone in onDestroy), the
     * restored input mode, the mention adapter, the optional initial feed, and the controller and
     * config registered for this binder. The UserBinderVO argument must be present.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        AudioRecorder.getInstance().setRecordPath(ApplicationDelegate.getTempFolder());

        Bundle args = super.getArguments();
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(args.getParcelable("UserBinderVO"));
        mPresenter = new ChatPresenterImpl();
        mPresenter.initialize(vo.toUserBinder());
        BusProvider.getInstance().register(this);
        pendingStop = false;
        if (savedInstanceState != null) {
            this.inputMode = savedInstanceState.getInt("chat_option", 2);
        } else {
            this.inputMode = 2;
        }
        mentionAdapter = new MentionedPeopleAdapter(getActivity(), new ArrayList<BinderMember>());
        // BinderFeedVO is optional; when given, its feed is scrolled to once the list loads.
        BinderFeedVO feedVO = (BinderFeedVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFeedVO"));
        if (feedVO != null) {
           this.initialFeed = feedVO.toBinderFeed();
        }
        // With no controller registered, chatConfig stays null and the config checks throughout
        // fall back to their defaults.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        Log.d(TAG, "onCreate() done");
    }

    /**
     * Hands the presenter created in onCreate to a description editor dialog that the fragment
     * manager restored, since that dialog gets its presenter only through setChatPresenter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment prev = getFragmentManager().findFragmentByTag(TAG_DESCRIPTION_EDITOR);
        if (prev instanceof BinderDescriptionEditorFragment){
            ((BinderDescriptionEditorFragment)prev).setChatPresenter(mPresenter);
        }
    }

    /**
     * Stops playback and drops an unfinished recording when the screen leaves the foreground, and
     * removes the pending timer tick so it stops counting.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopAudioPlayback();
        if (recording) {
            // cancel the recording audio
            discardRecording();
            if (uiHandler != null)
                uiHandler.removeMessages(0);
        }
    }

    /**
     * Re-applies the add panel's visibility from the add button's checked state, which may have
     * come from ToolbarState.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.toggleAddPanel();

        Log.d(TAG, "onResume()");
    }

    /**
     * Detaches the audio downloader first so a late download does nothing, then unregisters from
     * the event bus, recycles adapter images, releases the MediaPlayer and clears typing state
     * under the same lock typingHandler uses.
     */
    @Override
    public void onDestroy() {
        if (this.audioDownloadListener != null) {
            this.audioDownloadListener.reset();
            this.audioDownloadListener = null;
        }

        BusProvider.getInstance().unregister(this);
        if (this.chatAdapter != null) {
            ImageRecycler.recycleAdapterView(this.chatAdapter);
            this.chatAdapter.unregisterNotification();
            this.chatAdapter = null;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.initialFeed = null;
        PageFeedShareHelper.getInstance().cleanup();
        synchronized (this) {
            if (this.typingHandler != null) {
                this.typingHandler.removeCallbacksAndMessages(null);
            }
            if (this.typingMembers != null) {
                this.typingMembers.clear();
            }
        }
        this.alertDialog = null;

        super.onDestroy();
    }

    /**
     * Clears unread messages, removes a pending load-more message that would touch the list, and
     * saves the draft while the input box still holds its text.
     */
    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            mPresenter.clearUnreadMessages();
        }

        super.onDestroyView();
        if (this.uiHandler != null)
            this.uiHandler.removeMessages(2);
        saveDraft();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The load-more view is inflated without a parent because onViewCreated adds it to the
        // list as a footer.
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);
        loadMoreView = inflater.inflate(R.layout.mx_chat_load_more, null);
        loadMoreProgress = loadMoreView.findViewById(R.id.progress_load_more);
        return mRootView;
    }

    /**
     * Wires the whole view: picks the input layout from ChatConfig, builds the list with its
     * adapter and listeners, sets up the emoji and file import panels, text and voice input, the
     * unread badge, the watermark, the typing indicator and the pending notices, and calls
     * mPresenter.onViewCreate last, after every view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootLayout = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);
        // A background color of 0 in the config is treated as unset and the layout's own
        // background stays.
        if(this.chatConfig != null && this.chatConfig.getChatBackgroundColor() != 0) {
            this.rootLayout.setBackgroundColor(this.chatConfig.getChatBackgroundColor());
        }

        // The input bar comes from a ViewStub, so the classic or default layout is chosen once per
        // view, and every input view below is looked up inside inputStubRoot.
        ViewStub inputStyleStub = (ViewStub) view.findViewById(R.id.chat_input_style_view);
        int chatInputLayout = R.layout.layout_chat_input_default_style;
        if(getInputLayout() == ChatConfig.InputLayout.STYLE_CLASSIC) {
            chatInputLayout = R.layout.layout_chat_input_style_classic;
        }
        inputStyleStub.setLayoutResource(chatInputLayout);
        View inputStubRoot = inputStyleStub.inflate();

        this.sendTextLayout = (LinearLayout) inputStubRoot.findViewById(R.id.layout_send_text);

        // Hidden until refreshSendChatUI reports that the user can write; the edit bar stays
        // hidden until editing starts.
        this.chatControlLayout = inputStubRoot.findViewById(R.id.layout_chat_control);
        this.chatControlLayout.setVisibility(View.GONE);
        this.editLayout = inputStubRoot.findViewById(R.id.layout_edit_chat);
        this.editLayout.setVisibility(View.GONE);
        inputStubRoot.findViewById(R.id.tv_cancel).setOnClickListener(this);
        inputStubRoot.findViewById(R.id.tv_save).setOnClickListener(this);
        this.chatListView = (ListView) view.findViewById(R.id.lv_chat_content_list);
        this.chatListView.setOnTouchListener(this);
        // When a row is moved to the recycle heap, its Glide request is cleared so a late image
        // load does not land in a reused row.
        this.chatListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            public void onMovedToScrapHeap(View view) {
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
                if ((holder != null) && (holder.pic != null)){
                    Glide.with(ApplicationDelegate.getContext()).clear(holder.pic);
                }
            }
        });
        this.chatListView.setHeaderDividersEnabled(false);
        this.chatListView.addFooterView(this.loadMoreView);
        this.loadMoreProgress.setVisibility(View.GONE);
        // Touch scrolling closes the keyboard and, through performClick so their click listeners
        // run, an open add or emoji panel.
        this.chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                    if ((addButton != null) && (addButton.isChecked())) {
                        addButton.performClick();
                    }
                    if ((emojiButton != null) && (emojiButton.isChecked())) {
                        emojiButton.performClick();
                    }
                } else if(scrollState == SCROLL_STATE_IDLE) {
                    // When scrolling settles with the new-messages position on screen, the unread
                    // badge is hidden because the separator itself is visible.
                    if (chatAdapter != null) {
                        int position = chatAdapter.getNewMessagesDisplayPosition();
                        boolean isSeparatorShown = chatListView != null && (position >= chatListView.getFirstVisiblePosition() && position <= chatListView.getLastVisiblePosition()) ? true : false;
                        if (unreadBadgeLayout != null && isSeparatorShown)
                            unreadBadgeLayout.setVisibility(View.GONE);
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        this.chatListView.setDivider(null);
        // The presenter is also cast to BinderChatProvider here, so it must implement that
        // interface.
        this.chatAdapter = new ChatAdapter(ApplicationDelegate.getInstance().getApplication(), (BinderChatProvider) mPresenter);
        this.chatAdapter.registerNotification(this);
        this.chatListView.setAdapter(this.chatAdapter);

        this.chatListView.setOnCreateContextMenuListener(this.contextMenuListener);

        this.buttonsLayout = ((LinearLayout) view.findViewById(R.id.layout_chat_buttons));

        this.emojiconLayout = ((LinearLayout) view.findViewById(R.id.layout_emojicon));
        this.emojiButton = (CheckableImageButton)inputStubRoot.findViewById(R.id.iv_emoji);
        // The emoji button follows the feature flag unless a ChatConfig sets it; this only ever
        // makes the button visible.
        boolean emojiEnabled = Flaggr.getInstance().isEnabled(R.bool.enable_emoji);
        if (null != chatConfig) {
            emojiEnabled = chatConfig.isEmojiEnabled();
        }
        if (emojiEnabled) {
            emojiButton.setVisibility(View.VISIBLE);
        }
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEmojiPanel();
            }
        });

        // Child panels are created on first creation only; after recreation the restored child
        // fragments are looked up instead.
        setupFileImportPanel(savedInstanceState);
        setupEmojiconsPanel(savedInstanceState);
        setupTextInput(inputStubRoot,savedInstanceState);

        this.recording = false;
        this.recordingFeed = null;
        this.playingFeed = null;

        if(AndroidUtils.isPhone(getActivity())){
            this.loadingProgressBar = ((ProgressBar) view.findViewById(R.id.pb_binder_loading));
        }
        // The filter checkbox is hidden; its click switches between the chat-only filter and no
        // filter.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.show_chat);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    filterChatFeeds();
                } else {
                    clearFeedFilter();
                }
            }
        });
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // load more feeds
                uiHandler.sendEmptyMessage(2);
            }
        });
        this.refreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_purple);

        // The send button sends a new message; saving an edit goes through the edit bar's Save
        // button instead.
        this.sendButton = (ImageView) inputStubRoot.findViewById(R.id.btn_send);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // send message
                sendMessageOrUpdate(false);
            }
        });
        // Without voice messages the send button shows at once in the default layout, or in the
        // classic layout when there is no add-file button, and the margins kept for the voice
        // button are removed.
        if (!isVoiceMessageEnabled()) {
            if((getInputLayout() != ChatConfig.InputLayout.STYLE_CLASSIC) || (getInputLayout() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileEnabled())) {
                this.sendButton.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.sendTextLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
        setupVoiceButtons(inputStubRoot, true);

        updateInputHint();

        // A draft is restored only on first creation; after recreation restoreDraft is skipped.
        if (savedInstanceState == null)
            restoreDraft();

        unreadBadgeLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        int brandingColor;
        // Badge color: the external color for an external binder, else the organisation branding
        // color when chat bubble branding is on, else the default primary color.
        GradientDrawable background = (GradientDrawable) unreadBadgeLayout.getBackground();
        if (getUserBinder().isExternal()) {
            brandingColor = getResources().getColor(R.color.mxColorExternal);
        } else {
            brandingColor = Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? OrgBranding.getInstance().getBrandingColor() : ApplicationDelegate.getColor(R.color.def_primary_color);
        }
        background.setColor(brandingColor);
        unreadBadgeText = (TextView) view.findViewById(R.id.unread_badge);
        // Scrolls so the first new message sits 50 px below the top; the selection is posted to
        // the list so it runs after pending layout. The badge hides either way.
        unreadBadgeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chatAdapter != null) {
                    final int pos = chatAdapter.getNewMessagesScrollToPosition();
                    if (pos != -1) {
                        chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                chatListView.setSelectionFromTop(pos, 50);
                            }
                        });
                    }
                }
                unreadBadgeLayout.setVisibility(View.GONE);
            }
        });
        chatListView.setPadding(0, 0, 0, 48);
        String sdkName = ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent();
        // The watermark shows when the server provider's user agent equals a fixed SDK name and
        // branding does not hide the logo; the list then gets bottom padding of the image height
        // plus a list margin so its last rows stay clear of the mark.
        if ("Belrazo SDK".equals(sdkName) && !Branding.getInstance().shouldHideBelrazoLogo()) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.powered_by_belrazo_chat_water_mark);
            int image_height = bd.getBitmap().getHeight();
            int dimen1 = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
            waterMarkIcon = (ImageView) view.findViewById(R.id.iv_water_mark_icon);
            waterMarkIcon.setVisibility(View.VISIBLE);
            chatListView.setPadding(0, 0, 0, image_height + dimen1);
        }
        typingIndicatorLayout = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        typingIndicatorText = (TextView) view.findViewById(R.id.typing_indicator_text);
        // Handles typing messages: what 1 updates the typing set from the member list in msg.obj,
        // adding them when arg1 is 2 and only removing otherwise, then redraws the text; what 2
        // hides the indicator and empties the set. updateTypingIndicator sends adds and
        // notifyItemsAdded sends removals for message authors.
        typingHandler = new Handler() {
            @SuppressWarnings({"unchecked", "ConstantConditions", "StringConcatenationInLoop"})
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        List<BinderMember> users = (ArrayList<BinderMember>) msg.obj;
                        long typingStartTime = System.currentTimeMillis();
                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            typingStartTime = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        // arg1 of 2 means these members started typing; any other value only
                        // removes them.
                        boolean addOrDelete = msg.arg1 == 2;
                        for (BinderMember user : users) {
                            if (user != null && !user.isTeam()) {
                                synchronized (ChatFragment.this) {
                                    // drop the same member or an expired entry
                                    if (addOrDelete)
                                        removeMessages(2);
                                    // Removes at most one entry per user: the same member, or the
                                    // first entry older than 7000 ms met in iteration order. The
                                    // loop breaks right after the remove because iterating a
                                    // HashMap key set further after a direct remove throws
                                    // ConcurrentModificationException. An add also cancels the
                                    // pending hide first.
                                    for (BinderMember boardUser : typingMembers.keySet()) {
                                        if (user.equals(boardUser) || System.currentTimeMillis() - typingMembers.get(boardUser) > 7000L) {
                                            typingMembers.remove(boardUser);
                                            break;
                                        }
                                    }
                                    if (addOrDelete) {
                                        typingMembers.put(user, typingStartTime);
                                    }
                                }
                            }
                        }
                        // Names come from at most the first two members in the map's iteration
                        // order. Example: with A, B and C typing, the text passed on is A, B and
                        // the and-others string is used.
                        String totalNames = "";
                        int numbers = typingMembers.keySet().size();
                        Object[] memberArray = typingMembers.keySet().toArray();
                        if (numbers == 1) {
                            BinderMember user = (BinderMember) memberArray[0];
                            String name = UserNameUtil.getActorFullName(user);
                            if (!TextUtils.isEmpty(name)) {
                                totalNames += name;
                            }
                        } else if (numbers >= 2) {
                            for (int i = 0; i < 2; i++) {
                                BinderMember user = (BinderMember) memberArray[i];
                                if (i != 0) {
                                    totalNames += ", ";
                                }
                                String name = UserNameUtil.getActorFullName(user);
                                if (!TextUtils.isEmpty(name)) {
                                    totalNames += name;
                                }
                            }
                        }
                        // With nobody left, or no readable name, the indicator is hidden through
                        // message 2.
                        if (numbers == 0 || TextUtils.isEmpty(totalNames)) {
                            removeMessages(2);
                            sendEmptyMessage(2);
                            return;
                        }
                        String tpingStr = "";
                        switch (numbers) {
                            case 1:
                                tpingStr = ApplicationDelegate.getString(R.string.is_typing, totalNames);
                                break;
                            case 2:
                                tpingStr = ApplicationDelegate.getString(R.string.are_typing, totalNames);
                                break;
                            default:
                                tpingStr = ApplicationDelegate.getString(R.string.and_others_are_typing, totalNames);
                                break;
                        }
                        if (typingIndicatorText != null)
                            typingIndicatorText.setText(tpingStr);
                        if (typingIndicatorLayout != null)
                            typingIndicatorLayout.setVisibility(View.VISIBLE);
                        // Only adds schedule the hide, so the indicator disappears 7000 ms after
                        // the latest add.
                        if (addOrDelete) {
                            sendEmptyMessageDelayed(2, 7000L);
                        }
                        break;
                    }
                    case 2: {
                        if (typingIndicatorLayout != null)
                            typingIndicatorLayout.setVisibility(View.GONE);
                        if (typingMembers != null) {
                            synchronized (ChatFragment.this) {
                                typingMembers.clear();
                            }
                        }
                        break;
                    }
                    default:
                }
                super.handleMessage(msg);
            }
        };

        // The pending invite and document notices open their lists on tap; their close buttons
        // only hide the notice.
        pendingInvitesHolder = view.findViewById(R.id.pending_invites_holder);
        pendingInvitesHolder.setOnClickListener(this);
        pendingDocumentsHolder = view.findViewById(R.id.pending_documents_holder);
        pendingDocumentsHolder.setOnClickListener(this);
        pendingInvitesText = (TextView) view.findViewById(R.id.tv_pending_invites);
        pendingDocumentsText = (TextView) view.findViewById(R.id.tv_pending_documents);

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btn_close_notification);
        btnClose.setOnClickListener(this);
        ImageButton btnDocClose = (ImageButton) view.findViewById(R.id.btn_close_doc_notification);
        btnDocClose.setOnClickListener(this);

        this.holdInfoText = (TextView) inputStubRoot.findViewById(R.id.tv_voice_record_hold_info);
        this.recordTimerText = (TextView) inputStubRoot.findViewById(R.id.tv_record_timer);
        this.voiceRecordLayout = (RelativeLayout) inputStubRoot.findViewById(R.id.layout_voice_record);
        this.recordIndicator = (ImageView) inputStubRoot.findViewById(R.id.iv_record_indicator);
        this.inputTextLayout = inputStubRoot.findViewById(R.id.input_text_layout);
        this.holdTalkButton = (Button) inputStubRoot.findViewById(R.id.btn_hold_talk);
        // Progress dialog shown while the classic hold-to-talk button is pressed.
        recordProgressDialog = AudioRecordProgressDialog.build(getActivity());
        // The hold-to-talk button is found only in one input layout, hence the null check.
        if (this.holdTalkButton != null) {
            this.holdTalkButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // A press starts a recording session only when none is running and record
                    // permission is granted; with permission missing the press returns false
                    // unhandled.
                    if ((action == MotionEvent.ACTION_DOWN) && (!recording)) {
                        // hold to talk
                        if (!checkRecordPermission())
                            return false;
                        recordProgressDialog.show();
                        holdTalkButton.setText(R.string.Slide_up_to_cancel);
                        holdTalkButton.setBackgroundResource(R.drawable.chat_action_holdtotalk_highlighted);
                        holdTalkButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_press_text_color));
                        holdRecording = true;
                        startRecordingSession();
                    } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                        recordProgressDialog.dismiss();
                        holdTalkButton.setText(R.string.Hold_to_Talk);
                        holdTalkButton.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        holdTalkButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
                        if (recording) {
                            holdRecording = false;

                            // A release above the button's top edge, a negative y in its own
                            // coordinates, cancels the recording; any other release sends it.
                            if (event.getY() < 0.0f) {
                                // cancel
                                discardRecording();
                            } else {
                                // release
                                stopRecording();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        // The presenter learns of the view only after every view and listener above is in place.
        if(mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    /**
     * Shows the new-messages badge only while the separator position lies off screen. The count
     * comes from getUnreadFeedIndex, with negative values treated as zero. Example: an index of 5
     * with the separator scrolled away shows the 5 new messages text and stores 5 as the badge
     * tag.
     */
    private void updateUnreadIndicator2() {
        if (chatListView == null || unreadBadgeLayout == null || chatAdapter == null) {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
            return;
        }

        int position = chatAdapter.getNewMessagesDisplayPosition();
        boolean isSeparatorShown = chatListView != null && (position >= chatListView.getFirstVisiblePosition() && position <= chatListView.getLastVisiblePosition()) ? true : false;
        if (isSeparatorShown) {
            unreadBadgeLayout.setVisibility(View.GONE);
        } else {

            int unreadCount = 0;
            int unreadFeedCount = chatAdapter.getUnreadFeedIndex();
            if (unreadFeedCount >= 0) {
                unreadCount = unreadFeedCount;
            }
            if (unreadCount > 0) {
                unreadBadgeLayout.setVisibility(View.VISIBLE);
                unreadBadgeText.setText(getString(R.string._New_Messages, unreadCount));
                unreadBadgeText.setTag(unreadCount);
            } else {
                unreadBadgeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles clicks for views that register this fragment: the edit bar's Cancel and Save, the
     * pending notices and their close buttons, and the input box.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            cancelEdit();
        } else if (id == R.id.tv_save) {
            // Saving text equal to what editing started with is treated as Cancel, so no update is
            // sent.
            if (inputEditText != null && StringUtils.equals(inputEditText.getText().toString(), editingOriginalText))
                cancelEdit();
            else {
                // The update runs before editingFeed is cleared, because sendMessageOrUpdate
                // passes editingFeed to the presenter; afterwards the hidden feed is shown in the
                // list again.
                sendMessageOrUpdate(true);
                setEditMode(false);

                if (this.chatAdapter != null)
                    this.chatAdapter.resumeEditFeedToUI(editingFeed);

                editingFeed = null;
                editingOriginalText = null;
            }
        } else if (id == R.id.btn_close_notification) {
            hidePendingInvites();
        } else if (id == R.id.pending_invites_holder) {
            openPendingInvites();
        } else if(id == R.id.btn_close_doc_notification) {
            hidePendingDocuments();
        } else if(id == R.id.pending_documents_holder) {
            openPendingDocuments();
        } else if (id == R.id.et_input) {
            // A tap on the input box closes the emoji and add panels.
            if ((this.emojiconLayout != null) && (this.emojiButton != null) && (this.emojiButton.isChecked())) {
                this.emojiButton.setChecked(false);
                this.emojiconLayout.setVisibility(View.GONE);
            }
            if (this.addButton.isChecked()) {
                this.addButton.setChecked(false);
                this.buttonsLayout.setVisibility(View.GONE);
            }
        }
    }

    private void openPendingInvites() {
        // The member requests screen gets this fragment's own arguments, including its
        // UserBinderVO.
        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), MemberRequestsFragment.class, super.getArguments());
    }

    private void hidePendingInvites() {
        if (pendingInvitesHolder != null) {
            pendingInvitesHolder.setVisibility(View.GONE);
        }
    }

    private void openPendingDocuments() {
        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SignDocListFragment.class, super.getArguments());
    }

    private void hidePendingDocuments() {
        if (pendingDocumentsHolder != null) {
            pendingDocumentsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the full feed list into the adapter. The last accessed time is passed only when the
     * binder from the arguments has unread feeds, otherwise 0. The unread badge is updated 1000 ms
     * later, then the list scrolls to the initial feed and files waiting from an open-in request
     * are checked.
     */
    @Override
    public void setListItems(List<BinderFeed> feeds) {
        if (this.chatAdapter != null) {
            UserBinder userBinder = getUserBinder();
            if (userBinder != null) {
                boolean hasUnreadFeeds = userBinder.getUnreadFeedCount() > 0;
                this.chatAdapter.initOriginalFeeds(feeds, hasUnreadFeeds ? userBinder.getLastAccessedTime() : 0L);
            }
            this.chatAdapter.notifyDataSetChanged();
            this.chatListView.setHeaderDividersEnabled(false);
        }
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000L);

        scrollToFeed(initialFeed);
        checkOpenIn();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    private void hideKeyboard() {
        // Focus is cleared as well as the keyboard hidden, so the box does not reopen it.
        this.inputEditText.clearFocus();
        UIDevice.hideSoftKeyboard(getActivity(), this.inputEditText);
    }

    public void showSendTodoViews() {
        this.inputMode = 0;
        updateInputHint();
    }

    public void showSendMessageViews() {

        this.inputMode = 2;
        updateInputHint();
    }

    /**
     * Sets the hint and leading icon for the input mode: 0 for a to-do, 1 for a silent message, 2
     * for a normal message.
     */
    private void updateInputHint() {
        switch (inputMode) {
            case 0:
                if (inputEditText != null) {
                    inputEditText.setHint(R.string.Add_a_To_Do_item_);
                    inputEditText.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                    inputEditText.setCompoundDrawablePadding(UIDevice.dip2px(getActivity(), 4));
                }
                break;
            case 1:
                if (inputEditText != null) {
                    inputEditText.setHint(R.string.Send_a_silent_message_);
                    inputEditText.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
                }
                break;
            case 2:
                if (inputEditText != null) {
                    inputEditText.setHint(R.string.Send_message);
                    inputEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    inputEditText.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    /**
     * Offers one switch: back to normal messages while in to-do mode, or to to-do mode when
     * branding allows to-dos. Picking an item also sets the silent flag, on only for item 1, and
     * refreshes the hint.
     */
    public void showChatDropdownOptions(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                switch (itemId) {
                    case 0:
                        setSendNotificationOff(false);
                        inputMode = 0;
                        break;
                    case 1:
                        setSendNotificationOff(true);
                        inputMode = 1;
                        break;
                    case 2:
                        setSendNotificationOff(false);
                        inputMode = 2;
                        break;
                }
                updateInputHint();
                return false;
            }
        });

        if (inputMode == 0)
            popup.getMenu().add(0, 2, 0, R.string.Send_a_message);
        else if (Branding.getInstance().hasTodo()) {
            popup.getMenu().add(0, 0, 0, R.string.Add_a_To_Do_item);
        }

        popup.show();
    }

    /**
     * The presenter keeps its own copy of the flag, so both are updated together.
     */
    private void setSendNotificationOff(boolean isOff) {
        this.sendNotificationOff = isOff;
        if(mPresenter != null) {
            this.mPresenter.setSendNotificationOff(this.sendNotificationOff);
        }
    }

    /**
     * Opens the actor's profile unless the presenter handles it or the profile page flag is off;
     * the profile screen receives an EntityVO with the member's object and item ids.
     */
    private void openUserProfile(final DecoratedFeed df) {
        if (df == null) {
            return;
        }

        BinderMember user = df.getOriginalFeed().getActor();
        if (user == null) {
            return;
        }

        if (mPresenter != null && mPresenter.handleUserProfile(user)) {
            return;
        }

        if (!Flaggr.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        Bundle args = new Bundle();
        EntityVO vo = new EntityVO();
        vo.setObjectId(user.getObjectId());
        vo.setItemId(user.getId());
        args.putParcelable("vo", Parcels.wrap(vo));

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderMemberProfileFragment.class.getName(), args);
    }

    /**
     * On first creation adds a new FileImportFragment, marked as coming from chat, into the
     * buttons layout; after recreation it finds the restored child and sets its listener again,
     * since the listener is the parent fragment and is passed only through these calls. The parent
     * fragment must implement FileImportFragment.OnFileImportEntryListener.
     */
    private void setupFileImportPanel(Bundle savedInstanceState) {
        if (savedInstanceState == null && fileImportFragment == null) {
            fileImportFragment = FileImportFragment.newInstance((FileImportFragment.OnFileImportEntryListener) getParentFragment(), getBinderId(),false);
            Bundle args = fileImportFragment.getArguments();
            args.putString("REQUEST_FROM", "CHAT");
            FragmentUtil.addFragmentById(getChildFragmentManager(), fileImportFragment, args, R.id.layout_chat_buttons);
        } else {
            fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(),
                    R.id.layout_chat_buttons);
            if (fileImportFragment != null) {
                fileImportFragment
                        .setOnFileImportEntryListener((FileImportFragment.OnFileImportEntryListener) getParentFragment());
            }
        }
    }

    private void setupEmojiconsPanel(Bundle savedInstanceState){
        // Same pattern as the file import panel: create and add on first creation, otherwise find
        // the restored child fragment.
        if (savedInstanceState == null && emojiconsFragment == null) {
            emojiconsFragment = EmojiconsFragment.newInstance(false);
            FragmentUtil.addFragmentById(getChildFragmentManager(), emojiconsFragment, null, R.id.layout_emojicon);
        } else {
            emojiconsFragment = (EmojiconsFragment)
                    FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.layout_emojicon);
        }
    }

    /**
     * Wires the input box: mention filtering, a text watcher that lays out the send, voice and add
     * buttons and sends typing and mention requests, the keyboard on long press, and a delete key
     * hook; then sets up the add button with its restored checked state.
     */
    private void setupTextInput(View rootView, Bundle savedInstanceState) {
        this.inputEditText = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.et_input);
        this.inputEditText.setAdapter(this.mentionAdapter);

        this.inputEditText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            public void onPerformFiltering(CharSequence query) {
                if (mentionAdapter != null) {
                    mentionAdapter.setFilterString(query.toString());
                }
            }
        });

        this.inputEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasContent = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    // The send button shows when there is text and no edit in progress, or always
                    // when voice messages are off and either the default layout is used or the
                    // classic layout has no add-file button. During an edit the edit bar's Save
                    // takes its place.
                    boolean show = (hasContent && editingFeed == null) || (!isVoiceMessageEnabled() && getInputLayout() != ChatConfig.InputLayout.STYLE_CLASSIC) || (!isVoiceMessageEnabled() && getInputLayout() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileEnabled());
                    sendButton.setVisibility(show ? View.VISIBLE : View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sendTextLayout.getLayoutParams();
                    // With empty input, no edit and voice messages on, 44 dp is kept free for the
                    // voice button: on the left in the classic layout, on the right in the default
                    // one.
                    if (!hasContent && editingFeed == null && isVoiceMessageEnabled()) {
                        if(getInputLayout() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            params.setMargins(UIDevice.dip2px(getActivity(), 44), 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, UIDevice.dip2px(getActivity(), 44), 0);
                        }
                    } else {
                        params.setMargins(0, 0, 0, 0);
                    }
                    sendTextLayout.setLayoutParams(params);
                }
                if (!hasContent) {
                    mentionListLoaded = false;
                }

                if ((voiceButton != null) && isVoiceMessageEnabled()) {
                    voiceButton.setVisibility(hasContent ? View.GONE : View.VISIBLE);
                }
                if (addButton != null && isAddFileEnabled()) {
                    addButton.setVisibility(((editingFeed == null) && !hasContent) ? View.VISIBLE : View.GONE);
                }
                // Typing notices are throttled: after a notice at 0 ms, a keystroke at 3000 ms
                // sends nothing and one at 4001 ms sends again.
                if (System.currentTimeMillis() - 4000L > lastTypingTime) {
                    lastTypingTime = System.currentTimeMillis();
                    if(ChatFragment.this.mPresenter != null) {
                        ChatFragment.this.mPresenter.sendTypeIndication();
                    }
                }
                // The mention list is reloaded once per stretch of text containing @, and again
                // only after the box has been emptied.
                if ((!mentionListLoaded) && s.toString().contains("@") && ChatFragment.this.mPresenter != null) {
                    mentionListLoaded = true;
                    ChatFragment.this.mPresenter.reloadMentionList();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.inputEditText.setOnFocusChangeListener(this);
        this.inputEditText.setOnClickListener(this);
        this.inputEditText.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                UIDevice.showSoftKeyboard(inputEditText.getContext(), inputEditText);
                return false;
            }
        });

        this.inputEditText.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDeleteClick() {
                // Pressing delete in an empty box while in to-do mode returns to normal message
                // mode.
                if (inputMode == 0 && TextUtils.isEmpty(inputEditText.getText().toString())) {
                    showSendMessageViews();
                }
            }
        });

        if (savedInstanceState != null) {
            setupAddButton(rootView, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            setupAddButton(rootView, false);
        }
    }

    /**
     * Posts an add, arg1 2, to typingHandler for one other member, with the feed timestamp as the
     * typing start; the user's own typing is ignored. typingHandler exists only after
     * onViewCreated.
     */
    @Override
    public void updateTypingIndicator(BinderMember toWhoUser, long timestamp) {
        if(toWhoUser != null && !toWhoUser.isMyself()) {
            List<BinderMember> ul = new ArrayList<BinderMember>();
            ul.add(toWhoUser);
            Message msg = this.typingHandler.obtainMessage(1, 2, 0, ul);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", timestamp);
            msg.setData(bundle);
            this.typingHandler.sendMessage(msg);
        }
    }

    /**
     * Sets up the voice button. In the classic layout a tap only toggles between text input and
     * the hold-to-talk button. In the default layout a gesture detector turns a long press into a
     * held recording, a double tap into hands-free recording, and a single tap into a short
     * pre-record state, or into stop and send while hands-free; a drag of a third of the screen
     * width cancels. The floating record button is also added to the activity's decor view.
     */
    private void setupVoiceButtons(View rootView, boolean enabled) {
        this.voiceButton = (ImageButton) rootView.findViewById(R.id.iv_voice);
        if(!isVoiceMessageEnabled()) {
            this.voiceButton.setVisibility(View.GONE);
        }
        if (!isDefaultInputLayout()) {
            this.voiceButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onVoiceButtonToggled(!textMode);
                }
            });
            return;
        }
        TextView slideToCancelTv = (TextView) rootView.findViewById(R.id.tv_slide_to_cancel);
        // The default layout starts in text input with the normal voice button look.
        onVoiceButtonToggled(false);

        if (slideToCancelTv != null) {
            // While a hands-free recording runs, dragging this label moves the record layout with
            // the finger and cancels once the drag passes a third of the screen width: leftward in
            // the default layout, rightward in the classic one. startRawX survives across events
            // and goes back to 0 after a cancel or release, 0 meaning no drag started.
            slideToCancelTv.setOnTouchListener(new View.OnTouchListener() {
                float lastRawX = 0.0F;
                float startRawX = 0.0F;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0.0f) {
                            startRawX = lastRawX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (recording && holdToTalk) {
                            float distanceX = lastRawX - event.getRawX();
                            slideRecordLayout(distanceX);
                            lastRawX = event.getRawX();
                            // Example on a 1080 px wide screen: the limit is 1080 / 3 = 360 px, so
                            // a drag from x 900 to x 500 moves -400 and cancels in the default
                            // layout.
                            boolean threshold = event.getRawX() - startRawX < -(UIDevice.getScreenSize(getActivity()).width / 3);
                            if (getInputLayout() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                threshold = (event.getRawX() - startRawX) > (UIDevice.getScreenSize(getActivity()).width / 3);
                            }
                            if (threshold) {
                                discardRecording();
                                if (startRawX != 0.0f) {
                                    startRawX = 0.0f;
                                    animateVoiceButtonBack();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (startRawX != 0.0f) {
                            startRawX = 0.0f;
                            animateVoiceButtonBack();
                        }
                    }
                    return true;
                }
            });
        }

        if (null != this.voiceButton) {
            final GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener(){
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                public void onShowPress(MotionEvent e) {

                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                // A long press starts a held recording unless hands-free recording is on or
                // permission is missing: it cancels a pending pre-record timeout, hides text
                // input, applies the hold look, asks for a new voice feed and shows the floating
                // button over the voice button.
                public void onLongPress(MotionEvent e) {
                    if (holdToTalk) {
                        return;
                    }
                    if (!checkRecordPermission())
                        return;
                    uiHandler.removeMessages(3);
                    holdRecording = true;
                    holdToTalk = false;
                    doubleTapped = false;
                    if (!textMode) {
                        onVoiceButtonToggled(true);
                    }
                    applyVoiceButtonState(RECORD_STATE_HOLD);
                    startRecordingSession();
                    updateVoiceIndicatorPosition();
                    floatingRecordButton.setVisibility(View.VISIBLE);
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                // Fires only for a tap not followed by a second one. While hands-free it stops and
                // sends the recording and returns to text input. Otherwise it enters the
                // pre-record state, and since doubleTapped is now true onVoiceButtonToggled arms
                // message 3 to leave it after 3000 ms; single taps are ignored until then.
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (doubleTapped) {
                        return false;
                    }
                    doubleTapped = true;
                    if (holdToTalk) {
                        if (recording) {
                            stopRecording();
                        }
                        holdRecording = false;
                        holdToTalk = false;
                        doubleTapped = false;
                        onVoiceButtonToggled(false);
                    } else {
                        onVoiceButtonToggled(true);
                    }
                    return true;
                }

                // Starts hands-free recording: holdToTalk stays true after the finger lifts, so
                // message 4 leaves the recording running and a later single tap stops it.
                public boolean onDoubleTap(MotionEvent e) {
                    if (!checkRecordPermission())
                        return false;
                    uiHandler.removeMessages(3);
                    holdRecording = false;
                    holdToTalk = true;
                    doubleTapped = false;
                    if (!textMode) {
                        onVoiceButtonToggled(true);
                    }
                    applyVoiceButtonState(RECORD_STATE_RECORDING);
                    startRecordingSession();
                    return true;
                }

                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            // Feeds every event to the gesture detector and returns true so the button keeps
            // receiving the whole gesture. The first touch records the resting X of the button and
            // the record layout for animating them back later.
            this.voiceButton.setOnTouchListener(new View.OnTouchListener() {
                float startRawX = 0.0f;
                float lastRawX = 0.0f;

                public boolean onTouch(View v, MotionEvent event) {
                    if (voiceButtonStartX == 0.0f)
                        voiceButtonStartX = voiceButton.getX();
                    if (recordLayoutStartX == 0.0f)
                        recordLayoutStartX = voiceRecordLayout.getX();
                    int action = event.getAction();
                    // A fresh press while not recording tells the presenter the voice button is
                    // held.
                    if ((action == MotionEvent.ACTION_DOWN) && (!recording)) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0.0f) {
                            startRawX = lastRawX;
                        }
                        if (mPresenter != null) {
                            mPresenter.setVoiceButtonHold(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // While a held recording runs, the button and layout follow the finger,
                        // and past a third of the screen width the recording is discarded, with
                        // the same direction rules as the slide-to-cancel label.
                        if (recording && holdRecording) {
                            float distanceX = lastRawX - event.getRawX();
                            slideVoiceButton(distanceX);
                            lastRawX = event.getRawX();
                            boolean threshold = event.getRawX() - startRawX < -(UIDevice.getScreenSize(getActivity()).width / 3);
                            if (getInputLayout() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                threshold = (event.getRawX() - startRawX) > (UIDevice.getScreenSize(getActivity()).width / 3);
                            }
                            if (threshold) {
                                discardRecording();
                                if (startRawX != 0.0f) {
                                    startRawX = 0.0f;
                                    animateVoiceButtonBack();
                                }
                            }
                        }

                    } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                        // Releasing a held recording does not stop it at once; message 4 decides
                        // 300 ms later. The presenter's hold flag is cleared only when no
                        // recording runs.
                        if (holdRecording) {
                            uiHandler.sendEmptyMessageDelayed(4, 300L);
                            if (startRawX != 0.0f) {
                                startRawX = 0.0f;
                                animateVoiceButtonBack();
                            }
                        }
                        if (!recording) {
                            if (mPresenter != null) {
                                mPresenter.setVoiceButtonHold(false);
                            }
                        }
                        floatingRecordButton.setVisibility(View.GONE);
                    }
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // A new 88 dp square floating button, tinted with the branding colors, is added to the
        // decor view each time the default layout is set up, so it can be drawn over the input
        // bar; it starts hidden.
        this.floatingRecordButton = new ImageView(getContext());
        this.floatingRecordButton.setImageResource(R.drawable.chat_action_record);
        this.floatingRecordButton.setScaleType(ImageView.ScaleType.CENTER);
        Drawable bg = getResources().getDrawable(R.drawable.blue_circle_bg);
        bg.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        this.floatingRecordButton.setBackgroundDrawable(bg);
        this.floatingRecordButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(this.floatingRecordButton, UIDevice.dip2px(getActivity(),88), UIDevice.dip2px(getActivity(), 88));

        this.floatingRecordButton.setVisibility(View.GONE);
    }

    /**
     * Centres the floating button on the voice button using window coordinates. Example: a 48 x 48
     * button at (300, 1800) has its centre at (324, 1824), so a 264 px floating button is moved to
     * (192, 1692).
     */
    private void updateVoiceIndicatorPosition() {
        this.voiceButton.getLocationInWindow(this.locationBuffer);
        int centerX = this.locationBuffer[0] + this.voiceButton.getWidth() / 2;
        int centerY = this.locationBuffer[1] + this.voiceButton.getHeight() / 2;
        float translationX = centerX - this.floatingRecordButton.getWidth() / 2.0f;
        float translationY = centerY - this.floatingRecordButton.getHeight() / 2.0f;
        this.floatingRecordButton.setTranslationX(translationX);
        this.floatingRecordButton.setTranslationY(translationY);
    }

    /**
     * Moves the button and layout back by their offset from the recorded start X, for example from
     * x 700 to a start of 900 through an offset of -200, then hides the floating button.
     */
    private void animateVoiceButtonBack() {
        float voiceBtnX = this.voiceButton.getX() - this.voiceButtonStartX;
        float recordLayoutX = this.voiceRecordLayout.getX() - this.recordLayoutStartX;
        moveVoiceButtonAndLayout(voiceBtnX, recordLayoutX);

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this.voiceButton, "scaleX", new float[]{1.0f, 1.0F});
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this.voiceButton, "scaleY", new float[]{1.0f, 1.0F});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{animatorX, animatorY});
        animatorSet.setDuration(500L);
        animatorSet.start();
        updateVoiceIndicatorPosition();
        this.floatingRecordButton.setVisibility(View.GONE);
    }

    private void slideVoiceButton(float distanceX) {
        // Both views move by the finger's movement since the last event; a positive distance moves
        // them left.
        moveVoiceButtonAndLayout(distanceX, distanceX);
        updateVoiceIndicatorPosition();
        this.floatingRecordButton.setVisibility(View.VISIBLE);
    }

    private void slideRecordLayout(float recordLayoutX) {
        // A zero-duration animator places the layout at its new X at once.
        float nextLayoutX = this.voiceRecordLayout.getX() - recordLayoutX;
        ObjectAnimator layoutX = ObjectAnimator.ofFloat(this.voiceRecordLayout, "x", new float[] {this.voiceRecordLayout.getX(), nextLayoutX});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[] {layoutX});
        animatorSet.setDuration(0L);
        animatorSet.start();
    }

    /**
     * Moves the voice button by voiceBtnX and the record layout by recordLayoutX, both to the left
     * for positive values, in one zero-duration step. The button is clamped to the screen: with a
     * 1080 px screen and a 144 px button, a target of 1000 becomes 936 and a negative target
     * becomes 0; the layout is not clamped.
     */
    private void moveVoiceButtonAndLayout(float voiceBtnX, float recordLayoutX) {
        float nextX = this.voiceButton.getX() - voiceBtnX;
        if (nextX < 0.0F) {
            nextX = 0.0F;
        } else if (nextX > UIDevice.getScreenSize(getActivity()).width - this.voiceButton.getWidth()) {
            nextX = UIDevice.getScreenSize(getActivity()).width - this.voiceButton.getWidth();
        }
        float nextLayoutX = this.voiceRecordLayout.getX() - recordLayoutX;
        ObjectAnimator layoutX = ObjectAnimator.ofFloat(this.voiceRecordLayout, "x", new float[] {this.voiceRecordLayout.getX(), nextLayoutX});
        ObjectAnimator x = ObjectAnimator.ofFloat(this.voiceButton, "x", new float[] {this.voiceButton.getX(), nextX});

        AnimatorSet localAnimatorSet = new AnimatorSet();
        localAnimatorSet.playTogether(new Animator[] {x, layoutX});
        localAnimatorSet.setDuration(0L);
        localAnimatorSet.start();
    }

    private boolean isAddFileEnabled() {
        return Branding.getInstance().hasAddFile();
    }

    private boolean isVoiceMessageEnabled() {
        // Voice messages are on unless a ChatConfig turns them off.
        return chatConfig == null || chatConfig.isVoiceMessageEnabled();
    }

    /**
     * The button starts disabled until refreshSendChatUI enables it. When the presenter claims add
     * clicks, the click goes to the controller's add-files listener and the button acts as a plain
     * image button; otherwise the click toggles the add panel, which is also synced now.
     */
    private void setupAddButton(View rootView, boolean isChecked) {
        this.addButton = (CheckableImageButton) rootView.findViewById(R.id.iv_addbutton);
        this.addButton.setEnabled(false);
        this.addButton.setChecked(isChecked);
        addButton.setVisibility(isAddFileEnabled() ? View.VISIBLE : View.GONE);

        View.OnClickListener listener = null;
        if (mPresenter.handleAddButtonClick()) {
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    if ((chatController != null) && (chatController.getAddFilesActionListener() != null)) {
                        chatController.getAddFilesActionListener().onAction(v, null);
                    }
                }
            };
            addButton.setButtonAsImageBtn();
        } else {
            listener = new View.OnClickListener() {
                public void onClick(View view) {
                    toggleAddPanel();
                }
            };
            toggleAddPanel();
        }
        this.addButton.setOnClickListener(listener);
    }

    /**
     * Switches the input bar between text entry (false) and voice (true). Default layout: false
     * shows the text row with the normal voice look and drops a pending pre-record timeout; true
     * hides the text row and the keyboard, applies the pre-record look and arms the 3000 ms
     * timeout when doubleTapped is set. Classic layout: swaps the text row with the hold-to-talk
     * button and the button icon. Switching to voice also closes an open emoji panel; nothing
     * happens while voiceButton is null.
     */
    private void onVoiceButtonToggled(boolean switchToSendText) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + switchToSendText);
        if (this.voiceButton != null) {
            this.textMode = switchToSendText;
            if (!switchToSendText) {
                if (isDefaultInputLayout()) {
                    this.sendTextLayout.setVisibility(View.VISIBLE);
                    uiHandler.removeMessages(3);
                    applyVoiceButtonState(RECORD_STATE_NORMAL);
                } else {
                    this.inputTextLayout.setVisibility(View.VISIBLE);
                    this.holdTalkButton.setVisibility(View.INVISIBLE);
                    this.voiceButton.setImageResource(R.drawable.chat_action_record);
                }
            }else {
                UIDevice.hideSoftKeyboard(getActivity(),this.inputEditText);
                if (isDefaultInputLayout()) {
                    this.sendTextLayout.setVisibility(View.GONE);
                    applyVoiceButtonState(RECORD_STATE_PRE_RECORD);
                    if (this.doubleTapped) {
                        this.uiHandler.sendEmptyMessageDelayed(3, 3000L);
                    }
                } else {
                    this.inputTextLayout.setVisibility(View.INVISIBLE);
                    this.holdTalkButton.setVisibility(View.VISIBLE);
                    this.voiceButton.setImageResource(R.drawable.keyboard_emoji);
                }
                if ((emojiconLayout != null) && (emojiButton != null) && (emojiButton.isChecked())) {
                    emojiButton.performClick();
                }
            }
        }
    }

    /**
     * Matches the add panel to the add button's checked state after hiding the keyboard: checked
     * shows it and closes the emoji panel, unchecked hides it and scrolls the import list back to
     * its first item.
     */
    private void toggleAddPanel() {
        if ((this.buttonsLayout != null) && (this.addButton != null)) {
            UIDevice.hideSoftKeyboard(inputEditText.getContext(), inputEditText);
            if (this.addButton.isChecked()) {
                this.inputEditText.requestFocus();
                this.buttonsLayout.setVisibility(View.VISIBLE);
                if ((emojiconLayout != null) && (emojiButton != null) && (emojiButton.isChecked())) {
                    emojiButton.setChecked(false);
                    emojiconLayout.setVisibility(View.GONE);
                }
            } else {
                this.buttonsLayout.setVisibility(View.GONE);
                if (fileImportFragment != null) {
                    this.fileImportFragment.scrollToFirstItem();
                }
            }
        }
    }

    /**
     * Matches the emoji panel to the emoji button's checked state: opening hides the keyboard and
     * closes the add panel, closing shows the keyboard again.
     */
    private void toggleEmojiPanel() {
        if ((emojiconLayout != null) && (emojiButton != null)) {
            if (emojiButton.isChecked()) {
                UIDevice.hideSoftKeyboard(inputEditText.getContext(), inputEditText);
                inputEditText.requestFocus();
                this.emojiconLayout.setVisibility(View.VISIBLE);
                if ((this.buttonsLayout != null) && (this.addButton != null)&&(this.addButton.isChecked())) {
                    addButton.setChecked(false);
                    this.buttonsLayout.setVisibility(View.GONE);
                }
            } else {
                UIDevice.showSoftKeyboard(inputEditText.getContext(), inputEditText);
                this.emojiconLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the input controls only when the user can write, enables the add button in its closed
     * state, hides an open add panel when writing is not allowed, and ends any edit in that case.
     */
    @Override
    public void refreshSendChatUI(boolean canEdit) {
        if (this.chatControlLayout == null) {
            return;
        }
        this.chatControlLayout.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        
        if (addButton != null) {
            addButton.setEnabled(true);
            addButton.setChecked(false);
        }

        if ((buttonsLayout != null) && (buttonsLayout.getVisibility() == View.VISIBLE)) {
            buttonsLayout.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        }
        if (!canEdit) {
            cancelEdit();
        }
    }

    /**
     * Rebuilds the mention list: nulls are removed from the passed list itself, a team is added
     * followed by its members except the user, and other members are added unless they are the
     * user. Notifications are held off until one notifyDataSetChanged at the end; a null or empty
     * list leaves the current entries in place.
     */
    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        if (this.mentionAdapter != null) {
            if (members != null && !members.isEmpty()) {
                this.mentionAdapter.setNotifyOnChange(false);
                this.mentionAdapter.clear();

                Iterator<BinderMember> it = members.iterator();
                while (it.hasNext()) {
                    BinderMember user = it.next();
                    if (user == null) {
                        it.remove();
                        continue;
                    }
                    if (user.isTeam()) {
                        this.mentionAdapter.add(user);
                        UserTeam team = user.getTeam();
                        if (team != null) {
                            List<TeamMember> teamMembers = team.getMembers();
                            if (teamMembers != null) {
                                Iterator<TeamMember> memberIterator = teamMembers.iterator();
                                while (memberIterator.hasNext()) {
                                    TeamMember member = memberIterator.next();
                                    if (member != null && !member.isMyself()) {
                                        this.mentionAdapter.add(member);
                                    }
                                }
                            }
                        }
                    } else if (!user.isMyself()) {
                        this.mentionAdapter.add(user);
                    }
                }
                this.mentionAdapter.notifyDataSetChanged();
            }
        } else {
            Log.e(TAG, "reloadBinderMembers(), mMentionedPeopleAdapter is null");
        }
    }

    /**
     * Appends bots to the mention list without clearing it, so they follow the members added by
     * reloadBinderMembers; nulls are removed from the passed list.
     */
    @Override
    public void reloadBots(List<Bot> bots) {
        if (this.mentionAdapter != null) {
            if (bots != null && !bots.isEmpty()) {
                this.mentionAdapter.setNotifyOnChange(false);
                Iterator<Bot> it = bots.iterator();
                while (it.hasNext()) {
                    Bot bot = it.next();
                    if (bot == null) {
                        it.remove();
                        continue;
                    }
                    this.mentionAdapter.add(bot);
                }
                this.mentionAdapter.notifyDataSetChanged();
            }
        } else {
            Log.e(TAG, "reloadBots(), mMentionedPeopleAdapter is null");
        }
    }

    /**
     * Sends the input text after the controller's optional message filter. An update goes to
     * updateCommentOffline for editingFeed; otherwise to-do mode creates a to-do, and message or
     * silent mode creates a web page file when the text is a valid URL that is not a meet link,
     * else a comment. Empty input sends nothing and keeps the text.
     */
    private void sendMessageOrUpdate(boolean isUpdate) {
        if (this.inputEditText == null)
            return;
        String chatContent = this.inputEditText.getText().toString();
        if (TextUtils.isEmpty(chatContent)) {
            return;
        }

        if ((this.chatController != null) && (this.chatController.getChatMessageFilter() != null)) {
            chatContent = this.chatController.getChatMessageFilter().filter(chatContent);
        }
        if (mPresenter != null) {
            if (isUpdate) {
                mPresenter.updateCommentOffline(editingFeed, chatContent);
            } else {
                switch (this.inputMode) {
                    case 0:
                        mPresenter.createBinderTodoWithMessage(chatContent);
                        break;
                    case 2:
                    case 1:
                        if (URLUtil.isValidUrl(chatContent) && !BinderUtil.isMeetLink(chatContent)) {
                            mPresenter.createUrlFile(chatContent, null, ApplicationDelegate.getString(R.string.Web_Page));
                        } else {
                            mPresenter.createCommentOffline(chatContent, null, 0L, null);
                        }
                        break;
                }
                // After a new message the silent flag is turned off, so silent applies to one send
                // only.
                setSendNotificationOff(false);
            }
        }
        if (this.inputEditText != null)
            this.inputEditText.setText("");
        inputMode = 2;
        updateInputHint();
        this.lastTypingTime = 0L;
    }
    /**
     * Adds new feeds to the list. When the voice feed being recorded arrives, compared by
     * identity, recordingFeed is cleared and, if the user is still holding or in hands-free mode,
     * a new recording session is posted. The authors of the new feeds then go to typingHandler
     * with arg1 1, which drops them from the typing indicator.
     */
    @Override
    public void notifyItemsAdded(List<BinderFeed> feeds) {
        if (this.chatAdapter == null)
            return;
        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        for (BinderFeed feed : feeds) {
            if ((feed != null) && (feed == this.recordingFeed)) {
                this.recordingFeed = null;
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        public void run() {
                            if ((holdRecording) || (holdToTalk)) {
                                startRecordingSession();
                            }
                        }
                    });
                }
            }
        }
        this.chatAdapter.addAll(feeds);
        this.chatAdapter.notifyDataSetChanged();
        List<BinderMember> ul = new ArrayList<BinderMember>();
        for (BinderFeed feed : feeds) {
            BinderMember m = feed.getActor();
            ul.add(m);
        }
        if (!ul.isEmpty()) {
            Message msg = this.typingHandler.obtainMessage(1, 1, 0, ul);
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            this.typingHandler.sendMessage(msg);
        }
    }
    /**
     * Closes the cancel-upload dialog when one of the updated server feeds has the object and item
     * ids stored in its arguments, then redraws the list.
     */
    @Override
    public void notifyItemsUpdated(List<BinderFeed> feeds) {
        if (this.chatAdapter == null) {
            return;
        }
        for (BinderFeed feed : feeds) {
            if ((this.alertDialog != null) && (this.alertDialog.isAdded())) {
                Bundle bundle = this.alertDialog.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                if (feed.isServerFeed() && feed.getObjectId().equals(objectId) && feed.getId().equals(itemId)) {
                    this.alertDialog.dismiss();
                    this.alertDialog = null;
                }
            }
        }
        this.chatAdapter.notifyDataSetChanged();
    }
    @Override
    public void notifyItemsDeleted(List<BinderFeed> feeds) {
        if (this.chatAdapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            for (BinderFeed feed : feeds) {
                this.chatAdapter.remove(feed);
            }
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the recorder keeping the file, unlocks rotation unless audio is playing, resets the
     * timer and uploads the take. recordingFeed stays set here; it is cleared when the feed shows
     * up in notifyItemsAdded.
     */
    private void stopRecording() {
        Log.d(TAG, "stopRecording");
        AudioRecorder.getInstance().stop(false);
        if (this.mediaPlayer == null || !this.mediaPlayer.isPlaying()) {
            AndroidUtils.lockScreenRotation(false, this.getActivity());
        }
        this.recording = false;
        this.recordDuration = 0;
        uploadRecording2();
        setRecordingViews(false);
        if (recordBlinkAnimation != null) {
            recordBlinkAnimation.cancel();
        }
    }

    /**
     * Stops the recorder with true, where stopRecording passes false, and uploads nothing.
     * Rotation is unlocked unless audio is playing, every voice flag is cleared and the bar
     * returns to text input.
     */
    private void discardRecording() {
        Log.d(TAG, "discardRecording");
        AudioRecorder.getInstance().stop(true);
        if (this.mediaPlayer == null || !this.mediaPlayer.isPlaying()) {
            AndroidUtils.lockScreenRotation(false, this.getActivity());
        }
        this.recording = false;
        this.recordDuration = 0;
        this.recordingFeed = null;
        holdRecording = false;
        holdToTalk = false;
        doubleTapped = false;
        onVoiceButtonToggled(false);
        setRecordingViews(false);
        if (recordBlinkAnimation != null)
            recordBlinkAnimation.cancel();
    }

    /**
     * Starts the recorder for the voice feed given; a null feed is logged and ignored. Playback is
     * stopped first, rotation is locked, and the timer loop starts with message 0; the indicator
     * blinks only in the default layout.
     */
    @Override
    public void startRecording(BinderFeed voicefeed) {
        Log.d(TAG, "startRecording");
        if(voicefeed == null) {
            Log.e(TAG, "startRecording recordingFeed = null");
            return;
        }
        recordingFeed = voicefeed;
        if (recordingFeed != null) {
            recording = true;
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
                stopAudioPlayback();
            AndroidUtils.lockScreenRotation(true, getActivity());
            AudioRecorder.getInstance().start();
            this.uiHandler.sendEmptyMessage(0);
            if (isDefaultInputLayout()) {
                startRecordBlink();
            }
        }
    }

    /**
     * Sets the feed's audio state in the adapter and redraws the list.
     */
    private void updateFeedAudioState(BinderFeed feed, AudioFeedState state) {
        if (chatAdapter != null) {
            this.chatAdapter.updateFeedAudioState(feed, state);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only while audio plays: restores the speaker, stops and resets the player so it can be
     * reused, returns the row to normal and unlocks rotation.
     */
    private void stopAudioPlayback() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            AndroidUtils.resetSpeaker(getContext());
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            updateFeedAudioState(playingFeed, AudioFeedState.NORMAL);
            playingFeed = null;
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
    }

    /**
     * Reads the take's duration with MediaMetadataRetriever and sends it as a voice message only
     * when longer than 0.8 s; shorter takes are discarded. Example: 650 ms gives 0.65 s and is
     * discarded, 1200 ms gives 1.2 s and is sent. A missing path, no recordingFeed, no activity or
     * any error reading the file sends nothing.
     */
    private void uploadRecording2() {
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (recordingFeed == null || getActivity() == null)
            return;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream fis = null;
        long audioDuration = 0;
        try {
            fis = new FileInputStream(filePath);
            mmr.setDataSource(fis.getFD());
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing duration metadata counts as 0 ms, so such a take is discarded.
            audioDuration = StringUtils.isEmpty(durationStr) ? 0 : Long.parseLong(durationStr);
        } catch (Throwable t) {
            Log.e(TAG, "uploadRecording()", t);
            return;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stream is closed and the retriever released on every path, including the early
            // return after an error.
            mmr.release();
        }
        double duration = (double) audioDuration / 1000;
        if (duration > 0.8D) {
            if (mPresenter != null)
                mPresenter.sendVoiceMessage(recordingFeed, filePath, audioDuration, getActivity().getString(R.string.Audio));
            updateFeedAudioState(recordingFeed, AudioFeedState.NORMAL);
        } else {
            discardRecording();
        }
    }

    /**
     * Lets the host close the add panel, else the emoji panel, through performClick; true means
     * one was closed and the back press should stop here.
     */
    public boolean onBackPressed() {
        if ((this.buttonsLayout != null) && (this.buttonsLayout.getVisibility() == View.VISIBLE) && (this.addButton != null) && (this.addButton.isChecked())) {
            this.addButton.performClick();
            return true;
        }else if ((this.emojiconLayout != null) && (this.emojiconLayout.getVisibility() == View.VISIBLE) && (this.emojiButton != null)&&(this.emojiButton.isChecked())) {
            this.emojiButton.performClick();
            return true;
        }
        return false;
    }

    private boolean isAudioPlaying() {
        return (this.mediaPlayer != null) && (this.mediaPlayer.isPlaying());
    }

    /**
     * Saves non-empty input under C_<binderId>, but not during an edit, so edited text is not left
     * behind as a draft.
     */
    private void saveDraft() {
        String binderID = getBinderId();
        if (!TextUtils.isEmpty(binderID)) {
            if ((this.inputEditText != null) && (!TextUtils.isEmpty(this.inputEditText.getText())) && (this.editingFeed == null)) {
                GlobalSettings.write(String.format(DRAFT_FOR_CHAT_INPUT, binderID), this.inputEditText.getText().toString());
            }
        }
    }

    /**
     * Unwraps the UserBinderVO argument on every call; null when there are no arguments or no VO.
     */
    private String getBinderId() {
        if (super.getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            UserBinder userBinder = vo.toUserBinder();
            return userBinder.getBinderId();
        }
        return null;
    }

    private boolean isDefaultInputLayout() {
        return ChatConfig.InputLayout.STYLE_DEFAULT == getInputLayout();
    }

    private UserBinder getUserBinder() {
        if (super.getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if(vo != null) {
            return vo.toUserBinder();
        }
        return null;
    }

    /**
     * Reads and then deletes the draft, so a draft is applied once at most.
     */
    private void restoreDraft() {
        String binderID = getBinderId();
        if (!TextUtils.isEmpty(binderID)) {
            String key = String.format(DRAFT_FOR_CHAT_INPUT, binderID);
            String inputDraft = GlobalSettings.read(key, null);
            if ((this.inputEditText != null) && (!TextUtils.isEmpty(inputDraft))) {
                this.inputEditText.setText(inputDraft);
            }
            GlobalSettings.delete(key);
        }
    }

    private void filterChatFeeds() {
        if (chatAdapter != null) {
            this.chatAdapter.filter(ChatListViewAdapter.FilterType.CHAT);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    private void clearFeedFilter() {
        if (chatAdapter != null) {
            this.chatAdapter.filter(ChatListViewAdapter.FilterType.NONE);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only group 1, the group contextMenuListener uses, is handled here; other items go straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId == 1) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs the long-press action for the item id chosen in contextMenuListener, after checking the
     * row position against the adapter count.
     */
    private void handleContextMenuItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if ((adapterContextMenuInfo.position >= 0) && (adapterContextMenuInfo.position < this.chatAdapter.getCount())) {
            DecoratedFeed df = (DecoratedFeed) this.chatListView.getItemAtPosition(adapterContextMenuInfo.position);
            if (df == null)
                return;
            final BinderFeed feed = df.getOriginalFeed();
            int id = item.getItemId();
            switch (id) {
                case 100:
                    // Copy on a type 7 row copies the web page URL; other rows copy the comment's
                    // plain text.
                    if (df.getFeedType() == 7){
                        String url = BinderFeedUtil.getWebPageURLWithFeedObject(feed);
                        ClipboardUtil.copyToClipboard(getActivity(), url);
                    }else {
                        BinderComment comment = feed.getBinderComment();
                        if (comment != null) {
                            String msg = comment.getText();
                            ClipboardUtil.copyToClipboard(getActivity(), msg);
                        }
                    }
                    break;
                // Recall or delete of a message; the false argument is passed through to the
                // presenter as is.
                case 101:
                    if (feed != null) {
                        if(mPresenter != null) {
                            mPresenter.deleteFeed(feed,false);
                        }
                    }
                    break;
                case 102:
                    mentionSender(feed);
                    break;
                // Copy to forwards the rich text if present, else the plain text, to a binder
                // picker under action id 114, without offering the current binder.
                case 103:
                    String msg;
                    BinderComment comment2 = feed.getBinderComment();
                    if (comment2 == null)
                        return;
                    if (!TextUtils.isEmpty(comment2.getRichText()))
                        msg = comment2.getRichText();
                    else {
                        msg = comment2.getText();
                    }
                    Bundle args = new Bundle();
                    args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
                    args.putBoolean("show_current_binder", false);
                    args.putString("data", msg);
                    args.putInt("action_id", 114);
                    UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
                    break;
                case 104:
                    // The new to-do takes the comment's plain text as its title; empty text
                    // creates nothing.
                    BinderComment comment = feed.getBinderComment();
                    if (comment == null)
                        return;
                    String todoTitle = comment.getText();
                    if (!TextUtils.isEmpty(todoTitle) && mPresenter != null) {
                        mPresenter.createTodo(todoTitle, null);
                    }
                    break;
                case 105:
                    if (feed != null && mPresenter != null)
                        mPresenter.deleteFeed(feed, false);

                    // Deleting the feed that is playing also stops playback.
                    if (feed == this.playingFeed) {
                        stopAudioPlayback();
                    }
                    break;
                // Ids 106 to 108 copy, forward or delete the to-do carried by a type 11 row; rows
                // without a to-do do nothing.
                case 106:
                    if(feed == null) {
                        return;
                    }
                    BinderTodo todo = feed.getTodo();
                    if(todo == null) {
                        return;
                    }
                    String todoTitle1 = todo.getName();
                    ClipboardUtil.copyToClipboard(getActivity(), todoTitle1);
                    break;
                case 107:
                    if(feed == null) {
                        return;
                    }
                    BinderTodo todo2 = feed.getTodo();
                    if(todo2 == null) {
                        return;
                    }
                    onForwardTodo(todo2);
                    break;
                case 108:
                    if(feed == null) {
                        return;
                    }
                    BinderTodo todo3 = feed.getTodo();
                    if(todo3 == null) {
                        return;
                    }
                    if(mPresenter != null) {
                        mPresenter.deleteFeed(feed, false);
                    }
                    break;
                case 110:
                    if(feed == null) {
                        return;
                    }
                    toggleFavorite(feed);
                    break;
                // Starts an edit: an earlier edit is cancelled first, the feed is hidden from the
                // list until save or cancel, to-do mode is left, and the box gets the rich text or
                // else the plain text. editingOriginalText is what Save compares against.
                case 111:
                    cancelEdit();
                    this.editingFeed = feed;
                    if (this.chatAdapter != null)
                        this.chatAdapter.removeEditFeedFromUI(df);
                    if (this.inputMode == 0)
                        showSendMessageViews();
                    setEditMode(true);
                    if ((feed != null) && (inputEditText != null)) {
                        BinderComment comment1 = feed.getBinderComment();
                        if (comment1 != null) {
                            if (!TextUtils.isEmpty(comment1.getRichText())) {
                                inputEditText.setText(comment1.getRichText());
                            } else {
                                String originalText = comment1.getText();
                                if(originalText != null){
                                    inputEditText.setText(originalText);
                                }
                            }
                            this.editingOriginalText = inputEditText.getText().toString();
                        }
                    }
                    // the edited content is also copied to the clipboard
                    if (df.getFeedType() == 7) {
                        String url = BinderFeedUtil.getWebPageURLWithFeedObject(feed);
                        ClipboardUtil.copyToClipboard(getActivity(), url);
                    } else {
                        BinderComment editedComment = feed.getBinderComment();
                        if (editedComment != null) {
                            String text = editedComment.getText();
                            ClipboardUtil.copyToClipboard(getActivity(), text);
                        }
                    }
                    break;
            }
        } else {
            Log.i(TAG, "java.lang.IndexOutOfBoundsException  return");
        }
    }

    /**
     * Puts @ and the sender's trimmed name plus a space in the box, ending any edit first, places
     * the cursor at the end, and shows the keyboard 200 ms later.
     */
    private void mentionSender(BinderFeed feed) {
        if (this.inputEditText == null || feed == null)
            return;
        String sender = BinderFeedUtil.getActorName(feed);
        if (TextUtils.isEmpty(sender)) {
            return;
        }
        cancelEdit();
        this.inputEditText.setText(String.format("@%s ", sender.trim()));
        Editable edit = this.inputEditText.getText();
        if (!TextUtils.isEmpty(edit)) {
            Selection.setSelection(edit, edit.length());
        }
        this.inputEditText.postDelayed(new Runnable() {
            public void run() {
                inputEditText.requestFocus();
                UIDevice.showSoftKeyboard(inputEditText.getContext(), inputEditText);
            }
        }, 200L);
    }

    /**
     * Flips the favorite state through the presenter.
     */
    private void toggleFavorite(BinderFeed feed) {
        if(mPresenter != null) {
            mPresenter.setFavorite(feed, !feed.isFavorite());
        }
    }

    /**
     * Called by the adapter with the progress views of an audio row; the row's tag tells whether
     * to run the recording timer or the playback progress loop on uiHandler.
     */
    @Override
    public void onProgressbarUpdate(ProgressBar bar, TextView timeText, boolean needConvert) {
        if (timeText != null) {
            this.audioProgressBar = bar;
            this.audioTimeText = timeText;
            DecoratedFeed dfeed = (DecoratedFeed) this.audioProgressBar.getTag();
            if (dfeed.getAudioState() == AudioFeedState.RECORDING) {
                this.uiHandler.sendEmptyMessage(0);
            } else {
                this.uiHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Dispatches taps from list rows by type, mostly passing the original feed on. The keyboard is
     * hidden at the end unless a case returned early.
     */
    @Override
    public void onItemClick(ChatListViewAdapter.ChatListViewAdapterNotificationType type, DecoratedFeed df, View view, Object param) {
        switch (type) {
            case AUDIO:
                playAudioFeed(df.getOriginalFeed());
                break;
            case AVATAR:
                openUserProfile(df);
                break;
            case AVATAR_LONG:
                handleAvatarLongPress(df, view);
                break;
            case VIDEO:
                playMedia(df.getOriginalFeed());
                break;
            case EXTRA:
                showFeedPopupMenu(df, view);
                break;
            case PAGE:
                openPageForFeed(df.getOriginalFeed(), PageOpenType.NORMAL_PAGE);
                break;
            case ANNOTATE:
                openPageForFeed(df.getOriginalFeed(), PageOpenType.ANNOTATE_PAGE);
                break;
            case EDIT:
                openPageForFeed(df.getOriginalFeed(), PageOpenType.EDIT_PAGE);
                break;
            case COMMENT:
                openPageForFeed(df.getOriginalFeed(), PageOpenType.COMMENT_PAGE);
                break;
            case SHARE:
                requestShareUrl(df);
                break;
            case EMAIL_RESOURCE:
                openEmailResource(df.getOriginalFeed(), (Integer) param);
                break;
            case EMAIL_RESOURCE_SHARE:
                shareEmailResource(df.getOriginalFeed(), (Integer) param);
                break;
            case TODO:
                openTodo(param);
                break;
            case TODO_ACTIVITIES:
                openTodoActivities(param);
                break;
            case ALL_PINNED_ITEMS:
                onAllPinnedItemsClicked();
                break;
            case NOTE:
                openRecordingPage(df.getOriginalFeed());
                break;
            case CONTAINER_LONG:
            case TODO_LONG:
                // Long presses on a row container or a to-do open that view's context menu through
                // the activity, which leads to contextMenuListener.
                getActivity().openContextMenu(view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (this.conversationDelegate != null) {
                    Bundle args = super.getArguments();
                    UserBinderVO vo = (UserBinderVO) Parcels.unwrap(args.getParcelable("UserBinderVO"));
                    this.conversationDelegate.addTeamMembers(vo.toUserBinder().getInnerBinder());
                }
                break;
            case BEGINNING_ADD_SERVICE:
                // Opens a fixed service address in the browser.
                URL serviceUrl = null;
                try {
                    serviceUrl = new URL("http://www.vendor.example");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UIDevice.openURL(ApplicationDelegate.getContext(), serviceUrl);
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if(mPresenter != null) {
                    mPresenter.requestBinderEmailAddress();
                }
                break;
            case BEGINNING_EDIT:
                String description = (String) param;
                this.editDescription(description);
                break;
            // Meet info opens only for a meet that still exists; the meet is copied into a new
            // UserBinderVO for the screen's arguments.
            case SHOW_MEET_INFO: {
                UserBinder meet = df.getOriginalFeed().getMeet();
                if (meet != null && !df.getOriginalFeed().isMeetDeleted()) {
                    UserBinderVO value = new UserBinderVO();
                    value.copyFrom(meet);

                    Bundle args = new Bundle();
                    args.putParcelable("UserBinderVO", Parcels.wrap(value));
                    UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), MeetInfoFragment.class.getName(), args, "meet_info_fragment");
                }
                break;
            }
            // Plays the meet recording's URL in a video player; each missing piece is logged and
            // nothing plays.
            case PLAY_MEET_RECORDING: {
                UserBinder meet_ = df.getOriginalFeed().getMeet();
                if (null != meet_) {
                    BinderResource recording = meet_.getMeetRecordResource();
                    if (null != recording) {
                        String uri = recording.getUrl();
                        if (null != uri) {
                            UIDevice.playVideo(ApplicationDelegate.getContext(), uri);
                        }else {
                            Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                        }
                    } else {
                        Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
                    }
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, meetBoard is null");
                }
                break;
            }
            case JOIN_MEET: {
                if (df == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }
                BinderFeed feed = df.getOriginalFeed();
                if (feed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }
                UserBinder meetBoard = feed.getMeet();

                // A controller join listener takes over joining completely.
                if ((this.chatController != null) && (this.chatController.getJoinMeetActionListener() != null)) {
                    this.chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(meetBoard));
                    return;
                }
                if (meetBoard != null) {
                    // A meet already running in this app is brought to full screen; otherwise the
                    // join screen opens with its session key and the id field locked.
                    if (LiveMeetManager.isMeetRunning(meetBoard.getSessionKey())) {
                        MeetFloatingViewMgr.getInstance().switchToFullScreen();
                    } else {
                        Bundle args = new Bundle();
                        args.putInt(MeetJoinFragment.ARG_MEET_TYPE, 2);
                        args.putBoolean(MeetJoinFragment.ARG_MEET_ID_EDIT_ENALBE, false);
                        args.putString(MeetJoinFragment.ARG_JOIN_MEET_ID, meetBoard.getSessionKey());
                        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
                    }
                }
                break;
            }
            case UNFAVORITE:
                if (df == null)
                    break;
                BinderFeed feed = df.getOriginalFeed();
                if (feed != null && feed.isFavorite() && mPresenter != null) {
                    mPresenter.setFavorite(feed, false);
                }
                break;
            case CANCEL_UPLOADING:
                if (df == null){
                    break;
                }
                confirmCancelUpload(df.getOriginalFeed());
                break;
            // Button rows carry callback, payload, text and client id in view tags 1 to 4. An
            // account link callback asks the presenter for a web app token, a postback sends the
            // payload back to the bot, and a plain callback does nothing.
            case MXBUTTON: {
                if (df == null)
                    break;
                Log.e(TAG, "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
                String callback = (String) view.getTag(R.id.tag_key_1);
                String payload = (String) view.getTag(R.id.tag_key_2);
                String text = (String) view.getTag(R.id.tag_key_3);
                String clientId = (String) view.getTag(R.id.tag_key_4);

                if ("bot_account_link".equals(callback)) {
                    if (mPresenter != null)
                        mPresenter.createWebAppToken(df.getOriginalFeed());
                } else if ("bot_postback".equals(callback)) {
                    if (mPresenter != null)
                        mPresenter.botPostBack(df.getOriginalFeed(), text, payload, clientId);
                }else if ("callback".equals(callback)) {
                    // nothing to do
                }
                break;
            }
            // A deleted signature file opens nothing and returns before the keyboard is hidden.
            case SIGN: {
                SignatureFile sf = df.getOriginalFeed().getOriginalSignatureFile();
                if(sf.isDeleted() == true) {
                    return;
                }
                BinderObject binderObject = df.getOriginalFeed().getBinderObject();
                Navigator.navigateToViewSignAtFile(getContext(), binderObject,sf, false);
                break;
            }
            default:
                break;
        }
        UIDevice.hideSoftKeyboard(getActivity(),this.inputEditText);
    }

    /**
     * Only the feed's ids go into the dialog arguments; onClickPositive rebuilds a BinderFeed from
     * them. The dialog is kept in alertDialog so an update of the feed can close it.
     */
    private void confirmCancelUpload(BinderFeed feed) {
        if (feed == null){
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());

        String msg = ApplicationDelegate.getString(R.string.Msg_confirm_cancel_upload);

        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        this.alertDialog = builder.create();

        super.showDialog(this.alertDialog, "cancel_uploading_dlg");
    }
    /**
     * A tap on the feed that is playing stops it. A tap on another feed stops any current
     * playback, makes it playingFeed and starts a fresh AudioFeedDownloader after detaching the
     * previous one; playback begins in downloadFileFromPath when the download completes. Rotation
     * is unlocked on stop only when not recording, since a recording holds its own lock.
     */
    private void playAudioFeed(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }

        if (isPlayingFeed(feed)) {
            this.mediaPlayer.reset();
            AndroidUtils.resetSpeaker(getContext());
            if (!recording) {
                AndroidUtils.lockScreenRotation(false, getActivity());
            }
            updateFeedAudioState(feed, AudioFeedState.NORMAL);
            this.playingFeed = null;
        } else {

            if (isAudioPlaying()) {
                this.mediaPlayer.reset();
                AndroidUtils.resetSpeaker(getContext());
                if (!recording) {
                    AndroidUtils.lockScreenRotation(false, getActivity());
                }
                updateFeedAudioState(this.playingFeed, AudioFeedState.NORMAL);
            }
            this.playingFeed = feed;

            // Download and play this audio
            if (this.audioDownloadListener != null) {
                this.audioDownloadListener.reset();
                this.audioDownloadListener = null;
            }

            // Download the audio media first
            this.audioDownloadListener = AudioFeedDownloader.create(this);
            this.audioDownloadListener.startDownload(this.playingFeed);
        }
    }

    /**
     * Playing means the same feed object and a player that reports isPlaying; a feed still
     * downloading does not count.
     */
    private boolean isPlayingFeed(BinderFeed feed) {
        return (feed == this.playingFeed) && (this.mediaPlayer != null) && (this.mediaPlayer.isPlaying());
    }

    /**
     * Downloader for the feed tapped last; replaced on each new tap and reset in onDestroy.
     */
    private AudioFeedDownloader audioDownloadListener;

    /**
     * Plays the local file at path: resets the player, prepares it synchronously, locks rotation
     * unless recording, starts it and marks the row playing. Any error opening or preparing the
     * file clears playingFeed and returns the row to normal. An empty path only shows a failure
     * toast.
     */
    private void downloadFileFromPath(final BinderFeed feed, String path) {
        if (TextUtils.isEmpty(path)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(fis.getFD());
            this.mediaPlayer.prepare();
            if (!recording)
                AndroidUtils.lockScreenRotation(true, getActivity());
            this.mediaPlayer.start();
            updateFeedAudioState(feed, AudioFeedState.PLAYING);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "playAudio()", e);
            this.playingFeed = null;
            updateFeedAudioState(feed,  AudioFeedState.NORMAL);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "playAudio()", e);
            this.playingFeed = null;
            updateFeedAudioState(feed,  AudioFeedState.NORMAL);
        } catch (SecurityException e) {
            Log.e(TAG, "playAudio()", e);
            this.playingFeed = null;
            updateFeedAudioState(feed,  AudioFeedState.NORMAL);
        } catch (IllegalStateException e) {
            Log.e(TAG, "playAudio()", e);
            this.playingFeed = null;
            updateFeedAudioState(feed,  AudioFeedState.NORMAL);
        } catch (IOException e) {
            Log.e(TAG, "playAudio()", e);
            this.playingFeed = null;
            updateFeedAudioState(feed,  AudioFeedState.NORMAL);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs after success and after errors alike.
        AndroidUtils.turnoffSpeaker(getContext());

        // When a clip ends, the speaker is restored, the player reset, the progress loop stopped,
        // and the next feed by the same actor started.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.i(TAG, "MediaPlayer - onCompletion() called with: mp = {}", mediaPlayer);
                AndroidUtils.resetSpeaker(getContext());
                mediaPlayer.reset();
                updateFeedAudioState(feed, AudioFeedState.NORMAL);
                ChatFragment.this.playingFeed = null;
                ChatFragment.this.uiHandler.removeMessages(1);
                playNextAudio(feed);
            }
        });
    }

    /**
     * Continues with the adapter's next feed only when it has the same actor id, so a run of feeds
     * from one actor plays in turn; otherwise playback ends and rotation unlocks unless recording.
     */
    private void playNextAudio(BinderFeed feed) {
        BinderFeed nextFeed = this.chatAdapter.getNextFeed(feed);
        if (nextFeed != null && feed != null && TextUtils.equals(nextFeed.getActorId(), feed.getActorId())) {
            playAudioFeed(nextFeed);
        } else {
            if (!recording)
                AndroidUtils.lockScreenRotation(false, getActivity());
        }
    }

    /**
     * Ignored while recording. A controller listener gets the long-pressed avatar's member when
     * set; otherwise another member is mentioned in the box and the text row is shown again, in
     * the classic layout with the hold-to-talk button hidden.
     */
    private void handleAvatarLongPress(DecoratedFeed df, View view) {
        if (df == null || recording)
            return;
        if ((this.chatController != null) && (this.chatController.getMemberAvatarLongClickedActionListener() != null)) {
            BinderMember user = df.getOriginalFeed().getActor();
            this.chatController.getMemberAvatarLongClickedActionListener().onAction(view, new UserImpl(user));
            return;
        }
        if (!df.isMyself()) {
            mentionSender(df.getOriginalFeed());
        }
        this.sendTextLayout.setVisibility(View.VISIBLE);
        if (!isDefaultInputLayout() && isVoiceMessageEnabled()) {
            this.inputTextLayout.setVisibility(View.VISIBLE);
            this.holdTalkButton.setVisibility(View.INVISIBLE);
            this.voiceButton.setImageResource(R.drawable.chat_action_record);
        }
    }

    /**
     * Plays the first playable page of a type 200 feed: a local vector path is wrapped as a file
     * URI, otherwise the remote vector URL is used. Video and note pages open in a video player,
     * audio pages in an audio player; audio playing in the chat is stopped first.
     */
    private void playMedia(BinderFeed feed) {
        if (feed == null || !hasPlayableMedia(feed)) {
            return;
        }

        int type = feed.getType();
        if (type == 200) {
            BinderPage bp = findPlayablePage(feed);
            if (bp != null) {
                String vectorPath = bp.getVectorPath();
                if (TextUtils.isEmpty(vectorPath)) {
                    vectorPath = bp.getVectorUrl();
                } else {
                    vectorPath = Scheme.FILE.wrap(vectorPath);
                }

                if (!TextUtils.isEmpty(vectorPath)) {
                    stopAudioPlayback();

                    int pageType = bp.getType();
                    if (pageType == Constants.BinderPageType.PAGE_TYPE_VIDEO || pageType == Constants.BinderPageType.PAGE_TYPE_NOTE) {
                        UIDevice.playVideo(ApplicationDelegate.getContext(), vectorPath, bp.getVectorName());
                    } else if (pageType == Constants.BinderPageType.PAGE_TYPE_AUDIO) {
                        UIDevice.playAudio(ApplicationDelegate.getContext(), vectorPath);
                    }
                }
            }
        }
    }

    /**
     * Type 200 needs any playable page; type 260 needs a page comment with media and a positive
     * media duration.
     */
    private boolean hasPlayableMedia(BinderFeed feed) {
        if (feed == null) {
            return false;
        }

        int type = feed.getType();
        if (type == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && page.isPlayable()) {
                        return true;
                    }
                }
            }
        } else if (type == 260) {
            BinderComment c = feed.getPageComment();
            if (c.hasMedia() && c.getMediaDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null playable page of a type 200 feed, or null.
     */
    private BinderPage findPlayablePage(BinderFeed feed) {
        if (feed == null)
            return null;

        int type = feed.getType();
        if (type == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && page.isPlayable()) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With no first page, the feed's file is opened instead. Otherwise the first page that is
     * neither null nor deleted is chosen; if none qualifies the loop ends holding the last
     * element.
     */
    private void openPageForFeed(BinderFeed feed, PageOpenType type) {
        if (feed == null)
            return;

        BinderPage page = feed.getFirstPage();
        if (page == null) {
            BinderFile file = feed.getFile();
            navigateToPageEntity(feed, type, file);
            return;
        }

        List<BinderPage> pages = feed.getPages();
        BinderPage mainPage = null;
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                mainPage = pages.get(i);
                if (mainPage != null && !mainPage.isDeleted()) {
                    break;
                }
            }
        }
        navigateToPageEntity(feed, type, mainPage);
    }

    /**
     * The instanceof test also rejects a null entity; the feed must also have a binder object.
     * Audio playing in the chat stops before navigation.
     */
    private void navigateToPageEntity(BinderFeed feed, PageOpenType type, EntityBase entity) {
        if (feed == null || type == null || !(entity instanceof BinderPage || entity instanceof BinderFile))
            return;

        BinderObject userBoard = feed.getBinderObject();
        if (entity == null || userBoard == null)
            return;

        stopAudioPlayback();

        switch (type) {
            case NORMAL_PAGE:
                Navigator.navigateToPageView(getActivity(), userBoard, entity);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToCommentAtPageView(getActivity(), userBoard, null, entity);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageView(getActivity(), userBoard, entity, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView(this.getActivity(), userBoard, entity);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView(getActivity(), userBoard, entity, false);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the presenter for a public view URL of the feed's pages; the result arrives in
     * onPageRequestPublicViewUrlSuccess or its failure method.
     */
    private void requestShareUrl(DecoratedFeed df) {
        if (df == null) {
            return;
        }

        BinderFeed feed = df.getOriginalFeed();
        if(mPresenter != null) {
            mPresenter.requestFilePublicViewUrlForShare(feed);
        }
    }

    /**
     * The presenter may handle the share itself; with no presenter, handled stays true and nothing
     * happens. Otherwise the shared PageFeedShareHelper is cleared of earlier state, given the
     * presenter as data provider, the activity and the feed, and shows options with open-in from
     * the pages and annotation when the first page has elements.
     */
    @Override
    public void onPageRequestPublicViewUrlSuccess(BinderFeed sourceFeed, String url, String thumbnail, String downloadUrl) {
        boolean handled = true;
        if (mPresenter != null) {
            handled = mPresenter.handleShareResource(url, thumbnail, downloadUrl);
        }

        if (!handled) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(this.getActivity());

            BinderPage page = sourceFeed.getFirstPage();
            boolean hasAnnotation = false;
            if (page != null) {
                hasAnnotation = ((PageElementsDataProvider)mPresenter).getPageElements(page).size() > 0;
            }

            PageFeedShareHelper.getInstance().setSource(sourceFeed);

            PageFeedShareHelper.getInstance().showShareOptions(BinderPageUtil.canOpenIn(sourceFeed.getPages()), hasAnnotation, url, 1);
        }
    }

    /**
     * A toast is shown only when the presenter exists and reports the failure as not handled.
     */
    @Override
    public void onPageRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        boolean handled = true;
        if (mPresenter != null) {
            handled = mPresenter.handleShareResourceFailed(errorCode, errorMsg);
        }

        if (!handled)
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
    }

    /**
     * Same flow as for pages, with the feed's resource as the share source, open-in always on and
     * no annotation.
     */
    @Override
    public void onResourceRequestPublicViewUrlSuccess(BinderFeed sourceFeed, String url, String thumbnail, String downloadUrl) {
        boolean handled = true;
        if (mPresenter != null) {
            handled = mPresenter.handleShareResource(url, thumbnail, downloadUrl);
        }

        if (!handled) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(this.getActivity());
            PageFeedShareHelper.getInstance().setSource(sourceFeed.getResource());
            PageFeedShareHelper.getInstance().showShareOptions(true, false, url, 2);
        }
    }

    @Override
    public void onResourceRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        boolean handled = true;
        if (mPresenter != null) {
            handled = mPresenter.handleShareResourceFailed(errorCode, errorMsg);
        }

        if (!handled)
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
    }

    /**
     * Opens the attachment's file in the page viewer; an attachment without a file opens nothing.
     */
    private void openEmailResource(BinderFeed feed, Integer position) {
        BinderResource res = getEmailResource(feed, position);
        if (res == null) {
            Log.e(TAG, "No resource");
            return;
        }

        BinderFile file = res.getFile();
        if (file != null) {
            Navigator.navigateToPageView(getActivity(), feed.getBinderObject(), file);
        }
    }

    /**
     * Returns the attachment at position, or null for a null feed or an out-of-range position.
     * Example: with 3 attachments, position 2 is the last one and 3 gives null.
     */
    private BinderResource getEmailResource(BinderFeed feed, int position) {
        if (feed == null || position < 0) {
            return null;
        }

        List<BinderResource> resList = feed.getEmailAttachments();
        if (position < resList.size()) {
            return resList.get(position);
        }
        return null;
    }

    /**
     * The resource passed on may be null when position is out of range.
     */
    private void shareEmailResource(BinderFeed feed, int position) {
        if (feed == null) {
            Log.e(TAG, "onEmailResourceShareClick(), feed is null");
            return;
        }

        List<BinderResource> resources = feed.getEmailAttachments();
        if (resources == null)
            return;

        BinderResource res = getEmailResource(feed, position);
        fetchShareUrl(feed, res);
    }

    private void fetchShareUrl(BinderFeed feed, BinderResource res) {
        if (mPresenter != null) {
            mPresenter.fetchPublicViewUrlForShare(feed, res);
        }
    }

    /**
     * The param is the to-do carried by the tapped row.
     */
    private void openTodo(Object param) {
        if (this.conversationDelegate != null) {
            this.conversationDelegate.openTodo((BinderTodo) param);
        }
    }

    private void openTodoActivities(Object param) {
        if (this.conversationDelegate != null) {
            this.conversationDelegate.openTodoActivities((BinderTodo) param);
        }
    }

    private void onAllPinnedItemsClicked() {
    }

    private void openRecordingPage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openPageForFeed(feed, PageOpenType.RECORDING_PAGE);
        this.popupMenu = null;
    }
    @Override
    public void showBinderEmail(String email) {
        Bundle params = new Bundle();
        params.putString("binder_email",email);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderEmailFragment.class.getName(), params);
    }

    /**
     * Only server feeds get the popup. Its buttons come from buildPopupButtons, and a click comes
     * back with the DecoratedFeed stored as the popup tag.
     */
    private void showFeedPopupMenu(final DecoratedFeed df, View view) {
        if ((df == null) || (df.getOriginalFeed() == null))
            return;
        if (!df.getOriginalFeed().isServerFeed())
            return;
        popupMenu = new ChatPopupMenu(view);
        popupMenu.setTag(df);
        popupMenu.addButtons(buildPopupButtons(df));
        popupMenu.setListener(new ChatPopupMenu.OnPopupButtonsListener() {
            @Override
            public void onButtonClick(int button, Object tag) {
                DecoratedFeed feed = (DecoratedFeed) tag;
                if (feed == null) {
                    return;
                }

                switch (button) {
                    case BTN_SHARE: {
                        // File feeds share their resource through its public URL; other feeds
                        // request a page share URL.
                        if (feed.isFileFeed()) {
                            BinderFeed tmp = feed.getOriginalFeed();
                            if (tmp != null) {
                                fetchShareUrl(tmp, tmp.getResource());
                            }
                        } else {
                            requestShareUrl(feed);
                        }
                        break;
                    }
                    case BTN_COPY:
                        copyFeedToBinder(feed.getOriginalFeed());
                        break;
                    case BTN_DELETE:
                        confirmDeletePages(feed.getOriginalFeed());
                        break;
                    case BTN_ANNOTATE:
                        openAnnotatePage(feed.getOriginalFeed());
                        break;
                    case BTN_COMMENT:
                        openCommentPage(feed.getOriginalFeed());
                        break;
                    case BTN_NOTE:
                        openRecordingPage(feed.getOriginalFeed());
                        break;
                    case 64:
                        startMeetFromFeed(feed.getOriginalFeed());
                        break;
                    case BTN_TODO:
                        confirmAddTodo(feed.getOriginalFeed());
                        break;
                    case BTN_DOWNLOAD:
                        // downloadFeed is kept so onDownloadRes can run again after a storage
                        // permission request.
                        downloadFeed = feed;
                        onDownloadRes();
                        break;
                    case BTN_EDIT:
                        openEditPage(feed.getOriginalFeed());
                        break;
                    case BTN_SAVE_TO_ALBUM:
                        // save page to album
                        PageFeedShareHelper.getInstance().cleanup();
                        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
                        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
                        PageFeedShareHelper.getInstance().setSource(feed.getOriginalFeed());
                        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
                        break;
                    case 8192:
                        toggleFavorite(feed.getOriginalFeed());
                        break;
                    case 32768: {
                        BinderPage page = feed.getOriginalFeed().getFirstPage();
                        BinderPageUtil.onCopyAddress(page);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Combines button flags for a row's popup from its feed type, write access, branding, feature
     * flags and ChatConfig, and returns -1 when no button applies.
     */
    private int buildPopupButtons(DecoratedFeed df) {
        int buttons = -1;

        if (canWrite()) {

            BinderFeed feed = df.getOriginalFeed();
            boolean canSaveToAlbum = BinderPageUtil.canSaveToAlbum(feed.getPages());
            boolean shareOption = Branding.getInstance().hasShareOption();
            if (null != chatConfig) {
                shareOption = shareOption && chatConfig.isShareFileEnabled();
            }

            boolean hasTodo = Branding.getInstance().hasTodo();
            switch (df.getFeedType()) {
                // Types 2 and 15 get only 8192, which the popup listener handles as the favorite
                // toggle, and no save-to-album download.
                case 2:
                case 15:
                    buttons = 8192;
                    canSaveToAlbum = false;
                    break;

                // Delete is limited to the delegate or owner when the owner has a delegate, and
                // otherwise always added. Example with download enabled and share, to-do and pin
                // off: 2 | 4 | 512 | 0x2000 gives 8710.
                case 4: {
                    buttons = BTN_COPY;
                    if (mPresenter != null && (mPresenter.ownerHasDelegate())) {
                        if (mPresenter != null && (mPresenter.isDelegateOrOwner())) {
                            buttons |= BTN_DELETE;
                        }
                    } else {
                        buttons |= BTN_DELETE;
                    }
                    if (MXUIFeatureConfig.hasDownload() && (null == chatConfig || chatConfig.isDownloadEnabled())) {
                        buttons |= BTN_DOWNLOAD;
                    }
                    if (shareOption) {
                        buttons |= BTN_SHARE;
                    }
                    if (hasTodo) {
                        buttons |= BTN_TODO;
                    }
                    if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                        buttons |= 0x1000;
                    }
                    buttons |= 0x2000;
                }
                    break;

                case 5:
                    buttons = BTN_COPY;
                    if (mPresenter != null && (mPresenter.ownerHasDelegate())) {
                        if (mPresenter != null && (mPresenter.isDelegateOrOwner())) {
                            buttons |= BTN_DELETE;
                        }
                    } else {
                        buttons |= BTN_DELETE;
                    }
                    if (MXUIFeatureConfig.hasDownload() && (null == chatConfig || chatConfig.isDownloadEnabled())) {
                        buttons |= BTN_DOWNLOAD;
                    }

                    if (shareOption) {
                        buttons |= BTN_SHARE;
                    }
                    if (hasTodo) {
                        buttons |= BTN_TODO;
                    }
                    if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                        buttons |= 0x1000;
                    }
                    buttons |= 0x2000;
                    break;
                // 8198 is 8192 + BTN_DELETE (4) + BTN_COPY (2).
                case 7:
                case 10:
                    buttons = 8198;
                    canSaveToAlbum = false;
                    break;
                // Same as type 5 minus download, plus 0x8000 (32768, handled as copy address) when
                // the first page has a geo address.
                case 8: {
                    buttons = BTN_COPY;
                    if (mPresenter != null && (mPresenter.ownerHasDelegate())) {
                        if (mPresenter != null && (mPresenter.isDelegateOrOwner())) {
                            buttons |= BTN_DELETE;
                        }
                    } else {
                        buttons |= BTN_DELETE;
                    }
                    if (shareOption) {
                        buttons |= BTN_SHARE;
                    }
                    if (hasTodo) {
                        buttons |= BTN_TODO;
                    }
                    if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                        buttons |= 0x1000;
                    }
                    buttons |= 0x2000;
                    BinderPage page = null;
                    if(feed.getPages().size() > 0) {
                        page = feed.getPages().get(0);
                    }
                    String actualAddress = BinderPageUtil.getGeoLocationAddress(page);
                    if(!TextUtils.isEmpty(actualAddress)) {
                        buttons |= 0x8000;
                    }
                }
                break;
                // Base value 16384, plus download and share when enabled.
                case 9:
                    buttons = 16384;
                    if (MXUIFeatureConfig.hasDownload() && (null == chatConfig || chatConfig.isDownloadEnabled())) {
                        buttons |= BTN_DOWNLOAD;
                    }
                    if (shareOption) {
                        buttons |= BTN_SHARE;
                    }
                    break;
                case 12:
                    buttons = BTN_COPY;
                    if (mPresenter != null && (mPresenter.ownerHasDelegate())) {
                        if (mPresenter != null && (mPresenter.isDelegateOrOwner())) {
                            buttons |= BTN_DELETE;
                        }
                    } else {
                        buttons |= BTN_DELETE;
                    }
                    if (shareOption) {
                        buttons |= BTN_SHARE;
                    }
                    if (hasTodo) {
                        buttons |= BTN_TODO;
                    }
                    if (Flaggr.getInstance().isEnabled(R.bool.enable_pin_feature)) {
                        buttons |= 0x1000;
                    }
                    buttons |= 0x2000;
                    break;

                default:
                    // no popup
                    break;
            }
            // Pages that can be saved to the album add the download button. For a type with no
            // case buttons is still -1, and OR-ing a flag into -1 leaves -1, so such rows still
            // get no popup.
            if (canSaveToAlbum && MXUIFeatureConfig.hasDownload() && (null == chatConfig || chatConfig.isDownloadEnabled())) {
                buttons |= BTN_DOWNLOAD;
            }

        } else {
            // Without write access only copy, favorite, copy address for a geo first page, and
            // type 9's base value remain; 8194 is 8192 + BTN_COPY.
            switch (df.getFeedType()) {
                case 2:
                case 15:
                    buttons = 8192;
                    break;

                case 4:
                case 5:
                    buttons = BTN_COPY;
                    break;
                case 7:
                case 10:
                    buttons = 8194;
                    break;
                case 8:
                case 12: {
                    buttons = BTN_COPY;
                    BinderFeed feed = df.getOriginalFeed();
                    BinderPage firstPage = null;
                    if(feed.getPages().size() > 0) {
                        firstPage = feed.getPages().get(0);
                    }
                    int pageType = -1;
                    if (null != firstPage) {
                        pageType = firstPage.getType();
                    }
                    if(pageType == Constants.BinderPageType.PAGE_TYPE_GEO) {
                        buttons |= 0x8000;
                    }
                }
                break;
                case 9:
                    buttons = 16384;
                    break;

                default:
                    //no popup
                    break;
            }
        }

        // Any non-positive result becomes -1.
        return buttons > 0 ? buttons : -1;
    }

    /**
     * Stores the to-do in the presenter, then opens a single-choice binder picker with pages shown
     * and action id 115, without the current binder.
     */
    public void onForwardTodo(BinderTodo todo) {
        if ((todo != null) && (mPresenter != null)) {
            mPresenter.setForwardTodo(todo);

            Bundle args = new Bundle();
            args.putInt("page_choice_mode", ListView.CHOICE_MODE_SINGLE);
            args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
            args.putBoolean("show_current_binder", false);
            args.putBoolean("show_pages", true);
            args.putInt("action_id", 115);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
        }
    }

    /**
     * Replaces any open description editor with a new one on the back stack, shown under the same
     * tag onActivityCreated looks up.
     */
    public void editDescription(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(TAG_DESCRIPTION_EDITOR);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        BinderDescriptionEditorFragment newFragment = BinderDescriptionEditorFragment.newInstance(description);
        newFragment.setChatPresenter(mPresenter);
        newFragment.show(ft, "descriptionEditor");
    }
    /**
     * Target screen for openPageForFeed; navigateToPageEntity maps each value to one Navigator
     * call.
     */
    private enum PageOpenType {
        NORMAL_PAGE,

        COMMENT_PAGE,

        ANNOTATE_PAGE,

        RECORDING_PAGE,

        EDIT_PAGE
    }

    /**
     * Asks before deleting a file feed and its pages; only the ids go into the dialog arguments.
     */
    private void confirmDeletePages(BinderFeed feed) {
        if (feed != null) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            String msg = ApplicationDelegate.getString(R.string.Pages_related_with_this_file_also_will_be_deleted);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            bundle.putString("objectId", feed.getObjectId());
            bundle.putString("itemId", feed.getId());
            builder.setExtras(bundle);
            super.showDialog(builder.create(), "delete_pages_dlg");
        }
        this.popupMenu = null;
    }

    /**
     * Acts on the confirm button by dialog tag. The dialog Bundle holds only the ids, so a
     * BinderFeed carrying just the object and item ids is built for the presenter.
     */
    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if(mPresenter != null) {
                Bundle bundle = dialog.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePageFeed(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if(mPresenter != null) {
                Bundle bundle = dialog.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.cancelUploading(feed);
            }
        }
    }

    /**
     * Popup action; clears popupMenu after opening the page.
     */
    private void openAnnotatePage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openPageForFeed(feed, PageOpenType.ANNOTATE_PAGE);
        this.popupMenu = null;
    }

    private void openEditPage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openPageForFeed(feed, PageOpenType.EDIT_PAGE);
        this.popupMenu = null;
    }

    private void openCommentPage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openPageForFeed(feed, PageOpenType.COMMENT_PAGE);
        this.popupMenu = null;
    }

    /**
     * Stops chat audio, then starts or joins the meet linked to the feed.
     */
    private void startMeetFromFeed(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        stopAudioPlayback();
        startScheduledMeet(feed.getMeet());
        this.popupMenu = null;
    }

    /**
     * Does nothing while a meet is in progress. A started meet is joined, a scheduled one is
     * started; a null or non-meet binder is only logged.
     */
    public void startScheduledMeet(UserBinder meetBoard) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if ((meetBoard != null) && (meetBoard.isMeet())) {
            if (meetBoard.isMeetStarted()) {
                // Join the ongoing meet
                if(mPresenter != null) {
                    mPresenter.joinMeet(meetBoard);
                }
            } else {
                // Start scheduled meet now
                if(mPresenter != null) {
                    mPresenter.startScheduledMeet(meetBoard);
                }
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * Popup action that asks for a to-do name, then clears popupMenu.
     */
    private void confirmAddTodo(BinderFeed originalFeed) {
        if(originalFeed == null) {
            return;
        }
        showAddTodoDialog(originalFeed);
        this.popupMenu = null;
    }

    /**
     * Asks for a to-do name in a dialog that opens with the keyboard shown; a non-empty name
     * creates a to-do tied to the feed's resource, an empty one does nothing.
     */
    private void showAddTodoDialog(final BinderFeed originalFeed) {
        if(originalFeed == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Add_a_To_Do_item);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_with_edit, null);
        final EditText etTodoName = (EditText) view.findViewById(R.id.editText);
        builder.setView(view);
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            public void onClick(DialogInterface dialog, int which) {
                UIDevice.hideSoftKeyboard(getActivity(), etTodoName);
                String todoTextName = etTodoName.getText().toString();
                if (!TextUtils.isEmpty(todoTextName)) {
                    if(mPresenter != null) {
                        mPresenter.addToDoWithFeedResource(originalFeed,todoTextName);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UIDevice.hideSoftKeyboard(getActivity(), etTodoName);
            }
        });
        Dialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    /**
     * A true result from AndroidUtils.checkSelfPermission leads to a storage permission request
     * with code 117, and onRequestPermissionsResult calls this method again when granted.
     * Otherwise DownloadUtils works out whether downloadFeed is a resource or pages, the presenter
     * is asked for the download URL, and downloadFeed is cleared.
     */
    public void onDownloadRes() {
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <WRITE_EXTERNAL_STORAGE> permission");
            if(this.conversationDelegate != null) {
                this.conversationDelegate.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 117);
            }
        }else {
            if (this.downloadFeed == null)
                return;
            DownloadUtils.downloadByFeed(getActivity(), ((PageElementsDataProvider) mPresenter), this.downloadFeed.getOriginalFeed(), new DownloadUtils.OnDownloadCallback() {
                @Override
                public void onDownloadResource(String url, BinderResource resource) {
                    if (mPresenter != null)
                        ((ChatPresenter) mPresenter).requestDownloadUrl(url, resource);
                    downloadFeed = null;
                }

                @Override
                public void onDownloadPages(String url, List<BinderPage> pages, boolean isOriginal) {
                    if (mPresenter != null)
                        ((ChatPresenter) mPresenter).requestDownloadUrl(url, pages, isOriginal);
                    downloadFeed = null;
                }
            });
        }
    }
    /**
     * Copies a feed to another binder or folder: a feed with a resource is stored in the presenter
     * under action id 119, otherwise its pages under 118. The binder picker opens when branding
     * allows copying to another binder; otherwise the folder picker opens directly.
     */
    private void copyFeedToBinder(BinderFeed feed) {
        this.popupMenu = null;
        if (feed == null)
            return;
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId());
        if (feed.getResource() != null) {
            args.putString("action_type", "action_copy_feed_resource");
            args.putInt("action_id", 119);
            if(mPresenter != null) {
                mPresenter.setCopiedFeed(feed);
            }
        } else {
            args.putString("action_type", "action_copy_pages");
            args.putInt("action_id", 118);
            List<BinderPage> pages = feed.getPages();
            if(mPresenter != null) {
                ((ChatPresenter)mPresenter).setCopiedPages(pages);
            }
        }
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", canWrite());
        args.putParcelable("UserBinderVO",super.getArguments().getParcelable("UserBinderVO"));
        if (Branding.getInstance().hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }
    /**
     * Confirms the copy; when the target is another binder, a controller copy listener is told,
     * else the delegate opens that binder if the jump flag is on.
     */
    @Override
    public void onCopyFeedResourceSuccess(UserBinder targetBinder, boolean isCurrentBinder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if (!isCurrentBinder) {
            if ((this.chatController != null) && (this.chatController.getCopyFileEventListener() != null)) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(targetBinder));
                return;
            }
            if((this.conversationDelegate != null) && Flaggr.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                this.conversationDelegate.openTargetBinderAfterCopied(targetBinder);
            }
        }
    }

    @Override
    public void onCopyFeedResourceFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Closes the add panel after a page was added from it.
     */
    @Override
    public void addPageButtonClicked() {
        this.addButton.setChecked(false);
        this.toggleAddPanel();
    }

    /**
     * Prepares a take: creates a new file path, shows the recording views and asks the presenter
     * for a voice message feed with that path. The recorder itself starts only in startRecording,
     * which receives that feed.
     */
    private void startRecordingSession() {
        Log.d(TAG, "preStartRecording");
        AudioRecorder.getInstance().createFilePath();
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (filePath == null)
            Log.e(TAG, "getRecordAbsPath() returns null");
        setRecordingViews(true);
        if(mPresenter != null) {
            mPresenter.createVoiceMessageFeed(filePath);
        }
    }

    /**
     * Hands the URL and target sub path to DownloadUtils.
     */
    @Override
    public void onRequestDownloadUrlSuccess(String downloadUrl, String subPath) {
        DownloadUtils.download(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
    }

    @Override
    public void onRequestDownloadUrlFailed(int code, String msg) {

    }

    /**
     * Ignores null feeds and feeds of another binder. The adapter first makes sure the feed's
     * position is loaded, then 50 ms later selects getCount() - position, counting from the end of
     * the list. Example: a count of 100 and position 10 select row 90.
     */
    @Override
    public void scrollToFeed(BinderFeed feed) {
        if (feed == null || !feed.getBinderId().equals(getUserBinder().getBinderId())) {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }

        String feedId = feed.getId();
        final int position = chatAdapter.getPosition(feedId);
        chatAdapter.notifyDataSetChanged();
        this.chatAdapter.showToPosition(position);
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    final int displayPos = chatAdapter.getCount() - position;
                    chatListView.setSelection(displayPos);
                }
            }
        }, 50L);
    }

    /**
     * Returns false and requests the record permission with code 104 when
     * AndroidUtils.checkSelfPermission returns true; callers then start no recording.
     */
    private boolean checkRecordPermission(){
        if (AndroidUtils.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request <RECORD_AUDIO> permission");
            if(conversationDelegate != null) {
                conversationDelegate.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO},
                        104);
            }
            return false;
        }
        return true;
    }

    @Override
    public void navigateToMeet(String sessionKey) {
        Bundle args = new Bundle();
        Navigator.navigateToMeet(getContext(), args);
    }

    /**
     * Shows the spinner in the load-more footer.
     */
    @Override
    public void addLoadingFootView() {
        if(loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void removeLoadingFootView() {
        if(loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the adapter's feeds from its current list with the same unread rule as
     * setListItems, updates the badge 1000 ms later and scrolls to the initial feed, without the
     * open-in check.
     */
    @Override
    public void updateListUI() {
        if (this.chatAdapter != null) {
            UserBinder userBinder = getUserBinder();
            if(userBinder != null) {
                boolean isLoaded = userBinder.getUnreadFeedCount() > 0;
                this.chatAdapter.initOriginalFeeds(this.chatAdapter.getFeeds(), isLoaded ? userBinder.getLastAccessedTime() : 0L);
            }
            this.chatAdapter.notifyDataSetChanged();
            this.chatListView.setHeaderDividersEnabled(false);
        }
        chatListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUnreadIndicator2();
                                    }
                                }, 1000L);

        scrollToFeed(initialFeed);
    }

    /**
     * Without a presenter the user is treated as unable to write.
     */
    private boolean canWrite(){
        if(mPresenter != null){
            return mPresenter.canWrite();
        }
        return false;
    }

    /**
     * Uploads files from an open-in request once: the extra_open_in_binder argument is removed
     * after reading, so later calls from setListItems find nothing. Without read permission it
     * requests code 127 and runs again when granted.
     */
    public void checkOpenIn() {
        if (isDetached())
            return;
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <READ_EXTERNAL_STORAGE> permission");
            if (conversationDelegate != null)
                conversationDelegate.requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 127);
        } else {
            UserBinder b = null;
            if (getArguments().containsKey("extra_open_in_binder")) {
                UserBinderVO vo = (UserBinderVO) Parcels.unwrap(this.getArguments().getParcelable("extra_open_in_binder"));
                b = vo.toUserBinder();
                getArguments().remove("extra_open_in_binder");
            }
            if (this.mPresenter != null && b != null) {
                this.mPresenter.uploadOpenInFiles(b);
            }
        }
    }

    @Override
    public void notifyListDataChanged(){
        if(this.chatAdapter != null){
            this.chatAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The notice hides at zero; its plural text is updated only for positive counts.
     */
    @Override
    public void showPendingInvites(int count) {
        if (pendingInvitesHolder != null) {
            pendingInvitesHolder.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
        }
        if (pendingInvitesText != null && count > 0) {
            pendingInvitesText.setText(ApplicationDelegate.getQuantityString(R.plurals.FR_pending_invites, count, count));
        }
    }

    @Override
    public void showPendingDocuments(int count) {
        Log.i(TAG, "showPendingDocuments() called with: pendingDocumentsCount = {}",count);
        if(pendingDocumentsHolder != null){
            pendingDocumentsHolder.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
        }
        if (pendingDocumentsText != null && count > 0) {
            pendingDocumentsText.setText(getResources().getQuantityString(R.plurals.number_documents_need_your_signature, count, count));
        }
    }

    /**
     * Retries the action that asked for permission when the first result is granted: 117 the
     * download, 127 the open-in upload. An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 117:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    onDownloadRes();
                }
                break;
            case 127:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    checkOpenIn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entering edit mode returns the bar to text input and swaps the send and add buttons for the
     * edit bar. Leaving restores the add button and the 44 dp margin for the voice button, on the
     * right in the default layout and on the left in the classic one.
     */
    private void setEditMode(boolean on) {
        if (on) {
            onVoiceButtonToggled(false);
            this.editLayout.setVisibility(View.VISIBLE);
            this.sendButton.setVisibility(View.GONE);
            this.addButton.setVisibility(View.GONE);
        } else {
            this.editLayout.setVisibility(View.GONE);
            this.addButton.setVisibility(isAddFileEnabled() ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.sendTextLayout.getLayoutParams();
            if(getInputLayout() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                params.setMargins(0, 0, UIDevice.dip2px(getActivity(), 44), 0);
            } else {
                params.setMargins(UIDevice.dip2px(getActivity(), 44), 0, 0, 0);
            }
            this.sendTextLayout.setLayoutParams(params);
        }

    }

    /**
     * Does nothing unless editing; otherwise shows the hidden feed again, forgets the edit and
     * empties the box.
     */
    private void cancelEdit() {
        if (this.editingFeed == null)
            return;

        setEditMode(false);

        if (this.chatAdapter != null)
            this.chatAdapter.resumeEditFeedToUI(editingFeed);

        editingFeed = null;
        editingOriginalText = null;
        if (this.inputEditText != null) {
            this.inputEditText.setText("");
        }
    }

    @Override
    public void navigateToTimeLine() {
        Navigator.navigateToTimeline(getContext(), null);
    }

    /**
     * Recording hides the hold hint and shows the record layout; not recording does the reverse.
     */
    private void setRecordingViews(boolean recording) {
        if (this.holdInfoText != null)
            this.holdInfoText.setVisibility(recording ? View.GONE : View.VISIBLE);
        if (this.voiceRecordLayout != null)
            this.voiceRecordLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies one of the four RECORD_STATE looks; any other value changes nothing.
     */
    private void applyVoiceButtonState(int state) {
        if (voiceButton == null) {
            return;
        }

        switch (state) {
            case RECORD_STATE_NORMAL: {
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(null);
                voiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            }
            case RECORD_STATE_PRE_RECORD: {
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                voiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            }
            case RECORD_STATE_HOLD: {
                voiceButton.setImageResource(R.drawable.chat_action_record);
                Drawable bgDrawable = getResources().getDrawable(R.drawable.blue_circle_bg);
                bgDrawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                voiceButton.setBackgroundDrawable(bgDrawable);
                voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
                break;
            }
            case RECORD_STATE_RECORDING: {
                voiceButton.setImageResource(R.drawable.chat_record_stop);
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(null);
                break;
            }
        }
    }

    /**
     * Fades the record indicator from opaque to clear over 500 ms and back, repeating until
     * stopRecording or discardRecording cancels it; one full blink takes 1000 ms.
     */
    private void startRecordBlink() {
        this.recordBlinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.recordBlinkAnimation.setDuration(500L);
        this.recordBlinkAnimation.setRepeatCount(Animation.INFINITE);
        this.recordBlinkAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        this.recordIndicator.startAnimation(this.recordBlinkAnimation);
    }
    /**
     * Opens the bot link in the browser; an empty link does nothing.
     */
    @Override
    public void navigateToBotAutoLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDevice.openURL(getActivity(), url);
        }
    }

    @Override
    public void showWebViewTokenErrorMsg() {
        showError(getString(R.string.warning_bot_unistalled));
    }

    /**
     * The default input style applies when no ChatConfig is present.
     */
    private ChatConfig.InputLayout getInputLayout() {
        ChatConfig.InputLayout inputLayout = ChatConfig.InputLayout.STYLE_DEFAULT;
        if(chatConfig != null) {
            inputLayout = chatConfig.getInputLayout();
        }
        return  inputLayout;
    }
}
