package com.belrazo.binder.board;

/**
 * Declares lookups and one save; behaviour on missing or duplicate names is left to
 * implementations.
 */
public interface FeedProvider {

    /**
     * Returns a user whose username match the specified username.
     */
    UserProfile loadByName(String userName);
    UserProfile loadById(long id);

    long saveRecord(PageItem vault);

    PageItem getRecord(long version);

    PageGroupItem getRequest(long id);
    UserProfile findDocumentByName(String fileName);

}
