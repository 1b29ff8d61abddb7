/*
 * Gives a host fragment a file-sharing flow: it shows a chooser dialog and maps each chosen entry
 * to a picker, camera, scanner, web editor, location screen or cloud chooser, mostly behind a
 * runtime-permission check. The results come back through the host's forwarded onActivityResult
 * and through event-bus events, and are turned into calls on OnShareFileCallback. The host
 * fragment supplies the context for every launch, and the callback receives everything produced.
 * The constructor registers on the bus and builds the chooser's entry listener before
 * showFileSelector can use it. cleanup unregisters from the bus and drops the callback, so later
 * results are silently ignored.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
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
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.local.LocalFileExplorerFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.importer.RepositoriesFragment;
import com.belrazo.binder.ui.location.LocationFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.provider.CloudStorageServiceProvider;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.binder.ui.util.ContactFileUtil;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.PageSourceHelper;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.parceler.Parcels;

/**
 * Bound to one host fragment for its whole life. The fragment gives the context and the activity,
 * and it is the startActivityForResult target for the launches below, so methods check for an
 * attached activity before using it.
 */
public class FlowShareFileHelper {

    private static final String TAG = "FlowShareFileHelper";
    /**
     * Final host fragment. Requests started with fragment.startActivityForResult return to its
     * onActivityResult, which has to pass them on to this helper's onActivityResult for any result
     * to be handled.
     */
    private final Fragment fragment;
    /**
     * Receives every created or uploaded item. cleanup sets it to null, so every use is
     * null-checked, and results arriving after cleanup are dropped without error.
     */
    private OnShareFileCallback shareFileCallback;
    /**
     * Optional listener, told only when this helper itself shows or dismisses the chooser dialog.
     */
    private OnFileSelectorListener fileSelectorListener;
    /**
     * Gates each launch that needs runtime permissions. Each request passes its own request code,
     * and the real work runs only inside onAllPermissionsGranted.
     */
    private final PermissionHelper<MXFragment> permissionHelper;
    /**
     * Cached chooser dialog. showFileSelector finds it by container id or creates it, and
     * isFileSelectorShown and hideFileSelector read it.
     */
    private FileImportFragment fileImportFragment;
    /**
     * Built once in the constructor by createEntryListener, so it already exists when
     * showFileSelector passes it to FileImportFragment.newInstance.
     */
    private FileImportFragment.OnFileImportEntryListener fileImportEntryListener = null;
    /**
     * Only openLocation3 reads this. showFileSelector and the import-pages event use their own
     * binder ids, which shadow it.
     */
    private String binderId;

    /**
     * Sink for everything this helper produces. File paths passed to uploadFile name local files.
     * Every upload started here passes a null folder, except the meet upload event, which forwards
     * its event source.
     */
    public interface OnShareFileCallback {
        void createImageFiles(List<ImageProcessor.BitmapInfo> img);

        void createWhiteboardFile();

        void uploadFile(BinderFolder binderFolder, List<String> filePaths);

        /**
         * Overload used only by the document-scan result, which passes true for needPreviewedTips.
         */
        void uploadFile(BinderFolder binderFolder, List<String> filePaths,
                boolean needPreviewedTips);

        void createVideoFile(ImageProcessor.VideoInfo videoInfo);

        void createGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, String caption);

        void createUrlFile(String url, String caption);

        void createWebNote(String f, String name);

        void onCopyBinderFiles(String binderId, List<BinderFile> files);

        void createRemoteDesktopFile(XeAgent agent, Entry profile);
    }

    /**
     * Lets the host track chooser visibility, for example to adjust its own layout; it is called
     * only on real show and dismiss transitions.
     */
    public interface OnFileSelectorListener {
        void onFileSelectorShown();

        void onFileSelectorHidden();
    }

    /**
     * Registers on the bus right away, so onSubscribeEvent can fire from construction until
     * cleanup. The entry listener is created here because showFileSelector hands it to each new
     * chooser.
     */
    public FlowShareFileHelper(Fragment fragment,
                               PermissionHelper<MXFragment> permissionHelper,
                               OnShareFileCallback callback,
                               OnFileSelectorListener listener) {
        this.fragment = fragment;
        this.permissionHelper = permissionHelper;
        this.shareFileCallback = callback;
        this.fileSelectorListener = listener;
        BusProvider.getInstance().register(this);
        createEntryListener();
    }

    /**
     * Only changes openLocation3's choice between a customizer-supplied location handler and the
     * built-in location screen.
     */
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * Call when the host goes away. Activity results and bus events after this still run but reach
     * no callback. The selector listener and the cached chooser are kept.
     */
    public void cleanup() {
        this.shareFileCallback = null;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * True only when the event carries an arguments bundle whose REQUEST_FROM string equals MEET;
     * a missing bundle or key gives false.
     */
    private boolean isMeetRequest(ActionEvent event) {
        if (event.getArguments() != null) {
            String from = event.getArguments().getString("REQUEST_FROM");
            return "MEET".equals(from);
        }
        return false;
    }

    /**
     * Handles bus events posted by other screens. The event id picks the case, and the source and
     * tag are cast to the types that case expects, so a poster sending other types would throw
     * ClassCastException here.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_ON_UPLOAD_RESOURCE: {
                // Upload events from any other origin are ignored. MEET is also the REQUEST_FROM
                // value that openLocalStorage passes to the local file explorer.
                if (isMeetRequest(event)) {
                    BinderFolder binderFolder = (BinderFolder) event.getSource();
                    List<String> filePaths = (List<String>) event.getTag();
                    if (shareFileCallback != null) {
                        shareFileCallback.uploadFile(binderFolder, filePaths);
                    }
                }
                break;
            }
            case ActionEvent.ACTION_FLOW_SHARE_AGENT_FILE: {
                XeAgent binder = (XeAgent) event.getSource();
                Entry profile = (Entry) event.getTag();
                if (shareFileCallback != null) {
                    shareFileCallback.createRemoteDesktopFile(binder, profile);
                }
                break;
            }
            case ActionEvent.ACTION_FLOW_IMPORT_BINDER_PAGES: {
                List<DecoratedFile> files = (List<DecoratedFile>) event.getSource();
                Bundle data = (Bundle) event.getTag();
                // A null file list or a missing binder_id stops handling with only an error log;
                // no callback is made.
                String binderId = data.getString("binder_id", null);
                if (files == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                List<BinderFile> binderFiles = new ArrayList<>();
                // Each DecoratedFile wraps a BinderFile as its source, and input order is kept. An
                // empty list still reaches onCopyBinderFiles as an empty list.
                for (DecoratedFile file : files) {
                    BinderFile binderFile = (BinderFile) file.getSource();
                    binderFiles.add(binderFile);
                }
                if (shareFileCallback != null) {
                    shareFileCallback.onCopyBinderFiles(binderId, binderFiles);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Counts only a dialog that is currently visible; a cached but dismissed chooser gives false.
     */
    public boolean isFileSelectorShown() {
        if (null != fileImportFragment && fileImportFragment.isVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no chooser exists or it is already hidden, so onFileSelectorHidden fires
     * only on a real dismiss.
     */
    public void hideFileSelector() {
        if (null != fileImportFragment && fileImportFragment.isVisible()) {
            ((DialogFragment) fileImportFragment).dismiss();
            if (fileSelectorListener != null) {
                fileSelectorListener.onFileSelectorHidden();
            }
        }
    }

    /**
     * Works as a toggle. A visible chooser is dismissed; otherwise one is reused or created, and
     * the listener hears onFileSelectorShown. The binderId argument, not the field, goes to the
     * chooser.
     */
    public void showFileSelector(FragmentManager fragmentManager, String binderId) {
        if (isDetached()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        if (null != fileImportFragment && fileImportFragment.isVisible()) {
            ((DialogFragment) fileImportFragment).dismiss();
            if (fileSelectorListener != null) {
                fileSelectorListener.onFileSelectorHidden();
            }
        } else {
            // A fragment already sitting in the chat buttons container is reused instead of
            // creating another. The cast assumes whatever is there is a FileImportFragment.
            fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(
                    fragmentManager,
                    R.id.layout_chat_buttons);
            if (fileImportFragment == null) {
                fileImportFragment =
                        FileImportFragment.newInstance(fileImportEntryListener, binderId, false);

                // The bundle newInstance created is extended before the fragment is added, so the
                // chooser sees REQUEST_FROM FLOW and, only for a non-empty id, current_binder_id.
                Bundle args = fileImportFragment.getArguments();
                args.putString("REQUEST_FROM", "FLOW");
                if (!TextUtils.isEmpty(binderId)) {
                    args.putString("current_binder_id", binderId);
                }
                FragmentUtil.addFragmentById(
                        fragmentManager,
                        (DialogFragment) fileImportFragment,
                        args,
                        R.id.layout_chat_buttons);
            } else {
                ((DialogFragment) fileImportFragment).show(fragmentManager, null);
            }
            // Reached on both the create path and the reuse path.
            if (fileSelectorListener != null) {
                fileSelectorListener.onFileSelectorShown();
            }

        }
    }

    /**
     * The request-specific cases run first. After the switch, every result, whatever its request
     * code, also goes to PageSourceHelper, which reports media picks and captures through the
     * anonymous callback below.
     */
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (isDetached()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_PICK_CONTACTS: {
                // The do/while(false) lets the null checks break out of only this block. The outer
                // break and the PageSourceHelper call after the switch still run.
                do {
                    if (data == null) {
                        break;
                    }
                    Uri uri = data.getData();
                    if (uri == null) {
                        break;
                    }
                    // The picked contact URI is queried only for its lookup key, which is appended
                    // to the vCard content URI to address the same contact's card.
                    ContentResolver cr = fragment.getActivity().getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String lookupKey = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Uri vcfUri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                        try {
                            String filePath;
                            // The card is read as a whole, into a buffer sized from the
                            // descriptor's declared length, and decoded with the platform default
                            // charset.
                            AssetFileDescriptor file =
                                    fragment.getActivity().getContentResolver().
                                                                                openAssetFileDescriptor(
                                                                                        vcfUri,
                                                                                        "r");
                            FileInputStream fis = file.createInputStream();
                            byte[] buf = new byte[(int) file.getDeclaredLength()];
                            fis.read(buf);
                            String readAsStr = new String(buf);
                            // Only the first parsed card is used, and only to name the file. The
                            // raw text is written out unchanged, not a re-serialized card.
                            VCard vcard = Ezvcard.parse(readAsStr).first();
                            // Both slash kinds in the formatted name become underscores. For
                            // example, 'Sales/Support' gives 'Sales_Support.vcf' inside the app
                            // temp folder.
                            String fileName = toFileName(vcard.getFormattedName().getValue()) + ".vcf";
                            filePath = ApplicationDelegate.getTempFolder() + File.separator +
                                    fileName;
                            // false means overwrite, so an earlier export of a contact with the
                            // same name is replaced, not appended to.
                            FileOutputStream outputStream = new FileOutputStream(filePath, false);
                            outputStream.write(readAsStr.getBytes());

                            if (shareFileCallback != null) {
                                shareFileCallback.uploadFile(
                                        null,
                                        Arrays.asList(filePath));
                            }
                            Log.d(TAG, readAsStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Upload contact error:", e);
                            String tempVcfPath = ContactFileUtil.writeContactToFile(fragment.getContext(), cursor);
                            if (shareFileCallback != null) {
                                shareFileCallback.uploadFile(
                                        null,
                                        Arrays.asList(tempVcfPath));
                            }
                        }
                    }
                } while (false);
                break;
            }
            case 300: {
                // Only an OK result with the flow web-note action creates a page. The returned URI
                // is copied to a cache file path first, and the file_name extra becomes the page
                // title.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(
                        data.getAction())) {
                    Uri file = data.getData();
                    String pageTitle = data.getExtras().getString("file_name");
                    if (shareFileCallback != null) {
                        shareFileCallback.createWebNote(FileUriParser.uriToCacheFilepath(
                                ApplicationDelegate.getContext(), file), pageTitle);
                    }
                }
                break;
            }
            case 301: {
                // An OK result carries either a web_url, which becomes a URL file with no caption,
                // or a web_clip_path, which is uploaded as a local file. web_url wins when both
                // are present; with neither, nothing happens.
                int ret = resultCode;
                if (ret == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("web_url")) {
                        String webUrl = data.getExtras().getString("web_url");
                        if (shareFileCallback != null) {
                            shareFileCallback.createUrlFile(webUrl, null);
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String webUrl = data.getExtras().getString("web_clip_path");
                        if (shareFileCallback != null) {
                            shareFileCallback.uploadFile(null, Arrays.asList(webUrl));
                        }
                    }
                }
                break;
            }
            case 302: {
                // A page is rebuilt from the unwrapped entity's item and object ids only when it
                // is a BinderPageVO; otherwise binderPage stays null.
                BinderPage binderPage = null;
                if (data != null) {
                    Parcelable parcelable = data.getParcelableExtra("entity");
                    Object entity = Parcels.unwrap(parcelable);
                    if (entity instanceof BinderPageVO) {
                        binderPage = new BinderPage();
                        binderPage.setId(((BinderPageVO) entity).getItemId());
                        binderPage.setObjectId(((BinderPageVO) entity).getObjectId());
                    }
                }
                // lockWebEditor(..., false) runs for every result, including cancel, before the
                // outcome is checked. The content update below runs only for OK results with a
                // non-null URI.
                LiveMeetManager.getInst().lockWebEditor(binderPage, false);

                if (resultCode == Activity.RESULT_OK &&
                        "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri file = data.getData();
                    if (file != null) {
                        // success => update the page content from the file
                        LiveMeetManager.getInst().updateWebNote(binderPage, file.getPath());
                    }
                }
                break;
            }
            case AppDefs.REQUEST_CODE_SCAN_DOC: {
                String tempFilePath = null;
                if (data != null) {
                    // The scanner returns its output path in the file_name extra. A null intent or
                    // an empty path uploads nothing; only the log line runs.
                    tempFilePath = data.getStringExtra("file_name");
                }
                Log.d(TAG, "Doc Scan file created: " + tempFilePath);
                if (!TextUtils.isEmpty(tempFilePath) && shareFileCallback != null) {
                    File scanImage = new File(tempFilePath);
                    // This is the only upload here that passes true for needPreviewedTips.
                    shareFileCallback.uploadFile(null, Collections.singletonList(scanImage.getAbsolutePath()), true);
                }
                break;
            }
            default:
                break;
        }

        // Media picker results
        PageSourceHelper.onActivityResult(fragment.getContext(),
                new PageSourceHelper.PageSourceCallback() {

                    @Override
                    public void onPostExecute(Message msg) {
                        // Only messages whose what is 1012 and whose data bundle is non-null are
                        // handled. arg1 picks the media kind, and msg.obj holds the matching info
                        // object.
                        if (msg.what == 1012 && msg.getData() != null) {
                            switch (msg.arg1) {
                                // 2 carries a list for onPickPhotos2. 5 and 4 both carry
                                // VideoInfo, but only 5, via onTakeVideo, also calls
                                // lockScreenRotation(false). 1 is a single photo and 8 a
                                // geolocation image.
                                case 2:
                                    List<ImageProcessor.BitmapInfo> pics =
                                            (List<ImageProcessor.BitmapInfo>) msg.obj;
                                    onPickPhotos2(pics);
                                    break;
                                case 5: {
                                    ImageProcessor.VideoInfo video = (ImageProcessor.VideoInfo) msg.obj;
                                    onTakeVideo(video);
                                }
                                break;
                                case 4: {
                                    ImageProcessor.VideoInfo video = (ImageProcessor.VideoInfo) msg.obj;
                                    onPickVideos2(video);
                                    break;
                                }
                                case 1: {
                                    ImageProcessor.BitmapInfo info = (ImageProcessor.BitmapInfo) msg.obj;
                                    onTakePhoto(info);
                                    break;
                                }
                                case 8: {
                                    ImageProcessor.BitmapInfo info = (ImageProcessor.BitmapInfo) msg.obj;
                                    onGeoLocation2(info);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }

                }, requestCode, resultCode, data);
    }

    /**
     * Always false here, so action 500 always opens the repositories screen. Because the method is
     * public and non-final, a subclass can return true to take over that entry.
     */
    public boolean handleMoreBtnClick(Context context, BinderFolder binderFolder) {
        return false;
    }

    /**
     * A null list is rejected with an error log, but an empty list still reaches createImageFiles.
     */
    private void onPickPhotos2(List<ImageProcessor.BitmapInfo> pics) {
        if (isDetached()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        if (shareFileCallback != null) {
            shareFileCallback.createImageFiles(pics);
        }
    }

    /**
     * A null result returns before the detached check, with nothing logged.
     */
    private void onPickVideos2(ImageProcessor.VideoInfo library) {
        if (library == null) {
            return;
        }
        if (isDetached()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");
        // A video known only by content URI is first copied into the SDK resource temp folder. The
        // info object is then changed in place to hold the copied path with uri cleared, so the
        // callback gets a file path. Infos that already have a path pass unchanged.
        if (TextUtils.isEmpty(library.path) && library.uri != null) {
            File dest = CoreFileUtil.copyFileToDirectory(
                    ApplicationDelegate.getContext(),
                    library.uri,
                    SdkFactory.getBinderSdk().getResourceTempFolder());
            library.path = dest.getAbsolutePath();
            library.uri = null;
        }
        if (shareFileCallback != null) {
            shareFileCallback.createVideoFile(library);
        }

    }

    /**
     * request and open the local contact list
     */
    protected void openLocalContact() {
        // Permission request 20130 gates the system contact picker. Its result returns as
        // REQUEST_CODE_PICK_CONTACTS and becomes a .vcf upload in onActivityResult.
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20130,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        Log.d(TAG, "openLocalContact()");
                        //open system contact app
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        fragment.startActivityForResult(intent, AppDefs.REQUEST_CODE_PICK_CONTACTS);
                    }
                });
    }

    private void onTakeVideo(ImageProcessor.VideoInfo result) {
        if (isDetached()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        // Rotation is released before the null check, so it is undone even when the capture
        // returned nothing. takeVideo3 locks it before launching the camera.
        AndroidUtils.lockScreenRotation(false, fragment.getActivity());
        if (result == null) {
            return;
        }
        if (TextUtils.isEmpty(result.path) && result.uri != null) {
            File dest = CoreFileUtil.copyFileToDirectory(
                    ApplicationDelegate.getContext(),
                    result.uri,
                    SdkFactory.getBinderSdk().getResourceTempFolder());
            result.path = dest.getAbsolutePath();
            result.uri = null;
        }

        if (shareFileCallback != null) {
            shareFileCallback.createVideoFile(result);
        }
    }

    private void onTakePhoto(ImageProcessor.BitmapInfo pic) {
        if (isDetached()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // Same release as in onTakeVideo, paired with the lock that takePhoto3 sets before
        // launching the camera.
        AndroidUtils.lockScreenRotation(false, fragment.getActivity());
        if (pic == null) {
            return;
        }
        if (shareFileCallback != null) {
            // The single photo is wrapped in a one-element list so it goes through
            // createImageFiles, the same as gallery picks.
            shareFileCallback.createImageFiles(Arrays.asList(pic));
        }
    }

    private void onGeoLocation2(ImageProcessor.BitmapInfo bitmapInfo) {
        if (isDetached()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onGeoLocation()");
        if (bitmapInfo == null) {
            Log.e(TAG, "Invalid parameters info=" + bitmapInfo);
            return;
        }
        // The caption comes from BinderPageUtil, built from the bitmap info and the current
        // activity; the bitmap itself is passed through unchanged.
        String fileName = BinderPageUtil.getGeoLocationFileDefaultName(bitmapInfo, fragment.getActivity());
        if (shareFileCallback != null) {
            shareFileCallback.createGeoLocation(bitmapInfo, fileName);
        }
    }

    /**
     * Maps each chooser action id to a launcher. No branch returns, so every click, handled or
     * not, ends with hideFileSelector dismissing the chooser.
     */
    private void createEntryListener() {
        fileImportEntryListener = new FileImportFragment.OnFileImportEntryListener() {
            @Override
            public void onFileEntryClick(View.OnClickListener onClickListener, int actionId, View originView, Bundle data) {

                switch (actionId) {
                    case 320: {
                        takePhoto3();
                        break;
                    }
                    case 330: {
                        takeVideo3();
                        break;
                    }
                    case 24: {
                        // The host fragment is stored on the clicked view under tag_key_2 before
                        // the chooser's own click handler runs, so that handler can read it from
                        // the view.
                        originView.setTag(R.id.tag_key_2, fragment);
                        if (onClickListener != null) {
                            onClickListener.onClick(originView);
                        }
                        break;
                    }
                    case 500:
                        if (handleMoreBtnClick(fragment.getContext(), null)) {
                            break;
                        }
                        // Reached only when handleMoreBtnClick returns false. The chooser's data
                        // bundle is passed on to the repositories screen unchanged.
                        UIDevice.showAdaptiveUI(fragment.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), RepositoriesFragment.class.getName(), data);
                        break;
                    case 120:
                        importBinderPages();
                        break;
                    case 40:
                        openLocalStorage();
                        break;
                    case 80: {
                        // The result returns with request code 301 and is read in onActivityResult
                        // as a URL or a web clip path.
                        WebClipFragment.showForResult(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                    }
                    break;
                    case 60: {
                        // Request code 300 pairs with the web-note case in onActivityResult, which
                        // creates the page from the returned file.
                        WEditorFragment.createWebNoteForFlow(fragment.getContext(), fragment, 300, null, null);
                        break;
                    }
                    case 70: {
                        if (shareFileCallback != null) {
                            shareFileCallback.createWhiteboardFile();
                        }
                        break;
                    }
                    case 300: {
                        pickPhotos();
                        break;
                    }
                    case 310: {
                        pickVideos3();
                        break;
                    }
                    case 10: {
                        scanDoc2();
                        break;
                    }
                    case 110: {
                        openLocation3();
                        break;
                    }
                    case 100: {
                        openLocalContact();
                        break;
                    }
                    // Explicitly ignored, so it skips the cloud-provider fallback below; only the
                    // chooser is hidden.
                    case 130:
                        break;
                    default:
                        // Any other id is treated as a cloud storage entry. When the partner
                        // factory gives a provider, the raw action id goes to its file chooser,
                        // with the app data folder as downloads and flattened set. With no factory
                        // or provider, nothing opens.
                        CloudStorageServiceProvider provider = null;
                        PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
                        if (factory != null) {
                            provider = factory.getCloudStorageProvider();
                        }
                        if (provider != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("downloads",
                                    ApplicationDelegate.getInstance().getAppDataFolder());
                            bundle.putString("REQUEST_FROM", "FLOW");
                            bundle.putBoolean("flattened", true);
                            provider.startFileChooser(fragment.getContext(), actionId, bundle);
                        }
                        break;
                }
                hideFileSelector();
            }
        };
    }

    /**
     * Opens the binder picker with files shown and the create-binder and current-binder options
     * hidden, tagged with action_id 184 and the select_binder_fragment name.
     */
    private void importBinderPages() {
        if (isDetached()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 184);
        UIDevice.showAdaptiveUI(
                fragment.getContext(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectBinderFragment.class.getName(),
                bundle,
                "select_binder_fragment");
    }

    /**
     * Permission 20151 gates the gallery photo picker, launched with request code 7. Like every
     * result, its result also reaches PageSourceHelper in onActivityResult.
     */
    private void pickPhotos() {
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20151,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        GalleryUtil.pickPhotos(fragment.getContext(), fragment, 7);
                    }

                });

    }

    private void takePhoto3() {
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20170,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        // The grant can arrive after the host has lost its activity, so detachment
                        // is checked again inside the listener before the camera is used.
                        if (isDetached()) {
                            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(TAG, "takePhoto()");
                        // Rotation stays locked while the camera runs, and onTakePhoto releases it
                        // when the result is delivered.
                        AndroidUtils.lockScreenRotation(true, fragment.getActivity());
                        CameraUtil.takePhoto(fragment, 3);
                    }

                });

    }

    private void takeVideo3() {
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20171,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        // Same recheck as in takePhoto3, since the grant may come after the host
                        // detached.
                        if (isDetached()) {
                            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(TAG, "takeVideo()");
                        // Locked for the capture and released in onTakeVideo.
                        AndroidUtils.lockScreenRotation(true, fragment.getActivity());
                        CameraUtil.takeVideo(fragment, 6);
                    }

                });
    }

    private void pickVideos3() {
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20152,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isDetached()) {
                            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(TAG, "pickVideos()");
                        // Request code 5 goes to the gallery video picker; the outcome reaches
                        // PageSourceHelper with the other media results.
                        GalleryUtil.pickVideos(fragment, 5);
                    }

                });

    }

    private void openLocalStorage() {
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20150,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        // Rechecked after the grant because showing the explorer needs the
                        // fragment's context.
                        if (isDetached()) {
                            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
                            return;
                        }
                        Bundle bundle = new Bundle();
                        // REQUEST_FROM is MEET, the same value isMeetRequest accepts for upload
                        // events.
                        bundle.putString("REQUEST_FROM", "MEET");
                        UIDevice.showAdaptiveUI(
                                fragment.getContext(),
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                LocalFileExplorerFragment.class.getName(),
                                bundle);
                    }

                });
    }

    private void scanDoc2() {
        Log.d(TAG, "scanDoc()");
        // Kept final so the permission listener can build the scanner intent from it. The scan
        // result returns as REQUEST_CODE_SCAN_DOC.
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                activity,
                20290,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        Intent scanIntent = new Intent(activity, DocScanActivity.class);
                        fragment.startActivityForResult(scanIntent, AppDefs.REQUEST_CODE_SCAN_DOC);
                    }

                }
        );
    }

    private void openLocation3() {
        // A customizer-supplied location handler takes over only when a non-empty binder id has
        // been set. It receives that id and null, and no permission is requested on that path.
        if (MXUICustomizer.getOnLocationClickedCallback() != null && !TextUtils.isEmpty(binderId)) {
            MXUICustomizer.getOnLocationClickedCallback().onLocationClicked(binderId, null);
            return;
        }
        FragmentActivity currentActivity = fragment.getActivity();
        if (currentActivity == null) {
            return;
        }
        permissionHelper.checkAndRequestPermissions(
                currentActivity,
                20180,
                new PermissionHelper.ResultListener() {

                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (isDetached()) {
                            Log.w(TAG, "openLocation: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(TAG, "openLocation()");
                        // Started for result with request code 10 from the host fragment, so its
                        // outcome comes back through the forwarded onActivityResult.
                        UIDevice.showAdaptiveUIForResult(
                                fragment.getContext(),
                                fragment,
                                10,
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                LocationFragment.class.getName(),
                                null,
                                null);
                    }

                });
    }

    /**
     * A null fragment and a fragment without an activity both count as detached; callers use this
     * before touching the activity or launching UI.
     */
    private boolean isDetached() {
        return (fragment == null || fragment.getActivity() == null);
    }

    /**
     * Returns null for null; otherwise '/' and '\' become '_' so a contact name cannot add path
     * segments. For example, 'A/B\C' becomes 'A_B_C'.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

}
