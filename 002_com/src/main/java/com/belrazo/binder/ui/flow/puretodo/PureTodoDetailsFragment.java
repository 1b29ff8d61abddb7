/*
 * Shows the details of a single to-do and offers its copy and delete actions. The header view
 * comes from PureTodoViewHolder, and the more button is shown only while the to-do is editable. A
 * chosen popup item is passed to PureTodoDetailsPresenterImpl by its numeric id. The presenter
 * then calls back into selectTargetBinder, which opens the binder chooser. When the operation
 * finishes, the presenter calls the success methods here, which show a toast.
 */
package com.belrazo.binder.ui.flow.puretodo;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

/**
 * <pre>
 *     Fragment for viewing details of a PureTodo
 * </pre>
 */
public class PureTodoDetailsFragment extends AbsFlowDetailsFragment<PureTodoDetailsPresenterImpl, BinderTodo, PureTodoViewHolder>
        implements PureTodoDetailsView {

    @Override
    protected PureTodoDetailsPresenterImpl getPresenter() {
        return new PureTodoDetailsPresenterImpl();
    }

    @Override
    protected PureTodoViewHolder createHeaderViewHolder() {
        // The layout is inflated with no parent because the base class decides where the header is
        // attached.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_flow_todo_details, null, false);
        return new PureTodoViewHolder(getContext(), view, this);
    }

    @Override
    protected void checkMoreButton() {
        // The button may not exist yet, so visibility is only applied once it is bound.
        if (mMoreBtn != null) {
            mMoreBtn.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean canEdit() {
        // Editing needs a loaded flow that is not completed and write access to the binder, so a
        // completed to-do cannot be edited even by a writer.
        return mFlow != null && !mFlow.isCompleted() && super.canWrite();
    }

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected void onMoreBtnClicked(View v) {
        // Items are kept as id and title pairs, so the same ids can drive the popup and
        // dispatchMenuAction.
        List<ActionItem> items = new ArrayList<>();

        // Defaults to true so that Copy to is still offered when there is no ACL manager. When
        // there is one, its internal-sharing rule decides.
        boolean shareFilesInternally = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            shareFilesInternally = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        if (shareFilesInternally) {
            items.add(new ActionItem(1004, R.string.Copy_to));
        }

        items.add(new ActionItem(1002, R.string.Delete));

        PopupMenu popupMenu = new PopupMenu(getActivity(), v);

        for (int i = 0; i < items.size(); i++) {
            ActionItem actionItem = items.get(i);
            // The action id becomes the menu item id, which is how onMenuItemClick gets it back.
            popupMenu.getMenu().add(Menu.NONE, actionItem.getActionId(), 0, actionItem.getTitleResId());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dispatchMenuAction(item.getItemId());
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Maps popup ids to actions: 1002 deletes, 1004 copies and 1008 moves. Any other id does
     * nothing.
     */
    private void dispatchMenuAction(int action) {
        switch (action) {
            case 1002:
                deletePureTodo();
                break;
            case 1008:
                clickOnMove();
                break;
            case 1004:
                clickOnCopyTo();
                break;
        }
    }

    private void clickOnMove() {
        Log.i(TAG, "clickOnMove");
        if (mPresenter != null) {
            // true marks a move. The presenter stores the flag and reads it again once the copy
            // completes.
            mPresenter.copyOrMoveTo(true);
        }
    }

    private void clickOnCopyTo() {
        Log.i(TAG, "clickOnCopyTo");
        if (mPresenter != null) {
            mPresenter.copyOrMoveTo(false);
        }
    }

    public void deletePureTodo() {
        if (mPresenter != null) {
            mPresenter.deletePureTodo();
        }
    }

    @Override
    public void selectTargetBinder(boolean isMove) {
        // These arguments configure ForwardBinderFragment. The chosen binder comes back to the
        // presenter later as an ACTION_BINDER_PURE_TODO_COPY_MOVE event.
        Bundle args = new Bundle();
        args.putInt("action_id", 192);
        args.putInt("arg_start_from_tag", 3);
        // The current binder is listed as a target for a copy but left out for a move.
        args.putBoolean("show_current_binder", !isMove);

        if (mBaseObject != null) {
            // The source binder id is sent only when the base object has been loaded.
            args.putString("sourceBoardId", mBaseObject.getBinderId());
        }

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ForwardBinderFragment.class, args);
    }

    @Override
    public void showMoveSuccessMessage() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCopySuccessMessage() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean hasAddFile() {
        // Starts as true, so adding files is allowed unless a registered chat controller's config
        // turns it off.
        boolean enabled = true;
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(),
                "ChatController");
        if (chatController != null && chatController.getChatConfig() != null) {
            enabled = chatController.getChatConfig().isAddFileEnabled();
        }

        // All three must hold: a presenter exists, the presenter allows it and the chat config
        // allows it.
        return mPresenter != null && mPresenter.hasAddFile() && enabled;
    }
}
