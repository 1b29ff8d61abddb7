// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a;

import java.io.OutputStream;
import java.util.List;

/** The Dropbox API client: a() is its session, a(...) are metadata, getFile and getThumbnail. */
public class a_2<S> {
    public enum f {
        ICON_32x32
    }

    public enum e {
        JPEG
    }

    /** A file or folder entry. */
    public static class c {
        public long a;
        public boolean d;
        public String f;
        public String g;
        public String j;
        public boolean l;
        public List<c> n;

        /** The name of the entry, the last part of its path. */
        public String a() {
            int slash = g == null ? -1 : g.lastIndexOf('/');
            return slash < 0 ? g : g.substring(slash + 1);
        }
    }

    private final S session;

    public a_2(S session) {
        this.session = session;
    }

    public S a() {
        return session;
    }

    public c a(String path, int fileLimit, String hash, boolean list, String rev) throws com.b.a.b.a_2 {
        throw unreachable();
    }

    public Object a(String path, String rev, OutputStream out, c_2 listener) throws com.b.a.b.a_2 {
        throw unreachable();
    }

    public Object a(String path, OutputStream out, f size, e format, c_2 listener) throws com.b.a.b.a_2 {
        throw unreachable();
    }

    private static com.b.a.b.a_2 unreachable() {
        return new com.b.a.b.a_2("Dropbox is not reachable");
    }
}
