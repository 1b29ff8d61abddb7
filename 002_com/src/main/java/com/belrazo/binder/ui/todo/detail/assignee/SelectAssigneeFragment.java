/*
 * Lets the user pick an assignee and hands the choice back as an activity result instead of
 * assigning it here. A selectable BinderMember or a TeamMember is copied into a value object,
 * wrapped with Parceler under the "vo" extra, and the UI closes with RESULT_OK. The "No one"
 * header closes with RESULT_OK and no data. Clicking the right text button closes with
 * RESULT_CANCELED.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class SelectAssigneeFragment extends AbsAssigneeListFragment {

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For position 0 the adapter returns null, which falls into the "No one" branch below.
        UserObject item = (UserObject)l.getAdapter().getItem(position);
        if (item instanceof BinderMember) {
            BinderMember member = (BinderMember) item;
            // Viewers and disabled members cannot be picked: the click is ignored and the screen
            // stays open.
            boolean isDisabled = isViewer(member) || isDisabled(member);
            if (!isDisabled) {
                Intent data = new Intent();
                BinderMemberVO vo = new BinderMemberVO();
                vo.copyFrom((BinderMember) item);
                data.putExtra("vo", Parcels.wrap(vo));
                // The caller reads the "vo" extra and unwraps it with Parcels; the data type
                // differs between BinderMemberVO and TeamMemberVO.
                UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, data);
            }
        } else if (item instanceof TeamMember) {
            Intent data = new Intent();
            TeamMemberVO vo = new TeamMemberVO();
            vo.copyFrom((TeamMember) item);
            data.putExtra("vo", Parcels.wrap(vo));
            UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, data);
        } else if (item == null) {
            // No one
            UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, null);
        }
    }

    /**************************************************************************
     * View.OnClickListener Implementation
     **************************************************************************/
    @Override
    public void onClick(View v) {
        // Only the right text button is handled; cancelling returns no data.
        if (v.getId() == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }
}
