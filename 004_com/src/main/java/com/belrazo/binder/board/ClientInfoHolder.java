package com.belrazo.binder.board;

import com.belrazo.proto.Protocol.ClientInfo;

/**
 * The null-safe getters of the user (ClientInfo) that a board member or a live session
 * participant wraps.
 */
public abstract class ClientInfoHolder {

    /**
     * The wrapped user, else null.
     */
    protected abstract ClientInfo user();

    public String getUserId() {
        ClientInfo u = user();
        if (u == null || !u.hasUserId()) {
            return null;
        }
        return u.getUserId();
    }

    public String getEmail() {
        ClientInfo u = user();
        if (u == null || !u.hasEmail()) {
            return null;
        }
        return u.getEmail();
    }

    public String getFirstName() {
        ClientInfo u = user();
        if (u == null) {
            return null;
        }
        return u.getFirstName();
    }

    public String getLastName() {
        ClientInfo u = user();
        if (u == null) {
            return null;
        }
        return u.getLastName();
    }

    /**
     * The user's name, else first and last name joined by a space, else null.
     */
    public String getName() {
        ClientInfo u = user();
        if (u == null) {
            return null;
        }
        if (u.hasName() && u.getName().length() > 0) {
            return u.getName();
        }
        String name = (u.getFirstName() + " " + u.getLastName()).trim();
        if (name.length() > 0) {
            return name;
        }
        return null;
    }

    /**
     * The name, else the email (for members invited by email only).
     */
    public String getDisplayName() {
        String name = getName();
        if (name != null) {
            return name;
        }
        return getEmail();
    }
}
