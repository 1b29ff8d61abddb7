package com.belrazo.binder.ui.pageview;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PdfViewFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;
import java.util.List;

import org.parceler.Parcels;

/**
 * Pager fragment that shows binder pages and files, keeps the action panel buttons in step with
 * the current entity and the caller's rights, and runs the sign, assign-fields, position-comment,
 * web-note and download flows.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener,
        ActionPanelCallback, a_2.d, PagerView,
        AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener,
        BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener{

    private BelrazoClipClient clipClient;
    private PopupWindow popupWindow;
    private boolean autoRecordEnabled = false;

    private String[] signerColors;
    private String[] signerHandlerColors;
    private String declinerName;

    private EmojiconAutoMentionedTextView mentionInput;
    private View mentionPopupView;


    final Handler handler2 = new Handler();
    PagerPresenter presenter;
    PageDetailActionPanel actionPanel;
    private RecordService recordService;


    @Override
    public void showFileWasDeletedError(SignatureFile file) {
        // When the decliner's name is known, the alert names them and closes the view on cancel.
        // Otherwise the generic deleted-file dialog is shown.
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


    @Override
    public void jumpToPage(BinderPage page) {

        if (mPagerAdapter != null) {
            // A position of -1 means the page is not in the adapter, and the pager is left where
            // it is.
            int pos = mPagerAdapter.getPagePosition(page);
            if (pos != -1) {
                if (mPager != null)
                    mPager.setCurrentItem(pos);
            }
        }

    }



    @Override
    public void setCommentCount(int count) {

        // Results can arrive while the activity is finishing, and then the panel is not updated.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (actionPanel != null)
            actionPanel.setCommentsCount(count);
    }

    @Override
    public void openPdf(final BinderFile file, final String pdfPath, final String pdfPwd) {
        Bundle args = new Bundle();
        args.putString("PDFPath", pdfPath);
        args.putString("PDFPwd", pdfPwd);
        // Without a file, the PDF viewer gets no name argument.
        if(file != null) {
            args.putString("PDFName", file.getName());
        }

        //launch the PdfViewFragment
        Intent i = new Intent(getContext(), MXStackActivity.class);
        i.putExtra("force_fullscreen", true);
        i.putExtra("primary_fragment_clazz", PdfViewFragment.class.getName());
        i.putExtra("primary_fragment_args", args);
        // NEW_TASK lets the launch work even when getContext() is not an Activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    @Override
    public void updateViewsAfterRoleChange() {
        BinderPage activePage = getCurrentPage();
        checkButtons(activePage);
        updatePositionCommentState();
        if (actionPanel != null) {
            // While a sign file is active, the right button is enabled whatever the write
            // permission. Otherwise it follows canWrite().
            if (presenter.getCurrentSignFile() != null) {
                actionPanel.showActionBarRightButton(true, true);
            } else {
                actionPanel.showActionBarRightButton(true, canWrite());
            }
        }
    }


    /**
     * Recomputes which action panel buttons are shown or enabled for the entity. Later steps may
     * overwrite earlier ones, so the order of the checks decides the final state. A null entity
     * disables annotation, comments, recording and bookmark and stops there. Sign stage 3 returns
     * early with only the comment button possibly enabled. Stages 1, 2 and 4 skip the final main
     * toolbar refresh.
     */
    protected void checkButtons(EntityBase entity) {
        if (actionPanel == null) return;

        /**
         * Update visibility of the buttons or icons
         */
        BinderMemberPrivileges binderMemberPrivileges = null;
        if(presenter != null)
            binderMemberPrivileges = presenter.getBinderMemberPrivileges();

        // One write check gates bookmark, sign, laser and crop below.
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

            if (!(entity instanceof SignatureFile) && presenter.getCurrentSignFile() == null) {
                if (mBinder.isAnonymousBinder()) {
                    actionPanel.showBookmarkButton(false);
                } else {
                    actionPanel.showBookmarkButton(
                            canManageBinderFile
                            && Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
                }


                // The sign button is left untouched in stage 3, so whatever state it had before is
                // kept.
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
                    actionPanel.showPageCommentsButtonEnabled(Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_sign_file) && updateEditButtonText());
                    actionPanel.showPageRecButtonEnabled(false);
                    actionPanel.showSignBtnEnabled(false);
                    actionPanel.showCropButton(false);
                    return;
                }
            }
            //hide comment icon in processing file
            if (entity instanceof BinderFile && ((BinderFile) entity).isResourceConverting()) {
                actionPanel.showPageCommentsButtonEnabled(false);
                actionPanel.showBookmarkButton(false);
            } else {
                actionPanel.showPageCommentsButtonEnabled(updateEditButtonText());
            }

            boolean isAnnotationAvailable = false;
            boolean isLaserAvailable = false;
            boolean isCropAvailable = false;
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                if (page.getType() == 20) {
                   isAnnotationAvailable = canAddNote();
                } else {
                    isAnnotationAvailable = getSupportedImageMimeTypes();
                }

                // When no privileges are available, the page-type check above decides alone.
                // Otherwise the page must also allow annotation and the member must be allowed to
                // annotate.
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

            // A page that no longer allows annotation ends an editing session that is still open.
            if (entity instanceof BinderPage && !BinderPageUtil.isAnnotationAvailable((BinderPage) entity)
                    && isEditingMode()) {
                actionPanel.stopAnnotation();
            }

            // This runs after the record-button update above, so an unsupported clip always ends
            // with the button disabled, even while recording. A file is judged by its first page.
            if (entity instanceof BinderPage) {
                if (!presenter.isClipSupported((BinderPage) entity)) {
                    actionPanel.showPageRecButtonEnabled(false);
                }
            } else if (entity instanceof BinderFile) {
                //update comment button
                BinderFile file = (BinderFile) entity;
                BinderPage firstPage = file.getFirstPage();
                if (!presenter.isClipSupported(firstPage)) {
                    actionPanel.showPageRecButtonEnabled(false);
                }

                // This flag overrides the comment-button state set above for every file entity.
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
     * Returns true when the switch is done or scheduled. When the primary fragment is not ready,
     * the switch is posted and retried with anim set to true, so the retry is not dropped by the
     * tray-shown check. The caller gets true before the posted part has run.
     */
    public boolean switchToAnnotationTray(boolean anim) {

        //return true : if swith to annotation tray success
        if (actionPanel == null) return false;
        // Without animation, the call only succeeds when the annotation bar is already shown.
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
     * The file ids come from the presenter's current sign file, not from doc. Request code 139
     * identifies the result of the sign activity.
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
     * The network check fails silently from this method's view. Margin, edit mode, sign resources
     * and the loaded file are set up first. The panel and fragment work is posted, so it runs on a
     * later message-loop turn after loadSignFile has returned.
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


    public boolean isAllElementSigned(String selectedId) {

        return presenter.isAllElementSigned(selectedId);

    }


    public void showPositionComment(BinderPositionComment positionComment) {
        if(presenter != null) {
            presenter.preNavigateToFlow(positionComment, null, false);
        }

    }


    /**
     * While the clip action panel is shown, a tap only hides new position comment markers and
     * opens no input.
     */
    public void addPositionComment(float x, float y) {
        if (actionPanel != null && actionPanel.isClipActionPanelShown()) {
            if(getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).hiddenNewPositionCommets();
            }

            return;
        }

        // The bundle holds the binder id, the page id and the tap coordinates, and is attached as
        // the input's tag. If mBinder is null, the tag is an empty bundle.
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
     * Returns without action when the fragment has no activity. The download starts only after
     * every permission for request 20160 is granted. Nothing is done here on denial.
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
     * The tip is shown at most once, because the flag is written right after the first show. It is
     * shown only outside a sign flow and only when position comments can be added.
     */
    public void showPositionCommentTip() {
        boolean hasShownTips = GlobalSettings.read("ever_show_position_tips", false);
        if (!hasShownTips && presenter != null && presenter.getCurrentSignFile() == null && canAddPositionComment()) {
            Toast toast = Toast.makeText(getContext(), R.string.tap_to_add_position_comment, Toast.LENGTH_LONG);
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
        // Position 0 is selected and announced even when pagesForSign is empty.
        setCurrentItem(0);
        notifyPageSelected(0);
    }

    @Override
    public void onLockWebEditorSuccess(BinderPage page, String content) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());

        // Request code 102 identifies the result of the web note editor.
        WEditorFragment.editWebNote(getActivity(), this, 102,
                BinderPageUtil.getPageName(getCurrentPage()),
                content, binderPageVO);
    }

    @Override
    public void onLockWebEditorFailed(int failCode, String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.Another_user_is_editing_this_note))
                .setPositiveButton(R.string.Yes, this);
        builder.show(getFragmentManager(), "open_webeditor_confirm");
    }

    protected boolean isRecordingStarted() {
        return clipClient != null && clipClient.isRecordingStarted();
    }



    /**
     * Signee elements are requested with the signer colours before the sign objects are created.
     * On error only a log entry is written.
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
                // The callback can arrive after the fragment has left its activity, and then the
                // UI steps are skipped.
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


}
