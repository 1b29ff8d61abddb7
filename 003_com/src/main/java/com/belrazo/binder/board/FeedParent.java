/*
 * Lookup contract for pages by file id, item id, name, or id plus version, plus a linked-resource
 * lookup and a scoped invoke that returns a string.
 */
package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.BoardPage;

public interface FeedParent {

    public BoardPage findResource(long fileId);

    public BoardPage findItemById(long id);

    public BoardPage findItemByName(String filePath);

    public BoardPage getResourceById(long id, long version);

    public PageGroupItem getLinkedResource(long fileId);

    public String invoke(String scope, String method, Object params);

}
