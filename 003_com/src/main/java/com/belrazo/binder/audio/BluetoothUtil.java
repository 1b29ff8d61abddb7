/*
 * Tracks the Bluetooth headset voice link (SCO) and drives it up or down as headset broadcasts
 * arrive. BluetoothReceiver reads system intents, calls startSco or stopSco on its owner, and
 * moves scoState toward CONNECTED or DISCONNECTED. It also posts delayed rejoinAudio calls on the
 * shared handler. startSco and stopSco each reset a timeout runnable before acting, pick the first
 * connected headset device, and either call AudioManager directly below API 18 or invoke a hidden
 * BluetoothHeadset method by reflection.
 */
package com.belrazo.binder.audio;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Utility to manage BT SCO connection state
 */

@SuppressLint("NewApi")
public class BluetoothUtil {
	private AudioManager audioManager;
	private BluetoothAdapter adapter;
	private BluetoothReceiver receiver;
	private BluetoothHeadset headset;
	/**
	 * Cached after the first lookup in startSco, so later calls keep using that device even if
	 * others connect.
	 */
	private BluetoothDevice device;
	private Handler handler;
	/**
	 * Set to CONNECTING or DISCONNECTING when a request is made. It advances to CONNECTED or
	 * DISCONNECTED only on the matching audio-state broadcast or after a successful reflective
	 * stop.
	 */
	private ScoState scoState = ScoState.UNKNOWN;
	private ScoCallback callback;
	/**
	 * Posted 5000 ms after each start or stop request. Each new request removes any pending one
	 * first, so these methods leave at most one queued.
	 */
	private Runnable scoTimeout;

	public interface ScoCallback {
		void rejoinAudio();
	}

	private enum ScoState {
		UNKNOWN,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
		DISCONNECTED
	}

	private void scheduleTimeout() {
		handler.postDelayed(scoTimeout, 5000);
	}

	private void cancelTimeout() {
		handler.removeCallbacks(scoTimeout);
	}

	public void release() {
		Logger.debug("BluetoothUtil", "deinitBluetoothAudio");
		if (adapter != null) {
			cancelTimeout();
			// stopSco runs before headset is cleared, because it returns early without a headset
			// or device.
			stopSco();

			scoState = ScoState.DISCONNECTED;

			ApplicationDelegate.getContext().unregisterReceiver(receiver);
			receiver = null;
			adapter.closeProfileProxy(BluetoothHeadset.HEADSET, headset);
			headset = null;
			adapter = null;
		}
	}

	private class BluetoothReceiver extends BroadcastReceiver {
		/**
		 * The receiver reaches the outer state through owner, which must be set before any
		 * broadcast is delivered.
		 */
		BluetoothUtil owner;

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("BluetoothUtil", "BluetoothReceiver onReceive: intent = " + intent);
			final String action = intent.getAction();
			int extraData;
			if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				extraData = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (extraData == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					Logger.debug("BluetoothUtil", "SCO SCO_AUDIO_STATE_CONNECTED");

					Logger.debug("BluetoothUtil", "isBluetoothScoOn: " + owner.audioManager.isBluetoothScoOn());
					// If the system reports SCO connected while routing is still off, routing is
					// switched on so audio follows the headset.
					if (!owner.audioManager.isBluetoothScoOn()) {
						owner.audioManager.setBluetoothScoOn(true);
						Logger.debug("BluetoothUtil", "isBluetoothScoOn: " + owner.audioManager.isBluetoothScoOn());
					}

					Logger.debug("BluetoothUtil", "isBluetoothScoAvailableOffCall: " + owner.audioManager.isBluetoothScoAvailableOffCall());
				} else if (extraData == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					Logger.debug("BluetoothUtil", "SCO SCO_AUDIO_STATE_DISCONNECTED");

					Logger.debug("BluetoothUtil", "isBluetoothScoOn: " + owner.audioManager.isBluetoothScoOn());
					Logger.debug("BluetoothUtil", "isBluetoothScoAvailableOffCall: " + owner.audioManager.isBluetoothScoAvailableOffCall());
				} else if (extraData == AudioManager.SCO_AUDIO_STATE_ERROR) {
					Logger.error("BluetoothUtil", "SCO_AUDIO_STATE_ERROR");
				}
			}

			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// A missing state extra reads as 0, the STATE_DISCONNECTED value, and so leads to
				// stopSco.
				extraData = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
				int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, 0);
				Logger.debug("BluetoothUtil", "BT Prev state = " + prevState);
				Logger.debug("BluetoothUtil", "BT state = " + extraData);

				if (extraData == BluetoothHeadset.STATE_CONNECTED) {
					Logger.debug("BluetoothUtil", "BT STATE_CONNECTED");
					owner.startSco();
				} else if (extraData == BluetoothHeadset.STATE_DISCONNECTED) {
					Logger.debug("BluetoothUtil", "BT STATE_DISCONNECTED");
					owner.stopSco();
				}
			} else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
				// Any value other than STATE_AUDIO_CONNECTED, including a missing extra, takes the
				// disconnected branch below.
				extraData = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				Logger.debug("BluetoothUtil", "extraData = " + extraData);

				if (extraData == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					Logger.debug("BluetoothUtil", "STATE_AUDIO_CONNECTED");

					// Only a pending connect is advanced; an audio-connected report in any other
					// state leaves scoState as it is.
					if (owner.scoState == ScoState.CONNECTING) {
						owner.scoState = ScoState.CONNECTED;
					} else {
						Logger.debug("BluetoothUtil", "Ignore state from " + owner.scoState.name());
					}

					// Rejoin the audio twice after a delay
					owner.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (owner.callback != null) {
								owner.callback.rejoinAudio();
							}
						}
					}, 10000);
					owner.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (owner.callback != null) {
								owner.callback.rejoinAudio();
							}
						}
					}, 15000);
				} else {
					Logger.debug("BluetoothUtil", "STATE_AUDIO_DISCONNECTED");

					if (owner.scoState == ScoState.DISCONNECTING) {
						owner.scoState = ScoState.DISCONNECTED;
					} else {
						Logger.debug("BluetoothUtil", "Ignore state from " + owner.scoState.name());
					}
				}
			}
			
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Logger.debug("BluetoothUtil", "ACTION_ACL_CONNECTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Logger.debug("BluetoothUtil", "ACTION_ACL_DISCONNECTED");
                if(owner.callback != null) {
                    Logger.debug("BluetoothUtil", "Rejoin the audio");
                    owner.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							owner.callback.rejoinAudio();
						}
					}, 500);
                }
            }
		}
	}

	public void startSco() {
		Logger.debug("BluetoothUtil", "startBluetoothSco");

		// The timeout is rescheduled and the state set to CONNECTING before the headset check, so
		// both change even when no headset proxy exists.
		cancelTimeout();
		scoState = ScoState.CONNECTING;
		scheduleTimeout();

		if (headset == null) {
			return;
		}

		// Routing is switched on before a device is known, so it stays on even if no connected
		// device is found below.
		audioManager.setBluetoothScoOn(true);

		if (headset != null && device == null) {
			// The order of getConnectedDevices decides which device is used. An empty list leaves
			// device null, and the method stops after logging.
			List<BluetoothDevice> devices = headset.getConnectedDevices();
			if (devices.size() > 0) {
				// just use the first BT device
				device = devices.get(0);
			}
		}

		if (device == null) {
			Logger.debug("BluetoothUtil", "No connected devices found.");
			return;
		}

		// Below API 18 the public AudioManager call starts SCO. From 18 on, the hidden
		// startScoUsingVirtualVoiceCall is looked up on the headset's class and invoked with the
		// device.
		if (android.os.Build.VERSION.SDK_INT < 18) {
			Logger.debug("BluetoothUtil", "mAudioManager.startBluetoothSco");
			audioManager.startBluetoothSco();
		} else {
			try {
				Logger.debug("BluetoothUtil", "startScoUsingVirtualVoiceCall");
				Class<?> btHeadsetClass = headset.getClass();
				Method startScoMethod = btHeadsetClass.getDeclaredMethod("startScoUsingVirtualVoiceCall",
						(Class<?>) BluetoothDevice.class);
				Boolean result = (Boolean) startScoMethod.invoke(headset, device);
				Logger.debug("BluetoothUtil", "startScoUsingVirtualVoiceCall: " + result);
			} catch (NoSuchMethodException e) {
				Logger.error("BluetoothUtil", e.getMessage(), e);
			} catch (InvocationTargetException e) {
				Logger.error("BluetoothUtil", e.getMessage(), e);
			} catch (IllegalAccessException e) {
				Logger.error("BluetoothUtil", e.getMessage(), e);
			}
		}
	}

	public void stopSco() {
		Logger.debug("BluetoothUtil", "stopBluetoothSco");

		cancelTimeout();
		scoState = ScoState.DISCONNECTING;
		scheduleTimeout();

		// Without a headset or cached device the request ends here, with scoState left at
		// DISCONNECTING and the timeout pending.
		if (headset == null || device == null) {
			return;
		}

		audioManager.setBluetoothScoOn(false);

		scoState = ScoState.DISCONNECTING;
		if (android.os.Build.VERSION.SDK_INT < 18) {
			Logger.debug("BluetoothUtil", "mAudioManager.stopBluetoothSco");
			audioManager.stopBluetoothSco();
		} else {
			try {
				Logger.debug("BluetoothUtil", "stopScoUsingVirtualVoiceCall");
				Class<?> btHeadsetClass = headset.getClass();
				Method m = btHeadsetClass.getDeclaredMethod("stopScoUsingVirtualVoiceCall", (Class<?>) BluetoothDevice.class);
				Boolean result = (Boolean) m.invoke(headset, device);
				Logger.debug("BluetoothUtil", "result: " + result);
				// A successful reflective call marks the link DISCONNECTED at once. The path below
				// API 18 waits for the audio-state broadcast instead.
				scoState = ScoState.DISCONNECTED;
			} catch (NoSuchMethodException e) {
				Logger.error("BluetoothUtil", e.getMessage(), e);
			} catch (InvocationTargetException e) {
				Logger.error("BluetoothUtil", e.getMessage(), e);
			} catch (IllegalAccessException e) {
				Logger.error("BluetoothUtil", e.getMessage(), e);
			}
		}
	}
}
