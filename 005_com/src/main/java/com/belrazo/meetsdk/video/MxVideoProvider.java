/*
 * Extends VideoProvider with access to the underlying IAVProvider and a listener that receives the
 * provider when video is left.
 */
package com.belrazo.meetsdk.video;

import android.support.annotation.NonNull;

import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.mxvideo.IAVProvider;

public interface MxVideoProvider extends VideoProvider {
    IAVProvider getAvProvider();
    void setOnLeftListener(OnVideoLeftListener listener);
    public interface OnVideoLeftListener {
        void onVideoLeft(@NonNull VideoProvider videoProvider);
    }
}
