/*
 * Declares the annotation tool contract. Callers pick a tool type, pen size and colour, and step
 * through undo and redo. Tool changes and undo/redo availability are reported to the listener set
 * through setOnToolsEventListener.
 */
package com.belrazo.meetsdk;

public interface AnnotationToolProvider {

    public enum AnnotationToolType {
        None, Handwriting, Highlight, Arrow, Line, RoundRect, Ellipse, Eraser, LaserPointer
    }

    void setOnToolsEventListener(OnToolsEventListener listener);

    void setToolType(AnnotationToolType type);

    void setPenSize(int size);

    void setPenColor(int color);

    boolean canUndo();

    boolean canRedo();

    boolean redo();

    boolean undo();

    public static interface OnToolsEventListener {
        void onToolTypeChanged(AnnotationToolProvider toolProvider, AnnotationToolType type);
        void onToolUndoChanged(AnnotationToolProvider toolProvider, boolean enableUndo);
        void onToolRedoChanged(AnnotationToolProvider toolProvider, boolean enableRedo);
    }
}
