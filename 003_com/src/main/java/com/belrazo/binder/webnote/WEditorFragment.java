/*
 * Runs a rich-text HTML editor inside a WebView: the page is loaded from the shared EditorModel
 * after jsoup sanitizing, editor.js is injected on each page load, and toolbar buttons send
 * execCommand calls to its mx_editor object. Script calls back through the HtmlEditor bridge:
 * saveHtml copies the page HTML into the model and marks it changed when the body differs, and
 * updateButtonStatus highlights active formats. A btn_right_text click sets closeAfterSave before
 * requesting a save, so the bridge then writes the note into the cache directory and finishes the
 * activity with the file URI, or cancels when nothing changed. launchCreate and launchUpdate prime
 * the model before starting the activity.
 */
package com.belrazo.binder.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.EditorModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.FileNameUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.ui.webnote.MXWebView;
import com.belrazo.binder.ui.widget.ActionBarView;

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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

import yuku.ambilwarna.c;

public class WEditorFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider, c {
    /**
     * Resolved from the theme in onCreateView; its resourceId is the drawable refreshButtonStates
     * restores on every highlightable button before marking active ones.
     */
    TypedValue selectableBackground;

    /**
     * Set only by a btn_right_text click and read by saveHtml to decide whether that save ends
     * editing; saveWebDoc clears it.
     */
    private boolean closeAfterSave = false;
    /**
     * Raised by saveHtmlSync before it sends the script, and cleared by saveHtml on the bridge
     * thread or by an interrupt, either of which ends the wait loop.
     */
    private boolean saving = false;

    private static final String TAG = WEditorFragment.class.getSimpleName();

    /**
     * Last colors chosen; 0 means none yet, and showColorPicker then opens on black for text and
     * white for highlight.
     */
    private int foregroundColor;
    private int backgroundColor;

    /**
     * Kept because the picker answers later: the color method and showKeyboardIfNeeded read it to
     * tell which button started the action.
     */
    private int currentButtonId;

    /**
     * LightingColorFilter multiplies each RGB channel by the first value's RGB part, here 0, then
     * adds the second, so every icon pixel becomes 0x0D6FC7 while its alpha is kept.
     */
    private LightingColorFilter enabledFilter = new LightingColorFilter(0xFF000000, 0x0D6FC7);
    private LightingColorFilter disabledFilter = new LightingColorFilter(0xFF000000, 0x888888);
    private MXWebView webView;

    /**
     * Each id here is looked up in the inflated layout, given a command name and stored in
     * buttonsById in onCreateView, so the layout must contain every one.
     */
    private static final int[] buttonIds = new int[]{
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
            R.id.cw_btn_link,
    };

    private Map<Integer, ImageButton> buttonsById = new HashMap<>();

    /**
     * Button id to mx_editor command name; onClick never sends the color and link entries, since
     * it handles those buttons separately, but their names still key buttonsByCommand.
     */
    private Map<Integer, String> commandsById = new HashMap<>();

    /**
     * Command name to button, for names in the state string; the two list buttons are left out, so
     * a list state never highlights them.
     */
    private Map<String, ImageButton> buttonsByCommand = new HashMap<>();

    /**
     * Publishes the view to the model and reloads the stored content on every resume; each load
     * fires onPageFinished, which injects editor.js again.
     */
    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        EditorModel.getInstance().webView = webView;
        // sanitizeHtml rebuilds the document from the body, so tags outside its whitelist never
        // reach the page.
        webView.loadDataWithBaseURL(null, sanitizeHtml(EditorModel.getInstance().getContent()), "text/html", "UTF-8", null);
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        requestSave();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AndroidUtils.hideKeyboard(getActivity(), webView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_we_editor, container, false);
        webView = (MXWebView) rootView.findViewById(R.id.cw_wv_editor);
        for (final int id : buttonIds) {
            ImageButton button = (ImageButton) rootView.findViewById(id);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setColorFilter(enabledFilter);
            // 40 dp converted to pixels for this screen, e.g. 80 px at density 2.0.
            button.getLayoutParams().width = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            button.requestLayout();
            button.setOnClickListener(WEditorFragment.this);
            buttonsById.put(id, button);
            if (id == R.id.cw_btn_h1) {
                commandsById.put(id, "h1");
            } else if (id == R.id.cw_btn_h2) {
                commandsById.put(id, "h2");
            } else if (id == R.id.cw_btn_unordered_list) {
                commandsById.put(id, "insertUnorderedList");
            } else if (id == R.id.cw_btn_ordered_list) {
                commandsById.put(id, "insertOrderedList");
            } else if (id == R.id.cw_btn_fg_color) {
                commandsById.put(id, "foreColor");
            } else if (id == R.id.cw_btn_bg_color) {
                commandsById.put(id, "hiliteColor");
            } else if (id == R.id.cw_btn_bold) {
                commandsById.put(id, "bold");
            } else if (id == R.id.cw_btn_italic) {
                commandsById.put(id, "italic");
            } else if (id == R.id.cw_btn_strike_through) {
                commandsById.put(id, "strikeThrough");
            } else if (id == R.id.cw_btn_underline) {
                commandsById.put(id, "underline");
            } else if (id == R.id.cw_btn_hr) {
                commandsById.put(id, "insertHorizontalRule");
            } else if (id == R.id.cw_btn_left_align) {
                commandsById.put(id, "justifyLeft");
            } else if (id == R.id.cw_btn_center_align) {
                commandsById.put(id, "justifyCenter");
            } else if (id == R.id.cw_btn_right_align) {
                commandsById.put(id, "justifyRight");
            } else if (id == R.id.cw_btn_full_align) {
                commandsById.put(id, "justifyFull");
            } else if (id == R.id.cw_btn_indent) {
                commandsById.put(id, "indent");
            } else if (id == R.id.cw_btn_outdent) {
                commandsById.put(id, "outdent");
            } else if (id == R.id.cw_btn_link) {
                // Never sent by onClick, which opens the link dialog instead; the name only
                // matches an active state in refreshButtonStates.
                commandsById.put(id, "insertHtml");
            }
        }

        for (final int id : commandsById.keySet()) {
            // List buttons are skipped so refreshButtonStates never highlights them; it greys the
            // heading buttons instead.
            if (id != R.id.cw_btn_ordered_list && id != R.id.cw_btn_unordered_list) {
                buttonsByCommand.put(commandsById.get(id), buttonsById.get(id));
            }
        }

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLightTouchEnabled(true);

        // Exposes the bridge to page script as window.HtmlEditor, the name the save scripts call.
        webView.addJavascriptInterface(new CWJavaScriptInterface(getActivity()), "HtmlEditor");
        webView.setWebViewClient(new EditorWebViewClient());

        selectableBackground = new TypedValue();
        // resolveRefs true follows the attribute to a drawable resource, so resourceId can be
        // passed to setBackgroundResource.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        return rootView;
    }

    /**
     * Marks the model as pending and asks the page to return its whole document, wrapped again in
     * html tags because innerHTML leaves out the root element. The content arrives through
     * saveHtml; the callback only logs, and before KitKat it is never run.
     */
    public void requestSave() {
        EditorModel.getInstance().pending = true;
        runJavascriptWithCallback("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Logger.debug(TAG, "saveHtml done.");
                    }
                });
    }

    // Blocks until the JavaScript bridge has delivered the current HTML through saveHtml().
    public void saveHtmlSync() {
        // Set before the script is sent, since raising it afterwards could overwrite a reply that
        // had already cleared it.
        saving = true;
        runJavascriptWithCallback("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", null);
        // Polls every 50 ms; bridge methods run on a WebView background thread, so saveHtml can
        // clear the flag while this loop sleeps. An interrupt also ends the wait, without new
        // content.
        while (saving) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                saving = false;
                Logger.error(TAG, "updateModelSync", e);
            }
        }
    }

    private void runJavascript(String code) {
        runJavascriptWithCallback(code, null);
    }

    /**
     * From KitKat, evaluateJavascript runs the code and hands its result to valueCallback; older
     * versions load a javascript: URL and never call the callback.
     */
    private void runJavascriptWithCallback(String code, ValueCallback<String> valueCallback) {
        Logger.debug(TAG, "runJavascriptCode: " + code);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(code, valueCallback);
        } else {
            webView.loadUrl("javascript:" + code);
        }
    }

    private void showKeyboard() {
        webView.requestFocusFromTouch();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showKeyboard(getActivity(), webView);
            }
        }, 200);
    }

    /**
     * Forced requests always open the keyboard; otherwise KitKat and later open it only when the
     * last button pressed was one of the two color buttons, and older versions always do.
     */
    private void showKeyboardIfNeeded(boolean forced) {
        if (forced) {
            showKeyboard();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (currentButtonId == R.id.cw_btn_fg_color || currentButtonId == R.id.cw_btn_bg_color) {
                    showKeyboard();
                }
            } else {
                showKeyboard();
            }
        }
    }

    @Override
    public void onClick(View button) {
        currentButtonId = button.getId();
        // Color and link buttons open dialogs whose callbacks send the command; every other
        // toolbar id sends its mapped name, e.g. bold gives mx_editor.execCommand('bold');.
        if (currentButtonId == R.id.cw_btn_fg_color) {
            showColorPicker();
        } else if (currentButtonId == R.id.cw_btn_bg_color) {
            showColorPicker();
        } else if (currentButtonId == R.id.cw_btn_link) {
            showLinkDialog();
        } else if (currentButtonId == R.id.btn_right_text) {
            closeAfterSave = true;
            requestSave();
        } else {
            runJavascript("mx_editor.execCommand('" + commandsById.get(currentButtonId) + "');");
        }
    }

    @Override
    public void a(yuku.ambilwarna.a dialog) {

    }

    /**
     * Dismisses the dialog, then applies the color with the command of whichever color button
     * opened it, keeping it as that button's next starting color.
     */
    @Override
    public void a(yuku.ambilwarna.a dialog, int color) {
        dialog.dismiss();
        // Masking drops the alpha byte, e.g. 0xFF336699 becomes #336699.
        String colorHex = String.format("#%06X", (0xFFFFFF & color));
        if (currentButtonId == R.id.cw_btn_fg_color) {
            foregroundColor = color;
            runJavascript("mx_editor.execCommand('foreColor', '" + colorHex + "');");
        } else if (currentButtonId == R.id.cw_btn_bg_color) {
            backgroundColor = color;
            runJavascript("mx_editor.execCommand('hiliteColor', '" + colorHex + "');");
        }
    }

    private void showColorPicker() {
        int color = 0;
        if (currentButtonId == R.id.cw_btn_bg_color) {
            color = backgroundColor == 0 ? 0xFFFFFFFF : backgroundColor;
        } else if (currentButtonId == R.id.cw_btn_fg_color) {
            color = foregroundColor == 0 ? 0xFF000000 : foregroundColor;
        }

        final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        yuku.ambilwarna.a colorPicker = yuku.ambilwarna.a.a(color, 16973835);
        colorPicker.a(this);
        colorPicker.show(ft, "color_picker_dialog");
    }

    /**
     * An empty or null title falls back to the URL, e.g. url x and no title give <a
     * href="x">x</a>. The values are placed inside a single-quoted script string as given.
     */
    public void insertLink(String url, String title) {
        if (TextUtils.isEmpty(title)) {
            title = url;
        }
        runJavascript("mx_editor.execCommand('insertHTML', '<a href=\"" + url + "\">" + title + "</a>');");
    }

    private void showLinkDialog() {
        final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The dialog keeps this fragment as its editor and calls insertLink when Insert is
        // pressed.
        LinkDialogFragment linkDialog = LinkDialogFragment.newInstance(this);
        linkDialog.show(ft, "link_edit_dialog");
    }


    /**
     * state is a comma-separated list of active commands, e.g. bold,insertUnorderedList: every
     * highlightable button is reset and both headings enabled, then bold gets the rounded
     * background while the list name disables and greys h1 and h2. Names in formatCommands and
     * unknown names change no background.
     */
    private void refreshButtonStates(String state) {
        Logger.debug(TAG, state);
        String[] states = state.split(",");
        for (ImageButton button : buttonsByCommand.values()) {
            button.setBackgroundResource(selectableBackground.resourceId);
        }
        buttonsById.get(R.id.cw_btn_h1).setEnabled(true);
        buttonsById.get(R.id.cw_btn_h2).setEnabled(true);
        buttonsById.get(R.id.cw_btn_h1).setColorFilter(enabledFilter);
        buttonsById.get(R.id.cw_btn_h2).setColorFilter(enabledFilter);
        for (String s : states) {
            if (s.equals(commandsById.get(R.id.cw_btn_ordered_list)) || s.equals(commandsById.get(R.id.cw_btn_unordered_list))) {
                buttonsById.get(R.id.cw_btn_h1).setEnabled(false);
                buttonsById.get(R.id.cw_btn_h2).setEnabled(false);
                buttonsById.get(R.id.cw_btn_h1).setColorFilter(disabledFilter);
                buttonsById.get(R.id.cw_btn_h2).setColorFilter(disabledFilter);
            }
            if (!formatCommands.contains(s)) {
                ImageButton btn = buttonsByCommand.get(s);
                if (btn != null) {
                    btn.setBackgroundResource(R.drawable.we_round_corner_bg);
                }
            }
        }
    }

    private static List<String> formatCommands = Arrays.asList("h1", "h2", "justifyLeft", "justifyCenter", "justifyRight", "justifyFull");

    /**
     * Its JavascriptInterface methods are called from page script on a WebView background thread,
     * so any view work is posted with runOnUiThread.
     */
    class CWJavaScriptInterface {
        private Context context;

        CWJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showIME(final boolean forced) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showKeyboardIfNeeded(forced);
                }
            });
        }

        @JavascriptInterface
        public void saveHtml(String content) {
            // ready is only ever set here, when the body markup differs, so markup-only changes
            // such as making a word bold set it too. A null content still overwrites the model.
            if (!EditorModel.getInstance().ready) {
                // Comparing body HTML ignores everything outside the body, e.g. an empty model and
                // <html><head></head><body></body></html> both give an empty body, so a blank note
                // stays unchanged.
                if (content != null && !toBodyHtml(content).equals(toBodyHtml(EditorModel.getInstance().getContent()))) {
                    EditorModel.getInstance().ready = true;
                }
            }
            Logger.debug(TAG, "set html: " + content);
            EditorModel.getInstance().setContent(content);
            // Clearing the flag releases the saveHtmlSync wait; the model already holds the new
            // content by then.
            saving = false;
            if (closeAfterSave) {
                // With no change the editor closes with RESULT_CANCELED and writes no file.
                if (EditorModel.getInstance().ready) {
                    saveWebDoc();
                } else {
                    finishWithResult(null);
                }
            }
        }

        @JavascriptInterface
        public void updateButtonStatus(final String state, final int cursor) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshButtonStates(state);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        checkCursor(cursor);
                    }
                }
            });
        }

        /**
         * If the keyboard connection's selection is collapsed and behind the script's cursor, it
         * moves to the end, e.g. length 12, selection 3 and cursor 7 give selection 12. Without a
         * connection or editable it does nothing.
         */
        private void checkCursor(int cursor) {
            if (webView == null || webView.inputConnection == null || webView.inputConnection.getEditable() == null) {
                return;
            }
            int length = webView.inputConnection.getEditable().length();
            int result = Selection.getSelectionStart(webView.inputConnection.getEditable());
            if (result == Selection.getSelectionEnd(webView.inputConnection.getEditable())) {
                if (result < cursor) {
                    Logger.debug(TAG, "Adjust the position from " + result + " to " + length);
                    webView.inputConnection.setSelection(length, length);
                }
            }
        }
    }

    class EditorWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Returning true cancels every navigation, so a tapped link in the note never leaves the
         * editor page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reads the editor.js asset line by line and injects it as one javascript: URL, then
            // calls mx_editor.init(); init is sent even when reading failed.
            StringBuilder buf = new StringBuilder();
            InputStream json = null;
            BufferedReader in = null;
            try {
                json = view.getContext().getAssets().open("editor.js");
                in = new BufferedReader(new InputStreamReader(json));
                String str;
                while ((str = in.readLine()) != null) {
                    // readLine drops line breaks, and adding them back keeps a // comment from
                    // swallowing the code after it.
                    buf.append(str).append("\n");
                }
                view.loadUrl("javascript:" + buf.toString() + "");

            } catch (IOException e) {
                Logger.error(TAG, "Error when loading editor.js.", e);
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (json != null)
                        json.close();
                } catch (IOException ignore) {
                }
            }
            view.loadUrl("javascript:mx_editor.init();");
            super.onPageFinished(view, url);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isLight) {
        // The title argument, else the Note string, becomes the bar title; the right button is
        // labelled Done.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                String title = getTitleArgument();
                if (TextUtils.isEmpty(title)) {
                    title = getString(R.string.Note);
                }
                actionBar.showRightButtonAsNormal(R.string.Done);
                actionBar.showRightButton();
                actionBar.setTitle(title);
            }
        };
    }

    private String stripEditableAttribute(String s) {
        // Matches only this exact tag text, so a body with other attributes or spacing keeps
        // contenteditable in the saved file.
        return s.replace("<body contenteditable=\"true\">", "<body>");
    }

    // Prefixes the marker comment that identifies the file as a web note.
    private String addWebDocMarker(String s) {
        // Checked first so an updated note that already has the marker does not get a second one.
        if (s.indexOf("<!--WEBDOCFORMOXTRA-->") == -1) {
            return "<!--WEBDOCFORMOXTRA-->" + s;
        }
        return s;
    }

    private String toPlainText(String s) {
        return Jsoup.parse(s).text();
    }

    private String toBodyHtml(String s) {
        return Jsoup.parse(s).body().html();
    }

    /**
     * Returns null for null, else a full document rebuilt from the body's allowed content: jsoup's
     * relaxed set plus the listed tags, style and align on every tag, and color, face and size on
     * font.
     */
    private static String sanitizeHtml(String s) {
        if (s == null) {
            return null;
        }
        Whitelist whitelist = Whitelist.relaxed()
                .addTags("hr", "font", "s", "strike", "span", "div", "br")
                .addAttributes(":all", "style", "align")
                .addAttributes("font", "color", "face", "size");
        Document cleaned = new Cleaner(whitelist).clean(Jsoup.parse(s));
        return cleaned.outerHtml();
    }

    // Uses the title argument, else the first non-empty text of the body, else a timestamp.
    private String buildFileName(String s) {
        String fileName = getTitleArgument();
        if (!TextUtils.isEmpty(fileName)) {
            // A title already ending in .html, in any case, keeps that ending.
            if (fileName.toLowerCase().endsWith(".html")) {
                return FileNameUtils.toSafeFileName(fileName);
            } else {
                return FileNameUtils.toSafeFileName(fileName) + ".html";
            }
        }
        // Otherwise the first body child with non-blank text names the file, trimmed and cut to 50
        // characters, e.g. <p> </p><h1>Shopping list</h1> gives Shopping list, passed through
        // toSafeFileName, plus .html.
        Document doc = Jsoup.parse(s);
        for (Node node : doc.body().childNodes()) {
            if (!TextUtils.isEmpty(node.toString())) {
                String text = toPlainText(node.toString());
                if (text != null && !TextUtils.isEmpty(text.trim())) {
                    text = text.trim();
                    if (text.length() > 50) {
                        text = text.substring(0, 50);
                    }
                    return FileNameUtils.toSafeFileName(text) + ".html";
                }
            }
        }
        // With no usable text the name is Note, a 14-digit local timestamp down to seconds, and
        // .html.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = df.format(new Date());
        return "Note" + date + ".html";
    }

    private void saveWebDoc() {
        closeAfterSave = false;
        FileOutputStream out = null;
        File file = new File(ApplicationDelegate.getContext().getCacheDir(), buildFileName(EditorModel.getInstance().getContent()));
        boolean written = false;
        try {
            out = new FileOutputStream(file);
            // The saved text drops the editable body attribute and gains the marker; getBytes uses
            // the platform default charset.
            String content = addWebDocMarker(stripEditableAttribute(EditorModel.getInstance().getContent()));
            out.write(content.getBytes());
            written = true;
        } catch (IOException e) {
            Logger.error(TAG, "Error when saveWebDoc", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                    written = false;
                    Logger.error(TAG, "Error when saveWebDoc - finally", e2);
                }
            }
            // Stay in the editor when the file could not be written.
            if (!written) {
                return;
            }
            // On success the result carries the file URI and, when given, the launch action; the
            // update action first hands the file to the model through updateContent2.
            Intent data = new Intent();
            String actionType = getActionType();
            if (!TextUtils.isEmpty(actionType)) {
                if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(actionType)) {
                    EditorModel.getInstance().updateContent2(file);
                }
                data.setAction(actionType);
            }
            data.setData(Uri.fromFile(file));

            finishWithResult(data);
        }
    }

    public void finishWithResult(Intent data) {
        // A null intent finishes with RESULT_CANCELED, any other with RESULT_OK.
        AppUtils.setResultAndFinish2(getActivity(), data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /**
     * Both argument getters return null when the fragment was started without arguments.
     */
    private String getActionType() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("action_type");
    }

    private String getTitleArgument() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("title");
    }


    /**
     * Resets the shared model, sets the target and empty content, and starts the editor with the
     * create action and no title, so the file is named from its text; the tag WEditorFragment is
     * what MXWebNoteActivity looks up on Back.
     */
    public static void launchCreate(Context context, Fragment fragment, int requestCode, BoardNode target) {
        EditorModel.getInstance().reset();
        EditorModel.getInstance().setTarget(target);
        EditorModel.getInstance().setContent("");
        Bundle options = new Bundle();
        options.putString("action_type", "com.belrazo.action.CREATE_WEB_NOTE");
        AppUtils.startStackActivityForResult(context, fragment, requestCode, MXWebNoteActivity.class, WEditorFragment.class.getName(), options, "WEditorFragment");
    }

    public static void launchUpdate(Context context, Fragment fragment, int requestCode, String content, String title, BinderStore2 item) {
        EditorModel.getInstance().reset();
        // Returns after the reset without opening anything when there is no content or no item.
        if (TextUtils.isEmpty(content) || item == null) {
            return;
        }
        // The item is told it is being edited and becomes the model's callback before the content
        // is loaded; the title argument later names the saved file.
        item.requestEditor();
        EditorModel.getInstance().setCallback(item);
        EditorModel.getInstance().setContent(content);
        Bundle options = new Bundle();
        options.putString("action_type", "com.belrazo.action.UPDATE_WEB_NOTE");
        options.putString("title", title);
        AppUtils.startStackActivityForResult(context, fragment, requestCode, MXWebNoteActivity.class, WEditorFragment.class.getName(), options, "WEditorFragment");
    }

}
