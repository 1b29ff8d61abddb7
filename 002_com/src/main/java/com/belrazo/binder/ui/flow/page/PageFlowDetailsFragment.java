/*
 * Shows one page of a binder flow with its comment thread and builds the page's long-press menu,
 * sending each choice to a helper. Most work goes through mPresenter, which getPresenter creates
 * and onDestroy cleans up and nulls, so nearly every path checks it first. Download is a chain:
 * requestDownload asks for permissions, the listener calls DownloadUtils, the callback asks the
 * presenter for a URL, and onRequestDownloadUrlSuccess starts the transfer. Sharing is a similar
 * round trip whose public view URL results arrive in the resource and page callbacks that drive
 * PageFeedShareHelper. Delete goes through a confirm dialog whose extras carry the file ids back
 * to onClickPositive.
 */
package com.belrazo.binder.ui.flow.page;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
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
import com.belrazo.binder.ui.flow.file.FileFlowDetailsFragment;
import com.belrazo.binder.ui.flow.file.FileFlowDetailsView;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;

import org.parceler.Parcels;

public class PageFlowDetailsFragment
        extends AbsFlowDetailsFragment<AbsFilePageDetailsPresenter, BinderPage, PageFlowViewHolder>
        implements FileFlowDetailsView, PageFlowViewHolder.OnPageFlowItemListener, View.OnClickListener {

    public static final String TAG = FileFlowDetailsFragment.class.getSimpleName();

    /**
     * Deleting needs write access first. When the owner has a delegate, the presenter decides
     * whether the current user is that delegate or the owner. Otherwise only the creator of the
     * page's file may delete, and a page without a file or a file without a creator is not
     * deletable.
     */
    private boolean canDeleteFile() {
        if (!canWrite()) {
            return false;
        }
        boolean delegate_flag = false;
        if (mPresenter != null && mPresenter.ownerHasDelegate()) {
            delegate_flag = mPresenter.isDelegateOrOwner() ? true : false;
        } else {
            BinderFile mBinderFile = mBaseObject.getFile();
            if (mBinderFile == null)
                return false;
            BinderMember user = mBinderFile.getCreator();
            if (user == null)
                delegate_flag = false;
            else
                delegate_flag = user.isMyself();
        }
        return delegate_flag;
    }

    /**
     * Compares the page's age with the limit inclusively, on the millisecond scale of
     * System.currentTimeMillis: with a limit of 60000 a page created 60000 ms ago can still be
     * deleted, one created 60001 ms ago cannot.
     */
    private boolean isWithinDeleteWindow(long maxRetractTime) {
        // -1 means deleting is not limited in time
        if (maxRetractTime == -1) {
            return true;
        }
        long now = System.currentTimeMillis();
        return (now - mBaseObject.getCreatedTime()) <= maxRetractTime;
    }

    /**
     * Dispatches by the ids that onCreateBaseObjectContextMenu assigned: 1004 copy to, 1002 delete
     * confirmation, 1006 download, 1007 copy address, 1005 share. Any other id does nothing.
     */
    private void handleContextMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1004:
                showCopyToChooser();
                break;
            case 1002:
                showDeleteFileConfirmDialog();
                break;
            case 1006:
                requestDownload();
                break;
            case 1007:
                BinderPageUtil.onCopyAddress(mBaseObject);
                break;
            case 1005:
                sharePage();
                break;
        }
    }

    /**
     * Builds the arguments for the copy destination chooser: only folders are listed, and the
     * current binder is offered only when the user can write to it. Without a presenter, or when
     * copying to another binder is not allowed, it opens the folder picker directly; otherwise the
     * binder picker opens first.
     */
    private void showCopyToChooser() {
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", mBinderObject.getUserBinder().getBinderId());
        bundle.putString("action_type", "action_copy_feed_resource");
        bundle.putInt("action_id", 119);
        bundle.putInt("action_module", 3);
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        bundle.putBoolean("show_current_binder", this.canWrite());
        // Passes on the UserBinderVO from this fragment's own arguments, so getArguments must not
        // be null here.
        bundle.putParcelable("UserBinderVO",
                getArguments().getParcelable("UserBinderVO"));
        if (mPresenter == null || !mPresenter.hasCopyMoveToAnotherBinder()) {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(this.getActivity(), Navigator
                            .getActivity(Navigator.STACK_ACTIVITY),
                    SelectFolderFragment.class.getName(), bundle,
                    com.belrazo.binder.ui.chooser.folder.SelectFolderFragment.TAG);
        } else {
            UIDevice.showAdaptiveUI(this.getActivity(), Navigator
                            .getActivity(Navigator.STACK_ACTIVITY),
                    SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        }
    }

    /**
     * Ties the permission check in requestDownload to its result.
     */
    private static final int REQUEST_CODE_DOWNLOAD = 20160;

    private void sharePage() {
        if(null != mPresenter){
            mPresenter.share(mBaseObject);
        }
    }

    /**
     * The download only starts after the permission check, when PageDownloadPermissionListener
     * hears that all permissions are granted. It is skipped when the fragment has no activity.
     */
    private void requestDownload() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, REQUEST_CODE_DOWNLOAD, new PageDownloadPermissionListener(this));
    }

    /**
     * This fragment listens to both buttons. The file's item id and object id are wrapped in a
     * BinderFileVO in the extras so onClickPositive can rebuild the file to delete. A page without
     * a file still gets the dialog, but with no extras.
     */
    private void showDeleteFileConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getString(R.string.Dlg_title_delete_file);
        String msg = ApplicationDelegate.getString(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);

        BinderFile binderFile = mBaseObject.getFile();
        if (binderFile != null) {
            Bundle extras = new Bundle();
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(binderFile.getId());
            fileVO.setObjectId(binderFile.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(fileVO));
            builder.setExtras(extras);
        }
        AlertDialogFragment dialog = builder.create();
        // onClickPositive matches this tag to recognise the delete confirmation.
        showDialog(dialog, "delete_file_dlg");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AbsFilePageDetailsPresenter getPresenter() {
        // updatePageComment and deleteReplyFeedQuietly later cast mPresenter back to this concrete
        // type.
        return new PageFlowDetailsPresenterImpl();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is gone here, so the presenter is told but kept; onDestroy does the full
        // cleanup.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After cleanup the presenter is nulled, which is why later callbacks check mPresenter and
        // return early.
        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }
    }

    @Override
    protected PageFlowViewHolder createHeaderViewHolder() {
        View browserView = LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_file_details, null, false);
        PageFlowViewHolder viewHolder = new PageFlowViewHolder(getContext(), browserView, this, this);
        viewHolder.setShownBaseObject(isShowBaseObject());
        viewHolder.setOnPageFlowItemListener(this);
        return viewHolder;
    }

    @Override
    public void onThumbnailClick(View view, BinderFlow flow, BinderPage page) {
        // Opens the page viewer for the tapped page with a BinderObject that carries only the
        // binder id taken from mFlow; nothing happens when flow is null.
        if (flow != null) {
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mFlow.getBinderId());
            Navigator.navigateToPageView(getContext(), binderObject, page);
        }
    }

    @Override
    public void onSwitchCheckedChange(CompoundButton compoundButton, boolean isCheck) {
        makeTodo(isCheck);
    }

    /**
     * Each item is gated separately. Copy address needs a non-empty geo address. Copy to needs
     * internal sharing, and share needs the presenter's share option plus download rights. With no
     * ACL manager both rights default to true. Delete needs canDeleteFile and the retract window.
     */
    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        BinderPage mPage = mBaseObject;

        boolean isPhoto = BinderPageUtil.canSaveToAlbum(mPage);
        String address = BinderPageUtil.getGeoLocationAddress(mPage);
        if (!TextUtils.isEmpty(address)) {
            // Every item goes into group 20, which onContextItemSelected uses to recognise this
            // menu.
            menu.add(20, 1007, Menu.NONE, getString(R.string.copy_address));
        }

        boolean canShare = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canShare = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        if (canShare) {
            menu.add(20, 1004, Menu.NONE, getString(R.string.Copy_to));
        }
        boolean canDownload = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canDownload = MEPCoreManager.getInstance().getACLManager().canDownloadFile();
        }
        boolean shareOption = mPresenter != null && mPresenter.hasShareOption() && canDownload;
        if (shareOption) {
            menu.add(20, 1005, Menu.NONE, getString(R.string.Share));
        }
        // Download also needs a page that can be saved to the album and the download feature
        // turned on. It is offered only when the page has no geo address, so a photo with a
        // location shows copy address instead.
        if (isPhoto && MXUIFeatureConfig.hasDownload()) {
            if (TextUtils.isEmpty(address) && canDownload) {
                menu.add(20, 1006, Menu.NONE, getString(R.string.Download));
            }
        }
        // The limit comes from the chat config; -1 lifts the time limit, as isWithinDeleteWindow
        // checks.
        long fileDeleteTime  = BinderUtil.getFileDeleteExpireTime(mChatConfig);
        if (canDeleteFile() && isWithinDeleteWindow(fileDeleteTime)) {
            menu.add(20, 1002, Menu.NONE, getString(R.string.Delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items are handled here, but every item is still passed to the superclass,
        // whose result is returned.
        if (item.getGroupId() == 20) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile file, String shareUrl, String shortShareUrl, String unreadId) {
        if (mPresenter == null) {
            return;
        }
        // The presenter handles the URLs first; if it does, no share options are shown.
        if (mPresenter.handleShareResource(shareUrl, shortShareUrl, unreadId)) {
            return;
        }
        // cleanup clears what an earlier share left in the shared helper before it is pointed at
        // this presenter, activity and file.
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider(mPresenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(file);

        // Signature files are shown with the annotations flag off and a last argument of 2. Other
        // files ask BinderFileUtil whether annotations exist and pass 3.
        if (file instanceof SignatureFile) {
            PageFeedShareHelper.getInstance().showShareOptions(true, false, shareUrl, 2);
        } else {
            PageFeedShareHelper.getInstance().showShareOptions(true,
                    BinderFileUtil.hasAnnotations(mPresenter, file), shareUrl, 3);
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String error) {
        if (mPresenter == null) {
            return;
        }
        // The retry toast shows only when the presenter does not handle the failure itself. The
        // application context keeps the toast independent of this fragment's activity.
        if (!mPresenter.handleShareResourceFailed(errorCode, error)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(),
                    R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String shareUrl, String shortShareUrl, String unreadId) {
        if (mPresenter == null) {
            return;
        }
        if (mPresenter.handleShareResource(shareUrl, shortShareUrl, unreadId)) {
            return;
        }
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider(mPresenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(page);
        // A page counts as annotated when the presenter, cast to PageElementsDataProvider, returns
        // at least one element for it, so the presenter must implement that interface.
        boolean hasAnnotations = ((PageElementsDataProvider) mPresenter).getPageElements(page).size() > 0;
        PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotations, shareUrl, 1);
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode, String error) {
        if (mPresenter == null) {
            return;
        }
        if (!mPresenter.handleShareResourceFailed(errorCode, error)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(),
                    R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onRequestDownloadUrlSuccess(String url, String fileName) {
        // Last step of the download chain begun in requestDownload: the resolved URL and file name
        // go to DownloadUtils.
        DownloadUtils.download(getActivity(), Uri.parse(url), fileName);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String error) {

    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Only the delete confirmation is handled here. It rebuilds a BinderFile holding just the
        // two ids from the wrapped BinderFileVO and asks the presenter to delete it. A missing
        // bundle, another payload type or a null presenter deletes nothing, and the return keeps
        // the superclass from handling this dialog too.
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                Parcelable parcelable = args.getParcelable("entity");
                Object unwrapped = Parcels.unwrap(parcelable);
                if (unwrapped instanceof BinderFileVO) {
                    BinderFileVO binderFileVO = (BinderFileVO) unwrapped;
                    BinderFile file = new BinderFile();
                    file.setId(binderFileVO.getItemId());
                    file.setObjectId(binderFileVO.getObjectId());
                    if (mPresenter != null) {
                        mPresenter.deleteFile(file);
                    }

                }
            }
            return;
        }
        super.onClickPositive(dialog);
    }


    @Override
    protected void otherMenuHandler(MenuItem item, DecoratedFeed decoratedFeed) {
        // The page comment is read once before the switch. 1018 edits it, 1019 deletes it, and
        // 1017 copies its text to the clipboard.
        BinderComment mPageComment = decoratedFeed.getOriginalFeed().getPageComment();
        switch (item.getItemId()) {
            case 1018:
                // Stores the feed and its comment and sets mType to 4 before the editor opens.
                // sendEditText later saves the edit against mEditFeed.
                mEditFeed = decoratedFeed.getOriginalFeed();
                mEditComment = mPageComment;
                mType = 4;
                startEditMessage();
                break;

            case 1019:

                // A feature flag decides whether deletion first asks for confirmation or happens
                // at once.
                boolean displayHint = Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message);
                if (displayHint) {
                    showDeleteReplyConfirm(decoratedFeed.getOriginalFeed());
                } else {
                    deleteReplyFeedQuietly(decoratedFeed.getOriginalFeed());
                }
                break;

            case 1017:
                String annotation = BinderCommentUtil.getComment(mPageComment);
                ClipboardUtil.copyToClipboard(getActivity(), annotation);
                break;

            default:
                break;
        }
    }

    @Override
    protected void deleteReplyFeedQuietly(BinderFeed feed) {
        // Deletes with no confirmation and needs mPresenter to be set.
        PageFlowDetailsPresenterImpl presenter = (PageFlowDetailsPresenterImpl) mPresenter;
        presenter.deletePageComment(feed);
    }

    @Override
    protected void sendEditText() {
        // Without an editor view there is no text to save.
        if (mEditor == null) {
            return;
        }
        updatePageComment(mEditor.getText().toString());
    }

    public void updatePageComment(String text) {
        PageFlowDetailsPresenterImpl presenter = (PageFlowDetailsPresenterImpl) mPresenter;
        // Sends the user ids mentioned in the text with the update, then clears mEditFeed so the
        // edit target does not carry over to the next edit.
        presenter.updatePageComment(mEditFeed, text, getMentionedUserIds(text));
        mEditFeed = null;
    }

    @Override
    protected void checkTodoSwitch() {
        if (Flaggr.getInstance().isEnabled(R.bool.enable_todo_option)) {
            if (mIsHalfShow) {
                if (mTodoTv != null) {
                    mTodoTv.setVisibility(mPresenter != null && mPresenter.hasTodo() ? View.VISIBLE : View.GONE);
                }

                if (mTodoSwitch != null) {
                    mTodoSwitch.setVisibility(mPresenter != null && mPresenter.hasTodo() ? View.VISIBLE : View.GONE);
                    ((SwitchCompat) mTodoSwitch).setEnabled(canEdit());
                    if (mFlow != null) {
                        ((SwitchCompat) mTodoSwitch).setChecked(mFlow.hasTodoFlag());
                    }
                }

                // In the half layout the action bar is shown only to writers when the base object
                // is not displayed.
                if (mActionBarView != null) {
                    if (!isShowBaseObject()) {
                        mActionBarView.setVisibility(canWrite() ? View.VISIBLE : View.GONE);
                    }
                }
            } else {
                // The full layout only syncs the header switch, and mFlow must not be null here.
                mViewHolder.setSwitchCheck(mFlow.hasTodoFlag());
            }
        } else {
            mViewHolder.hideTodoOption();
            if (mTodoTv != null) {
                mTodoTv.setVisibility(View.GONE);
            }

            if (mTodoSwitch != null) {
                mTodoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setActionBarLeftButton() {
        if (isShowBaseObject()) {
            super.setActionBarLeftButton();
        } else {
            mActionBarView.hideLeftButton();
        }
    }

    @Override
    protected void initActionViews(View rootView) {
        super.initActionViews(rootView);

        if (mIsHalfShow) {
            mViewHolder.hideTodoOption();
        } else {
            if (mTodoTv != null) {
                mTodoTv.setVisibility(View.GONE);
            }

            if (mTodoSwitch != null) {
                mTodoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateHeaderView() {
        super.updateHeaderView();
        if (mActionBarView != null) {
            if (!isShowBaseObject()) {
                mActionBarView.setVisibility((canWrite() && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option)) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBarView != null) {
            if (!isShowBaseObject()) {
                mActionBarView.setVisibility((canWrite() && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option)) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
