/*
 * Describes one participant through a native handle. Id, name, video-started, own-roster,
 * presenter and host values are fetched from the native side on every call, while the active-user
 * and video-blocked flags live only in this object. updateWith copies another roster's handle and
 * state, and release zeroes the handle, after which the getters pass 0 to their native calls.
 */
package com.belrazo.mxvideo;

public class MXVideoRoster {
    private int mNativeHandle;
    private boolean mIsVideoStarted;
    private boolean mIsVideoBlocked;
    private boolean mIsActiveUser;

    public MXVideoRoster(int videoNativeRoster) {
        mNativeHandle = videoNativeRoster;
        mIsVideoBlocked = false;
    }

    public void release() {
        mNativeHandle = 0;
    }

    /**
     * Compares the roster ids fetched from the native side. If either id is null, the result is
     * false.
     */
    public boolean equals(MXVideoRoster roster) {
        if (roster == null) return false;
        String rosterId = getRosterId();
        String rosterId2 = roster.getRosterId();
        if (rosterId == null || rosterId2 == null)
            return false;
        else
            return rosterId.equals(rosterId2);

    }
    /**
     * Takes the other roster's handle and its two local flags. mIsVideoStarted is copied from the
     * other's native value at this moment. A null roster throws NullPointerException.
     */
    public void updateWith(MXVideoRoster roster) {
        mNativeHandle = roster.mNativeHandle;
        mIsVideoStarted = roster.isVideoStarted();
        mIsActiveUser   = roster.isActiveUser();
        mIsVideoBlocked = roster.isVideoBlocked();
    }

    public String getRosterId() {
        return NGetRosterId(mNativeHandle);
    }

    public String getName() {
        return NGetName(mNativeHandle);
    }

    public boolean isVideoStarted() {
        return NIsVideoStarted(mNativeHandle);
    }

    public boolean isMyRoster() {
        return NIsMyRoster(mNativeHandle);
    }

    public void setActiveUser(boolean isActiveUser) {
        this.mIsActiveUser = isActiveUser;
    }

    public boolean isActiveUser() {
        return mIsActiveUser;
    }

    public void setVideoBlocked(boolean isVideoBlocked) {
        this.mIsVideoBlocked = isVideoBlocked;
    }

    public boolean isVideoBlocked() {
        return mIsVideoBlocked;
    }

    public boolean isPresenter() {
        return NIsPresenter(mNativeHandle);
    }

    public boolean isHost() {
        return NIsHost(mNativeHandle);
    }

    @Override
    public String toString() {
        // Each call makes four native lookups: name, id, video started and presenter.
        return getName() + ":" + getRosterId() + " videoStart=" + isVideoStarted() + " isBlocked=" + mIsVideoBlocked + " isPresenter=" + isPresenter();
    }

    private native String NGetRosterId(int nativeHandle);
    private native String NGetName(int nativeHandle);
    private native boolean NIsVideoStarted(int nativeHandle);
    private native boolean NIsMyRoster(int nativeHandle);
    private native boolean NIsPresenter(int nativeHandle);
    private native boolean NIsHost(int nativeHandle);
}
