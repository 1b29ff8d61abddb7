/*
 * Marks audio call views as CallView, adding no methods of their own.
 */
package com.belrazo.binder.ui.call.mxaudio;

import com.belrazo.binder.ui.call.CallView;

public interface AudioCallView extends CallView {
}
