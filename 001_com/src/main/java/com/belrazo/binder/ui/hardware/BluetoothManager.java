/*
 * Routes call audio to a connected Bluetooth headset over SCO and reports when headsets connect
 * and disconnect. initServices lazily fills in the adapter, application context and AudioManager.
 * initBluetooth registers this receiver for SCO state and headset connection broadcasts, then
 * opens the headset profile proxy, whose listener stores the BluetoothHeadset.
 * routeAudioToBluetooth starts SCO and, if the route is not yet up, posts one check five seconds
 * later that may start SCO again. onReceive keeps scoState current and rebroadcasts headset
 * connection changes locally with a boolean extra. destroy stops SCO, closes the proxy and
 * unregisters the receiver.
 */
package com.belrazo.binder.ui.hardware;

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

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

import java.util.List;

public class BluetoothManager extends BroadcastReceiver {
	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	private AudioManager audioManager;
	private BluetoothHeadset headset;
	private BluetoothDevice headsetDevice;
	private BluetoothProfile.ServiceListener serviceListener;
	/**
	 * True once the headset profile proxy connects; startHeadsetProfile returns early while it is
	 * set.
	 */
	private boolean headsetConnected;
	/**
	 * Last SCO state seen in onReceive; it reads as disconnected until the first broadcast
	 * arrives.
	 */
	private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

	/**
	 * Set by routeAudioToBluetooth and cleared by disableBluetooth, so a check that fires after
	 * disabling does nothing.
	 */
	private boolean routeRequested;
	/**
	 * A Handler built with no arguments runs posted work on the looper of the thread that creates
	 * this manager.
	 */
	private Handler handler = new Handler();
	private Runnable audioRouteCheck = new Runnable() {
		@Override
		public void run() {
			if (!routeRequested) {
				Log.i(TAG,"[Bluetooth] No need to route to bluetooth just return.");
				return;
			}

			boolean ok = isUsingBluetoothAudioRoute();
			if (ok) {
				Log.i(TAG, "[Bluetooth] Audio route ok after one interval");
			} else if (scoState != AudioManager.SCO_AUDIO_STATE_CONNECTING && scoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				Log.i(TAG, "[Bluetooth] Audio route try the second time");
				startSco();
			}
		}
	};

	private static final String TAG = BluetoothManager.class.getSimpleName();

	/**
	 * Local broadcast action sent on headset connect and disconnect; the extra below carries true
	 * or false.
	 */
	public static final String BLUETOOTHCONNECTIONSTATUSACTION = "com.belrazo.binder.BLUETOOTH_ACTION";
	public static final String BLUETOOTHCONNECTIONSTATUS ="BluetoothConnected";

	public BluetoothManager() {
		headsetConnected = false;
		if (!initServices()) {
			Log.w(TAG, "[Bluetooth] Manager tried to init but LinphoneService not ready yet...");
		}
	}

	/**
	 * Broadcasts reach onReceive only after this call, since this is where the receiver is
	 * registered.
	 */
	public void initBluetooth() {
		if (!initServices()) {
			return;
		}

		//We are interested in scoState and headset connection changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

		context.registerReceiver(this,filter);
		Log.i(TAG, "[Bluetooth] Receiver started");
		//We need to know if a headset is connected
		startHeadsetProfile();
	}

	/**
	 * Opens the headset profile proxy; if a listener is left from an earlier attempt, its proxy is
	 * closed first so only one is held.
	 */
	private void startHeadsetProfile() {
		if (headsetConnected) {
			Log.e(TAG, "[Bluetooth] Already started, skipping...");
			return;
		}
		if (bluetoothAdapter !=null && bluetoothAdapter.isEnabled()) {

			if (serviceListener != null) {
				Log.w(TAG, "[Bluetooth] Headset profile was already opened, let's close it");
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
				headset = null;
			}

			serviceListener = new BluetoothProfile.ServiceListener() {

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						Log.i(TAG, "[Bluetooth] Headset connected");
						headset = (BluetoothHeadset) proxy;
						headsetConnected = true;
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET) {
						// Losing the profile service also drops SCO and clears any pending route
						// request.
						disableBluetooth();
						headset = null;
						headsetConnected = false;
						Log.i(TAG, "[Bluetooth] Headset disconnected");
					}
				}
			};

			// getProfileProxy answers asynchronously, so headset stays null until
			// onServiceConnected runs, and isBluetoothHeadsetAvailable returns false until then.
			boolean success = bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
			if (!success) {
				Log.e(TAG, "[Bluetooth] getProfileProxy failed !");
			}
		} else {
			Log.w(TAG, "[Bluetooth] Interface disabled on device");
		}
	}

	/**
	 * Fills in only the members that are still null; AudioManager is fetched only once a context
	 * is available.
	 */
	private boolean initServices() {
		if ( bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if ( context == null) {
			context = ApplicationDelegate.getContext();
		}
		if ( context != null && audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		return true;
	}

	private void startSco() {
		// SCO starts only when the adapter is enabled, SCO is available off call, and a connected
		// headset is found.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && audioManager != null && audioManager.isBluetoothScoAvailableOffCall() && isBluetoothHeadsetAvailable()) {
			// Skipped when SCO is already on or reported connected, so repeated calls do not
			// restart a live link.
			if (audioManager != null && !audioManager.isBluetoothScoOn() && (scoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) ) { //Don't call start if SCO is already connected
				Log.i(TAG, "[Bluetooth] SCO off, let's start it");
				audioManager.startBluetoothSco();
			}
		}
	}

	/**
	 * Request that we use the bluetooth audio route. May require several seconds, so call it whenever you get the chance.
	 */
	public void routeAudioToBluetooth() {
		Log.w(TAG, "[Bluetooth] routeAudioToBluetooth");
		routeRequested = true;
		initServices();

		// Clearing first keeps at most one pending route check, however often this is called.
		handler.removeCallbacks(audioRouteCheck); //In case a route check has already been scheduled

		startSco();
		boolean ok = isUsingBluetoothAudioRoute();
		if (!ok) {
			// Example: if SCO takes two seconds to connect, the check five seconds later finds the
			// route up and only logs.
			handler.postDelayed(audioRouteCheck, 5000); //Check again later whether the audio route is working
		}
		return;
	}

	/**
	 * @return true if the audio route is routed to the bluetooth headset.
	 */
	public boolean isUsingBluetoothAudioRoute() {
		// Needs the proxy, a headsetDevice connected for audio, and a CONNECTED SCO state;
		// headsetDevice is set only by isBluetoothHeadsetAvailable.
		return headset!= null && headset.isAudioConnected(headsetDevice) && scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
	}

	/**
	 * Also refreshes headsetDevice to the first device in STATE_CONNECTED, or to null when there
	 * is none.
	 */
	public boolean isBluetoothHeadsetAvailable() {
		boolean isHeadsetConnected;
		initServices();
		if (bluetoothAdapter !=null && bluetoothAdapter.isEnabled() && audioManager !=null && audioManager.isBluetoothScoAvailableOffCall()) {
			isHeadsetConnected = false;

			if (headset != null) {
				List<BluetoothDevice> devices = headset.getConnectedDevices();

				headsetDevice = null;
				for (BluetoothDevice dev : devices) {
					if (headset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED) {
						headsetDevice = dev;
						isHeadsetConnected = true;
						break;
					}
				}
				Log.i(TAG,isHeadsetConnected? "[Bluetooth] Headset found, bluetooth audio route available" : "[Bluetooth] No headset found, bluetooth audio route unavailable");
			}
			// Returns false while the proxy has not connected yet, even when Bluetooth and SCO are
			// available.
			return isHeadsetConnected;
		}
		return false;
	}

	/**
	 * Disconnect SCO connection with remote.
	 */
	public void disableBluetooth() {
		// Cancels the pending check and clears the request before stopping SCO, so the check
		// cannot start SCO again afterwards.
		handler.removeCallbacks(audioRouteCheck);
		routeRequested = false;
		if (audioManager != null) {
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			Log.w(TAG, "[Bluetooth] SCO disconnected!");
		}
	}

	private void stopBluetooth() {
		Log.w(TAG,"[Bluetooth] Stopping...");
		headsetConnected = false;
		disableBluetooth();
		// The proxy is closed only when a listener and a headset both exist, but headset and
		// headsetDevice are cleared in every case.
		if (bluetoothAdapter !=null && serviceListener != null && headset != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			serviceListener = null;
		}
		headset = null;
		headsetDevice = null;
		Log.w(TAG,"[Bluetooth] Stopped!");
	}

	/**
	 * Release resources used by the BluetoothManager.
	 */
	public void destroy() {
		// Unregistering is wrapped separately because unregisterReceiver throws if initBluetooth
		// never registered this receiver; that failure is ignored.
		try {
		stopBluetooth();
			try {
				context.unregisterReceiver(this);
				Log.i(TAG, "[Bluetooth] Receiver stopped");
			} catch (Exception e) {
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
			//Bluetooth audio has been changed, maybe now the phone is using the bt headset to make call ?
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
			// Stored before branching, so isUsingBluetoothAudioRoute and the retry check see every
			// state, including intermediate ones.
			scoState = state;
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				Log.i(TAG, "[Bluetooth] SCO state: connected");
				// SCO is marked on only once the link reports connected.
				audioManager.setBluetoothScoOn(true);
			} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				Log.i(TAG, "[Bluetooth] SCO state: disconnected");
				//Ensure SCO is stopped, for some reasons it can stay open
				if (audioManager != null) {
					audioManager.stopBluetoothSco();
					audioManager.setBluetoothScoOn(false);
				}
			} else {
				Log.i(TAG,"[Bluetooth] SCO state: " + state);
			}

		}  else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			//A bluetooth headset has been connected or disconnected
			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
			// A newly connected headset reopens the profile proxy and announces true one second
			// later.
			if (state == BluetoothHeadset.STATE_CONNECTED) {
				Log.i(TAG,"[Bluetooth] BluetoothHeadset State: connected");
				//Open the headset profile
				startHeadsetProfile();

				//Notify listeners after a short delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(BLUETOOTHCONNECTIONSTATUSACTION);
						i.putExtra(BLUETOOTHCONNECTIONSTATUS, true);
						LocalBroadcastManager.getInstance(BluetoothManager.this.context).sendBroadcast(i);
					}
				}, 1000);
			} else if (state == BluetoothHeadset.STATE_CONNECTING) {
				Log.i(TAG,"[Bluetooth] BluetoothHeadset State: connecting");
			} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
				Log.i(TAG,"[Bluetooth] BluetoothHeadset State: disconnected");
				// A disconnect tears down SCO and the proxy first, then announces false right
				// away.
				stopBluetooth();
				Intent i = new Intent(BLUETOOTHCONNECTIONSTATUSACTION);
				i.putExtra(BLUETOOTHCONNECTIONSTATUS, false);
				LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
			}
		}
	}
}
