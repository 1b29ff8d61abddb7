/*
 * Shows one scheduled meet inside a flow-details screen. A header view holder renders the meet and
 * sends clicks back here, and a presenter loads data, deletes the meet and fetches share links,
 * reporting back through the view callbacks. When opened from the calendar, the meet comes from
 * the arguments and replaces mBaseObject. If there is no flow, onViewCreated hands the meet
 * straight to the presenter and header. Start and join end the activity with a result intent after
 * presenter cleanup, while delete and the More menu each go through a short two-step handshake of
 * dialog tags or a flag.
 */
package com.belrazo.binder.ui.flow.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.calendar.CopyRecordToBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.share.ShareMenuHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * Typed on its presenter, the meet entity and the header holder type; it serves both as the
 * presenter's view and as the header's click listener.
 */
public class MeetFlowDetailsFragment extends
        AbsFlowDetailsFragment<MeetFlowDetailsPresenterImpl, UserBinder, MeetFlowViewHolder>
        implements MeetFlowDetailsView, MeetFlowViewHolder.OnMeetFlowListener {

    public static final String TAG = MeetFlowDetailsFragment.class.getSimpleName();
    /**
     * Set only in createHeaderViewHolder; every presenter-driven update below skips its work while
     * this is still null.
     */
    private MeetFlowViewHolder headerViewHolder;
    /**
     * Recorded in onCreate so onViewCreated, which runs later, knows it must feed the meet to the
     * presenter and header itself instead of relying on flow data.
     */
    private boolean flowDataMissing = false;
    /**
     * Raised by onMoreClick and lowered by onCreateBaseObjectContextMenu, so only the context menu
     * built right after a More click gets the Share and Copy entries.
     */
    private boolean moreMenuRequested = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate so that whatever the base class sets during creation is
        // already in place.
        if (mFlow == null) {
            flowDataMissing = true;
        }
        // 创建入口来自Calendar,传入mBaseObject
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            // The calendar supplies a Parceler-wrapped UserBinderVO, which is unwrapped and
            // converted, overwriting whatever mBaseObject held after super.onCreate.
            UserBinderVO vo =
                    Parcels.unwrap(super.getArguments().getParcelable("arg_meet_from_calendar"));
            mBaseObject = vo.toUserBinder();
        }
    }

    @Override
    protected MeetFlowDetailsPresenterImpl getPresenter() {
        return new MeetFlowDetailsPresenterImpl();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adding items from the input box is switched off for every meet, whatever the flags below
        // decide about showing it.
        if (mInputBoxHelper != null) {
            mInputBoxHelper.setAddButtonEnable(false);
        }
        // With no flow there is no list content, so the adapter is cleared and the presenter and
        // header receive the meet directly.
        if (flowDataMissing) {
            if (mPresenter != null) {
                mPresenter.setMeetData(mBaseObject);
            }
            if (mAdapter != null) {
                mAdapter.setData(null);
                mAdapter.notifyDataSetChanged();
            }
            if (headerViewHolder != null) {
                headerViewHolder.setBaseObject(mBaseObject);
            }
        }
    }

    @Override
    protected MeetFlowViewHolder createHeaderViewHolder() {
        // Inflated without a parent; the holder is stored in headerViewHolder so later presenter
        // callbacks can update it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_meet_details, null, false);
        headerViewHolder = new MeetFlowViewHolder(getContext(), v, this, this);
        return headerViewHolder;
    }

    @Override
    public void onParticipantCellClick() {
        // The participants screen gets a fresh UserBinderVO copy of the meet under the
        // "UserBinderVO" key and is pushed onto the back stack.
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(mBaseObject);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        UIDevice.pushFragment(getActivity(), MeetParticipantsFragment.class, args, true, MeetParticipantsFragment.TAG);
    }

    @Override
    public void onStartMeetClick(View view) {
        // The tag is unboxed from the view, so it must hold an Integer; a null tag throws here,
        // and values other than 1 or 2 do nothing.
        int action = (int) view.getTag();
        // Tag 2 goes through finishToJoinMeet, which returns the meet with the join flag true.
        // Tag 1 returns it with the flag false.
        if (action == 2) {
            finishToJoinMeet();
        } else if (action == 1) {
            finishToStartMeet();
        }
    }

    @Override
    public void onEditMeetClick(View view) {
        openMeetEditor();
    }

    @Override
    public void onDeleteMeetClick(View view) {
        requestDeleteMeet();
    }

    @Override
    public void onPlayRecord(View view) {
        playMeetRecord(mBaseObject);
    }

    @Override
    public void onMoreClick(View view) {
        // Only records the request; the entries are added when the context menu is next created.
        moreMenuRequested = true;
    }

    @Override
    public void onShareLinkClick(View view) {
        // The link travels in the view's tag, and shareMeetLink drops it if it is null or empty.
        String url = (String) view.getTag();
        shareMeetLink(url);
    }

    @Override
    public void updateUI() {
        // Only adapter position 0 is refreshed, not the whole list.
        mAdapter.notifyItemChanged(0);
    }

    @Override
    public void updateAutoRecordingState(boolean enabled) {
        if (headerViewHolder != null) {
            headerViewHolder.setMeetRecord(mBaseObject, enabled);
        }
    }

    @Override
    public void updateMeetOwner(BinderMember owner) {
        if (headerViewHolder != null) {
            headerViewHolder.setCreatorName(owner);
        }
    }

    @Override
    public void showMeetParticipant(List<BinderMember> memberList) {
        if (headerViewHolder != null) {
            headerViewHolder.showParticipantItem(memberList);
        }
    }

    @Override
    public void initActionViews(View view) {
        super.initActionViews(view);
        if (mBookmarkIv != null) {
            // The bookmark action is hidden on meet details.
            mBookmarkIv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void playMeetRecord(UserBinder meetBoard) {
        // Each missing step, whether the meet, its recording resource or the URL, is logged with
        // its own message and nothing plays.
        if (meetBoard != null) {
            BinderResource recording = meetBoard.getMeetRecordResource();
            if (recording != null) {
                String uri = recording.getUrl();
                if (uri != null) {
                    UIDevice.playVideo(getActivity(), uri);
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, meetBoard is null");
        }
    }

    private void finishToStartMeet() {
        // Starting is refused while a live meet is already running, and the alert uses the start
        // wording.
        if (LiveMeetManager.isMeetInProgress()) {
            showMeetUnavailableAlert(false);
        } else {
            // The result holds a copy of the meet under the same key the calendar uses to open
            // this screen, plus the join flag set to false, all in one intent.
            Intent intent = new Intent();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(mBaseObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
            intent.putExtra("join_meer_flag", false);
            intent.putExtras(bundle);
            if (mPresenter != null) {
                // Cleanup runs before the result is set and the activity finishes.
                mPresenter.cleanup();
            }
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void finishToJoinMeet() {
        // Mirrors finishToStartMeet, except the flag is true and a refusal uses the join wording.
        if (LiveMeetManager.isMeetInProgress()) {
            showMeetUnavailableAlert(true);
        } else {
            Intent intent = new Intent();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(mBaseObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
            intent.putExtra("join_meer_flag", true);
            intent.putExtras(bundle);
            if (mPresenter != null) {
                mPresenter.cleanup();
            }
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void shareMeetLink(String linkUrl) {

        if (!TextUtils.isEmpty(linkUrl)) {
            ShareMenuHelper.sharePlainText(linkUrl);
        }
    }

    private void requestDeleteMeet() {
        // A meet that has started but not yet ended can't be deleted, so only a toast is shown;
        // anything else goes to the confirmation dialog.
        if (mBaseObject.isMeetStarted() && !mBaseObject.isMeetEnded()) {
            showMeetInProgressToast();
        } else {
            showDeleteMeetAlertDialog();
        }
    }

    public void showMeetInProgressToast() {
        UIDevice.showToastMessage(getActivity(), getString(R.string.Meet_In_Progress));
    }

    @Override
    public void navigateToMeet(String meetSessionKey) {
        Bundle args = new Bundle();
        Navigator.navigateToMeet(getContext(), args);
    }

    @Override
    public void navigateToCall(BinderMember user) {
        Bundle args = new Bundle();
        // The peer is wrapped as a UserImpl parcelable under "call_peer_user".
        args.putParcelable("call_peer_user", new UserImpl(user));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    /**
     * Shows the delete confirmation, with a separate prompt for recurring meets that have not ended.
     */
    public void showDeleteMeetAlertDialog() {
        // A null meet falls through to the ordinary one-off prompt.
        if (mBaseObject != null && mBaseObject.isRecurringMeet() && !mBaseObject.isMeetEnded()) {
            showDeleteRecurringMeetConfirmDialog();
        } else {
            showDeleteMeetConfirmDialog();
        }
    }

    private void openMeetEditor() {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(mBaseObject);
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        // The binder id is null when no binder object is present.
        args.putString("key_binder_id", mBinderObject != null ? mBinderObject.getObjectId() : null);
        UIDevice.showAdaptiveUI(getActivity(), MXStackActivity.class, MeetFlowEditFragment.class.getName(), args, MeetFlowEditFragment.TAG);
    }

    private void showDeleteMeetConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String message = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);
        builder.setMessage(message);
        // This fragment receives both buttons, and the "delete_confirm_dlg" tag is what
        // onClickPositive matches to route the click.
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "delete_confirm_dlg");
    }

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Context menus that a More click did not trigger get no entries from this method.
        if (moreMenuRequested) {
            moreMenuRequested = false;
            // Share appears only when the meet is writable, while Copy to is always added to this
            // menu.
            if (mBaseObject != null && mBaseObject.canWrite()) {
                menu.add(11, 1, 0, R.string.Share);
            }
            menu.add(11, 2, 0, R.string.Copy_to);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuCategory = item.getGroupId();
        // Group 11 matches the entries added in onCreateBaseObjectContextMenu; any other group
        // goes straight to super.
        if (menuCategory == 11) {
            int itemId = item.getItemId();
            switch (itemId) {
                case 1: {
                    if (mPresenter != null) {
                        // The presenter fetches a public record URL and answers through
                        // onPublicViewUrlSuccess or onPublicViewUrlFailed.
                        mPresenter.shareRecordUrl();
                    }
                    break;
                }
                case 2: {
                    Bundle args = new Bundle();
                    // Copy forwards the original "UserBinderVO" argument rather than a copy of
                    // mBaseObject, with action 107 and the current binder hidden from the target
                    // list.
                    args.putInt("action_id", 107);
                    args.putBoolean("show_current_binder", false);
                    args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
                    UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                            CopyRecordToBinderFragment.class.getName(), args, "copy_record_to_binder_fragment");
                }

                break;
            }
        }
        // Super is called even after a group-11 item is handled, and its result is what this
        // method returns.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPublicViewUrlSuccess(String url) {
        // The progress HUD is dismissed first, then the URL is placed into a localized message and
        // shared with a subject line.
        MXProgressHUD.dismiss();
        String subject = ApplicationDelegate.getString(R.string.Meet_Record);
        String text = ApplicationDelegate.getString(R.string.I_would_like_to_share_a_Meet_Record_with_you, url);
        UIDevice.shareText(ApplicationDelegate.getContext(), subject, text);
    }

    @Override
    public void onPublicViewUrlFailed() {
        MXProgressHUD.dismiss();
        // A failed lookup also dismisses the HUD, then tells the user to try later.
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    @Override
    public void showProgressWithMsg() {
        // The HUD is shown only while the fragment is attached, because it needs the activity.
        if (!isDetached()) {
            MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Copying));
        }
    }

    @Override
    public void onCopyBoardResourceSuccess() {
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onCopyBoardResourceFailed(int errorCode, String message) {
        // Error code 110 maps to the binder page-limit message; any other code shows a generic
        // forwarding failure.
        if (errorCode == 110) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed_to_forward);
        }
    }

    @Override
    protected boolean canWrite() {
        // Opening from the calendar grants write access no matter what the base class decides.
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        }
        return super.canWrite();
    }

    @Override
    protected boolean hasAddFile() {
        // Attachments need both the feature flag and the base class's own check to be on.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_add_flow_attachment)) {
            return super.hasAddFile();
        } else {
            return false;
        }
    }

    @Override
    protected void updateInputBox() {
        // When commenting on meets is off, the input area is hidden instead of updated.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_meet)) {
            super.updateInputBox();
        } else {
            if (mInputLayout != null) {
                mInputLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delete alert for a recurring meet.
     */
    private void showDeleteRecurringMeetConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String message = ApplicationDelegate.getString(R.string.Msg_delete_recurring_meet);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "delete_recurring_meet_confirm_dlg");
    }

    @Override
    public void onClickPositive(AlertDialogFragment fragment) {
        // Both confirmation tags lead to the same presenter delete; any other tag, and every
        // negative click, does nothing here.
        String tag = fragment.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (mPresenter != null) {
                mPresenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (mPresenter != null) {
                mPresenter.deleteMeet();
            }
        }
    }

    private void showMeetUnavailableAlert(boolean join) {
        // The alert is built on the application context, with the message picked by the join flag.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                ApplicationDelegate.getString(join ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }

    @Override
    protected String getBinderId() {
        // mFlow takes precedence. With neither source available the result is "", not null.
        if (mFlow != null) {
            return mFlow.getBinderId();
        }
        return mBaseObject != null ? mBaseObject.getBinderId() : "";
    }
}
