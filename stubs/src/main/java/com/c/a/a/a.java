// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (003)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.c.a.a;

import android.content.Context;

import com.c.a.d.g;
import com.c.a.d.h;

/** The Android auth session: a(context) starts sign-in, a() tells whether it succeeded, b() ends
 * it, e() returns the access token and c() unlinks. Sign-in can't succeed without the service. */
public class a {
    private final g appKeys;
    private final h.a accessType;

    public a(g appKeys, h.a accessType) {
        this.appKeys = appKeys;
        this.accessType = accessType;
    }

    public void a(Context context) {
    }

    public boolean a() {
        return false;
    }

    public String b() {
        throw new IllegalStateException("Dropbox authentication was not successful");
    }

    public String e() {
        return null;
    }

    public void c() {
    }
}
