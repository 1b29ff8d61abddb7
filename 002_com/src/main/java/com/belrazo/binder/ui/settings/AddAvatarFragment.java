/*
 * Lets the user set a profile avatar by taking a camera photo or picking a gallery image, cropping
 * it, and handing three scaled copies to the presenter. A click starts the camera with request
 * code 3 or the gallery with request code 2. onActivityResult sends either result to the crop
 * screen, and the crop result is loaded as a Bitmap and passed to handleSelectedPhoto, which gives
 * the presenter three file paths. updateAvatarView shows the new picture and sets avatarUpdated,
 * which switches the right action-bar button from Skip to Done. The camera output path is kept in
 * saved state so it survives recreation of the fragment.
 */
package com.belrazo.binder.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.billing.YourPlanActivity;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.PageSourceHelper;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.io.IOException;

public class AddAvatarFragment extends MvpFragment<AddAvatarPresenter> implements View.OnClickListener, SimpleBarConfigurationFactory, AddAvatarView {

    private static final String TAG = AddAvatarFragment.class.getSimpleName();

    private MXAvatarImageView avatarView;
    private boolean avatarUpdated = false;

    /**
     * Absolute path of the file the camera writes into, set by takePhoto; Icepick writes it out in
     * onSaveInstanceState and reads it back in onCreate, and a code 3 result is ignored while it
     * is empty.
     */
    @State
    String mPhotoTakenPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here brings mPhotoTakenPath back before onActivityResult can run for a camera
        // result.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // A new presenter is made on every onCreate and initialized with no data; the view is
        // attached to it later, in onViewCreated.
        mPresenter = new  AddAvatarPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
        // Placeholder drawable shown until updateAvatarView replaces it with the chosen picture.
        avatarView.setAvatarPictureResource(R.drawable.meet_attendees_avatar);
        view.findViewById(R.id.take_photo_btn).setOnClickListener(this);
        view.findViewById(R.id.choose_picture_btn).setOnClickListener(this);
        if (mPresenter != null)
            mPresenter.onViewCreate(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState(), mPhotoTakenPath={}", mPhotoTakenPath);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.take_photo_btn) {
            takePhoto();
        } else if (id == R.id.btn_right_text) {
            // With the plan-information flag on, the plan screen is opened first, and skip still
            // runs afterwards; the same path serves both the Skip and the Done label.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_plan_information)) {
                Intent intent = new Intent(getActivity(), YourPlanActivity.class);
                startActivity(intent);
            }
            skip();
        } else if (id == R.id.choose_picture_btn) {
            pickPhoto();
        }
    }

    public void skip() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.add_avatar);
                actionbar.hideLeftButton();
                // The flag is read each time configure runs, so Done appears only after
                // updateAvatarView has accepted a non-empty path.
                if (avatarUpdated)
                    actionbar.showRightButtonAsNormal(R.string.Done);
                else
                    actionbar.showRightButtonAsNormal(R.string.Skip);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);
        // Cancelled or failed results fall through, so leaving the camera, gallery or crop screen
        // changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // The camera wrote into the file made by takePhoto, so cropping works from that
                // saved path rather than from the result Intent.
                if (!TextUtils.isEmpty(mPhotoTakenPath)) {
                    CameraUtil.cropImage(getActivity(), this, mPhotoTakenPath);
                }
            } else if (requestCode == 2) {
                // The gallery returns the picked image as the Intent's data URI, which goes
                // straight to the cropper.
                Uri uri = data.getData();
                CameraUtil.cropImage(getActivity(), this, uri);
            } else if (requestCode == Crop.REQUEST_CROP) {
                Log.d(TAG, "crop completed");
                try {
                    // Loads the cropped output URI into a full Bitmap through the content
                    // resolver; an IOException is only logged and the avatar stays unchanged.
                    Bitmap bmpSelected = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(data));
                    handleSelectedPhoto(bmpSelected);
                } catch (IOException e) {
                    Log.e(TAG, "Error when get bitmap from data.", e);
                }
            }
        }
    }

    private void takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()");

        File photoFile = PageSourceHelper.createPhotoFile();
        // If no photo file could be created, the camera is not launched and mPhotoTakenPath keeps
        // its old value.
        if (photoFile != null) {
            mPhotoTakenPath = photoFile.getAbsolutePath();
            Log.i(TAG, "clickOnTakePhoto(), mPhotoTakenPath={}", mPhotoTakenPath);
            // The file is turned into a URI for the camera to write into, and request code 3 ties
            // the result back to the camera branch of onActivityResult.
            CameraUtil.takePhoto(this, 3, CameraUtil.getUriFromFile(photoFile));
        } else {
            Log.e(TAG, "Failed to call createPhotoFile()");
        }
    }

    private void pickPhoto() {
        Log.d(TAG, "clickOnPickPhoto");
        GalleryUtil.pickPhoto(this, 2);
    }

    private void handleSelectedPhoto(Bitmap bmpSelected) {
        // A null bitmap stops here, so the presenter is not called and avatarUpdated stays false.
        if (bmpSelected == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }

        // Create avatar in 3 sizes
        String avatar1x = BitmapHelper.create1xAvatar(bmpSelected);
        String avatar2x = BitmapHelper.create2xAvatar(bmpSelected);
        String avatar4x = BitmapHelper.create4xAvatar(bmpSelected);
        // The presenter receives the three paths, passed smallest first; the view's label changes
        // only when updateAvatarView is later called with a non-empty path.
        if (mPresenter != null) {
            mPresenter.updateUserAvatar(avatar1x, avatar2x, avatar4x);
        }
        // The bitmap is recycled once all three sizes exist, whether or not a presenter was
        // present, so it must not be used after this line.
        ImageRecycler.recycle(bmpSelected);
    }

    @Override
    public void updateAvatarView(String path4x) {
        // An empty path, or a call before onViewCreated has found the image view, leaves both the
        // picture and the button label unchanged.
        if (!TextUtils.isEmpty(path4x) && avatarView != null) {
            avatarView.setAvatarPicture(path4x, null);
            avatarUpdated = true;
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant entry is checked: code 105 retries takePhoto and code 120 retries
        // pickPhoto when granted, and any other code or a denial does nothing.
        switch(requestCode){
            case 105:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            case 120:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhoto();
                }
                break;
        }
    }
}
