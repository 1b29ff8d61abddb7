/*
 * Represents an audio bubble or audio tag annotation. Its kind, resource index and flip flag come
 * from its element id, and its text style and voice path come from its text and audio children.
 * computeBounds gathers all of this into a fresh BubbleTagData on each call. toSvg and getOrder
 * both rely on that result: toSvg adds a click view attribute when the id names neither kind, and
 * getOrder ranks the element by kind. move and scale change the center and then pass the same
 * change to every child.
 */
package com.syvilor.element;

import android.graphics.Canvas;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.ArrayList;
import java.util.HashMap;

public final class AudioBubbleElement extends GroupElement {

    /**
     * Returns the first child whose runtime class is exactly clz, so subclasses do not match. When
     * there is no child list yet, it installs an empty one and returns null.
     */
    public SvgElement findChild(Class clz) {
        if (getChildren() == null) {
            setChildren(new ArrayList<SvgElement>());
            return null;
        }

        for (SvgElement element : getChildren()) {
            if (element.getClass() == clz)
                return element;
        }

        return null;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.AudioBubble;
    }

    @Override
    public void move(float dx, float dy) {
        center.x += dx;
        center.y += dy;
        // Each child shifts by the same delta as the center, so the group stays aligned.
        for (SvgElement element : getChildren()) {
            element.move(dx, dy);
        }
    }

    @Override
    public void scale(float scale) {
        // The base state, the center and every child are all scaled by the same factor; for
        // example, center (10,20) at scale 2 becomes (20,40).
        super.scale(scale);
        center.x *= scale;
        center.y *= scale;
        for (SvgElement element : getChildren()) {
            element.scale(scale);
        }
    }

    @Override
    public void drawWithHandles(Canvas canvas) {
        drawWithSelect(canvas, true);
    }

    public BubbleTagData computeBounds() {
        BubbleTagData tagData = new BubbleTagData(true);

        // When the id is null, the kind, index and flip fields keep the defaults from the
        // BubbleTagData constructor.
        tagData.bubbleId = getElementId();
        if (tagData.bubbleId != null) {
            // id format: <kind>_<resIndex>_<flip>
            String[] ids = tagData.bubbleId.split("_");
            // For example, "audioBubble_3_1" gives isBubble true, resIndex 3 and isFlip true,
            // while "audioTag_0_0" gives isVoice true. An id with fewer than three parts throws
            // ArrayIndexOutOfBoundsException, and a non-numeric second part throws
            // NumberFormatException.
            tagData.isBubble = (ids[0].equals("audioBubble"));
            tagData.isVoice = (ids[0].equals("audioTag"));
            tagData.resIndex = Integer.parseInt(ids[1]);
            tagData.isFlip = (ids[2].equals("1"));
        }

        TextElement2 textElement = (TextElement2) findChild(TextElement2.class);
        if (textElement != null) {
            tagData.textString = textElement.contents;
            tagData.fontColor = textElement.getFillColor();
            tagData.outlineColor = textElement.getTextOutlineColor();
            tagData.isFontBold = textElement.isBold();
            tagData.isFontItalic = textElement.isItalic();
            tagData.fontName = textElement.fontName;
            tagData.fontSize = textElement.getFontSize();

            // A text child without an align value is reported as centered.
            tagData.align = (textElement.align == null) ? "center" : textElement.align;
            tagData.strokeWidth = textElement.getTextOutlineWidth();
        }

        AudioElement audioElement = (AudioElement) findChild(AudioElement.class);
        if (audioElement != null) {
            tagData.voicePath = audioElement.getPath();
        }

        return tagData;
    }

    @Override
    public String toSvg()  {
        BubbleTagData tagData = computeBounds();
        // The view attribute is put into the map before super.toSvg runs, so it appears in the
        // output; for example, id "note_2_0" yields view="note_2_0.click".
        if (tagData.isVoice == false && tagData.isBubble == false) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put("view", getElementId() + ".click");
        }
        return super.toSvg();
    }

    @Override
    public int getOrder() {
        BubbleTagData tagData = computeBounds();
        // Bubbles sort first at 0, voice tags at 40, and everything else at 50.
        if (tagData.isBubble) {
            return 0;
        } else {
            return tagData.isVoice ? 40 : 50;
        }
    }
}
