/*
 * Holds one participant's display state for the video layout. The constructor takes identity,
 * name, role and broadcasting flags from a SessionRoster. The blocked and active flags start false
 * and the dimension starts null; all three are set later through setters. equals matches on id
 * alone, trueEquals also compares the displayed fields, and updateWith copies every field from
 * another instance.
 */
package com.belrazo.binder.ui.meet.video;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.VideoTrack;

public class MXVideoRoster {
    private String rosterId;
    private String name;
    private boolean videoStarted;
    private boolean myRoster;
    private boolean videoBlocked;
    private boolean activeUser;
    private boolean presenter;
    private boolean host;
    private VideoTrack.VideoDimension videoDimension;

    /**
     * The roster must not be null, since every field is read from it.
     */
    public MXVideoRoster(SessionRoster roster) {
        videoStarted = roster.isVideoBroadcasting();
        this.name = roster.getName();
        this.host = roster.isHost();
        this.presenter = roster.isPresenter();
        this.myRoster = roster.isMyself();
        this.rosterId = roster.getParticipantId();
    }

    /**
     * This overloads equals(Object) rather than overriding it, so collections still compare by
     * identity. The ids must match exactly.
     */
    public boolean equals(MXVideoRoster vrst) {
        if(vrst==null) return false;
        String id =this.getRosterId();
        String vid = vrst.getRosterId();
        boolean bret = false;
        // Two null ids do not match here, unlike in trueEquals, where both ids being null counts
        // as equal.
        if(id!=null && vid!=null) {
           bret = id.equals(vid);
        } else {
            bret = false;
        }
        return bret;
    }

    /**
     * Compares id, name, dimension, the video flags and both role flags, but not myRoster. Fields
     * that are both null count as equal, and one null with the other set counts as different.
     */
    public boolean trueEquals(MXVideoRoster vrst) {
        if(vrst==null) return false;
        if(this.rosterId!=null) {
            if(!this.rosterId.equals(vrst.getRosterId())) {
                return false;
            }
        } else if(vrst.getRosterId()!=null) {
            return false;
        }
        if(this.name!=null) {
            if(!this.name.equals(vrst.getName())) {
                return false;
            }
        } else if(vrst.getName()!=null) {
            return false;
        }

        VideoTrack.VideoDimension dim = vrst.getVideoDimension();
        // Dimensions are compared by width and height, not by reference, so two distinct objects
        // of the same size match.
        if(this.videoDimension!=null && dim!=null) {
            if(this.videoDimension.width!=dim.width) {
                return false;
            }
            if(this.videoDimension.height!=dim.height) {
                return false;
            }
        } else if(this.videoDimension != null) {
            return false;
        } else if(dim!=null) {
            return false;
        }

        if(this.videoStarted!=vrst.isVideoStarted()) {
            return false;
        }
        if(this.videoBlocked!=vrst.isVideoBlocked()) {
            return false;
        }
        if(this.activeUser!=vrst.isActiveUser()) {
            return false;
        }
        if(this.host!=vrst.isHost()) {
            return false;
        }
        if(this.presenter!=vrst.isPresenter()) {
            return false;
        }

        return true;
    }

    /**
     * Only the role flags are refreshed, and name, id and video state keep their values.
     */
    public void updateRoleInfo(SessionRoster roster) {
        this.host = roster.isHost();
        this.presenter = roster.isPresenter();
    }

    public void updateWith(MXVideoRoster vrst) {
        this.videoStarted = vrst.isVideoStarted();
        this.name = vrst.getName();
        this.host = vrst.isHost();
        this.presenter = vrst.isPresenter();
        this.myRoster = vrst.isMyRoster();
        this.rosterId = vrst.getRosterId();
        this.activeUser = vrst.isActiveUser();
        this.videoBlocked = vrst.isVideoBlocked();
        // Copies the reference, so both rosters then share the same dimension object.
        this.videoDimension = vrst.getVideoDimension();
    }

    public String getRosterId() {
        return this.rosterId;
    }

    public String getName() {
        return name;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    public boolean isMyRoster() {
        return myRoster;
    }

    public void setActiveUser(boolean active) {
        activeUser = active;
    }

    public boolean isActiveUser() {
        return activeUser;
    }

    public void setVideoBlocked(boolean blocked) {
        videoBlocked = blocked;
    }

    public boolean isVideoBlocked() {
        return videoBlocked;
    }

    public boolean isPresenter() {
        return presenter;
    }

    public boolean isHost() {
        return host;
    }

    public void setVideoDimension(VideoTrack.VideoDimension dimension) {
        this.videoDimension = dimension;
    }

    public VideoTrack.VideoDimension getVideoDimension() {
        return this.videoDimension;
    }

    @Override
    public String toString() {
        // videoDimension, activeUser and myRoster are left out of the text.
        return getName() + ":" + getRosterId() + " videoStart=" + isVideoStarted()
                + " isBlocked=" + videoBlocked + " isPresenter=" + isPresenter();
    }

}
