/*
 * Lists the drawing and editing tools an annotation page can use, and maps a few lowercase tool
 * names onto them.
 */
package com.belrazo.binder.ui.annotation.model;

public enum ShapeDrawStyle {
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

    /**
     * Only seven names are recognised, and "pen" maps to Points rather than Write. Null or any
     * other string returns null, so callers must check the result.
     */
    public static ShapeDrawStyle fromString(String type) {
        ShapeDrawStyle style = null;
        if ("laser".equals(type)) {
            style = LaserPointer;
        } else if ("pen".equals(type)) {
            style = Points;
        } else if ("highlight".equals(type)) {
            style = Highlight;
        } else if ("text".equals(type)) {
            style = Text;
        } else if ("arrow".equals(type)) {
            style = ArrowLine;
        } else if ("eraser".equals(type)) {
            style = Eraser;
        } else if ("image".equals(type)) {
            style = Image;
        }
        return style;
    }
}
