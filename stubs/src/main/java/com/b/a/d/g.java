// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a.d;

/** The app key pair. */
public class g {
    public final String a;
    public final String b;

    public g(String key, String secret) {
        this.a = key;
        this.b = secret;
    }
}
