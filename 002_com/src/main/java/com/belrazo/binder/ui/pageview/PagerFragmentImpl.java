/*
 * Shows a binder's pages and files in a pager and adds annotation, position comments, clip
 * recording and e-signature flows on top. Data work goes to a PagerPresenter created in onCreate,
 * and results come back through the PagerView methods. User actions arrive from the
 * PageDetailActionPanel, alert dialogs, menus and the signee list. Each one becomes a presenter
 * call, a screen opened with Parcels-wrapped value objects, or a startActivityForResult request
 * that onActivityResult resolves by request code. The sign branches read and write the shared
 * AnnotationDataMgr instance, whose sign stage decides which bars, buttons and page modes apply,
 * and resetSignState clears it when the screen closes. Recording binds a RecordService, optionally
 * a FloatingWindowService for the camera preview, and a clip client whose callbacks end in
 * SaveClipFragment, while many UI steps are posted to handler2 so they run after the current
 * callback returns.
 */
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
import java.util.ArrayList;
import java.util.List;
import net.londatiga.android.ActionItem;
import org.parceler.Parcels;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClientImplForL;
import com.belrazo.binder.ui.clip2.VideoClipClientImpl;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.rearrange.RearrangeFileFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import java.io.File;
import java.io.IOException;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import it.sephiroth.android.library.widget.AdapterView;
import android.media.projection.MediaProjection;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewStub;
import com.actionsheet.widget.ActionSheetFragment;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.sdk.chat.model.ShareData;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.pageview.preview.SaveClipFragment;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageResizer;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.meetsdk.CameraCapture;
import org.apache.commons.lang3.time.DateFormatUtils;
import java.io.FileInputStream;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignSendFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.app.PdfViewFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.pageview.control.DateSelectCallback;
import com.belrazo.binder.ui.annotation.pageview.control.PDFDropDownCallback;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import java.util.Calendar;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.pageview.sign.SelectSignersFragment;

/**
 * Pager screen for binder pages and files. It builds the dialogs for rename, delete and to-do,
 * drives clip recording and signature state, and hands data to other screens through
 * Parcels-wrapped value objects.
 *
 * Pager fragment that also runs the signing bar (signee list, draggable field buttons, progress
 * and the Next/Submit button) and the floating or full-screen camera used for clip recording.
 *
 * Pager screen for a binder's pages and files. It handles dialog results, page selection,
 * comments, clipping and recording, and delegates data actions to the presenter.
 *
 * Pager that drives page viewing, annotation and the signature flow; behaviour branches on the
 * sign stage held by AnnotationDataMgr and on whether the binder is anonymous.
 *
 * Pager fragment that shows binder pages and files, keeps the action panel buttons in step with
 * the current entity and the caller's rights, and runs the sign, assign-fields, position-comment,
 * web-note and download flows.
 *
 * Pager fragment that adds signing, position comments and clip recording to AbsPagerFragment,
 * acting as the view and listener for many panels and services.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener,
        ActionPanelCallback, AdapterView.OnItemClickListener, PagerView, AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {

    /**
     * Log tag for this screen; many log calls below pass the same "PageView" text as a literal
     * instead of this constant.
     */
    public static final String TAG = "PageView";
    /**
     * Request code given to WEditorFragment.editWebNote in onLockWebEditorSuccess; case 102 of
     * onActivityResult handles the result and always releases the editor lock.
     */
    public static final int REQUEST_CODE_CHOOSE_WEB_NOTE = 102;
    private EntityBase targetEntity;
    /**
     * Inflated from a ViewStub in onViewCreated and set to null in onDestroy, so code that can run
     * outside that window checks it for null.
     */
    PageDetailActionPanel actionPanel;
    /**
     * The page comments layout; single taps and page changes hide it, and isCommentsViewShowing
     * reads its visibility.
     */
    private View contentView;
    /**
     * Created in onCreate and set to null in onDestroy after cleanup; callbacks check it because
     * asynchronous results can arrive after the fragment is destroyed.
     */
    PagerPresenter presenter;
    /******************************************
     *
     * Audio/ Video Recording
     *
     ******************************************
     */
    private BelrazoClipClient clipClient;
    /**
     * Set in onCreate to true only on API 21 and above; while false, setRecording returns at once
     * and the record and floating camera services are never bound by the record paths.
     */
    private boolean bindRecordService = false;
    /**
     * Filled by recordConnection once the bindService call in onPageRecordClick connects, and
     * cleared on disconnect; the screen-capture result only starts recording if it is already set,
     * and onDestroy unbinds only when it is non-null.
     */
    private RecordService recordService;
    /**
     * Anonymous sign-cancel popup built by AndroidUtils in onBeforeSignClose or onSignCancel; its
     * buttons reach onClick, which dismisses it, and onDestroyView dismisses it if it is still
     * showing.
     */
    private PopupWindow popupWindow;
    /**
     * One-shot flag: onClickPositive sets it just before asking the presenter to delete a file,
     * and the next showFileDeleteDialog call clears it and returns false instead of showing the
     * deleted-file alert.
     */
    private boolean autoRecordEnabled = false;
    /**
     * Colour strings per signer, picked by signee position modulo array length in
     * configureSignFields; loaded in onCreate and handed to the presenter in onViewCreated
     * together with the handle colours below.
     */
    private String[] signerColors;
    private String[] signerHandlerColors;
    /**
     * The sign bar (R.id.sign_bar) with tips, progress and the Next/Submit button;
     * updateSignProgress shows it once the user has a signee, and doneSign and startViewSignFile
     * hide it.
     */
    private ConstraintLayout contentLayout;
    private TextView signItemsTips;
    private TextView signProgressText;
    private ProgressBar progressBar;
    private BrandingButtonWithBorder brandingButton;
    /**
     * True from the moment a field button's long-press starts a drag until notifyFieldStateChange
     * reports back; while true, configureSignFields returns without touching the row, so the
     * buttons are not rebuilt mid-drag.
     */
    private boolean awaitingFieldState;
    /**
     * Connection for the RecordService bound in onPageRecordClick; onDestroy unbinds it and sets
     * it to null.
     */
    private ServiceConnection recordConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // The connection can arrive after the fragment has left its activity; the binder is
            // then ignored and recordService stays null, so no recording can start.
            if (getActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            // Throws ClassCastException unless the service hands back a
            // RecordService.RecordBinder.
            RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) service;
            recordService = recordBinder.getRecordService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // Cleared so the screen-capture result and onDestroy treat the service as gone.
            recordService = null;
        }
    };

    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingConnection;

    /**
     * Looks up the chat controller registered under this binder's id with the key "ChatController"
     * and passes the target binder, wrapped in a ChatImpl, to its copy-file listener. Nothing
     * happens when notify is false or no controller or listener is registered; both copy-success
     * callbacks call it with true.
     */
    private void notifyCopyFileEvent(UserBinder binder, boolean notify) {
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(mBinder.getUserBinder().getBinderId(), "ChatController");
        if (controller != null && controller.getCopyFileEventListener() != null && notify) {
            controller.getCopyFileEventListener().onEvent(new ChatImpl(binder));
        }
    }

    /**
     * Signing is offered only when three checks pass: the presenter supports it for the current
     * page, the chat config (if any) has e-sign on, and the ACL manager (if any) allows creating a
     * sign. A missing config or ACL manager counts as allowed.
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
     * Note rights: false for binders with a social user or without write access, otherwise the ACL
     * manager decides; checkButtons uses this for pages of type 20.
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
     * Whiteboard rights: a chat config that turns annotation off is checked first, then the same
     * social-user and write checks as canAddNote, then the ACL; checkButtons uses it for pages of
     * any type other than 20.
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

    /**
     * True only when the binder has no social user and the presenter grants write access; it
     * drives the comments button.
     */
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
     * Used to enable the record button: true when the user can write and MXUICustomizer has not
     * forced clips invisible.
     */
    private boolean showFileNotSupportedAlert() {
        return canWrite() && !MXUICustomizer.isClipForceInvisible();
    }

    /**
     * Returns false while no presenter exists, so every rights check built on it says no before
     * onCreate and after onDestroy.
     */
    private boolean canWrite() {
        return presenter != null ? presenter.canWrite() : false;
    }

    /**
     * All five must hold: write access, the position-comment feature flag, a chat config that is
     * absent or allows position comments, ACL permission to send chat messages, and no social user
     * in the binder.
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
     * Pushes the current rights into the primary page fragment and, for image pages, registers
     * this fragment as the drag listener for position comment markers. If write access is gone,
     * any open position comment input is also closed.
     */
    private void updatePositionCommentState() {
        if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
            ((PageFragment) mPagerAdapter.getPrimaryItem()).setPositionCommentEnable(
                    canAddPositionComment());
            // Only image page containers accept a position comment drag listener.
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
     * Handles the one-time autoEnableComment argument. The key is removed from the fragment's own
     * arguments before anything else, so later page selections do not open the flow again. When
     * enabled, comments open for the opened page if it is still current, or for the presenter's
     * sign file if no page was opened; a mismatch is only logged.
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
     * Picks the entity that comments and bookmarks act on: the presenter's sign file in stage 3,
     * otherwise the current page, falling back to the opened page. A file whose original resource
     * has status 20 and that has no first page yet gives null, which onPageCommentsClick treats as
     * nothing to open.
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
     * Builds the menu for the sign file shown in stage 3. File Info is always added; every other
     * item needs both a BinderFileUtil check on the file and a BinderCapabilityHelper check on the
     * binder, and Delete also needs the file to be inside its delete window.
     */
    private void showFileMenu(View view) {
        SignatureFile file = presenter.getCurrentSignFile();
        BinderCapabilityHelper binderCapabilityHelper = new BinderCapabilityHelper(mBinder, presenter.ownerHasDelegate());
        // Delete window for isEditOrDeleteTimeValid, read through BinderUtil from the chat config.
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

        if (BinderFileUtil.isEditOrDeleteTimeValid(file, fileDeleteExpireTime)) {
            if (BinderFileUtil.canDeleteSignature(file) && binderCapabilityHelper.canDeleteSignature()) {
                actions.add(new ActionItem(4, R.string.Delete_File));
            }
        }
        // Menu item ids are the action ids, so onFileMenuItem receives the same numbers used
        // above.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        for (int i = 0; i < actions.size(); i++) {
            ActionItem actionItem = actions.get(i);
            popupMenu.getMenu().add(Menu.NONE, actionItem.getActionId(), 0, actionItem.getTitleResId());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onFileMenuItem(item.getItemId());
                // Returns false, so the click is reported as not consumed; the action has already
                // run.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Camera chosen by the last onStartCamera or onStartFullScreenCamera call; reused when the
     * overlay permission comes back as request 109.
     */
    private int cameraId;
    /**
     * Preview view handed to the clip client; setCameraView fills it from the floating service or
     * the action panel, and it is null while no camera is open.
     */
    private CameraView cameraView = null;
    private int mCameraState = 0;

    /**
     * Asks for camera permissions with code 20210 and, once all are granted, opens the camera in
     * the mode chosen by fullScreenCamera. It does nothing without an activity, and the listener
     * handles only the all-granted case.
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

    private boolean fullScreenCamera = false; // Open camera in floating or full screen window.

    /**
     * Full name of the sign file's creator, saved whenever a sign file is loaded or shown or a
     * decline starts; showFileWasDeletedError names it in the message and falls back to the
     * generic alert when it is empty.
     */
    private String declinerName;

    private EmojiconAutoMentionedTextView mentionInput;
    private MentionedPeopleAdapter mentionAdapter;
    private View mentionPopupView;
    /**
     * Chat controller registered for this binder, looked up in onCreate; null when none was
     * registered.
     */
    private ChatControllerImpl chatController;
    /**
     * Chat configuration from that controller; when it is null, the rights checks in this class
     * skip its restrictions.
     */
    private ChatConfig chatConfig;

    /**
     * The deleted-file alert; keeping it stops showFileDeleteDialog from stacking a second one,
     * and onDismiss clears it.
     */
    private AlertDialogFragment alertDialog;
    /**
     * Row that configureSignFields empties and refills with draggable field buttons for the
     * selected signee.
     */
    private LinearLayout signFieldContainer;
    private RecyclerView signeeRecyclerView;
    private SigneeListAdapter signeeAdapter;
    private LinearLayout assignFieldsLayout;

    /**
     * Field buttons, recreated on each signee selection; each one disables itself when its drag
     * starts and notifyFieldStateChange enables it again.
     */
    private SignFieldButton initialsButton;
    private SignFieldButton initialsButton2;
    private SignFieldButton dateButton;
    private SignFieldButton dateButton2;
    private SignFieldButton checkboxButton;

    /**
     * Last check before confirming assigned fields: if the presenter reports that the fields are
     * not complete, an alert explains that signers need fields and nothing is submitted.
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
     * Asks the user to confirm the submission, then hands the sign file to the presenter. The
     * network is checked first; when it is down, a second check is posted to handler2 and the
     * submit is dropped. A page on screen is resolved to its signature file, while a file entity
     * is passed on directly.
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
                                presenter.onSignConfirm(((BinderPage) entity).getSignatureFile());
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
     *
     * Created with the fragment, so it posts to the looper of the constructing thread. It runs the
     * delayed sign display.
     *
     * This handler is bound to the looper of the thread that creates the fragment.
     */
    final Handler handler2 = new Handler();

    /**
     * Moves the selection to a signature element. On another page, the current selection is
     * finished, the pager jumps, and the selection runs in a posted task so getPrimaryFragment is
     * read after the jump, with the zoom matrix reset first. On the same page it happens at once.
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
     * The title is the owning file's name for a page or the file's own name; a page without a file
     * or a nameless file sets an empty title rather than keeping the old one.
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

    /**
     * Turns the action panel's idle handler off while a menu is open; the menus' dismiss listeners
     * turn it back on.
     */
    private void setIdleHandlerEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.enableIdleHandler(enabled);
        }
    }

    /**
     * Handles the ids built by showFileMenu. Ids 0, 4 and 5 act on the presenter's current sign
     * file rather than the page on screen. Id 12 opens the sign status screen with a copy of the
     * arguments, the file as a value object marked as a sign file, and the binder.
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
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.copyFrom(presenter.getCurrentSignFile());
                binderFileVO.setSignFile(true);

                // The Bundle copy constructor copies the mappings, so the keys added here do not
                // appear in this fragment's own arguments.
                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));

                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(mBinder.getUserBinder());
                bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));

                UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SignStatusFragment.class, bundle);
                break;
        }
    }

    /**
     * Runs the action ids built by onPageMoreClick on the entity on screen. Copy (1) resolves a
     * page to its owning file and does nothing when there is none, rotate (2) applies only to
     * pages, and copy address (10) is only offered for pages.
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
                EntityBase entity = getCurrentPage();
                if (entity instanceof BinderPage) {
                    rotatePage((BinderPage) entity);
                }
                break;
            case 4:
                showDeleteDialog(getCurrentPage());
                break;
            case 1: {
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
     * Opens file info for the file behind the current entity: the sign file in stage 3, otherwise
     * the current page's owning file or the file itself. The value object is marked as a sign file
     * only when the entity is a SignatureFile; a page without a file opens nothing.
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
     * Confirmation comes first; Continue returns through onClickPositive with tag
     * rearrange_pages_dlg, which calls performRearrange.
     */
    private void showRearrangeDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel);
        builder.setMessage(R.string.rearrange_dlg_content);
        builder.setTitle(R.string.rearrange_dlg_title);
        super.showDialog(builder.create(), "rearrange_pages_dlg");
    }
    /**
     * Page or file on screen when recording started; onRecordStopped attaches it to the save-clip
     * screen.
     */
    private EntityBase currentEntity;

    /**
     * Opens RearrangeFileFragment for the file openFileInfo would pick, passed under "vo"; nothing
     * opens when the entity has no file.
     */
    private void performRearrange() {
        EntityBase source;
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

    /**
     * A page that belongs to a file is shared as the whole file; only a page with no file is
     * shared on its own.
     */
    private void shareEntity(EntityBase selectedNode) {
        if (presenter != null) {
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

    /**
     * The shared PageFeedShareHelper is reset before being configured, so settings from an earlier
     * share do not carry over; the presenter is cast to PageElementsDataProvider to supply page
     * elements.
     */
    private void saveToAlbum(EntityBase selectedEntity) {
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(selectedEntity);
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    /**
     * Checks download permissions with code 20160; DownloadPermissionListener receives this
     * fragment to act once they are granted.
     */
    private void requestPermissions() {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        DownloadPermissionListener permissionListener = new DownloadPermissionListener(this);
        this.mPermissionHelper.checkAndRequestPermissions(activity, 20160, permissionListener);
    }

    /**
     * Builds the rename dialog. The entity goes in as an id-only value object: the owning file for
     * a page inside a file, otherwise the page itself. The default text is the page name run
     * through CoreFileUtil.getFileNameNoExtend, or, for a nameless page, "Page N" from its 0-based
     * position plus one, so position 2 gives Page 3; without a position the field starts empty.
     */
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

    /**
     * Builds the delete confirmation, with a separate message for signature files. When no file
     * can be resolved the dialog carries no entity, and onClickPositive then finds nothing to
     * delete.
     */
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

    /**
     * Done starts disabled; the text watcher that getView attaches enables it once the text has a
     * non-blank character. Only pages and files are wrapped as the entity.
     */
    private void showAddToDoDialog(EntityBase selectedEntity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Add_a_To_Do_item));
        builder.setView(this);
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Done), this);
        builder.setNegativeButton(ApplicationDelegate.getString(android.R.string.cancel), this);
        builder.setPositiveEnable(false);
        Bundle args = new Bundle();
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

    /**
     * Opens the destination chooser for copying a file. When copying to another binder is allowed,
     * the binder chooser opens; otherwise the folder chooser opens inside this binder, with its
     * UserBinderVO and a flag to go straight to folder selection. Both receive the source binder
     * id, a copy action and the file as an id-only value object.
     */
    private void copyOrMoveFile(BinderFile source) {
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
        if (presenter != null && presenter.hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectBinderFragment.class.getName(), data, "select_binder_fragment");
        } else {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(mBinder.getUserBinder());
            data.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            data.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectFolderFragment.class.getName(), data, SelectFolderFragment.TAG);
        }

    }

    /**
     * With the fullscreen-clip flag on, the system screen-capture consent screen is shown first
     * and recording starts from its result (request 129); otherwise recording starts directly.
     * Without record service support, setRecording only logs and returns.
     */
    @TargetApi(21)
    private void startRecord() {
        if (bindRecordService) {
            if (Flaggr.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext()
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 129);
            } else {
                setRecording(true);
            }
        } else {
            setRecording(true);

        }
    }

    /**
     * Starts or stops a recording. Starting needs permissions (code 20190) and then builds a clip
     * client: the video client with the record service and screen density when the fullscreen-clip
     * flag is on, otherwise the other client. The presenter stays in local mode while recording,
     * the pager is the recorded view, and the camera view is attached after recording starts.
     * Stopping updates the panel, shows progress, leaves local mode, closes any camera and stops
     * the client.
     */
    @TargetApi(21)
    private void setRecording(boolean isRecoding) {
        if (!bindRecordService) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        if (isRecoding) {
            FragmentActivity activity = getActivity();

            if (null == activity) {
                return;
            }
            this.mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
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
                        presenter.setLocalMode(true);
                    }
                    clipClient.setRecordedView(mPager);
                    // Each recording gets a new file named from the current time.
                    String path = createRecordFile();
                    clipClient.startRecording(path);
                    clipClient.setCameraView(cameraView);
                }
            });
        } else {
            if (null != actionPanel) {
                actionPanel.onRecStopped();
            }
            // onRecordStopped hides this progress once the clip is handled.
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
     * Creates <app data>/record/note<millis>.mp4, making the parent folders as needed. A failure
     * to create the file is only printed, and the path is returned either way.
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
                e.printStackTrace();
            }
        }
        return appFolder.getAbsolutePath();
    }

    /**
     * Prepares the shared AnnotationDataMgr for a sign flow: localized field labels, font size 12,
     * screen density and resources, and three PNG images written to the temp folder when missing.
     * It also resets the sign status and, for anonymous binders, points the temporary SVG path at
     * the temp folder; the sign entry points below call it before fields are drawn.
     */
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
        // A path that is missing or is not a plain file is regenerated from the bundled drawable.
        if (!file1.isFile() || !file1.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_preview), file1);
        }
        if (!file2.isFile() || !file2.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_checked), file2);
        }
        // file2 is reused for the resize handle image.
        file2 = new File(resizeHandler);
        if (!file2.isFile() || !file2.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.resize_handler), file2);
        }

        AnnotationDataMgr.getInstance().setCheckEmptyPath(radioEmpty);
        AnnotationDataMgr.getInstance().setCheckCheckedPath(radioChecked);
        AnnotationDataMgr.getInstance().setResizeHandlerPath(resizeHandler);
        AnnotationDataMgr.getInstance().resetSignStatus();
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(ApplicationDelegate.getTempFolder());
        }
    }

    /**
     * Asks the presenter to build a sign file from the current page; showSignOptionMenu calls
     * this.
     */
    private void createSignFile() {
        if (null != presenter) {
            presenter.createSignFile(getCurrentPage());
        }
    }

    /**
     * Saves the creator's name for later deleted-file messages and asks the presenter to reload
     * the pager with the sign file.
     */
    void loadSignFile(SignatureFile signFile) {
        declinerName = UserNameUtil.getActorFullName(signFile.getCreator());
        if (null != presenter) {
            presenter.reloadPages(signFile);

        }
    }

    /**
     * Sets the current signee in AnnotationDataMgr, with the user flagged as anonymous when the
     * signee is, then runs ShowSignRunnable 100 ms later; without a current signee only an error
     * is logged.
     */
    private void showSign(SignatureFile signFile) {
        declinerName = UserNameUtil.getActorFullName(signFile.getCreator());
        BinderSignee signee = signFile.getCurrentSignee();
        if (signee != null) {
            UserObject user = signee.getActor();
            user.setAnonymousUser(signee.isAnonymousSignee());
            AnnotationDataMgr.getInstance().setCurrentSignee(user);
            handler2.postDelayed(new ShowSignRunnable(this), 100L);
        } else {
            Log.e(TAG, "showSign: no signee!");
        }
    }

    /**
     * Chooses the right-side action bar buttons for a sign file. Anonymous binders get the sign
     * button when it is my turn, otherwise the image button for statuses 0, 20, 30 and 40.
     * Elsewhere, an unsubmitted current signee who is me at status 20 gets the sign panel and
     * button. Any other case shows the image button for 0, 30 and 40, and for 20 only when the
     * current signee is someone else or mine has already submitted.
     */
    private void updateSignButtons(SignatureFile signFile) {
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

    /**
     * Clears the sign values in the shared AnnotationDataMgr: stage, current signee, temporary SVG
     * path, signature and initials paths, anonymous and declined flags. Closing the page and
     * onDestroy both call it, so the next screen does not start with this session's signee or
     * paths.
     */
    private void resetSignState() {
        if (AnnotationDataMgr.getInstance().getSignStage() != 0) {
            AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
        }
        AnnotationDataMgr.getInstance().setCurrentSignee(null);
        AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(null);
        AnnotationDataMgr.getInstance().setMySignaturePath(null);
        AnnotationDataMgr.getInstance().setMyInitialPath(null);
        AnnotationDataMgr.getInstance().setAnonymousSign(false);
        AnnotationDataMgr.getInstance().setDeclined(false);
    }
    /**
     * Request code for the overlay-permission settings screen opened by startFloatingCamera;
     * onActivityResult handles it as case 109.
     */
    private static final int REQUEST_ENABLE_FLOATING = 109;
    private SignFieldButton signatureButton;
    private SignFieldButton textButton;

    /**
     * Posted so it runs after the current primary-item callback, then starts assign-fields mode
     * for stage 1, signing for stage 2, or signing with true for stage 4 on the primary fragment;
     * other stages leave the page alone.
     */
    private void updateAccordingToSignStatus() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        handler2.post(new Runnable() {
            @Override
            public void run() {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    getPrimaryFragment().startAssignFields();
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    getPrimaryFragment().startSign(false);
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                    getPrimaryFragment().startSign(true);
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_page_view;
    }

    /**
     * Recomputes the pagination bar. For a page inside a file, index and total count within that
     * file, so the 3rd page of a 5-page file reads "3 of 5" even at adapter position 7. In sign
     * stages 2 and 1 the bar's start offset comes from dimen_86 and dimen_188, otherwise it is 0.
     */
    final void updatePagination() {
        int currentIndex = mPager.getCurrentItem();
        int totalPages = mPagerAdapter.getCount();
        int paginationStart = 0;

        EntityBase entity = mPagerAdapter.getPage(currentIndex);
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage) entity).getFile();
            // indexOf is 0-based; the +1 below turns it into the number shown.
            if (file != null && file.getPageCount() > 0) {
                currentIndex = file.getPages().indexOf(entity);
                totalPages = file.getPageCount();
            }

            actionPanel.showPaginationView(true);
        } else {
            actionPanel.showPaginationView(false);
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            paginationStart = ApplicationDelegate.getDimen(R.dimen.dimen_86);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            paginationStart = ApplicationDelegate.getDimen(R.dimen.dimen_188);
        }
        // The second argument is true unless there is exactly one page.
        actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number, currentIndex + 1, totalPages), totalPages != 1, paginationStart);
        actionPanel.updatePaginationButtons(currentIndex, totalPages);
    }

    /**
     * Puts the pager below the action bar by setting its top margin to action_bar_height on the
     * existing LinearLayout params, which are changed in place rather than set again.
     */
    private void adjustPagerTopMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPager.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
    }

    /**
     * Fills the signee row from the current sign file's ordered signees and shows the
     * assign-fields layout; nothing changes without an adapter, a sign file or at least one
     * signee. With selectFirst, the list is hidden and signee 0 is selected, which builds its
     * field buttons.
     */
    private void refreshSignees(boolean selectFirst) {
        if (signeeAdapter == null)
            return;

        if (presenter.getCurrentSignFile() != null) {
            List<BinderSignee> signees = presenter.getCurrentSignFile().getOrderedSignees();
            if (signees.size() > 0) {
                if (assignFieldsLayout != null)
                    assignFieldsLayout.setVisibility(View.VISIBLE);
                signeeAdapter.setBinderSignees(signees);
                signeeAdapter.notifyDataSetChanged();

                // the signee list is hidden when the first signee gets selected
                if (selectFirst && signeeRecyclerView != null)
                    signeeRecyclerView.setVisibility(View.GONE);
                selectFirstSignee(selectFirst);
            }
        }
    }

    /**
     * Opens the camera preview in a floating window through FloatingWindowService. On Android M
     * and later this needs the draw-over-other-apps permission; without it the settings screen
     * opens and the start resumes from case 109 of onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFloatingCamera(int cameraId) {
        Log.i("PageView", "startFloatingCamera: cameraId={}", cameraId);

        // checks if the app has permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                this.startActivityForResult(myIntent, REQUEST_ENABLE_FLOATING);
                return;
            }
        }

        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(getContext(), FloatingWindowService.class);
            // The connection is reused while bound; stopFloatingCamera sets it to null, so the
            // next start builds a fresh one.
            if (floatingConnection == null) {
                floatingConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i("PageView", "onServiceConnected");
                        Activity activity = getActivity();
                        if (activity == null) {
                            Log.w("PageView", "onServiceConnected: activity is destroyed!");
                            return;
                        }

                        FloatingWindowService.FloatingWindowBinder binder = (FloatingWindowService.FloatingWindowBinder) service;
                        floatingWindowService = binder.getFloatingWindowService();
                        // This fragment receives the window's callbacks, such as
                        // onFloatingWindowMaximized.
                        floatingWindowService.setOnFloatingWindowListener(PagerFragmentImpl.this);

                        // The service's camera view also goes to the clip client through
                        // setCameraView.
                        setCameraView(floatingWindowService.getCameraView());

                        // notifies the action panel to update status
                        actionPanel.onFloatingCameraStarted();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.i("PageView", "onServiceDisconnected");
                        floatingWindowService.setOnFloatingWindowListener(null);
                        floatingWindowService = null;

                        setCameraView(null);
                        actionPanel.onFloatingCameraStopped();
                    }
                };
            }

            intent.putExtra("cameraId", cameraId);
            intent.putExtra("statusBarHeight", UIDevice.getStatusBarHeight(getActivity()));

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
            // above arrive asynchronously.
            context.bindService(intent, floatingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Works only after the service has connected. The camera is stopped before unbinding, and
     * stopService is also called so the service ends even if it was started rather than only
     * bound.
     */
    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            if (floatingConnection != null) {
                // stops the camera
                floatingWindowService.stopCamera();
                context.unbindService(floatingConnection);
                floatingConnection = null;
            }

            Intent intent = new Intent(context, FloatingWindowService.class);
            context.stopService(intent);
        }
    }

    /**
     * Shows the camera inside the action panel and routes its view to the clip client, stopping an
     * active annotation first. Any exception is swallowed, except that in clip mode the hosting
     * activity is finished.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFullScreenCamera(int cameraId) {
        Log.i("PageView", "startFullScreenCamera");

        if (actionPanel != null) {
            try {
                actionPanel.startFullscreenCamera(cameraId);

                setCameraView(actionPanel.getCameraView());

                if (actionPanel.isAnnotationStarted()) {
                    // stops annotation mode
                    actionPanel.stopAnnotation();
                }
            } catch (Exception e) {
                if (isClipMode()) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Stops the panel's camera, printing any exception, and clears the camera view even when the
     * panel is gone. onCameraMinimized passes true for cameraStopFlag and the other callers pass
     * false.
     */
    private void stopFullScreenCamera(boolean cameraStopFlag) {
        Log.i("PageView", "stopFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.stopCamera(cameraStopFlag);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        setCameraView(null);
    }

    /**
     * True only when the sign file's current signee equals the signed-in user's signee and that
     * signee's status is 2; false when there is no sign file.
     */
    private boolean isMyTurnToSign() {
        SignatureFile signatureFile = presenter.getCurrentSignFile();
        if (signatureFile != null) {
            BinderSignee currentSignee = signatureFile.getCurrentSignee();
            BinderSignee loginedSignee = signatureFile.mySignee();
            if (currentSignee != null && loginedSignee != null && currentSignee.equals(loginedSignee) && signatureFile.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the field and the active clip client's camera view the same; a client created later
     * gets it in setRecording.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (clipClient != null)
            clipClient.setCameraView(this.cameraView);
    }

    /**
     * Clip mode comes from the "binder-clip" argument; in it the clip action panel opens at start,
     * and the activity finishes after a recording stops or when the full-screen camera fails.
     */
    private boolean isClipMode() {
        Bundle bundle = getArguments();
        return bundle != null && bundle.getBoolean("binder-clip", false);
    }

    /**
     * Folder from the arguments, forwarded unchanged to the save-clip screen.
     */
    private Parcelable getFolderArgument() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getParcelable("folder");
        }
        return null;
    }

    /**
     * Password prompt, always tagged enter_password_dlg whatever its title; getView supplies the
     * password field, onClickPositive validates the input, and the file travels as a full
     * BinderFileVO copy.
     */
    private void showFileAlertDialog(BinderFile file, String title, String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.View, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setView(this);
        Bundle args = new Bundle();
        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(file);
        Parcelable wrappedParcelable = Parcels.wrap(vo);
        args.putParcelable("entity", wrappedParcelable);
        builder.setExtras(args);

        String tag = "enter_password_dlg";
        showDialog(builder.create(), tag);

    }

    /**
     * Selects signee 0 through onItemClick with checked false, which configures its fields after a
     * 50 ms delay.
     */
    private void selectFirstSignee(boolean selectFirst) {
        if (signeeAdapter != null) {
            BinderSignee signee = signeeAdapter.getBinderSignee(0);
            if (signee != null) {
                if (selectFirst)
                    onItemClick(signee, 0, false);
            }
        }
    }

    /**
     * Rebuilds the field buttons for one signee. Colours come from the signer arrays by position
     * modulo length, so with 6 colours position 8 uses index 2. Each long-press finishes any
     * selected element, starts a drag whose ClipData names the field type, marks a drag as pending
     * and disables the button. Last, the signee's user gets the colours, initials and anonymous
     * flag and becomes the assignee in AnnotationDataMgr.
     */
    private void configureSignFields(BinderSignee binderSignee, int position) {
        if (awaitingFieldState)
            return;
        if (signFieldContainer != null)
            signFieldContainer.removeAllViews();
        if (signerColors == null)
            signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        if (signerHandlerColors == null)
            signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);
        // Color.parseColor throws IllegalArgumentException if the resource array holds a malformed
        // colour.
        int signFieldColor = Color.parseColor(signerColors[position % (signerColors.length)]);
        int signFieldColorHandler = Color.parseColor(signerHandlerColors[position % (signerHandlerColors.length)]);
        binderSignee.getElements();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ApplicationDelegate.getDimen(R.dimen.dimen_12);
        signatureButton = new SignFieldButton(ApplicationDelegate.getContext());
        signatureButton.setLayoutParams(params);
        signatureButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Signature), R.drawable.sign_signature, signFieldColor, signFieldColorHandler, true);
        signatureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null)
                    getPrimaryFragment().doneSelectedElement();
                // The ClipData text names the field type; the other buttons send ab, date, text
                // and checkbox.
                ClipData dragClip = ClipData.newPlainText("value", "signature");
                signatureButton.startDrag(dragClip,
                        new View.DragShadowBuilder(view),
                        signatureButton,
                        0);
                // Set as the drag starts, so a signee tap before notifyFieldStateChange cannot
                // rebuild the row.
                awaitingFieldState = true;
                signatureButton.setEnabled(false);
                return true;
            }
        });
        signFieldContainer.addView(signatureButton);
        initialsButton = new SignFieldButton(ApplicationDelegate.getContext());
        initialsButton.setLayoutParams(params);
        initialsButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Initials), R.drawable.sign_initials, signFieldColor, signFieldColorHandler, true);
        initialsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null)
                    getPrimaryFragment().doneSelectedElement();
                ClipData dragClip = ClipData.newPlainText("value", "ab");
                initialsButton.startDrag(dragClip,
                        new View.DragShadowBuilder(view),
                        initialsButton,
                        0);
                awaitingFieldState = true;
                initialsButton.setEnabled(false);
                return true;
            }
        });
        signFieldContainer.addView(initialsButton);
        dateButton = new SignFieldButton(ApplicationDelegate.getContext());
        dateButton.setLayoutParams(params);
        dateButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Date), R.drawable.sign_start_date, signFieldColor, signFieldColorHandler, true);
        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null)
                    getPrimaryFragment().doneSelectedElement();
                ClipData dragClip = ClipData.newPlainText("value", "date");
                dateButton.startDrag(dragClip,
                        new View.DragShadowBuilder(view),
                        dateButton,
                        0);
                awaitingFieldState = true;
                dateButton.setEnabled(false);
                return true;
            }
        });
        signFieldContainer.addView(dateButton);
        textButton = new SignFieldButton(ApplicationDelegate.getContext());
        textButton.setLayoutParams(params);
        textButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Text), R.drawable.sign_text, signFieldColor, signFieldColorHandler, true);
        textButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null)
                    getPrimaryFragment().doneSelectedElement();
                ClipData dragClip = ClipData.newPlainText("value", "text");
                textButton.startDrag(dragClip,
                        new View.DragShadowBuilder(view),
                        textButton,
                        0);
                awaitingFieldState = true;
                textButton.setEnabled(false);
                return true;
            }
        });
        signFieldContainer.addView(textButton);
        checkboxButton = new SignFieldButton(ApplicationDelegate.getContext());
        // The checkbox, last in the row, also gets a right margin.
        params.rightMargin = ApplicationDelegate.getDimen(R.dimen.dimen_12);
        checkboxButton.setLayoutParams(params);
        checkboxButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Checkbox), R.drawable.sign_checkbox, signFieldColor, signFieldColorHandler, true);
        checkboxButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null)
                    getPrimaryFragment().doneSelectedElement();
                ClipData dragClip = ClipData.newPlainText("value", "checkbox");
                checkboxButton.startDrag(dragClip,
                        new View.DragShadowBuilder(view),
                        checkboxButton,
                        0);
                awaitingFieldState = true;
                checkboxButton.setEnabled(false);
                return true;
            }
        });
        signFieldContainer.addView(checkboxButton);
        signFieldContainer.setVisibility(View.VISIBLE);
        UserObject user = binderSignee.getActor();
        user.setSignFieldColor(signFieldColor);
        user.setSignFieldHandlerColor(signFieldColorHandler);
        user.setInitials(UserNameUtil.getEnglishInitials(user));
        user.setAnonymousUser(binderSignee.isAnonymousSignee());
        // updateSigner reads this assignee's display name, or email, for the sign title.
        AnnotationDataMgr.getInstance().setAssignee(user);
        AnnotationDataMgr.getInstance().setFieldColor(signFieldColor);
    }

    /**
     * Binds the sign bar views; the Next/Submit button reaches onClick.
     */
    private void findSignViews(View view) {
        contentLayout = (ConstraintLayout) view.findViewById(R.id.sign_bar);
        signItemsTips = (TextView) view.findViewById(R.id.sign_items_tips);
        signProgressText = (TextView) view.findViewById(R.id.sign_progressbar_text);
        progressBar = (ProgressBar) view.findViewById(R.id.sign_progressbar);
        brandingButton = (BrandingButtonWithBorder) view.findViewById(R.id.sign_next_finish_button);
        brandingButton.setOnClickListener(this);
    }

    /**
     * Refreshes the sign bar from my signee's element count and the presenter's signed count. The
     * bar's maximum is count times 100: with 4 elements it is 400, 0 signed sets progress to 4,
     * and 2 signed animates to 200. The button reads Submit once every element is signed and Next
     * otherwise, and onNextSign compares against that text to decide whether to submit.
     */
    final void updateSignProgress() {
        if (presenter != null) {
            if (presenter.getCurrentSignFile() != null) {
                BinderSignee signee = presenter.getCurrentSignFile().mySignee();
                if (signee != null) {
                    if (contentLayout != null && contentLayout.getVisibility() == View.GONE)
                        contentLayout.setVisibility(View.VISIBLE);
                    if (signItemsTips != null) {
                        String filling = getResources().getQuantityString(R.plurals.number_items_to_fill_in, signee.getElementCount(), signee.getElementCount());
                        signItemsTips.setText(filling);
                    }
                    int signedElements = presenter.getSignedElementCount();
                    if (signProgressText != null) {
                        String signedProgress = ApplicationDelegate.getString(R.string.signed_count_format, signedElements, signee.getElementCount());
                        signProgressText.setText(signedProgress);
                    }
                    if (progressBar != null) {
                        progressBar.setMax(signee.getElementCount() * 100);
                        if (signedElements == 0)
                            progressBar.setProgress(signee.getElementCount());
                        else
                            animateProgress(progressBar, signedElements);
                    }
                    if (brandingButton != null) {
                        if (signedElements == signee.getElementCount()) {
                            brandingButton.setText(ApplicationDelegate.getString(R.string.Submit));
                        } else
                            brandingButton.setText(ApplicationDelegate.getString(R.string.Next));
                    }
                }
            }
        }
    }

    /**
     * Animates from the bar's current progress to signedElements times 100 over one second; no
     * animator is made when the bar is already there.
     */
    private void animateProgress(final ProgressBar bar, int signedElements) {
        int oldPosition = bar.getProgress();
        int newProgress = signedElements * 100;
        if (oldPosition != newProgress) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(bar.getProgress(),
                    newProgress);
            valueAnimator.setDuration(1000);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer value = (Integer) valueAnimator.getAnimatedValue();
                    bar.setProgress(value);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Tag of the alert from showFileDeleteDialog; onDismiss matches it to close the screen.
     */
    private static final String DIALOG_TAG_DELETE_FILE_ALERT = "delete_file_alert_dlg";
    /**
     * Tag of the rotate confirmation; onClickPositive matches the same text as a literal.
     */
    private static final String DIALOG_TAG_ROTATE_PAGE = "rotate_page_dlg";

    /**
     * Creates the presenter for this binder, finds the chat controller and config, and loads the
     * signer colours. When the fragment is being recreated with an opened page during an active
     * sign stage, the sign session is rebuilt in a posted task that runs after this callback
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MediaProjection, which the fullscreen clip path uses for screen capture, is available
        // from API 21.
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
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    SignatureFile signFile = ((BinderPage) mOpenedPage).getSignatureFile();
                    presenter.reloadPages(signFile);
                    mPager.jumpTo(mOpenedPage);
                    actionPanel.showSignPanel(true);
                    updatePagination();

                    actionPanel.hideActionPanel();
                    actionPanel.showActionBarRightButton(false);
                    // In stage 3 the title and right-side buttons come from the sign file; in
                    // other stages the right button shows only when every element is already
                    // signed.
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
    
    /**
     * In clip mode with record support, the clip action panel opens at once.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (bindRecordService && isClipMode()) {
            actionPanel.showClipActionPanel(true);
        }
    }

    /**
     * Wires the views: the signee list as a horizontal RecyclerView that reports clicks here, the
     * sign bar, and the action panel inflated from its stub with buttons enabled from current
     * rights and default pen, highlight and arrow sizes and colours. The presenter gets the signer
     * colours before onViewCreate, and page changes refresh pagination and the sign-stage mode.
     */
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
        actionPanel.showPageAnnotationButtonEnabled(canAddWhiteboard(), false);
        actionPanel.showPageRecButtonEnabled(showFileNotSupportedAlert());
        actionPanel.showPageCommentsButtonEnabled(canEditContent());
        actionPanel.setCallback(this);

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

        getCurrentItem();
        //try to set current signer color list.
        if (presenter != null) {
            // Colours are set before onViewCreate passes this view to the presenter.
            presenter.setSignColors(signerColors, signerHandlerColors);
            presenter.onViewCreate(this);
        }

        // Any action sheet left under the "action_sheet" tag, such as one the fragment manager
        // restored, is dismissed.
        Fragment actionSheet = getFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheet instanceof ActionSheetFragment) {
            ((ActionSheetFragment) actionSheet).dismissSheet();
        }

        // update sign buttons when page changed
        mPagerAdapter.setOnPrimaryItemChangedListener(new CorePagerAdapter.OnPrimaryItemChangedListener() {
            @Override
            public void onPrimaryItemChanged() {
                updatePagination();
                updateAccordingToSignStatus();
            }
        });
    }

    /**
     * Releases view-bound state: dismisses the anonymous popup, tells the presenter the view is
     * gone and removes the primary-item listener so page changes stop touching destroyed views.
     */
    @Override
    public void onDestroyView() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (presenter != null) {
            presenter.onViewDestroy();
        }

        mPagerAdapter.setOnPrimaryItemChangedListener(null);

        super.onDestroyView();
    }

    /**
     * Tears down in order: the presenter leaves local mode and is cleaned up, the record service
     * is unbound if connected, both cameras stop, shared sign state and the share helper reset,
     * and the clip client and action panel lose their listeners.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.setLocalMode(false);
            presenter.cleanup();
            presenter = null;
        }

        // unbind the record service on exit.
        if (recordService != null) {
            // Unbinds only after a connection has been reported.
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

    /**
     * Dispatches results by request code: 102 from the web note editor, 109 from the overlay
     * permission screen, 125 from the decline-reason screen, 129 from screen-capture consent, 138
     * from signer selection and 139 from the sign-now screen; other codes are ignored.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object entity;
        switch (requestCode) {
            case 102: {
                // web note editor closed
                if (presenter == null) {
                    return;
                }
                BinderPage page = null;
                if (data != null) {
                    entity = Parcels.unwrap(data.getParcelableExtra("entity"));
                    if (entity instanceof BinderPageVO) {
                        page = new BinderPage();
                        BinderPageVO vo = (BinderPageVO) entity;
                        page.setId(vo.getItemId());
                        page.setObjectId(vo.getObjectId());
                    }
                }

                // The editor lock is released in every case, including a cancelled edit, before
                // any update is applied.
                presenter.lockWebEditor(page, "", false);

                // Only an OK result with the update action and a content URI saves; the URI is
                // first copied to a cache file.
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
                        // The panel's floating-camera option follows the permission outcome.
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
                    // The reason text travels under KEY_DECLINE_REASON.
                    String decline_reason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.declineSign(presenter.getCurrentSignFile(), decline_reason);
                    }
                }
                break;
            case 129:
                // Declined consent drops the recording with only a log.
                if (resultCode != Activity.RESULT_OK) {
                    Log.w("PageView", "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                    return;
                }
                if (recordService != null) {
                    // The consent result is stored in the record service before recording starts;
                    // if the service has not connected yet, nothing starts.
                    recordService.setMediaProject(getContext(), resultCode, data);
                    setRecording(true);
                }
                break;
            case 138:
                // sign request created
                if (resultCode == Activity.RESULT_OK && presenter != null) {
                    SignatureFile signatureFile = presenter.getCurrentSignFile();
                    if (signatureFile == null)
                        break;

                    // A sign file whose only signer is me skips field assignment and goes straight
                    // to signing; any other signer list goes to assign fields.
                    if (signatureFile.getOrderedSignees().size() == 1 && signatureFile.getOrderedSignees().get(0).getActor().isMyself()) {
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
                    // Back from the sign-now screen: the signee list refreshes with the first
                    // selected, the pager moves under the action bar, the page enters edit mode,
                    // and the sign objects are created with SignNowCallback.
                    refreshSignees(true);
                    adjustPagerTopMargin();
                    onEditMode(true);
                    initSignResources();
                    presenter.initSign(presenter.getCurrentSignFile(), new SignNowCallback(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the pager runs out of pages the screen closes as if close were pressed.
     */
    @Override
    public void notifyPagerEmpty() {
        onPageCloseClick(null);
    }

    /**
     * Pushes the updated file to the visible page fragment before the presenter's lock check.
     */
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
     * Returns false without an alert right after this user confirmed a delete (see
     * autoRecordEnabled). Otherwise it shows at most one deleted-file alert, whose dismissal
     * closes the screen, and returns true.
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

    /**
     * Only the deleted-file alert closes the screen; clearing alertDialog first lets a later
     * deletion show a new alert.
     */
    @Override
    public void onDismiss(AlertDialogFragment alertDialog) {
        if (DIALOG_TAG_DELETE_FILE_ALERT.equals(alertDialog.getTag())) {
            this.alertDialog = null;
            closeView();
        }
    }

    /**
     * A share listener on the page's chat controller takes over, receiving the view URL and text
     * link. Without one, the share helper is reset and offers the page, with the annotations
     * option only when the presenter has elements on the page.
     */
    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String viewUrl, String clientToken, String textLink) {
        if (presenter != null) {
            ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(page.getBinderId(), "ChatController");
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(viewUrl, textLink));
                return;
            }
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(page);

            boolean hasAnnotations = ((PageElementsDataProvider) presenter).getPageElements(page).size() > 0;
            PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotations, viewUrl, 1);
        }
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode, String errorMsg) {
        if (presenter != null) {
            presenter.handleShareResourceFailed(errorCode, errorMsg);
        }
    }

    /**
     * The presenter gets the first chance; only when it does not handle the share does the share
     * helper open, without annotations for signature files and with them for other files when
     * BinderFileUtil finds any.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile file, String viewUrl, String clientToken, String textLink) {
        if (presenter == null) {
            return;
        }
        if (!presenter.handleShareResource(viewUrl, clientToken, textLink)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(file);
            if (file instanceof SignatureFile) {
                PageFeedShareHelper.getInstance().showShareOptions(true, false, viewUrl, 2);
            } else {
                boolean hasAnnotations = BinderFileUtil.hasAnnotations((PageElementsDataProvider) presenter, file);
                PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotations, viewUrl, 3);
            }
        }
    }

    /**
     * A toast appears only when the presenter exists and does not handle the failure itself.
     */
    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg) {
        if (presenter == null || presenter.handleShareResourceFailed(errorCode, errorMsg)) {
            return;
        }
        UIDevice.showLongToast(ApplicationDelegate.getContext(),
                R.string.Resource_are_not_ready_for_sharing_Please_try_again);
    }

    /**
     * The page travels as an id-only value object; OK returns through onClickPositive, which asks
     * the presenter to rotate it.
     */
    @Override
    public void showRotatePageConfirm(BinderPage page) {
        AlertDialogFragment.Builder alertDialogBuilder = new AlertDialogFragment.Builder(getActivity());
        alertDialogBuilder.setMessage(ApplicationDelegate.getString(R.string.Rotate_Page_Warning));
        alertDialogBuilder.setPositiveButton(ApplicationDelegate.getString(android.R.string.ok), this);
        alertDialogBuilder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel));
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

    /**
     * Notifies the chat controller's copy listener with the target binder, then confirms with a
     * toast.
     */
    @Override
    public void onBinderPageCopyRequestSuccess(UserBinder newBinder) {
        notifyCopyFileEvent(newBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderPageCopyRequestFailed(int errorCode, String error) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Same as the page-copy success path, for files.
     */
    @Override
    public void onBinderFileCopyRequestSuccess(UserBinder newBinder) {
        notifyCopyFileEvent(newBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderFileCopyRequestFailed(int errorCode, String error) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Asks the presenter to lock the page for editing with this content; true marks a lock
     * request, while case 102 of onActivityResult passes false to release it.
     */
    @Override
    public void openWebEditor(BinderPage page, String content) {
        if (presenter != null) {
            presenter.lockWebEditor(page, content, true);
        }
    }

    /**
     * Handles the positive button of the dialogs built here, chosen by fragment tag. Entities are
     * rebuilt from the ids in the dialog's value object rather than read from the pager, so the
     * action targets the entity the dialog was opened for even if the user paged away.
     */
    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);

        String tag = ((DialogFragment) dialog).getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object entity = Parcels.unwrap(arguments.getParcelable("entity"));

                if (entity instanceof BinderPageVO) {
                    BinderPageVO pageVO = (BinderPageVO) entity;
                    BinderPage page = new BinderPage();
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());

                    if (presenter != null) {
                        presenter.rotatePageConfirmed(page);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            EditText editText =
                    (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);

            String name = editText.getText().toString();
            // A blank or whitespace-only name sends nothing.
            if (name.trim().length() <= 0) {
                return;
            }

            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object entity = Parcels.unwrap(arguments.getParcelable("entity"));

                if (entity instanceof BinderPageVO) {
                    BinderPageVO pageVO = (BinderPageVO) entity;
                    BinderPage page = new BinderPage();
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());
                    if (presenter != null) {
                        presenter.renamePage(page, name);
                    }
                } else if (entity instanceof BinderFileVO) {
                    BinderFileVO fileVO = (BinderFileVO) entity;
                    BinderFile file = new BinderFile();
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    // A value object marked as a sign file becomes a SignatureFile before the
                    // call.
                    if (fileVO.isSignFile()) {
                        file = file.toSignatureFile();
                    }
                    if (presenter != null) {
                        presenter.renameFile(file, name);
                    }
                }
            }
        } else if ("delete_file_dlg".equals(tag)) {
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object entity = Parcels.unwrap(arguments.getParcelable("entity"));

                if (entity instanceof BinderFileVO) {
                    BinderFileVO fileVO = (BinderFileVO) entity;
                    BinderFile file = new BinderFile();
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    if (fileVO.isSignFile()) {
                        file = file.toSignatureFile();
                    }
                    if (presenter != null) {
                        // Marks the coming deleted-file notice as caused by this user, so
                        // showFileDeleteDialog skips its alert once.
                        this.autoRecordEnabled = true;
                        presenter.deleteFile(file);
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            EditText editText =
                    (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);

            String name = editText.getText().toString();
            if (name.trim().length() <= 0) {
                return;
            }

            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object entityVo = Parcels.unwrap(arguments.getParcelable("entity"));

                if (entityVo instanceof BinderFileVO) {
                    BinderFileVO file = (BinderFileVO) entityVo;
                    BinderFile entity = new BinderFile();
                    entity.setId(file.getItemId());
                    entity.setObjectId(file.getObjectId());
                    if (presenter != null) {
                        // Mentioned user ids are matched from the text against the adapter's full
                        // member and bot list.
                        presenter.createTodo(name, MentionedPeopleUtil.getMentionedUserIds(name,
                                mentionAdapter.getOriginalValues()), entity);
                    }
                } else if (entityVo instanceof BinderPageVO) {
                    BinderPageVO pageVO = (BinderPageVO) entityVo;
                    BinderPage page = new BinderPage();
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());
                    if (presenter != null) {
                        presenter.createTodo(name, MentionedPeopleUtil.getMentionedUserIds(name,
                                mentionAdapter.getOriginalValues()), page);
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            EditText editText =
                    (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);

            String pwd = editText.getText().toString();

            Bundle arguments = ((DialogFragment) dialog).getArguments();
            Object entity = Parcels.unwrap(arguments.getParcelable("entity"));
            BinderFile file = null;
            if (entity instanceof BinderFileVO) {
                file = ((BinderFileVO) entity).toBinderFile();
            }
            // An empty password shows the prompt again instead of validating.
            if (TextUtils.isEmpty(pwd)) {
                onEnterPassword(file);
                return;
            }
            if (presenter != null) {
                presenter.validatePassword(file, pwd);
            }

        } else if ("rearrange_pages_dlg".equals(tag)) {
            performRearrange();
        }
    }

    /**
     * Supplies the body of dialogs built with setView(this): a single-line rename field with its
     * default text selected, a mention-aware to-do field whose non-blank text enables Done, and a
     * password field. Other tags get no custom view.
     */
    @Override
    public View getView(AlertDialogFragment dialog) {

        String tag = ((DialogFragment) dialog).getTag();
        if ("rename_dlg".equals(tag)) {
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            final EditText editText = (EditText) textEntryView.findViewById(R.id.editText);
            editText.setSingleLine();
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                editText.setText(arguments.getString("defaultText", ""));
            }
            editText.selectAll();

            return textEntryView;
        } else if ("add_to_do_dlg".equals(tag)) {
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_auto_mention_edit, null);
            final AutoMentionedTextView editText =
                    (AutoMentionedTextView) textEntryView.findViewById(R.id.editText);
            editText.setAdapter(mentionAdapter);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence s) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setConstraint(s.toString());
                    }
                }
            });
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                editText.setText(arguments.getString("defaultText", ""));
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() <= 0) {
                        dialog.setPositiveEnable(false);
                    } else {
                        dialog.setPositiveEnable(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return textEntryView;
        } else if ("enter_password_dlg".equals(tag)) {
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_password, null);
            EditText editText = (EditText) textEntryView.findViewById(R.id.editText);
            editText.setHint(R.string.Hint_Enter_Password);
            return textEntryView;
        }
        return null;
    }

    /**
     * Thumbnail list click: moves the pager to the tapped position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.setCurrentItem(position);

    }

    /**
     * Runs on each page change: closes the position comment input and context menu, updates title
     * and buttons, syncs the thumbnail strip and pagination, then posts position-comment setup and
     * auto-open of comments. After 300 ms, neighbouring file entries are expanded into their
     * pages.
     */
    @Override
    public void onPageSelected(final int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);

        doneCreatePositionComments();
        hideSelectContextMenu();

        EntityBase page = null;
        if (mPagerAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", mPagerAdapter.getCount());
            page = mPagerAdapter.getPage(position);
            // Files and missing entries hide page comments; for a page with comments open, the
            // comments are opened again for the new page.
            if (page == null || page instanceof BinderFile) {
                hideCommentsView();
            } else {
                if (isCommentsViewShowing()) {
                    onPageCommentsClick(null);
                }
            }

            updatePageTitle(page);
            checkButtons(page);
        }

        if (actionPanel != null) {
            HListView listView = actionPanel.getPageThumbListView();
            if (listView != null && listView.getAdapter() != null) {
                ((AbsHListView) listView).setItemChecked(position, true);
                listView.setSelection(position);
            }

            // In stage 3 the sign button is left as checkButtons set it.
            if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                actionPanel.showSignBtnEnabled(isSignEnabled());
            }
        }

        if (actionPanel != null) {
            // Without the sign panel, pagination is computed here; with it, updatePagination
            // applies the sign-mode offsets.
            if (!actionPanel.hasSignPanel()) {
                int index = 1;
                int total = 1;
                if (page instanceof BinderPage) {
                    BinderPage binderPage = (BinderPage) page;
                    // Pages of type 1 show no pagination.
                    if (binderPage.getType() == 1) {
                        actionPanel.showPaginationView(false);
                    } else {
                        BinderFile file = binderPage.getFile();
                        if (file != null) {
                            total = file.getPageCount();
                            // index is the page's number within its file from the adapter, total
                            // is the file's page count.
                            index = mPagerAdapter.getPageNumber(page);
                        }
                        actionPanel.showPaginationView(true);
                    }

                    // With a sign file loaded, the comment count is for the sign file rather than
                    // the page.
                    if (presenter != null && presenter.getCurrentSignFile() != null) {
                        if (presenter != null) {
                            presenter.preShowCommentCount(presenter.getCurrentSignFile());
                        }
                    } else {
                        if (presenter != null) {
                            presenter.preShowCommentCount(page);
                        }
                    }
                } else {
                    actionPanel.showPaginationView(false);

                    if (presenter != null) {
                        presenter.preShowCommentCount(page);
                    }
                }

                final int finalIndex = index;
                final int finalTotal = total;

                actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number,
                        finalIndex, finalTotal), (finalTotal != 1), 0);
            } else {
                updatePagination();
            }
        }

        // Posted so the primary fragment matches the new position; skipped once the activity is
        // gone.
        handler2.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w("PageView", "onPageSelected: activity destroyed!");
                    return;
                }

                PageFragment primary = getPrimaryFragment();
                if (primary == null) {
                    Log.w("PageView", "onPageSelected: cannot get primary fragment!");
                } else if (primary.getPageContainer() instanceof ImagePageContainer) {
                    // The tip is skipped while the clip action panel is showing.
                    if (!actionPanel.isClipActionPanelShown()) {
                        showPositionCommentTip();
                    }
                    updatePositionCommentState();
                }

                handleAutoEnableComment();
            }
        });

        // Expand neighbouring files into their pages
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                int current = position;
                int pre = current - 1;
                int next = current + 1;

                boolean currentItemChanged = false;
                if (pre >= 0 && pre < mPagerAdapter.getCount()) {
                    EntityBase preEntity = mPagerAdapter.getPage(pre);
                    if (preEntity instanceof BinderFile) {
                        List<BinderPage> pages = ((BinderFile) preEntity).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            mPagerAdapter.getPages().addAll(pre + 1, pages);
                            mPagerAdapter.getPages().remove(pre);

                            // With current at 2 and a 3-page file at 1, the pages go in at 2 and
                            // the file entry at 1 is removed, so the current entity moves to 2 + 3
                            // - 1 = 4.
                            current += pages.size() - 1;
                            currentItemChanged = true;
                        }
                    }
                }

                if (next >= 0 && next < mPagerAdapter.getCount()) {
                    EntityBase nextEntity = mPagerAdapter.getPage(next);
                    if (nextEntity instanceof BinderFile) {
                        List<BinderPage> pages = ((BinderFile) nextEntity).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            // Pages go in after the next file entry, which is then removed;
                            // nothing before the current entity moves, so current is unchanged by
                            // this step.
                            mPagerAdapter.getPages().addAll(next + 1, pages);
                            mPagerAdapter.getPages().remove(next);

                            currentItemChanged = true;
                        }
                    }
                }

                if (currentItemChanged) {
                    // The adapter is refreshed and the pager moved without animation so the same
                    // entity stays on screen.
                    mPagerAdapter.notifyDataSetChanged();
                    mPager.setCurrentItemImmediately(current);
                }
            }
        }, 300);
    }

    /**
     * Rotation needs no social user, write permission, and a page rather than a file that
     * BinderPageUtil reports as rotatable.
     */
    @Override
    public boolean canRotatePage() {
        if (BinderUtil.hasSocialUser(mBinder)) {
            return false;
        }
        if (!hasWritePermission()) {
            return false;
        }
        EntityBase currentPage = getCurrentPage();
        if (currentPage instanceof BinderFile) {
            return false;
        }
        return BinderPageUtil.canRotate((BinderPage) currentPage);
    }

    /**
     * Forwarding is always allowed.
     */
    @Override
    public boolean canForwardPage() {
        return true;
    }

    @Override
    public boolean canDeletePage() {
        return hasWritePermission();
    }

    /**
     * Adding needs write permission and the presenter's add-file capability; false while there is
     * no presenter.
     */
    @Override
    public boolean canAddPage() {
        return hasWritePermission() && presenter != null && presenter.hasAddFile();
    }

    /**
     * To-dos need write permission and the presenter's to-do capability.
     */
    @Override
    public boolean canCreateToDo() {
        return hasWritePermission() && presenter != null && presenter.hasTodo();
    }

    @Override
    public void showRecIndicator(boolean isStart) {
    }

    @Override
    public void onAnnotationToolsShow(boolean show) {
    }

    /**
     * Opens the comments flow for the entity getActivePage picks; nothing opens when it gives
     * null.
     */
    @Override
    public void onPageCommentsClick(View view) {
        EntityBase page = getActivePage();
        if (presenter != null) {
            if (page != null) {
                presenter.preNavigateToFlow(page, null, true);
            }
        }
    }

    /**
     * Position-based flows open through navigateToHalfFlow and others through navigateToFlow; a
     * null bundle is replaced by an empty one.
     */
    @Override
    public void navigateToFlow(BinderFlow flow, Bundle data, boolean positionBased) {
        if (data == null) {
            data = new Bundle();
        }

        if (positionBased) {
            Navigator.navigateToHalfFlow(getActivity(), flow, data);
        } else {
            Navigator.navigateToFlow(getActivity(), flow, data);
        }
    }

    /**
     * Clearing the shared sign state before finishing keeps the next screen from inheriting it.
     */
    @Override
    public void onPageCloseClick(View view) {
        resetSignState();
        getActivity().finish();
    }

    @Override
    public void onPageDoneClick(View view) {

    }

    /**
     * Clips cannot start while a meeting has audio running; otherwise, once permissions (code
     * 20190) are granted, the clip action panel opens with false.
     */
    @Override
    public void onClipClick() {

        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity, 20190,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
                        actionPanel.showClipActionPanel(false);
                    }
                });
    }

    @Override
    public void onClipFileSelectorClick() {
        presenter.selectClipFile();
    }

    /**
     * Recording needs write permission and no meeting audio. Screen rotation is locked, the record
     * service is bound and connects asynchronously, and startRecord continues; onRecordStopped and
     * onRecordError unlock rotation.
     */
    @Override
    public void onPageRecordClick(View view) {
        if (!hasWritePermission()) {
            UIDevice.showLongToast(getActivity(), ApplicationDelegate.getString(
                    R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, getBinderName()));
            return;
        }
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return;
        }

        AndroidUtils.lockScreenRotation(true, getActivity());

        if (bindRecordService) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent,
                    recordConnection, Context.BIND_AUTO_CREATE);
        }
        startRecord();
    }

    /**
     * Display title of this binder, shown in the no-privileges toast.
     */
    public String getBinderName() {
        return BinderUtil.getDisplayTitle(mBinder.getUserBinder());
    }

    @Override
    public void onPageSelectedColorClick(View view) {

    }

    /**
     * Puts the primary fragment into edit mode and selects the drawing style the panel maps to the
     * pressed button id.
     */
    @Override
    public void onAnnotationStarted(int id) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
            return;
        }
        pageFragment.startEdit();
        pageFragment.setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(id));
    }

    @Override
    public void onPageSnapClick(View view) {
    }

    @Override
    public void onPageSelectedToolClick(View view) {
    }

    @Override
    public void onPageTodoClick(View view) {
    }

    @Override
    public void onPageDeleteClick(View view) {
    }

    /**
     * toolPos is looked up in the same id-to-style map as onAnnotationStarted.
     */
    @Override
    public void onAnnotationToolSelected(int toolPos) {
        if (getPrimaryFragment() == null) {
            return;
        }
        getPrimaryFragment().setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(toolPos));
    }

    @Override
    public void onAnnotationStopped() {
        if (getPrimaryFragment() == null) {
            return;
        }
        getPrimaryFragment().doneEdit(true);
    }

    @Override
    public void onStrokeSizeChanged(int tool, int size) {
        if (getPrimaryFragment() == null) {
            return;
        }
        getPrimaryFragment().setStrokeWidth(size);
    }

    @Override
    public void onColorPicked(int color) {
        getPrimaryFragment().setColor(color);
    }

    @Override
    public void onStrokeSizeWindowClosed() {
    }

    @Override
    public void onPageAnnotationClick() {
    }

    @Override
    public void onTitleBarClick(View view) {
        openFileInfo();
    }

    /**
     * Stage 3 shows the sign file menu instead. Otherwise the menu lists only actions allowed both
     * for the page or file itself and by BinderCapabilityHelper, with Delete also needing the file
     * inside its delete window. Phones with the action-sheet flag get an action sheet, other
     * devices a PopupMenu, and dismissing either re-enables the idle handler.
     */
    @Override
    public void onPageMoreClick(View view) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            showFileMenu(view);
            return;
        }

        setIdleHandlerEnabled(false);

        EntityBase entity = getCurrentPage();
        if (entity == null) {
            return;
        }

        BinderFile file = null;
        BinderPage page = null;
        BinderCapabilityHelper capHelper = new BinderCapabilityHelper(mBinder, presenter.ownerHasDelegate());
        final ArrayList<ActionItem> buttons = new ArrayList<ActionItem>();

        long deleteExpireTime = BinderUtil.getFileDeleteExpireTime(chatConfig);
        // A page gets the full set, including Sign, Copy Address, Rotate, Rearrange and View
        // Original Image; a file shown as a whole gets only file-level actions.
        if (entity instanceof BinderPage) {
            page = (BinderPage) entity;
            file = page.getFile();

            if (BinderPageUtil.canSign(page) && capHelper.canSign()) {
                buttons.add(new ActionItem(14, R.string.sign_menu_title));
            }

            buttons.add(new ActionItem(-10, R.string.File_Info));
            if (capHelper.canShare()) {
                buttons.add(new ActionItem(0, R.string.Share));
            }
            if (BinderPageUtil.canCopyAddress(page) && capHelper.canCopyAddress()) {
                buttons.add(new ActionItem(10, R.string.copy_address));
            }
            if (capHelper.canCopyTo()) {
                buttons.add(new ActionItem(1, R.string.Copy_to));
            }
            if (BinderPageUtil.canSaveToAlbum(page) && capHelper.canDownload()) {
                buttons.add(new ActionItem(11, R.string.Download));
            }
            if (BinderPageUtil.canRotate(page) && capHelper.canRotate()) {
                buttons.add(new ActionItem(2, R.string.Rotate_Page));
            }
            if (BinderPageUtil.canRearrange(page) && capHelper.canRearrange()) {
                buttons.add(new ActionItem(13, R.string.rearrange_pages));
            }
            if (BinderPageUtil.canViewOriginalImage(page) && capHelper.canViewOriginalImage()) {
                buttons.add(new ActionItem(8, R.string.View_Original_Image));
            }
            if (capHelper.canAddTodo()) {
                buttons.add(new ActionItem(9, R.string.Add_a_To_Do));
            }
            if (capHelper.canRename()) {
                buttons.add(new ActionItem(5, R.string.Rename_File));
            }
            if (BinderFileUtil.isEditOrDeleteTimeValid(file, deleteExpireTime)
                    && BinderFileUtil.canDelete(file) && capHelper.canDeleteFile()) {
                buttons.add(new ActionItem(4, R.string.Delete_File));
            }
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
            buttons.add(new ActionItem(-10, R.string.File_Info));
            if (capHelper.canCopyTo()) {
                buttons.add(new ActionItem(1, R.string.Copy_to));
            }
            if (capHelper.canDownload()) {
                buttons.add(new ActionItem(11, R.string.Download));
            }
            if (capHelper.canShare()) {
                buttons.add(new ActionItem(0, R.string.Share));
            }
            if (capHelper.canAddTodo()) {
                buttons.add(new ActionItem(9, R.string.Add_a_To_Do));
            }
            if (capHelper.canRename()) {
                buttons.add(new ActionItem(5, R.string.Rename_File));
            }
            if (BinderFileUtil.isEditOrDeleteTimeValid(file, deleteExpireTime)
                    && BinderFileUtil.canDelete(file) && capHelper.canDeleteFile()) {
                buttons.add(new ActionItem(4, R.string.Delete_File));
            }
        }

        if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheetFragment.Builder builder = ActionSheetFragment.createBuilder(getActivity(), getFragmentManager());
            builder.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
                    setIdleHandlerEnabled(true);
                }

                @Override
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int position) {
                    showFileNameToast(position);
                }
            });
            builder.setActionItems(buttons);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu menu = new PopupMenu(getActivity(), view);
            for (int i = 0; i < buttons.size(); ++i) {
                ActionItem item = buttons.get(i);
                menu.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFileNameToast(item.getItemId());
                    return false;
                }
            });
            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    setIdleHandlerEnabled(true);
                }
            });
            menu.show();
        }
    }
    /**
     * Set to 1 by onRecordTimeTick when recording stops at the size limit and back to 0 by
     * onStopRec; onRecordStopped adds a size-limit message when it is 1.
     */
    private int cameraState = 0;

    /**
     * Resuming is refused while any meeting is in progress, not only when its audio is on as in
     * the start checks.
     */
    @Override
    public boolean onPreResumeRec() {
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return false;
        }
        return true;
    }

    @Override
    public boolean isFloatingCameraOpened() {
        return floatingWindowService != null && floatingWindowService.isCameraOpened();
    }

    /**
     * -1 means no floating camera is bound.
     */
    @Override
    public int getFloatingCameraFacing() {
        if (floatingWindowService != null)
            return floatingWindowService.getCameraFacing();
        return -1;
    }

    /**
     * Bookmarks the entity getActivePage picks, which is the sign file in stage 3.
     */
    @Override
    public void onBookmark(boolean checked) {
        if (presenter != null) {
            presenter.setBookmark(getActivePage(), checked);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");

        actionPanel.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        actionPanel.onPause();
    }

    /**
     * A manual stop clears the size-limit state before stopping.
     */
    @Override
    public void onStopRec(View v) {
        cameraState = 0;
        checkButtons(getCurrentPage());
        setRecording(false);
    }

    @Override
    public void onResumeRec() {
        checkButtons(getCurrentPage());
        clipClient.resumeRecording();
    }

    @Override
    public void onPauseRec() {
        clipClient.pauseRecording();
    }

    /**
     * Like a stop, but calls cancelRecording and shows no progress.
     */
    @Override
    public void onCancelRec() {
        if (actionPanel != null) {
            actionPanel.onRecStopped();
        }
        if (presenter != null) {
            presenter.setLocalMode(false);
        }
        if (bindRecordService) {
            stopFloatingCamera();
            stopFullScreenCamera(false);
        }
        if (clipClient != null) {
            clipClient.cancelRecording();
        }
    }

    @Override
    public void undo(View view) {
        UndoRedoManager.getInstance().undo();
    }

    @Override
    public void redo(View view) {
        UndoRedoManager.getInstance().redo();
    }

    /**
     * Turning the laser off only stops annotation when the laser is the current tool, so another
     * active tool keeps running.
     */
    @Override
    public void onLaserPointerClick(View view, boolean enable) {
        if (enable) {
            onAnnotationStarted(view.getId());
        } else {
            PageFragment pageFragment = getPrimaryFragment();
            if (pageFragment != null) {
                if (pageFragment.getCurrentAnnotationTool() == ShapeDrawStyle.LaserPointer) {
                    onAnnotationStopped();
                }
            }
        }
    }

    /**
     * Floating-window camera; fullScreenCamera picks the mode used once permission is granted.
     */
    @Override
    public void onStartCamera(final CameraCapture.VideoCaptureSource facing) {
        Log.i(TAG, "onStartCamera: cameraId={}", facing);
        cameraId = facing.getValue();
        fullScreenCamera = false;
        startCameraWithPermission();
    }

    @Override
    public void onStartFullScreenCamera(final CameraCapture.VideoCaptureSource facing) {
        Log.i(TAG, "onStartFullScreenCamera: cameraId={}", facing);
        cameraId = facing.getValue();
        fullScreenCamera = true;
        startCameraWithPermission();
    }

    /**
     * Only the floating window's camera is switched here.
     */
    @Override
    public void onSwitchCamera(final CameraCapture.VideoCaptureSource cameraId) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", cameraId);
        if (floatingWindowService != null) {
            floatingWindowService.setFacing(cameraId.getValue());
        }
    }

    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    /**
     * Only pages can be web-edited; files are ignored.
     */
    @Override
    public void onWebPageEditStarted() {
        if (presenter != null) {
            EntityBase entity = getCurrentPage();
            if (entity instanceof BinderPage)
                presenter.editWebNote((BinderPage) entity);
        }
    }

    /**
     * Same as the no-argument version for a given page; null pages are ignored.
     */
    public void onWebPageEditStarted(BinderPage page) {
        if (presenter != null && page != null) {
            presenter.editWebNote(page);
        }
    }

    /**
     * Locks rotation and saves the entity on screen for the save-clip screen.
     */
    @Override
    public void onRecordStarted() {
        AndroidUtils.lockScreenRotation(true, getActivity());

        if (actionPanel != null) {
            actionPanel.onRecStarted();
        }

        currentEntity = getCurrentPage();
    }

    /**
     * Reads duration, width and height of the finished file, then opens SaveClipFragment with
     * them, the start time, a default name of Clip with today's date in MM-dd-yyyy plus .mp4, the
     * binder, the entity recorded over and the folder argument. A file that cannot be read ends
     * with a toast and no save screen; otherwise progress is hidden and clip mode finishes the
     * activity.
     */
    @Override
    public void onRecordStopped(String recordPath, long rcdStartTime) {
        AndroidUtils.lockScreenRotation(false, getActivity());

        if (!TextUtils.isEmpty(recordPath)) {
            FileInputStream fis = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long rcdDuration = 0;
            int videoW = 0;
            int videoH = 0;
            try {
                fis = new FileInputStream(recordPath);
                retriever.setDataSource(fis.getFD());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // Parsing stops at the first failure, so one bad value leaves it and the later
                // ones at 0.
                try {
                    rcdDuration = Long.parseLong(duration);
                    videoW = Integer.parseInt(videoWidth);
                    videoH = Integer.parseInt(videoHeight);
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            } catch (Throwable t) {
                Log.e(TAG, "onRecordStopped() - ", t);
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // release() throws IOException on API 29+
                try { retriever.release(); } catch (IOException ignored) { }
            }

            Bundle args = new Bundle();
            args.putLong("startTime", rcdStartTime);
            args.putLong("duration", rcdDuration);
            String date = DateFormatUtils.format(System.currentTimeMillis(), "MM-dd-yyyy");
            String defaultChatFileName = ApplicationDelegate.getString(R.string.Clip, date) + ".mp4";
            args.putString("recordName", defaultChatFileName);
            args.putString("path", recordPath);
            args.putInt("video_width", videoW);
            args.putInt("video_height", videoH);
            EntityVO vo = new EntityVO();
            vo.setObjectId(mBinder.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));

            // The save screen opens from the application context when the activity is already
            // gone.
            Context activity = getActivity();
            if (activity == null) {
                activity = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            if (currentEntity != null) {
                if (currentEntity instanceof BinderPage) {
                    BinderPageVO pageVo = new BinderPageVO();
                    pageVo.copyFrom((BinderPage) currentEntity);
                    args.putParcelable("BinderPageVO", Parcels.wrap(pageVo));
                } else if (currentEntity instanceof BinderFile) {
                    BinderFileVO fileVo = new BinderFileVO();
                    fileVo.copyFrom((BinderFile) currentEntity);
                    args.putParcelable("BinderFileVO", Parcels.wrap(fileVo));
                }
            }

            // A stop forced by the size limit adds a message about the 500MB cap.
            if (cameraState == 1) {
                String maxSize = String.format("%dMB", 500L);
                args.putString(
                        "message",
                        ApplicationDelegate.getString(
                                R.string.Clip_file_size_limit,
                                maxSize));
            }
            if (getFolderArgument() != null) {
                args.putParcelable("folder", getFolderArgument());
            }

            // The save screen offers sharing only when the presenter allows it.
            args.putBoolean("Show_Share", presenter != null && presenter.hasShareOption());
            UIDevice.showAdaptiveUI(activity, Navigator.getActivity(Navigator.STACK_ACTIVITY), SaveClipFragment.class, args);
        }

        hideProgress();
        if (isClipMode()) {
            getActivity().finish();
        }
    }

    @Override
    public void onRecordPaused() {
        actionPanel.onRecPaused();
    }

    @Override
    public void onRecordResumed() {
        actionPanel.onRecResumed();
    }

    @Override
    public void onRecordError() {
        if (presenter != null) {
            presenter.setLocalMode(false);
        }

        AndroidUtils.lockScreenRotation(false, getActivity());
        Toast.makeText(getContext(), R.string.Recording_Belrazo_Clip_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the frame with a watermark, or null when branding turns watermarks off or none is
     * set. The image is the bundled logo unless branding supplies a path, decoded through
     * ImageResizer with 320 and 520. Out-of-memory errors are logged; createWatermark still runs
     * with a null image after a failed decode, and the image is recycled afterwards.
     */
    @Override
    public Bitmap onCreateVideoWatermark(Bitmap bitmap) {
        if (Flaggr.getInstance().isEnabled(R.bool.disable_watermark_branding)) {
            return null;
        }

        Bitmap watermark = null;
        Bitmap watermarkImage = null;
        try {
            if (!Branding.getInstance().hasClipWatermark()) {
                return null;
            }
            if (!Branding.getInstance().hasClipWatermarkImage()) {
                watermarkImage = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.recording_videobackground_logo);
            } else {
                String clipWaterDir = Branding.getInstance().getClipWatermarkImagePath();
                if (!TextUtils.isEmpty(clipWaterDir)) {
                    watermarkImage = ImageResizer.decodeFile(clipWaterDir, 320, 520);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }

        try {
            watermark = ImageUtil.createWatermark(bitmap, watermarkImage);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        ImageRecycler.recycle(watermarkImage);
        return watermark;
    }

    @Override
    protected void onDataSetChanged() {
    }

    /**
     * True only for a BinderPage of type 20; files and other entities give false.
     */
    @Override
    public boolean isWebNote() {
        EntityBase entityBase = getCurrentPage();
        if (entityBase instanceof BinderPage) {
            return ((BinderPage) entityBase).getType() == 20;
        }
        return false;
    }

    /**
     * True only for a BinderPage of type 60.
     */
    @Override
    public boolean isUrlPage() {
        EntityBase entityBase = getCurrentPage();
        if (entityBase instanceof BinderPage) {
            return ((BinderPage) entityBase).getType() == 60;
        }
        return false;
    }

    /**
     * The tools screen gets the annotation tool config only when a chat config exists.
     */
    @Override
    public void onMoreToolsClick(View view) {
        Bundle bundle = new Bundle();
        if (chatConfig != null) {
            bundle.putInt("extra_annotation_config", chatConfig.getAnnotationToolsConfig());
        }
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ToolsFragment.class.getName(), bundle);
    }

    /**
     * Only pages of a type other than 1 allow pagination; files never do.
     */
    @Override
    public boolean isPaginationEnabled() {
        EntityBase currentPage = getCurrentPage();
        if (currentPage instanceof BinderPage) {
            int pageType = ((BinderPage) currentPage).getType();
            return pageType != 1;
        }
        return false;
    }

    /**
     * In stages 1 and 4 taps leave the UI alone; otherwise a tap closes the position comment input
     * and the comments view and lets the panel react.
     */
    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);

        if (AnnotationDataMgr.getInstance().getSignStage() == 1 ||
                AnnotationDataMgr.getInstance().getSignStage() == 4) {
            if (!getPrimaryFragment().isElementSelected()) {
                getChildFragmentManager();
            }
        } else {
            doneCreatePositionComments();
            if (contentView.getVisibility() == View.VISIBLE) {
                hideCommentsView();
            }
            if (actionPanel != null) {
                actionPanel.onSingleTap();
            }
        }
    }

    @Override
    public void onLongTapConfirmed(MotionEvent e) {
        super.onLongTapConfirmed(e);
        if (AnnotationDataMgr.getInstance().getSignStage() != 0) {
            return;
        }
    }

    /**
     * Restores the action panel, then hides the comments view and the keyboard.
     */
    @Override
    public void hideCommentsView() {
        ((AbsActionPanel) actionPanel).toggleActionPanelState(true);
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getActivity(), contentView);
        }
    }

    public boolean isCommentsViewShowing() {
        if (contentView == null) {
            return false;
        }
        return contentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Empty URLs are ignored; playback uses the application context.
     */
    @Override
    public void onPlayVideo(String url, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", url, fileName);
        if (!TextUtils.isEmpty(url)) {
            Context context = ApplicationDelegate.getContext();
            Uri uri = Uri.parse(url);
            UIDevice.playVideo(context, uri);
        }
    }

    /**
     * Empty URLs are ignored; playback uses the application context.
     */
    @Override
    public void onPlayAudio(String url) {
        Log.i("PageView", "onPlayAudio(), url={}", url);
        if (!TextUtils.isEmpty(url)) {
            Context context = ApplicationDelegate.getContext();
            Uri uri = Uri.parse(url);
            UIDevice.playAudio(context, uri);
        }
    }

    /**
     * Passes true when the current file already has annotations and false otherwise.
     */
    @Override
    public void onSignButtonPressed() {
        if (!presenter.hasAnnotationOnFile(getCurrentPage())) {
            presenter.startSignWithAnnotation(getCurrentPage(), false);
        } else {
            presenter.startSignWithAnnotation(getCurrentPage(), true);
        }
    }

    /**
     * Leaving discards the sign file in progress: the presenter deletes it, then the screen closes
     * and edit mode ends.
     */
    @Override
    public void onAssignFieldCancel() {
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_leave) + " " + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                R.string.Leave, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        presenter.deleteSignFile();
                        onPageCloseClick(null);
                        onEditMode(false);
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * A field still being edited is committed first with progress shown; a failure shows the
     * generic error and nothing is submitted.
     */
    @Override
    public void onAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        if (getPrimaryFragment().isElementSelected()) {
            showProgress();
            getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                    onDoneAssignField();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    showGenericError();
                }
            });
        } else {
            onDoneAssignField();
        }
    }

    /**
     * For an anonymous signer whose turn it is, the cancel popup offers sign later, decline and
     * cancel; otherwise the screen closes and the pre-sign preview ends.
     */
    @Override
    public void onBeforeSignClose() {
        if (mBinder.isAnonymousBinder() && isMyTurnToSign()) {
            popupWindow = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation((View) mRootView.findViewById(R.id.fl_page_background), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            onPageCloseClick(null);
            PageFragment pageFragment = getPrimaryFragment();
            if (pageFragment != null) {
                pageFragment.donePreviewBeforeSign();
            }
            onEditMode(false);
        }
    }

    /**
     * Opens the signature and initials screen for the current sign file with the anonymous flag,
     * then finishes this activity.
     */
    @Override
    public void onBeforeSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(mBinder);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
        binderFileVO.setItemId(presenter.getCurrentSignFile().getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        bundle.putBoolean("key_anonymous_sign", mBinder.isAnonymousBinder());
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), bundle);
        getActivity().finish();
    }

    /**
     * Anonymous binders use the cancel popup; others confirm, and leaving resets signed elements
     * before closing.
     */
    @Override
    public void onSignCancel() {
        if (mBinder.isAnonymousBinder()) {
            popupWindow = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation((View) mRootView.findViewById(R.id.fl_page_background), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), getString(R.string.Cancel_Signature),
                    getString(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost),
                    R.string.Leave, R.string.Stay, new MXAlertDialog.OnConfirmDialogListener() {
                        @Override
                        public void onConfirmed() {
                            presenter.resetSignedElements();
                            onPageCloseClick(null);
                            onEditMode(false);
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
        }
    }

    /**
     * Same commit-then-confirm order as onAssignFieldDone, ending in confirmSubmitSign.
     */
    @Override
    public void onSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        if (getPrimaryFragment().isElementSelected()) {
            showProgress();
            getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                    confirmSubmitSign();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "doneSelectedElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                    showGenericError();
                }
            });
        } else {
            confirmSubmitSign();
        }
    }

    /**
     * Hides the assign-fields layout and sign bar and ends signing on the primary fragment.
     */
    @Override
    public void doneSign() {
        if (assignFieldsLayout != null) {
            assignFieldsLayout.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        getPrimaryFragment().doneSign();
        onEditMode(false);
    }

    /**
     * A selected element is finished before the pager moves; nothing happens on the first page.
     */
    @Override
    public void onPrevPage() {
        if (mPager.getCurrentItem() > 0) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    /**
     * A selected element is finished before the pager moves; nothing happens on the last page.
     */
    @Override
    public void onNextPage() {
        if (mPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

    /**
     * Steps back from the selected element through the presenter; nothing happens when there is no
     * earlier one.
     */
    @Override
    public void onPrevSign() {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            return;
        }
        String elementId = pageFragment.getCurrentElementId();
        BinderSignatureElement element = presenter.getPrevSignElement(elementId);
        if (element == null) {
            return;
        }
        selectSignElement(element);
    }

    /**
     * When updateSignProgress has set the button text to Submit, this confirms the signature
     * instead of moving to the next element.
     */
    @Override
    public void onNextSign() {
        if (getString(R.string.Submit).equals(brandingButton.getText())) {
            onSignConfirm();
            return;
        }

        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            return;
        }
        String elementId = pageFragment.getCurrentElementId();
        BinderSignatureElement element = presenter.getNextSignElement(elementId);
        if (element == null) {
            return;
        }
        selectSignElement(element);
    }

    /**
     * Opens the page group screen for the current file only when it has more than one page. In
     * sign stage 0 a page's own file is used; in any other stage its signature file, marked as a
     * sign file.
     */
    @Override
    public void onPageGroupOpen() {
        if (!isPaginationEnabled()) {
            Log.w("PageView", "onPageGroupOpen: pagination disabled");
            return;
        }

        EntityBase page = getCurrentPage();
        BinderFileVO binderFileVO = new BinderFileVO();
        BinderFile binderFile = null;
        Bundle bundle = null;
        if (page instanceof BinderPage) {
            bundle = new Bundle();
            BinderPage binderPage = (BinderPage) page;
            BinderFile file;
            if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
                file = binderPage.getFile();
                binderFileVO.setSignFile(false);
            } else {
                file = binderPage.getSignatureFile();
                binderFileVO.setSignFile(true);
            }
            binderFileVO.setItemId(file.getId());
            binderFileVO.setObjectId(file.getObjectId());
            bundle.putParcelable("vo", Parcels.wrap(binderFileVO));
            binderFile = file;
        } else if (page instanceof BinderFile) {
            binderFile = (BinderFile) page;
            bundle = new Bundle();
            binderFileVO.setItemId(page.getId());
            binderFileVO.setObjectId(page.getObjectId());
            bundle.putParcelable("vo", Parcels.wrap(binderFileVO));
        }
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(mBinder);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));

        // Do not need single file page group
        if (bundle != null && binderFile != null && binderFile.getPageCount() > 1) {
            UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, PageGroupFragment.class, bundle);
        }
    }

    /**
     * The network is checked here and again in doneAssignFieldsConfirmed.
     */
    public void confirmAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        doneAssignFieldsConfirmed();
    }

    /**
     * Ends field assignment on the page, tells the presenter and leaves edit mode.
     */
    @Override
    public void doneAssignFieldsConfirmed() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        getPrimaryFragment().doneAssignFields();
        presenter.doneAssignField();
        onEditMode(false);
    }

    /**
     * Posted; shows the assignee's display name, or email when the name is empty, as the sign
     * title, then refreshes pagination and the SVG layer.
     */
    @Override
    public void updateSigner() {
        handler2.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w("PageView", "updateSigner: activity destoryed!");
                    return;
                }
                String signee = UserNameUtil.getDisplayName(AnnotationDataMgr.getInstance().getAssignee());
                if (TextUtils.isEmpty(signee)) {
                    signee = AnnotationDataMgr.getInstance().getAssigneeEmail();
                }
                Log.i("PageView", "signeeName==" + signee);
                actionPanel.setSignTitle(signee);
                updatePagination();
                getPrimaryFragment().invalidateSvgLayer();
            }
        });
    }

    /**
     * Stage 4 passes preSignCheck as the second argument, stage 1 always true, stage 2 shows
     * nothing, and other stages pass preSignCheck alone.
     */
    public void showActionBarRightButton(boolean preSignCheck) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            actionPanel.showActionBarRightButton(true, preSignCheck);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            actionPanel.showActionBarRightButton(true, true);
        } else if (AnnotationDataMgr.getInstance().getSignStage() != 2) {
            actionPanel.showActionBarRightButton(preSignCheck);
        }
    }

    /**
     * Anonymous binders send ACTION_DECLINE_SIGN through the local broadcast manager before
     * closing.
     */
    @Override
    public void closeView() {
        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_DECLINE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        onPageCloseClick(null);
    }

    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        updateSignProgress();
    }

    /**
     * After field assignment, anonymous binders broadcast completion and close; others open the
     * sign file viewer and reattach the pager adapter in a posted task. When co-signees were
     * added, a created-signature log is posted and the send screen opens.
     */
    @Override
    public void navigateToViewSignFileAfterAssignField(SignatureFile signFile, boolean doneWithAddCosignee) {
        if (assignFieldsLayout != null) {
            assignFieldsLayout.setVisibility(View.GONE);
        }
        hideSelectContextMenu();
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w("PageView", "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            pageFragment.doneEdit(false);
        }

        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_COMPLETE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            onPageCloseClick(null);
        } else {
            Navigator.navigateToViewSignAtFile(getContext(), mBinder, signFile, false);
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setAdapter(mPagerAdapter);
                }
            });
        }
        if (doneWithAddCosignee) {
            PostActivityUtil.postSignatureCreatedActivityLog(signFile, mBinder.getObjectId());
            UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SignSendFragment.class, null);
        }
    }

    /**
     * Names the creator when known; otherwise falls back to the generic deleted-file alert.
     */
    @Override
    public void showFileWasDeletedError(SignatureFile file) {
        if(!TextUtils.isEmpty(declinerName)) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, declinerName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                @Override
                public void onCancelled() {
                    closeView();
                }
            });
        } else {
            showFileDeleteDialog();
        }
    }

    /**
     * Pages not in the adapter give -1 and are ignored.
     */
    @Override
    public void jumpToPage(BinderPage page) {

        if (mPagerAdapter != null) {
            int pos = mPagerAdapter.getPagePosition(page);
            if (pos != -1) {
                if (mPager != null)
                    mPager.setCurrentItem(pos);
            }
        }

    }

    /**
     * Ignored once the activity is finishing.
     */
    @Override
    public void setCommentCount(int count) {

        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (actionPanel != null)
            actionPanel.setCommentsCount(count);
    }

    /**
     * Opens PdfViewFragment full screen in MXStackActivity; the file name is added only when a
     * file is given.
     */
    @Override
    public void openPdf(final BinderFile file, final String pdfPath, final String pdfPwd) {
        Bundle args = new Bundle();
        args.putString("PDFPath", pdfPath);
        args.putString("PDFPwd", pdfPwd);
        if(file != null) {
            args.putString("PDFName", file.getName());
        }

        //launch the PdfViewFragment
        Intent i = new Intent(getContext(), MXStackActivity.class);
        i.putExtra("force_fullscreen", true);
        i.putExtra("primary_fragment_clazz", PdfViewFragment.class.getName());
        i.putExtra("primary_fragment_args", args);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    /**
     * Re-evaluates buttons and position-comment rights after a role change; with a sign file the
     * right button shows with true, otherwise with the write permission.
     */
    @Override
    public void updateViewsAfterRoleChange() {
        EntityBase activePage = getCurrentPage();
        checkButtons(activePage);
        updatePositionCommentState();
        if (actionPanel != null) {
            if (presenter.getCurrentSignFile() != null) {
                actionPanel.showActionBarRightButton(true, true);
            } else {
                actionPanel.showActionBarRightButton(true, canWrite());
            }
        }
    }

    /**
     * Sets the action panel buttons for an entity. No entity disables annotation, comments, record
     * and bookmark. Sign files, or any entity while a sign file is loaded, set bookmarks and in
     * stage 3 a fixed reduced set before returning. Otherwise comments, annotation, laser, crop
     * and record follow rights, page type, clip support and feature flags, and the main toolbar
     * refreshes unless sign stage 1, 2 or 4 is active.
     */
    protected void checkButtons(EntityBase entity) {
        if (actionPanel == null) return;

        /**
         * Update visibility of the buttons or icons
         */
        BinderMemberPrivileges binderMemberPrivileges = null;
        if(presenter != null)
            binderMemberPrivileges = presenter.getBinderMemberPrivileges();

        boolean canManageBinderFile = hasWritePermission();

        if (entity == null) {
            actionPanel.showPageAnnotationButtonEnabled(false, false);
            actionPanel.showPageCommentsButtonEnabled(false);
            actionPanel.showPageRecButtonEnabled(false);
            actionPanel.showBookmarkButton(false);
        } else {

            if(presenter != null) {
                presenter.checkBookmarkFlag(getActivePage());
            }

            // A plain page or file with no sign file loaded also sets the sign button here.
            if (!(entity instanceof SignatureFile) && presenter.getCurrentSignFile() == null) {
                if (mBinder.isAnonymousBinder()) {
                    actionPanel.showBookmarkButton(false);
                } else {
                    actionPanel.showBookmarkButton(
                            canManageBinderFile
                            && Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
                }

                if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                    actionPanel.showSignBtnEnabled(canManageBinderFile && isSignEnabled());
                }
            } else {
                if (mBinder.isAnonymousBinder()) {
                    actionPanel.showBookmarkButton(false);
                } else {
                    actionPanel.showBookmarkButton(
                            canManageBinderFile
                            && Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
                }

                if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
                    actionPanel.showPageAnnotationButtonEnabled(false, false);
                    actionPanel.showPageCommentsButtonEnabled(Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_sign_file) && canEditContent());
                    actionPanel.showPageRecButtonEnabled(false);
                    actionPanel.showSignBtnEnabled(false);
                    actionPanel.showCropButton(false);
                    return;
                }
            }
            //hide comment icon in processing file
            if (entity instanceof BinderFile && ((BinderFile) entity).isResourceConverting()) {
                // Files still converting hide comments and bookmarks.
                actionPanel.showPageCommentsButtonEnabled(false);
                actionPanel.showBookmarkButton(false);
            } else {
                actionPanel.showPageCommentsButtonEnabled(canEditContent());
            }

            boolean isAnnotationAvailable = false;
            boolean isLaserAvailable = false;
            boolean isCropAvailable = false;
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                // Type 20 pages use note rights; all other pages use whiteboard rights.
                if (page.getType() == 20) {
                   isAnnotationAvailable = canAddNote();
                } else {
                    isAnnotationAvailable = canAddWhiteboard();
                }

                // Once member privileges are loaded, the page must also support annotation and the
                // member must be allowed to annotate.
                if(binderMemberPrivileges != null) { /* Add annotation need privileges check. */
                    isAnnotationAvailable = BinderPageUtil.isAnnotationAvailable(page)
                                            && binderMemberPrivileges.canAnnotate()
                                            && isAnnotationAvailable;
                }

                isLaserAvailable = BinderPageUtil.isLaserAvailable(page);
                isCropAvailable = BinderPageUtil.isCropAvailable(page);
            }

            actionPanel.showPageAnnotationButtonEnabled(isAnnotationAvailable, canManageBinderFile && isLaserAvailable);
            actionPanel.showCropButton(canManageBinderFile && isCropAvailable);

            //update rec button only when recording stopped
            if(!actionPanel.isRecStarted()) {
                actionPanel.showPageRecButtonEnabled(showFileNotSupportedAlert());
            }

            // If the new page cannot be annotated while editing, annotation mode ends.
            if (entity instanceof BinderPage && !BinderPageUtil.isAnnotationAvailable((BinderPage) entity)
                    && isEditingMode()) {
                actionPanel.stopAnnotation();
            }

            if (entity instanceof BinderPage) {
                if (!presenter.isClipSupported((BinderPage) entity)) {
                    actionPanel.showPageRecButtonEnabled(false);
                }
            } else if (entity instanceof BinderFile) {
                //update comment button
                BinderFile file = (BinderFile) entity;
                // A file's clip support is judged by its first page.
                BinderPage firstPage = file.getFirstPage();
                if (!presenter.isClipSupported(firstPage)) {
                    actionPanel.showPageRecButtonEnabled(false);
                }

                if (!Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file)) {
                    actionPanel.showPageCommentsButtonEnabled(false);
                    Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
                }
            }

            //don't update ActionPanel if sign action mode
            if (AnnotationDataMgr.getInstance().getSignStage() == 2 ||
                    AnnotationDataMgr.getInstance().getSignStage() == 4 ||
                    AnnotationDataMgr.getInstance().getSignStage() == 1)
                return;

            actionPanel.updateMainToolbar();
        }
    }

    /**
     * Returns false without a panel, or when no animation is asked for and the annotation bar is
     * hidden. Without a primary fragment yet, a posted retry starts editing on the primary item
     * and calls this again with true, and true is returned before that switch happens.
     */
    public boolean switchToAnnotationTray(boolean anim) {

        //return true : if swith to annotation tray success
        if (actionPanel == null) return false;
        if (!anim && !actionPanel.isAnnotationBarShown()) return false;

        if (getPrimaryFragment() != null) {
            actionPanel.selectLastActiveTool();
            actionPanel.switchToAnnotationTray();
        } else {
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
                        ((PageFragment)mPagerAdapter.getPrimaryItem()).startEdit();
                        switchToAnnotationTray(true);
                    }
                }
            });
        }

        return true;
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle drawStyle) {
        actionPanel.setShapeDrawTool(drawStyle);
    }

    public void showActionPanel() {
        actionPanel.showActionPanel();
    }

    public void hideActionPanel() {
        actionPanel.hideActionPanel();
    }

    /**
     * Downloads through DownloadUtils under the given file name.
     */
    @Override
    public void onRequestDownloadUrlSuccess(String uri, String filename) {
        DownloadUtils.download(getActivity(), Uri.parse(uri.toString()), filename);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String message) {
    }

    @Override
    public void sharePage(EntityBase entity) {
        shareEntity(entity);
    }

    @Override
    public void showSignOptionMenu() {
        createSignFile();
    }

    /**
     * Opens the sign screen for the presenter's current sign file with key_sign_now; its result
     * comes back as request 139. doc is only logged.
     */
    @Override
    public void startSignNow(SignatureFile doc) {
        Log.i("PageView", "startSignNow() called with: doc = {}", doc);

        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }

        //launch activity for sign.
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(mBinder);

        BinderFileVO fileVO = new BinderFileVO();
        fileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
        fileVO.setItemId(presenter.getCurrentSignFile().getId());

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        fragmentArgs.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        fragmentArgs.putBoolean("key_sign_now", true);
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 139, MXSignActivity.class, SignatureInitialsFragment.class.getName(), fragmentArgs);

    }

    /**
     * Enters assign-fields mode: pager margin, edit mode, sign resources and reloaded pages, then
     * in a posted task the primary fragment, sign panel, title, signee list without selection,
     * done button and pagination.
     */
    @Override
    public void startAssignFields(SignatureFile doc) {

        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }

        adjustPagerTopMargin();

        onEditMode(true);
        initSignResources();
        loadSignFile(doc);
        handler2.post(new Runnable() {
            @Override
            public void run() {

                getPrimaryFragment().startAssignFields();
                actionPanel.showSignPanel(true);
                actionPanel.setSignTitle(ApplicationDelegate.getString(R.string.Assign_Fields));
                actionPanel.hideActionPanel();
                refreshSignees(false);
                actionPanel.showActionBarRightButton(true);   /*click done button*/
                updatePagination();

            }
        });
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();

    }

    /**
     * Asks the presenter; onCreate passes null as the selected id.
     */
    public boolean isAllElementSigned(String selectedId) {

        return presenter.isAllElementSigned(selectedId);

    }

    /**
     * Opens the flow for an existing position comment with positionBased false.
     */
    public void showPositionComment(BinderPositionComment positionComment) {
        if(presenter != null) {
            presenter.preNavigateToFlow(positionComment, null, false);
        }

    }

    /**
     * While the clip panel is up, a tap only hides new comment markers. Otherwise the binder id,
     * page id and tap position go into a bundle set as the input's tag, and the input shows with
     * the keyboard; onEditorAction and onDragChanged read and update that bundle.
     */
    public void addPositionComment(float x, float y) {
        if (actionPanel != null && actionPanel.isClipActionPanelShown()) {
            if(getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).hiddenNewPositionCommets();
            }

            return;
        }

        Bundle bundle = new Bundle();
        if (mBinder != null) {
            bundle.putString("binderId", mBinder.getObjectId());
            bundle.putString("pageId", getCurrentPage().getId());
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
        }

        if (mentionInput != null && mentionPopupView != null) {
            mentionPopupView.setVisibility(View.VISIBLE);
            mentionInput.requestFocus();
            mentionInput.setTag(bundle);
            UIDevice.showSoftKeyboard(getActivity(), mentionInput);
        }
    }

    /**
     * A missing file is logged and ignored; otherwise the password prompt opens.
     */
    @Override
    public void onEnterPassword(BinderFile file) {
        if (file == null) {
            Log.w("PageView", "onEnterPassword: no file object!");
            return;
        }
        Log.i("PageView", "onEnterPassword: file={}", file);
        showFileAlertDialog(file,
                ApplicationDelegate.getString(R.string.Password),
                ApplicationDelegate.getString(R.string.Enter_password_to_view_file));
    }

    @Override
    public int getBrandingColor() {
        return OrgBranding.getInstance().getBrandingColor();
    }

    /**
     * Downloads after storage permission (code 20160); the outcome is only logged.
     */
    public void onDownloadRequested(String url, String fileName, String mimeType, long contentLength, String contentDisposition, String userAgent) {

        FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        mPermissionHelper.checkAndRequestPermissions(activity, 20160, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                boolean ret = DownloadUtils.download(getContext(), url, fileName);
                Log.i("PageView", "onDownloadRequested: ret={}", ret);
            }
        });

    }

    /**
     * Shown once, as recorded by the ever_show_position_tips setting, and only when no sign file
     * is active and position comments are allowed.
     */
    public void showPositionCommentTip() {
        boolean hasShownTips = GlobalSettings.read("ever_show_position_tips", false);
        if (!hasShownTips && presenter != null && presenter.getCurrentSignFile() == null && canAddPositionComment()) {
            Toast toast = Toast.makeText(getContext(), R.string.tap_to_add_position_comment, Toast.LENGTH_LONG);
            // Centres the toast text by finding the standard message view inside the toast's view.
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setGravity(Gravity.CENTER);
            toast.show();
            GlobalSettings.write("ever_show_position_tips", true);
        }

    }

    @Override
    public void showPagesForSign(List<EntityBase> pagesForSign) {
        //disable auto reloading to make sure the following reload() operation will
        // be performed correctly.
        mPager.disableAutoReload();
        mPagerAdapter.reload(pagesForSign);
        // Selection resets to the first page and is reported as selected so title and buttons
        // update.
        setCurrentItem(0);
        notifyPageSelected(0);
    }

    /**
     * Opens the web note editor with the current page's name and the locked content; its result
     * returns as request 102.
     */
    @Override
    public void onLockWebEditorSuccess(BinderPage page, String content) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());

        WEditorFragment.editWebNote(getActivity(), this, 102,
                BinderPageUtil.getPageName(getCurrentPage()),
                content, binderPageVO);
    }

    /**
     * The alert says another user is editing; its Yes button reports through onClickPositive with
     * tag open_webeditor_confirm.
     */
    @Override
    public void onLockWebEditorFailed(int failCode, String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.Another_user_is_editing_this_note))
                .setPositiveButton(R.string.Yes, this);
        builder.show(getFragmentManager(), "open_webeditor_confirm");
    }

    /**
     * True only while a clip client exists and reports a started recording.
     */
    protected boolean isRecordingStarted() {
        return clipClient != null && clipClient.isRecordingStarted();
    }

    /**
     * Starts signing my part of a sign file: edit mode, resources and signee elements with
     * colours, then, once the presenter has created the sign objects, view time, progress,
     * reloaded pages and the sign UI. Errors are only logged, and the callback does nothing once
     * the activity is gone.
     */
    public void startMySign(final SignatureFile doc) {

        adjustPagerTopMargin();

        onEditMode(true);
        initSignResources();

        if (presenter != null) {
            presenter.getSigneeElements(doc, signerColors, signerHandlerColors);

        }

        //create the sign annotation objects
        presenter.initSign(doc, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i("PageView", "startMySign: success");
                if (getActivity() != null) {
                    if(presenter != null) {
                        presenter.sumbitSigneeViewTime();
                    }

                    updateSignProgress();
                    loadSignFile(doc);
                    showSign(doc);

                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("PageView", "startMySign: errorCode={}, message={}", errCode, errMsg);

            }
        });

    }
    private boolean stateFlag = false;

    /**
     * Page variant: uses the page's signature file and jumps back to this page after reloading;
     * progress is refreshed before the sign objects exist.
     */
    public void startMySign(final BinderPage page) {
        adjustPagerTopMargin();
        onEditMode(true);
        updateSignProgress();
        initSignResources();

        //start sign
        presenter.initSign(page.getSignatureFile(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i("PageView", "startMySign: success");
                if (getActivity() != null) {
                    loadSignFile(page.getSignatureFile());
                    mPager.jumpTo(page);
                    showSign(page.getSignatureFile());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Reloads the sign file's pages, then enters assign-fields mode.
     */
    public void startContinuePrepSign(SignatureFile signFile) {
        loadSignFile(signFile);
        startAssignFields(signFile);
    }

    /**
     * Shows a sign file for viewing: sets the preview stage, the declined flag for status 40 and
     * anonymous signing for anonymous binders, then loads pages and shows the sign panel with the
     * file name. Other binders keep the idle handler and normal buttons, while anonymous ones hide
     * the panel; right-side buttons are chosen 100 ms later and the sign bar is hidden.
     */
    public void startViewSignFile(final SignatureFile signFile) {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.PREVIEW_SIGN);
        if(signFile != null && signFile.getSignStatus() == 40){
            AnnotationDataMgr.getInstance().setDeclined(true);
        }
        adjustPagerTopMargin();
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousSign(true);
        }
        initSignResources();
        if (presenter != null)
            presenter.getSigneeElements(signFile, signerColors, signerHandlerColors);
        loadSignFile(signFile);
        actionPanel.showSignPanel(true);
        actionPanel.showActionBarRightButton(false);
        updatePagination();
        actionPanel.setTitle(signFile.getName());
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            actionPanel.hideActionPanel();
        } else {
            setIdleHandlerEnabled(true);
            checkButtons(signFile);
        }
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSignButtons(signFile);
            }
        }, 100);
        if (contentLayout != null) contentLayout.setVisibility(View.GONE);
    }

    /**
     * Path of my saved signature from the presenter.
     */
    @Override
    public String getSignaturePath() {
        return presenter.getMySignature();
    }

    /**
     * Path of my saved initials from the presenter.
     */
    @Override
    public String getInitialsPath() {
        return presenter.getMyInitials();
    }

    /**
     * Moves from the full-screen camera to the floating window with the same facing, passing true
     * when stopping the full-screen camera.
     */
    @Override
    public void onCameraMinimized(View view, int cameraFacing) {
        Log.i("PageView", "onCameraMinimized: facing={}", cameraFacing);
        stopFullScreenCamera(true);
        startFloatingCamera(cameraFacing);
    }

    /**
     * Moves from the floating window back to the full-screen camera with the same facing.
     */
    public void onFloatingWindowMaximized(View view, int cameraFacing) {
        stopFloatingCamera();
        startFullScreenCamera(cameraFacing);
    }

    /**
     * Handles the anonymous cancel popup buttons and the sign bar's Next/Submit button. Decline
     * saves the creator's name, opens the decline-reason screen as request 125 with the sign file
     * and binder, and closes the popup.
     */
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_close_and_sign_later) {
            onPageCloseClick(null);
            onEditMode(false);
        } else if (v.getId() == R.id.btn_close_and_decline_to_sign) {
            final SignatureFile signFile = presenter.getCurrentSignFile();
            declinerName = UserNameUtil.getActorFullName(signFile.getCreator());
            // Copying the arguments leaves the fragment's own bundle unchanged.
            Bundle args = new Bundle(getArguments());
            args.putParcelable("KEY_SIGN_FILE", signFile);
            BinderObjectVO boVO = new BinderObjectVO();
            boVO.copyFrom(mBinder);
            args.putParcelable(BinderObjectVO.class.getSimpleName(), Parcels.wrap(boVO));
            UIDevice.showAdaptiveUIForResult(getActivity(),
                    PagerFragmentImpl.this, 125, Navigator.getActivity(Navigator.STACK_ACTIVITY), DeclineSignReasonFragment.class.getName(), args);
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        } else if (v.getId() == R.id.btn_cancel) {
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        } else if (v.getId() == R.id.sign_next_finish_button) {
            updateSignProgress();
            onNextSign();
        }
    }

    @Override
    public void onRecordTimeTick(int second) {

        if (actionPanel != null && actionPanel.isRecStarted()) {
            long currentSize = clipClient.getRecordingFileSize();
            // warn when the clip nears its 500MB size limit
            if (currentSize >= 471859200L) {
                // currentSize / 524288 counts half-MiB units, and halving plus the remainder
                // rounds up to whole MB: 472,383,488 bytes is 901 units, shown as 451MB. The
                // warning begins at 471859200 bytes, which is 450 MiB.
                int curMB = (int) (currentSize / 524288L);
                actionPanel.showRecordAlert(ApplicationDelegate.getString(R.string.Clip_file_size_alert,
                        String.format("%dMB", curMB / 2 + curMB % 2), String.format("%dMB", 500L)));
                Log.d("PageView", "current size = " + currentSize);
            }
            // At 519045120 bytes, 495 MiB, recording is paused and stopped, and cameraState 1
            // makes the save screen mention the 500MB limit.
            if (currentSize >= 519045120L) {
                onPauseRec();
                checkButtons(getCurrentPage());
                cameraState = 1;
                setRecording(false);
            }
        }
    }

    /**
     * Acts only while the position comment input is visible: restores the panel, clears the text,
     * hides keyboard and input, and removes unsent markers on image pages.
     */
    @Override
    public void doneCreatePositionComments() {
        if (mentionPopupView != null && mentionPopupView.getVisibility() == View.VISIBLE) {
            actionPanel.toggleActionPanelState(true);
            mentionInput.setText("");
            AndroidUtils.hideSoftKeyboard(getActivity(), mentionInput);
            mentionPopupView.setVisibility(View.GONE);
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).hiddenNewPositionCommets();
            }
        }
    }

    /**
     * Sets up the position comment input. Focus switches the window between resize and pan
     * soft-input modes. Send with non-empty text creates the comment at the tag's position cut to
     * int, so 120.7 becomes 120, with mentioned user ids; mentions are offered except in public
     * conversations.
     */
    public void initEmojiconAutoMentionedTextView() {
        mentionPopupView = mRootView.findViewById(R.id.layout_position_comments_layout);
        mentionInput = (EmojiconAutoMentionedTextView) mRootView.findViewById(R.id.et_input_position);
        mentionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        mentionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND && presenter != null) {
                    Bundle bundle = (Bundle) v.getTag();
                    BinderPage currentPage = new BinderPage();
                    currentPage.setObjectId(mBinder.getObjectId());
                    currentPage.setId(getCurrentPage().getId());
                    String comment = ((EditText) v).getText().toString();
                    if (!TextUtils.isEmpty(comment)) {
                        presenter.createPositionComments(currentPage, (int) bundle.getFloat("x"), (int) bundle.getFloat("y"), comment, null, 0L, MentionedPeopleUtil.getMentionedUserIds(comment, mentionAdapter.getOriginalValues()));
                        doneCreatePositionComments();
                    }
                }
                return false;
            }
        });
        // The presenter exists here, since onCreate runs before onViewCreated.
        if (presenter == null || !presenter.isPublicConversation())
            mentionInput.setAdapter(mentionAdapter);
        mentionInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence constraint) {
                if (mentionAdapter != null) mentionAdapter.setConstraint(constraint.toString());
            }
        });
        mentionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Members join the shared mention list used by the position comment input and the to-do
     * dialog.
     */
    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        MentionedPeopleUtil.addBinderMembers(mentionAdapter, members);
    }

    /**
     * Bots join the same mention list as members.
     */
    @Override
    public void reloadBots(List<Bot> bots) {
        MentionedPeopleUtil.addBots(mentionAdapter, bots);
    }

    /**
     * Only shows progress; the file is not used.
     */
    @Override
    public void showValidatingPassword(BinderFile file) {
        super.showProgress();
    }

    /**
     * Posted; refreshes the file on the visible page, then shows the prompt again with an
     * incorrect-password title.
     */
    @Override
    public void showInvalidPassword(final BinderFile file) {
        if (handler2 != null) {
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.w("PageView", "showInvalidPassword: activity destroyed!");
                        return;
                    }

                    final PageFragment fragment = getPrimaryFragment();
                    if (fragment != null) {
                        fragment.notifyFileUpdated(file);
                    }
                    showFileAlertDialog(file, ApplicationDelegate.getString(R.string.Title_Incorrect_Password), ApplicationDelegate.getString(R.string.Msg_Try_Again));
                }
            });
        }
    }

    /**
     * Puts the pages of the given files in the pager in file order, so files of 2 and 3 pages give
     * 5 entries; auto reload is turned off first, as in showPagesForSign.
     */
    @Override
    public void showFile(List<BinderFile> files) {
        Log.d("PageView", "showFile, count={}", files.size());
        List<EntityBase> pages = new ArrayList<>();
        for (BinderFile file : files) {
            pages.addAll(file.getPages());
        }
        mPager.disableAutoReload();
        mPagerAdapter.reload(pages);
        setCurrentItem(0);
        notifyPageSelected(0);
        if (isClipMode()) actionPanel.onClipFileOpened();
    }

    @Override
    public void navigateToFileSelector(Bundle args) {
        com.belrazo.binder.ui.util.UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFilesFragment.class.getName(), args, SelectFilesFragment.class.getSimpleName());
    }

    /**
     * Re-applies buttons for the current page once privileges are known.
     */
    @Override
    public void showBinderMemberPrivileges() {
        checkButtons(getCurrentPage());
    }

    /**
     * Ignored when the activity is gone or finishing.
     */
    @Override
    public void setBookmarkActivated(boolean activated) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (actionPanel != null) {
            actionPanel.setBookmarkActivated(activated);
        }
    }

    public int getRecordingBarHeight() {
        return 0;
    }

    /**
     * Updates the coordinates in the bundle addPositionComment set as the input's tag, so Send
     * uses the dragged position.
     */
    public void onDragChanged(float x, float y) {
        if (mentionInput != null) {
            Bundle bundle = (Bundle) mentionInput.getTag();
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            mentionInput.setTag(bundle);
        }
    }

    /**
     * A moved comment is saved against a page object built from the binder id and the current
     * page's id.
     */
    public void onPositionChanged(BinderPositionComment comment, float x, float y) {
        if (presenter != null) {
            BinderPage currentPage = new BinderPage();
            currentPage.setObjectId(mBinder.getObjectId());
            currentPage.setId(getCurrentPage().getId());
            presenter.updatePositionComment(currentPage, comment, x, y);
        }
    }

    /**
     * The image picker opens only when the last active tool is not the image tool.
     */
    @Override
    public void pickImage() {
        if (!actionPanel.isLastActiveImage()) super.pickImage();
    }

    /**
     * Opens signer selection for the current sign file; request 138 in onActivityResult continues
     * from the result.
     */
    @Override
    public void toChooseSignee(SignatureFile signature) {
        getPrimaryFragment().doneSelectedElement();
        Bundle args = new Bundle();
        args.putString("binder_id", mBinder.getObjectId());
        if (presenter != null && presenter.getCurrentSignFile() != null) {
            EntityVO vo = new BinderFileVO();
            vo.setObjectId(presenter.getCurrentSignFile().getObjectId());
            vo.setItemId(presenter.getCurrentSignFile().getId());
            args.putParcelable(BinderFileVO.class.getSimpleName(), Parcels.wrap(vo));
        }
        UIDevice.showAdaptiveUIForResult(getActivity(),
                PagerFragmentImpl.this, 138, MXSignActivity.class, SelectSignersFragment.class.getName(), args);
    }

    /**
     * With an element selected and the signee checked, the element is committed first and the
     * fields are configured afterwards. Otherwise position 0 waits 50 ms and other positions
     * configure at once.
     */
    @Override
    public void onItemClick(final BinderSignee signee, final int position, boolean checked) {
        if (getPrimaryFragment() != null) {
            if (getPrimaryFragment().isElementSelected() && checked) {
                getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        configureSignFields(signee, position);
                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
            } else if (position == 0) {
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        configureSignFields(signee, position);
                    }
                }, 50);
            } else {
                configureSignFields(signee, position);
            }
        }
    }

    /**
     * Clears the pending-drag flag before any button is enabled again.
     */
    @Override
    public void notifyFieldStateChange(int state) {
        super.notifyFieldStateChange(state);
        awaitingFieldState = false;
        switch (state) {
            // State 0 enables all field buttons. Each other listed state enables one button,
            // and unlisted states change none.
            case 0:
                if (signatureButton != null) signatureButton.setEnabled(true);
                if (textButton != null) textButton.setEnabled(true);
                if (dateButton != null) dateButton.setEnabled(true);
                if (initialsButton != null) initialsButton.setEnabled(true);
                if (initialsButton2 != null) initialsButton2.setEnabled(true);
                if (dateButton2 != null) dateButton2.setEnabled(true);
                if (checkboxButton != null) checkboxButton.setEnabled(true);
                break;
            case 60:
                if (initialsButton != null) initialsButton.setEnabled(true);
                break;
            case 70:
                if (initialsButton2 != null) initialsButton2.setEnabled(true);
                break;
            case 80:
                if (dateButton2 != null) dateButton2.setEnabled(true);
                break;
            case 90:
                if (dateButton != null) dateButton.setEnabled(true);
                break;
            case 100:
                if (checkboxButton != null) checkboxButton.setEnabled(true);
                break;
        }
    }

    /**
     * Lets the signee list recheck which signees have elements; the element argument is not read.
     */
    public void checkSigneeHasElement(BinderPageElement element) {
        if (signeeAdapter != null) signeeAdapter.checkSigneeHasElement();
    }

    /**
     * Only sign elements change the selected signee in the list.
     */
    public void getSelectElement(SvgElement element) {
        if (SignUtils.isSignElement(element.getElementType()) && signeeAdapter != null) {
            signeeAdapter.checkSelectSignee(element);
        }
    }

    /**
     * 0 when the sign bar is missing.
     */
    public float getSignBarHeight() {
        return contentLayout != null ? contentLayout.getHeight() : 0;
    }

    public float getToolBarHeight() {
        return getResources().getDimension(R.dimen.action_bar_height);
    }

    /**
     * Opens a date picker on today; the picked date goes back as text in formatDate's form.
     */
    public void selectDate(final DateSelectCallback listener, String signer) {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // DatePicker months are 0-based like Calendar's, so they pass straight through;
                // the time of day stays at the current time.
                picked.set(year, month, dayOfMonth);
                listener.onDateSelected(formatDate(picked.getTime()));
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void selectChoices(PDFDropDownCallback listener, String signer, String choice, String choices) {
        // No layer asks the pager for drop-down choices.
    }

    public void deleteSelectedElement() {
        getPrimaryFragment().deleteSelectedElement();
    }

    public void updateElements(List<BinderPageElement> elements) {
        // The page containers apply element updates themselves.
    }

    /**
     * Sets the title to the sign file's name and picks the right-side buttons again.
     */
    @Override
    public void setSignFileName(SignatureFile signatureFile) {
        if (actionPanel != null) {
            actionPanel.setTitle(signatureFile.getName());
            updateSignButtons(signatureFile);
        }
    }
}
