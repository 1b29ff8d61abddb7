/*
 * Relays MeetListener callbacks from whatever thread reports them to one delegate by wrapping each
 * call in a Runnable handed to MainThreadExecutor. Every override has the same shape: capture the
 * arguments in final or effectively final values, post, and inside run() read the delegate field
 * and forward only if it is non-null. Because the field is read when the Runnable runs rather than
 * when it is posted, a later setDelegate redirects or drops events still waiting in the executor.
 * The two board-query results go through postIfReady, while every other event uses post.
 */
package com.belrazo.binder.board;

import android.util.Log;

import com.belrazo.binder.MainThreadExecutor;

/**
 * Adapter that forwards every MeetListener event to a delegate. Each event is posted through
 * MainThreadExecutor instead of being called on the thread that reported it.
 */
public class MainThreadSessionListener implements MeetListener {
    /**
     * Shared by every posted Runnable and read at run time, not at post time. Null is accepted
     * here, in the constructor and in setDelegate, and each Runnable checks for it, so with no
     * delegate every event is posted and then discarded.
     */
    private MeetListener delegate = null;

    /**
     * A null callback is allowed. An event goes to whichever delegate is set when its Runnable
     * executes, so a listener installed with setDelegate after an event was posted but before it
     * ran still receives that event.
     */
    public MainThreadSessionListener(MeetListener callback) {
        this.delegate = callback;
    }

    /**
     * Affects every Runnable that has not yet run, not only later events. Example: onPageSwitched
     * posted while the delegate is A, then setDelegate(B) before the executor runs it, delivers to
     * B; setDelegate(null) at that point discards the event.
     */
    public void setDelegate(MeetListener callback) {
        this.delegate = callback;
    }

    /**
     * Returns as soon as the Runnable is posted. The delegate's onSessionUpdated runs afterwards
     * on the executor's thread, so the caller must not assume it has finished when this method
     * returns.
     */
    @Override
    public void onSessionUpdated() {
        // The executor is looked up for each event rather than kept in a field, so this listener
        // holds no reference to it between events.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The null check sits inside run() because the delegate can change between post
                // and execution. A check made before posting would miss a later setDelegate(null).
                if (delegate != null) {
                    delegate.onSessionUpdated();
                }
            }
        });
    }

    /**
     * The PageItem reference is captured as-is, so the delegate receives the same object the
     * reporter passed in, including any changes made to it before run() executes.
     */
    @Override
    public void onPageSwitched(final PageItem newPageItem) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onPageSwitched(newPageItem);
                }
            }
        });
    }

    @Override
    public void onLaserPointerCleared() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLaserPointerCleared();
                }
            }
        });
    }

    /**
     * The coordinates are primitives copied into the Runnable at post time, so each posted move
     * keeps its own xPos and yPos when several moves queue up. This class forwards every one of
     * them and does not coalesce them.
     */
    @Override
    public void onLaserPointerMoved(final PageItem page, final long xPos, final long yPos) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLaserPointerMoved(page, xPos, yPos);
                }
            }
        });
    }

    @Override
    public void onUserRosterEnter(BoardItem2 user) {
        // Copied into a final local so the anonymous Runnable can capture it. The delegate
        // receives this same BoardItem2 reference.
        final BoardItem2 item = user;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUserRosterEnter(item);
                }
            }
        });
    }

    @Override
    public void onUserRosterUpdated(BoardItem2 item) {

        // Same capture pattern as onUserRosterEnter. An enter followed by an update for one user
        // is posted in call order, one Runnable each.
        final BoardItem2 boardItem2 = item;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUserRosterUpdated(boardItem2);
                }
            }
        });
    }

    @Override
    public void onUserRosterLeft(BoardItem2 user) {
        final BoardItem2 item = user;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUserRosterLeft(item);
                }
            }
        });
    }

    @Override
    public void onSessionEnded() {
        // Logged on the reporting thread before posting, with the delegate current at that moment.
        // The second log inside run() shows the delegate at delivery time, so comparing the two
        // lines shows whether setDelegate changed it in between.
        Log.d("onSessionEnded", "start callback="+delegate);
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Logs even when the delegate is null. A missing "doing" line after a "start" line
                // means the Runnable never ran, while "doing callback=null" means it ran but had
                // nothing to forward to.
                Log.d("onSessionEnded", "doing callback="+delegate);
                if (delegate != null) {
                    delegate.onSessionEnded();
                }
            }
        });

    }

    @Override
    public void onLiveShareStarted(final String shareId) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Unlike onSessionEnded, nothing is logged before posting, so only the delivery of
                // this event is traced.
                Log.d("onLiveShareStarted", "doing callback="+delegate);
                if (delegate != null) {
                    delegate.onLiveShareStarted(shareId);
                }
            }
        });

    }

    /**
     * errorCode and errorMsg are passed through untouched. This class never inspects, maps or logs
     * them, and the same holds for every other Failed callback here.
     */
    @Override
    public void onLiveShareStartFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareStartFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onLiveShareJoined(final String shareId) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareJoined(shareId);
                }
            }
        });

    }

    @Override
    public void onLiveShareJoinFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareJoinFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onLiveShareLeft() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareLeft();
                }
            }
        });

    }

    @Override
    public void onLiveShareLeaveFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareLeaveFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onUpdateAudioConfStatusSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdateAudioConfStatusSuccess();
                }
            }
        });
    }

    @Override
    public void onUpdateAudioConfStatusFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdateAudioConfStatusFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onInviteToLiveShareSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onInviteToLiveShareSuccess();
                }
            }
        });
    }

    /**
     * These parameters are not marked final but are never reassigned, so the anonymous Runnable
     * captures them as effectively final. Adding an assignment to either one would stop this from
     * compiling.
     */
    @Override
    public void onInviteToLiveShareFailed(int errorCode, String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onInviteToLiveShareFailed(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * The page, state and time are captured together, so the delegate sees the three values as
     * they were at this single call.
     */
    @Override
    public void onVideoStatusUpdated(final PageItem page, final BinderTypes.VideoState state,
                                        final long time) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoStatusUpdated(page, state, time);
                }
            }
        });
    }

    /**
     * All four values are forwarded in the order received. The pin is a long primitive, so its
     * value is fixed when the Runnable is created.
     */
    @Override
    public void onAudioConfStarted(final String sessionKey,final String callInNumber, final long pin,
                                         final String book) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAudioConfStarted(sessionKey, callInNumber, pin, book);
                }
            }
        });
    }

    /**
     * Same four-value shape as onAudioConfStarted. A start and an update are two separate
     * Runnables, posted in the order the calls arrive.
     */
    @Override
    public void onAudioConfUpdated(final String sessionKey,final String callInNumber, final long pin,
                                        final String book) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAudioConfUpdated(sessionKey, callInNumber, pin, book);
                }
            }
        });
    }

    @Override
    public void onAudioConfEnded() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAudioConfEnded();
                }
            }
        });
    }

    @Override
    public void onVideoConfStarted(final String sessionKey, final String callInNumber, final long pin,
                                         final String book) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoConfStarted(sessionKey, callInNumber, pin, book);
                }
            }
        });

    }

    @Override
    public void onVideoConfUpdated(final String sessionKey, final String callInNumber, final long pin,
                                         final String book) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoConfUpdated(sessionKey, callInNumber, pin, book);
                }
            }
        });

    }

    /**
     * Carries no arguments, so there is nothing to capture. Only the delegate, looked up at run
     * time, decides where it goes.
     */
    @Override
    public void onVideoConfEnded() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoConfEnded();
                }
            }
        });

    }

    @Override
    public void onLiveShareDisconnected() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareDisconnected();
                }
            }
        });
    }

    @Override
    public void onLiveShareReconnected() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareReconnected();
                }
            }
        });
    }

    @Override
    public void onSessionTimeout() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSessionTimeout();
                }
            }
        });
    }

    @Override
    public void onDesktopSharePageCreatedSuccess(final PageItem page) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDesktopSharePageCreatedSuccess(page);
                }
            }
        });
    }

    @Override
    public void onDesktopSharePageCreatedFailed(final int errorCode,  final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDesktopSharePageCreatedFailed(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * The status enum value and the page are captured at call time. A burst of status changes
     * produces one Runnable per change.
     */
    @Override
    public void onDesktopShareStatusUpdated(final PageItem page,
                                            final BinderTypes.DesktopShareState status){
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDesktopShareStatusUpdated(page, status);
                }
            }
        });
    }

    /**
     * All five values, including the long time, are captured when this is called and forwarded
     * unchanged in the same order.
     */
    @Override
    public void onDesktopShareConfCreated(final String title, final String desc, final String boardId,
                                          final String boardPostId, final long time){
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDesktopShareConfCreated(title, desc, boardId, boardPostId, time);
                }
            }
        });
    }

    @Override
    public void onDesktopShareConfUpdated(final String title, final String desc, final String boardId,
                                          final String boardPostId, final long time){
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDesktopShareConfUpdated(title, desc, boardId, boardPostId, time);
                }
            }
        });
    }

    @Override
    public void onDesktopShareConfEnded() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDesktopShareConfEnded();
                }
            }
        });
    }

    @Override
    public void onSetPresenterSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSetPresenterSuccess();
                }
            }
        });
    }

    @Override
    public void onSetPresenterFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSetPresenterFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onAudioMuteUnMuteByHostSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAudioMuteUnMuteByHostSuccess();
                }
            }
        });
    }

    @Override
    public void onAudioMuteUnMuteByHostFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAudioMuteUnMuteByHostFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onPresenterChanged() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onPresenterChanged();
                }
            }
        });
    }

    @Override
    public void onAudioMuteByHost() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAudioMuteByHost();
                }
            }
        });
    }

    /**
     * The boolean is copied into the Runnable, so the value seen by the delegate is the one passed
     * to this call.
     */
    @Override
    public void onLiveShareExpired(final boolean gracefully) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLiveShareExpired(gracefully);
                }
            }
        });
    }

    @Override
    public void onPageSharingStopped() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onPageSharingStopped();
                }
            }
        });
    }

    /**
     * Unlike every other event in this class, the board-query results go through postIfReady
     * instead of post. Whatever readiness rule MainThreadExecutor applies therefore governs the
     * delivery of these two callbacks alone.
     */
    @Override
    public void onMeetBoardQuerySuccess(final BoardItem3 board) {
        MainThreadExecutor.getInstance().postIfReady(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMeetBoardQuerySuccess(board);
                }
            }
        });
    }

    /**
     * Uses postIfReady like onMeetBoardQuerySuccess, so the success and failure of a query are
     * handed to the executor under the same rule.
     */
    @Override
    public void onMeetBoardQueryFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().postIfReady(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMeetBoardQueryFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onStopPageSharingRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onStopPageSharingRequestFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onStopPageSharingRequestFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onSwitchPageRequestSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSwitchPageRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onSwitchPageRequestFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSwitchPageRequestFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onSetRecordingStatusSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSetRecordingStatusSuccess();
                }
            }
        });
    }

    @Override
    public void onSetRecordingStatusFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSetRecordingStatusFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onSaveRecordingRequestSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSaveRecordingRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onSaveRecordingRequestFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSaveRecordingRequestFailed(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * The recording state is captured at call time. The delegate gets one call per reported
     * change, in the order the changes were posted.
     */
    @Override
    public void onRecordingStatusUpdated(final BinderTypes.RecordingState status) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRecordingStatusUpdated(status);
                }
            }
        });
    }

    @Override
    public void onDSAnnotationEnabled() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDSAnnotationEnabled();
                }
            }
        });
    }

    @Override
    public void onDSAnnotationDisabled() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDSAnnotationDisabled();
                }
            }
        });
    }

    /**
     * The delegate method has the identical name, so renaming this callback means changing
     * MeetListener, this override and the forwarded call together.
     */
    @Override
    public void onVideoConftStopBroadcastByHostSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoConftStopBroadcastByHostSuccess();
                }
            }
        });
    }

    @Override
    public void onVideoConftStopBroadcastByHostFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoConftStopBroadcastByHostFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onUpdateVideoConfStatusSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdateVideoConfStatusSuccess();
                }
            }
        });
    }

    @Override
    public void onUpdateVideoConfStatusFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdateVideoConfStatusFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onRequestSessionStatusFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRequestSessionStatusFailed(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * The session state is forwarded as received. A failed status request arrives through the
     * separate onRequestSessionStatusFailed instead, with its own error code and message.
     */
    @Override
    public void onRequestSessionStatusSuccess(final BinderTypes.SessionState status) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRequestSessionStatusSuccess(status);
                }
            }
        });
    }

    @Override
    public void onReclaimHostSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReclaimHostSuccess();
                }
            }
        });
    }

    /**
     * This is the last of the paired Success and Failed callbacks. As with the rest, a failure is
     * only relayed to the delegate and is never retried or logged here.
     */
    @Override
    public void onReclaimHostFailed(final int errorCode, final String errorMsg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReclaimHostFailed(errorCode, errorMsg);
                }
            }
        });
    }
}
