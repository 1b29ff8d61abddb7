package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.OnSwipeActionListener;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.calendar.ScheduleMeetFragment;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.local.LocalFileExplorerFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.settings.AbsBinderSettingsFragment;
import com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment;
import com.belrazo.binder.ui.conversation.settings.ConversationSettingsFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.importer.RepositoriesFragment;
import com.belrazo.binder.ui.location.LocationFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.provider.CloudStorageServiceProvider;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.todo.TodoFragment;
import com.belrazo.binder.ui.todo.creation.AddTodoFragment;
import com.belrazo.binder.ui.todo.detail.comment.TodoCommentsFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.binder.ui.util.ContactFileUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PageSourceHelper;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.xeagent.XeAgentLoginFragment;
import com.belrazo.binder.ui.xeagent.XeAgentManager;
import com.belrazo.common.framework.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class BinderFragment extends MvpFragment<BinderPresenter> implements BinderView, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        PageSourceHelper.PageSourceCallback, FileImportFragment.OnFileImportEntryListener, MXActivity.IBackPressedListener, ConversationModelDelegate,
        OnSwipeActionListener, TodoController.TodoDetailActionListener {

    /**
     * onBack and closeTodoDetail look this tag up in the child fragment manager and, when a
     * visible fragment is found under it, hide it with a slide-down animation.
     */
    protected static final String TODO_DETAIL_FRAGMENT_TAG = "todo_detail_fragment_tag";
    public static final String TAG = "binder_fragment";
    // tabs
    public static final int TAB_NONE = -1;
    /**
     * These values double as tab positions: restoreTabSelection, getTabFragmentTag and
     * getTabFragment read any value of TAB_OTHER or more as the child index of a button in
     * tabGroup.
     */
    public static final int TAB_CHAT = 0;
    public static final int TAB_FILES = 1;
    public static final int TAB_TODO = 2;
    public static final int TAB_OTHER = 3;

    private RadioGroup tabGroup;

    private RadioButton chatTabButton;
    private RadioButton filesTabButton;
    private RadioButton todoTabButton;

    private ChatFragment chatFragment;
    private TodoFragment todoFragment;
    private FilesFragment filesFragment;

    private View contentView;

    /**
     * Kept as the key that dismissLargerFileAlertDialog uses to find the alert; reset to null when
     * the alert is cancelled so the next alert gets a fresh listener.
     */
    private MXAlertDialog.OnAlertDialogListener largerFileAlertListener = null;
    private ChatConfig chatConfig;
    /**
     * Looked up by binder id in onActivityCreated and may be null; when it is, there are no extra
     * tabs and openTodo and onBinderDeleted fall back to their built-in behaviour.
     */
    private ChatControllerImpl chatController;

    /**
     * Written back by Icepick on recreation; on a first start onCreate replaces it from the
     * arguments.
     */
    @State
    int mSelectedTab = TAB_CHAT;

    protected UserBinder mUserBinder;

    /**
     * Set from the arguments in onCreate and opened by initView when openTodoDetailOnStart is
     * true; cleared in onDestroy.
     */
    private BinderTodo pendingTodo = null;
    private Boolean openTodoDetailOnStart = true;
    /**
     * The three pending ids hold requests made before the binder finished loading; onBinderLoaded
     * replays each non-null one.
     */
    private String pendingFeedId = null;
    private String pendingPageId = null;
    private String pendingTodoId = null;
    private boolean binderLoaded = false;
    protected String mLastCallNum;
    private boolean todoTabVisible;
    /**
     * The fragment switchTab will hide on the next switch; after recreation onCreate takes it from
     * the content container.
     */
    private Fragment currentTabFragment;

    @State
    String mCurrentFragmentTag;


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    if (todoFragment != null && todoFragment.getTodoListFragment() != null) {
                        todoFragment.getTodoListFragment().setOnOpenTodoListener(BinderFragment.this);
                    } else {
                        handler.sendEmptyMessageDelayed(0, 500);
                    }

                }
                break;

            }
        }
    };



    /**
     * Tears down the old presenter before the binder changes so it stops calling back for the old
     * binder, then rewrites the UserBinderVO argument so getUserBinderVO and any child fragment
     * created later from these arguments see the new binder. The new presenter is attached at
     * once, since the view already exists.
     */
    private void reopenBinder(UserBinder toBinder) {
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
            mPresenter.cleanup();
            mPresenter = null;
        }
        this.mUserBinder = toBinder;
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(toBinder)));
        }
        ApplicationDelegate.getInstance().setOpenedBinder(toBinder);

        mPresenter = new BinderPresenterImpl();
        mPresenter.initialize(mUserBinder);
        mPresenter.onViewCreate(this);
    }

    /**
     * Inflates one radio button per extra tab from the chat controller. Each button carries tag 0,
     * which onCheckedChanged adds to the child index, and its ChatTab under tag_key_1, which
     * getTabFragmentTag and getTabFragment read to find the tab's fragment.
     */
    private void addExtraTabs() {
        if (chatController != null && chatController.getExtraTabs() != null && !chatController.getExtraTabs().isEmpty()) {
            List<ChatController.ChatTab> tabs = chatController.getExtraTabs();
            for (ChatController.ChatTab tab : tabs) {
                RadioButton tabView = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.layout_binder_tabbutton, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1.0f;
                layoutParams.gravity = Gravity.CENTER;
                // A tab with no title resource falls back to the generic Other string.
                tabView.setText(tab.getTitleResId() != 0 ? tab.getTitleResId() : R.string.Other);
                tabView.setLayoutParams(layoutParams);
                tabView.setTag(0);
                tabView.setTag(R.id.tag_key_1, tab);
                if (tabGroup != null) {
                    tabGroup.addView(tabView);
                }

            }

            // Gives every child, the built-in buttons included, zero width and weight 1 so the row
            // is split evenly; with three visible built-in buttons and two extra ones, each
            // visible button takes a fifth of the width, while GONE buttons take no space.
            if (tabs != null && !tabs.isEmpty()) {
                int count = tabGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View tabView = tabGroup.getChildAt(i);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = 1.0f;
                    layoutParams.gravity = Gravity.CENTER;
                    tabView.setLayoutParams(layoutParams);
                }
                tabGroup.invalidate();
            }
        }
    }

    /**
     * Hides the previous tab fragment, then shows the target if the child manager already holds it
     * under its tag, or adds it otherwise. The class simple name used as the tag when adding is
     * the same name getTabFragmentTag builds, so later switches find the fragment again rather
     * than adding a duplicate.
     */
    private void switchTab(int tab) {
        if (tab == TAB_NONE) {
            return;
        }

        // Closes the keyboard so it does not stay over the newly shown tab.
        UIDevice.hideSoftKeyboard(getActivity());

        mSelectedTab = tab;
        Log.i(TAG, "Switch to tab: {}", mSelectedTab);

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        String fragmentTag = getTabFragmentTag(tab);
        if (currentTabFragment != null) {
            transaction.hide(currentTabFragment);
        }

        Fragment cur = childFragmentManager.findFragmentByTag(fragmentTag);
        if ((cur == null) || (!cur.isAdded())) {
            cur = getTabFragment(tab);
            transaction.add(R.id.content_container, cur, cur.getClass().getSimpleName());
        } else {
            if (cur.isAdded()) {
                transaction.show(cur);
            }
        }
        currentTabFragment = cur;
        // Android's commit throws once state has been saved, so the state-loss variant lets a tab
        // switch arrive late, for example from updateWithArgs, without a crash.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Checking a button fires onCheckedChanged, which calls switchTab, so this is how the first
     * tab fragment is loaded. An extra-tab index is applied only while it is below the child
     * count; otherwise no button is checked here.
     */
    private void restoreTabSelection() {
        Log.i(TAG, "The initial selected tab is: {}", mSelectedTab);
        if (mSelectedTab == TAB_FILES) {
            filesTabButton.setChecked(true);
        } else if (mSelectedTab == TAB_CHAT) {
            chatTabButton.setChecked(true);
        } else if (mSelectedTab == TAB_TODO) {
            todoTabButton.setChecked(true);
        } else if (mSelectedTab >= TAB_OTHER) {
            int count = tabGroup.getChildCount();
            if (mSelectedTab < count) {
                RadioButton tabButton = (RadioButton) tabGroup.getChildAt(mSelectedTab);
                tabButton.setChecked(true);
            }

        }

    }

    /**
     * With no chat configuration, adding files counts as allowed; updateTabVisibility uses this to
     * show or hide the files tab.
     */
    private boolean isFileAddAllowed() {

        return (chatConfig != null ? chatConfig.isAddFileEnabled() : true);
    }

    /**
     * The permission check runs first; once it passes, DocScanActivity is started and its result
     * is handled in onActivityResult under request code 2012.
     */
    private void startDocScan() {
        Log.d(TAG, "scanDoc()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20290,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        Intent intent = new Intent(activity, DocScanActivity.class);
                        startActivityForResult(intent, 2012);
                    }
                });
    }

    /**
     * Rotation is locked before the capture starts; the lock is lifted in onTakenPhoto, or in
     * onActivityResult for request code 3 when no result comes back. When nested, the capture is
     * launched against the parent fragment.
     */
    private void takePhoto2() {
        Log.d(TAG, "takePhoto()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20170,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        AndroidUtils.lockScreenRotation(true, getActivity());
                        CameraUtil.takePhoto(getParentOrSelf(), 3);
                    }
                });
    }

    /**
     * Same flow as takePhoto2, but for video with request code 6; onTakenVideo lifts the rotation
     * lock.
     */
    private void takeVideo2() {

        Log.d(TAG, "takeVideo()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20171,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        AndroidUtils.lockScreenRotation(true, getActivity());
                        CameraUtil.takeVideo(getParentOrSelf(), 6);
                    }
                });
    }

    /**
     * multiple picks several photos under code 7, otherwise a single photo under code 2;
     * onFileEntryClick asks for multiple unless the app-in-container flag is on.
     */
    private void pickPhotos2(final boolean multiple) {
        Log.d(TAG, "pickPhotos()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20151,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (multiple) {
                            GalleryUtil.pickPhotos(getActivity(), getParentOrSelf(), 7);
                        } else {
                            GalleryUtil.pickPhoto(getParentOrSelf(), 2);
                        }
                    }
                });
    }

    private void pickVideos2() {

        Log.d(TAG, "pickVideos()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20152,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        GalleryUtil.pickVideos(getParentOrSelf(), 5);
                    }
                });
    }

    /**
     * Opens the binder chooser with the current binder shown and binder creation hidden,
     * forwarding the UserBinderVO and BinderFolderVO parcels exactly as they are in this
     * fragment's arguments.
     */
    private void openBinderPicker() {
        if (mUserBinder == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", mUserBinder.getBinderId());
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", true);
        bundle.putBoolean("show_binder_directly", true);
        bundle.putInt("action_id", 121);
        bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        bundle.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(),
                bundle, "select_binder_fragment");
    }


    /**
     * Only messages with what 1012 and a non-null data bundle are handled, though the payload
     * itself travels in obj. arg1 picks the handler: 4 for a picked video, 5 for a taken video, 1
     * and 6 for a taken photo, 2 for picked photos and 8 for a location; other values are ignored.
     */
    private void handleProcessorResult(Message msg) {
        if (msg.what != 1012) {
            return;
        }
        Bundle args = msg.getData();
        if (args == null) {
            return;
        }

        int type = msg.arg1;
        switch (type) {
            case 4:
                onPickedVideo((ImageProcessor.VideoInfo) msg.obj);
                break;
            case 5:
                onTakenVideo((ImageProcessor.VideoInfo) msg.obj);
                break;
            case 1:
            case 6:
                onTakenPhoto((ImageProcessor.BitmapInfo) msg.obj);
                break;
            case 2:
                onPickedPhotos((List<ImageProcessor.BitmapInfo>) msg.obj);
                break;
            case 8:
                onLocationPicked((ImageProcessor.BitmapInfo) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Uploads into the arguments' folder only when the request came from the files view, otherwise
     * at binder level with a null folder.
     */
    private void onPickedVideo(ImageProcessor.VideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        String requestFrom = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolder();
        }
        // A video that arrives only as a content uri is first copied into the SDK's temp folder,
        // so the presenter always receives a file path and never a uri.
        if (TextUtils.isEmpty(videoInfo.path) && videoInfo.uri != null) {
            File tempFile = CoreFileUtil.copyFileToDirectory(getContext(), videoInfo.uri, SdkFactory.getBinderSdk().getResourceTempFolder());
            videoInfo.path = tempFile.getAbsolutePath();
            videoInfo.uri = null;
        }
        if (mPresenter != null) {
            mPresenter.createVideoFile(videoInfo, folder);
        }
    }

    private void onTakenVideo(ImageProcessor.VideoInfo videoInfo) {
        // Unlocked before the null check, so a failed capture still releases the lock set in
        // takeVideo2.
        AndroidUtils.lockScreenRotation(false, getActivity());
        if (videoInfo == null) {
            return;
        }
        Log.d(TAG, "onTakeVideo() succeed");
        String requestFrom = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolder();
        }

        if (TextUtils.isEmpty(videoInfo.path) && videoInfo.uri != null) {
            File tempFile = CoreFileUtil.copyFileToDirectory(getContext(), videoInfo.uri, SdkFactory.getBinderSdk().getResourceTempFolder());
            videoInfo.path = tempFile.getAbsolutePath();
            videoInfo.uri = null;
        }
        if (mPresenter != null) {
            mPresenter.createVideoFile(videoInfo, folder);
        }
    }

    private void onTakenPhoto(ImageProcessor.BitmapInfo bitmapInfo) {
        // Unlocked before the null check, so a failed capture still releases the lock set in
        // takePhoto2.
        AndroidUtils.lockScreenRotation(false, getActivity());
        if (bitmapInfo == null) {
            return;
        }
        Log.d(TAG, "onTakePhoto() succeed");
        String requestFrom = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolder();
        }
        if (mPresenter != null) {
            mPresenter.createImageFile(bitmapInfo, folder);
        }
    }

    /**
     * One picture goes through createImageFile and any other count through createImageFiles, so an
     * empty list reaches createImageFiles as well.
     */
    private void onPickedPhotos(List<ImageProcessor.BitmapInfo> pics) {
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        BinderFolder folder = null;
        if ("FILES".equals(getRequestFrom())) {
            folder = getBinderFolder();
        }
        if (pics.size() == 1) {
            ImageProcessor.BitmapInfo bitmapInfo = pics.get(0);
            if (mPresenter != null) {
                mPresenter.createImageFile(bitmapInfo, folder);
            }
        } else {
            if (mPresenter != null) {
                mPresenter.createImageFiles(pics, folder);
            }
        }

    }

    /**
     * Null when there are no arguments; callers compare with "FILES".equals, so null counts as a
     * chat-level request with no target folder.
     */
    private String getRequestFrom() {
        String requestFrom = null;
        if (getArguments() == null) {
            return requestFrom;
        }
        requestFrom = getArguments().getString("REQUEST_FROM");
        return requestFrom;
    }

    /**
     * Reads the folder only when the key is present, so a missing key gives null, meaning binder
     * level. onFileEntryClick replaces this key on every click, so it reflects the latest import
     * entry.
     */
    private BinderFolder getBinderFolder() {
        BinderFolder folder = null;
        if (getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO wrapped = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
            folder = wrapped.toBinderFolder();
        }
        return folder;
    }

    /**
     * Falls back to TAB_CHAT both when there are no arguments and when the target-view key is
     * missing.
     */
    private int getTargetViewArg() {
        if (getArguments() == null) {
            return TAB_CHAT;
        }
        return getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", TAB_CHAT);
    }

    /**
     * The file name is built by BinderPageUtil from the picked location, and the folder follows
     * the same FILES rule as the photo and video handlers.
     */
    private void onLocationPicked(ImageProcessor.BitmapInfo bitmapInfo) {
        Log.d(TAG, "onGeoLocation()");
        if (bitmapInfo == null) {
            Log.e(TAG, "Invalid parameters location=" + bitmapInfo);
            return;
        }
        String requestFrom = getRequestFrom();
        BinderFolder folderToUpload = null;
        if ("FILES".equals(requestFrom)) {
            folderToUpload = getBinderFolder();
        }
        String fileName = BinderPageUtil.getGeoLocationFileDefaultName(bitmapInfo, getActivity());
        if (mPresenter != null) {
            mPresenter.createLocationFile(bitmapInfo, folderToUpload, fileName);
        }
    }

    /**
     * After the permission check the location picker is shown for a result under request code 10,
     * against the parent fragment when nested.
     */
    private void openLocation2() {
        Log.d(TAG, "openLocation()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20180,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        UIDevice.showAdaptiveUIForResult(getActivity(), getParentOrSelf(), 10,
                                Navigator.getActivity(Navigator.STACK_ACTIVITY), LocationFragment.class.getName(), null, null);
                    }
                });
    }

    /**
     * A clip is refused with an alert while a live meet is running, and skipped with only a log
     * line when MXCamerasUtil reports no front camera (-1).
     */
    private void openBinderClip() {
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20140,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (LiveMeetManager.isMeetInProgress()) {
                            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
                        } else {
                            Log.d(TAG, "all permission already granted, prepare binder clip...");
                            if (MXCamerasUtil.getFrontCameraId() != -1) {
                                Navigator.navigateToBinderClipAtPageView(activity, mUserBinder, getBinderFolder());
                            } else {
                                Log.i(TAG, "no camera can do binder clip...");
                            }
                        }
                    }
                });
    }

    /**
     * Nested tab fragments launch pickers through their parent when they have one.
     */
    private Fragment getParentOrSelf() {
        Fragment parent = getParentFragment();
        if (parent == null) {
            parent = this;
        }
        return parent;
    }

    /**
     * True only for one or more ASCII digits: "1024" gives true, while "12a", "-5", "" and null
     * give false. It decides whether an id is fetched by sequence number or used directly.
     */
    private boolean isNumeric(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        return str.matches("[0-9]+");
    }


    @Override
    public void onSwipe(int marginRight) {

    }

    /**
     * Stores the target binder in the dialog's extras so onClickPositive can read it back from the
     * dialog's arguments.
     */
    @Override
    public void openTargetBinderAfterCopied(UserBinder targetBinder) {
        if (targetBinder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(ApplicationDelegate.getString(R.string.do_you_want_to_jump_to_the_destination_binder));
        builder.setPositiveButton(R.string.Jump, this);
        // Lower-casing and then capitalizing turns a label such as "NO" into "No".
        builder.setNegativeButton(StringUtils.capitalize(StringUtils.lowerCase(getString(R.string.NO))), this);
        Bundle extras = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(targetBinder);
        extras.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        builder.setExtras(extras);
        showDialog(builder.create(), "jump_to_target_binder");
    }

    /**
     * The Replace button is added only when noneExist is true; the action id rides in the dialog
     * extras so the button handlers can report the choice back to the presenter.
     */
    @Override
    public void showReplaceFileView(String uploadFileName, boolean noneExist, String actionId) {
        String msg = ApplicationDelegate.getString(R.string.a_file_name_has_already_been_shared_in_this_conversation, uploadFileName);
        Bundle extra = new Bundle();
        extra.putString("action_id", actionId);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(getString(R.string.File_already_exists).toUpperCase()).setMessage(msg)
                .setNeutralButton(getString(R.string.Keep_both).toUpperCase(), this)
                .setNegativeButton(getString(R.string.Cancel).toUpperCase(), this)
                .setExtras(extra);
        if (noneExist) {
            builder.setPositiveButton(R.string.Replace, this);
        }
        showDialog(builder.create(), "replace_file");
    }


    /**
     * A jump confirmation is sent as a local open-binder broadcast carrying the stored
     * UserBinderVO; a Replace press reports choice 0 for the stored action id.
     */
    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        String dialogTag = dialog.getTag();
        if ("jump_to_target_binder".equals(dialogTag)) {
            Parcelable extra = dialog.getArguments().getParcelable("UserBinderVO");
            //open binder.
            Intent intent = new Intent(SdkIntent.ACTION_OPEN_BINDER);
            intent.putExtra("UserBinderVO", extra);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if ("replace_file".equals(dialogTag)) {
            String actionId = dialog.getArguments().getString("action_id");
            if (TextUtils.isEmpty(actionId)) {
                return;
            }
            if (mPresenter != null) {
                mPresenter.setReplaceFileAction(actionId, 0);
            }
        }
    }

    /**
     * Cancel on the replace dialog reports choice 2 for the stored action id; an empty id reports
     * nothing.
     */
    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        super.onClickNegative(dialog);
        String dialogTag = dialog.getTag();
        if ("replace_file".equals(dialogTag)) {
            String actionId = dialog.getArguments().getString("action_id");
            if (TextUtils.isEmpty(actionId)) {
                return;
            }
            if (mPresenter != null) {
                mPresenter.setReplaceFileAction(actionId, 2);
            }
        }
    }

    /**
     * Keep both, the neutral button, reports choice 1 for the stored action id.
     */
    @Override
    public void onClickNeutral(AlertDialogFragment dialog) {
        super.onClickNeutral(dialog);

        String dialogTag = dialog.getTag();
        if ("replace_file".equals(dialogTag)) {
            String actionId = dialog.getArguments().getString("action_id");
            if (TextUtils.isEmpty(actionId)) {
                return;
            }
            if (mPresenter != null) {
                mPresenter.setReplaceFileAction(actionId, 1);
            }
        }
    }

    /**
     * Delivered through the EventBus registration made in onCreate and removed in onDestroy; the
     * whole presenter is rebuilt for the binder carried by the event.
     */
    @Subscribe
    public void processEvents(SwitchBinderEvent ev) {
        UserBinder fromBinder = ev.getBinder();
        reopenBinder(fromBinder);
    }




    /**
     * The binder comes from the UserBinderVO argument. After recreation, restored tab fragments
     * are found again by tag so the fields point at them, and Icepick then restores mSelectedTab.
     * On a first start the tab comes from the jump-to-tab argument or, failing that, the
     * target-view argument. The presenter is only initialised here; onActivityCreated attaches it
     * once the views exist.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing the object.
        final Bundle extras = getArguments();

        mUserBinder = getUserBinderVO().toUserBinder();
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setOpenedBinder(mUserBinder);
        }
        FragmentManager childFragmentManager = super.getChildFragmentManager();
        if (savedInstanceState != null) {
            Fragment tabFragment = childFragmentManager.findFragmentByTag(getTabFragmentTag(TAB_CHAT));
            if (tabFragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) tabFragment;
            }
            tabFragment = childFragmentManager.findFragmentByTag(getTabFragmentTag(TAB_TODO));
            if (tabFragment instanceof TodoFragment) {
                todoFragment = (TodoFragment) tabFragment;
            }

            tabFragment = childFragmentManager.findFragmentByTag(getTabFragmentTag(TAB_FILES));
            if (tabFragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) tabFragment;
            }
        }

        // After recreation this is the tab fragment already visible in the container, so the next
        // switchTab hides it.
        currentTabFragment = childFragmentManager.findFragmentById(R.id.content_container);
        Icepick.restoreInstanceState(this, savedInstanceState);


        Log.i(TAG, "Open binder: {}", mUserBinder.getBinderId());
        // Initializing the presenter
        mPresenter = new BinderPresenterImpl();
        mPresenter.initialize(mUserBinder);
        if (savedInstanceState == null) {
            if (extras.containsKey("arg_jump_to_tab")) {
                mSelectedTab = extras.getInt("arg_jump_to_tab");
            } else {
                mSelectedTab = getTargetViewArg();
            }
        }
        if (extras.containsKey("BinderTodoVO")) {
            BinderTodoVO wrapped = Parcels.unwrap(extras.getParcelable("BinderTodoVO"));
            if (wrapped != null) {
                pendingTodo = wrapped.toBinderTodo();
            }
            openTodoDetailOnStart = extras.getBoolean("arg_open_todo_detail", true);
        }
        //clear binder notifications
        NotificationHelper.clearNotificationByBinderId(mUserBinder.getBinderId());
        //register eventbus
        EventBus.getDefault().register(this);
    }

    /**
     * Null when there are no arguments or no UserBinderVO parcel is stored.
     */
    public UserBinderVO getUserBinderVO() {
        if (getArguments() == null) {
            return null;
        }
        return Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    /**
     * The binder is registered as the opened one only while the fragment is started; onStop clears
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setOpenedBinder(mUserBinder);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationDelegate.getInstance().setOpenedBinder(null);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        pendingTodo = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Subclasses can return false to use the unthemed layout on phones.
     */
    protected boolean isFragmentUsedBySDK() {
        return true;
    }

    /**
     * With isFragmentUsedBySDK returning true, the inflater is always wrapped in MXTheme; only a
     * subclass returning false on a non-tablet gets the plain inflater.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (!AndroidUtils.isTablet(getActivity()) && !isFragmentUsedBySDK()) {
            mRootView = inflater.inflate(R.layout.fragment_binder, container, false);
        } else {
            // add material theme
            inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.MXTheme));
            mRootView = inflater.inflate(R.layout.fragment_binder, container, false);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (RadioGroup) view.findViewById(R.id.radio_group);


        chatTabButton = (RadioButton) view.findViewById(R.id.btn_chat);
        filesTabButton = (RadioButton) view.findViewById(R.id.btn_files);
        todoTabButton = (RadioButton) view.findViewById(R.id.btn_todo);

        tabGroup.setOnCheckedChangeListener(this);

        contentView = view.findViewById(R.id.content);
        // Each time the content's top edge moves, a registered header-bar callback receives the
        // new top and the content's on-screen y.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {

                if (top != oldTop) {
                    if (MXUICustomizer.getOnHeaderBarHeightChangedCallback() != null) {
                        int screenLocation[] = new int[2];
                        contentView.getLocationOnScreen(screenLocation);

                        MXUICustomizer.getOnHeaderBarHeightChangedCallback().onHeightChanged(top, screenLocation[1]);
                    }

                }
            }
        });


    }

    /**
     * The chat controller is registered under this binder's id. Tabs are hidden when the config
     * disables them; button visibility and extra tabs are set up before the presenter attaches,
     * because initView then checks a button by index.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(mUserBinder.getBinderId(), "ChatController");
        if(chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        if (chatConfig != null && !chatConfig.isTabsEnabled()) {
            tabGroup.setVisibility(View.GONE);
        }
        updateTabVisibility();
        addExtraTabs();
        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }
        if (todoFragment != null) {
            Fragment fragment = todoFragment.getChildFragmentManager().findFragmentById(R.id.todo_list_container);
            if (fragment instanceof TodoListFragment) {
                ((TodoListFragment) fragment).setOnOpenTodoListener(this);
            }
        }
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }


    @Override
    public void initView() {
        restoreTabSelection();
        if (pendingTodo != null && openTodoDetailOnStart) {
            onTaskClick(pendingTodo);
        }

    }

    @Override
    public void setTitle(String title) {

    }


    @Override
    public void onClick(View view) {

    }

    /**
     * RadioGroup also reports -1 when the check is cleared; then no button is checked, the loop
     * ends and no switch happens.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btn_chat) {
            switchTab(TAB_CHAT);
        } else if (checkedId == R.id.btn_files) {
            switchTab(TAB_FILES);
        } else if (checkedId == R.id.btn_todo) {
            switchTab(TAB_TODO);
        } else {
            // For extra tabs the child index plus the button's tag 0 gives the tab number: if the
            // fourth child, index 3, is checked, switchTab(3) runs, and getTabFragment reads child
            // 3's ChatTab.
            int count = group.getChildCount();
            int extraTab = 0;
            for (int i = 0; i < count; i++) {
                RadioButton tabButton = (RadioButton) group.getChildAt(i);
                if (tabButton.isChecked()) {
                    switchTab(extraTab + (int) tabButton.getTag());
                    break;
                }
                extraTab++;
            }
        }
    }

    /**
     * Clicks from the import sheet arrive here with their own arguments. Any old folder is removed
     * and the new arguments merged into this fragment's arguments, so a chat-level click never
     * uploads into a folder left by an earlier files-level click. The id then picks the action,
     * and ids not matched go to the partner's cloud-storage chooser.
     */
    @Override
    public void onFileEntryClick(View.OnClickListener
                                         clickListener, int id, View view, Bundle arg
    ) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        if (getArguments().containsKey("BinderFolderVO")) {
            getArguments().remove("BinderFolderVO");
        }
        getArguments().putAll(arg);
        BinderFolder binderFolder = getBinderFolder();
        if (120 == id) {
            openBinderPicker();
        } else if (320 == id) {
            takePhoto2();
        } else if (330 == id) {
            takeVideo2();
        } else if (300 == id) {
            // Multiple selection is offered unless the app-in-container flag is on.
            pickPhotos2(!Flaggr.getInstance().isEnabled(R.bool.enable_app_in_container));
        } else if (310 == id) {
            pickVideos2();
        } else if (70 == id) {
            String requestFrom = arg.getString("REQUEST_FROM");
            // The whiteboard is named from the localized Whiteboard label, an underscore and the
            // local date-time, and sized to the app's width and height; only CHAT and FILES
            // requests create one.
            String fileName = ApplicationDelegate.getString(R.string.Whiteboard) + "_" + DateFormatUtil.getLocalDateTimeString(getActivity());
            int[] widthAndHeight = AndroidUtils.getWidthAndHeight(getActivity().getApplication());
            if (mPresenter != null) {
                if ("CHAT".equals(requestFrom)) {
                    mPresenter.createWhiteboardFile(null, widthAndHeight[0], widthAndHeight[1], fileName);
                } else if ("FILES".equals(requestFrom)) {
                    mPresenter.createWhiteboardFile(binderFolder, widthAndHeight[0], widthAndHeight[1], fileName);
                }
            }
        } else if (60 == id) {
            String requestFrom = arg.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                // create web_note from fileSource
                WEditorFragment.createWebNote(getActivity(), getParentOrSelf(), 300, null, mUserBinder);
            } else if ("FILES".equals(requestFrom)) {
                // create web_note from fileSource
                WEditorFragment.createWebNote(getActivity(), getParentOrSelf(), 300, binderFolder, mUserBinder);
            }
        } else if (130 == id) {
            XeAgentManager.setEventId(145);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.FILE_BROWSER_ACTIVITY), XeAgentLoginFragment.class.getName(), null);
        } else if (40 == id) {
            openLocalStorage();
        } else if (80 == id) {
            String requestFrom = arg.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                WebClipFragment.show(mUserBinder, null);
            } else if ("FILES".equals(requestFrom)) {
                WebClipFragment.show(mUserBinder, binderFolder);
            }
        } else if (500 == id) {
            // The presenter gets the first chance to handle this click; when it returns false, the
            // repositories list opens with the entry's arguments.
            if (!mPresenter.handleMoreBtnClick(getActivity(), binderFolder)) {
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                        RepositoriesFragment.class.getName(), arg);
            }
        } else if (110 == id) {
            // A host-supplied location callback replaces the built-in location picker.
            if (MXUICustomizer.getOnLocationClickedCallback() != null && mUserBinder != null) {
                MXUICustomizer.getOnLocationClickedCallback().onLocationClicked(mUserBinder.getBinderId(), null);
            } else {
                openLocation2();
            }
        } else if (90 == id) {
            Bundle bundle = new Bundle();
            bundle.putAll(getArguments());
            UIDevice.showAdaptiveUI(getActivity(), MXStackActivity.class, AddTodoFragment.class.getName(), bundle, AddTodoFragment.TAG);

        } else if (50 == id) {
            openBinderClip();
        } else if (0 == id) {
            if (filesFragment != null) {
                filesFragment.showCreateFolderDialog();
            }
        } else if (100 == id) {
            openLocalContact();
        } else if (10 == id) {
            startDocScan();
        } else if (24 == id) {
            // tag_key_2 is cleared on the view before the click is passed on to the supplied
            // listener.
            view.setTag(R.id.tag_key_2, null);
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        } else {
            PartnerServiceFactory psf = ApplicationDelegate.getInstance().getPartnerServiceFactory();
            if (psf != null) {
                CloudStorageServiceProvider cssp = psf.getCloudStorageProvider();
                if (cssp != null) {
                    // The chooser gets the app data folder, the request source and a non-flattened
                    // view, plus the folder only when the request came from FILES.
                    final Bundle fsArgs = new Bundle();
                    fsArgs.putString("downloads", ApplicationDelegate.getInstance().getAppDataFolder());
                    String requestFrom = arg.getString("REQUEST_FROM");
                    fsArgs.putString("REQUEST_FROM", requestFrom);
                    fsArgs.putBoolean("flattened", false);
                    if (!"CHAT".equals(requestFrom) && "FILES".equals(requestFrom)) {
                        fsArgs.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));
                    }
                    cssp.startFileChooser(getActivity(), id, fsArgs);
                }
            }

        }

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onBack() {
        boolean consumed = false;
        if (mSelectedTab == TAB_CHAT) {
            if (chatFragment != null) {
                consumed = chatFragment.onBackPressed();
            }
        } else if (mSelectedTab == TAB_FILES) {
            if (filesFragment != null) {
                consumed = filesFragment.onBackPressed();
            }
        }
        // handle back pressed event to dismiss todo detail
        Fragment todoDetailFragment = FragmentUtil.findFragmentByTag(getChildFragmentManager(), TODO_DETAIL_FRAGMENT_TAG);
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentUtil.hideFragmentWithAnimation(getChildFragmentManager(), todoDetailFragment, R.anim.push_bottom_out);
            return true;
        }
        return consumed;
    }

    /**
     * Results other than OK are dropped after the rotation unlock. PageSourceHelper sees every OK
     * result before the request code is matched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled capture never reaches onTakenPhoto or onTakenVideo, so its rotation lock
            // is released here.
            if (requestCode == 3 || requestCode == 6) {
                AndroidUtils.lockScreenRotation(false, getActivity());
            }
            return;
        }
        PageSourceHelper.onActivityResult(getActivity(), this, requestCode, resultCode, data);

        switch (requestCode) {
            case AppDefs.REQUEST_CODE_INVITE_TO_BINDER: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    InviteesVO invitees = data.getParcelableExtra(InviteesVO.KEY);
                    if (mPresenter != null) {
                        mPresenter.invite(invitees);
                    }
                }
            }
            break;
            // The display name from a content uri is cut to its last path segment, so
            // "docs/report.pdf" becomes "report.pdf"; a file uri's last segment is made safe, and
            // a random UUID is used when neither gives a name. The file is copied into the SDK
            // temp folder before upload because the presenter takes a path.
            case AppDefs.REQUEST_CODE_PICK_FILE: {
                Uri uri = data.getData();
                if (uri != null) {
                    String fileName = null;
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        fileName = FileUriParser.getFileNameFromContentUri(uri, getContext().getContentResolver());
                        if (fileName != null && fileName.contains(File.separator)) {
                            String[] names = fileName.split(File.separator);
                            fileName = names[names.length - 1];
                        }
                    } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        fileName = FileUriParser.toSafeFileName(uri.getLastPathSegment());
                    }
                    if (fileName == null) {
                        Log.d(TAG, "use UUID as file name");
                        fileName = UUID.randomUUID().toString();
                    }
                    // copy to temp folder
                    File destFile = new File(SdkFactory.getBinderSdk().getResourceTempFolder(), fileName);
                    CoreFileUtil.copyFile(getContext(), uri, destFile);
                    Log.d(TAG, "pick file, uri=" + uri + ", name=" + destFile.getName());
                    // upload file
                    mPresenter.uploadResourceFile(getBinderFolder(), destFile.getPath(), destFile.getName());
                }
            }
            break;
            // ContactFileUtil turns the picked contact into a file on disk; nothing is uploaded
            // when it returns no path.
            case AppDefs.REQUEST_CODE_PICK_CONTACTS: {
                Uri contactIntentUri = data.getData();
                String contactFilePath = ContactFileUtil.getContactFilePath(getActivity(), contactIntentUri);
                if (contactFilePath != null) {
                    File vcfFile = new File(contactFilePath);
                    if (mPresenter != null) {
                        mPresenter.uploadResourceFile(getBinderFolder(), contactFilePath, vcfFile.getName());
                    }
                }
            }
            break;
            // DocScanActivity returns the scanned file's path under file_name; an empty or missing
            // value means nothing is uploaded.
            case 2012: {
                String fileName = null;
                if (data != null) {
                    fileName = data.getStringExtra("file_name");
                }
                Log.d(TAG, "Doc Scan file created: " + fileName);
                if (!TextUtils.isEmpty(fileName) && mPresenter != null) {
                    File file = new File(fileName);
                    mPresenter.uploadFileScanResource(getBinderFolder(), file.getPath(), file.getName());
                }
            }
            break;
            // The join flag decides whether the binder from the calendar is joined or a new meet
            // is started in it.
            case AppDefs.REQUEST_CODE_START_JOIN_MEET: {
                Bundle extra = data.getExtras();
                boolean isJoin = data.getBooleanExtra("join_meer_flag", false);

                UserBinderVO binder = Parcels.unwrap(extra.getParcelable("arg_meet_from_calendar"));
                if (mPresenter != null && binder != null) {
                    if (isJoin) {
                        mPresenter.joinMeet(binder.toUserBinder());
                    } else {
                        mPresenter.startMeet(binder.toUserBinder());
                    }
                }
            }
            break;
        }
    }

    @Override
    public void openFlowDetail(BinderFlow flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        Navigator.navigateToFlow(getContext(), flow, false);
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    @Override
    public void onClose() {
        closeTodoDetail();
    }

    public boolean closeTodoDetail() {
        Fragment todoDetailFragment = FragmentUtil.findFragmentByTag(getChildFragmentManager(), TODO_DETAIL_FRAGMENT_TAG);
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentUtil.hideFragmentWithAnimation(getChildFragmentManager(), todoDetailFragment, R.anim.push_bottom_out);
            return true;
        }
        return false;
    }

    @Override
    public void addTeamMembers(BinderObject binderObject) {

    }


    /**
     * Only a created file whose first page has type 0 is opened in the page viewer, under this
     * binder's id.
     */
    @Override
    public void onBinderFileCreatedSuccess(BinderFile file) {
        if (file != null && file.getFirstPage() != null && file.getFirstPage().getType() == 0) {
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mUserBinder.getBinderId());
            Navigator.navigateToPageView(getActivity(), binderObject, file);
        }
    }

    @Override
    public void onBinderFileCreatedFailed(int error, String message) {

    }


    /**
     * The listener is reused while an alert is open and dropped on cancel;
     * dismissLargerFileAlertDialog closes the alert by this same listener.
     */
    @Override
    public void showLargerFileUploadAlert() {
        if (largerFileAlertListener == null) {
            largerFileAlertListener = new MXAlertDialog.OnAlertDialogListener() {

                @Override
                public void onCancelled() {
                    largerFileAlertListener = null;
                }
            };
        }

        MXAlertDialog.showAlert(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), largerFileAlertListener);
    }


    /**
     * Background image and video work reports back here, and handleProcessorResult routes it by
     * message fields.
     */
    @Override
    public void onPostExecute(Message msg) {
        handleProcessorResult(msg);
    }

    @Override
    public void showBinderSetting(boolean error) {

    }

    /**
     * Conversations and binders open different settings screens, with the binder passed in the
     * same argument key to both.
     */
    protected void openBinderSettings() {
        Bundle args = new Bundle();
        args.putParcelable(AbsBinderSettingsFragment.ARGUMENT_VO, Parcels.wrap(UserBinderVO.fromUserBinder(mUserBinder)));
        if (mUserBinder.isConversation()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ConversationSettingsFragment.class.getName(), args, "conversation_settings");
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderSettingsFragment.class.getName(), args, "binder_settings");
        }
    }

    protected void openBinderSearch() {
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(mUserBinder.getBinderId());
        Navigator.navigateToBinderSearch(getActivity(), binderObject);
    }

    /**
     * Opens scheduling of a meet from this binder, its members (bots left out) invited.
     */
    protected void onScheduleMeetPressed() {
        ArrayList<Object> invitees = new ArrayList<>();
        // The presenter picks the members to invite; each is copied into a parcelable VO so the
        // list can go into the arguments.
        List<BinderMember> members = mPresenter.preScheduleMeet();
        if (members != null) {
            for (BinderMember member : members) {
                BinderMemberVO vo = new BinderMemberVO();
                vo.copyFrom(member);
                invitees.add(vo);
            }
        }
        Bundle args = new Bundle();
        args.putInt(ScheduleMeetFragment.ARG_SCHEDULE_TYPE, ScheduleMeetFragment.SCHEDULE_FROM_EXISTING_BOARD);
        args.putParcelable(ScheduleMeetFragment.ARG_INVITEES, Parcels.wrap(invitees));
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(mUserBinder)));
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ScheduleMeetFragment.class.getName(), args);
    }

    @Override
    public void openTodo(AbsTodo todo, boolean scrollComment) {
        if (chatController != null && chatController.getOpenTodoActionListener() != null) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            onTaskClick(todo, scrollComment);
        }
    }

    public boolean onTaskClick(AbsTodo entity) {
        return onTaskClick(entity, false);
    }

    public boolean onTaskClick(AbsTodo entity, boolean openInputMode) {

        ActionEvent actionEvent = new ActionEvent(108);
        actionEvent.setTag(entity);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag", 2);
        actionEvent.setArguments(bundle);
        BusProvider.getInstance().post(actionEvent);

        Bundle extra = new Bundle();
        if (entity instanceof BinderTodo) {
            BinderTodoVO binderTodoVO = new BinderTodoVO();
            binderTodoVO.copyFrom((BinderTodo) entity);
            extra.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
            extra.putBoolean("extra_need_clear_focus_for_edittext", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TodoDetailsFragment.class.getName(), extra, TodoDetailsFragment.TAG);

        } else if (entity instanceof BinderFlow) {
            BinderFlowVO binderFlowVO = new BinderFlowVO();
            binderFlowVO.copyFrom((BinderFlow) entity);
            extra.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
            Navigator.navigateToFlow(getActivity(), (BinderFlow) entity, false, openInputMode);
        }
        return false;
    }


    @Override
    public void openTodoActivities(BinderTodo
                                           todo) {
        Bundle bundle = new Bundle();
        bundle.putString("todo_id", todo.getId());
        bundle.putString("todo_object_id", todo.getObjectId());
        bundle.putString("binder_id", todo.getBinderId());
        bundle.putBoolean("openKeyboard", false);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TodoCommentsFragment.class.getName(), bundle);
    }

    @Override
    public void switchToTodo(BinderTodo todo) {
        if (todo != null && mUserBinder != null && todo.getBinderId().equals(mUserBinder.getBinderId())) {
            onTaskClick(todo);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }
    }

    @Override
    public void onBinderClosed() {
        if (AndroidUtils.isPhone(getActivity())) {
            getActivity().finish();
        }
    }

    public Fragment getCurrentTabFragment() {
        return currentTabFragment;
    }

    /**
     * @return the selected tab: TAB_CHAT, TAB_FILES or TAB_TODO
     */
    public int getCurrentTabItem() {
        // Values of TAB_OTHER or more are extra-tab indexes.
        return mSelectedTab;
    }


    public void updateWithArgs(Bundle extras) {
        if (extras == null) {
            Log.e(TAG, "updateWithArgs extras is null");
            return;
        }
        // getInt defaults to 0, which is TAB_CHAT, so extras without a target view switch to chat.
        int targetView = extras.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
        switchTab(targetView);
        BinderFeedVO binderFeedVO = Parcels.unwrap(extras.getParcelable("BinderFeedVO"));
        if (binderFeedVO != null) {
            BinderFeed feed = binderFeedVO.toBinderFeed();
            ActionEvent actionEvent = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(actionEvent);
        }
        BinderTodoVO binderTodoVO = Parcels.unwrap(extras.getParcelable("BinderTodoVO"));
        if (binderTodoVO != null) {
            BinderTodo todo = binderTodoVO.toBinderTodo();
            if (todo != null) {
                onTaskClick(todo);
            }
        }
        if (chatFragment != null) {
            if (extras.containsKey("extra_open_in_binder")) {
                // A chat fragment created by getTabFragment was given this same Bundle, so an
                // entry put here becomes visible to it before checkOpenIn runs.
                getArguments().putParcelable("extra_open_in_binder", extras.getParcelable("extra_open_in_binder"));
            }
            chatFragment.checkOpenIn();
        }
    }


    /**
     * With the app-in-container flag on, the system document picker is used and its result handled
     * under REQUEST_CODE_PICK_FILE; otherwise the in-app explorer opens with the request source
     * and, for FILES requests, the folder.
     */
    protected void openLocalStorage() {
        Log.d(TAG, "openLocalStorage()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20150,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        if (Flaggr.getInstance().isEnabled(R.bool.enable_app_in_container)) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            startActivityForResult(intent, AppDefs.REQUEST_CODE_PICK_FILE);
                        } else {

                            Bundle args = new Bundle();
                            Bundle arg = getArguments();
                            if (arg == null) {
                                arg = new Bundle();
                            }
                            String requestFrom = arg.getString("REQUEST_FROM");
                            args.putString("REQUEST_FROM", requestFrom);
                            if (!"CHAT".equals(requestFrom) && "FILES".equals(requestFrom)) {
                                args.putParcelable("BinderFolderVO", arg.getParcelable("BinderFolderVO"));
                            }
                            UIDevice.showAdaptiveUI(getActivity(),
                                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                    LocalFileExplorerFragment.class.getName(), args);
                        }
                    }
                });
    }

    /**
     * The contact picker starts only when some activity can handle it; otherwise the click does
     * nothing.
     */
    protected void openLocalContact() {
        Log.d(TAG, "openLocalContact()");
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.checkAndRequestPermissions(activity,
                20130,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        if (AndroidUtils.isIntentAvailable(getActivity(), intent)) {
                            startActivityForResult(intent, AppDefs.REQUEST_CODE_PICK_CONTACTS);
                        }

                    }
                });

    }

    /**
     * Checking the button goes through onCheckedChanged, so the chat fragment is switched in as
     * well.
     */
    @Override
    public void switchToChatTab() {
        tabGroup.check(R.id.btn_chat);
    }

    @Override
    public void onInviteSentSuccess() {

    }

    @Override
    public void onInviteSentFailed(int error, String msg) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", error, msg);
    }

    @Override
    public void showPendingInviteTip() {
        UIDevice.showLongToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    /**
     * A null peer aborts with a warning; otherwise the peer is passed as a UserImpl parcel.
     */
    @Override
    public void navigateToAudioCall(BinderMember peer) {
        if (peer == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(peer));
        Navigator.navigateToAudioCall(getActivity(), null, bundle);
    }

    @Override
    public void navigateToMeet(ArrayList<EntityVO> items) {
    }







    /**
     * Before the binder loads, only the latest id is kept. Afterwards a numeric id is fetched by
     * sequence, so "1024" becomes fetchFeedBySequece("feed", 1024), and any other id becomes a
     * scroll event. A digit string beyond the long range makes Long.valueOf throw.
     */
    public void scrollToFeed(String feedId) {
        if (!binderLoaded) {
            pendingFeedId = feedId;
            return;
        }
        pendingFeedId = null;
        if (isNumeric(feedId)) {
            fetchFeedBySequece("feed", Long.valueOf(feedId));
        } else {
            BinderFeed feed = new BinderFeed();
            feed.setId(feedId);
            feed.setObjectId(mUserBinder.getBinderId());
            ActionEvent actionEvent = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(actionEvent);
        }
    }

    /**
     * Same deferral and numeric rule as scrollToFeed; a non-numeric id opens the page viewer
     * directly.
     */
    public void openPage(String pageId) {
        if (!binderLoaded) {
            pendingPageId = pageId;
            return;
        }
        pendingPageId = null;
        if (isNumeric(pageId)) {
            fetchFeedBySequece("page", Long.valueOf(pageId));
        } else {
            BinderPage page = new BinderPage();
            page.setId(pageId);
            page.setObjectId(mUserBinder.getBinderId());
            showBinderPage(page);
        }
    }

    public void openTodo(String todoId) {
        if (!binderLoaded) {
            pendingTodoId = todoId;
            return;
        }
        pendingTodoId = null;
        if (isNumeric(todoId)) {
            fetchFeedBySequece("todo", Long.valueOf(todoId));
        } else {
            BinderTodo todo = new BinderTodo();
            todo.setId(todoId);
            todo.setObjectId(mUserBinder.getBinderId());
            showTodoDetail(todo);
        }
    }

    @Override
    public void setViewPagerScrollEnable(boolean isEnable) {
        if (!isEnable) {
            if (chatConfig != null) {
                chatConfig.isTabsEnabled();
            }
        }
    }


    /**
     * Other screens learn of binder changes through this local broadcast.
     */
    @Override
    public void updateViews() {
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void setBinderCover(String imageUrl) {

    }

    @Override
    public void updateCallButton(boolean isShow) {

    }


    @Override
    public void dismissLargerFileAlertDialog() {
        if (largerFileAlertListener != null) {
            MXAlertDialog.dismissAlertByListener(largerFileAlertListener);
        }
    }


    /**
     * A host-registered delete listener takes over; otherwise only phones close the activity.
     */
    @Override
    public void onBinderDeleted() {
        if (chatController != null && chatController.getOnChatDeleteEventListener() != null) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
        } else {
            if (AndroidUtils.isPhone(getActivity())) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void updateMembersCount(int count) {

    }

    @Override
    public void navigateToMeet(String meetId) {
        Bundle bundle = new Bundle();
        Navigator.navigateToMeet(getContext(), bundle);
    }

    /**
     * The HUD is shown here; no matching dismiss appears in this class.
     */
    @Override
    public void showStartMeetProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Starting));

    }

    @Override
    public void showAudioCallProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }


    @Override
    public void scrollToFeed(BinderFeed feed) {
        if (feed != null) {
            ActionEvent actionEvent = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(actionEvent);
        }
    }

    @Override
    public void showDetailFlow(BinderFlow flow) {
        openFlowDetail(flow);
    }

    @Override
    public void showTodoDetail(AbsTodo todo) {
        openTodo(todo, true);
    }

    @Override
    public void showBinderPage(BinderPage page) {
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(mUserBinder.getBinderId());
        Navigator.navigateToPageView(getActivity(), binderObject, page);
    }

    @Override
    public void fetchFeedBySequece(String type, long sequence) {
        if (sequence == -1) {
            sequence = getArguments().getLong("feed_sequence", -1);
            type = getArguments().getString("type", "");
        }
        if (sequence != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                mPresenter.fetchEntityBySequence("flow", sequence);
            }
            if (type.equals("todo")) {
                mPresenter.fetchEntityBySequence("todo", sequence);
            }
            if (type.equals("feed")) {
                mPresenter.fetchEntityBySequence("feed", sequence);
            }
            if (type.equals("page")) {
                mPresenter.fetchEntityBySequence("page", sequence);
            }
        }
    }

    @Override
    public void onBinderLoaded() {
        binderLoaded = true;
        if (pendingFeedId != null) {
            scrollToFeed(pendingFeedId);
        }
        if (pendingPageId != null) {
            openPage(pendingPageId);
        }
        if (pendingTodoId != null) {
            openTodo(pendingTodoId);
        }
    }

    /**
     * Only codes 2050 and 2040 show an alert; every other code is ignored here.
     */
    @Override
    public void showUploadFileErrorDialog(int errorCode, String msg) {
        if (errorCode == 2050) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
        } else if (errorCode == 2040) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.malware_detected), null);
        }

    }

    @Override
    public void notifyOwnerCapUpdated(boolean isHasOwnerCap) {
        if (mUserBinder.isOrgPublicBinder()) {
            todoTabVisible = false;
        } else {
            todoTabVisible = isHasOwnerCap && Flaggr.getInstance().isEnabled(R.bool.enable_todo);
        }
        updateTabVisibility();
    }

    private void updateTabVisibility() {
        todoTabButton.setVisibility(todoTabVisible ? View.VISIBLE : View.GONE);
        filesTabButton.setVisibility((isFileAddAllowed()) ? View.VISIBLE : View.GONE);
    }


    /**
     * Built-in tabs use their fragment class name. An extra tab uses the class name of its
     * ChatTab's fragment, and a position with no ChatTab gives null.
     */
    private String getTabFragmentTag(int tabPosition) {
        String tag = null;
        switch (tabPosition) {
            case TAB_CHAT:
                tag = ChatFragment.class.getSimpleName();
                break;
            case TAB_FILES:
                tag = FilesFragment.class.getSimpleName();
                break;
            case TAB_TODO:
                tag = TodoFragment.class.getSimpleName();
                break;
            default:
                RadioButton tabWidget = (RadioButton) tabGroup.getChildAt(tabPosition);
                if (tabWidget != null && tabWidget.getTag(R.id.tag_key_1) != null && tabWidget.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab tab = (ChatController.ChatTab) tabWidget.getTag(R.id.tag_key_1);
                    tag = tab.getFragment().getClass().getSimpleName();
                }
                break;
        }
        return tag;
    }

    private Fragment getTabFragment(int tabPosition) {
        Fragment fragment = null;
        switch (tabPosition) {
            case TAB_CHAT:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    Bundle args = getArguments();
                    if (this.pendingFeedId != null && !isNumeric(pendingFeedId)) {
                        BinderFeedVO feedVO = new BinderFeedVO();
                        feedVO.setItemId(this.pendingFeedId);
                        feedVO.setObjectId(mUserBinder.getBinderId());
                        args.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                        this.pendingFeedId = null;
                    }
                    chatFragment.setArguments(args);
                    Log.i(TAG, "First time to init chat fragment");
                }
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;
            case TAB_FILES:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case TAB_TODO:
                if (todoFragment == null) {
                    todoFragment = new TodoFragment();
                    todoFragment.setArguments(getArguments());
                }
                if (todoFragment.getTodoListFragment() == null) {
                    handler.sendEmptyMessageDelayed(0, 500);
                } else {
                    todoFragment.getTodoListFragment().setOnOpenTodoListener(this);
                }
                todoFragment.setUserVisibleHint(true);
                fragment = todoFragment;
                break;
            default:
                // Extra tabs return the ChatTab's own fragment instance, and null when the button
                // at that position has no ChatTab.
                RadioButton tabWidget = (RadioButton) tabGroup.getChildAt(tabPosition);
                if (tabWidget != null && tabWidget.getTag(R.id.tag_key_1) != null && tabWidget.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab tab = (ChatController.ChatTab) tabWidget.getTag(R.id.tag_key_1);
                    fragment = tab.getFragment();
                }
                break;
        }
        return fragment;
    }
}
