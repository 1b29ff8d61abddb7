// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (003)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.c.a.d;

/** The session; a is its access type. */
public class h {
    public enum a {
        DROPBOX, APP_FOLDER
    }
}
