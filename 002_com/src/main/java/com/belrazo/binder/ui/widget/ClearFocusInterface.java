/*
 * Declares an empty interface, so implementing it adds only a type and no methods.
 */
package com.belrazo.binder.ui.widget;

public interface ClearFocusInterface {
}
