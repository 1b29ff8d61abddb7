/*
 * Hosts the signature or initials editor. Arguments read in onCreate select initials mode and
 * anonymous mode, and the presenter is created there, attached in onViewCreated, then initialized.
 * initialize calls back showSignature, which flips to child 0 to show a saved image or child 1 to
 * show the drawing canvas. Touches on the canvas go to SignatureView. onSave either stores a new
 * drawing (cache only when anonymous, upload otherwise), returns the existing path, or deletes the
 * stored item after Clear. It then puts the path in KEY_SIGN_FILE_PATH on the activity result and
 * finishes the activity.
 */
package com.belrazo.binder.ui.pageview.annotation.signature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature.SignatureView;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.io.File;

public class SignatureFragment extends MvpFragment<SignatureEditPresenter> implements SignatureEditView
        , View.OnTouchListener, View.OnClickListener, ColorPenPanel.OnPanelListener, SimpleBarConfigurationFactory {

    private ColorPenPanel colorPenPanel;
    /**
     * Changed by the pen-size panel and applied to the canvas again each time showDrawView runs.
     */
    private int strokeWidth = 12;
    /**
     * True for initials, false for a full signature. Set once from the KEY_IS_INITIAL_EDIT
     * argument.
     */
    private boolean initialEdit = false;
    private TextView hintText;
    private View mRootView;
    private ViewFlipper flipper;
    private ImageView signatureImage;
    private SignatureView signatureView;
    /**
     * Set only by showSignature in the non-anonymous case. onSave returns it when the cached
     * signature path is empty.
     */
    private String currentSignaturePath;

    private void showSavedImage(String path) {
        flipper.setDisplayedChild(0);
        signatureImage.setImageURI(Uri.parse(path));
    }


    /**
     * Child 1 is the drawing canvas. Stroke width and color are set before init, both on first
     * display and after Clear.
     */
    private void showDrawView() {
        flipper.setDisplayedChild(1);
        //set draw paint default.
        signatureView.setStrokeWidth(strokeWidth);
        signatureView.setStrokeColor(Color.BLACK);
        signatureView.init(ApplicationDelegate.getTempFolder(), SdkFactory.getBinderSdk().getUserId(), initialEdit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing arguments bundle leaves both flags false, which means a non-anonymous
        // signature.
        if (getArguments() != null && getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
            initialEdit = true;
        }
        if (getArguments() != null && getArguments().getBoolean("isAnonymous", false)) {
            anonymous = true;
            // Also stored in the shared AnnotationDataMgr, which the presenter's initialize reads.
            // Nothing here sets it back to false.
            AnnotationDataMgr.getInstance().setAnonymousSign(true);
        }
        // The presenter exists before the view does. It is attached in onViewCreated.
        super.mPresenter = new SignatureEditPresenterImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_signature, container, false);

        mRootView.findViewById(R.id.btn_reset).setOnClickListener(this);
        flipper = (ViewFlipper) mRootView.findViewById(R.id.signature_flipper);
        signatureImage = (ImageView) mRootView.findViewById(R.id.iv_signature);
        hintText = (TextView) mRootView.findViewById(R.id.tv_sign_here);
        signatureView = (SignatureView) mRootView.findViewById(R.id.mxv_draw);
        signatureView.setOnTouchListener(SignatureFragment.this);

        colorPenPanel = (ColorPenPanel) mRootView.findViewById(R.id.mx_colorpanel);
        colorPenPanel.setOnPanelListener(this);
        colorPenPanel.setStrokeWidth(strokeWidth);

        // Hides the "sign here" hint if the canvas already holds strokes.
        if (!signatureView.getAllPoints().isEmpty()) {
            hintText.setVisibility(View.GONE);
        }
        mRootView.findViewById(R.id.btn_reset).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must be attached before initialize, because initialize calls showSignature on
        // it.
        super.mPresenter.onViewCreate(SignatureFragment.this);
        super.mPresenter.initialize(initialEdit);
    }


    /**
     * Only DOWN, MOVE and UP are forwarded. Any other action, such as cancel, returns false. The
     * hint is hidden on each touch-down.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean retValue = false;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                hintText.setVisibility(View.GONE);
                retValue = signatureView.onTouchBegin(event);
                break;

            case MotionEvent.ACTION_MOVE:
                retValue = signatureView.onTouchMove(event);
                break;

            case MotionEvent.ACTION_UP:
                retValue = signatureView.onTouchEnd(event);
        }
        return retValue;
    }

    /**
     * Reset only erases the strokes and restores the hint. Clear also sets cleared and switches to
     * the drawing canvas, so a later Done with nothing drawn deletes the stored item.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            dismiss();
        } else if (id == R.id.btn_right_text) {
            onSave();
        } else if (id == R.id.btn_reset) {
            if (signatureView != null) {
                signatureView.clear();
            }
            hintText.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_clear) {
            cleared = true;
            signatureView.clear();
            showDrawView();
        }
    }

    /**
     * Once set it stays true. onSave checks it only when SignatureView.save() reports nothing new
     * to save.
     */
    private boolean cleared;

    protected void dismiss() {
        getActivity().finish();
    }

    /**
     * When save() succeeds, a new drawing exists. A non-empty, existing file is cached (anonymous)
     * or uploaded, and its path is returned as the result. When save() fails, the previous path is
     * returned, or, after Clear, the item is deleted and an empty path is returned.
     */
    protected void onSave() {
        if (this.signatureView.save()) {
            String filePath = this.signatureView.getSignatureImageFile();
            File file;
            if (!TextUtils.isEmpty(filePath) && (file = new File(filePath)).isFile() && file.exists()) {
                if (initialEdit) {
                    // Initials mode checks the shared anonymous flag, while signature mode below
                    // checks the field. onCreate sets both together.
                    if (AnnotationDataMgr.getInstance().isAnonymousSign()) {
                        //anonymous, only update cache.
                        AnnotationDataMgr.getInstance().setMyInitialPath(filePath);
                    } else {
                        super.mPresenter.saveInitials(filePath);
                    }
                } else {
                    if (anonymous) {
                        //anonymous, only update cache.
                        AnnotationDataMgr.getInstance().setMySignaturePath(filePath);
                    } else {
                        super.mPresenter.saveSignature(filePath);
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("KEY_SIGN_FILE_PATH", filePath);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            // The activity finishes even when the file check fails. In that case no result was set
            // here.
            dismiss();

        } else {
            final Intent resultIntent = new Intent();
            // Nothing new was drawn and Clear was not pressed, so the item already shown is
            // returned.
            if (!cleared) {
                //just selected the signature.
                String filePath;
                if (initialEdit) {
                    filePath = AnnotationDataMgr.getInstance().getMyInitialPath();

                } else {
                    filePath = AnnotationDataMgr.getInstance().getMySignaturePath();
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = currentSignaturePath;
                    }
                }
                resultIntent.putExtra("KEY_SIGN_FILE_PATH", filePath);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                dismiss();
            } else {
                //cleared current signature.
                if (!anonymous) {
                    Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {
                        @Override
                        public void onError(int errorCode, String message) {

                        }

                        @Override
                        public void onCompleted(Void response) {
                            if (initialEdit) {
                                AnnotationDataMgr.getInstance().setMyInitialPath(null);
                            } else {
                                AnnotationDataMgr.getInstance().setMySignaturePath(null);
                            }
                            // An empty path in the result tells the caller the item was removed.
                            resultIntent.putExtra("KEY_SIGN_FILE_PATH", "");
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            dismiss();
                        }
                    };
                    if (initialEdit) {
                        super.mPresenter.deleteInitials(callback);

                    } else {
                        super.mPresenter.deleteSignature(callback);
                    }
                } else {
                    // An anonymous user has nothing stored on the service, so only the cached path
                    // is cleared.
                    if (initialEdit) {
                        AnnotationDataMgr.getInstance().setMyInitialPath(null);
                    } else {
                        AnnotationDataMgr.getInstance().setMySignaturePath(null);
                    }
                    resultIntent.putExtra("KEY_SIGN_FILE_PATH", "");
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    dismiss();
                }
            }
        }
    }

    private boolean anonymous;

    @Override
    public void onColorChanged(int color) {
    }

    /**
     * Receives sizes 1..20 from the panel. Storing the size lets showDrawView apply it again after
     * Clear.
     */
    @Override
    public void onPenSizeChanged(int width) {
        strokeWidth = width;
        if (signatureView != null) {
            signatureView.setStrokeWidth(width);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean withTint) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                setActionBar(actionBarView);
            }
        };
    }

    /**
     * The title depends on initialEdit. The left and right buttons are Cancel and Done.
     */
    protected void setActionBar(ActionBarView mActionBarView) {
        if (initialEdit) {
            //Sign or Initials.
            mActionBarView.setTitle(R.string.Initials);
        } else {
            mActionBarView.setTitle(R.string.Signature);
        }
        mActionBarView.showLeftButtonAsNormal(R.string.Cancel);
        mActionBarView.showRightButtonAsBold(R.string.Done);
    }


    /**
     * In anonymous mode the choice rests on the cached signature path, not on the argument, though
     * the argument is what gets displayed. Otherwise an empty path opens the canvas, and a
     * non-empty path is remembered for onSave and shown.
     */
    @Override
    public void showSignature(String path) {

        if (anonymous) {
            if (TextUtils.isEmpty(AnnotationDataMgr.getInstance().getMySignaturePath())) {
                showDrawView();
            } else {
                showSavedImage(path);
            }
        } else {
            if (TextUtils.isEmpty(path)) {
                showDrawView();
            } else {
                currentSignaturePath = path;
                showSavedImage(path);
            }
        }
    }
}
