/*
 * Hosts an in-app web browser from which the user either bookmarks the current page or captures an
 * image of it. The address field, back, forward and refresh buttons drive the web view. The clip
 * button puts a rectangle-drawing overlay on the page, and the popup shown after a selection
 * captures either that region or the whole visible page. If the screen was opened with one of the
 * two action types below, the image path or URL goes back to the caller in a result Intent;
 * otherwise the presenter creates a file in the folder and the screen closes. The last network URL
 * loaded is kept in GlobalSettings and reloaded the next time the view is created.
 */
package com.belrazo.binder.ui.webclip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.util.Log;

import java.net.URISyntaxException;

import org.parceler.Parcels;

/**
 * One click listener serves the toolbar buttons, the popup's snap buttons and the action bar
 * button. The fragment also receives the web view's keyboard visibility events and the overlay's
 * selection events.
 */
public class WebClipFragment extends MvpFragment<WebClipPresenter> implements SimpleBarConfigurationFactory,
        View.OnClickListener, MXClipWebView.OnKeyboardVisibilityListener, RectDrawView.OnRectSelectedListener {

    private static final String TAG = WebClipFragment.class.getSimpleName();

    /**
     * Passed as the fragment tag when the screen is opened for a result.
     */
    public static final String FRAGMENT_TAG = "WebClipFragment";
    /**
     * Result extra that carries the saved JPEG path when a clip is returned to the caller.
     */
    public static final String ARG_WEB_CLIP_PATH = "web_clip_path";
    /**
     * Result extra that carries the page URL when a bookmark is returned to the caller.
     */
    public static final String ARG_WEB_URL = "web_url";

    /**
     * This action type and the next one, read from the "action_type" argument, switch bookmarking
     * and clipping from creating files to returning an Intent result.
     */
    public static final String ACTION_CREATE_WEB_CLIP_FOR_LIVE_MEET =
            "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET";

    public static final String ACTION_CREATE_WEB_CLIP_FOR_FLOW =
            "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW";

    private ViewGroup rootView;
    private MXClipWebView webView;
    private ImageView clipButton;
    private ImageView bookmarkButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private EditText addressField;
    private FrameLayout clipFrameLayout;

    /**
     * Set only while the selection overlay is on screen; removeRectView clears it.
     */
    private RectDrawView rectDrawView;
    /**
     * Stored in the overlay's coordinates, which are those of the web view's parent. Left may
     * exceed right and top may exceed bottom, and the snap-area branch handles both cases.
     */
    private Rect selectedRect;
    /**
     * A new popup is built on every selection, so this always refers to the latest one.
     */
    private PopupWindow controlPopup;

    /**
     * Stays null when the screen is opened through showForResult or through show without a folder.
     */
    private BinderFolder folder = null;
    private WebClipPresenter presenter;
    private ProgressBar progressBar;

    /**
     * Copies each entity into a VO wrapped with Parceler under the keys that onCreate unwraps. A
     * null argument simply leaves its key out. No action type is set, so the screen creates files
     * rather than returning results.
     */
    public static void show(UserBinder currentBinder, BinderFolder folder) {
        Bundle args = new Bundle();
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
        }

        if (currentBinder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(currentBinder);
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }

        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.WEB_CLIP_ACTIVITY),
                WebClipFragment.class.getName(), args);
    }

    /**
     * Stores only the action type, so onCreate leaves folder null and starts the presenter with a
     * null binder.
     */
    public static void showForResult(Fragment fragment, int requestCode, String actionType) {
        Bundle args = new Bundle();
        args.putString("action_type", actionType);
        UIDevice.showAdaptiveUIForResult(ApplicationDelegate.getContext(), fragment, requestCode,
                Navigator.getActivity(Navigator.WEB_CLIP_ACTIVITY), WebClipFragment.class.getName(), args, FRAGMENT_TAG);
    }

    /**
     * Removes any earlier overlay first, so tapping clip again replaces the overlay rather than
     * stacking a second one.
     */
    private void startRectSelection() {
        removeRectView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rectDrawView = new RectDrawView(getActivity());
        clipFrameLayout.addView(rectDrawView, lp);
        rectDrawView.setOnRectSelectedListener(this);

        // The bounds use the web view's position inside its parent; the snap-area branch subtracts
        // getLeft and getTop to turn the selection back into web view pixels.
        Rect rect = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
        rectDrawView.setBounds(rect);
        rectDrawView.initRect();
    }

    /**
     * Dismisses the popup before taking the overlay away. It does nothing when no overlay exists,
     * and this includes the popup.
     */
    private void removeRectView() {
        if (rectDrawView != null) {
            if (controlPopup != null && controlPopup.isShowing()) {
                controlPopup.dismiss();
            }
            clipFrameLayout.removeView(rectDrawView);
            rectDrawView = null;
        }
    }

    /**
     * Writes the bitmap as a JPEG plus a thumbnail, both named from the current date and time. If
     * either path comes back empty, it shows an error toast, leaves the screen open and does not
     * recycle the bitmap. On success it recycles the bitmap and either returns the path or hands
     * both files to the presenter.
     */
    private void saveClipBitmap(Bitmap bitmap) {
        // format string for the date time.
        int flags = AndroidUtils.getSystemHourFormat(getActivity()) | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        String fileName = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), flags);
        String newPath = BitmapHelper.saveImage(bitmap, false, Bitmap.CompressFormat.JPEG, ImageUtil.createTempImageFile(fileName));
        String thumbPath = BitmapHelper.createThumbnailImage(bitmap, 0, ImageUtil.createTempImageFile("Thumb_" + DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), flags)));
        if (TextUtils.isEmpty(newPath) || TextUtils.isEmpty(thumbPath)) {
            Log.e(TAG, "Can't process the bitmap for webclip.");
            Toast.makeText(getActivity(), R.string.Error, Toast.LENGTH_LONG).show();
        } else {
            if (getActionType() != null &&
                    (getActionType().equals(ACTION_CREATE_WEB_CLIP_FOR_LIVE_MEET)
                            || getActionType().equals(ACTION_CREATE_WEB_CLIP_FOR_FLOW))) {
                // Only the full image path is returned in result mode; the thumbnail is not passed
                // on.
                Intent data = new Intent();
                data.putExtra(ARG_WEB_CLIP_PATH, newPath);
                bitmap.recycle();
                finishWithResult(data);
            } else {
                if (presenter != null) {
                    // The two values of the pair from getImageSize are passed to the presenter in
                    // the same order.
                    Pair<Integer, Integer> imageSize = ImageUtil.getImageSize(newPath);
                    presenter.createImageFile(folder, newPath, null, imageSize.first, imageSize.second, thumbPath, null);
                }
                bitmap.recycle();
                // Closes the screen whether or not a presenter existed.
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        }
    }

    /**
     * Returns null when there are no arguments or when the screen was opened through show, which
     * sets no action type.
     */
    private String getActionType() {
        if (getArguments() == null) return null;
        return getArguments().getString("action_type");
    }

    /**
     * A null Intent maps to RESULT_CANCELED and a non-null one to RESULT_OK.
     */
    private void finishWithResult(Intent data) {
        UIDevice.destroyAdaptiveUIForResult(getActivity(), data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /**
     * Schemes other than http, https and ftp are parsed as intent URIs and launched as browsable
     * links with the component and selector cleared, so the URI alone picks the handling activity.
     * It returns true for these even when parsing or launching fails, so the web view never tries
     * to load them itself. For example "mailto:a@b" returns true, and any URL starting with "http"
     * returns false.
     */
    private boolean openExternalUrl(WebView view, String url) {
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Parse errors and a missing handler are only logged; the page stays where it was.
                this.getContext().startActivity(intent);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the state actually changes. When disabled, the LightingColorFilter multiplies
     * every channel by zero, so the icon is drawn in the disabled color; enabling removes the
     * filter.
     */
    private void setButtonEnabled(ImageView button, boolean enabled) {
        if (button.isEnabled() != enabled) {
            button.setEnabled(enabled);
            ColorFilter colorFilter = enabled ? null : new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor(R.color.button_text_disabled));
            button.setColorFilter(colorFilter);
        }
    }

    /**
     * Unwraps the VOs written by show and creates the presenter here, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserBinder userBinder = null;
        if (getArguments() != null) {
            BinderFolderVO binderFolderVO = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (binderFolderVO != null) {
                this.folder = binderFolderVO.toBinderFolder();
            }
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                userBinder = binderVO.toUserBinder();
            }
        }

        this.presenter = new WebClipPresenterImpl();
        this.presenter.initialize(userBinder);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webclip, container, false);
        webView = (MXClipWebView) view.findViewById(R.id.webview);
        rootView = (ViewGroup) view;
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        clipButton = (ImageView) view.findViewById(R.id.btnClip);
        bookmarkButton = (ImageView) view.findViewById(R.id.btnBookmark);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        forwardButton = (ImageButton) view.findViewById(R.id.btnForward);
        refreshButton = (ImageButton) view.findViewById(R.id.btnRefresh);
        addressField = (EditText) view.findViewById(R.id.txtAddress);
        clipFrameLayout = (FrameLayout) rootView.findViewById(R.id.clipFrameLayout);
        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // Keyboard show and hide events arrive in onVisibilityChange.
        webView.setListener(this);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String sAddress) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", sAddress, view.getUrl());

                if (sAddress == null) {
                    return false;
                }

                if(sAddress.equalsIgnoreCase(view.getUrl())) {
                    webView.clearCache(true);
                    return false;
                }

                if (sAddress.startsWith("http:") || sAddress.startsWith("https:") || sAddress.startsWith("ftp:")) {
                    // can open it
                    view.loadUrl(sAddress);
                    return true;
                } else {
                    return openExternalUrl(view, sAddress);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the web view's own current URL rather than the url parameter, and hides
                // the keyboard once the page is done.
                addressField.setText(webView.getUrl());
                AndroidUtils.hideSoftKeyboard(addressField.getContext(), addressField);

                // Only network schemes are stored, so the page reopened later is always an http,
                // https or ftp address.
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    GlobalSettings.write("WEB_CLIP_LAST_URL", url);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                addressField.setText(webView.getUrl());
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (MXProxyInfoUtil.getInstance().getProxy() != null &&
                        TextUtils.equals(MXProxyInfoUtil.getInstance().getProxy().proxy, host)) {
                    handler.proceed(MXProxyInfoUtil.getInstance().getProxy().name,
                            MXProxyInfoUtil.getInstance().getProxy().pass);
                }
            }

            // The SDK checks in both error overloads mean each failure is handled in one place:
            // this overload acts on M and later, the older one only before M. A failure disables
            // bookmarking until an address is submitted again.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                }
            }
        });

        // Keeps at most one custom view, such as a fullscreen video, together with its callback.
        webView.setWebChromeClient(new WebChromeClient() {

            private CustomViewCallback customViewCallback;
            private View customView;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any other value updates the bar and makes it visible
                // again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView...");
                super.onShowCustomView(view, callback);
                // If a custom view is already shown, the new request is refused at once by
                // reporting it hidden. Otherwise the view is added over the root at full size.
                if (customViewCallback != null) {
                    callback.onCustomViewHidden();
                } else {
                    customView = view;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    rootView.addView(customView, params);
                    customViewCallback = callback;
                }
            }

            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                //Fix android 8.0+ can't get the default video poster
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // A blank 50x50 ARGB bitmap is returned instead of null.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG, "onHideCustomView...");
                super.onHideCustomView();
                // Removes the view and then notifies and clears the callback, so a later
                // onShowCustomView is accepted.
                if (customView != null) {
                    rootView.removeView(customView);
                    customView = null;
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                }
            }
        });
        // The cache-first mode is why shouldOverrideUrlLoading clears the cache before reloading
        // the same address.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // An empty stored value means nothing has been saved yet, so no page is loaded.
        String saveUrl = GlobalSettings.read("WEB_CLIP_LAST_URL", "");
        if (!TextUtils.isEmpty(saveUrl)) {
            addressField.setText(saveUrl);
            Log.d(TAG, "onCreateView, load saveUrl={}", saveUrl);
            webView.loadUrl(saveUrl);
        }

        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                String nextUrl = view.getText().toString();
                if (!nextUrl.toLowerCase().trim().startsWith("http")) {
                    nextUrl = "http://" + nextUrl;
                }
                Log.d(TAG, "onCreateView, onEditorAction, loadUrl={}", nextUrl);
                setButtonEnabled(bookmarkButton, true);
                webView.loadUrl(nextUrl);
                AndroidUtils.hideSoftKeyboard(view.getContext(), view);
                return true;
            }
        });

        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        Bitmap bitmap;
        int id = v.getId();
        if (id == R.id.btnBack) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == R.id.btnForward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == R.id.btnRefresh) {
            Log.d(TAG, "onClick: refresh loadUrl={}", webView.getUrl());
            // Reloads by loading the current URL again.
            webView.loadUrl(webView.getUrl());
        } else if (id == R.id.btnClip) {
            Log.d(TAG, "clip now");
            startRectSelection();
        } else if (id == R.id.btnBookmark) {
            Log.d(TAG, "bookmark: " + webView.getUrl());
            // In result mode the current URL goes back to the caller. Otherwise the presenter
            // creates a URL file titled with the Web_Page string and the screen closes.
            if (getActionType() != null &&
                    (getActionType().equals(ACTION_CREATE_WEB_CLIP_FOR_LIVE_MEET) || getActionType().equals(ACTION_CREATE_WEB_CLIP_FOR_FLOW))) {
                Intent data = new Intent();
                data.putExtra(ARG_WEB_URL, webView.getUrl());
                finishWithResult(data);
            } else {
                if (presenter != null) {
                    presenter.createUrlFile(webView.getUrl(), folder, ApplicationDelegate.getString(R.string.Web_Page));
                }
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        } else if (id == R.id.btnSnapArea) {
            Log.d(TAG, "Snap Area");
            // Renders the visible web view into a bitmap of its own size and then crops it to the
            // selection.
            bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);
            // Converts the selection from parent coordinates to web view pixels and uses the
            // smaller edge on each axis. For example, with the web view at left 0 and top 100, and
            // a selection with left 300, right 100, top 400 and bottom 250, the crop starts at x
            // 100 and y 150 and measures 200 by 150.
            int startX = selectedRect.left - webView.getLeft();

            if (selectedRect.left > selectedRect.right) {
                startX = selectedRect.right - webView.getLeft();
            }

            int startY = selectedRect.top - webView.getTop();

            if (selectedRect.top > selectedRect.bottom) {
                startY = selectedRect.bottom - webView.getTop();
            }

            Bitmap clipBitmap = Bitmap.createBitmap(bitmap, startX, startY, Math.abs(selectedRect.width()), Math.abs(selectedRect.height()));
            saveClipBitmap(clipBitmap);
            // The full bitmap is freed here; saveClipBitmap takes care of the cropped one.
            bitmap.recycle();
            removeRectView();
            controlPopup.dismiss();
        } else if (id == R.id.btnSnapPage) {
            Log.d(TAG, "Snap Page");
            // Captures only what the web view currently shows, not the whole scrollable page.
            // saveClipBitmap recycles this bitmap on success.
            bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);
            saveClipBitmap(bitmap);
            removeRectView();
            controlPopup.dismiss();
        } else if (id == R.id.btnCancel) {
            removeRectView();
            controlPopup.dismiss();
        } else if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            clipButton.setVisibility(View.GONE);
            bookmarkButton.setVisibility(View.GONE);
        } else {
            clipButton.setVisibility(View.VISIBLE);
            bookmarkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelected(Rect rect) {
        Log.d(TAG, "Rect = " + rect);
        selectedRect = rect;

        controlPopup = new PopupWindow(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.popup_clip_control, null);
        controlPopup.setContentView(view);
        controlPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        controlPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fully transparent background replaces the default popup frame.
        controlPopup.setBackgroundDrawable(new ColorDrawable(0));
        controlPopup.setOutsideTouchable(false);
        controlPopup.setFocusable(false);

        // The content has to be measured before showing it, because the position depends on its
        // measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int y = rect.top - rectDrawView.ballHeight / 2;
        if (y < view.getMeasuredHeight() / 2) {
            y = view.getMeasuredHeight() / 2;
        }
        controlPopup.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, (rect.right + rect.left - view.getMeasuredWidth()) / 2, y);
        view.findViewById(R.id.btnSnapArea).setOnClickListener(this);
        view.findViewById(R.id.btnSnapPage).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onStartMove() {
        if (controlPopup != null && controlPopup.isShowing()) {
            controlPopup.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (controlPopup != null && controlPopup.isShowing()) {
            controlPopup.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isTablet) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                String barTitle = getString(R.string.web);
                actionBarView.showRightButtonAsBold(R.string.Cancel);
                actionBarView.hideLeftButton();
                actionBarView.setTitle(barTitle);
            }
        };
    }

}
