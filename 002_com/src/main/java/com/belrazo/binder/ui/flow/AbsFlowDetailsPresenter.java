package com.belrazo.binder.ui.flow;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.bbcode.BBCodeMaps;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.MXFileUtil;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class AbsFlowDetailsPresenter<T extends FlowDetailsView, K extends EntityBase> extends MvpPresenterBase<T, BinderFlow> implements BinderFlowInteractor.OnBinderFlowCallback, BinderInteractor.OnBinderCallback, BinderFeedsInteractor.OnBinderFeedCallback, BinderFlowInteractor.OnFlowActivityCallback, BinderFlowInteractor.OnFlowChecklistCallback, BinderFlowInteractor.OnChecklistTaskCallback {
    /**
     * Package-private so the callback classes in this package log under the same tag.
     */
    static final String TAG = AbsFlowDetailsPresenter.class.getSimpleName();

    /**
     * Built by initFlowInteractor and replaced on each call, then set to null by cleanup; most
     * flow actions check it for null before use.
     */
    protected BinderFlowInteractor mFlowInteractor;
    public BinderInteractor mBinderInteractor;
    /**
     * Flow given to initialize, or fetched by FetchFlowCallback on the transaction path;
     * initFlowInteractor returns at once while it is null.
     */
    protected BinderFlow mData;
    public BinderFlow mBinderFlow;
    /**
     * Set through setBaseObject, then replaced by the flow's own base object once the flow
     * subscription succeeds; it is sent along with new text and voice messages.
     */
    public K mBaseObject;
    protected FileImportInteractor mFileImportInteractor;
    protected BinderFeedsInteractor mBinderFeedsInteractor;
    /**
     * Voice message feed prepared by createAudioFeed and consumed by the next sendVoiceMessage.
     */
    protected BinderFeed mAudioFeed;
    /**
     * Binder object that carries only the binder id; the file-import and feed interactors are
     * bound to it.
     */
    public BinderObject mBinderObject;
    /**
     * Set only by FlowInitCallback: true after a successful flow subscription, false after a
     * failed one.
     */
    boolean flowValid;
    /**
     * Filled from the owner capability fetch in onBinderUpToDate; stays false until that fetch
     * returns the key.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Capability tags from the same fetch; null until then, and the has* checks treat null as
     * allowing everything.
     */
    private Map<String, String> ownerCapTags;
    /**
     * Explicit binder id that onViewCreate prefers over the ids it can derive.
     */
    private String binderId = null;

    @Override
    public void initialize(BinderFlow data) {
        BusProvider.getInstance().register(this);
        mBinderInteractor = makeBinderInteractor();
        if(data == null) {
            return;
        }
        mData = data;

        // The file-import and feed interactors are bound to a binder object that holds only the
        // flow's binder id; onViewCreate replaces all three when it resolves an id.
        mBinderObject = new BinderObject();
        mBinderObject.setObjectId(data.getBinderId());

        mFileImportInteractor = new FileImportInteractorImpl();
        mFileImportInteractor.init(mBinderObject);

        mBinderFeedsInteractor = new BinderFeedsInteractorImpl();
        mBinderFeedsInteractor.init(mBinderObject, this);
    }

    /**
     * Needs mData, and the ids of mBinderFlow are expected to be set by onBinderLoadSuccess or
     * FetchFlowCallback before this runs.
     */
    void initFlowInteractor() {
        if(mData == null) {
            return;
        }

        // This can run again from onBinderUpToDate while the flow is not valid, so the previous
        // interactor is cleaned up before a new one takes its place.
        if(mFlowInteractor != null) {
            mFlowInteractor.cleanup();
            mFlowInteractor = null;
        }

        mFlowInteractor = createFlowInteractor();

        // The presenter is passed for all four listener arguments, as it implements the flow,
        // activity, checklist and checklist task callbacks.
        mFlowInteractor.init(mBinderFlow, this, this, this, this);
        // The subscription result goes to FlowInitCallback, which sets flowValid and goes on to
        // activities and checklists; the reference subscription is made without a callback.
        mFlowInteractor.subscribe(new FlowInitCallback(this));
        mFlowInteractor.subscribeReferences(null);
    }

    private void postBaseObjectUpdate() {
        // Posts event code 197 so that other bus subscribers can refresh after the base object
        // changes.
        ActionEvent event = new ActionEvent(197);
        BusProvider.getInstance().post(event);
    }

    /**
     * Does nothing without a flow interactor. Once checklists arrive, tasks are subscribed only
     * for the first checklist; an empty or null result, or a cleared interactor, stops there, and
     * both inner callbacks ignore their results.
     */
    void loadChecklists() {
       if(mFlowInteractor != null) {
           mFlowInteractor.subscribeChecklists(new Interactor.Callback<List<BinderChecklist>>() {
               @Override
               public void onCompleted(List<BinderChecklist> result) {
                  if(mFlowInteractor == null || result == null || result.isEmpty()) {
                      return;
                  }
                   mFlowInteractor.subscribeChecklistTasks(result.get(0), new Interactor.Callback<List<ChecklistTask>>() {
                       @Override
                       public void onCompleted(List<ChecklistTask> result) {

                       }

                       @Override
                       public void onError(int errCode, String errMsg) {

                       }
                   });
               }

               @Override
               public void onError(int errCode, String errMsg) {

               }
           });
       }
    }

    /**
     * Package-private factory, so a subclass in this package can supply another flow interactor.
     */
    BinderFlowInteractor createFlowInteractor() {
        return new BinderFlowInteractorImpl();
    }

    protected BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void cleanup() {
        // Each interactor is cleaned up and set to null, so the null checks in later callbacks and
        // actions skip the work.
        super.cleanup();
        if(mFlowInteractor != null) {
            mFlowInteractor.cleanup();
            mFlowInteractor = null;
        }

        if(mBinderInteractor != null) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }

        if(mBinderFeedsInteractor != null){
            mBinderFeedsInteractor.cleanup();
            mBinderFeedsInteractor = null;
        }
        mAudioFeed = null;
        mFileImportInteractor = null;

        // Any error from unregistering is only logged, so cleanup still finishes.
        try {
            BusProvider.getInstance().unregister(this);
        } catch(Exception e) {
            Log.e(TAG,"unregister error");
        }
    }

    @Override
    public void onViewCreate(T view) {
        super.onViewCreate(view);
        // Keeps the view in the mView field that the callbacks and the helper classes read.
        mView = view;

        String id = binderId;
        if(TextUtils.isEmpty(id)) {
            if(mData != null) {
                id = mData.getBinderId();
            }

            // instanceof is false for null, so the explicit null test only repeats that.
            if(TextUtils.isEmpty(id) && mBaseObject != null && mBaseObject instanceof BinderTodo) {
                id = ((BinderTodo)mBaseObject).getBinderId();
            }
        }

        // Without an id nothing loads and no progress is shown. With an id, the progress started
        // here is hidden by the load failure callbacks or later along the flow path.
        if (!TextUtils.isEmpty(id)) {
            showProgress();
            mBinderInteractor.init(this);
            mBinderInteractor.load(id, null);

            // Replaces the binder object and the file and feed interactors that initialize built,
            // and binds the new ones to the resolved id.
            mBinderObject = new BinderObject();
            mBinderObject.setObjectId(id);

            mFileImportInteractor = new FileImportInteractorImpl();
            mFileImportInteractor.init(mBinderObject);

            mBinderFeedsInteractor = new BinderFeedsInteractorImpl();
            mBinderFeedsInteractor.init(mBinderObject, this);
        }
    }

    /**
     * Passes the bookmark flag to the flow interactor; only failures are logged, and nothing
     * happens without an interactor.
     */
    public void setBookmark(boolean bookmark) {
        if (mFlowInteractor != null) {
            mFlowInteractor.setBookmarked(bookmark, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "setBookmark errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Default says the add button click is not handled; subclasses can override it.
     */
    public boolean handleAddButtonClick() {
        return false;
    }

    public void sendTextMessage(String msg,List<String> tags) {
        if(mBinderFeedsInteractor != null) {
            String textMsg = msg;
            // Each filter entry is applied with replaceAll, so keys act as regular expressions and
            // values as replacement strings, in the map's iteration order.
            for (Map.Entry<String, String> entry : BBCodeMaps.getFilterMap().entrySet()) {
                textMsg = textMsg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            // The original text is only sent along when the filter changed it
            String emojiMsg = textMsg.equals(msg) ? null : msg;
            // The message goes out with mBaseObject as its context; the result is only logged.
            mBinderFeedsInteractor.sendTextMessage(textMsg, emojiMsg, tags, null, mBaseObject,new Interactor.Callback<BinderFeed>() {
                @Override
                public void onCompleted(BinderFeed result) {
                    Log.i(TAG, "sendTextMessage success");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Sends the feed prepared by createAudioFeed together with the message, duration and file.
     */
    public void sendVoiceMessage(String msg, long duration, String file) {
        if(mBinderFeedsInteractor != null) {
            mBinderFeedsInteractor.sendVoiceMessage(mAudioFeed, msg, duration, file, mBaseObject,new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    resetAudioFeed();
                }
            });
        }
        // The audio feed is cleared right after the send is handed off, and also when no feed
        // interactor exists, so each prepared feed is used by only one send; onError clears it
        // again.
        resetAudioFeed();
    }

    /**
     * Applies the same filtering as sendTextMessage, but edits an existing comment through the
     * flow interactor.
     */
    public void updateTextMessage(BinderComment comment, String msg, List<String> tags) {
        if(mFlowInteractor != null) {
            String textMsg = msg;
            for (Map.Entry<String, String> entry : BBCodeMaps.getFilterMap().entrySet()) {
                textMsg = textMsg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            String emojiMsg = textMsg.equals(msg) ? null : msg;
            mFlowInteractor.updateTextMessage(comment, textMsg, emojiMsg , tags, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    public void deleteTextMessage(BinderFeed feed) {
        // The comment is taken from the feed before the branch, and both branches delete that same
        // comment; other feeds go through the flow interactor.
        BinderComment comment = BinderFeedUtil.getComment(feed);
        // Flow replies of type 102 are deleted as binder comments
        if (feed.getType() == 102 && feed.isFlowReply()) {
            if(mBinderFeedsInteractor != null) {
                mBinderFeedsInteractor.deleteComment(comment, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "deleteComment: success");
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errCode, errMsg);
                    }
                });
            }
        } else if(mFlowInteractor != null) {
            mFlowInteractor.deleteTextMessage(comment,new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteTextMessage errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Progress is shown first and is hidden when the due date call completes or fails.
     */
    public void setDueDate(long time) {
        showProgress();
        if(mFlowInteractor != null) {
            mFlowInteractor.setDueDate(time, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    hideProgress();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errCode, errMsg);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onActivitiesCreated(List<BinderFeed> feeds) {
        Log.i(TAG, "onActivitiesCreated");
        if(mView != null) {
            mView.notifyItemsAdded(feeds);
        }
    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> feeds) {
        Log.i(TAG, "onActivitiesUpdated");
        if(mView != null) {
            mView.notifyItemsUpdated(feeds);
        }
    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> feeds) {
        Log.i(TAG, "onActivitiesDeleted");
        if(mView != null) {
            mView.notifyItemsDeleted(feeds);
        }
        // A deleted feed of type 606 posts the base object event and refreshes the view's base
        // object; the loop then stops, so several such feeds give one notification.
        for(BinderFeed feed : feeds) {
            if (feed.getType() != 606) {
                continue;
            }
            postBaseObjectUpdate();
            if(mView != null) {
                mView.notifyBaseObjectUpdate();
            }
            break;
        }
    }

    @Override
    public void onBinderFlowUpdated() {
        Log.i(TAG, "onBinderFlowUpdated");
        if(mView != null) {
            mView.updateHeaderView();
            mView.notifyBaseObjectUpdate();
        }
    }

    @Override
    public void onBinderFlowDeleted() {
        if(mView != null) {
            mView.notifyBaseObjectDelete();
        }
        ActionEvent event = new ActionEvent(mBinderFlow, ActionEvent.ACTION_FLOW_DELETED);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onFlowAttachmentsCreated(List<FlowReference> created) {
        if(mView != null) {
            mView.notifyBaseObjectUpdate();
        }
    }

    @Override
    public void onFlowAttachmentsUpdated(List<FlowReference> updated) {
        if(mView != null) {
            mView.notifyBaseObjectUpdate();
        }
    }

    @Override
    public void onFlowAttachmentsDeleted(List<FlowReference> deleted) {
        if(mView != null) {
            mView.notifyBaseObjectUpdate();
        }
    }

    @Override
    public void onFlowTodoUpdated() {
        Log.i(TAG, "onFlowTodoUpdated");
        if(mView != null) {
            mView.notifyBaseObjectUpdate();
        }
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMsg) {
        Log.e(TAG, "onBinderLoadFailed errorCode = {}, message = {}", errCode, errMsg);
        hideProgress();
        showError(errMsg);
    }

    @Override
    public void onBinderLoadError(int errCode, String errMsg) {
        Log.e(TAG, "onBinderLoadError errorCode = {}, message = {}", errCode, errMsg);
        hideProgress();
        showError(errMsg);
    }

    @Override
    public void onBinderUpToDate() {
        mBinderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> result) {
                // A missing key keeps the earlier value; the delegate flag is cast and unboxed
                // from the map's Object value.
                if(result.containsKey("has_board_owner_delegate")){
                    hasBoardOwnerDelegate = (boolean)result.get("has_board_owner_delegate");
                }
                if(result.containsKey("tags")){
                    ownerCapTags = (Map<String, String>)result.get("tags");
                }
                if (mView != null) {
                    mView.updateOwnerCapTags();
                }

            }

            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
        Log.i(TAG,"onBinderUpToDate: mIsFlowValid={}",flowValid);
        // flowValid is set only by a successful subscription, so until then each up-to-date notice
        // starts a new flow interactor; with no stored flow the call returns at once.
        if(!flowValid)
            initFlowInteractor();
    }

    @Override
    public void onBinderUpToDateFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
        updateRoleViews();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {
        // A deleted binder only leads to an alert in the view.
        if(mView != null) {
            mView.showBinderDeletedAlert();
        }
    }

    @Override
    public void onBinderMemberTyping(BinderMember typing, long feedId) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    @Override
    public void onBinderLoadSuccess(boolean toUpToDate) {
        if(mBinderInteractor != null) {
            mBinderInteractor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> result) {
                    if (mView != null) {
                        mView.reloadBinderMembers(result);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {

                }
            });
            mBinderInteractor.fetchBots(new Interactor.Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> result) {
                    if (mView != null) {
                        mView.reloadBots(result);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {

                }
            });
        }

        // Three cases: with a stored flow its ids are copied and the flow interactor starts; with
        // a transaction base object, TransactionFlowCallback looks up that transaction's flow;
        // otherwise the progress is hidden.
        mBinderFlow = new BinderFlow();
        if(mData != null) {
            mBinderFlow.setId(mData.getId());
            mBinderFlow.setObjectId(mData.getBinderId());
            initFlowInteractor();
        } else if(mBaseObject instanceof BinderTransaction) {
            mBinderInteractor.subscribeTransactions(new TransactionFlowCallback(this));
        } else {
            hideProgress();
        }
    }

    /**
     * Reports false when no binder interactor exists, for example after cleanup.
     */
    public boolean canWrite() {
        if(mBinderInteractor != null) {
            return mBinderInteractor.canWrite();
        }
        return false;
    }

    /**
     * Sends the write permission from the binder interactor to the view after a role change.
     */
    private void updateRoleViews() {
        boolean canWrite = mBinderInteractor.canWrite();
        if(mView != null) {
            mView.updateViewsAfterRoleChange(canWrite);
        }
    }

    @Override
    public void onChecklistsCreated(List<BinderChecklist> created) {
        loadChecklists();
        if(mView != null) {
            mView.notifyChecklistUpdate();
        }
    }

    @Override
    public void onChecklistsUpdated(List<BinderChecklist> updated) {
        if(mView != null) {
            mView.notifyChecklistUpdate();
        }
    }

    @Override
    public void onChecklistsDeleted(List<BinderChecklist> deleted) {
        if(mView != null) {
            mView.notifyChecklistUpdate();
        }
    }

    @Override
    public void onChecklistTasksCreated(List<ChecklistTask> created) {
        if(mView != null) {
            mView.notifyChecklistUpdate();
        }
    }

    @Override
    public void onChecklistTasksUpdated(List<ChecklistTask> updated) {
        if(mView != null) {
            mView.notifyChecklistUpdate();
        }
    }

    @Override
    public void onChecklistTasksDeleted(List<ChecklistTask> deleted) {
        if(mView != null) {
            mView.notifyChecklistUpdate();
        }
    }

    /**
     * Returns early when UserCapUtil.checkFileSize reports true for the path.
     */
    public void createImageFile(ImageProcessor.BitmapInfo bitmapInfo) {
        if (UserCapUtil.checkFileSize(bitmapInfo.path)) {
            return;
        }
        if (mFileImportInteractor != null) {
            // A GIF source sets useOriginalSize, so the original path is passed to the file
            // creation instead of null.
            if (AndroidUtils.isGif(bitmapInfo.originalPath)) {
                bitmapInfo.useOriginalSize = true;
            }
            JsonResponse response = mFileImportInteractor.createImageFile(null, bitmapInfo.path, null, bitmapInfo.outWidth, bitmapInfo.outHeight, bitmapInfo.thumbnailPath, (bitmapInfo.useOriginalSize ? bitmapInfo.originalPath : null), true, null,
                    new Interactor.Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile file) {
                            Log.i(TAG, "createImageFile onCompleted()");
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errCode, errMsg);
                            if (mView != null) {
                                mView.showUploadFileErrorDialog(errCode, errMsg);
                            }
                        }
                    });
            // The callback only logs or shows an error; attaching the file to the flow happens in
            // handleCreateFileResponse.
            handleCreateFileResponse(response);
        }
    }

    /**
     * Ignores null and non-pending responses. For a pending one it reads the file id and attaches
     * a file with that id to the flow.
     */
    protected void handleCreateFileResponse(JsonResponse response) {
        if (response == null) {
            return;
        }
        if (response.getCodeType() != JsonResponse.ResponseCodeType.PENDING) {
            return;
        }
        BinderFile bf = null;
        JsonResponseData data = response.getDatas();
        if (data != null) {
            String id = null;
            // Takes the item_id of the first entry of the file_id list, or reads file_id as a
            // plain string when there is no such list. For example, a file_id list whose first
            // entry has item_id abc gives id abc.
            List<JsonResponseData> datas = data.datasWithKey("file_id");
            if (null != datas && !datas.isEmpty()) {
                JsonResponseData jdata = datas.get(0);
                if (jdata != null) {
                    id = jdata.stringValueWithKey("item_id");
                }
            } else {
                id = data.stringValueWithKey("file_id");
            }
            Log.d(TAG, "handleCreateFileResponse(), id={}", id);
            // An empty or missing id leaves bf null, so nothing is attached.
            if (!StringUtils.isEmpty(id)) {
                bf = new BinderFile();
                bf.setId(id);
                // The file gets the binder id of the current binder object.
                bf.setObjectId(mBinderObject.getObjectId());
            }
        }
        if(bf != null) {
            createAttachments(Arrays.asList(bf), null);
        }
    }

    /**
     * Handles each image separately with createImageFile; a null list is logged and ignored.
     */
    public void createImageFiles(List<ImageProcessor.BitmapInfo> bitmapInfos) {
        if (bitmapInfos == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if(bitmapInfos.size() > 0) {
            for (ImageProcessor.BitmapInfo bitmapInfo : bitmapInfos) {
                createImageFile(bitmapInfo);
            }
        }
    }

    /**
     * Checks run in this order: null info, empty path, the capability size check, the large-file
     * alert, then file existence.
     */
    public void createVideoFile(ImageProcessor.VideoInfo vi) {
        if (vi == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }
        if (TextUtils.isEmpty(vi.path)) {
            return;
        }
        if (UserCapUtil.checkFileSize(vi.path)) {
            return;
        }
        // The large-file alert does not stop the upload; the callback dismisses it on either
        // result.
        if(MXFileUtil.isFilesSizeLarger(Arrays.asList(vi.path))){
            if (mView != null) {
                mView.showLargerFileUploadAlert();
            }
        }
        File file = new File(vi.path);
        if (!file.exists()) {
            return;
        }

        if (mFileImportInteractor != null) {
            // The absolute path and the file's current length on disk are passed, together with
            // the video details.
            JsonResponse response = mFileImportInteractor.createVideoFile(null, null, file.getAbsolutePath(), null, file.length(), vi.width, vi.height, vi.backgroupPath, vi.thumbnailPath, vi.length, false, true, null,
                    new Interactor.Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile file) {
                            Log.i(TAG, "createVideoFile onCompleted()");
                            if (mView != null) {
                                mView.dismissLargerFileAlertDialog();
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "createVideoFile onError(), errorCode={}, message={}", errCode, errMsg);
                            if (mView != null) {
                                mView.dismissLargerFileAlertDialog();
                            }
                            if (mView != null) {
                                mView.showUploadFileErrorDialog(errCode, errMsg);
                            }
                        }
                    });
            handleCreateFileResponse(response);
        }
    }

    /**
     * The whiteboard is attached to the flow in the completion callback, and the view is told it
     * was created.
     */
    public void createWhiteboardFile(int width, int height, String path) {
        if (mFileImportInteractor != null) {
            mFileImportInteractor.createWhiteboardFile(null, width, height, path, true, new Interactor.Callback<BinderFile>() {

                @Override
                public void onCompleted(BinderFile binderFile) {
                    if (mView != null) {
                        mView.onWhiteboardCreatedSuccess(binderFile);
                    }
                    if (binderFile != null) {
                        createAttachments(Arrays.asList(binderFile), null);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * The web note is attached to the flow in the completion callback when a file is returned.
     */
    public void createWebFile(@NonNull String path, String thumbPath, int width, int height, String title) {
        if (mFileImportInteractor != null) {
            mFileImportInteractor.createWebNote(null, path, thumbPath, width, height, title, true, null, -1, new Interactor.Callback<BinderFile>() {

                @Override
                public void onCompleted(BinderFile binderFile) {
                    if (binderFile != null) {
                        createAttachments(Arrays.asList(binderFile), null);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Files from this same binder are attached directly. Files from another binder are first
     * copied into this one by a short-lived folder interactor bound to the source binder, and the
     * copies are attached.
     */
    public void copyBinderFiles(String fromBoardId, List<BinderFile> inputFiles) {
        if (TextUtils.equals(fromBoardId, mBinderObject.getObjectId())) {
            createAttachments(inputFiles, null);
        } else {
            final BinderFileFolderInteractor mFileFolderInteractor = new BinderFileFolderInteractorImpl();

            BinderObject fromBinder = new BinderObject();
            fromBinder.setObjectId(fromBoardId);

            mFileFolderInteractor.init(fromBinder, null, null);

            mFileFolderInteractor.copyFiles(inputFiles, mBinderObject.getUserBinder(), null, new Interactor.Callback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> files) {
                    // The temporary folder interactor is cleaned up on success and on error.
                    if (mFileFolderInteractor != null) {
                        mFileFolderInteractor.cleanup();
                    }
                    if (files != null) {
                        createAttachments(files, null);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "copyFiles onError(), errorCode={}, message={}", errCode, errMsg);
                    if (mFileFolderInteractor != null) {
                        mFileFolderInteractor.cleanup();
                    }
                }
            });
        }
    }

    /**
     * Takes the image path, size, thumbnail and tags from bitmapInfo plus the url; the file is
     * attached through handleCreateFileResponse.
     */
    public void createLocationFile(ImageProcessor.BitmapInfo bitmapInfo, String url) {
        if (mFileImportInteractor != null) {
            JsonResponse response = mFileImportInteractor.createLocationFile(null, bitmapInfo.path, url, bitmapInfo.outWidth, bitmapInfo.outHeight, bitmapInfo.thumbnailPath, bitmapInfo.tags, true, null,
                    new Interactor.Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile file) {
                            Log.i(TAG, "createLocationFile onCompleted()");
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errCode, errMsg);
                        }
                    });
            handleCreateFileResponse(response);
        }
    }

    /**
     * Logs and returns when there is no file-import interactor or the url is empty.
     */
    public void createUrlFile(String url, String name) {
        if (mFileImportInteractor == null) {
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }
        if (StringUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }
        JsonResponse response = mFileImportInteractor.createUrlFile(null, url, name, true, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "createUrlFile onCompleted()");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errCode, errMsg);
            }
        });
        handleCreateFileResponse(response);
    }

    /**
     * Imports an entry from an agent into this binder using a temporary agent interactor set up
     * with the current user; progress is hidden and the interactor cleaned up when the import
     * completes or fails.
     */
    public void importAgentFiles(XeAgent xeAgent, Entry entryFrom) {
        if (xeAgent == null || entryFrom == null) {
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        Me loginUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final XeAgentInteractor xeAgentInteractor = new XeAgentInteractorImpl();
        xeAgentInteractor.init(loginUser, null);

        if (mBinderObject != null) {
            xeAgentInteractor.importEntryTo(xeAgent, entryFrom, mBinderObject.getUserBinder().getBinderId(), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "import desktop files - import files successfully!");
                    if (mView != null) {
                        mView.hideProgress();
                    }
                    if (xeAgentInteractor != null) {
                        xeAgentInteractor.cleanup();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "import desktop files failed and error code is " + errCode + ", error message is " + errMsg);
                    if (mView != null) {
                        mView.hideProgress();
                    }
                    if (mView != null) {
                        mView.showUploadFileErrorDialog(errCode, errMsg);
                    }
                    if (xeAgentInteractor != null) {
                        xeAgentInteractor.cleanup();
                    }
                }
            });
        }
    }

    /**
     * A null or empty list is logged and ignored. If UserCapUtil.checkFileSize reports true for
     * the list, none of the files are uploaded.
     */
    public void uploadFiles(BinderFolder folder, List<String> filePathList, final boolean needScan) {
        if(filePathList == null || filePathList.isEmpty()) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }
        if(UserCapUtil.checkFileSize(filePathList)) {
            return;
        }
        // The large-file alert is shown once for the whole list, and the uploads still go ahead.
        if(MXFileUtil.isFilesSizeLarger(filePathList)){
            if (mView != null) {
                mView.showLargerFileUploadAlert();
            }
        }
        // Uploads each path separately, so one failure does not stop the others.
        for (String filePath : filePathList) {
            uploadFile(folder, filePath, needScan);
        }
    }

    /**
     * Uploads the file as a flow resource named after the last part of its path.
     */
    public void uploadFile(BinderFolder folder, String path, final boolean needScan) {
        if(mFlowInteractor != null) {
            final File file =  new File(path);
            mFlowInteractor.uploadResourceFile(folder, null, path, file.getName(), true, new Interactor.Callback<BinderReference>() {
                @Override
                public void onCompleted(BinderReference result) {
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                    // When needScan is set, only the first entity of the returned reference is
                    // logged as scanned, and only if it is a BinderFile.
                    if (needScan) {
                        List<? extends EntityBase> objects = result.getFiles();
                        if (objects != null && !objects.isEmpty()) {
                            EntityBase bo = objects.get(0);
                            if (bo instanceof BinderFile) {
                                postFileScanActivityLog(file.getName(), (BinderFile) bo);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errCode, errMsg);
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                    if (mView != null) {
                        mView.showUploadFileErrorDialog(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * Posts a scanned-file activity log of type PDF for the file; a null file is ignored.
     */
    protected void postFileScanActivityLog(String fileTitle, BinderFile binderFile) {
        if (binderFile == null) {
            return;
        }
        PostActivityUtil.postFileScannedActivityLog(binderFile, "PDF");
    }

    /**
     * Adds the files and pages as references on the flow; failures are only logged.
     */
    protected void createAttachments(List<BinderFile> files, List<BinderPage> pages) {
        if (mFlowInteractor != null) {
            mFlowInteractor.createReferences(files, pages, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "createReferences onError(), errorCode={}, message={}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Shows progress and hides it when the delete completes or fails; nothing happens without a
     * flow interactor.
     */
    public void deleteFlowAttachment(FlowReference flowRef) {
        if (mFlowInteractor == null) {
            return;
        }
        showProgress();
        mFlowInteractor.deleteReference(flowRef, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "deleteFlowAttachment errorCode = {}, message = {}", errCode, errMsg);
                hideProgress();
            }});
    }

    public void setBaseObject(K baseObject) {
        mBaseObject = baseObject;
    }

    /**
     * True when the user is a delegate or owner either in the binder or in its team; false when
     * there is no binder object or neither role is found.
     */
    public boolean isDelegateOrOwner() {
        if (mBinderObject != null) {
            if (mBinderObject.getMyselfInBinder() != null &&
                    (mBinderObject.getMyselfInBinder().isDelegate()
                            || mBinderObject.getMyselfInBinder().isOwner())) {
                return true;
            }
            if (mBinderObject.getMyselfInTeam() != null &&
                    (mBinderObject.getMyselfInTeam().isDelegate()
                            || mBinderObject.getMyselfInTeam().isOwner())) {
                return true;
            }
        }
        return false;
    }

    public boolean ownerHasDelegate(){
        return hasBoardOwnerDelegate;
    }

    public void makeTodo(String name, List<String> whiteList) {
        if (mFlowInteractor != null) {
            mFlowInteractor.makeTodo(true, name, whiteList, null);
        }
    }

    public void closeTodo() {
        if (mFlowInteractor != null) {
            mFlowInteractor.makeTodo(false, mBinderFlow.getName(), null, null);
        }
    }

    /**
     * update takes name, whitelist, note and marked flag; each of these methods changes one value
     * and passes the flow's current values for the others, with a null whitelist unless the name
     * is being changed.
     */
    public void updateTodoName(String name, List<String> whiteList) {
        if (mFlowInteractor != null) {
            mFlowInteractor.update(name, whiteList, mBinderFlow.getNote(), mBinderFlow.isMarked(), null);
        }
    }

    public void updateTodoDes(String dec) {
        if (mFlowInteractor != null) {
            mFlowInteractor.update(mBinderFlow.getName(), null, dec, mBinderFlow.isMarked(), null);
        }
    }

    /**
     * Sends the completed state without a callback, so results are not seen here.
     */
    public void completeTodo(boolean complete) {
        Log.i(TAG, "completeTodo: isCompleted={}", complete);
        if (mFlowInteractor != null) {
            mFlowInteractor.setCompleted(complete, null);
        }
    }

    public void flagTodo(boolean isMarked) {
        Log.i(TAG, "flagTodo: isFlag={}", isMarked);
        if (mFlowInteractor != null) {
            mFlowInteractor.update(mBinderFlow.getName(), null, mBinderFlow.getNote(), isMarked, null);
        }
    }

    /**
     * Hands the new assignee to the flow interactor without a callback.
     */
    public void assignTo(UserObject userObject) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", userObject, mBaseObject);
        if (mFlowInteractor != null) {
            mFlowInteractor.assignTo(userObject, null);
        }
    }

    /**
     * Passes the reminder time, in milliseconds as logged, to the flow interactor without a
     * callback.
     */
    public void setRemindMe(long remindMe) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", remindMe);
        if (mFlowInteractor != null) {
            mFlowInteractor.setReminderMe(remindMe, null);
        }
    }

    public void sendCloseEvent() {
        // Posts event code 194 on the bus.
        ActionEvent event = new ActionEvent(194);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onBinderFeedsCreated(List<BinderFeed> created) {

    }

    @Override
    public void onBinderFeedsUpdated(List<BinderFeed> updated) {

    }

    @Override
    public void onBinderFeedsDeleted(List<BinderFeed> deleted) {

    }

    @Override
    public void onBinderTooManyFeeds() {

    }

    /**
     * Prepares the voice feed for the recording at filePath; sendVoiceMessage uses it and clears
     * it.
     */
    public void createAudioFeed(String filePath) {
        if (mBinderFeedsInteractor != null) {
            mAudioFeed = mBinderFeedsInteractor.createVoiceMessageFeed(filePath);
        }
    }

    public void resetAudioFeed() {
        mAudioFeed = null;
    }

    public void updateCommentOffline(@NonNull BinderFeed feed,String msg, List<String> tags) {
        if(mBinderFeedsInteractor != null) {
            String textMsg = msg;
            for (Map.Entry<String, String> entry : BBCodeMaps.getFilterMap().entrySet()) {
                textMsg = textMsg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            // Unlike sendTextMessage, unchanged text gives an empty string here rather than null.
            String emojiMsg = textMsg.equals(msg) ? "" : msg;
            mBinderFeedsInteractor.updateTextMessage(feed, textMsg, emojiMsg , tags, false, null, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Allowed unless the tag is present with a value other than "1". For example, tags not fetched
     * yet or no Show_Add_File entry gives true, and a value of "0" gives false. The three checks
     * below follow the same rule for their own tags.
     */
    public boolean hasAddFile() {
        if (ownerCapTags != null && ownerCapTags.containsKey("Show_Add_File")) {
            if(!ownerCapTags.get("Show_Add_File").equals("1")) {
                return false;
            }
        }
        return true;
    }

    public boolean hasTodo(){
        if (ownerCapTags != null && ownerCapTags.containsKey("Show_Todo")) {
            if(!ownerCapTags.get("Show_Todo").equals("1")) {
                return false;
            }
        }
        return true;
    }

    public boolean hasShareOption(){
        if (ownerCapTags != null && ownerCapTags.containsKey("Show_Share")) {
            if(!ownerCapTags.get("Show_Share").equals("1")) {
                return false;
            }
        }
        return true;
    }

    public boolean hasCopyMoveToAnotherBinder(){
        if (ownerCapTags != null && ownerCapTags.containsKey("Allow_CopyMove_AnotherBinder")) {
            if(!ownerCapTags.get("Allow_CopyMove_AnotherBinder").equals("1")) {
                return false;
            }
        }
        return true;
    }
    public boolean isPublicConversation() {
        // True only when a binder object exists and its user binder is an organisation public
        // binder.
        return mBinderObject != null && (mBinderObject.getUserBinder().isOrgPublicBinder());
    }

    /**
     * Has effect only if set before onViewCreate, which reads it when resolving the binder id.
     */
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }
}
