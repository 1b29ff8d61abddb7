/*
 * Declares the operations the comments screen asks of its presenter, which is bound to a
 * BinderObject: reloading a page's activity list, and deleting, sending, editing or recording
 * comments.
 */
package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface CommentsPresenter extends MvpPresenter<CommentsView, BinderObject> {
    void reload(BinderPage page);

    void reload();

    void deleteComment(BinderComment binderComment);

    void sendComment(String msg);

    void modifyComment(BinderComment item, String content);

    void sendVoiceComment(String audioRecordPath, long mediaDuration);
}
