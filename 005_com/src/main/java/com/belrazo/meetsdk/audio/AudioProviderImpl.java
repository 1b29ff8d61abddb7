/*
 * Adapts an audio conference engine (AudioController) to the session's VoIP provider contract.
 * Callers join, quit, mute, unmute, send DTMF and query status through it, and each request goes
 * to the controller with its asynchronous result turned into ApiCallback calls and SessionError
 * values. Setup runs in order: initWith stores the SDK and session interactor and subscribes to
 * live-session voice events, then joinVoip reads the conference settings from binder properties,
 * creates the controller if needed and joins. Controller events come back through one shared
 * OnACEventListener, which updates mComponentValid and mMyAudioStatus and relays to the event,
 * roster and left listeners. Session reconnects release the controller and rejoin with the last
 * mute state, while cleanup drops the controller, event subscription, interactor and SDK.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.audio.AudioConfig;
import com.belrazo.audio.AudioController;
import com.belrazo.audio.AudioController.AudioSessionState;
import com.belrazo.audio.AudioController.OnACEventListener;
import com.belrazo.audio.AudioErrorCode;
import com.belrazo.audio.AudioRoster;
import com.belrazo.audio.AudioRosterNetwork;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.Participant.VoipStatus;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.util.ErrorConverter;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxtp.EdgeServerInfo;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioProviderImpl implements MxVoipProvider, MxComponent {

    /**
     * Used only to create the controller in initController.
     */
    private Context mContext;

    /**
     * Null until the first join creates it, and null again after cleanupAudio releases it; some
     * methods check it directly, others rely on mComponentValid.
     */
    private AudioController mAudioController;

    /**
     * Set by initWith and cleared by cleanup; supplies the binder id, own roster, participant
     * lookups and the server log used by postLogToServer.
     */
    private LiveSessionInteractor mLiveSessionInteractor;

    /**
     * Source of the audio_* and other binder properties read when building the join configuration
     * and checking server info.
     */
    private MxBinderSdk mMxBinderSdk;

    /*Live Session Events*/
    private LiveSessionEvents mLiveSessionEvents;

    /**
     * Set true only when the controller reports Joined, and cleared by cleanupAudio and cleanup.
     * Mute, unmute, DTMF, peer muting and status queries refuse to act while it is false. It is
     * never true without a controller, because every path that releases the controller also clears
     * it.
     */
    private boolean mComponentValid = false;
    /**
     * One-shot: notifyVoipLeft calls it once and then clears it, so a caller must set it again to
     * hear about a later leave.
     */
    private OnVoipLeftListener mLeftListener;
    /**
     * Stored by joinVoip and kept across cleanupAudio, so the rejoin after a reconnect reuses the
     * same listener.
     */
    private VoipProvider.OnVoipEventListener mEventListener;
    /**
     * Receives the engine's AudioRoster lists from the roster callbacks before own status is
     * derived from them.
     */
    private OnVoipRosterEventListener mRosterListener;

    /**
     * Last known own state: Mute or Unmute from mute calls and roster updates, None after leaving
     * or cleanup. cleanupAudio leaves it untouched so onSessionReconnected can restore it.
     */
    private Participant.VoipStatus mMyAudioStatus = VoipStatus.None;

    /**
     * Deferred retry of a join that found no server information yet.
     */
    private interface ServerInfoReadyCallback {
        void onServerInfoReady();
    }

    /**
     * Non-null while a join waits for server info. It is cleared either by onAudioConfStarted,
     * which runs it, or by a 15-second timer, which fails the caller instead.
     */
    private ServerInfoReadyCallback mServerInfoReadyCallback;

    /*AudioController Event */
    private OnACEventListener onACEventListener;

    /**
     * Only stores the context; initWith must run before any join.
     */
    public AudioProviderImpl(Context context) {
        mContext = context;
    }

    /**
     * Releases the controller but keeps mMyAudioStatus and mEventListener, which
     * onSessionReconnected needs for the rejoin.
     */
    @Override
    public void onSessionReconnecting() {
        postLogToServer("onSessionReconnecting ");
        cleanupAudio();
    }

    @Override
    public void onSessionReconnected() {
        postLogToServer("onSessionReconnected mMyAudioStatus=" + mMyAudioStatus);
        // Rejoins only if audio was active before the drop. For example, status Mute gives isMuted
        // true so the user comes back muted, and status None skips the rejoin. No result callback
        // is passed.
        if (mMyAudioStatus != VoipStatus.None) {
            VoipConfig config = new VoipConfig();
            config.isMuted = mMyAudioStatus == VoipStatus.Mute;
            joinVoip(config, mEventListener, null);
        }
    }

    /**
     * Only logged; the controller was already released when reconnecting began.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        postLogToServer("onSessionReconnectingTimeout ");
    }

    /**
     * Builds the shared listener first so it can be handed to the controller. Any exception leaves
     * mAudioController null, which joinVoip detects and reports as a failure.
     */
    private void initController() {
        try {
            createEventListener();
            mAudioController = AudioController.getInstance(mContext, onACEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the configured proxy field by field into the engine's NetworkProxy form.
     */
    private NetworkProxy createNetworkProxy() {
        NetworkProxy networkProxy = null;
        // Returns null, meaning no proxy, when no proxy is configured or its host is empty.
        if (MXProxyInfoUtil.getInstance().getProxy() != null
                && !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            networkProxy = new NetworkProxy();
            networkProxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
            networkProxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
            networkProxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;
            networkProxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
            networkProxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;
            networkProxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
            networkProxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
            networkProxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
        }

        return networkProxy;
    }

    /**
     * Releases the controller singleton and marks the component invalid, then clears the audio
     * status on own session roster. Unlike cleanup, it keeps the interactor, listeners and
     * mMyAudioStatus.
     */
    private void cleanupAudio() {
        postLogToServer("cleanupAudio mAudioController=" + mAudioController);
        if (mAudioController != null) {
            Log.w("AudioProvider", "cleanupAudio");
            // Releases the shared instance itself, so the next initController obtains a fresh
            // controller.
            AudioController.releaseInstance();
            mAudioController = null;
            mComponentValid = false;
        }
        // The roster from getMyRoster is cast to SessionRoster, and passing null clears its audio
        // component status.
        if (mLiveSessionInteractor != null) {
            Log.d("AudioProvider", "cleanupAudio updateAudioComponentStatus to null");
            ((SessionRoster) mLiveSessionInteractor.getMyRoster())
                    .updateAudioComponentStatus(null);
        }
    }

    /**
     * Collects the join settings from properties of the live session's binder: conference id,
     * token, server name and url, ports, zone, fingerprint and edge servers. Own participant id is
     * used as the roster id, and the result feeds joinAudio.
     */
    private AudioConfig buildAudioConfig() {
        AudioConfig config = new AudioConfig();
        String binderId = mLiveSessionInteractor.getBinderId();
        config.tpConfig.meetId = mMxBinderSdk.getPropertyStringValue(binderId, "",
                       "audio_conf_id");
        config.tpConfig.token = mMxBinderSdk.getPropertyStringValue(binderId, "",
                "audio_conf_token");
        config.tpConfig.serverAddr = mMxBinderSdk.getPropertyStringValue(binderId, "",
                "audio_conf_server_name");
        String audioServerUrl = mMxBinderSdk.getPropertyStringValue(binderId, "",
                "audio_conf_server_url");
        postLogToServer("Audio server url: " + audioServerUrl);
        config.tpConfig.serverUrl = audioServerUrl;
        config.tpConfig.rosterId = mLiveSessionInteractor.getMyRoster().getParticipantId();
        // Ports are stored as long properties and narrowed to int by the cast, which keeps only
        // the low 32 bits of a larger value.
        config.tpConfig.udpPort = (int)mMxBinderSdk.getPropertyLongValue(binderId, "",
                "audio_udp_port");
        config.tpConfig.tcpPort = (int)mMxBinderSdk.getPropertyLongValue(binderId, "",
                "audio_tcp_port");
        String audioEdgeServers = mMxBinderSdk.getPropertyStringValue(binderId, "",
                "audio_edge_servers");

        config.tpConfig.zone = mMxBinderSdk.getPropertyStringValue(binderId, "",
                "user_zone");
        config.tpConfig.fingerprint = mMxBinderSdk.getPropertyStringValue(binderId, "","fingerprint");
        Log.i("AudioProvider", "QueryAudioConfInfo and zone is " + config.tpConfig.zone) ;
        // A single EdgeServerInfo is refilled for each array entry before addEdgeServer, and the
        // summary log below prints its final contents.
        EdgeServerInfo edgeServerInfo = new EdgeServerInfo();
        // Expects a JSON array of objects with availability_Zone, server_addr, port and tcp_port;
        // for example, a two-object array calls addEdgeServer twice. A parse error or missing key
        // ends the loop, keeps entries already added and lets the join continue.
        if (!TextUtils.isEmpty(audioEdgeServers)) {
            try {
                JSONArray jsonArray = new JSONArray(audioEdgeServers);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    edgeServerInfo.avaiabilityZone = object.getString("availability_Zone");
                    edgeServerInfo.serverAddr = object.getString("server_addr");
                    edgeServerInfo.udpPort = object.getInt("port");
                    edgeServerInfo.tcpPort = object.getInt("tcp_port");
                    config.tpConfig.addEdgeServer(edgeServerInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String msg = String.format("queryAudioConfInfo meetId=%s, token=%s, serverAddr=%s, zone=%s, rosterId=%s edgeServer=%s",
                config.tpConfig.meetId, config.tpConfig.token, config.tpConfig.serverAddr, config.tpConfig.zone, config.tpConfig.rosterId, edgeServerInfo);
        Log.d("AudioProvider", msg);
        postLogToServer(msg);

        return config;
    }

    /**
     * Treats server info as missing only when both the conference address and the server url are
     * empty; either one present lets joinVoip proceed.
     */
    private boolean isServerInfoMissing() {
        String serverAddress = mMxBinderSdk.getPropertyStringValue(
                mLiveSessionInteractor.getBinderId(), "",
                "audio_conf_address");
        String serverUrl = mMxBinderSdk.getPropertyStringValue(
                mLiveSessionInteractor.getBinderId(), "",
                "audio_conf_server_url");
        postLogToServer("serverInfoNotReady(): serverAddress is "
                + serverAddress + ", serverUrl=" + serverUrl);
        // Passes the values as an argument array for the logger's {} placeholders.
        Log.d("AudioProvider", "serverInfoNotReady(): serverAddress={}, serverUrl={}",
                new Object[]{serverAddress, serverUrl});
        return TextUtils.isEmpty(serverAddress)
                && TextUtils.isEmpty(serverUrl);
    }

    /**
     * Builds the listener at most once, so every controller created after a reconnect gets the
     * same instance. Its callbacks read the provider's fields when they run, so they always see
     * the current controller and listeners.
     */
    private void createEventListener() {
        if (onACEventListener != null) return;
        onACEventListener = new OnACEventListener() {
            @Override
            public void onACStatusNotification(AudioController audioController, AudioSessionState status) {
                switch (status) {
                    case Joined:
                        Log.i("AudioProvider", "onACStatusNotification Joined ");
                        postLogToServer("onACStatusNotification joined");
                        // Joined is the only place the component becomes valid, which unlocks
                        // mute, unmute, DTMF, peer and status calls.
                        mComponentValid = true;

                        if (mEventListener != null) {
                            mEventListener.onVoipConnected(AudioProviderImpl.this);
                        }
                        break;
                    // Joining only forwards a connecting notice; validity is untouched.
                    case Joining:
                        Log.i("AudioProvider", "onACStatusNotification Joining");
                        if (mEventListener != null) {
                            mEventListener.onVoipConnecting(AudioProviderImpl.this);
                        }
                        break;
                    case Left:
                        Log.i("AudioProvider", "onACStatusNotification Left");
                        postLogToServer("onACStatusNotification Left");
                        // Status is reset before the left listener runs. mComponentValid keeps its
                        // value and the controller is not released here.
                        mMyAudioStatus = VoipStatus.None;
                        notifyVoipLeft();
                        break;
                    case Leaving:
                        Log.i("AudioProvider", "onACStatusNotification leaving");
                        break;
                    default:
                        break;
                }
            }

            /**
             * Notification of the error callback
             * @param errCode  referring to the details of AudioErrCode
             */
            @Override
            public void onACError(AudioController audioController, AudioErrorCode errCode) {
                //Audio encounter error

                Log.e("AudioProvider", "onACError code=" + errCode);
                postLogToServer("onACError code=" + errCode);
                // Converts the engine error into a session error for the Audio component. The left
                // listener fires before onVoipDisconnected, and neither status nor validity
                // changes here.
                SessionError error = ErrorConverter.convert(MxSession.ComponentType.Audio, 0, errCode.getValue());
                notifyVoipLeft();
                if (mEventListener != null) {
                    mEventListener.onVoipDisconnected(AudioProviderImpl.this, error);
                }
            }

            /**
             * Reports the audio quality of other rosters
             * @param rosterNetwork other rosters' RosterNetwork objects
             */
            @Override
            public void onACRosterNetworkInfo(AudioController audioController, AudioRosterNetwork[] rosterNetwork) {
                Log.d("AudioProvider", "onACNetworkIndication mxRosterNetworks size= " + rosterNetwork.length);
                // An empty report sends nothing. Entries whose SSRC maps to no participant are
                // logged and dropped, so three entries with one unknown SSRC deliver a list of
                // two.
                if (rosterNetwork.length > 0) {
                    List<VoipProvider.VoipQualityData> qualityData = new ArrayList<>();
                    for (int i = 0; i < rosterNetwork.length; i++) {
                        VoipProvider.VoipQualityData data = new VoipProvider.VoipQualityData();
                        Participant participant = null;
                        if ((participant = mLiveSessionInteractor.getParticipantBySSRC(rosterNetwork[i].ssrc)) != null) {
                            data.participant = participant;
                            // Maps the engine's numeric quality onto VoipQuality through that
                            // value.
                            data.quality = VoipProvider.VoipQuality.valueOf(rosterNetwork[i].quality
                                    .getValue());
                            qualityData.add(data);
                        } else {
                            Log.e("AudioProvider", "onACRostersNetwork can't find the participant! ssrc=" + rosterNetwork[i].ssrc);
                        }
                    }

                    if (mEventListener != null) {
                        mEventListener.onVoipQualityUpdated(AudioProviderImpl.this, qualityData);
                    }
                }

            }

            /**
             * Speaker notice the active speaker switch
             * @param rosterIDs roster ids of the current active speakers
             */
            @Override
            public void onACActiveSpeakers(AudioController audioController, long[] ssrcs, String[] rosterIDs) {
                Log.i("AudioProvider", "");
                postLogToServer("onACStreamActivedSpeakers speakers=" + Arrays.toString(rosterIDs));
                // A null or empty speaker list is only logged.
                if (rosterIDs == null || rosterIDs.length == 0) {
                    return;
                }

                if (mEventListener != null) {
                    List<Participant> speakers = new ArrayList<>();
                    // Speakers keep the engine's order, and each roster id's lookup result is
                    // added as returned, with no null check.
                    for (int i = 0; i < rosterIDs.length; i++) {
                        Participant participant = mLiveSessionInteractor.getParticipantByRosterId(rosterIDs[i]);
                        speakers.add(participant);
                    }
                    mEventListener.onActiveSpeakers(AudioProviderImpl.this, speakers);
                }

            }

            /**
             * Callback when the device audio level changed.
             */
            @Override
            public void onACDeviceVolumeLevel(AudioController audioController, long speaker, long mic) {
                // Device levels are only logged, not forwarded.
                Log.i("AudioProvider", "onACDeviceVolumeLevel speaker= " + speaker + " micphone=" + mic);
            }

            /**
             * You will receive at this callback when the Rosters join the audio conference Your own Roster also notified by this callback
             * @param rosters         Rosters receive the roster infomations
             */
            @Override
            public void onACRostersUpdated(AudioController audioController, List<AudioRoster> rosters, long errCode) {
                Log.d("AudioProvider", "onACRosterUpdated roster count:" + rosters.size() +
                        " mLiveSessionInteractor=" + mLiveSessionInteractor);

                postLogToServer("onACRosterUpdated roster count:" + rosters.size() +
                        " mLiveSessionInteractor=" + mLiveSessionInteractor);

                // The roster listener gets the full list before own entry is searched for.
                if (mRosterListener != null) {
                    mRosterListener.onVoipRostersUpdated(rosters);
                }

                AudioRoster selfAudioRoster = null;
                for (AudioRoster r : rosters) {
                    // Own entry is found by matching the controller's SSRC. If none matches, the
                    // update concerns other rosters only and own status is left alone.
                    if (mAudioController.getSSRC() == r.ssrc) {
                        selfAudioRoster = r;
                        break;
                    }
                }

                if (selfAudioRoster == null) return;

                postLogToServer("onACRosterUpdated selfAudio status changed r.isMuted=" + selfAudioRoster.isMuted);
                // The server's mute flag for own roster overrides mMyAudioStatus; for example, a
                // host mute seen here turns it into Mute.
                mMyAudioStatus = selfAudioRoster.isMuted ? VoipStatus.Mute : VoipStatus.Unmute;
            }


            /**
             * When some Rosters leave the call
             * @param rosters Rosters the leave Rostser objects
             */
            @Override
            public void onACRostersLeft(AudioController audioController, List<AudioRoster> rosters) {
                Log.d("AudioProvider", "onACRosterLeft roster" + rosters + " mLiveSessionInteractor="
                        + mLiveSessionInteractor);

                postLogToServer("onACRosterLeft roster" + rosters + " mLiveSessionInteractor="
                        + mLiveSessionInteractor);

                if (mRosterListener != null) {
                    mRosterListener.onVoipRostersLeft(rosters);
                }

                AudioRoster selfAudioRoster = null;
                for (AudioRoster r : rosters) {
                    if (mAudioController.getSSRC() == r.ssrc) {
                        selfAudioRoster = r;
                        break;
                    }
                }

                // Only a left list containing own SSRC resets status to None, and left listeners
                // are not notified from here.
                if (selfAudioRoster == null) return;
                postLogToServer("onACRosterLeft selfAudio status changed to left ");
                mMyAudioStatus = VoipStatus.None;
            }
        };
    }

    /**
     * Clears the listener after calling it, so of the paths that report leaving (Left status,
     * engine error, conference end, quitVoip) only the first reaches it.
     */
    private void notifyVoipLeft() {
        if (mLeftListener != null) {
            mLeftListener.onVoipLeft(AudioProviderImpl.this);
            mLeftListener = null;
        }
    }

    @Override
    public boolean isComponentValid() {
        return mComponentValid;
    }

    /**
     * Must run before joinVoip, which reads the binder id and properties through these fields. The
     * voice-event handlers below drive the deferred join, the failover leave and host mute
     * commands.
     */
    @Override
    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor liveSessionInteractor) {
        Log.d("AudioProvider", "initWith sessionInteractor=" + liveSessionInteractor);
        mMxBinderSdk = binderSdk;
        mLiveSessionInteractor = liveSessionInteractor;

        mLiveSessionEvents = new LiveSessionEvents(mMxBinderSdk, mLiveSessionInteractor.getBinderId());
        mLiveSessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
            @Override
            public void onAudioConfStarted() {
                postLogToServer("onAudioConfStarted");
                // The callback is cleared before it runs, so a retry that again finds info missing
                // can park a fresh one. Once the retry proceeds, the field stays null and the
                // pending timer does nothing.
                if (mServerInfoReadyCallback != null) {
                    ServerInfoReadyCallback readyCallback = mServerInfoReadyCallback;
                    mServerInfoReadyCallback = null;
                    readyCallback.onServerInfoReady();
                }
            }

            @Override
            public void onAudioConfUpdated() {
                postLogToServer("onAudioConfUpdated: audio server failed-over");
                // Leaves with a null callback, which makes quitVoip end in cleanup() once the
                // engine answers; no rejoin starts here.
                quitVoip(null);
            }

            @Override
            public void onAudioConfEnded() {
                Log.w("AudioProvider", "onAudioConfEnded");
                postLogToServer("onAudioConfEnded");
                // Only notifies the left listener; the controller, validity and status stay as
                // they are.
                notifyVoipLeft();
            }

            @Override
            public void onAudioMutedByHost() {
                Log.i("AudioProvider", "onAudioMutedByHost audio muted by host!");
                postLogToServer("onAudioMutedByHost");
                // Host commands are applied as own mute or unmute with no callback, so they are
                // ignored while the component is invalid.
                muteSelf(null);
            }

            @Override
            public void onAudioUnmutedByHost() {
                Log.i("AudioProvider", "onAudioMutedByHost audio unmuted by host!");

                unmuteSelf(null);
            }
        });

        mLiveSessionEvents.subscribeEvents();
    }

    /**
     * Full teardown: releases the controller, unsubscribes from voice events and drops the
     * interactor and SDK, while listeners stay set. Afterwards postLogToServer falls back to the
     * local log, and initWith is needed before another join.
     */
    @Override
    public void cleanup() {
        Log.i("AudioProvider", "cleanup");
        postLogToServer("cleanup Audio Controller");

        mComponentValid = false;
        cleanupAudio();
        if (mLiveSessionEvents != null) {
            mLiveSessionEvents.cleanup();
            mLiveSessionEvents = null;
        }

        mMyAudioStatus = VoipStatus.None;
        mLiveSessionInteractor = null;
        mMxBinderSdk = null;
    }

    @Override
    public void postLogToServer(String message) {
        // Goes to the server log through the interactor while one is set, otherwise to the local
        // warning log.
        if (mLiveSessionInteractor != null) {
            mLiveSessionInteractor.postServerLog("AudioProviderImpl", message);
        } else {
            Log.w("AudioProviderImpl", message);
        }
    }

    @Override
    public void setOnLeftListener(OnVoipLeftListener listener) {
        mLeftListener = listener;
    }

    @Override
    public void setOnRosterEventListener(OnVoipRosterEventListener listener) {
        mRosterListener = listener;
    }

    /**
     * Works in two phases. With server info missing, it arms a timeout and parks a retry;
     * otherwise it builds the config, stores the listener, creates the controller if needed and
     * joins. The callback reports the joinAudio result, while validity comes only from the Joined
     * status.
     */
    @Override
    public void joinVoip(final VoipConfig config,
                         final VoipProvider.OnVoipEventListener listener, final ApiCallback<Void> callback) {
        Log.i("AudioProvider", "joinVoip cfg=" + config + " callback=" + callback);
        // config must be non-null, since it is dereferenced here and again for isMuted below.
        postLogToServer("joinVoip cfg=" + config.toString());
        if (isServerInfoMissing()) {
            postLogToServer("joinVoip Server Information isn't ready, set a timer!");
            // Every call that finds info missing arms its own main-thread timer, even when a retry
            // is already parked. After 15000 ms the timer fails this call's callback with error
            // 1025 and drops the retry, but only if a retry is still waiting.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    postLogToServer("joinVoip timeout to get Server information");
                    if (mServerInfoReadyCallback != null) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(1025));
                        }
                        mServerInfoReadyCallback = null;
                    }
                }
            }, 15000);

            // Only the first waiting call is kept; a second call made while waiting does not
            // replace the parked config, listener or callback.
            if (mServerInfoReadyCallback == null) {
                mServerInfoReadyCallback = new ServerInfoReadyCallback() {

                    @Override
                    public void onServerInfoReady() {
                        joinVoip(config, listener, callback);
                    }
                };
            }
            return;
        }

        AudioConfig audioConfig = buildAudioConfig();
        // Stored before the controller exists so the shared event listener can report connecting
        // and connected for this join.
        mEventListener = listener;
        audioConfig.bJoinMuted = config.isMuted;

        if (mAudioController == null) {
            postLogToServer("joinVoip initialize AudioController");
            initController();
            // initController swallows exceptions, so a controller that is still null is the only
            // failure signal.
            if (mAudioController == null) {
                postLogToServer("joinVoip failed to initialize AudioController");
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(0, "Failed to initialize AudioController"));
                }
                return;
            }
        }

        // The proxy is rebuilt from the current settings on every join.
        mAudioController.joinAudio(audioConfig, createNetworkProxy(), new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("joinVoip failed with errorCode=" + errorCode);
                if (callback != null) {
                    SessionError error = ErrorConverter.convert(MxSession.ComponentType.Audio, 0, errorCode.getValue());
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Asks the engine to leave; with no controller nothing happens and the callback is never
     * called. Success and failure are handled alike: the left listener fires and the callback gets
     * onCompleted. With no callback, the provider runs its full cleanup instead, as
     * onAudioConfUpdated does.
     */
    @Override
    public void quitVoip(final ApiCallback<Void> callback) {
        Log.i("AudioProvider", "quitVoip mAudioController=" + mAudioController);
        postLogToServer("quitVoip mAudioController=" + mAudioController);
        // An invalid component is only logged; leaving is still attempted when a controller
        // exists.
        if (!mComponentValid) {
            Log.w("AudioProvider", "quitVoip failed because of invalid component");
        }

        if (mAudioController != null) {
            mAudioController.leaveAudio(new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    postLogToServer("quitVoip successfully");
                    notifyVoipLeft();
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        cleanup();
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    postLogToServer("quitVoip failed with errorCode=" + errorCode);
                    notifyVoipLeft();
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        cleanup();
                    }
                }
            });
        }
    }

    /*
     *
     * Mute/unmute Self or another participant.
     */
    @Override
    public void muteSelf(final ApiCallback<Void> callback) {
        Log.w("AudioProvider", "muteSelf callback=" + callback);
        postLogToServer("muteSelf()");
        // An invalid component fails the caller with error 260 and skips the engine.
        if (!mComponentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e("AudioProvider", "muteSelf failed because of invalid component");
            postLogToServer("muteSelf failed because of invalid component");
            return;
        }

        // No null check is needed here, because mComponentValid is only true while a controller
        // exists.
        mAudioController.muteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("MuteSelf successfully!");
                // Own status changes and reaches own session roster only after the engine confirms
                // this call.
                mMyAudioStatus = VoipStatus.Mute;
                if (mLiveSessionInteractor != null && mLiveSessionInteractor.getMyRoster() != null) {
                    Log.d("AudioProvider", "muteSelf updateAudioComponentStatus to Mute");
                    ((SessionRoster) mLiveSessionInteractor.getMyRoster())
                            .updateAudioComponentStatus(mMyAudioStatus);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("MuteSelf Failed with error code=" + errorCode);
                if (callback != null) {
                    // A failure leaves status unchanged and reports a null error, unlike
                    // unmuteSelf, which converts the engine code.
                    callback.onFailed(null);
                }
            }
        });
    }

    @Override
    public void unmuteSelf(final ApiCallback<Void> callback) {

        Log.w("AudioProvider", "unmuteSelf mComponentValid=" + mComponentValid);
        postLogToServer("unmuteSelf mComponentValid=" + mComponentValid);
        if (!mComponentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e("AudioProvider", "unmuteSelf failed because of invalid component");
            postLogToServer("unmuteSelf failed because of invalid component");
            return;
        }

        // Mirrors muteSelf: on success, status becomes Unmute and is pushed to own session roster.
        mAudioController.unmuteSelf(new AudioController.ApiCallback() {

            @Override
            public void onSuccess() {
                postLogToServer("unmuteSelf onSuccess");
                mMyAudioStatus = VoipStatus.Unmute;
                if (mLiveSessionInteractor != null && mLiveSessionInteractor.getMyRoster() != null) {
                    Log.d("AudioProvider", "unmuteSelf updateAudioComponentStatus to Unmute");
                    ((SessionRoster) mLiveSessionInteractor.getMyRoster())
                            .updateAudioComponentStatus(mMyAudioStatus);
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("unmuteSelf failed with errorCode=" + errorCode);
                if (callback != null) {
                    // Engine failures are converted to a session error for the Audio component.
                    SessionError error = ErrorConverter.convert(MxSession.ComponentType.Audio, 0, errorCode.getValue());
                    callback.onFailed(error);
                }

            }

        });
    }

    /**
     * Reports the outcome as a Boolean: engine failure or a missing controller gives
     * onCompleted(false), and only an invalid component uses onFailed.
     */
    @Override
    public void sendDTMF(char key, final ApiCallback<Boolean> callback) {
        Log.w("AudioProvider", "sendDTMF " + key);
        postLogToServer("sendDTMF " + key);
        if (!mComponentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e("AudioProvider", "sendDTMF failed because of invalid component");
            return;
        }

        // Guards the controller even though validity already implies one exists.
        if (mAudioController == null) {
            if (callback != null) {
                Log.w("AudioProvider", "sendDTMF but mAudioController == null");
                callback.onCompleted(false);
            }
            return;
        }

        mAudioController.sendDTMF(key, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onCompleted(false);
                }
            }
        });
    }

    /**
     * oid is handed to the engine unchanged. Engine failures reach the caller as onFailed with a
     * null error, while an invalid component gives error 260.
     */
    @Override
    public void mutePeer(String oid, final ApiCallback<Boolean> callback) {
        postLogToServer("mutePeer() rosterIds=" + oid);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("mutePeer component is invalid");
            return;
        }

        mAudioController.mutePeer(oid, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailed(null);
                }
                postLogToServer("mutePeer failed code=" + errorCode);
            }
        });
    }

    /**
     * Same contract as mutePeer, applied to unmuting.
     */
    @Override
    public void unmutePeer(String oid, final ApiCallback<Boolean> callback) {
        postLogToServer("unmutePeer() rosterIds=" + oid);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("unmutePeer component is invalid");
            return;
        }

        mAudioController.unmutePeer(oid, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailed(null);
                }
                postLogToServer("unmutePeer failed code=" + errorCode);
            }
        });
    }

    /**
     *
     * @param callback
     *            is to notify the user whether the operation is completed.
     */
    @Override
    public void muteAll(final ApiCallback<Boolean> callback) {
        // Neither own status nor own roster changes here; any change to own mute flag arrives
        // later through onACRostersUpdated.
        postLogToServer("muteAll()");
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("muteAll component is invalid");
            return;
        }

        mAudioController.muteAll(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("muteAll onSuccess");
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("muteAll failed with errorCode=" + errorCode);
                if (callback != null) {
                    callback.onFailed(null);
                }

            }
        });
    }

    /**
     * Returns None without asking the engine when there is no controller or the component is
     * invalid.
     */
    @Override
    public Participant.VoipStatus getAudioStatus(String oid) {
        postLogToServer("getAudioStatus roster=" + oid
                + " mAudioController=" + mAudioController);
        if (mAudioController == null || !isComponentValid()) {
            return VoipStatus.None;
        }

        AudioController.AudioStatus status = mAudioController.getAudioStatusById(oid);
        VoipStatus vStatus = VoipStatus.None;
        // Muted maps to Mute and Unmuted to Unmute; NotJoin and any other engine value map to
        // None.
        switch (status) {
            case NotJoin:
                vStatus = VoipStatus.None;
                break;
            case Muted:
                vStatus = VoipStatus.Mute;
                break;
            case Unmuted:
                vStatus = VoipStatus.Unmute;
                break;
            default:
                vStatus = VoipStatus.None;
                break;
        }
        return vStatus;
    }

    /**
     * Returns 0 while no controller exists, for example before the first join or after a reconnect
     * began.
     */
    @Override
    public Long getSelfSSRC() {
        if (mAudioController != null) {
            return mAudioController.getSSRC();
        }
        return 0L;
    }

    /**
     * An invalid component counts as muted, so this returns true before Joined arrives; otherwise
     * the engine's own mute flag is returned.
     */
    @Override
    public boolean isMuted() {
        if (!mComponentValid) {
            Log.e("AudioProvider", "isMuted failed because of invalid component");
            return true;
        }

        if (mAudioController == null) {
            return false;
        }

        return mAudioController.isMuted();
    }
}
