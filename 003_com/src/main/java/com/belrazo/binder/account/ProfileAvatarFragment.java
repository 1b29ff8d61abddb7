/*
 * Lets the user replace or remove their profile picture. Taking a photo writes to a file whose
 * path is kept in photoTakenPath, and picking a photo returns a content Uri. Both results are sent
 * to a crop activity, and the cropped bitmap is saved as three thumbnails whose paths go to the
 * MemberPresenter. The presenter comes from the application client and has this fragment
 * registered as a listener. Its onSyncStarted callback redraws the avatar from the presenter's
 * picture Uri and names. The camera path is kept in the saved instance state so a camera result
 * can still find its file after the fragment is recreated.
 */
package com.belrazo.binder.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.MemberListener;
import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.io.File;
import java.net.URI;
import java.util.Map;

public class ProfileAvatarFragment extends BaseFragment implements View.OnClickListener,ActionBarProvider,MemberListener {
    public static final String TAG = ProfileAvatarFragment.class.getSimpleName();
    /**
     * Picture Uri last read from the presenter in onSyncStarted; only its path part is shown in
     * the view.
     */
    private URI avatarUri = null;
    private MXAvatarImageView avatarView = null;
    private Button takePhotoButton = null;
    private Button pickPhotoButton = null;
    private Button deletePhotoButton = null;
    private MemberPresenter presenter = null;

    /**
     * Absolute path of the file given to the camera; it is set in takePhoto and read when the
     * request 3 result arrives.
     */
    private String photoTakenPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered before any view exists, which is why onSyncStarted checks
        // avatarView for null.
        presenter = ApplicationDelegate.getClient().getMemberPresenter();
        presenter.addListener(this);
        if(savedInstanceState != null) {

            // Restores the camera target path so that a request 3 result arriving after recreation
            // can still be cropped.
            photoTakenPath = savedInstanceState.getString("photo_path");
            Logger.info(TAG, "onCreate(), mPhotoTakenPath = " + photoTakenPath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty or null path is not saved, so a restore leaves photoTakenPath null and the
        // camera branch skips cropping.
        if(!TextUtils.isEmpty(photoTakenPath)) {

            Logger.info(TAG, "onSaveInstanceState(), mPhotoTakenPath = " + photoTakenPath);
            outState.putString("photo_path",photoTakenPath);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Nulling the presenter after cleanup makes the null checks in saveAvatar,
            // deleteAvatar and onSyncStarted skip their presenter work.
            presenter.cleanup();
            presenter = null;
        }

        if (avatarView != null) {
            avatarView.setAvatarPictureResource(0);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean create) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Change);
                actionBarView.showLeftButtonAsNormal(R.string.Back);
                actionBarView.hideRightButton();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_avatar, container, false);

        avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
        // Called directly so the current picture, or the initials, appear as soon as avatarView
        // exists, without waiting for a sync.
        onSyncStarted();

        takePhotoButton = (Button) rootView.findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(this);

        pickPhotoButton = (Button) rootView.findViewById(R.id.btn_pick_photo);
        pickPhotoButton.setOnClickListener(this);

        deletePhotoButton = (Button) rootView.findViewById(R.id.btn_delete_photo);
        deletePhotoButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // btn_left_text pops this fragment, matching the Back button configured in
        // getActionBarConfig.
        int id = v.getId();
        if (id == R.id.btn_take_photo) {
            takePhoto();
        } else if (id == R.id.btn_pick_photo) {
            pickPhoto();
        } else if (id == R.id.btn_delete_photo) {
            deleteAvatar();
        } else if (id == R.id.btn_left_text) {
            AppUtils.popFragment(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult(), requestCode = " + requestCode
                + ", resultCode = " + resultCode);

        // request codes: 3 = camera, 2 = gallery pick, 4 = crop
        if (resultCode == Activity.RESULT_OK) {
            // If photoTakenPath is empty, for example because the camera was started but no path
            // was stored, the result is dropped.
            if (requestCode == 3) {
                if (!TextUtils.isEmpty(photoTakenPath)) {

                    CameraUtils.cropImage(ProfileAvatarFragment.this, 4, photoTakenPath);
                }
            } else if (requestCode == 2) {
                // The gallery result's data Uri goes to the same crop request code 4 as the camera
                // branch.
                CameraUtils.cropImage(ProfileAvatarFragment.this, 4, data.getData());
            } else if (requestCode == 4) {
                Logger.debug(TAG, "crop completed");
                // The cropped image arrives as a Bitmap extra under the key "data"; results that
                // are not RESULT_OK are ignored for every request code.
                Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                saveAvatar(bitmap);
            }
        }
    }

    /**
     * Writes the cropped bitmap as three thumbnails and hands their paths to updatePicture in the
     * order 50, 100, 200. The bitmap is recycled afterwards even when there is no presenter, so
     * the caller must not use it again.
     */
    private void saveAvatar(Bitmap bitmap) {

        String path50 = BitmapUtils.saveThumb50(bitmap);
        String path100 = BitmapUtils.saveThumb100(bitmap);
        String path200 = BitmapUtils.saveThumb200(bitmap);
        if(presenter != null)
            presenter.updatePicture(path50,path100,path200);
        ViewRecycler.recycleBitmap(bitmap);
    }


    /**
     * Updates the view first, showing picture 0 with the user's initials, and then asks the
     * presenter to clear the stored picture. The initials stay null when there is no presenter.
     * The return code from clearPicture is only logged.
     */
    private void deleteAvatar() {
        Logger.debug(TAG, "doDeletePhoto()");
        if (avatarView != null) {
            String initialize = null;
            if (presenter != null) {
                initialize = ContactItem.buildInitials(presenter.getFirstName(), presenter.getLastName());
            }
            avatarView.setAvatarImage(0, initialize);
        }
        if (presenter != null) {
            int nRet = presenter.clearPicture();
            Logger.debug("nRet =" + nRet);
        }

    }

    private void pickPhoto() {
        Logger.debug(TAG, "doPickPhoto");
        // Request code 2 routes the picker result to the gallery branch of onActivityResult.
        MediaUtil.startImagePicker(this, 2);
    }

    private void takePhoto() {
        Logger.debug(TAG, "doTakePhoto()");

        // The path is stored before the camera starts because the camera writes to this file and
        // onActivityResult later reads the path back.
        final File photoFile = PageSourceHelper.createPhotoFile();

        if (photoFile != null) {

            photoTakenPath = photoFile.getAbsolutePath();
            Logger.info(TAG, "doTakePhoto(), mPhotoTakenPath = " + photoTakenPath);

            // The file Uri is passed as the capture target with request code 3, the camera branch
            // of onActivityResult.
            CameraUtils.startImageCaptureWithUri(ProfileAvatarFragment.this,
                    3, Uri.fromFile(photoFile));
        }
        else
        {
            // No camera is started and the previous photoTakenPath is kept.
            Logger.error(TAG, "Failed to call PageSourceHelper.createPhotoFile()");
        }
    }

    /**
     * This and the other empty MemberListener callbacks below need no handling on this screen;
     * onSyncStarted is the only one with code.
     */
    @Override
    public void onDataCleared() {

    }

    @Override
    public void onMemberJoined(int nRet, String errorMsg) {

    }

    @Override
    public void onMemberInvited(int nRet, String errorMsg) {

    }

    @Override
    public void onMemberUpdated(int nRet, String errorMsg) {

    }

    @Override
    public void onMemberDeleted(int operationType, String binderId) {

    }
    @Override
    public void onMemberRemoved(int operationType, String binderId) {

    }

    @Override
    public void onMemberLeft(int operationType, String binderId) {

    }
    @Override
    public void onMemberSuspended(int nRet, String errorMsg) {

    }

    @Override
    public void onMemberRestored(int operationType, String binderId) {

    }

    @Override
    public void onTotalsUpdated(Map<String, Long> totals) {

    }
    /**
     * Re-reads the picture Uri and the first and last names on every sync start and on view
     * creation. The view gets the Uri's path, or null when there is no Uri, together with the
     * initials built from the names.
     */
    @Override
    public void onSyncStarted() {
        if (presenter != null) {
            avatarUri = presenter.getPictureUri();
            if (avatarView != null) {
                String avatarPath = null;
                if (avatarUri != null) {
                    avatarPath = avatarUri.getPath();
                }
                avatarView.setAlternateAvatar(avatarPath, ContactItem.buildInitials(presenter.getFirstName(), presenter.getLastName()));
            }
        }
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onStatsUpdated(Map<String, Long> stats) {

    }

    @Override
    public void onError() {
    }

    @Override
    public void onRefreshStarted() {

    }

    @Override
    public void onRefreshFinished() {

    }

    @Override
    public void onCountsUpdated(Map<String, Long> counts) {

    }
}
