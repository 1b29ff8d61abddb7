// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a.b;

/** A Dropbox server error; b is its HTTP status. */
public class g extends a_2 {
    public final int b;

    public g(int status, String message) {
        super(message);
        this.b = status;
    }
}
