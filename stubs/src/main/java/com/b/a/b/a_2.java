// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a.b;

/** Any Dropbox failure: a com.c.a.b.a, so the client below can narrow the 003 client's throws. */
public class a_2 extends com.c.a.b.a {
    public a_2(String message) {
        super(message);
    }
}
