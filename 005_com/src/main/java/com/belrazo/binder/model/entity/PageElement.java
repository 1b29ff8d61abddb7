/*
 * A serializable value holder for one element on a page. It keeps the page and element ids, an SVG
 * tag, a numeric type, a temporary signee, a client UUID and a read-only flag. It has no logic
 * beyond getters and setters.
 */
package com.belrazo.binder.model.entity;

import java.io.Serializable;

/**
 * Default Java serialization writes every field, so a non-null tempSignee must itself be
 * serializable or writing this object fails.
 */
public class PageElement implements Serializable {
    private String pageId;
    private String element_id;
    private String svg_tag;
    private int type;
    private BinderSignee tempSignee;
    private String clientUuid;
    private boolean readonly;

    /**
     * All fields start as null, 0 or false until their setters run.
     */
    public PageElement() {
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isReadonly() {
        return this.readonly;
    }

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getElement_id() {
        return this.element_id;
    }

    public void setElement_id(String element_id) {
        this.element_id = element_id;
    }

    public String getSvg_tag() {
        return this.svg_tag;
    }

    public void setSvg_tag(String svg_tag) {
        this.svg_tag = svg_tag;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BinderSignee getTempSignee() {
        return this.tempSignee;
    }

    public void setTempSignee(BinderSignee tempSignee) {
        this.tempSignee = tempSignee;
    }

    public String getClientUuid() {
        return this.clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    @Override
    public String toString() {
        // Includes every field except readonly; unset fields print as null, and type prints as 0.
        return "PageElement{pageId='" + this.pageId + '\'' + ", element_id='" + this.element_id + '\'' + ", svg_tag='" + this.svg_tag + '\'' + ", type=" + this.type + ", tempSignee=" + this.tempSignee + ", clientUuid='" + this.clientUuid + '\'' + '}';
    }
}
