/*
 * Holds one document record and reports its id, size, revision and name, with 0 or null until
 * setDocument is called. A right-hand feed provider can be attached through setRightView.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.board.BoardProto.BoardRecord;

public class DocumentPageView{

    private BoardRecord document = null;
    protected FeedProvider leftView = null;
    protected FeedProvider rightView = null;
    private BinderSession client = null;

    public DocumentPageView(BinderSession client) {
        super();
        this.client = client;
    }

    public void setRightView(FeedProvider rightView) {
        this.rightView = rightView;
    }

    public void setDocument(BoardRecord document) {
        this.document = document;
    }

    /**
     * The id comes from the record's offset, the size from its timestamp and the revision from its
     * total size.
     */
    public long getDocumentId() {
        return document != null ? document.getOffset() : 0;
    }

    public long getDocumentSize() {
        return document != null ? document.getTimestamp() : 0;
    }

    public long getDocumentRevision() {
        return document != null ? document.getTotalSize() : 0;
    }

    public String getDocumentName() {
        return document != null ? document.getTitle() : null;
    }
}
