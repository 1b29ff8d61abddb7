/*
 * Media page view that shows a background image, a progress action layer and a play button, all
 * driven by a MediaPagePresenterImpl. Attach binds the page from the tag and attaches the view,
 * which starts or reuses the background fetch. Detach detaches the view and unregisters the
 * presenter from the bus. On the next attach, bindPage registers the same presenter again. A play
 * click lets the presenter choose between a download or an open request. The container turns that
 * request into a Message posted on the EventBus with code 502 or 503.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.entity.FileEntity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.ui.message.EventBus;
import com.belrazo.binder.ui.message.Message;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.BackgroundLayer;
import com.belrazo.core.R;

import java.util.HashMap;
import java.util.Map;

public final class MediaPageContainer extends BasePageView implements View.OnClickListener, MediaPageView {

    private BackgroundLayer backgroundLayer;
    private ActionLayer actionLayer;

    /**
     * Created once in the constructor and kept for the life of the view across attach and detach
     * cycles.
     */
    private MediaPagePresenter presenter;

    private ImageButton playButton;

    public MediaPageContainer(Context context) {
        super(context);
        // get sub views
        backgroundLayer = (BackgroundLayer) super.findViewById(R.id.background);
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        presenter = new MediaPagePresenterImpl();
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // attachView starts the background fetch, so the page must be bound before this call. A
        // FileEntity with no first page binds nothing and attaches nothing.
        Object tag = super.getTag();
        if (tag instanceof PageEntity) {
            pageEntity = (PageEntity) tag;
            presenter.bindPage((PageEntity) tag);
            presenter.attachView(this);
        } else if (tag instanceof FileEntity) {
            PageEntity entity = ((FileEntity) tag).getFirstPage();
            if (entity != null) {
                pageEntity = entity;
                presenter.bindPage(entity);
                presenter.attachView(this);
            }
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detachView, fetch callbacks still in flight find a null view and skip their
        // updates.
        presenter.detachView();
        presenter.unregisterBus();
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play) {
            if (presenter != null) {
                presenter.onPlayClicked();
            }
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.layout_media_page;
    }

    @Override
    public final void onTextUpdated(String url) {
        if (backgroundLayer != null) {
            // The URL delivered by the presenter's fetch success, or the cached one, is parsed
            // into a Uri for the background layer.
            backgroundLayer.setImageURI(Uri.parse(url));
        }
    }

    @Override
    public final void onShow() {
        // The presenter calls onShow before a fetch and onHide when it succeeds or fails, so the
        // action layer is visible only while the background is loading.
        if (actionLayer != null) {
            actionLayer.show();
        }
    }

    @Override
    public final void onHide() {
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    @Override
    public final void onPageScrolled(int progress, int max) {
        if (actionLayer != null) {
            actionLayer.setProgress(progress, max);
        }
    }

    @Override
    public final void requestDownload(String url, String name) {
        // The download request carries its target under "url" and its name under "fileName".
        Map<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("fileName", name);

        // The container passes itself as the message source, with the map as the payload.
        Message msg = Message.obtain(this, 502, map);
        EventBus.getInstance().post(msg);
    }

    @Override
    public final void requestOpen(String url) {
        // For an open request the URL itself is the payload.
        Message msg = Message.obtain(this, 503, url);
        EventBus.getInstance().post(msg);
    }
}
