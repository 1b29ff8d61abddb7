/*
 * Wraps a BinderComment, and optionally the feed it came from as a DecoratedFeed, together with
 * the audio playback state, duration and progress that the UI records for it. The wrap factories
 * are the only way to create one. The getters that forward to the comment return a default when it
 * is null: 0, an empty string, false or null. Equality and the hash code depend only on the
 * wrapped comment.
 */
package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DecoratedComment {
    private DecoratedFeed feed;
    private BinderComment comment;
    private AudioFeedState audioState;
    /**
     * duration, progress and audioState are only stored and returned here; nothing in this class
     * computes them or ties them to the comment's media.
     */
    private float duration;
    private int progress;

    /**
     * The constructor is private, so instances are created only through the two wrap methods.
     */
    private DecoratedComment() {

    }

    public static DecoratedComment wrap(BinderComment comment) {
        DecoratedComment decoratedComment = new DecoratedComment();
        decoratedComment.setComment(comment);
        return decoratedComment;
    }

    /**
     * feed must be non-null: the comment is taken from its getPageComment(), and the feed itself
     * is wrapped as a DecoratedFeed.
     */
    public static DecoratedComment wrap(BinderFeed feed) {
        DecoratedComment decoratedComment = new DecoratedComment();
        decoratedComment.setComment(feed.getPageComment());
        decoratedComment.setFeed(feed);
        return decoratedComment;
    }

    private void setComment(BinderComment comment) {
        this.comment = comment;
    }

    public void setFeed(BinderFeed feed) {
        // Each call builds a new DecoratedFeed, replacing the earlier one.
        this.feed = DecoratedFeed.wrap(feed);
    }

    public DecoratedFeed getFeed() {
        return feed;
    }

    public BinderComment getComment() {
        return this.comment;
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
        if (comment != null) {
            return comment.getUpdatedTime();
        }
        return 0;
    }

    /**
     * An empty string is returned when either the comment or its commenter is missing.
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
        if (comment != null) {
            return comment.getText();
        }
        return "";
    }

    public boolean hasMedia() {
        if (comment != null) {
            return comment.hasMedia();
        }
        return false;
    }

    public long getMediaDuration() {
        return comment != null ? comment.getMediaDuration() : 0L;
    }

    public long getCreatedTime() {
        return comment != null ? comment.getCreatedTime() : 0L;
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers holding equal comments are equal even when their feed, audio state,
        // duration or progress differ.
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DecoratedComment other = (DecoratedComment) obj;
        return new EqualsBuilder().append(comment, other.comment).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same single field as equals, so equal wrappers always get the same hash
        // code.
        return new HashCodeBuilder(17, 37).append(comment).toHashCode();
    }

    public String getMediaPath() {
        return comment != null ? comment.getMediaPath() : null;
    }

    public boolean isDeleted() {
        if (comment != null) {
            return comment.isDeleted();
        }
        return false;
    }
}
