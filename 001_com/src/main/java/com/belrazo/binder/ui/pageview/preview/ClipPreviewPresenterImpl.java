/*
 * Saves or shares a previewed clip by handing its path, name, dimensions, image paths and length
 * to a file import interactor bound to a binder. initialize must run first, since save and share
 * do nothing while the interactor is null. The view is attached and detached around the fragment's
 * view lifetime, and every callback checks it, so results that arrive after detachment update
 * nothing. Progress is shown before the import and hidden on both success and error.
 */
package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.VideoClipVO;
import com.belrazo.util.Log;

public class ClipPreviewPresenterImpl implements ClipPreviewPresenter {
    private final static String TAG = ClipPreviewPresenterImpl.class.getSimpleName();

    private BinderObject binder;
    private FileImportInteractor fileImporter;
    /**
     * Set between onViewCreate and onViewDestroy, null otherwise.
     */
    private ClipPreview view;

    @Override
    public void initialize(BinderObject data) {
        this.binder = data;
        fileImporter = new FileImportInteractorImpl();
        // A new interactor is created and bound on each call, replacing any earlier one.
        fileImporter.init(binder);
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(ClipPreview view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void save(VideoClipVO clip) {
        if (clip == null) {
            Log.w(TAG, "<clip> cannot be null!");
            return;
        }
        Log.i(TAG, "save(), clip info: {}", clip);
        if (fileImporter != null) {
            if (view != null) {
                view.showProgress();
            }
            // The first argument is passed as null, and the callback decides the UI outcome once
            // the import completes.
            fileImporter.createClipFile(null, clip.getPath(), clip.getName(),
                    clip.getWidth(), clip.getHeight(), clip.getBackgroundPath(),
                    clip.getThumbnailPath(), clip.getLength(), new Interactor.Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile response) {
                            Log.i(TAG, "createClipFile(), response = {}", response);
                            if (view != null) {
                                view.hideProgress();
                                view.dismiss();
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                            Log.e(TAG, "createClipFile(), errorCode = {}, message = {}", code, error);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    /**
     * Performs the same import as save, but after success it also posts an event tagged with the
     * new file's first page.
     */
    @Override
    public void share(VideoClipVO clip) {
        if (clip == null) {
            Log.w(TAG, "<clip> cannot be null!");
            return;
        }
        Log.i(TAG, "save(), clip info: {}", clip);
        if (fileImporter != null) {
            if (view != null) {
                view.showProgress();
            }
            fileImporter.createClipFile(null, clip.getPath(), clip.getName(),
                    clip.getWidth(), clip.getHeight(), clip.getBackgroundPath(),
                    clip.getThumbnailPath(), clip.getLength(), new Interactor.Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile response) {
                            Log.i(TAG, "createClipFile(), response = {}", response);
                            if (view != null) {
                                view.hideProgress();
                                view.dismiss();
                                // The share event is posted only when the view is still attached
                                // and a file came back, so a success after detachment posts
                                // nothing.
                                if (response != null) {
                                        ActionEvent event = new ActionEvent(ActionEvent.ACTION_SAVE_AND_SHARE_BELRAZO_CLIP);
                                        event.setTag(response.getFirstPage());
                                        BusProvider.getInstance().post(event);
                                }
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                            Log.e(TAG, "createClipFile(), errorCode = {}, message = {}", code, error);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        }
    }
}
