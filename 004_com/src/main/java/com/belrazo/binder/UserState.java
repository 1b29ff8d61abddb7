/*
 * Three user states; BinderClient counts anything but USER_STATE_NONE as active.
 */
package com.belrazo.binder;

public enum UserState {
    USER_STATE_NONE,
    USER_STATE_OFFLINE,
    USER_STATE_ONLINE
}
