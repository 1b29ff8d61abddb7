/*
 * First step of binder creation: collects a topic and moves on to a review screen. onViewCreated
 * builds its own CreateBinderPresenterImpl. Action-bar clicks go to the presenter's onPrev and
 * onNext, which call back into back and showPreview here. The soft input mode is switched to
 * adjust-pan while the view exists and reset in onDestroyView.
 */
package com.belrazo.binder.ui.timeline.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrazo.binder.R;
import com.belrazo.binder.timeline.ReviewFragment;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

public class CreateBinderFragment extends MvpFragment<CreateBinderPresenter> implements View.OnClickListener, SimpleBarConfigurationFactory, CreateBinderView {

    public static String TAG = "create_binder_fragment";

    private EditText topicInput;
    private ImageButton coverPlaceholderButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_create_binder, container, false);
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.btn_left_text == id) {
            mPresenter.onPrev();
        } else if (R.id.btn_right_text == id) {
            mPresenter.onNext();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Change soft input mode for activity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // A new presenter is made for each created view and must exist before any click reaches
        // onClick; initialize gets no data here.
        mPresenter = new CreateBinderPresenterImpl();
        mPresenter.initialize(null);
        mPresenter.onViewCreate(this);

        topicInput = (EditText) view.findViewById(R.id.et_topic);
        // Posting defers showing the keyboard until the field has been attached and laid out.
        topicInput.post(new Runnable() {
            @Override
            public void run() {
                if (topicInput != null) {
                    AndroidUtils.showSoftKeyboard(getActivity(), topicInput);
                }
            }
        });

        coverPlaceholderButton = (ImageButton) view.findViewById(R.id.btn_cover_placeholder);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the adjust-pan mode set in onViewCreated, so later screens in the same activity
        // do not keep it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Binder_Topic);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.showRightButtonAsBold(R.string.Next);
            }
        };
    }

    @Override
    public void back() {
        getActivity().onBackPressed();
    }

    @Override
    public void showPreview() {
        // Writes the topic into this fragment's own arguments bundle and passes that same bundle
        // to ReviewFragment, so every argument given to this fragment travels along; getArguments
        // must not be null here.
        Bundle args = getArguments();
        args.putString("initial_topic", topicInput.getText().toString());
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ReviewFragment.class, args);
    }
}
