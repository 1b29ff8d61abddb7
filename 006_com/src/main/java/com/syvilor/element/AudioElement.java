/*
 * Holds an audio clip's link, MIME type, volume and local file path, and writes them out as an SVG
 * audio tag. resolveLink asks modelCallback to load the link and stores the resulting path in
 * localPath. collectNamesAndPaths reports that path only if the file exists, and
 * AudioBubbleElement reads it through getPath. getAttributeString strips x, y, type and xlink:href
 * from the attribute map before toSvg writes its own type and xlink:href.
 */
package com.syvilor.element;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.todo.ResourceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AudioElement extends SvgElement {
    /**
     * The volume is written as audio-level; the default MIME type is used whenever setMimeType is
     * never called.
     */
    private float volume = 1;
    private String link = null;
    private String mimeType = "audio/3gpp";

    /**
     * Stays null until resolveLink succeeds or copyFrom copies it from another AudioElement.
     */
    String localPath = null;

    public final void setVolume(float level) {
        this.volume = level;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getPath() {
        return localPath;
    }

    @Override
    public final ElementType getType() {
        return ElementType.svgAudio;
    }

    @Override
    public final void copyFrom(SvgElement another) {
        super.copyFrom(another);
        // Audio fields are copied only when the source is also an AudioElement; any other source
        // transfers just the base class state.
        if (another instanceof AudioElement) {
            AudioElement elementAudio = (AudioElement) another;
            this.mimeType = elementAudio.mimeType;
            this.link = elementAudio.link;
            this.volume = elementAudio.volume;
            this.localPath = elementAudio.localPath;
        }
    }

    @Override
    public final boolean collectNamesAndPaths(ArrayList<String> names, ArrayList<String> paths) {
        // Both lists are cleared first, so the caller ends up with at most one name/path pair. The
        // method returns false when localPath or link is null or when the file is missing.
        names.clear();
        paths.clear();

        if (this.localPath == null || this.link == null)
            return false;

        File f = new File(localPath);
        if (f.exists()) {
            names.add(this.link);
            paths.add(localPath);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.None;
    }

    @Override
    public final String getAttributeString() {
        if (attributes == null || attributes.size() == 0) {
            return "";
        } else {
            // These removals change the attributes map itself, so the keys are gone for every
            // later call as well. toSvg writes type and xlink:href itself, so keeping them here
            // would duplicate those attributes.
            attributes.remove("x");
            attributes.remove("y");
            attributes.remove("type");
            attributes.remove("xlink:href");

            if (attributes.size() == 0) {
                return "";
            }

            Boolean bFirstOne = true;
            StringBuffer sbResult = new StringBuffer();
            Iterator iter = attributes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                String val = (String) entry.getValue();
                if (bFirstOne) {
                    bFirstOne = false;
                    // the first attribute gets a leading space
                    sbResult.append(String.format(Locale.US, " %s=\"%s\" ", key, val));
                } else {
                    // For example, {id: "a1", begin: "b"} yields ' id="a1" begin="b" ', in
                    // whatever order the map iterates.
                    sbResult.append(String.format(Locale.US, "%s=\"%s\" ", key, val));
                }
            }
            return sbResult.toString();
        }
    }

    @Override
    public final String toSvg() {
        StringBuffer svg = new StringBuffer();
        svg.append("<audio ");

        String otherAttribut = getAttributeString();
        if (otherAttribut.length() > 0) {
            svg.append(otherAttribut);
        }
        // The id is written only when it is non-empty and the attribute string did not already
        // supply an "id" key, which prevents a second id attribute.
        if (getElementId() != null && getElementId().length() > 0 && getAttributes().containsKey("id") == false) {
            svg.append(" id=\"");
            svg.append(getElementId());
            svg.append("\" ");
        }
        // When the element has no id of its own, playback begins on a click of the parent, using
        // the same "<id>.click" form that AudioBubbleElement puts in its view attribute.
        if (getElementId() == null && getParent() != null && getParent().getElementId() != null) {
            svg.append("begin=\"").append(getParent().getElementId()).append(".click\" ");
        }
        // For example, volume 0.5, the default MIME type and link "a.3gp" produce
        // audio-level="0.5" type="audio/3gpp" xlink:href="a.3gp" followed by " />". A null link is
        // written as an empty href.
        svg.append("audio-level=\"").append(volume).append("\" ");
        svg.append(String.format(Locale.US, "type=\"%s\" ", mimeType));
        svg.append(String.format(Locale.US, "xlink:href=\"%s\" ", this.link != null ? this.link : ""));
        svg.append(" />");
        return svg.toString();
    }

    @Override
    public final void resolveLink(final ResourceLoader.LoadCallback<Void> callback) {
        // When modelCallback is null, no load happens and callback is never invoked.
        if (modelCallback != null) {
            modelCallback.loadResource(getResourceContext(), link, new ResourceLoader.LoadCallback() {
                @Override
                public void onError(int errorCode, String message) {
                    // On error, localPath is left unchanged, yet callback completes with null just
                    // as on success.
                    callback.onCompleted(null);
                }
                @Override
                public void onCompleted(Object path) {
                    // The loader's result is taken as a String file path, which later feeds
                    // getPath and collectNamesAndPaths.
                    localPath = (String) path;
                    callback.onCompleted(null);
                }
            });
        }
    }
}
