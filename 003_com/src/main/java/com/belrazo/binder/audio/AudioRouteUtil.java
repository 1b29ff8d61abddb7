/*
 * Watches system broadcasts for headphones becoming noisy and for headset plug changes, and
 * forwards them to one AudioRouteListener. register creates the receiver and attaches it to the
 * context, setListener hands the listener to that receiver, and unregister detaches it.
 * setListener must come after register, because the receiver only exists from then on.
 */
package com.belrazo.binder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * A class to check audio route
 */
public class AudioRouteUtil {
	private Context context = null;
	private AudioReceiver receiver;
	/**
	 * True only after the receiver was handed to a non-null context, so unregister skips the call
	 * otherwise.
	 */
	private boolean registered;

	public AudioRouteUtil(Context ctx) {
		this.context = ctx;
	}

	public void register() {
		receiver = new AudioReceiver();
		if (context != null) {
			registered = true;
			context.registerReceiver(receiver, receiver.createFilter());
		}
	}

	public void unregister() {
		try {
			if (registered) {
				context.unregisterReceiver(receiver);
				registered = false;
			}
		} catch (Throwable e) {
			Log.e("AudioRouteUtil", e.getMessage(), e);
		}
	}
	
	public void setListener(AudioRouteListener l) {
		if (l != null) {
			receiver.setListener(l);
		}
	}

	private class AudioReceiver extends BroadcastReceiver {
		private AudioRouteListener l;

		public IntentFilter createFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			return intentFilter;
		}
		
		public void setListener(AudioRouteListener l) {
			this.l = l;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AudioRouteUtil", "AudioReceiver onReceive: intent = " + intent);
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Log.w("AudioRouteUtil", "ACTION_AUDIO_BECOMING_NOISY");
				if (l != null) {
					l.onHeadsetDisconnected();
				}
			} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				switch (state) {
					case 0:
						Log.w("AudioRouteUtil", "Headset is unplugged");
						if (l != null) {
							l.onHeadsetDisconnected();
						}
						break;
					case 1:
						Log.w("AudioRouteUtil", "Headset is plugged");
						if (l != null) {
							l.onHeadsetConnected();
						}
						break;
					default:
						Log.w("AudioRouteUtil", "I have no idea what the headset state is");
				}
			}
		}
	}
}
