package com.belrazo.meetsdk;

/**
 * The class that provides functions to use annotation tools to draw in a Meet session
 */
public interface AnnotationToolProvider {

    /**
     * Register this through setOnToolsEventListener. The undo/redo event carries only the
     * provider, so read the new state with canUndo and canRedo.
     */
    interface OnToolsEventListener {
        /**
         * Annotation tool changed.
         * @param provider The relative AnnotationToolProvider class instance.
         * @param tool     The type of annotation tool. @see: AnnotationType
         */
        void onToolChanged(AnnotationToolProvider provider, AnnotationType tool);

        /**
         * Undo & redo changed event. This event will be raised when the undo & redo state has changed.
         * @param provider The relative AnnotationToolProvider class instance.
         */
        void onToolUndoRedoChanged(AnnotationToolProvider provider);
    }

    /**
     * These values are passed to setAnnotationType and reported by onToolChanged. RoundRect is the
     * rectangle tool. setColor expects an ARGB int, for example 0xFFFF0000 is opaque red.
     */
    enum AnnotationType {
        //None
        None,
        //Handwriting
        Handwriting,
        //Highlight
        Highlight,
        //Arrow
        Arrow,
        //Line
        Line,
        //Rectangle
        RoundRect,
        //Ellipse
        Ellipse,
        //Eraser
        Eraser,
        //Laser Pointer
        LaserPointer
    }

    /**
     * Set the OnToolsEventListener event listener
     * @param onToolsEventListener The event listener
     * @see #OnToolsEventListener
     */
    public void setOnToolsEventListener(OnToolsEventListener onToolsEventListener);

    /**
     * Set the annotation type.
     * @param eAnnotType The annotation type.
     * @see AnnotationType
     */
    public void setAnnotationType(AnnotationType eAnnotType);

    /**
     * Set the stroke width
     * @param nStrokeSize The stroke width.
     */
    public void setStrokeSize(int nStrokeSize);

    /**
     * The color value is a 32-bit Android ARGB color, which you can create and parse with Color object.
     */
    public void setColor(int color);

    /**
     * Whether or not current page can perform undo operation.
     * @return True for success, otherwise false.
     */
    public boolean canUndo();

    /**
     * Whether or not current page can perform redo operation.
     * @return True for success, otherwise false.
     */
    public boolean canRedo();

    /**
     * Perform redo operation on the latest change.
     * @return True for success, otherwise false.
     */
    public boolean redo();

    /**
     * Perform undo operation on the latest change.
     * @return True for success, otherwise false.
     */
    public boolean undo();

}
