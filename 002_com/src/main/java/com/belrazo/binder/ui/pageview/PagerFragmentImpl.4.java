package com.belrazo.binder.ui.pageview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.baoyz.actionsheet.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;
import java.util.ArrayList;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback, a_2.d, PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {

    private static final String DIALOG_TAG_DELETE_FILE_ALERT = "delete_file_alert_dlg";
    private static final String DIALOG_TAG_ROTATE_PAGE = "rotate_page_dlg";

    final Handler handler2 = new Handler();
    PagerPresenter presenter;
    PageDetailActionPanel actionPanel;
    private BelrazoClipClient clipClient;
    private boolean bindRecordService = false;
    private RecordService recordService;
    private PopupWindow popupWindow;
    private boolean autoRecordEnabled = false;
    private String[] signerColors;
    private String[] signerHandlerColors;
    private int cameraId;
    private MentionedPeopleAdapter mentionAdapter;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private View contentView;
    private AlertDialogFragment alertDialog;

    private LinearLayout assignFieldsLayout;

    private LinearLayout signFieldContainer;
    private RecyclerView signeeRecyclerView;
    private SigneeListAdapter signeeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding the record service is limited to API 21 and up because screen capture relies on
        // MediaProjection, which exists only from Lollipop. The same flag gates the clip action
        // panel and video clip.
        if (Build.VERSION.SDK_INT >= 21) {
            bindRecordService = true;
        } else {
            bindRecordService = false;
        }

        presenter = new PagerPresenterImpl();
        presenter.initialize(mBinder);

        mentionAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(mBinder.getUserBinder().getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);

        // Restore the sign session after the fragment is recreated.
        if (savedInstanceState != null && mOpenedPage != null && AnnotationDataMgr.getInstance().getSignStage() != 0) {
            // This is posted rather than run inline because actionPanel is only assigned in
            // onViewCreated, so it is still null during onCreate. Deferring lets the restore run
            // after the view exists.
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    // This cast assumes that whenever a sign stage is set, the opened page is a
                    // BinderPage.
                    SignatureFile signFile = ((BinderPage) mOpenedPage).getSignatureFile();
                    presenter.reloadPages(signFile);
                    mPager.jumpTo(mOpenedPage);
                    actionPanel.showSignPanel(true);
                    updatePagination();

                    actionPanel.hideActionPanel();
                    actionPanel.showActionBarRightButton(false);
                    // At stage 3 the sign buttons and title come from the sign file. The right
                    // button comes back only when the status is 20 and the current signee is this
                    // user. At any other stage it comes back only once every element is signed.
                    if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
                        if (signFile.getSignStatus() == 20 && signFile.getCurrentSignee() != null && signFile.getCurrentSignee().getActor().isMyself()) {
                            actionPanel.showActionBarRightButton(true);
                        }
                        updateSignButtons(signFile);
                        actionPanel.setTitle(signFile.getName());
                    } else if (isAllElementSigned(null)) {
                        actionPanel.showActionBarRightButton(true);
                    }
                }
            });
        }
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so actionPanel is already inflated here.
        if (bindRecordService && isClipMode()) {
            actionPanel.showClipActionPanel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = view.findViewById(R.id.layout_comments_layout);

        assignFieldsLayout = (LinearLayout) view.findViewById(R.id.assign_fields_layout);

        signFieldContainer = (LinearLayout) view.findViewById(R.id.sign_filed_layout);
        signeeRecyclerView = (RecyclerView) view.findViewById(R.id.signee_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ApplicationDelegate.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        signeeRecyclerView.setLayoutManager(layoutManager);
        signeeAdapter = new SigneeListAdapter();
        signeeAdapter.setOnItemClickListener(this);
        signeeRecyclerView.setAdapter(signeeAdapter);

        findSignViews(view);

        ViewStub stub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        stub.setLayoutResource(R.layout.page_detail_action_panel);
        View inflated = stub.inflate();
        actionPanel = (PageDetailActionPanel) inflated.findViewById(R.id.MX_PageDetail_ActionPanel);
        actionPanel.setOnActionPanelEventListener(this);
        actionPanel.showPageAnnotationButtonEnabled(isAnnotationEnabled(), false);
        actionPanel.showPageRecButtonEnabled(isPageRecordingEnabled());
        actionPanel.showPageCommentsButtonEnabled(isCommentsEnabled());
        actionPanel.setCallback(this);

        // Pen, highlight and arrow defaults index into AnnotationDataMgr.COLORS. Indices 3 and 6
        // must stay within that array.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationDataMgr.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationDataMgr.COLORS[6]);

        actionPanel.setOnRecordStatusListener(this);

        initEmojiconAutoMentionedTextView();

        actionPanel.setVideoClipEnabled(bindRecordService);
        if (chatConfig != null) {
            actionPanel.updateAnnotationTools(chatConfig.getAnnotationToolsConfig());
        }

        // presenter.onViewCreate runs after every view field and the action panel are set up, so
        // the presenter starts with a complete view.
        getCurrentItem();
        //try to set current signer color list.
        if (presenter != null) {
            presenter.setSignColors(signerColors, signerHandlerColors);
            presenter.onViewCreate(this);
        }

        Fragment actionSheet = getFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheet instanceof ActionSheet) {
            ((ActionSheet) actionSheet).c();
        }

        // update sign buttons when page changed
        mPagerAdapter.setOnPrimaryItemChangedListener(new CorePagerAdapter.OnPrimaryItemChangedListener() {
            @Override
            public void onPrimaryItemChanged() {
                updatePagination();
                updateAccordingToSignStatus2();
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (presenter != null) {
            presenter.onViewDestroy();
        }

        // The listener is cleared before super.onDestroyView so no page change can reach this view
        // while it is being torn down.
        mPagerAdapter.setOnPrimaryItemChangedListener(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // presenter is set to null here, and the later callbacks check for null. Any result or
            // share callback that arrives after onDestroy becomes a no-op.
            presenter.setLocalMode(false);
            presenter.cleanup();
            presenter = null;
        }

        // unbind the record service on exit.
        if (recordService != null) {
            // The service is unbound only when it was actually connected. The connection is then
            // dropped so it is not reused.
            getContext().unbindService(recordConnection);
            recordConnection = null;
        }
        stopFloatingCamera();
        stopFullScreenCamera(false);
        resetSignState();
        PageFeedShareHelper.getInstance().cleanup();
        if (clipClient != null) {
            clipClient.setOnRecordListener(null);
            clipClient = null;
        }
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object obj;
        switch (requestCode) {
            case 102: {
                // web note editor closed
                if (presenter == null) {
                    return;
                }
                // page stays null when no data came back or the extra is not a BinderPageVO. The
                // editor lock is still released with that null page.
                BinderPage page = null;
                if (data != null) {
                    obj = Parcels.unwrap(data.getParcelableExtra("entity"));
                    if (obj instanceof BinderPageVO) {
                        page = new BinderPage();
                        BinderPageVO vo = (BinderPageVO) obj;
                        page.setId(vo.getItemId());
                        page.setObjectId(vo.getObjectId());
                    }
                }

                // The false here pairs with the true passed in openWebEditor. The lock is released
                // on every close of the editor, cancelled ones included.
                presenter.lockWebEditor(page, "", false);

                // The note is updated only on RESULT_OK with the update action and a non-null URI.
                // Otherwise the editor is just unlocked.
                if (resultCode == Activity.RESULT_OK && data != null
                    && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String filePath = FileUriParser.uriToCacheFilepath(getActivity(), uri);
                        presenter.updateWebNote(page, filePath);
                    }
                }
            }
            break;
            case 109:
                // Check if we already allowed permission to draw over other apps.
                if (AndroidUtils.isAndroidM()) {
                    if (Settings.canDrawOverlays(getContext())) {
                        Log.i("PageView", "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                        actionPanel.setFloatingCameraEnabled(true);
                        //if there is a overlay permission, start floating window.
                        startFloatingCamera(cameraId);
                    } else {
                        Log.w("PageView", "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                        actionPanel.setFloatingCameraEnabled(false);
                    }
                }
                break;
            case 125:
                // signing declined with a reason
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK, data is read without a null check.
                    String decline_reason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.declineSign(presenter.getCurrentSignFile(), decline_reason);
                    }
                }
                break;
            case 129:
                // A declined capture request leaves the recording state unchanged.
                if (resultCode != Activity.RESULT_OK) {
                    Log.w("PageView", "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                    return;
                }
                // If the record service is not bound, the granted projection is dropped and
                // recording does not start.
                if (recordService != null) {
                    MediaProjectionManager mpm = (MediaProjectionManager)
                            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // The projection must be built from the exact resultCode and data returned by
                    // the capture request.
                    MediaProjection mediaProjection = mpm.getMediaProjection(resultCode, data);
                    recordService.setMediaProject(mediaProjection);
                    setRecording(true);
                }
                break;
            case 138:
                // sign request created
                if (resultCode == Activity.RESULT_OK && presenter != null) {
                    SignatureFile signatureFile = presenter.getCurrentSignFile();
                    if (signatureFile == null)
                        break;

                    // When the only signee is this user, signing starts at once and the creation
                    // activity is logged. Any other signee list goes to field assignment first.
                    if (signatureFile.getOrderedSignees().size() == 1 && ((BinderSignee) signatureFile.getOrderedSignees().get(0)).getActor().isMyself()) {
                        PostActivityUtil.postSignatureCreatedActivityLog(signatureFile, mBinder.getObjectId());
                        startSignNow(signatureFile);
                    } else {
                        startAssignFields(presenter.getCurrentSignFile());
                    }
                }
                break;
            case 139:
                // start assigning fields
                if (resultCode == Activity.RESULT_OK) {
                    refreshSignees(true);
                    adjustPagerTopMargin();
                    onEditMode(true);
                    initSignResources();
                    // Unlike the other cases, this one calls the presenter without a null check.
                    presenter.initSign(presenter.getCurrentSignFile(), new SignNowCallback(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyPagerEmpty() {
        // An empty pager closes the view just like the close button does.
        onPageCloseClick(null);
    }

    public void notifyFileUpdated(BinderFile file) {
        PageFragment currentPageFragment = getPrimaryFragment();
        if (currentPageFragment != null) {
            currentPageFragment.notifyFileUpdated(file);
        }
        // lock the file if necessary.
        if (presenter != null) {
            presenter.checkLockedFile(file);
        }
    }

    /**
     * When autoRecordEnabled is set, it is consumed once: this call returns false and shows
     * nothing. Otherwise it returns true, and the alertDialog field keeps a second delete dialog
     * from stacking.
     */
    public boolean showFileDeleteDialog() {
        if (autoRecordEnabled) {
            autoRecordEnabled = false;
            return false;
        } else {
            if (alertDialog == null) {
                AlertDialogFragment.Builder alertDialogBuilder = new AlertDialogFragment.Builder(getActivity());
                alertDialogBuilder.setMessage(ApplicationDelegate.getString(R.string.This_file_has_been_deleted_its_not_available_anymore));
                alertDialogBuilder.setPositiveButton(ApplicationDelegate.getString(R.string.OK), this);
                alertDialogBuilder.setOnDismissListener(this);

                alertDialog = alertDialogBuilder.create();
                showDialog(alertDialog, DIALOG_TAG_DELETE_FILE_ALERT);
            }
            return true;
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment alertDialog) {
        // Only the delete-file dialog closes the view on dismiss. Other dialogs that share this
        // delegate are filtered out by tag.
        if (DIALOG_TAG_DELETE_FILE_ALERT.equals(alertDialog.getTag())) {
            // The field is cleared so that a later deletion can show the dialog again.
            this.alertDialog = null;
            closeView();
        }
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String viewUrl, String clientToken, String textLink) {
        if (presenter != null) {
            // The controller is looked up by the page's own binder id rather than taken from the
            // field. If a share listener is registered, it takes over and the built-in share
            // options are skipped.
            ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(page.getBinderId(), "ChatController");
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(viewUrl, textLink));
                return;
            }
            // The helper is a shared instance, so it is cleared before it gets new data, an
            // activity and a source.
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(page);

            // The share options offer annotations only if this page has at least one page element.
            boolean hasAnnotations = ((PageElementsDataProvider) presenter).getPageElements(page).size() > 0;
            // The last argument marks the shared source as a page (1), a signature file (2) or
            // another file (3).
            PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotations, viewUrl, 1);
        }
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode, String errorMsg) {
        if (presenter != null) {
            presenter.handleShareResourceFailed(errorCode, errorMsg);
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile file, String viewUrl, String clientToken, String textLink) {
        if (presenter == null) {
            return;
        }
        // The built-in share options appear only when the presenter did not handle the share
        // itself.
        if (!presenter.handleShareResource(viewUrl, clientToken, textLink)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(file);
            if (file instanceof SignatureFile) {
                // Signature files are shared without the annotations option.
                PageFeedShareHelper.getInstance().showShareOptions(true, false, viewUrl, 2);
            } else {
                boolean hasAnnotations = BinderFileUtil.hasAnnotations((PageElementsDataProvider) presenter, file);
                PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotations, viewUrl, 3);
            }
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg) {
        // The toast appears only when a presenter exists and it did not handle the failure itself.
        if (presenter == null || presenter.handleShareResourceFailed(errorCode, errorMsg)) {
            return;
        }
        UIDevice.showLongToast(ApplicationDelegate.getContext(),
                R.string.Resource_are_not_ready_for_sharing_Please_try_again);
    }

    @Override
    public void showRotatePageConfirm(BinderPage page) {
        AlertDialogFragment.Builder alertDialogBuilder = new AlertDialogFragment.Builder(getActivity());
        alertDialogBuilder.setMessage(ApplicationDelegate.getString(R.string.Rotate_Page_Warning));
        alertDialogBuilder.setPositiveButton(ApplicationDelegate.getString(android.R.string.ok), this);
        alertDialogBuilder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel));
        // The page goes into the dialog extras as a BinderPageVO under "entity", the same key that
        // case 102 unwraps.
        Bundle bundle = new Bundle();
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(pageVO));
        alertDialogBuilder.setExtras(bundle);

        showDialog(alertDialogBuilder.create(), DIALOG_TAG_ROTATE_PAGE);
    }

    @Override
    public void refreshTitle() {
        updatePageTitle(getCurrentPage());
    }

    @Override
    public void onBinderTodoRequestSuccess() {
        UIDevice.showLongToast(getActivity(), R.string.New_To_Do_added);
    }

    @Override
    public void onBinderTodoRequestFailed(int errorCode, String error) {
    }

    @Override
    public void onBinderPageCopyRequestSuccess(UserBinder newBinder) {
        refreshAfterCopy(newBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderPageCopyRequestFailed(int errorCode, String error) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onBinderFileCopyRequestSuccess(UserBinder newBinder) {
        refreshAfterCopy(newBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderFileCopyRequestFailed(int errorCode, String error) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void openWebEditor(BinderPage page, String content) {
        if (presenter != null) {
            presenter.lockWebEditor(page, content, true);
        }
    }
}
