package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;
import com.belrazo.binder.board.BinderTypes.RecordingState;

/**
 * Hands LiveShareController's session notifications to a LiveShareListener on the main thread.
 * setListener(null) detaches the listener: calls posted before then are dropped when they run.
 */
public class ListenerProxy implements LiveShareListener {
    private LiveShareListener listener = null;

    public ListenerProxy(LiveShareListener listener) {
        this.listener = listener;
    }

    public void setListener(LiveShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSessionUpdated() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSessionUpdated();
                }
            }
        });
    }

    @Override
    public void onPageSwitched(final Page page) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPageSwitched(page);
                }
            }
        });
    }

    @Override
    public void onLaserPointerCleared() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLaserPointerCleared();
                }
            }
        });
    }

    @Override
    public void onLaserPointerMoved(final Page page, final long x, final long y) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLaserPointerMoved(page, x, y);
                }
            }
        });
    }

    @Override
    public void onUserRosterEnter(final Participant user) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserRosterEnter(user);
                }
            }
        });
    }

    @Override
    public void onUserRosterUpdated(final Participant user) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserRosterUpdated(user);
                }
            }
        });
    }

    @Override
    public void onUserRosterLeft(final Participant user) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserRosterLeft(user);
                }
            }
        });
    }

    @Override
    public void onSessionEnded() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSessionEnded();
                }
            }
        });
    }

    @Override
    public void onLiveShareStarted(final String sessionKey) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareStarted(sessionKey);
                }
            }
        });
    }

    @Override
    public void onLiveShareStartFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareStartFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onLiveShareJoined(final String sessionKey) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareJoined(sessionKey);
                }
            }
        });
    }

    @Override
    public void onLiveShareJoinFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareJoinFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onLiveShareLeft() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareLeft();
                }
            }
        });
    }

    @Override
    public void onLiveShareLeaveFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareLeaveFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onUpdateAudioConfStatusSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateAudioConfStatusSuccess();
                }
            }
        });
    }

    @Override
    public void onUpdateAudioConfStatusFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateAudioConfStatusFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onInviteToLiveShareSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInviteToLiveShareSuccess();
                }
            }
        });
    }

    @Override
    public void onInviteToLiveShareFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInviteToLiveShareFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onAudioConfEnded() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioConfEnded();
                }
            }
        });
    }

    @Override
    public void onVideoConfEnded() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoConfEnded();
                }
            }
        });
    }

    @Override
    public void onLiveShareDisconnected() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareDisconnected();
                }
            }
        });
    }

    @Override
    public void onLiveShareReconnected() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareReconnected();
                }
            }
        });
    }

    @Override
    public void onSessionTimeout() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSessionTimeout();
                }
            }
        });
    }

    @Override
    public void onDesktopSharePageCreatedSuccess(final Page page) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDesktopSharePageCreatedSuccess(page);
                }
            }
        });
    }

    @Override
    public void onDesktopSharePageCreatedFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDesktopSharePageCreatedFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onDesktopShareConfEnded() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDesktopShareConfEnded();
                }
            }
        });
    }

    @Override
    public void onSetPresenterSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSetPresenterSuccess();
                }
            }
        });
    }

    @Override
    public void onSetPresenterFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSetPresenterFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onAudioMuteUnMuteByHostSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioMuteUnMuteByHostSuccess();
                }
            }
        });
    }

    @Override
    public void onAudioMuteUnMuteByHostFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioMuteUnMuteByHostFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onPresenterChanged() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPresenterChanged();
                }
            }
        });
    }

    @Override
    public void onAudioMuteByHost() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioMuteByHost();
                }
            }
        });
    }

    @Override
    public void onLiveShareExpired(final boolean expired) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLiveShareExpired(expired);
                }
            }
        });
    }

    @Override
    public void onPageSharingStopped() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPageSharingStopped();
                }
            }
        });
    }

    @Override
    public void onMeetBoardQuerySuccess(final BoardItem board) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMeetBoardQuerySuccess(board);
                }
            }
        });
    }

    @Override
    public void onMeetBoardQueryFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMeetBoardQueryFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStopPageSharingRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onStopPageSharingRequestFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStopPageSharingRequestFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onSwitchPageRequestSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSwitchPageRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onSwitchPageRequestFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSwitchPageRequestFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onSetRecordingStatusSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSetRecordingStatusSuccess();
                }
            }
        });
    }

    @Override
    public void onSetRecordingStatusFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSetRecordingStatusFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onSaveRecordingRequestSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSaveRecordingRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onSaveRecordingRequestFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSaveRecordingRequestFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onRecordingStatusUpdated(final RecordingState recordingState) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordingStatusUpdated(recordingState);
                }
            }
        });
    }

    @Override
    public void onDSAnnotationEnabled() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDSAnnotationEnabled();
                }
            }
        });
    }

    @Override
    public void onDSAnnotationDisabled() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDSAnnotationDisabled();
                }
            }
        });
    }

    @Override
    public void onVideoConftStopBroadcastByHostSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoConftStopBroadcastByHostSuccess();
                }
            }
        });
    }

    @Override
    public void onVideoConftStopBroadcastByHostFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoConftStopBroadcastByHostFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onUpdateVideoConfStatusSuccess() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateVideoConfStatusSuccess();
                }
            }
        });
    }

    @Override
    public void onUpdateVideoConfStatusFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateVideoConfStatusFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onRequestSessionStatusFailed(final int reason, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestSessionStatusFailed(reason, message);
                }
            }
        });
    }

    @Override
    public void onVideoStatusUpdated(final Page videoPage, final BinderTypes.VideoState videoPlayState, final long videoPlayPosition) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoStatusUpdated(videoPage, videoPlayState, videoPlayPosition);
                }
            }
        });
    }

    @Override
    public void onAudioConfStarted(final String confId, final String confKey, final long startTime, final String topic) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioConfStarted(confId, confKey, startTime, topic);
                }
            }
        });
    }

    @Override
    public void onAudioConfUpdated(final String confId, final String confKey, final long startTime, final String topic) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioConfUpdated(confId, confKey, startTime, topic);
                }
            }
        });
    }

    @Override
    public void onVideoConfStarted(final String confId, final String confKey, final long startTime, final String topic) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoConfStarted(confId, confKey, startTime, topic);
                }
            }
        });
    }

    @Override
    public void onVideoConfUpdated(final String confId, final String confKey, final long startTime, final String topic) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoConfUpdated(confId, confKey, startTime, topic);
                }
            }
        });
    }

    @Override
    public void onDesktopShareStatusUpdated(final Page desktopPage, final BinderTypes.DesktopShareState state) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDesktopShareStatusUpdated(desktopPage, state);
                }
            }
        });
    }

    @Override
    public void onDesktopShareConfCreated(final String confId, final String hostId, final String confKey, final String topic, final long startTime) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDesktopShareConfCreated(confId, hostId, confKey, topic, startTime);
                }
            }
        });
    }

    @Override
    public void onDesktopShareConfUpdated(final String confId, final String hostId, final String confKey, final String topic, final long startTime) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDesktopShareConfUpdated(confId, hostId, confKey, topic, startTime);
                }
            }
        });
    }

    @Override
    public void onRequestSessionStatusSuccess(final BinderTypes.SessionState sessionState) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestSessionStatusSuccess(sessionState);
                }
            }
        });
    }
}
