package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * What a timeline row shows of its binder.
 */
public interface TimelineProvider {

    String getTitle(UserBinder timeline);

    long getTimestamp(UserBinder timeline);

    String getLastContent(UserBinder timeline);

    String getDefaultMeetTopic(UserBinder binder);

    boolean isIndividualConversation(UserBinder binder);
}
