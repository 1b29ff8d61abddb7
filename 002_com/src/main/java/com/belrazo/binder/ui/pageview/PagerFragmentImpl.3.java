package com.belrazo.binder.ui.pageview;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.AdapterView;

import java.util.List;

import org.parceler.Parcels;

/**
 * Pager fragment that also runs the signing bar (signee list, draggable field buttons, progress
 * and the Next/Submit button) and the floating or full-screen camera used for clip recording.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback, AdapterView.OnItemClickListener, PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    private static final int REQUEST_ENABLE_FLOATING = 109;
    private CameraView cameraView = null;
    PagerPresenter presenter;
    PageDetailActionPanel actionPanel;
    private boolean bindRecordService = false;
    private RecordService recordService;
    private BelrazoClipClient clipClient;
    final Handler handler2 = new Handler();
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
    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingConnection;
    private LinearLayout signFieldContainer;
    private RecyclerView signeeRecyclerView;
    private SigneeListAdapter signeeAdapter;
    private LinearLayout assignFieldsLayout;
    private SignFieldButton signatureButton;
    private SignFieldButton initialsButton;
    private SignFieldButton textButton;
    private SignFieldButton dateButton;
    private SignFieldButton checkboxButton;

    private void updateAccordingToSignStatus() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        // Posted to handler2, so the sign stage is read when the runnable runs, not when this
        // method is called. Stage 1 starts field assignment, stage 2 calls startSign(false), stage
        // 4 calls startSign(true), and any other stage does nothing.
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
     * For a BinderPage whose file has pages, the index and total are counted within that file, not
     * across the pager. For example, pager item 7 that is the third page of a five-page file is
     * labelled as page 3 of 5. Other entities keep the pager-wide numbers and hide the pagination
     * view.
     */
    final void updatePagination() {
        int currentIndex = mPager.getCurrentItem();
        int totalPages = mPagerAdapter.getCount();
        int paginationStart = 0;

        EntityBase entity = mPagerAdapter.getPage(currentIndex);
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage) entity).getFile();
            if (file != null && file.getPageCount() > 0) {
                // If the page is not in getPages(), indexOf returns -1 and the label shows index
                // 0.
                currentIndex = file.getPages().indexOf(entity);
                totalPages = file.getPageCount();
            }

            actionPanel.showPaginationView(true);
        } else {
            actionPanel.showPaginationView(false);
        }
        // The bar's start offset depends on the sign stage: dimen_86 in stage 2, dimen_188 in
        // stage 1, and 0 otherwise.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            paginationStart = ApplicationDelegate.getDimen(R.dimen.dimen_86);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            paginationStart = ApplicationDelegate.getDimen(R.dimen.dimen_188);
        }
        // currentIndex is zero-based, so 1 is added for the label. The second argument is false
        // only when there is exactly one page.
        actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number, currentIndex + 1, totalPages), totalPages != 1, paginationStart);
        actionPanel.updatePaginationButtons(currentIndex, totalPages);
    }

    /**
     * Assumes the pager's parent is a LinearLayout; the cast throws otherwise. The top margin
     * equals the action bar height, so pages start below the bar.
     */
    private void adjustPagerTopMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPager.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
    }

    /**
     * Does nothing until the adapter exists, when there is no current sign file, or when the file
     * has no signees. With selectFirst, the list is hidden and the first signee is selected.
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
     * From API 23 on, if overlay permission is missing, this opens the overlay settings screen and
     * returns without binding. The request code REQUEST_ENABLE_FLOATING identifies that result.
     * The connection is created once and reused until stopFloatingCamera clears it.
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
            if (floatingConnection == null) {
                floatingConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i("PageView", "onServiceConnected");
                        // The service can connect after the fragment has left its activity. In
                        // that case nothing is wired and floatingWindowService stays null.
                        Activity activity = getActivity();
                        if (activity == null) {
                            Log.w("PageView", "onServiceConnected: activity is destroyed!");
                            return;
                        }

                        FloatingWindowService.FloatingWindowBinder binder = (FloatingWindowService.FloatingWindowBinder) service;
                        floatingWindowService = binder.getFloatingWindowService();
                        // This fragment becomes the service's listener, and its camera view is
                        // handed to the clip client through setCameraView.
                        floatingWindowService.setOnFloatingWindowListener(PagerFragmentImpl.this);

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

            // Extras passed to the service: the camera id and the status bar height of the current
            // activity.
            intent.putExtra("cameraId", cameraId);
            intent.putExtra("statusBarHeight", UIDevice.getStatusBarHeight(getActivity()));

            // BIND_AUTO_CREATE creates the service if it is not running. The binding completes
            // asynchronously in onServiceConnected.
            context.bindService(intent, floatingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Requires a connected service; otherwise it only logs. The camera is stopped before
     * unbinding, while the service reference is still usable. stopService is sent even when the
     * connection is already null, so a started instance is ended as well.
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
     * Annotation mode is stopped only after the camera has started and its view is attached. Any
     * exception from the panel finishes the activity in clip mode and is swallowed otherwise.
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
     * The camera view is cleared even if stopCamera throws, so the clip client never keeps a
     * stopped view.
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
     * True only when the file's current signee equals the logged-in signee and that signee's
     * status is 2.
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
     * Keeps the field and the clip client in step; every camera start and stop goes through here.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (clipClient != null)
            clipClient.setCameraView(this.cameraView);
    }

    /**
     * Reads the "binder-clip" argument; returns false when there are no arguments.
     */
    private boolean isClipMode() {
        Bundle bundle = getArguments();
        return bundle != null && bundle.getBoolean("binder-clip", false);
    }

    private Parcelable getFolderArgument() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getParcelable("folder");
        }
        return null;
    }

    /**
     * The file is copied into a BinderFileVO and wrapped with Parceler so it can travel in the
     * dialog's Bundle under "entity". This fragment handles both buttons and supplies the dialog
     * view.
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
     * Selects only when selectFirst is set and the adapter has a signee at position 0. onItemClick
     * is called with false as the last argument.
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
     * Ignored while a field drag is pending (awaitingFieldState is set by any button's
     * long-click). Otherwise it rebuilds all five field buttons in the signee's colors.
     */
    private void configureSignFields(BinderSignee binderSignee, int position) {
        if (awaitingFieldState)
            return;
        if (signFieldContainer != null)
            signFieldContainer.removeAllViews();
        // Both color arrays are loaded once, on first use, and then reused.
        if (signerColors == null)
            signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        if (signerHandlerColors == null)
            signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);
        // The color cycles by signee position, for example position 7 with six colors uses index
        // 1. An empty color array would make the modulo throw.
        int signFieldColor = Color.parseColor(signerColors[position % (signerColors.length)]);
        int signFieldColorHandler = Color.parseColor(signerHandlerColors[position % (signerHandlerColors.length)]);
        binderSignee.getElements();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ApplicationDelegate.getDimen(R.dimen.dimen_12);
        signatureButton = new SignFieldButton(ApplicationDelegate.getContext());
        signatureButton.setLayoutParams(params);
        signatureButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Signature), R.drawable.sign_signature, signFieldColor, signFieldColorHandler, true);
        // Each long-click first finishes the selected element, then starts a drag. The ClipData
        // text names the field type, and the button is passed as local state. Further
        // reconfiguration is then blocked and the button is disabled until the drag is handled.
        signatureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null)
                    getPrimaryFragment().doneSelectedElement();
                ClipData dragClip = ClipData.newPlainText("value", "signature");
                signatureButton.startDrag(dragClip,
                        new View.DragShadowBuilder(view),
                        signatureButton,
                        0);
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
                // The initials field is dragged with the text "ab".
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
        // The signee's actor carries the field colors, initials and anonymous flag. It is stored
        // as the AnnotationDataMgr assignee together with the field color, so fields placed
        // afterwards use them.
        UserObject user = binderSignee.getActor();
        user.setSignFieldColor(signFieldColor);
        user.setSignFieldHandlerColor(signFieldColorHandler);
        user.setInitials(UserNameUtil.getEnglishInitials(user));
        user.setAnonymousUser(binderSignee.isAnonymousSignee());
        AnnotationDataMgr.getInstance().setAssignee(user);
        AnnotationDataMgr.getInstance().setFieldColor(signFieldColor);
    }

    private void findSignViews(View view) {
        contentLayout = (ConstraintLayout) view.findViewById(R.id.sign_bar);
        signItemsTips = (TextView) view.findViewById(R.id.sign_items_tips);
        signProgressText = (TextView) view.findViewById(R.id.sign_progressbar_text);
        progressBar = (ProgressBar) view.findViewById(R.id.sign_progressbar);
        brandingButton = (BrandingButtonWithBorder) view.findViewById(R.id.sign_next_finish_button);
        brandingButton.setOnClickListener(this);
    }

    /**
     * Runs only when the presenter, the current sign file and the logged-in signee all exist. The
     * bar is made visible if it was gone.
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
                        // Progress is scaled by 100 so the animation moves in small steps. For
                        // example, 3 elements give a max of 300, and 2 signed give a target of
                        // 200.
                        progressBar.setMax(signee.getElementCount() * 100);
                        if (signedElements == 0)
                            progressBar.setProgress(signee.getElementCount());
                        else
                            animateProgress(progressBar, signedElements);
                    }
                    if (brandingButton != null) {
                        // The button reads Submit once every element is signed and Next otherwise.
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
     * Animates from the bar's current progress to signedElements × 100 over 1000 ms. No animator
     * is started when the bar is already at that value.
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
}
