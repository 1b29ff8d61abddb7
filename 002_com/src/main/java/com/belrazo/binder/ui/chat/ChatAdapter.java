package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.sdk.chat.controller.ChatConfig;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends ChatListViewAdapter {

    public static BinderFeed mockUnreadMessageFeed = new BinderFeed();
    private List<BinderFeed> feeds;
    private long loadedCount = 0;
    private BinderMemberPrivileges memberPrivileges;

    public ChatAdapter(Context context, BinderChatProvider dataProvider) {
        super(context, dataProvider);
        feeds = new ArrayList<>();
    }

    public void initWithOriginalFeeds(List<BinderFeed> feeds) {
        if (feeds == null) {
            return;
        }
        removeAll();
        this.feeds = feeds;
        refreshDisplayedFeeds();
    }

    public void initOriginalFeeds(List<BinderFeed> feeds, long boardAccessedTime) {
        if (feeds == null) {
            return;
        }
        removeAll();
        this.feeds = feeds;
        if (boardAccessedTime > 0) {
            insertUnreadMarker(boardAccessedTime);
        }
        refreshDisplayedFeeds();
    }

    public void addAll(List<BinderFeed> items) {
        if (items == null) {
            return;
        }
        for (BinderFeed feed : items) {
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_meet_recording_feed)) {
                if (feed.getType() == 804) {
                    continue;
                }
            }

            if (exist(feed)) {
                continue;
            }

            DecoratedFeed df = DecoratedFeed.wrap(feed);
            add(df);
            loadedCount++;
        }

    }

    public void remove(BinderFeed item) {
        if (item == null) {
            return;
        }
        feeds.remove(item);
        refreshDisplayedFeeds();
    }

    public void removeAll() {
        loadedCount = 0;
        if (feeds != null) {
            feeds.clear();
        }
        super.clear();
        super.updateTimeStamp();
    }

    public boolean exist(BinderFeed feed) {
        if (feeds != null) {
            return feeds.contains(feed);
        }
        return false;
    }

    /**
     * Get the position in current adapter of given feed
     */
    public int getPosition(String itemId) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                BinderFeed feed = feeds.get(i);
                if (feed == null) {
                    return -1;
                }
                if (feed != null && TextUtils.equals(feed.getId(), itemId)) {
                    return feeds.size() - i;
                }
            }
            return -1;
        }
        return -1;
    }

    public int getPosition(BinderFlow flow) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                BinderFeed feed = feeds.get(i);
                if (feed == null) {
                    return -1;
                }
                BinderFlow binderFlow = feed.getFlow();
                if (binderFlow != null && TextUtils.equals(binderFlow.getId(), flow.getId())) {
                    return feeds.size() - i;
                }
            }
            return -1;
        }
        return -1;
    }

    public int getDisplayPosition(String itemId) {
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed df = getItem(i);
            BinderFeed originalFeed = df.getOriginalFeed();
            if (originalFeed != null && TextUtils.equals(originalFeed.getId(), itemId)) {
                return i;
            }
        }
        return -1;
    }

    public int getNewMessagesDisplayPosition() {
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed df = getItem(i);
            if (df.getOriginalFeed() == mockUnreadMessageFeed) {
                return i;
            }
        }
        return -1;
    }

    public int getNewMessagesScrollToPosition() {
        int pos = getNewMessagesDisplayPosition();
        if (pos != -1) {
            return pos;
        }
        int size = feeds.size();
        for (int i = 0; i < size; i++) {
            BinderFeed feed = feeds.get(i);
            if (feed == mockUnreadMessageFeed) {
                pos = i;
            }
        }

        int curShowingCount = super.getCount();
        int showMoreCount = (int) Math.ceil((size - curShowingCount - pos) / 30.0);
        while (showMoreCount > 0) {
            --showMoreCount;
            showMore();
        }
        notifyDataSetChanged();
        pos = getNewMessagesDisplayPosition();
        return pos;
    }

    public void deleteFeed(BinderFeed feed) {
        if (feeds != null) {
            feeds.remove(feed);
        }
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            DecoratedFeed item = super.getItem(i);
            if (item != null && feed == item.getOriginalFeed()) {
                super.remove(item);
                super.updateTimeStamp();
                break;
            }
        }
    }

    /**
     * Display more data
     */
    public void showMore() {
        int curShowingCount = super.getCount();
        int size = feeds.size();
        long limitedTime = UserCapUtil.getBoardHistoryMax();
        if (size <= loadedCount) { // load all
            boolean feedInvalid = size > 1 && isOlderThanLimit(feeds.get(0), limitedTime);
            long boardHistoryMax = UserCapUtil.getOriginalBoardHistoryMaxValue();
            if (feedInvalid) {
                if (mChatController != null && mChatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                    mChatController.getOnMessageHistoryBeyondPermissionEventListener().
                            onEvent(boardHistoryMax / (24 * 60 * 60));
                }
                if (MXUICustomizer.getUserActionExceededCallback() != null) {
                    MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(boardHistoryMax);
                }
            }
            return;
        }
        boolean temp = false;
        int insertPos = 0;
        if (size < curShowingCount + 30) { // less than 30 items left
            for (int i = 0; i < size - curShowingCount; i++) {
                loadedCount++;
                BinderFeed feed = feeds.get(i);
                if (shouldSkipFeed(feed)) {
                    continue;
                }
                if (!isHistoryLimited(feed, limitedTime)) {
                    super.insert(toDecoratedFeed(feed), insertPos++);
                } else {
                    if (!temp) {
                        long boardHistoryMax = UserCapUtil.getOriginalBoardHistoryMaxValue();
                        if (mChatController != null && mChatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            mChatController.getOnMessageHistoryBeyondPermissionEventListener().
                                    onEvent(boardHistoryMax / (24 * 60 * 60));
                        }
                        if (MXUICustomizer.getUserActionExceededCallback() != null) {
                            MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(boardHistoryMax);
                        }
                        temp = true;
                    }
                }
            }


        } else { //more than 30
            for (int i = 0; i < 30; i++) {
                loadedCount++;
                BinderFeed feed = feeds.get(size - curShowingCount - 30 + i);
                if (shouldSkipFeed(feed)) {
                    continue;
                }
                if (!isHistoryLimited(feed, limitedTime)) {
                    super.insert(toDecoratedFeed(feed), insertPos++);
                } else {
                    long boardHistoryMax = UserCapUtil.getOriginalBoardHistoryMaxValue();
                    if (!temp) {
                        if (mChatController != null && mChatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            mChatController.getOnMessageHistoryBeyondPermissionEventListener().
                                    onEvent(boardHistoryMax / (24 * 60 * 60));
                        }
                        if (MXUICustomizer.getUserActionExceededCallback() != null) {
                            MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(boardHistoryMax);
                        }
                        temp = true;
                    }
                }
            }
        }
        if (temp && loadedCount < size) {
            BinderFeed feed = feeds.get(0);
            if (feed.getType() == 100) {
                super.insert(toDecoratedFeed(feed), 0);
            }
            loadedCount = feeds.size();
        }
        super.updateTimeStamp();
    }


    /**
     * Puts older feeds, in the order given, before the ones already held and shows them.
     */
    public void showMore(List<BinderFeed> olderFeeds) {
        int index = 0;
        for (BinderFeed feed : olderFeeds) {
            if (!exist(feed)) {
                feeds.add(index++, feed);
            }
        }
        int showMoreCount = (int) Math.ceil(index / 30.0);
        while (showMoreCount > 0) {
            --showMoreCount;
            showMore();
        }
    }

    /**
     * Adds newer feeds after the unread message line, which is put before the first new one
     * unless the list holds it already.
     */
    public void addAllWithInsertUnreadMessageLineFeed(List<BinderFeed> items) {
        List<BinderFeed> newFeeds = new ArrayList<>();
        for (BinderFeed feed : items) {
            if (!exist(feed)) {
                newFeeds.add(feed);
            }
        }
        if (!newFeeds.isEmpty() && !feeds.contains(mockUnreadMessageFeed)) {
            add(toDecoratedFeed(mockUnreadMessageFeed));
            loadedCount++;
        }
        addAll(newFeeds);
    }

    /**
     * Works out again the row type of the shown feeds that were updated.
     */
    public void resetDecoratedFeedType(List<BinderFeed> updatedFeeds) {
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed df = getItem(i);
            if (df != null && df.getOriginalFeed() != mockUnreadMessageFeed
                    && updatedFeeds.contains(df.getOriginalFeed())) {
                df.setFeedType();
            }
        }
    }

    /**
     * Removes the member feeds (joined, left, invited, declined, removed: types 500 to 506),
     * which a public conversation does not show.
     */
    public void removeHiddenFeeds() {
        for (BinderFeed feed : new ArrayList<>(feeds)) {
            if (feed != null && feed.getType() >= 500 && feed.getType() <= 506) {
                deleteFeed(feed);
            }
        }
    }

    private DecoratedFeed toDecoratedFeed(BinderFeed feed) {
        return feed == mockUnreadMessageFeed
                ? DecoratedFeed.wrap(mockUnreadMessageFeed, 16)
                : DecoratedFeed.wrap(feed);
    }

    public boolean isShown(int position) {
        if (position != -1 && feeds != null) {
            int feedSize = feeds.size();
            return getCount() > feedSize - position;
        }
        return false;
    }

    public void showToPosition(int position) {
        if (position == -1) return;
        int curShowingCount = super.getCount();
        int size = feeds.size();
        boolean temp = false;
        long limitedTime = UserCapUtil.getBoardHistoryMax();
        int loadingCount = position - curShowingCount;
        int insertPost = 0;
        for (int i = 0; i < loadingCount; i++) {
            loadedCount++;
            DecoratedFeed feed = toDecoratedFeed(feeds.get(size - curShowingCount - loadingCount + i));
            if (shouldSkipFeed(feed.getOriginalFeed())) {
                continue;
            }
            if (!isHistoryLimited(feed.getOriginalFeed(), limitedTime)) {
                super.insert(feed, insertPost++);
            } else {
                long boardHistoryMax = UserCapUtil.getOriginalBoardHistoryMaxValue();
                if (!temp) {
                    if (mChatController != null && mChatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        mChatController.getOnMessageHistoryBeyondPermissionEventListener().
                                onEvent(boardHistoryMax / (24 * 60 * 60));
                    }
                    if (MXUICustomizer.getUserActionExceededCallback() != null) {
                        MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(boardHistoryMax);
                    }
                    temp = true;
                }
            }
        }
        if (temp && loadedCount < size) {
            BinderFeed feed = feeds.get(0);
            if (feed.getType() == 100) {
                super.insert(toDecoratedFeed(feed), 0);
            }
            loadedCount = feeds.size();
        }
        super.updateTimeStamp();
    }

    private boolean limitNotified = false;

    private void refreshDisplayedFeeds() {
        super.clear();
        loadedCount = 0;
        super.updateTimeStamp();

        int size = feeds.size();
        long limitedTime = UserCapUtil.getBoardHistoryMax();
        if (size > 0 && size < 31) { // up to 30
            for (BinderFeed feed : feeds) {
                loadedCount++;
                if (shouldSkipFeed(feed)) {
                    continue;
                }

                if (!isHistoryLimited(feed, limitedTime)) {
                    super.add(toDecoratedFeed(feed));
                } else {
                    long boardHistoryMax = UserCapUtil.getOriginalBoardHistoryMaxValue();
                    if (!limitNotified) {
                        if (mChatController != null && mChatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            mChatController.getOnMessageHistoryBeyondPermissionEventListener().
                                    onEvent(boardHistoryMax / (24 * 60 * 60));
                        }
                        if (MXUICustomizer.getUserActionExceededCallback() != null) {
                            MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(boardHistoryMax);
                        }
                        limitNotified = true;
                    }
                }

            }
        } else if (size > 30) {
            for (int i = size - 30; i < size; i++) {
                loadedCount++;
                BinderFeed feed = feeds.get(i);
                if (shouldSkipFeed(feed)) {
                    continue;
                }
                if (!isHistoryLimited(feed, limitedTime)) {
                    super.add(toDecoratedFeed(feed));
                } else {
                    long boardHistoryMax = UserCapUtil.getOriginalBoardHistoryMaxValue();
                    if (!limitNotified) {
                        if (mChatController != null && mChatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            mChatController.getOnMessageHistoryBeyondPermissionEventListener().
                                    onEvent(boardHistoryMax / (24 * 60 * 60));
                        }
                        if (MXUICustomizer.getUserActionExceededCallback() != null) {
                            MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(boardHistoryMax);
                        }
                        limitNotified = true;
                    }
                }
            }
        }

        if (limitNotified && loadedCount < size) {
            BinderFeed feed = feeds.get(0);
            if (feed.getType() == 100) {
                super.insert(toDecoratedFeed(feed), 0);
            }
            loadedCount = feeds.size();
        }
        super.updateTimeStamp();
    }

    private boolean shouldSkipFeed(BinderFeed feed) {
        if (feed == null) {
            return true;
        }

        int feedType = feed.getType();
        if (feedType == 100 || feedType == 804) {
            boolean binderCreationFeedEnabled = true;
            if ((mChatController != null)) {

                ChatConfig csf = mChatController.getChatConfig();
                if (csf != null) {
                    binderCreationFeedEnabled = csf.isChatCreationFeedEnabled();
                }
            }
            if (!binderCreationFeedEnabled && feedType == 100) {
                return true;
            }
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_meet_recording_feed)) {
                if (feedType == 804) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isOlderThanLimit(BinderFeed feed, long limitedTime) {
        return feed != null && feed != mockUnreadMessageFeed && feed.getTimestamp() > 0
                && feed.getTimestamp() < limitedTime;
    }

    private boolean isHistoryLimited(BinderFeed feed, long limitedTime) {
        return isOlderThanLimit(feed, limitedTime) && feed.getType() != 100;
    }

    @Override
    public void add(DecoratedFeed decoratedFeed) {
        if (decoratedFeed != null) {
            feeds.add(decoratedFeed.getOriginalFeed());
        }
        super.add(decoratedFeed);
        super.updateTimeStamp();
    }

    private void insertUnreadMarker(long timestamp) {
        if (timestamp == 0) {
            return;
        }
        long limitedTime = UserCapUtil.getBoardHistoryMax();
        if (limitedTime > timestamp) {
            timestamp = limitedTime;
        }

        int i;
        for (i = feeds.size() - 1; i >= 0; i--) {
            BinderFeed feed = feeds.get(i);
            if (feed == null || feed.getTimestamp() < timestamp) {
                break;
            }
        }

        if (i < feeds.size() - 1) {
            feeds.add(i + 1, mockUnreadMessageFeed);
        }
    }

    public int getUnreadFeedIndex() {

        int index = feeds.indexOf(mockUnreadMessageFeed);
        if (index < 0) {
            return index;
        }
        return feeds.size() - feeds.indexOf(mockUnreadMessageFeed) - 1;
    }

    public int size() {
        return feeds.size();
    }

    public int getOriginalIndex(DecoratedFeed item) {
        return feeds.indexOf(item.getOriginalFeed());
    }

    public List<BinderFeed> getFeeds() {
        List<BinderFeed> feeds = new ArrayList<>();
        feeds.addAll(this.feeds);
        if (feeds.contains(mockUnreadMessageFeed)) {
            feeds.remove(mockUnreadMessageFeed);
        }
        return feeds;
    }

    public void removeEditFeedFromUI(DecoratedFeed feed) {
        remove(feed);
        notifyDataSetChanged();
    }

    public void resumeEditFeedToUI(BinderFeed editFeed) {
        int position = feeds.indexOf(editFeed);
        if (position < 0) {
            return;
        }
        insert(toDecoratedFeed(editFeed), position - (feeds.size() - (getCount() + 1)));
        super.updateTimeStamp();
    }

    public void setMemberPrivileges(BinderMemberPrivileges memberPrivileges) {
        this.memberPrivileges = memberPrivileges;
        if (this.memberPrivileges != null && memberPrivileges.canHistoryFromJoinTime()) ;
    }

}
