package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.BinderFileVO;

/**
 * Presenter of the sign status screen: what SignStatusFragment asks of it.
 */
public interface SignStatusPresenter extends MvpPresenter<SignStatusView, BinderFileVO> {

    void setBinderObject(BinderObject binderObject);
}
