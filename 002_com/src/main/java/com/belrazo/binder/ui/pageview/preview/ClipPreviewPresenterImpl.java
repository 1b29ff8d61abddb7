/*
 * Carries out the two ways a previewed clip leaves the screen. share creates a clip file in a
 * folder through FileImportInteractor, and on success tells the view to open that file and close.
 * save loads the user binder, fetches the flow of the given page through BinderLoadCallback and
 * FetchFlowCallback, then uploads the clip file into that flow. The view is attached and detached
 * by the fragment lifecycle, and every callback checks it for null before touching the UI, so
 * results arriving after the view is gone are dropped. initialize must run before share or save,
 * because it supplies the binder object and the import interactor.
 */
package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.vo.VideoClipVO;
import com.belrazo.util.Log;

public class ClipPreviewPresenterImpl implements ClipPreviewPresenter {

    private static final String TAG = "ClipPreviewPresenterImpl";

    private BinderObject binderObject;

    private ClipPreview view;
    /**
     * This field is package-private so BinderLoadCallback can fetch the flow with it. It is
     * replaced on each save and released by cleanup.
     */
    BinderInteractor binderInteractor;
    private FileImportInteractor fileImportInteractor;

    ////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////
    @Override
    public void initialize(BinderObject binderObj) {
        this.binderObject = binderObj;
        // create file import interactor
        this.fileImportInteractor = new FileImportInteractorImpl();
        // The import interactor is bound to the binder object here, and share relies on it.
        this.fileImportInteractor.init(binderObject);

    }

    @Override
    public void cleanup() {
        // After cleanup, share does nothing because the import interactor is gone.
        this.fileImportInteractor = null;
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(ClipPreview view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    ////////////////////////////////////////////////
    // Override methods
    ////////////////////////////////////////////////
    @Override
    public void save(VideoClipVO clipVO, EntityBase page) {
        if (clipVO == null) {
            Log.w(TAG, "<clip> cannot be null!");
            return;
        }
        Log.i(TAG, "save(), clip info: {}", clipVO);
        loadBinderThenFetchFlow(clipVO, page);
    }

    private void loadBinderThenFetchFlow(VideoClipVO clipVO, EntityBase page) {
        // A new interactor is created for each save, and the callback keeps the page and the clip
        // so the later steps can use them.
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new BinderLoadCallback(this, page, clipVO));
        // Loading the user binder is the first asynchronous step. BinderLoadCallback continues the
        // chain only when the load succeeds.
        binderInteractor.load(this.binderObject.getUserBinder(), null);
    }

    /*package*/ final void uploadClip(BinderFlow flow, VideoClipVO clipVO, boolean save) {
        // A missing flow ends the save with no progress shown and no dismissal.
        if (flow == null) {
            return;
        }
        BinderFlowInteractor flowInteractor = new BinderFlowInteractorImpl();
        flowInteractor.init(flow, null, null, null, null);
        if (view != null) {
            view.showProgress();
        }
        // Both completion and error hide the progress and dismiss the view, so after a flow is
        // found the preview closes whatever the upload result.
        flowInteractor.uploadClipFile(null, clipVO.getPath(), clipVO.getName(), new Interactor.Callback<BinderReference>() {
            @Override
            public void onCompleted(BinderReference reference) {
                if (view != null) {
                    view.hideProgress();
                    view.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.dismiss();
                }
            }
        });
    }

    @Override
    public void share(VideoClipVO clipVO, BinderFolder parent) {
        if (clipVO == null) {
            Log.w(TAG, "<clip> cannot be null!");
            return;
        }
        Log.i(TAG, "save(), clip info: {}", clipVO);

        // Without an import interactor, for example after cleanup, share shows nothing and
        // returns.
        if (fileImportInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            // Everything passed here comes from the extraction in the fragment: path, name, width,
            // height, background and thumbnail paths, and the length.
            fileImportInteractor.createClipFile(parent, clipVO.getPath(), clipVO.getName(),
                    clipVO.getWidth(), clipVO.getHeight(), clipVO.getBackgroundPath(),
                    clipVO.getThumbnailPath(), clipVO.getLength(), false, null,
                    new Interactor.Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile binderFile) {
                            Log.i(TAG, "createClipFile(), response = {}", binderFile);
                            if (view != null) {
                                view.hideProgress();
                                view.showClipFile(binderFile);
                                view.dismiss();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "createClipFile(), errorCode = {}, message = {}", errorCode, errorMessage);
                            if (view != null) {
                                // On error only the progress is hidden, and the preview stays
                                // open.
                                view.hideProgress();
                            }
                        }
                    });
        }
    }
}
