/*
 * Shows the signed-in user's profile read-only: avatar, name, an organization/title line, email,
 * up to three phone rows and units. onCreate builds and initializes the presenter. onViewCreated
 * looks up every view and then hands the fragment to presenter.onViewCreate, which calls back into
 * showUserInfo and showUnits right away, so all views must be bound before that call. Each phone
 * row gets a long-press Copy menu whose item id maps back to its text view in
 * onContextItemSelected. The right action bar button opens ProfileEditorFragment and the left one
 * leaves the screen.
 */
package com.belrazo.binder.ui.settings;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

public class MyProfileFragment extends MvpFragment<MyProfileContract.Presenter>
    implements View.OnClickListener, SimpleBarConfigurationFactory, MyProfileContract.View {
    private static final String TAG = MyProfileFragment.class.getSimpleName();
    private MXAvatarImageView avatarView;
    private TextView nameText;
    private TextView orgText;
    private TextView emailText;
    private TextView phoneText;
    private TextView workPhoneText;
    private TextView extPhoneText;
    private TextView unitsText;
    private View phoneHolder;
    private View workPhoneHolder;
    private View extPhoneHolder;
    private View unitsHolder;
    private ImageView bigAvatarView;
    /**
     * Created in onCreate, which the fragment lifecycle runs before onViewCreated uses it.
     */
    private MyProfileContract.Presenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new MyProfilePresenterImpl();
        // initialize must come before onViewCreate, because the presenter reads its interactor
        // there without a null check.
        presenter.initialize(null);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.iv_avatar);
        bigAvatarView = view.findViewById(R.id.iv_big_avatar);
        // The large avatar starts as a solid branding-colour block and is replaced only when the
        // picture download finishes with a non-empty path.
        bigAvatarView.setImageDrawable(new ColorDrawable(
            OrgBranding.getInstance().getBrandingColor()));
        nameText = view.findViewById(R.id.tv_name);
        orgText = view.findViewById(R.id.tv_org);
        emailText = view.findViewById(R.id.tv_email);
        phoneHolder = view.findViewById(R.id.phone_holder);
        // Item ids 101, 102 and 103 must match the cases in onContextItemSelected; each id selects
        // which text view's content is copied.
        setupCopyContextMenu(phoneHolder, 101);
        phoneText = view.findViewById(R.id.tv_phone);
        workPhoneHolder = view.findViewById(R.id.work_phone_holder);
        // The work and extension rows start hidden and are shown only when showUserInfo finds a
        // number; the main phone row's visibility is decided there too.
        workPhoneHolder.setVisibility(View.GONE);
        setupCopyContextMenu(workPhoneHolder, 102);
        workPhoneText = view.findViewById(R.id.tv_work_phone);
        extPhoneHolder = view.findViewById(R.id.ext_phone_holder);
        extPhoneHolder.setVisibility(View.GONE);
        unitsHolder = view.findViewById(R.id.units_holder);
        unitsText = view.findViewById(R.id.tv_units);
        // Registering the menu before extPhoneText is looked up is fine, because the listener
        // reads no text; the text is read only when an item is chosen.
        setupCopyContextMenu(extPhoneHolder, 103);
        extPhoneText = view.findViewById(R.id.tv_ext_phone);
        // Must stay last: the presenter pushes user info and units synchronously, and those
        // methods write to the fields assigned above.
        presenter.onViewCreate(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // In two-pane mode only this fragment is popped, leaving the other pane in place;
            // otherwise the whole adaptive UI host is torn down.
            if(AndroidUtils.isTwoPaneMode(getContext())){
                UIDevice.popFragment(getActivity());
            }else {
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            openProfileEditor();
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids come from setupCopyContextMenu. A chosen copy item returns false after copying; any
        // other id goes to the superclass.
        switch (item.getItemId()) {
            case 101:
                if (phoneText != null)
                    ClipboardUtil.copyToClipboard(
                        getContext(),
                        phoneText.getText());
                break;
            case 102:
                if (workPhoneText != null)
                    ClipboardUtil.copyToClipboard(
                        getContext(),
                        workPhoneText.getText());
                break;
            case 103:
                if (extPhoneText != null)
                    ClipboardUtil.copyToClipboard(
                        getContext(),
                        extPhoneText.getText());
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return false;
    }

    private void openProfileEditor() {
        Bundle args = new Bundle();
        // The editor is shown through the stack activity with backStackEnabled set to false in its
        // arguments.
        args.putBoolean("backStackEnabled", false);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ProfileEditorFragment.class, args);
    }

    @Override
    public void showUserInfo(Me user) {
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        // The download is only started when the avatar view is bound. firstName and lastName are
        // final so the listener can build initials from them.
        if (avatarView != null) {
            user.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String entityId, long totalSize, long downloadSize) {

                }

                @Override
                public void onComplete(String entityId, String path) {
                    // The download can finish after the fragment has left its activity; in that
                    // case the views are not touched.
                    if (getActivity() != null) {
                        avatarView.setAvatarPicture2x(path, UserNameUtil.getInitials(firstName, lastName));
                        // An empty path still updates the small avatar with initials, but the
                        // large one keeps its branding colour.
                        if (!TextUtils.isEmpty(path)) {
                            // The background is cleared before the image is set, so the downloaded
                            // picture is drawn without anything behind it.
                            bigAvatarView.setBackgroundDrawable(null);
                            bigAvatarView.setImageURI(Uri.parse(path));
                        }
                    }
                }

                @Override
                public void onError(String entityId, int errCode, String errMsg) {
                    if (getActivity() != null) {
                        // A failed download passes a null path, so only the initials are supplied
                        // to the avatar view.
                        avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(firstName, lastName));
                    }
                }
            });
        }
        if (nameText != null)
            nameText.setText(user.getName());
        setOrgName(user);
        if (emailText != null)
            emailText.setText(user.getEmail());
        // Each phone row follows the same rule: a non-empty number makes the row visible and fills
        // it, while null or "" hides it with GONE. For example, a user with only a work phone
        // shows just the work row.
        if (phoneHolder != null && phoneText != null) {
            final String phone = user.getPhoneNum();
            if (!TextUtils.isEmpty(phone)) {
                phoneHolder.setVisibility(View.VISIBLE);
                phoneText.setText(phone);
            } else {
                phoneHolder.setVisibility(View.GONE);
            }
        }

        if (workPhoneHolder != null && workPhoneText != null) {
            final String workPhone = user.getWorkPhoneNum();
            if (!TextUtils.isEmpty(workPhone)) {
                workPhoneHolder.setVisibility(View.VISIBLE);
                workPhoneText.setText(workPhone);
            } else {
                workPhoneHolder.setVisibility(View.GONE);
            }
        }

        if (extPhoneHolder != null && extPhoneText != null) {
            final String extPhoneNum = user.getExtPhoneNum();
            if (!TextUtils.isEmpty(extPhoneNum)) {
                extPhoneHolder.setVisibility(View.VISIBLE);
                extPhoneText.setText(extPhoneNum);
            } else {
                extPhoneHolder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showUnits(String units) {
        Log.i(TAG, "showUnits() called with: units = {}", units);
        // A null or empty string changes nothing, so the units row keeps whatever visibility it
        // already had, including the layout's default.
        if (!TextUtils.isEmpty(units)) {
            unitsHolder.setVisibility(View.VISIBLE);
            if (unitsText != null)
                unitsText.setText(units);
        }
    }

    @Override
    public void setOrgName(UserObject user) {
        // The presenter also calls this when organization data changes, which can happen while the
        // fragment is detached; then it does nothing.
        if (getActivity() == null) {
            return;
        }

        // The organization name comes from the interactor singleton, while the job title comes
        // from the passed user.
        String orgName = MyProfileInteractorImpl.getInstance().getOrgName();
        String titleName = user.getJobTitle();
        String position = null;

        if (orgText != null) {
            // With org "Sales" and title "Lead" the line reads "Sales | Lead"; with only one of
            // them set it shows that one alone; with neither set the line is hidden.
            if (TextUtils.isEmpty(orgName) && TextUtils.isEmpty(titleName)) {
                orgText.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(titleName)) {
                    position = String.format("%s | %s", orgName, titleName);
                } else if (!TextUtils.isEmpty(orgName)) {
                    position = String.format("%s", orgName);
                } else {
                    position = String.format("%s", titleName);
                }
                orgText.setText(position);
                orgText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.showRightButtonAsNormal(R.string.Edit);
            }
        };
    }

    /**
     * Each time the view's context menu is built, one Copy item is added with the given id.
     * Setting this listener is what makes the view respond to a long press.
     */
    private void setupCopyContextMenu(View view, final int itemId) {
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                contextMenu.add(0, itemId, 0, R.string.Copy);
            }
        });
    }
}
