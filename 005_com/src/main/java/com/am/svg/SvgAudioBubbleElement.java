/*
 * Keeps an image, a text area and an audio clip as children of one annotation group and converts
 * between them and a BubbleTagData. Each update method looks up its child by exact class and
 * creates and attaches it on first use with the group's stroke and fill. It then refreshes that
 * child, and getBubbleTagData reads the same children back. The bubble and voice flags on that
 * data decide where the text goes, which element type code is returned and whether tagGenerate
 * adds a click view attribute. translate and scale move the group's centerPt and pass the change
 * on to every child.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class SvgAudioBubbleElement extends SvgGroupElement {

    private float weight = 50f;

    private void copyStyleTo(SvgElement other) {
        other.setStrokeColor(getStrokeColor());
        other.setStrokeWidth(getStrokeWidth());
        other.setFillColor(getFillColor());
    }

    /**
     * Matches the exact runtime class, so subclasses are not found, and returns the first match. A
     * missing child list is replaced with an empty one, which lets the update methods add to
     * getChildrens() right after a null result.
     */
    public SvgElement findElementByClass(Class cls) {
        if (getChildrens() == null) {
            setChildens(new ArrayList<SvgElement>());
            return null;
        }

        for (SvgElement element : getChildrens()) {
            if (element.getClass() == cls) {
                return element;
            }
        }

        return null;
    }

    /**
     * Position and size are set only when the image child is first created; later calls change
     * only the link. Halves use integer division, so width 101 gives an offset of 50. href keeps
     * only the file name, so /a/b/pic.png becomes pic.png.
     */
    public void updateImagePath(String link, PointF centerPt, int width, int height) {
        SvgImageElement imgeEl = (SvgImageElement) findElementByClass(SvgImageElement.class);
        if (imgeEl == null) {
            imgeEl = new SvgImageElement();
            copyStyleTo(imgeEl);
            imgeEl.setParent(this);
            getChildrens().add(imgeEl);
            imgeEl.setWidth(width);
            imgeEl.setHeight(height);
            imgeEl.setX(centerPt.x - (width / 2));
            imgeEl.setY(centerPt.y - (height / 2));
            imgeEl.setCenterPt(new PointF((float) (width / 2), (float) (height / 2)));
        }
        imgeEl.setLocalLink(link);
        imgeEl.setHref(FilenameUtils.getName(link));
        imgeEl.generatePath();
    }

    public void updateTextString(BubbleTagData bubbleTagData, PointF centerPt, int width, int height) {
        SVGTextareaElement textEl = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);
        if (textEl == null) {
            textEl = new SVGTextareaElement();
            copyStyleTo(textEl);
            textEl.setParent(this);
            getChildrens().add(textEl);
        }
        textEl.setWidth(width);
        textEl.setHeight(height);
        textEl.setContents(bubbleTagData.mTextString);

        float bottom;
        // The given height is stored on the element, but placement uses the measured text height,
        // and bottom is its integer half.
        height = textEl.calculateTextHeight();
        // A bubble sits 64 units above centerPt and plain text is centred on it. A voice tag that
        // is not a bubble keeps its current position.
        if (bubbleTagData.mIsBubble) {
            textEl.setX(centerPt.x - (width / 2));
            bottom = height / 2;
            textEl.setY(centerPt.y - bottom - 64f);
        } else if (!bubbleTagData.mIsVoice) {
            textEl.setX(centerPt.x - (width / 2));
            bottom = height / 2;
            textEl.setY(centerPt.y - bottom);
        }

        // bubbleTagData is cast to TextTagData, so it must be one. An outline colour that is null
        // or Integer.MIN_VALUE means no stroke.
        if (((TextTagData) bubbleTagData).mOutlineColor == null ||
                ((TextTagData) bubbleTagData).mOutlineColor == Integer.MIN_VALUE) {
            textEl.setStrokeColor(null);
        } else {
            textEl.setStrokeColor(((TextTagData) bubbleTagData).mOutlineColor);
        }

        textEl.setStrokeWidth(((TextTagData) bubbleTagData).mStrokeWidth);
        textEl.setFillColor(((TextTagData) bubbleTagData).mFontColor);
        String fontWeight = ((TextTagData) bubbleTagData).mIsFontBold ? "bold" : "normal";
        textEl.setFontWeight(fontWeight);
        String fontStyle = (((TextTagData) bubbleTagData).mIsFontItalic) ? "italic" : "normal";
        textEl.setFontStyle(fontStyle);
        textEl.setWeight(((TextTagData) bubbleTagData).mFontSize);
        textEl.setAlign(((TextTagData) bubbleTagData).mAlign);
        // A missing font name falls back to sans-serif.
        textEl.setFontname(((TextTagData) bubbleTagData).mFontName == null ?
                "sans-serif" : ((TextTagData) bubbleTagData).mFontName);

        textEl.generatePath();
    }

    public void updateAudioPath(String localLink) {
        SvgAudioElement audioEl = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
        // A null or empty link removes any existing audio child and adds nothing.
        if (TextUtils.isEmpty(localLink)) {
            if (audioEl != null) {
                getChildrens().remove(audioEl);
            }
            return;
        }

        if (audioEl == null) {
            audioEl = new SvgAudioElement();
            copyStyleTo(audioEl);
            audioEl.setParent(this);
            getChildrens().add(audioEl);
        }
        audioEl.setLocalLink(localLink);
        audioEl.setHref(FilenameUtils.getName(localLink));
    }

    @Override
    public void translate(float x, float y) {
        // Only centerPt and the children move here, and the inherited translate is not called,
        // unlike in scale.
        centerPt.x += x;
        centerPt.y += y;

        for (SvgElement element : getChildrens()) {
            element.translate(x, y);
        }
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
        centerPt.x *= scale;
        centerPt.y *= scale;

        for (SvgElement element : getChildrens()) {
            element.scale(scale);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        draw(canvas, true);
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.AudioBubble;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public BubbleTagData getBubbleTagData() {
        // Builds new data on every call, and parseID runs on the element id before child values
        // are copied in. Missing children leave their fields as the constructor set them, and a
        // missing alignment becomes center.
        BubbleTagData bubbleTagData = new BubbleTagData(true);
        bubbleTagData.mId = getId();
        bubbleTagData.parseID();

        SVGTextareaElement textEl = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);
        if (textEl != null) {
            bubbleTagData.mTextString = textEl.getContents();
            ((TextTagData) bubbleTagData).mFontColor = textEl.getFillColor();
            ((TextTagData) bubbleTagData).mOutlineColor = textEl.getStrokeColor();
            ((TextTagData) bubbleTagData).mIsFontBold = textEl.isBold();
            ((TextTagData) bubbleTagData).mIsFontItalic = textEl.isItalic();
            ((TextTagData) bubbleTagData).mFontName = textEl.fontName;
            ((TextTagData) bubbleTagData).mFontSize = textEl.getWeight();
            String align = textEl.align;
            ((TextTagData) bubbleTagData).mAlign = align == null ? "center" : align;
            ((TextTagData) bubbleTagData).mStrokeWidth = textEl.getStrokeWidth();
        }

        SvgAudioElement audioEl = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
        if (audioEl != null) {
            bubbleTagData.mVoicePath = audioEl.getLocalLink();
        }

        return bubbleTagData;
    }

    @Override
    public String tagGenerate() {
        BubbleTagData bubbleTagData = getBubbleTagData();

        // Only tags that are neither voice nor bubble get view set to the id plus .click, and the
        // map is created if needed. This matches the begin value that SvgAudioElement writes from
        // its parent's id when it has no id of its own.
        if (!bubbleTagData.mIsVoice && !bubbleTagData.mIsBubble) {
            if (otherAttributes == null) {
                otherAttributes = new HashMap<String, String>();
            }
            String click = getId() + ".click";
            otherAttributes.put("view", click);
        }

        return super.tagGenerate();
    }

    @Override
    public int getElementType() {
        // Builds a full BubbleTagData on each call. The bubble flag is checked before the voice
        // flag, and a tag with neither flag gets 50.
        BubbleTagData tagData = getBubbleTagData();
        if (tagData.mIsBubble) {
            return 0;
        } else {
            if (tagData.mIsVoice) {
                return 40;
            }

            return 50;
        }
    }
}
