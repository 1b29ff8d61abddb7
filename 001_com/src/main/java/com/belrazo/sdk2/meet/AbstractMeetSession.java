/*
 * Wraps a MeetSession2 as a base for meet and call sessions: the constructor registers the
 * instance as the session's listener, and the MeetActions methods either forward to the session
 * (mute, hangup) or to the LiveMeetManager singleton (every kind of sharing, video start,
 * invitations). Each meetsdk callback is translated into the common ApiCallback, with the current
 * session as the success result and the SessionError code and message on failure. Every successful
 * share, video start or invite also calls the subclass hook onShareStarted. Listener events
 * maintain a reconnecting flag so subclasses can defer work through checkReconnecting until the
 * session reconnects. activate() starts an idle timer that ends in onIdleTimeout, and release()
 * stops it, unregisters the listener and drops the session, after which the session-based methods
 * take their null-session paths.
 */
package com.belrazo.sdk2.meet;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk2.meet.impl.MeetSessionImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply onReconnected(), onIdleTimeout() and onShareStarted(), and may override the
 * listener callbacks that are left empty here.
 */
public abstract class AbstractMeetSession implements MeetActions, MeetSession2.MeetSessionListener {
    private static final String TAG = AbstractMeetSession.class.getSimpleName();
    /**
     * 90 * 1000 = 90000 ms, passed to Timer.schedule as both the first delay and the period. The
     * task stops the timer before its first action, so it fires at most once per activate().
     */
    private static final int MEET_IDLE_TIMEOUT = 90 * 1000; // 90s
    /**
     * Set by the constructor and cleared only by release(). The null checks in mute2, hangup2,
     * endCallIfAlone and the counting methods exist for the state after release().
     */
    protected MeetSession2 meetSession;
    /**
     * Created lazily by startTimer2 and nulled by stopTimer2. A cancelled Timer cannot schedule
     * again, so a new one is built on each start.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set to true before the screen-share request is sent and set back to false only when that
     * request fails. No shown method clears it after a share ends.
     */
    protected boolean screenSharing;
    /**
     * True between onReconnecting and the next onReconnected, onReconnectFailed or onMeetEnded;
     * release() also clears it. checkReconnecting reads it to decide whether to defer.
     */
    protected boolean reconnecting;
    /**
     * Holds a single deferred call. A second checkReconnecting during the same reconnect replaces
     * the first Runnable instead of queuing it, so onReconnected() still runs only once.
     */
    protected Runnable pendingReconnectTask;
    /**
     * Set by hangup2 so that endCallIfAlone does not send its own hangup once the user has already
     * hung up. Nothing shown resets it to false.
     */
    protected boolean hungUp;

    /**
     * The session must be non-null, because setListener is called on it right away. From then on
     * every MeetSessionListener event of that session arrives at this object.
     */
    public AbstractMeetSession(MeetSession2 session) {
        this.meetSession = session;
        meetSession.setListener(this);
    }

    /** {@inheritDoc} <br/> */
    @Override
    public void mute2(boolean mute, @NonNull ApiCallback<Void> listener) {
        // The session is cast to MeetSessionImpl to reach mute3, so any other MeetSession2
        // implementation throws ClassCastException here. After release() the session is null, the
        // call does nothing, and the listener is never invoked.
        Log.i(TAG, "mute() called with mute = {}, listener = {}", mute, listener);
        if (meetSession != null) {
            ((MeetSessionImpl) meetSession).mute3(mute, listener);
        }
    }

    /**
     * While reconnecting, stores a Runnable that calls the subclass hook onReconnected() once the
     * listener's onReconnected(session) arrives, and returns true so the caller knows the action
     * was postponed. Otherwise it returns false and stores nothing.
     */
    protected boolean checkReconnecting() {
        if (reconnecting) {
            Log.w(TAG, "checkReconnecting: reconnecting...");
            pendingReconnectTask = new Runnable() {
                @Override
                public void run() {
                    onReconnected();
                }
            };
            return true;
        }

        return false;
    }

    /**
     * Subclass hook, distinct from the listener overload onReconnected(MeetSession2). It runs only
     * when checkReconnecting deferred work during a reconnect.
     */
    protected abstract void onReconnected();

    /** {@inheritDoc} <br/> */
    @Override
    public void hangup2(ApiCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        // With no session, which is the case after release(), the listener is completed with a
        // null result instead of an error, so callers can treat hanging up an already released
        // session as success.
        if (meetSession == null) {
            Log.w(TAG, "hangup: invalid meet session");
            if (listener != null) {
                listener.onCompleted(null);
            }
            return;
        }

        // The flag is set before the request is sent, so an endCallIfAlone triggered while the
        // hangup is still in progress does not issue a second hangup.
        hungUp = true;
        meetSession.hangup(listener);
    }

    /** {@inheritDoc} <br/> */
    @Override
    public void startScreenSharing2(final ApiCallback<MeetSession2> apiCallback) {
        Log.i(TAG, "startScreenSharing() called with listener = {}", apiCallback);
        // The flag is raised optimistically before the asynchronous result arrives and is rolled
        // back in onFailed below.
        this.screenSharing = true;
        LiveMeetManager.getInst().startScreenShare(new com.belrazo.meetsdk
                .ApiCallback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "startScreenSharing() success");
                // The subclass hook runs before the caller's callback. The meetSession field is
                // read when the callback fires, so it is null if release() ran in the meantime.
                onShareStarted();
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                      "startScreenSharing() failed with errorCode = {}, errorMessage = {}",
                      error.getErrorCode(),
                      error.getErrorMessage());
                screenSharing = false;
                if (apiCallback != null) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }

        });
    }

    /** {@inheritDoc} <br/> */
    @Override
    public void startWhiteboardSharing2(final ApiCallback<MeetSession2> apiCallback) {
        // The file name is the localized Whiteboard string, an underscore, then the current local
        // date-time string from DateFormatUtil, so every whiteboard share gets a time-stamped
        // name.
        final String whiteBoardFileName = ApplicationDelegate.getString(
                R.string.Whiteboard) + "_" + DateFormatUtil.getLocalDateTimeString(
                ApplicationDelegate.getContext());
        Log.i(TAG,
              "startWhiteboardSharing() called with listener = {}, filename = {}",
              apiCallback,
              whiteBoardFileName);
        LiveMeetManager.getInst().startShareWhiteBoard(whiteBoardFileName, new com.belrazo.meetsdk
                .ApiCallback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "startWhiteboardSharing() success");
                onShareStarted();
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                      "startWhiteboardSharing() failed with errorCode = {}, errorMessage = {}",
                      error.getErrorCode(),
                      error.getErrorMessage());
                // Unlike the screen-share failure path, this failure leaves screenSharing
                // untouched.
                if (apiCallback != null) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /** {@inheritDoc} <br/> */
    @Override
    public void startMyVideo2(final CameraCapture.VideoCaptureSource source,
                              final ApiCallback<MeetSession2> apiCallback) {
        Log.i(TAG,
              "startMyVideo() called with VideoCaptureSource = {}, listener = {}",
              source != null ? source.getValue() : null,
              apiCallback);
        // A null source is rejected with error code 0 and a null message, and no video call is
        // made. This is the only place in this method where apiCallback is checked for null.
        if (source == null) {
            if (apiCallback != null) {
                apiCallback.onError(0, null);
            }
            return;
        }

        // If the video session is already joined, the camera is turned on directly. Otherwise
        // joinVideo runs first and turnOnMyVideo is chained inside its success callback. The
        // callbacks below call apiCallback without a null check, so callers must pass one.
        if (LiveMeetManager.getInst().isVideoSessionJoined()) {
            LiveMeetManager.getInst().turnOnMyVideo(source, new com.belrazo.meetsdk.ApiCallback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "turnOnMyVideo(), success");
                    onShareStarted();
                    apiCallback.onCompleted(meetSession);
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG,
                          "turnOnMyVideo(), code={}, message={}",
                          error.getErrorCode(),
                          error.getErrorMessage());
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            });
        } else {
            // Two asynchronous steps: a join failure reports joinVideo's error and skips the
            // camera. A camera failure after a successful join reports turnOnMyVideo's error, and
            // the video session stays joined.
            LiveMeetManager.getInst().joinVideo(new com.belrazo.meetsdk.ApiCallback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    LiveMeetManager.getInst().turnOnMyVideo(source, new com.belrazo.meetsdk.ApiCallback<Void>() {

                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "turnOnMyVideo(), success");
                            onShareStarted();
                            apiCallback.onCompleted(meetSession);
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            Log.e(TAG,
                                  "turnOnMyVideo(), code={}, message={}",
                                  error.getErrorCode(),
                                  error.getErrorMessage());
                            apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG,
                          "joinVideo(), onFailed errorCode={}, errorMessage={}",
                          error.getErrorCode(),
                          error.getErrorMessage());
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            });
        }
    }

    /**
     * The log line calls size() on all three lists, so emails, userIds and teamIds must be
     * non-null here even though inviteUsers2 accepts nulls. apiCallback must also be non-null. On
     * success, onShareStarted fires as it does for shares.
     */
    public void addUsers2(List<String> emails, List<String> userIds, List<String> teamIds,
                          final ApiCallback<MeetSession2> apiCallback) {
        Log.i(TAG,
              "addUsers() called with emails size = {}, userIds size = {}, teamIds size = {}, listener = {}",
              emails.size(),
              userIds.size(),
              teamIds.size(),
              apiCallback);
        // No User objects are passed, so only the three string lists reach the invitation. A
        // unique-id list is never filled on this path.
        inviteUsers2(null, emails, userIds, teamIds, false, new com.belrazo.meetsdk
                .ApiCallback<Void>() {

            @Override
            public void onCompleted(Void meetChatSession) {
                Log.i(TAG, "inviteUsers() success.");
                onShareStarted();
                apiCallback.onCompleted(meetSession);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                      "inviteUsers() failed with errorCode = {}, errorMessage = {}.",
                      error.getErrorCode(),
                      error.getErrorMessage());
                apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * Builds one InviteesVO from User objects plus raw id lists and sends it through
     * LiveMeetManager.invite. The User objects are cast to UserImpl. Lists are concatenated
     * without removing duplicates, so an address given both as a User and in emails is sent twice.
     */
    private void inviteUsers2(List<User> users, List<String> emails, List<String> userIds,
                              List<String> teamIds, boolean silent,
                              com.belrazo.meetsdk.ApiCallback<Void> listener) {
        List<String> emailList = new ArrayList<>();
        List<String> userIdList = new ArrayList<>();
        List<String> teamIdList = new ArrayList<>();
        List<String> unique_id_list = new ArrayList<>();
        InviteesVO inviteesVO = new InviteesVO();

        // handle users firstly.
        if (users != null) {
            // Each user adds exactly one identifier, chosen in order: email, then userId, then
            // uniqueId. For example, a user with an empty email, userId u1 and uniqueId x goes
            // only into userIdList as u1. A user with all three empty is skipped.
            for (User user : users) {
                UserObject userObject = ((UserImpl) user).getUserObject();

                String email = userObject.getEmail();
                String userId = userObject.getUserId();
                String uniqueId = userObject.getUniqueId();

                // TextUtils.isEmpty is true for both null and "", so either one moves the check to
                // the next identifier.
                if (!TextUtils.isEmpty(email)) {
                    emailList.add(email);
                } else if (!TextUtils.isEmpty(userId)) {
                    userIdList.add(userId);
                } else if (!TextUtils.isEmpty(uniqueId)) {
                    unique_id_list.add(uniqueId);
                }
            }
        }

        // then handle emails/userIds/teamIds.
        if (emails != null && emails.size() > 0) {
            // Explicit ids are appended after those taken from users, so they follow the
            // user-derived entries in each list.
            emailList.addAll(emails);
        }

        if (userIds != null && userIds.size() > 0) {
            userIdList.addAll(userIds);
        }

        if (teamIds != null && teamIds.size() > 0) {
            teamIdList.addAll(teamIds);
        }

        // All four lists are always set, possibly empty but never null, because they are created
        // fresh above.
        inviteesVO.setEmails(emailList);
        inviteesVO.setUserIds(userIdList);
        inviteesVO.setTeamIds(teamIdList);
        inviteesVO.setUniqueIds(unique_id_list);

        // The second argument is passed as null, and the meetsdk listener receives the invite
        // result unchanged.
        LiveMeetManager.getInst().invite(inviteesVO, null, listener);
    }

    /**
     * {@inheritDoc} <br/>
     */
    @Override
    public void startFileSharing2(String path, final ApiCallback<MeetSession2> apiCallback) {
        // apiCallback is used without a null check in both callbacks below, so callers must supply
        // one.
        Log.i(TAG, "startFileSharing() called with path = {}, listener = {}", path, apiCallback);
        LiveMeetManager.getInst().startShareWithFile(path, new com.belrazo.meetsdk
                .ApiCallback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "startFileSharing() success.");
                onShareStarted();
                apiCallback.onCompleted(meetSession);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                      "startFileSharing() failed with errorCode = {}, errorMessage = {}.",
                      error.getErrorCode(),
                      error.getErrorMessage());
                apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    public MeetSession2 getMeetSession() {
        return meetSession;
    }

    /**
     * Hangs up automatically when fewer than two participants are in the JOINED state and the user
     * has not hung up. For example, three participants with only one JOINED give a total of 1, so
     * hangup(null) is sent and true is returned. Without a session it returns false.
     */
    protected boolean endCallIfAlone() {
        if (meetSession == null) {
            return false;
        }
        int total = countJoinedParticipants();
        if (total < 2 && !hungUp) {
            meetSession.hangup(null);
            return true;
        }
        return false;
    }

    /**
     * Counts only participants whose state is JOINED, so invited or departed entries do not keep a
     * call alive. A null participant list counts as 0.
     */
    protected int countJoinedParticipants() {
        if (meetSession == null) {
            return 0;
        }

        int total = 0;
        List<MeetParticipant> participants = meetSession.getParticipants2();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                if (p.getState() == MeetParticipant.MeetParticipantState.JOINED) {
                    total++;
                }
            }
        }

        return total;
    }

    /**
     * Unlike countJoinedParticipants, this counts every listed participant whatever their state.
     * It returns 0 for a null session or a null list, since total is never changed.
     */
    protected int getParticipantCount() {
        if (meetSession == null) {
            return 0;
        }

        int total = 0;
        List<MeetParticipant> participants = meetSession.getParticipants2();
        if (participants != null) {
            return participants.size();
        }

        return total;
    }

    /* ***********************************************************************************************************************
     * MeetSession Listener
     * ***********************************************************************************************************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReconnecting(MeetSession2 session) {
        // From now on, checkReconnecting defers actions instead of letting them run.
        this.reconnecting = true;
    }

    /** {@inheritDoc} **/
    @Override
    public void onReconnected(MeetSession2 session) {
        // The flag is cleared before the pending task runs, so if the subclass's onReconnected()
        // calls checkReconnecting again, it proceeds instead of deferring itself a second time.
        this.reconnecting = false;

        if (pendingReconnectTask != null) {
            pendingReconnectTask.run();
            // The slot is cleared after running, so a deferred action fires only for the reconnect
            // it was queued during.
            pendingReconnectTask = null;
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void onReconnectFailed(MeetSession2 session) {
        // Only the flag is cleared. A task stored by checkReconnecting stays in
        // pendingReconnectTask and would run on a later onReconnected.
        this.reconnecting = false;
    }

    /** {@inheritDoc} **/
    @Override
    public void onMeetEnded(MeetSession2 session) {
        // As with a failed reconnect, only the flag is reset here. Subclasses override this to
        // react to the end of the meet.
        this.reconnecting = false;
    }

    /** {@inheritDoc} **/
    @Override
    public void onMeetStarted2(MeetSession2 session) {

    }

    /** {@inheritDoc} **/
    @Override
    public void onParticipantsChanged(MeetSession2 session) {

    }

    /** {@inheritDoc} **/
    @Override
    public void onMeetUpdated(MeetSession2 session) {

    }

    /**
     * Shares a web note from a local path under the given file name. Both callbacks tolerate a
     * null apiCallback.
     */
    public void startWebNoteSharing2(String path, String filename, final ApiCallback<MeetSession2> apiCallback) {
        Log.i(TAG, "startWebNoteSharing() called with path = {}, fileName = {}", path, filename);
        LiveMeetManager.getInst().startShareWebNote(path, filename, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "startWebNoteSharing() success.");
                onShareStarted();
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                      "startWebNoteSharing() failed with errorCode = {}, errorMessage = {}.",
                      error.getErrorCode(),
                      error.getErrorMessage());
                if (apiCallback != null) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Shares a URL as a file with the given display name. The success path logs only a generic
     * message, and the failure path logs the code and message.
     */
    public void startWebUrlSharing2(String url, String filename, final ApiCallback<MeetSession2> apiCallback) {
        Log.i(TAG, "startWebUrlSharing: url={}, fileName={}", url, filename);

        LiveMeetManager.getInst().startShareUrlFile(url, filename, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted");
                onShareStarted();
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                      "startWebUrlSharing() failed with errorCode = {}, errorMessage = {}.",
                      error.getErrorCode(),
                      error.getErrorMessage());
                if (apiCallback != null) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Starts the idle timer. Calling it again while a task is pending does not reschedule, so the
     * 90-second countdown is not restarted.
     */
    protected void activate() {
        startTimer2();
    }

    /**
     * Stops the timer before dropping the session so no idle timeout fires for a released session.
     * Unregistering the listener stops further reconnect and meet events from reaching this
     * object.
     */
    protected void release() {
        stopTimer2();

        if (meetSession != null) {
            meetSession.setListener(null);
            meetSession = null;
        }

        this.reconnecting = false;
    }

    /**
     * Idempotent: it reuses an existing Timer and schedules only when no task is pending. Its
     * background thread is named call_session_timer.
     */
    private void startTimer2() {
        Log.i(TAG, "startTimer()");
        if (timer == null) {
            timer = new Timer("call_session_timer");
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the caller's thread. Cancelling the timer from
                    // inside its own task is allowed, and it ensures this is the last execution,
                    // so onIdleTimeout runs once per activate().
                    stopTimer2();
                    onIdleTimeout();
                }
            };
            timer.schedule(timerTask, MEET_IDLE_TIMEOUT, MEET_IDLE_TIMEOUT);
        }
    }

    /**
     * Called on the timer thread about 90 seconds after activate(), unless release() or another
     * stop ran first.
     */
    protected abstract void onIdleTimeout();

    private void stopTimer2() {
        Log.i(TAG, "stopTimer()");
        if (timer != null) {
            timer.cancel();
            // The reference is dropped because a cancelled Timer throws IllegalStateException on
            // schedule. The next startTimer2 therefore builds a fresh one.
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Called after each successful share, video start or invite in this class, always before the
     * caller's apiCallback is completed.
     */
    protected abstract void onShareStarted();

    /**
     * Forwards the video file, its width, height, background and thumbnail paths and length
     * unchanged to LiveMeetManager. It does not check the values itself.
     */
    public void startVideoFileSharing2(String filePath, String fileName, long width, long height,
                                       String backgroundPath, String thumbnailPath, long length,
                                       final ApiCallback<MeetSession2> apiCallback) {
        LiveMeetManager.getInst().startShareVideoFile(filePath,
                                                      fileName,
                                                      width,
                                                      height,
                                                      backgroundPath,
                                                      thumbnailPath,
                                                      length,
                                                      new com.belrazo.meetsdk.ApiCallback<Void>() {
                                                          @Override
                                                          public void onCompleted(Void response) {
                                                              Log.i(TAG, "onCompleted");
                                                              onShareStarted();
                                                              if (apiCallback != null) {
                                                                  apiCallback.onCompleted(meetSession);
                                                              }
                                                          }

                                                          @Override
                                                          public void onFailed(SessionError error) {
                                                              Log.e(TAG,
                                                                    "startVideoFileSharing() failed with errorCode = {}, errorMessage = {}.",
                                                                    error.getErrorCode(),
                                                                    error.getErrorMessage());
                                                              if (apiCallback != null) {
                                                                  apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                                                              }
                                                          }
                                                      });
    }

    /**
     * Forwards the location snapshot path, name, dimensions, thumbnail and tag map unchanged. A
     * null apiCallback is tolerated on both outcomes.
     */
    public void startLocationSharing2(String path, String fileName, long width,
                                      long height, String thumbnailPath,
                                      Map<String, String> tags,
                                      final ApiCallback<MeetSession2> apiCallback) {
        LiveMeetManager.getInst().startShareGeoLocation(path,
                                                        fileName,
                                                        width,
                                                        height,
                                                        thumbnailPath,
                                                        tags,
                                                        new com.belrazo.meetsdk.ApiCallback<Void>() {
                                                            @Override
                                                            public void onCompleted(Void response) {
                                                                Log.i(TAG, "onCompleted");
                                                                onShareStarted();
                                                                if (apiCallback != null) {
                                                                    apiCallback.onCompleted(meetSession);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailed(SessionError error) {
                                                                Log.e(TAG,
                                                                      "startLocationSharing() failed with errorCode = {}, errorMessage = {}.",
                                                                      error.getErrorCode(),
                                                                      error.getErrorMessage());
                                                                if (apiCallback != null) {
                                                                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                                                                }
                                                            }
                                                        });
    }

    /**
     * Shares the given files of the binder identified by binderId. The list is passed through as
     * given.
     */
    public void startBinderFilesSharing2(String binderId, List<BinderFile> files,
                                         final ApiCallback<MeetSession2> apiCallback) {
        LiveMeetManager.getInst().startShareBinderFiles(binderId,
                                                        files,
                                                        new com.belrazo.meetsdk.ApiCallback<Void>() {
                                                            @Override
                                                            public void onCompleted(Void response) {
                                                                Log.i(TAG, "onCompleted");
                                                                onShareStarted();
                                                                if (apiCallback != null) {
                                                                    apiCallback.onCompleted(meetSession);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailed(SessionError error) {
                                                                Log.e(TAG,
                                                                      "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.",
                                                                      error.getErrorCode(),
                                                                      error.getErrorMessage());
                                                                if (apiCallback != null) {
                                                                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                                                                }
                                                            }
                                                        });
    }

    /**
     * Shares files described by an agent, entry and user binder. Its failure log reuses the
     * binder-files message text.
     */
    public void startAgentFilesSharing(XeAgent agent, Entry entry, UserBinder userBinder,
                                       final ApiCallback<MeetSession2> apiCallback) {
        LiveMeetManager.getInst().startShareAgentFiles(agent, entry, userBinder, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted");
                onShareStarted();
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG,
                        "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.",
                        error.getErrorCode(),
                        error.getErrorMessage());
                if (apiCallback != null) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }
}
