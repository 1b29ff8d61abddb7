/*
 * A WebView-based rich-text editor for HTML notes. After each page load, an editor script from
 * assets is injected, and toolbar buttons run editor commands through JavaScript. The page calls
 * back through a bridge named HtmlEditor. saveHtml stores the current HTML in htmlContent and,
 * after Done, either saves or finishes. updateButtonStatus highlights the formats active at the
 * cursor. Static launchers pack an action type, initial content and optional folder, binder or
 * page into the arguments and open the editor for a result. Saving writes the HTML to a cache file
 * and returns its URI, base name and action; a new note also posts a message so the presenter
 * uploads that file into the folder.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileNameCleaner;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.parceler.Parcels;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Web Editor
 */
public class WEditorFragment extends MvpFragment<WEditorPresenter> implements WEditorView, View.OnClickListener, SimpleBarConfigurationFactory {

    private static final String TAG = WEditorFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = "WEditorFragment";
    public static final String ACTION_CREATE_WEB_NOTE = "com.belrazo.action.CREATE_WEB_NOTE";
    public static final String ACTION_CREATE_WEB_NOTE_FOR_LIVE_MEET = "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET";
    public static final String ACTION_CREATE_WEB_NOTE_FOR_FLOW = "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW";
    public static final String ACTION_UPDATE_WEB_NOTE = "com.belrazo.action.UPDATE_WEB_NOTE";
    /**
     * Result-intent extra holding the saved file's name without extension, e.g. "Shopping list"
     * for "Shopping list.html".
     */
    public static final String ARG_FILE_NAME = "file_name";

    /**
     * onCreateView looks each id up in the inflated layout, styles it and registers this fragment
     * as its click listener; the found view is used without a null check, so every id must exist
     * in that layout.
     */
    private static final int buttonIds[] = {
            R.id.cw_btn_h1,
            R.id.cw_btn_h2,
            R.id.cw_btn_unordered_list,
            R.id.cw_btn_ordered_list,
            R.id.cw_btn_fg_color,
            R.id.cw_btn_bg_color,
            R.id.cw_btn_bold,
            R.id.cw_btn_italic,
            R.id.cw_btn_strike_through,
            R.id.cw_btn_underline,
            R.id.cw_btn_hr,
            R.id.cw_btn_left_align,
            R.id.cw_btn_center_align,
            R.id.cw_btn_right_align,
            R.id.cw_btn_full_align,
            R.id.cw_btn_indent,
            R.id.cw_btn_outdent,
            R.id.cw_btn_link
    };

    /**
     * Commands the page may report as active that never get the highlighted background in
     * updateToolbarState, even though h1, h2 and the justify commands do have entries in
     * buttonsByCommand.
     */
    private static List<String> formatCommands = Arrays.asList(
            "h1", "h2", "justifyLeft", "justifyCenter", "justifyRight", "justifyFull");

    private MXWebView webView;

    /**
     * Last colors picked; 0 means none picked yet, so the picker then opens at white for
     * background and black for text.
     */
    private int foreColor;
    private int backColor;
    /**
     * Id of the last clicked button; the color dialog callback and updateKeyboard read it later to
     * pick the command and decide whether to refocus the editor.
     */
    private int activeButtonId;
    /**
     * Also cleared at the start of saveWebDoc, so a later saveHtml reply does not save a second
     * time.
     */
    private boolean saveAndExit = false; // save the content when finish
    /**
     * Set by updateModelSync and cleared by saveHtml or an interrupt; the sync loop polls it.
     */
    private boolean waitingForUpdate = false; // Need to wait for the model update

    /**
     * The multiplier's RGB bytes are zero, so each icon pixel's color becomes just the add color
     * while its alpha is kept; this tints icons flat to one color for the enabled and disabled
     * states.
     */
    private LightingColorFilter enabledColorFilter = new LightingColorFilter(0xFF000000, 0x000d6fc7);
    private LightingColorFilter disabledColorFilter = new LightingColorFilter(0xFF000000, 0x00888888);

    /**
     * Maps a view id to its button; commandNames maps a view id to the editor command name;
     * buttonsByCommand is the reverse map without the two list buttons, used for highlighting.
     */
    private Map<Integer, ImageButton> buttons = new HashMap<>();
    private Map<Integer, String> commandNames = new HashMap<>();
    private Map<String, ImageButton> buttonsByCommand = new HashMap<>();
    /**
     * Theme selectableItemBackground, resolved in onCreateView; updateToolbarState resets tracked
     * buttons to it before marking active ones.
     */
    TypedValue selectableBackground;

    /**
     * Starts as the action_content argument and is replaced by each saveHtml reply; getHtmlContent
     * turns null into "".
     */
    private String htmlContent;
    /**
     * Set by updateModel; the next setHtmlContent clears it and, if the WebView is shown, reloads
     * the page from the received HTML.
     */
    private boolean contentPending = false;
    /**
     * Folder a newly created note is uploaded into; null when the launcher passed none, and
     * cleared by cleanup.
     */
    private BinderFolder folder;
    /**
     * Becomes true once a saveHtml reply differs in body HTML from the stored content and stays
     * true until cleanup; it decides whether Done saves or just finishes.
     */
    public boolean isDirty = false;
    private WEditorPresenter presenter;

    /**
     * Receives the message saveWebDoc posts for a new note and asks the presenter to create the
     * web file in folder from the cache path and base name; other action types are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String operation = bundle.getString("action_type");
            String path = bundle.getString("path");
            String name = bundle.getString("file_name");
            // need to upload the new file.
            if (ACTION_CREATE_WEB_NOTE.equals(operation) && presenter != null) {
                presenter.createWebFile(folder, path, name, 0, 0, null);
            }
        }
    };

    /**
     * Fire-and-forget form of evaluateJavascript.
     */
    private void runJavascript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * On KitKat and later the script runs through evaluateJavascript with the callback; older
     * versions load it as a javascript: URL, where the callback is never called.
     */
    private void evaluateJavascript(String script, ValueCallback<String> callback) {
        Log.d(TAG, "runJavascriptCode: {}", script);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, callback);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * The soft keyboard is shown 200 ms after the focus request instead of at once.
     */
    private void requestEditorFocus() {
        webView.requestFocusFromTouch();
        webView.postDelayed(new Runnable() {
            public void run() {
                AndroidUtils.showSoftKeyboard(getActivity(), webView);
            }
        }, 200);
    }

    /**
     * Driven by the page through showIME. Showing always refocuses; a hide request on KitKat and
     * later only refocuses when the last button was a color button, and below KitKat it always
     * refocuses.
     */
    private void updateKeyboard(boolean showing) {
        if (showing) {
            requestEditorFocus();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (activeButtonId == R.id.cw_btn_fg_color ||
                        activeButtonId == R.id.cw_btn_bg_color) {
                    requestEditorFocus();
                }

            } else {
                requestEditorFocus();
            }
        }
    }

    /**
     * Seeds the picker with the remembered color for the active button; if neither color button is
     * active it starts from 0.
     */
    private void showColorPicker() {
        int color = 0;
        if (activeButtonId == R.id.cw_btn_bg_color) {
            color = backColor != 0 ? backColor : Color.WHITE;
        } else if (activeButtonId == R.id.cw_btn_fg_color) {
            color = foreColor != 0 ? foreColor : Color.BLACK;
        }

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // The mask drops alpha and %06X pads to six digits, e.g. 0xFF0000FF becomes
                // "#0000FF".
                String hexColor = String.format("#%06X", (0xFFFFFF & color));

                if (activeButtonId == R.id.cw_btn_fg_color) {
                    foreColor = color;
                    // Remembered so the next picker for this button opens at this color.
                    runJavascript("mx_editor.execCommand('foreColor', '" + hexColor + "');");
                } else if (activeButtonId == R.id.cw_btn_bg_color) {
                    backColor = color;
                    runJavascript("mx_editor.execCommand('hiliteColor', '" + hexColor + "');");
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }

    /**
     * The dialog gets this fragment so it can call insertLink with the entered values.
     */
    private void showLinkDialog() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        DialogFragment fragment = WELinkDialogFragment.newInstance(this);
        fragment.show(fragmentTransaction, "link_edit_dialog");
    }

    /**
     * state is a comma-separated list of active command names, e.g.
     * "bold,insertOrderedList,justifyLeft". Tracked buttons are reset, and H1 and H2 are enabled.
     * Then insertOrderedList disables and greys H1 and H2, bold gets the rounded background,
     * justifyLeft is skipped as a format command, and insertOrderedList finds no tracked button.
     * An empty state splits to one empty string that matches nothing.
     */
    private void updateToolbarState(String state) {
        Log.d(TAG, state);
        String[] commands = state.split(",");

        // Reset first so highlights from the previous cursor position disappear.
        for (ImageButton button : buttonsByCommand.values()) {
            button.setBackgroundResource(selectableBackground.resourceId);
        }

        // H1 and H2 are enabled again on every update and stay disabled only while this state
        // contains a list command.
        buttons.get(R.id.cw_btn_h1).setEnabled(true);
        buttons.get(R.id.cw_btn_h2).setEnabled(true);
        buttons.get(R.id.cw_btn_h1).setColorFilter(enabledColorFilter);
        buttons.get(R.id.cw_btn_h2).setColorFilter(enabledColorFilter);

        for (String command : commands) {

            if (command.equals(commandNames.get(R.id.cw_btn_ordered_list)) || command.equals(commandNames.get(R.id.cw_btn_unordered_list))) {
                buttons.get(R.id.cw_btn_h1).setEnabled(false);
                buttons.get(R.id.cw_btn_h2).setEnabled(false);
                buttons.get(R.id.cw_btn_h1).setColorFilter(disabledColorFilter);
                buttons.get(R.id.cw_btn_h2).setColorFilter(disabledColorFilter);
            }

            if (formatCommands.contains(command)) {
                continue;
            }

            ImageButton button = buttonsByCommand.get(command);
            if (button != null) {
                button.setBackgroundResource(R.drawable.we_round_corner_bg);
            }
        }

    }

    /**
     * Only this exact attribute form is replaced, so the saved file's body is not marked editable.
     */
    private String stripBodyEditable(String html) {
        return html.replace("<body contenteditable=\"true\">", "<body>");
    }

    /**
     * Prepends the marker once; HTML already containing it anywhere is returned unchanged.
     */
    private String ensureDocMarker(String html) {
        if (html.indexOf("<!--WEBDOCFORMOXTRA-->") == -1) {
            return "<!--WEBDOCFORMOXTRA-->" + html;
        }
        return html;
    }

    /**
     * Jsoup's text of the whole parsed document, with markup removed and whitespace collapsed.
     */
    private String extractPlainText(String html) {
        Document doc = Jsoup.parse(html);
        return doc.text();
    }

    /**
     * Inner HTML of the body after Jsoup parsing, so edits are compared without the head and in
     * Jsoup's normalised form.
     */
    private String extractBodyHtml(String html) {
        return Jsoup.parse(html).body().html();
    }

    /**
     * Name priority is the title argument, then the first body child with non-blank text, then a
     * timestamp. A title "Minutes.HTML" is cleaned and kept as is because the suffix check ignores
     * case, while "Minutes" gets ".html". A body starting "<p>  Shopping list </p>" gives
     * "Shopping list.html".
     */
    private String buildFileName(String html) {

        // Use the title if there is
        String name = getTitle();
        if (!TextUtils.isEmpty(name)) {
            if (name.toLowerCase().endsWith(".html")) {
                return FileNameCleaner.cleanFileName(name);
            } else {
                return FileNameCleaner.cleanFileName(name) + ".html";
            }
        }

        Document doc = Jsoup.parse(html);
        for (Node node: doc.body().childNodes()) {
            if (!TextUtils.isEmpty(node.toString())) {
                String text = extractPlainText(node.toString());
                if (text != null && !TextUtils.isEmpty(text.trim())) {
                    name = text.trim();
                    // Cut to the first 50 characters before cleaning.
                    if (name.length() > 50) {
                        name = name.substring(0, 50);
                    }
                    return FileNameCleaner.cleanFileName(name) + ".html";
                }
            }
        }

        // "Note" plus a 14-digit local time down to seconds, used when there is no title and no
        // visible text.
        return "Note" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".html";
    }

    /**
     * Called from saveHtml after Done when the content is dirty. It writes the stored HTML to the
     * cache directory under buildFileName, with contenteditable removed and the marker prepended,
     * using the platform default charset. The result intent is then built in the finally block.
     */
    private void saveWebDoc() {
        saveAndExit = false;
        File file = new File(ApplicationDelegate.getContext().getCacheDir(), buildFileName(getHtmlContent()));

        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(ensureDocMarker(stripBodyEditable(getHtmlContent())).getBytes());
            written = true;
        } catch (IOException e) {
            Log.e(TAG, "Error when saveWebDoc", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // A failed close counts as a failed write, so the editor stays open.
                    written = false;
                    Log.e(TAG, "Error when saveWebDoc - finally", e);
                }
            }

            // Stay in the editor when the file could not be written.
            if (!written) {
                return;
            }

            // Update passes the original arguments back, create also queues the upload, and the
            // flow and live-meet actions only set the action.
            Intent intent = new Intent();
            String actionType = getActionType();
            if (!TextUtils.isEmpty(actionType)) {
                if (ACTION_UPDATE_WEB_NOTE.equals(actionType)) {
                    // Returns title, content and the page entity so the caller can tell which page
                    // was edited.
                    intent.putExtras(getArguments());
                } else if (ACTION_CREATE_WEB_NOTE.equals(actionType)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("path", file.getAbsolutePath());
                    bundle.putString("file_name", FilenameUtils.getBaseName(file.getName()));
                    bundle.putString("action_type", ACTION_CREATE_WEB_NOTE);

                    // The upload runs later from the handler's queue, not inside this call.
                    Message mesage = new Message();
                    mesage.setData(bundle);
                    handler.sendMessage(mesage);
                }
                intent.setAction(actionType);
            }

            // On Android N and later the receiver is granted read and write access to the file URI
            // built by FileUriParser.
            int flags = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                intent.setFlags(flags);
            }
            intent.setData(FileUriParser.fileToUri(getActivity(), file));
            intent.putExtra(ARG_FILE_NAME, FilenameUtils.getBaseName(file.getName()));
            finishWithResult(intent);
        }
    }

    /**
     * Opens the editor with empty content and the flow action. Folder and binder are copied into
     * VOs and wrapped with Parceler so they fit in the Bundle, and the result goes back to from
     * with requestCode. The three create launchers differ only in the action type.
     */
    public static void createWebNoteForFlow(Context ctx, Fragment from,
                                            int requestCode, BinderFolder folder, UserBinder binder) {

        Bundle bundle = new Bundle();
        bundle.putString("action_content", "");
        bundle.putString("action_type", ACTION_CREATE_WEB_NOTE_FOR_FLOW);

        if(folder!=null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            bundle.putParcelable("BinderFolderVO", Parcels.wrap(vo));
        }

        if(binder!=null){
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }

        UIDevice.showAdaptiveUIForResult(ctx, from, requestCode, Navigator.getActivity(Navigator.WEB_NOTE_ACTIVITY), WEditorFragment.class.getName(), bundle, FRAGMENT_TAG);
    }

    /**
     * Same as createWebNoteForFlow but tagged with the live-meet action.
     */
    public static void createWebNoteForLiveMeet(Context ctx, Fragment from, int requestCode, BinderFolder folder, UserBinder binder) {
        Bundle bundle = new Bundle();
        bundle.putString("action_content", "");
        bundle.putString("action_type", ACTION_CREATE_WEB_NOTE_FOR_LIVE_MEET);

        if(folder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            bundle.putParcelable("BinderFolderVO", Parcels.wrap(vo));
        }

        if(binder != null){
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }

        UIDevice.showAdaptiveUIForResult(ctx, from, requestCode, Navigator.getActivity(Navigator.WEB_NOTE_ACTIVITY), WEditorFragment.class.getName(), bundle, FRAGMENT_TAG);
    }

    /**
     * Same as the other create launchers; only this action makes saveWebDoc queue an upload into
     * the folder.
     */
    public static void createWebNote(Context ctx, Fragment from, int requestCode, BinderFolder folder, UserBinder binder) {
        Bundle bundle = new Bundle();
        bundle.putString("action_content", "");
        bundle.putString("action_type", ACTION_CREATE_WEB_NOTE);

        if(folder!=null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            bundle.putParcelable("BinderFolderVO", Parcels.wrap(vo));
        }
        if(binder!=null){
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }

        UIDevice.showAdaptiveUIForResult(ctx, from, requestCode, Navigator.getActivity(Navigator.WEB_NOTE_ACTIVITY), WEditorFragment.class.getName(), bundle, FRAGMENT_TAG);
    }

    /**
     * Does nothing for null or empty contents. The title feeds the action bar and file name, and
     * the optional page entity travels in the arguments that update and discard results hand back.
     */
    public static void editWebNote(Context ctx, Fragment from, int requestCode, String title, String contents, BinderPageVO entity) {
        if (TextUtils.isEmpty(contents)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("action_type", ACTION_UPDATE_WEB_NOTE);
        bundle.putString("title", title);
        bundle.putString("action_content", contents);
        if(entity != null) {
            bundle.putParcelable("entity", Parcels.wrap(entity));
        }

        UIDevice.showAdaptiveUIForResult(ctx, from, requestCode, Navigator.getActivity(Navigator.WEB_NOTE_ACTIVITY), WEditorFragment.class.getName(), bundle, FRAGMENT_TAG);
    }

    /**
     * Null when the fragment has no arguments.
     */
    private String getActionType() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("action_type");
    }

    /**
     * Null without arguments or title; buildFileName then falls back to the content and the action
     * bar to the Note string.
     */
    private String getTitle() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("title");
    }

    /**
     * When a reload is pending it is posted to the handler, because saveHtml calls this from the
     * JavaScript bridge thread. If the WebView is not shown, the flag is still cleared and
     * onResume shows the content later.
     */
    private void setHtmlContent(String html) {
        htmlContent = html;
        if (contentPending) {
            contentPending = false;
            if (webView != null && webView.isShown()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (webView != null) {
                            ((WebView) webView).loadDataWithBaseURL(null, getHtmlContent(), "text/html", "UTF-8", null);
                        }
                    }
                });
            }
        }
    }

    /**
     * A null intent means RESULT_CANCELED; anything else is RESULT_OK.
     */
    private void finishWithResult(Intent data) {
        UIDevice.destroyAdaptiveUIForResult(getActivity(), (data == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }


    /**
     * Reloads the stored HTML on every resume; each load ends in onPageFinished, which injects the
     * editor script again.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        ((WebView) webView).loadDataWithBaseURL(null, getHtmlContent(), "text/html", "UTF-8", null);
        super.onResume();
    }

    /**
     * Asks the page for its HTML; the reply arrives later through saveHtml, which reloads the page
     * if it is still shown.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        updateModel();
        super.onPause();
    }

    /**
     * Hides the keyboard the editor may have opened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AndroidUtils.hideSoftKeyboard(getActivity(), webView);
    }

    /**
     * Arguments are required here. A null action_content becomes "", and since contentPending
     * starts false nothing is reloaded. Folder and binder are optional, and the presenter is
     * initialised with the binder before the view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the action content
        String html = getArguments().getString("action_content");
        setHtmlContent(html != null ? html : "");

        BinderFolderVO vo_folder = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
        if (vo_folder != null) {
            folder = vo_folder.toBinderFolder();
        }

        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        UserBinder binder = null;
        if(vo != null) {
            binder = vo.toUserBinder();
        }

        presenter = new WEditorPresenterImpl();
        presenter.initialize(binder);
    }

    /**
     * Each button is set to 40dp wide, e.g. 80px at density 2.0, and given its command name. The
     * reverse map, web settings, JavaScript bridge and client are then set up, and the presenter
     * receives this view last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_we_editor, container, false);
        webView = (MXWebView) root.findViewById(R.id.cw_wv_editor);

        for (int id : buttonIds) {
            ImageButton button = (ImageButton) root.findViewById(id);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setColorFilter(enabledColorFilter);
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics());
            button.getLayoutParams().width = width;
            button.requestLayout();
            button.setOnClickListener(this);
            buttons.put(id, button);

            if (id == R.id.cw_btn_h1) {
                commandNames.put(id, "h1");
            } else if (id == R.id.cw_btn_h2) {
                commandNames.put(id, "h2");
            } else if (id == R.id.cw_btn_unordered_list) {
                commandNames.put(id, "insertUnorderedList");
            } else if (id == R.id.cw_btn_ordered_list) {
                commandNames.put(id, "insertOrderedList");
            } else if (id == R.id.cw_btn_fg_color) {
                commandNames.put(id, "foreColor");
            } else if (id == R.id.cw_btn_bg_color) {
                commandNames.put(id, "hiliteColor");
            } else if (id == R.id.cw_btn_bold) {
                commandNames.put(id, "bold");
            } else if (id == R.id.cw_btn_italic) {
                commandNames.put(id, "italic");
            } else if (id == R.id.cw_btn_strike_through) {
                commandNames.put(id, "strikeThrough");
            } else if (id == R.id.cw_btn_underline) {
                commandNames.put(id, "underline");
            } else if (id == R.id.cw_btn_hr) {
                commandNames.put(id, "insertHorizontalRule");
            } else if (id == R.id.cw_btn_left_align) {
                commandNames.put(id, "justifyLeft");
            } else if (id == R.id.cw_btn_center_align) {
                commandNames.put(id, "justifyCenter");
            } else if (id == R.id.cw_btn_right_align) {
                commandNames.put(id, "justifyRight");
            } else if (id == R.id.cw_btn_full_align) {
                commandNames.put(id, "justifyFull");
            } else if (id == R.id.cw_btn_indent) {
                commandNames.put(id, "indent");
            } else if (id == R.id.cw_btn_outdent) {
                commandNames.put(id, "outdent");
            } else if (id == R.id.cw_btn_link) {
                commandNames.put(id, "insertHtml");
            }
        }

        // List state is still checked by name in updateToolbarState through commandNames; key
        // order does not matter because every command name is distinct.
        for (int key : commandNames.keySet()) {
            // List buttons are not tracked by command name.
            if (key == R.id.cw_btn_ordered_list || key == R.id.cw_btn_unordered_list) {
                continue;
            } else {
                buttonsByCommand.put(commandNames.get(key), this.buttons.get(key));
            }
        }


        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLightTouchEnabled(true);

        // The page reaches the bridge methods as window.HtmlEditor.
        webView.addJavascriptInterface(new CWJavaScriptInterface(getActivity()), "HtmlEditor");
        webView.setWebViewClient(new EditorWebViewClient());

        selectableBackground = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        presenter.onViewCreate(this);
        return root;
    }

    /**
     * Shows load errors as a toast and consumes every navigation so tapped links stay in the
     * editor; after each load it injects editor.js from assets and starts it.
     */
    class EditorWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            InputStream inputStream = null;
            BufferedReader buffer = null;
            String line = null;
            StringBuilder buf = new StringBuilder();

            try {
                inputStream = view.getContext().getAssets().open("editor.js");
                buffer = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = buffer.readLine()) != null) {
                    buf.append(line).append("\n");
                }

                // The whole script, one line per read line, is run as a single javascript: URL.
                String js = "javascript:" + buf.toString() + "";
                view.loadUrl(js);
            } catch (IOException e) {
                Log.e(TAG, "Error when loading editor.js.", e);
                e.printStackTrace();
            } finally {
                try {
                    if (buffer != null) {
                        buffer.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "onPageFinished()", e);
                }
            }

            // Runs even when reading editor.js failed.
            view.loadUrl("javascript:mx_editor.init();");

            super.onPageFinished(view, url);
        }
    }

    class CWJavaScriptInterface {

        final private WEditorFragment fragment;

        CWJavaScriptInterface(Context context) {
            fragment = WEditorFragment.this;
        }

        @JavascriptInterface
        public void showIME(final boolean visible) {
            if (isDetached())
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateKeyboard(visible);
                }
            });
        }

        @JavascriptInterface
        public void saveHtml(final String html) {
            // Only body HTML is compared, so a reply differing only in the head leaves the note
            // clean.
            if (!fragment.isDirty && html != null) {

                if (!extractBodyHtml(html).equals(extractBodyHtml(getHtmlContent())) )
                    fragment.isDirty = true;
            }

            Log.d(TAG, "set html: {}", html);

            setHtmlContent(html);
            // Releases the polling loop in updateModelSync.
            waitingForUpdate = false;

            // Set only by Done: a dirty note is saved and returned, a clean one finishes with
            // RESULT_CANCELED.
            if (saveAndExit) {
                if (fragment.isDirty) {
                    saveWebDoc();
                } else {
                    fragment.finishWithResult(null);
                }
            }
        }

        /**
         * Used below KitKat only. A collapsed cursor before extentOrigin moves to the end of the
         * input editable. With length 20, a cursor at 5 and origin 12 moves to 20; a cursor at 15
         * or a selection from 5 to 8 is left alone.
         */
        private void checkCursor(int extentOrigin) {
            if (webView == null || webView.inputConnection == null ||
                    webView.inputConnection.getEditable() == null) {
                return;
            }
            int extentEnd = webView.inputConnection.getEditable().length();
            int extentStart = Selection.getSelectionStart(webView.inputConnection.getEditable());

            // Move a collapsed cursor to the end when it is before the given position
            if (extentStart < extentOrigin && extentStart == Selection.getSelectionEnd(webView.inputConnection.getEditable())) {
                Log.d(TAG, "Adjust the position from {} to {}", extentStart, extentEnd);
                webView.inputConnection.setSelection(extentEnd, extentEnd);
            }

        }

        /**
         * state is handed to updateToolbarState on the UI thread; extentOrigin is used only by the
         * cursor check below KitKat.
         */
        @JavascriptInterface
        public void updateButtonStatus(final String state, final int extentOrigin) {
            if (isDetached())
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToolbarState(state);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        checkCursor(extentOrigin);
                    }
                }
            });

        }
    }

    //*********************************************************************************************
    //* UI Part
    //*********************************************************************************************
    @Override
    public void onClick(View v) {
        // Stored first because the color dialog callback and updateKeyboard read it later. The
        // Done id is not in buttonIds, and any other button runs its command by name, e.g.
        // mx_editor.execCommand('bold');.
        activeButtonId = v.getId();
        if (activeButtonId == R.id.cw_btn_fg_color) {
            showColorPicker();
        } else if (activeButtonId == R.id.cw_btn_bg_color) {
            showColorPicker();
        } else if (activeButtonId == R.id.cw_btn_link) {
            showLinkDialog();
        } else if (activeButtonId == R.id.btn_right_text) { // Done
            saveAndExit = true;
            updateModel();
        } else {
            runJavascript("mx_editor.execCommand('" + commandNames.get(activeButtonId) + "');");
        }
    }

    /**
     * An empty title shows the href as link text. Both are escaped, e.g. a title Tom's becomes
     * Tom&#39;s, so it cannot end the quoted script string.
     */
    public void insertLink(String href, String title) {
        if (TextUtils.isEmpty(title)) {
            title = href;
        }
        runJavascript("mx_editor.execCommand('insertHTML', '<a href=\"" + escapeForScript(href) + "\">" + escapeForScript(title) + "</a>');");
    }

    // HTML-encodes the value and escapes backslashes so it fits in a single-quoted script string.
    private static String escapeForScript(String value) {
        // Backslashes are doubled so the page receives one, e.g. a\b is written as a\\b in the
        // literal; a null value becomes the text "null".
        return TextUtils.htmlEncode(String.valueOf(value)).replace("\\", "\\\\");
    }

    /**
     * The title argument or the Note string is shown; the left button is hidden and Done is the
     * bold right button.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration(){
            @Override
            public void configure(ActionBarView actionBar) {
                String title = getTitle();
                if(TextUtils.isEmpty(title)){
                    title = getString(R.string.Note);
                }
                actionBar.showRightButtonAsBold(R.string.Done);
                actionBar.hideLeftButton();
                actionBar.setTitle(title);
            }
        };
    }

    /**
     * Cancels but still returns the original arguments under the update action so the caller can
     * identify the page.
     */
    public void discardChanges() {
        Intent intent = new Intent();
        intent.putExtras(getArguments());
        intent.setAction(ACTION_UPDATE_WEB_NOTE);

        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, intent);
    }

    // Make sure that the model updates.
    public void updateModel() {
        // Set before the request so the reply reloads the page; the script wraps the html
        // element's inner HTML in html tags and passes it to saveHtml, while the callback only
        // logs.
        contentPending = true;
        evaluateJavascript("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');",
                new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "saveHtml done.");
                    }
                });
    }

    /**
     * Blocks the calling thread, polling every 50 ms, until saveHtml clears the flag or the thread
     * is interrupted; it does not set contentPending, so the reply does not reload the page.
     */
    public void updateModelSync() {
        waitingForUpdate = true;
        evaluateJavascript("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", null);

        while (waitingForUpdate) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                waitingForUpdate = false;
                Log.e(TAG, "updateModelSync", e);
            }
        }
    }

    /**
     * Never returns null, so callers can compare and write the result directly.
     */
    public String getHtmlContent() {
        return (htmlContent == null) ? "" : htmlContent;
    }

    /**
     * Drops the upload folder and the dirty flag while holding the fragment's lock.
     */
    public synchronized void cleanup() {
        folder = null;
        isDirty = false;
    }
}
