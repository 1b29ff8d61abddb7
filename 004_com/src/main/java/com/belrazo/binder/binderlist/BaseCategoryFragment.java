/*
 * Shows the category list in a table whose footer holds Edit and New controls, and lets the user
 * pick, create, rename or delete a category. Taps go through onClick, onCellClick and
 * onCellAccessoryClick, which open input prompts or post BoardEvents on the shared bus. Results
 * come back through processEvent, which dispatches by event code to the handle methods and usually
 * closes the screen. The adapter is built in onCreate, before any view exists, while the footer is
 * inflated in onCreateView and wired in onViewCreated. Bus registration spans onCreate to
 * onDestroy.
 */
package com.belrazo.binder.binderlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.EmptyMeetListener;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.listener.OnCellAccessoryClickListener;
import com.belrazo.binder.widget.uitableview.view.UITableView;

public class BaseCategoryFragment extends BaseFragment2
        implements View.OnClickListener, ActionBarProvider, OnCellAccessoryClickListener, OnCellClickListener {

    protected UITableView tableView;
    protected CategoryListAdapter adapter;
    /**
     * Inflated detached in onCreateView, then attached to the table in onViewCreated, where the
     * Edit and New controls are looked up inside it.
     */
    private View footerView;
    protected Button editButton;
    protected Button newButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CategoryListAdapter();
        // The selected sequence is taken from the fragment arguments before any view exists, so
        // the checkmark is in place on the first draw.
        adapter.setSelectedSequence(getSelectedSequence());
        // Paired with the unregister in onDestroy; while registered, processEvent receives every
        // BoardEvent posted on the bus.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        footerView = inflater.inflate(R.layout.row_category_list_footer, null);
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableView = (UITableView) view.findViewById(R.id.tableView);
        tableView.addFooterView(footerView);
        tableView.setAdapter(adapter);
        tableView.setOnCellClickListener(this);
        tableView.setOnCellAccessoryClickListener(this);

        editButton = (Button) footerView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);
        newButton = (Button) footerView.findViewById(R.id.btn_new);
        newButton.setOnClickListener(this);
        // Both the footer rows and the buttons inside them get this listener, and onClick maps
        // each row and button pair to the same action.
        View newCategoryView = footerView.findViewById(R.id.rl_new_category);
        newCategoryView.setOnClickListener(this);
        View editCategoryView = footerView.findViewById(R.id.rl_edit_category);
        editCategoryView.setOnClickListener(this);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean touchActiveState) {
        // The right button is Done; onClick handles its id, btn_right_text, by finishing the
        // activity.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Categories);
                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (R.id.btn_left_text == id) {
            exitScreen();
        } else if (R.id.btn_right_text == id) {
            closeScreen();
        } else if (R.id.rl_new_category == id || R.id.btn_new == id) {
            promptCreate();
        } else if (R.id.rl_edit_category == id || R.id.btn_edit == id) {
            // Toggling edit mode also changes the adapter's row list (see toggleEditMode). Next
            // the footer switches to Done, with New disabled while editing, and the table is
            // redrawn to show the new rows and delete accessories.
            if (adapter == null) {
                return;
            }
            adapter.toggleEditMode();

            if (adapter.getEditMode()) {
                editButton.setText(R.string.Done);
                newButton.setEnabled(false);
            } else {
                editButton.setText(R.string.Edit);
                newButton.setEnabled(true);
            }

            // tableView is only set once onViewCreated has run.
            if (tableView != null) {
                tableView.reloadData();
            }
        }
    }

    /**
     * Finishes the whole hosting activity, whereas exitScreen pops only this fragment; both are
     * protected so subclasses can change them.
     */
    protected void closeScreen() {
        AppUtils.finishActivity(getActivity());
    }

    protected void exitScreen() {
        AppUtils.popFragment(getActivity());
    }

    /**
     * In edit mode a row tap offers a rename; otherwise it selects the category. getCategory
     * returns null for a row past the end, and promptRename ignores that null.
     */
    @Override
    public void onCellClick(View view, IndexPath indexPath) {
        if (adapter == null) {
            return;
        }
        final int row = indexPath.getRow();
        ContactItem category = adapter.getCategory(row);
        if (adapter.getEditMode()) {
            promptRename(category);
        } else {
            selectCategory(category);
        }
    }

    private void promptRename(ContactItem category) {
        // Same rule as the adapter's deletable flag: the default, business-library and marked categories are not
        // renamed. A null category from getCategory is ignored here.
        if (category == null || category.hasNoId() || category.isSelected() || category.isMarked()) {
            return;
        }

        // These keys are the ones handleRename reads back from the event bundle: categorySequence
        // holds the category id and textInput the current name.
        Bundle args = new Bundle();
        args.putLong("categorySequence", category.getContactId());
        args.putString("textInput", category.getCategory());
        // Request code 140 is the code that processEvent routes to handleRename and then to
        // closeScreen.
        super.showInput3(
                getString(R.string.Rename_Category),
                null,
                140,
                R.string.Rename,
                args);
        return;
    }

    private void promptCreate() {
        // Code 138 is the code that processEvent routes to handleCreate; no args bundle is passed
        // here.
        super.showInput3(
                getString(R.string.Category_Name),
                null,
                138,
                R.string.Create,
                null);
    }

    /**
     * The screen is closed before code 134 is posted with the category as its value, which can be
     * null when the row lay past the end of the list.
     */
    protected void selectCategory(ContactItem category) {
        closeScreen();
        BoardEvent event = new BoardEvent(134);
        event.setValue(category);
        EventBusHolder.getBus().post(event);
    }

    /**
     * Outside edit mode the accessory behaves like a plain row tap. In edit mode it posts code 139
     * with the category as the extra, and this fragment's own processEvent then passes that event
     * to handleDelete.
     */
    @Override
    public void onCellAccessoryClick(View view, IndexPath indexPath) {
        if (adapter == null) {
            return;
        }

        if (!adapter.getEditMode()) {
            onCellClick(view, indexPath);
            return;
        }

        final int row = indexPath.getRow();
        ContactItem category = adapter.getCategory(row);

        BoardEvent event = new BoardEvent(139);
        event.setExtra(category);
        EventBusHolder.getBus().post(event);
    }

    @Subscribe
    public void processEvent(final BoardEvent event) {
        // Code 140 renames and closes, 139 deletes and 142 reloads the list. Code 138 creates and
        // closes at once only on phones; on tablets the create listener closes the screen after
        // success. Any other code is ignored.
        switch (event.getCode()) {
            case 140:
                handleRename(event);
                closeScreen();
                break;

            case 138:
                handleCreate(event);
                if (AndroidUtils.isPhone(ApplicationDelegate.getContext())) {
                    closeScreen();
                }
                break;

            case 139:
                handleDelete(event);
                break;

            case 142:
                reloadCategories();
                break;
        }
    }

    protected void handleRename(BoardEvent event) {
        // An empty or missing name cancels the rename. Otherwise the id that promptRename stored
        // under categorySequence is passed with the new name to CategoryManager.
        String newName = event.getBundle().getString("textInput");
        if (TextUtils.isEmpty(newName)) {
            return;
        }
        long sequence = event.getBundle().getLong("categorySequence");
        CategoryManager.getInstance().addBinderToCategoryById(sequence, newName);
    }

    protected void handleCreate(final BoardEvent event) {
        String categoryName = event.getBundle().getString("textInput");
        if (TextUtils.isEmpty(categoryName)) {
            return;
        }
        // The progress dialog stays up until one of the two listener callbacks dismisses it.
        ProgressDialogs.show(getActivity(), ApplicationDelegate.getString(R.string.Create_Category));

        final BinderStore session = ApplicationDelegate.getClient().getBinderStore();
        session.setListener(new EmptyMeetListener() {
            @Override
            public void onPageSelected(ContactItem category) {
                ProgressDialogs.dismiss();

                // Tablets close here after the category is created; phones were already closed in
                // processEvent once handleCreate returned.
                if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
                    closeScreen();
                }

                // Each callback calls cleanup on the store after it has been answered.
                session.cleanup();

                // Posts the same code selectCategory uses, with the new category as the value.
                BoardEvent boardEvent = new BoardEvent(134);
                boardEvent.setValue(category);
                EventBusHolder.getBus().post(boardEvent);
            }

            @Override
            public void onSelectPageFailed(int errorCode, String errorMessage) {
                session.cleanup();

                ProgressDialogs.dismiss();
            }
        });
        // The listener is set before this call, so a reply has a callback to reach.
        session.createCategory(categoryName);
    }

    /**
     * Runs on code 142. It copies the manager's current list into the adapter and redraws the
     * table, so onViewCreated must already have set tableView.
     */
    protected void reloadCategories() {
        adapter.reload();
        tableView.reloadData();
    }

    protected void handleDelete(BoardEvent event) {
        // The extra is the ContactItem that onCellAccessoryClick attached. The delete goes through
        // CategoryManager, and the activity is closed without reloading the list.
        ContactItem category = (ContactItem)event.getExtra();
        CategoryManager.getInstance().deleteCategory(category);

        closeScreen();
    }

    private long getSelectedSequence() {
        // Without arguments this returns 0, and Bundle.getLong also returns 0 when the key is
        // absent, so the adapter then compares row ids against 0.
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getLong("selectedCategorySequence");
    }
}
