/*
 * Drives the settings screen for a binder or conversation. It fills the header from the binder,
 * decides whether the Delete/Leave and Duplicate buttons are shown, and turns table cell taps into
 * navigation or presenter calls. getAdapter must run before onCellClick or updateChildItems,
 * because both read the mAdapter it stores. The presenter is always used through casts to
 * BinderSettingsProvider. Deletion has two steps: showDeleteBinderConfirmation opens a dialog
 * tagged "delete_binder_confirm", and only its positive button reaches mPresenter.deleteBinder()
 * through onClickPositive. mCoverPath is kept across recreation through Icepick.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.category.SelectCategoryFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.conversation.settings.notifications.BinderNotificationsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import org.parceler.Parcels;

/**
 * Cell taps arrive here through onCellClick. mPresenter, mTableView, mUserBinder, mSelectCategory
 * and the header views are not declared in this class, so they come from
 * AbsBinderSettingsFragment.
 */
public class BinderSettingsFragment extends AbsBinderSettingsFragment implements OnCellClickListener {
    public static final String TAG = "binder_settings";
    protected BinderSettingsAdapter mAdapter;

    /**
     * Icepick writes this field in onSaveInstanceState and reads it back in onCreate, so the value
     * survives the fragment being recreated.
     */
    @State
    String mCoverPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This restore runs after super.onCreate, so @State fields get their saved values before
        // any view code runs.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is a hook for subclasses. It is empty here and runs once the base class has set up
        // the view.
        onInitView();
    }

    protected void onInitView() {

    }

    /**
     * A subclass that returns false makes updateChildItems clear the category title rather than
     * show one.
     */
    protected boolean isCategoryVisible() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected BinderInfoBaseAdapter getAdapter() {
        // Each call builds a new adapter and replaces mAdapter. The cast throws ClassCastException
        // if mPresenter is not a BinderSettingsProvider.
        mAdapter = new BinderSettingsAdapter((BinderSettingsProvider) mPresenter);
        return mAdapter;
    }

    @Override
    protected int getInviteType() {
        return 4;
    }

    @Override
    public void onCellClick(View v, IndexPath indexPath) {
        // The keyboard is hidden before any navigation, so an open text field does not keep it up
        // over the next screen.
        AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getInstance().getApplication(), v);
        // Ids come from the adapter's row mapping. For example, a tap on the row with id 7
        // duplicates the binder only when checkWriteAndAlert allows it, and any id not listed is
        // ignored.
        int id = mAdapter.getItemId(indexPath);
        switch (id) {
            case 2:
                showSelectCategory();
                break;
            case 7:
                if (checkWriteAndAlert(getActivity())) {
                    clickOnDuplicateBinder();
                }
                break;
            case 8:
                clickOnDelBinder();
                break;
            case 12:
                showNotificationSettings();
                break;
            case 3:
                // Ids 3 and 4 only change the adapter's notification flag and redraw the table. No
                // presenter call is made here.
                updateNotificationsOn(true);
                break;
            case 4:
                updateNotificationsOn(false);
                break;
            case 11:
                requestBinderEmail();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateChildItems(UserBinder binder) {
        // Nothing is refreshed without both the binder and the adapter. The failure is only
        // logged.
        if (binder != null && mAdapter != null) {
            // A conversation hides the title block instead of filling in the name, description and
            // cover.
            if (binder.isConversation()) {
                if (mBinderTitleLayout != null) {
                    mBinderTitleLayout.setVisibility(View.GONE);
                }
            } else {
                updateBinderInfo(binder);
            }

            // The buttons are managed only when the edit-binder flag is on or the item is a
            // conversation. Otherwise both are hidden.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_edit_binder) || binder.isConversation()) {
                updateDeleteAndDuplicateButtons(binder);
            } else {
                if (mDuplicateTv != null) {
                    mDuplicateTv.setVisibility(View.GONE);
                }
                if (mDeleteTv != null) {
                    mDeleteTv.setVisibility(View.GONE);
                }
            }

            if (isCategoryVisible()) {
                // This sets the category row's label and redraws the table at once. When
                // categories are hidden the title is set to null instead.
                mAdapter.setCategoryTitle(BinderUtil.getCategoryDisplayTitle(binder.getCategory()));
                if (mTableView != null) {
                    mTableView.notifyDataSetChanged();
                }
            } else {
                mAdapter.setCategoryTitle(null);
            }
            mAdapter.setNotificationsOn(!binder.isNotificationOff());

            // The write permission is passed to the adapter, and the redraw that follows covers
            // both category branches.
            mAdapter.updateInfo(binder.canWrite());
            mTableView.notifyDataSetChanged();
        } else {
            Log.e(TAG, "updateChildItems(), userBinder or mAdapter is null");
        }
    }

    @Override
    public void updateBinderInfo(UserBinder binder) {
        if (mBinderNameTv != null) {
            mBinderNameTv.setText(BinderUtil.getDisplayTitle(binder));
        }
        // A description from the provider takes precedence. When it is empty, a fallback is built
        // from the owner's name (empty if it has none) and the creation time, formatted with date
        // and year.
        String des = ((BinderSettingsProvider)mPresenter).getDescription();
        if (TextUtils.isEmpty(des)) {
            String owner = binder.getOwner().getName();
            CharSequence startTime = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), binder.getCreatedTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            des = ApplicationDelegate.getString(R.string.This_conversation_was_initiated_by, TextUtils.isEmpty(owner) ? "" : owner, startTime);
        }
        if (mBinderDesTv != null) {
            mBinderDesTv.setText(des);
        }
        if (mBinderCover != null) {
            // The border is turned off and the cover is drawn from the binder itself, unlike
            // setBinderCover, which shows a local file.
            mBinderCover.showBorder(false);
            mBinderCover.showCover(binder);
        }
    }

    private void updateDeleteAndDuplicateButtons(UserBinder binder) {
        // Both buttons must exist. Returning early leaves them as they were.
        if (mDuplicateTv == null || mDeleteTv == null) {
            return;
        }
        // Delete is made visible first, and the branches below may hide it again.
        mDeleteTv.setVisibility(View.VISIBLE);
        if (!binder.isConversation()) {
            // Duplicate button: duplication option enabled, binder writable and owned by me
            if (MXUIFeatureConfig.hasBinderDuplicationOption() && binder.canWrite() && binder.isOwner()) {
                mDuplicateTv.setVisibility(View.VISIBLE);
            } else {
                mDuplicateTv.setVisibility(View.GONE);
            }
            // Delete button: "Delete" for the owner, "Leave" if allowed, hidden otherwise
            if (binder.isOwner()) {
                mDeleteTv.setText(R.string.Delete);
            } else if (((BinderSettingsProvider) mPresenter).hasLeave()) {
                mDeleteTv.setText(R.string.Leave);
            } else {
                mDeleteTv.setVisibility(View.GONE);
            }
        } else {
            // In a conversation the delete button is always shown, reading Delete for the owner
            // and Leave for anyone else. The duplicate button is left untouched here.
            if (binder.isOwner()) {
                mDeleteTv.setText(R.string.Delete);
            } else {
                mDeleteTv.setText(R.string.Leave);
            }
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        // Only the tag used by showDeleteBinderConfirmation triggers deletion. Other dialogs are
        // left to the super call.
        if ("delete_binder_confirm".equals(tag)) {
            if (mPresenter != null) {
                mPresenter.deleteBinder();
            }
        }
    }

    @Override
    public void showDeleteBinderConfirmation(BinderObject binder) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String msg = null;
        int resID = 0;
        // A binder with no owner is treated as not mine, so the Leave wording is used.
        if (binder.getOwner() != null && binder.getOwner().isMyself()) {
            msg = ApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            resID = R.string.Delete;
        } else {
            msg = ApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
            resID = R.string.Leave;
        }
        builder.setMessage(msg);
        // Passing this as the listener sends the positive button to onClickPositive.
        builder.setPositiveButton(resID, this);
        builder.setNegativeButton(R.string.Cancel);
        builder.show(getFragmentManager(), "delete_binder_confirm");
    }

    private void showSelectCategory() {
        SelectCategoryFragment f = new SelectCategoryFragment();
        Bundle bundle = new Bundle();
        // The current category, if any, is copied into a UserCategoryVO and wrapped with Parceler
        // under "UserCategoryVO". With no category the bundle stays empty.
        if (mSelectCategory != null) {
            UserCategoryVO uCategoryVO =  new UserCategoryVO();
            uCategoryVO.copyFrom(mSelectCategory);
            Parcelable userCategoryVO = Parcels.wrap(uCategoryVO);
            bundle.putParcelable("UserCategoryVO", userCategoryVO);
        }
        UIDevice.pushFragment(getActivity(), f, bundle, true, "select_category_fragment");
    }


    private void requestBinderEmail() {
        if (mPresenter != null) {
            mPresenter.onBinderEmail();
        }
    }

    private void updateNotificationsOn(boolean on) {
        // This only changes local adapter state. Saving the setting is not done here.
        if (mAdapter != null) {
            mAdapter.setNotificationsOn(on);
            super.mTableView.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDone() {
        super.onDone();
        // super.onDone runs before the screen closes.
        close();
    }

    @Override
    public void setBinderName(String title) {
        if (mBinderNameTv != null) {
            mBinderNameTv.setText(title);
        }
    }

    @Override
    public void setBinderCover(String path) {
        if (mBinderCover != null) {
            mBinderCover.showBorder(false);
            // The raw path is wrapped with the file scheme before parsing, so the picked image is
            // shown as a thumbnail.
            mBinderCover.showThumbnail(Uri.parse(Scheme.FILE.wrap(path)));
        }
    }

    private void showNotificationSettings() {
        BinderNotificationsFragment f = new BinderNotificationsFragment();
        Bundle bundle = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        // The current binder is copied into a VO and parcelled under the key "binder" for the
        // notifications screen.
        vo.copyFrom(mUserBinder);
        Parcelable parcel = Parcels.wrap(vo);
        bundle.putParcelable("binder", parcel);
        UIDevice.pushFragment(getActivity(), f, bundle, true, BinderNotificationsFragment.TAG);
    }

    /**
     * This overload applies the same button rules as updateDeleteAndDuplicateButtons, but reads
     * ownership from getOwner().isMyself(), where a null owner counts as not mine. It also checks
     * the edit flag itself and leaves the header and adapter untouched.
     */
    @Override
    public void updateChildItems(BinderObject binder) {
        // With editing off and the item not a conversation, both buttons are hidden and nothing
        // else runs.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_edit_binder) && !binder.isConversation()) {
            if (mDuplicateTv != null) {
                mDuplicateTv.setVisibility(View.GONE);
            }
            if (mDeleteTv != null) {
                mDeleteTv.setVisibility(View.GONE);
            }
            return;
        }
        if (mDuplicateTv == null || mDeleteTv == null) {
            return;
        }
        mDeleteTv.setVisibility(View.VISIBLE);
        if (!binder.isConversation()) {
            // Duplicate button: duplication option enabled, binder writable and owned by me
            if (MXUIFeatureConfig.hasBinderDuplicationOption() && binder.canWrite() && binder.getOwner() != null && binder.getOwner().isMyself()) {
                mDuplicateTv.setVisibility(View.VISIBLE);
            } else {
                mDuplicateTv.setVisibility(View.GONE);
            }
            // Delete button: "Delete" for the owner, "Leave" if allowed, hidden otherwise
            if (binder.getOwner() != null && binder.getOwner().isMyself()) {
                mDeleteTv.setText(R.string.Delete);
            } else if (((BinderSettingsProvider) mPresenter).hasLeave()) {
                mDeleteTv.setText(R.string.Leave);
            } else {
                mDeleteTv.setVisibility(View.GONE);
            }
        } else {
            if (binder.getOwner() != null && binder.getOwner().isMyself()) {
                mDeleteTv.setText(R.string.Delete);
            } else {
                mDeleteTv.setText(R.string.Leave);
            }
        }
    }

}
