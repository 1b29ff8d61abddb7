package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.vo.RepeatEntity;

/**
 * Turns a recurrence rule (RRULE) into a repeat entity and back.
 */
public interface IcalProvider {
    RepeatEntity fromRRule(String rrule);

    String toRRule(RepeatEntity repeatEntity);
}
