/*
 * Contract for a signature surface: bind it with init, then persist it with save.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

public interface ISignatureView {
    void init(String tempFolderPath, String userId);
    boolean save();
}
