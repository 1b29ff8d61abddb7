/*
 * Declares what a page layer must offer for position comments: showing a list of them, taking a
 * page control, starting a new comment at an x/y position, and switching preview mode.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;

import java.util.List;

public interface IPositionCommentLayer {

    void showPositionComments(List<BinderPositionComment> positionCommentList);

    void setPageControl(IPageControl pageControl);

    void showCreatePositionComment(float xPosition, float yPosition);

    void setPreviewMode(boolean previewMode);
}
