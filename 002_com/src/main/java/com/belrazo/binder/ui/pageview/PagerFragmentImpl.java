package com.belrazo.binder.ui.pageview;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FileInfoFragment;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener,
        ActionPanelCallback, a_2.d, PagerView, AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {

    public static final String TAG = "PageView";
    public static final int REQUEST_CODE_CHOOSE_WEB_NOTE = 102;
    private EntityBase targetEntity;
    PageDetailActionPanel actionPanel;
    private View contentView;
    PagerPresenter presenter;
    private BelrazoClipClient clipClient;
    private boolean bindRecordService = false;
    private RecordService recordService;
    private PopupWindow popupWindow;
    private boolean autoRecordEnabled = false;
    private String[] signerColors;
    private String[] signerHandlerColors;
    private ConstraintLayout contentLayout;
    private TextView signItemsTips;
    private TextView signProgressText;
    private ProgressBar progressBar;
    private BrandingButtonWithBorder brandingButton;
    private boolean awaitingFieldState;
    /**
     * Holds the RecordService reference only while bound. A connection arriving after the activity
     * is gone is dropped, and a disconnect clears the reference.
     */
    private ServiceConnection recordConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            if (getActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            // The bound service must hand back a RecordService.RecordBinder, or the cast throws
            // ClassCastException.
            RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) service;
            recordService = recordBinder.getRecordService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            recordService = null;
        }
    };

    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingConnection;

    /**
     * The controller is looked up by the id of this fragment's binder, while the event carries the
     * binder passed in. Nothing fires unless notify is true and a copy-file listener is
     * registered.
     */
    private void notifyCopyFileEvent(UserBinder binder, boolean notify) {
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(mBinder.getUserBinder().getBinderId(), "ChatController");
        if (controller != null && controller.getCopyFileEventListener() != null && notify) {
            controller.getCopyFileEventListener().onEvent(new ChatImpl(binder));
        }
    }

    /**
     * Signing needs presenter support for the current page, and the ACL's canCreateSign. A null
     * chatConfig or a missing ACL manager adds no restriction.
     */
    private boolean isSignEnabled() {
        boolean viewerSupported = presenter.isSignSupported(getCurrentPage());
        if (chatConfig != null) {
            viewerSupported = viewerSupported && chatConfig.isESignEnabled();
        }
        boolean userAllowed = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            userAllowed = MEPCoreManager.getInstance().getACLManager().canCreateSign();
        }
        boolean enabled = viewerSupported && userAllowed;
        return enabled;
    }

    /**
     * Order matters: social-user binders and read-only access are refused before the ACL is asked.
     */
    private boolean canAddNote() {
        if (BinderUtil.hasSocialUser(mBinder)) {
            return false;
        } else if (!canWrite()) {
            return false;
        } else {
            return MEPCoreManager.getInstance().getACLManager().canCreateNote();
        }
    }

    /**
     * A null chatConfig leaves annotation allowed; only an explicit disable blocks whiteboards.
     */
    private boolean canAddWhiteboard() {
        if (chatConfig != null && !chatConfig.isAnnotationEnabled()) {
            return false;
        } else if (BinderUtil.hasSocialUser(mBinder)) {
            return false;
        } else if (!canWrite()) {
            return false;
        } else {
            return MEPCoreManager.getInstance().getACLManager().canCreateWhiteboard();
        }
    }

    private boolean canEditContent() {
        if (BinderUtil.hasSocialUser(mBinder)) {
            return false;
        } else if (!canWrite()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only for writers, and only while the clip feature is not forced invisible.
     */
    private boolean showFileNotSupportedAlert() {
        return canWrite() && !MXUICustomizer.isClipForceInvisible();
    }

    /**
     * Treated as read-only while there is no presenter.
     */
    private boolean canWrite() {
        return presenter != null ? presenter.canWrite() : false;
    }

    /**
     * All five conditions must hold; a null chatConfig counts as position comments enabled.
     */
    private boolean canAddPositionComment() {
        boolean ACLAllowed = MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
        return canWrite() &&
                Flaggr.getInstance().isEnabled(R.bool.enable_position_comment) &&
                (chatConfig == null || chatConfig.isPositionCommentEnabled()) &&
                ACLAllowed &&
                !BinderUtil.hasSocialUser(mBinder);
    }

    /**
     * Pushes the position-comment permission to the primary page. The drag listener is attached
     * only for image containers. When writing is not allowed, any position comment in progress is
     * ended, even with no primary page.
     */
    private void updatePositionCommentState() {
        if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
            ((PageFragment) mPagerAdapter.getPrimaryItem()).setPositionCommentEnable(
                    canAddPositionComment());
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).
                        setPositionCommentDragListener(this);
            }
        }
        if (!canWrite()) {
            doneCreatePositionComments();
        }
    }

    /**
     * Consumes the "autoEnableComment" argument once: the key is removed before acting, even when
     * its value is false, so later calls do nothing. The remaining arguments, without the key, go
     * to preNavigateToFlow. With no opened page the presenter's current sign file is used; an
     * opened page that is not the current page only logs an error.
     */
    private void handleAutoEnableComment() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("autoEnableComment")) {
            boolean autoEnable = arguments.getBoolean("autoEnableComment",
                    false);
            arguments.remove("autoEnableComment");
            EntityBase openedPage = getOpenedPage();
            EntityBase currentPage = getCurrentPage();
            Log.i(TAG, "openFlow: openedPage={}", openedPage);
            if (autoEnable) {
                if (openedPage != null && openedPage.equals(currentPage)) {
                    presenter.preNavigateToFlow(openedPage, arguments, true);
                } else if (openedPage == null) {
                    presenter.preNavigateToFlow(presenter.getCurrentSignFile(), arguments, true);
                } else {
                    Log.e(TAG, "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    /**
     * Resolves the entity that page actions apply to. In sign stage 3 this is the presenter's sign
     * file, or null without a presenter. Otherwise it is the current page, falling back to
     * mOpenedPage. A file whose original resource has status 20 and no first page yields null.
     */
    private EntityBase getActivePage() {
        EntityBase activePage = null;
        // sign stage 3 works on the presenter's current sign file
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            if (presenter != null)
                activePage = presenter.getCurrentSignFile();
        } else {
            activePage = getCurrentPage();
            if (activePage == null) {
                activePage = mOpenedPage;
            }
            if (activePage instanceof BinderFile) {
                BinderFile file = (BinderFile) activePage;
                BinderResource originalResource = file.getOriginalResource();
                if (originalResource != null) {
                    if (originalResource.getStatus() == 20) {
                        if (file.getFirstPage() == null) {
                            activePage = null;
                        }
                    }
                }
            }
        }
        return activePage;
    }

    /**
     * Builds the popup for the current sign file. Item ids must stay in step with the cases in
     * onFileMenuItem. File Info is always listed. Every other item needs both the file check and
     * the binder capability check.
     */
    private void showFileMenu(View view) {
        SignatureFile file = presenter.getCurrentSignFile();
        BinderCapabilityHelper binderCapabilityHelper = new BinderCapabilityHelper(mBinder, presenter.ownerHasDelegate());
        long fileDeleteExpireTime = BinderUtil.getFileDeleteExpireTime(chatConfig);
        // item ids are handled in onFileMenuItem
        List<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(-10, R.string.File_Info));
        if (BinderFileUtil.canCheckActivities(file)) {
            actions.add(new ActionItem(12, R.string.Sign_Activities));
        }
        if (BinderFileUtil.canShareSignature(file) && binderCapabilityHelper.canShareSignature()) {
            actions.add(new ActionItem(0, R.string.Share));
        }
        if (BinderFileUtil.canDownloadSignature(file) && binderCapabilityHelper.canDownloadSignature()) {
            actions.add(new ActionItem(11, R.string.Download));
        }
        if (BinderFileUtil.canRenameSignature(file) && binderCapabilityHelper.canRename()) {
            actions.add(new ActionItem(5, R.string.Rename_File));
        }

        // Delete is offered only inside the edit/delete window derived from chatConfig's file
        // delete expire time.
        if (BinderFileUtil.isEditOrDeleteTimeValid(file, fileDeleteExpireTime)) {
            if (BinderFileUtil.canDeleteSignature(file) && binderCapabilityHelper.canDeleteSignature()) {
                actions.add(new ActionItem(4, R.string.Delete_File));
            }
        }
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        for (int i = 0; i < actions.size(); i++) {
            ActionItem actionItem = actions.get(i);
            popupMenu.getMenu().add(Menu.NONE, actionItem.a(), 0, actionItem.b());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onFileMenuItem(item.getItemId());
                return false;
            }
        });
        popupMenu.show();
    }

    private int cameraId;
    private CameraView cameraView = null;
    private int mCameraState = 0;

    /**
     * Returns silently when detached. On grant, the camera mode and cameraId are read at that
     * moment, not when the request was made. Nothing is done here on denial.
     */
    private void startCameraWithPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20210, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                Log.i(TAG, "startFullscreenCamera: CAMERA permission is granted.");
                if (fullScreenCamera) {
                    startFullScreenCamera(cameraId);
                } else {
                    startFloatingCamera(cameraId);
                }
            }
        });
    }

    private boolean fullScreenCamera = false;

    private String declinerName;

    private EmojiconAutoMentionedTextView mentionInput;
    private MentionedPeopleAdapter mentionAdapter;
    private View mentionPopupView;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    private AlertDialogFragment alertDialog;
    private LinearLayout signFieldContainer;
    private RecyclerView signeeRecyclerView;
    private SigneeListAdapter signeeAdapter;
    private LinearLayout assignFieldsLayout;

    private SignFieldButton initialsButton;
    private SignFieldButton initialsButton2;
    private SignFieldButton dateButton;
    private SignFieldButton dateButton2;
    private SignFieldButton checkboxButton;

    /**
     * Does nothing without a presenter. When the fields are not ready, an alert is shown instead
     * of the done confirmation.
     */
    private void onDoneAssignField() {
        if (presenter != null) {
            if (presenter.checkCanDoneAssignField()) {
                confirmAssignFieldDone();
            } else {
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getString(R.string.Add_fields_for_your_signers),
                        ApplicationDelegate.getString(R.string.Fields_show_your_signers_where_to_sign_or_enter_information),
                        R.string.Dismiss, null);
            }
        }
    }

    /**
     * Asks before submitting the signature. When offline, the network check is posted again on
     * handler2, its result is ignored and nothing is submitted. A BinderPage submits its file and
     * a BinderFile submits itself. Any other entity, or a null presenter, submits nothing.
     */
    private void confirmSubmitSign() {
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_save_and_submit), R.string.Submit,
                R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        if (!AndroidUtils.checkNetwork(ApplicationDelegate.getContext())) {
                            handler2.post(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidUtils.checkNetwork(ApplicationDelegate.getContext());
                                }
                            });
                            return;
                        }
                        if (presenter != null) {
                            EntityBase entity = getPrimaryFragment().getPage();
                            if (entity instanceof BinderPage) {
                                presenter.onSignConfirm(((BinderPage) entity).getFile());
                            } else if (entity instanceof BinderFile) {
                                presenter.onSignConfirm((BinderFile) entity);
                            }
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; used to defer work until
     * queued messages have run.
     */
    final Handler handler2 = new Handler();

    /**
     * Moves the selection to a signature element. When the element sits on another page, the pager
     * jumps first. Resetting the matrix and selecting are then posted, so they run on a later pass
     * of handler2's looper rather than inside the jump. On the same page the old selection is
     * cleared and the new one selected directly, with no matrix reset.
     */
    private void selectSignElement(final BinderSignatureElement element) {
        final BinderPage page = presenter.getPageByElement(element);
        if (!page.equals(getCurrentPage())) {
            getPrimaryFragment().doneSelectedElement();
            mPager.jumpTo(page);
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    getPrimaryFragment().resetSuppMatrix();
                    getPrimaryFragment().selectElementById(element.getId());
                }
            });
        } else {
            getPrimaryFragment().doneSelectedElement();
            getPrimaryFragment().selectElementById(element.getId());
        }
    }

    /**
     * A page takes its file's name. A missing file, a missing name or another entity type clears
     * the title to an empty string.
     */
    private void updatePageTitle(EntityBase entity) {
        String fileName = null;
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage) entity).getFile();
            if (file != null) {
                fileName = file.getName();
            }
        } else if (entity instanceof BinderFile) {
            fileName = ((BinderFile) entity).getName();
        }

        if (actionPanel != null) {
            if (!TextUtils.isEmpty(fileName)) {
                actionPanel.setPageTitle(fileName);
            } else {
                actionPanel.setPageTitle("");
            }
        }
    }

    private void setIdleHandlerEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.enableIdleHandler(enabled);
        }
    }

    /**
     * Ids come from showFileMenu and always act on the presenter's current sign file, not the
     * visible page. Ids with no case are ignored.
     */
    private void onFileMenuItem(int itemId) {
        switch (itemId) {
            case -10:
                openFileInfo();
                break;
            case 0:
                shareEntity((EntityBase) presenter.getCurrentSignFile());
                break;
            case 4:
                showDeleteDialog((EntityBase) presenter.getCurrentSignFile());
                break;
            case 5:
                showRenameDialog((EntityBase) presenter.getCurrentSignFile());
                break;
            case 11:
                requestPermissions();
                break;
            case 12:
                // Sign activities get a copy of the fragment's arguments plus the file, flagged as
                // a sign file, and the binder.
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.copyFrom(presenter.getCurrentSignFile());
                binderFileVO.setSignFile(true);

                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));

                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(mBinder.getUserBinder());
                bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));

                UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(8), SignStatusFragment.class, bundle);
                break;
        }
    }

    /**
     * Runs a file action on the current page. Ids -10, 0, 4, 5 and 11 mean the same as in
     * onFileMenuItem, but here they target getCurrentPage(). Unlisted ids do nothing.
     */
    private void showFileNameToast(int itemId) {
        switch (itemId) {
            case -10:
                openFileInfo();
                break;
            case 5:
                showRenameDialog(getCurrentPage());
                break;
            case 0:
                shareEntity(getCurrentPage());
                break;
            case 11:
                requestPermissions();
                break;
            case 3:
                saveToAlbum(getCurrentPage());
                break;
            case 2:
                // Rotation applies only to a BinderPage; a BinderFile is left unchanged.
                EntityBase entity = getCurrentPage();
                if (entity instanceof BinderPage) {
                    rotatePage((BinderPage) entity);
                }
                break;
            case 4:
                showDeleteDialog(getCurrentPage());
                break;
            case 1: {
                // A page is resolved to its file. Any other entity leaves binderFile null, and
                // null is still passed on.
                EntityBase entity2 = getCurrentPage();
                BinderFile binderFile = null;
                if (entity2 instanceof BinderPage) {
                    binderFile = ((BinderPage) entity2).getFile();
                } else if (entity2 instanceof BinderFile) {
                    binderFile = (BinderFile) entity2;
                }
                copyOrMoveFile(binderFile);
                break;
            }
            case 10:
                BinderPage page = (BinderPage) getCurrentPage();
                BinderPageUtil.onCopyAddress(page);
                break;
            case 9:
                showAddToDoDialog(getCurrentPage());
                break;
            case 8:
                showOriginalImage();
                break;
            case 13:
                showRearrangeDialog();
                break;
            case 14:
                onSignButtonPressed();
                break;
        }
    }

    /**
     * In sign stage 3 the info is for the presenter's sign file, otherwise for the current page.
     * The sign-file flag follows the entity's type, not the resolved file. A page without a file
     * opens nothing and logs nothing; only a null entity is logged.
     */
    private void openFileInfo() {
        EntityBase entity;
        // sign stage 3 works on the presenter's current sign file
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            entity = presenter.getCurrentSignFile();
        } else {
            entity = getCurrentPage();
        }
        if (entity != null) {
            Bundle bundle = new Bundle();
            BinderFile file = null;
            if (entity instanceof BinderFile) {
                file = (BinderFile) entity;
            } else if (entity instanceof BinderPage) {
                file = ((BinderPage) entity).getFile();
            }
            if (file != null) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setSignFile(entity instanceof SignatureFile);
                binderFileVO.copyFrom(file);
                bundle.putParcelable("vo", Parcels.wrap(binderFileVO));
                UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FileInfoFragment.class,
                        bundle);
            }
        } else {
            Log.w(TAG, "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * This fragment, as the dialog's delegate, handles Continue; Cancel just closes it.
     */
    private void showRearrangeDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel);
        builder.setMessage(R.string.rearrange_dlg_content);
        builder.setTitle(R.string.rearrange_dlg_title);
        super.showDialog(builder.create(), "rearrange_pages_dlg");
    }

}
