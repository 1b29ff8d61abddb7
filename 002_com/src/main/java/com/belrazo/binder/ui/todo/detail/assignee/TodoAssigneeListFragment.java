/*
 * Applies the chosen assignee to mBinderTodo immediately through the presenter and then closes the
 * screen. A BinderMember who is a viewer is ignored, while a TeamMember and the "No one" header
 * are always applied, the latter as a null assignee. The right text button closes without changes,
 * and the left one pops back.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class TodoAssigneeListFragment extends AbsAssigneeListFragment {
    private void closeView() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Null here means the header row at position 0.
        UserObject item = (UserObject) l.getAdapter().getItem(position);

        if (item instanceof BinderMember) {

            // Only viewers are refused here; a disabled member who is not a viewer can still be
            // assigned.
            if(!isViewer((BinderMember) item)) {
                mPresenter.assignTo(mBinderTodo, item);
                closeView();
            }
        } else if (item instanceof TeamMember) {
            // closeView runs right after assignTo starts, without waiting for the interactor's
            // callback.
            mPresenter.assignTo(mBinderTodo, item);
            closeView();
        } else if (item == null) {
            // No one
            mPresenter.assignTo(mBinderTodo, null);
            closeView();
        }
    }

    /**************************************************************************
     * View.OnClickListener Implementation
     **************************************************************************/
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right button closes the whole adaptive UI, while the left one only pops this
        // fragment off the stack.
        if (id == R.id.btn_right_text) {
            closeView();
        } else if (id == R.id.btn_left_text) {
            UIDevice.popFragment(getActivity());
        }
    }
}
