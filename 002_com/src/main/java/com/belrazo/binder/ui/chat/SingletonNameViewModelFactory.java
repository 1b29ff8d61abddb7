/*
 * Supplies one already-built ChatClientPendingViewModel to a ViewModelProvider. Without it, a
 * fresh instance is built by the default no-argument path.
 */
package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

public class SingletonNameViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private ChatClientPendingViewModel viewModel;

    public SingletonNameViewModelFactory(ChatClientPendingViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The held instance is returned for any requested class, and the unchecked cast relies on
        // callers asking for its type.
        if (viewModel != null) {
            return (T) viewModel;
        } else {
            return super.create(modelClass);
        }
    }
}
