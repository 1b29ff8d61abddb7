/*
 * Shows an image file in a crop view so the user can adjust the crop corners, then hands the
 * result to the activity-scoped DocScanViewModel. The file path arrives as a fragment argument in
 * onCreate and is decoded into the crop view in onResume, after onViewCreated has found that view.
 * On Done, the action bar is disabled and cropPage gets the bitmap, the crop points, the file name
 * and mCallback. The callback turns the bar back on and goes back up the navigation stack only
 * when it reports an update. Cancel goes back up at once.
 */
package com.belrazo.binder.ui.scan;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.navigation.Navigation;

import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import me.pqpo.smartcropperlib.view.CropImageView;

@RequiresApi(21)
public class CropDocFragment extends Fragment {
    /**
     * Argument key for the path of the image to crop; it is package-private so classes in this
     * package can build the fragment's arguments.
     */
    static final String ARG_CROP_FILE_NAME = "crop_file_name";
    private static final String TAG = CropDocFragment.class.getSimpleName();
    private String mCropFileName;
    private DocScanViewModel mViewModel;
    private ActionBarView mActionBar;
    private CropImageView mCropImageView;

    /**
     * Runs when cropPage finishes: it always turns the action bar back on, but leaves the screen
     * only when update is true, so a false result keeps the user on the crop view.
     */
    private final DocScanViewModel.Callback mCallback = new DocScanViewModel.Callback() {
        @Override
        public void onSuccess(boolean update) {
            ((LinearLayout) mActionBar).setEnabled(true);
            if (update) {
                returnManageView();
            }
        }
    };

    private final View.OnClickListener mActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Left is the Cancel button and right is the Done button, as labelled in
            // onViewCreated; any other id does nothing.
            if (R.id.btn_left_text == id) {
                Navigation.findNavController(v).navigateUp();
            } else if (R.id.btn_right_text == id) {
                ((LinearLayout) mActionBar).setEnabled(false);
                mViewModel.cropPage(mCropImageView.getBitmap(), mCropImageView.getCropPoints(), mCropFileName, mCallback);
            }
        }
    };

    private void returnManageView() {
        // Looks up the NavController from the crop view, so this needs the fragment's view to
        // exist.
        Navigation.findNavController(mCropImageView).navigateUp();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mCropFileName stays null, and onResume then loads nothing.
            mCropFileName = args.getString(ARG_CROP_FILE_NAME);
        }
        // Scoped to the activity, so the activity and its other fragments get this same view model
        // instance.
        mViewModel = ViewModelProviders.of(getActivity()).get(DocScanViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop_doc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActionBar = view.findViewById(R.id.crop_doc_title_bar);
        mActionBar.showLeftButtonAsNormal(R.string.Cancel);
        mActionBar.showRightButtonAsNormal(R.string.Done);
        mActionBar.setTitle(R.string.Crop);
        mActionBar.setOnClickListener(mActionBarClickListener);

        mCropImageView = view.findViewById(R.id.crop_doc_body);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The file is decoded again on every resume; BitmapFactory.decodeFile returns null if the
        // file cannot be decoded.
        if (!TextUtils.isEmpty(mCropFileName)) {
            mCropImageView.setImageToCrop(BitmapFactory.decodeFile(mCropFileName));
        }
    }
}
