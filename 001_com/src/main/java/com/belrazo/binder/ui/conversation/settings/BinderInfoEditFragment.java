/*
 * Lets the user edit a binder's cover, name and description, passing every change to a
 * BinderInfoEditPresenter. onCreate unwraps the binder given under the "vo" argument and
 * initializes the presenter with it before any view exists. onViewCreated binds the rows and then
 * hands this view to the presenter, which loads the binder and calls updateViews back. Tapping a
 * row pushes a child editor or the cover chooser with this fragment as target. The name editor
 * calls back into updateBinderName, and cover choices come back through onActivityResult.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.timeline.create.ChooseCoverFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class BinderInfoEditFragment extends MvpFragment<BinderInfoEditPresenter> implements View.OnClickListener, SimpleBarConfigurationFactory, BinderInfoEditView {
    public static final String TAG = "binder_info_edit_fragment";

    /**
     * Stays null when the arguments carry no UserBinderVO; openNameEditor reads the current name
     * from it.
     */
    private UserBinder binder;

    private RelativeLayout layoutBinderCover;
    protected BinderCoverContainer mBinderCover;
    private TextView tvBinderName;
    private TextView tvDescription;

    /**
     * The action bar gets a back button and the Edit title, and no right button.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.setTitle(BinderInfoEditFragment.this.getString(R.string.Edit));
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The argument is a Parceler-wrapped object. The instanceof check skips any other type
            // and leaves binder null.
            final Object vo = Parcels.unwrap(getArguments().getParcelable("vo"));
            if (vo instanceof UserBinderVO) {
                binder = ((UserBinderVO) vo).toUserBinder();
            }
        }

        // The presenter is created and initialized here, in onCreate, so it already has its
        // interactor when onViewCreated attaches the view.
        mPresenter = new BinderInfoEditPresenterImpl();
        mPresenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_binder_info_edit, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every tappable row shares this fragment as its listener, and onClick dispatches on the
        // row id.
        layoutBinderCover = (RelativeLayout) view.findViewById(R.id.layout_binder_cover);
        layoutBinderCover.setOnClickListener(this);
        mBinderCover = (BinderCoverContainer) view.findViewById(R.id.binder_cover);
        tvBinderName = (TextView) view.findViewById(R.id.tv_binder_name);
        view.findViewById(R.id.layout_binder_name).setOnClickListener(this);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        view.findViewById(R.id.layout_description).setOnClickListener(this);

        // Attaching the view makes the presenter start the interactor load, whose success callback
        // fills the rows through updateViews.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The presenter calls this after a load, after an update, and after a failed rename or cover
     * change, so it redraws all three rows from the given binder. The description is read from the
     * presenter's interactor rather than from the argument. When it is null or empty, the row
     * shows the Description label instead.
     */
    @Override
    public void updateViews(UserBinder userBinder) {
        if (mBinderCover != null) {
            mBinderCover.showBorder(false);
            mBinderCover.showCover(userBinder);
        }

        if (tvBinderName != null) {
            tvBinderName.setText(BinderUtil.getDisplayTitle(userBinder));
        }

        String description = mPresenter.getDescription();
        if (tvDescription != null) {
            if (!TextUtils.isEmpty(description)) {
                tvDescription.setText(description);
            } else {
                tvDescription.setText(getString(R.string.Description));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // btn_left_text is the action bar back button id; it closes this screen.
        if (viewId == R.id.layout_binder_cover) {
            showCoverChooser();
        } else if (viewId == R.id.layout_binder_name) {
            openNameEditor();
        } else if (viewId == R.id.layout_description) {
            openDescriptionEditor();
        } else if (R.id.btn_left_text == viewId) {
            closeFragment();
        }
    }

    private void showCoverChooser() {
        // Request code 103 is one of the codes handleChooseCoverResult accepts, so the chosen
        // cover comes back through onActivityResult.
        Fragment f = Fragment.instantiate(getActivity(), ChooseCoverFragment.class.getName(), null);
        f.setTargetFragment(this, 103);
        UIDevice.pushFragment(getActivity(), f, null, false);
    }

    private void openDescriptionEditor() {
        String description = mPresenter.getDescription();
        // Null and empty descriptions are both passed as an empty string, so the editor never
        // receives null.
        if (TextUtils.isEmpty(description)) {
            description = "";
        }

        BinderDescriptionEditorFragment f = new BinderDescriptionEditorFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        // Request code 0 is not among the codes handleChooseCoverResult acts on, so a result from
        // this editor changes nothing there.
        f.setTargetFragment(this, 0);
        UIDevice.pushFragment(getActivity(), f, args, true, "BinderDescriptionEditorFragment");
    }

    private void openNameEditor() {
        BinderNameEditorFragment f = new BinderNameEditorFragment();
        Bundle args = new Bundle();
        // The name comes from this fragment's binder copy. BinderNameEditorFragment reads it under
        // ARG_NAME and calls updateBinderName when the user submits.
        args.putString("binder_name", binder.getName());
        f.setTargetFragment(this, 0);
        UIDevice.pushFragment(getActivity(), f, args, true, BinderNameEditorFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are passed on; the handler then filters them by request code.
        if (resultCode == Activity.RESULT_OK) {
            handleChooseCoverResult(requestCode, resultCode, data);
        }
    }

    private void handleChooseCoverResult(int requestCode, int resultCode, Intent data) {
        String sourcePath;
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onChooseBinderCoverResult(), requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
            return;
        }
        sourcePath = null;
        // take photo, pick photo or choose cover
        if (requestCode == 101 || requestCode == 102 || requestCode == 103) {
            // The chooser is popped before the URI is read, so it closes even when the result
            // carries no URI.
            UIDevice.popFragment(getActivity());

            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            String scheme = uri.getScheme();
            Log.i(TAG, "onActivityResult(), scheme = " + scheme); // file / content / null
            if (scheme != null) {
                if (scheme.equals("content")) {
                    sourcePath = GalleryUtil.getFilePathFromContent(ApplicationDelegate.getContext(), uri);
                } else {
                    sourcePath = uri.getPath();
                }
            } else {
                sourcePath = uri.getPath();
            }
            Log.i(TAG, "onActivityResult(), path = " + sourcePath);

            if (!TextUtils.isEmpty(sourcePath)) {
                // The thumbnail is shown at once from the local file, before the presenter passes
                // the path to the interactor. If that update fails, the presenter redraws the
                // cover from the binder.
                mBinderCover.showThumbnail(Uri.parse(Scheme.FILE.wrap(sourcePath)));
                updateBinderCover(sourcePath);
            } else {
                Log.w(TAG, "onActivityResult(), path is empty");
            }
        }
    }

    /**
     * The description label is not set here. It changes only when the presenter later calls
     * updateViews.
     */
    public void updateDescription(String newDescription) {
        if (mPresenter != null) {
            mPresenter.updateDescription(newDescription);
        }
    }

    /**
     * The label shows the new name at once, before the rename completes. A failed rename makes the
     * presenter redraw it from the binder.
     */
    public void updateBinderName(String newName) {
        if (mPresenter != null) {
            mPresenter.updateBinderName(newName);
        }
        if (tvBinderName != null) {
            tvBinderName.setText(newName);
        }
    }

    /**
     * Called with a picked cover file path; the presenter ignores empty paths.
     */
    public void updateBinderCover(String coverPath) {
        if (mPresenter != null) {
            mPresenter.updateBinderCover(coverPath);
        }
    }

    private void closeFragment() {
        UIDevice.popFragment(getActivity());
    }
}
