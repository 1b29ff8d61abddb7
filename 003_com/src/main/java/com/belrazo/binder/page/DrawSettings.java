/*
 * Holds, as one process-wide instance, the current drawing tool and its style: point size, color,
 * stroke, font and an enabled flag. It is Observable, so setTool, setPointSize and setColor notify
 * registered observers, and setTool passes the previous tool along. The stroke, font and enabled
 * setters change values without notifying.
 */
package com.belrazo.binder.page;

import com.belrazo.binder.annot.ShapeType;

import java.io.Serializable;
import java.util.Observable;

public class DrawSettings extends Observable implements Serializable {
    
        /**
         * Palette that resetDefaults picks from by index.
         */
        public static final int[] PRESET_COLORS = new int[] {
            0xFF202020, // dark gray
            0xFF333366, // slate blue
            0xFFFF0000, // red
            0xFF0066DE, // blue
            0xFFFF9900, // orange
            0xFF00CC00, // green
            0xFFFFFF00 // yellow
        };

    /**
     * Created when the class loads; the constructor's resetDefaults runs before any observer can
     * register, so those notifications reach nobody.
     */
    private static DrawSettings instance = new DrawSettings();

    private ShapeType tool = ShapeType.None;

    /**
     * setPointSize and setColor copy into strokeWidth and strokeColor, but the stroke setters do
     * not copy back.
     */
    private int pointSize;
    private int color;
    
    private int strokeColor;
    private int strokeWidth;
    private String fontName;
    private int fontColor;
    private int fontSize;

    private boolean enabled = false;

    private DrawSettings() {
        resetDefaults();
    }

    public static DrawSettings getInstance() {
        return instance;
    }
    
    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }
    
    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int color) {
        this.fontColor = color;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int size) {
        this.fontSize = size;
    }

    public ShapeType getTool() {
        return this.tool;
    }
    
    /**
     * Only these four types count; other shapes, such as the double arrow, do not.
     */
    public boolean isShapeTool() {
        if (this.tool == ShapeType.ArrowLine || this.tool == ShapeType.Line
                || this.tool == ShapeType.Rect || this.tool == ShapeType.Ellipse) {
            return true;
        }
        return false;
    }

    /**
     * Observers are notified even when the tool is unchanged.
     */
    public void setTool(ShapeType tool) {
        ShapeType oldTool = this.tool;
        this.tool = tool;
        
        setChanged();
        notifyObservers(oldTool);
    }

    public boolean hasTool() {
        return tool != ShapeType.None;
    }

    public int getPointSize() {
        return pointSize;
    }

    public void setPointSize(int pointSize) {
        setStrokeWidth(pointSize);
        this.pointSize = pointSize;
        setChanged();
        notifyObservers();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        setStrokeColor(color);
        this.color = color;
        setChanged();
        notifyObservers();
    }

    /**
     * The opacity slider (PageViewFragment.onOpacityChanged): alpha 0-255 of the drawing color.
     */
    public void setOpacity(int alpha) {
        // Replaces only the alpha byte. For example, alpha 128 on color 0xFF0066DE gives
        // 0x800066DE, which setColor also copies to the stroke color.
        setColor((alpha << 24) | (color & 0x00FFFFFF));
    }

    /**
     * Order matters: setPointSize(4) also sets the stroke width, which is then overwritten with 9,
     * and setColor copies the blue preset to the stroke, which is then overwritten with red.
     */
    public void resetDefaults() {
        setPointSize(4);
        setTool(ShapeType.None);
        setColor(PRESET_COLORS[3]);
        setStrokeColor(PRESET_COLORS[2]);
        setStrokeWidth(9);
        setFontName("SANS_SERIF");
        setFontSize(19);
        setFontColor(PRESET_COLORS[6]);
        enabled = false;
    }

    /**
     * Changing this flag notifies no observers.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
