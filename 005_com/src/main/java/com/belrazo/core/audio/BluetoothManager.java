/*
 * Tracks a Bluetooth headset through the HEADSET profile proxy and the system SCO state
 * broadcasts, and moves call audio onto or off it. initBluetooth registers this object as a
 * receiver and opens the proxy asynchronously. onReceive keeps scoState current, reopens or closes
 * the proxy as the headset connects or disconnects, and reports this on a local broadcast.
 * setScoAudio queues SCO on/off actions; only the head runs, and the queue moves on when an SCO
 * broadcast or a 5-second timeout calls processScoQueue, which then runs the caller's callback.
 * routeAudioToBluetooth is a separate path with its own single delayed retry.
 */
package com.belrazo.core.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a receiver on itself by initBluetooth and unregistered by destroy.
 */
public class BluetoothManager extends BroadcastReceiver
{
    private Context context;

    private BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;
    private BluetoothProfile.ServiceListener serviceListener;

    /**
     * Null until onServiceConnected delivers the proxy; while null, availability and route checks
     * return false.
     */
    private BluetoothHeadset headset;
    /**
     * The first connected device found by isBluetoothHeadsetAvailable; isUsingBluetoothAudioRoute
     * asks the proxy about this device.
     */
    private BluetoothDevice device;

    /**
     * Last EXTRA_SCO_AUDIO_STATE seen in onReceive; it starts as disconnected until a broadcast
     * arrives.
     */
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    /**
     * True while the headset proxy is connected; it keeps startProfileProxy from opening a second
     * one.
     */
    private boolean started;
    /**
     * Set by routeAudioToBluetooth and cleared by disableBluetooth, so a pending routeCheckTask
     * does nothing after a disable.
     */
    private boolean routeRequested;

    public interface ScoAudioResult
    {
        void onScoAudioResult();
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, and every
     * delayed task runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Runs once, 5 s after routeAudioToBluetooth, and is not reposted. It calls startSco a second
     * time only if the route is still down and SCO is neither connected nor connecting.
     */
    private Runnable routeCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (!routeRequested)
            {
                Log.i(TAG, "[Bluetooth] No need to route to bluetooth just return.");
                return;
            }

            boolean ok = isUsingBluetoothAudioRoute();
            if (ok)
            {
                // No check required as bluetooth is routed
                Log.i(TAG, "[Bluetooth] Audio route ok after one interval");
            }
            else
            {
                if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING)
                {
                    // No check required as bluetooth sco should be connecting
                    return;
                }
                else
                {
                    Log.i(TAG, "[Bluetooth] Audio route try the second time");
                    startSco();
                    return;
                }
            }
        }
    };

    private static final String TAG = BluetoothManager.class.getSimpleName();
    public static final String BLUETOOTHCONNECTIONSTATUSACTION = "com.belrazo.binder.BLUETOOTH_ACTION";
    public static final String BLUETOOTHCONNECTIONSTATUS = "BluetoothConnected";

    /**
     * Only gets the adapter and AudioManager; nothing is registered until initBluetooth.
     */
    public BluetoothManager(Context context)
    {
        this.context = context;
        started = false;

        if (!initAudioServices())
        {
            Log.w(TAG, "[Bluetooth] Manager tried to init but LinphoneService not ready yet...");
            return;
        }


    }

    public void initBluetooth()
    {
        if (!initAudioServices())
        {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(this, filter);
        Log.i(TAG, "[Bluetooth] Receiver started");
        // The proxy opens asynchronously; isBluetoothHeadsetAvailable stays false until
        // onServiceConnected sets headset.
        startProfileProxy();
    }

    private void startProfileProxy()
    {
        if (started)
        {
            Log.e(TAG, "[Bluetooth] Already started, skipping...");
            return;
        }

        // With no adapter or Bluetooth turned off, no proxy is opened, so headset stays null.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            Log.w(TAG, "[Bluetooth] Interface disabled on device");
            return;
        }

        // Closes the earlier proxy before opening another, so only one listener holds the HEADSET
        // profile.
        if (serviceListener != null)
        {
            Log.w(TAG, "[Bluetooth] Headset profile was already opened, let's close it");
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        serviceListener = new BluetoothProfile.ServiceListener()
        {
            public void onServiceConnected(int profile, BluetoothProfile proxy)
            {
                if (profile == BluetoothProfile.HEADSET)
                {
                    Log.i(TAG, "[Bluetooth] Headset connected");
                    headset = (BluetoothHeadset) proxy;
                    started = true;
                }
            }

            public void onServiceDisconnected(int profile)
            {
                if (profile == BluetoothProfile.HEADSET)
                {
                    // Losing the proxy stops SCO and announces false on the local broadcast, the
                    // same as a headset disconnect.
                    disableBluetooth();
                    headset = null;
                    started = false;
                    Log.i(TAG, "[Bluetooth] Headset disconnected");
                    Intent bluetoothIntent = new Intent(BLUETOOTHCONNECTIONSTATUSACTION);
                    bluetoothIntent.putExtra(BLUETOOTHCONNECTIONSTATUS, false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(bluetoothIntent);
                }
            }
        };
        boolean success = bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        if (!success)
        {
            Log.e(TAG, "[Bluetooth] getProfileProxy failed !");
        }
    }

    /**
     * Fills the adapter and AudioManager on first use, skipping any already set, and returns true.
     */
    private boolean initAudioServices()
    {
        if (bluetoothAdapter == null)
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (context != null && audioManager == null)
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return true;
    }

    /**
     * Starts SCO only if Bluetooth is on, SCO can run off-call, a headset is connected, and SCO is
     * not already both on and reported connected.
     */
    private void startSco()
    {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            return;
        }
        if (audioManager == null || !audioManager.isBluetoothScoAvailableOffCall())
        {
            return;
        }
        if (!isBluetoothHeadsetAvailable())
        {
            return;
        }
        if (audioManager == null)
        {
            return;
        }
        if (audioManager.isBluetoothScoOn() && scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED)
        {
            return;
        }
        Log.i(TAG, "[Bluetooth] SCO off, let's start it");
        audioManager.startBluetoothSco();
    }

    public void routeAudioToBluetooth()
    {
        Log.w(TAG, "[Bluetooth] routeAudioToBluetooth");
        routeRequested = true;
        initAudioServices();
        // Drops any pending check so that at most one routeCheckTask is queued at a time.
        handler.removeCallbacks(routeCheckTask);
        startSco();
        boolean ok = isUsingBluetoothAudioRoute();
        if (!ok)
        {
            // check the route again later
            handler.postDelayed(routeCheckTask, 5000);
        }
    }

    public boolean isUsingBluetoothAudioRoute()
    {
        // All three must hold: a proxy, the proxy reporting audio connected on device, and the
        // last SCO broadcast being connected.
        return (headset != null
                        && headset.isAudioConnected(device) && scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
    }

    public boolean isBluetoothHeadsetAvailable()
    {
        // Besides returning a result, this refreshes device to the first connected device, or null
        // when none is connected. With no proxy it returns false without logging.
        initAudioServices();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            return false;
        }
        else if (audioManager == null || !audioManager.isBluetoothScoAvailableOffCall())
        {
            return false;
        }

        boolean isHeadsetConnected = false;
        if (headset != null)
        {
            List<BluetoothDevice> devices = headset.getConnectedDevices();

            device = null;
            for (BluetoothDevice dev : devices)
            {
                if (headset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED)
                {
                    device = dev;
                    isHeadsetConnected = true;
                    break;
                }
            }
            Log.i(TAG,
                  isHeadsetConnected ? "[Bluetooth] Headset found, bluetooth audio route available"
                                      : "[Bluetooth] No headset found, bluetooth audio route unavailable");
        }
        return isHeadsetConnected;
    }

    /**
     * Cancels any pending route check and turns SCO off; the headset proxy stays open.
     */
    public void disableBluetooth()
    {
        handler.removeCallbacks(routeCheckTask);
        routeRequested = false;

        if (audioManager != null)
        {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            Log.w(TAG, "[Bluetooth] SCO disconnected!");
        }
    }

    /**
     * Closes the proxy only if one was opened and delivered, then clears headset and device so a
     * later connect can reopen it.
     */
    private void stopBluetooth()
    {
        Log.w(TAG, "[Bluetooth] Stopping...");
        started = false;
        disableBluetooth();

        if (bluetoothAdapter != null
                        && serviceListener != null && headset != null)
        {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            serviceListener = null;
        }
        headset = null;
        device = null;
        Log.w(TAG, "[Bluetooth] Stopped!");
    }

    /**
     * The inner catch ignores failure to unregister, for example when initBluetooth never ran;
     * other errors are logged.
     */
    public void destroy()
    {
        try
        {
            stopBluetooth();
            try
            {
                context.unregisterReceiver(this);
                Log.i(TAG, "[Bluetooth] Receiver stopped");
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            // scoState is stored before the queue advances, so callbacks run from processScoQueue
            // see the new state in isUsingBluetoothAudioRoute.
            scoState = state;
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
            {
                Log.i(TAG, "[Bluetooth] SCO state: connected");
                audioManager.setBluetoothScoOn(true);
                // Both connected and disconnected broadcasts complete the head action, since
                // execute marks it done before starting or stopping SCO.
                processScoQueue();
            }
            else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
            {
                Log.i(TAG, "[Bluetooth] SCO state: disconnected");
                if (audioManager != null)
                {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    processScoQueue();
                }
            }
            else
            {
                Log.i(TAG, "[Bluetooth] SCO state: " + state);
            }
        }
        else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
        {
            // A missing extra gives STATE_AUDIO_DISCONNECTED, which matches none of the three
            // states checked below, so nothing happens.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            if (state == BluetoothHeadset.STATE_CONNECTED)
            {
                Log.i(TAG, "[Bluetooth] BluetoothHeadset State: connected");
                startProfileProxy();
                // The true status goes out 1000 ms later. The helper reacts with an availability
                // check, which needs the proxy reopened just above to have connected.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent bluetoothIntent = new Intent(BLUETOOTHCONNECTIONSTATUSACTION);
                        bluetoothIntent.putExtra(BLUETOOTHCONNECTIONSTATUS, true);
                        LocalBroadcastManager.getInstance(BluetoothManager.this.context).sendBroadcast(bluetoothIntent);
                    }
                }, 1000L);
            }
            else if (state == BluetoothHeadset.STATE_CONNECTING)
            {
                Log.i(TAG, "[Bluetooth] BluetoothHeadset State: connecting");
            }
            else if (state == BluetoothHeadset.STATE_DISCONNECTED)
            {
                Log.i(TAG, "[Bluetooth] BluetoothHeadset State: disconnected");
                // A disconnect closes the proxy and announces false; the helper only logs false.
                stopBluetooth();
                Intent bluetoothIntent = new Intent(BluetoothManager.BLUETOOTHCONNECTIONSTATUSACTION);
                bluetoothIntent.putExtra(BLUETOOTHCONNECTIONSTATUS, false);
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(bluetoothIntent);
            }
        }
    }

    /**
     * An enable request is dropped without a callback when Bluetooth audio is already routed.
     * Otherwise the action is appended and runs only if it is the sole entry. Example: enable then
     * disable in quick succession; the disable waits until an SCO broadcast or the 5-second
     * timeout finishes the enable.
     */
    public void setScoAudio(boolean enable, ScoAudioResult result)
    {
        if (enable && isUsingBluetoothAudioRoute())
        {
            Log.d(TAG, "setScoAudio(" + enable + "), abort: already using sco audio");
            return;
        }
        ScoAudioAction action = new ScoAudioAction(enable, result);
        scoAudioActions.add(action);

        if (scoAudioActions.size() == 1)
        {
            Log.d(TAG, "setScoAudio(" + enable + "), execute...");
            action.execute();
        }
        else
        {
            Log.d(TAG, "setScoAudio(" + enable + "), add to waiting list...");
        }
    }

    /**
     * Does nothing while the head is unfinished. Once it is done, it cancels the timeout, removes
     * the head, runs its callback, then starts the next action.
     */
    private void processScoQueue()
    {
        if (scoAudioActions.size() == 0)
        {
            return;
        }
        ScoAudioAction action = scoAudioActions.get(0);
        if (!action.isDone())
        {
            return;
        }

        handler.removeCallbacks(scoTimeoutTask);
        scoAudioActions.remove(0);
        if (action.result != null)
        {
            action.result.onScoAudioResult();
        }
        if (scoAudioActions.size() == 0)
        {
            return;
        }
        action = scoAudioActions.get(0);
        action.execute();

    }

    /**
     * Fires 5 s after an action starts with no SCO broadcast having advanced the queue. If SCO is
     * on but the route is not active, it tears SCO down, then forces the queue on.
     */
    private final Runnable scoTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            Log.w(TAG, "setScoAudio timeout(5s)");
            boolean enabled = isUsingBluetoothAudioRoute();
            if (!enabled && audioManager != null && audioManager.isBluetoothScoOn())
            {
                disableBluetooth();
            }
            processScoQueue();
            return;
        }
    };

    /**
     * The head entry is the action in flight; the rest wait in order.
     */
    private List<ScoAudioAction> scoAudioActions = new ArrayList<ScoAudioAction>();

    private final class ScoAudioAction
    {
        boolean enable;
        ScoAudioResult result;
        boolean done = false;

        ScoAudioAction(boolean enable, ScoAudioResult result)
        {
            this.enable = enable;
            this.result = result;
        }

        boolean isDone()
        {
            return done;
        }

        /**
         * Only starting or stopping SCO leaves the action waiting for a broadcast or the timeout.
         * Every other path marks it done and advances at once, so its callback runs right away.
         */
        void execute()
        {
            if (enable)
            {
                // route audio
                if (isUsingBluetoothAudioRoute())
                {
                    Log.d(TAG, "ScoAudioAction: Already use bluetooth audio");
                }
                else
                {
                    initAudioServices();
                    if (!isBluetoothHeadsetAvailable())
                    {
                        Log.w(TAG, "ScoAudioAction: bluetooth audio unavailable");

                    }
                    else if (!audioManager.isBluetoothScoOn() || scoState != AudioManager.SCO_AUDIO_STATE_CONNECTED)
                    {
                        Log.d(TAG, "ScoAudioAction(" + enable + ")...");
                        // The timeout is posted before SCO starts, so a connection that never
                        // reports back still frees the queue.
                        handler.postDelayed(scoTimeoutTask, 5000L);
                        // Marked done before startBluetoothSco so the resulting state broadcast
                        // can complete it through processScoQueue.
                        done = true;
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                        return;
                    }
                    else
                    {
                        Log.d(TAG, "");
                    }
                }
            }
            else
            {
                // unroute audio
                if (audioManager != null)
                {
                    Log.d(TAG, "ScoAudioAction(" + enable + ")...");
                    handler.postDelayed(scoTimeoutTask, 5000L);
                    done = true;
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    return;
                }
                else
                {
                    Log.w(TAG, "ScoAudioAction: No AudioManager");
                }
            }
            // Example: no headset available, so the action ends here and the callback runs
            // synchronously from inside setScoAudio.
            done = true;
            processScoQueue();
        }
    }
}
