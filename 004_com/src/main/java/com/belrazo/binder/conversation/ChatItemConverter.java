/*
 * Wraps each BoardFeed in a FeedItem tagged with the user that UserManager returns for the feed's
 * user name; convertAll keeps input order and gives one result per feed.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BoardFeed;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.chat.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class ChatItemConverter {

    /**
     * A null list throws NullPointerException in the loop.
     */
    public static List<FeedItem> convertAll(List<BoardFeed> boardFeedItems) {
        List<FeedItem> converted = new ArrayList<>();
        for (BoardFeed feedItem : boardFeedItems) {
            converted.add(convert(feedItem));
        }
        return converted;
    }

    public static FeedItem convert(BoardFeed bean) {
        FeedItem converted = new FeedItem(bean);
        converted.setTag(UserManager.getInstance().getUser(bean.getUserName()));
        return converted;
    }
}
