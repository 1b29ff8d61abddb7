/*
 * Forwards conversation-related ActionEvents from the default EventBus to whichever
 * BinderPresenter is marked active, and copies files into a binder when pages are imported.
 * start() lazily creates a single instance and registers it, and cleanup() unregisters it. Both
 * guard on isRegistered, so repeated calls do nothing extra. Presenters are set through
 * setActivePresenter and held weakly, so each dispatch checks that a presenter is still present
 * and otherwise drops the event. Events marked as coming from a meeting are ignored.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class BinderEventListener {
    private static final String TAG = "BinderEventListener";
    private static BinderEventListener instance;
    /**
     * Weak, so a presenter no longer referenced elsewhere can be collected. Setting a new one
     * replaces the previous reference.
     */
    private static WeakReference<BinderPresenter> activePresenter;

    private BinderEventListener() {

    }

    /**
     * The instance survives cleanup(), so a later start() re-registers the same object rather than
     * creating another.
     */
    public static void start() {
        if (instance == null) {
            instance = new BinderEventListener();
        }
        instance.register2();
    }

    private void register2() {
        Log.d(TAG, "register()");
        // EventBus rejects registering the same subscriber twice, so this check lets start() be
        // called repeatedly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregister2() {
        Log.d(TAG, "unregister()");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public static void cleanup() {
        if (instance != null) {
            instance.unregister2();
        }
    }

    public static void setActivePresenter(BinderPresenter presenter){
        activePresenter = new WeakReference<>(presenter);
    }

    /**
     * Returns null both before any presenter is set and after the held presenter has been
     * collected.
     */
    public static BinderPresenter getActivePresenter() {
        return (activePresenter == null ? null : activePresenter.get());
    }


    /**
     * No thread mode is given, so EventBus calls this on the posting thread. Each case looks up
     * the presenter afresh at dispatch time.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Events raised from a meeting are not handled here
        if (event.getArguments() != null
                && "MEET".equals(event.getArguments().getString("REQUEST_FROM"))) {
            return;
        }
        // Every case except page import needs an active presenter and does nothing without one.
        switch (event.getId()) {
            case ActionEvent.ACTION_BINDER_INITIATE_AUDIO_CALL:
                BinderPresenter presenter;
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onBinderInitiateAudioCall(event);
                }
                break;
            case ActionEvent.ACTION_IMPORT_AGENT_FILE:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onImportAgentFile(event);
                }
                break;
            case ActionEvent.ACTION_ON_RENAME_BINDER_SUCCESS:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onRenameBinderSuccess(event);
                }
                break;
            case ActionEvent.ACTION_DELETE_BINDER_SUCCESS:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onDeleteBinderSuccess(event);
                }
                break;
            case ActionEvent.ACTION_ON_BINDER_COVER_CHANGE_SUCCESS:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onBinderCoverChangeSuccess(event);
                }
                break;
            // Uploads also require an arguments Bundle; an upload event without one is dropped
            // here.
            case ActionEvent.ACTION_ON_UPLOAD_RESOURCE:
                if (event.getArguments() == null
                        || "MEET".equals(event.getArguments().getString("REQUEST_FROM"))) {
                    break;
                }
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onUploadResource(event);
                }
                break;
            case ActionEvent.ACTION_SCROLL_TO_FEED:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onScrollToFeed(event);
                }
                break;
            case ActionEvent.ACTION_SWITCH_TO_TODO:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onSwitchToTodo(event);
                }
                break;
            case ActionEvent.ACTION_CHAT_VOICE_BUTTON_HOLD:
                if ((presenter = getActivePresenter()) != null) {
                    presenter.onChatVoiceButtonHold(event);
                }
                break;
            // Page import works without a presenter. The event source is a list of DecoratedFile
            // wrapping BinderFile objects. The tag is a Bundle holding the target "binder_id", an
            // optional parceled "BinderFolderVO" and the "sourceBoardId".
            case ActionEvent.ACTION_IMPORT_BINDER_PAGES:
                List<BinderFile> files;
                String binderId;
                List<DecoratedFile> sourceFiles =  (List)event.getSource();
                binderId = ((Bundle)event.getTag()).getString("binder_id", null);
                // A missing file list or target binder id ends handling with only an error log.
                if (sourceFiles == null || binderId == null){
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                files = new ArrayList<>();
                for (DecoratedFile file : sourceFiles) {
                    // Each DecoratedFile's source must be a BinderFile, or this cast throws.
                    files.add((BinderFile) file.getSource());
                }
                // A new interactor is created for each import and bound to a BinderObject that
                // carries only the target id. It is released in both callbacks below.
                final BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();

                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(binderId);
                BinderFolder binderFolder = null;
                BinderFolderVO binderFolderVO =  Parcels.unwrap(((Bundle) event.getTag()).getParcelable("BinderFolderVO"));
                // Without a folder value, copyFiles receives a null folder.
                if(binderFolderVO != null){
                    binderFolder = binderFolderVO.toBinderFolder();
                }
                String sourceBinderId = ((Bundle)event.getTag()).getString("sourceBoardId", null);
                // The flag value is passed to copyFiles unchanged as its ignore argument.
                boolean ignoredFile = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                fileFolderInteractor.init(binderObject, null, null);
                // New names come from BinderFileUtil.getNextNames, given the files and the
                // "arg_file_list" strings from the event arguments.
                fileFolderInteractor.copyFiles(files, sourceBinderId, binderFolder, BinderFileUtil.getNextNames(files, event.getArguments().getStringArrayList("arg_file_list")), ignoredFile, false, new Interactor.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> result) {
                        // Released whether the copy completes or fails; the error path also logs
                        // the code and message first.
                        if (fileFolderInteractor != null) {
                            fileFolderInteractor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                        if (fileFolderInteractor != null) {
                            fileFolderInteractor.cleanup();
                        }
                    }
                });
                break;
        }
    }

}
