/*
 * Represents an audio clip in an SVG annotation through four fields: the name written to the file
 * (href), the resolved local path (localLink), a MIME type and a level. tagGenerate writes an
 * audio tag from these fields plus the remaining extra attributes. Both loadResources overloads
 * turn href into localLink, and getResources reports the name and path once that file exists.
 */
package com.am.svg;

import android.view.View;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SvgAudioElement extends SvgElement {

    private float audioLevel = 1;
    private String href = null;
    private String type = "audio/3gpp";
    private String localLink = null;

    public SvgAudioElement() {

    }

    public void setAudioLevel(float level) {
        audioLevel = level;
    }

    public float getAudioLevel() {
        return audioLevel;
    }

    public void setHref(String link) {
        this.href = link;
    }

    public String getHref() {
        return href;
    }

    public void setAudioType(String type) {
        this.type = type;
    }

    public String getAudioType() {
        return this.type;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String link) {
        localLink = link;
    }

    @Override
    public Type getType() {
        return Type.svgAudio;
    }

    @Override
    void doAction(String actionID, View view) {
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);

        if (another instanceof SvgAudioElement) {
            SvgAudioElement elementAudio = (SvgAudioElement) another;
            this.type = elementAudio.type;
            this.href = elementAudio.href;
            this.audioLevel = elementAudio.audioLevel;
            this.localLink = elementAudio.localLink;
        }
    }

    /**
     * Removes x, y, type and xlink:href from the shared map itself, because tagGenerate writes
     * type and xlink:href directly; the removals persist. A map holding only view=a.click yields
     * view="a.click" with a space before and after, and entries follow the map's iteration order.
     */
    public String otherSVGAttributeString() {
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }

        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("type");
        otherAttributes.remove("xlink:href");

        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }

        Boolean bFirstOne = true;
        StringBuffer buffer = new StringBuffer();

        Set entries = otherAttributes.entrySet();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object val = entry.getValue();
            String value = (String) val;

            if (bFirstOne) {
                bFirstOne = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }

        return buffer.toString();
    }

    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<audio ");

        String otherAttirbuts = otherSVGAttributeString();

        if (otherAttirbuts.length() > 0) {
            buffer.append(otherAttirbuts);
        }

        // The id is written only when it is non-empty and not already present as an extra
        // attribute.
        if (getId() != null && getId().length() > 0 && !getOtherAttributes().containsKey("id")) {
            buffer.append(" id=\"");
            buffer.append(getId());
            buffer.append("\" ");
        }
        // With a null id and a parent that has one, playback begins on the parent's click event,
        // written as <parentId>.click.
        if (getId() == null && (getParent() != null && getParent().getId() != null)) {
            buffer.append("begin=\"").append(getParent().getId()).append(".click\" ");
        }

        // The level uses default float formatting, so the default 1 is written as 1.0. A null href
        // writes an empty xlink:href.
        buffer.append("audio-level=\"").append(audioLevel).append("\" ");
        buffer.append(String.format(Locale.US, "type=\"%s\" ", getAudioType()));
        buffer.append(String.format(Locale.US, "xlink:href=\"%s\" ", getHref() != null ? getHref() : ""));
        buffer.append(" />");

        return buffer.toString();
    }

    /**
     * Resolution is asynchronous. On success the returned path is stored, an error leaves
     * localLink as it was, and the caller's callback completes with null in both cases.
     */
    @Override public void loadResources(final Interactor.Callback<Void> callback) {
        if (mModelCallback != null) {

            mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String response) {
                    localLink = response;
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onCompleted(null);
                }
            });
        }
    }

    @Override
    public boolean loadResources(BinderPageElement boardElement) {
        if (href == null) {
            return false;
        } else {
            localLink = boardElement.getResourcePath(href);
            if (localLink != null && !localLink.equalsIgnoreCase("")) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean getResources(ArrayList<String> names, ArrayList<String> paths) {

        // Null lists return false without touching anything. Otherwise both lists are cleared and
        // get one name/path pair only when the local file exists.
        if (names == null || paths == null) {
            return false;
        }

        names.clear();
        paths.clear();

        if (localLink != null && href != null) {
            File file = new File(localLink);

            if (file.exists()) {
                names.add(href);
                paths.add(localLink);
                return true;
            }
        }

        return false;
    }
}
