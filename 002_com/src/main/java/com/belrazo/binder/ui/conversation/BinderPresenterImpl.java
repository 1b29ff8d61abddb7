/*
 * Drives the screen for one binder: it loads the binder through BinderInteractor, receives load,
 * update and member events back through the OnBinderCallback methods, and pushes titles, member
 * counts, call-button state and progress to the BinderView. initialize must run before
 * onViewCreate, which starts the load, and cleanup releases the interactors and leaves the event
 * bus. Bus events and view requests become uploads, copies, imports, audio calls and meets. Each
 * file upload first lists the target folder through checkReplaceFile; the package's callback
 * classes then settle on a final name, possibly after the user answers a replace prompt through
 * setReplaceFileAction, and count down the shared pendingUploadCount as uploads end.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ConnectionStatusHelper;
import com.belrazo.binder.ui.util.MXFileUtil;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/**
 * Passed to binderInteractor.init(this) in initialize, so load, member and update results come
 * back through the OnBinderCallback methods below.
 */
public class BinderPresenterImpl extends MvpPresenterBase<BinderView, UserBinder> implements BinderPresenter, BinderInteractor.OnBinderCallback {
    /**
     * One open name-clash decision. setReplaceFileAction maps answer type 0, 1 and 2 to onReplace,
     * onKeepBoth and onCancel, and each of these ends the pending upload's name check.
     */
    interface ReplaceFileListener {
        void onReplace();

        void onKeepBoth();

        void onCancel();
    }

    /**
     * Shared log tag; the helper callback classes in this package log under it too.
     */
    static final String TAG = BinderPresenterImpl.class.getSimpleName();
    /**
     * Pending replace prompts keyed by each ReplaceFileChoice's toString() value, which is also
     * handed to the view so its answer can be routed back. Being static, the map is shared by
     * every presenter instance, and cleanup empties it for all of them.
     */
    static final HashMap<String, ReplaceFileListener> replaceFileActions = new HashMap<>();

    /**
     * Set to null by cleanup; package-private so InviteMembersCallback can use it.
     */
    BinderInteractor binderInteractor;
    /**
     * Lists folder contents for the replace check and deletes the clashing file when the user
     * picks replace; checkReplaceFile treats a null value as an abort.
     */
    BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Creates and uploads files; the name-check callbacks stop without creating anything once
     * cleanup has set it to null.
     */
    FileImportInteractor fileImportInteractor;

    private UserBinder userBinder;
    /**
     * Built in initialize from the binder id alone and handed to every interactor, so they all
     * work on this one object; package-private because InviteMembersCallback reads it.
     */
    BinderObject binderObject;
    /**
     * The other participant of a one-to-one conversation: set on load to the first member who is
     * not the current user, filled by startAudioCall when still missing, and cleared when a
     * conversation drops below two members or on cleanup.
     */
    private BinderMember peerMember;
    /**
     * Latest member list from the subscription started on load, also patched by the created and
     * deleted callbacks; null until something delivers it.
     */
    private List<BinderMember> members;
    /**
     * Uploads of the current batch still running; package-private because the upload callbacks
     * decrement it. Reaching zero or below dismisses the large-file alert.
     */
    int pendingUploadCount = 0;

    /**
     * Host-side chat controller registered under the binder id; when it supplies listeners, member
     * changes are forwarded to it and uploads or the more-files action are handed to it.
     */
    private ChatControllerImpl chatController;
    /**
     * Keyed options read by the enabled-check helpers; a null map leaves every option on.
     */
    private Map<String, String> binderOptions;

    /**
     * Exists only while waiting to reload after a failed up-to-date check; released after that
     * reload or in cleanup.
     */
    private ConnectionStatusHelper connectionStatusHelper;

    /**
     * Does nothing once cleanup has cleared the interactor; results arrive through
     * onBinderLoadSuccess and the other OnBinderCallback methods.
     */
    private void loadBinder() {
        if (binderInteractor != null) {
            binderInteractor.load(userBinder, null);
        }
    }

    /**
     * Recomputes the call button from the loaded binder, the member list and the binder options;
     * the checks run in priority order and the first match wins. It is called after load and after
     * member changes, so it must tolerate a missing view or interactor.
     */
    private void updateCallButton() {
        if (binderObject == null || binderInteractor == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }
        if (mView == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }
        // Organization public binders never show the call button.
        if (isPublicConversation()) {
            mView.updateCallButton(false);
            return;
        }

        // With bots removed, a single remaining member leaves nobody else to call; while members
        // is still null this check is skipped.
        if (members != null && FilterBotUtil.filterBotMembers(members).size() == 1) {
            mView.updateCallButton(false);
            return;
        }

        // A one-to-one conversation is enabled only when a peer with a user id is known and the
        // meet option allows it; other binders also need write access from canWrite.
        if (binderObject.isConversation()) {
            if (peerMember != null && !StringUtils.isEmpty(peerMember.getUserId())) {
                mView.updateCallButton(isStartMeetFromBinderEnabled());
            } else {
                mView.updateCallButton(false);
            }
        } else {
            mView.updateCallButton(binderInteractor.canWrite() && isStartMeetFromBinderEnabled());
        }
    }

    /**
     * Wraps each member for the chat controller's listener with the given status; null or empty
     * input yields an empty list, never null.
     */
    private List<ChangedChatMemberInfo> toChangedMemberInfos(List<BinderMember> members, ChangedChatMemberInfo.ChangedStatus changedStatus) {
        List<ChangedChatMemberInfo> changedMemberInfos = new ArrayList<>();
        if (members == null || members.isEmpty()) return changedMemberInfos;

        for (BinderMember member : members) {
            changedMemberInfos.add(new ChangedChatMemberInfo(changedStatus, new ChatMemberImpl(member)));
        }

        return changedMemberInfos;
    }

    /**
     * Starts a batch upload of local paths into folder. Returns false without uploading when
     * UserCapUtil.checkFileSize reports true for the batch; otherwise it shows the large-file
     * alert when needed, sets the pending count and starts one name check per path. Example: three
     * paths set the count to 3, and the alert closes once three skips, completions or failures
     * have counted it down to zero.
     */
    private boolean uploadFiles(BinderFolder folder, List<String> paths) {
        if (UserCapUtil.checkFileSize(paths)) {
            return false;
        }

        if (MXFileUtil.isFilesSizeLarger(paths) && mView != null) {
            mView.showLargerFileUploadAlert();
        }
        // Set before the loop so that decrements from callbacks finishing during the loop still
        // count down from the full batch size instead of being overwritten.
        pendingUploadCount = paths.size();
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            uploadFile(folder, path);
        }

        return true;
    }

    /**
     * A path that no longer exists counts as finished at once, so a batch made only of missing
     * files still dismisses the alert.
     */
    private void uploadFile(BinderFolder folder, String sourceFilePath) {
        File file = new File(sourceFilePath);
        if (file.exists()) {
            uploadResourceFile(folder, sourceFilePath, file.getName());
        } else {
            pendingUploadCount--;
            if (pendingUploadCount <= 0 && mView != null) {
                mView.dismissLargerFileAlertDialog();
            }
        }
    }

    /**
     * Resolves the display name, then checks the folder for a clash; UploadResourceCallback
     * uploads under whatever name the check settles on and reports to callback, which may be null.
     */
    private void uploadFileWithCallback(BinderFolder folder, String sourceFilePath, String fileName, final Callback<BinderFile> callback) {
        fileName = getFileName(sourceFilePath, fileName);
        checkReplaceFile(folder, fileName, new UploadResourceCallback(this, folder, sourceFilePath, callback));
    }

    /**
     * Starts an audio call to the given member, recording this binder as the call's origin in
     * CallConfig. On success the session is stored in MXAudioCallManager before the view opens the
     * call screen; on error an alert is shown; progress is hidden either way.
     */
    private void callPeer(final BinderMember peer) {
        if (mView != null) {
            mView.showAudioCallProgress();
        }

        final CallModel.CallConfig callConfig = new CallModel.CallConfig();
        callConfig.originalBinder = userBinder;

        LiveMeetManager.getInst().startAudioCall(null, new UserImpl(peer), callConfig, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession currentCallSession) {
                MXAudioCallManager.getInstance().setCallSession(currentCallSession);
                if (mView != null) {
                    mView.navigateToAudioCall(peer);
                    mView.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (mView != null) {
                    mView.showCallFailedAlert();
                    mView.hideProgress();
                }
            }
        });
    }

    /**
     * Starts the binder's scheduled meet and opens it once started; on failure only the progress
     * indicator is hidden.
     */
    private void startScheduledMeet2(UserBinder userBinder) {
        if (mView != null) {
            mView.showStartMeetProgress();
        }

        LiveMeetManager.getInst().startScheduledMeet(userBinder, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                if (mView != null) {
                    mView.navigateToMeet(meetId);
                    mView.hideProgress();
                }
            }

            @Override
            public void onMeetStartFailed(int errorCode, String reason) {
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        }, null);
    }

    /**
     * Options default to enabled: only an entry that is present with a value other than "1" turns
     * one off. Example: no map or no key gives true, {"Show_Binder_Options": "1"} gives true,
     * {"Show_Binder_Options": "0"} gives false.
     */
    private boolean isBinderOptionsEnabled() {
        return !(binderOptions != null && binderOptions.containsKey("Show_Binder_Options") && !binderOptions.get("Show_Binder_Options").equals("1"));
    }

    /**
     * Same rule for Start_Meet_From_Binder; updateCallButton relies on it.
     */
    private boolean isStartMeetFromBinderEnabled() {
        return !(binderOptions != null && binderOptions.containsKey("Start_Meet_From_Binder") && !binderOptions.get("Start_Meet_From_Binder").equals("1"));
    }

    /**
     * Lists the folder's files and hands callback the name to create the file under: the original
     * name, a unique variant, or null to abort. The answer may come only after the user responds
     * to a replace prompt. Without a folder interactor it aborts at once with null.
     */
    private void checkReplaceFile(@Nullable BinderFolder folder,
                                  @NonNull String fileName,
                                  @NonNull Callback<String> callback) {
        if (fileFolderInteractor == null) {
            callback.onCompleted(null);
        } else {
            fileFolderInteractor.subscribeSubFiles(folder, new SubFilesCallback(this, fileName, callback));
        }
    }

    /**
     * Picks the file a replace would delete: among files named exactly fileName, created by the
     * current user and still inside the edit or delete window taken from the chat config, the one
     * with the latest updated time. Returns null when none qualifies or subFiles is empty.
     */
    final BinderFile findOwnFileToReplace(@NonNull String fileName, List<BinderFile> subFiles) {
        BinderFile fileToReplace = null;
        if (!CollectionUtil.isEmpty(subFiles)) {
            for (BinderFile file : subFiles) {
                if (!fileName.equals(file.getName())) continue;

                BinderMember creator = file.getCreator();
                if (creator == null || !creator.isMyself()) continue;

                if (BinderFileUtil.isEditOrDeleteTimeValid(file, BinderUtil.getFileDeleteExpireTime(chatController != null ? chatController.getChatConfig() : null))) {
                    if (fileToReplace == null || fileToReplace.getUpdatedTime() < (file).getUpdatedTime()) {
                        fileToReplace = file;
                    }
                }
            }
        }
        return fileToReplace;
    }

    /**
     * Returns fileName unchanged unless a file of exactly that name exists; then it appends _1, _2
     * and so on before the extension until the candidate is not taken. Example: "report.pdf" with
     * existing "report.pdf" and "report_1.pdf" splits into stem "report" and extension "pdf",
     * tries "report_1.pdf", finds it taken, and returns "report_2.pdf". Without a dot the suffix
     * goes at the end, as in "notes_1".
     */
    static String generateUniqueFileName(@NonNull String fileName, List<BinderFile> subFiles) {
        if (CollectionUtil.isEmpty(subFiles)) return fileName;

        int lastDotIndex = fileName.lastIndexOf(".");
        String fileNameWithoutExtension = fileName;
        String fileNameExtension = "";
        if (lastDotIndex >= 0) {
            fileNameWithoutExtension = fileName.substring(0, lastDotIndex);
            // The extension is kept only when at least two characters follow the last dot;
            // otherwise it stays empty.
            if (fileName.length() > lastDotIndex + 2) {
                fileNameExtension = fileName.substring(lastDotIndex + 1);
            }
        }

        List<String> subNames = new ArrayList<>();
        boolean hasSameFileName = false;
        for (BinderFile file : subFiles) {
            String subFileName = file.getName();
            if (fileName.equals(subFileName)) {
                hasSameFileName = true;
            } else if (subFileName.startsWith(fileNameWithoutExtension)) {
                subNames.add(subFileName);
            }
        }

        if (hasSameFileName) {
            int index = 1;
            // Ends because subNames is finite: at most subNames.size() + 1 candidates are tried.
            while (true) {
                String nextName;
                if (lastDotIndex >= 0) {
                    nextName = fileNameWithoutExtension + "_" + index + "." + fileNameExtension;
                } else {
                    nextName = fileName + "_" + index;
                }
                if (!subNames.contains(nextName)) {
                    fileName = nextName;
                    break;
                }
                index++;
            }
        }

        return fileName;
    }

    /**
     * A non-empty explicit name wins; otherwise the last path segment is used, and an empty path
     * yields an empty name. Example: "/storage/scan/doc.pdf" with no name gives "doc.pdf".
     */
    private static String getFileName(@Nullable String sourceFilePath, @Nullable String fileName) {
        if (!TextUtils.isEmpty(fileName)) return fileName;
        if (TextUtils.isEmpty(sourceFilePath)) return "";

        String displayName = sourceFilePath;
        int lastPathIndex = sourceFilePath.lastIndexOf(File.separator);
        if (lastPathIndex >= 0) {
            displayName = sourceFilePath.substring(lastPathIndex + 1);
        }

        return displayName;
    }

    /**
     * Create the BinderInteractor instance.
     *
     * @return binder interactor instance.
     */
    BinderInteractor createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Must run before onViewCreate. It registers on the event bus, which cleanup undoes, builds
     * binderObject from the binder id, and binds all three interactors to it, with
     * binderInteractor getting this presenter as its callback target. The chat controller is
     * looked up under the same binder id and may be absent.
     */
    @Override
    public void initialize(UserBinder binder) {
        BusProvider.getInstance().register(this);
        userBinder = binder;
        binderObject = new BinderObject();
        binderObject.setObjectId(userBinder.getBinderId());
        binderInteractor = createBinderInteractor();
        binderInteractor.init(this);
        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binderObject);
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderObject, null, null);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(userBinder.getBinderId(), "ChatController");
    }

    /**
     * Reports whether to-dos are allowed (the ACL allows them and the binder has no social user),
     * then shows progress and starts the load; onBinderLoadSuccess hides the progress again.
     */
    @Override
    public void onViewCreate(BinderView view) {
        super.onViewCreate(view);
        mView.notifyOwnerCapUpdated(MEPCoreManager.getInstance().getACLManager().showToDo() && !BinderUtil.hasSocialUser(userBinder));
        mView.showProgress();
        loadBinder();
    }

    /**
     * Drops the peer, interactors, pending replace prompts, upload count and reconnect helper,
     * then leaves the event bus, so callbacks that check these fields stop afterwards.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        peerMember = null;

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        fileImportInteractor = null;

        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }

        replaceFileActions.clear();

        pendingUploadCount = 0;

        if (connectionStatusHelper != null) {
            connectionStatusHelper.cleanup();
            connectionStatusHelper = null;

        }

        BusProvider.getInstance().unregister(this);
    }

    /**
     * Called by the interactor once the binder is loaded. For a conversation, the first member who
     * is not the current user becomes the peer. The view is then set up in order (title, init,
     * refresh, loaded, settings, progress off), the call button is evaluated, and the to-do flag
     * is recomputed from the loaded binder. The member subscription then keeps members current and
     * re-evaluates the call button on each delivery; its errors are ignored.
     */
    public void onBinderLoadSuccess(boolean upToDate) {
        Log.d(TAG, "The binder was loaded: {}" + userBinder.getBinderId());
        if (binderObject.isConversation()) {
            for (BinderMember member : binderObject.getMembers()) {
                if (!member.isMyself()) {
                    peerMember = member;
                    break;
                }
            }
        }

        if (mView != null) {
            mView.setTitle(BinderUtil.getDisplayTitle(binderObject));
            mView.initView();
            mView.updateViews();
            mView.onBinderLoaded();
            mView.showBinderSetting(isBinderOptionsEnabled());
            mView.hideProgress();
            updateCallButton();
            mView.notifyOwnerCapUpdated(MEPCoreManager.getInstance().getACLManager().showToDo() && !BinderUtil.hasSocialUser(binderObject));
        }

        binderInteractor.subscribeMembers(new Callback<List<BinderMember>>() {
            @Override
            public void onCompleted(List<BinderMember> data) {
                members = data;
                updateCallButton();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    public void onBinderLoadFailed(int resCode, String errorMessage) {

    }

    /**
     * Appends the new members to the local list, creating it if the subscription has not delivered
     * yet, forwards them to the chat controller as JOINED, and refreshes the call button and
     * count. Members are appended as given, without checking for ones already listed.
     */
    public void onBinderMembersCreated(List<BinderMember> members) {
        Log.d(TAG, "onBinderMembersCreated");

        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        this.members.addAll(members);

        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(toChangedMemberInfos(members, ChangedChatMemberInfo.ChangedStatus.JOINED));
        }

        if (mView != null) {
            updateCallButton();
            mView.updateMembersCount(this.members.size());
        }
    }

    /**
     * Re-evaluates the call button only when the update includes the current user. Every update is
     * forwarded as UPDATED, and a null list becomes an empty one.
     */
    public void onBinderMembersUpdated(List<BinderMember> members) {
        Log.d(TAG, "onBinderMembersUpdated");

        if (members != null) {
            for (BinderMember member : members) {
                if (member.isMyself()) {
                    updateCallButton();
                    break;
                }
            }
        }

        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(toChangedMemberInfos(members, ChangedChatMemberInfo.ChangedStatus.UPDATED));
        }
    }

    /**
     * Removes from the local list every entry whose id matches a deleted member, forwards the
     * deletions as LEFT, and refreshes the call button and count.
     */
    public void onBinderMembersDeleted(List<BinderMember> members) {
        Log.d(TAG, "onBinderMembersDeleted");

        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        // Removes through the iterator so the list can shrink while it is being walked; calling
        // remove on the list here would throw ConcurrentModificationException.
        for (Iterator<BinderMember> it = this.members.iterator(); it.hasNext(); ) {
            BinderMember member = it.next();
            for (BinderMember deletedMember : members) {
                if (member.getId().equals(deletedMember.getId())) {
                    it.remove();
                }
            }
        }
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(toChangedMemberInfos(members, ChangedChatMemberInfo.ChangedStatus.LEFT));
        }

        // A conversation with fewer than two members has no peer left, which turns the call button
        // off below.
        if (userBinder != null && userBinder.isConversation() && this.members.size() < 2) {
            this.peerMember = null;
        }

        if (mView != null) {
            updateCallButton();
            mView.updateMembersCount(this.members.size());
        }
    }

    public void onBinderMemberTyping(BinderMember binderMember, long startTimestamp) {
    }

    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
    }

    /**
     * Once the binder is up to date, asks the view to fetch feeds and recomputes the to-do flag.
     */
    public void onBinderUpToDate() {
        Log.d(TAG, "onBinderUpToDate");
        if (mView != null) {
            mView.fetchFeedBySequece(null, -1);
            mView.notifyOwnerCapUpdated(MEPCoreManager.getInstance().getACLManager().showToDo() && !BinderUtil.hasSocialUser(binderObject));
        }
    }

    public void onBinderThumbnailUpdated() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (mView != null) {
            mView.updateViews();
        }
    }

    public void onBinderUpdated() {
        Log.d(TAG, "onBinderUpdated");
        if (mView != null) {
            mView.updateViews();
        }
    }

    public void onBinderDeleted() {
        Log.d(TAG, "onBinderUpdated");
        if (mView != null) {
            mView.onBinderDeleted();
        }
    }

    public void onBinderLoadError(int code, String message) {

    }

    public void onBinderUpToDateFailed(int code, String errorMessage) {
        // reload the binder once the connection is back
        if (code == 3000) {
            // Each qualifying failure stores a new helper in the field. After the first callback
            // reporting status 1, the binder reloads and the helper is released, so the reload
            // happens once.
            connectionStatusHelper = new ConnectionStatusHelper();
            connectionStatusHelper.registerConnectionStatusCallback(new Callback<Integer>() {
                @Override
                public void onCompleted(Integer status) {
                    if (status == 1) {
                        loadBinder();
                        if (connectionStatusHelper != null) {
                            connectionStatusHelper.cleanup();
                            connectionStatusHelper = null;
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Receives ActionEvents from the bus joined in initialize and dispatches them by id; unknown
     * ids are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Events whose arguments carry REQUEST_FROM "MEET" are ignored here.
        if (event.getArguments() != null && "MEET".equals(event.getArguments().getString("REQUEST_FROM"))) {
            return;
        }

        switch (event.getId()) {
            case ActionEvent.ACTION_IMPORT_AGENT_FILE: // import desktop files
                XeAgent agent = (XeAgent) event.getSource();
                Entry entry = (Entry) event.getTag();
                importAgentFiles(agent, entry);
                break;
            // Copies the chosen files from the source binder named in the event bundle into this
            // binder, into the folder from the bundle or none.
            case ActionEvent.ACTION_IMPORT_BINDER_PAGES: { // copy files from another binder
                List<DecoratedFile> files1 = (List<DecoratedFile>) event.getSource();
                String binderId = ((Bundle) event.getTag()).getString("binder_id", null);
                if (files1 == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    break;
                }

                List<BinderFile> files = new ArrayList<>();
                for (DecoratedFile decoFile : files1) {
                    files.add((BinderFile) decoFile.getSource());
                }
                // These locals shadow the fields: the temporary interactor and object are bound to
                // the source binder, not this one, and the interactor is cleaned up in both
                // callbacks.
                final BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(binderId);
                BinderFolder binderFolder = null;
                BinderFolderVO folderVO = Parcels.unwrap(((Bundle) event.getTag()).getParcelable("BinderFolderVO"));
                if (folderVO != null) {
                    binderFolder = folderVO.toBinderFolder();
                }
                // Passed on as the suppressFeed argument of the copy.
                boolean suppressFeed = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                fileFolderInteractor.init(binderObject, null, null);
                fileFolderInteractor.copyFiles(files, userBinder.getBinderId(), binderFolder, null, suppressFeed, false, new Callback<List<BinderFile>>() {

                    @Override
                    public void onCompleted(final List<BinderFile> data) {
                        if (fileFolderInteractor != null) {
                            fileFolderInteractor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        if (fileFolderInteractor != null) {
                            fileFolderInteractor.cleanup();
                        }
                    }
                });
                break;
            }
            // When the host supplies an upload listener, the folder is recorded with
            // MXUICustomizer and the paths go to the host together with the binder's used storage;
            // otherwise this presenter uploads them itself.
            case ActionEvent.ACTION_ON_UPLOAD_RESOURCE: // add resources
                final BinderFolder folder = (BinderFolder) event.getSource();
                List<String> paths = (List<String>) event.getTag();

                if (chatController != null && chatController.getUploadFilesDataEventListener() != null) {
                    MXUICustomizer.setResourceUploader(binderObject, folder);
                    long binderUsedStorageSize = binderObject.getUsedTotalSize();
                    chatController.getUploadFilesDataEventListener().onEvent(new UploadFilesData(binderUsedStorageSize, paths));
                } else {
                    uploadFiles(folder, paths);
                }

                break;
            case ActionEvent.ACTION_SWITCH_TO_TODO: // switch to todo
                BinderTodo todo = (BinderTodo) event.getSource();
                if (todo != null && mView != null) {
                    mView.switchToTodo(todo);
                }
                break;
            case ActionEvent.ACTION_ON_RENAME_BINDER_SUCCESS: // binder title changed
                UserBinder binder = (UserBinder) event.getSource();
                if (binder != null && userBinder != null && BinderUtil.isSameUserBinder(binder, userBinder)) {
                    String feedMessage = (String) event.getTag();
                    if (mView != null) {
                        mView.setTitle(feedMessage);
                    }
                }
                break;
            case ActionEvent.ACTION_ON_BINDER_COVER_CHANGE_SUCCESS: // binder cover changed
                binder = (UserBinder) event.getSource();
                if (binder != null && userBinder != null && BinderUtil.isSameUserBinder(binder, userBinder)) {
                    String entityName = (String) event.getTag();
                    if (mView != null) {
                        mView.setBinderCover(entityName);
                    }
                }
                break;
            // A null target means no member was chosen, so startAudioCall decides whom to call.
            case ActionEvent.ACTION_BINDER_INITIATE_AUDIO_CALL: // call a member
                BinderMember targetMember = (BinderMember) event.getSource();
                if (targetMember == null) {
                    startAudioCall();
                    break;
                }
                callPeer(targetMember);
                break;
            case ActionEvent.ACTION_DELETE_BINDER_SUCCESS: // binder closed
                if (mView != null) {
                    mView.onBinderClosed();
                }
                break;
            case ActionEvent.ACTION_SCROLL_TO_FEED: // switch to chat tab
                if (mView != null) {
                    mView.switchToChatTab();
                }
                break;
            // While the voice button is held, page swiping is turned off.
            case ActionEvent.ACTION_CHAT_VOICE_BUTTON_HOLD: // enable or disable swiping
                boolean disable = (boolean) event.getSource();
                if (mView != null) {
                    mView.setViewPagerScrollEnable(!disable);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Import files from agent.
     *
     * @param agent the desktop agent
     * @param entry the entry need to import
     */
    public void importAgentFiles(XeAgent agent, Entry entry) {
        if (agent == null || entry == null) {
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        // A one-off agent interactor runs the import into the binder held by binderInteractor and
        // is cleaned up on success and on error.
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final XeAgentInteractor agentInteractor = new XeAgentInteractorImpl();
        agentInteractor.init(me, null);
        if (binderInteractor != null) {
            UserBinder userBinder = binderInteractor.getUserBinder();
            if (userBinder != null) {
                final String binderId = userBinder.getBinderId();
                agentInteractor.importEntryTo(agent, entry, binderId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void data) {
                        Log.d(TAG, "import desktop files - import files successfully!");
                        if (mView != null) {
                            mView.hideProgress();
                        }
                        if (agentInteractor != null) {
                            agentInteractor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "import desktop files failed and error code is " + errorCode + ", error message is " + errorMessage);
                        if (mView != null) {
                            mView.hideProgress();
                        }
                        if (mView != null) {
                            mView.showUploadFileErrorDialog(errorCode, errorMessage);
                        }
                        if (agentInteractor != null) {
                            agentInteractor.cleanup();
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates a whiteboard of the given size and name in target; success goes to the view, failure
     * is only logged, and nothing happens after cleanup.
     */
    @Override
    public void createWhiteboardFile(BinderFolder target, int width, int height, String name) {
        if (fileImportInteractor != null) {
            fileImportInteractor.createWhiteboardFile(target, width, height, name, false, new Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile data) {
                    if (mView != null) {
                        mView.onBinderFileCreatedSuccess(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Uploads a scanned file through the normal name check, and on success logs a scanned-file
     * activity of type "PDF". Errors need nothing here because UploadResultCallback already shows
     * the error dialog.
     */
    @Override
    public void uploadFileScanResource(BinderFolder folder, String sourceFilePath, @Nullable String fileName) {
        uploadFileWithCallback(folder, sourceFilePath, fileName, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile data) {
                PostActivityUtil.postFileScannedActivityLog(data, "PDF");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Single upload with no follow-up callback. It does not set pendingUploadCount, so its ending
     * only decrements the shared count.
     */
    @Override
    public void uploadResourceFile(BinderFolder folder, String sourceFilePath, @Nullable String fileName) {
        uploadFileWithCallback(folder, sourceFilePath, fileName, null);
    }

    /**
     * Guards run in order: missing info, empty path, size limit, then file existence, with the
     * large-file alert possibly shown before the existence check. A file that passes goes through
     * the replace check and CreateVideoCallback.
     */
    @Override
    public void createVideoFile(final ImageProcessor.VideoInfo videoInfo, BinderFolder folder) {
        if (videoInfo == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }
        if (TextUtils.isEmpty(videoInfo.path)) {
            return;
        }
        if (UserCapUtil.checkFileSize(videoInfo.path)) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }

        if (MXFileUtil.isFilesSizeLarger(Arrays.asList(videoInfo.path)) && mView != null) {
            mView.showLargerFileUploadAlert();
        }

        File file = new File(videoInfo.path);
        if (!file.exists()) {
            return;
        }
        checkReplaceFile(folder,
                getFileName(file.getAbsolutePath(), null),
                new CreateVideoCallback(this, folder, file, videoInfo));
    }

    /**
     * Checks the size limit, then the name clash for the bitmap's file name; CreateImageCallback
     * does the creation.
     */
    @Override
    public void createImageFile(final ImageProcessor.BitmapInfo bitmapInfo, BinderFolder folder) {
        if (UserCapUtil.checkFileSize(bitmapInfo.path)) {
            return;
        }
        checkReplaceFile(folder,
                getFileName(bitmapInfo.path, null),
                new CreateImageCallback(this, bitmapInfo, folder));
    }

    /**
     * Each image gets its own size and name check, so one prompt can appear per clashing image.
     */
    @Override
    public void createImageFiles(List<ImageProcessor.BitmapInfo> models, BinderFolder folder) {
        if (models == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }
        if (models.size() > 0) {
            for (ImageProcessor.BitmapInfo model : models) {
                createImageFile(model, folder);
            }
        }
    }

    @Override
    public boolean handleInviteMembers() {
        return false;
    }

    /**
     * Returns true after recording the target folder with MXUICustomizer and handing the action to
     * the host's more-files listener; returns false when no such listener is set.
     */
    @Override
    public boolean handleMoreBtnClick(Context context, BinderFolder folder) {
        if (chatController != null && chatController.getMoreFilesActionListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, folder);
            chatController.getMoreFilesActionListener().onAction(null, null);
            return true;
        }

        return false;
    }

    /**
     * Creates a location file from the bitmap under the given name; both outcomes are only logged.
     */
    @Override
    public void createLocationFile(final ImageProcessor.BitmapInfo bitmapInfo, BinderFolder folder, String fileName) {
        if (fileImportInteractor != null) {
            fileImportInteractor.createLocationFile(folder, bitmapInfo.path, fileName,
                    bitmapInfo.outWidth, bitmapInfo.outHeight,
                    bitmapInfo.thumbnailPath, bitmapInfo.tags,
                    false, null, new Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile data) {
                            BinderFile binderFile = data;
                            Log.d(TAG, "createLocationFile onCompleted(),getName {}", binderFile.getName());
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                        }
                    }
            );
        }
    }

    @Override
    public BinderMember getPeerMember() {
        return peerMember;
    }

    /**
     * Sends the invitation; InviteMembersCallback decides which success message the view shows.
     */
    @Override
    public void invite(InviteesVO inviteesVO) {
        if (binderInteractor != null) {
            binderInteractor.inviteMembers(inviteesVO, 200, null, true, new InviteMembersCallback(this));
        }
    }

    /**
     * Only a binder with exactly two members can start a direct call. The loop notes whether any
     * member is a team and, if no peer is known yet, takes the first other non-team member. With a
     * peer and no team it places an audio call when VoIP is available, otherwise it starts an
     * instant meet that invites the peer. In every other case the view opens a meet with all
     * members as invitees.
     */
    @Override
    public void startAudioCall() {
        Log.d(TAG, "startAudioCall: begin");
        if (binderObject != null) {
            if (binderObject.getMemberCount() == 2) {
                List<BinderMember> members = binderObject.getMembers(true);
                boolean anyOneIsTeam = false;
                if (members != null) {
                    for (BinderMember member : members) {
                        if (member.isTeam()) {
                            anyOneIsTeam = true;
                        } else if (!member.isMyself() && peerMember == null) {
                            peerMember = member;
                        }
                    }
                }
                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
                if (peerMember != null && !anyOneIsTeam) {
                    if (MXUIFeatureConfig.hasVOIP()) {
                        mView.showAudioCallProgress();

                        final CallModel.CallConfig callConfig = new CallModel.CallConfig();
                        callConfig.originalBinder = userBinder;

                        LiveMeetManager.getInst().startAudioCall(null, new UserImpl(peerMember), callConfig, new ApiCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession currentCallSession) {
                                MXAudioCallManager.getInstance().setCallSession(currentCallSession);
                                if (mView != null) {
                                    mView.navigateToAudioCall(peerMember);
                                    mView.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (mView != null) {
                                    mView.showCallFailedAlert();
                                    mView.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (mView != null) {
                            mView.showStartMeetProgress();
                        }

                        // The meet title fills the R.string._Meet template with the current user's
                        // name.
                        String title = ApplicationDelegate.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
                        LiveMeetManager.getInst().startMeet(title, null, new LiveMeetManager.OnMeetStartCallback() {
                            @Override
                            public void onMeetStarted(String meetId) {
                                // The peer is invited by email when one is set, otherwise by user
                                // id.
                                InviteesVO invitees = new InviteesVO();
                                List<String> emails = new ArrayList<>();
                                if (!TextUtils.isEmpty(peerMember.getEmail())) {
                                    emails.add(peerMember.getEmail());
                                }
                                invitees.setEmails(emails);
                                if (emails.isEmpty()) {
                                    List<String> userIds = new ArrayList<>();
                                    userIds.add(peerMember.getUserId());
                                    invitees.setUserIds(userIds);
                                }
                                LiveMeetManager.getInst().invite(invitees, null, null);
                                if (mView != null) {
                                    mView.navigateToMeet(meetId);
                                    mView.hideProgress();
                                }
                            }

                            @Override
                            public void onMeetStartFailed(int errorCode, String reason) {
                                if (mView != null) {
                                    mView.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    // A team member or no identifiable peer falls back to a meet with all members.
                    mView.navigateToMeet(convertToInviteeList());
                }
            } else {
                mView.navigateToMeet(convertToInviteeList());
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Members with bots removed, or null before any member list has arrived.
     */
    @Override
    public List<BinderMember> preScheduleMeet() {
        List<BinderMember> members = this.members;
        if (members != null) {
            return FilterBotUtil.filterBotMembers(members);
        }
        return null;
    }

    @Override
    public void openTodoFlowDetail(@NonNull BinderTodo task) {
        Log.d(TAG, "openTodoFlowDetail: task={}", task);
        if (binderInteractor != null) {
            binderInteractor.fetchFlow(task, new Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    Log.d(TAG, "openTodoFlowDetail: success. flow={}", flow);
                    if (mView != null) {
                        mView.openFlowDetail(flow);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "openTodoFlowDetail: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * One BinderMemberVO per member carrying its object id and item id; null when there is no
     * binder object.
     */
    @Override
    public ArrayList<EntityVO> convertToInviteeList() {
        if (binderObject != null) {
            List<BinderMember> binderMembers = binderObject.getMembers(true);
            ArrayList<EntityVO> inviteeList = new ArrayList<>();
            for (BinderMember member : binderMembers) {
                EntityVO vo = new BinderMemberVO();
                BinderMemberVO memberVO = (BinderMemberVO) vo;
                vo.setObjectId(member.getObjectId());
                vo.setItemId(member.getId());
                inviteeList.add(vo);
            }
            return inviteeList;
        }
        return null;
    }

    /**
     * Does nothing while a meet is in progress or when the binder is not a meet; an already
     * started meet is joined, otherwise the scheduled meet is started.
     */
    @Override
    public void startMeet(UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (userBinder == null || !userBinder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (userBinder.isMeetStarted()) {
            joinMeet(userBinder);
            return;
        }

        // The second participant is only logged; startScheduledMeet2 does not receive it.
        BinderMember peer = BinderUtil.getSecondParticipant(userBinder);
        Log.d(TAG, "startScheduledMeet: peer={}", peer);
        startScheduledMeet2(userBinder);

    }

    /**
     * Joins by the binder's session key, doing nothing while a meet is in progress or when the key
     * is empty. Progress stays up until the join succeeds or fails.
     */
    @Override
    public void joinMeet(UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + userBinder.getSessionKey());
        if (TextUtils.isEmpty(userBinder.getSessionKey())) {
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        LiveMeetManager.getInst().joinMeet(userBinder.getSessionKey(), new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                if (mView != null) {
                    mView.navigateToMeet(meetId);
                    mView.hideProgress();
                }
            }

            @Override
            public void onMeetJoinFailed(int errorCode, String reason) {
                if (mView != null) {
                    mView.hideProgress();
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus status) {

            }
        }, null);
    }

    /**
     * Loads the entity at a sequence number and routes it by runtime type: a feed is scrolled to,
     * a flow or to-do opens its detail, and a page is shown; other types and null results are
     * ignored.
     */
    @Override
    public void fetchEntityBySequence(String type, long sequenceNo) {
        if (binderInteractor != null) {
            binderInteractor.fetchEntityBySequence(type, sequenceNo, new Callback<EntityBase>() {
                        @Override
                        public void onCompleted(EntityBase data) {
                            if (mView != null && data != null) {
                                if (data instanceof BinderFeed) {
                                    BinderFeed feed = (BinderFeed) data;
                                    mView.scrollToFeed(feed);
                                } else if ((Object) data instanceof BinderFlow) {
                                    BinderFlow flow = (BinderFlow) (Object) data;
                                    mView.showDetailFlow(flow);
                                } else if (data instanceof AbsTodo) {
                                    AbsTodo task = (AbsTodo) data;
                                    mView.showTodoDetail(task);
                                } else if (data instanceof BinderPage) {
                                    BinderPage page = (BinderPage) data;
                                    mView.showBinderPage(page);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);
                        }
                    }
            );
        }
    }

    /**
     * Same default-on rule as isBinderOptionsEnabled, here for Show_Add_File; the next two use
     * Show_Meet_Now and Show_Schedule_Meet.
     */
    @Override
    public boolean hasAddFile() {
        return !((binderOptions != null && binderOptions.containsKey("Show_Add_File")) && !binderOptions.get("Show_Add_File").equals("1"));
    }

    @Override
    public boolean isMeetNowEnable() {
        return !((binderOptions != null && binderOptions.containsKey("Show_Meet_Now")) && !binderOptions.get("Show_Meet_Now").equals("1"));
    }

    @Override
    public boolean isScheduleMeetEnable() {
        return !((binderOptions != null && binderOptions.containsKey("Show_Schedule_Meet")) && !binderOptions.get("Show_Schedule_Meet").equals("1"));
    }

    /**
     * Routes the view's answer to a replace prompt. The entry is removed first, so a key is
     * answered at most once and a repeated or unknown key does nothing. A type other than 0, 1 or
     * 2 still consumes the entry without continuing the upload.
     */
    @Override
    public void setReplaceFileAction(String action, int type) {
        ReplaceFileListener replaceFileListener = replaceFileActions.remove(action);
        if (replaceFileListener != null) {
            switch (type) {
                case 0:
                    replaceFileListener.onReplace();
                    break;
                case 1:
                    replaceFileListener.onKeepBoth();
                    break;
                case 2:
                    replaceFileListener.onCancel();
                    break;
            }
        }
    }

    /**
     * Also used by updateCallButton to hide calling in organization public binders.
     */
    @Override
    public boolean isPublicConversation() {
        return userBinder != null && userBinder.isOrgPublicBinder();
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
