/*
 * Holds five on/off switches for the add-file entry choices: location, web, scan, whiteboard and
 * contacts. Each flag has a plain getter and setter with no validation or change notification, so
 * an option keeps its value until a caller changes it.
 */
package com.belrazo.mepsdk.data;

/**
 * Keeps the add file options, e.g. location, web, scan, etc.
 */

public class AddFileEntryOptions {

    /**
     * Every default is true, so a fresh instance enables all options.
     */
    private boolean locationEnabled = true;
    private boolean webEnabled = true;
    private boolean scanEnabled = true;
    private boolean whiteboardEnabled = true;
    private boolean contactsEnabled = true;

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
    }

    public boolean isWebEnabled() {
        return webEnabled;
    }

    public void setWebEnabled(boolean enabled) {
        webEnabled = enabled;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    public boolean isWhiteboardEnabled() {
        return whiteboardEnabled;
    }

    public void setWhiteboardEnabled(boolean enabled) {
        whiteboardEnabled = enabled;
    }

    public boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public void setContactsEnabled(boolean enabled) {
        contactsEnabled = enabled;
    }
}
