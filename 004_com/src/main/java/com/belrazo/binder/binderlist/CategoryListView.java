/*
 * Lists the user's categories in a table whose footer holds New and Edit controls, and carries out
 * create, rename, delete and select through bus events. Dialogs open through the hosting
 * DialogStackActivity with an event code. This view handles 138 (create) and 140 (rename), reading
 * the typed name from the event's textInput entry, as well as 139 (delete), which it posts itself,
 * and 142 (reload). It subscribes to the bus only while attached to a window. Changes are reported
 * to the Listener, and a selected or newly created category is announced by posting event 134.
 */
package com.belrazo.binder.binderlist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.EmptyMeetListener;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.listener.OnCellAccessoryClickListener;
import com.belrazo.binder.widget.uitableview.view.UITableView;

public class CategoryListView extends LinearLayout implements View.OnClickListener, OnCellAccessoryClickListener, OnCellClickListener {

    private UITableView tableView;
    private CategoryListAdapter adapter;
    private View footerView;

    private Button editButton;
    private Button newButton;
    /**
     * Optional; every call made through it is checked for null first.
     */
    private Listener listener;

    public interface Listener {
        void onCategoriesChanged();

        void onCategoryCreated(String name);
    }

    /**
     * The footer is inflated before bindViews, which adds it to the table, and inflating into this
     * view attaches the layout as its child; the highlighted row starts at the current category's
     * id.
     */
    public CategoryListView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        this.footerView = LayoutInflater.from(context).inflate(R.layout.row_category_list_footer, null);
        this.adapter = new CategoryListAdapter();
        adapter.setSelectedSequence(getSelectedCategorySequence());
        View contentView = LayoutInflater.from(context).inflate(R.layout.fragment_categories, this);
        bindViews(contentView);
    }

    private void bindViews(View v) {
        tableView = (UITableView) v.findViewById(R.id.tableView);
        tableView.addFooterView(footerView);
        tableView.setAdapter(adapter);
        tableView.setOnCellClickListener(this);
        tableView.setOnCellAccessoryClickListener(this);

        editButton = (Button) footerView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);

        newButton = (Button) footerView.findViewById(R.id.btn_new);
        newButton.setOnClickListener(this);

        footerView.findViewById(R.id.rl_new_category).setOnClickListener(this);
        footerView.findViewById(R.id.rl_edit_category).setOnClickListener(this);
    }

    @Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
        // After a create, the listener is notified at once only on phones; onCategoryCreated still
        // reaches it on every device when the create succeeds.
        case 138: {
            createCategory(event);
            if(AndroidUtils.isPhone(ApplicationDelegate.getContext())) {
                this.notifyListener();
            }
            break;
        } case 139: {
            deleteCategory(event);
            break;
        } case 140: {
            renameCategory(event);
            this.notifyListener();
            break;
        } case 142: {
            reloadTable();
            break;
        }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusHolder.getBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    public void onCellAccessoryClick(View view, IndexPath indexPath) {
        if (adapter == null) {
            return;
        }

        // Outside edit mode the accessory acts like a tap on the cell; in edit mode it posts 139,
        // which this view's own processEvent turns into a delete.
        if(!adapter.getEditMode()) {
            this.onCellClick(view, indexPath);
            return;
        }

        int row = indexPath.getRow();
        ContactItem item = adapter.getCategory(row);

        BoardEvent event = new BoardEvent(139);
        event.setValue(item);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onCellClick(View view, IndexPath indexPath) {
        if (adapter == null) {
            return;
        }
        int row = indexPath.getRow();
        ContactItem item = adapter.getCategory(row);

        // In edit mode a tap opens the rename dialog; otherwise it selects the category.
        if (adapter.getEditMode()) {
            showRenameDialog(item);
        } else {
            selectCategory(item);
        }
    }

    private void showRenameDialog(ContactItem item) {
        // Null, default (id-less) or business-library categories cannot be renamed.
        if (item == null || item.hasNoId() || item.isSelected()) {
            return;
        }
        Bundle bundle = new Bundle();
        // The value of getContactId() travels as "categorySequence" and is read back by
        // renameCategory() when the dialog posts event 140.
        bundle.putLong("categorySequence", item.getContactId());
        bundle.putString("textInput", item.getCategory());
        showInput2(ApplicationDelegate.getString(R.string.Rename_Category), null, 140, R.string.Rename, bundle);

    }

    public void showInput2(CharSequence title, CharSequence message, int eventType, int okResId, Bundle bundle){
        Context context = super.getContext();
        // Nothing is shown unless the view sits in a DialogStackActivity.
        if(context instanceof DialogStackActivity) {
            ((DialogStackActivity) context).showInput(title, message, eventType, okResId, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text || id == R.id.btn_left_text) {
            this.notifyListener();
        } else if (id == R.id.rl_new_category || id == R.id.btn_new) {
            showCreateDialog();
        } else if (id == R.id.rl_edit_category || id == R.id.btn_edit) {
            if (adapter == null) {
                return;
            }

            // While editing, New is disabled and the Edit button reads Done; the table is reloaded
            // so its rows redraw for the new mode.
            adapter.toggleEditMode();
            if (adapter.getEditMode()) {
                editButton.setText(R.string.Done);
                newButton.setEnabled(false);
            } else {
                editButton.setText(R.string.Edit);
                newButton.setEnabled(true);
            }

            if (tableView != null) {
                tableView.reloadData();
            }
        }
    }

    private void showCreateDialog() {
        // No bundle is sent; createCategory later reads the name from the textInput entry of the
        // event that comes back.
        showInput2(ApplicationDelegate.getString(R.string.Category_Name), null, 138, R.string.Create, null);
    }

    protected void renameCategory(BoardEvent event) {
        String input = event.getBundle().getString("textInput");
        // Empty or missing names are ignored. Otherwise the id stored by showRenameDialog and the
        // new name are passed to CategoryManager.
        if (!TextUtils.isEmpty(input)) {
            long categorySequence = event.getBundle().getLong("categorySequence");
            CategoryManager.getInstance().addBinderToCategoryById(categorySequence, input);
        }
    }

    protected void createCategory(BoardEvent event) {
        // The progress dialog is shown only for a name that is sent. Both callback paths dismiss it
        // and call binder.release().
        final String categoryName = event.getBundle().getString("textInput");
        if (!TextUtils.isEmpty(categoryName)) {
            ProgressDialogs.show(getContext(), ApplicationDelegate.getString(R.string.Create_Category));
            final BinderStore binder = ApplicationDelegate.getClient().getBinderStore();
            // The listener is installed before createCategory is called, so the result callback
            // has a handler to reach.
            binder.setListener(new EmptyMeetListener() {

                @Override
                public void onPageSelected(ContactItem item) {
                    ProgressDialogs.dismiss();
                    binder.cleanup();

                    // On success the new category is posted as 134, the same event selectCategory
                    // uses, and the typed name is passed to the listener.
                    BoardEvent ev = new BoardEvent(134);
                    ev.setValue(item);
                    EventBusHolder.getBus().post(ev);

                    if(listener != null) {
                        listener.onCategoryCreated(categoryName);
                    }
                }

                @Override
                public void onSelectPageFailed(int errorCode, String msg) {
                    binder.cleanup();
                    ProgressDialogs.dismiss();
                }
            });
            binder.createCategory(categoryName);
        }
    }

    /**
     * The adapter reloads its data before the table asks it for rows again.
     */
    private void reloadTable() {
        adapter.reload();
        tableView.reloadData();
    }

    /**
     * The value is the ContactItem posted by onCellAccessoryClick; listeners are told after
     * CategoryManager has deleted it.
     */
    private void deleteCategory(BoardEvent event) {
        CategoryManager.getInstance().deleteCategory((ContactItem) event.getValue());
        this.notifyListener();
    }

    private long getSelectedCategorySequence() {
        // Assumes a selected category always exists; its getContactId() value is used as the
        // sequence.
        ContactItem item = CategoryManager.getInstance().getCurrentCategory();
        return item.getContactId();
    }

    private void notifyListener() {
        if(listener != null) {
            listener.onCategoriesChanged();
        }
    }

    private void selectCategory(ContactItem item) {
        // The listener hears of the change before 134 is posted, and the category's display name
        // is reported last through onCategoryCreated.
        notifyListener();
        BoardEvent event = new BoardEvent(134);
        event.setValue(item);
        EventBusHolder.getBus().post(event);
        // Re-read after posting the event, so the highlight follows the selection CategoryManager
        // reports at that point.
        adapter.setSelectedSequence(getSelectedCategorySequence());
        if (listener != null) {
            listener.onCategoryCreated(BinderDisplayUtils.getCategoryName(item));
        }
    }
}
