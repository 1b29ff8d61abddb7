/*
 * Holds an audio clip inside an annotation. href is the name written into the markup, localLink is
 * the file on the device, the MIME type defaults to audio/3gpp and the level defaults to 1.
 * getResources reports the href/localLink pair only when the local file exists. The two
 * loadResources overloads turn href back into a local path, one through a page and one through the
 * model callback. tagGenerate writes a self-closing audio tag that joins stored extra attributes
 * with the fields it owns.
 */
package com.am.svg;

import android.view.View;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SvgAudioElement extends SvgElement {

    private float audioLevel = 1;
    private String href = null;
    private String audioType = "audio/3gpp";
    private String localLink = null;

    public void setAudioLevel(float level) {
        this.audioLevel = level;
    }

    public float getAudioLevel() {
        return this.audioLevel;
    }

    public void setHref(String link) {
        this.href = link;
    }

    public String getHref() {
        return this.href;
    }

    public void setAudioType(String mime) {
        this.audioType = mime;
    }

    public String getAudioType() {
        return this.audioType;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public SvgElement.Type getType() {
        return Type.svgAudio;
    }

    @Override
    public void copyWithElement(SvgElement other) {
        super.copyWithElement(other);
        if (other instanceof SvgAudioElement) {
            SvgAudioElement otherAu = (SvgAudioElement) other;

            this.audioType = otherAu.audioType;
            this.href = otherAu.href;
            this.audioLevel = otherAu.audioLevel;
            this.localLink = otherAu.localLink;
        }
    }

    @Override
    public boolean getResources(ArrayList<String> resources, ArrayList<String> links) {
        if (resources == null || links == null) {
            return false;
        }
        resources.clear();
        links.clear();

        if (localLink == null || href == null) {
            return false;
        }

        File file = new File(localLink);
        if (file.exists()) {
            resources.add(href);
            links.add(localLink);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean loadResources(BinderPageElement page) {
        if (href == null) {
            return false;
        }
        // localLink is overwritten even when the page returns null or an empty path, and false
        // then reports that no path was found.
        String path = page.getResourcePath(href);
        this.localLink = path;
        if (path == null || path.equalsIgnoreCase("")) {
            return false;
        }
        return true;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    void bindView(String snapshotId, View view) {

    }

    @Override
    public String otherSVGAttributeString() {
        // Removes x, y, type and xlink:href from the stored map itself, and the removal lasts
        // beyond this call; tagGenerate writes type and xlink:href on its own. Each pair is
        // followed by a space and the first is also preceded by one, so a single entry begin →
        // a.click gives ' begin="a.click" '.
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }

        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("type");
        otherAttributes.remove("xlink:href");

        if (otherAttributes.size() == 0) return "";

        Boolean isFirst = true;
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> iter = otherAttributes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            if (isFirst) {
                isFirst = false;
                sb.append(String.format(Locale.US, " %s=\"%s\" ", key, val));
            } else {
                sb.append(String.format(Locale.US, "%s=\"%s\" ", key, val));
            }
        }
        return sb.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer sb = new StringBuffer();
        sb.append("<audio ");
        String otherattrs = otherSVGAttributeString();
        if (otherattrs.length() > 0) {
            sb.append(otherattrs);
        }

        // The id is written only when it is non-empty and not already among the extra attributes,
        // so it never appears twice.
        if (this.getId() != null && this.getId().length() > 0 && !this.getOtherAttributes().containsKey("id")) {
            sb.append(" id=\"");
            sb.append(this.getId());
            sb.append("\" ");
        }

        // With no id of its own, the clip's begin is the parent id plus .click, the same value
        // SvgAudioBubbleElement uses for its view attribute.
        if (this.getId() == null) {
            if (this.getParent() != null && this.getParent().getId() != null) {
                sb.append("begin=\"").append(this.getParent().getId()).append(".click\" ");
            }
        }

        // audioLevel prints as a float, so the default appears as 1.0, and a null href is written
        // as an empty string.
        sb.append("audio-level=\"").append(this.audioLevel).append("\" ");
        sb.append(String.format(Locale.US, "type=\"%s\" ", getAudioType()));
        sb.append(String.format(Locale.US, "xlink:href=\"%s\" ", getHref() != null ? getHref() : ""));
        sb.append(" />");

        return sb.toString();
    }

    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        // On error localLink keeps its old value, but the caller's callback still completes with
        // null either way. If no model callback is set, the callback passed in is never called.
        ModelCallback modelCallback = mModelCallback;
        if (modelCallback != null) {
            modelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                @Override
                public void onError(int code, String info) {
                    callback.onCompleted(null);
                }

                @Override
                public void onCompleted(String path) {
                    localLink = path;
                    callback.onCompleted(null);
                }
            });
        }
    }
}
