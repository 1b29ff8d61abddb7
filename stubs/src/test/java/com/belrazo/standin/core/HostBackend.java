/*
 * Stand-in (tests only): the host app's own server, which holds its users and hands each an
 * access token of the (stand-in) core's server, as a host does before it links the SDK with
 * ChatClient.linkWithAccessToken.
 */
package com.belrazo.standin.core;

public final class HostBackend {

    private HostBackend() {
    }

    /** Creates a user on the core's server (no password: the user signs in by token only); returns a new access token. */
    public static String newUserAccessToken(String email, String firstName, String lastName) {
        Server server = Server.get();
        String userId = server.createUser(email, null, firstName, lastName, null, null).objectId;
        return server.issueToken(userId);
    }
}
