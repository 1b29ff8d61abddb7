package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardPage;

/**
 * Storage access for binders: a FeedItem identifies a binder, and long local ids identify nodes
 * within it.
 */
public interface DataAccess {

    /**
     * Get the root node of specified Binder.
     */
    PageComment getBinderRoot(FeedItem binder);

    /**
     * Get summary of specified Binder (Board).
     */
    BoardInfo7 getBinderSummary(FeedItem binder);

    /**
     * Delete specified Binder (Board).
     */
    void deleteBinder(FeedItem binder);

    /**
     * Update properties of Binder (Board).
     */
    void updateBinder(FeedItem binder, long mask, long code);

    /**
     * Set archive state of Binder (Board).
     */
    void setBinderArchived(FeedItem binder, boolean flag);

    /**
     * Update an item in specified Binder.
     */
    void updateItem(AnnotationItem item, long mask, long code);

    /**
     * Delete an item in specified Binder.
     */
    void deleteItem(AnnotationItem item);

    /**
     * Get the folder node from specified Binder.
     */
    PageComment getBinderFolder(FeedItem binder);

    /**
     * Get the file node of specified Binder.
     */
    BoardPage getBinderFiles(FeedItem binder);

    /**
     * Get the page node of specified Binder.
     */
    ResourceItem getBinderPages(FeedItem binder);

    /**
     * Get the specific page of specified Binder.
     */
    ResourceItem getBinderPage(FeedItem binder, long pageno);

    /**
     * Get the document with specified id.
     */
    BoardPage getDocumentById(long id);

    /**
     * Get document info from specified Binder.
     */
    ResourceItem getBinderDocument(FeedItem binder);

    /**
     * Count the items of specified Binder.
     */
    int countBinderItems(FeedItem binder);

    /**
     * Add an item to specified Binder.
     * 
     * @return the local id of the new item to add.
     */
    int insertItem(String groupId, BoardItem3 item, Object payload, String tags);

    /**
     * Same inputs as insertItem, plus a BoardNode passed as callback.
     */
    int insertItemWithCallback(String groupId, BoardItem3 item, Object payload, String tags, BoardNode callback);

    /**
     * Find a section with given name in Binder.
     * 
     * @param localId
     *            The local id for the section to find.
     * @param name
     *            The name of section to find.
     * @return The section node.
     */
    PageItem findSection(long localId, String name);

    /**
     * Find a folder with given name in Binder.
     * 
     * @param localId
     *            The local id for the folder to find.
     * @param name
     *            The name of folder to find.
     * @return The folder node.
     */
    PageComment findFolder(long localId, String name);

    /**
     * Find a link with given name in Binder.
     * 
     * @param localId
     *            The local id for the link to find.
     * @param name
     *            The name of link to find.
     * @return The link node.
     */
    TodoItem findLink(long localId, String name);

    /**
     * Get a node with given local id from binder.
     * 
     * @param localId The local id for the node to find.
     */
    PageRef getNode(long localId);
    /**
     * Find a document node from binder with given name
     * @param name The name of document to find.
     */
    ResourceItem findDocumentByName(String name);

    /**
     * Returns a String, while the node lookups here take a long local id.
     */
    String getLocalId();

    /**
     * Looks up the node metadata by the same long local id used by getNode.
     */
    BoardNode getMetadata(long localId);
}
