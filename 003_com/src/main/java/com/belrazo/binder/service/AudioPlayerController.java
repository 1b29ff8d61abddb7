/*
 * Process-wide singleton front end for AudioPlayerService. Play and stop requests become explicit
 * service intents, while the playing state and the PlaybackCallback are read or stored directly on
 * the service's static fields. Callers set a callback, then call play2 or stop with an operation
 * code that the service uses to match requests and tag its events.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class AudioPlayerController {
    private static volatile AudioPlayerController instance;

    /**
     * Double-checked locking on the volatile field gives one instance even when several threads
     * call at once.
     */
    public static AudioPlayerController getInstance() {
        if (instance == null) {
            synchronized (AudioPlayerController.class) {
                if (instance == null) {
                    instance = new AudioPlayerController();
                }
            }
        }
        return instance;
    }

    private AudioPlayerController() {
    }

    /**
     * Untyped slot that callers can park any object in; nothing in this class reads it.
     */
    private Object payload;

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public boolean isPlaying() {
        return AudioPlayerService.isPlaying();
    }

    public void setPlaybackCallback(AudioPlayerService.PlaybackCallback callback) {
        AudioPlayerService.setCallback(callback);
    }

    public void play2(Context context, String filePath,
                      String operationCode) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the service.
        if (TextUtils.isEmpty(filePath)) {
            Log.e("AudioPlayerService", "play(), path is empty");
            return;
        }
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.belrazo.binder.action.PLAY");
        intent.putExtra("dataSource", filePath);
        intent.putExtra("operationCode", operationCode);
        context.startService(intent);
    }

    public void stop(Context context, String operationCode) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.belrazo.binder.action.STOP");
        intent.putExtra("operationCode", operationCode);
        context.startService(intent);
    }
}
