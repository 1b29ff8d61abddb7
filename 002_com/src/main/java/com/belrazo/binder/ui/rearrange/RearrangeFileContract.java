/*
 * MVP contract that pairs a view, which lists pages and shows a processing tip, with a presenter
 * bound to one BinderFile. initialize must run first: it stores the file, its parent folder and an
 * interactor set up for the file's binder id, and onViewCreate, createNewFile and checkFileExists
 * all depend on these. Results come back through interactor callbacks and reach the view only
 * while it is attached.
 */
package com.belrazo.binder.ui.rearrange;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface RearrangeFileContract {

    interface View extends MvpView {
        void setListItems(List<BinderPage> items);

        void showProcessingTip();
    }

    class PresenterImpl implements MvpPresenter<View, BinderFile> {

        private View view;

        private BinderFile file;
        private BinderFolder folder;
        private BinderFileFolderInteractor interactor;

        @Override
        public void initialize(BinderFile file) {
            this.file = file;
            if (file != null) {
                this.folder = file.getParent();
            }
            // The interactor is scoped by a BinderObject that carries only the file's binder id.
            interactor = new BinderFileFolderInteractorImpl();
            BinderObject binderObj = new BinderObject();
            binderObj.setObjectId(file.getBinderId());
            interactor.init(binderObj, null, null);

        }

        @Override
        public void cleanup() {

        }

        /**
         * Hands the file's pages to the view as soon as the view is attached.
         */
        @Override
        public void onViewCreate(View view) {
            this.view = view;
            if (this.view != null) {
                this.view.setListItems(file.getPages());
            }
        }

        @Override
        public void onViewDestroy() {
            this.view = null;
        }

        /**
         * The new file is created in the source file's folder. On success the view shows a
         * processing tip, and on failure it shows the error text. Both callbacks check the view
         * first, since onViewDestroy may have cleared it before the interactor answers.
         */
        public void createNewFile(List<BinderPage> files, String name) {
            interactor.createFile(files, name, folder, new Interactor.Callback<Void>() {
                
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.showProcessingTip();
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (view != null) {
                        view.showError(error);
                    }
                }
                
            });
        }

        /**
         * Checks the name against the source file's folder, and the answer goes straight to the
         * caller's callback.
         */
        public void checkFileExists(String name, Interactor.Callback<Boolean> callback) {
            interactor.checkFileExists(name, folder, callback);
        }

    }
}
