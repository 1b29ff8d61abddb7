/*
 * Page view for media pages that shows a downloaded background image under a progress overlay and
 * a play button, and forwards playback requests as bus events. init looks up the child layers and
 * creates a MediaPagePresenterImpl. On attach, the view's tag selects the page, the presenter is
 * initialized with it and then given this view, which either starts the background download or
 * shows a cached path. The presenter answers through the MediaPageView methods, and playback
 * status updates are filtered to this page before reaching the presenter.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.BackgroundLayer;
import com.belrazo.core.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MediaPageContainer extends PageContainer
        implements MediaPageView, View.OnClickListener {
    private MediaPagePresenter presenter;

    private BackgroundLayer backgroundLayer;
    private ActionLayer actionLayer;
    private ImageButton playButton;

    public MediaPageContainer(Context context) {
        super(context);
        init();
    }

    public MediaPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag may be a page or a file; a file contributes its first page, and a file with no
        // first page, or any other tag, leaves the presenter without a page or view.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
            presenter.initialize(mPage);
            // initialize has to come first, because onViewCreate throws IllegalStateException when
            // no page was set.
            presenter.onViewCreate(this);
        } else if (tag instanceof BinderFile) {
            BinderPage page = ((BinderFile) tag).getFirstPage();
            if (page != null) {
                mPage = page;
                presenter.initialize(mPage);
                presenter.onViewCreate(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The presenter's view is not cleared here, so download callbacks still reach this
        // container after detach.
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play && presenter != null) {
            presenter.playOnline();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_media_page;
    }

    @Override
    public void showBackground(String path) {
        if (backgroundLayer != null) {
            // The string is turned into a Uri for the image view.
            backgroundLayer.setImageURI(Uri.parse(path));
        }
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    public void setProgress(int pro, int total) {
        if (actionLayer != null) {
            actionLayer.setProgress(pro, total);
        }
    }

    @Override
    public void playVideo(String vectorUrl, String vectorName) {
        // The payload is a map with the keys url and fileName, posted under code 502 on the
        // default bus.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("url", vectorUrl);
        event.put("fileName", vectorName);

        CoreEvent coreEvent = CoreEvent.obtain(this, 502, event);
        EventBus.getDefault().post(coreEvent);
    }

    @Override
    public void playAudio(String url) {
        // Audio sends the URL string itself as the payload, under code 503.
        CoreEvent coreEvent = CoreEvent.obtain(this, 503, url);
        EventBus.getDefault().post(coreEvent);
    }

    protected void init() {
        // These ids must already exist in this view when init runs; playButton is used without a
        // null check.
        backgroundLayer = (BackgroundLayer) super.findViewById(R.id.background);
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        // Each container gets its own presenter, so the cached background path lives only as long
        // as this view.
        presenter = new MediaPagePresenterImpl();
    }

    @Override
    public void onVideoStatusUpdate(BinderPage page, int status, long currentPlayback) {
        // Updates may come for any page; the identity or id match below keeps only this page's.
        if (page == null || mPage == null) {
            return;
        }
        if (page == mPage || TextUtils.equals(page.getId(), mPage.getId())) {
            if (presenter != null) {
                presenter.onVideoStatusUpdate(page, status, currentPlayback);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Leaving view reports status 0, which makes the presenter clear its playing flag
            // before posting the status.
            presenter.onVideoStatusUpdate(mPage, 0, System.currentTimeMillis());
        }
    }
}
