/*
 * Saves HTML from the web editor as a web note in a binder, through a file-import interactor bound
 * to the binder id in initialize. createWebFile uses the interactor without a null check, so
 * initialize with a non-null binder must run before it. Success is ignored and errors are only
 * logged, with nothing reaching the view.
 */
package com.belrazo.binder.ui.webnote;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

public class WEditorPresenterImpl extends MvpPresenterBase<WEditorView, UserBinder> implements
        WEditorPresenter {
    private static final String logTag = WEditorPresenterImpl.class.getSimpleName();

    private BinderObject binderObject;
    private FileImportInteractor fileImportInteractor;

    @Override
    public void initialize(UserBinder binder) {
        if (binder == null) {
            return;
        }
        // The interactor works against a BinderObject that carries only the binder id.
        binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());

        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binderObject);
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public void onViewCreate(WEditorView view) {
        super.onViewCreate(view);
    }

    @Override
    public void createWebFile(BinderFolder folder, @NonNull String html, String title,
                              int width, int height, String thumbUrl) {

        // Content, title, size and thumbnail go to createWebNote with the fixed trailing arguments
        // false, null and -1.
        fileImportInteractor.createWebNote(folder, html, title, width, height, thumbUrl, false, null, -1, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

}
