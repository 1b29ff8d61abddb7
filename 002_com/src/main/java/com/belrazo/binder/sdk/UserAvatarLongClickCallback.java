package com.belrazo.binder.sdk;

public interface UserAvatarLongClickCallback {
}
