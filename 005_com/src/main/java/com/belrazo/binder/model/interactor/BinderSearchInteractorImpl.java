/*
 * Runs a SEARCH_BOARD_CONTENT request for one binder through the SDK obtained from SdkFactory. The
 * response's id arrays become bare BinderFeed, BinderPage, BinderFile and BinderTodo objects that
 * carry only an id and the binder id. Results, or the server error, go to the OnSearchCallback.
 * The short overload asks for the first 100 hits from index 0.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BinderSearchInteractorImpl implements BinderSearchInteractor {

    private static final String logTag = "BinderSearchInteractorImpl";

    private MxBinderSdk binderSdk;

    public BinderSearchInteractorImpl() {
        // Obtained once per instance; every search from this object uses the same SDK.
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public <T extends EntityBase> void search(String keyword, T entity, final OnSearchCallback cb) {
        // Defaults to a window of 100 results starting at index 0. Callers that need later results
        // must use the paged overload.
        search(keyword, entity, 0, 100, cb);
    }

    @Override
    public <T extends EntityBase> void search(String keyword, T entity, int from, int size, final OnSearchCallback cb) {

        // A UserBinder gives its binder id and a BinderObject gives its own object id. Any other
        // entity type, or an empty id, stops the search with only a warning, and cb is never
        // called.
        String bid = null;
        if (entity instanceof UserBinder) {
            bid = ((UserBinder) entity).getBinderId();
        } else if (entity instanceof BinderObject) {
            bid = entity.getObjectId();
        }
        // Held in a final local so the anonymous response listener can capture it and stamp it on
        // each result.
        final String binderId = bid;

        if (StringUtils.isEmpty(binderId)) {
            Log.w(logTag, "search(), no object!");
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_BOARD_CONTENT");
        // A new random UUID is generated for every search, so concurrent searches are not confused
        // with each other.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("keyword", keyword);
        req.addDataItem("from_index", from); // default 0
        req.addDataItem("size", size); // default 100
        Log.i(logTag, "search(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String info) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

                    // All four lists start empty, so when a key is absent from the response the
                    // callback receives an empty list, not null.
                    List<BinderFeed> feeds = new ArrayList<>();
                    List<BinderPage> pages = new ArrayList<>();
                    List<BinderTodo> todos = new ArrayList<>();
                    List<BinderFile> files = new ArrayList<>();

                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {

                        // convert feeds
                        List<JsonResponseData> feedDatas = datas.datasWithKey("feeds");
                        if (feedDatas != null) {
                            for (JsonResponseData feedData : feedDatas) {
                                String feedId = feedData.stringValueWithKey("id");
                                BinderFeed feed = new BinderFeed();
                                feed.setId(feedId);
                                feed.setObjectId(binderId);
                                feeds.add(feed);
                            }
                        }

                        // convert pages
                        List<JsonResponseData> pageDatas = datas.datasWithKey("pages");
                        if (pageDatas != null) {
                            for (JsonResponseData pageData : pageDatas) {
                                String pageId = pageData.stringValueWithKey("id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                                pages.add(page);
                            }
                        }

                        // convert files
                        List<JsonResponseData> fileDatas = datas.datasWithKey("files");
                        if (fileDatas != null) {

                            for (JsonResponseData fileData : fileDatas) {
                                String fileId = fileData.stringValueWithKey("id");
                                BinderFile file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(binderId);
                                files.add(file);

                                // remove first page of binderfile from pages of search
                                EntityBase filePage = file.getFirstPage();
                                if (filePage != null) {
                                    Iterator<BinderPage> iterator = pages.iterator();
                                    while (iterator.hasNext()) {
                                        BinderPage p = iterator.next();
                                        if (p.getId().equals(filePage.getId())) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }

                        // convert todos
                        List<JsonResponseData> todoDatas = datas.datasWithKey("todos");
                        if (todoDatas != null) {
                            for (JsonResponseData todoData : todoDatas) {
                                String todoId = todoData.stringValueWithKey("id");
                                BinderTodo todo = new BinderTodo();
                                todo.setId(todoId);
                                todo.setObjectId(binderId);
                                todos.add(todo);
                            }
                        }

                    }

                    // onSuccess
                    if (cb != null) {
                        cb.onSearchRequestSuccess(feeds, pages, files, todos, keyword);
                    }

                } else {
                    // onFailure
                    if (cb != null) {
                        // A failed search passes the server's error code and description through
                        // unchanged.
                        cb.onSearchRequestFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

}
