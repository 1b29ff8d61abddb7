package com.belrazo.binder.ui.shelf;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.Iterator;

/**
 * Adds binders to the category passed as "UserCategoryVO". The binders not yet in that category
 * are listed; a tapped binder is assigned to it and leaves the list.
 */
public class CategoryAddBindersFragment extends SelectBinderFragment {

    private static final String TAG = "CategoryAddBindersFragment";

    private UserCategory category;
    private UserCategoriesInteractor categoriesInteractor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserCategoryVO vo = Parcels.unwrap(getArguments().getParcelable("UserCategoryVO"));
        if (vo != null) {
            category = vo.toUserCategory();
        }
        categoriesInteractor = new UserCategoriesInteractorImpl();
        categoriesInteractor.init(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        categoriesInteractor.cleanup();
    }

    @Override
    public void setListItems(Collection<UserBinder> binders) {
        if (binders != null && category != null) {
            for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
                UserCategory binderCategory = it.next().getCategory();
                if (binderCategory != null && TextUtils.equals(binderCategory.getId(), category.getId())) {
                    it.remove();
                }
            }
        }
        super.setListItems(binders);
    }

    @Override
    protected void onBoardSelected(final UserBinder binder) {
        if (category == null) {
            return;
        }
        categoriesInteractor.assignToCategory(binder, category, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (mTopicListAdapter != null) {
                    mTopicListAdapter.remove(binder);
                    mTopicListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int errorCode, String description) {
                Log.w(TAG, "assignToCategory failed, errorCode={}, description={}", errorCode, description);
            }
        });
    }
}
