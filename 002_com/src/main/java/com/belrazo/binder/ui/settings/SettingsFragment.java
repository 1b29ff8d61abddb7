package com.belrazo.binder.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.adapter.CellMenuPreferenceFilterAdapter;
import com.belrazo.binder.ui.adapter.CellMenuRowItem;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.LazyFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.home.PhoneTabsFactory;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.provider.AppStoreServiceProvider;
import com.belrazo.binder.ui.search.FavoritesFragment;
import com.belrazo.binder.ui.search.MentionsFragment;
import com.belrazo.binder.ui.settings.notifications.UserNotificationsFragment;
import com.belrazo.binder.ui.todo.MyTodoActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import icepick.Icepick;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.parceler.Parcels;

/**
 * Acts as the click listener for the profile row, the resend button and the Close button, and as
 * the list's item listener. It is also the content delegate and dismiss listener for its
 * AlertDialogFragment dialogs, and the presenter talks back to it through SettingsView.
 */
public class SettingsFragment extends LazyFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory, AlertDialogFragment.OnDismissListener, AlertDialogFragment.ViewDelegate, SettingsView {

    private static final String logTag = SettingsFragment.class.getSimpleName();

    /**
     * Row ids read back in onItemClick; each must stay distinct from 9, 10 and the tab ids
     * starting at 11, or a click would open the wrong screen.
     */
    public static final int VIEW_ID_YOUR_PLAN = 1;
    public static final int VIEW_ID_FAQ = 2;
    public static final int VIEW_ID_HELP_SUPPORT = 3;
    public static final int VIEW_ID_REVIEW = 4;
    public static final int VIEW_ID_LOGOUT = 5;
    public static final int VIEW_ID_NOTIFICATIONS = 6;
    public static final int VIEW_ID_CHANGE_PASS = 7;
    /**
     * Data object passed with the header in addHeaderViews; the header is registered as not
     * selectable, so it never reaches onItemClick.
     */
    public static final String HEADER = "LIST_HEADER";
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private View profileView;
    private TextView orgView;
    private View copyrightView;
    private View resendConfirmationView;
    private LinearLayout headerLayout;

    private SettingsPresenter presenter;
    private CellMenuPreferenceFilterAdapter settingsAdapter;
    private CellMenuRowItem planItem;
    private CellMenuRowItem notificationsItem;
    private CellMenuRowItem vibrateItem;
    private AppStoreServiceProvider appStoreProvider;
    private ListView listView;

    /**
     * Maps each phone tab row id to the tab it starts; addTabItems clears and refills it, so it
     * matches the rows built by the latest setupViews.
     */
    private HashMap<Integer, PhoneTabsFactory.TabInfo> tabsById = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores any Icepick-annotated fields that onSaveInstanceState stored in the bundle.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The presenter is created before any view exists; it receives this fragment as its view
        // only in setupViews through onViewCreate.
        presenter = new SettingsPresenterImpl();
        presenter.initialize(null);
        // Without a partner service factory or store provider, appStoreProvider stays null and the
        // review row does nothing when tapped.
        PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (factory != null) {
            appStoreProvider = factory.getAppStoreProvider();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // setContentView must run before setupViews, because the list is looked up in this layout.
        super.setContentView(R.layout.fragment_settings);
        // Inflated with no parent, because addHeaderViews and addFooterView attach these views to
        // the list later.
        copyrightView = LayoutInflater.from(getContext()).inflate(R.layout.row_copyright, null);
        profileView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_me, null);
        // onClick handles the profile row under the id rl_profile_me.
        profileView.setOnClickListener(this);
        setupViews();
    }

    private void setupViews() {
        avatarView = (MXAvatarImageView) profileView.findViewById(R.id.iv_avatar);
        nameView = (TextView) profileView.findViewById(R.id.tv_name);
        orgView = (TextView) profileView.findViewById(R.id.tv_org);
        TextView version = (TextView) copyrightView.findViewById(R.id.tv_version);
        version.setText(getVersionText());
        version.setVisibility(MXUICustomizer.isAppVersionForceInvisible() ? View.GONE : View.VISIBLE);
        TextView copyright = (TextView) copyrightView.findViewById(R.id.tv_copyright);
        copyright.setText(getCopyrightText());
        copyright.setVisibility(MXUICustomizer.isCopyrightForceInvisible() ? View.GONE : View.VISIBLE);

        // The standard list id from fragment_settings; its item clicks come to onItemClick.
        listView = (ListView) super.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding separates the header block from the first group of rows.
        headerLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding));
        //init adapter
        settingsAdapter = new CellMenuPreferenceFilterAdapter(getActivity());

        // Rows appear in the order they are added. Headers and footer are added before setAdapter,
        // because older Android versions reject addHeaderView once an adapter is set.
        addTabItems();
        addAccountItems();
        addOtherItems();
        addLogoutItem();
        addHeaderViews();
        addFooterView();

        listView.setAdapter(settingsAdapter);
        // onViewCreate runs last, so any view callback the presenter makes finds the rows and
        // header widgets already in place.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    private void addAccountItems() {
        // The plan row shows only when the customizer does not hide it and the plan flag is on.
        // The same flag picks the row types of the other account rows.
        boolean planEnabled = !MXUICustomizer.isYourPlanForceInvisible() && Flaggr.getInstance().isEnabled(R.bool.enable_plan_information);

        CellMenuRowItem groupHeader = new CellMenuRowItem(ApplicationDelegate.getString(R.string.Settings));
        settingsAdapter.add(groupHeader);

        // Row type is 0 when the plan row will follow and 4 when it will not. The vibrate and
        // change password rows get 2 or 1 by the same test.
        notificationsItem = new CellMenuRowItem(null, null, getString(R.string.Notifications), null, planEnabled ? 0 : 4);
        notificationsItem.setIconResId(R.drawable.setting_notification);
        notificationsItem.setId(VIEW_ID_NOTIFICATIONS);
        notificationsItem.setPaddingResource(R.dimen.profile_cell_padding);
        notificationsItem.setDisclosure(true);
        settingsAdapter.add(notificationsItem);

        vibrateItem = new CellMenuRowItem(null, null, getString(R.string.FR_Vibrate), null, planEnabled ? 2 : 1);
        vibrateItem.setIconResId(R.drawable.setting_vibrate);
        vibrateItem.setPaddingResource(R.dimen.profile_cell_padding);
        vibrateItem.setDisclosure(false);
        vibrateItem.setWidgetType(CellMenuRowItem.WidgetType.Switch);
        // Defaults to on when nothing has been stored under KEY_VIBRATE.
        vibrateItem.setChecked(GlobalSettings.read("KEY_VIBRATE", true));
        vibrateItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new switch state at once and mirrors it on the item, so the adapter
                // draws the current value when the row is rebuilt.
                GlobalSettings.write("KEY_VIBRATE", isChecked);
                vibrateItem.setChecked(isChecked);
            }
        });
        settingsAdapter.add(vibrateItem);

        CellMenuRowItem changePassItem = new CellMenuRowItem(null, null, getString(R.string.Change_Password), null, planEnabled ? 2 : 1);
        changePassItem.setId(VIEW_ID_CHANGE_PASS);
        changePassItem.setPaddingResource(R.dimen.profile_cell_padding);
        changePassItem.setIconResId(R.drawable.setting_key);
        changePassItem.setDisclosure(true);
        settingsAdapter.add(changePassItem);

        // When planEnabled is false, planItem stays null and setAccountType skips the plan value.
        if (planEnabled) {
            String accountType = getString(R.string.Plan);
            planItem = new CellMenuRowItem(null, null, accountType, null, 1);
            planItem.setIconResId(R.drawable.setting_plan);
            planItem.setId(VIEW_ID_YOUR_PLAN);
            planItem.setPaddingResource(R.dimen.profile_cell_padding);
            planItem.setDisclosure(true);
            settingsAdapter.add(planItem);
        }
    }

    private void addTabItems() {
        // Cleared first, so a second setupViews after the view is recreated keeps no ids from an
        // earlier tab list.
        tabsById.clear();
        // Tablets get no tab rows; on phones every tab that PhoneTabsFactory reports as remaining
        // becomes a row.
        if (!AndroidUtils.isTablet(getContext())) {
            List<PhoneTabsFactory.TabInfo> tabInfos = PhoneTabsFactory.getInstance().getRemainTabs();
            // Sorts the returned list itself, using the natural order of TabInfo.
            Collections.sort(tabInfos);
            int index = 0;
            for (PhoneTabsFactory.TabInfo tabInfo : tabInfos) {
                // Ids are 11 plus the sorted position, so three tabs get 11, 12 and 13. isLast is
                // passed as false, so the first tab row gets type 0 and the rest get type 2.
                addTabItem(tabInfo, 11 + index, index == 0, false);
                tabsById.put(11 + index, tabInfo);
                index++;
            }
        }

        CellMenuRowItem favoritesItem = new CellMenuRowItem(null, null, getString(R.string.Favorites), null, 2);
        favoritesItem.setIconResId(R.drawable.setting_favourite);
        // Id 9 sends a tap to clickOnStarredItems in onItemClick.
        favoritesItem.setId(9);
        favoritesItem.setPaddingResource(R.dimen.profile_cell_padding);
        settingsAdapter.add(favoritesItem);

        //My To Do
        if (Branding.getInstance().hasTodo()) {
            CellMenuRowItem myTodoItem = new CellMenuRowItem(null, null, getString(R.string.My_To_Dos), null, 1);
            myTodoItem.setIconResId(R.drawable.setting_todo);
            // Id 10 sends a tap to openMyTodo; the row exists only when branding has to-dos.
            myTodoItem.setId(10);
            myTodoItem.setPaddingResource(R.dimen.profile_cell_padding);
            settingsAdapter.add(myTodoItem);
        }
    }

    @Override
    public void onDestroy() {
        // With the adapter set to null, a later setAccountType skips notifyDataSetChanged. The
        // presenter is cleaned up once and dropped, so later view events do not reach it.
        settingsAdapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void showUserInfo(UserObject user) {
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        if (avatarView != null) {
            // The picture downloads asynchronously. Both outcomes set the avatar with the user's
            // initials, so a failed download still shows initials with a null picture.
            user.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String requestId, String result) {
                    avatarView.setAvatarPicture2x(result, UserNameUtil.getInitials(firstName, lastName));
                }

                @Override
                public void onProgressUpdate(String requestId, long completedSize, long totalSize) {
                }

                @Override
                public void onError(String requestId, int errorCode, String errorMessage) {
                    avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(firstName, lastName));
                }
            });
        }
        if (nameView != null) {
            // The full name from getName is shown; the first and last names are used only for the
            // initials.
            nameView.setText(user.getName());
        }
        setOrgName(user);
    }

    @Override
    public void setOrgName(UserObject user) {
        // Does nothing while the fragment is not attached to an activity.
        if (getActivity() == null) return;
        String orgName = MyProfileInteractorImpl.getInstance().getOrgName();
        String titleName = user.getJobTitle();
        if (orgView != null) {
            // The organization comes from the profile interactor and the title from the user. For
            // example, org "Sales" with title "Lead" shows "Sales | Lead", org alone shows
            // "Sales", and both empty hides the line.
            if (TextUtils.isEmpty(orgName) && TextUtils.isEmpty(titleName)) {
                orgView.setVisibility(View.GONE);
            } else {
                String orgLine;
                if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(titleName)) {
                    orgLine = String.format("%s | %s", orgName, titleName);
                } else if (!TextUtils.isEmpty(orgName)) {
                    orgLine = String.format("%s", orgName);
                } else {
                    orgLine = String.format("%s", titleName);
                }
                orgView.setText(orgLine);
                orgView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void promptEmailEmpty() {
        // The dialog's edit box comes from getView through the email_empty_dialog tag, and OK is
        // handled in onClickPositive under the same tag.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setView(this);
        builder.setTitle(R.string.Enter_Email);
        builder.setPositiveButton(R.string.OK, this);
        builder.setNegativeButton(R.string.Cancel);
        showDialog(builder.create(), "email_empty_dialog");
    }

    @Override
    public void showLoginView() {
        ApplicationDelegate.getInstance().logout();
    }

    @Override
    public void setAccountType(String businessType) {
        Log.i(logTag, "setAccountType(), businessType={}", businessType);
        // planItem exists only when the plan row was built. businessType must not be null in that
        // case, because a switch on a String throws NullPointerException on null.
        if (planItem != null) {
            // "belrazo-business-free" maps to business_free and "belrazo-business-single" to
            // individual_free. Any other value shows business_pro.
            switch (businessType) {
                case "belrazo-business-free":
                    planItem.setProvidedValue(getString(R.string.business_free));
                    break;
                case "belrazo-business-single":
                    planItem.setProvidedValue(getString(R.string.individual_free));
                    break;
                default:
                    planItem.setProvidedValue(getString(R.string.business_pro));
                    break;
            }
        }
        // Redraws the list so the plan row shows its new value; skipped once onDestroy has cleared
        // the adapter.
        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAutoJoinAudioEnabled(boolean enabled) {
    }

    @Override
    public void showPersonalMeetURL(String url) {
        // do nothing
    }

    @Override
    public void showUnits(String units) {
        Log.i(logTag, "showUnits() called with: units = {}", units);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Dialogs share this handler and are told apart by fragment tag. The tags here must match
        // those used in getView and when each dialog is shown.
        String tag = dialog.getTag();
        if ("email_empty_dialog".equals(tag)) {
            // The edit box is in the dialog_with_edit layout that getView returned for this tag.
            // An empty email is not sent.
            EditText emailEt = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String email = emailEt.getText().toString();
            Log.i(logTag, "onClickPositive(), email={}", email);
            if (!TextUtils.isEmpty(email) && presenter != null) {
                presenter.updateUserEmailAndResendConfirmation(email);
            }
        } else if ("logout_confirm".equals(tag)) {
            performLogout();
        } else if ("create_personal_url_dlg".equals(tag)) {
            EditText etAlias = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String newAlias = etAlias.getText().toString();
            Log.i(logTag, "onClickPositive(), newAlias={}", newAlias);
            // Unlike the email case, the alias goes to the presenter even when it is empty.
            if (presenter != null) {
                presenter.updateUserAlias(newAlias);
            }
        }
    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Both tags use the same edit layout; the personal URL dialog also limits its entry to a
        // single line.
        if ("email_empty_dialog".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            return inflater.inflate(R.layout.dialog_with_edit, null);
        } else if ("create_personal_url_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setSingleLine();
            return view;
        }

        // Other tags, such as logout_confirm, fall back to the default view, since that dialog has
        // only a message.
        return super.getView(dialog);
    }

    @Override
    public void onDestroyView() {
        // The presenter is told the view is gone before the superclass tears it down; it lives on
        // until onDestroy.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // btn_right_text is the Close button configured in getBarConfiguration; pressing it ends
        // the adaptive UI.
        if (viewId == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (viewId == R.id.btn_resend_confirmation) {
            resendConfirmationEmail();
        } else if (viewId == R.id.rl_profile_me) {
            openMyProfile();
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_personal_url_dlg".equals(tag)) {
            // Closes the keyboard left open by the single-line alias entry.
            UIDevice.hideSoftKeyboard(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // getItemAtPosition counts the header and footer, so positions line up with the list. The
        // footer has no data object and returns null, which is ignored.
        CellMenuRowItem item = (CellMenuRowItem) adapterView.getItemAtPosition(position);
        if (item == null) return;
        int clickedId = item.getId();

        if (clickedId == VIEW_ID_HELP_SUPPORT) {
            showHelpSupportDialog();
        } else if (clickedId == VIEW_ID_REVIEW) {
            reviewApp();
        } else if (clickedId == VIEW_ID_FAQ) {
            openSupportUrl();
        } else if (clickedId == VIEW_ID_LOGOUT) {
            showLogoutConfirmation();
        } else if (clickedId == VIEW_ID_YOUR_PLAN) {
            openBilling();
        } else if (clickedId == 8) {
            clickOnMentions();
        } else if (clickedId == 9) {
            clickOnStarredItems();
        } else if (clickedId == 10) {
            openMyTodo();
        } else if (clickedId == VIEW_ID_NOTIFICATIONS) {
            openUserNotifications();
        } else if (clickedId == VIEW_ID_CHANGE_PASS) {
            openChangePassword();
        } else {
            // Any id not matched above is looked up as a tab row. An id not found there does
            // nothing; a match starts the tab with the current context and no extra data.
            if (tabsById.containsKey(clickedId)) {
                PhoneTabsFactory.TabInfo tabInfo = tabsById.get(clickedId);
                tabInfo.getStarter().start(getContext(), null);
            }
        }
    }

    private void openChangePassword() {
        // A live meet blocks the password change, with a toast instead.
        if (LiveMeetManager.isMeetInProgress()) {
            UIDevice.showLongToast(getContext(), R.string.There_is_a_Meet_in_progress);
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        // In two-pane mode the fragment is pushed into the current activity with the back stack
        // on. Otherwise it opens through the stack activity with the same arguments.
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            ChangePassFragment fragment = new ChangePassFragment();
            UIDevice.pushFragment(getActivity(), fragment, args, true);
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ChangePassFragment.class, args);
        }
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Titles the bar More, hides the left button and shows an enabled Close button, whose
        // click lands in onClick.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string._More);
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
                actionbar.setRightButtonTextEnable(true);
            }
        };
    }

    /**
     * Builds, for example, "Name Version 3.2 (45)" from the product name, the word Version, the
     * version name, and the version code in parentheses.
     */
    private String getVersionText() {
        String content;
        StringBuffer version = new StringBuffer();
        version.append(ApplicationDelegate.getString(R.string.production_name));
        version.append(" ");
        version.append(ApplicationDelegate.getString(R.string.Version));
        version.append(" ");
        version.append(ApplicationDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionName());

        version.append(String.format(" (%d)", ApplicationDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionCode()));
        content = version.toString();
        return content;
    }

    private String getCopyrightText() {
        StringBuffer buf = new StringBuffer();
        buf.append(ApplicationDelegate.getString(R.string.Copyright));
        buf.append("\u00a9");
        buf.append("2018");
        buf.append(" ");
        buf.append(ApplicationDelegate.getString(R.string.company_name));
        buf.append(" ");
        buf.append(ApplicationDelegate.getString(R.string.All_rights_reserved));
        return buf.toString();
    }

    /**
     * Tagged logout_confirm, so tapping Logout leads to performLogout through onClickPositive.
     */
    public void showLogoutConfirmation() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String message = null;

        message = ApplicationDelegate.getString(R.string.Are_you_sure_you_want_to_Logout);

        int positiveBtnResId = R.string.Logout;

        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnResId, this);
        builder.setNegativeButton(R.string.Cancel);
        builder.show(getFragmentManager(), "logout_confirm");
    }

    private void performLogout() {
        // The meet check runs after the user confirms, so the dialog still shows during a meet and
        // only the logout itself is blocked.
        if (LiveMeetManager.isMeetInProgress()) {
            UIDevice.showLongToast(getContext(), R.string.There_is_a_Meet_in_progress);
            return;
        }
        if (presenter != null) {
            presenter.logout();
        }
    }

    private void openBilling() {
        Navigator.navigateToBilling(getContext());
    }

    private void resendConfirmationEmail() {
        if (presenter != null) {
            presenter.resendConfirmation();
        }
    }

    private void reviewApp() {
        // The field only decides whether reviewing is possible; reviewOnMarket looks the provider
        // up again on its own.
        if (appStoreProvider != null) {
            reviewOnMarket(getContext());
        }
    }

    private void showHelpSupportDialog() {
        AlertDialog.Builder builder = null;
        ArrayAdapter<String> arrayAdapter = null;
        builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Help_Support);
        // Keys 1 to 3 are the entry ids the click handler switches on. Contact Support (2) is
        // always listed, and Help Center and Submit Feedback depend on their flags.
        SparseIntArray ids = new SparseIntArray();
        if (Flaggr.getInstance().isEnabled(R.bool.enable_help_center)) {
            ids.put(1, R.string.Help_Center);
        }
        ids.put(2, R.string.Contact_Support);
        if (Branding.getInstance().hasFeedBack()) {
            ids.put(3, R.string.Submit_Feedback);
        }
        arrayAdapter = AndroidUtils.createArrayAdapter(getActivity(), ids);

        // A final copy, so the anonymous listener can read the adapter.
        final ArrayAdapter<String> finalArrayAdapter = arrayAdapter;
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // List positions shift when Help Center is hidden, so the stored id, not the
                // position which, chooses the action.
                int id = (int) finalArrayAdapter.getItemId(which);
                switch (id) {
                    case 1:
                        openSupportUrl();
                        break;

                    case 2:
                        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ContactSupportFragment.class, null);
                        break;
                    case 3:
                        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SendFeedbackFragment.class, null);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    private void openSupportUrl() {
        URL url = null;
        try {
            // A malformed support_url is only logged, and nothing opens.
            url = new URL(ApplicationDelegate.getString(R.string.support_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            UIDevice.openURL(ApplicationDelegate.getInstance().getApplication(), url);
        }
    }

    private void openMyProfile() {
        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        // Same two-pane rule as openChangePassword, opening the profile screen instead.
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            MyProfileFragment fragment = new MyProfileFragment();
            UIDevice.pushFragment(getActivity(), fragment, args, true);
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), MyProfileFragment.class, args);
        }
    }

    private void addHeaderViews() {
        // The resend banner shows only for a current user with a non-empty, unverified email. It
        // sits above the profile row in the header.
        UserObject current = MyProfileInteractorImpl.getInstance().getCurrentUser();
        boolean hasEmail = current != null && !TextUtils.isEmpty(current.getEmail());

        if (hasEmail && !current.isEmailVerified()) {
            resendConfirmationView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_resend_confirmation, null);
            View btnResend = resendConfirmationView.findViewById(R.id.btn_resend_confirmation);
            btnResend.setOnClickListener(this);
            headerLayout.addView(resendConfirmationView);
        }

        headerLayout.addView(profileView);
        // Added as not selectable, so only profileView's own click listener reacts to taps on the
        // profile row.
        listView.addHeaderView(headerLayout, HEADER, false);
    }

    private void addFooterView() {
        listView.addFooterView(copyrightView);
    }

    /**
     * Type from position: first and last gives 4, first only gives 0, last only gives 1, and any
     * other row gives 2.
     */
    private void addTabItem(PhoneTabsFactory.TabInfo tab, int id, boolean isFirst, boolean isLast) {
        int type;
        if (isFirst) {
            type = isLast ? 4 : 0;
        } else if (isLast) {
            type = 1;
        } else {
            type = 2;
        }
        CellMenuRowItem item = new CellMenuRowItem(null, null, tab.getTitle().toString(), null, type);
        item.setIconResId(tab.getMenuIcon());
        item.setId(id);
        item.setPaddingResource(R.dimen.profile_cell_padding);
        item.setDisclosure(true);

        settingsAdapter.add(item);
    }

    private void addOtherItems() {
        CellMenuRowItem groupHeader = new CellMenuRowItem(ApplicationDelegate.getString(R.string.Other));
        settingsAdapter.add(groupHeader);

        // Each of the two rows gets type 0 or 1 when both show, and 4 when it shows alone. The
        // group header is added even when both are hidden.
        final boolean helpAndSupportVisible = Flaggr.getInstance().isEnabled(R.bool.enable_help_support);
        final boolean reviewVisible = Branding.getInstance().hasAppReview() && Flaggr.getInstance().isEnabled(R.bool.enable_review_option);

        if (reviewVisible) {
            CellMenuRowItem reviewItem = new CellMenuRowItem(null, null, getString(R.string.Review_Belrazo_on_App_Store), null, helpAndSupportVisible ? 0 : 4);
            reviewItem.setId(VIEW_ID_REVIEW);
            reviewItem.setPaddingResource(R.dimen.profile_cell_padding);
            settingsAdapter.add(reviewItem);
        }

        if (helpAndSupportVisible) {
            CellMenuRowItem helpAndSupportItem = new CellMenuRowItem(null, null, getString(R.string.Help_Support), null, reviewVisible ? 1 : 4);
            helpAndSupportItem.setId(VIEW_ID_HELP_SUPPORT);
            helpAndSupportItem.setPaddingResource(R.dimen.profile_cell_padding);
            settingsAdapter.add(helpAndSupportItem);
        }
    }

    private void addLogoutItem() {
        String logout = getString(R.string.Logout);
        // Added last, as a standalone type 4 row in red text.
        CellMenuRowItem menuLogout = new CellMenuRowItem(null, null, logout, null, 4);
        menuLogout.setTextColor(Color.RED);
        menuLogout.setId(VIEW_ID_LOGOUT);
        menuLogout.setPaddingResource(R.dimen.profile_cell_padding);
        settingsAdapter.add(menuLogout);
    }

    @Override
    public void showMeetInProgressAlert() {
        // Shown with the application context, not the hosting activity.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Meet_In_Progress), null);
    }

    @Override
    public void removeEmailVerifyLayout() {
        // Does nothing when no banner was added, as for users whose email is verified.
        if (resendConfirmationView != null) {
            headerLayout.removeView(resendConfirmationView);
        }
    }

    @Override
    public void onResendEmailSuccess() {
        UIDevice.showLongToast(getContext(), R.string.Send_successfully);
    }

    /**
     * Static, so any screen can call it with a context. It does nothing without a factory,
     * provider, intent or context, and a missing store app is caught and logged.
     */
    public static void reviewOnMarket(Context context) {
        Log.i(logTag, "reviewOnMarket: context={}", context);
        Intent intent = null;
        PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (factory != null) {
            AppStoreServiceProvider storeProvider = factory.getAppStoreProvider();
            if (storeProvider != null) {
                intent = storeProvider.createMarketDetailIntent();
            }
        }

        Log.i(logTag, "reviewOnMarket: intent={}", intent);
        try {
            if (context != null && intent != null) {
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opens mentions in the stack activity with the current user's ids, wrapped by Parceler under
     * "entity"; getCurrentUser must return a user here.
     */
    protected void clickOnMentions() {
        UserObject currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        Bundle args = new Bundle();
        UserObjectVO value = new UserObjectVO();
        value.setItemId(currentUser.getId());
        value.setObjectId(currentUser.getObjectId());
        args.putParcelable("entity", Parcels.wrap(value));
        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, MentionsFragment.class, args);
    }

    /**
     * Same pattern as clickOnMentions, opening the favorites screen instead.
     */
    protected void clickOnStarredItems() {

        UserObject currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        Bundle args = new Bundle();
        UserObjectVO value = new UserObjectVO();
        value.setItemId(currentUser.getId());
        value.setObjectId(currentUser.getObjectId());
        args.putParcelable("entity", Parcels.wrap(value));
        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FavoritesFragment.class, args);
    }


    private void openMyTodo() {
        // Starts the to-do activity directly, with no fragment or arguments.
        UIDevice.showAdaptiveUI(getContext(), MyTodoActivity.class, null, null, true);
    }

    private void openUserNotifications() {
        // Opens the notification settings in the stack activity with no arguments.
        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, UserNotificationsFragment.class, null);
    }

}
