/*
 * Turns a URL or an image into a file in a binder through a file-import interactor that is bound
 * to the binder's id. initialize registers with the event bus even when the binder is null, but it
 * creates the interactor only for a non-null binder. Both create methods log and return while the
 * interactor is missing, so initialize with a binder has to run first. On success each create call
 * posts an action event carrying the new file on the shared bus, errors are only logged, and
 * cleanup unregisters from the bus.
 */
package com.belrazo.binder.ui.webclip;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class WebClipPresenterImpl extends MvpPresenterBase<WebClipView, UserBinder> implements
        WebClipPresenter {

    private static final String logTag = WebClipPresenterImpl.class.getSimpleName();

    private BinderObject binderObject;
    private FileImportInteractor fileImportInteractor;

    @Override
    public void initialize(UserBinder binder) {
        // Registering before the null check means cleanup's unregister always has a matching
        // register, even when no binder was given.
        BusProvider.getInstance().register(this);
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
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(WebClipView view) {
        super.onViewCreate(view);
    }

    /**
     * Create URL file
     */
    @Override
    public void createUrlFile(String url, BinderFolder folder, String password) {
        // Set only by initialize with a non-null binder; without it the call is dropped with an
        // error log.
        if (fileImportInteractor == null) {
            Log.e(logTag, "createUrlFile mInteractor is null");
            return;
        }
        // isEmpty is true for null or "", but a URL of only spaces passes and reaches the
        // interactor.
        if (StringUtils.isEmpty(url)) {
            Log.w(logTag, "createUrlFile(), <url> must not be empty!");
            return;
        }
        // Folder and password go to the interactor unchecked, and the outcome comes back through
        // this callback.
        fileImportInteractor.createUrlFile(folder, url, password,false, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                postFileEvent(file);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Failures go only to the log; neither the view nor the bus hears about them.
                Log.e(logTag, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });

    }

    /**
     * Create image file
     */
    @Override
    public void createImageFile(BinderFolder folder, @NonNull String url, String filename, long filesize,
                                   long lastModified, String mimeType, final String thumbUrl) {
        if (fileImportInteractor == null) {
            Log.e(logTag, "createImageFile mInteractor is null");
            return;
        }
        // Unlike createUrlFile, the url is not checked here and relies on the @NonNull contract.
        fileImportInteractor.createImageFile(folder, url, filename, filesize, lastModified, mimeType, thumbUrl, false, null, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                postFileEvent(file);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "createImageFile errorCode = {}, message = {}", errorCode, message);
            }
        });
    }


    /**
     * Wraps the created file as the tag of an action event with code 122 and posts it on the
     * shared bus, where listeners read the file back from the tag.
     */
    private void postFileEvent(BinderFile file) {
        ActionEvent event = new ActionEvent(122);
        event.setTag(file);
        BusProvider.getInstance().post(event);
    }
}
