/*
 * Wraps feed items in FeedItemWrapper objects and marks each one selected when its name belongs to
 * the current user; convertAll keeps the input order in a new list.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.chat.FeedItemWrapper;

import java.util.ArrayList;
import java.util.List;

public class ChatItemConverter {
    public static List<FeedItemWrapper> convertAll(List<FeedItem> items) {
        List<FeedItemWrapper> converteds = new ArrayList<>();
        for (FeedItem item : items) {
            converteds.add(convert(item));
        }

        return converteds;
    }

    /**
     * selected is true only when UserProfileModel reports the item's name as the current user.
     */
    public static FeedItemWrapper convert(FeedItem feedItem) {
        FeedItemWrapper feedItemWrapper = new FeedItemWrapper(feedItem);
        boolean currentUser = UserProfileModel.getInstance().isCurrentUser(feedItem.getName());
        feedItemWrapper.setSelected(currentUser);
        return feedItemWrapper;
    }
}
