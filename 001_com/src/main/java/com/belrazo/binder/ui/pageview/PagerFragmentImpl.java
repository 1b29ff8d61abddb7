/*
 * Shows a binder's pages and files in a pager, with an action panel, a comments pane, annotation
 * tools, screen-clip recording, page and file menus (share, copy, rename, delete, download, to-do,
 * rotate) and the e-signature flows. The fragment is the view of a PagerPresenterImpl. User
 * actions go to the presenter, and the presenter answers through the PagerView callbacks such as
 * the RequestSuccess/Failed pairs, startSignNow and showPagesForSign. Sign state is shared through
 * the global AnnotationDataMgr sign stage: onCreate reads it to restore a signing session, each
 * primary-item change re-enters it on the new page, and resetSignStage clears it on close and
 * destroy. AlertDialogFragment dialogs carry their target as a parcelled VO in their arguments and
 * come back to onClickPositive and getView by tag. Many sign steps are posted to a Handler so that
 * they run after the pager has reloaded and a primary PageFragment exists.
 */
package com.belrazo.binder.ui.pageview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.actionsheet.widget.ActionSheetFragment;
import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip.BelrazoClipClientImpl;
import com.belrazo.binder.ui.clip.BelrazoClipClientImplForL;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.pageview.comment.CommentsFragment;
import com.belrazo.binder.ui.pageview.preview.SaveClipFragment;
import com.belrazo.binder.ui.pageview.sign.ChooseFieldDialogFragment;
import com.belrazo.binder.ui.pageview.sign.ChooseSignerListFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeReorderFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageResizer;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.CountDownWatcher;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.parceler.Parcels;

/**
 * Pager fragment for viewing the pages and files of a binder.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements BelrazoClipClient.OnRecordListener, AlertDialogFragment.ViewDelegate,
        ActionPanelCallback, OnActionPanelListener, PagerView, CommentsFragment.OnCommentsListener,
        ChooseFieldDialogFragment.ChooseFieldListener, AdapterView.OnItemClickListener {
    public static final String TAG = "PageView";
    /**
     * Request code passed to WEditorFragment.editWebNote; onActivityResult matches it to release
     * the editor lock and apply the edited note.
     */
    public static final int REQUEST_CODE_CHOOSE_WEB_NOTE = 102;

    /**
     * Inflated from a ViewStub in onViewCreated and cleared in onDestroy, so code that can run
     * outside that window checks it for null first.
     */
    private PageDetailActionPanel actionPanel;
    /**
     * Created anew for each recording in startOrStopRecording(true), with the implementation
     * chosen by isLollipop; it stays null until the first recording starts.
     */
    private BelrazoClipClient clipClient;
    /**
     * Set once in onCreate from the SDK level; it decides which clip client startOrStopRecording
     * builds.
     */
    private boolean isLollipop = false;
    /**
     * Created and initialized in onCreate and set to null in onDestroy; callbacks that may arrive
     * after destruction test it for null before use.
     */
    private PagerPresenter presenter;

    /**
     * Container of the comments pane: onPageCommentsClick makes it VISIBLE and hideCommentsView
     * sets it to GONE; isCommentsViewShowing reads this visibility.
     */
    private View commentsLayout;
    /**
     * Child fragment in the retained child manager: added on first creation and looked up again by
     * holder id after re-creation, so only one instance exists.
     */
    private CommentsFragment commentsFragment;
    /**
     * Last count pushed through setCommentsCount; when it is zero, opening the comments pane puts
     * focus on the input field.
     */
    private int commentsCount;
    /**
     * Full name of the current signature file's creator, set by prepareSignFile and beginSignFlow
     * and shown in the deleted-file alert.
     */
    private String creatorName;

    /**
     * Created lazily on the first qualifying single tap during field assignment or sign-now, then
     * reused for later taps.
     */
    private ChooseFieldDialogFragment chooseFieldDialog;

    /**
     * Looked up by binder id under the key "ChatController"; it is null when nothing is registered
     * under that key, and then chatConfig stays null too.
     */
    private ChatControllerImpl chatController;
    /**
     * When non-null, it narrows the share and download items in both overflow menus. When null,
     * only branding decides share, and download stays enabled.
     */
    private ChatConfig chatConfig;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_page_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records whether the platform is Lollipop or later; this only matters when a recording
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isLollipop = true;
        } else {
            isLollipop = false;
        }

        // The presenter is built and bound to the binder before the view exists, so onViewCreated
        // can attach this fragment to it with onViewCreate.
        presenter = new PagerPresenterImpl();
        presenter.initialize(mBinder);
        // An optional chat controller registered for this binder; its config is captured now and
        // used each time a menu is built.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().
                getObject(mBinder.getUserBinder().getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        // Runs only when the fragment is re-created with a page open and the global sign stage
        // still active, which resumes an interrupted signing session. The work is posted so that
        // it runs after onViewCreated has set actionPanel and the pager adapter.
        if (savedInstanceState != null && mOpenedPage != null && AnnotationDataMgr.getInstance().getSignStage() != AnnotationDataMgr.SignStage.NONE) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The opened page is taken as a BinderPage, and its signature file is the
                    // document whose pages are reloaded into the pager before jumping back to that
                    // page.
                    final SignatureFile originFile = ((BinderPage) mOpenedPage).getSignatureFile();
                    presenter.reloadPages(originFile);
                    mPager.jumpTo(mOpenedPage);
                    actionPanel.showSignPanel(true);
                    updatePagination();
                    actionPanel.hideActionPanel();
                    // Hide the top-right done button.
                    actionPanel.showActionBarRightButton(false);
                    // In preview, the done button returns only when the sign status is 20 and the
                    // current signee's actor is the user. In any other active stage it returns
                    // once isAllElementSigned(null) reports every element signed.
                    if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
                        if (originFile.getSignStatus() == 20
                                && originFile.getCurrentSignee() != null
                                && originFile.getCurrentSignee().getActor().isMyself()) {
                            actionPanel.showActionBarRightButton(true);
                        }

                        updateSignActionButtons(originFile);
                        actionPanel.setTitle(originFile.getName());
                    } else if (isAllElementSigned(null)) {
                        actionPanel.showActionBarRightButton(true);
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentsLayout = view.findViewById(R.id.layout_comments_layout);
        // On first creation a new CommentsFragment is added with the binderId argument. On
        // re-creation the retained manager already holds it, so it is found by holder id instead
        // of being added twice.
        if (savedInstanceState == null) {
            commentsFragment = new CommentsFragment();
            Bundle args = new Bundle();
            if (mBinder != null) {
                args.putString("binderId", mBinder.getObjectId());
            }
            FragmentUtil.addFragmentById(super.getRetainedChildFragmentManager(), commentsFragment, args,
                    R.id.layout_comments_holder);
        } else {
            commentsFragment = (CommentsFragment) FragmentUtil.findFragmentById(
                    super.getRetainedChildFragmentManager(), R.id.layout_comments_holder);
        }
        // Set on both paths so that comment count changes always reach onCommentCountChanged of
        // this instance.
        commentsFragment.setOnCommentsListener(this);

        ViewStub stub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        stub.setLayoutResource(R.layout.page_detail_action_panel);
        View root = stub.inflate();
        final PageDetailActionPanel actionPanel = (PageDetailActionPanel) root.findViewById(R.id.MX_PageDetail_ActionPanel);
        // Read-only users lose the annotation, recording and comments buttons. Writers get the
        // recording button unless the customizer forces clips to be invisible.
        if (!hasWritePermission()) {
            // Read-only: hide annotation, recording and comments buttons
            actionPanel.showPageAnnotationButton(false, false);
            actionPanel.showPageRecButton(false);
            actionPanel.showPageCommentsButton(false);
        } else {
            actionPanel.showPageRecButton(!MXUICustomizer.isClipForceInvisible());
        }

        this.actionPanel = actionPanel;
        this.actionPanel.setOnActionPanelEventListener(this);
        this.actionPanel.setCallback(this);
        // Default tool settings: pen size 4 with COLORS[3], and highlighter and arrow size 9 with
        // COLORS[6]; these are the values the panel starts with.
        this.actionPanel.setDefaultPenSize(4);
        this.actionPanel.setDefaultPenColor(AnnotationDataMgr.COLORS[3]);
        this.actionPanel.setDefaultHighlightSize(9);
        this.actionPanel.setDefaultHighlightColor(AnnotationDataMgr.COLORS[6]);
        this.actionPanel.setDefaultArrowSize(9);
        this.actionPanel.setDefaultArrowColor(AnnotationDataMgr.COLORS[6]);

        super.getCurrentItem();

        // Attaches this fragment as the presenter's view; onDestroyView detaches it again in the
        // mirrored step.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }

        // Each action sheet built here uses the "action_sheet" tag, so a sheet still present under
        // that tag when the view is rebuilt is dismissed.
        Fragment actionSheet = getFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheet instanceof ActionSheetFragment) {
            ((ActionSheetFragment) actionSheet).dismissSheet();
        }

        // Each change of the primary page refreshes the pagination bar and re-enters the current
        // sign stage on the new page; onDestroyView removes this listener.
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
        // The presenter is detached before super tears down the views, and the adapter listener is
        // cleared so that no callback reaches a destroyed view.
        if (presenter != null) {
            presenter.onViewDestroy();
        }

        mPagerAdapter.setOnPrimaryItemChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleans up the presenter and drops it; later asynchronous callbacks see null and do
        // nothing.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        // Returns the global sign stage to NONE so that the next viewer does not start in a sign
        // stage, then resets the shared share helper that the share and save paths configured with
        // this activity.
        resetSignStage();
        PageFeedShareHelper.getInstance().cleanup();
        clipClient = null;
        actionPanel = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 104 and 119 are the ones requested by startOrStopRecording and downloadCurrent. On
        // a grant the original action runs again; on a denial or an empty result nothing happens.
        switch (requestCode) {
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startOrStopRecording(true);
                }
                break;
            case 119:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadCurrent();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BinderPage binderPage = null;
        // Only the web-note editor result is handled. The page is rebuilt from the parcelled VO
        // and holds only its item id and object id; if the result carries no entity, binderPage
        // stays null.
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_WEB_NOTE:
                if (presenter != null) {
                    if (data != null) {
                        Object entity = Parcels.unwrap(data.getParcelableExtra("entity"));
                        if (entity instanceof BinderPageVO) {
                            binderPage = new BinderPage();
                            binderPage.setId(((BinderPageVO) entity).getItemId());
                            binderPage.setObjectId(((BinderPageVO) entity).getObjectId());
                        }
                    }
                    // Release the web editor lock
                    presenter.lockWebEditor(binderPage, "", false);
                    // Only a successful result whose action is UPDATE_WEB_NOTE and which carries a
                    // data Uri updates the note, from a cache copy of that Uri's file.
                    if (resultCode == Activity.RESULT_OK) {
                        String action = data.getAction();
                        if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                presenter.updateWebNote(binderPage, FileUriParser.uriToCacheFilepath(getActivity(), uri));
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCommentCountChanged() {
        // Update the comments count in action bar
        EntityBase entity = getCurrentPage();
        // A page shows its own comment count, a file always shows zero, and any other entity
        // leaves the count unchanged.
        if (entity instanceof BinderPage) {
            setCommentsCount(((BinderPage) entity).getCommentCount());
        } else if (entity instanceof BinderFile) {
            setCommentsCount(0);
        }
    }

    @Override
    public void notifyPagerEmpty() {
        // With no pages left, the viewer closes: the sign stage is reset and the activity
        // finishes.
        onPageCloseClick(null);
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage binderPage, String url, String thumbnailUrl, String downloadUrl) {
        // If a chat controller with a share listener is registered for the page's binder, the view
        // and download URLs go to it. Otherwise the shared helper is reset, configured with this
        // presenter, activity and page, and shows its own options.
        if (presenter != null) {
            ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(binderPage.getBinderId(), "ChatController");
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(url, downloadUrl));
            } else {
                PageFeedShareHelper.getInstance().cleanup();
                PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
                PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
                PageFeedShareHelper.getInstance().setSource(binderPage);
                // The annotation flag comes from the page elements that the presenter provides for
                // this page; any element counts.
                boolean hasAnnotation = ((PageElementsDataProvider) presenter).getPageElements(binderPage).size() > 0;
                PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotation, url, 1);
            }
        }
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int code, String error) {
        if (presenter != null && !presenter.handleShareResourceFailed(code, error)) {
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile binderFile, String url, String thumbUrl, String downloadUrl) {
        // The presenter gets the first chance to consume the URLs; only when handleShareResource
        // returns false does the shared helper show options.
        if (presenter != null && !presenter.handleShareResource(url, thumbUrl, downloadUrl)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(binderFile);
            // Signature files pass false for annotations and option 2. Other files ask
            // BinderFileUtil whether the presenter holds annotations for them and pass option 3.
            if (binderFile instanceof SignatureFile) {
                // No annotation for a signature file.
                PageFeedShareHelper.getInstance().showShareOptions(true, false, url, 2);
            } else {
                PageFeedShareHelper.getInstance().showShareOptions(true,
                        BinderFileUtil.hasAnnotations((PageElementsDataProvider) presenter, binderFile),
                        url, 3);
            }
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String error) {
        // A toast appears only when the presenter does not handle the failure itself.
        if (presenter != null && !presenter.handleShareResourceFailed(code, error)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void showRotatePageConfirm(BinderPage binderPage) {
        // OK routes to onClickPositive under the tag "rotate_page_dlg"; Cancel only dismisses.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Rotate_Page_Warning);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(R.string.Cancel);

        Bundle args = new Bundle();
        // Only the page's item id and object id are parcelled; onClickPositive rebuilds a minimal
        // BinderPage from them for the presenter.
        BinderPageVO vo = new BinderPageVO();
        vo.setItemId(binderPage.getId());
        vo.setObjectId(binderPage.getObjectId());
        args.putParcelable("entity", Parcels.wrap(vo));
        builder.setExtras(args);
        super.showDialog(builder.create(), "rotate_page_dlg");
    }

    @Override
    public void refreshTitle() {
        updateTitle(getCurrentPage());
    }

    @Override
    public void onBinderTodoRequestSuccess() {
        UIDevice.showLongToast(getActivity(), R.string.New_To_Do_added);
    }

    @Override
    public void onBinderTodoRequestFailed(int code, String error) {
    }

    @Override
    public void onBinderPageCopyRequestSuccess(UserBinder ub) {
        notifyCopyResult(ub, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderPageCopyRequestFailed(int errorCode, String error) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onBinderFileCopyRequestSuccess(UserBinder ub) {
        notifyCopyResult(ub, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderFileCopyRequestFailed(int code, String error) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Both callers pass true. The event fires only when a chat controller for this binder has a
     * copy listener, and it wraps the destination UserBinder in a ChatImpl.
     */
    private void notifyCopyResult(UserBinder ub, boolean isSuccess) {
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(mBinder.getUserBinder().getBinderId(), "ChatController");
        if (controller != null && controller.getCopyFileEventListener() != null
                && isSuccess) {
            controller.getCopyFileEventListener().onEvent(new ChatImpl(ub));
        }
    }

    @Override
    public void openWebEditor(BinderPage page, String wurl) {
        // The editor is not opened here; the presenter first takes the edit lock and then calls
        // onLockWebEditorSuccess or onLockWebEditorFailed.
        if (presenter != null) {
            presenter.lockWebEditor(page, wurl, true);
        }
    }

    @Override
    public void onLockWebEditorSuccess(BinderPage page, String wurl) {
        // The page identity travels to the editor as a VO and comes back in onActivityResult,
        // where the lock is released for it.
        BinderPageVO vo = new BinderPageVO();
        vo.setItemId(page.getId());
        vo.setObjectId(page.getObjectId());
        // The editor title comes from getCurrentPage, not from the page argument.
        WEditorFragment.editWebNote(getActivity(), this, REQUEST_CODE_CHOOSE_WEB_NOTE, BinderPageUtil.getPageName(getCurrentPage()), wurl, vo);
    }

    @Override
    public void onLockWebEditorFailed(int code, String error) {
        // Tells the user that another user holds the lock. The Yes button routes to
        // onClickPositive, which has no branch for "open_webeditor_confirm", so it only closes the
        // dialog.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        int positiveBtnResId = R.string.Yes;
        String showMessage = getResources().getString(R.string.Another_user_is_editing_this_note);
        builder.setMessage(showMessage);
        builder.setPositiveButton(positiveBtnResId, this);
        builder.show(getFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Dispatches on the dialog tag. Each branch rebuilds a minimal entity, holding only item
        // id and object id, from the VO in the dialog arguments and hands it to the presenter.
        String tag = dialog.getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                Object entity = Parcels.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderPageVO) {
                    BinderPage binderPage = new BinderPage();
                    binderPage.setId(((BinderPageVO) entity).getItemId());
                    binderPage.setObjectId(((BinderPageVO) entity).getObjectId());
                    if (presenter != null) {
                        presenter.rotatePageConfirmed(binderPage);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            // The edit field comes from the layout that getView supplied for this tag; the
            // keyboard is hidden before the text is read.
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), etName);
            String newName = etName.getText().toString();
            // An empty name is ignored, so the dialog closes without renaming.
            if (!TextUtils.isEmpty(newName)) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = Parcels.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderPageVO) {
                        BinderPage binderPage = new BinderPage();
                        binderPage.setId(((BinderPageVO) entity).getItemId());
                        binderPage.setObjectId(((BinderPageVO) entity).getObjectId());

                        // set new page name
                        if (presenter != null) {
                            presenter.renamePage(binderPage, newName);
                        }
                    } else if (entity instanceof BinderFileVO) {
                        BinderFile binderFile = new BinderFile();
                        binderFile.setId(((BinderFileVO) entity).getItemId());
                        binderFile.setObjectId(((BinderFileVO) entity).getObjectId());
                        // A file flagged as a sign file is converted with toSignatureFile so that
                        // the presenter receives a SignatureFile.
                        if (((BinderFileVO) entity).isSignFile()) {
                            binderFile = binderFile.toSignatureFile();
                        }
                        // set new file name

                        if (presenter != null) {
                            presenter.renameFile(binderFile, newName);
                        }
                    }
                }
            }
        } else if ("delete_file_dlg".equals(tag)) {
            // Arguments exist only if showDeleteDialog found a file; without them nothing is
            // deleted.
            Bundle args = dialog.getArguments();
            if (args != null) {
                Object entity = Parcels.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderFileVO) {
                    BinderFile binderFile = new BinderFile();
                    binderFile.setId(((BinderFileVO) entity).getItemId());
                    binderFile.setObjectId(((BinderFileVO) entity).getObjectId());
                    if (((BinderFileVO) entity).isSignFile()) {
                        binderFile = binderFile.toSignatureFile();
                    }
                    if (presenter != null) {
                        presenter.deleteFile(binderFile);
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), etName);
            String name = etName.getText().toString();
            // An empty to-do title is ignored. The to-do is attached to a file or to a page,
            // depending on which VO the dialog carries.
            if (!TextUtils.isEmpty(name)) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = Parcels.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        BinderFile binderFile = new BinderFile();
                        binderFile.setId(((BinderFileVO) entity).getItemId());
                        binderFile.setObjectId(((BinderFileVO) entity).getObjectId());
                        if (presenter != null) {
                            presenter.createTodo(name, binderFile);
                        }
                    } else if (entity instanceof BinderPageVO) {
                        BinderPage binderPage = new BinderPage();
                        binderPage.setId(((BinderPageVO) entity).getItemId());
                        binderPage.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (presenter != null) {
                            presenter.createTodo(name, binderPage);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View getView(AlertDialogFragment f) {
        String tag = f.getTag();
        // Only the rename and to-do dialogs get a custom body. Other tags return null and keep the
        // dialog's default content.
        if ("rename_dlg".equals(tag) || "add_to_do_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog_with_edit, null);

            EditText etName = (EditText) layout.findViewById(R.id.editText);
            // Rename is limited to one line, while a to-do title may wrap across lines.
            if ("rename_dlg".equals(tag)) {
                etName.setSingleLine();
            }
            Bundle args = f.getArguments();
            if (args != null) {
                // The pre-filled text comes from "defaultText", which showRenameDialog sets to the
                // current name or page label; it falls back to empty.
                String defaultText = args.getString("defaultText", "");
                etName.setText(defaultText);
            }
            return layout;
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // A tap in the thumbnail strip moves the pager to that position, which in turn calls
        // onPageSelected.
        super.setCurrentItem(position);
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);
        // A context menu from the previous page is hidden before the new page is evaluated.
        hideSelectContextMenu();

        EntityBase page = null;
        if (mPagerAdapter != null) {
            page = mPagerAdapter.getPage(position);

            // Comments belong to pages only, so the pane is hidden for files and for positions
            // without an entity, and reloaded for the new page otherwise.
            if (page == null || page instanceof BinderFile) {
                hideCommentsView();
            }

            if (page instanceof BinderPage && commentsFragment != null) {
                commentsFragment.reload((BinderPage) page);
            }
            updateTitle(page);
            checkButtons(page);
        }

        if (actionPanel != null) {
            // Keeps the thumbnail strip in step with the pager when the strip has an adapter.
            HListView listView = actionPanel.getPageThumbListView();
            if (listView != null && listView.getAdapter() != null) {
                listView.a(position, true);
                listView.setSelection(position);
            }

            // The sign button's visibility is asked from the presenter for the now-current page.
            actionPanel.showSignBtn(presenter.isSignSupported(getCurrentPage()));
            // Without the sign panel, pagination counts pages within the page's own file. For
            // example, the third page of a five-page file gives number 3 and total 5, and the bar
            // text and arrows follow. Unsupported page types and non-pages hide the bar.
            if (!actionPanel.hasSignPanel()) {
                int total = 1;
                int number = 1;
                if (page instanceof BinderPage) {
                    if (((BinderPage) page).getType() == Constants.BinderPageType.PAGE_TYPE_NOT_SUPPORTED) {
                        actionPanel.showPaginationView(false);
                    } else {
                        BinderFile binderFile = ((BinderPage) page).getFile();
                        if (binderFile != null) {
                            total = binderFile.getPageCount();
                            number = mPagerAdapter.getPageNumber(page);
                        }
                        actionPanel.showPaginationView(true);
                    }
                } else {
                    actionPanel.showPaginationView(false);
                }
                // The second argument enables paging only when total is not 1. Defaults of 1 and 1
                // cover pages without a file, such as standalone pages.
                actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number, number, total), total != 1);
            } else {
                // With the sign panel shown, updatePagination counts across the whole pager
                // instead.
                updatePagination();
            }
        }
    }

    @Override
    public boolean canRotatePage() {
        // Rotation needs write permission and a page, not a file; BinderPageUtil then decides for
        // the page itself.
        if (!hasWritePermission()) {
            return false;
        }
        EntityBase entity = getCurrentPage();
        if (entity instanceof BinderFile) {
            return false;
        }
        return BinderPageUtil.canRotate((BinderPage) entity);
    }

    @Override
    public boolean canForwardPage() {
        return true;
    }

    @Override
    public boolean canDeletePage() {
        return hasWritePermission();
    }

    @Override
    public boolean canAddPage() {
        // Adding pages and creating to-dos both need write permission and the matching branding
        // feature.
        return hasWritePermission() && Branding.getInstance().hasAddFile();
    }

    @Override
    public boolean canCreateToDo() {
        return hasWritePermission() && Branding.getInstance().hasTodo();
    }

    @Override
    public void showRecIndicator(boolean bShown) {
    }

    @Override
    public void onAnnotationToolsShow(boolean isShow) {

    }

    @Override
    public void onPageCommentsClick(View v) {
        // The pane reloads for the current page before it is shown, so it never shows another
        // page's thread.
        if (commentsFragment != null) {
            EntityBase entity = getCurrentPage();
            if (entity instanceof BinderPage) {
                commentsFragment.reload((BinderPage) entity);
            }
        }
        if (commentsLayout != null) {
            commentsLayout.setVisibility(View.VISIBLE);
            // With no comments yet, focus goes straight to the input so that the user can write
            // the first one.
            if (commentsCount == 0) {
                commentsFragment.requestFocusOnEdit();
            }
        }
    }

    @Override
    public void onPageCloseClick(View v) {
        // The global sign stage is reset before the activity finishes, so that a later viewer does
        // not start inside a sign flow.
        resetSignStage();
        getActivity().finish();
    }

    @Override
    public void onPageDoneClick(View v) {
    }

    @Override
    public void onPageRecordClick(View v) {
        // Recording needs write permission; without it a toast that names the binder explains why.
        if (!hasWritePermission()) {
            UIDevice.showLongToast(getActivity(), ApplicationDelegate.getString(R.string.
                    You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                    getBinderName()));
            return;
        }

        // While a live meeting has audio started, recording is refused because the audio device is
        // already in use.
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.
                    getString(R.string.Concurrent_Audio_Device), null);
            return;
        }
        // Lock the screen rotation until Clip record finished
        AndroidUtils.lockScreenRotation(true, getActivity());

        // Recording begins when the countdown watcher finishes; startRecording runs before
        // super.onFinish.
        CountDownWatcher countDownWatcher = new CountDownWatcher(getActivity(),
                2000, 500) {
            public void onFinish() {
                startRecording();
                super.onFinish();
            }
        };
        countDownWatcher.start();
    }

    public String getBinderName() {
        // The display title comes from BinderUtil for the fragment's user binder.
        return BinderUtil.getDisplayTitle(mBinder.getUserBinder());
    }

    private void showSignFileMenu(View anchor) {
        // Builds the overflow menu for a signature file in preview. The items depend on the file's
        // sign status, the user's write permission, branding and chat config.
        final SignatureFile signatureFile = presenter.getCurrentSignFile();
        ArrayList<ActionItem> menuItems = new ArrayList<ActionItem>();

        boolean canWrite = hasWritePermission();
        // Share needs both the branding option and, when a chat config exists, its share flag.
        // Download defaults to enabled and is overridden by the chat config when one exists.
        boolean shareFileEnabled = Branding.getInstance().hasShareOption();
        if (chatConfig != null) {
            shareFileEnabled = shareFileEnabled && chatConfig.isShareFileEnabled();
        }
        boolean downloadEnabled = true;
        if (chatConfig != null) {
            downloadEnabled = chatConfig.isDownloadEnabled();
        }
        switch (signatureFile.getSignStatus()) {
            // Statuses 0 and 40 always offer sign activities. A creator with write permission also
            // gets rename, and gets delete unless the owner has a delegate and the user is neither
            // that delegate nor the owner.
            case 0:
            case 40:
                menuItems.add(new ActionItem(12, R.string.Sign_Activities));
                if (canWrite && signatureFile.getCreator().isMyself()) {
                    menuItems.add(new ActionItem(5, R.string.Rename_File));
                    if (presenter != null && presenter.ownerHasDelegate()) {
                        if (presenter != null && presenter.isDelegateOrOwner()) {
                            menuItems.add(new ActionItem(4, R.string.Delete_File));
                        }
                    } else {
                        menuItems.add(new ActionItem(4, R.string.Delete_File));
                    }
                }
                break;
            // Status 20 offers sign activities only while the current signee is someone else, and
            // applies the same creator rules for rename and delete.
            case 20:
                if (signatureFile.getCurrentSignee() != null && !signatureFile.getCurrentSignee().getActor().isMyself()) {
                    menuItems.add(new ActionItem(12, R.string.Sign_Activities));
                }
                if (canWrite && signatureFile.getCreator().isMyself()) {
                    menuItems.add(new ActionItem(5, R.string.Rename_File));
                    if (presenter != null && presenter.ownerHasDelegate()) {
                        if (presenter != null && presenter.isDelegateOrOwner()) {
                            menuItems.add(new ActionItem(4, R.string.Delete_File));
                        }
                    } else {
                        menuItems.add(new ActionItem(4, R.string.Delete_File));
                    }
                }
                break;
            // Status 30 offers sign activities, plus share and download for writers when those are
            // enabled. Any other status builds an empty menu that is still shown.
            case 30:
                menuItems.add(new ActionItem(12, R.string.Sign_Activities));
                if (canWrite) {
                    if (shareFileEnabled) {
                        menuItems.add(new ActionItem(0, R.string.Share));
                    }
                    if (downloadEnabled) {
                        menuItems.add(new ActionItem(11, R.string.Download));
                    }
                }
                break;
            default:
                break;

        }

        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        for (int i = 0; i < menuItems.size(); i++) {
            ActionItem actionItem = menuItems.get(i);
            popup.getMenu().add(Menu.NONE, actionItem.b(), Menu.NONE, actionItem.c());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids follow the ActionItem ids above and are resolved by handleSignMenuItem.
                handleSignMenuItem(item.getItemId());
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onPageSelectedColorClick(View v) {
    }

    @Override
    public void onAnnotationStarted(int annotationId) {
        // The primary page enters edit mode and takes the drawing tool that the action panel maps
        // to the pressed button id.
        PageFragment currentFragment = getPrimaryFragment();
        currentFragment.startEdit();
        currentFragment.setAnnotationTool((ShapeDrawStyle) actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(annotationId));
    }

    @Override
    public void onAnnotationToolSelected(int annotationId) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment()
                    .setAnnotationTool((ShapeDrawStyle) actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(annotationId));
        }
    }

    @Override
    public void onAnnotationStopped() {
        getPrimaryFragment().doneEdit(true);
    }

    @Override
    public void onStrokeSizeChanged(int annotationId, int newSize) {
        getPrimaryFragment().setStrokeWidth(newSize);
    }

    @Override
    public void onPageTodoClick(View v) {
    }

    @Override
    public void onPageDeleteClick(View v) {
    }

    @Override
    public void onColorPicked(int color) {
        getPrimaryFragment().setColor(color);
    }

    @Override
    public void onPageAnnotationClick() {
    }

    @Override
    public void onLaserPointerClick(View v, boolean enableLaserMode) {
        if (enableLaserMode) {
            // The laser pointer starts like any annotation tool, using the button's own id as the
            // tool key.
            onAnnotationStarted(v.getId());
        } else {
            PageFragment pf = getPrimaryFragment();
            // Edit mode ends only if the laser is the active tool, so turning the laser off does
            // not end another tool's session.
            if (pf != null && pf.getCurrentAnnotationTool() == ShapeDrawStyle.LaserPointer) {
                onAnnotationStopped();
            }
        }
    }

    @Override
    public void onWebPageEditStarted() {
        if (presenter != null) {
            EntityBase entity = getCurrentPage();
            if (entity instanceof BinderPage) {
                presenter.editWebNote((BinderPage) entity);
            }
        }
    }

    /**
     * Variant for a known page; a null page is ignored.
     */
    public void onWebPageEditStarted(BinderPage binderPage) {
        if (presenter != null && binderPage != null) {
            presenter.editWebNote(binderPage);
        }
    }

    @Override
    public void onTitleBarClick(View v) {
        EntityBase entity = getCurrentPage();
        showRenameDialog(entity);
    }

    @Override
    public void onPageMoreClick(View v) {
        // In sign preview, the signature-file menu is shown instead of the page menu.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
            showSignFileMenu(v);
            return;
        }
        // The panel's idle handler is paused while a menu is open; each dismiss path below enables
        // it again.
        setIdleHandlerEnabled(false);

        final EntityBase entity = getCurrentPage();
        if (entity == null) {
            return;
        }

        ArrayList<ActionItem> menuItems = new ArrayList<ActionItem>();
        final boolean canWrite = hasWritePermission();

        // Share and download gating follows the same rule as the signature-file menu: both
        // branding and chat config for share, and chat config alone for download.
        boolean shareFileEnabled = Branding.getInstance().hasShareOption();
        if (chatConfig != null) {
            shareFileEnabled = shareFileEnabled && chatConfig.isShareFileEnabled();
        }
        boolean downloadEnabled = true;
        if (chatConfig != null) {
            downloadEnabled = chatConfig.isDownloadEnabled();
        }
        // Page share needs write permission and share enabled, and is not offered for URL pages.
        if (canWrite && shareFileEnabled &&
                entity instanceof BinderPage && ((BinderPage) (entity)).getType() != Constants.BinderPageType.PAGE_TYPE_URL) {
            menuItems.add(new ActionItem(0, R.string.Share));
        }

        if (entity instanceof BinderPage && hasGeoAddress((BinderPage)(entity))) {
            menuItems.add(new ActionItem(10, R.string.copy_address));
        }
        // Copy is offered to every user, including read-only users.
        menuItems.add(new ActionItem(1, R.string.Copy_to));

        if (canWrite) {
            boolean is_file = false;
            if (entity instanceof BinderFile) {
                is_file = true;
            }
            // Writers get download, when the page can be saved to the album and download is
            // enabled, and rotate for pages. For files they get download, and share only when
            // download is also enabled.
            if (!is_file) {
                if (entity instanceof BinderPage && BinderPageUtil.canSaveToAlbum((BinderPage) entity)
                        && downloadEnabled) {
                    menuItems.add(new ActionItem(11, R.string.Download));
                }
                if (entity instanceof BinderPage && BinderPageUtil.canRotate((BinderPage) entity)) {
                    menuItems.add(new ActionItem(2, R.string.Rotate_Page));
                }
            } else {
                if (downloadEnabled) {
                    menuItems.add(new ActionItem(11, R.string.Download));
                    if (shareFileEnabled) {
                        menuItems.add(new ActionItem(0, R.string.Share));
                    }
                }
            }


            // After the type-specific items, writers get original image, to-do when branded,
            // rename, and delete under the same delegate rule as the sign menu.
            if (entity instanceof BinderPage && ((BinderPage) entity).hasOriginalImage()) {
                menuItems.add(new ActionItem(8, R.string.View_Original_Image));
            }
            if (Branding.getInstance().hasTodo()) {
                menuItems.add(new ActionItem(9, R.string.Add_a_To_Do));
            }
            menuItems.add(new ActionItem(5, R.string.Rename_File));
            if (presenter != null && presenter.ownerHasDelegate()) {
                if (presenter != null && presenter.isDelegateOrOwner()) {
                    menuItems.add(new ActionItem(4, R.string.Delete_File));
                }
            } else {
                menuItems.add(new ActionItem(4, R.string.Delete_File));
            }
        } else if (entity instanceof BinderPage && ((BinderPage) entity).hasOriginalImage()) {
            menuItems.add(new ActionItem(8, R.string.View_Original_Image));
        }

        // Phones with the action sheet flag get an action sheet. Tablets, or phones without the
        // flag, get a PopupMenu anchored on the pressed view. Both send the chosen id to
        // handlePageMenuItem.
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
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int itemId) {
                    handlePageMenuItem(itemId);
                }
            });
            builder.setActionItems(menuItems);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getActivity(), v);
            for (int i = 0; i < menuItems.size(); i++) {
                ActionItem actionItem = menuItems.get(i);
                popup.getMenu().add(Menu.NONE, actionItem.b(), Menu.NONE, actionItem.c());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handlePageMenuItem(item.getItemId());
                    return false;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    setIdleHandlerEnabled(true);
                }
            });
            popup.show();
        }
    }

    @Override
    public boolean onPreResumeRec() {
        // Resuming a paused clip is refused while a live meeting is in progress, whether or not
        // its audio has started.
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending "startRecording" argument starts a recording. A paused recording resumes
        // automatically unless a meeting is in progress.
        checkStartRecordingArgument();
        if (actionPanel != null && isRecordingPaused() && !LiveMeetManager.isMeetInProgress()) {
            actionPanel.clickOnResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running recording is paused when the fragment leaves the foreground; onResume resumes
        // it.
        if (isRecordingStarted() && !isRecordingPaused() && actionPanel != null) {
            actionPanel.clickOnPause();
        }
    }

    private void checkStartRecordingArgument() {
        Bundle bundle = getArguments();
        // One-shot trigger: the key is removed before recording starts, so returning to the
        // fragment does not start a second recording.
        if (bundle != null && bundle.containsKey("startRecording")) {
            boolean startRecording = bundle.getBoolean("startRecording");
            if (startRecording) {
                bundle.remove("startRecording");
                onPageRecordClick(null);
            }
        }
    }

    @Override
    public void onStopRec(View v) {
        // Buttons are refreshed before stopping, while the panel still reports recording as
        // started.
        checkButtons(getCurrentPage());
        startOrStopRecording(false);
    }

    @Override
    public void onResumeRec() {
        clipClient.resumeRecording();
        checkButtons(getCurrentPage());
    }

    @Override
    public void onPauseRec() {
        clipClient.pauseRecording();
    }

    @Override
    public void undo(View v) {
        UndoRedoManager.getInstance().undo();
    }

    @Override
    public void redo(View v) {
        UndoRedoManager.getInstance().redo();
    }

    @Override
    public void onPageSnapClick(View v) {
    }

    @Override
    public void onPageSelectedToolClick(View v) {
    }

    @Override
    public void onStrokeSizeWindowClosed() {
    }

    public void onRecordStarted() {
        // Rotation stays locked for the whole recording; onRecordStopped and onRecordError release
        // it.
        AndroidUtils.lockScreenRotation(true, getActivity());
        if (actionPanel != null) {
            actionPanel.onRecStarted();
        }
    }

    public void onRecordStopped(String path, final long lStartTime) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        // An empty path skips the save screen, and the progress started in startOrStopRecording is
        // hidden.
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            long duration = 0;
            int width = 0;
            int height = 0;
            try {
                inputStream = new FileInputStream(path);
                // Metadata is read through the file descriptor of an opened stream. The stream and
                // the retriever are released in finally on every path.
                retriever.setDataSource(inputStream.getFD());
                String key_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String key_width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String key_height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Values are parsed in order, so a non-numeric width keeps the parsed duration but
                // leaves width and height at 0.
                try {
                    duration = Long.parseLong(key_duration);
                    width = Integer.parseInt(key_width);
                    height = Integer.parseInt(key_height);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                Log.e(TAG, "onRecordStopped() - ", e);
                UIDevice.showLongToast(ApplicationDelegate.getContext(),
                        R.string.Recording_Belrazo_Clip_failed);
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                retriever.release();
            }
            // Everything SaveClipFragment needs travels in this bundle: start time, duration, a
            // name built from the Clip string and today's date as MM-dd-yyyy, the file path and
            // the video size.
            final Bundle data = new Bundle();
            data.putLong("startTime", lStartTime);
            data.putLong("duration", duration);
            final String fileName = ApplicationDelegate.getString(R.string.Clip,
                    DateFormatUtils.format(System.currentTimeMillis(), "MM-dd-yyyy"));
            data.putString("recordName", fileName);
            data.putString("path", path);
            data.putInt("video_width", width);
            data.putInt("video_height", height);

            EntityVO vo = new EntityVO();
            vo.setObjectId(mBinder.getObjectId());
            data.putParcelable("entity", Parcels.wrap(vo));

            // The activity may already be gone when recording stops, so the application context is
            // used to show the save screen.
            Context context = getActivity();
            if (context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            UIDevice.showAdaptiveUI(context, Navigator.getActivity(Navigator.STACK_ACTIVITY), SaveClipFragment.class, data);
        }

        hideProgress();
    }

    public void onRecordPaused() {
    }

    public void onRecordResumed() {
    }

    public void onRecordError() {
        AndroidUtils.lockScreenRotation(false, getActivity());
        Toast.makeText(getContext(), R.string.Recording_Belrazo_Clip_failed, Toast.LENGTH_LONG).show();
    }

    public Bitmap onCreateVideoWatermark(Bitmap firstFrame) {
        // No watermark is made when the disable flag is on or branding has none; null is then
        // returned.
        if (Flaggr.getInstance().isEnabled(R.bool.disable_watermark_branding)) {
            return null;
        }

        Bitmap logo = null;
        try {
            if (!Branding.getInstance().hasClipWatermark())
                return null;

            // The logo is the built-in resource unless branding provides an image path, which is
            // decoded through ImageResizer with 320 and 520.
            if (!Branding.getInstance().hasClipWatermarkImage()) {
                logo = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(),
                        R.drawable.recording_videobackground_logo);
            } else {
                String filePath = Branding.getInstance().getClipWatermarkImagePath();
                if (!TextUtils.isEmpty(filePath))
                    logo = ImageResizer.decodeFile(filePath, 320, 520);
            }
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "onCreateVideoWatermark()", error);
        }

        Bitmap watermarkedFrame = null;
        try {
            watermarkedFrame = ImageUtil.createWatermark(firstFrame, logo);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "onCreateVideoWatermark()", error);
        }

        // The logo bitmap is recycled once it has been composed into the frame; only the
        // watermarked frame is returned.
        ImageRecycler.recycle(logo);
        return watermarkedFrame;
    }

    @Override
    public boolean isWebNote() {
        EntityBase entity = getCurrentPage();
        if (entity instanceof BinderPage) {
            return ((BinderPage) entity).getType() == Constants.BinderPageType.PAGE_TYPE_WEB;
        }
        return false;
    }

    @Override
    public void onMoreToolsClick(View v) {
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ToolsFragment.class.getName(), null);
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);

        // During field assignment or sign-now, a tap that lands while no element is selected opens
        // the field chooser. A second tap while it is still showing is ignored.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD ||
                AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            if (!getPrimaryFragment().isElementSelected()) {
                final FragmentManager fm = getChildFragmentManager();
                if (chooseFieldDialog == null) {
                    chooseFieldDialog = new ChooseFieldDialogFragment();
                    chooseFieldDialog.setChooseFieldListener(this);
                }
                if ((chooseFieldDialog != null) && (chooseFieldDialog.getDialog() != null)
                        && (chooseFieldDialog.getDialog().isShowing())) {
                    return;
                }
                chooseFieldDialog.show(fm, "choose_field_dialog");
            }
        } else {
            // Outside those stages, a tap first hides an open comments pane.
            if (commentsLayout.getVisibility() == View.VISIBLE) {
                hideCommentsView();
            }
            if (getCurrentPage() instanceof BinderPage) {
                BinderPage page = (BinderPage) getCurrentPage();
                // Web, URL and geo pages pass the tap to the action panel only while a recording
                // is running or paused. Other pages always pass it.
                if (page.getType() == Constants.BinderPageType.PAGE_TYPE_WEB || page.getType() == Constants.BinderPageType.PAGE_TYPE_URL
                        || page.getType() == Constants.BinderPageType.PAGE_TYPE_GEO) {
                    if (actionPanel.isRecStarted() || actionPanel.isRecPause()) {
                        actionPanel.onSingleTap();
                    }
                    return;
                }
            }
            if (actionPanel != null) {
                actionPanel.onSingleTap();
            }
        }
    }

    @Override
    public void hideCommentsView() {
        // Restores the action panel state, hides the pane and the soft keyboard, and tells the
        // comments fragment that it is hidden.
        actionPanel.toggleActionPanelState(true);
        if (commentsLayout != null) {
            commentsLayout.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getActivity(), commentsLayout);
            if (commentsFragment != null) {
                commentsFragment.onHidden();
            }
        }
    }

    public boolean isCommentsViewShowing() {
        if (commentsLayout == null) {
            return false;
        }
        return commentsLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onPlayVideo(String url, String resourceId) {
        Log.i(TAG, "onPlayVideo(), url={}, fileName={}", url, resourceId);
        if (!TextUtils.isEmpty(url)) {
            UIDevice.playVideo(ApplicationDelegate.getContext(), url, resourceId);
        }
    }

    @Override
    public void onPlayAudio(String url) {
        Log.i(TAG, "onPlayAudio(), url={}", url);
        if (!TextUtils.isEmpty(url)) {
            UIDevice.playAudio(ApplicationDelegate.getContext(), url);
        }
    }

    @Override
    protected void onDataSetChanged() {
        // Do nothing
    }

    @Override
    public void onSignButtonPressed() {
        // The presenter receives whether the current page or file already has annotations, which
        // selects the variant of the sign start.
        if (!presenter.hasAnnotationOnFile(getCurrentPage())) {
            presenter.startSignWithAnnotation(getCurrentPage(), false);
        } else {
            presenter.startSignWithAnnotation(getCurrentPage(), true);
        }
    }

    @Override
    public void onAssignFieldCancel() {
        // Leaving field assignment deletes the sign file being prepared, closes the viewer and
        // leaves edit mode; Cancel keeps everything.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_leave) + " " + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                R.string.Leave, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // delete
                        presenter.deleteSignFile();
                        onPageCloseClick(null);
                        onEditMode(false);
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    private void reorderSigneesOrConfirm() {
        // A null list does nothing. Zero or one signee goes straight to confirmation, and two or
        // more open a reorder dialog whose result goes to the presenter.
        List<BinderSignee> signees = presenter.getAssigneeList();
        if (signees != null) {
            if (signees.size() <= 1) {
                confirmAssignFieldDone();
            } else {
                final FragmentManager fm = getChildFragmentManager();
                SigneeReorderFragment dialog = new SigneeReorderFragment();
                dialog.setData(signees);
                dialog.setReorderListener(new SigneeReorderFragment.ReorderListener() {
                    @Override
                    public void onReorderDone(List<BinderSignee> orderedSignees) {
                        if (presenter != null) {
                            presenter.reorderSignees(orderedSignees);
                        }
                    }
                });
                dialog.show(fm, "signee_reorder_dialog");
            }
        }
    }

    @Override
    public void onAssignFieldDone() {
        // Offline, nothing happens. A selected element is committed first, asynchronously and with
        // progress, and an error shows the generic message instead of continuing.
        if (!AndroidUtils.checkNetwork(getContext())) return;
        if (getPrimaryFragment().isElementSelected()) {
            showProgress();
            getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                    reorderSigneesOrConfirm();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    showGenericError();
                }
            });
        } else {
            reorderSigneesOrConfirm();
        }
    }

    @Override
    public void onBeforeSignClose() {
        // Closes the viewer, ends the preview on the primary page and leaves edit mode.
        onPageCloseClick(null);
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().donePreviewBeforeSign();
        }
        onEditMode(false);
    }

    @Override
    public void onBeforeSignConfirm() {
        // Starts signing the previewed file: the presenter is initialized for it, then the posted
        // sign flow selects the first element.
        if (!AndroidUtils.checkNetwork(getContext())) return;
        // begin signing process
        presenter.initSign(presenter.getCurrentSignFile());
        beginSignFlow(presenter.getCurrentSignFile());
        onEditMode(true);
    }

    @Override
    public void onSignCancel() {
        // Leaving while signing discards the user's signed elements through the presenter before
        // closing.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_leave) + " " + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                R.string.Leave, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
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

    private void confirmSubmitSign() {
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_save_and_submit),
                R.string.Submit, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // The network is checked again at the moment of confirmation; offline,
                        // nothing is submitted and another check is posted to the handler.
                        if (!AndroidUtils.checkNetwork(ApplicationDelegate.getContext())) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidUtils.checkNetwork(ApplicationDelegate.getContext());
                                }
                            });
                            return;
                        }
                        if (presenter != null) {
                            // The file to submit is the primary page's own file, or the primary
                            // entity itself when it is a file.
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

    @Override
    public void onSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) return;
        // Same commit-then-continue pattern as onAssignFieldDone: a selected element is saved
        // before the submit confirmation appears.
        if (getPrimaryFragment().isElementSelected()) {
            showProgress();
            getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                    confirmSubmitSign();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, message = {}",
                            errorCode, errorMessage);
                    hideProgress();
                    showGenericError();
                }
            });
        } else {
            confirmSubmitSign();
        }
    }

    @Override
    public void doneSign() {
        getPrimaryFragment().doneSign();
        onEditMode(false);
    }

    @Override
    public void onPrevPage() {
        // Bounds are checked against the pager. The selected element is committed before the page
        // changes, so its edits are not left on the page being left.
        if (mPager.getCurrentItem() > 0) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    @Override
    public void onNextPage() {
        if (mPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }

    private void jumpToSignElement(final BinderSignatureElement element) {
        // The presenter finds the page that holds the element. When that page differs from the
        // current one, the pager jumps to it and selection is posted, because the new primary
        // fragment exists only after the pager settles.
        final BinderPage targetPage = presenter.getPageByElement(element);
        if (!targetPage.equals(getCurrentPage())) {
            getPrimaryFragment().doneSelectedElement();
            mPager.jumpTo(targetPage);
            new Handler().post(new Runnable() {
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

    @Override
    public void onPrevSign() {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            String id = pageFragment.getCurrentElementId();
            BinderSignatureElement nextElement = presenter.getPrevSignElement(id);
            if (nextElement == null) return;
            jumpToSignElement(nextElement);
        }
    }

    @Override
    public void onNextSign() {
        // The next-sign button reads Finish once updateUIForSign reports the user's part done;
        // pressing it then submits instead of moving on.
        if (getString(R.string.Finish).equals(actionPanel.getNextSignButtonText())) {
            onSignConfirm();
            return;
        }
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            String id = pageFragment.getCurrentElementId();
            BinderSignatureElement nextElement = presenter.getNextSignElement(id);
            // A null element means there is nowhere further to go, and the selection stays as it
            // is.
            if (nextElement == null) return;
            jumpToSignElement(nextElement);
        }
    }

    @Override
    public void onPageGroupOpen() {
        // Only pages of a supported type open the page group; files and unsupported pages return
        // here.
        if (!isPaginationEnabled()) {
            Log.w(TAG, "onPageGroupOpen: pagination disabled");
            return;
        }

        final EntityBase entity = getCurrentPage();
        Bundle args = null;
        BinderFileVO vo = new BinderFileVO();
        BinderFile file = null;
        if (entity instanceof BinderPage) {
            args = new Bundle();
            // Outside sign stages the group is the page's normal file. During signing it is the
            // page's signature file, flagged as a sign file.
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.NONE) {
                file = ((BinderPage) (entity)).getFile();
                vo.setSignFile(false);
            } else {
                file = ((BinderPage) (entity)).getSignatureFile();
                vo.setSignFile(true);
            }
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            args.putParcelable("vo", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
            args = new Bundle();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("vo", Parcels.wrap(vo));
        }

        // The group view opens only for a file with more than one page.
        if (args != null && file != null && file.getPageCount() > 1) {
            UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, PageGroupFragment.class, args);
        }
    }

    @Override
    public boolean isPaginationEnabled() {
        EntityBase entity = getCurrentPage();
        boolean isPagesPreviewSupported = true;
        // True only for a BinderPage whose type is supported; files and null give false.
        if (entity instanceof BinderPage) {
            if (((BinderPage) (entity)).getType() == Constants.BinderPageType.PAGE_TYPE_NOT_SUPPORTED) {
                isPagesPreviewSupported = false;
            }
        } else {
            isPagesPreviewSupported = false;
        }

        return isPagesPreviewSupported;
    }

    @Override
    public void addSignField(int type) {
        getPrimaryFragment().addSignField(type);
    }

    public void confirmAssignFieldDone() {
        // Offline, nothing happens. Confirmation warns that no changes are possible later and then
        // runs doneAssignFieldsConfirmed.
        if (!AndroidUtils.checkNetwork(getContext())) return;
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(),
                getString(R.string.Do_you_want_to_confirm),
                getString(R.string.You_will_not_be_able_to_make_changes_later),
                R.string.Confirm, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        doneAssignFieldsConfirmed();
                    }

                    @Override
                    public void onCancelled() {
                    }
                });

    }

    @Override
    public void doneAssignFieldsConfirmed() {
        // The network is checked again, the primary page finishes its fields before the presenter
        // saves the assignment, and edit mode then ends.
        if (!AndroidUtils.checkNetwork(getContext())) return;
        getPrimaryFragment().doneAssignFields();
        presenter.doneAssignField();
        onEditMode(false);
    }

    @Override
    public void updateSigner() {
        // Posted so that it runs after the assignee change has settled. The title shows the new
        // assignee, and the SVG layer is redrawn for that assignee's fields.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                actionPanel.setSignTitle(UserNameUtil.getDisplayName(
                        (UserObject) AnnotationDataMgr.getInstance().getAssignee()));
                updatePagination();
                getPrimaryFragment().invalidateSvgLayer();
            }
        });
    }

    public void showActionBarRightButton(boolean show) {
        actionPanel.showActionBarRightButton(show);
        // In the SIGN stage the same flag also switches the next button between Finish and Next.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            updateUIForSign(show);
        }
    }

    @Override
    public void closeView() {
        onPageCloseClick(null);
    }

    /**
     * Updates the finish button and the text of the next sign button.
     *
     * @param isMySignDone true if the current user has finished signing
     */
    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i(TAG, "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        // we take "isMySignDone" as finish button visibility
        actionPanel.showActionBarRightButton(isMySignDone);
        actionPanel.setNextSignButtonText(isMySignDone ? R.string.Finish : R.string.Next);
    }

    @Override
    public void navigateToViewSignFileAfterAssignField(SignatureFile binderFile) {
        hideSelectContextMenu();
        // Leaves edit mode and opens the signature file viewer. The adapter is set again on the
        // next loop so that the pager rebuilds its page fragments.
        getPrimaryFragment().doneEdit(false);
        Navigator.navigateToViewSignAtFile(getContext(), mBinder, binderFile, false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mPager.setAdapter(mPagerAdapter);
            }
        });
    }

    @Override
    public void showFileWasDeletedError(SignatureFile binderFile) {
        // The alert names the creator saved by prepareSignFile or beginSignFlow. Closing the alert
        // closes the viewer.
        MXAlertDialog.showAlert(getContext(),
                getString(R.string.file_has_deleted, creatorName),
                R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {
                        closeView();
                    }
                });
    }

    @Override
    public void jumpToPage(BinderPage page) {
        if (mPagerAdapter != null) {
            int index = mPagerAdapter.getPagePosition(page);
            // Position -1 means the page is not in the adapter, and the request is ignored.
            if (index != -1 && mPager != null) {
                mPager.setCurrentItem(index);
            }
        }
    }

    private void updateTitle(EntityBase entity) {
        String title = null;
        // A page shows its file's name, and a file shows its own name. Anything else, or an empty
        // name, sets an empty title.
        if (entity instanceof BinderPage) {
            BinderFile binderFile = ((BinderPage) entity).getFile();
            if (binderFile != null) {
                title = binderFile.getName();
            }
        } else if (entity instanceof BinderFile) {
            title = ((BinderFile) entity).getName();
        }
        if (actionPanel != null) {
            if (!TextUtils.isEmpty(title)) {
                actionPanel.setPageTitle(title);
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

    private boolean hasGeoAddress(BinderPage page) {
        String address = BinderPageUtil.getGeoLocationAddress(page);
        return !TextUtils.isEmpty(address);
    }

    /**
     * Item ids match those built in showSignFileMenu. Each acts on the presenter's current
     * signature file rather than on the pager page.
     */
    private void handleSignMenuItem(int annotationId) {
        switch (annotationId) {
            case 5:
                showRenameDialog(presenter.getCurrentSignFile());
                break;
            case 4:
                showDeleteDialog(presenter.getCurrentSignFile());
                break;
            case 0:
                sharePageOrFile(presenter.getCurrentSignFile()); // share file
                break;
            case 11:
                downloadCurrent();
                break;
            case 12: // view sign file
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.copyFrom(presenter.getCurrentSignFile());
                binderFileVO.setSignFile(true);
                // The sign status screen receives a copy of this fragment's arguments plus the
                // signature file and user binder VOs.
                final Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));

                UserBinderVO ubvo = new UserBinderVO();
                ubvo.copyFrom(mBinder.getUserBinder());
                args.putParcelable("UserBinderVO", Parcels.wrap(ubvo));

                UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SignStatusFragment.class, args);
                break;
            default:
                break;

        }
    }

    private void handlePageMenuItem(int annotationId) {
        EntityBase entity;
        switch (annotationId) {
            case 11:
                downloadCurrent();
                break;
            case 0:
                entity = getCurrentPage();
                sharePageOrFile(entity);
                break;
            case 5:
                entity = getCurrentPage();
                showRenameDialog(entity);
                break;
            case 4:
                entity = getCurrentPage();
                showDeleteDialog(entity);
                break;
            case 3:
                entity = getCurrentPage();
                saveToAlbum(entity);
                break;
            // Copying a page whose file has more than one page offers current page or whole file.
            // Single-page files, pages without a file and files themselves go straight to
            // copyPage.
            case 1:
                entity = getCurrentPage();
                boolean hasPreview = true;
                if (entity instanceof BinderFile) { // not preview action for copy file
                    hasPreview = false;
                }

                if (hasPreview) {
                    BinderFile file = super.getFile(entity);
                    if (file != null && file.getPageCount() > 1) {
                        showCopyToOptions(entity);
                    } else {
                        copyPage(entity);
                    }
                } else {
                    copyPage(entity);
                }
                break;
            case 10:
                entity = getCurrentPage();
                // Only built for pages with a geo address, so the current entity is a BinderPage
                // here.
                BinderPageUtil.onCopyAddress((BinderPage) entity);
                break;
            case 2:
                entity = getCurrentPage();
                if (entity instanceof BinderPage) {
                    rotatePage((BinderPage) entity);
                }
                break;
            case 8:
                showOriginalImage();
                break;
            case 9:
                entity = getCurrentPage();
                showAddTodoDialog(entity);
                break;
            default:
                break;
        }
    }

    private void sharePageOrFile(EntityBase entity) {
        if (presenter != null) {
            if (entity instanceof BinderPage) {
                presenter.sharePage((BinderPage) entity);
            } else if (entity instanceof BinderFile) {
                presenter.shareFile((BinderFile) entity);
            }
        }
    }

    /**
     * Offers ids 6, current page, and 7, whole file, and pauses the idle handler until the chooser
     * is dismissed.
     */
    private void showCopyToOptions(final EntityBase entity) {
        setIdleHandlerEnabled(false);
        ArrayList<ActionItem> menuItems = new ArrayList<>();
        menuItems.add(new ActionItem(6, R.string.Current_Page));
        menuItems.add(new ActionItem(7, R.string.Whole_File));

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
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int itemId) {
                    handleCopyChoice(itemId, entity);
                }
            });
            builder.setActionItems(menuItems);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            builder.setTitle(R.string.Copy_to);
            // The list dialog is built from id-to-label pairs, and the clicked row's item id is
            // read back as the choice id.
            SparseIntArray items = new SparseIntArray();
            items.put(6, R.string.Current_Page);
            items.put(7, R.string.Whole_File);

            final ArrayAdapter<String> arrayAdapter = AndroidUtils.createArrayAdapter(getActivity(), items);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int itemId = (int) arrayAdapter.getItemId(which);
                    handleCopyChoice(itemId, entity);
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dlg = builder.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setIdleHandlerEnabled(true);
                }
            });
        }
    }

    /**
     * Files go to copyFileToBinder. Pages open a picker with copy-pages action id 118. Branding
     * decides between choosing any binder and choosing a folder in this binder, which needs the
     * user binder and the jump flag.
     */
    private void copyPage(EntityBase entity) {
        if (entity == null) {
            return;
        }
        if (entity instanceof BinderFile) {
            copyFileToBinder((BinderFile) entity);
        } else if (entity instanceof BinderPage) {
            Bundle args = new Bundle();
            args.putString("sourceBoardId", mBinder.getObjectId());
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_copy_pages");
            args.putInt("action_id", 118);
            args.putInt("action_module", 0);

            BinderPageVO value = new BinderPageVO();
            value.setItemId(entity.getId());
            value.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
            if (Branding.getInstance().hasCopyMoveToAnotherBinder()) {
                UIDevice.showAdaptiveUI(getActivity(),
                        Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(),
                        args, "select_binder_fragment");
            } else {
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(mBinder.getUserBinder());
                args.putParcelable("UserBinderVO", Parcels.wrap(vo));
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                        SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
            }
        }
    }

    private void rotatePage(BinderPage page) {
        if (presenter != null) {
            presenter.rotatePage(page);
        }
    }

    private void saveToAlbum(EntityBase entity) {
        // The shared helper is reset before it is pointed at this presenter, activity and entity,
        // so that no earlier source remains.
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(entity);
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    private void downloadCurrent() {
        // When AndroidUtils.checkSelfPermission reports true, storage permission is requested with
        // code 119. The download resumes from onRequestPermissionsResult once it is granted.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <WRITE_EXTERNAL_STORAGE> permission");
            super.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    119);
            return;
        }

        EntityBase entity = getCurrentPage();
        // In sign preview, the download target is the presenter's signature file rather than the
        // pager page.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
            entity = presenter.getCurrentSignFile();
        }
        // Pages and files use separate downloaders. Both send their URL requests back to the
        // presenter, whose answer arrives in onRequestDownloadUrlSuccess.
        if (entity != null && entity instanceof BinderPage) {
            DownloadUtils.downloadByPage(getActivity(), (PageElementsDataProvider) presenter, (BinderPage) entity,
                    new DownloadUtils.OnDownloadCallback() {
                        @Override
                        public void onDownloadResource(String notifyUrl, BinderResource binderResource) {
                            if (presenter != null) {
                                presenter.requestDownloadUrl(notifyUrl, binderResource);
                            }
                        }

                        @Override
                        public void onDownloadPages(String notifyUrl, List<BinderPage> pages, boolean original) {
                            if (presenter != null) {
                                presenter.requestDownloadUrl(notifyUrl, pages, original);
                            }
                        }
                    });
        }
        if (entity != null && entity instanceof BinderFile) {
            DownloadUtils.downloadByFile(getActivity(), (PageElementsDataProvider) presenter,
                    (BinderFile) entity, new DownloadUtils.OnDownloadCallback() {

                        @Override
                        public void onDownloadResource(String notifyUrl, BinderResource binderResource) {
                            if (presenter != null) {
                                presenter.requestDownloadUrl(notifyUrl, binderResource);
                            }
                        }

                        @Override
                        public void onDownloadPages(String notifyUrl, List<BinderPage> pages, boolean original) {
                            if (presenter != null) {
                                presenter.requestDownloadUrl(notifyUrl, pages, original);
                            }
                        }
                    });
        }
    }

    private void showRenameDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel);

        BinderFile binderFile = null;
        Bundle args = new Bundle();
        // A page is renamed through its file when it has one; otherwise the page itself is sent as
        // a BinderPageVO.
        if (entity instanceof BinderPage) {
            binderFile = ((BinderPage) entity).getFile();
        } else if (entity instanceof BinderFile) {
            binderFile = (BinderFile) entity;
        }
        if (binderFile != null) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(binderFile.getId());
            vo.setObjectId(binderFile.getObjectId());
            vo.setSignFile(binderFile instanceof SignatureFile);
            args.putParcelable("entity", org.parceler.Parcels.wrap(vo));
        } else {
            BinderPageVO vo = new BinderPageVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", org.parceler.Parcels.wrap(vo));
        }

        // The default text is the name with its extension stripped by CoreFileUtil. An unnamed
        // entity falls back to a 1-based Page label, so position 0 gives Page 1. An entity outside
        // the pager gets no default.
        String fileName = BinderPageUtil.getPageName(entity);
        if (!TextUtils.isEmpty(fileName)) {
            args.putString("defaultText", CoreFileUtil.getFileNameNoExtend(fileName));
        } else {
            int pos = super.getPagePosition(entity);
            if (pos != -1) {
                args.putString("defaultText", ApplicationDelegate.getString(R.string.Page, (pos + 1)));
            }
        }
        builder.setExtras(args);
        builder.setView(this);
        builder.setTitle(R.string.Rename_File);
        super.showDialog(builder.create(), "rename_dlg");
    }

    private void showDeleteDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Confirm);
        builder.setMessage(R.string.Do_you_want_to_delete_the_file);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);

        BinderFile binderFile = null;
        if (entity instanceof BinderPage) {
            binderFile = ((BinderPage) entity).getFile();
        } else if (entity instanceof BinderFile) {
            binderFile = (BinderFile) entity;
        }
        // Arguments are set only when a file is found. Without them, onClickPositive deletes
        // nothing.
        if (binderFile != null) {
            Bundle args = new Bundle();

            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(binderFile.getId());
            vo.setObjectId(binderFile.getObjectId());
            vo.setSignFile(binderFile instanceof SignatureFile);
            args.putParcelable("entity", org.parceler.Parcels.wrap(vo));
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

    private void showAddTodoDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        // Both buttons report to this listener, but only the positive path is handled, in
        // onClickPositive.
        builder.setNegativeButton(android.R.string.cancel, this);

        Bundle args = new Bundle();
        if (entity instanceof BinderPage) {
            BinderPageVO vo = new BinderPageVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", org.parceler.Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", org.parceler.Parcels.wrap(vo));
        }
        builder.setExtras(args);
        super.showDialog(builder.create(), "add_to_do_dlg");
    }

    private void copyFileToBinder(BinderFile binderFile) {
        if (binderFile == null) {
            return;
        }

        // Whole-file copy uses action "action_copy" with id 124 and the same branding choice
        // between binder picker and folder picker as copyPage.
        Bundle args = new Bundle();
        args.putString("sourceBoardId", mBinder.getObjectId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_copy");
        args.putInt("action_id", 124);
        args.putInt("action_module", 0);

        BinderFileVO value = new BinderFileVO();
        value.setItemId(binderFile.getId());
        value.setObjectId(binderFile.getObjectId());
        args.putParcelable("entity", Parcels.wrap(value));
        if (Branding.getInstance().hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(),
                    Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(),
                    args, "select_binder_fragment");
        } else {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(mBinder.getUserBinder());
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }

    private void handleCopyChoice(int itemId, EntityBase entity) {
        switch (itemId) {
            case 6:
                copyPage(entity);
                break;
            // Whole-file copy resolves a page to its file; a page without a file is not copied.
            case 7:
                if (entity instanceof BinderFile) {
                    copyFileToBinder((BinderFile) entity);
                } else if (entity instanceof BinderPage) {
                    BinderFile file = ((BinderPage) entity).getFile();
                    if (file != null) {
                        copyFileToBinder(file);
                    }
                }
                break;
        }
    }

    private void setCommentsCount(int commentsCount) {
        // The field keeps the count for onPageCommentsClick, and the panel shows it when present.
        this.commentsCount = commentsCount;
        if (actionPanel != null) {
            actionPanel.setCommentsCount(commentsCount);
        }
    }

    private void startRecording() {
        startOrStopRecording(true);
    }

    private void startOrStopRecording(boolean bStart) {
        if (bStart) {
            // Without microphone access, the permission is requested with code 104 and recording
            // restarts from onRequestPermissionsResult.
            if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                Log.i(TAG, "Request <RECORD_AUDIO> permission");
                super.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        104);
                return;
            }
            // A new clip client is created for each recording. The presenter is in local mode
            // while recording, and the pager view is what gets recorded.
            if (isLollipop) {
                clipClient = new BelrazoClipClientImplForL(getContext());
            } else {
                clipClient = new BelrazoClipClientImpl();
            }
            clipClient.setOnRecordListener(this);
            if (presenter != null) {
                ((PagerPresenter) presenter).setLocalMode(true);
            }
            clipClient.setRecordedView(mPager);
            String filePath = createVideoFilePath();
            clipClient.startRecording(filePath);
        } else {
            // Stopping shows progress, which onRecordStopped hides once the file has been
            // processed, and takes the presenter out of local mode.
            if (actionPanel != null) {
                actionPanel.onRecStopped();
            }
            showProgress();
            if (presenter != null) {
                ((PagerPresenter) presenter).setLocalMode(false);
            }
            clipClient.stopRecording();
        }
    }

    private String createVideoFilePath() {
        // Builds record/note<millis>.mp4 under the app data folder, for example
        // record/note12345.mp4. Missing directories are made and an empty file is created. A
        // creation failure is only logged, and the path is returned anyway.
        String dataFileName = "record/note" + System.currentTimeMillis() + ".mp4";
        File dataFile = new File(ApplicationDelegate.getInstance().getAppDataFolder(),
                dataFileName);
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dataFile.getAbsolutePath();
    }

    private boolean isRecordingPaused() {
        return clipClient != null && clipClient.isRecordingPaused();
    }

    protected boolean isRecordingStarted() {
        return clipClient != null && clipClient.isRecordingStarted();
    }

    protected void checkButtons(EntityBase entity) {
        if (actionPanel == null) {
            return;
        }

        // With no entity, the annotation, comments and recording buttons are all turned off.
        if (entity == null) {
            // Disable all
            actionPanel.showPageAnnotationButton(false, false);
            actionPanel.showPageCommentsButton(false);
            actionPanel.showPageRecButton(false);
            return;
        }

        boolean bAnnotationAvailable = false;
        boolean bLaserAvailable = false;
        // Annotation needs an annotatable page and write permission, while the laser depends only
        // on the page. Files get neither.
        if (entity instanceof BinderPage) {
            bAnnotationAvailable = BinderPageUtil.isAnnotationAvailable((BinderPage) entity)
                    && hasWritePermission();
            bLaserAvailable = BinderPageUtil.isLaserAvailable((BinderPage) entity);
        }
        actionPanel.showPageAnnotationButton(bAnnotationAvailable, bLaserAvailable);


        // While recording, the comments and recording buttons keep their state. Otherwise comments
        // show for pages only, and recording follows write permission unless clips are forced
        // invisible.
        if (!actionPanel.isRecStarted()) {
            if (entity instanceof BinderFile) {
                actionPanel.showPageCommentsButton(false);
            } else {
                actionPanel.showPageCommentsButton(true);
            }
            if (!MXUICustomizer.isClipForceInvisible()) {
                actionPanel.showPageRecButton(hasWritePermission());
            }
        }

        // Quit annotations if it is not available for current page
        if (entity instanceof BinderPage && !BinderPageUtil.isAnnotationAvailable((BinderPage) entity)
                && isEditingMode()) {
            actionPanel.stopAnnotation();
        }

        // Hide the clip button for these page types
        if (entity instanceof BinderPage) {
            int type = ((BinderPage) entity).getType();
            // Page types 40, 30 and 70 never show the recording button, whatever was set above.
            if (type == 40 || type == 30
                    || type == 70) {
                actionPanel.showPageRecButton(false);
            }
        }
    }

    public boolean switchToAnnotationTray(boolean force) {
        if (actionPanel == null) {
            return false;
        }
        // Returns false without a panel, or when not forced and the annotation bar is hidden.
        // Otherwise it returns true, even when the switch is deferred.
        if (!force && !actionPanel.isAnnotationBarShown()) {
            return false;
        }
        if (getPrimaryFragment() != null) {
            actionPanel.selectLastActiveTool();
            actionPanel.switchToAnnotationTray();
        } else {
            // No primary fragment yet: retry on the next loop
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
                        PageFragment currentFragment = (PageFragment) mPagerAdapter.getPrimaryItem();
                        currentFragment.startEdit();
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
    public void setShapeDrawTool(ShapeDrawStyle tool) {
        actionPanel.setShapeDrawTool(tool);
    }

    public void showActionPanel() {
        actionPanel.showActionPanel();
    }

    private void openSignerSelection() {
        // Commits any selected element before the signer chooser opens for this binder.
        getPrimaryFragment().doneSelectedElement();
        Bundle args = new Bundle();
        args.putString("binder_id", mBinder.getObjectId());
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ChooseSignerListFragment.class.getName(), args);
    }

    @Override
    public void onRequestDownloadUrlSuccess(String pdfFilePath, String zipFilePath) {
        DownloadUtils.download(getActivity(), Uri.parse(pdfFilePath.toString()), zipFilePath);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void sharePage(EntityBase entity) {
        sharePageOrFile(entity);
    }

    private void handleSignOption(int menuId) {
        // handle sign option
        if (!AndroidUtils.checkNetwork(getContext())) return;
        if (menuId == 112) { // Select Signer
            openSignerSelection();
        } else if (menuId == 113) { // Sign Now
            presenter.createSignFile(getCurrentPage(), true, MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    @Override
    public void showSignOptionMenu() {
        // The panel is hidden first. Phones with the flag get an action sheet; otherwise a popup
        // anchored on the sign button is shown with the panel visible again.
        actionPanel.hideActionPanel();

        if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) &&
                Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheetFragment.Builder builder = ActionSheetFragment.createBuilder(getContext(),
                    getFragmentManager());

            builder.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int itemId) {
                    handleSignOption(itemId);
                }
            });

            ArrayList<ActionItem> menuItems = new ArrayList<>();

            menuItems.add(new ActionItem(112, R.string.Select_Signer));
            menuItems.add(new ActionItem(113, R.string.Sign_Now));

            builder.setActionItems(menuItems);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), actionPanel.getSignButton());
            popup.getMenu().add(Menu.NONE, 112, Menu.NONE, R.string.Select_Signer);
            popup.getMenu().add(Menu.NONE, 113, Menu.NONE, R.string.Sign_Now);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleSignOption(item.getItemId());
                    return false;
                }
            });
            actionPanel.showActionPanel();
            popup.show();
        }
    }

    @Override
    public void startSignNow(final SignatureFile doc) {
        Log.i(TAG, "startSignNow() called with: doc = {}", doc);
        // Order matters: edit mode, sign resources, presenter init, then a page reload for the
        // document. The UI steps are posted so that they run on the reloaded pager's primary
        // fragment.
        if (!AndroidUtils.checkNetwork(getContext())) return;
        adjustPagerTopMargin();
        onEditMode(true);
        prepareSignResources();
        presenter.initSign(doc);
        prepareSignFile(doc);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.Tap_to_start_signing_process, Toast.LENGTH_LONG).show();
                getPrimaryFragment().startSign(true);
                actionPanel.showSignPanel(true);
                updatePagination();
                actionPanel.hideActionPanel();
                // Hide the top-right done button.
                actionPanel.showActionBarRightButton(false);
            }
        });
    }

    @Override
    public void startAssignFields(final SignatureFile doc) {
        // Like startSignNow but without initSign. The posted block starts field assignment, shows
        // the assignee as title and makes the title open the signer chooser.
        if (!AndroidUtils.checkNetwork(getContext())) return;
        adjustPagerTopMargin();
        onEditMode(true);
        prepareSignResources();
        prepareSignFile(doc);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.Tap_to_start_signing_process, Toast.LENGTH_LONG).show();
                getPrimaryFragment().startAssignFields();
                actionPanel.showSignPanel(true);
                updatePagination();
                actionPanel.setSignTitle(UserNameUtil.getDisplayName(
                        (UserObject) AnnotationDataMgr.getInstance().getAssignee()));
                actionPanel.setSignTitleClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSignerSelection();
                    }
                });
                actionPanel.hideActionPanel();

                // Hide the top-right done button.
                actionPanel.showActionBarRightButton(false);
            }
        });
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    public boolean isAllElementSigned(String idInEdit) {
        return presenter.isAllElementSigned(idInEdit);
    }

    @Override
    public void showPagesForSign(List<EntityBase> pages) {
        // Auto reload is turned off so that the pager keeps exactly these sign pages. It then
        // shows them from the first one.
        mPager.disableAutoReload();
        mPagerAdapter.reload(pages);
        setCurrentItem(0);
    }

    private void prepareSignFile(SignatureFile doc) {
        // Saves the creator's name for later alerts and has the presenter reload the pager with
        // the document's pages.
        creatorName = UserNameUtil.getActorFullName(doc.getCreator());
        if (presenter != null) {
            ((PagerPresenter) presenter).reloadPages(doc);
        }

    }

    /**
     * Same preparation as startSignNow, then the regular sign flow. The page variant also jumps to
     * the given page before the flow starts.
     */
    public void startMySign(SignatureFile binderFile) {
        if (!AndroidUtils.checkNetwork(getContext())) return;
        adjustPagerTopMargin();
        onEditMode(true);
        prepareSignResources();
        presenter.initSign(binderFile);
        prepareSignFile(binderFile);
        beginSignFlow(binderFile);
    }

    public void startMySign(BinderPage binderPage) {
        if (!AndroidUtils.checkNetwork(getContext())) return;
        adjustPagerTopMargin();
        onEditMode(true);
        prepareSignResources();
        presenter.initSign(binderPage.getSignatureFile());
        prepareSignFile(binderPage.getSignatureFile());
        mPager.jumpTo(binderPage);
        beginSignFlow(binderPage.getSignatureFile());
    }

    private void prepareSignResources() {
        // configure default labels
        AnnotationDataMgr.getInstance().setLabelSignature(getContext().getString(R.string.Signature));
        AnnotationDataMgr.getInstance().setLabelInitials(getContext().getString(R.string.Initials));
        AnnotationDataMgr.getInstance().setLabelDate(getContext().getString(R.string.Date));
        AnnotationDataMgr.getInstance().setLabelText(getContext().getString(R.string.Text));
        AnnotationDataMgr.getInstance().setLabelFontSize(12.0f);
        AnnotationDataMgr.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);

        // Checkbox images are written to the temp folder once and reused. They are recreated only
        // when the path is not an existing file.
        String boxEmptyFilePath = ApplicationDelegate.getTempFolder() + "/" + "signature_checkbox_empty.png";
        String boxCheckedFilePath = ApplicationDelegate.getTempFolder() + "/" + "signature_checkbox_checked.png";

        File boxEmptyFile = new File(boxEmptyFilePath);
        File boxCheckedFile = new File(boxCheckedFilePath);
        if (!boxEmptyFile.isFile() || !boxEmptyFile.exists()) {
            Bitmap emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_checkbox_empty);
            AndroidUtils.saveBitmapToPng(emptyBitmap, boxEmptyFile);
        }
        if (!boxCheckedFile.isFile() || !boxCheckedFile.exists()) {
            Bitmap checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_checkbox_checked);
            AndroidUtils.saveBitmapToPng(checkedBitmap, boxCheckedFile);
        }

        AnnotationDataMgr.getInstance().setCheckEmptyPath(boxEmptyFilePath);
        AnnotationDataMgr.getInstance().setCheckCheckedPath(boxCheckedFilePath);
        // Signing status is reset on each preparation, so that a new session does not inherit the
        // previous one.
        AnnotationDataMgr.getInstance().resetSignStatus();

    }


    private void beginSignFlow(final SignatureFile doc) {
        creatorName = UserNameUtil.getActorFullName(doc.getCreator());
        // Posted so that the primary fragment of the reloaded pager exists. After the panel is set
        // up, a further 50 ms delay lets onNextSign select the first element.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getPrimaryFragment().startSign(false);
                actionPanel.showSignPanel(true);

                // Hide the top-right done button.
                actionPanel.showActionBarRightButton(false);
                updatePagination();
                actionPanel.setTitle(doc.getName());
                actionPanel.hideActionPanel();
                // go to first element
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onNextSign();
                    }
                }, 50);
            }
        });
    }

    public void startContinuePrepSign(SignatureFile binderFile) {
        prepareSignFile(binderFile);
        startAssignFields(binderFile);
    }

    public void startViewSignFile(SignatureFile binderFile) {
        // Sets PREVIEW_SIGN first. That stage makes onPageMoreClick show the signature-file menu
        // and downloadCurrent download the signature file.
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.PREVIEW_SIGN);
        adjustPagerTopMargin();
        prepareSignResources();
        prepareSignFile(binderFile);
        actionPanel.showSignPanel(true);
        // Hide the top-right done button.
        actionPanel.showActionBarRightButton(false);
        updatePagination();
        actionPanel.setTitle(binderFile.getName());
        actionPanel.hideActionPanel();
        updateSignActionButtons(binderFile);
    }

    private void updateSignActionButtons(SignatureFile binderFile) {
        // Status 20 with the user as current signee shows the right button, passing whether the
        // binder is writable. Statuses 30, 40 and 0, or 20 with another signee, show the image
        // button. 20 without a signee, and any other status, hide it.
        if (binderFile.getCurrentSignee() != null &&
                binderFile.getCurrentSignee().getActor().isMyself() &&
                binderFile.getSignStatus() == 20) {
            actionPanel.showActionBarRightButton(true, mBinder.canWrite());
        } else if (binderFile.getSignStatus() == 30 ||
                binderFile.getSignStatus() == 40 || binderFile.getSignStatus() == 0) {
            actionPanel.showActionBarRightImageButton(true);
        } else if (binderFile.getSignStatus() == 20) {
            if (binderFile.getCurrentSignee() != null && !binderFile.getCurrentSignee().getActor().isMyself()) {
                actionPanel.showActionBarRightImageButton(true);
            } else {
                actionPanel.showActionBarRightImageButton(false);
            }
        } else {
            actionPanel.showActionBarRightImageButton(false);
        }
    }

    private void resetSignStage() {
        // The global stage is written only when it is not already NONE.
        if (AnnotationDataMgr.getInstance().getSignStage() != AnnotationDataMgr.SignStage.NONE) {
            AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
        }
    }

    @Override
    public String getSignaturePath() {
        // Both paths come from the presenter; they are the user's stored signature and initials
        // images used when filling fields.
        return presenter.getMySignature();
    }

    @Override
    public String getInitialsPath() {
        return presenter.getMyInitials();
    }


    // Re-enters the current sign stage on the primary page, on the next loop.
    private void updateAccordingToSignStatus2() {
        Log.i(TAG, "updateAccordingToSignStatus() called");
        // Posted so that it runs after the new primary fragment is in place. It re-enters
        // ASSIGN_FIELD, SIGN or SIGN_NOW on that fragment; NONE and PREVIEW_SIGN do nothing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                    getPrimaryFragment().startAssignFields();
                } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                    getPrimaryFragment().startSign(false);
                } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                    getPrimaryFragment().startSign(true);
                }
            }
        });
    }

    private void updatePagination() {
        int currentPosition = mPager.getCurrentItem();
        int totalCount = mPagerAdapter.getCount();
        // Outside sign stages, position and total are taken within the page's file. For example,
        // pager position 7 holding the second page of a four-page file shows 2 of 4. During
        // signing, the whole pager is counted.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.NONE) {
            EntityBase page = (EntityBase) mPagerAdapter.getPage(currentPosition);
            if (page instanceof BinderPage) {
                BinderFile binderFile = ((BinderPage) page).getFile();
                if (binderFile != null) {
                    currentPosition = binderFile.getPages().indexOf(page);
                    totalCount = binderFile.getPageCount();
                }
            }
        }
        if (actionPanel != null) {
            actionPanel.showPaginationView(true);
            actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number,
                    currentPosition + 1, totalCount), totalCount != 1);
            // Pagination buttons get the zero-based position and the total, while the bar text
            // shows position plus one.
            actionPanel.updatePaginationButtons(currentPosition, totalCount);
        }
    }

    private void adjustPagerTopMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPager.getLayoutParams();
        // Sets the pager's top margin to the action bar height on its existing layout params.
        params.topMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
    }
}
