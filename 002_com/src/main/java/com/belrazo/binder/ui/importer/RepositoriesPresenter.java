package com.belrazo.binder.ui.importer;

import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

/**
 * Presenter of the repositories screen: what RepositoriesFragment asks of it.
 */
public interface RepositoriesPresenter extends MvpPresenter<RepositoriesView, PartnerServiceFactory> {

    void save(List<FileImportEntry> entries);
}
