/*
 * Hosts the attachment list of one to-do or flow, read from the fragment arguments, and lets the
 * user delete an item through a context menu and a confirm dialog. The presenter is created and
 * initialized in onCreate. It is told about the view in onViewCreated only after the adapter
 * exists, so its first fetch has somewhere to land through showAttachmentList. A confirmed delete
 * removes the row from the adapter at once, then asks the presenter to delete it remotely. Changes
 * are also forwarded to a target fragment that implements AttachmentsChangeListener.
 */
package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

public class TodoAttachmentsFragment extends
        MvpFragment<TodoAttachmentsPresenterImpl> implements TodoAttachmentsView,
        View.OnClickListener, SimpleBarConfigurationFactory {
    public static final String TAG = TodoAttachmentsFragment.class.getSimpleName();

    /**
     * Menu item id for the Delete entry; onContextItemSelected compares against it.
     */
    private static final int MENU_ITEM_DELETE_TODO_ATTACHMENT = 256;

    private RecyclerView.AdapterDataObserver dataObserver;
    private ContextMenuRecyclerView recyclerView;
    private TodoAttachmentsAdapter adapter;

    /**
     * Set as a side effect of getArgumentTodo: true for a plain to-do argument, false for a flow.
     * It decides which reference type a confirmed delete builds.
     */
    private boolean isTodo = false;

    /**
     * Implemented by a target fragment that wants to hear about attachment additions, updates and
     * deletions from this screen.
     */
    interface AttachmentsChangeListener {
        void onTodoAttachmentsChanged(List<EntityBase> add, List<EntityBase> update, List<EntityBase> delete);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new TodoAttachmentsPresenterImpl();
        // getArgumentTodo also sets isTodo, so this call fixes the flag before any delete can
        // happen.
        mPresenter.initialize(getArgumentTodo());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (ContextMenuRecyclerView) view.findViewById(R.id.recyclerView);
        registerForContextMenu(recyclerView);

        // Unwraps the arguments a second time, so the adapter holds its own to-do instance,
        // separate from the presenter's.
        adapter = new TodoAttachmentsAdapter(getArgumentTodo());
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Runs last so the adapter is already attached when the presenter's first fetch calls back
        // into showAttachmentList.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the observer and context-menu registration made in onViewCreated before the view
        // is torn down.
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }

        unregisterForContextMenu(recyclerView);

        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AbsTodo todo = getArgumentTodo();

        BinderObject binder = new BinderObject();
        binder.setObjectId(todo.getBinderId());
        // Delete is offered only when the binder is writable and the to-do is not completed;
        // otherwise the menu stays empty.
        if (binder.canWrite() && !todo.isCompleted()) {
            menu.add(0, MENU_ITEM_DELETE_TODO_ATTACHMENT, 0, R.string.Delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returns true for every item, so no other handler sees context item selections from this
        // fragment.
        if (itemId == MENU_ITEM_DELETE_TODO_ATTACHMENT) {
            // The menu position indexes the adapter. An out-of-range position gives null, and then
            // no dialog is shown.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (adapter != null) {
                showDeleteFlowAttachmentDialog(adapter.getItem(info.position));
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_image) {
            onRightButtonClick();
        } else if (R.id.btn_left_text == id) {
            onClose();
        }
    }

    private void onRightButtonClick() {
    }

    /**
     * Returns null when there are no arguments. A flow under arg_base_object wins over a to-do
     * under arg_todo. isTodo is set whenever a key is present, even if unwrapping yields null.
     */
    private AbsTodo getArgumentTodo() {
        AbsTodo todo = null;
        if (getArguments() == null) {
            return null;
        }
        if (getArguments().containsKey("arg_base_object")) {
            BinderFlowVO vo = (BinderFlowVO) Parcels.unwrap(getArguments().getParcelable("arg_base_object"));
            if (vo != null) {
                // The flow is cast through Object to fit the AbsTodo return type, whatever the
                // relation of the declared types.
                todo = (AbsTodo) (Object) vo.toBinderFlow();
            }
            isTodo = false;
        } else if (getArguments().containsKey("arg_todo")) {
            BinderTodoVO vo = (BinderTodoVO) Parcels.unwrap(getArguments().getParcelable("arg_todo"));
            if(vo != null) {
                todo = vo.toBinderTodo();
            }
            isTodo = true;
        }

        return todo;
    }

    @Override
    public void showAttachmentList(List<EntityBase> attachments) {
        if (adapter != null) {
            adapter.setData(attachments);
        }
    }

    @Override
    public void notifyAttachmentsAdded(List<EntityBase> list) {
        if (adapter != null) {
            adapter.addAttachments(list);
        }
    }

    @Override
    public void notifyAttachmentsChanged(List<EntityBase> add, List<EntityBase> update,
                                         List<EntityBase> delete) {
        // Forwarded only if the target fragment implements the listener; otherwise the change
        // stops here.
        Fragment frag = getTargetFragment();
        if (frag instanceof AttachmentsChangeListener) {
            ((AttachmentsChangeListener) frag).onTodoAttachmentsChanged(add, update, delete);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean host) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.showDefaultBackButton(0);
                actionBarView.hideRightButton();
                actionBarView.setTitle(getString(R.string.Attachments));
            }
        };
    }

    protected void onClose() {
        UIDevice.popFragment(getActivity());
    }

    /**
     * Stores the entity's object id and item id in the dialog extras, so onClickPositive can
     * rebuild a matching reference after the dialog closes. A null entity shows no dialog.
     */
    protected void showDeleteFlowAttachmentDialog(final EntityBase entity) {
        if (entity != null) {
            final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());

            builder.setMessage(ApplicationDelegate.getString(R.string.Are_you_sure_to_remove_this_attachment));
            // This fragment listens for both buttons, but only the positive one is handled, in
            // onClickPositive.
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            bundle.putString("objectId", entity.getObjectId());
            bundle.putString("itemId", entity.getId());
            builder.setExtras(bundle);
            AlertDialogFragment fragment = builder.create();
            showDialog(fragment, "delete_flow_attachment_dlg");
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialogFragment) {
        // The tag ties the callback to the dialog shown by showDeleteFlowAttachmentDialog; other
        // dialogs are ignored.
        if ("delete_flow_attachment_dlg".equals(dialogFragment.getTag())) {
            if (mPresenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String id = bundle.getString("itemId");
                // A to-do's attachments are binder references and a flow's are flow references,
                // which matches what the presenter's deleteAttachment dispatches on.
                if (isTodo) {
                    BinderReference entity = new BinderReference();
                    entity.setObjectId(objectId);
                    entity.setId(id);
                    deleteAttachment2(entity);
                } else {
                    FlowReference entity = new FlowReference();
                    entity.setObjectId(objectId);
                    entity.setId(id);
                    deleteAttachment2(entity);
                }
            }
        }
    }

    /**
     * Removes the row first so the list updates at once, then asks the presenter to delete it
     * remotely. With no adapter, nothing happens at all.
     */
    private void deleteAttachment2(EntityBase entity) {
        if (adapter != null) {
            adapter.removeAttachment(entity);
            if (mPresenter != null) {
                mPresenter.deleteAttachment(entity);
            }
        }
    }
}
