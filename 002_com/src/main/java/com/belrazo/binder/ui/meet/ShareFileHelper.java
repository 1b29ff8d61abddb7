/*
 * Runs the meeting's content-sharing flow for a host fragment. showFileSelector opens a
 * FileImportFragment whose entry ids route to gallery, camera, local storage, binder pages,
 * location, web note, web clip, whiteboard, remote desktop and cloud-provider actions; the media,
 * local-storage and location entries first request runtime permissions. Results return by three
 * routes: the host forwards onActivityResult here, the event bus delivers ActionEvents to
 * onSubscribeEvent, and LocationCallback calls onActivityResult directly. Every route ends in an
 * OnShareFileCallback method. The constructor registers on the bus and cleanup unregisters and
 * drops the callback, so each delivery reads the callback field afresh and skips when it is null.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.local.LocalFileExplorerFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.importer.RepositoriesFragment;
import com.belrazo.binder.ui.location.LocationFragment;
import com.belrazo.binder.ui.provider.CloudStorageServiceProvider;
import com.belrazo.binder.ui.share.ShareReceiveHelper;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.PageSourceHelper;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.xeagent.XeAgentLoginFragment;
import com.belrazo.binder.ui.xeagent.XeAgentManager;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.parceler.Parcels;

public class ShareFileHelper {

    /**
     * Package-visible so LocationCallback logs under the same tag.
     */
    static final String LOG_TAG = "ShareFileHelper";

    /**
     * Starts picker activities and receives their results. It is package-visible so the location
     * listener and callback can toggle its progress indicator. Every entry point checks that it
     * still has an activity before using it.
     */
    final Fragment hostFragment;
    private final PermissionHelper permissionHelper;
    /**
     * The receiver of every share; cleanup sets it to null. Each delivery copies it into a local
     * first, so a cleanup between check and call cannot cause a null dereference.
     */
    private OnShareFileCallback callback;

    /**
     * Created on the first showFileSelector call and reused by later calls; its listener closes
     * over this helper.
     */
    private FileImportFragment fileImportFragment;

    public ShareFileHelper(Fragment fragment, PermissionHelper permissionHelper,
                           OnShareFileCallback callback) {
        this.hostFragment = fragment;
        this.permissionHelper = permissionHelper;
        this.callback = callback;
        // After this the bus holds a reference to the helper until cleanup unregisters it, and
        // onSubscribeEvent receives posted ActionEvents.
        BusProvider.getInstance().register(this);
    }

    public interface OnShareFileCallback {
        void onShareWhiteboard();

        void onShareFile(String path);

        void onShareVideoFile(ImageProcessor.VideoInfo info);

        void onShareGeoLocation(ImageProcessor.BitmapInfo info, String filename);

        void onShareWebUrl(String url, String title);

        void onShareWebNote(String path, String filename);

        void onShareBinderFiles(String binderId, List<BinderFile> files);

        void onShareRemoteDesktopFile(XeAgent agent, Entry file);
    }

    /**
     * The gallery opens in one of two modes that use different request codes. It allows several
     * photos (REQUEST_GET_PHOTOS) normally, or one photo (REQUEST_GET_PHOTO) when the
     * enable_app_in_container flag is on.
     */
    private void pickPhotosFromGallery() {
        final FragmentActivity activity = hostFragment.getActivity();
        // Without an activity no permission dialog can be shown, so the request is dropped without
        // a log.
        if (activity == null) {
            return;
        }

        permissionHelper.checkAndRequestPermissions(activity, 20151,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        // The grant can arrive after the fragment has lost its activity; starting
                        // a picker then would have nothing to return to, so it only logs.
                        if (isFragmentDetached()) {
                            Log.w(LOG_TAG, "pickPhotos: original fragment is destroyed!!");
                            return;
                        }
                        if (!Flaggr.getInstance().isEnabled(R.bool.enable_app_in_container)) {
                            GalleryUtil.pickPhotos(hostFragment.getContext(), hostFragment,
                                    REQUEST_GET_PHOTOS);
                        } else {
                            GalleryUtil.pickPhoto(hostFragment, REQUEST_GET_PHOTO);
                        }
                    }
                });
    }

    /**
     * The source of the picked file depends on the container flag. With the flag on, the system
     * document picker opens for any MIME type, openable and local only, and its result lands in
     * the REQUEST_PICK_FILE branch of onActivityResult. With the flag off,
     * LocalFileExplorerFragment opens with REQUEST_FROM=MEET, the same tag isFromMeet looks for on
     * upload events.
     */
    private void openLocalStorage() {
        final FragmentActivity activity = hostFragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.checkAndRequestPermissions(activity,
                20150,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isFragmentDetached()) {
                            Log.w(LOG_TAG, "openLocalStorage: original fragment is destroyed!!");
                            return;
                        }

                        if (Flaggr.getInstance().isEnabled(R.bool.enable_app_in_container)) {

                            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            getContentIntent.setType("*/*");
                            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                            hostFragment.startActivityForResult(getContentIntent, REQUEST_PICK_FILE);
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("REQUEST_FROM", "MEET");
                        UIDevice.showAdaptiveUI(hostFragment.getContext(),
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                LocalFileExplorerFragment.class.getName(),
                                bundle);
                    }
                });
    }


    private void pickVideos() {
        final FragmentActivity activity = hostFragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.checkAndRequestPermissions(activity, 20152,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isFragmentDetached()) {
                            Log.w(LOG_TAG, "pickVideos: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(LOG_TAG, "pickVideos()");
                        GalleryUtil.pickVideos(hostFragment, REQUEST_GET_VIDEO);
                    }
                });
    }

    /**
     * Screen rotation is locked before the camera starts; onTakePhoto unlocks it once the result
     * arrives while the fragment is still attached.
     */
    private void takePhoto() {
        final FragmentActivity activity = hostFragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.checkAndRequestPermissions(activity, 20170,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isFragmentDetached()) {
                            Log.w(LOG_TAG, "takePhoto: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(LOG_TAG, "takePhoto()");
                        AndroidUtils.lockScreenRotation(true, hostFragment.getActivity());
                        CameraUtil.takePhoto(hostFragment, REQUEST_TAKE_PHOTO);
                    }
                });
    }

    /**
     * Same rotation pairing as takePhoto, unlocked later by onTakeVideo.
     */
    private void takeVideo() {
        final FragmentActivity activity = hostFragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.checkAndRequestPermissions(activity, 20171,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isFragmentDetached()) {
                            Log.w(LOG_TAG, "takeVideo: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(LOG_TAG, "takeVideo()");
                        AndroidUtils.lockScreenRotation(true, hostFragment.getActivity());
                        CameraUtil.takeVideo(hostFragment, REQUEST_TAKE_VIDEO);
                    }
                });
    }

    /**
     * Unlike the pickers above, it asks for no permission. The binder chooser opens with files
     * shown and with the create-binder and current-binder options hidden, and action_id 140 is
     * passed through unchanged.
     */
    private void importBinderPages() {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle args = new Bundle();

        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 140);
        UIDevice.showAdaptiveUI(hostFragment.getContext(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");

    }

    /**
     * hostFragment is final and set once in the constructor, so in practice this tests whether the
     * fragment still has an activity; the null test only matters if a null fragment was passed in.
     */
    private boolean isFragmentDetached() {
        Fragment fragment = hostFragment;
        return fragment == null || fragment.getActivity() == null;
    }


    /**
     * Later results, such as activity results or location callbacks, are still processed, and a
     * picked file is still copied, but no share method is called because callback is null.
     */
    public void cleanup() {
        this.callback = null;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Otto calls this for ActionEvents posted while the helper is registered; only the three ids
     * below do anything.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_ON_UPLOAD_RESOURCE: {
                // Upload events are shared only when their arguments carry REQUEST_FROM=MEET;
                // events without that tag are ignored.
                if (!isFromMeet(event)) {
                    return;
                }
                BinderFolder folder = (BinderFolder) event.getSource();
                // Each path in the tag list is shared as its own file, in list order, and an empty
                // list shares nothing. The callback is re-read on every pass, so a cleanup during
                // the loop stops further calls.
                List<String> files = (List<String>) event.getTag();
                for (int i = 0; i < files.size(); i++) {
                    OnShareFileCallback callback = this.callback;
                    if (callback != null) {
                        callback.onShareFile(files.get(i));
                    }
                }

            }
            break;
            case ActionEvent.ACTION_LIVE_MEET_IMPORT_BINDER_PAGES: {
                // The source holds the chosen DecoratedFiles and the tag holds a Bundle whose
                // binder_id names their binder. Each file's source is cast to BinderFile, and the
                // whole list is shared in one call.
                List<DecoratedFile> files = (List<DecoratedFile>) event.getSource();
                Bundle bundle = (Bundle) event.getTag();
                String binderID = bundle.getString("binder_id", null);
                // A missing list or binder id aborts with an error log, but an empty list still
                // reaches the callback.
                if (files == null || binderID == null) {
                    Log.e(LOG_TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                ArrayList<BinderFile> files1 = new ArrayList<>();
                for (DecoratedFile file : files) {
                    files1.add((BinderFile) file.getSource());
                }
                OnShareFileCallback callback = this.callback;
                if (callback != null) {
                    callback.onShareBinderFiles(binderID, files1);
                }
            }
            break;
            case ActionEvent.ACTION_LIVE_MEET_SHARE_AGENT_FILE: {
                // The source is the remote desktop agent and the tag is the chosen entry; both are
                // forwarded as they are.
                XeAgent agent = (XeAgent) event.getSource();
                Entry file = (Entry) event.getTag();
                OnShareFileCallback callback = this.callback;
                if (callback != null) {
                    callback.onShareRemoteDesktopFile(agent, file);
                }
            }
            break;
        }
    }

    /**
     * Example: arguments with REQUEST_FROM "MEET" give true; no arguments, no such key, or any
     * other value give false.
     */
    private boolean isFromMeet(ActionEvent event) {
        if (event.getArguments() != null) {
            String from = event.getArguments().getString("REQUEST_FROM");
            return "MEET".equals(from);
        } else {
            return false;
        }
    }

    /**
     * A customizer hook takes priority. If the UI customizer has an on-location-clicked callback
     * and the meet has a user binder, the hook gets that binder's id and nothing else happens.
     * Otherwise, after the permission grant under 20180, LocationFragment opens for
     * REQUEST_GET_LOCATION, so the pick returns through onActivityResult.
     */
    private void openLocation() {

        UserBinder binder = LiveMeetManager.getInst().getBinderObject().getUserBinder();

        if (MXUICustomizer.getOnLocationClickedCallback() != null && binder != null) {
            MXUICustomizer.getOnLocationClickedCallback().onLocationClicked(binder.getBinderId(), null);
            return;
        }


        final FragmentActivity activity = hostFragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.checkAndRequestPermissions(activity, 20180,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isFragmentDetached()) {
                            Log.w(LOG_TAG, "openLocation: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(LOG_TAG, "openLocation()");
                        UIDevice.showAdaptiveUIForResult(hostFragment.getContext(),
                                hostFragment,
                                REQUEST_GET_LOCATION,
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                LocationFragment.class.getName(), null,
                                null);
                    }
                });
    }

    /**
     * Each BitmapInfo's path is shared as its own file, in list order; a null list is logged and
     * ignored, and an empty one shares nothing.
     */
    private void onPickPhotos(final List<ImageProcessor.BitmapInfo> pics) {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onPickPhotos()");
        if (null == pics) {
            Log.e(LOG_TAG, "Invalid parameters pics=" + pics);
            return;
        }

        for (int i = 0; i < pics.size(); ++i) {
            final ImageProcessor.BitmapInfo bmpInfo = pics.get(i);
            OnShareFileCallback callback = this.callback;
            if (callback != null) {
                callback.onShareFile(bmpInfo.path);
            }
        }
    }

    private void onPickVideos(ImageProcessor.VideoInfo info) {
        // A null result returns before the attachment check, so nothing is logged for it.
        if (info == null) {
            return;
        }

        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        // A result that carries only a content uri is first copied into the SDK's resource temp
        // folder. Example: path empty and uri set, so the copy's absolute path fills path and uri
        // is cleared before sharing. A result with an empty path and no uri is passed on
        // unchanged.
        if (TextUtils.isEmpty(info.path) && info.uri != null) {
            File safeVideoFile = CoreFileUtil.copyFileToDirectory(hostFragment.getContext(),
                    info.uri, SdkFactory.getBinderSdk().getResourceTempFolder());
            info.path = safeVideoFile.getAbsolutePath();
            info.uri = null;
        }
        Log.d(LOG_TAG, "onPickVideos() - succeed");
        OnShareFileCallback callback = this.callback;
        if (callback != null) {
            callback.onShareVideoFile(info);
        }
    }

    private void onTakeVideo(ImageProcessor.VideoInfo info) {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // Unlocks rotation before the null check, so a cancelled capture still releases the lock
        // taken in takeVideo.
        AndroidUtils.lockScreenRotation(false, hostFragment.getActivity());

        if (null == info) {
            return;
        }

        // The same uri-to-temp-file copy as in onPickVideos, applied after the rotation lock is
        // released.
        if (TextUtils.isEmpty(info.path) && info.uri != null) {
            File safeVideoFile = CoreFileUtil.copyFileToDirectory(hostFragment.getContext(),
                    info.uri, SdkFactory.getBinderSdk().getResourceTempFolder());
            info.path = safeVideoFile.getAbsolutePath();
            info.uri = null;
        }
        OnShareFileCallback callback = this.callback;
        if (callback != null) {
            callback.onShareVideoFile(info);
        }

    }


    private void onTakePhoto(ImageProcessor.BitmapInfo bitmapInfo) {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // Same order as onTakeVideo: a null result still unlocks the rotation taken in takePhoto.
        AndroidUtils.lockScreenRotation(false, hostFragment.getActivity());

        if (null == bitmapInfo) {
            return;
        }
        // Only the image path is shared; the rest of the BitmapInfo is dropped.
        OnShareFileCallback callback = this.callback;
        if (callback != null) {
            callback.onShareFile(bitmapInfo.path);
        }
    }

    private void onGeoLocation(ImageProcessor.BitmapInfo info) {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onGeoLocation()");
        if (null == info) {
            Log.e(LOG_TAG, "Invalid parameters info=" + info);
            return;
        }

        // BinderPageUtil derives the default file name for the location snapshot from the info and
        // the activity; the name is shared together with the info.
        final String Fname = BinderPageUtil.getGeoLocationFileDefaultName(
                info,
                hostFragment.getActivity());
        OnShareFileCallback callback = this.callback;
        if (callback != null) {
            callback.onShareGeoLocation(info, Fname);
        }
    }


    /**
     * The dialog and its listener are built once, and later calls show the same instance again.
     * REQUEST_FROM=MEET is written into its arguments on every call. Every entry choice, including
     * ones the default branch cannot serve, ends with the dialog dismissed.
     */
    public void showFileSelector(FragmentManager fragmentManager) {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        if (fileImportFragment == null) {
            fileImportFragment = FileImportFragment.newInstance(new FileImportFragment.
                            OnFileImportEntryListener() {
                        @Override
                        public void onFileEntryClick(View.OnClickListener source, int id, View view,
                                                     Bundle args) {
                            // The listed ids map to fixed actions; any other id is treated as a
                            // cloud-storage provider id and passed to the partner provider's file
                            // chooser.
                            switch (id) {
                                case 40:
                                    openLocalStorage();
                                    break;
                                case 120:
                                    importBinderPages();
                                    break;
                                case 300:
                                    pickPhotosFromGallery();
                                    break;
                                case 310:
                                    pickVideos();
                                    break;
                                case 320:
                                    takePhoto();
                                    break;
                                case 330:
                                    takeVideo();
                                    break;
                                case 110:
                                    openLocation();
                                    break;
                                case 130: {
                                    XeAgentManager.setEventId(160);
                                    UIDevice.showAdaptiveUI(
                                            hostFragment.getContext(),
                                            Navigator.getActivity(Navigator.FILE_BROWSER_ACTIVITY),
                                            XeAgentLoginFragment.class.getName(),
                                            null
                                    );
                                }
                                break;
                                case 60: {
                                    WEditorFragment.createWebNoteForLiveMeet(hostFragment.getContext(),
                                            hostFragment, REQUEST_CREATE_WEBNOTE, null, null);
                                }
                                break;
                                case 80:
                                    WebClipFragment.showForResult(hostFragment,
                                            REQUEST_CLIP_WEB_PAGE,
                                            "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                                    break;
                                case 70:
                                    // Qualified with ShareFileHelper.this because the local
                                    // variable declared here has the same name; without the
                                    // qualifier it would refer to itself.
                                    OnShareFileCallback callback = ShareFileHelper.this.callback;
                                    if (callback != null) {
                                        callback.onShareWhiteboard();
                                    }
                                    break;
                                case 500:
                                    // A host-supplied add-sharing-files action takes precedence.
                                    // Only when none is registered does RepositoriesFragment open,
                                    // with the entry's args copied and REQUEST_FROM=MEET added.
                                    if (!handleMoreBtnClick(hostFragment.getContext(), null)) {
                                        Bundle repositoriesArgs = new Bundle();
                                        if (args != null) {
                                            repositoriesArgs.putAll(args);
                                        }
                                        repositoriesArgs.putString("REQUEST_FROM", "MEET");
                                        UIDevice.showAdaptiveUI(hostFragment.getContext(),
                                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                                RepositoriesFragment.class.getName(),
                                                repositoriesArgs);
                                    }
                                    break;
                                default:
                                    // Cloud providers receive the app data folder as "downloads",
                                    // the MEET tag and flattened=true. With no partner factory or
                                    // no provider, choosing the entry only closes the dialog.
                                    PartnerServiceFactory factory = ApplicationDelegate.
                                            getInstance().
                                                    getPartnerServiceFactory();
                                    if (factory != null) {
                                        CloudStorageServiceProvider provider = factory.getCloudStorageProvider(
                                        );
                                        if (provider != null) {
                                            Bundle extras = new Bundle();
                                            extras.putString("downloads",
                                                    ApplicationDelegate.getInstance().getAppDataFolder());
                                            extras.putString("REQUEST_FROM", "MEET");
                                            extras.putBoolean("flattened", true);
                                            provider.startFileChooser(hostFragment.getContext(), id, extras);
                                        }
                                    }
                                    break;
                            }

                            // Closing the dialog after every entry lets the next showFileSelector
                            // call show the reused instance again.
                            if (fileImportFragment != null) {
                                ((DialogFragment) fileImportFragment).dismiss();

                            }
                        }
                    }, LiveMeetManager.getInst().getBinderObject().getUserBinder().getBinderId(), true
            );
        }
        Bundle arguments = ((DialogFragment) fileImportFragment).getArguments();
        arguments.putString("REQUEST_FROM", "MEET");
        ((DialogFragment) fileImportFragment).setArguments(arguments);
        ((DialogFragment) fileImportFragment).show(fragmentManager, null);
    }


    /**
     * The uploader is registered before the check. It sets the meet's binder object and the given
     * folder as the customizer's resource uploader, then looks up the meet's session controller by
     * meet id. It returns true only when that controller has an add-sharing-files listener, which
     * is then invoked with null arguments. The uploader stays registered even when it returns
     * false.
     */
    public boolean handleMoreBtnClick(Context context, BinderFolder folder) {
        MXUICustomizer.setResourceUploader(LiveMeetManager.getInst().getBinderObject(), folder);
        MeetSessionControllerImpl msci = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(
                LiveMeetManager.getInst().getMeetId(), "MeetSessionController");

        if (msci != null && msci.getAddSharingFilesActionListener() != null) {
            msci.getAddSharingFilesActionListener().onAction(null, null);
            return true;
        }
        return false;
    }

    /**
     * Handles the pick-file, web-note, web-clip and web-note-update codes itself. Then, for every
     * request code including those four, it passes the result to PageSourceHelper with a callback
     * that routes finished media results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDetached()) {
            Log.w(LOG_TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_FILE:
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String filename = null;
                        // For content uris the display name is read through the content resolver
                        // and trimmed to its last path segment. Example: "docs/report.pdf" becomes
                        // "report.pdf".
                        if ("content".equals(uri.getScheme())) {
                            filename = FileUriParser.getFileNameFromContentUri(uri, hostFragment
                                    .getActivity().
                                            getContentResolver());
                            if (filename != null && filename.contains(File.separator)) {
                                String[] paths = filename.split(File.separator);
                                filename = paths[paths.length - 1];
                            }
                        } else if ("file".equals(uri.getScheme())) {
                            // File uris with no path, or that point into the app's private
                            // storage, are refused. The break leaves only the switch, so
                            // PageSourceHelper still sees this result.
                            if (uri.getPath() == null || ShareReceiveHelper.isPrivateFileUri(
                                    hostFragment.getContext(), uri)) {
                                Log.w(LOG_TAG, "pick file, app private file is not shared");
                                break;
                            }
                            filename = FileUriParser.toSafeFileName(uri.getLastPathSegment());
                        }

                        // Other schemes, or a name that could not be read, fall back to a random
                        // UUID with no extension.
                        if (filename == null) {
                            Log.d(LOG_TAG, "use UUID as file name");
                            filename = UUID.randomUUID().toString();
                        }

                        // The content is copied into the SDK's resource temp folder under that
                        // name, and the copy's absolute path is shared. Two picks with the same
                        // name map to the same target path.
                        File safeFile = new File(
                                SdkFactory.getBinderSdk().getResourceTempFolder(),
                                filename);
                        CoreFileUtil.copyFile(hostFragment.getContext(), uri, safeFile);
                        Log.d(LOG_TAG, "pick file, uri=" + uri + ", name=" + safeFile.getName());

                        OnShareFileCallback callback = this.callback;
                        if (callback != null) {
                            callback.onShareFile(safeFile.getAbsolutePath());
                        }
                    }
                }
                break;
            case REQUEST_CREATE_WEBNOTE:  // Create web note
                if (resultCode == Activity.RESULT_OK) {
                    // Only results carrying the live-meet web-note action are shared. The note's
                    // uri is turned into a cache file path and sent along with the file_name
                    // extra.
                    if ("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {
                        Uri uri = data.getData();
                        Bundle bundle = data.getExtras();
                        String filename = bundle.getString("file_name");
                        OnShareFileCallback callback = this.callback;
                        if (callback != null) {
                            callback.onShareWebNote(FileUriParser.uriToCacheFilepath(ApplicationDelegate.
                                    getContext(), uri), filename);
                        }
                    }
                }
                break;
            case REQUEST_CLIP_WEB_PAGE: // Clip web page
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // web_url is checked before web_clip_path. A URL is shared with the localized
                    // Web_Page string as its title, and a clip is shared as a file path.
                    if (extras.containsKey("web_url")) {
                        String url = extras.getString("web_url");
                        OnShareFileCallback callback = this.callback;
                        if (callback != null) {
                            callback.onShareWebUrl(url, ApplicationDelegate.getString(R.string.Web_Page));
                        }
                    } else if (extras.containsKey("web_clip_path")) {
                        String clipFile = extras.getString("web_clip_path");
                        OnShareFileCallback callback = this.callback;
                        if (callback != null) {
                            callback.onShareFile(clipFile);
                        }
                    }
                }
                break;
            case REQUEST_UPDATE_WEBNOTE: {
                // The edited page is rebuilt from the parcelled BinderPageVO using only its item
                // id and object id. Its web-editor lock is released whatever the result code, even
                // when page stays null.
                BinderPage page = null;
                if (data != null) {
                    Object entity = Parcels.unwrap(data.getParcelableExtra("entity"));
                    if (entity instanceof BinderPageVO) {
                        page = new BinderPage();
                        page.setId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                    }
                }
                LiveMeetManager.getInst().lockWebEditor(page, false);

                if (resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK with the update action and a non-null uri stores new note
                    // content from the cached file.
                    if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                        final Uri uri = data.getData();
                        if (uri == null) {
                            break;
                        }
                        LiveMeetManager.getInst().updateWebNote(page, FileUriParser.
                                uriToCacheFilepath(ApplicationDelegate.getContext(), uri));
                    }
                }
            }
            break;

        }
        // Only messages with what 1012 and non-null data are handled. arg1 picks the handler and
        // obj carries its payload; arg1 values 1 and 6 both go to onTakePhoto, and unmatched
        // values are ignored.
        final PageSourceHelper.PageSourceCallback callback = new PageSourceHelper.
                PageSourceCallback() {
            @Override
            public void onPostExecute(Message msg) {
                if (msg.what == 1012 && msg.getData() != null) {

                    if ((msg.arg1) == 2) {
                        List<ImageProcessor.BitmapInfo> photos =
                                (List<ImageProcessor.BitmapInfo>) msg.obj;
                        onPickPhotos(photos);
                    } else if (msg.arg1 == 4) {
                        ImageProcessor.VideoInfo videoInfo =
                                (ImageProcessor.VideoInfo) msg.obj;
                        onPickVideos(videoInfo);
                    } else if (msg.arg1 == 5) {
                        ImageProcessor.VideoInfo videoInfo =
                                (ImageProcessor.VideoInfo) msg.obj;
                        onTakeVideo(videoInfo);
                    } else if (msg.arg1 == 1) {
                        ImageProcessor.BitmapInfo photo =
                                (ImageProcessor.BitmapInfo) msg.obj;
                        onTakePhoto(photo);
                    } else if (msg.arg1 == 6) {
                        ImageProcessor.BitmapInfo photo =
                                (ImageProcessor.BitmapInfo) msg.obj;
                        onTakePhoto(photo);
                    } else if (msg.arg1 == 8) {
                        ImageProcessor.BitmapInfo info = (ImageProcessor.BitmapInfo) msg.obj;
                        onGeoLocation(info);
                    }
                }
            }
        };

        PageSourceHelper.onActivityResult(hostFragment.getContext(),
                callback, requestCode, resultCode, data);
    }

    /**
     * Request codes given to the pickers and matched in onActivityResult. REQUEST_GET_LOCATION is
     * package-visible because LocationCallback replays its result under that code.
     */
    private static final int REQUEST_PICK_FILE = 132;
    private static final int REQUEST_GET_PHOTO = 2;
    private static final int REQUEST_TAKE_PHOTO = 3;
    private static final int REQUEST_GET_VIDEO = 5;
    private static final int REQUEST_TAKE_VIDEO = 6;
    private static final int REQUEST_GET_PHOTOS = 7;
    static final int REQUEST_GET_LOCATION = 10;
    private static final int REQUEST_CREATE_WEBNOTE = 300;
    private static final int REQUEST_CLIP_WEB_PAGE = 301;
    private static final int REQUEST_UPDATE_WEBNOTE = 302;

    /**
     * Shares the current location without showing the picker. The same permission request code as
     * openLocation is used.
     */
    public void autoShareLoction() {
        final Context context = hostFragment.getContext();
        final FragmentActivity activity = hostFragment.getActivity();
        if (activity == null) {
            return;
        }

        // The customizer hook and LocationFragment are skipped. LocationPermissionListener fetches
        // the current location, and LocationCallback replays it through onActivityResult with
        // REQUEST_GET_LOCATION.
        permissionHelper.checkAndRequestPermissions(activity,
                20180,
                new LocationPermissionListener(this, context));


    }
}
