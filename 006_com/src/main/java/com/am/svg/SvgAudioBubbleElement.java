/*
 * Groups an image, a text area and an audio clip under one annotation; each child is found by its
 * exact class and created on first use. The update methods copy the group's stroke and fill into a
 * new child, attach it to the group, then set its content and layout. getBubbleTagData reads those
 * children back into a BubbleTagData. tagGenerate and getElementType branch on that data's bubble
 * and voice flags, and translate and scale move the group's center and every child together.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class SvgAudioBubbleElement extends SvgGroupElement {

    private float mWeight = 50.0f;

    public SvgAudioBubbleElement() {
    }

    /**
     * Matches on the exact runtime class, so subclasses of clz are skipped. A null child list is
     * replaced by an empty one, which lets callers add to getChildrens() right after an
     * unsuccessful lookup.
     */
    public SvgElement findElementByClass(Class clz) {
        SvgElement result = null;

        if (getChildrens() == null) {

            setChildens(new ArrayList<SvgElement>());
            return result;
        }

        for (SvgElement element : getChildrens()) {
            if (element.getClass() == clz) {
                result = element;
                return result;
            }
        }

        return result;
    }

    private void initAttrs(SvgElement element) {
        element.setStrokeColor(getStrokeColor());
        element.setStrokeWidth(getStrokeWidth());
        element.setFillColor(getFillColor());
    }

    /**
     * Size and position are set only when the image is created, so later calls change just the
     * links: the full path goes to setLocalLink and its bare file name to setHref.
     */
    public void updateImagePath(String imagePath, PointF centerPt, int width, int height) {
        SvgImageElement svgImageElement = (SvgImageElement) findElementByClass(SvgImageElement.class);
        if (svgImageElement == null) {
            svgImageElement = new SvgImageElement();

            initAttrs(svgImageElement);
            svgImageElement.setParent(this);
            getChildrens().add(svgImageElement);

            svgImageElement.setWidth(width);
            svgImageElement.setHeight(height);

            // width / 2 is integer division, so an odd width of 101 shifts the image by 50.
            svgImageElement.setX(centerPt.x - (width / 2));
            svgImageElement.setY(centerPt.y - (height / 2));
            svgImageElement.setCenterPt(new PointF(width / 2, height / 2));

        }

        svgImageElement.setLocalLink(imagePath);
        svgImageElement.setHref(FilenameUtils.getName(imagePath));

        svgImageElement.generatePath();
    }

    public void updateTextString(BubbleTagData bubbleTagData, PointF centerPt, int width, int height) {
        SVGTextareaElement svgTextareaElement = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);

        if (svgTextareaElement == null) {
            svgTextareaElement = new SVGTextareaElement();

            initAttrs(svgTextareaElement);
            svgTextareaElement.setParent(this);
            getChildrens().add(svgTextareaElement);
        }

        svgTextareaElement.setWidth(width);
        svgTextareaElement.setHeight(height);
        svgTextareaElement.setContents(bubbleTagData.mTextString);

        // The height is measured only after the new width and contents have been set.
        int textHeight = svgTextareaElement.calculateTextHeight();

        // Bubble text sits 64 units above the centred position and plain text (neither bubble nor
        // voice) is centred. Voice-only text keeps whatever position it already had.
        if (bubbleTagData.mIsBubble) {
            svgTextareaElement.setX(centerPt.x - width / 2);
            svgTextareaElement.setY(centerPt.y - textHeight / 2 - 64);
        } else if (!bubbleTagData.mIsBubble && !bubbleTagData.mIsVoice) {
            svgTextareaElement.setX(centerPt.x - width / 2);
            svgTextareaElement.setY(centerPt.y - textHeight / 2);
        }

        // Null and Integer.MIN_VALUE both mean no outline, so the stroke color is cleared.
        if (bubbleTagData.mOutlineColor != null && bubbleTagData.mOutlineColor != Integer.MIN_VALUE) {
            svgTextareaElement.setStrokeColor(bubbleTagData.mOutlineColor);
        } else {
            svgTextareaElement.setStrokeColor(null);
        }
        svgTextareaElement.setStrokeWidth(bubbleTagData.mStrokeWidth);

        svgTextareaElement.setFillColor(bubbleTagData.mFontColor);
        svgTextareaElement.setFontWeight(bubbleTagData.mIsFontBold ? "bold" : "normal");
        svgTextareaElement.setFontStyle(bubbleTagData.mIsFontItalic ? "italic" : "normal");
        svgTextareaElement.setWeight(bubbleTagData.mFontSize);
        svgTextareaElement.setAlign(bubbleTagData.mAlign);
        svgTextareaElement.setFontname(bubbleTagData.mFontName == null ? "sans-serif" : bubbleTagData.mFontName);

        svgTextareaElement.generatePath();
    }

    /**
     * A null or empty path removes any existing audio child. Otherwise the child is created if
     * missing and both of its links are replaced.
     */
    public void updateAudioPath(String audioPath) {
        SvgAudioElement audioElement = (SvgAudioElement) findElementByClass(SvgAudioElement.class);

        if (TextUtils.isEmpty(audioPath)) {
            if (audioElement != null)
                getChildrens().remove(audioElement);
        } else {
            if (audioElement == null) {
                audioElement = new SvgAudioElement();

                initAttrs(audioElement);
                audioElement.setParent(this);
                getChildrens().add(audioElement);
            }

            audioElement.setLocalLink(audioPath);
            audioElement.setHref(FilenameUtils.getName(audioPath));
        }
    }

    @Override
    public void translate(float x, float y) {
        // Moves the stored center and each child by the same offset; super.translate is not
        // called.
        centerPt.x += x;
        centerPt.y += y;
        for (SvgElement element : getChildrens()) {
            element.translate(x, y);
        }
    }

    @Override
    public void scale(float factor) {
        super.scale(factor);
        centerPt.x *= factor;
        centerPt.y *= factor;
        for (SvgElement element : getChildrens()) {
            element.scale(factor);
        }
    }

    @Override public void drawSelected(Canvas canvas) {
        draw(canvas, true);
    }

    @Override public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.AudioBubble;
    }

    public void setWeight(float weight) {
        this.mWeight = weight;
    }

    /**
     * Only mId is assigned before parseID; this method never sets the bubble or voice flags that
     * tagGenerate and getElementType test. With no text area, the text fields keep their
     * BubbleTagData defaults, and a null align is read as center.
     */
    public BubbleTagData getBubbleTagData() {
        BubbleTagData bubbleTagData = new BubbleTagData(true);
        bubbleTagData.mId = getId();
        bubbleTagData.parseID();

        SVGTextareaElement svgTextareaElement = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);

        if (svgTextareaElement != null) {
            bubbleTagData.mTextString = svgTextareaElement.getContents();
            bubbleTagData.mFontColor = svgTextareaElement.getFillColor();
            bubbleTagData.mOutlineColor = svgTextareaElement.getStrokeColor();
            bubbleTagData.mIsFontBold = svgTextareaElement.isBold();
            bubbleTagData.mIsFontItalic = svgTextareaElement.isItalic();
            bubbleTagData.mFontName = svgTextareaElement.fontName;
            bubbleTagData.mFontSize = svgTextareaElement.getWeight();
            bubbleTagData.mAlign = svgTextareaElement.align != null ? svgTextareaElement.align : "center";
            bubbleTagData.mStrokeWidth = svgTextareaElement.getStrokeWidth();
        }

        SvgAudioElement svgAudioElement = (SvgAudioElement) findElementByClass(SvgAudioElement.class);

        if (svgAudioElement != null) {
            bubbleTagData.mVoicePath = svgAudioElement.getLocalLink();
        }

        return bubbleTagData;
    }

    @Override public String tagGenerate() {
        BubbleTagData bubbleTagData = getBubbleTagData();

        // Plain text gets a view attribute of the form <id>.click. The map is created on demand
        // and the entry stays in it after this call.
        if (!bubbleTagData.mIsBubble && !bubbleTagData.mIsVoice) {
            //add for text
            if (otherAttributes == null) {
                otherAttributes = new HashMap<String, String>();
            }

            otherAttributes.put("view", getId() + ".click");
        }

        return super.tagGenerate();
    }

    /**
     * Each call rebuilds the tag data. A bubble gives 0, voice gives 40 and plain text gives 50;
     * the −10 start value is always replaced.
     */
    @Override public int getElementType() {
        int result = -10;

        BubbleTagData bubbleTagData = getBubbleTagData();

        if (bubbleTagData.mIsBubble) {
            result = 0;
        } else {
            if (bubbleTagData.mIsVoice) {
                result = 40;
            } else {
                result = 50;
            }
        }

        return result;
    }
}
