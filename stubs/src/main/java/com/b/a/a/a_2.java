// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a.a;

import com.b.a.d.g;
import com.b.a.d.h;

/** The Android auth session: the 003 stand-in's com.c.a.a.a under the 004 name. Sign-in can't
 * succeed without the service. */
public class a_2 extends com.c.a.a.a {
    public a_2(g appKeys, h.a_2 accessType) {
        super(appKeys, accessType == null ? null : com.c.a.d.h.a.valueOf(accessType.name()));
    }
}
