// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (003)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.c.a;

/** Transfer progress: a() is the interval between reports in ms, a(bytes, total) a report. */
public abstract class c_2 {
    public long a() {
        return 500;
    }

    public abstract void a(long bytes, long total);
}
