// Stand-in for the Dropbox Android SDK (com.dropbox.client2) under the short names the older client (004)
// code uses, which no registry serves: the Dropbox service is not reachable here, so sign-in
// never succeeds and each request fails with the SDK's exception.
package com.b.a;

/** Transfer progress: the 003 stand-in's com.c.a.c_2 under the 004 name. */
public abstract class c_2 extends com.c.a.c_2 {
}
