/*
 * Screen for naming a new organization and picking its members, built from preferences kept in a
 * private preference file. onCreate wires up a CreateOrgPresenterImpl. The invite row opens the
 * invite activity with the current picks, and the presenter pushes the chosen contacts back
 * through setListItems, which rebuilds the member list and toggles the Create button. The member
 * count always includes the current user, so Create appears only once at least two invitees are
 * picked. Tapping Create hands the stored org_name and the invitees to the presenter, which calls
 * onClose when done.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.SharedPreferencesCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class CreateOrgFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        View.OnClickListener, SimpleBarConfigurationFactory, CreateOrgView {

    private static final String logTag = CreateOrgFragment.class.getSimpleName();

    private SharedPreferences preferences;
    private CreateOrgPresenter presenter;

    private ActionBarView actionBar;
    private IconTextPreference inviteMembersPref;

    private List<ContactInfo<?>> invitees;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name and mode must be set before getSharedPreferences below, which opens that
        // file.
        super.getPreferenceManager().setSharedPreferencesName("new_org_preferences");
        super.getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        preferences = super.getPreferenceManager().getSharedPreferences();
        // Keeps the org_name summary in step with what the user types; removed again in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);

        presenter = new CreateOrgPresenterImpl();
        // Registers the presenter on the event bus, which must happen before the invite activity
        // can post the chosen members.
        presenter.initialize(null);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.addPreferencesFromResource(R.xml.pref_create_org);

        inviteMembersPref = (IconTextPreference) super.findPreference("invite_members");
        inviteMembersPref.setAccessory(true);
        inviteMembersPref.setOnPreferenceClickListener(this);

        PreferenceCategory category = (PreferenceCategory) super.findPreference("members_category");
        if (category != null) {
            //always add user him/herself
            category.setTitle(ApplicationDelegate.getString(R.string.members_x, 1));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list opaque white (ARGB 0xffffffff).
        view.setBackgroundColor(0xffffffff);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            // Attaches this fragment as the presenter's view so invitee events and progress calls
            // reach it; detached again in onDestroyView.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The preference file outlives this fragment, so the stored name is blanked to keep it
        // from showing up on the next visit.
        SharedPreferences.Editor editor = preferences.edit().putString("org_name", "");
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        if (presenter != null) {
            // Unregisters the presenter from the bus; dropping it afterwards makes later lifecycle
            // callbacks skip it.
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("org_name".equals(key)) {
            Preference pref = super.findPreference(key);
            if (pref != null) {
                // Only org_name shows its value as the summary; changes to other keys are ignored.
                pref.setSummary(sharedPreferences.getString(key, ""));
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("invite_members".equals(preference.getKey())) {
            Bundle bundle = new Bundle();
            bundle.putInt("invite_type", 15);

            List<Object> list = new ArrayList<>();
            if (invitees != null) {
                for (ContactInfo<?> member : invitees) {
                    // Earlier picks are sent back to the invite screen. App users become an
                    // EntityVO carrying only item id and object id, while local and Google
                    // contacts are passed as they are. Any other kind is left out.
                    if (member.getUserObject() instanceof UserObject) {
                        UserObject item = (UserObject) member.getUserObject();
                        EntityVO entity = new EntityVO();
                        entity.setItemId(item.getId());
                        entity.setObjectId(item.getObjectId());
                        list.add(entity);
                    } else if (member.getUserObject() instanceof LocalContact
                            || member.getUserObject() instanceof GoogleContact) {
                        list.add(member.getUserObject());
                    }
                }
            }

            // An empty list is still wrapped when nothing has been picked yet.
            bundle.putParcelable("extra_invited_members", Parcels.wrap(list));
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), bundle);
        }
        // Returning false reports the click as unhandled to the preference framework.
        return false;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_left_text) {
            UIDevice.popFragment(getActivity());
        } else if (id == R.id.btn_right_text) {
            submitOrg();
        }
    }

    @Override
    public void onClose() {
        UIDevice.popFragment(getActivity());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean showBack) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                CreateOrgFragment.this.actionBar = actionbar;
                actionbar.setTitle(R.string.create_org);
                actionbar.showDefaultBackButton(R.string.Back);
                // The +1 counts the current user. With one invitee the total is 2 and the button
                // stays hidden; with two it is 3 and the button is left as is.
                if (invitees == null || invitees.size() + 1 < 3) {
                    //hide right button
                    actionbar.hideRightButton();
                }
            }
        };
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showError(String message) {
        //TODO show error message
    }

    @Override
    public void setListItems(List<ContactInfo<?>> items) {
        this.invitees = items;
        // Receives the full selection each time, so the category is cleared and rebuilt rather
        // than appended to. The invite row is put back first so it stays at the top.
        PreferenceCategory category = (PreferenceCategory) super.findPreference("members_category");
        if (category != null) {
            category.removeAll();
            category.addPreference(inviteMembersPref);

            if (items == null) {
                // With null items only the invite row remains, and the title and summary keep
                // their previous values.
                return;
            }

            if (category != null) {
                // Example: two invitees give a total of 3, so the summary is cleared and the right
                // button shows Create. One invitee gives 2, which shows the minimum-three hint and
                // hides the button.
                int total = items.size() + 1;
                category.setTitle(ApplicationDelegate.getString(R.string.members_x, total));
                if (total < 3) {
                    category.setSummary(R.string.minimal_3_members);
                    // actionBar is only set once getBarConfiguration's configure has run; before
                    // that only the category is updated.
                    if (actionBar != null) {
                        actionBar.hideRightButton();
                    }
                } else {
                    category.setSummary(null);
                    if (actionBar != null) {
                        actionBar.showRightButtonAsNormal(R.string.Create);
                    }
                }
            }

            for (ContactInfo<?> item : items) {
                category.addPreference(createMemberPreference(item));
            }
        }
    }

    private Preference createMemberPreference(ContactInfo<?> contact) {
        MemberPreference memberPref = new MemberPreference(getContext());
        // A null contact still yields an empty row.
        if (contact == null) {
            return memberPref;
        }

        if (contact.getType() == ContactInfo.CONTACT_TYPE_BELRAZO ||
                contact.getType() == ContactInfo.CONTACT_TYPE_ORG_MEMBER) {
            // App users and org members show display name, email and avatar. Local and Google
            // contacts show only their email, as both title and summary. Types that match no
            // branch give a blank row.
            UserObject user = contact.toUserObject();
            if (user != null) {
                memberPref.setTitle(UserNameUtil.getDisplayName(user));
                memberPref.setSummary(contact.getEmail());
                memberPref.setAvatarPath(user.getPicture2x(), UserNameUtil.getInitials(user));
            }
        } else if (contact.getType() == ContactInfo.CONTACT_TYPE_LOCAL) {
            LocalContact localContact = (LocalContact) contact.getUserObject();
            if (localContact != null) {
                memberPref.setTitle(contact.getEmail());
                memberPref.setSummary(contact.getEmail());
            }
        } else if (contact.getType() == ContactInfo.CONTACT_TYPE_GOOGLE) {
            GoogleContact googleContact = (GoogleContact) contact.getUserObject();
            if (googleContact != null) {
                memberPref.setTitle(contact.getEmail());
                memberPref.setSummary(contact.getEmail());
            }
        }
        return memberPref;
    }

    private void submitOrg() {
        // Nothing happens without preferences or when the name is empty; the member count is not
        // checked again here.
        if (preferences == null || preferences.getAll() == null) {
            return;
        }

        String orgName = (String) preferences.getAll().get("org_name");
        if (presenter != null && !TextUtils.isEmpty(orgName)) {
            presenter.createOrg(orgName, invitees);
        }
    }
}
