package com.belrazo.binder.board;

import android.os.Handler;
import android.webkit.WebView;

import com.belrazo.binder.util.Logger;

import java.io.File;

/**
 * Process-wide editor state shared between the editor and its WebView. One instance is created on
 * first use.
 */
public class EditorModel {
    private static EditorModel instance = null;

    /**
     * The Handler binds to the thread that first calls getInstance, so that thread needs a Looper.
     * Posted WebView loads run there.
     */
    private Handler handler = new Handler();
    private String content;

    public String getContent() {
        if (content == null) {
            return "";
        } else {
            return content;
        }
    }

    public void setContent(String content) {
        this.content = content;
        // A pending load is served once: the content goes into the WebView only if it is showing,
        // yet pending is cleared even when it is hidden.
        if (this.pending) {
            this.pending = false;
            if (this.webView != null && this.webView.isShown()) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EditorModel.this.webView != null) {
                            EditorModel.this.webView.loadDataWithBaseURL(null, EditorModel.getInstance().getContent(), "text/html", "UTF-8", null);
                        }
                    }
                });
            }
        }
    }

    public boolean ready = false;
    public boolean pending = false;
    public WebView webView;

    private BinderStore2 callback;

    public void setCallback(BinderStore2 callback) {
        this.callback = callback;
    }

    private BoardNode target;

    public BoardNode getTarget() {
        return this.target;
    }

    public void setTarget(BoardNode target) {
        this.target = target;
    }

    private EditorModel() {
    }

    public synchronized static EditorModel getInstance() {
        if (instance == null) {
            instance = new EditorModel();
        }
        return instance;
    }

    /**
     * Hands the file path to the callback and then notifies it. Without a callback this does
     * nothing. file must be non-null.
     */
    public void updateContent2(File file) {
        if (callback != null) {
            int result = callback.uploadResource(file.getAbsolutePath());
            Logger.info("WEditorModel", "updateContent(), result = " + result);
            callback.removeEditor();
        }
    }

    /**
     * Only target and callback are cleared. Content, webView and the flags survive.
     */
    public synchronized void reset() {
        target = null;
        callback = null;
    }
}
