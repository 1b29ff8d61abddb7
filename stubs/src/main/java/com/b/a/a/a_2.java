// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a.a;

import android.content.Context;

import com.b.a.d.g;
import com.b.a.d.h;

/** The Android auth session: a(context) starts sign-in, a() tells whether it succeeded, b() ends
 * it, e() returns the access token and c() unlinks. Sign-in can't succeed without the service. */
public class a_2 {
    private final g appKeys;
    private final h.a_2 accessType;

    public a_2(g appKeys, h.a_2 accessType) {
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
