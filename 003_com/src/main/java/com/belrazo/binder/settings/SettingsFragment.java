package com.belrazo.binder.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.adapter.SettingItem;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.TaskEvent;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.livemeet.JoinMeetFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.account.ProfileAvatarFragment;
import com.belrazo.binder.account.ProfileEditorFragment;
import com.belrazo.binder.todo.TodoListActivity;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    private View footerView;

    /**
     * These stay null until onViewCreated looks them up, which is why refreshProfile null-checks
     * each one before writing to it.
     */
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView emailView;
    private TextView phoneView;

    /**
     * onUserProfileEvent writes the new account email into this row only when it is not null.
     */
    private SettingItem emailItem;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate Footer View first
        footerView = inflater.inflate(R.layout.row_copyright, null);

        // attachToRoot is false, so the container only supplies layout parameters and the base
        // class decides where the view goes.
        rootView = inflater.inflate(R.layout.older_fragment_settings, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initAdapter() {
        // Besides the base rows, this adapter also renders usage rows of view type 5.
        adapter = new UsageCellAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(this);

        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        phoneView = (TextView) rootView.findViewById(R.id.tv_phone);

        // Tapping the name, email or bio block opens the profile editor, while tapping the avatar
        // opens the avatar screen.
        View userInfoView = rootView.findViewById(R.id.text_view_container);
        userInfoView.setOnClickListener(this);

        // The footer's text is set here, once; it does not change for the life of the view.
        TextView siteTV = (TextView) footerView.findViewById(R.id.tv_version);
        siteTV.setText(getVersionInfo());
        TextView copyRightTV = (TextView) footerView.findViewById(R.id.tv_copyright);
        copyRightTV.setText(getCopyrightText());
        // Fills the header from the current profile so it is correct before any profile event
        // arrives.
        refreshProfile();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected List<SettingItem> buildItems() {
        List<SettingItem> items = new ArrayList<SettingItem>();
        addSettingItems(items);
        return items;
    }

    /**
     * A signed-in user is shown the Business label; anyone else is shown Free.
     */
    private String getAccountTypeName() {
        if (UserProfileModel.getInstance().isSignedIn()) {
            return getString(R.string.Business);
        }
        return getString(R.string.Free);
    }

    /**
     * Rows are added in a fixed order: account type, My To Do, FAQ, optional Send Feedback,
     * optional review, then Logout. The last constructor argument depends on which optional rows
     * follow. With both flags off, FAQ gets 4. With feedback only, FAQ gets 0 and feedback gets 1.
     * With both on, FAQ gets 0, feedback gets 2 and review gets 1.
     */
    private void addSettingItems(List<SettingItem> items) {
        // account type
        SettingItem typeItem = new SettingItem(null, null, getString(R.string.Account_Type), getAccountTypeName(), 4);
        typeItem.setIndent(R.dimen.profile_cell_padding);
        // This row has no tag, so onListItemClick returns early for it even if it is tapped.
        typeItem.setClickable(false);
        items.add(typeItem);
        // my todo
        String assignedToMe = getString(R.string.Assigned_to_me);
        String myToDo = getString(R.string.My_To_Do);
        // If the suffix string is non-empty, the label becomes, for example, "My To Do (Assigned
        // to me)"; otherwise the plain label is used.
        if (!TextUtils.isEmpty(assignedToMe)) {
            myToDo = myToDo + " (" + assignedToMe + ")";
        }
        typeItem = new SettingItem(null, null, myToDo, null, 4);
        typeItem.setTag(Integer.valueOf(R.string.My_To_Do));
        typeItem.setIndent(R.dimen.profile_cell_padding);
        items.add(typeItem);

        boolean showSendFeedback = FeatureFlags.getInstance().isShowSendFeedback();
        boolean showReview = FeatureFlags.getInstance().isShowAppReview();
        // FAQ
        typeItem = new SettingItem(null, null, getString(R.string.FAQ), null, (showSendFeedback || showReview) ? 0 : 4);
        typeItem.setTag(Integer.valueOf(R.string.FAQ));
        typeItem.setIndent(R.dimen.profile_cell_padding);
        items.add(typeItem);
        // send feedback
        if (showSendFeedback) {
            typeItem = new SettingItem(null, null, getString(R.string.Send_Feedback), null, showReview ? 2 : 1);
            typeItem.setTag(Integer.valueOf(R.string.Send_Feedback));
            typeItem.setIndent(R.dimen.profile_cell_padding);
            items.add(typeItem);
        }
        // review
        if (showReview) {
            typeItem = new SettingItem(null, null, getString(R.string.Review_Belrazo_on_App_Store), null, 1);
            typeItem.setTag(Integer.valueOf(R.string.Review_Belrazo_on_App_Store));
            typeItem.setIndent(R.dimen.profile_cell_padding);
            items.add(typeItem);
        }
        // logout
        typeItem = new SettingItem(null, null, getString(R.string.Logout), null, 4);
        // Opaque red in ARGB.
        typeItem.setTextColor(0xFFFF0000);
        typeItem.setTag(Integer.valueOf(R.string.Logout));
        typeItem.setIndent(R.dimen.profile_cell_padding);
        items.add(typeItem);
    }

    @Override
    protected void setupView(LayoutInflater inflater, View view) {
        super.setupView(inflater, view);

        // The right button is the Close button; onClick finishes the activity when btn_right_text
        // is tapped.
        setRightButtonVisible(true);
        setLeftButtonVisible(false);

        setTitle(getString(R.string.Settings));
        setTitleResId(R.string.Settings);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
    }

    @Override
    protected void addResendHeader(LayoutInflater inflater) {
        // The header is added only while the account is unverified; its button reaches
        // resendConfirmation through onClick.
        if (!UserProfileModel.getInstance().isVerified()) {
            View headerView = inflater.inflate(R.layout.layout_resend_confirmation, null);
            headerView.findViewById(R.id.btn_resend_confirmation).setOnClickListener(this);
            getListView().addHeaderView(headerView);
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached from the list before the base class tears down the view.
        super.setListAdapter(null);
        super.onDestroyView();
    }

    /**
     * Joins the vendor name, the localized Version label and a version number, then appends the
     * build number formatted as " (1)", with single spaces between the parts.
     */
    public static String getVersionInfo() {
        StringBuffer buf = new StringBuffer();
        buf.append("Examplesoft");
        buf.append(" ");
        buf.append(ApplicationDelegate.getString(R.string.Version));
        buf.append(" ");
        buf.append("2.9.2");
        buf.append(String.format(" (%d)", Integer.valueOf(1)));
        return buf.toString();
    }

    /**
     * The three parts are joined with no separators, so any spacing has to come from the string
     * resources themselves.
     */
    public static String getCopyrightText() {
        StringBuffer buf = new StringBuffer();
        buf.append(ApplicationDelegate.getString(R.string.Copyright));
        buf.append("©2015 Examplesoft, Inc.");
        buf.append(ApplicationDelegate.getString(R.string.All_rights_reserved));
        return buf.toString();
    }

    @Override
    public void addFooter(LayoutInflater inflater) {
        super.getListView().addFooterView(footerView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // Close the Fragment
            AppUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_resend_confirmation) {
            // Resend the confirmation Email
            resendConfirmation();
        } else if (id == R.id.iv_avatar) {
            openAvatarPicker();
        } else if (id == R.id.text_view_container) {
            openAccountInfo();
        }
    }

    private void openAccountInfo() {
        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        ProfileEditorFragment fragment = new ProfileEditorFragment();
        // The editor gets the current profile as its presenter before it is pushed with
        // backStackEnabled set in its arguments.
        fragment.setPresenter(UserProfileModel.getInstance().getProfile());
        AppUtils.pushFragment(getActivity(), fragment, args, true);
    }

    private void openAvatarPicker() {
        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        AppUtils.pushFragment(getActivity(), ProfileAvatarFragment.class, args, true);
    }

    /**
     * Code 0 refreshes the header. Code 7 is a successful email update: it resends the
     * verification email only when the dirty flag was set, then refreshes the email row. Code 8 is
     * a failure: flag 409 shows the duplicate-account toast, and anything else is logged and shows
     * a generic toast. The dirty flag is cleared in both cases, so a later code 7 resends only
     * after a new change sets it again. Other codes are ignored.
     */
    protected void onUserProfileEvent(TaskEvent event) {
        switch (event.getCode()) {
            case 0:
                refreshProfile();
                break;
            case 7:
                // If email updated
                if (UserProfileModel.getInstance().isDirty()) {
                    UserProfileModel.getInstance().setDirty(false);
                    // "Email resent"
                    showEmailResent();
                }
                if (emailItem != null) {
                    emailItem.setValue(UserProfileModel.getInstance().getAccountEmail());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 8:
                if (event.getFlags() == 409) {
                    AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.There_is_already_an_account_with_this_email_address);
                } else {
                    Logger.error(TAG, "onUserProfileEvent, error=" + event.getTag());
                    AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Fail_to_update_Email);
                }
                if (UserProfileModel.getInstance().isDirty()) {
                    UserProfileModel.getInstance().setDirty(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The avatar uses the profile's photo path, plus initials built from the user id and display
     * name. The name view shows getUserName, not the display name, and a null bio is shown as an
     * empty string.
     */
    private void refreshProfile() {
        String userId = UserProfileModel.getInstance().getUserId();
        String name = UserProfileModel.getInstance().getDisplayName();
        String fileId = UserProfileModel.getInstance().getPhotoPath();
        if (avatarView != null) {
            avatarView.setAvatarPicture2x(fileId, ContactItem.buildInitials(userId, name));
        }
        if (nameView != null) {
            nameView.setText(UserProfileModel.getInstance().getUserName());
        }
        if (emailView != null) {
            emailView.setText(UserProfileModel.getInstance().getAccountEmail());
        }
        if (phoneView != null) {
            CharSequence bio = UserProfileModel.getInstance().getBio();
            phoneView.setText(bio == null ? "" : bio);
        }
    }

    public void onSettingsChanged() {

    }

    /**
     * Returns without showing the dialog when checkMeetInProgress(true) reports a meeting; a null
     * activity is also skipped.
     */
    public static void showLogoutDialog(Activity activity) {
        if (MeetManager.checkMeetInProgress(true)) {
            return;
        }
        if (activity != null) {
            activity.showDialog(1);
        }
    }

    private void resendConfirmation() {
        // With no account email there is nothing to send to, so the user is prompted to enter an
        // email instead.
        if (TextUtils.isEmpty(UserProfileModel.getInstance().getAccountEmail())) {
            super.showInput4(null,
                    null,
                    ApplicationDelegate.getString(R.string.Enter_Email),
                    137,
                    R.string.OK,
                    null);
            return;
        }
        // Email resent
        showEmailResent();
    }

    private void showEmailResent() {
        // The toast appears only when resendVerificationEmail() returns exactly 10001. Any other
        // value shows nothing.
        if (UserProfileModel.getInstance().resendVerificationEmail() == 10001) {
            // Present the "Email resent" toast
            AppUtils.showCenteredToast(ApplicationDelegate.getContext(), R.string.Email_resent);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position counts header rows, so the item is read through the ListView rather than
        // the adapter. Header and footer positions give null and are ignored.
        SettingItem item = (SettingItem) l.getItemAtPosition(position);
        if (item == null) return;
        // Rows without a tag, such as the account type row, stop here. The comparisons below unbox
        // the tag to an int.
        Integer resId = (Integer) item.getTag();
        if (resId == null) return;
        if (resId == R.string.Send_Feedback) {
            sendFeedback();
        } else if (resId == R.string.Review_Belrazo_on_App_Store) {
            openAppStoreReview();
        } else if (resId == R.string.Join_Meet) {
            openJoinMeet();
        } else if (resId == R.string.My_To_Do) {
            openMyToDo();
        } else if (resId == R.string.FAQ) {
            openFaq();
        } else if (resId == R.string.Logout) {
            // Logout
            showLogoutDialog(getActivity());
        }
    }

    private void openFaq() {
        // If the URL cannot be built, url stays null and nothing is opened.
        URL url = null;
        try {
            url = new URL("http://www.examplesoft.example/faq");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            AppUtils.openUrl(ApplicationDelegate.getContext(), url);
        }
    }

    private void openMyToDo() {
        TodoListActivity.setPendingItems(getMyTodoItems());
        AppUtils.startStackActivity(getActivity(), TodoListActivity.class, null, null, true);
    }

    private void openJoinMeet() {
        FragmentActivity activity = super.getActivity();
        // Only a MediaPickerActivity host can show the join dialog; in any other host this does
        // nothing.
        if (activity instanceof MediaPickerActivity) {
            ((MediaPickerActivity) activity).switchDialog(this,
                    JoinMeetFragment.class.getName(),
                    null);
        }
    }

    protected void openAppStoreReview() {
        String packName = ApplicationDelegate.getContext().getPackageName();
        // Builds a market: URI for this app's package. If no app can handle it, startActivity
        // throws, and the exception is caught and logged.
        Uri uri = Uri.parse("market://details?id=" + packName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "error - ", e);
        }
    }

    private void sendFeedback() {
        // The recipient comes from a string resource; the subject and body are empty.
        MailUtil.sendEmail(getActivity(), getActivity().getString(R.string.feedback_mailto), "", "");
    }

    // Binders that have at least one task
    private List<BoardItem3> getMyTodoItems() {
        // A null repository gives an empty list. Null binders, and binders whose task list is null
        // or empty, are skipped.
        List<BoardItem3> items = new ArrayList<BoardItem3>();
        BinderListModel model = UserContactModel.getInstance().getRepository();
        if (model == null) {
            return items;
        }
        List<BoardItem3> binders = model.getBinderList();
        if (binders != null) {
            for (BoardItem3 each : binders) {
                if (each == null) {
                    continue;
                }
                List<?> tasks = each.getTasks();
                if (tasks == null || tasks.isEmpty()) {
                    continue;
                }
                items.add(each);
            }
        }
        return items;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean create) {
        // Ignores create and returns a new config each call, setting the Settings title and
        // showing Close as the right button.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Settings);
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }
}
