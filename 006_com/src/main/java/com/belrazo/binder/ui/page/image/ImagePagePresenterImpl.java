/*
 * Presents one binder page: it shows the page background and keeps the page's vector elements in
 * step between a view and a PageProfileInteractor. `initialize` must run before `onViewCreate` and
 * the element calls, because they use the interactor it creates. When the view is created, the
 * presenter shows either a whiteboard backdrop or a downloaded background file, and separately
 * loads the page's elements. The interactor's create, update and delete callbacks keep an
 * id-to-element map current. The presenter uses that map to turn ids coming from the view into
 * element objects for update, delete and resource lookups. Asynchronous callbacks check that a
 * view is still attached before touching it.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePagePresenterImpl implements ImagePagePresenter, PageProfileInteractor.OnBinderPageCallback {

    /**
     * Logs under the ImagePagePresenter interface's name rather than this class's name.
     */
    private final static Logger logger = LoggerFactory.getLogger(ImagePagePresenter.class);

    /**
     * Attached view, or null before `onViewCreate` and after `onViewDestroy` or `cleanup`; every
     * asynchronous callback checks it for null first.
     */
    private ImagePageView mView;
    /**
     * Non-null after `initialize`, which substitutes an empty BinderPage for a null argument.
     */
    private BinderPage mPage;
    private PageProfileInteractor mInteractor;
    /**
     * Element id to latest element object. It is filled by the initial load and by the create and
     * update callbacks, and pruned by the delete callback. A later put for the same id replaces
     * the older object.
     */
    private Map<String, BinderPageElement> mIdPageMapping = new HashMap<>();
    /**
     * Last downloaded background file, kept so `onPageUpdated` can redraw with a new rotation
     * without downloading again; null until a download completes.
     */
    private String mBackgroundPath;

    /**
     * Creates a fresh interactor, registers this presenter as its page callback and subscribes, so
     * element and page change events start arriving here.
     */
    @Override
    public void initialize(BinderPage page) {
        mPage = page;
        if (mPage == null) {
            mPage = new BinderPage();
        }

        mInteractor = new PageProfileInteractorImpl();
        mInteractor.init(page, this);
        mInteractor.subscribe();
    }

    /**
     * Stops and drops the interactor and the view; `initialize` must run again before
     * `onViewCreate` or any element call.
     */
    @Override
    public void cleanup() {
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }
        mView = null;
    }

    /**
     * Shows progress, then starts two independent steps: the background and the element load. Only
     * the background step hides the progress indicator, on success or failure; the element load
     * never touches it.
     */
    @Override
    public void onViewCreate(final ImagePageView view) {
        mView = view;

        view.showProgress();
        // type 0 is a whiteboard page without a downloadable background
        if (mPage.getType() == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD) {
            if (mView != null) {
                view.showWhiteBoardBackground();
                view.hideProgress();
            }
        } else {
            // Asynchronous download. On success it stores the path for `onPageUpdated` and shows
            // the file with the rotation reduced modulo 360, e.g. a rotation of 450 is shown as
            // 90.
            mPage.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(long current, long max) {
                }

                @Override
                public void onComplete(String filePath) {
                    mBackgroundPath = filePath;
                    if (mView != null) {
                        mView.showBackground(filePath, (int) (mPage.getRotation() % 360));
                        mView.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    logger.error("onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMessage + "]");
                    // On failure no background is shown and `mBackgroundPath` keeps its previous
                    // value.
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }
            });
        }

        // The map is filled before the view shows the elements, so later update, delete and
        // resource requests from the view can resolve their ids; an empty result shows nothing.
        mInteractor.retrieveElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> response) {
                logger.info("onCompleted called with: response = {}", response);
                for (BinderPageElement element : response) {
                    mIdPageMapping.put(element.getId(), element);
                }
                if (mView != null && response != null && !response.isEmpty()) {
                    mView.showElements(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                logger.error("onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Replaces the background with the page's original image through the same listener logic as
     * the initial download, so afterwards `mBackgroundPath` points at the original and
     * `onPageUpdated` redraws that file.
     */
    @Override
    public void downloadOriginalPath() {
        if (mPage == null) {
            return;
        }

        if (mView != null) {
            mView.showProgress();
        }
        mPage.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(long current, long max) {
            }

            @Override
            public void onComplete(String filePath) {
                mBackgroundPath = filePath;
                if (mView != null) {
                    mView.showBackground(filePath, (int) (mPage.getRotation() % 360));
                    mView.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                logger.error("onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMessage + "]");
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void onViewDestroy() {
        mView = null;
    }

    /**
     * Registers newly created elements by id before forwarding them to the view.
     */
    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
        logger.info("onPageElementsCreated called with: elements = {}", elements);
        for (BinderPageElement element : elements){
            mIdPageMapping.put(element.getId(), element);
        }
        if (mView != null) {
            mView.addElements(elements);
        }
    }

    /**
     * Overwrites existing map entries with the newer element objects, then lets the view redraw
     * them.
     */
    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
        logger.info("onPageElementsUpdated called with: elements = {}", elements);
        for (BinderPageElement element : elements){
            mIdPageMapping.put(element.getId(), element);
        }
        if (mView != null) {
            mView.updateElements(elements);
        }
    }

    /**
     * Removes entries by id; an id not in the map leaves the map unchanged.
     */
    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
        logger.info("onPageElementsDeleted called with: elements = {}", elements);
        for (BinderPageElement element : elements){
            mIdPageMapping.remove(element.getId());
        }
        if (mView != null) {
            mView.deleteElements(elements);
        }
    }

    /**
     * Comment events are received but not acted on.
     */
    @Override
    public void onPageCommentsCreated(List<BinderComment> binderComments) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> binderComments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> binderComments) {

    }


    /**
     * Redraws the stored background file with the page's current rotation. It is skipped for type
     * 0 pages and when no view is attached.
     */
    @Override
    public void onPageUpdated() {
        if (mView != null && mPage.getType() != 0)
            mView.showBackground(mBackgroundPath, (int) (mPage.getRotation() % 360));
    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPageDeleted() {

    }

    /**
     * The `id` argument is the view's own id. Once creation completes, `idMap` tells the view the
     * created element's id. The map is not updated in this callback.
     */
    @Override
    public void createElement(final String id, String svgTag, int elementType, List<String> names, List<String> paths) {
        logger.debug("createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" + elementType + "], names = [" + names + "], paths = [" + paths + "]");
        mInteractor.createElement(svgTag, elementType, names, paths, new Interactor.Callback<BinderPageElement>() {
            @Override
            public void onCompleted(BinderPageElement response) {
                logger.info("createElement() - onCompleted called with: response = {}", response);
                if (mView != null) {
                    mView.idMap(id, response.getId());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                logger.error("createElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Resolves the view id through the map; an id not yet in the map passes null to the
     * interactor.
     */
    @Override
    public void updateElement(String id, String svgTag, List<String> names, List<String> paths) {
        logger.info("updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, svgTag, names, paths);
        mInteractor.updateElement(mIdPageMapping.get(id), svgTag, names, paths, new Interactor.Callback<BinderPageElement>() {
            @Override
            public void onCompleted(BinderPageElement response) {
                logger.info("updateElement() - onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String message) {
                logger.error("updateElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Only ids present in the map are sent to the interactor; other ids are ignored. The map entry
     * is not removed here, since `onPageElementsDeleted` removes entries.
     */
    @Override
    public void deleteElement(String id) {
        logger.debug("deleteElement() called with: id = [" + id + "]");
        if (mIdPageMapping.containsKey(id)){
            mInteractor.deleteElement(mIdPageMapping.get(id), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    logger.info("deleteElement() - onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    logger.error("deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Resolves the id through the map and relays the element's fetch result or error to the caller
     * unchanged; the id must already be in the map.
     */
    @Override
    public void getResourcePath(String id, String name, final Interactor.Callback<String> caller) {
        logger.debug("fetchResourcePath() called with: id = [" + id + "], name = [" + name + "]");
        BinderPageElement binderPageElement = mIdPageMapping.get(id);
        binderPageElement.fetchResourcePath(name, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                caller.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                caller.onError(errorCode, message);
            }
        });

    }
}
