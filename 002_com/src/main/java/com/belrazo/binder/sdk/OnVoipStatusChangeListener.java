package com.belrazo.binder.sdk;

public interface OnVoipStatusChangeListener {
}
