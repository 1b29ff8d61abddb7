/*
 * Turns Android activity lifecycle changes, meet and board callbacks, and screen-share callbacks
 * into posts on MeetEventBus. Each forwarding callback builds a typed event (TripleEvent,
 * PairEvent, ChannelEvent, RosterEvent or SimpleEvent) with a fixed numeric code, copies selected
 * arguments into its payload fields and posts it. Many other callbacks are empty hooks. The
 * constructor registers the instance for lifecycle callbacks, after which the resume, stop and
 * destroy callbacks keep currentActivity and isAppBackground current and notify subclasses through
 * the two abstract hooks. Foreground state is read from ActivityManager's running-process list
 * each time, not counted from lifecycle calls.
 */
package com.belrazo.binder.board;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.capture.CaptureTypes;
import com.belrazo.binder.capture.ShareSessionManager;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.MeetManager;

import java.util.List;

/**
 * Abstract because a subclass must decide how to react when the current activity or the background
 * state changes; every other callback has a default here that either posts an event or does
 * nothing.
 */
public abstract class MeetModelBase implements Application.ActivityLifecycleCallbacks, ShareSessionManager.ScreenShareListener, MeetController {

    /**
     * Last background state passed to onAppBackgroundChanged. It starts false, so the hook first
     * fires only once a lifecycle check finds the app not in the foreground.
     */
    protected boolean isAppBackground;
    /**
     * The most recently resumed activity. Pause and stop do not clear it, so it can refer to a
     * stopped activity; it becomes null only when that same activity is destroyed, and it is null
     * before the first resume.
     */
    protected Activity currentActivity;
    /**
     * May be null, in which case no lifecycle callbacks are registered and isAppForeground always
     * answers false.
     */
    protected Application application;

    /**
     * Returns null before any activity has resumed or after the current one was destroyed.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Registration happens here, so only lifecycle transitions that occur after construction reach
     * this object; an activity already resumed at that point is reported on its next resume.
     */
    protected MeetModelBase(Application application) {
        this.application = application;
        isAppBackground = false;
        if (this.application != null) {
            this.application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Called from onActivityResumed with the resumed activity, and from onActivityDestroyed with
     * null when the current activity goes away.
     */
    protected abstract void onCurrentActivityChanged(Activity activity);

    /**
     * Called only when the freshly computed state differs from the stored one, and after the field
     * is updated, so the override sees the new value in isAppBackground as well as in the
     * argument.
     */
    protected abstract void onAppBackgroundChanged(boolean isAppBackground);

    /**
     * Scans the running processes for one whose name equals the package name and whose importance
     * is exactly IMPORTANCE_FOREGROUND. A null application, a null process list or no match all
     * give false. For example, a matching process at IMPORTANCE_VISIBLE counts as not foreground.
     */
    public boolean isAppForeground() {
        if (application == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        // A null list is treated as background rather than raising, so callers get a plain false.
        if (runningProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            // Name and importance must both match; a process with a different name, even a
            // secondary process of the same app, is skipped.
            if (process.processName.equals(application.getPackageName()) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /*activity lifecycle callback */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creation only logs; tracked state changes start at resume.
        Log.d("MXUIMeetModel", "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("MXUIMeetModel", "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("MXUIMeetModel", "onActivityResumed activity=" + activity);
        // The current activity is set and reported before the background check, so a subclass
        // learns of the new activity before any background-change notification from the same
        // resume.
        currentActivity = activity;
        onCurrentActivityChanged(currentActivity);
        // The local shadows the field; the stored value is reached through this.
        boolean isAppBackground = !isAppForeground();
        Log.d("MXUIMeetModel", "onActivityResumed isAppBackground=" + isAppBackground + " mIsAppBackground=" + this.isAppBackground);
        // Only transitions notify. Example: the stored value is true after a stop in background;
        // on resume the app is found foreground, so the local is false, the values differ, the
        // field becomes false and the hook gets false. A second resume while still foreground
        // fires nothing.
        if (this.isAppBackground != isAppBackground) {
            this.isAppBackground = isAppBackground;
            onAppBackgroundChanged(this.isAppBackground);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing changes no state; only resume, stop and destroy do.
        Log.d("MXUIMeetModel", "onActivityPaused activity:" + activity + " isFinishing=" + activity.isFinishing());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping one activity does not by itself mean the app went to background, so the process
        // importance is re-read. The state flips to true only when no foreground process is found.
        boolean isAppBackground = !isAppForeground();
        Log.d("MXUIMeetModel", "onActivityStopped isAppBackground=" + isAppBackground + " activity=" + activity + " mIsAppBackground=" + this.isAppBackground);
        // Same transition rule as on resume: the field is updated before the hook is called, and
        // the hook is skipped when nothing changed.
        if (this.isAppBackground != isAppBackground) {
            this.isAppBackground = isAppBackground;
            onAppBackgroundChanged(this.isAppBackground);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Logging only; no state is saved into the bundle.
        Log.d("MXUIMeetModel", "onActivitySaveInstanceState activity:" + activity + " isFinishing=" + activity.isFinishing());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("MXUIMeetModel", "onActivityDestroyed activity=" + activity);
        // Only the destruction of the tracked activity clears it. Destroying any other activity
        // leaves currentActivity and the hook untouched.
        if (currentActivity == activity) {
            currentActivity = null;
            onCurrentActivityChanged(currentActivity);
        }
    }

    @Override
    public void setAudioMuted(boolean muted) {
        // TripleEvent 519 carries the mute flag in first; second and third stay unset.
        MeetEventBus.TripleEvent g = new MeetEventBus.TripleEvent(519);
        g.first = muted;
        MeetEventBus.post(g);
    }

    @Override
    public void showDialog(String title, String message, String event) {
        // Posts PairEvent 260 with no payload fields set.
        MeetEventBus.post(new MeetEventBus.PairEvent(260));
    }

    @Override
    public void showToast(String message) {

    }

    @Override
    public void endMeeting() {
        // TripleEvent 516 with an empty payload.
        MeetEventBus.post(new MeetEventBus.TripleEvent(516));

    }

    @Override
    public void moveLaserPointer(PageItem pageItem, long x, long y) {
        // TripleEvent 515 carries the page in first and the x and y coordinates in second and
        // third, unchanged.
        MeetEventBus.TripleEvent g = new MeetEventBus.TripleEvent(515);
        g.first = pageItem;
        g.second = x;
        g.third = y;
        MeetEventBus.post(g);
    }

    @Override
    public void showParticipants() {
        // RosterEvent 1028 is posted without a member.
        MeetEventBus.post(new MeetEventBus.RosterEvent(1028));
    }

    @Override
    public void showPage(PageItem pageItem) {
        // TripleEvent 514 carries the page in first.
        MeetEventBus.TripleEvent g = new MeetEventBus.TripleEvent(514);
        g.first = pageItem;
        MeetEventBus.post(g);
    }

    @Override
    public void stopSession() {
        // TripleEvent 517 with no payload.
        MeetEventBus.post(new MeetEventBus.TripleEvent(517));
    }

    @Override
    public void restartSession() {
        // TripleEvent 518 with no payload.
        MeetEventBus.post(new MeetEventBus.TripleEvent(518));
    }

    @Override
    public void updatePage(PageItem pageItem) {
        MeetEventBus.TripleEvent g = new MeetEventBus.TripleEvent(519);
        g.first = false;
        MeetEventBus.post(g);
    }

    @Override
    public void setStatus(int status) {

    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void clearLaserPointer() {
        // PairEvent 257 with no payload.
        MeetEventBus.post(new MeetEventBus.PairEvent(257));
    }

    @Override
    public void refreshView() {
        // TripleEvent 513 with no payload.
        MeetEventBus.post(new MeetEventBus.TripleEvent(513));
    }

    @Override
    public void initView() {

    }

    @Override
    public void startSession() {
        // TripleEvent 520 with no payload.
        MeetEventBus.post(new MeetEventBus.TripleEvent(520));
    }

    /**
     * Empty by default; subclasses override these session hooks to react.
     */
    public void onSessionPaused() {

    }

    public void onSessionResumed() {

    }

    public void onSessionCleared() {

    }

    @Override
    public void setVideoEnabled(boolean connected) {

    }

    @Override
    public void setRecording(boolean recording) {
        // The flag selects the code and nothing else is attached: true posts 259 and false posts
        // 258.
        MeetEventBus.post(new MeetEventBus.PairEvent((recording) ? 259 : 258));
    }

    @Override
    public void showMessage(String message) {
        // Posts PairEvent 261 with no payload fields set.
        MeetEventBus.post(new MeetEventBus.PairEvent(261));
    }

    @Override
    public void showErrorMessage(int errorCode, String errorMessage) {
        // PairEvent 262 carries the error code in first and the message text in second.
        MeetEventBus.PairEvent g = new MeetEventBus.PairEvent(262);
        g.first = errorCode;
        g.second = errorMessage;
        MeetEventBus.post(g);
    }

    @Override
    public void onBoardCommentCreate(PageComment comment) {
        // ChannelEvent 778 carries the new comment in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(778);

        // The session counter goes up when there is no own roster entry, or when the comment's
        // getThumbnailUrl value differs from that entry's owner id. TextUtils.equals treats two
        // nulls as equal. Example: values "A" and "A" leave it unchanged; "B" and "A", or a null
        // member, add one.
        BoardItem2 member = MeetManager.getMeetSession().getMyRoster2();
        if (member == null) {
            MeetManager.getMeetSession().incrementCounter();
        } else {
            String broadId = comment.getThumbnailUrl();
            String ownerId = member.getOwnerId();
            if (!TextUtils.equals(broadId, ownerId)) {
                MeetManager.getMeetSession().incrementCounter();
            }
        }

        // The counter is updated before the event is posted.
        c.left = comment;
        MeetEventBus.post(c);
    }

    @Override
    public void onBoardCommentUpdate(PageComment comment) {
        // ChannelEvent 779 carries the updated comment in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(779);
        c.left = comment;
        MeetEventBus.post(c);
    }

    @Override
    public void onBoardCommentDelete(PageComment comment) {

    }

    /* board callbacks */
    @Override
    public void boardUpdated() {

    }

    @Override
    public void boardPageCreated(PageItem pageItem) {
        // ChannelEvent 769 carries the created page in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(769);
        c.left = pageItem;
        MeetEventBus.post(c);
    }

    @Override
    public void boardPageUpdated(PageItem pageItem) {
        // ChannelEvent 770 carries only the page. The two-argument overload below uses a separate
        // code so that listeners can tell when a page group is attached.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(770);
        c.left = pageItem;
        MeetEventBus.post(c);
    }

    @Override
    public void boardPageUpdated(PageItem pageItem, PageGroupItem pageGroupItem) {
        // ChannelEvent 787 carries the page in left and its group in right.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(787);
        c.left = pageItem;
        c.right = pageGroupItem;
        MeetEventBus.post(c);
    }

    @Override
    public void boardPageDeleted(PageItem pageItem) {
        // ChannelEvent 771 carries the deleted page in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(771);
        c.left = pageItem;
        MeetEventBus.post(c);
    }

    @Override
    public void boardPageOrderUpdated() {
        // ChannelEvent 772 with no payload; listeners must re-read the order themselves.
        MeetEventBus.post(new MeetEventBus.ChannelEvent(772));
    }

    @Override
    public void boardUserCreated(UserProfile userProfile) {

    }

    @Override
    public void boardUserUpdated(UserProfile userProfile) {

    }

    @Override
    public void boardUserDeleted(UserProfile userProfile) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void boardFeedCreated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedUdpated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedDeleted(FeedItem feedItem) {

    }

    @Override
    public void boardFolderCreated(BoardNode boardNode) {

    }

    @Override
    public void boardFolderUpdated(BoardNode boardNode) {

    }

    @Override
    public void boardFolderDeleted(BoardNode boardNode) {

    }

    @Override
    public void boardFileCreated(PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardFileUpdated(PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardFileDeleted(PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode boardNode) {

    }

    @Override
    public void onBoardLoadSuccess(boolean b) {

    }

    @Override
    public void onBoardUpToDate() {

    }

    @Override
    public void onBoardLoadFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestSuccess() {
        // ChannelEvent 773 with no payload.
        MeetEventBus.post(new MeetEventBus.ChannelEvent(773));
    }

    @Override
    public void onBoardRequestFailed(int errorCode, String errorMessage) {
        // ChannelEvent 774 carries the error code in left and the message in right.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(774);
        c.left = errorCode;
        c.right = errorMessage;
        MeetEventBus.post(c);
    }

    @Override
    public void onBoardPageCopyRequestSuccess() {
        // ChannelEvent 775 with no payload.
        MeetEventBus.post(new MeetEventBus.ChannelEvent(775));
    }

    @Override
    public void onBoardPageCopyRequestFailed(int errorCode, String errorMessage) {
        // ChannelEvent 776 carries the error code in left and the message in right, in the same
        // layout as 774.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(776);
        c.left = errorCode;
        c.right = errorMessage;
        MeetEventBus.post(c);
    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardMemberRequestSuccess() {

    }

    @Override
    public void onBoardMemberRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> list, List<PageItem> list1, List<BoardItem> list2, BoardItem3 boardObject, String s) {

    }

    @Override
    public void onBoardSearchRequestFailed(int i, String s, BoardItem3 boardObject, String s1) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String s, String s1, String s2) {

    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String s) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int i, String s) {
    }

    @Override
    public void onResourceUploadProgress(PageItem pageItem, long l, long l1) {

    }

    @Override
    public void onResourceUploaded(PageItem resource) {

    }

    @Override
    public void onResourceDownloadProgress(PageItem pageItem, long l, long l1) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String s, String s1, String s2, FeedItem feedItem) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int i, String s, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String s, String s1, String s2, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int i, String s, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String s, String s1, String s2, BoardResource boardResource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int i, String s, BoardResource boardResource) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int i, String s) {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feedItem, int i, int i1) {

    }

    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feedItem, double v) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feedItem) {

    }

    @Override
    public void feedResourceReady(FeedItem feedItem) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feedItem, long l, long l1) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String s) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int i, String s, PageItem pageItem) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String s, PageItem pageItem) {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String s) {

    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource boardResource, long l, long l1) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource boardResource) {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String s) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String s, String s1, PageComment comment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int i, String s, PageComment comment) {

    }

    @Override
    public void onRecordingUploadComplete(Object tag) {

    }

    @Override
    public void onRecordingUploadFailed(Object tag) {

    }

    @Override
    public void onRecordingUploadProgress(long uploaded, long total, Object tag) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String s, String s1) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardFileCopyRequestSuccess() {

    }

    @Override
    public void onBoardFileCopyRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderCreatedFailed(int i, String s) {

    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode boardNode, int i, String s) {

    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode boardNode, String s, int i) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem pageGroupItem) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem pageGroupItem, String s, int i) {

    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 boardObject) {

    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 boardObject, String s, int i) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment comment) {

    }

    @Override
    public void onConvertUploadProgress(long uploaded, long total, Object tag) {
        // ChannelEvent 784 carries only the tag; the uploaded and total byte counts are not
        // forwarded.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(784);
        c.left = tag;
        MeetEventBus.post(c);
    }

    @Override
    public void onConvertUploadComplete(Object tag) {
        Log.d("MXUIMeetModel", "onConvertUploadComplete tag=" + tag);
        // ChannelEvent 785 carries the tag in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(785);
        c.left = tag;
        MeetEventBus.post(c);
    }

    @Override
    public void onConvertProgress(long completedPages, long totalPages, Object tag) {
        Log.d("MXUIMeetModel", "onConvertProgress completedPages=" + completedPages);
        // ChannelEvent 786 carries the completed page count in left and the total in right; the
        // tag is not forwarded. Example: completing 3 of 10 pages posts left=3 and right=10.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(786);
        c.left = completedPages;
        c.right = totalPages;
        MeetEventBus.post(c);
    }

    @Override
    public void onConvertUploadFailed(Object tag) {
        // ChannelEvent 783 carries the tag in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(783);
        c.left = tag;
        MeetEventBus.post(c);
    }

    @Override
    public void onConvertSuccess(Object tag) {
        // ChannelEvent 782 carries the tag in left.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(782);
        c.left = tag;
        MeetEventBus.post(c);
    }

    @Override
    public void onConvertFailed(Object tag) {
        // Uses code 783, the same as onConvertUploadFailed, so a listener for 783 receives both
        // kinds of failure and can distinguish them only by the tag.
        MeetEventBus.ChannelEvent c = new MeetEventBus.ChannelEvent(783);
        c.left = tag;
        MeetEventBus.post(c);
    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {
        // ChannelEvent 777 with no payload.
        MeetEventBus.post(new MeetEventBus.ChannelEvent(777));
    }

    @Override
    public void onBoardTodoCreated(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int i, String s) {

    }

    /*participant callback */
    @Override
    public void addParticipant(BoardItem2 participant) {
        // RosterEvent 1025 carries the added participant in member.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1025);
        e.member = participant;
        MeetEventBus.post(e);
    }

    @Override
    public void updateParticipant(BoardItem2 participant) {
        // RosterEvent 1026 carries the updated participant in member.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1026);
        e.member = participant;
        MeetEventBus.post(e);
    }

    @Override
    public void removeParticipant(BoardItem2 participant) {
        // RosterEvent 1027 carries the removed participant in member.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1027);
        e.member = participant;
        MeetEventBus.post(e);
    }

    @Override
    public void setConfStatus(MeetConstants.ConfStatus confStatus) {
        // RosterEvent 1029 puts the ConfStatus constant itself in extra, not its int value.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1029);
        e.extra = confStatus;
        MeetEventBus.post(e);
    }

    @Override
    public void onUserPresenceChanged(UserProfile userProfile) {

    }

    @Override
    public void showParticipantMenu(BoardItem2 participant) {
        // RosterEvent 1030 carries the participant whose menu is to be shown.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1030);
        e.member = participant;
        MeetEventBus.post(e);
    }

    @Override
    public void dismissDialog() {
        // RosterEvent 1031 with no payload.
        MeetEventBus.post(new MeetEventBus.RosterEvent(1031));
    }

    @Override
    public void setLocked(boolean locked) {
        // RosterEvent 1032 carries the lock flag in extra.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1032);
        e.extra = locked;
        MeetEventBus.post(e);
    }

    @Override
    public void setPresenter(boolean isPresenter) {
        // RosterEvent 1033 carries the presenter flag in extra.
        MeetEventBus.RosterEvent e = new MeetEventBus.RosterEvent(1033);
        e.extra = isPresenter;
        MeetEventBus.post(e);
    }

    /*share session manager share listener */
    @Override
    public void onMonitorShared(CaptureTypes.MonitorInfo monitorInfo, int[] ints) {

    }

    @Override
    public void onMonitorUnshared(CaptureTypes.MonitorInfo monitorInfo) {

    }

    @Override
    public void onMonitorUpdated(CaptureTypes.MonitorInfo monitorInfo, Rect rect, int[] ints) {

    }

    @Override
    public void onMouseUpdate(CaptureTypes.FrameInfo frameInfo) {

    }

    @Override
    public void onShareReset() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void updateRecordingStatus(BinderTypes.RecordingState recordingState) {
        // SimpleEvent 1281 receives its payload through setData rather than a public field, unlike
        // the other events in this class.
        MeetEventBus.SimpleEvent s = new MeetEventBus.SimpleEvent(1281);
        s.setData(recordingState);
        MeetEventBus.post(s);
    }
}
