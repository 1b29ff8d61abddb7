/*
 * Lists the annotation tool kinds; None is the default. copyValues returns a clone of values(), so
 * callers can change the array freely.
 */
package com.belrazo.binder.ui.annotation.model;

public enum AnnotationType {
    None,
    Select,
    Write,
    Points,
    Line,
    Rect,
    FilledRect,
    RoundRect,
    FilledRoundRect,
    Ellipse,
    FilledEllipse,
    ArrowLine,
    DBArrowLine,
    Highlight,
    Text,
    Image,
    Signature,
    VoiceTag,
    TextTag,
    AudioBubble,
    Eraser,
    Cut,
    LaserPointer,
    UserPointer,
    Sign,
    GroupType;

    public static AnnotationType[] copyValues() {

        return AnnotationType.values().clone();
    }
}
