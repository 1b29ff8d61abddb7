package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;

/**
 * the annotator contains annotation operation for screen sharing
 *
 */
public interface IMxScreenShareAnnotator {
    /**
     * start annotation on live screen sharing
     */
    void start();

    /**
     * Set the draw color for annotations, it should be called on begin editing.
     *
     * @param color The {@code Color} draw color for annotations.
     */
    void setColor(int color);

    /**
     * Set the draw type for annotations, it can be set anytime during editing.
     *
     * @param type The {@code MxAnnotationType} draw type for annotations.
     */
    void setType(MxAnnotationToolProvider.MxAnnotationType type);

    /**
     * Set the draw stroke width for annotations, it should be called on begin editing.
     *
     * @param strokeWidth The {@code float} draw stroke width for annotations.
     */
    void setStrokeWidth(float strokeWidth);

    /**
     * Undo last annotation, it can be called during editing.
     */
    void undo();

    /**
     * Redo last annotation, it can be called during editing.
     */
    void redo();

    /**
     * Cancel annotating the page, but does not discard the edits. It can be called during editing.
     */
    void cancel();

    /**
     * stop annotation on live screen sharing
     */
    void stop();
}
