package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the w editor screen: what its presenter asks of it.
 */
public interface WEditorView extends MvpView {
}
