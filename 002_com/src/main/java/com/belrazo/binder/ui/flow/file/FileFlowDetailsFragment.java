package com.belrazo.binder.ui.flow.file;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFilePageDetailsPresenter;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;

import java.util.List;

import org.parceler.Parcels;

/**
 * fragment for file feed view details
 */
public class FileFlowDetailsFragment extends AbsFlowDetailsFragment<AbsFilePageDetailsPresenter, BinderFile, FileFlowViewHolder> implements FileFlowDetailsView, FileFlowViewHolder.OnFileFlowItemListener, View.OnClickListener {

    public final static String TAG = FileFlowDetailsFragment.class.getSimpleName();

    /**
     * Checks the current file against the given delete expiry; it is used only to decide whether
     * the Delete item is offered.
     */
    private boolean isEditOrDeleteTimeValid(long oldFluidTime) {
        return BinderFileUtil.isEditOrDeleteTimeValid(mBaseObject, oldFluidTime);
    }

    /**
     * These ids match the items added in onCreateBaseObjectContextMenu: 1002 delete, 1004 copy to,
     * 1005 share, 1006 download, 1007 copy address. Any other id is ignored.
     */
    private void handleContextMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002:
                showDeleteFileConfirmDialog();
                break;
            case 1004:
                showCopyToChooser();
                break;
            case 1005:
                shareFile();
                break;
            case 1006:
                requestDownload();
                break;
            case 1007: {
                // Copy address uses the first page, the same page the menu checked for a geo
                // address; a file with no pages passes a null page on.
                List<BinderPage> pages = mBaseObject.getPages();
                BinderPage page = null;
                if (pages != null && !pages.isEmpty()) {
                    page = pages.get(0);
                }
                BinderPageUtil.onCopyAddress(page);
            }
            default:
                break;
        }
    }

    /**
     * Builds the arguments for the copy destination picker: the source binder id, the copy action
     * markers, folder-only listing, whether creating a binder is allowed (feature flag) and
     * whether the current binder may be picked (only when writable). The UserBinderVO argument
     * this fragment received is passed along.
     */
    private void showCopyToChooser() {
        // Launch "Copy To" screen to select binders to perform the copy action
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", mBinderObject.getUserBinder().getBinderId());
        bundle.putString("action_type", "action_copy_feed_resource");
        bundle.putInt("action_id", 119);
        bundle.putInt("action_module", 4);
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        bundle.putBoolean("show_current_binder", canWrite());
        bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        // When the presenter allows copying to other binders, the binder picker opens; otherwise,
        // including with no presenter, the folder picker opens directly with a flag to jump to
        // folder selection.
        if (mPresenter != null && mPresenter.hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFolderFragment.class.getName(), bundle, SelectFolderFragment.TAG);
        }
    }

    private void shareFile() {
        if (null != mPresenter) {
            mPresenter.share(mBaseObject);
        }
    }

    /**
     * The download starts only after PermissionHelper reports that all permissions for request
     * code 20160 are granted; the listener then calls DownloadUtils with this fragment's file and
     * presenter. With no attached activity, nothing is requested.
     */
    private void requestDownload() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity,
                20160,
                new FileDownloadPermissionListener(this));
    }

    /**
     * Both buttons report back to this fragment, and onClickPositive recognises this dialog by its
     * "delete_file_dlg" tag.
     */
    private void showDeleteFileConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        String title = ApplicationDelegate.getString(R.string.Dlg_title_delete_file);
        String message = ApplicationDelegate.getString(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // extra with entity
        final BinderFile baseObject = mBaseObject;
        if (baseObject != null) {
            Bundle bundle = new Bundle();
            BinderFileVO entity = new BinderFileVO();
            entity.setItemId(baseObject.getId());
            entity.setObjectId(baseObject.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(entity));
            builder.setExtras(bundle);
        }
        AlertDialogFragment dlg = builder.create();
        showDialog(dlg, "delete_file_dlg");
    }

    /**
     * required Constructor.
     */
    public FileFlowDetailsFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AbsFilePageDetailsPresenter getPresenter() {
        // Each call builds a new FileFlowDetailsPresenterImpl, returned as the abstract presenter
        // type.
        return new FileFlowDetailsPresenterImpl();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter only learns that the view is gone and is kept, since a fragment can build
        // a new view later; cleanup and release happen in onDestroy.
        if (null != mPresenter) {
            mPresenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After cleanup the field is set to null, so every later callback that checks mPresenter
        // becomes a no-op.
        if (null != mPresenter) {
            mPresenter.cleanup();
            mPresenter = null;
        }
    }

    @Override
    protected FileFlowViewHolder createHeaderViewHolder() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_file_details, null, false);
        FileFlowViewHolder vh = new FileFlowViewHolder(getContext(), headerView, this, this);
        vh.setShownBaseObject(isShowBaseObject());
        vh.setOnFileFlowItemListener(this);
        return vh;
    }

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // All items go in group 20 so onContextItemSelected can tell them apart from base class
        // items. The first page decides the geo address: a file with an address gets Copy address
        // and never gets Download.
        List<BinderPage> pages = mBaseObject.getPages();
        BinderPage page = null;
        if (pages != null && !pages.isEmpty()) {
            page = pages.get(0);
        }
        String geoLocationAddress = BinderPageUtil.getGeoLocationAddress(page);
        if (!TextUtils.isEmpty(geoLocationAddress)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }

        // Copy to and Download default to shown when there is no ACL manager; otherwise the ACL
        // decides.
        boolean showItemCopyTo = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            showItemCopyTo = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        if (showItemCopyTo) {
            menu.add(20, 1004, 0, getString(R.string.Copy_to));
        }

        boolean showItemBookmark = false;
        // Share appears only when a presenter exists and reports a share option.
        if (null != mPresenter) {
            showItemBookmark = mPresenter.hasShareOption();
        }
        if (showItemBookmark) {
            menu.add(20, 1005, 0, getString(R.string.Share));
        }

        boolean showItemDownload = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            showItemDownload = MEPCoreManager.getInstance().getACLManager().canDownloadFile();
        }

        // Download needs all three conditions: the SDK download feature, no geo address and ACL
        // permission. For example, if the ACL allows download but the first page has an address,
        // the item is left out.
        if (MXUIFeatureConfig.hasDownload() && TextUtils.isEmpty(geoLocationAddress) && showItemDownload) {
            menu.add(20, 1006, 0, getString(R.string.Download));
        }
        // if not editable, nothing to do
        boolean canWrite = canWrite();
        // Delete is offered only to users who can write, and only while the file is still valid
        // against the file delete expiry taken from mChatConfig.
        long deleteTime = BinderUtil.getFileDeleteExpireTime(mChatConfig);
        if (canWrite && isEditOrDeleteTimeValid(deleteTime)) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items are handled here; the base class still receives every item, these
        // included, and its result is returned.
        if (item.getGroupId() == 20) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    // FlowDetailsView interfaces...
    //Override to receive public view URL for binder file, page
    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile feed, String url, String originalUrl, String longUrl) {
        // If the presenter handles the URLs itself (handleShareResource returns true), no share
        // options are shown; a null presenter also stops here.
        if (null == mPresenter || mPresenter.handleShareResource(url, originalUrl, longUrl)) {
            return;
        }
        // The shared helper singleton is reset before each use, so the source, provider and
        // activity from an earlier share are not reused.
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider(mPresenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(feed);
        // Signature files always pass false for annotations and 2 as the last argument; other
        // files pass their annotation state and 3.
        if (feed instanceof SignatureFile) {
            PageFeedShareHelper.getInstance().showShareOptions(true, false, url, 2);
        } else {
            PageFeedShareHelper.getInstance().showShareOptions(true, BinderFileUtil.hasAnnotations(mPresenter, feed), url, 3);
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg) {
        // A failure the presenter does not handle itself is shown as a long toast.
        if (null == mPresenter || mPresenter.handleShareResourceFailed(errorCode, errorMsg)) {
            return;
        }

        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String url, String originalUrl, String longUrl) {
        if (null == mPresenter || mPresenter.handleShareResource(url, originalUrl, longUrl)) {
            return;
        }
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider(mPresenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(page);
        // Annotations count as present when the presenter, read as a page element provider,
        // returns at least one element for the page; page shares pass 1 as the last argument.
        boolean hasAnotes = false;
        if (((PageElementsDataProvider) mPresenter).getPageElements(page).size() > 0) {
            hasAnotes = true;
        }
        PageFeedShareHelper.getInstance().showShareOptions(true, hasAnotes, url, 1);
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode, String errorMsg) {
        if (null == mPresenter || mPresenter.handleShareResourceFailed(errorCode, errorMsg)) {
            return;
        }
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
    }

    @Override
    public void onRequestDownloadUrlSuccess(String urlStr, String name) {
        // The presenter's URL string is parsed to a Uri and handed, with its name, to
        // DownloadUtils.download in the current activity.
        DownloadUtils.download(getActivity(), Uri.parse(urlStr), name);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Dialogs with any other tag go to the base class.
        if ("delete_file_dlg".equals(dialog.getTag())) {
            // here try to get entity unwrap
            Bundle arguments = dialog.getArguments();
            if (arguments != null) {
                // Rebuilds a minimal BinderFile from the id and object id stored by
                // showDeleteFileConfirmDialog. A missing or foreign "entity" does nothing.
                Object unwrap = Parcels.unwrap(arguments.getParcelable("entity"));
                if (unwrap instanceof BinderFileVO) {
                    BinderFile file = new BinderFile();
                    final BinderFileVO vo = (BinderFileVO) unwrap;
                    file.setId(vo.getItemId());
                    file.setObjectId(vo.getObjectId());
                    if (mPresenter != null) {
                        mPresenter.deleteFile(file);
                    }
                }
            }
        } else {
            super.onClickPositive(dialog);
        }
    }

    @Override
    protected void checkTodoSwitch() {
        boolean isTodoEnabled = Flaggr.getInstance().isEnabled(R.bool.enable_todo_option);
        if (isTodoEnabled) {
            if (mIsHalfShow) {
                if (null != mTodoTv) {
                    mTodoTv.setVisibility(null != mPresenter && mPresenter.hasTodo() ? View.VISIBLE : View.GONE);
                }
                if (null != mTodoSwitch) {
                    mTodoSwitch.setVisibility(null != mPresenter && mPresenter.hasTodo() ? View.VISIBLE : View.GONE);
                    mTodoSwitch.setEnabled(canEdit());
                    if (null != mFlow) {
                        mTodoSwitch.setChecked(mFlow.hasTodoFlag());
                    }
                }

                if (null != mActionBarView && !isShowBaseObject()) {
                    mActionBarView.setVisibility(canWrite() ? View.VISIBLE : View.GONE);
                }
            } else {
                mViewHolder.setSwitchCheck(mFlow.hasTodoFlag());
            }
        } else {
            mViewHolder.hideTodoOption();
            if (null != mTodoTv) {
                mTodoTv.setVisibility(View.GONE);
            }

            if (null != mTodoSwitch) {
                mTodoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setActionBarLeftButton() {
        // The left button is hidden when the fragment is shown without the base object.
        if (isShowBaseObject()) {
            super.setActionBarLeftButton();
        } else {
            mActionBarView.hideLeftButton();
        }
    }

    // flow item listener
    @Override
    public void onThumbnailClick(View view, BinderFlow binderFlow, BinderFile flow) {
        // Opens the page view with a BinderObject that carries only mFlow's binder id, together
        // with the clicked file; a null binderFlow does nothing.
        if (binderFlow != null) {
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mFlow.getBinderId());
            Navigator.navigateToPageView(getContext(), binderObject, flow);
        }
    }

    @Override
    public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
        // Each toggle goes straight to makeTodo with the new checked state.
        makeTodo(isChecked);
    }

    @Override
    protected void initActionViews(View view) {
        super.initActionViews(view);
        if (mIsHalfShow) {
            mViewHolder.hideTodoOption();
        } else {
            if (null != mTodoTv) {
                mTodoTv.setVisibility(View.GONE);
            }
            if (null != mTodoSwitch) {
                mTodoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateHeaderView() {
        super.updateHeaderView();
        if (null != mActionBarView && !isShowBaseObject()) {
            mActionBarView.setVisibility(canWrite() && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same visibility rule is applied again on resume, so a change in the flag or in write
        // rights shows when the user returns.
        if (null != mActionBarView && !isShowBaseObject()) {
            mActionBarView.setVisibility(canWrite() && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }
}
