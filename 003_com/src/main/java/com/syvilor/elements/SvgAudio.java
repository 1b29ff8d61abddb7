/*
 * Models an audio element as a name (written out as xlink:href), a MIME type and a local file
 * path. resolveFrom fills the path by asking the attachment for the named asset. collectFiles
 * reports the name and path when that file exists on disk. toXml writes a self-closing audio tag
 * from the leftover attributes, the id, the type and the name.
 */
package com.syvilor.elements;

import android.view.View;

import com.belrazo.binder.board.PageElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class SvgAudio extends SvgElement {

    /**
     * Defaults to fully opaque; toXml does not write it.
     */
    private float opacity = 1;

    private String name = null;

    private String mimeType = null;

    /**
     * Local file path; resolveFrom overwrites it and collectFiles may replace it with
     * getLocalPath(name).
     */
    private String path = null;

    public SvgAudio() {

    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setMimeType(String mime) {
        this.mimeType = mime;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public SvgElementType getType() {
        return SvgElementType.svgAudio;
    }

    /**
     * Audio builds no view of its own, so there is nothing to attach.
     */
    @Override
    void attachView(String guid, View view) {
    }

    @Override
    public boolean collectFiles(ArrayList<String> audioFiles, ArrayList<String> audioPaths){
        // Null lists are left untouched; otherwise both lists are cleared, so a successful call
        // leaves exactly one entry in each.
        if(audioFiles == null || audioPaths == null){
            return false;
        }

        audioFiles.clear();
        audioPaths.clear();

        if(path == null || name == null){
            return  false;
        }

        if((new File(path)).exists()){
            audioFiles.add(name);
            audioPaths.add(path);
            return true;
        }else{
            // A missing file is retried once the name matches the text, with path rebuilt from the
            // name; the recursive call clears the lists again.
            if(this.matchesText(name)){

                path = getLocalPath(name);
                return this.collectFiles(audioFiles, audioPaths);
            }
        }

        return false;
    }

    /**
     * Resolve the assets from attachment.
     * @param attachment The Element
     */
    @Override
    public boolean resolveFrom(PageElement attachment){
        if(null == name)
            return false;

        // Path is overwritten even when the lookup fails; null or "" both count as failure.
        path = attachment.loadAsset(name);

        if(null == path || path.equalsIgnoreCase(""))
            return false;

        return true;
    }

    @Override
    public String getExtraAttributes() {
        //exclude all known attributes
        if (attributes == null || attributes.size() == 0) {
            return "";
        } else {
            // Removes these keys from the shared attributes map itself, since toXml writes type
            // and href explicitly; {loop:"true"} becomes ` loop="true" `.
            attributes.remove("x");
            attributes.remove("y");
            attributes.remove("type");
            attributes.remove("xlink:href");
            if (attributes.size() == 0) {
                return "";
            }
        }
        Boolean bFirst = true;
        StringBuffer buf = new StringBuffer();
        for (Map.Entry entry : attributes.entrySet()) {
            Object key = entry.getKey();
            String value = (String) entry.getValue();
            if (bFirst) {
                bFirst = false;
                buf.append(String.format(" %s=\"%s\" ", key, value));
            } else {
                buf.append(String.format("%s=\"%s\" ", key, value));
            }
        }

        return buf.toString();
    }

    @Override
    public String toXml() {

        StringBuffer sb = new StringBuffer();

        sb.append("<audio ");

        String extraAttributeString = getExtraAttributes();
        if (extraAttributeString.length() > 0) {

            sb.append(extraAttributeString);
        }

        if (getId() != null && getId().length() > 0) {
            // Skipped when attributes already carry an id, so the tag never gets two.
            if (!this.getAttributes().containsKey("id")) {
                sb.append(" id=\"");
                sb.append(getId());
                sb.append("\" ");
            }
        }

        // A null MIME type is formatted as the text "null"; a null name yields an empty href.
        sb.append(String.format("type=\"%s\" ", getMimeType()));
        sb.append(String.format("xlink:href=\"%s\" ",
                (getName() != null) ? getName() : ""));

        sb.append(" />");

        return sb.toString();
    }
}
