package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * What MentionsFragment ask of MentionsPresenterImpl.
 */
public interface MentionsPresenter extends MvpPresenter<MentionsView, EntityBase> {
}
