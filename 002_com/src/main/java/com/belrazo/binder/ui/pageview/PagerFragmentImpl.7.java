package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignSendFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;

import org.parceler.Parcels;

/**
 * Pager that drives page viewing, annotation and the signature flow; behaviour branches on the
 * sign stage held by AnnotationDataMgr and on whether the binder is anonymous.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback,
        a_2.d, PagerView, AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener,
        PositionCommentLayer.PositionCommentDragListener, OnRecordStatusListener {

    PagerPresenter presenter;
    PageDetailActionPanel actionPanel;
    private ChatConfig chatConfig;
    private ConstraintLayout contentLayout;
    final Handler handler2 = new Handler();
    private BrandingButtonWithBorder brandingButton;
    private LinearLayout assignFieldsLayout;
    private PopupWindow popupWindow;
    private boolean autoRecordEnabled = false;
    private View contentView;

    @Override
    protected void onDataSetChanged() {
    }

    @Override
    public boolean isWebNote() {
        // True only for a BinderPage of type 20; files and other entities give false.
        EntityBase entityBase = getCurrentPage();
        if (entityBase instanceof BinderPage) {
            return ((BinderPage) entityBase).getType() == 20;
        }
        return false;
    }

    @Override
    public boolean isUrlPage() {
        // True only for a BinderPage of type 60; anything else gives false.
        EntityBase entityBase = getCurrentPage();
        if (entityBase instanceof BinderPage) {
            return ((BinderPage) entityBase).getType() == 60;
        }
        return false;
    }

    @Override
    public void onMoreToolsClick(View view) {
        Bundle bundle = new Bundle();
        // The annotation tools config is only passed on when a chat config is set; otherwise the
        // tools screen gets an empty bundle.
        if (chatConfig != null) {
            bundle.putInt("extra_annotation_config", chatConfig.getAnnotationToolsConfig());
        }
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                ToolsFragment.class.getName(), bundle);
    }

    @Override
    public boolean isPaginationEnabled() {
        // Only a BinderPage whose type is not 1 allows pagination; a BinderFile or null gives
        // false.
        EntityBase obj = getCurrentPage();
        if (obj instanceof BinderPage) {
            int pageType = ((BinderPage) obj).getType();
            return pageType != 1;
        }
        return false;
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);

        // In sign stages 1 and 4 a tap does not close the comments view or notify the action
        // panel.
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

    @Override
    public void onPlayVideo(String url, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", url, fileName);
        // A null or empty url is ignored; the application context is used, so playback does not
        // depend on this fragment's activity.
        if (!TextUtils.isEmpty(url)) {
            Context context = ApplicationDelegate.getContext();
            Uri uri = Uri.parse(url);
            UIDevice.playVideo(context, uri);
        }
    }

    @Override
    public void onPlayAudio(String url) {
        Log.i("PageView", "onPlayAudio(), url={}", url);
        // A null or empty url is ignored, as for video.
        if (!TextUtils.isEmpty(url)) {
            Context context = ApplicationDelegate.getContext();
            Uri uri = Uri.parse(url);
            UIDevice.playAudio(context, uri);
        }
    }

    @Override
    public void onSignButtonPressed() {
        // The flag passed tells the presenter whether the file already carries annotations.
        if (!presenter.hasAnnotationOnFile(getCurrentPage())) {
            presenter.startSignWithAnnotation(getCurrentPage(), false);
        } else {
            presenter.startSignWithAnnotation(getCurrentPage(), true);
        }
    }

    @Override
    public void onAssignFieldCancel() {
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_leave) + " " + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                R.string.Leave, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // The sign file is deleted before the page closes, so leaving drops all
                        // assigned fields.
                        presenter.deleteSignFile();
                        onPageCloseClick(null);
                        onEditMode(false);
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    @Override
    public void onAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        // As in onSignConfirm, the pending element must be finished before the assign step
        // completes; an error stops the flow.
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

    @Override
    public void onBeforeSignClose() {
        // Anonymous signers whose turn it is get the cancel popup; everyone else closes straight
        // away and leaves edit mode.
        if (mBinder.isAnonymousBinder() && isMyTurnToSign()) {
            popupWindow = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation(mRootView.findViewById(R.id.fl_page_background), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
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

    @Override
    public void onBeforeSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(mBinder);
        BinderFileVO binderFileVO = new BinderFileVO();
        // Requires the presenter to hold a current sign file; only its ids travel in the bundle.
        binderFileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
        binderFileVO.setItemId(presenter.getCurrentSignFile().getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        bundle.putBoolean("key_anonymous_sign", mBinder.isAnonymousBinder());
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), bundle);
        // The signing screen is started first, then this activity is finished, so the user does
        // not return to this pager from it.
        getActivity().finish();
    }

    @Override
    public void onSignCancel() {
        // Anonymous binders always get the popup, without checking whose turn it is; others must
        // confirm, and confirming discards the signed elements.
        if (mBinder.isAnonymousBinder()) {
            popupWindow = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation(mRootView.findViewById(R.id.fl_page_background), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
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

    @Override
    public void onSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        // A selected element is finished asynchronously first; submission only happens once it
        // succeeds, and on error the progress is hidden and nothing is submitted.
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

    @Override
    public void doneSign() {
        // Both layouts are optional and are only hidden when they have been created.
        if (assignFieldsLayout != null) {
            assignFieldsLayout.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        getPrimaryFragment().doneSign();
        onEditMode(false);
    }

    @Override
    public void onPrevPage() {
        // On the first page nothing moves and only a warning is logged.
        if (mPager.getCurrentItem() > 0) {
            // Finish the selected element while the primary fragment is still the page that owns
            // it; after setCurrentItem the primary fragment is the new page.
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    @Override
    public void onNextPage() {
        if (mPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
            // Same as in onPrevPage: commit the selection before the pager moves to another page.
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

    @Override
    public void onPrevSign() {
        PageFragment pageFragment = getPrimaryFragment();
        // No primary fragment or no previous element leaves the current selection as it is.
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

    @Override
    public void onNextSign() {
        // The button's label doubles as state: while it reads the localized Submit text, "next"
        // submits the signature instead of moving to the next element.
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
            // Sign stage 0 opens the page group of the page's own file; any other stage opens the
            // signature file, and the VO is flagged so the two are told apart.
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
        // The pagination guard at the top only passes when the current page is a BinderPage, so in
        // that path the bundle has already been created by the time the binder is added here.
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));

        // Do not need single file page group
        if (bundle != null && binderFile != null && binderFile.getPageCount() > 1) {
            UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, PageGroupFragment.class, bundle);
        }
    }

    public void confirmAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        doneAssignFieldsConfirmed();
    }

    @Override
    public void doneAssignFieldsConfirmed() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        // The page fragment finishes its fields before the presenter is told assignment is done.
        getPrimaryFragment().doneAssignFields();
        presenter.doneAssignField();
        onEditMode(false);
    }

    @Override
    public void updateSigner() {
        // Posted to the handler, so it runs later; by then the fragment may be detached, hence the
        // activity check.
        handler2.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w("PageView", "updateSigner: activity destoryed!");
                    return;
                }
                String signee = UserNameUtil.getDisplayName((UserObject) AnnotationDataMgr.getInstance().getAssignee());
                // Assignees without a display name are shown by their email instead.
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

    public void showActionBarRightButton(boolean preSignCheck) {
        // Stage 4 honours preSignCheck, stage 1 always enables the check, stage 2 leaves the
        // button untouched, and every other stage uses the single-argument form.
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            actionPanel.showActionBarRightButton(true, preSignCheck);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            actionPanel.showActionBarRightButton(true, true);
        } else if (AnnotationDataMgr.getInstance().getSignStage() != 2) {
            actionPanel.showActionBarRightButton(preSignCheck);
        }
    }

    @Override
    public void closeView() {
        if (mBinder.isAnonymousBinder()) {
            // Anonymous binders announce the decline before the page closes.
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

        // Anonymous binders report completion by local broadcast and close; others navigate to the
        // sign file view.
        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_COMPLETE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            onPageCloseClick(null);
        } else {
            Navigator.navigateToViewSignAtFile(getContext(), mBinder, signFile, false);
            // The adapter is re-set on a later handler pass, after the navigation call has
            // returned.
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setAdapter(mPagerAdapter);
                }
            });
        }
        // The activity log and send screen follow in both branches whenever cosignees were added.
        if (doneWithAddCosignee) {
            PostActivityUtil.postSignatureCreatedActivityLog(signFile, mBinder.getObjectId());
            UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(8), SignSendFragment.class, null);
        }
    }
}
