/*
 * Presenter contract for declining a signature: it is given the file to sign, then sends the
 * decline with a reason.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.BinderObjectVO;

public interface DeclineSignPresenter extends MvpPresenter<DeclineSignView, BinderObjectVO> {

    void setSignFile(SignatureFile signFile);

    void declineSign(SignatureFile binderFileVO, String reason);
}
