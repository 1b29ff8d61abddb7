/*
 * Manages call audio routing among speakerphone, earpiece, wired headset and Bluetooth headset,
 * with a BluetoothManager doing the Bluetooth side. init starts Bluetooth tracking. start takes
 * voice-call focus, sets communication mode, picks the first route and registers for headset-plug
 * and Bluetooth status broadcasts. stop undoes this. With a Bluetooth headset present, speaker
 * changes go through the manager's queued SCO switch, and scoAudioResult then sets the
 * speakerphone to the opposite of whether the Bluetooth route ended up active.
 */
package com.belrazo.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

public class AudioManagerHelper
{
    public static final String TAG = AudioManagerHelper.class.getSimpleName();

    private Context context;
    private AudioManager audioManager;
    private AudioReceiver receiver;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    private BluetoothManager bluetoothManager;

    /**
     * Set by start and cleared by stop, so a second stop, or a stop with no start, returns without
     * touching focus, mode or receivers.
     */
    private boolean started;
    /**
     * Speaker choice passed to start; the first sticky headset-unplug broadcast applies this value
     * instead of forcing the speaker on.
     */
    private boolean speakerOn;


    public AudioManagerHelper(Context context)
    {
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        receiver = new AudioReceiver();
        bluetoothManager = new BluetoothManager(this.context);

        // Focus changes are only logged; losing focus does not change the route or the mode.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
        {
            public void onAudioFocusChange(int focusChange)
            {
                switch (focusChange)
                {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.i(TAG, "lose audio focus transient");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(TAG, "regain audio focus");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i(TAG, "lose audio focus");
                    break;
                }
            }
        };
    }

    public void init()
    {
        bluetoothManager.initBluetooth();
    }

    /**
     * A Bluetooth headset takes priority, and speaker on means SCO off, hence !on. The speaker
     * itself is set later by scoAudioResult. Example: turnOnSpeaker(true) with a headset queues
     * setScoAudio(false); once SCO stops, the route check gives false, so setSpeakerOn(true).
     */
    public void turnOnSpeaker(boolean on)
    {
        Log.d(TAG, "turnOnSpeaker(" + on + ")...");
        if (bluetoothManager.isBluetoothHeadsetAvailable())
        {
            bluetoothManager.setScoAudio(!on, scoAudioResult);
        }
        else
        {
            setSpeakerOn(on);
        }
    }

    public void start(boolean speakerOn)
    {
        this.speakerOn = speakerOn;
        audioManager.abandonAudioFocus(null);
        requestAudioFocus(AudioManager.STREAM_VOICE_CALL);

        // Communication mode is set before the route is chosen because setSpeakerOn may switch the
        // mode again, e.g. to MODE_NORMAL when the speaker is on.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (bluetoothManager.isBluetoothHeadsetAvailable())
        {
            turnOnSpeaker(false);
        }
        else if (!audioManager.isWiredHeadsetOn())
        {
            // Only reached with no Bluetooth headset and no wired headset; with a wired headset
            // the route is left alone so audio stays on it.
            setSpeakerOn(speakerOn);
        }

        if (context != null)
        {
            // ACTION_HEADSET_PLUG is sticky, so registering delivers the current plug state at
            // once; AudioReceiver uses isInitialStickyBroadcast to tell that delivery apart.
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            // Bluetooth connect and disconnect notices arrive as local broadcasts sent by
            // BluetoothManager.
            LocalBroadcastManager.getInstance(
                            context).registerReceiver(receiver,
                                                      new IntentFilter(BluetoothManager.BLUETOOTHCONNECTIONSTATUSACTION));
        }
        started = true;
    }

    public void stop()
    {
        if (!started)
        {
            return;
        }
        int res = audioManager.abandonAudioFocus(audioFocusListener);
        Log.i(TAG, "Audio focus released a bit later: " + (res == 1 ? "Granted" : "Denied"));


        // restore audio routes
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Mode and SCO are reset only when no phone call is active, so an ongoing cellular call
        // keeps its routing.
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            bluetoothManager.disableBluetooth();
            if (audioManager.isWiredHeadsetOn())
            {
                setSpeakerOn(false);
            }
        }

        unregisterReceivers();
        started = false;
        speakerOn = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    private void unregisterReceivers()
    {
        // Unregister failures, such as a receiver that was never registered, are logged and
        // swallowed so stop can still clear its flags.
        try
        {
            if (context != null)
            {
                context.unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        } catch (Throwable t)
        {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    private void requestAudioFocus(int stream)
    {
        int res = audioManager.requestAudioFocus(audioFocusListener, stream, AudioManager.AUDIOFOCUS_GAIN);
        // 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED; any other result is logged as denied.
        Log.i(TAG, "Audio focus requested: " + (res == 1 ? "Granted" : "Denied"));
    }

    private class AudioReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "AudioReceiver onReceive: intent = " + intent);
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                // 0 means unplugged and 1 means plugged; a missing extra gives -1 and falls to the
                // default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state)
                {
                case 0:
                    Log.i(TAG, "Headset is unplugged");
                    if (!bluetoothManager.isBluetoothHeadsetAvailable())
                    {
                        // During the initial sticky, don't turn on the speaker since
                        // we'll be keep in sync with hidden preference value.
                        setSpeakerOn(isInitialStickyBroadcast() ? speakerOn : true);
                    }
                    break;
                case 1:
                    Log.i(TAG, "Headset is plugged");
                    if (!bluetoothManager.isBluetoothHeadsetAvailable())
                    {
                        setSpeakerOn(false);
                    }
                    break;
                default:
                    Log.i(TAG, "I have no idea what the headset state is");
                }
            }
            else if (intent.getAction().equals(BluetoothManager.BLUETOOTHCONNECTIONSTATUSACTION))
            {
                boolean bluetoothOn = intent.getBooleanExtra(BluetoothManager.BLUETOOTHCONNECTIONSTATUS, false);
                Log.i(TAG, "bluetooth device status is {}", bluetoothOn);
                // Only a connect triggers action; a false status is just logged, and the route is
                // left as it is.
                if (bluetoothOn)
                {
                    turnOnSpeaker(false);
                }
            }
        }
    }

    /**
     * Speaker on switches to MODE_NORMAL. Speaker off picks a call mode only when no A2DP or wired
     * headset is on, using MODE_IN_COMMUNICATION from API 11 and MODE_IN_CALL below that.
     */
    private void setSpeakerOn(boolean on)
    {
        Log.d(TAG, "setSpeakerOn(" + on + ")...");
        audioManager.setSpeakerphoneOn(on);
        if (on)
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        else
        {
            // If the user has a wired headset, the audio should always be routed towards the
            // headset.
            if (!isHeadsetIn())
            {
                if (Build.VERSION.SDK_INT >= 11)
                {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                else
                {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            }
        }
    }

    /**
     * Called by BluetoothManager when the queued SCO action finishes, after an SCO state broadcast
     * or the 5-second timeout.
     */
    BluetoothManager.ScoAudioResult scoAudioResult = new BluetoothManager.ScoAudioResult()
    {
        @Override
        public void onScoAudioResult()
        {
            boolean btAudio = bluetoothManager.isUsingBluetoothAudioRoute();
            Log.d(TAG, "bluetooth setScoAudio result: " + btAudio);
            setSpeakerOn(!btAudio);
        }
    };

    public boolean isHeadsetIn()
    {
        // An A2DP Bluetooth link counts as a headset here as well as a wired one.
        return audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
    }
}
