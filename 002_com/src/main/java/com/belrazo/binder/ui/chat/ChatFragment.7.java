package com.belrazo.binder.ui.chat;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

/**
 * Chat Fragment
 */
public class ChatFragment extends MvpFragment<ChatPresenter>
                                    implements ChatView,
                               View.OnClickListener,
                               View.OnFocusChangeListener,
                               ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener,
                               VoiceFeedHelper.OnVoiceCommentListener,
                               EmojiconGridFragment.OnEmojiconClickedListener,
                               EmojiconsFragment.OnEmojiconBackspaceClickedListener
                                    {
    ChatAdapter chatAdapter;
    ListView chatListView;

    ChatControllerImpl chatController;
    private boolean editing;

    private LinearLayout addPanelLayout;

    private EmojiconAutoMentionedTextView messageInput;

    private View actionView;
    private View contentView2;
    private View emptyStateView2;
    private View attachmentsView;

    private AlertDialogFragment alertDialog;
    private Handler uiHandler;

    private int inputMode = 2;

    private RelativeLayout inputContainer;

    private BrandingImageButton sendButton;

    private FileImportFragment fileImportFragment;

    BrandingImageButton addButton;
    private ImageButton voiceButton;
    private LinearLayout inputContainer2;
    private Button sendButton2;
    private LinearLayout attachmentLayout2;
    private RelativeLayout attachmentPanel;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView avatarView;

    private ConversationModelDelegate conversationDelegate;

    /**
     * Each mode selects one Navigator entry point in navigateToPage.
     */
    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    };

    /**
     * Both buttons report to this fragment. The dialog tag and the objectId/itemId extras are what
     * identify the dialog and its feed there.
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
        // Unlike the other dialogs, this one is kept in alertDialog after it is shown.
        alertDialog = builder.create();
        showDialog(alertDialog, "cancel_uploading_dlg");
    }

    /**
     * Carries the member's ids rather than a feed's, under the same extra keys the feed dialogs
     * use.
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

    private VoiceFeedHelper voiceFeedHelper;

    /**
     * The helper is created lazily. The second null check covers the case where initialisation
     * leaves it unset.
     */
    private void onAudioButtonClick(final DecoratedFeed df) {
        if (null == voiceFeedHelper) {
            initVoiceFeedHelper();
        }
        if (null != voiceFeedHelper) {
            voiceFeedHelper.play(df);
        }
    }

    /**
     * Chains playback: when the next feed has the same actor id as the one just played, it plays
     * next. Otherwise the chain ends and screen rotation is unlocked, except while editing.
     */
    private void playNextAudio(final DecoratedFeed df) {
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
     * Ignored while editing. When the chat controller supplies a long-click listener, it takes
     * over entirely. Otherwise the sender is mentioned, unless the feed is the user's own, and the
     * input row is shown.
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

               // In the non-default input layout, the record action replaces the send button, but
               // only when voice messages are allowed.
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
        if (binderFeed.getType() == 200) {
            page = getPlayablePage(binderFeed);
            if (page != null) {
                path = page.getVectorPath();
                // Without a local vector path, the remote vector URL is parsed and used instead.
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
        // path is only assigned inside the page != null branch, so past this check page is always
        // non-null. Feeds whose type is not 200 always return here.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Stops whatever is playing before starting this page's media.
        tryToStopMediaPlayer();

        // Only page types 40, 30 and 70 start playback. Any other type falls through silently
        // after the player was already stopped.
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

    /**
     * For type 200, true when any page is non-null and playable. For type 260, true only when the
     * page comment has media with a positive duration. Every other type, and null, gives false.
     */
    private boolean hasPlayableMedia(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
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

    /**
     * Uses the same first-match rule as hasPlayableMedia for type 200. Any other type gives null,
     * even when hasPlayableMedia returned true.
     */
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
     * Targets are tried in a fixed order, and the first one found wins: the page-comment page,
     * then the page of a position comment in the flow, then the file when there is no first page,
     * and finally the page list.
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
            // Stops at the first non-null page that is not deleted.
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
     * Only BinderPage and BinderFile targets are opened. Every other entity, a null argument or a
     * feed without a binder object returns without navigating.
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
     * resourceId is treated as an attachment position, not an id.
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

    /**
     * attachmentPosition is an index into the feed's email attachments. A negative or too-large
     * index gives null. For example, with 3 attachments, positions 0 to 2 are valid and 3 gives
     * null.
     */
    private BinderResource getEmailAttachment(BinderFeed feed, int attachmentPosition) {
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
        if (mPresenter != null) {
            mPresenter.fetchPublicViewUrlForShare(binderFeed, resource);
        }
    }

    private void openTodo(Object item) {
        if (conversationDelegate != null) {
            conversationDelegate.openTodo((AbsTodo)item, true);
        }
    }

    private void openTodoActivities(Object item) {
        if (conversationDelegate != null) {
            conversationDelegate.openTodoActivities((BinderTodo) item);
        }
    }

    private void onEmptyHook() {
        // intentionally empty
    }

    private void navigateToRecordingPage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openFeedPage(feed, PageMode.RECORDING_PAGE);
    }

    /**
     * The copy action fields and the copied files are set only when files is non-empty. Otherwise
     * the chooser opens with just the source binder and display flags.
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
        // The binder chooser is shown only when the presenter allows copy or move to another
        // binder. Otherwise the folder chooser opens directly, flagged to skip the binder step.
        if (mPresenter != null && mPresenter.hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                    SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }

    /**
     * createFilePath has to run before getRecordAbsPath, which reads the path it creates. A null
     * path is only logged, and is still passed to the presenter.
     */
    private void startVoiceRecording() {
        Log.d("chat_fragment", "preStartRecording");
        AudioRecorder.getInstance().createFilePath();
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (filePath == null) {
            Log.e("chat_fragment", "getRecordAbsPath() returns null");
        }

        setPanelsVisible(true);

        if (mPresenter != null) mPresenter.createVoiceMessageFeed(filePath);
    }

    private void scrollToPosition(final int position) {
        // Negative positions are ignored, so no listener is registered and the adapter is not
        // refreshed.
        if (position < 0) {
            return;
        }
        // Registered before the adapter is notified, so the scroll runs only after the list has
        // laid out the new data. Scrolling right away could target rows that do not exist yet.
        ViewTreeObserver vto = chatListView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ViewTreeObserver obs = chatListView.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16. Older releases need the
                // deprecated removeGlobalOnLayoutListener. Either way the listener removes itself,
                // so the scroll fires once per call.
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
     * Returns whether RECORD_AUDIO is held at this moment, after the request has been issued. It
     * does not report how the user answers the request.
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

    /**
     * Without a presenter, the view is treated as read-only.
     */
    private boolean canWrite() {
        if (mPresenter != null) {
            return mPresenter.canWrite();
        } else {
            return false;
        }
    }

    /**
     * Recording hides the send, add, voice and attachment-panel controls and shows
     * attachmentsView. Leaving recording restores them, but shows the add button only when
     * hasAddFile() is true.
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
            // 44dp is reserved on the right of the input in the default layout style and on the
            // left in other styles. This keeps the input clear of the buttons beside it.
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                lp.setMargins(0,0, UIDevice.dip2px(this.getActivity(), 44.0F),0);
            } else {
                lp.setMargins(UIDevice.dip2px(this.getActivity(), 44.0F), 0, 0, 0);
            }
            inputContainer2.setLayoutParams(lp);
        }
    }

    private BinderFeed editingFeed = null;
    private String editingText = null;

    /**
     * Does nothing unless a feed is being edited. The controls are restored first, then the edit
     * state and text are cleared, and finally the soft keyboard is hidden.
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

        // Assumes the fragment is still attached. getActivity() is used without a null check.
        InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

}
