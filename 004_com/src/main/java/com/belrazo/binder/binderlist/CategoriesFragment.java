/*
 * Category screen that reacts to BoardEvent codes arriving on the Otto bus: 138 creates a category
 * from typed text, 139 deletes one, 140 renames one and 142 only redraws. Creating goes through
 * the client's BinderStore with a callback listener, while deleting and selecting work through the
 * CategoryManager singleton. selectCategory makes a category current and then posts event 141 so
 * other subscribers can follow the change.
 */
package com.belrazo.binder.binderlist;

import android.os.Bundle;
import android.text.TextUtils;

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
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressDialogs;

public class CategoriesFragment extends BaseCategoryFragment {

    @Override
    public ActionBarConfig getActionBarConfig(boolean portrait) {
        // Same title and Back button whatever the portrait flag says.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView bar) {
                bar.setTitle(R.string.Categories);
                bar.showLeftButtonAsNormal(R.string.Back);
                bar.showLeftButton();
            }
        };
    }

    @Override
    @Subscribe
    public void processEvent(BoardEvent event) {
        // Codes not listed are ignored. Create and rename reload right after their handler
        // returns, so the list is redrawn even while a create request is still pending.
        switch (event.getCode()) {
            case 138:
                handleCreate(event);
                reloadCategories();
                break;
            case 139:
                // No reloadCategories here, because handleDelete refreshes itself after resetting
                // the tabs.
                handleDelete(event);
                break;
            case 140:
                handleRename(event);
                reloadCategories();
                break;
            case 142:
                reloadCategories();
                break;
            default:
                break;
        }

    }

    @Override
    protected void handleCreate(final BoardEvent event) {
        Bundle args = event.getBundle();
        // The event must carry a bundle, since args is used without a null check; the name is read
        // under the key textInput.
        String categoryName = args.getString("textInput");
        // An empty name sends no create request and shows no progress.
        if (!TextUtils.isEmpty(categoryName)) {
            ProgressDialogs.show(getActivity(), ApplicationDelegate.getString(R.string.Create_Category));
            final BinderStore binder = ApplicationDelegate.getClient().getBinderStore();
            // Both outcomes call release() and dismiss the progress dialog. Only success makes the
            // new category current.
            binder.setListener(new EmptyMeetListener() {
                @Override
                public void onPageSelected(ContactItem category) {
                    ProgressDialogs.dismiss();
                    binder.cleanup();
                    CategoryManager.getInstance().setCurrentCategory(category);
                }

                @Override
                public void onSelectPageFailed(int errorCode, String errorMsg) {
                    binder.cleanup();
                    ProgressDialogs.dismiss();
                }
            });
            // Sent only after the listener is set, so even a quick reply reaches it.
            binder.createCategory(categoryName);
        }
    }

    @Override
    protected void handleDelete(final BoardEvent event) {
        // The extra must be a ContactItem, or this cast throws ClassCastException.
        ContactItem category = (ContactItem) event.getExtra();

        ContactItem selectedCategory = CategoryManager.getInstance().getCurrentCategory();
        // Clears the current category first when it is the one being deleted, matched by
        // getContactId(), so the selection never points at a deleted category.
        if (category != null && selectedCategory != null && category.getContactId() == selectedCategory.getContactId()) {
            CategoryManager.getInstance().setCurrentCategory(null);
        }

        // Remove it
        CategoryManager.getInstance().deleteCategory(category);

        // Redraw from the category list.
        reloadCategories();
    }

    @Override
    protected void selectCategory(ContactItem category) {
        // Reloads before setting the current category, then posts event 141 carrying the category
        // as its value.
        reloadCategories();
        CategoryManager.getInstance().setCurrentCategory(category);

        BoardEvent e = new BoardEvent(141);
        e.setValue(category);
        EventBusHolder.getBus().post(e);
    }
}
