/*
 * Signature pad. Touch events on the drawing view are forwarded to its touchDown, touchMove and
 * touchUp methods, and a color and pen panel changes stroke color and width. The last saved
 * signature is held in the SignatureManager singleton and is redrawn each time the view is
 * created. Done stores the points, writes the bitmap to a PNG under the app storage path and posts
 * AppEvent 214 with that path. Cancel posts 214 with a null path. Both dismiss any progress dialog
 * and finish the activity.
 */
package com.belrazo.binder.pageview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.board.SignatureManager;
import com.belrazo.binder.event.AppEvent;
import com.belrazo.binder.base.ActionBarConfig;
import com.belrazo.binder.base.ActionBarProvider;
import com.belrazo.binder.base.BaseFragment;
import com.belrazo.binder.page.PageSettings;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageScaleUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.MXColorPenPanel;
import com.belrazo.binder.widget.MXSignatureView;
import com.belrazo.binder.widget.ProgressDialogs;

import java.io.File;
import java.io.IOException;

public class SignatureFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ActionBarProvider, MXColorPenPanel.OnPanelListener {

    private static final String TAG = SignatureFragment.class.getSimpleName();

    private MXSignatureView signatureView;
    private MXColorPenPanel colorPanel;

    /**
     * These defaults start a fresh pad and are the fallback when the stored signature has width 0.
     */
    private int strokeColor = MXColorPenPanel.COLORS[0];
    private int strokeWidth = 12;

    private TextView signHereText;

    @Override
    public ActionBarConfig createActionBarSetup(boolean iconMode) {
        return new ActionBarConfig() {
            @Override
            public void setupActionBar(ActionBarView actionBarView) {
                // initActionBar is protected, so a subclass can change the title and buttons by
                // overriding it.
                SignatureFragment.this.initActionBar(actionBarView);
            }
        };
    }

    protected void initActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Signature);
        actionBarView.showLeftTextButton(R.string.Cancel);
        actionBarView.showRightActionButton(R.string.Done);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceUtils.setKeepScreenOn(true, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keep-screen-on is cleared only when the activity itself is finishing. A destroy without
        // finishing leaves the flag set.
        if (getActivity().isFinishing()) {
            DeviceUtils.setKeepScreenOn(false, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signature, container, false);

        rootView.findViewById(R.id.btn_reset).setOnClickListener(this);

        signHereText = (TextView) rootView.findViewById(R.id.tv_sign_here);
        signatureView = (MXSignatureView) rootView.findViewById(R.id.mxv_draw);
        signatureView.setOnTouchListener(this);

        colorPanel = (MXColorPenPanel) rootView.findViewById(R.id.mx_colorpanel);
        colorPanel.setOnPanelListener(this);
        colorPanel.setStrokeWidth(strokeWidth);

        signatureView.setStrokeWidth(strokeWidth);
        signatureView.setStrokeColor(strokeColor);

        // if has saved data
        if (SignatureManager.getInstance().getPoints().size() > 0) {
            signHereText.setVisibility(View.GONE);
            // get color and width
            int color = SignatureManager.getInstance().getStrokeColor();
            int width = SignatureManager.getInstance().getStrokeWidth();
            // A stored width of 0 counts as no saved style, so both color and width fall back to
            // the field defaults. A nonzero width keeps the stored color as well.
            if (width == 0) {
                color = strokeColor;
                width = strokeWidth;
            }
            signatureView.drawPoints(SignatureManager.getInstance().getPoints(), color, width);
        }

        rootView.findViewById(R.id.btn_reset).setOnClickListener(this);

        return rootView;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // Only down, move and up reach the drawing view. Any other action, such as cancel, returns
        // false. The hint is hidden on the down so it no longer shows over the stroke.
        Log.d(TAG, "onTouch event=" + event.getAction());
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                signHereText.setVisibility(View.GONE);
                handled = signatureView.touchDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                handled = signatureView.touchMove(event);
                break;

            case MotionEvent.ACTION_UP:
                handled = signatureView.touchUp(event);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_text:
                cancel();
                break;
            case R.id.btn_right_text:
                save();
                break;
            case R.id.btn_reset:
                if (signatureView != null)
                    signatureView.clear();
                // Reset clears the strokes and shows the hint again. The signature stored in
                // SignatureManager stays as it is until Done saves again.
                signHereText.setVisibility(View.VISIBLE);
                break;
        }
    }


    protected void cancel() {
        AppEvent event = new AppEvent(214);
        // Cancel posts the same event id as save, and the two differ only by this null path.
        event.setFilePath(null);
        EventBusHolder.getBus().post(event);

        ProgressDialogs.dismiss();

        UiUtils.finishActivity(getActivity());
    }

    protected void save() {
        // Points and style are stored before the bitmap is written, so they are kept even when no
        // bitmap exists or the write returns null.
        SignatureManager.getInstance()
                .setSignature(signatureView.getAllPoints(), signatureView.getStrokeColor(), (int) signatureView.getStrokeWidth());

        Bitmap finalBitmap = signatureView.getSignatureBitmap();
        if (finalBitmap != null) {
            // The file name is the current time in milliseconds, so each save gets a new PNG under
            // the storage path.
            String fileName = String.valueOf(System.currentTimeMillis());
            String filePath = AppContext.getStoragePath() + fileName + ".png";

            File f = new File(filePath);

            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String filePath1 = ImageScaleUtil.saveBitmapToFile(finalBitmap, f, Bitmap.CompressFormat.PNG);
            // The bitmap is recycled once it has been written and is not used after this.
            if (!finalBitmap.isRecycled()) {
                finalBitmap.recycle();
                finalBitmap = null;
            }

            // When saveBitmapToFile returns null, the manager's path is not updated and no event
            // is posted, but the activity still finishes below.
            if (filePath1 != null) {
                Log.d(TAG, "onSave filePath=" + filePath1);

                SignatureManager.getInstance().setFilePath(filePath1);

                AppEvent event = new AppEvent(214);
                event.setFilePath(filePath1);
                EventBusHolder.getBus().post(event);
            }
        }

        // The dialog is dismissed and the activity finished on every path, including a null
        // bitmap.
        ProgressDialogs.dismiss();

        UiUtils.finishActivity(getActivity());
    }


    @Override
    public void onColorSelected(int color) {
        // A color choice goes straight to the view. Unlike width, it is not stored in the
        // strokeColor field or persisted.
        if (signatureView != null)
            signatureView.setStrokeColor(color);
    }

    @Override
    public void onStrokeWidthChanged(int width) {
        // Width is kept in the field and persisted through PageSettings before the view is
        // updated.
        strokeWidth = width;
        PageSettings.getInstance().saveStrokeWidth(width);
        if (signatureView != null)
            signatureView.setStrokeWidth(width);
    }

}
