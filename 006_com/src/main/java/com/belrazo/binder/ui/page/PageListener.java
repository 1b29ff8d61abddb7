/*
 * Empty marker interface that PageFragment implements so a host can hold it as its listener.
 */
package com.belrazo.binder.ui.page;

public interface PageListener {
}
