/*
 * Wraps one page element's data together with the board id and page id it belongs to, all set
 * through bind, and turns resource labels into file locations through a BoardResolver. The getters
 * return -1, null or the undefined type when nothing is bound.
 */
package com.belrazo.binder.board;

import com.belrazo.protocol.model.ElementData;
import com.belrazo.protocol.model.ElementProperty;
import com.belrazo.protocol.model.ResourceMessage;

/**
 * DataItem inside page
 */
public class PageElement {
    public PageElement() {
        cache = null;
        boardId = null;
        pageId = 0;

        resolver = null;
    }

    public void setResolver(BoardResolver r) {
        resolver = r;
    }

    public void bind(ElementData pe, String bId, long pId) {
        element = pe;
        boardId = bId;
        pageId = pId;
    }

    public long getElementId() {
        if (element == null) {
            return -1;
        } else {
            return element.getElementId();
        }
    }

    public String getElementLabel() {
        if (element == null) {
            return null;
        } else {
            return element.getLabel();
        }
    }

    /**
     * The type lives in a property named TYPE, whose value is cast to int for fromValue; with no
     * properties or no TYPE entry the type is undefined.
     */
    public PageTypes.ElementType getElementType() {
        if (element == null || element.getPropertiesCount() == 0) {
            return PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
        } else {
            for (ElementProperty property : element.getPropertiesList()) {
                if (property.getName() != null && property.getName().equals("TYPE"))
                    return PageTypes.ElementType.fromValue((int) property.getValue());
            }
            return PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
        }
    }

    public String getElementTitle() {
        if (element == null) {
            return null;
        } else {
            return element.getTitle();
        }
    }

    public String resolveUrl(String label) {
        if (element == null) {
            return null;
        }

        if (resolver == null) {
            return null;
        }

        ResourceMessage r = resolver.getResourceByName(label);
        if (r == null) {
            return null;
        }

        // A resource with sequence 0 but a temp path is served from that temp path; otherwise it
        // needs a non-empty stored path and a nonzero sequence before it is requested.
        if (r.getSequence() == 0 && r.hasTempPath()) {
            return r.getTempPath();
        }

        if (!r.hasPath() || r.getPath().length() == 0) {
            return null;
        }

        if (r.getSequence() == 0) {
            return null;
        }

        // The cookie carries board, page and resource, for example /board/B1/7/42.
        String cookies = "/board/" + boardId + "/" + pageId + "/" + r.getSequence();
        return resolver.requestFile(r.getPath(), cookies, this);
    }


    private BoardResolver resolver = null;
    private String boardId;
    private long pageId;
    private ElementData element;
    private Object cache;
}
