/*
 * Lists the annotation tools and shape kinds, with a lookup that maps short tool names to a
 * constant.
 */
package com.belrazo.binder.ui.annotation.model;

/**
 * <p>
 * The drawing style.
 */
public enum ShapeDrawStyle {

    None, // no drawing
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
    GroupType,

    ;

    /**
     * Names are matched exactly and case-sensitively. For example, "pen" gives Points, not Write,
     * while "Pen", null or any unlisted string gives null, so callers must check the result.
     */
    public static ShapeDrawStyle fromString(String str) {

        ShapeDrawStyle tool = null;
        if ("laser".equals(str))
            tool = ShapeDrawStyle.LaserPointer;
        else if ("pen".equals(str))
            tool = ShapeDrawStyle.Points;
        else if ("highlight".equals(str))
            tool = ShapeDrawStyle.Highlight;
        else if ("text".equals(str))
            tool = ShapeDrawStyle.Text;
        else if ("arrow".equals(str))
            tool = ShapeDrawStyle.ArrowLine;
        else if ("eraser".equals(str))
            tool = ShapeDrawStyle.Eraser;
        else if ("image".equals(str))
            tool = ShapeDrawStyle.Image;

        return tool;
    }

}
