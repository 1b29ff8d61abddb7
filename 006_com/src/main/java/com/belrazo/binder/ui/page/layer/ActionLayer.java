/*
 * Inflates its own layout on construction and exposes the progress bar inside it. Show and hide
 * toggle the bar's visibility, and setProgress sets the maximum before the current value. All four
 * constructors call initView, so the bar field is set before any public method can run.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.core.R;

/**
 * 提供一些动作，比如进度的显示进度等；
 */
public class ActionLayer extends FrameLayout {
    private ProgressBar progressBar;

    public ActionLayer(Context context) {
        super(context);
        initView();
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * 显示加载进度提示；
     */
    public final void show() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * 隐藏加载进度提示；
     */
    public final void hide() {
        // INVISIBLE keeps the bar's layout space reserved, so hiding it does not shift the other
        // children of this frame.
        progressBar.setVisibility(INVISIBLE);
    }

    /**
     * 设置进度
     *
     * @param progress 当前进度
     * @param total 总共进度
     */
    public final void setProgress(int progress, int total) {
        // The maximum is set first because ProgressBar clamps progress to the current max. For
        // example, with max 100, progress 150 and total 200 in the other order would store 100.
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }


    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_layer, this);
        // The inflated layout must contain a view with id progress, or show, hide and setProgress
        // have no bar to act on.
        progressBar = (ProgressBar) super.findViewById(R.id.progress);
    }
}
