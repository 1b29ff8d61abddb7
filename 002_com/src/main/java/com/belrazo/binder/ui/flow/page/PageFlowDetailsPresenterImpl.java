/*
 * Backs the details screen of a single binder page shown in a flow. After the binder loads, it
 * builds a page profile interactor bound to the page, which later handles creating, editing and
 * deleting the page's comments. It also subscribes to the files of the folder that holds the
 * page's file. Its file and page callbacks match incoming ids against the page and tell the view
 * to refresh or close. An event-bus handler copies the page's file into a folder picked elsewhere,
 * showing progress until the copy ends.
 */
package com.belrazo.binder.ui.flow.page;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFilePageDetailsPresenter;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class PageFlowDetailsPresenterImpl extends AbsFilePageDetailsPresenter<BinderPage> implements BinderFileFolderInteractor.OnBinderFileFolderCallback {
    public final static String TAG = PageFlowDetailsPresenterImpl.class.getSimpleName();

    /**
     * Null before onBinderLoadSuccess and after cleanup; every comment method checks it and
     * quietly does nothing while it is null.
     */
    private PageProfileInteractor profileInteractor;

    @Override
    public void onBinderLoadSuccess(boolean isAddFlow) {
        super.onBinderLoadSuccess(isAddFlow);

        profileInteractor = new PageProfileInteractorImpl();
        // The interactor is tied to the current base page; the second argument is passed as null.
        profileInteractor.init(mBaseObject, null);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        // The null check lets cleanup run before any load happened, or run more than once.
        if (profileInteractor != null) {
            profileInteractor.cleanup();
            profileInteractor = null;
        }
    }

    @Override
    public void subscribeFileCallback() {
        super.subscribeFileCallback();

        if (mBaseObject != null) {
            BinderFile thisFile = mBaseObject.getFile();
            // A page without a file leads to a null folder, which is still passed on to the
            // subscription.
            BinderFolder folder = thisFile != null ? thisFile.getParent() : null;
            mFileInteractor.subscribeSubFiles(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    @Override
    public void share(BinderPage baseObject) {
        sharePage(baseObject);
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> binderFolderList) {
    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> binderFolderList) {
    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> binderFolderList) {
    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> binderFileList) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> binderFileList) {
        Log.i(TAG, "onBinderFilesUpdated");
        // Only the first matching file triggers a notification; for an update list [A, B] where
        // the page's file is B, the view is notified once, after A fails the match.
        for (BinderFile binderFile : binderFileList) {
            BinderFile thisFile = mBaseObject.getFile();
            // A page with no file ends the whole callback, not just this iteration.
            if (thisFile == null) return;
            // TextUtils.equals treats two null ids as equal, so a file with a null id matches a
            // page file whose id is also null.
            if (TextUtils.equals(binderFile.getId(), thisFile.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectUpdate();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> binderFileList) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (BinderFile binderFile : binderFileList) {
            BinderFile thisFile = mBaseObject.getFile();
            if (thisFile == null) return;
            if (TextUtils.equals(binderFile.getId(), thisFile.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectDelete();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder parent) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onBinderPageOrderUpdated() {
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> binderPageList) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> binderPageList) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (BinderPage binderPage : binderPageList) {
            // Pages are matched directly by their own id, with no lookup through the page's file.
            if (TextUtils.equals(binderPage.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectUpdate();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> binderPageList) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (BinderPage binderPage : binderPageList) {
            if (TextUtils.equals(binderPage.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectDelete();
                }
                break;
            }
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // selected target folder for copying the file
        if (event.getId() == ActionEvent.ACTION_COPY_FEED_RESOURCE_TO && event.getArguments().getInt("action_module") == 3) {
            // A missing folder VO yields a null target folder, which is passed to the copy
            // unchanged.
            BinderFolderVO selectedFolderVO = (BinderFolderVO) Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
            BinderFolder targetFolder = selectedFolderVO != null ? selectedFolderVO.toBinderFolder() : null;
            // Stopping here, before showProgress, means no hideProgress call is owed when the
            // source binder is missing.
            UserBinder targetBinder = (UserBinder) event.getSource(); // the binder of target folder
            if (targetBinder == null) {
                return;
            }
            List<BinderFile> fileList = new ArrayList<>();
            // The copy always covers exactly one file, the current page's file.
            fileList.add(mBaseObject.getFile());
            showProgress();
            // The feature flag is read again on each copy event, so a change takes effect on the
            // next copy.
            boolean surpressCopyFileFeed = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            // Both callbacks call hideProgress, so the indicator shown above is cleared whether
            // the copy succeeds or fails.
            mFileInteractor.copyFiles(fileList, targetBinder.getBinderId(), targetFolder, null, surpressCopyFileFeed, false, new Interactor.Callback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> binderFileList) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void sendTextMessage(String text, List<String> mentionedUserList) {
        if (profileInteractor != null) {
            // A text comment passes a null voice path and a duration of 0; the voice variant below
            // passes the recording path and its length instead.
            profileInteractor.createComment(text, mentionedUserList, null, 0L, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment binderComment) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void sendVoiceMessage(String voicePath, long duration, String voiceMsg) {
        if (profileInteractor != null) {
            // The voice message string fills the text slot, next to the recording path and
            // duration.
            profileInteractor.createComment(voiceMsg, null, voicePath, duration, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment binderComment) {
                    Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Returns without effect when the feed is null, the feed carries no page comment, or the
     * interactor is not ready. The outcome is only logged, and the view is not told.
     */
    public void updatePageComment(BinderFeed feed, String text, List<String> mentionedUserList) {
        if (feed == null) {
            return;
        }

        BinderComment cmt = feed.getPageComment();
        if (cmt == null || profileInteractor == null) {
            return;
        }

        profileInteractor.updateComment(cmt, text, mentionedUserList, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Uses the same guards as updatePageComment; a feed without a page comment deletes nothing.
     */
    protected void deletePageComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        BinderComment cmt = feed.getPageComment();
        if (cmt == null || profileInteractor == null) {
            return;
        }

        profileInteractor.deleteComment(cmt, new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });

    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
