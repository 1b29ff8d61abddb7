/*
 * Host-side contract for detaching, releasing and setting the page listener.
 */
package com.belrazo.binder.ui.page;

public interface PageController {
    void detach();

    void release();

    void setListener(PageListener listener);
}
