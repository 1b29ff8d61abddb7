// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a;

import java.io.OutputStream;

/** The Dropbox API client: the 003 stand-in com.c.a.a_2 (its session, entry c, enums f and e)
 * under the 004 name; each request fails with this package's exception. */
public class a_2<S> extends com.c.a.a_2<S> {
    public a_2(S session) {
        super(session);
    }

    @Override
    public c a(String path, int fileLimit, String hash, boolean list, String rev) throws com.b.a.b.a_2 {
        throw unreachable();
    }

    @Override
    public Object a(String path, String rev, OutputStream out, com.c.a.c_2 listener) throws com.b.a.b.a_2 {
        throw unreachable();
    }

    @Override
    public Object a(String path, OutputStream out, f size, e format, com.c.a.c_2 listener) throws com.b.a.b.a_2 {
        throw unreachable();
    }

    private static com.b.a.b.a_2 unreachable() {
        return new com.b.a.b.a_2("Dropbox is not reachable");
    }
}
