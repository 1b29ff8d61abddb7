package com.belrazo.binder.ui.chat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.model.util.LocalBoardUtils;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.bbcode.BBCodeMaps;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderReferenceUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.RelationManager;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.parceler.Parcels;

/**
 * This is the implementation of ChatPresenter.
 */
public class ChatPresenterImpl extends MvpPresenterBase<ChatView, UserBinder> implements ChatPresenter, BinderChatProvider,
        BinderInteractor.OnBinderCallback, PageElementsDataProvider, BinderFeedsInteractor.OnBinderFeedCallback,
        BinderFileFolderInteractor.OnSignatureFileCallback, BinderInteractor.OnTransactionCallback {
    /**
     * Log tag shared by the presenter, its inner sharer class and all the anonymous callbacks.
     */
    static final String TAG = ChatPresenterImpl.class.getSimpleName();
    /**
     * Page size for feed loading. It is the backward count for the newest window, both counts
     * around a base sequence, and the forward count in loadMoreFeeds. It is also the floor and the
     * increment of that method's backward count.
     */
    public static final int LOAD_FEED_BACKWARD_COUNT = 30;
    /**
     * Created in initialize and set to null in cleanup, so methods that check it for null skip
     * their work once the presenter has been cleaned up.
     */
    private BinderFeedsInteractor feedsInteractor;
    /**
     * Initialised in onViewCreate with this presenter as both the binder callback and the
     * transaction callback. Its loaded binder also backs the short-lived file interactors created
     * for sharing, downloading and deleting.
     */
    private BinderInteractor binderInteractor;
    /**
     * Initialised in onViewCreate with binderObject and with this presenter as the signature-file
     * callback; its signature-file subscription starts in onBinderLoadSuccess.
     */
    private BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Taken from the core manager in initialize and used once per load to look up the relation for
     * this binder.
     */
    private RelationManager relationManager;
    /**
     * Set at the end of onBinderLoadSuccess; isPendingRelation reads it and returns false while it
     * is null.
     */
    private UserRelation userRelation;

    /**
     * The binder summary passed to initialize. Its id seeds binderObject and the download links,
     * and it answers the owner, external, public and read-marking checks.
     */
    private UserBinder binder;
    /**
     * Stored by setForwardTodo and used by the ACTION_COPY_TODO_TO event. It is cleared when the
     * copy succeeds or fails, but stays set when the event arrives without a target.
     */
    private BinderTodo copiedTodo = null;
    /**
     * Stored by setCopiedFeed and used by ACTION_COPY_FEED_RESOURCE_TO. It is cleared after the
     * copy finishes, when the event has no target, and in cleanup.
     */
    private BinderFeed copiedFeed = null;
    /**
     * Set by fetchPublicViewUrlForShare so a later email event with link type 2 can send that
     * resource's public link. It is cleared when that email completes or fails.
     */
    private BinderResource pendingResource = null;
    /**
     * Set by requestFilePublicViewUrlForShare for the link type 1 email event, which wraps it in a
     * one-element list and clears it on either outcome.
     */
    private BinderFile pendingFile = null;
    /**
     * Stored by setCopiedFiles and used by ACTION_COPY_FILE_TO. It is cleared once the copy
     * finishes or when the event has no target.
     */
    private List<BinderFile> copiedFiles = null;
    /**
     * Last element list delivered by any getPageElements subscription. The AtomicReference lets a
     * callback thread publish the list to the thread that reads it next. cleanup empties it.
     */
    private AtomicReference<List<BinderPageElement>> elements = new AtomicReference<>();
    /**
     * Full binder model, created in initialize with only the object id set. It is handed to the
     * feeds and file interactors and read by canWrite, the invite badge, isDelegateOrOwner and
     * hasSocialUser.
     */
    BinderObject binderObject;
    /**
     * Replaced by each subscribeSignatureFiles result, then edited in place by the created,
     * updated and deleted signature-file callbacks before each recount.
     */
    private List<SignatureFile> signatureFiles;
    /**
     * Replaced by each subscribeTransactions result, then edited in place by the transaction
     * callbacks; updatePendingTransactions treats null as an empty list.
     */
    private List<BinderTransaction> transactions;
    /**
     * Host-app controller looked up by binder id in onViewCreate. Its listeners take over
     * add-files, share, avatar clicks and chat deletion, and every use checks it for null first.
     */
    private ChatControllerImpl chatController;
    /**
     * Filled from the has_board_owner_delegate key of fetchOwnerCap; it stays false until that
     * reply arrives with the key.
     */
    private boolean boardOwnerHasDelegate;
    /**
     * Feature tags from fetchOwnerCap. While the map is null, or a key is absent, hasAddFile and
     * hasCopyMoveToAnotherBinder answer true.
     */
    private Map<String, String> tags;

    /**
     * The load strategy
     **/
    private Long baseFeedSequence = null; // The base feed sequence
    /**
     * setEntityBase sets this together with entitySequence. While both are set and no base
     * sequence is known, reloadFeeds first looks up the entity to find the feed to centre the
     * window on, then clears both.
     */
    private String entityId = null; // The entity id
    private Long entitySequence = null; // The entity sequence

    /**
     * The loaded feeds
     **/
    private final LinkedList<BinderFeed> feeds = new LinkedList<>();
    /**
     * True when the window reaches the latest feed. Created feeds are then appended to the window
     * and forward loading stops. The newest branch of reloadFeeds or an empty forward load sets
     * it; loading around a base sequence clears it. The window in feeds keeps its first element as
     * the backward reference and its last element as the forward reference.
     */
    private boolean newestLoaded = false;
    /**
     * Stays null until onBinderLoadSuccess runs. hasSocialUser uses the null to choose between the
     * summary binder and the loaded binderObject.
     */
    private Boolean binderUpToDate = null; // Is binder up-to-data
    /**
     * Set by setFront; clearUnreadMessages marks the binder read only while it is true.
     */
    private boolean front; //The page is on the foreground
    /**
     * Guards syncLocalBoard so the local board sync is issued once between cleanups; cleanup
     * resets it.
     */
    private boolean localBoardSynced;

    /**
     * Returns false for null. Otherwise it tries reference identity first and then BinderUtil's
     * comparison. The copy callbacks use it to tell the view whether the target binder is this
     * chat.
     */
    private boolean isSameBinder(UserBinder binder) {
        if (binder == null)
            return false;
        return this.binder == binder || BinderUtil.isSameUserBinder(this.binder, binder);
    }

    @NonNull
    private String getDisplayName(ContentResolver resolver, Uri contentUri) {
        String displayName = "";
        Cursor cursor = resolver.query(contentUri, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex answers -1 when the provider does not expose a display-name
                // column, so that case keeps the empty default.
                if (nameIndex != -1) {
                    displayName = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * Subscribes to the binder's pending-invite feeds. Each completion only recomputes the badge
     * from binderObject and ignores the delivered collection; errors are only logged. It does
     * nothing after cleanup.
     */
    private void loadPendingInvites() {
        if (feedsInteractor != null) {
            feedsInteractor.subscribePendingInvites(new Interactor.Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> feeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    updatePendingInvitesBadge();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * With no loaded binder object it returns before touching the view. A user with no member
     * record always gets 0, because the null check wraps all three conditions. Otherwise the view
     * shows binderObject's pending-invite count when one condition holds, or 0.
     */
    private void updatePendingInvitesBadge() {
        if (binderObject == null) {
            return;
        }
        // show the pending invites to an owner with a delegate, to a delegate, or when member approval is enabled
        BinderMember myself = binderObject.getMyselfInBinder();
        if (mView != null) {
            // In the owner case the delegate comes from the current user's own profile. The
            // delegate case instead uses boardOwnerHasDelegate from fetchOwnerCap, so it reads
            // false until that reply arrives.
            if (myself != null &&
                    ((myself.isOwner() && MyProfileInteractorImpl.getInstance().hasDelegate()) || // both must be true
                            (myself.isDelegate() && ownerHasDelegate())
                            || binderObject.isMemberApproveEnabled())) {
                mView.showPendingInvites(binderObject.getPendingInvitesCount());
            } else {
                mView.showPendingInvites(0);
            }
        }
    }

    /**
     * Pushes write permission and the inactivated state to the send area, then redraws the list.
     * It is called after a load, when the current user's member record changes and on binder
     * updates, and returns early before a view or binder object exists.
     */
    private void refreshChatUi() {
        if (mView == null || binderObject == null) {
            return;
        }
        boolean canWrite = canWrite();
        mView.refreshSendChatUI(canWrite, binderObject.isInactivated());
        mView.notifyListDataChanged();
    }

    /**
     * Scans the loaded binder's members for the current user. If none is found the chat is closed
     * through the host's delete listener. onBinderMembersDeleted calls it without looking at which
     * members were deleted.
     */
    private void checkMyselfRemoved() {
        if (binderInteractor == null) {
            return;
        }
        BinderObject binder = binderInteractor.getBinder();
        boolean removed = true;
        for (BinderMember m : binder.getMembers()) {
            if (m.isMyself()) {
                removed = false;
                break;
            }
        }
        if (removed) {
            // that's me be removed, we should close this chat
            fireChatDeleteEvent();
        }
    }

    /**
     * Forwards the removal to the listener registered on the chat controller with a null event
     * argument. Nothing happens without a view, a controller or a listener.
     */
    private void fireChatDeleteEvent() {
        if (mView == null || chatController == null) {
            return;
        }
        if (chatController.getOnChatDeleteEventListener() != null) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
        }
    }

    /**
     * Counts the signature files waiting for the current user as the current signee. It expects
     * signatureFiles to be assigned and a view to be attached, because it reads both directly.
     */
    private void updatePendingDocuments() {
        List<SignatureFile> signatureFileForMe = new ArrayList<>();
        for (SignatureFile file: signatureFiles) {
            // sign status 20: waiting for the current signee
            if (file.getSignStatus() == 20 && file.getCurrentSignee() != null &&
                    file.getCurrentSignee().getActor().isMyself()) {
                signatureFileForMe.add(file);
            }
        }

        // The view gets the number of matches. For example, two files waiting on me and one
        // waiting on another signee gives 2, and no match gives 0.
        if (signatureFileForMe.size() > 0) {
            mView.showPendingDocuments(signatureFileForMe.size());
        } else {
            mView.showPendingDocuments(0);
        }
    }

    /**
     * Counts transactions that are non-null, assigned to the current user and have a status of at
     * most 30. For example, statuses 10, 30 and 40 assigned to me give 2; a null list gives 0.
     */
    private void updatePendingTransactions() {
        List<BinderTransaction> assignedTransactions = new ArrayList<>();
        if (transactions != null) {
            for (BinderTransaction transaction : transactions) {
                if (transaction != null && transaction.isAssignedToMe() && transaction.getStatus() <= 30) {
                    assignedTransactions.add(transaction);
                }
            }
        }

        if (assignedTransactions.size() > 0) {
            mView.showPendingTransactions(assignedTransactions.size());
        } else {
            mView.showPendingTransactions(0);
        }
    }

    /**
     * The flag is set as soon as the sync call is issued, not when it finishes, so later created
     * feeds on a local binder do not start another sync before cleanup.
     */
    private void syncLocalBoard() {
        if (!localBoardSynced) {
            LocalBoardUtils.syncLocalBoard(binderObject.getObjectId(), new SyncLocalBoardCallback(this));
            localBoardSynced = true;
        }
    }

    /**
     * initialize takes its feeds interactor only from this package-private method, so a subclass
     * in the package can change the implementation the presenter drives.
     */
    BinderFeedsInteractor createFeedsInteractor() {
        return new BinderFeedsInteractorImpl();
    }

    /**
     * initialize takes the binder interactor only from this method; onViewCreate later initialises
     * whatever it returns.
     */
    BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * initialize takes the file and folder interactor only from this method; onViewCreate
     * initialises it against binderObject.
     */
    BinderFileFolderInteractor createFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    @Override
    public void initialize(UserBinder userBinder) {
        BusProvider.getInstance().register(this);

        binder = userBinder;
        feedsInteractor = createFeedsInteractor();
        binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());
        feedsInteractor.init(binderObject, this);

        binderInteractor = makeBinderInteractor();
        fileFolderInteractor = createFileFolderInteractor();
        relationManager = MEPCoreManager.getInstance().getRelationManager();
    }

    @Override
    public void setCopiedFeed(BinderFeed feed) {
        this.copiedFeed = feed;
    }

    @Override
    public void setCopiedFiles(List<BinderFile> files) {
        this.copiedFiles = files;
    }

    /**
     * Called when feeds are added to the binder. A local binder first triggers its one-time board
     * sync. The window is extended only while a view is attached and the newest feeds are loaded;
     * the parameter hides the field of the same name, hence this.feeds.
     */
    @Override
    public void onBinderFeedsCreated(List<BinderFeed> feeds) {
        Log.d(TAG, "onBinderFeedsCreated()");
        if (binderObject != null && binderObject.isLocal()) {
            syncLocalBoard();
        }
        //Update the list UI
        if (mView != null) {
            // For example, when older history is shown and 3 feeds arrive while the list is not at
            // its last position, the badge shows 3, the view still hears of the additions with
            // newestLoaded false, and the window stays unchanged.
            if (!newestLoaded && !mView.isLastPosition()) {
                mView.showNewMessageBadge(true, feeds.size());
            }
            mView.notifyItemsAdded(feeds, newestLoaded);
            // Append the 'ADDED' feeds when the newest loaded
            if (newestLoaded) {
                this.feeds.addAll(feeds);
            }
            updatePendingInvitesBadge();
        }

        // clear unread messages if client is in foreground
        if (ApplicationDelegate.getInstance().isForeground() && feeds != null && feeds.size() > 0) {
            for (BinderFeed feed : feeds) {
                if (feed.isServerFeed()) {
                    // mark as read only when the new feed is from server.
                    clearUnreadMessages();
                    break;
                }
            }
        }
    }

    /**
     * Updated feeds are already part of the window, so only the view and the invite badge are
     * refreshed. Read marking follows the same server-feed rule as for created feeds.
     */
    @Override
    public void onBinderFeedsUpdated(List<BinderFeed> feeds) {
        Log.d(TAG, "onBinderFeedsUpdated()");
        //Update the list UI
        if (mView != null) {
            mView.notifyItemsUpdated(feeds);
            updatePendingInvitesBadge();
        }

        // clear unread messages if client is in foreground
        if (ApplicationDelegate.getInstance().isForeground() && feeds != null && feeds.size() > 0) {
            for (BinderFeed feed : feeds) {
                if (feed.isServerFeed()) {
                    // mark as read only when the new feed is from server.
                    clearUnreadMessages();
                    break;
                }
            }
        }
    }

    /**
     * Removes the deleted feeds from the window by equality and tells the view. Both steps are
     * skipped while no view is attached.
     */
    @Override
    public void onBinderFeedsDeleted(List<BinderFeed> feeds) {
        Log.d(TAG, "onBinderFeedsDeleted()");
        //Update the list UI
        if (mView != null) {
            this.feeds.removeAll(feeds);
            mView.notifyItemsDeleted(feeds);
        }
    }

    /**
     * Reloads only when the window shows the newest feeds; a window centred on older history is
     * kept as it is.
     */
    @Override
    public void onBinderTooManyFeeds() {
        Log.d(TAG, "onBinderTooManyFeeds()");

        // Reload the newest
        if (isLoadNewest()) {
            reloadFeeds();
        }
    }

    /**
     * Runs the base cleanup first. It then cleans up and nulls each interactor so later callbacks
     * fall through their null checks, drops the copied feed and files, the pending resource and
     * file and the cached page elements, resets the sync flag and unregisters from the bus. The
     * feeds window, signatureFiles and transactions keep their contents.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (feedsInteractor != null) {
            feedsInteractor.cleanup();
            feedsInteractor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }

        copiedFeed = null;
        copiedFiles = null;
        pendingResource = null;
        pendingFile = null;

        elements.set(null);

        localBoardSynced = false;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(ChatView view) {
        super.onViewCreate(view);
        showProgress();
        // load binder
        binderInteractor.init(this);
        binderInteractor.setOnTransactionCallback(this);
        fileFolderInteractor.init(binderObject, null, this);
        binderInteractor.load(binder, null);

        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(), "ChatController");
    }

    @Override
    public String getFeedContentText(BinderFeed feed) {
        String text = null;
        String actorname = BinderFeedUtil.getActorName(feed);
        switch (feed.getType()) {
            case 200:
            case 201: {
                // only a page creation whose preview failed (subtype 6) gets a text
                int subType = BinderFeedUtil.getFeedPageCreateSubType(feed);
                if (subType != 6) {
                    return null;
                }
                BinderResource binderResource = feed.getResource();
                if (binderResource != null && !TextUtils.isEmpty(binderResource.getName())) {
                    text = ApplicationDelegate.getString(R.string.failed_to_generate_preview_pages, binderResource.getName());
                } else {
                    text = ApplicationDelegate.getString(R.string.failed_to_generate_preview_page_for_this_file);
                }
            }
            break;
            case 500: {
                // joined, or members added by the actor; login type 100 is a bot
                BinderMember actor = feed.getActor();
                BinderMember effectedUser = feed.getEffectedUser();
                // The same actor and affected user means someone joined on their own. Different
                // users means the actor added someone: a bot by its name, or members by their full
                // names joined with commas, so two members read "A, B".
                if (actor != null && effectedUser != null && !StringUtils.equals(actor.getUserId(), effectedUser.getUserId())) {
                    if (effectedUser.getLoginType() == 100) {
                        text = ApplicationDelegate.getString(R.string.Msg_Add_Bot, actorname, BinderFeedUtil.getEffectUserName(feed));
                    } else {
                        String members = StringUtils.join(BinderFeedUtil.getEffectedUsersWithFullName(feed), ", ");
                        text = ApplicationDelegate.getString(R.string.Msg_Invite_Binder_Member, actorname, members);
                    }
                } else {
                    text = ApplicationDelegate.getString(R.string.joined, actorname);
                }
            }
            break;
            case 501: { // Binder Left
                text = ApplicationDelegate.getString(R.string.Msg_Leave_Binder, actorname);
            }
            break;
            case 502: { // Binder New Member
                // The names are joined before the bot check. If there are none, the generic Member
                // string is used so the invite sentence still reads.
                String members = StringUtils.join(BinderFeedUtil.getEffectedUsersWithFullName(feed), ", ");
                if (feed.getEffectedUser() != null && feed.getEffectedUser().getLoginType() == 100) {
                    text = ApplicationDelegate.getString(R.string.Msg_Add_Bot, actorname, members);
                } else {
                    if (TextUtils.isEmpty(members)) {
                        members = ApplicationDelegate.getString(R.string.Member);
                    }
                    text = ApplicationDelegate.getString(R.string.Msg_Invite_Binder_Member, actorname, members);
                }

            }
            break;
            case 503: { // Binder New Member Declined
                text = ApplicationDelegate.getString(R.string.declined_to_join, actorname);
            }
            break;
            case 504:
            case 505: { // 504: invitation canceled, 505: member removed
                BinderMember effectedUser = feed.getEffectedUser();
                if (effectedUser != null && effectedUser.getLoginType() == 100) {
                    text = ApplicationDelegate.getString(R.string.feed_relationship_remove_bot, actorname, BinderFeedUtil.getEffectUserName(feed));
                } else {
                    // Users who are not bots get the cancel wording for 504 and the removal
                    // wording for 505.
                    int feedType = feed.getType();
                    if (feedType == 504) {
                        text = ApplicationDelegate.getString(R.string.Msg_cancle_invitation, actorname, BinderFeedUtil.getEffectUserName(feed));
                    } else if (feedType == 505) {
                        text = ApplicationDelegate.getString(R.string.x_remove_binder_member, actorname, BinderFeedUtil.getEffectUserName(feed));
                    } else {
                        return null;
                    }
                }
            }
            break;
            case 506: { // member role changed
                BinderMember member = feed.getEffectedUser();
                if (member != null) {
                    // Viewer is tested before editor, and an editor who is also a delegate gets
                    // the delegate wording. Any other role, or a missing affected user, gets the
                    // generic role-change text.
                    if (member.isViewer()) {
                        text = ApplicationDelegate.getString(R.string.x_changed_role_to_viewer,
                                actorname,
                                BinderFeedUtil.getEffectUserName(feed));
                    } else if (member.isEditor()) {
                        text = ApplicationDelegate.getString(member.isDelegate() ? R.string.x_changed_role_to_delegate : R.string.x_changed_role_to_editor, actorname,
                                BinderFeedUtil.getEffectUserName(feed));
                    } else {
                        text = ApplicationDelegate.getString(R.string.x_changed_role,
                                actorname,
                                BinderFeedUtil.getEffectUserName(feed));
                    }
                } else {
                    text = ApplicationDelegate.getString(R.string.x_changed_role,
                            actorname,
                            BinderFeedUtil.getEffectUserName(feed));
                }
            }
            break;
            case 250: { // files deleted
                int page_count = feed.getFileCount();
                // A count of 3 gives the "deleted 3 files" wording; 1 or 0 gives the single-file
                // wording.
                if (page_count > 1) {
                    text = ApplicationDelegate.getString(R.string.deleted_n_files, actorname, page_count);
                } else {
                    text = ApplicationDelegate.getString(R.string.deleted_a_file, actorname);
                }
            }
            break;
            case 101: { // binder renamed
                text = ApplicationDelegate.getString(R.string.renamed_this_binder_to, actorname, feed.getBinderName());
            }
            break;
            case 100: { // conversation started
                text = ApplicationDelegate.getString(R.string.user_started_this_conversation, actorname);
            }
            break;
            case 240: { // pages viewed
                // More than one page uses the counted form, with the count as the only argument;
                // one page or fewer uses the single-page wording. Neither names the actor.
                if (feed.getPageCount() > 1) {
                    text = ApplicationDelegate.getString(R.string.viewed_pages, feed.getPageCount());
                } else {
                    text = ApplicationDelegate.getString(R.string.viewed_a_page);
                }
            }
            break;
            case 700: { // folder created
                String folderName = feed.getFolderName();
                text = ApplicationDelegate.getString(R.string.created_a_folder_, actorname, folderName);
            }
            break;
            case 701: { // folder renamed
                String folderName = feed.getFolderName();
                text = ApplicationDelegate.getString(R.string.renamed_a_folder_to, actorname, folderName);
            }
            break;
            case 703: { // folder deleted
                String folderName = feed.getFolderName();
                text = ApplicationDelegate.getString(R.string.deleted_a_folder_, actorname, folderName);
            }
            break;
            case 270: { // file renamed
                String fileName = feed.getFeedFileName();
                text = ApplicationDelegate.getString(R.string.renamed_a_file_, actorname, fileName);
            }
            break;
            case 272: { // file moved
                String fileName = feed.getFileName();
                // Without a file name the generic moved wording is used, and neither form names
                // the actor.
                if (TextUtils.isEmpty(fileName)) {
                    text = ApplicationDelegate.getString(R.string.moved_a_file);
                } else {
                    text = ApplicationDelegate.getString(R.string.moved_a_file_, fileName);
                }
            }
            break;
            case 1110: // member removal request
            case 1100: { // member invitation request
                String members = StringUtils.join(BinderFeedUtil.getEffectedUsersWithFullName(feed), ", ");
                // Defaults to an empty string so the approved and rejected texts always get their
                // fourth argument, even when the feed has no delegate.
                String delegateName = "";
                if (feed.getDelegate() != null) {
                    delegateName = UserNameUtil.getActorFullName(feed.getDelegate());
                }

                // StringUtils.isEmpty is also true for null, so a delegate whose full name comes
                // back null ends up as an empty string.
                if (StringUtils.isEmpty(delegateName)) {
                    delegateName = "";
                }
                // status 10: waiting for approval, 20: approved, 30: rejected
                if (feed.getType() == 1110) {
                    // The waiting text names the actor, the members and the binder title. The
                    // approved and rejected texts also name the delegate, and any other status
                    // gives an empty string.
                    if (feed.getStatus() == 10) {
                        text = ApplicationDelegate.getString(R.string.FR_remove_waiting_approval, actorname, members, BinderUtil.getDisplayTitle(binder));
                    } else if (feed.getStatus() == 20) {
                        text = ApplicationDelegate.getString(R.string.FR_remove_approved, actorname, members, BinderUtil.getDisplayTitle(binder), delegateName);
                    } else if (feed.getStatus() == 30) {
                        text = ApplicationDelegate.getString(R.string.FR_remove_rejected, actorname, members, BinderUtil.getDisplayTitle(binder), delegateName);
                    } else {
                        text = "";
                    }
                } else {
                    if (feed.getStatus() == 10) {
                        text = ApplicationDelegate.getString(R.string.FR_invite_waiting_approval, actorname, members, BinderUtil.getDisplayTitle(binder));
                    } else if (feed.getStatus() == 20) {
                        text = ApplicationDelegate.getString(R.string.FR_invite_approved, actorname, members, BinderUtil.getDisplayTitle(binder), delegateName);
                    } else if (feed.getStatus() == 30) {
                        text = ApplicationDelegate.getString(R.string.FR_invite_rejected, actorname, members, BinderUtil.getDisplayTitle(binder), delegateName);
                    } else {
                        text = "";
                    }
                }
            }
            break;
            case 1210: { // bot or integration created
                // A bot user with login type 100 gets the bot wording. A missing bot user or any
                // other login type gets the integration wording.
                BinderMember user = feed.getBotUser();
                if (user != null && user.getLoginType() == 100) {
                    text = ApplicationDelegate.getString(R.string.feed_bot_create, actorname);
                } else {
                    text = ApplicationDelegate.getString(R.string.feed_integration_create, actorname);
                }
            }
            break;
            case 1211: { // bot or integration deleted
                BinderMember user = feed.getBotUser();
                if (user != null && user.getLoginType() == 100) {
                    text = ApplicationDelegate.getString(R.string.feed_bot_delete, actorname);
                } else {
                    text = ApplicationDelegate.getString(R.string.feed_integration_delete, actorname);
                }
            }
            break;
            case 1202: { // signature file renamed
                String name = feed.getFeedSignatureFileName();
                text = ApplicationDelegate.getString(R.string.x_renamed_a_file_, actorname, name);
            }
            break;
            case 1201: { // signature file deleted
                text = ApplicationDelegate.getString(R.string.deleted_a_file, actorname);
            }
            break;
            case 104: { // message recalled or deleted
                // The enable_recall flag only picks the wording at render time, so switching it
                // changes how existing 104 feeds read.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_recall)) {
                    text = ApplicationDelegate.getString(R.string.recalled_a_message, actorname);
                } else {
                    text = ApplicationDelegate.getString(R.string.deleted_a_message_, actorname);
                }
            }
            break;
            case 606: { // todo attachment removed
                BinderReference tr = feed.getTodoReference();
                String attachmentName = BinderReferenceUtil.getFileName(tr);
                text = ApplicationDelegate.getString(R.string.x_removed_an_attachment_file_name, actorname, attachmentName);
            }
            break;
            default:
                text = "";
                break;
        }
        return text;
    }

    @Override
    public boolean canAnnotate(BinderFeed feed) {
        if (binder == null) {
            return false;
        }

        boolean canAnnotate = false;
        if (canWrite()) {
            BinderPage binderPage = feed.getFirstPage();
            if (binderPage != null) {
                canAnnotate = BinderPageUtil.isAnnotationAvailable(binderPage);
            }
        }
        return canAnnotate;
    }

    @Override
    public String getBinderDescription(BinderFeed feed) {
        String useName = null;

        if (binderObject.getOwner() != null) {
            useName = binderObject.getOwner().getName();
        }

        String dateString = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), feed.getTimestamp(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return ApplicationDelegate.getString(R.string.This_conversation_was_initiated_by, TextUtils.isEmpty(useName) ? "" : useName, dateString);
    }

    @Override
    public void sendTypeIndication() {
        if (binderInteractor != null) {
            binderInteractor.sendTypingIndication(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    @Override
    public void setSendNotificationOff(boolean isOff) {
        if (binderInteractor != null) {
            binderInteractor.setSendNotificationOff(isOff);
        }
    }

    @Override
    public void createBinderTodoWithMessage(String text, List<String> mentionedUserIds) {
        createTodo(text, null, mentionedUserIds);
    }

    @Override
    public void createUrlFile(String name, BinderFolder folder, String url) {
        FileImportInteractor fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binderObject);
        fileImportInteractor.createUrlFile(folder, name, url, false, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void createCommentOffline(String content, String commentId, long pageNumber, String filePageId, List<String> mentionedUserIds) {
        if (feedsInteractor != null) {
            String originalText = content;
            Map<?, ?> filterMap = BBCodeMaps.getFilterMap();
            // replaceAll reads each key as a regular expression, and each entry is applied to the
            // output of the previous one in map order, so map keys must be valid patterns.
            for (Map.Entry<?, ?> entry : filterMap.entrySet()) {
                content = content.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            if (content.equals(originalText)) originalText = null;
            feedsInteractor.sendTextMessage(content, originalText, mentionedUserIds, null, new Interactor.Callback<BinderFeed>() {
                @Override
                public void onCompleted(BinderFeed result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateCommentOffline(@NonNull BinderFeed feed, String content, List<String> mentionedUserIds) {
        if (feedsInteractor != null) {
            String originalText = content;
            Map<?, ?> filterMap = BBCodeMaps.getFilterMap();
            for (Map.Entry<?, ?> entry : filterMap.entrySet()) {
                content = content.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            if (content.equals(originalText)) originalText = ""; // if the same

            feedsInteractor.updateTextMessage(feed, content, originalText, mentionedUserIds, false, null, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }

            });
        }
    }

    @Override
    public void setForwardTodo(BinderTodo todo) {
        this.copiedTodo = todo;
    }


    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_COPY_CHAT_TO: { // copy chat text to another binder
                // The target binder is the event source and the text is the "data" entry of the
                // tag bundle. A missing bundle or empty text ends handling before anything is
                // created.
                UserBinder tarBinder = (UserBinder) event.getSource();
                String msg = null;
                Bundle bundle = (Bundle) event.getTag();
                if (bundle != null) {
                    msg = bundle.getString("data");
                }

                if (TextUtils.isEmpty(msg)) {
                    return;
                }

                Log.d(TAG, "chat copy \"{}\" to binder {}:", msg, tarBinder.getName());
                // Builds a separate interactor pair for the target binder instead of using this
                // chat's. The feeds interactor gets no callback, and the binder interactor is
                // cleaned up right after the forward is issued; progress is hidden on either
                // outcome.
                BinderObject binderObj = new BinderObject();
                binderObj.setObjectId(tarBinder.getBinderId());
                BinderInteractor binderInteractor = new BinderInteractorImpl();
                binderInteractor.init(null);
                binderInteractor.load(tarBinder.getBinderId(), null);
                BinderFeedsInteractor feedsInteractor = new BinderFeedsInteractorImpl();
                feedsInteractor.init(binderObj, null);
                showProgress();
                feedsInteractor.forwardTextMessage(msg, null, null, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                    }
                });
                binderInteractor.cleanup();
                break;
            }
            case ActionEvent.ACTION_COPY_TODO_TO: { //copy todo to other board
                UserBinder tarBinder = (UserBinder) event.getSource();
                Log.d(TAG, "todo copy to binder: {}", tarBinder == null ? null : tarBinder.getName());
                if (copiedTodo != null && tarBinder != null) {
                    showProgress();
                    TodoProfileInteractor todoInteractor = new TodoProfileInteractorImpl();
                    todoInteractor.init(copiedTodo, null);
                    todoInteractor.copyTodo(tarBinder, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            PostActivityUtil.postCopyTodoActivityLog(binder, tarBinder, copiedTodo);
                            copiedTodo = null;
                            hideProgress();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyTodo errorCode = {}, message = {}", errorCode, message);
                            copiedTodo = null;
                            hideProgress();
                        }
                    });
                }
                break;
            }
            case ActionEvent.ACTION_COPY_FEED_RESOURCE_TO: { // copy the feed resource to another binder
                int flag = event.getArguments().getInt("action_module");
                // Returns unless action_module equals 2 and both the feeds interactor and a stored
                // feed exist; in that case copiedFeed is kept for a later event.
                if (flag != 2 || feedsInteractor == null || copiedFeed == null) {
                    return;
                }

                // The folder is optional. Without a BinderFolderVO argument the copy is made with
                // a null target folder.
                BinderFolderVO folderVO = Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder targetFolder = null;
                if (folderVO != null) {
                    targetFolder = folderVO.toBinderFolder();
                }

                // A null target clears the stored feed, so a later event cannot copy it by
                // accident.
                UserBinder bindr = (UserBinder) event.getSource();
                if (bindr == null) {
                    copiedFeed = null;
                    return;
                }
                feedsInteractor.copyFeedResource(copiedFeed, bindr, targetFolder, null, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (mView != null) {
                            // Passing isSameBinder lets the view treat a copy into this very chat
                            // differently from one into another binder.
                            mView.onCopyFeedResourceSuccess(bindr, isSameBinder(bindr));
                        }

                        copiedFeed = null;
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                        if (mView != null) {
                            mView.onCopyFeedResourceFailed();
                        }
                        copiedFeed = null;
                    }
                });
                break;
            }
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_SHARE_PUBLIC_LINK: { // email the public link
                // The link type selects what is emailed: 2 sends pendingResource through this
                // chat's binder interactor and 1 sends pendingFile through a new file interactor;
                // other values send nothing. The selected contacts' emails are collected in order,
                // and a null selection gives an empty list.
                int linkType = event.getArguments().getInt("email_public_link_type");
                List<ContactInfo> selectedContacts = (List<ContactInfo>) event.getSource();
                event.getArguments().getString("email_public_link_url");

                List<String> emails = new ArrayList<>();
                if (selectedContacts != null) {
                    for (ContactInfo contact : selectedContacts) {
                        emails.add(contact.getEmail());
                    }
                }

                if (linkType == 2) {
                    if (binderInteractor != null && pendingResource != null) {
                        binderInteractor.emailPublicViewUrl(pendingResource, emails, null, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                pendingResource = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                pendingResource = null;
                            }
                        });
                    }
                } else if (linkType == 1) {
                    if (pendingFile == null) {
                        return;
                    }
                    // use fileFolderInteractor to share.
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.init(binderObject, null, null);
                    List<BinderFile> fileList = new ArrayList<>();
                    fileList.add(pendingFile);
                    interactor.emailPublicViewUrl(null, fileList, null, emails, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            pendingFile = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            pendingFile = null;
                        }
                    });
                }

                break;
            }
            case ActionEvent.ACTION_COPY_FILE_TO: { // copy the files to another binder
                // Uses the same action_module gate as the feed copy. Unlike it, a missing
                // interactor or file list here simply skips the copy and keeps copiedFiles.
                int flag = event.getArguments().getInt("action_module");
                if (flag != 2) {
                    return;
                }
                BinderFolderVO folderVO = Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder targetFolder = null;
                if (folderVO != null) {
                    targetFolder = folderVO.toBinderFolder();
                }
                final UserBinder bindr = (UserBinder) event.getSource();
                if (bindr == null) {
                    copiedFiles = null;
                    return;
                }
                if (fileFolderInteractor != null && copiedFiles != null) {
                    // The enable_suppress_feed_for_copy_file flag is read once per event and
                    // passed to copyFiles with the target binder id and folder.
                    final boolean suppressFeed = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                    fileFolderInteractor.copyFiles(copiedFiles, bindr.getBinderId(), targetFolder, null, suppressFeed, false, new Interactor.Callback<List<BinderFile>>() {
                        @Override
                        public void onCompleted(List<BinderFile> result) {
                            if (mView != null) {
                                mView.onCopyFeedResourceSuccess(bindr, isSameBinder(bindr));
                            }

                            copiedFiles = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                            if (mView != null) {
                                mView.onCopyFeedResourceFailed();
                            }

                            copiedFiles = null;
                        }
                    });
                }
                break;
            }
            case ActionEvent.ACTION_ADD_BUTTON_CLICKED: { // add page requested from the chat
                // Calls the view's add-page action only when the REQUEST_FROM argument is "CHAT"
                // and a view is attached. A missing bundle skips it, and handling then continues
                // into the scroll case.
                Bundle args = event.getArguments();
                if (args != null) {
                    String fromClass = args.getString("REQUEST_FROM");
                    if ("CHAT".equals(fromClass) && mView != null) {
                        mView.addPageButtonClicked();
                    }
                }
                // falls through to scrolling to the event's feed
            }
            case ActionEvent.ACTION_SCROLL_TO_FEED: { // scroll to feed
                // A null source ends handling without scrolling; otherwise the view scrolls to
                // that feed.
                BinderFeed scrollfeed = (BinderFeed) event.getSource();
                if (scrollfeed == null) {
                    return;
                }
                if (mView != null) {
                    mView.scrollToFeed(scrollfeed, true);
                }
                break;
            }
        }
    }

    @Override
    public void requestFilePublicViewUrlForShare(BinderFile file, List<BinderPage> selectPages) {
        if (file == null) {
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }

        pendingFile = file;
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.requestPublicViewUrl(Arrays.asList(file), selectPages, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.onPageRequestPublicViewUrlSuccess(file, selectPages, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (mView != null) {
                    mView.hideProgress();
                    mView.onPageRequestPublicViewUrlFailed(code, message);
                }
            }
        });
    }

    @Override
    public void requestBinderEmailAddress() {
        if (binderInteractor != null) {
            String binderEmail = binderInteractor.getBinderEmail();
            if (mView != null) {
                mView.showBinderEmail(binderEmail);
            }
        }
    }

    @Override
    public void updateDescription(String description) {
        if (binderInteractor != null) {
            binderInteractor.updateDescription(description, null);
        }
    }

    @Override
    public void setFavorite(@NonNull BinderFeed feed, boolean favorite) {
        if (feedsInteractor != null) {
            showProgress();
            feedsInteractor.setFavorite(feed, favorite, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void createTodo(String name, String description, List<String> mentionedUserIds) {
        if (feedsInteractor != null) {
            feedsInteractor.createTodo(name, description, mentionedUserIds, new Interactor.Callback<BinderTodo>() {
                @Override
                public void onCompleted(BinderTodo result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void createVoiceMessageFeed(String mentions) {
        if (feedsInteractor != null) {
            BinderFeed feed = feedsInteractor.createVoiceMessageFeed(mentions);
            if (mView != null) {
                mView.startRecording(feed);
            }
        }
    }

    @Override
    public void sendVoiceMessage(BinderFeed feed, String voicePath, long duration, String messageAck) {
        if (feedsInteractor != null) {
            feedsInteractor.sendVoiceMessage(feed, voicePath, duration, messageAck, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "sendVoiceMessage success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void deletePageFeed(BinderFeed feed) {
        if (feed != null) {
            boolean hasResource = false;
            String resName = feed.getResourceName();
            if (resName != null && resName.length() > 0) {
                hasResource = true;
            }
            deleteFeed(feed, hasResource);
        }
    }

    @Override
    public void deleteFeed(@NonNull BinderFeed feed, boolean withResource) {
        if (feed == null) {
            return;
        }
        if (feedsInteractor != null) {
            feedsInteractor.deleteFeed(feed, withResource, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void fetchPublicViewUrlForShare(final BinderFeed feed, final BinderResource resource) {
        if (binderInteractor != null) {
            pendingResource = resource;
            showProgress();
            binderInteractor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (mView != null) {
                        mView.onResourceRequestPublicViewUrlSuccess(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideProgress();
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (mView != null) {
                        mView.onResourceRequestPublicViewUrlFailed(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public List<BinderPageElement> getPageElements(BinderPage binderPage) {
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(binderPage, null);
        interactor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> result) {
                elements.set(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elements.get();
    }

    @Override
    public void requestDownloadUrl(final String versionUrl, final BinderResource resource) {
        if (resource == null) {
            return;
        }
        final String name = resource.getNameWithExt();
        if (binderInteractor != null) {
            showProgress();
            binderInteractor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {

                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);

                    //update the download link
                    String link = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binder.getBinderId() + versionUrl;
                    // The token runs from the last "&t=" to the end and keeps its prefix. For
                    // example, versionUrl "/v1" and a downloadUrl ending "&s=1&t=abc" give domain
                    // + "/board/" + id + "/v1&t=abc".
                    String token = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    String downloadLink = link + token;
                    if (mView != null) {
                        mView.onRequestDownloadUrlSuccess(downloadLink, name);
                    }
                    hideProgress();
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (mView != null) {
                        mView.onRequestDownloadUrlFailed(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void requestDownloadUrl(final String versionUrl, final List<BinderPage> selectPages, boolean isOriginalFormat) {
        if (selectPages == null || selectPages.isEmpty()) {
            return;
        }

        BinderPage binderPage = selectPages.get(0);
        String name = binderPage.getFile() != null ? binderPage.getFile().getName() : null;
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(binderPage.getSequence());
        }

        // page type 70 is a video
        if (binderPage.getType() == 70) {
            name = name + ".mp4";
        }

        if (!isOriginalFormat) {
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name = name + ".pdf";
        }
        final String finalName = name;

        if (mView != null) {
            mView.showProgress();
        }

        // use fileFolderInteractor to share.
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        // Requests the public URL for the selected pages only, with no file list, and builds the
        // download link the same way as for a resource.
        interactor.requestPublicViewUrl(null, selectPages, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                //update the download link
                String link = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binder.getBinderId() + versionUrl;
                String token = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                String downloadLink = link + token;
                if (mView != null) {
                    mView.hideProgress();
                    mView.onRequestDownloadUrlSuccess(downloadLink, finalName);
                }

            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (mView != null) {
                    mView.hideProgress();
                    mView.onRequestDownloadUrlFailed(code, message);
                }
            }
        });
    }

    @Override
    public boolean isOwner() {
        if (binder != null) {
            return binder.isOwner();
        }
        return false;
    }

    @Override
    public void clearUnreadMessages() {
        if (binder != null && front) {
            binder.markAsRead(null);
        }
    }

    @Override
    public boolean handleAddButtonClick() {
        if (binder != null && chatController != null && chatController.getAddFilesActionListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleShareResource(String resourceId, String resourceType, String url) {
        if (binder != null && chatController != null && chatController.getShareActionListener() != null) {
            chatController.getShareActionListener().onAction(null, new ShareData(resourceId, url));
            return true;
        }
        return false;
    }

    @Override
    public boolean handleShareResourceFailed(int errorCode, String message) {
        ShareResourceCallback callback = MXUICustomizer.getShareResourceCallback();
        if (callback != null) {
            callback.shareResourceFailed(errorCode, message);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleUserProfile(BinderMember member) {
        if (member != null && binder != null && chatController != null
                && chatController.getMemberAvatarClickedActionListener() != null) {
            chatController.getMemberAvatarClickedActionListener().onAction(null, new UserImpl(member));
            return true;
        }
        return false;
    }

    /**
     * Shares one meeting recording. It owns a separate binder interactor and loads the recording's
     * binder; once that binder is loaded or up to date, it looks up the record resource by
     * sequence and fetches its public URLs for the chat view. Other binder events are ignored.
     */
    private class MeetRecordSharer {

        /**
         * The outer presenter, kept so the callbacks can reach its current view and its progress
         * display.
         */
        final ChatPresenterImpl presenter;
        private final BinderInteractor interactor;
        private final BinderFeed feed;
        private final long recordSequence;

        MeetRecordSharer(@NonNull BinderFeed feed, long sequence) {
            this.presenter = ChatPresenterImpl.this;
            this.feed = feed;
            this.recordSequence = sequence;
            this.interactor = new BinderInteractorImpl();
            // Only load success and up-to-date start the share; load failures and every other
            // binder event do nothing.
            this.interactor.init(new BinderInteractor.OnBinderCallback() {
                @Override
                public void onBinderLoadSuccess(boolean upToDate) {
                    shareMeetRecord();
                }

                @Override
                public void onBinderLoadFailed(int errorCode, String message) {

                }

                @Override
                public void onBinderLoadError(int errorCode, String message) {

                }

                @Override
                public void onBinderUpToDate() {
                    shareMeetRecord();
                }

                @Override
                public void onBinderUpToDateFailed(int errorCode, String message) {

                }

                @Override
                public void onBinderMembersCreated(List<BinderMember> binderMembers) {

                }

                @Override
                public void onBinderMembersUpdated(List<BinderMember> binderMembers) {

                }

                @Override
                public void onBinderMembersDeleted(List<BinderMember> binderMembers) {

                }

                @Override
                public void onBinderThumbnailUpdated() {

                }

                @Override
                public void onBinderUpdated() {

                }

                @Override
                public void onBinderDeleted() {

                }

                @Override
                public void onBinderMemberTyping(BinderMember member, long type) {

                }

                @Override
                public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

                }

                @Override
                public void onBinderRoutingStatusUpdated() {
                }

                @Override
                public void onBinderRSVPUpdated() {
                }
            });
        }

        private void loadBinder(@NonNull UserBinder binder) {
            interactor.load(binder, null);
        }

        /**
         * A missing record resource releases the interactor without showing progress. Otherwise
         * the URLs go to the same view callbacks as fetchPublicViewUrlForShare, but
         * pendingResource is left untouched, and the interactor is released after either reply.
         */
        private void shareMeetRecord() {
            BinderResource resource = interactor.getMeetRecordResource(recordSequence);
            if (resource == null) {
                release();
                return;
            }
            presenter.showProgress();
            interactor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (presenter.mView != null) {
                        presenter.mView.onResourceRequestPublicViewUrlSuccess(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    presenter.hideProgress();
                    release();
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (presenter.mView != null) {
                        presenter.mView.onResourceRequestPublicViewUrlFailed(errorCode, message);
                    }
                    presenter.hideProgress();
                    release();
                }
            });
        }

        private void release() {
            interactor.cleanup();
        }
    }

    // called when the binder is loaded
    public void onBinderLoadSuccess(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        hideProgress();
        binderUpToDate = upToDate;
        if (!upToDate && mView != null) {
            // Show the loading view if the binder is not up to date now
            mView.addLoadingFootView();
        }

        // subscribe and load the feeds
        if (feedsInteractor != null) {
            // subscribeAllFeeds gets no callback of its own; the feed events reach the
            // OnBinderFeedCallback methods of this presenter, which was passed to the feeds
            // interactor in initialize.
            feedsInteractor.subscribeAllFeeds(null);
            reloadFeeds();
        }

        loadPendingInvites();

        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> result) {
                    // Each key is applied only when present in the reply. A missing key keeps the
                    // current value: false for the delegate flag and null tags, which leaves both
                    // tag switches on.
                    if (result.containsKey("has_board_owner_delegate")) {
                        boardOwnerHasDelegate = (boolean) result.get("has_board_owner_delegate");
                    }
                    if (result.containsKey("tags")) {
                        tags = (Map<String, String>) result.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });

            binderInteractor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> members) {
                    if (mView != null) {
                        mView.reloadBinderMembers(members);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });

            binderInteractor.fetchBots(new Interactor.Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> result) {
                    if (mView != null) {
                        mView.reloadBots(result);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });

            // Runs right after the member and bot requests are issued, not when they complete, so
            // the send area reflects binderObject as loaded.
            refreshChatUi();
        }

        if (fileFolderInteractor != null) {
            fileFolderInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> result) {
                    Log.i(TAG, "subscribeSignatureFiles onCompleted() called with: size = {}", result == null ? 0 : result.size());
                    signatureFiles = result;
                    updatePendingDocuments();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSignatureFiles() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }

        // Each result replaces transactions; the transaction callbacks then edit that list in
        // place and recount.
        binderInteractor.subscribeTransactions(new Interactor.Callback<List<BinderTransaction>>() {
            @Override
            public void onCompleted(List<BinderTransaction> result) {
                Log.i(TAG, "subscribeTransactions: size={}", result == null ? 0 : result.size());
                ChatPresenterImpl.this.transactions = result;
                updatePendingTransactions();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeTransactions(): errorCode = {}, message = {}", errorCode, message);
            }
        });

        // The relation is looked up once per load through the relation manager; isPendingRelation
        // reads the stored result.
        userRelation = relationManager.findRelation(binder);
        if (mView != null) {
            mView.onUserRelationPending(isPendingRelation());
        }
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {
        if (mView != null) {
            mView.showPendingInvites(0);
        }
    }

    @Override
    public void onBinderLoadError(int errorCode, String message) {

    }

    @Override
    public void onBinderUpToDate() {
        Log.d(TAG, "onBinderUpToDate");

        binderUpToDate = true;
        if (mView != null) {
            mView.removeLoadingFootView();
            mView.updateListUI();
        }

        // clear unread messages if client is in foreground
        clearUnreadMessages();
    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String message) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> binderMembers) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> list) {
        if (list == null) {
            return;
        }

        for (BinderMember m : list) {
            if (m.isMyself()) {
                // myself updated, delegate to binder page
                ActionEvent e = new ActionEvent(153);
                e.setTag(m);
                BusProvider.getInstance().post(e);
                refreshChatUi();
                updatePendingInvitesBadge();
                break;
            }
        }

        if (mView != null) {
            mView.notifyListDataChanged();
        }
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> binderMembers) {
        checkMyselfRemoved();
    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {
        if (mView != null) {
            refreshChatUi();
        }
    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long typingTime) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (mView != null) {
            this.mView.updateTypingIndicator(member, typingTime);
        }
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
        if (mView != null) {
            mView.onUserEnterBinder(readStatus);
        }
    }

    @Override
    public void joinMeet(UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId {}", userBinder.getSessionKey());
        if (TextUtils.isEmpty(userBinder.getSessionKey())) {
            return;
        }
        showProgress();
        LiveMeetManager.getInst().joinMeet(userBinder.getSessionKey(), new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                if (mView != null) {
                    mView.navigateToMeet(meetId);
                }
                hideProgress();
            }

            @Override
            public void onMeetJoinFailed(int code, String message) {
                hideProgress();
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

            }
        }, null);
    }

    @Override
    public void startScheduledMeet(UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        showProgress();
        LiveMeetManager.getInst().startScheduledMeet(userBinder, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                if (mView != null) {
                    mView.navigateToMeet(meetId);
                }
                hideProgress();
            }

            @Override
            public void onMeetStartFailed(int code, String message) {
                hideProgress();
            }
        }, null);
    }

    @Override
    public void cancelUploading(@NonNull BinderFeed feed) {
        if (feedsInteractor != null) {
            feedsInteractor.cancelUploadingFeed(feed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "cancelUploading(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean canWrite() {
        if (binderObject != null) {
            return binderObject.canWrite();
        }
        return false;
    }

    // Posts an upload request for the given file paths
    public void uploadFiles(List<String> filePaths) {
        if (filePaths == null || filePaths.size() <= 0) {
            return;
        }
        ActionEvent event = new ActionEvent(null, ActionEvent.ACTION_ON_UPLOAD_RESOURCE);
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_FROM", "CHAT");
        event.setArguments(bundle);
        event.setTag(filePaths);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void uploadOpenInFiles(UserBinder binder) {
        if (binder == null) {
            return;
        }
        UserBinder openedBinder = ApplicationDelegate.getInstance().getOpenedBinder();

        List<Uri> uris = ApplicationDelegate.getInstance().getOpenInUris();
        // Shared URIs belong to the binder that was opened to receive them. For any other binder,
        // or when there is nothing to upload, the method returns and leaves the URIs untouched.
        if (uris == null || uris.isEmpty() || openedBinder == null || !BinderUtil.isSameUserBinder(binder, openedBinder)) {
            return;
        }

        List<String> pathes = new ArrayList<>();
        final ContentResolver contentResolver = ApplicationDelegate.getContentResolver();
        if (contentResolver != null) {
            for (Uri uri : uris) {
                // The order of checks matters. The app's own weblink test runs first and creates a
                // URL file named after the URI; only URIs it rejects are matched against Android's
                // WEB_URL pattern and sent as a text message.
                if (com.belrazo.binder.ui.util.StringUtils.isWeblink(uri.toString())) {
                    createUrlFile(uri.toString(), null, uri.toString());
                } else if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                    createCommentOffline(uri.toString(), null, 0, null, null);
                } else {
                    String path = null;
                    // A file: URI is used by its path. Any other scheme is copied into the cache
                    // directory and uploaded from that copy.
                    if (uri.getScheme().equals("file")) {
                        path = uri.getPath();
                    } else {
                        try {
                            String displayName = getDisplayName(contentResolver, uri);
                            File cacheDir = ApplicationDelegate.getContext().getCacheDir();
                            File tempFile;
                            if (!TextUtils.isEmpty(displayName)) {
                                // keep only the last name part so the copy stays inside the cache dir
                                tempFile = new File(cacheDir, new File(displayName).getName());
                            } else {
                                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                String ext = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
                                // createTempFile uses ".tmp" when the suffix is null, so a URI
                                // with an unknown MIME type still yields a uniquely named cache
                                // file.
                                tempFile = File.createTempFile("share", ext != null ? "." + ext : null, cacheDir);
                            }
                            // A failed copy is logged and leaves path null, so that URI is skipped
                            // while the others are still processed.
                            FileUtils.copyInputStreamToFile(contentResolver.openInputStream(uri), tempFile);
                            path = tempFile.getAbsolutePath();
                        } catch (IOException e) {
                            Log.e(TAG, "Error when create temp file", e);
                        }
                    }
                    if (!TextUtils.isEmpty(path)) {
                        pathes.add(path);
                    }
                }
            }
        }

        // All collected paths go out as one upload request after the loop, while links were
        // handled one by one inside it. The shared URIs are cleared next, whether or not any path
        // was collected.
        if (!pathes.isEmpty()) {
            uploadFiles(pathes);
        }

        //clear
        ApplicationDelegate.getInstance().setOpenInUris(null);
    }

    @Override
    public void reloadMentionList() {
        if (binderInteractor != null) {
            binderInteractor.retrieveMembers(false, new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> binderMembers) {
                    if (mView != null) {
                        mView.reloadBinderMembers(binderMembers);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    @Override
    public void setVoiceButtonHold(boolean isHold) {
        ActionEvent event = new ActionEvent(isHold, ActionEvent.ACTION_CHAT_VOICE_BUTTON_HOLD);
        BusProvider.getInstance().post(event);
    }

    @Override
    public boolean isExternal() {
        if (binder != null) {
            return binder.isExternal();
        }
        return false;
    }

    @Override
    public String getBinderId() {
        if (binder != null) {
            return binder.getBinderId();
        }
        return null;
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {
        signatureFiles.addAll(files);
        updatePendingDocuments();
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        // removeAll followed by addAll swaps out every equal entry for the new object and moves it
        // to the end of the list before the recount.
        signatureFiles.removeAll(files);
        signatureFiles.addAll(files);
        updatePendingDocuments();
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        // Removes the deleted files by equality and recounts the badge.
        signatureFiles.removeAll(files);
        updatePendingDocuments();
    }

    @Override
    public void onBinderTransactionsCreated(List<BinderTransaction> transactions) {
        this.transactions.addAll(transactions);
        updatePendingTransactions();
    }

    @Override
    public void onBinderTransactionsUpdated(List<BinderTransaction> transactions) {
        updatePendingTransactions();
    }

    @Override
    public void onBinderTransactionsDeleted(List<BinderTransaction> transactions) {
        this.transactions.removeAll(transactions);
        updatePendingTransactions();
    }

    @Override
    public void createWebAppToken(BinderFeed feed) {
        showProgress();
        if(feedsInteractor!=null){
            feedsInteractor.createWebAppToken(feed, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String autoLink) {
                    hideProgress();
                    if(mView!=null){
                        mView.navigateToBotAutoLink(autoLink);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void botPostBack(BinderFeed feed, String actionType, String actionName, String actionValue, String url) {
        showProgress();
        new BotPostBackTask(feed, actionType, actionName, actionValue, url,mView).execute();
    }

    @Override
    public void setFlowBookmark(BinderFlow flow, boolean bookmark) {
        if (flow == null) {
            return;
        }
        BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
        interactor.init(flow, null, null, null, null);
        interactor.setBookmarked(bookmark, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    @Override
    public void deleteFlowComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        if (feed.isFlowReply()) {
            BinderComment comment = BinderFeedUtil.getComment(feed);
            feedsInteractor.deleteComment(comment, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            BinderFlow flow = feed.getFlow();
            if (flow == null) {
                return;
            }
            BinderComment comment = feed.getFlowComment();
            if (comment == null) {
                return;
            }
            BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
            interactor.init(flow, null, null, null, null);
            interactor.deleteTextMessage(comment, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    interactor.cleanup();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFlowComment errorCode = {}, message = {}", errorCode, message);
                    interactor.cleanup();
                }
            });
        }
    }

    @Override
    public void deleteFlowAttachment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        BinderFlow flow = feed.getFlow();
        if (flow == null) {
            return;
        }

        FlowReference flowReference = feed.getFlowReference();
        if (flowReference == null) {
            return;
        }

        List<? extends EntityBase> files = flowReference.getFiles();
        List<BinderFile> files_ = new ArrayList<>();
        for (EntityBase file : files) {
            if (file instanceof BinderFile) {
                files_.add((BinderFile) file);
            } else if (file instanceof BinderPage) {
                BinderFile binderFile = ((BinderPage) file).getFile();
                if (binderFile != null) files_.add(binderFile);
            }
        }

        BinderFileFolderInteractorImpl interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.deleteFiles(files_, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    @Override
    public void updateFlowComment(BinderFeed feed, String content, List<String> userIds) {
        if (feed == null) {
            return;
        }
        BinderFlow flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        BinderComment comment = feed.getFlowComment();
        BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
        interactor.init(flow, null, null, null, null);
        String originalText = content;
        Map<?, ?> filterMap = BBCodeMaps.getFilterMap();
        for (Map.Entry<?, ?> entry : filterMap.entrySet()) {
            content = content.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        }

        if (content.equals(originalText)) originalText = null;
        interactor.updateTextMessage(comment, content, originalText, userIds, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    @Override
    public void updatePageComment(BinderFeed feed, String content, List<String> userIds) {
        if (feed == null) {
            return;
        }

        BinderComment comment = null;
        BinderPage page = null;
        if (feed.isPositionCommentFeed()) {
            comment = feed.getPositionComment();
            page = comment.getPage();
        } else {
            comment = feed.getPageComment();
            page = feed.getFirstPage();
        }

        if (comment == null || page == null) {
            return;
        }

        PageProfileInteractor pageInteractor = new PageProfileInteractorImpl();
        pageInteractor.init(page, null);
        pageInteractor.updateComment(comment, content, userIds, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "PAGE updateComment(), completed.");
                if (pageInteractor != null) {
                    pageInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                if (pageInteractor != null) {
                    pageInteractor.cleanup();
                }
            }
        });
    }

    @Override
    public void deletePageComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        BinderComment comment = null;
        BinderPage page = null;
        if (feed.isPositionCommentFeed()) {
            comment = feed.getPositionComment();
            page = comment.getPage();
        } else {
            comment = feed.getPageComment();
            page = feed.getFirstPage();
        }

        if (comment == null || page == null) {
            return;
        }

        PageProfileInteractor pageInteractor = new PageProfileInteractorImpl();
        pageInteractor.init(page, null);
        pageInteractor.deleteComment(comment, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
                if (pageInteractor != null) {
                    pageInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                if (pageInteractor != null) {
                    pageInteractor.cleanup();
                }
            }
        });
    }

    @Override
    public void updateTodoComment(BinderFeed feed, String content, List<String> userIds) {
        if (feed == null) {
            return;
        }

        BinderTodo todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }

        // BinderTodo + Todo_Comment, update those comments.
        TodoProfileInteractor validTodoInteractor = new TodoProfileInteractorImpl();
        validTodoInteractor.init(todo, null);
        validTodoInteractor.updateComment(feed.getTodoComment(), content, userIds, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
                if (validTodoInteractor != null) {
                    validTodoInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
                if (validTodoInteractor != null) {
                    validTodoInteractor.cleanup();
                }
            }
        });
    }

    @Override
    public void deleteTodoComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        BinderTodo todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }

        TodoProfileInteractor validTodoInteractor = new TodoProfileInteractorImpl();
        validTodoInteractor.init(todo, null);
        validTodoInteractor.deleteComment(feed.getTodoComment(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "Todo deleteComment(), completed.");
                if (validTodoInteractor != null) {
                    validTodoInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
                if (validTodoInteractor != null) {
                    validTodoInteractor.cleanup();
                }
            }
        });
    }

    @Override
    public void deleteTodoAttachment(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        BinderTodo todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }

        BinderReference todoReference = feed.getTodoReference();
        if (todoReference == null || todoReference.isDeleted()) {
            return;
        }

        // delete the binder files the todo reference points to.
        List<? extends EntityBase> references = todoReference.getFiles();
        List<BinderFile> attachments = new ArrayList<>();
        for (EntityBase file : references) {
            if (file instanceof BinderFile) {
                attachments.add((BinderFile) file);
            } else if (file instanceof BinderPage) {
                BinderFile binderFile = ((BinderPage) file).getFile();
                if (binderFile != null) attachments.add(binderFile);
            }
        }

        BinderFileFolderInteractorImpl fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderInteractor.getBinder(), null, null);
        fileFolderInteractor.deleteFiles(attachments, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (fileFolderInteractor != null) {
                    fileFolderInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                if (fileFolderInteractor != null) {
                    fileFolderInteractor.cleanup();
                }
            }
        });
    }


    @Override
    public void deleteSignatureFile(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        SignatureFile file = feed.getSignatureFile();
        if (binderInteractor != null) {
            binderInteractor.deleteSignatureFile(file, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteSignatureFile(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Delete only the todo itself, no attachment deleting included.
     */
    @Override
    public void deletePureTodo(@NonNull BinderFeed feed) {
        if (feed == null) {
            return;
        }

        BinderFlow flow = feed.getFlow();
        if (flow == null) {
            return;
        }

        if (binderInteractor != null) {
            binderInteractor.deleteTodo(flow, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean isDelegateOrOwner() {
        if (binder != null && binder.isOwner()) return true;

        if (binderObject != null) {
            if (binderObject.getMyselfInBinder() != null) {
                if (binderObject.getMyselfInBinder().isDelegate()) return true;
            }

            if (binderObject.getMyselfInTeam() != null) {
                if (binderObject.getMyselfInTeam().isDelegate()) return true;
            }
        }
        return false;
    }

    @Override
    public boolean ownerHasDelegate() {
        return boardOwnerHasDelegate;
    }

    @Override
    public void addToDoWithFeedResource(BinderFeed feed, String assetName, List<String> userIds) {
        final List<EntityBase> items = new ArrayList<>();
        BinderResource resource = feed.getResource();
        BinderFile file = null;
        if (resource != null && (file = resource.getFile()) != null) {
            items.add(file);
        }

        BinderPage page = feed.getFirstPage();
        if (items.isEmpty() && page != null) {
            items.add(page);
        }

        if (items.isEmpty()) {
            Log.e(TAG, "addToDoWithFeedResource: Can not create todo if without resource.");
            return;
        }

        if (feedsInteractor != null) {
            feedsInteractor.createTodo(assetName, null, userIds, new Interactor.Callback<BinderTodo>() {
                @Override
                public void onCompleted(BinderTodo todo) {
                    final TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
                    interactor.init(todo, null);
                    interactor.createReferences(items, new Interactor.Callback<Void>() {

                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "onCompleted called with: response = {}", response);
                            interactor.cleanup();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                            interactor.cleanup();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean hasAddFile() {
        return null == tags || !tags.containsKey("Show_Add_File") || tags.get("Show_Add_File").equals("1");
    }

    @Override
    public boolean hasCopyMoveToAnotherBinder() {
        return null == tags || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public void initateVoiceCall(BinderMember user) {
        BusProvider.getInstance().post(new ActionEvent(user, ActionEvent.ACTION_BINDER_INITIATE_AUDIO_CALL));
    }

    @Override
    public void fetchMeetRecordUrlForShare(@NonNull BinderFeed feed, @NonNull UserBinder binder, long sequence) {
        new MeetRecordSharer(feed, sequence).loadBinder(binder);
    }

    @Override
    public void loadMoreFeeds(boolean backward) {
        // Do NOT load the more feeds when newestLoaded == true and load forwards
        if (!backward && newestLoaded) {
            return;
        }
        loadMoreFeeds(backward, null, false);
    }

    @Override
    public void loadMoreFeeds(final boolean backward, Integer refCount, final boolean refresh) {
        Log.d(TAG, "loadMoreFeeds, isBackward={}", backward);
        BinderFeed refFeed = null;
        if (!feeds.isEmpty()) {
            refFeed = backward ? feeds.get(0) : feeds.get(feeds.size() - 1);
        }
        final int maxLoadCount; // Max refer count
        // The count never drops below the page size. Null or 10 gives 30, while 50 gives 80 so a
        // refresh covers the referenced feeds plus one more page.
        if (refCount == null) {
            maxLoadCount = LOAD_FEED_BACKWARD_COUNT;
        } else if (refCount < LOAD_FEED_BACKWARD_COUNT) {
            maxLoadCount = LOAD_FEED_BACKWARD_COUNT;
        } else {
            maxLoadCount = refCount + LOAD_FEED_BACKWARD_COUNT;
        }

        feedsInteractor.retrieveFeeds(refFeed == null ? null : refFeed.getSequence(),
                backward ? maxLoadCount : null,
                backward ? null : LOAD_FEED_BACKWARD_COUNT,
                new Interactor.Callback<Collection<BinderFeed>>() {
                    @Override
                    public void onCompleted(Collection<BinderFeed> result) {
                        if (result == null) {
                            return;
                        }
                        Log.d(TAG, "loadMoreFeeds, isBackward={}, count={}", backward, result.size());
                        // Update the feed list
                        int index = 0;
                        for (BinderFeed _feed : result) {
                            if (backward) {
                                // Incrementing index keeps the result's order while prepending, so
                                // results [a, b] in front of a window [c] give [a, b, c].
                                feeds.add(index++, _feed);
                            } else {
                                feeds.addLast(_feed);
                            }
                        }
                        // Only an empty forward result sets newestLoaded; an empty backward result
                        // changes no state.
                        if (!backward && result.isEmpty()) {
                            newestLoaded = true;
                        }

                        if (mView != null) {
                            mView.onLoadMoreData(new ArrayList<>(result), backward, refresh);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.d(TAG, "loadMoreFeeds, isBackward={}, error={}, message={}",
                                backward, code, message);
                    }

                }
        );
    }

    @Override
    public boolean isLoadNewest() {
        return newestLoaded;
    }

    @Override
    public void reloadFeeds() {
        Log.d(TAG, "reloadFeeds, mBaseFeedSequence = {}", baseFeedSequence);
        if (baseFeedSequence != null) {
            newestLoaded = false;
            // Loads 30 before and 30 after the base and replaces the window. newestLoaded is
            // cleared because that window may end before the latest feed.
            loadFeedsBy(baseFeedSequence, LOAD_FEED_BACKWARD_COUNT, LOAD_FEED_BACKWARD_COUNT);
            return;
        }

        if (entitySequence != null && entityId != null) {// Fetch the mBaseFeedSequence firstly
            if (binderInteractor != null) {
                binderInteractor.fetchEntityBySequence(entityId, entitySequence, new Interactor.Callback<EntityBase>() {
                    @Override
                    public void onCompleted(EntityBase entityBase) {
                        if (entityBase == null) {
                            return;
                        }

                        BinderFeed feed = null;
                        if (entityBase instanceof BinderFeed) {
                            feed = (BinderFeed) entityBase;
                        } else if (entityBase instanceof BinderTodo) {
                            feed = ((BinderTodo) entityBase).getOriginalFeed();
                        }
                        if (feed != null) {
                            baseFeedSequence = feed.getSequence();
                        }

                        if (mView != null) {
                            mView.setTargetFeed(feed);
                        }

                        entityId = null;
                        entitySequence = null;
                        reloadFeeds();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }
            // The window stays untouched until the lookup answers. A failed lookup keeps entityId
            // and entitySequence for the next reload.
            return;
        }

        // Sets newestLoaded before asking for the 30 latest feeds with no base sequence and no
        // forward count.
        newestLoaded = true;
        loadFeedsBy(null, LOAD_FEED_BACKWARD_COUNT, null);
    }

    @Override
    public void preScrollToNewMessage() {
        // Scroll to bottom if newest loaded
        if (newestLoaded) {
            if (mView != null) {
                mView.scrollToBottom();
            }
        } else { // Otherwise, reload the newest
            reloadFeeds();
        }
    }

    @Override
    public boolean isBinderUpToDate() {
        return binderUpToDate != null && binderUpToDate.booleanValue();
    }

    @Override
    public boolean isPublicConversation() {
        return (binder != null && binder.isOrgPublicBinder());
    }

    @Override
    public boolean hasSocialUser() {
        if (binderUpToDate != null) {
            return BinderUtil.hasSocialUser(binderObject);
        }
        return BinderUtil.hasSocialUser(binder);
    }

    @Override
    public void setFront(boolean front) {
        this.front = front;
        if (front) {
            // clear unread messages if client is in foreground
            clearUnreadMessages();
        }
    }

    public boolean isPendingRelation() {
        // relation status 100 is pending
        return userRelation != null && userRelation.getStatus() == 100;
    }

    /**
     * Replaces the whole window with the result and gives the view a copy. A null result or a
     * missing view leaves the window as it was. reloadFeeds passes null as baseSequence for the
     * newest window.
     */
    public void loadFeedsBy(@NonNull final Long baseSequence, Integer backwardCount, Integer forwardCount) {
        Log.d(TAG, "loadFeedsBy, mBaseFeedSequence = {}", baseSequence);
        feedsInteractor.retrieveFeeds(baseSequence,
                backwardCount,
                forwardCount,
                new Interactor.Callback<Collection<BinderFeed>>() {
                    @Override
                    public void onCompleted(Collection<BinderFeed> result) {
                        if (result == null) {
                            return;
                        }

                        Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, count={}", baseSequence, result.size());
                        if (mView == null) {
                            return;
                        }
                        // Clear and update the 'ADDED' if any
                        feeds.clear();
                        feeds.addAll(result);
                        mView.setListItems(new ArrayList<>(feeds));
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, error={}, message={}",
                                baseSequence, code, message);
                    }
                }
        );
    }

    @Override
    public void loadCreateBinderFeed() {
        feedsInteractor.retrieveFeeds(0L, null, 1, new Interactor.Callback<Collection<BinderFeed>>() {
            @Override
            public void onCompleted(Collection<BinderFeed> result) {
                if (result == null) {
                    return;
                }
                Log.d(TAG, "loadFeedsBy, count={}", result.size());
                if (mView == null) {
                    return;
                }
                // Update the feed list
                int index = 0;
                for (BinderFeed _feed : result) {
                    feeds.add(index++, _feed);
                }

                if (mView != null) {
                    mView.onLoadMoreData(new ArrayList<>(result), true, false);
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "loadFeedsBy, error={}, message={}", code, message);
            }
        });
    }

    @Override
    public void setEntityBase(String entityId, @Nullable Long sequence) {
        if (entityId == null) {
            baseFeedSequence = sequence;
            this.entityId = null;
            entitySequence = null;
        } else {
            baseFeedSequence = null;
            this.entityId = entityId;
            entitySequence = sequence;
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
