/*
 * Shows a front-camera preview before a join and turns the two join buttons into presenter calls.
 * onCreate reads either a wrapped UserBinderVO or anonymous credentials from the arguments and
 * builds the presenter, and onViewCreated binds the views and then registers the fragment as the
 * presenter's view. Each button first asks for permissions. Anonymous joins go straight to the
 * credential-based joinMeet; other joins pick joinAudioCall or joinMeet by the binder's isUCMeet
 * flag. The presenter answers through the view methods, which navigate or show a dialog and then
 * finish the activity.
 */
package com.belrazo.binder.ui.meet.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.button.MaterialButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.BrandingAlertDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.meet.model.Meet;

import org.parceler.Parcels;

public class VideoPreviewFragment
        extends MvpFragment<VideoPreviewContract$Presenter> implements VideoPreviewContract$View, View.OnClickListener {
    /**
     * Builds the arguments for an anonymous join. onClick reads these same keys back, so the two
     * must stay in step; note the lower-case "sessioncode". The is_anonymous flag is what makes
     * onCreate set anonymousJoin.
     */
    public static Bundle newInstanceArgs(String email, String userName, String password,
            String sessionCode) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("userName", userName);
        bundle.putString("password", password);
        bundle.putString("sessioncode", sessionCode);
        //set as true
        bundle.putBoolean("is_anonymous", true);
        return bundle;
    }

    /**
     * Set only by the permission callback in onStart, so onResume cannot start the camera before
     * permission has been granted.
     */
    private boolean cameraPermissionGranted;
    private CameraView cameraView;
    private ImageView errorView;
    private MaterialButton joinWithVideoButton;
    private MaterialButton joinWithoutVideoButton;
    private Toolbar toolbar;
    private UserBinder userBinder;

    /**
     * True only when the arguments carry is_anonymous. It selects the credential-based join in
     * both click branches.
     */
    private boolean anonymousJoin;

    /**
     * The null check lets this run safely before onViewCreated has bound errorView.
     */
    private void setErrorVisible(boolean isVisible) {
        if (errorView != null) {
            errorView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The casts require the host to be an AppCompatActivity. The toolbar becomes the action bar
     * with the up arrow enabled, so tapping its close icon reaches onOptionsItemSelected.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
                    true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
            toolbar.setNavigationIcon(R.drawable.chat_action_close);
            // A LightingColorFilter multiplies by the first color and adds the second. Multiplying
            // by black zeroes the icon's own color, so the icon shows only the parsed added color.
            toolbar.getNavigationIcon().setColorFilter(
                    new LightingColorFilter(Color.BLACK, Color.parseColor("#8A8A8E")));
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The options menu must be enabled before onOptionsItemSelected will receive the home
        // item.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Without UserBinderVO, userBinder stays null, and the non-anonymous click paths then
        // return without joining.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            userBinder =
                    ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO")))
                            .toUserBinder();
        }
        if (getArguments() != null && getArguments().containsKey("is_anonymous")) {
            anonymousJoin = getArguments().getBoolean("is_anonymous", false);
        }
        // The presenter gets the binder here, before onViewCreated attaches the view, so
        // initialize runs before onViewCreate.
        mPresenter = new VideoPreviewPresenterImpl();
        mPresenter.initialize(userBinder);
    }

    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup,
            @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_video_preview, viewGroup, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        toolbar = view.findViewById(R.id.tool_bar);
        toolbar.setTitle(null);
        setupToolbar();
        cameraView = view.findViewById(R.id.video_preview);
        cameraView.setPreviewCallback(new CameraView.PreviewCallback() {
            public void onDataAvailable(byte[] data, int width, int height, int format, int rotation) {

            }
        });

        errorView = view.findViewById(R.id.iv_error);
        joinWithVideoButton = view.findViewById(R.id.join_with_video);
        joinWithVideoButton.setOnClickListener(this);
        joinWithoutVideoButton = view.findViewById(R.id.join_without_video);
        joinWithoutVideoButton.setOnClickListener(this);

        // The presenter gets the view only after every widget is bound, so its callbacks find a
        // ready screen.
        mPresenter.onViewCreate(this);
    }

    public void onStart() {
        super.onStart();
        // The error image shows by default and is hidden only once the preview starts. If
        // permission is denied or getFrontCameraId does not return 1, it stays visible.
        setErrorVisible(true);
        // The camera starts only from onAllPermissionsGranted. Nothing runs if permission is
        // refused.
        mPermissionHelper.checkAndRequestPermissions(getActivity(), 20210,
                new PermissionHelper.ResultListener() {
                    public void onAllPermissionsGranted(int requestCode) {
                        cameraPermissionGranted = true;
                        // The preview starts only when getFrontCameraId returns 1, and that value
                        // is passed as the facing.
                        if (MXCamerasUtil.getFrontCameraId() == 1) {
                            cameraView.setFacing(1);
                            cameraView.start();
                            setErrorVisible(false);
                        }
                    }
                });
    }

    public void onResume() {
        super.onResume();
        // Restarts the preview after onPause stopped it, under the same conditions as onStart.
        // isCameraOpened stops a second start when onStart's callback has already opened the
        // camera.
        if (!cameraView.isCameraOpened() && cameraPermissionGranted
                && MXCamerasUtil.getFrontCameraId() == 1) {
            cameraView.setFacing(1);
            cameraView.start();
            setErrorVisible(false);
        }
    }

    public void onPause() {
        super.onPause();
        // Stops the camera whenever the fragment leaves the foreground, including when a join
        // opens the next screen.
        cameraView.stop();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home
        if (menuItem.getItemId() == 16908332) {
            // Finishes the whole activity rather than popping just this fragment.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void showAlert(String message) {
        // Shows the alert with the application context, not the activity.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), message, null);
    }

    public void openAudioCall(Meet meet, Bundle bundle) {
        // Finishing after navigation keeps Back from returning to the preview.
        Navigator.navigateToAudioCall(getActivity(), meet, bundle);
        getActivity().finish();
    }

    public void navigateToMeet(String meetId) {
        Bundle bundle = new Bundle();
        Navigator.navigateToMeet(getContext(), bundle);
        getActivity().finish();
    }

    public void onClick(View view) {
        // The video branch asks for microphone and camera explicitly under request code 8210. The
        // no-video branch uses the overload that takes only a request code.
        if (view.getId() == R.id.join_with_video) {
            mPermissionHelper.checkAndRequestPermissions(getActivity(),
                    new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"},
                    8210, new PermissionHelper.ResultListener() {
                        public void onAllPermissionsGranted(int requestCode) {
                            // Anonymous joins use the credentials stored by newInstanceArgs and
                            // never touch userBinder.
                            if (anonymousJoin && getArguments() != null) {
                                Bundle arguments = getArguments();
                                mPresenter.joinMeet(arguments.getString("email"),
                                        arguments.getString("userName"),
                                        arguments.getString("password"),
                                        arguments.getString("sessioncode"), true);
                                return;
                            }

                            // With no binder there is nothing to join, so the tap is ignored.
                            if (mPresenter == null || userBinder == null) {
                                return;
                            }
                            // isUCMeet picks the audio-call path over a regular meet. true is
                            // passed on as withVideo in both cases.
                            if (userBinder.isUCMeet()) {
                                mPresenter.joinAudioCall(true);
                            } else {
                                mPresenter.joinMeet(true);
                            }
                        }
                    });
        } else if (view.getId() == R.id.join_without_video) {
            mPermissionHelper.checkAndRequestPermissions(getActivity(), 20190,
                    new PermissionHelper.ResultListener() {
                        public void onAllPermissionsGranted(int requestCode) {
                            // Same flow as the video branch, but with withVideo false.
                            if (anonymousJoin && getArguments() != null) {
                                Bundle arguments = getArguments();
                                mPresenter.joinMeet(arguments.getString("email"),
                                        arguments.getString("userName"),
                                        arguments.getString("password"),
                                        arguments.getString("sessioncode"), false);
                                return;
                            }

                            if (mPresenter == null || userBinder == null) {
                                return;
                            }
                            if (userBinder.isUCMeet()) {
                                mPresenter.joinAudioCall(false);
                            } else {
                                mPresenter.joinMeet(false);
                            }
                        }
                    });
        }
    }

    /**
     * Maps specific codes to localized texts; any other code falls back to the generic Meet-ID
     * message. For example, 60030 gives the incorrect-password text and 12345 the generic one.
     */
    public void showJoinError(int errorCode, String errorMessage) {
        String message;
        if (errorCode == 4) {
            message = ApplicationDelegate.getString(
                    R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo);
        } else if (errorCode == 60020) {
            message = ApplicationDelegate.getString(R.string.Meet_ended);
        } else if (errorCode == 60030) {
            message = ApplicationDelegate.getString(R.string.Incorrect_meeting_password);
        } else {
            message = ApplicationDelegate.getString(
                    R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }

        BrandingAlertDialog.Builder builder = new BrandingAlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so OK is the only way out, and OK finishes the activity.
        // The null check covers a fragment already detached when OK is pressed.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                Activity activity = getActivity();
                                if (null != activity) {
                                    activity.finish();
                                }
                            }
                        }
                );
        builder.show();
    }
}
