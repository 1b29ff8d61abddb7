/*
 * Holds the current annotation tool and its drawing settings in one process-wide instance. The
 * settings are the selected tool, the stroke width and color, the highlight weight and color, the
 * text font name, size and color, and an editing flag. getInstance returns the single instance,
 * created when the class loads, so a change made by one caller is seen by every other. Setting the
 * stroke width or the selected color also overwrites the highlight weight or color. reset restores
 * the defaults in an order that relies on this.
 */
package com.belrazo.binder.ui.annotation.model;

public class AnnotationDataMgr {
    /**
     * These are the defaults that reset applies: stroke width 4, highlight weight 9 and font size
     * 19. The font name is stored as a plain string.
     */
    public static final int DEFAULTANNOTATION_POINTSSIZE = 4;
    public static final int DEFAULTANNOTATION_HIGHLIGHTSIZE = 9;
    public static final String DEFAULTANNOTATION_TEXTFONTNAME = "SANS_SERIF";
    public static final int DEFAULTANNOTATION_TEXTFONTSIZE = 19;
    /**
     * reset picks colors from this array by index: 3 for the stroke, 2 for the highlight and 6 for
     * the font. Reordering the array changes those defaults.
     */
    public static final int[] COLORS = new int[] {
            0xff202020, // black
            0xff333366, // dark blue
            0xffff0000, // red
            0xff0066de, // blue
            0xffff9900, // orange
            0xff00cc00, // green
            0xffffff00, // yellow
    };

    /**
     * The instance is built when the class loads, so getInstance never returns null.
     */
    private static AnnotationDataMgr sViewState = new AnnotationDataMgr();

    private ShapeDrawStyle mCurrentlySelectedTool;
    private int mCurrentlySelectedColor;
    private int mStrokeWidth;
    private int mHighlightWeight;
    private int mHighlightColor;
    private String mFontName;
    private int mFontSize;
    private int mFontColor;
    private boolean mIsEditing = false;

    public static AnnotationDataMgr getInstance() {
        return sViewState;
    }

    /**
     * The constructor is private, so the static instance above is the only one. reset fills every
     * other field.
     */
    private AnnotationDataMgr() {
        mCurrentlySelectedTool = ShapeDrawStyle.None;
        reset();
    }

    public int getHighlightColor() {
        return mHighlightColor;
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    public int getHighlightWeight() {
        return mHighlightWeight;
    }

    public void setHighlightWeight(int weight) {
        mHighlightWeight = weight;
    }

    public void setFontFamily(String fontFamily) {
        mFontName = fontFamily;
    }

    public String getFontFamily() {
        return mFontName;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public void setFontColor(int fontColor) {
        mFontColor = fontColor;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }

    public ShapeDrawStyle getCurrentlySelectedTool() {
        return mCurrentlySelectedTool;
    }

    /**
     * This is true only for the four outline tools. The filled, rounded and double-arrow variants
     * return false.
     */
    public boolean isArrowGroupSelected() {
        return mCurrentlySelectedTool == ShapeDrawStyle.ArrowLine
                || mCurrentlySelectedTool == ShapeDrawStyle.Line
                || mCurrentlySelectedTool == ShapeDrawStyle.Rect
                || mCurrentlySelectedTool == ShapeDrawStyle.Ellipse;
    }

    public void setCurrentlySelectedTool(ShapeDrawStyle toolStyle) {
        ShapeDrawStyle old_tool = mCurrentlySelectedTool;
        mCurrentlySelectedTool = toolStyle;
    }

    /**
     * Any tool other than None counts as active, including Select and Eraser.
     */
    public boolean isActive() {
        return (mCurrentlySelectedTool != ShapeDrawStyle.None);
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        // The highlight weight always follows the stroke width, so this method cannot change one
        // without the other.
        setHighlightWeight(strokeWidth);
        mStrokeWidth = strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth, boolean notify) {
        setHighlightWeight(strokeWidth);
        mStrokeWidth = strokeWidth;
    }

    public int getCurrentlySelectedColor() {
        return mCurrentlySelectedColor;
    }

    public void setCurrentlySelectedColor(int color) {
        setHighlightColor(color);
        mCurrentlySelectedColor = color;
    }

    /**
     * This has the same effect as the one-argument form, and the highlight color follows here too.
     */
    public void setCurrentlySelectedColor(int color, boolean notify) {
        setHighlightColor(color);
        mCurrentlySelectedColor = color;
    }

    /**
     * The order of these calls matters. setStrokeWidth(4) sets the highlight weight to 4, and
     * setCurrentlySelectedColor sets the highlight color to COLORS[3], so the two highlight
     * setters must run afterwards. The result is tool None, stroke 4 in 0xff0066de, highlight 9 in
     * 0xffff0000, and font SANS_SERIF at size 19 in 0xffffff00.
     */
    public void reset() {
        setStrokeWidth(DEFAULTANNOTATION_POINTSSIZE);
        setCurrentlySelectedTool(ShapeDrawStyle.None);
        setCurrentlySelectedColor(COLORS[3]);
        setHighlightColor(COLORS[2]);
        setHighlightWeight(DEFAULTANNOTATION_HIGHLIGHTSIZE);
        setFontFamily(DEFAULTANNOTATION_TEXTFONTNAME);
        setFontSize(DEFAULTANNOTATION_TEXTFONTSIZE);
        setFontColor(COLORS[6]);
        // reset also ends any edit that is in progress.
        mIsEditing = false;
    }

    public void setEditing(boolean isEditing) {
        mIsEditing = isEditing;
    }

    public boolean isEditing() {
        return mIsEditing;
    }
}
