package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;
import java.util.List;

import org.parceler.Parcels;

/**
 * Pager screen for a binder's pages and files. It handles dialog results, page selection,
 * comments, clipping and recording, and delegates data actions to the presenter.
 */
public class PagerFragmentImpl extends AbsPagerFragment
        implements OnActionPanelListener, ActionPanelCallback,
        AdapterView.OnItemClickListener, PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener,
        BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener,
        OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {

    /**
     * This handler is bound to the looper of the thread that creates the fragment.
     */
    final Handler handler2 = new Handler();

    PageDetailActionPanel actionPanel;

    PagerPresenter presenter;

    private boolean bindRecordService = false;
    private PopupWindow popupWindow;

    private boolean autoRecordEnabled = false;

    private MentionedPeopleAdapter mentionAdapter;

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);

        // The dialog tag selects the action. Tags must match the ones used when the dialogs are
        // shown and in getView.
        String tag = ((DialogFragment) dialog).getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                // The "entity" argument holds a Parceler-wrapped VO. Only its item ID and object
                // ID are copied into a fresh entity for the presenter.
                Object o = Parcels.unwrap(arguments.getParcelable("entity"));

                if (o instanceof BinderPageVO) {
                    BinderPageVO pageVO = (BinderPageVO) o;
                    BinderPage page = new BinderPage();
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());

                    if (presenter != null) {
                        presenter.rotatePageConfirmed(page);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            EditText editText =
                    (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);

            String name = editText.getText().toString();
            // Whitespace-only names are dropped without calling the presenter.
            if (name.trim().length() <= 0) {
                return;
            }

            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object o = Parcels.unwrap(arguments.getParcelable("entity"));

                if (o instanceof BinderPageVO) {
                    BinderPageVO pageVO = (BinderPageVO) o;
                    BinderPage page = new BinderPage();
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());
                    if (presenter != null) {
                        presenter.renamePage(page, name);
                    }
                } else if (o instanceof BinderFileVO) {
                    BinderFileVO fileVO = (BinderFileVO) o;
                    BinderFile file = new BinderFile();
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    // Sign files are converted so the presenter receives the signature form of the
                    // file.
                    if (fileVO.isSignFile()) {
                        file = file.toSignatureFile();
                    }
                    if (presenter != null) {
                        presenter.renameFile(file, name);
                    }
                }
            }
        } else if ("delete_file_dlg".equals(tag)) {
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object o = Parcels.unwrap(arguments.getParcelable("entity"));

                if (o instanceof BinderFileVO) {
                    BinderFileVO fileVO = (BinderFileVO) o;
                    BinderFile file = new BinderFile();
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    if (fileVO.isSignFile()) {
                        file = file.toSignatureFile();
                    }
                    if (presenter != null) {
                        this.autoRecordEnabled = true;
                        presenter.deleteFile(file);
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            EditText editText =
                    (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);

            String name = editText.getText().toString();
            if (name.trim().length() <= 0) {
                return;
            }

            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                Object o = Parcels.unwrap(arguments.getParcelable("entity"));

                if (o instanceof BinderFileVO) {
                    BinderFileVO file = (BinderFileVO) o;
                    BinderFile entity = new BinderFile();
                    entity.setId(file.getItemId());
                    entity.setObjectId(file.getObjectId());
                    if (presenter != null) {
                        // Mentioned user IDs are resolved against the adapter's full list from
                        // getOriginalValues, not its filtered list, so names hidden by the current
                        // filter still resolve.
                        presenter.createTodo(name, MentionedPeopleUtil.getMentionedUserIds(name,
                                mentionAdapter.getOriginalValues()), entity);
                    }
                } else if (o instanceof BinderPageVO) {
                    BinderPageVO pageVO = (BinderPageVO) o;
                    BinderPage page = new BinderPage();
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());
                    if (presenter != null) {
                        presenter.createTodo(name, MentionedPeopleUtil.getMentionedUserIds(name,
                                mentionAdapter.getOriginalValues()), page);
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            EditText editText =
                    (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);

            String pwd = editText.getText().toString();

            Bundle arguments = ((DialogFragment) dialog).getArguments();
            Object p = Parcels.unwrap(arguments.getParcelable("entity"));
            BinderFile file = null;
            if (p instanceof BinderFileVO) {
                file = ((BinderFileVO) p).toBinderFile();
            }
            // An empty password shows the prompt again instead of validating. file is null when
            // the entity is not a BinderFileVO.
            if (TextUtils.isEmpty(pwd)) {
                onEnterPassword(file);
                return;
            }
            if (presenter != null) {
                presenter.validatePassword(file, pwd);
            }

        } else if ("rearrange_pages_dlg".equals(tag)) {
            rearrangeFile();
        }
    }

    @Override
    public View getView(AlertDialogFragment dialog) {

        String tag = ((DialogFragment) dialog).getTag();
        if ("rename_dlg".equals(tag)) {
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            final EditText editText = (EditText) textEntryView.findViewById(R.id.editText);
            editText.setSingleLine();
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                editText.setText(arguments.getString("defaultText", ""));
            }
            // All text is selected so typing replaces the current name.
            editText.selectAll();

            return textEntryView;
        } else if ("add_to_do_dlg".equals(tag)) {
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_auto_mention_edit, null);
            final AutoMentionedTextView editText =
                    (AutoMentionedTextView) textEntryView.findViewById(R.id.editText);
            editText.setAdapter(mentionAdapter);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence s) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setFilterString(s.toString());
                    }
                }
            });
            Bundle arguments = ((DialogFragment) dialog).getArguments();
            if (arguments != null) {
                editText.setText(arguments.getString("defaultText", ""));
            }
            // The watcher is added after the default text is set, so that initial text never
            // toggles the positive button.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The positive button stays disabled while the text is blank, matching the
                    // blank check in onClickPositive.
                    if (s.toString().trim().length() <= 0) {
                        dialog.setPositiveEnable(false);
                    } else {
                        dialog.setPositiveEnable(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return textEntryView;
        } else if ("enter_password_dlg".equals(tag)) {
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_password, null);
            EditText editText = (EditText) textEntryView.findViewById(R.id.editText);
            editText.setHint(R.string.Hint_Enter_Password);
            return textEntryView;
        }
        // Tags without a custom view get null.
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A thumbnail click moves the pager to the same position.
        super.setCurrentItem(position);

    }

    @Override
    public void onPageSelected(final int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);

        // Position comment creation and the selection menu belong to the previous page, so they
        // are closed before the new one is set up.
        doneCreatePositionComments();
        hideSelectContextMenu();

        EntityBase page = null;
        if (mPagerAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", mPagerAdapter.getCount());
            page = mPagerAdapter.getPage(position);
            // Files and empty slots have no comments view. For a page, an open comments view is
            // reopened for the newly active page.
            if (page == null || page instanceof BinderFile) {
                hideCommentsView();
            } else {
                if (isCommentsViewShowing()) {
                    onPageCommentsClick(null);
                }
            }

            updatePageTitle(page);
            checkButtons(page);
        }

        if (actionPanel != null) {
            HListView listView = actionPanel.getPageThumbListView();
            if (listView != null && listView.getAdapter() != null) {
                ((AbsHListView) listView).b(position, true);
                listView.setSelection(position);
            }

            if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                actionPanel.showSignBtnEnabled(isSignEnabled());
            }
        }

        if (actionPanel != null) {
            if (!actionPanel.hasSignPanel()) {
                // Entries that are not pages, or pages without a file, show as 1 of 1.
                int index = 1;
                int total = 1;
                if (page instanceof BinderPage) {
                    BinderPage binderPage = (BinderPage) page;
                    if (binderPage.getType() == 1) {
                        actionPanel.showPaginationView(false);
                    } else {
                        BinderFile file = binderPage.getFile();
                        if (file != null) {
                            total = file.getPageCount();
                            index = mPagerAdapter.getPageNumber(page);
                        }
                        actionPanel.showPaginationView(true);
                    }

                    // While a sign file is current, the comment count is taken from that file
                    // instead of the selected page.
                    if (presenter != null && presenter.getCurrentSignFile() != null) {
                        if (presenter != null) {
                            presenter.preShowCommentCount(presenter.getCurrentSignFile());
                        }
                    } else {
                        if (presenter != null) {
                            presenter.preShowCommentCount(page);
                        }
                    }
                } else {
                    actionPanel.showPaginationView(false);

                    if (presenter != null) {
                        presenter.preShowCommentCount(page);
                    }
                }

                final int finalIndex = index;
                final int finalTotal = total;

                // Paging controls are enabled only when the file has more than one page. Example:
                // index 2, total 5 passes 2 and 5 to the string and enables them.
                actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number,
                        finalIndex, finalTotal), (finalTotal != 1), 0);
            } else {
                updatePagination();
            }
        }

        // Posted so this runs after the current selection pass. By then the fragment may have lost
        // its activity, hence the check inside.
        handler2.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w("PageView", "onPageSelected: activity destroyed!");
                    return;
                }

                PageFragment primary = getPrimaryFragment();
                if (primary == null) {
                    Log.w("PageView", "onPageSelected: cannot get primary fragment!");
                } else if (primary.getPageContainer() instanceof ImagePageContainer) {
                    if (!actionPanel.isClipActionPanelShown()) {
                        showPositionCommentTip();
                    }
                    updatePositionCommentState();
                }

                handleAutoEnableComment();
            }
        });

        // Expand neighbouring files into their pages
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                int current = position;
                int pre = current - 1;
                int next = current + 1;

                boolean currentItemChanged = false;
                // The count is read again here because this runs 300 ms after selection. At
                // position 0 there is no previous entry.
                if (pre >= 0 && pre < mPagerAdapter.getCount()) {
                    EntityBase preEntity = mPagerAdapter.getPage(pre);
                    if (preEntity instanceof BinderFile) {
                        List<BinderPage> pages = ((BinderFile) preEntity).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            // Inserting after the file entry and then removing it puts the file's
                            // pages exactly where the file sat. Reversing the two steps would
                            // shift the insert position by one.
                            mPagerAdapter.getPages().addAll(pre + 1, pages);
                            mPagerAdapter.getPages().remove(pre);

                            // One entry was replaced by pages.size() entries, so everything after
                            // it shifts by size - 1. Example: a file at index 2 with 3 pages and
                            // current 3 gives pages at 2..4 and current 3 + 3 - 1 = 5.
                            current += pages.size() - 1;
                            currentItemChanged = true;
                        }
                    }
                }

                if (next >= 0 && next < mPagerAdapter.getCount()) {
                    EntityBase nextEntity = mPagerAdapter.getPage(next);
                    if (nextEntity instanceof BinderFile) {
                        List<BinderPage> pages = ((BinderFile) nextEntity).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            // Expanding the following entry leaves the entries before it in place,
                            // so current is not shifted here.
                            mPagerAdapter.getPages().addAll(next + 1, pages);
                            mPagerAdapter.getPages().remove(next);

                            currentItemChanged = true;
                        }
                    }
                }

                // The adapter is notified before moving the pager so the new index points into the
                // updated list. Jumping without animation keeps the same page on screen while its
                // index changes.
                if (currentItemChanged) {
                    mPagerAdapter.notifyDataSetChanged();
                    mPager.setCurrentItemImmediately(current);
                }
            }
        }, 300);
    }

    @Override
    public boolean canRotatePage() {
        // Binders with a social user never allow rotation, whatever the write permission.
        if (BinderUtil.hasSocialUser(mBinder)) {
            return false;
        }
        if (!hasWritePermission()) {
            return false;
        }
        EntityBase currentPage = getCurrentPage();
        // Only pages rotate. A whole file entry never does.
        if (currentPage instanceof BinderFile) {
            return false;
        }
        return BinderPageUtil.canRotate((BinderPage) currentPage);
    }

    /**
     * Forwarding is always offered, regardless of permissions.
     */
    @Override
    public boolean canForwardPage() {
        return true;
    }

    @Override
    public boolean canDeletePage() {
        return hasWritePermission();
    }

    @Override
    public boolean canAddPage() {
        return hasWritePermission() && presenter != null && presenter.hasAddFile();
    }

    @Override
    public boolean canCreateToDo() {
        return hasWritePermission() && presenter != null && presenter.hasTodo();
    }

    @Override
    public void showRecIndicator(boolean isStart) {
    }

    @Override
    public void onAnnotationToolsShow(boolean show) {
    }

    @Override
    public void onPageCommentsClick(View view) {
        EntityBase page = getActivePage();
        if (presenter != null) {
            if (page != null) {
                presenter.preNavigateToFlow(page, null, true);
            }
        }
    }

    @Override
    public void navigateToFlow(BinderFlow flow, Bundle data, boolean positionBased) {
        // The navigator always gets a non-null bundle.
        if (data == null) {
            data = new Bundle();
        }

        // Position-based comments open in the half-height flow view.
        if (positionBased) {
            Navigator.navigateToHalfFlow(getActivity(), flow, data);
        } else {
            Navigator.navigateToFlow(getActivity(), flow, data);
        }
    }

    @Override
    public void onPageCloseClick(View view) {
        // Sign state is reset before the activity finishes.
        resetSignState();
        getActivity().finish();
    }

    @Override
    public void onPageDoneClick(View view) {

    }

    @Override
    public void onClipClick() {

        // Clipping is refused while a live meeting is using audio.
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The clip panel opens only from the all-granted callback.
        mPermissionHelper.checkAndRequestPermissions(activity, 20190,
                new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(int requestCode) {
                        Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
                        actionPanel.showClipActionPanel(false);
                    }
                });
    }

    @Override
    public void onClipFileSelectorClick() {
        presenter.selectClipFile();
    }

    @Override
    public void onPageRecordClick(View view) {
        // Recording needs write permission on the binder. Without it a toast names the binder and
        // nothing starts.
        if (!hasWritePermission()) {
            UIDevice.showLongToast(getActivity(), ApplicationDelegate.getString(
                    R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, getBinderName()));
            return;
        }
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return;
        }

        // Screen rotation is locked before recording starts.
        AndroidUtils.lockScreenRotation(true, getActivity());

        // The record service is bound only when bindRecordService is set. Recording starts either
        // way.
        if (bindRecordService) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent,
                    recordConnection, Context.BIND_AUTO_CREATE);
        }
        startRecord();
    }

    public String getBinderName() {
        return BinderUtil.getDisplayTitle(mBinder.getUserBinder());
    }

    @Override
    public void onPageSelectedColorClick(View view) {

    }
}
