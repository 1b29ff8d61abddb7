package com.belrazo.binder.annot;

public enum ShapeType {
    None,           // Normal

    Select,         // Select

    Write,          // Painting

    Points,         // Points

    Line,           // Straight line

    Rect,           // Rectangle
    FilledRect,     // Filled rectangle
    RoundRect,      // Round rectangle
    FilledRoundRect,// Filled round rectangle
    Ellipse,        // Ellipse
    FilledEllipse,  // Filled ellipse

    ArrowLine,          // Arrow line
    DBArrowLine,        // Double-headed arrow line

    Highlight,      // Highlighter

    /**
     * Reported by TextAnnotation.getType.
     */
    Text,           // Text
    Image,          // Image
    Signature,      // Signature

    VoiceTag,       // Voice tag

    TextTag,        // Text tag

    AudioBubble,    // Audio bubble

    /**
     * While Eraser is the current tool, UndoManager.reinsertElement marks reinserted elements
     * dirty.
     */
    Eraser,         // Eraser
    Cut,            // Cut
    LaserPointer,   // Laser mouse
    UserPointer,    // User small pointer
    GroupType
}
