package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.BinderObject;

/**
 * What the meet list shows of a meet besides the meet itself.
 */
public interface CalendarProvider {

    String getUserName(BinderObject binderObject);
}
