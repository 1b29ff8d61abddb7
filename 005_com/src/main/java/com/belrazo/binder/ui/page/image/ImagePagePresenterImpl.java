/*
 * Drives an image page view: it loads the page background or original image, caches the page's
 * annotation elements, shows position comments, and turns the view's create, update and delete
 * requests into interactor calls. initialize builds and subscribes the PageProfileInteractor.
 * onViewCreate attaches the view and subscribes to elements and position comments. The interactor
 * then reports server changes back through the OnBinderPageCallback methods. The elements and
 * svgTags maps, both keyed by element id, are the shared cache read by update, delete and
 * permission checks. Signature elements take different paths depending on the AnnotationDataMgr
 * sign stage, and errors reach the view and the caller through showError.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The presenter that control the content of a PageView of a Image PageType
 */
public class ImagePagePresenterImpl implements ImagePagePresenter, PageProfileInteractor.OnBinderPageCallback {
    /**
     * Log tag, also used by the package's callback classes.
     */
    final static String TAG = ImagePagePresenter.class.getSimpleName();

    private Context context;
    ImagePageView view;

    private BinderPage page;
    private String backgroundPath;
    /**
     * True once the original image rather than the background rendition is on screen. It decides
     * the rotation used when redrawing and blocks a second original download.
     */
    private boolean originalLoaded = false;
    /**
     * Non-null only while view.updateElements runs; canDeleteElement treats ids in it as
     * deletable.
     */
    private List<BinderPageElement> updatedElements = null; // temporary record of the elements being passed to the view for update

    PageProfileInteractor interactor;

    /**
     * Last known svg tag per element id, used by onPageElementsUpdated to drop updates whose svg
     * tag did not change.
     */
    private Map<String, String> svgTags = new HashMap<>();

    /**
     * Initialize this presenter
     *
     * @param binderPage the page portal to the server data for this page presenter
     */
    @Override
    public void initialize(BinderPage binderPage) {
        this.page = binderPage;
        // A null page is replaced with an empty BinderPage so later page reads work. init still
        // receives the argument as given.
        if (page == null) {
            this.page = new BinderPage();
        }
        interactor = new PageProfileInteractorImpl();
        ((PageProfileInteractorImpl) interactor).init(binderPage, ImagePagePresenterImpl.this);
        // initialize has to run before onViewCreate, which subscribes through this interactor.
        interactor.subscribe();
    }

    /**
     * Cleanup this presenter
     */
    @Override
    public void cleanup() {
        // Releases the interactor's subscriptions and drops the interactor, element cache and
        // context references.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        elements = null;
        context = null;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Called when the view is created
     *
     * @param view PageView type
     */
    @Override
    public void onViewCreate(ImagePageView view) {
        this.view = view;
        // The initial element list fills both caches before the view draws it. An empty list draws
        // nothing.
        interactor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                for (BinderPageElement element : response) {
                    elements.put(element.getId(), element);
                    svgTags.put(element.getId(), element.getSvgTag());
                }
                if (ImagePagePresenterImpl.this.view != null && !response.isEmpty()) {
                    ImagePagePresenterImpl.this.view.showElements(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
        // Position comments are subscribed right after the elements.
        loadPositionComments();
    }

    private void loadPositionComments() {
        // Each position comment event calls this again, so the view gets whatever list the
        // subscription reports next.
        interactor.subscribePositionComments(new Interactor.Callback<List<BinderPositionComment>>() {
            @Override
            public void onCompleted(List<BinderPositionComment> response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.showPositionComments(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void downloadBackgroundPath() {
        // Page type 0 gets the view's whiteboard background and downloads nothing.
        if (page.getType() == 0) {
            if (view != null) {
                view.showWhiteBoardBackground();
            }
        } else {
            if (page.isGif()) {
                // A GIF original is fetched immediately when any of these holds: Wi-Fi is
                // connected, the original already exists, its resource is unknown, or its size is
                // at most 2 * 1024 * 1024 = 2,097,152 bytes. Otherwise the view shows a play
                // button. For example, a 3,000,000-byte GIF without Wi-Fi waits for the play
                // button.
                if (isWifiConnected() || page.existOriginalImage()
                        || page.getOriginalResource() == null || page.getOriginalResource().getContentLength() <= 1024 * 1024 * 2) {
                    if (view != null) {
                        view.showPlayButton(false);
                    }
                    downloadOriginalPath(true);
                } else {
                    if (view != null) {
                        view.showPlayButton(true);
                    }
                }
            } else {
                view.showProgress();
                // Non-GIF pages load the background rendition, drawn with the page rotation modulo
                // 360; for example, 450 becomes 90.
                page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgressUpdate(String eid, long progress, long total) {

                    }

                    @Override
                    public void onComplete(String eid, String path) {
                        backgroundPath = path;
                        if (view != null) {
                            // The background path is stored either way, but originalLoaded is
                            // reset and the image drawn only while a view is attached.
                            originalLoaded = false;
                            view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), false);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(String eid, int errorCode, String message) {
                        Log.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + message + "]");
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void downloadOriginalPath(boolean showProgress) {
        if (page == null) {
            return;
        }
        // Progress is shown after this check, so a repeat call once the original is loaded shows
        // no progress indicator.
        if (originalLoaded) {
            return;
        }
        if (view != null && showProgress) {
            view.showProgress();
        }
        // Once the original arrives it is drawn with rotation 0 and the original flag set.
        page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String eid, long progress, long total) {

            }

            @Override
            public void onComplete(String eid, String path) {
                backgroundPath = path;
                if (view != null) {
                    // The image is marked loaded only when a view received it, so a download that
                    // finished with no view attached can run again.
                    originalLoaded = true;
                    view.showBackground(backgroundPath, 0, page.isGif(), true);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(String eid, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadOriginalImage - onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMessage + "]");
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Called to cleanup when the view is destroyed
     */
    @Override
    public void onViewDestroy() {
        // Empties the element cache but keeps svgTags and the interactor subscriptions. Callbacks
        // that arrive later see a null view.
        elements.clear();
        view = null;
    }

    /**
     * Element cache keyed by id. Subscription results and create events fill it; delete events and
     * onViewDestroy empty it.
     */
    private Map<String, BinderPageElement> elements = new HashMap<>();

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        // Both caches are updated before the view is told about the new elements.
        for (BinderPageElement element : elements) {
            this.elements.put(element.getId(), element);
            svgTags.put(element.getId(), element.getSvgTag());
        }
        if (view != null) {
            view.addElements(elements);
        }
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);
        List<BinderPageElement> updates = new ArrayList<>();
        for (BinderPageElement element : elements) {
            // An element whose svg tag equals the cached one is skipped. An element with no cached
            // tag is passed on and its tag recorded.
            if (svgTags.containsKey(element.getId()) && svgTags.get(element.getId()).equals(element.getSvgTag())) {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
                continue;
            }
            updates.add(element);
            svgTags.put(element.getId(), element.getSvgTag());
        }
        if (view != null && !updates.isEmpty()) {
            // The batch is exposed only for the duration of view.updateElements, so
            // canDeleteElement can see these ids during that call.
            updatedElements = updates;
            view.updateElements(updates);
            updatedElements = null;
        }
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        for (BinderPageElement element : elements) {
            this.elements.remove(element.getId());
            this.svgTags.remove(element.getId());
        }
        if (view != null) {
            view.deleteElements(elements);
        }
    }

    @Override
    public void onPageUpdated() {
        if (view != null) {
            // The background is redrawn only for non-zero page types in sign stage 0. The original
            // image uses rotation 0, while the rendition uses the page rotation modulo 360.
            if (page.getType() != 0 &&
                    AnnotationDataMgr.getInstance().getSignStage() == 0) {
                if (originalLoaded) {
                    view.showBackground(backgroundPath, 0, page.isGif(), true);
                } else {
                    view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), false);
                }
            }
        }
    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {

    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> comments) {
        // Any position comment change triggers a full reload rather than applying the change list.
        loadPositionComments();
    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> comments) {
        loadPositionComments();
    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> comments) {
        loadPositionComments();
    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> activities) {

    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> activities) {

    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> activities) {

    }

    @Override
    public void createElement(final String id, final String svgTag, int elementType, final List<String> names, final List<String> paths, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], " +
                "svgTag = [" + svgTag + "], elementType = [" + elementType + "], " +
                "names = [" + names + "], paths = [" + paths + "]");
        // Signature elements need the network up front and go through createSignatureElement with
        // a CreateSignatureCallback holding the assignee from AnnotationDataMgr.
        if (SignUtils.isSignElement(elementType)) {
            if (!view.isNetworkAvailable()) {
                showError(SdkErrors.CONNECTION_ERROR_DISCONNECTED, null, callback);
                return;
            }
            final UserObject assignee = AnnotationDataMgr.getInstance().getAssignee();
            UserObject signee = AnnotationDataMgr.getInstance().getAssignee();
            interactor.createSignatureElement(svgTag, elementType, new CreateSignatureCallback(this,
                    id, assignee, names, svgTag, paths, callback));
        } else {
            // Non-signature elements are created with their names and paths. On success the view
            // maps its own id to the server id.
            interactor.createElement(svgTag, elementType, names, paths, new Interactor.Callback<BinderPageElement>() {
                @Override
                public void onCompleted(BinderPageElement response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    if (view != null) {
                        view.idMap(id, response.getId());
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    showError(errorCode, message, callback);
                }
            }, false);
        }
    }

    @Override
    public void updateElement(final String id, final String svgTag, int elementType, final List<String> names, List<String> paths, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, " +
                "elementType = {}, names = {}, paths = {}", id, svgTag, elementType, names, paths);
        // Every update path needs the network; offline, the disconnected error is reported through
        // showError.
        if (view.isNetworkAvailable()) {
            final List<String> realNames = new ArrayList<>();
            final List<String> realPaths = new ArrayList<>();

            // Builds realNames and realPaths by index, dropping a path and its name when the path
            // lies in binder.data storage but outside the SDK temp folder. For example, paths
            // [/x/binder.data/a.png, /tmp/b.png] with names [n1, n2] give realPaths [/tmp/b.png]
            // and realNames [n2] when the first path is not in the temp folder. If either list is
            // null or empty, both results stay empty.
            if (paths != null && !paths.isEmpty() && names != null && !names.isEmpty()) {
                ListIterator<String> iterator = paths.listIterator();
                while (iterator.hasNext()) {
                    int index = iterator.nextIndex();
                    String path = iterator.next();
                    // skip resources already stored in the binder data that are not in the temp folder
                    if (path.contains("binder.data") && !path.contains(SdkFactory.getBinderSdk().getResourceTempFolder())) {
                        continue;
                    }
                    realPaths.add(path);
                    realNames.add(names.get(index));
                }
            }

            Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}",
                    id, svgTag, realNames, realPaths);

            if (SignUtils.isSignElement(elementType)) {
                // For a signature element in any stage other than 1, 2 or 4, no request is made
                // and the callback is not called.
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) { // update signature element
                    // Stage 1 sends the filtered resources.
                    interactor.updateSignatureElement(elements.get(id), svgTag, realNames, realPaths, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                            showError(errorCode, message, callback);
                        }
                    });
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) { // sign element offline
                    // Stages 2 and 4 read the element from the cache and sign with the unfiltered
                    // names and paths, first entry only.
                    final BinderSignatureElement element = elements.get(id).toSignatureElement();
                    // Checkboxes are marked signed locally whatever the stored status; other types
                    // use the status tracked for this id.
                    if (element.getType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX) {
                        element.setLocalSigned(true);
                    } else {
                        element.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(id));
                    }
                    if (names != null && names.size() > 0) {
                        interactor.signElementOffline(element, svgTag, names.get(0), paths.get(0), new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    // The element's resource is reloaded only on this branch,
                                    // where a name and path were signed.
                                    view.loadResourceForElement(element.getId());
                                }
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}," +
                                        " message = {}", errorCode, message);
                                showError(errorCode, message, callback);
                            }
                        });
                    } else {
                        interactor.signElementOffline(element, svgTag, null, null, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}," +
                                        " message = {}", errorCode, message);
                                showError(errorCode, message, callback);
                            }
                        });
                    }
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) { // sign element
                    final BinderSignatureElement element = elements.get(id).toSignatureElement();
                    element.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(id));
                    // As in stage 2, a resource reload follows only when names supplied a first
                    // entry.
                    if (names != null && names.size() > 0) {
                        interactor.signElement(element, svgTag, names.get(0), paths.get(0), new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    view.loadResourceForElement(element.getId());
                                }
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "signElement - onError() called with: errorCode = {}," +
                                        " message = {}", errorCode, message);
                                showError(errorCode, message, callback);
                            }
                        });
                    } else {
                        interactor.signElement(element, svgTag, null, null, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "signElement - onError() called with: errorCode = {}," +
                                        " message = {}", errorCode, message);
                                showError(errorCode, message, callback);
                            }
                        });
                    }
                }
            } else {
                // Non-signature elements are updated from their cache entry with the filtered
                // resources.
                interactor.updateElement(elements.get(id), svgTag, realNames, realPaths, new Interactor.Callback<BinderPageElement>() {
                    @Override
                    public void onCompleted(BinderPageElement response) {
                        Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                        showError(errorCode, message, callback);
                    }
                });
            }
        } else showError(SdkErrors.CONNECTION_ERROR_DISCONNECTED, null, callback);
    }

    @Override
    public void deleteElement(final String id, int elementType, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, elementType);
        if (view.isNetworkAvailable()) {
            // Ids missing from the cache are ignored, and the callback is not invoked.
            if (elements.containsKey(id)) {
                if (SignUtils.isSignElement(elementType)) {
                    // In stage 1 the element is unassigned first, and deletion runs only after the
                    // unassign succeeds. Other stages delete directly.
                    if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                        interactor.unassignSignatureElement(elements.get(id), new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                                deleteSignatureElement(elements.get(id), callback);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}," +
                                        " message = {}", errorCode, message);
                                showError(errorCode, message, callback);
                            }
                        });
                    } else {
                        deleteSignatureElement(elements.get(id), callback);
                    }
                } else {
                    interactor.deleteElement(elements.get(id), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                            showError(errorCode, message, callback);
                        }
                    });
                }
            }
        } else showError(SdkErrors.CONNECTION_ERROR_DISCONNECTED, null, callback);
    }

    /**
     * Wraps the element in a one-item list for the batch delete, then asks the view to recheck the
     * signee's elements.
     */
    private void deleteSignatureElement(final BinderPageElement element, final Interactor.Callback<Void> callback) {
        List<BinderPageElement> list = new ArrayList<>(1);
        list.add(element);
        interactor.deleteSignatureElements(list, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.checkSigneeHasElement(element);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, message);
                showError(errorCode, message, callback);
            }
        });
    }

    final void showError(int errorCode, String message, Interactor.Callback<Void> callback) {
        if (view != null) {
            // The disconnected code selects the network message; every other code selects the
            // generic one.
            if (errorCode == SdkErrors.CONNECTION_ERROR_DISCONNECTED) {
                view.showNetworkError();
            } else {
                view.showGenericError();
            }
            // The caller's callback hears the error only while a view is attached.
            if (callback != null) {
                callback.onError(errorCode, message);
            }
        }
    }

    @Override
    public void getResourcePath(final String elementId, String propertyName, final Interactor.Callback<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + elementId + "], " +
                "name = [" + propertyName + "]");
        // Reads the element from the cache by id and forwards the resource path or error unchanged
        // to the caller.
        elements.get(elementId).fetchResourcePath(propertyName, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public boolean canDeleteElement(String elementId) {
        // Checks run in order. No network denies. An id in the current update batch allows. An
        // uncached id allows. A signature element allows. Otherwise only an element with no
        // creator, or created by the current user, allows. For example, a cached non-signature
        // element created by another user returns false.
        if (!view.isNetworkAvailable()) {
            return false;
        }
        if (!CollectionUtil.isEmpty(updatedElements)) {
            for (BinderPageElement element : updatedElements) {
                // Ids in the update batch are compared ignoring case, unlike the exact map lookup
                // below.
                if (elementId.equalsIgnoreCase(element.getId())) {
                    return true;
                }
            }
        }
        BinderPageElement element = elements.get(elementId);
        if (element == null) {
            return true;
        }
        if (SignUtils.isSignElement(element.getType())) {
            return true;
        }
        // An element without creator information counts as deletable.
        UserObject creator = element.getCreator();
        return creator == null || creator.isMyself();
    }

    public boolean isWifiConnected() {
        // Needs setContext first. Returns true only when Wi-Fi network info exists and reports
        // connected.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null) {
            return netInfo.isConnected();
        }
        return false;
    }
}
