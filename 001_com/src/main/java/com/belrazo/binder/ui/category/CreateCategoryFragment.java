package com.belrazo.binder.ui.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

/**
 * Creates a category from the name typed in. The new category is posted as ActionEvent 130, as a
 * picked category is, and the screen closes.
 */
public class CreateCategoryFragment extends MvpFragment<CategoryPresenter> implements CategoryView,
        SimpleBarConfigurationFactory, View.OnClickListener {

    public static final String TAG = "create_category_fragment";

    private EditText nameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new CategoryPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_with_edit, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameText = (EditText) view.findViewById(R.id.editText);
        nameText.setHint(R.string.Category_Name);
        mPresenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Category_Name);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.showRightButtonAsNormal(R.string.Create);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (id == R.id.btn_right_text) {
            String name = nameText.getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                showProgress();
                mPresenter.createNewCategory(name);
            }
        }
    }

    @Override
    public void onCategoryCreateSuccess(UserCategory category) {
        UIDevice.destroyAdaptiveUI(getActivity());
        BusProvider.getInstance().post(new ActionEvent(category, ActionEvent.ACTION_CATEGORY_SELECTED));
    }

    @Override
    public void onCategoryCreateFailed(int errorCode, String message) {
    }

    @Override
    public void setListItems(List<UserCategory> items) {
    }

    @Override
    public void notifyItemsAdded(List<UserCategory> items) {
    }

    @Override
    public void notifyItemsDeleted(List<UserCategory> items) {
    }

    @Override
    public void notifyItemsUpdated(List<UserCategory> items) {
    }
}
