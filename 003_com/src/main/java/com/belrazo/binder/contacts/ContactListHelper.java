/*
 * Maps an integer invite-type code to the InviteContactsModel held by the matching singleton
 * screen model. Several codes share one model; for example, codes 3, 5 and 8 all resolve to the
 * meet-creation model. InviteMembersFragment uses it to clear and inspect the selection for its
 * own invite type.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.ContactInviteModel;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.CreateChatModel;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.InviteMembersModel;
import com.belrazo.binder.board.InviteTeamModel;
import com.belrazo.binder.board.InviteToBinderViewModel;
import com.belrazo.binder.board.MemberSelectionModel;
import com.belrazo.binder.board.ScheduleMeetModel;

public class ContactListHelper {

    /**
     * Codes 1 to 14 each resolve to a model. Any other value, such as 0 or 15, leaves
     * contactsModel null, so callers must handle a null result.
     */
    public static InviteContactsModel getDataForType(int type) {
        InviteContactsModel contactsModel = null;
        switch (type) {
            case 1:
                contactsModel = CreateBinderModel.getInstance().getContactsModel();
                break;
            case 2:
            case 11:
                contactsModel = CreateChatModel.getInstance().getContactsModel();
                break;
            case 3:
            case 5:
            case 8:
                contactsModel = CreateMeetModel.getInstance().getContactsModel();
                break;
            case 4:
            case 10:
                contactsModel = InviteToBinderViewModel.getInstance().getContactModel();
                break;
            case 6:
                contactsModel = MemberSelectionModel.getInstance().getContactsModel();
                break;
            case 7:
                contactsModel = ScheduleMeetModel.getInstance().getContactModel();
                break;
            case 9:
                contactsModel = ContactInviteModel.getInstance().getContactsModel();
                break;
            case 12:
                contactsModel = InviteTeamModel.getInstance().getContactsModel();
                break;
            case 13:
            case 14:
                contactsModel = InviteMembersModel.getInstance().getContactsModel();
                break;
        }
        return contactsModel;
    }

    /**
     * Cleans up only CreateBinderModel, the model behind code 1; the other models keep their
     * state.
     */
    public static void resetSource() {
        CreateBinderModel.getInstance().cleanup();
    }


}
