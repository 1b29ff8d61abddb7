package com.belrazo.binder.ui.chat;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.util.Log;
import java.net.MalformedURLException;
import java.net.URL;
import org.parceler.Parcels;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener,
    View.OnFocusChangeListener, ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener,
    VoiceFeedHelper.OnVoiceCommentListener, EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private static final String TAG = "chat_fragment";

    /**
     * Separate request codes keep the open-in and download permission results apart.
     */
    private static final int REQUEST_CODE_FOR_OPEN_IN = 20150;
    private static final int REQUEST_CODE_FOR_DOWNLOAD = 20160;

    private final static int INPUT_TYPE_IME_ADDACTION = 2;

    BrandingImageButton addButton;
    ChatAdapter chatAdapter;
    ListView chatListView;
    private int inputMode = INPUT_TYPE_IME_ADDACTION;

    private TextView titleView;

    private LinearLayout attachmentLayout;
    private TextView newMessageBadgeText;
    private int newMessageCount = 0;

    private ChatControllerImpl chatController;

    private BinderFeed replyFeed = null;
    private View emptyStateView2;

    private View contentView2;
    private View contentView;
    private View pendingInvitesHolder;
    private View pendingDocumentsHolder;
    private FlexibleRichTextView feedRichTextView;
    private FlexibleRichTextView documentRichTextView;

    private FlexibleRichTextView pendingTransactionsText;
    private ConversationModelDelegate conversationDelegate;

    public void onDownloadRes() {
        FragmentActivity activity = getActivity();
        // Without an attached activity, the permission request cannot be made.
        if (activity == null) {
            return;
        }
        DownloadPermissionListener listener = new DownloadPermissionListener(this);
        mPermissionHelper.checkAndRequestPermissions(activity, REQUEST_CODE_FOR_DOWNLOAD, listener);
    }

    @Override
    public void onCopyFeedResourceSuccess(UserBinder binder, boolean skipNavigation) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if (!skipNavigation) {
            // An SDK copy-file listener takes precedence over the delegate. Jumping to the copied
            // binder through the delegate also requires the feature flag to be on.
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

    @Override
    public void addPageButtonClicked() {
        ((AppCompatImageButton) addButton).setSelected(false);
        toggleAddFilePanel();
    }

    @Override
    public void onRequestDownloadUrlSuccess(String url, String fileName) {
        DownloadUtils.download(getActivity(), Uri.parse(url.toString()), fileName);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String errorMsg) {

    }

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
        // Only a BinderFeed sets roomId and position, so any other entity type stops here unless
        // the binder id happens to match the untouched defaults. Feeds from another binder are
        // never scrolled to or reloaded here.
        if (!roomId.equals(getUserBinder().getBinderId())) {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }
        // A position of -1 means the feed is not among the adapter's loaded items. Once it is
        // found, the pending replyFeed target is cleared so it is not used again.
        if (position != -1) {
            scrollToPosition(position);
            replyFeed = null;
        } else if (reloadIfMissing) {
            // The missing feed is kept as the target, and the presenter reloads feeds anchored on
            // its sequence. The feed can then be found after the reload.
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
        // emptyStateView2 acts as the loading footer. It is shown here and hidden in
        // removeLoadingFootView.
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

    public void checkOpenIn() {
        // A detached fragment has no activity to host the permission request.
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
                    // The argument is removed after it is unwrapped, so a later permission grant
                    // or a repeat call does not upload the same files twice.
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
            // In public conversations, hidden feeds are removed from the adapter before the list
            // is redrawn.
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
            if (pendingInvitesCount == 1) {
                // The branding colour is passed as "#" plus the hex of its ARGB int. For example,
                // 0xFF1A73E8 becomes "#ff1a73e8". One invite uses the singular string; more
                // invites use the plural string, which also takes the count.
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
        // The list counts as at its end only when its last visible child is contentView2. A
        // missing list or adapter, or a list with no children, also counts as the end.
        return chatListView.getChildAt(count - 1) == contentView2;
    }

    @Override
    public void showNewMessageBadge(boolean show, int count) {
        // While the badge is shown, counts add up across calls: show(true, 2) then show(true, 3)
        // displays 5. The total only returns to zero on a hide call, and only when the badge text
        // view exists.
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

    private enum PageMode {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE,
    }
}
