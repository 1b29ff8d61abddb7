package com.belrazo.binder.ui.pageview;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SelectSignersFragment;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Pager fragment that adds signing, position comments and clip recording to AbsPagerFragment,
 * acting as the view and listener for many panels and services.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements
        OnActionPanelListener,
        ActionPanelCallback,
        a_2.d,
        PagerView,
        AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener,
        BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener,
        OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {

    final Handler handler2 = new Handler();
    PageDetailActionPanel actionPanel;
    PagerPresenter presenter;
    private BelrazoClipClient clipClient;
    private RecordService recordService;

    private boolean awaitingFieldState;
    private PopupWindow popupWindow;
    private boolean stateFlag = false;
    private String[] signerColors;
    private String[] signerHandlerColors;
    private ConstraintLayout contentLayout;

    private String declinerName;

    private EmojiconAutoMentionedTextView mentionInput;
    private View mentionPopupView;
    private MentionedPeopleAdapter mentionAdapter;
    private SigneeListAdapter signeeAdapter;
    private SignFieldButton initialsButton;
    private SignFieldButton initialsButton2;
    private SignFieldButton dateButton;
    private SignFieldButton dateButton2;
    private SignFieldButton checkboxButton;

    private int cameraState = 0;

    /**
     * The page is loaded and shown only after the presenter finishes initSign, and only while the
     * fragment is still attached. On error the failure is only logged, and edit mode stays on.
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

    public void startContinuePrepSign(SignatureFile signFile) {
        loadSignFile(signFile);
        startAssignFields(signFile);
    }

    public void startViewSignFile(final SignatureFile signFile) {
        // A sign status of 40 sets the declined flag. Nothing here clears a flag set by an earlier
        // file.
        AnnotationDataMgr.getInstance().setSignStage(3);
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
        // An anonymous binder hides the action panel and skips the idle handler and button checks.
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            actionPanel.hideActionPanel();
        } else {
            setIdleHandlerEnabled(true);
            checkButtons(signFile);
        }
        // Sign buttons update 100 ms later on handler2, not inline with the panel setup above.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSignButtons(signFile);
            }
        }, 100);
        if (contentLayout != null) contentLayout.setVisibility(View.GONE);
    }

    @Override
    public String getSignaturePath() {
        return presenter.getMySignature();
    }

    @Override
    public String getInitialsPath() {
        return presenter.getMyInitials();
    }

    @Override
    public void onCameraMinimized(View view, int cameraFacing) {
        Log.i("PageView", "onCameraMinimized: facing={}", cameraFacing);
        // The full-screen camera stops before the floating one starts with the same facing.
        // onFloatingWindowMaximized reverses this order.
        stopFullScreenCamera(true);
        startFloatingCamera(cameraFacing);
    }

    public void onFloatingWindowMaximized(View view, int cameraFacing) {
        stopFloatingCamera();
        startFullScreenCamera(cameraFacing);
    }


    @Override
    public void onClick(final View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_close_and_sign_later) {
            onPageCloseClick(null);
            onEditMode(false);
        } else if (v.getId() == R.id.btn_close_and_decline_to_sign) {
            final SignatureFile signFile = presenter.getCurrentSignFile();
            declinerName = UserNameUtil.getActorFullName(signFile.getCreator());
            // The fragment's own arguments are copied, then the sign file and a binder copy are
            // added for DeclineSignReasonFragment. The result returns under request code 125.
            Bundle args = new Bundle(getArguments());
            args.putParcelable("KEY_SIGN_FILE", signFile);
            BinderObjectVO boVO = new BinderObjectVO();
            boVO.copyFrom(mBinder);
            args.putParcelable(BinderObjectVO.class.getSimpleName(), Parcels.wrap(boVO));
            UIDevice.showAdaptiveUIForResult(getActivity(),
                    PagerFragmentImpl.this, 125, Navigator.getActivity(8), DeclineSignReasonFragment.class.getName(), args);
            // The popup is dismissed only after the decline screen has been launched.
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
            // Runs on every tick while recording. The warning threshold 471859200 bytes is 450 MiB
            // (450 × 1048576), so the alert repeats on each tick once past it.
            long currentSize = clipClient.getRecordingFileSize();
            // warn when the clip nears its 500MB size limit
            if (currentSize >= 471859200L) {
                // The size is counted in half-MiB units (524288 bytes) and rounded up to whole MB.
                // For example, 472121344 bytes gives 901 units, and 901 / 2 + 901 % 2 = 451MB.
                int curMB = (int) (currentSize / 524288L);
                actionPanel.showRecordAlert(ApplicationDelegate.getString(R.string.Clip_file_size_alert,
                        String.format("%dMB", curMB / 2 + curMB % 2), String.format("%dMB", 500L)));
                Log.d("PageView", "current size = " + currentSize);
            }
            // 519045120 bytes is 495 MiB (495 × 1048576), so recording pauses a little before the
            // 500MB limit. Past this point the warning above fires on the same tick.
            if (currentSize >= 519045120L) {
                onPauseRec();
                checkButtons(getCurrentPage());
                cameraState = 1;
                setRecording(false);
            }
        }
    }

    @Override
    public void doneCreatePositionComments() {
        // This does nothing unless the comment popup is visible, so repeated calls are harmless.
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

    public void initEmojiconAutoMentionedTextView() {
        mentionPopupView = mRootView.findViewById(R.id.layout_position_comments_layout);
        mentionInput = (EmojiconAutoMentionedTextView) mRootView.findViewById(R.id.et_input_position);
        mentionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        // While the comment input has focus the window resizes for the keyboard;
                        // otherwise it pans.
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
                    // The input's tag must already hold a Bundle with "x" and "y" floats, kept
                    // current by onDragChanged. The coordinates are truncated to int when sent.
                    Bundle bundle = (Bundle) v.getTag();
                    // A fresh BinderPage carries only the binder id and the current page id to
                    // identify the target page.
                    BinderPage currentPage = new BinderPage();
                    currentPage.setObjectId(mBinder.getObjectId());
                    currentPage.setId(getCurrentPage().getId());
                    String comment = ((EditText) v).getText().toString();
                    // Empty text sends nothing and leaves the popup open.
                    if (!TextUtils.isEmpty(comment)) {
                        presenter.createPositionComments(currentPage, (int) bundle.getFloat("x"), (int) bundle.getFloat("y"), comment, null, 0L, MentionedPeopleUtil.getMentionedUserIds(comment, mentionAdapter.getOriginalValues()));
                        doneCreatePositionComments();
                    }
                }
                // Returning false leaves the default IME handling of the action in place.
                return false;
            }
        });
        // Mention suggestions are attached unless the presenter reports a public conversation.
        // With no presenter they are still attached.
        if (presenter == null || !presenter.isPublicConversation())
            mentionInput.setAdapter(mentionAdapter);
        mentionInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence constraint) {
                if (mentionAdapter != null) mentionAdapter.setFilterString(constraint.toString());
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

    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        MentionedPeopleUtil.addBinderMembers(mentionAdapter, members);
    }

    @Override
    public void reloadBots(List<Bot> bots) {
        MentionedPeopleUtil.addBots(mentionAdapter, bots);
    }

    @Override
    public void showValidatingPassword(BinderFile file) {
        super.showProgress();
    }

    @Override
    public void showInvalidPassword(final BinderFile file) {
        if (handler2 != null) {
            // Posted to handler2, so the fragment may be detached by the time it runs; hence the
            // activity check.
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

    @Override
    public void showFile(List<BinderFile> files) {
        Log.d("PageView", "showFile, count={}", files.size());
        // Pages of all files are joined in list order. An empty list still reloads the adapter and
        // selects index 0.
        List<BinderPage> pages = new ArrayList<>();
        for (BinderFile file : files) {
            pages.addAll(file.getPages());
        }
        // Auto reload is turned off before the adapter is reloaded with these pages, and the pager
        // then restarts at the first page.
        mPager.disableAutoReload();
        mPagerAdapter.reload(pages);
        setCurrentItem(0);
        notifyPageSelected(0);
        if (isClipMode()) actionPanel.onClipFileOpened();
    }

    @Override
    public void navigateToFileSelector(Bundle args) {
        com.belrazo.binder.ui.util.UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), SelectFilesFragment.class.getName(), args, SelectFilesFragment.class.getSimpleName());
    }

    @Override
    public void showBinderMemberPrivileges() {
        checkButtons(getCurrentPage());
    }


    @Override
    public void setBookmarkActivated(boolean activated) {
        // Ignored when the fragment is detached or its activity is finishing.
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
     * Updates the shared tag Bundle in place, so the next send uses the dragged position.
     */
    public void onDragChanged(float x, float y) {
        if (mentionInput != null) {
            Bundle bundle = (Bundle) mentionInput.getTag();
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            mentionInput.setTag(bundle);
        }
    }

    public void onPositionChanged(BinderPositionComment comment, float x, float y) {
        if (presenter != null) {
            // Like a new comment, the moved one is addressed by a BinderPage holding only the
            // binder and page ids.
            BinderPage currentPage = new BinderPage();
            currentPage.setObjectId(mBinder.getObjectId());
            currentPage.setId(getCurrentPage().getId());
            presenter.updatePositionComment(currentPage, comment, x, y);
        }
    }

    @Override
    public void pickImage() {
        // The image picker opens only when the last active image is not set on the action panel.
        if (!actionPanel.isLastActiveImage()) super.pickImage();
    }

    @Override
    public void toChooseSignee(SignatureFile signature) {
        // Any element being edited is finished before the signer chooser opens.
        getPrimaryFragment().doneSelectedElement();
        Bundle args = new Bundle();
        args.putString("binder_id", mBinder.getObjectId());
        // The file reference is added only when a sign file is current. The result returns under
        // request code 138.
        if (presenter != null && presenter.getCurrentSignFile() != null) {
            EntityVO vo = new BinderFileVO();
            vo.setObjectId(presenter.getCurrentSignFile().getObjectId());
            vo.setItemId(presenter.getCurrentSignFile().getId());
            args.putParcelable(BinderFileVO.class.getSimpleName(), Parcels.wrap(vo));
        }
        UIDevice.showAdaptiveUIForResult(getActivity(),
                PagerFragmentImpl.this, 138, MXSignActivity.class, SelectSignersFragment.class.getName(), args);
    }

    @Override
    public void onItemClick(final BinderSignee signee, final int position, boolean checked) {
        if (getPrimaryFragment() != null) {
            // When an element is selected and the signee is checked, that element is committed
            // first, and fields are configured only in the completion callback.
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
                // Position 0 is configured after a 50 ms delay, not at once.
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

    @Override
    public void notifyFieldStateChange(int state) {
        super.notifyFieldStateChange(state);
        // A state change ends any wait for field state.
        awaitingFieldState = false;
        switch (state) {
            // State 0 enables all five field buttons. Each other listed state enables one button,
            // and unlisted states change none.
            case 0:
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

    public void checkSigneeHasElement(BinderPageElement element) {
        if (signeeAdapter != null) signeeAdapter.checkSigneeHasElement();
    }

    public void getSelectElement(SvgElement element) {
        // Only sign elements update which signee is selected in the list.
        if (SignUtils.isSignElement(element.getElementType()) && signeeAdapter != null) {
            signeeAdapter.checkSelectSignee(element);
        }
    }

    @Override
    public void setSignFileName(SignatureFile signatureFile) {
        // With no action panel, neither the title nor the sign buttons are updated.
        if (actionPanel != null) {
            actionPanel.setTitle(signatureFile.getName());
            updateSignButtons(signatureFile);
        }
    }
}
