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
import android.view.ViewGroup;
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
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.provider.AppStoreServiceProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import icepick.Icepick;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsFragment extends MXListFragment implements View.OnClickListener, SimpleBarConfigurationFactory, SettingsView {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * The avatar, name and org views live in the root layout, while the email, phone and units
     * views are looked up in contactItemsView instead.
     */
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView emailView;
    /**
     * Each holder wraps its matching text view and is hidden whenever the user has no value of
     * that kind, so a row never shows an empty number.
     */
    private View phoneHolder;
    private TextView phoneView;
    private View workPhoneHolder;
    private TextView workPhoneView;
    private View extPhoneHolder;
    private TextView extPhoneView;
    private TextView unitsView;
    private View unitsHolder;
    private View copyrightView;
    /**
     * Inflated only when the current user has an unverified email, and null otherwise;
     * removeEmailVerifyLayout relies on that null check.
     */
    private View resendConfirmationView;
    /**
     * Inflated without a parent in onCreateView so it can be added into headerLayout later.
     */
    private View contactItemsView;
    /**
     * Vertical container that becomes the list's header view and holds the optional resend banner
     * above the contact items.
     */
    private LinearLayout headerLayout;
    private View myProfileHeader;

    private SettingsPresenter presenter;
    private CellMenuPreferenceFilterAdapter adapter;
    /**
     * Kept as fields so later presenter callbacks can change them in place; planItem stays null
     * when the plan row is not added, and setAccountType then only refreshes the adapter.
     */
    private CellMenuRowItem planItem;
    private CellMenuRowItem vibrateItem;
    private CellMenuRowItem categoriesItem;


    private TextView orgView;
    /**
     * Null when the application has no partner service factory or the factory supplies no
     * provider; the review row then does nothing when tapped.
     */
    private AppStoreServiceProvider appStoreProvider;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores Icepick-saved fields first, before anything reads them.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The presenter is created here rather than with the view, so it outlives view recreation.
        // Its second type parameter is Void, so null is the only value initialize can take.
        presenter = new SettingsPresenterImpl();
        presenter.initialize(null);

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are inflated unattached because onViewCreated attaches them to the list itself, one
        // as the footer and one inside the header.
        copyrightView = inflater.inflate(R.layout.row_copyright, null);
        contactItemsView = inflater.inflate(R.layout.layout_contact_items, null);
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myProfileHeader = mRootView.findViewById(R.id.layout_my_profile_header);
        myProfileHeader.setOnClickListener(this);
        avatarView = (MXAvatarImageView) mRootView.findViewById(R.id.iv_avatar);
        nameView = (TextView) mRootView.findViewById(R.id.tv_name);
        orgView = (TextView) mRootView.findViewById(R.id.tv_org);
        emailView = (TextView) contactItemsView.findViewById(R.id.tv_email);
        phoneHolder = contactItemsView.findViewById(R.id.phone_holder);
        phoneView = (TextView) contactItemsView.findViewById(R.id.tv_phone);
        workPhoneHolder = contactItemsView.findViewById(R.id.work_phone_holder);
        // The work and extension rows start hidden; showUserInfo shows them only when the user has
        // those numbers.
        workPhoneHolder.setVisibility(View.GONE);
        workPhoneView = (TextView) contactItemsView.findViewById(R.id.tv_work_phone);
        extPhoneHolder = contactItemsView.findViewById(R.id.ext_phone_holder);
        extPhoneHolder.setVisibility(View.GONE);
        extPhoneView = (TextView) contactItemsView.findViewById(R.id.tv_ext_phone);
        unitsHolder = contactItemsView.findViewById(R.id.units_holder);
        unitsView = (TextView) contactItemsView.findViewById(R.id.tv_units);

        TextView version = (TextView)copyrightView.findViewById(R.id.tv_version);
        version.setText(buildVersionText());
        version.setVisibility(MXUICustomizer.isAppVersionForceInvisible() ? View.GONE : View.VISIBLE);

        TextView copyright = (TextView)copyrightView.findViewById(R.id.tv_copyright);
        copyright.setText(buildCopyrightText());
        copyright.setVisibility(MXUICustomizer.isCopyrightForceInvisible() ? View.GONE : View.VISIBLE);

        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding separates the header block from the first menu row.
        headerLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding));

        // Rows are added in display order: categories (only when SIP is configured), plan (only
        // when not forced off and the flag is on), vibrate, review and help, and then logout.
        adapter = new SettingCellMenuAdapter(getActivity());
        if (MyProfileInteractorImpl.getInstance().isSIPConfigured()) {
            addCategoriesItem();
        }
        if (!MXUICustomizer.isYourPlanForceInvisible() && Flaggr.getInstance().isEnabled(R.bool.enable_plan_information)) {
            addPlanItem();
        }
        addVibrateItem();
        addReviewAndHelpItems();
        addLogoutItem();
        // Header and footer are added before setListAdapter, because ListView on older Android
        // versions throws if a header is added after an adapter is set.
        addHeaderViews();
        addFooterView2();
        super.setListAdapter(adapter);

        // The presenter is told last, so any callback it makes at once finds the views and rows
        // already in place.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroy() {
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void showUserInfo(final UserObject user) {
        // The names are captured as finals so the download listener can build initials after the
        // method returns.
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();

        if (avatarView != null) {
            // The download completes later. On success the avatar shows the file, and on error it
            // shows the initials with a null picture path.
            user.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String requestId, long bytesWritten, long totalSize) {
                }

                @Override
                public void onComplete(String requestId, String filePath) {
                    avatarView.setAvatarPicture2x(filePath, UserNameUtil.getInitials(firstName, lastName));
                }

                @Override
                public void onError(String requestId, int errorCode, String errorMessage) {
                    avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(firstName, lastName));
                }
            });
        }

        if (nameView != null) {
            nameView.setText(user.getName());
        }

        String orgName = MyProfileInteractorImpl.getInstance().getOrgName();
        String titleName = user.getJobTitle();

        if (orgView != null) {
            // Org name and job title combine. With both present, org "Sales" and title "Lead" show
            // "Sales | Lead"; with one present, that one is shown alone; with neither, the line is
            // hidden.
            if (TextUtils.isEmpty(orgName) && TextUtils.isEmpty(titleName)) {
                orgView.setVisibility(View.GONE);
            } else {
                String str;
                if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(titleName)) {
                    str = String.format("%s | %s", orgName, titleName);
                } else if (!TextUtils.isEmpty(orgName)) {
                    str = String.format("%s", orgName);
                } else {
                    str = String.format("%s", titleName);
                }
                orgView.setText(str);
                orgView.setVisibility(View.VISIBLE);
            }
        }

        if (emailView != null) {
            emailView.setText(user.getEmail());
        }

        // Each phone row is both filled and shown, or hidden, on every call, so a number from an
        // earlier call never stays on screen once it is cleared.
        if (phoneHolder != null && phoneView != null) {
            String phone = user.getPhoneNum();
            if (!TextUtils.isEmpty(phone)) {
                phoneHolder.setVisibility(View.VISIBLE);
                phoneView.setText(phone);
            } else {
                phoneHolder.setVisibility(View.GONE);
            }
        }

        if (workPhoneHolder != null && workPhoneView != null) {
            String workPhone = user.getWorkPhoneNum();
            if (!TextUtils.isEmpty(workPhone)) {
                workPhoneHolder.setVisibility(View.VISIBLE);
                workPhoneView.setText(workPhone);
            } else {
                workPhoneHolder.setVisibility(View.GONE);
            }
        }

        if (extPhoneHolder != null && extPhoneView != null) {
            String extPhoneNum = user.getExtPhoneNum();
            if (!TextUtils.isEmpty(extPhoneNum)) {
                extPhoneHolder.setVisibility(View.VISIBLE);
                extPhoneView.setText(extPhoneNum);
            } else {
                extPhoneHolder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void promptEmailEmpty() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        // Passing this fragment lets getView supply the edit-text layout for this dialog, and the
        // OK button reports to onClickPositive.
        builder.setView(this);
        builder.setTitle(R.string.Enter_Email);
        builder.setPositiveButton(R.string.OK, this);
        builder.setNegativeButton(R.string.Cancel);
        // The tag must match the string that getView and onClickPositive check, or the dialog gets
        // no edit field and OK does nothing.
        super.showDialog(builder.create(), "email_empty_dialog");
    }

    @Override
    public void showLoginView() {
        ApplicationDelegate.getInstance().logout();
    }

    @Override
    public void setAccountType(String businessType) {
        Log.i(TAG, "setAccountType(), businessType={}", businessType);
        if (planItem != null) {
            // Maps the account type to the plan label. The single-user type shows the individual
            // free label, the free business type shows the business free label, and any other
            // value shows business pro.
            switch (businessType) {
                case "belrazo-business-single":
                    planItem.setProvidedValue(getString(R.string.individual_free));
                    break;
                case "belrazo-business-free":
                    planItem.setProvidedValue(getString(R.string.business_free));
                    break;
                default:
                    //Display Business Pro by default.
                    planItem.setProvidedValue(getString(R.string.business_pro));
                    break;
            }
        }
        // Changing the item's value alone only updates the item object; notifying the adapter
        // makes the list rebind the row and show the new label.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void setAutoJoinAudioEnabled(boolean enabled) {

    }


    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Dispatches on the tag the dialog was shown with. An empty email is dropped here rather
        // than passed to the presenter.
        if ("email_empty_dialog".equals(tag)) {
            EditText emailEt = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String email = emailEt.getText().toString();
            Log.i(TAG, "onClickPositive(), email={}", email);
            if (!TextUtils.isEmpty(email) && presenter != null) {
                presenter.updateUserEmailAndResendConfirmation(email);
            }
        } else if("logout_confirm".equals(tag))
        {
            // Reached only after the user confirms in the dialog from showLogoutConfirmation.
            performLogout();
        }
    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("email_empty_dialog".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            return view;
        }

        // Dialogs with any other tag get the base class's view.
        return super.getView(dialog);
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached first so it stops calling into views that are about to go
        // away, and then the adapter is detached from the list before the view hierarchy is torn
        // down.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right text button closes the adaptive UI that hosts this screen.
        if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (id == R.id.btn_resend_confirmation) {
            requestResendConfirmation();
        } else if (id == R.id.layout_my_profile_header) {
            openProfileEditor();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header and footer positions were added without data, so taps on them give null here and
        // are ignored.
        CellMenuRowItem item = (CellMenuRowItem) l.getItemAtPosition(position);
        if (item == null)
            return;

        // Ids match those set by the add methods: 1 plan, 3 help, 4 review, 5 logout, 6
        // categories, and 2 opens the support URL. The vibrate row has no id set here, and its
        // switch handles its own changes.
        int clickedId = item.getId();
        if (clickedId == 3) {
            showHelpDialog();
        } else if (clickedId == 4) {
            reviewApp();
        } else if (clickedId == 2) {
            openSupportUrl();
        } else if (clickedId == 5) {
            showLogoutConfirmation();
        } else if (clickedId == 1) {
            openBilling();
        } else if (clickedId == 6) {
            openCategories();
        }
    }

    private void openCategories() {
        Navigator.navigateToCategories(getContext(), false);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // The bar shows the Settings title, no left button, and a Close button on the right.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Settings);
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    private String buildVersionText() {
        // Produces the product name, the word Version, the version name and the version code in
        // brackets; for example, code 42 ends the text with " (42)".
        StringBuffer version = new StringBuffer();
        version.append(ApplicationDelegate.getString(R.string.production_name));
        version.append(" ");
        version.append(ApplicationDelegate.getString(R.string.Version));
        version.append(" ");
        version.append(ApplicationDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionName());
        version.append(String.format(" (%d)", ApplicationDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionCode()));
        return version.toString();
    }

    private String buildCopyrightText() {
        final StringBuffer buf = new StringBuffer();
        buf.append(ApplicationDelegate.getString(R.string.Copyright));
        buf.append("\u00A9");
        buf.append("2018");
        buf.append(" ");
        buf.append(ApplicationDelegate.getString(R.string.company_name));
        buf.append(" ");
        buf.append(ApplicationDelegate.getString(R.string.All_rights_reserved));
        return buf.toString();
    }

    public void showLogoutConfirmation()
    {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String message = null;

        message = ApplicationDelegate.getString(R.string.Are_you_sure_you_want_to_Logout);

        int positiveBtnResId = R.string.Logout;

        builder.setMessage(message);

        builder.setPositiveButton(positiveBtnResId, this);

        builder.setNegativeButton(R.string.Cancel);

        // Shown under the tag logout_confirm. The Logout button goes to onClickPositive and then
        // performLogout, while Cancel only closes the dialog.
        builder.show(getFragmentManager(), "logout_confirm");
    }

    private void performLogout()
    {
        // Logout is refused with a toast while a meet is in progress, and the presenter is not
        // asked at all.
        if(LiveMeetManager.isMeetInProgress())
        {
            UIDevice.showLongToast(getContext(), R.string.There_is_a_Meet_in_progress);
            return;
        }

        if(presenter != null)
        {
            presenter.logout();
        }
    }

    private void openBilling() {
        Navigator.navigateToBilling(getContext());
    }

    private void requestResendConfirmation() {
        if (presenter != null) {
            presenter.resendConfirmation();
        }
    }

    private void reviewApp() {
        // Checks the provider cached in onCreate; reviewOnMarket then looks the provider up again
        // on its own.
        if (appStoreProvider != null) {
            reviewOnMarket(getContext());
        }
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Help_Support);
        // The SparseIntArray keys serve as choice ids. Help center (1) and feedback (3) depend on
        // a flag and on branding, while contact support (2) is always listed.
        SparseIntArray ids = new SparseIntArray();
        if (Flaggr.getInstance().isEnabled(R.bool.enable_help_center)) {
            ids.put(1, R.string.Help_Center);
        }
        ids.put(2, R.string.Contact_Support);
        if (Branding.getInstance().hasFeedBack()) {
            ids.put(3, R.string.Submit_Feedback);
        }
        final ArrayAdapter<String> arrayAdapter = AndroidUtils.createArrayAdapter(getActivity(), ids);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The switch compares the adapter's item id against the keys put into ids
                    // above, not the row position, because positions shift when optional entries
                    // are left out.
                    int id = (int) arrayAdapter.getItemId(which);

                    switch (id) {
                        case 1:
                            openSupportUrl();
                            break;
                        case 2:
                            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                    ContactSupportFragment.class, null);
                            break;
                        case 3:
                            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                    SendFeedbackFragment.class, null);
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

        // A malformed support_url string only prints the stack trace, and nothing is opened.
        try {
            url = new URL(ApplicationDelegate.getString(R.string.support_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            UIDevice.openURL(ApplicationDelegate.getInstance().getApplication(), url);
        }
    }

    private void openProfileEditor() {
        Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        // In two-pane mode the editor is pushed as a fragment, and otherwise it opens through the
        // stack activity. Both paths pass backStackEnabled set to true.
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            ProfileEditorFragment editorFragment = new ProfileEditorFragment();
            UIDevice.pushFragment(getActivity(), editorFragment, args, true);
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ProfileEditorFragment.class, args);
        }
    }

    private void addHeaderViews() {
        UserObject current = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // The resend banner is added only when a current user exists, has a non-empty email, and
        // that email is not verified. A user without an email gets no banner.
        boolean hasEmail = (current != null && !TextUtils.isEmpty(current.getEmail()));
        if (hasEmail && !current.isEmailVerified()) {
            resendConfirmationView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_resend_confirmation, null);
            View btnResend = resendConfirmationView.findViewById(R.id.btn_resend_confirmation);
            btnResend.setOnClickListener(this);

            headerLayout.addView(resendConfirmationView);
        }

        headerLayout.addView(contactItemsView);

        // headerLayout is the list's only header view, so all header content must go inside it.
        getListView().addHeaderView(headerLayout);
    }

    private void addFooterView2() {
        super.getListView().addFooterView(copyrightView);
    }

    private void addPlanItem() {
        String accountType = getString(R.string.your_plan);
        planItem = new CellMenuRowItem(null, null, accountType, null,
                MyProfileInteractorImpl.getInstance().isSIPConfigured() ? 1 : 4);
        planItem.setId(1);
        planItem.setPaddingResource(R.dimen.profile_cell_padding);
        planItem.setDisclosure(true);
        adapter.add(planItem);
    }

    private void addVibrateItem() {
        vibrateItem = new CellMenuRowItem(null, null, getString(R.string.FR_Vibrate), null, 4);
        vibrateItem.setPaddingResource(R.dimen.profile_cell_padding);
        vibrateItem.setDisclosure(false);
        vibrateItem.setWidgetType(CellMenuRowItem.WidgetType.Switch);
        // Defaults to on when KEY_VIBRATE was never written. Each toggle writes the new state
        // straight to GlobalSettings without going through the presenter.
        vibrateItem.setChecked(GlobalSettings.read("KEY_VIBRATE", true));
        vibrateItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    GlobalSettings.write("KEY_VIBRATE", isChecked);
                }
            });
        adapter.add(vibrateItem);
    }

    private void addCategoriesItem() {
        String categories = getString(R.string.Categories);
        categoriesItem = new CellMenuRowItem(null, null, categories, null,
                MXUICustomizer.isYourPlanForceInvisible() ? 4 : 0);
        categoriesItem.setId(6);
        categoriesItem.setPaddingResource(R.dimen.profile_cell_padding);
        categoriesItem.setDisclosure(true);
        adapter.add(categoriesItem);
    }

    private void addReviewAndHelpItems() {
        // helpAndSupportVisible stays true in this method, so the review row's last argument is
        // always 0 and the help row depends only on its flag. The help row's last argument follows
        // the branding check alone, not the review flag.
        boolean reviewVisible = true, helpAndSupportVisible = true;
        reviewVisible &= Branding.getInstance().hasAppReview();

        if (reviewVisible && Flaggr.getInstance().isEnabled(R.bool.enable_review_option)) {
            CellMenuRowItem reviewItem = new CellMenuRowItem(null, null, getString(R.string.Review_Belrazo_on_App_Store), null,
                    helpAndSupportVisible ? 0 : 4);

            reviewItem.setId(4);
            reviewItem.setPaddingResource(R.dimen.profile_cell_padding);
            adapter.add(reviewItem);
        }

        if (helpAndSupportVisible && Flaggr.getInstance().isEnabled(R.bool.enable_help_support)) {
            CellMenuRowItem helpAndSupportItem = new CellMenuRowItem(null, null, getString(R.string.Help_Support), null,
                    reviewVisible ? 1 : 4);
            helpAndSupportItem.setId(3);
            helpAndSupportItem.setPaddingResource(R.dimen.profile_cell_padding);
            adapter.add(helpAndSupportItem);
        }
    }

    private void addLogoutItem() {
        String logout = getString(R.string.Logout);
        // Logout is always added, last and in red, so every configuration has a way to sign out.
        CellMenuRowItem menuLogout = new CellMenuRowItem(null, null, logout, null, 4);
        menuLogout.setTextColor(Color.RED);
        menuLogout.setId(5);
        menuLogout.setPaddingResource(R.dimen.profile_cell_padding);
        adapter.add(menuLogout);
    }

    @Override
    public void showMeetInProgressAlert() {
        // Uses the application context rather than the activity's.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Meet_In_Progress), null);
    }

    @Override
    public void removeEmailVerifyLayout() {
        // Null when the banner was never inflated, in which case there is nothing to remove.
        if (resendConfirmationView != null) {
            headerLayout.removeView(resendConfirmationView);
        }
    }

    @Override
    public void onResendEmailSuccess() {
        UIDevice.showLongToast(getContext(), R.string.Send_successfully);
    }

    @Override
    public void showUnits(String units) {
        Log.i(TAG, "showUnits() called with: units = {}", units);
        // An empty units string leaves the row as it was rather than hiding it.
        if (!TextUtils.isEmpty(units)) {
            unitsHolder.setVisibility(View.VISIBLE);
            if (unitsView != null) {
                unitsView.setText(units);
            }
        }
    }

    /**
     * Static so any context can use it. A missing factory, provider, intent or context skips the
     * launch, and a device with no app for the intent only prints the exception.
     */
    public static void reviewOnMarket(Context context) {
        Log.i(TAG, "reviewOnMarket: context={}", context);
        Intent intent = null;

        PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (factory != null) {
            AppStoreServiceProvider appStoreService = factory.getAppStoreProvider();
            if (appStoreService != null) {
                intent = appStoreService.createMarketDetailIntent();
            }
        }
        Log.i(TAG, "reviewOnMarket: intent={}", intent);
        try {
            if (context != null && intent != null) {
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
}
