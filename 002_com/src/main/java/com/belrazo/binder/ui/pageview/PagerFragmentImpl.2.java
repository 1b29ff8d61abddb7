package com.belrazo.binder.ui.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import com.google.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip.BelrazoClipClientImplForL;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.clip2.VideoClipClientImpl;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.rearrange.RearrangeFileFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;

import java.io.File;
import java.io.IOException;

import org.parceler.Parcels;

/**
 * Pager screen for binder pages and files. It builds the dialogs for rename, delete and to-do,
 * drives clip recording and signature state, and hands data to other screens through
 * Parcels-wrapped value objects.
 */
public class PagerFragmentImpl extends AbsPagerFragment
        implements OnActionPanelListener, ActionPanelCallback, a_2.d, PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {

    private static final String TAG = "PageView";
    PagerPresenter presenter;
    /**
     * Created with the fragment, so it posts to the looper of the constructing thread. It runs the
     * delayed sign display.
     */
    final Handler handler2 = new Handler();
    private EntityBase currentEntity;
    PageDetailActionPanel actionPanel;

    private BelrazoClipClient clipClient;

    /**
     * While false, setRecording never records, and startRecord falls through to it.
     */
    private boolean bindRecordService = false;
    private RecordService recordService;
    private String declinerName;
    /**
     * Stays null unless assigned elsewhere; handed to the clip client after recording starts.
     */
    private CameraView cameraView = null;


    private void performRearrange() {
        EntityBase source;
        // While the sign stage is 3, the presenter's sign file is rearranged instead of the
        // visible page.
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            source = presenter.getCurrentSignFile();
        } else {
            source = getCurrentPage();
        }
        if (source != null) {
            Bundle arguments = new Bundle();

            BinderFile currentFile = null;
            if (source instanceof BinderFile) {
                currentFile = (BinderFile) source;
            } else if (source instanceof BinderPage) {
                currentFile = ((BinderPage) source).getFile();
            }

            if (currentFile != null) {
                BinderFileVO file = new BinderFileVO();
                // The sign flag is taken from source itself, so a BinderPage source always yields
                // false here.
                file.setSignFile(source instanceof SignatureFile);
                file.copyFrom(currentFile);
                arguments.putParcelable("vo", Parcels.wrap(file));
                Context context = getContext();
                UIDevice.showAdaptiveUI(context, MXStackActivity.class, RearrangeFileFragment.class, arguments);
            }

        } else {
            Log.w(TAG, "performRearrange: invalid file!");
        }
    }

    private void shareEntity(EntityBase selectedNode) {
        if (presenter != null) {
            // A page that belongs to a file shares the whole file; only a page with no file is
            // shared alone.
            if (selectedNode instanceof BinderPage) {
                BinderPage currentPage = (BinderPage) selectedNode;
                if (currentPage.getFile() != null) {
                    presenter.shareFile(currentPage.getFile());
                } else {
                    presenter.sharePage(currentPage);
                }
            } else if (selectedNode instanceof BinderFile) {
                presenter.shareFile((BinderFile) selectedNode);
            }
        }
    }

    private void rotatePage(BinderPage currentEntity) {
        if (null != presenter) {
            presenter.rotatePage(currentEntity);
        }
    }

    private void saveToAlbum(EntityBase selectedEntity) {
        PageFeedShareHelper.getInstance().cleanup();
        // presenter must implement PageElementsDataProvider or this cast throws. The helper is a
        // shared singleton, so cleanup runs first to drop the previous source and activity.
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(selectedEntity);
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    private void requestPermissions() {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        DownloadPermissionListener permissionListener = new DownloadPermissionListener(this);
        // Request code 20160; the result goes to DownloadPermissionListener. Without an activity
        // no request is made.
        this.mPermissionHelper.checkAndRequestPermissions(activity, 20160, permissionListener);
    }

    private void showRenameDialog(EntityBase selectedEntity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Done), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel));
        Bundle args = new Bundle();

        BinderFile currentFile = null;
        if (selectedEntity instanceof BinderPage) {
            currentFile = ((BinderPage) selectedEntity).getFile();
        } else if (selectedEntity instanceof BinderFile) {
            currentFile = (BinderFile) selectedEntity;
        }
        EntityVO vo = null;
        // A page without a file is renamed as a page; any page with a file renames that file.
        if (currentFile != null) {
            BinderFileVO file = new BinderFileVO();
            file.setItemId(currentFile.getId());
            file.setObjectId(currentFile.getObjectId());
            file.setSignFile(currentFile instanceof SignatureFile);
            vo = file;
            args.putParcelable("entity", Parcels.wrap(vo));
        } else {
            BinderPageVO page = new BinderPageVO();
            page.setItemId(selectedEntity.getId());
            page.setObjectId(selectedEntity.getObjectId());
            vo = page;
            args.putParcelable("entity", Parcels.wrap(vo));
        }

        // The default text is the page name passed through getFileNameNoExtend. Without a name it
        // falls back to a one-based label, e.g. position 0 gives Page 1. Position -1 leaves no
        // default text.
        String name = BinderPageUtil.getPageName(selectedEntity);
        if (!TextUtils.isEmpty(name)) {
            name = CoreFileUtil.getFileNameNoExtend(name);
            args.putString("defaultText", name);
        } else {
            int position = super.getPagePosition(selectedEntity);
            if (position != -1) {
                name = ApplicationDelegate.getString(R.string.Page, position + 1);
                args.putString("defaultText", name);
            }
        }
        builder.setExtras(args);
        builder.setView(this);
        builder.setTitle(R.string.Rename_File);
        super.showDialog(builder.create(), "rename_dlg");
    }

    private void showDeleteDialog(EntityBase selectedEntity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Dlg_title_delete_file));
        if (selectedEntity instanceof SignatureFile) {
            builder.setMessage(ApplicationDelegate.getString(R.string.Msg_delete_sign_file));
        } else {
            builder.setMessage(ApplicationDelegate.getString(R.string.Msg_delete_file));
        }
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel));

        BinderFile currentFile = null;
        if (selectedEntity instanceof BinderPage) {
            currentFile = ((BinderPage) selectedEntity).getFile();
        } else if (selectedEntity instanceof BinderFile) {
            currentFile = (BinderFile) selectedEntity;
        }
        EntityVO vo = null;
        // The delete dialog carries an entity only when a file is found. A page with no file gets
        // a dialog with no extras.
        if (currentFile != null) {
            Bundle args = new Bundle();
            BinderFileVO file = new BinderFileVO();
            file.setItemId(currentFile.getId());
            file.setObjectId(currentFile.getObjectId());
            file.setSignFile(currentFile instanceof SignatureFile);
            vo = file;
            args.putParcelable("entity", Parcels.wrap(vo));
            builder.setExtras(args);
        }

        super.showDialog(builder.create(), "delete_file_dlg");
    }

    private void showOriginalImage() {
        PageFragment currentFragment = getPrimaryFragment();
        if (currentFragment != null) {
            currentFragment.showOriginalImage();
        }
    }

    private void showAddToDoDialog(EntityBase selectedEntity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Add_a_To_Do_item));
        builder.setView(this);
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Done), this);
        // Unlike rename and delete, Cancel here also reports to this fragment.
        builder.setNegativeButton(ApplicationDelegate.getString(android.R.string.cancel), this);
        builder.setPositiveEnable(false);
        Bundle args = new Bundle();
        // Entities that are neither pages nor files get empty extras.
        if (selectedEntity instanceof BinderPage) {
            BinderPageVO page = new BinderPageVO();
            page.setItemId(selectedEntity.getId());
            page.setObjectId(selectedEntity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(page));
        } else if (selectedEntity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(selectedEntity.getId());
            vo.setObjectId(selectedEntity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setExtras(args);
        super.showDialog(builder.create(), "add_to_do_dlg");
    }

    private void copyOrMoveFile(BinderFile source) {
        // A null source opens nothing.
        if (source == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("sourceBoardId", mBinder.getObjectId());
        data.putBoolean("only_show_folders", true);
        data.putString("action_type", "action_copy");
        data.putInt("action_id", 124);
        data.putInt("action_module", 0);
        BinderFileVO vo = new BinderFileVO();
        vo.setItemId(source.getId());
        vo.setObjectId(source.getObjectId());
        data.putParcelable("entity", Parcels.wrap(vo));
        // With no presenter, or no copy/move to another binder, the folder chooser opens inside
        // the current binder.
        if (presenter != null && presenter.hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                    SelectBinderFragment.class.getName(), data, "select_binder_fragment");
        } else {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(mBinder.getUserBinder());
            data.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            data.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                    SelectFolderFragment.class.getName(), data, SelectFolderFragment.TAG);
        }

    }

    @TargetApi(21)
    private void startRecord() {
        // With the record service bound and the full-screen flag on, recording waits for
        // screen-capture consent, which returns under request code 129. Every other case goes
        // straight to setRecording(true), which returns at once when the service is not bound.
        if (bindRecordService) {
            if (Flaggr.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext()
                        .getSystemService("media_projection");
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 129);
            } else {
                setRecording(true);
            }
        } else {
            setRecording(true);

        }
    }

    @TargetApi(21)
    private void setRecording(boolean isRecoding) {
        // Both starting and stopping do nothing while the record service is not bound. A recording
        // cannot be stopped here once the service has gone away.
        if (!bindRecordService) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        if (isRecoding) {
            FragmentActivity activity = getActivity();

            if (null == activity) {
                return;
            }
            // Recording starts only in this callback, after every permission under request code
            // 20190 is granted. If any is denied, no client is built and nothing records.
            this.mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
                    // clipClient is rebuilt on every grant only while the record service is bound;
                    // otherwise the client from an earlier recording is reused.
                    if (bindRecordService) {
                        if (Flaggr.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            clipClient = new VideoClipClientImpl(getContext(), metrics.densityDpi);
                            ((VideoClipClientImpl) clipClient).setRecordService(recordService);
                        } else {
                            clipClient = new BelrazoClipClientImplForL(getContext());
                        }
                    }
                    clipClient.setOnRecordListener(PagerFragmentImpl.this);
                    if (null != presenter) {
                        // Local mode stays on for the whole recording and is turned off again in
                        // the stop branch.
                        presenter.setLocalMode(true);
                    }
                    // The listener and the recorded view are set before startRecording so the
                    // client has both when it begins. The camera view is attached only after
                    // recording has started.
                    clipClient.setRecordedView(mPager);
                    String path = createRecordFile();
                    clipClient.startRecording(path);
                    clipClient.setCameraView(cameraView);
                }
            });
        } else {
            // Stop order: the panel and progress are updated, local mode is turned off, and the
            // cameras are stopped, all before the client stops. clipClient is null if the
            // permissions were never granted.
            if (null != actionPanel) {
                actionPanel.onRecStopped();
            }
            showProgress();
            if (null != presenter) {
                presenter.setLocalMode(false);
            }

            if (bindRecordService) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }

            if (clipClient != null) {
                clipClient.stopRecording();
            }

        }
    }

    /**
     * The file name uses a millisecond timestamp, e.g. record/note1500000000123.mp4 under the app
     * data folder. Two calls in the same millisecond share a file, and an existing file is reused
     * as is.
     */
    private String createRecordFile() {
        long current = System.currentTimeMillis();
        String filePath = "record/note" + current + ".mp4";
        File appFolder = new File(ApplicationDelegate.getInstance().getAppDataFolder(),
                filePath);
        if (!appFolder.exists()) {
            appFolder.getParentFile().mkdirs();
            try {
                appFolder.createNewFile();
            } catch (IOException e) {
                // A failed create is only logged; the path is still returned and the recorder
                // receives it.
                e.printStackTrace();
            }
        }
        return appFolder.getAbsolutePath();
    }

    private void initSignResources() {
        AnnotationDataMgr.getInstance().setLabelSignature(getContext().getString(R.string.Signature));
        AnnotationDataMgr.getInstance().setLabelInitials(getContext().getString(R.string.Initials));
        AnnotationDataMgr.getInstance().setLabelDate(getContext().getString(R.string.Date));
        AnnotationDataMgr.getInstance().setLabelText(getContext().getString(R.string.Text));
        AnnotationDataMgr.getInstance().setLabelCheckbox(getContext().getString(R.string.Checkbox));
        AnnotationDataMgr.getInstance().setLabelFontSize(12);
        AnnotationDataMgr.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        AnnotationDataMgr.getInstance().setResources(getContext().getResources());

        String radioEmpty = ApplicationDelegate.getTempFolder() + "/signature_checkbox_empty.png";
        String radioChecked = ApplicationDelegate.getTempFolder() + "/signature_checkbox_checked.png";
        String resizeHandler = ApplicationDelegate.getTempFolder() + "/signature_resize_handler.png";
        File file1 = new File(radioEmpty);
        File file2 = new File(radioChecked);
        // Each PNG is written only when its path is missing or is not a regular file, so the temp
        // copies are reused across calls. file2 is reused for the resize handler.
        if (!file1.isFile() || !file1.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_preview), file1);
        }
        if (!file2.isFile() || !file2.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_checked), file2);
        }
        file2 = new File(resizeHandler);
        if (!file2.isFile() || !file2.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.resize_handler), file2);
        }

        AnnotationDataMgr.getInstance().setCheckEmptyPath(radioEmpty);
        AnnotationDataMgr.getInstance().setCheckCheckedPath(radioChecked);
        AnnotationDataMgr.getInstance().setResizeHandlerPath(resizeHandler);
        AnnotationDataMgr.getInstance().resetSignStatus();
        // Anonymous binders keep their temporary signature SVGs in the temp folder.
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(ApplicationDelegate.getTempFolder());
        }
    }

    private void createSignFile() {
        if (null != presenter) {
            presenter.createSignFile(getCurrentPage());
        }
    }

    private void loadSignFile(SignatureFile signFile) {
        // declinerName is taken from the sign file's creator, not from the signee.
        declinerName = UserNameUtil.getActorFullName(signFile.getCreator());
        if (null != presenter) {
            presenter.reloadPages(signFile);

        }
    }

    private void showSign(SignatureFile signFile) {
        declinerName = UserNameUtil.getActorFullName(signFile.getCreator());
        BinderSignee signee = signFile.getCurrentSignee();
        // The actor is marked anonymous before it becomes the current signee. The sign UI is shown
        // 100 ms later through handler2. With no signee, only an error is logged.
        if (signee != null) {
            UserObject user = signee.getActor();
            user.setAnonymousUser(signee.isAnonymousSignee());
            AnnotationDataMgr.getInstance().setCurrentSignee(user);
            handler2.postDelayed(new ShowSignRunnable(this), 100L);
        } else {
            Log.e(TAG, "showSign: no signee!");
        }
    }

    private void updateSignButtons(SignatureFile signFile) {
        // In an anonymous binder, whoever's turn it is gets the action-bar button. Anyone else
        // gets the image button only for statuses 30, 40, 0 or 20; other statuses leave the
        // buttons unchanged.
        if (mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(ApplicationDelegate.getTempFolder());
            if (isMyTurnToSign()) {
                actionPanel.showActionBarRightButton(true, true);
            } else {
                if (signFile.getSignStatus() == 30 || signFile.getSignStatus() == 40
                        || signFile.getSignStatus() == 0 || signFile.getSignStatus() == 20) {
                    actionPanel.showActionBarRightImageButton(true);
                }
            }
        } else if (signFile.getCurrentSignee() != null && !signFile.getCurrentSignee().isSubmitted() &&
                signFile.getCurrentSignee().getActor().isMyself() &&
                signFile.getSignStatus() == 20) {
            presenter.getBinderMemberPrivileges();
            actionPanel.showSignPanel(true);
            actionPanel.showActionBarRightButton(true, true);
        } else {
            Log.i(TAG, "status===" + signFile.getSignStatus());
            if (signFile.getSignStatus() == 30 || signFile.getSignStatus() == 40 || signFile.getSignStatus() == 0) {
                actionPanel.showActionBarRightImageButton(true);
            } else if ((signFile.getSignStatus() == 20)) {
                // At status 20 the image button shows only if there is a current signee other than
                // an unsubmitted me. With no current signee it is hidden.
                if (signFile.getCurrentSignee() != null && !(signFile.getCurrentSignee().getActor().isMyself() && !signFile.getCurrentSignee().isSubmitted())) {
                    actionPanel.showActionBarRightImageButton(true);
                } else {
                    actionPanel.showActionBarRightImageButton(false);
                }
            } else {
                actionPanel.showActionBarRightImageButton(false);
            }
        }
    }

    private void resetSignState() {
        // Every sign field on the shared AnnotationDataMgr is cleared. The stage is written only
        // when it is not already 0.
        if (AnnotationDataMgr.getInstance().getSignStage() != 0) {
            AnnotationDataMgr.getInstance().setSignStage(0);
        }
        AnnotationDataMgr.getInstance().setCurrentSignee(null);
        AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(null);
        AnnotationDataMgr.getInstance().setMySignaturePath(null);
        AnnotationDataMgr.getInstance().setMyInitialPath(null);
        AnnotationDataMgr.getInstance().setAnonymousSign(false);
        AnnotationDataMgr.getInstance().setDeclined(false);
    }

}
