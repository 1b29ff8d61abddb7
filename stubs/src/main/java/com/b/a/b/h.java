// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a.b;

/** The session is not linked to an account. */
public class h extends a_2 {
    public h(String message) {
        super(message);
    }
}
