package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.VideoClipVO;

/**
 * Presenter of the clip preview screen: what AbsClipPreviewFragment asks of it.
 */
public interface ClipPreviewPresenter extends MvpPresenter<ClipPreview, BinderObject> {

    void save(VideoClipVO clipVO, EntityBase page);

    void share(VideoClipVO clipVO, BinderFolder parent);
}
