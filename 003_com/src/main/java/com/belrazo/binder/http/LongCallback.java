/*
 * Single-method callback interface that delivers one long value to its receiver.
 */
package com.belrazo.binder.http;

interface LongCallback {
    void onValue(long value);
}
