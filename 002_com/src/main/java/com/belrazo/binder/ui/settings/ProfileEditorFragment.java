/*
 * Edits the user's profile. Fields are filled from the current user, and on save the names, phone,
 * email and position are packed into a UserProfileVO for EditProfilePresenter. The avatar popup
 * offers camera, gallery or delete. Camera (request 3) and gallery (request 2) results both go to
 * the Crop library. The cropped bitmap becomes 1x, 2x and 4x avatar files that the presenter
 * uploads. Work and extension phones are shown read-only when present, and on each resume the
 * email field is disabled for organization members.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.UserProfileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import icepick.State;

import java.io.File;
import java.io.IOException;

/**
 * User Profile Editor page.
 */

public class ProfileEditorFragment extends MXFragment implements View.OnClickListener, TextView.OnEditorActionListener, SimpleBarConfigurationFactory, EditProfileView {
    private static final String TAG = ProfileEditorFragment.class.getSimpleName();

    private MXAvatarImageView avatarView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText workPhoneEdit;
    private EditText extPhoneEdit;
    private EditText positionEdit;
    private EditText orgNameEdit;
    private EditProfilePresenter presenter;

    @State
    String mPhotoTakenPath;
    private View avatarLayout;
    private View workPhoneRow;
    private View extPhoneRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new EditProfilePresenterImpl();
        // Created before any view exists; onViewCreated and the other callers still check it for
        // null.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile_editor, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.iv_avatar);
        avatarLayout = view.findViewById(R.id.avatar_layout);
        avatarLayout.setOnClickListener(this);
        firstNameEdit = view.findViewById(R.id.edt_first_name);
        lastNameEdit = view.findViewById(R.id.edt_last_name);
        emailEdit = view.findViewById(R.id.edit_profile_email);
        phoneEdit = view.findViewById(R.id.edit_profile_phone);
        // Only the phone field listens for the IME action, so pressing Done there saves the whole
        // form.
        phoneEdit.setOnEditorActionListener(this);
        workPhoneRow = view.findViewById(R.id.row_work_phone);
        workPhoneEdit = view.findViewById(R.id.edit_profile_work_phone);
        extPhoneRow = view.findViewById(R.id.row_ext_phone);
        extPhoneEdit = view.findViewById(R.id.edit_profile_ext_phone);
        positionEdit = view.findViewById(R.id.edt_position_name);
        orgNameEdit = view.findViewById(R.id.edt_org_name);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so a change in organization membership is picked up when
        // the user returns to the screen.
        if (presenter != null && emailEdit != null) {
            if (presenter.isOrgMember()) {
                emailEdit.setEnabled(false);
            } else {
                emailEdit.setEnabled(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is detached in onDestroy rather than when the view is destroyed, so it
        // stays attached for the fragment's whole life.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroy();
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Edit_Profile);
                actionbar.showLeftButtonAsNormal(R.string.Close);
                actionbar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveProfile();
            return true;
        }
        return false;
    }

    @Override
    public void showCurrentUserInfo(UserObject user) {
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        if (avatarView != null) {
            user.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String entityId, long totalSize, long downloadSize) {

                }

                @Override
                public void onComplete(String entityId, String path) {

                    avatarView.setAvatarPicture2x(path, UserNameUtil.getInitials(firstName, lastName));
                }

                @Override
                public void onError(String entityId, int errCode, String errMsg) {
                    avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(firstName, lastName));
                }
            });
        }
        emailEdit.setText(user.getEmail());
        String phoneNumber = user.getPhoneNum();
        // Phone, position and org name are written only when non-empty, so an empty value leaves
        // the field's existing text in place.
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneEdit.setText(phoneNumber);
        }
        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());

        // Work phone
        final boolean hasWorkPhone = !TextUtils.isEmpty(user.getWorkPhoneNum());
        // Work and extension phones are display-only: their fields are disabled and saveProfile
        // never reads them.
        if (hasWorkPhone) {
            workPhoneRow.setVisibility(View.VISIBLE);
            workPhoneEdit.setEnabled(false);
            workPhoneEdit.setText(user.getWorkPhoneNum());
        } else {
            workPhoneRow.setVisibility(View.GONE);
        }

        // Ext. Phone
        final boolean hasExtPhone = !TextUtils.isEmpty(user.getExtPhoneNum());
        if (hasExtPhone) {
            extPhoneRow.setVisibility(View.VISIBLE);
            extPhoneEdit.setEnabled(false);
            extPhoneEdit.setText(user.getExtPhoneNum());
        } else {
            extPhoneRow.setVisibility(View.GONE);
        }

        String position = user.getJobTitle();
        if (!TextUtils.isEmpty(position)) {
            positionEdit.setText(position);
        }

        // The org name comes from the interactor singleton, and saveProfile does not send it back.
        String orgName = MyProfileInteractorImpl.getInstance().getOrgName();
        if (!TextUtils.isEmpty(orgName)) {
            orgNameEdit.setText(orgName);
        }
    }

    @Override
    public void onClick(View viewClicked) {
        int id = viewClicked.getId();
        if (id == R.id.btn_left_text) {
            onClose();
        } else if (id == R.id.btn_right_text) {
            saveProfile();
        } else if (id == R.id.avatar_layout) {
            showAvatarMenu(avatarView);
        }
    }

    @Override
    public void updateAvatarView(UserObject user) {
        if (user != null) {
            // The 4x picture path is what is passed to setAvatarPicture2x here.
            String path = user.getPicture4x();
            if (avatarView != null) {
                avatarView.setAvatarPicture2x(path, UserNameUtil.getInitials(user.getFirstName(), user.getLastName()));
            }
        }
    }

    private void showAvatarMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Ids come from R.menu.change_avatar; each one starts camera capture, gallery pick
                // or deletion.
                if (id == R.id.take_photo) {
                    takePhoto();
                } else if (id == R.id.choose_picture) {
                    pickPhoto();
                } else if (id == R.id.delete_photo) {
                    deletePhoto();
                }

                return false;
            }
        });

        menu.inflate(R.menu.change_avatar);
        menu.show();
    }

    private void pickPhoto() {
        Log.d(TAG, "clickOnPickPhoto");
        // Request code 2 is matched in onActivityResult, which sends the picked image's Uri to
        // cropping.
        GalleryUtil.pickPhoto(this, 2);
    }

    private void takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()");

        // If no photo file can be created, the path is left unchanged and the camera is not
        // launched.
        File photoFile = ImageUtil.createPhotoFile();
        if (photoFile != null) {
            mPhotoTakenPath = photoFile.getAbsolutePath();
            Log.i(TAG, "clickOnTakePhoto(), mPhotoTakenPath={}", mPhotoTakenPath);
            // Request code 3 is matched in onActivityResult, which crops the file at
            // mPhotoTakenPath.
            CameraUtil.takePhoto(this, 3,
                    CameraUtil.getUriFromFile(photoFile));
        } else {
            Log.e(TAG, "Failed to call createPhotoFile()");
        }
    }

    private void deletePhoto() {
        Log.d(TAG, "clickOnDeletePhoto()");
        presenter.removeUserAvatar();
    }


    private void handleCroppedPhoto(Bitmap bmpSelected) {
        // A null bitmap, for example one that could not be loaded, is logged and nothing is
        // uploaded.
        if (bmpSelected == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }

        // All three avatar sizes are made from the same cropped bitmap and passed on together.
        String avatar1x = BitmapHelper.create1xAvatar(bmpSelected);
        String avatar2x = BitmapHelper.create2xAvatar(bmpSelected);
        String avatar4x = BitmapHelper.create4xAvatar(bmpSelected);

        if (presenter != null) {
            presenter.updateUserAvatar(avatar1x, avatar2x, avatar4x);
        }

        // The bitmap is recycled only after all three avatar files have been made, and whether or
        // not a presenter exists.
        ImageRecycler.recycle(bmpSelected);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 105:
                // When the first permission is granted, the action that was waiting is run again:
                // 105 retries takePhoto and 120 retries pickPhoto. A denial or empty result does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            case 120:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhoto();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);
        // Any result other than OK, such as a cancel, is ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // If the saved path is empty, the camera result is dropped without cropping.
                if (!TextUtils.isEmpty(mPhotoTakenPath)){
                    CameraUtil.cropImage(getActivity(), this, mPhotoTakenPath);
                }
            } else if (requestCode == 2) {
                CameraUtil.cropImage(getActivity(), this, data.getData());
            } else if (requestCode == Crop.REQUEST_CROP) {
                Log.d(TAG, "crop completed");
                try {
                    Uri contentUri = Crop.getOutput(data);
                    // The crop output Uri is read back as a full bitmap. An IOException is only
                    // logged, so the avatar stays as it was.
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentUri);
                    handleCroppedPhoto(photo);
                } catch (IOException e) {
                    Log.e(TAG, "Error when get bitmap from data.", e);
                }
            }
        }
    }

    @Override
    public void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private void saveProfile() {
        // The keyboard is hidden before saving. Only the phone number is trimmed; the names, email
        // and position are sent exactly as typed.
        AndroidUtils.hideSoftKeyboard(getActivity(), getView());
        UserProfileVO value = new UserProfileVO();
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        value.setFirstName(firstName);
        value.setLastName(lastName);
        String newPhoneNumber = phoneEdit.getText().toString().trim();
        value.setPhoneNum(newPhoneNumber);
        String newEmail = emailEdit.getText().toString();
        value.setEmail(newEmail);
        String newPosition = positionEdit.getText().toString();
        value.setPosition(newPosition);

        if (presenter != null) {
            presenter.save(value);
        }
    }
}
