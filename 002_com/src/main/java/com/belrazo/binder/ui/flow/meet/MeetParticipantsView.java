/*
 * Calls the participants presenter makes to show the member list, report invitees added after a
 * successful invite, and close the screen.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface MeetParticipantsView extends MvpView {

    void showAttendeeList(List<BinderMember> attendeeList);

    void notifyAttendeeItemsAdded(List<ContactInfo<?>> invitees);

    void onClose();
}
