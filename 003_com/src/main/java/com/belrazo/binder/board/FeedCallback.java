package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardPage;

/**
 * What a FeedItem asks of the board that holds it: the board's users, pages, comments, to-dos, page
 * groups and folders, looked up by id or by sequence and revision, and the transfer progress of
 * the feed's items.
 */
public interface FeedCallback {

    String getBoardId();

    Board getBoard(FeedItem feed);

    UserProfile findUser(FeedItem feed);

    UserProfile findUser(String userId);

    UserProfile getFirstMember(FeedItem feed);

    UserProfile findMember(FeedItem feed, long sequence);

    PageItem findPage(long sequence, long revision);

    PageComment findComment(long sequence, long revision);

    PageComment getPendingComment(FeedItem feed);

    PageComment getLastComment(FeedItem feed);

    int getUnreadCount(FeedItem feed);

    BoardPage getFeedResource(FeedItem feed);

    BoardPage findResource(long fileId);

    PageGroupItem findPageGroup(long pageGroupId);

    BoardNode findFolder(long sequence);

    BoardItem findTodo(long sequence, long revision);

    void setSelected(FeedItem feed, boolean selected);

    void onProgress(Object item, long bytesLoaded, long bytesTotal);

    void onCompleted(Object item);
}
