/*
 * Wraps a comment, optionally together with the feed it came from, and carries mutable audio
 * playback state (state, progress, duration) alongside it. Every comment getter tolerates a null
 * comment by returning an empty string, zero, false or null. Identity is tied to the wrapped
 * comment alone, so two wrappers of equal comments are equal whatever their playback state.
 */
package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Decorated class to wrap {@link BinderComment}
 */
public class DecoratedComment {
    /**
     * Set once by a factory, and the setter is private, so hashCode stays stable while the object
     * sits in a set or map.
     */
    private BinderComment comment;
    private DecoratedFeed feed;
    private AudioFeedState audioState;
    private int progress;
    private float duration;

    /**
     * Private, so instances come only from the wrap factories.
     */
    private DecoratedComment() {

    }

    public static DecoratedComment wrap(BinderComment comment) {
        DecoratedComment commentVO = new DecoratedComment();
        commentVO.setComment(comment);
        return commentVO;
    }

    /**
     * Precondition: feed is non-null, since its page comment is read first; the feed itself is
     * stored wrapped as a DecoratedFeed.
     */
    public static DecoratedComment wrap(BinderFeed feed) {
        DecoratedComment commentVO = new DecoratedComment();
        commentVO.setComment(feed.getPageComment());
        commentVO.setFeed(feed);
        return commentVO;
    }

    public void setFeed(BinderFeed feed) {
        this.feed = DecoratedFeed.wrap(feed);
    }

    public DecoratedFeed getFeed() {
        return feed;
    }

    public BinderComment getComment() {
        return comment;
    }

    private void setComment(BinderComment comment) {
        this.comment = comment;
    }

    public AudioFeedState getAudioState() {
        return audioState;
    }

    public void setAudioState(AudioFeedState audioState) {
        this.audioState = audioState;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getUpdatedTime() {
        return comment != null ? comment.getUpdatedTime() : 0;
    }

    /**
     * Falls back to an empty string when either the comment or its commenter is missing.
     */
    public String getCommenterName() {
        if (comment != null) {
            BinderMember commenter = comment.getCommenter();
            if (commenter != null) {
                return commenter.getName();
            }
        }
        return "";
    }

    public BinderMember getCommenter() {
        if (comment != null) {
            return comment.getCommenter();
        }
        return null;
    }

    public String getText() {
        return comment != null ? comment.getText() : "";
    }

    public boolean hasMedia() {
        return comment != null ? comment.hasMedia() : false;
    }

    public boolean isDeleted() {
        return comment != null ? comment.isDeleted() : false;
    }

    public long getMediaDuration(){
        return comment != null ? comment.getMediaDuration() : 0;
    }

    public long getCreatedTime() {
        return comment != null ? comment.getCreatedTime() : 0;
    }

    /**
     * Compares only the wrapped comment through its own equals; feed, audio state, progress and
     * duration are ignored, so updating playback state never changes equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecoratedComment that = (DecoratedComment) o;

        return new EqualsBuilder().append(comment, that.comment).isEquals();
    }

    /**
     * Hashes the same single field that equals uses, keeping the two consistent; 17 and 37 are the
     * builder's seed and multiplier.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(comment).toHashCode();
    }

    /**
     * Unlike the text getters, yields null rather than an empty string when there is no comment.
     */
    public String getMediaPath() {
        return comment != null ? comment.getMediaPath() : null;
    }
}
