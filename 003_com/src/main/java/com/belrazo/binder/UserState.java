/*
 * Session states that BinderSession compares in isLoggedIn and isUserOnline.
 */
package com.belrazo.binder;

/**
 * session的状态.
 */
public enum UserState {
    USER_STATE_NONE, USER_STATE_OFFLINE, USER_STATE_ONLINE,
}
