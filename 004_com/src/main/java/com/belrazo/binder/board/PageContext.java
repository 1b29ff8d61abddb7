package com.belrazo.binder.board;

/**
 * What a page, todo or reminder of a board asks of the board that holds it: its pages, page
 * groups and members, and the revision of a page. The lookups return null when nothing matches.
 */
public interface PageContext {

    Page getPage(long sequence);

    PageGroup getPageGroup(long sequence);

    /**
     * The member a todo names as its primary or secondary user.
     */
    BoardMember getMember(String user);

    BoardMember getMemberByUserId(String userId);

    BoardMember findMember(String userName);

    /**
     * The board's revision of the page, asked when the page itself knows none (0).
     */
    long resolveRevision(BasePageHolder page);
}
