/*
 * Loads a page's image and its annotation elements into an ImagePageView and sends the user's
 * annotation edits back through a PageElementManager. bindPage must run first, because it creates
 * the manager that attachView, the save, update and delete methods and subscribeComments all use.
 * Once a view is attached, two caches keyed by element item id (elements and their svg tags) are
 * filled from the initial load and kept current by the DocumentListener callbacks, which also push
 * each change into the view. Image loading picks between an empty page, a GIF governed by
 * bandwidth rules, and a plain background image. The last downloaded path is kept so onSyncStarted
 * can redraw it, and most view calls first check for a detached view because results arrive later
 * through callbacks.
 */
package com.belrazo.binder.ui.page.element;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.binder.entity.Assignee;
import com.belrazo.binder.entity.Entity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.binder.entity.SignatureElement;
import com.belrazo.binder.sdk.todo.Callbacks.LoadCallback;
import com.belrazo.binder.todo.PageElementManager;
import com.belrazo.binder.todo.PageElementManager.DocumentListener;
import com.belrazo.binder.sdk.todo.PageElementManagerImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 负责请求元素并显示在ImagePageView上
 */
public final class ElementPresenter implements DocumentListener, ImagePagePresenter {
    /**
     * Log tag for every log call in this class; it takes the simple name of the ImagePagePresenter
     * interface, not of this class.
     */
    static final String TAG = ImagePagePresenter.class.getSimpleName();

    // 元素id到元素的缓存
    Map<String, ResourceElement> elements = new HashMap<>();
    // 元素id到svg标签的缓存
    Map<String, String> svgTags = new HashMap<>();

    /**
     * Current view; null before attachView and after detachView, so callbacks that arrive late
     * must check it before using it.
     */
    ImagePageView view;
    /**
     * Bound page; bindPage replaces a null argument with an empty PageEntity, so loadMedia and the
     * sync callbacks can read the field without a null check once binding has happened.
     */
    private PageEntity page;
    /**
     * Local path of the most recent successful background or original-image download; it stays
     * null until one succeeds, and onSyncStarted redraws from it.
     */
    private String lastResult;
    /**
     * Created anew by bindPage and set to null by release; every element, comment and file request
     * goes through it.
     */
    PageElementManager elementManager;
    /**
     * Used only by loadMedia's GIF branch to reach the connectivity service.
     */
    private Context context;

    /**
     * Stores the page and opens it on a fresh manager with this presenter as the DocumentListener,
     * so element changes and sync events for the page arrive through the callbacks below. Must
     * come before attachView, which needs the manager.
     */
    @Override
    public void bindPage(PageEntity page) {
        this.page = page;

        if (this.page == null) {
            this.page = new PageEntity();
        }
        elementManager = new PageElementManagerImpl();
        elementManager.openPage(page, this);
        elementManager.release();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 加载图片
     */
    @Override
    public void loadMedia() {

        // Three cases are checked in order: page type 0 shows only the empty page, a GIF goes
        // through the bandwidth rules below, and any other page downloads its background image.
        if (page.getPageType() == 0) {
            // EMPTY page, just show the background picture
            if (view != null) {
                view.showEmptyPage();
            }
        } else if (page.isGif()) {
            // 省流量：使用WIFI直接加载，否则如果原图已存在则加载原图：如果原图不存在，则判断Page大小，如果大于2M则只显示缩略图，没wifi并且没有原图则显示play按钮
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the Wi-Fi network is queried; a missing NetworkInfo counts as not connected.
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifiConnected = info != null ? info.isConnected() : false;
            // With Wi-Fi, or with the original already cached, playing costs no mobile data, so
            // the play button is hidden and the download starts at once.
            if (isWifiConnected || page.isOriginalImageExist()) {
                // if exist original image, start to play
                if (view != null) {
                    view.setPlayButtonVisible(false);
                }
                play();
            } else {
                // Without Wi-Fi or a cached original, size decides: the limit is 1024 * 1024 * 2 =
                // 2,097,152 bytes, so a 1,500,000-byte GIF plays at once while a 3,000,000-byte
                // one waits behind the play button. A null original resource is treated like a
                // small one and plays.
                if (page.getOriginalResource() == null || page.getOriginalResource().getSize() <= 1024 * 1024 * 2) {
                    // playable gif need less than 2Mb
                    if (view != null) {
                        view.setPlayButtonVisible(false);
                    }
                    play();
                } else {
                    if (view != null) {
                        // Large GIF without Wi-Fi: nothing is downloaded here, and the original is
                        // fetched only when play() is called later.
                        view.setPlayButtonVisible(true);
                    }
                }
            }
        } else {

            //first load thumbnail
            view.onShow();
            // Fetches the background image; the progress indicator shown just before is hidden
            // again on both success and error.
            page.fetchBackground(new Entity.DownloadListener() {
                @Override
                public void onSuccess(final String path) {
                    // Kept so onSyncStarted can redraw the same image without downloading it
                    // again.
                    lastResult = path;
                    if (view != null) {
                        // Rotation is reduced modulo 360 before the int cast, so 450 becomes 90
                        // and 360 becomes 0; the last flag is false here but true in play().
                        view.showImage(path, (int) (page.getRotate() % 360), page.isGif(), false);
                        view.onHide();
                    }
                }

                @Override
                public void onError(final int errCode, final String errMsg) {
                    Log.e(TAG, "onError() called with: errorCode = [" + errCode + "], errorMessage = [" + errMsg + "]");
                    if (view != null) {
                        // Hidden on error as well, so a failed download doesn't leave the
                        // indicator showing.
                        view.onHide();
                    }
                }

                // Progress is not forwarded; the view only sees the indicator shown and hidden.
                @Override
                public void onProgress(final long completed, final long total) {

                }
            });
        }
    }

    /**
     * 播放图片,show progress bar,download original image first
     */
    @Override
    public void play() {
        // Guards calls made before bindPage has stored a page; nothing is shown or downloaded
        // then.
        if (page == null) {
            return;
        }
        if (view != null) {
            // The progress indicator shown here is hidden when the download succeeds or fails.
            view.onShow();
        }
        // Downloads the original image; for a GIF this is the file whose download loadMedia's size
        // rule decides on.
        page.fetchOriginalImage(new Entity.DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                // Overwrites the background path, so a later onSyncStarted redraws from the
                // original file.
                lastResult = path;
                if (view != null) {
                    // Same rotation handling as the background image, with the last flag set to
                    // true.
                    view.showImage(path, (int) (page.getRotate() % 360), page.isGif(), true);
                    view.onHide();
                }
            }

            @Override
            public void onError(final int errCode, final String errMsg) {
                Log.e(TAG, "onError() called with: errorCode = [" + errCode + "], errorMessage = [" + errMsg + "]");
                if (view != null) {
                    view.onHide();
                }
            }

            @Override
            public void onProgress(final long completed, final long total) {

            }
        });
    }

    /**
     * Clears the element cache and drops the view. svgTags is kept, so after a reattach an update
     * whose svg tag equals the old one is still skipped by onDocumentsUpdated.
     */
    @Override
    public void detachView() {
        elements.clear();
        view = null;
    }

    /**
     * Casts the argument to ImagePageView, so any other type fails with ClassCastException. It
     * then loads all current elements into both caches and the view, and starts the comment load;
     * both need the manager created by bindPage.
     */
    @Override
    public void attachView(Object object) {
        this.view = (ImagePageView) object;

        elementManager.loadFiles(new LoadCallback<List<ResourceElement>>() {

            @Override
            public void onSuccess(final List<ResourceElement> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // The caches are filled before the view check, so they stay current even if the
                // view detached while loading; a repeated item id replaces the earlier entry.
                for (final ResourceElement element : response) {
                    elements.put(element.getItemId(), element);
                    svgTags.put(element.getItemId(), element.getSvgTag());
                }

                // An empty result leaves the view untouched. The initial load uses addAnnotations,
                // while onDocumentsAdded uses loadAnnotations.
                if (view != null
                        && response != null && !response.isEmpty()) {
                    view.addAnnotations(response);
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        subscribeComments();
    }

    /**
     * 缓存新建的元素并加载标注
     *
     * @param elements 新建的元素列表
     */
    @Override
    public void onDocumentsAdded(final List<ResourceElement> elements) {
        // Added elements overwrite any cache entry with the same item id, and the view is asked to
        // load them even when the list is empty.
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        for (final ResourceElement element : elements) {
            this.elements.put(element.getItemId(), element);
            svgTags.put(element.getItemId(), element.getSvgTag());
        }

        if (null != view) {
            view.loadAnnotations(elements);
        }
    }

    /**
     * 更新元素，只刷新svg标签有变化的元素
     *
     * @param elements 更新的元素列表
     */
    @Override
    public void onDocumentsUpdated(final List<ResourceElement> elements) {
        // Unlike onDocumentsAdded, only svgTags is refreshed here; the elements cache keeps its
        // earlier object for each id.
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);
        final List<ResourceElement> updateElements = new ArrayList<>();
        for (final ResourceElement element : elements) {
            // svg标签未更新时不用刷新界面
            if (svgTags.containsKey(element.getItemId()) && svgTags.get(element.getItemId()).equals(element.getSvgTag())) {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getItemId());
                continue;
            }
            updateElements.add(element);
            svgTags.put(element.getItemId(), element.getSvgTag());
        }
        // The view hears only about elements whose tag changed, and is not called at all if none
        // changed.
        if (null != view && !updateElements.isEmpty()) {
            view.updateAnnotations(updateElements);
        }
    }

    /**
     * 删除元素
     *
     * @param elements 删除的元素列表
     */
    @Override
    public void onDocumentsDeleted(final List<ResourceElement> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        // Removing an id that isn't cached changes nothing, and the view still receives the full
        // list to remove.
        for (final ResourceElement element : elements) {
            this.elements.remove(element.getItemId());
            svgTags.remove(element.getItemId());
        }
        if (null != view) {
            view.removeAnnotations(elements);
        }
    }

    /**
     * called before sync started
     */
    @Override
    public void onSyncStarted() {
        // Redraws the last downloaded image when a sync starts, except on empty pages; lastResult
        // may still be null if no download has succeeded yet.
        if (view != null) {
            // EMPTY page
            if (page.getPageType() == 0) {
                return;
            }
            // 重新加载一次图片
            AnnotationManager.getInstance();
            // The last flag is passed as false even when lastResult came from play().
            view.showImage(lastResult, (int) (page.getRotate() % 360), page.isGif(), false);
        }
    }

    @Override
    public void onSyncCompleted() {

    }

    /**
     * Order changes and a failed sync all reload the positioned comments, while onSyncCompleted
     * does nothing.
     */
    @Override
    public void onFileOrderChanged() {
        subscribeComments();
    }

    @Override
    public void onPageOrderChanged() {
        subscribeComments();
    }

    @Override
    public void onSyncFailed() {
        subscribeComments();
    }

    /**
     * 创建元素
     *
     * @param id          元素或图层id
     * @param svgTag      元素在svg中的标签
     * @param elementType 元素类型
     * @param names       元素名字列表，一个元素可能有多个名字
     * @param paths       元素资源路径列表，一个元素可能有多个资源路径
     * @param callback    请求完成回调
     */
    @Override
    public void saveAnnotation(final String id, final String svgTag, final int elementType, final List<String> names, final List<String> paths, final LoadCallback<Void> callback) {
        // Creates a server element for a newly drawn annotation whose local id is id, then links
        // that id to the server's item id in the view. Needs an attached view, because the network
        // check below calls it directly.
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], " +
                "elementType = [" + elementType + "], names = [" + names + "], paths = [" + paths + "]");

        //网络中断分处理
        if (!view.isNetworkConnected()) {
            // The same code 3000 with a null message is reported by updateAnnotation and
            // deletePage when the view reports no network; notifyError may drop it.
            notifyError(3000, null, callback);
            return;
        }

        //shape 类型的元素
        if (ToolFactory.isShapeType(elementType)) {
            // Copies only the item id and object id of the AnnotationManager's current assignee;
            // with no current assignee both stay unset.
            final Assignee assignee = new Assignee();
            if (AnnotationManager.getInstance().getAssignee() != null) {
                assignee.setItemId(AnnotationManager.getInstance().getAssignee().getItemId());
                assignee.setObjectId(AnnotationManager.getInstance().getAssignee().getObjectId());
            }
            // Shape elements are obtained through fetchFile with only the svg tag and type; names
            // and paths are not sent at this step.
            elementManager.fetchFile(svgTag, elementType, new LoadCallback<ResourceElement>() {
                @Override
                public void onSuccess(final ResourceElement element) {
                    Log.i(TAG, "createSignatureElement() - onCompleted called with: response = {}", element);

                    if (view != null) {
                        // Links the view's local annotation id to the item id the server returned
                        // for the new element.
                        view.mapAnnotationId(id, element.getItemId());
                    }

                    final String itemId = element.getItemId();
                    final SignatureElement signatureElement = element.toElement();

                    AnnotationManager.getInstance();
                    if (0 == 1) {
                        AnnotationManager.getInstance();
                        if (assignee != null && !TextUtils.isEmpty(assignee.getItemId())) {
                            elementManager.assignElement(element, assignee, new LoadCallback<Void>() {
                                @Override
                                public void onSuccess(final Void response) {
                                    AnnotationManager.getInstance();
                                    ((Map<String, Assignee>) null).put(itemId, assignee);
                                    Log.i(TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
                                    if (names == null || names.isEmpty()) {
                                        if (callback != null) {
                                            callback.onSuccess(null);
                                        }
                                    } else {
                                        elementManager.updateAnnotation(signatureElement, svgTag, names.get(0), paths.get(0),
                                                false, callback);
                                    }
                                }

                                @Override
                                public void onError(final int errorCode, final String message) {
                                    Log.e(TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                    notifyError(errorCode, message, callback);
                                }
                            });
                        } else {
                            Log.e(TAG, "Assignee should not be null");
                        }
                    } else {
                        AnnotationManager.getInstance();
                        if (0 == 4) {
                            final String path = names == null || names.isEmpty() ? null : names.get(0);
                            final String resourceId = paths == null || paths.isEmpty() ? null : paths.get(0);
                            final SignatureElement assignedElement = element.toElement();
                            AnnotationManager.getInstance();
                            assignedElement.setSignCompleted(false);
                            elementManager.assignSignee(assignedElement, assignee, new LoadCallback<Void>() {
                                @Override
                                public void onSuccess(final Void response) {
                                    Log.i(TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
                                    elementManager.removeAnnotation(assignedElement, svgTag, path, resourceId, new LoadCallback<Void>() {
                                        @Override
                                        public void onSuccess(final Void response) {
                                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                            if (view != null && path != null && resourceId != null) {
                                                view.removeAnnotation(itemId);
                                            }
                                            if (callback != null) {
                                                callback.onSuccess(null);
                                            }
                                        }

                                        @Override
                                        public void onError(final int errorCode, final String message) {
                                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                            notifyError(errorCode, message, callback);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final int errorCode, final String message) {
                                    Log.e(TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                    notifyError(errorCode, message, callback);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e(TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    notifyError(errorCode, message, callback);
                }
            });
        } else {
            // Non-shape elements are created with their names and paths in a single call. On
            // success only the id is linked in the view; the caller's callback hears only about
            // errors on this path.
            elementManager.createFile(svgTag, elementType, names, paths, new LoadCallback<ResourceElement>() {
                @Override
                public void onSuccess(final ResourceElement response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    if (view != null) {
                        view.mapAnnotationId(id, response.getItemId());
                    }
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    notifyError(errorCode, message, callback);
                }
            });
        }
    }

    /**
     * 更新元素
     *
     * @param id          元素或图层id
     * @param svgTag      元素在svg中的标签
     * @param elementType 元素类型
     * @param names       元素名字列表，一个元素可能有多个名字
     * @param paths       元素资源路径列表，一个元素可能有多个资源路径
     * @param callback    请求完成回调
     */
    @Override
    public void updateAnnotation(final String id, final String svgTag, final int elementType, final List<String> names, final List<String> paths, final LoadCallback<Void> callback) {
        // Sends an edited annotation to the server after dropping resource paths that don't belong
        // to this upload. Needs an attached view for the network check below.
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", id, svgTag, elementType, names, paths);

        if (!this.view.isNetworkConnected()) {
            notifyError(3000, null, callback);
            return;
        }

        // 过滤掉不是自己的资源路径和资源名称
        final List<String> newPaths = new ArrayList<>();
        // Names and paths are paired by index, and both new lists stay empty unless both inputs
        // are non-empty.
        final List<String> newNames = new ArrayList<>();
        if (paths != null && !paths.isEmpty() && names != null && !names.isEmpty()) {
            for (final ListIterator<String> i = paths.listIterator(); i.hasNext(); ) {
                final int index = i.nextIndex();
                final String path = i.next();
                // A path is dropped when it contains binder.data but not the SDK's temp resource
                // folder, and the name at the same index goes with it. Example: paths [p0 under
                // binder.data outside temp, p1 in the temp folder, p2 elsewhere] with names [n0,
                // n1, n2] give newPaths [p1, p2] and newNames [n1, n2]. names must be at least as
                // long as paths, or names.get throws.
                if (path.contains("binder.data") && !path.contains(SdkProvider.getInstance().getResourceTempFolder())) {
                    continue;
                }
                newPaths.add(path);
                newNames.add(names.get(index));
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, svgTag, newNames, newPaths);

        if (ToolFactory.isShapeType(elementType)) {

            AnnotationManager.getInstance();
            if (0 == 1) {
                elementManager.updateFileMetadata(elements.get(id), svgTag, newNames, newPaths,
                        new LoadCallback<Void>() {
                            @Override
                            public void onSuccess(final Void response) {
                                Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError(final int errorCode, final String message) {
                                Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                                notifyError(errorCode, message, callback);
                            }
                        });
            } else {
                AnnotationManager.getInstance();
                if (0 == 2) {
                    final SignatureElement signatureElement = elements.get(id).toElement();
                    AnnotationManager.getInstance();
                    signatureElement.setSignCompleted(false);
                    if (names == null || names.size() <= 0) {
                        elementManager.addAnnotation(signatureElement, svgTag, null, null, new LoadCallback<Void>() {
                            @Override
                            public void onSuccess(final Void response) {
                                Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError(final int errorCode, final String message) {
                                Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                notifyError(errorCode, message, callback);
                            }
                        });
                    } else {
                        elementManager.addAnnotation(signatureElement, svgTag, names.get(0), paths.get(0), new LoadCallback<Void>() {
                            @Override
                            public void onSuccess(final Void response) {
                                Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    view.removeAnnotation(signatureElement.getItemId());
                                }
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError(final int errorCode, final String message) {
                                Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                notifyError(errorCode, message, callback);
                            }
                        });
                    }
                } else {
                    AnnotationManager.getInstance();
                    if (0 == 4) {
                        final SignatureElement signatureElement = elements.get(id).toElement();
                        AnnotationManager.getInstance();
                        signatureElement.setSignCompleted(false);
                        if (names == null || names.size() <= 0) {
                            elementManager.removeAnnotation(signatureElement, svgTag, null, null, new LoadCallback<Void>() {
                                @Override
                                public void onSuccess(final Void response) {
                                    Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }

                                @Override
                                public void onError(final int errorCode, final String message) {
                                    Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                    notifyError(errorCode, message, callback);
                                }
                            });
                        } else {
                            elementManager.removeAnnotation(signatureElement, svgTag, names.get(0), paths.get(0), new LoadCallback<Void>() {
                                @Override
                                public void onSuccess(final Void response) {
                                    Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                                    if (view != null) {
                                        view.removeAnnotation(signatureElement.getItemId());
                                    }
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }

                                @Override
                                public void onError(final int errorCode, final String message) {
                                    Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                    notifyError(errorCode, message, callback);
                                }
                            });
                        }
                    }
                }
            }
        } else {
            // Non-shape elements go through copyFile with the cached element for id and the
            // filtered lists; an id missing from the cache passes null.
            elementManager.copyFile(elements.get(id), svgTag, newNames, newPaths, new LoadCallback<ResourceElement>() {
                @Override
                public void onSuccess(final ResourceElement response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    notifyError(errorCode, message, callback);
                }
            });
        }
    }

    /**
     * 删除单个签名元素
     *
     * @param element  要删除的元素
     * @param callback 删除完成回调
     */
    void persistElement(final ResourceElement element, final LoadCallback<Void> callback) {
        // Wraps the single element in a one-element list because deleteFiles takes a list; both
        // success and failure are passed on to the caller's callback.
        final List<ResourceElement> elementForms = new ArrayList<>(1);
        elementForms.add(element);
        elementManager.deleteFiles(elementForms, new LoadCallback<Void>() {
            @Override
            public void onSuccess(final Void response) {
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, message);
                notifyError(errorCode, message, callback);
            }
        });
    }

    /**
     * 删除元素
     *
     * @param id          元素id
     * @param elementType 元素类型
     * @param callback    删除完成回调
     */
    @Override
    public void deletePage(final String id, final int elementType, final LoadCallback<Void> callback) {
        // Deletes the cached element for id. Needs an attached view for the network check; an id
        // not in the cache returns without calling the callback at all.
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, elementType);

        if (!this.view.isNetworkConnected()) {
            notifyError(3000, null, callback);
            return;
        }

        if (elements.containsKey(id)) {

            // Shape types end in persistElement, which calls deleteFiles; other types go to
            // updateFile below.
            if (ToolFactory.isShapeType(elementType)) {
                AnnotationManager.getInstance();
                if (0 == 1) {
                    elementManager.deleteFile(elements.get(id), new LoadCallback<Void>() {
                        @Override
                        public void onSuccess(final Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                            final ResourceElement element = elements.get(id);
                            persistElement(element, callback);
                        }

                        @Override
                        public void onError(final int errorCode, final String message) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                            notifyError(errorCode, message, callback);
                        }
                    });
                } else {
                    final ResourceElement element = elements.get(id);
                    persistElement(element, callback);
                }
            } else {
                //请求删除元素
                elementManager.updateFile(elements.get(id), new LoadCallback<Void>() {

                    @Override
                    public void onSuccess(final Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String message) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                        notifyError(errorCode, message, callback);
                    }
                });
            }
        }
    }

    @Override
    public void getPageUrl(final String id, final String screenType, final LoadCallback<String> callback) {
        // id must be in the cache and callback must be non-null; the path or error from the
        // element is relayed unchanged.
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + screenType + "]");
        final ResourceElement resourceElement = elements.get(id);
        resourceElement.getResourcePath(screenType, new LoadCallback<String>() {
            @Override
            public void onSuccess(final String path) {
                callback.onSuccess(path);
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, " +
                        "message = {}", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 处理请求过程中的异常
     *
     * @param errorCode 异常码
     * @param errMsg    异常信息
     */
    private void notifyError(final int errorCode, final String errMsg, final LoadCallback<Void> callback) {
        // Errors are dropped when the view is detached or no callback was given, so a caller must
        // not wait for a callback after detachView.
        if (view != null && callback != null) {
            callback.onError(errorCode, errMsg);
        }
    }

    /**
     * 订阅评论并显示
     */
    private void subscribeComments() {
        // Loads the page's notes as a raw list and hands them to the view as position comments;
        // failures are only logged. Runs on attach, after file or page order changes, and after a
        // failed sync.
        elementManager.loadNotes(new LoadCallback<List>() {
            @Override
            public void onSuccess(final List response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);
                if (null != view) {
                    view.showPositionComments(response);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void release() {
        // Calls reload on the manager, then drops it along with the element cache and context.
        // Afterwards elementManager and elements are null, so methods that use them can't be
        // called on this instance; the view reference is not cleared here.
        if (elementManager != null) {
            elementManager.reload();
            elementManager = null;
        }
        elements = null;
        context = null;
    }
}
