/*
 * Signature capture screen. Touch events on a SignatureView draw strokes, a color and pen panel
 * changes stroke color and width, and the reset button clears the drawing. It starts from the
 * points, color and width stored in the Startup singleton, so an earlier signature reappears for
 * editing. Done saves the points back to Startup, writes a PNG under the app domain path and posts
 * message 214 with that path. Cancel posts 214 with a null reply. Both close the activity, and
 * rotation stays locked until the activity finishes.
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

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.Startup;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.pageview.annotation.signature.ColorPenPanel;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature.SignatureView;
import com.belrazo.binder.widget.ProgressHud;

import java.io.File;
import java.io.IOException;

public class SignatureFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ActionBarProvider, ColorPenPanel.OnPanelListener {

    private final static String TAG = SignatureFragment.class.getSimpleName();

    private SignatureView signatureView;
    private TextView hintText;

    private ColorPenPanel colorPanel;
    /**
     * These defaults apply when Startup holds no earlier signature or its stored width is 0.
     */
    private int strokeColor = ColorPenPanel.MXCOLORS[0];
    private int strokeWidth = 12;

    @Override
    public ActionBarConfig getActionBarConfig(boolean hasActionBarrifRoot) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                setupActionBar(actionbar);
            }
        };
    }

    protected void setupActionBar(ActionBarView actionbar) {
        actionbar.setTitle(R.string.Signature);
        actionbar.showLeftButtonAsNormal(R.string.Cancel);
        actionbar.showRightButtonAsNormal(R.string.Done);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.lockOrientation(true, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Orientation is unlocked only when the activity itself is finishing, so a destroy without
        // finishing keeps the lock.
        if (getActivity().isFinishing()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signature, container, false);

        rootView.findViewById(R.id.btn_reset).setOnClickListener(this);

        hintText = (TextView) rootView.findViewById(R.id.tv_sign_here);

        signatureView = (SignatureView) rootView.findViewById(R.id.mxv_draw);
        signatureView.setOnTouchListener(this);

        colorPanel = (ColorPenPanel) rootView.findViewById(R.id.mx_colorpanel);
        colorPanel.setOnPanelListener(this);

        colorPanel.setStrokeWidth(strokeWidth);
        signatureView.setStrokeWidth(strokeWidth);
        signatureView.setStrokeColor(strokeColor);

        // A stored signature hides the "sign here" hint and is redrawn with its saved style.
        if (Startup.getInstance().getPoints().size() > 0) {
            hintText.setVisibility(View.GONE);
            // Startup's getWidth value is used as the stroke color and getHeight as the stroke
            // width, matching the color and width that saveSignature stores. A width of 0 falls
            // back to both defaults.
            int color = Startup.getInstance().getWidth();
            int width = Startup.getInstance().getHeight();
            if (width == 0) {
                color = strokeColor;
                width = strokeWidth;
            }
            signatureView.setStrokeColor(color);
            signatureView.setStrokeWidth(width);
            signatureView.initWithPoints(Startup.getInstance().getPoints());
        }

        rootView.findViewById(R.id.btn_reset).setOnClickListener(this);

        return rootView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG , "onTouch event=" + event.getAction());

        boolean done = false;
        // Only down, move and up reach the view. Any other action, such as cancel, returns false
        // without touching the drawing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hint disappears as soon as drawing starts.
                hintText.setVisibility(View.GONE);
                done = signatureView.onTouchBegin(event);
                break;
            case MotionEvent.ACTION_MOVE:
                done = signatureView.onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                done = signatureView.onTouchEnd(event);
                break;
        }

        return done;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            cancelSignature();
        } else if (id == R.id.btn_right_text) {
            saveSignature();
        } else if (id == R.id.btn_reset) {
            if (signatureView != null) {
                signatureView.clear();
            }
            // After a reset the canvas is empty, so the hint comes back.
            hintText.setVisibility(View.VISIBLE);
        }
    }

    protected void cancelSignature() {
        Message m = new Message(214);
        // A null reply marks the signature as cancelled. saveSignature sends the file path here
        // instead.
        m.setReplyTo(null);
        EventBus.getInstance().post(m);
        ProgressHud.dismiss2();
        AppUtils.finishActivity(getActivity());
    }

    protected void saveSignature() {
        // Points and style are stored before the bitmap is written, so they are kept even if no
        // file is produced.
        Startup.getInstance().setSignature(signatureView.getAllPoints(), signatureView.getStrokeColor(), (int) signatureView.getStrokeWidth());

        Bitmap bitmap = signatureView.getSignatureBitmap();

        if (bitmap != null) {
            // The file is named from the current time in milliseconds under the application domain
            // path, for example a name ending in "1700000000000.png".
            String filepath = ApplicationDelegate.getDomain() + String.valueOf(System.currentTimeMillis()) + ".png";
            File f = new File(filepath);
            try {
                if (!f.exists())
                    f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String fname = BitmapUtils.saveBitmapToFileAs(bitmap, f, Bitmap.CompressFormat.PNG);
            // The bitmap is recycled once it is written, so its pixel memory is freed straight
            // away.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            // Message 214 is posted only when the bitmap was written. A null bitmap or a failed
            // write still closes the screen, but without a reply.
            if (fname != null) {
                Log.d(TAG, "onSave filePath=" + fname);
                Startup.getInstance().setSignatureFile(fname);
                Message m = new Message(214);
                m.setReplyTo(fname);
                EventBus.getInstance().post(m);
            }
        }

        ProgressHud.dismiss2();
        AppUtils.finishActivity(getActivity());
    }

    @Override
    public void onColorChanged(int colorId) {
        if (signatureView != null) {
            signatureView.setStrokeColor(colorId);
        }
    }

    @Override
    public void onPenSizeChanged(int width) {
        strokeWidth = width;
        // The pen size also goes into DrawSettings, so the size carries beyond this screen.
        DrawSettings.getInstance().setPointSize(strokeWidth);
        if (signatureView != null) {
            signatureView.setStrokeWidth(width);
        }
    }
}
