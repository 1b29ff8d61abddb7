/*
 * Web clipping screen: a WebView browser with an address field and navigation buttons, whose page
 * can be saved to a board as a URL bookmark or as a captured image. launch stores the board and
 * target node in the ModelHolder singleton before the activity starts; the bookmark and capture
 * paths read them back, post the new item on the EventBus, then finish the activity and reset the
 * holder. Capture goes through a ClipSelectionView overlay whose callbacks show a popup with
 * snap-area, snap-page and cancel buttons; their clicks return to onClick, which uses the rect
 * last saved by onRectSelected.
 */
package com.belrazo.binder.webclip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.ModelHolder;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.prefs.ConfigPrefs;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.ui.webclip.MXClipWebView;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

public class ClipFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider, MXClipWebView.OnKeyboardVisibilityListener, ClipSelectionView.SelectionListener {
    private MXClipWebView webView;
    private ImageView clipButton;
    private ImageView bookmarkButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private EditText addressField;
    private ClipSelectionView selectionView;
    private FrameLayout container;
    /**
     * Last rectangle reported by the selection overlay; read only by the snap-area branch of
     * onClick.
     */
    private Rect selectedRect;
    /**
     * Popup holding the snap controls; rebuilt by every onRectSelected and null until the first
     * one.
     */
    private PopupWindow popup;

    /**
     * The board and target travel through the singleton, not the bundle, which stays empty; they
     * must be set before the activity starts because the fragment reads them only when bookmarking
     * or capturing.
     */
    public static void launch(BoardBase board, BoardNode target){

        ModelHolder.getInstance().setModel(board);
        ModelHolder.getInstance().setTarget(target);
        Bundle bundle = new Bundle();
        AppUtils.startStackActivity(ApplicationDelegate.getContext(), MXWebClipActivity.class, ClipFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webclip, container, false);

        webView = (MXClipWebView) rootView.findViewById(R.id.webview);
        this.clipButton = (ImageView) rootView.findViewById(R.id.btnClip);
        this.bookmarkButton = (ImageView) rootView.findViewById(R.id.btnBookmark);
        this.backButton = (ImageButton) rootView.findViewById(R.id.btnBack);
        this.forwardButton = (ImageButton) rootView.findViewById(R.id.btnForward);
        this.refreshButton = (ImageButton) rootView.findViewById(R.id.btnRefresh);
        this.addressField = (EditText) rootView.findViewById(R.id.txtAddress);
        this.container = (FrameLayout) rootView.findViewById(R.id.clipFrameLayout);
        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        webView.setListener(this);


        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the WebView's current URL and saves the finished URL, so the next
                // onCreateView reopens this page.
                addressField.setText(webView.getUrl());
                AndroidUtils.hideKeyboard(addressField.getContext(), addressField);
                ConfigPrefs.putString("WEBCLIP_LAST_URL", url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                addressField.setText(webView.getUrl());
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                // The HUD stays up for any progress below 100 and is shown only once, because
                // isShowing is checked first.
                if (newProgress == 100) {
                    ProgressHud.dismiss2();
                } else {
                    if (!ProgressHud.isShowing()) {
                        ProgressHud.showEmpty(getActivity());
                    }
                }
                super.onProgressChanged(v, newProgress);
            }
        });
        // On API 19 and up, the default cache mode is used, so an expired copy is fetched again
        // from the network.
        if (Build.VERSION.SDK_INT >= 19) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // Reopens the last finished page; with no saved URL the WebView starts blank.
        String lastUrl = ConfigPrefs.getString("WEBCLIP_LAST_URL", "");
        if (!TextUtils.isEmpty(lastUrl)) {
            addressField.setText(lastUrl);
            webView.loadUrl(lastUrl);
        }

        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView vtv, int actionId, KeyEvent event) {
                String addr = vtv.getText().toString();
                if (!addr.toLowerCase().trim().startsWith("http")) {
                    addr = "http://" + addr;
                }
                webView.loadUrl(addr);
                AndroidUtils.hideKeyboard(vtv.getContext(), vtv);
                return true;
            }
        });

        addressField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnBack) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
        } else if (viewId == R.id.btnForward) {
            if (this.webView.canGoForward()) {
                this.webView.goForward();
            }
        } else if (viewId == R.id.btnRefresh) {
            // Reloads by loading the current URL again.
            this.webView.loadUrl(this.webView.getUrl());
        } else if (viewId == R.id.btnClip) {
            Log.d("ClipActivity", "clip now");
            startSelection();
        } else if (viewId == R.id.btnBookmark) {
            // Saves the page as a named file pointing at its URL under the held target; the
            // activity is finished and the holder reset even when no board is held or no item is
            // created.
            Log.d("ClipActivity", "bookmark: " + this.webView.getUrl());
            BoardBase board = ModelHolder.getInstance().getModel();
            if (board != null) {
                PageGroupItem item = board.createNamedFile(this.webView.getUrl(), ModelHolder.getInstance().getTarget(), ApplicationDelegate.getString(R.string.Web_Page));
                if (null!=item)
                    postClip(item);
            }
            AppUtils.finishActivity(getActivity());
            ModelHolder.getInstance().reset();
        } else if (viewId == R.id.btnSnapArea) {
            Log.d("ClipActivity", "Snap Area");
            // Renders the visible WebView into a bitmap of its size, then cuts out the selected
            // rect relative to the WebView's left and top: with the WebView at left 0, top 120 and
            // a rect from (50,200) to (350,500), the crop starts at (50,80) and is 300 by 300.
            Bitmap image = Bitmap.createBitmap(this.webView.getWidth(), this.webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            this.webView.draw(canvas);
            Bitmap cropppedImage = Bitmap.createBitmap(image, this.selectedRect.left - this.webView.getLeft(), this.selectedRect.top - this.webView.getTop(), this.selectedRect.width(), this.selectedRect.height());
            clipBitmap(cropppedImage);
            // The full capture is recycled only after the crop has been taken from it; clipBitmap
            // recycles the cropped bitmap.
            image.recycle();

            dismissSelection();
            popup.dismiss();
        } else if (viewId == R.id.btnSnapPage) {
            Log.d("ClipActivity", "Snap Page");
            // Only the WebView's own width and height are drawn, so this keeps the visible area,
            // not the whole scrollable page.
            Bitmap bitmap = Bitmap.createBitmap(this.webView.getWidth(), this.webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.webView.draw(canvas);
            clipBitmap(bitmap);
            dismissSelection();
            popup.dismiss();
        } else if (viewId == R.id.btnCancel) {
            dismissSelection();
            popup.dismiss();
        } else if (viewId == R.id.btn_right_text) {
            // Leaves without saving anything.
            AppUtils.finishActivity(getActivity());
        }

    }

    @Override
    public void onVisibilityChange(boolean overflow) {
        if (overflow) {
            this.clipButton.setVisibility(View.GONE);
            this.bookmarkButton.setVisibility(View.GONE);
            return;
        }

        this.clipButton.setVisibility(View.VISIBLE);
        this.bookmarkButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRectSelected(Rect in) {
        Log.d("ClipActivity", "Rect = " + in);

        selectedRect = in;


        popup = new PopupWindow(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_clip_control, null);

        popup.setContentView(layout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(false);
        // Neither focusable nor outside-touchable, so touches outside the popup still reach the
        // overlay and the rect can keep being adjusted.
        popup.setFocusable(false);


        // Measured without constraints first so its natural size is known before it is placed.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Centres the popup over the rect: for a rect from x 100 to 300 and a popup 80 wide, x is
        // (300 + 100 - 80) / 2 = 160, so its middle sits at 200.
        int x = (in.right + in.left - layout.getMeasuredWidth()) / 2;
        // Puts the popup half a handle above the rect's top, but never higher than half its own
        // height: with top 20, handles 40 high and a popup 60 high, y is 20 - 20 = 0, raised to
        // 30.
        int y = in.top - selectionView.handleHeight / 2;
        y = y < layout.getMeasuredHeight()/2 ? layout.getMeasuredHeight()/2  : y;

        // The WebView only supplies the window; x and y are offsets from the window's top left.
        popup.showAtLocation(webView, Gravity.TOP|Gravity.LEFT, x, y);

        // Snap and cancel clicks are handled by onClick alongside the toolbar buttons.
        View.OnClickListener l = this;
        layout.findViewById(R.id.btnSnapArea).setOnClickListener(l);
        layout.findViewById(R.id.btnSnapPage).setOnClickListener(l);
        layout.findViewById(R.id.btnCancel).setOnClickListener(l);

        ImageView iv = (ImageView) layout.findViewById(R.id.arrow);
        iv.setColorFilter(new LightingColorFilter(0xFF000000, 17170446));
    }

    @Override
    public void onSelectionCancelled() {
        if (popup != null)
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // The popup is its own window anchored to the WebView, so it is dismissed here so it does
        // not outlive the view.
        super.onDestroyView();

        if (popup!=null)
            if (popup.isShowing()) {
                popup.dismiss();
            }
    }

    private void startSelection(){
        // Any earlier overlay is removed first, so at most one selection view sits in the
        // container.
        dismissSelection();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        selectionView = new ClipSelectionView(getActivity());
        container.addView(selectionView, params);

        // The listener and the selectionView field must both be set before createHandles, which
        // reports the default rect at once; onRectSelected reads handleHeight from this view and
        // shows the popup as soon as clip is pressed.
        selectionView.setOnRectSelectedListener(this);
        // Bounds are the WebView's edges in its parent's coordinates; setBounds must run before
        // createHandles, which places the default handles from them.
        Rect rect = new Rect(this.webView.getLeft(),
                this.webView.getTop(),
                this.webView.getRight(),
                this.webView.getBottom());
        selectionView.setBounds(rect);
        selectionView.createHandles();

    }

    /**
     * Does nothing when no overlay exists, leaving the popup alone; otherwise it hides the popup
     * and drops the overlay.
     */
    private void dismissSelection(){
        if(selectionView != null){
            if(popup != null){
                if(popup.isShowing()){
                    popup.dismiss();
                }
            }
            // Remove selection view;
            container.removeView(selectionView);
            selectionView = null;
        }
    }

    /**
     * Writes the bitmap twice, once through saveToTempFileWithQuality for the image and once
     * through saveToTempFile for the thumbnail, and only when both paths are non-empty creates a
     * file item sized from the saved image; otherwise it shows an error toast and keeps the
     * activity open.
     */
    private void clipBitmap(Bitmap bitmap){
        String path = BitmapUtils.saveToTempFileWithQuality(bitmap, false);
        String thumbPath = BitmapUtils.saveToTempFile(bitmap);
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(thumbPath)) {
            BoardBase board = ModelHolder.getInstance().getModel();
            if (board != null) {
                Pair<Integer, Integer> size = ImageUtil.getImageSize(path);
                PageGroupItem item = board.createFileWithSizeLong(path,
                        null,
                        size.first,
                        size.second,
                        thumbPath,
                        ModelHolder.getInstance().getTarget());
                if(null!=item)
                    postClip(item);
            }
            // Recycled only after both files are written, so callers must not use the bitmap after
            // this call.
            bitmap.recycle();
            // Finishes and resets even when no board is held, once both files exist.
            AppUtils.finishActivity(getActivity());
            ModelHolder.getInstance().reset();
        } else {
            Log.e("ClipActivity", "Can't process the bitmap for webclip.");
            Toast.makeText(getActivity(),R.string.Error,Toast.LENGTH_LONG).show();
        }
    }

    private void postClip(PageGroupItem item) {
        // Posts the created item as the message's reply-to object so EventBus subscribers receive
        // it.
        Message msg = new Message(224);
        msg.setReplyTo(item);
        EventBus.getInstance().post(msg);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean activityStarted) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                String title = getString(R.string.web);
                actionBarView.showRightButtonAsNormal(R.string.Cancel);
                actionBarView.requestLayout();
                actionBarView.setTitle(title);
            }
        };
    }
}
