/*
 * Defines the contract for an annotation tool: choosing one of the tool types, setting stroke size
 * and color, and querying or stepping through undo and redo history, with a listener told about
 * tool and history changes.
 */
package com.belrazo.meetsdk.fileshare;

import android.graphics.Color;

/**
 * Annotation tool provider interface
 */

public interface AnnotationToolProvider {
    enum AnnotationType {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Eraser,
        LaserPointer
    }

    public interface OnToolEventListener {
        void onToolChanged(AnnotationType type);

        void onToolUndoRedoChanged();
    }

    AnnotationType getAnnotationType();

    void setAnnotationType(AnnotationType type);

    void setStrokeSize(int strokeSize);

    void setColor(Color color);

    boolean canUndo();

    boolean canRedo();

    boolean redo();

    boolean undo();
}
