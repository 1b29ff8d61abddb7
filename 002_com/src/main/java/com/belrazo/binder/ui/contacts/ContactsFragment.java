/*
 * Shows the user's contacts as a sectioned, searchable ListView, with a container of shortcut rows
 * on top (business directory, bots, teams, device contacts and a second provider row), and hands
 * user actions to a ContactsPresenter. onCreate reads the arguments, creates the presenter and
 * looks up the partner providers. onCreateViewLazy then inflates the rows, and setupViews attaches
 * them, builds the adapter and finally calls presenter.onViewCreate, after which the presenter
 * fills the list through setListItems and the notifyItems callbacks. What a tap does depends on
 * the arguments: a non-zero invite type toggles selection, start_direct_message opens a chat,
 * select_callee returns a phone number as the activity result, and otherwise a profile opens. The
 * headerAttached and inviteEmailRowAdded flags record which header views are on the list at the
 * moment, so that search and filter changes never add or remove a header twice.
 */
package com.belrazo.binder.ui.contacts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.LazyFragment;
import com.belrazo.binder.ui.bot.BotListFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.provider.ContactServiceProvider;
import com.belrazo.binder.ui.provider.ContactsHeadViewProvider;
import com.belrazo.binder.ui.teams.TeamsFragment;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.binder.ui.widget.indexFastScrollView.IndexFastScrollSectionView;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * The fragment is its own click listener for the filter controls and the add-contacts button, and
 * its own item-click listener for the list. As the ContactsView it receives the presenter's
 * callbacks, and as the adapter's profile listener it receives the per-row chat and call buttons.
 */
public class ContactsFragment extends LazyFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ContactsListAdapter.OnContactProfileListener, ContactsView {
    private static final String LOG_TAG = ContactsFragment.class.getSimpleName();
    private ContactsListAdapter contactsAdapter;
    private ListView contactsListView;
    private IndexFastScrollSectionView sectionScrollView;
    private ContactsPresenter presenter;
    /**
     * Cached from the "invite_type" argument in onCreate. Zero means the list only browses, and
     * any other value switches on selection (see isInviteMode).
     */
    private int inviteType;
    private ClearableEditText searchEditText;
    private View deviceContactsRow;
    private View googleContactsRow;
    private View inviteEmailRow;
    private View teamsRow;
    private View businessDirectoryRow;
    private View botsRow;
    /**
     * True while inviteEmailRow is attached as a list header. onItemClick relies on this flag to
     * treat position 0 as the invite row.
     */
    private boolean inviteEmailRowAdded;
    private ContactServiceProvider googleContactsProvider;
    private ContactServiceProvider deviceContactsProvider;
    private ContactsHeadViewProvider contactsHeadViewProvider;
    private boolean isOrgMemberFlag;
    private OnContactsListener contactsListener;
    /**
     * Stays null unless invite type is 15. When set, it holds EntityVO, LocalContact or
     * GoogleContact entries, and it is written back into the arguments after every change.
     */
    private List<Object> invitedMembers = null;
    private LinearLayout headerContainer = null;
    /**
     * True while headerContainer is attached to contactsListView. Search and the team filter check
     * this flag before they add or remove the container.
     */
    private boolean headerAttached;
    private ContactInfo lastSelectedContact;
    private ViewGroup filterLayout;
    private ImageView filterDropdownIcon;
    private TextView filterLabel;
    private ViewGroup headerView;
    private View addContactsView;
    /**
     * pendingPhoneNumber and pendingCallee keep a call request while the audio-record permission
     * prompt is open, and onRequestPermissionsResult consumes them.
     */
    private String pendingPhoneNumber;
    private UserObject pendingCallee;

    /**
     * Invite type 0 means the fragment opens in plain browsing mode, not invite mode.
     */
    public static Fragment newInstance() {
        return newInstance(0);
    }

    /**
     * Org membership and org name are read once here and frozen into the arguments, so later org
     * changes reach the screen only through onUserOrgUpdated. Keys such as select_callee,
     * start_direct_message and extra_invited_members are not set here, so they read as false or
     * absent unless the caller adds them.
     */
    public static Fragment newInstance(int inviteType) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        args.putBoolean("is_org_member", myProfileInteractor.isOrgMember());
        String orgName = myProfileInteractor.getOrgName();
        args.putString("org_name", orgName);
        args.putInt("invite_type", inviteType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before the view is built. Everything set up here (invite type, preselected members, org
     * flag, presenter, providers) is needed by onCreateViewLazy and setupViews.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inviteType = this.getInviteType();
        // Only invite type 15 unwraps preselected members. For every other type invitedMembers
        // stays null, which turns markPreselectedContact and updateExistingList into no-ops.
        if (this.inviteType == 15) {
            Parcelable invitedMembersVo = this.getArguments().getParcelable("extra_invited_members");
            this.invitedMembers = (List) Parcels.unwrap(invitedMembersVo);
        }

        this.isOrgMemberFlag = this.isOrgMember();
        PartnerServiceFactory partnerServiceFactory = null;
        // The presenter exists from here until onDestroy nulls it. It receives the view later, in
        // setupViews.
        this.presenter = new ContactsPresenterImpl();
        partnerServiceFactory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        this.presenter.initialize(null);
        // With no partner factory all three providers stay null, and their rows and extra head
        // views are simply left out.
        if (partnerServiceFactory != null) {
            this.googleContactsProvider = partnerServiceFactory.getGoogleContactsProvider();
            this.deviceContactsProvider = partnerServiceFactory.getDeviceContactsProvider();
            this.contactsHeadViewProvider = partnerServiceFactory.getContactsHeadViewProvider();
        }
    }

    @Override
    public void onChatButtonClick(ContactInfo contact) {
        if (contact == null) {
            return;
        }

        Object userObject = contact.getUserObject();
        if (userObject instanceof UserObject) {
            if (presenter != null) {
                presenter.startChat((UserObject) userObject);
            }
        }
    }

    @Override
    public void onCallButtonClick(ContactInfo contact) {
        if (contact == null) {
            return;
        }

        Object userObject = contact.getUserObject();
        if (userObject instanceof UserObject) {
            startAudioCall((UserObject) userObject);
        }
    }

    public void setOnContactsListener(OnContactsListener contactsListener) {
        this.contactsListener = contactsListener;
    }

    /**
     * Inflates the optional header rows but does not attach or wire them; setupViews does that.
     * Each row field stays null when its condition fails, and setupViews skips null rows.
     */
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(R.layout.fragment_people_list);
        this.headerContainer = new LinearLayout(this.getActivity());
        this.headerContainer.setOrientation(LinearLayout.VERTICAL);
        if (this.deviceContactsProvider != null) {
            // Provider rows are created with this fragment and its inflater, so each provider
            // builds its own row view.
            this.deviceContactsRow = this.deviceContactsProvider.onCreateView(this, this.mInflater);
        }

        if (this.googleContactsProvider != null) {
            this.googleContactsRow = this.googleContactsProvider.onCreateView(this, this.mInflater);
        }

        // Always inflated, but attached only while the search box holds text and the add-contact
        // feature flag is on (see onSearchTextChanged).
        this.inviteEmailRow = this.mInflater.inflate(R.layout.row_type_email, (ViewGroup) null);
        ((BrandingTextView) this.inviteEmailRow.findViewById(R.id.invite_text)).setText("+ " + ApplicationDelegate.getString(R.string.INVITE));
        // The teams row is left out for invite types 13, 14 and 15 and for callee selection, and
        // otherwise needs the teams feature flag.
        if (this.inviteType != 13 && this.inviteType != 14 && this.inviteType != 15 && !this.isSelectCallee() && Flaggr.getInstance().isEnabled(R.bool.enable_teams)) {
            this.teamsRow = this.mInflater.inflate(R.layout.item_other_contact_list, (ViewGroup) null);
        }

        // The title falls back to the Business_Directory string when the stored org name is null
        // or empty.
        if (this.isOrgMemberFlag && Flaggr.getInstance().isEnabled(R.bool.enable_org)) {
            this.businessDirectoryRow = this.mInflater.inflate(R.layout.item_other_contact_list, (ViewGroup) null);
            RoundedImageView ivLogo = (RoundedImageView) this.businessDirectoryRow.findViewById(R.id.iv_logo);
            ivLogo.setBackgroundResource(R.drawable.contacts_cell_business);
            TextView tvTitle = (TextView) this.businessDirectoryRow.findViewById(R.id.tv_title);
            String orgName = this.getOrgName();
            if (!TextUtils.isEmpty(orgName)) {
                tvTitle.setText(orgName);
            } else {
                tvTitle.setText(R.string.Business_Directory);
            }
        }

        this.setupViews();
    }

    /**
     * After cleanup the presenter is nulled, and the click paths that use it check for null first.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.presenter != null) {
            this.presenter.cleanup();
            this.presenter = null;
        }

    }

    /**
     * contactsAdapter is created in setupViews, so this can only be called after the view has been
     * created.
     */
    public List<ContactInfo> getSelectedContacts() {
        return this.contactsAdapter.getSelectedItems();
    }

    /**
     * Wires the header rows in a fixed order inside headerContainer: business directory, bots,
     * teams, device contacts, then the second provider row. It also builds the adapter and the
     * fast-scroll index, and starts the presenter last.
     */
    private void setupViews() {
        if (this.deviceContactsProvider != null) {
            this.deviceContactsProvider.onViewCreated();
        }

        if (this.googleContactsProvider != null) {
            this.googleContactsProvider.onViewCreated();
        }

        this.searchEditText = (ClearableEditText) super.findViewById(R.id.search_query);
        // With add-contact enabled, the hint tells users they can also type an email, which
        // onSearchTextChanged then offers as an invite row.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_add_contact)) {
            this.searchEditText.setHint(this.getString(R.string.Search_or_type_email_to_invite));
        } else {
            this.searchEditText.setHint(this.getString(R.string.Search));
        }

        this.searchEditText.setOnEventListener(new ClearableEditText.OnEventListener() {
            // Each text change, including the one caused by clearing the box, is handled by
            // onSearchTextChanged.
            public void onTextChanged(String text) {
                ContactsFragment.this.onSearchTextChanged(text);
            }

            public void onTextCleared() {
            }
        });
        this.contactsListView = (ListView) super.findViewById(android.R.id.list);
        // Lets focusable children in a row, such as the chat and call buttons, take focus and
        // clicks while the row still reports item clicks.
        this.contactsListView.setItemsCanFocus(true);
        this.contactsListView.setOnItemClickListener(this);
        if (this.businessDirectoryRow != null) {
            // Each shortcut row first asks the host through contactsListener and falls back to the
            // fragment's own navigation only when no listener is set. The arguments are passed on
            // so the next screen keeps the same mode.
            this.businessDirectoryRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), v);
                    if (ContactsFragment.this.contactsListener != null) {
                        ContactsFragment.this.contactsListener.navigateToBizView(ContactsFragment.this.getArguments());
                    } else {
                        ContactsFragment.this.navigateToBizView(ContactsFragment.this.getArguments());
                    }

                }
            });
            this.headerContainer.addView(this.businessDirectoryRow);
        }

        if (this.canShowBots() && this.headerContainer != null) {
            this.addBotsRow();
        }

        if (this.teamsRow != null) {
            RoundedImageView ivLogo = (RoundedImageView) this.teamsRow.findViewById(R.id.iv_logo);
            ivLogo.setBackgroundResource(R.drawable.contacts_cell_team);
            TextView tvTitle = (TextView) this.teamsRow.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.Teams);
            this.teamsRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), v);
                    if (ContactsFragment.this.contactsListener != null) {
                        ContactsFragment.this.contactsListener.navigateToTeams(ContactsFragment.this.getArguments());
                    } else {
                        ContactsFragment.this.navigateToTeamView(ContactsFragment.this.getArguments());
                    }

                }
            });
            this.headerContainer.addView(this.teamsRow);
        }

        if (this.deviceContactsRow != null) {
            this.deviceContactsRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ContactsFragment.this.contactsListener != null) {
                        ContactsFragment.this.contactsListener.navigateToMobile(ContactsFragment.this.getArguments());
                    } else {
                        ContactsFragment.this.navigateToMobileView(ContactsFragment.this.getArguments());
                    }

                }
            });
            this.headerContainer.addView(this.deviceContactsRow);
        }

        if (this.googleContactsRow != null) {
            this.headerContainer.addView(this.googleContactsRow);
        }

        // headerContainer is added before any provider head views and before setAdapter, because
        // older ListView versions accept headers only before an adapter is set. Because the
        // container is one header, search and the team filter can detach all shortcut rows with a
        // single removeHeaderView.
        this.contactsListView.addHeaderView(this.headerContainer);
        if (this.contactsHeadViewProvider != null) {
            ViewGroup[] headViews = this.contactsHeadViewProvider.createHeadViews(this.getContext());
            if (headViews != null) {
                for (ViewGroup headView : headViews) {
                    this.contactsListView.addHeaderView(headView);
                }
            }
        }

        // Matches the addHeaderView above. From here on only the toggling code changes this flag.
        this.headerAttached = true;
        // In callee-selection mode the adapter starts with the PHONE filter type; every other mode
        // starts with NONE.
        ContactsListAdapter.FilterType filterType = this.isSelectCallee() ? ContactsListAdapter.FilterType.PHONE : ContactsListAdapter.FilterType.NONE;
        this.contactsAdapter = new ContactsListAdapter(this.getActivity(), filterType, this);
        // Rows show selection state only in invite mode, which is where onItemClick toggles
        // checks.
        this.contactsAdapter.setItemSelectable(this.isInviteMode());
        this.contactsListView.setAdapter(this.contactsAdapter);
        this.sectionScrollView = (IndexFastScrollSectionView) super.findViewById(R.id.fast_scroll_section_view);
        // The fast-scroll index is bound to the same list and adapter, so its sections follow the
        // adapter's sorted contents.
        this.sectionScrollView.setListview(this.contactsListView);
        this.sectionScrollView.setAdapter(this.contactsAdapter);
        this.headerView = (ViewGroup) this.findViewById(R.id.header_view);
        this.headerView.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        // The header bar takes the branding navigation color but stays hidden until
        // showActionBar(true) is called.
        this.headerView.setVisibility(View.GONE);
        this.addContactsView = this.findViewById(R.id.add_contacts);
        this.addContactsView.setOnClickListener(this);
        this.filterLayout = (ViewGroup) this.findViewById(R.id.filter_layout);
        this.filterLayout.setOnClickListener(this);
        this.filterLabel = (TextView) this.findViewById(R.id.binder_filter);
        this.filterDropdownIcon = (ImageView) this.findViewById(R.id.iv_binder_dropdown);
        // The dropdown arrow stays hidden until the first filter interaction, when
        // updateFilterArrow makes it visible.
        this.filterDropdownIcon.setVisibility(View.GONE);
        this.findViewById(R.id.filtertype_all).setOnClickListener(this);
        this.findViewById(R.id.filtertype_team).setOnClickListener(this);
        // Comes last because presenter callbacks such as setListItems write straight into
        // contactsAdapter, which must exist by now.
        this.presenter.onViewCreate(this);
        if (this.canShowBots() && this.presenter != null) {
            this.presenter.fetchAllBots();
        }

    }

    /**
     * Handles every click this fragment listens to. The label and the arrow toggle the filter
     * menu, the menu entries switch the filter type, tapping filter_layout itself dismisses it,
     * and add_contacts opens the email invite dialog.
     */
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId != R.id.binder_filter && viewId != R.id.iv_binder_dropdown) {
            if (viewId == R.id.filter_layout) {
                // Closes the open filter menu and turns the arrow back by half a turn, relative to
                // its current angle.
                this.filterLayout.setVisibility(View.GONE);
                if (this.filterDropdownIcon != null) {
                    this.filterDropdownIcon.animate().rotationBy(-180.0F).start();
                }
            } else if (viewId == R.id.filtertype_team) {
                // Under the team filter the shortcut rows are detached; the headerAttached check
                // avoids a second removal.
                if (this.headerContainer != null && this.headerAttached) {
                    this.contactsListView.removeHeaderView(this.headerContainer);
                    this.headerAttached = false;
                }

                // The adapter decides what TEAM shows. The label and arrow are updated afterwards
                // so they match the closed menu.
                this.contactsAdapter.setFilterType(ContactsListAdapter.FilterType.TEAM);
                if (this.filterLabel != null) {
                    this.filterLabel.setText(R.string.Teams);
                }

                if (this.filterLayout != null) {
                    this.filterLayout.setVisibility(View.GONE);
                }

                this.updateFilterLabel();
            } else if (viewId == R.id.filtertype_all) {
                // "All" puts the shortcut rows back only if they are currently detached, so the
                // header is never added twice.
                if (this.headerContainer != null && !this.headerAttached) {
                    this.contactsListView.addHeaderView(this.headerContainer);
                    this.headerAttached = true;
                }

                this.contactsAdapter.setFilterType(ContactsListAdapter.FilterType.NONE);
                if (this.filterLabel != null) {
                    this.filterLabel.setText(R.string.All_Contacts);
                }

                if (this.filterLayout != null) {
                    this.filterLayout.setVisibility(View.GONE);
                }

                this.updateFilterLabel();
            } else if (viewId == R.id.add_contacts) {
                this.showInviteDialog();
            }
        } else if (this.filterLayout != null && this.filterLayout.getVisibility() == View.VISIBLE) {
            this.filterLayout.setVisibility(View.GONE);
            this.updateFilterLabel();
        } else {
            if (this.filterLayout != null) {
                int visibility = this.filterLayout.getVisibility();
                this.filterLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }

            this.updateFilterLabel();
        }

    }

    /**
     * The header bar is null until setupViews has run, and calls made before that are ignored.
     */
    protected void showActionBar(boolean show) {
        if (this.headerView == null) {
            return;
        }

        this.headerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears any compound drawables on the filter label and then syncs the arrow to whether the
     * menu is open.
     */
    private void updateFilterLabel() {
        this.contactsAdapter.getFilterType();
        this.filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.updateFilterArrow();
    }

    /**
     * Sets an absolute angle, 180 degrees when the menu is visible and 0 when it is not. Unlike
     * the relative rotationBy in onClick, repeated calls always end at the same angle.
     */
    private void updateFilterArrow() {
        boolean bExpanded = false;
        if (this.filterLayout != null) {
            bExpanded = this.filterLayout.getVisibility() == View.VISIBLE;
        }

        if (this.filterDropdownIcon != null) {
            this.filterDropdownIcon.setVisibility(View.VISIBLE);
            this.filterDropdownIcon.animate().rotation(bExpanded ? 180.0F : 0.0F).start();
        }

    }

    /**
     * Positions include header views. Header positions give no ContactInfo from the wrapping
     * adapter, so the instanceof check below skips them.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AndroidUtils.hideSoftKeyboard(this.getActivity(), view);
        if (this.contactsAdapter == null) {
            return;
        }

        // Position 0 is treated as the invite-email row while that row is attached. Its title is
        // used only if it matches the platform email pattern, and the text is passed on through
        // the view tag.
        if (position == 0 && this.inviteEmailRow != null && this.inviteEmailRowAdded) {
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            String text = tvTitle.getText().toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                tvTitle.setTag(text);
                this.addInviteeFromTag(tvTitle);
            }
        } else {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof ContactInfo) {
                // Modes are checked in order: invite mode toggles selection, start_direct_message
                // opens a chat or a team, and otherwise the payload type picks the target screen.
                if (this.isInviteMode()) {
                    this.onContactSelected((ContactInfo) item);
                } else if (this.isStartDirectMessage()) {
                    Object object = ((ContactInfo) item).getUserObject();
                    if (object instanceof UserContact) {
                        this.startChat((ContactInfo) item);
                    } else if (object instanceof UserTeam) {
                        this.openTeamProfile((ContactInfo) item);
                    }
                } else {
                    Object object = ((ContactInfo) item).getUserObject();
                    if (object instanceof UserContact) {
                        // For a UserContact, callee selection picks a phone number and returns it;
                        // otherwise the profile opens with the option to remove the contact.
                        if (this.isSelectCallee()) {
                            this.showPhoneChooser((ContactInfo) item, view);
                        } else {
                            this.showContactProfile2((ContactInfo) item, true);
                        }
                    } else if (object instanceof UserTeam) {
                        this.openTeamProfile((ContactInfo) item);
                    } else if (object instanceof BizGroupMember) {
                        // Business-group members open the same profile screen, but without the
                        // remove-from-contacts option.
                        this.showContactProfile2((ContactInfo) item, false);
                    }
                }
            }
        }
    }

    /**
     * Called only after the payload was checked to be a UserTeam, which is what makes the cast
     * safe. The start_direct_message and select_callee flags are passed on so the team screen
     * keeps the same mode.
     */
    private void openTeamProfile(ContactInfo contactInfo) {
        UserTeam userTeam = (UserTeam) contactInfo.getUserObject();
        EntityVO targetVO = new EntityVO();
        targetVO.setObjectId(userTeam.getObjectId());
        targetVO.setItemId(userTeam.getId());
        Bundle args = new Bundle();
        Parcelable target = Parcels.wrap(targetVO);
        args.putParcelable("vo", target);
        args.putBoolean("is_team_owner", userTeam.isOwner());
        args.putString("team_name", userTeam.getName());
        args.putBoolean("start_direct_message", this.getArguments().getBoolean("start_direct_message"));
        args.putBoolean("select_callee", this.isSelectCallee());
        if (this.contactsListener != null) {
            this.contactsListener.showTeamProfile(args);
        } else {
            UIDevice.showAdaptiveUI(this.getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamProfileFragment.class.getName(), args, "team_profile_fragment", false);
        }

    }

    /**
     * Collects the distinct non-empty numbers in this order: mobile, work, then extension, the
     * last only when the contact's org id is non-empty and equal to the user's own. For example,
     * mobile "5551" and work "5551" with extension "22" in the same org give ["5551", "22"], which
     * opens a popup. With two or more numbers the user picks one from the popup; otherwise a
     * number is returned directly.
     */
    private void showPhoneChooser(ContactInfo item, View anchor) {
        if (item == null) {
            return;
        }

        String phoneNumber = item.getPhoneNum();
        String workPhoneNumber = item.getWorkPhoneNum();
        String extPhoneNumber = item.getExtPhoneNum();
        List<String> numbers = new ArrayList();
        if (!TextUtils.isEmpty(phoneNumber) && !numbers.contains(phoneNumber)) {
            numbers.add(phoneNumber);
        }

        if (!TextUtils.isEmpty(workPhoneNumber) && !numbers.contains(workPhoneNumber)) {
            numbers.add(workPhoneNumber);
        }

        boolean isSameOrg = !TextUtils.isEmpty(item.getOrgId()) && TextUtils.equals(item.getOrgId(), MyProfileInteractorImpl.getInstance().getOrgId());
        if (!TextUtils.isEmpty(extPhoneNumber) && !numbers.contains(extPhoneNumber) && isSameOrg) {
            numbers.add(extPhoneNumber);
        }

        if (numbers.size() > 1) {
            PopupMenu popupMenu = new PopupMenu(this.getContext(), anchor);
            for (String number : numbers) {
                // Each menu item's title is the number itself, and the click listener returns that
                // title as the selected number.
                popupMenu.getMenu().add(0, 0, 0, number);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    ContactsFragment.this.returnPhoneNumber(item.getTitle().toString());
                    return true;
                }
            });
            popupMenu.show();
        } else if (!StringUtils.isEmpty(phoneNumber)) {
            this.returnPhoneNumber(phoneNumber);
        } else if (!StringUtils.isEmpty(workPhoneNumber)) {
            this.returnPhoneNumber(workPhoneNumber);
        } else {
            this.returnPhoneNumber(numbers.isEmpty() ? (String) null : numbers.get(0));
        }

    }

    /**
     * -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED. A non-empty number is returned
     * under "selected_contact_number"; an empty or null one closes the screen with no data.
     */
    private void returnPhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", phoneNumber);
            UIDevice.destroyAdaptiveUIForResult(this.getActivity(), -1, data);
        } else {
            UIDevice.destroyAdaptiveUIForResult(this.getActivity(), 0, (Intent) null);
        }

    }

    /**
     * Pushes StartChatFragment with the contact's object and item ids. Nothing happens when the
     * contact gives no UserObject.
     */
    private void startChat(ContactInfo contact) {
        UserObject user = contact.toUserObject();
        if (user != null) {
            Bundle args = new Bundle();
            EntityVO chatTo = new EntityVO();
            chatTo.setObjectId(user.getObjectId());
            chatTo.setItemId(user.getId());
            args.putParcelable("vo", Parcels.wrap(chatTo));
            UIDevice.pushFragment(this.getActivity(), StartChatFragment.class, args, false, "start_chat_fragment");
        }

    }

    /**
     * Takes the same lock on the fragment as notifyItemsAdded and notifyItemsDeleted, so their
     * batches to the adapter do not interleave. A null list returns before any change. New entries
     * are added to whatever the adapter already holds.
     */
    public void setListItems(List<EntityBase> contacts) {
        synchronized (this) {
            if (contacts == null) {
                return;
            }

            // Turns off per-add refresh so the batch causes one refresh after sorting, either
            // through applyFilter() or notifyDataSetChanged().
            this.contactsAdapter.setNotifyOnChange(false);
            for (EntityBase entity : contacts) {
                // Only other users that are not of login type 100 are listed
                if (entity instanceof UserObject
                        && (!((UserObject) entity).isMyself() && ((UserObject) entity).getLoginType() != 100)) {
                    // wrap can return null for entities it cannot represent, and those are
                    // skipped.
                    ContactInfo contactInfo = ContactInfo.wrap(entity);
                    if (contactInfo == null) {
                        continue;
                    }
                    // Checked before add, so a preselected contact is already ticked the first
                    // time it is drawn.
                    this.markPreselectedContact(entity, contactInfo);
                    this.contactsAdapter.add(contactInfo);
                }
            }

            // One sort and one refresh cover the whole batch. In callee mode applyFilter runs so
            // that the PHONE filter also applies to the new entries.
            this.contactsAdapter.sort();
            if (this.isSelectCallee()) {
                this.contactsAdapter.applyFilter();
            } else {
                this.contactsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike setListItems, this adds every wrappable entity, including the current user, and does
     * not mark preselected members. The adapter is refreshed even when the list is null.
     */
    public void notifyItemsAdded(List<EntityBase> contacts) {
        synchronized (this) {
            this.contactsAdapter.setNotifyOnChange(false);
            if (contacts != null) {
                for (EntityBase entity : contacts) {
                    ContactInfo contactInfo = ContactInfo.wrap(entity);
                    if (contactInfo != null) {
                        this.contactsAdapter.add(contactInfo);
                    }
                }
                this.contactsAdapter.sort();
            }

            // A non-empty search constraint or callee mode means the filtered view must be
            // rebuilt; otherwise a plain data-change notice is enough.
            if (!TextUtils.isEmpty(this.contactsAdapter.getConstraint()) || this.isSelectCallee()) {
                this.contactsAdapter.applyFilter();
            } else {
                this.contactsAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Does not change the adapter's entries; it only refreshes them by the same filtered-or-plain
     * rule as notifyItemsAdded. A null list or a null adapter makes it do nothing.
     */
    public void notifyItemsUpdated(List<EntityBase> contacts) {
        if (contacts != null && this.contactsAdapter != null) {
            if (!TextUtils.isEmpty(this.contactsAdapter.getConstraint()) || this.isSelectCallee()) {
                this.contactsAdapter.applyFilter();
            } else {
                this.contactsAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Removes each entity, re-sorts, refreshes by the same constraint and callee rule, and then
     * passes the same list, possibly null, on to the host listener.
     */
    public void notifyItemsDeleted(List<EntityBase> contacts) {
        synchronized (this) {
            if (this.contactsAdapter == null) {
                return;
            }

            if (contacts != null) {
                for (EntityBase entity : contacts) {
                    this.contactsAdapter.remove(entity);
                }

                this.contactsAdapter.sort();
            }

            if (TextUtils.isEmpty(this.contactsAdapter.getConstraint()) && !this.isSelectCallee()) {
                this.contactsAdapter.notifyDataSetChanged();
            } else {
                this.contactsAdapter.applyFilter();
            }

            if (this.contactsListener != null) {
                this.contactsListener.onContactsDeleted(contacts);
            }

        }
    }

    /**
     * After a contact is added by email, a new private chat opens with that one email as the
     * invitee.
     */
    public void onAddContactSuccess(UserContact contact) {
        String email = contact.getEmail();
        InviteesVO inviteesVO = new InviteesVO();
        List<String> emails = new ArrayList();
        emails.add(email);
        inviteesVO.setEmails(emails);
        Navigator.navigateToNewPrivateChat(this.getActivity(), inviteesVO);
    }

    public void onAddContactFailed(int errorCode) {
    }

    /**
     * In invite mode with type 15, every adapter entry whose UserObject id equals the changed
     * contact's takes over its checked state, so duplicate rows for one user stay in step. For
     * example, two rows for id "u7" both become checked when either is checked. The preselected
     * list is then updated.
     */
    public void onInviteeStateChanged(ContactInfo contact) {
        if (this.inviteType != 0 && this.contactsAdapter != null) {
            if (this.inviteType == 15) {
                int count = this.contactsAdapter.getCount();

                for (int index = 0; index < count; ++index) {
                    Object object = contact.getUserObject();
                    Object current = ((ContactInfo) this.contactsAdapter.getItem(index)).getUserObject();
                    if (object instanceof UserObject && current instanceof UserObject && ((UserObject) object).getId().equals(((UserObject) current).getId())) {
                        ((ContactInfo) this.contactsAdapter.getItem(index)).setChecked(contact.isChecked());
                    }
                }
            }

            this.contactsAdapter.notifyDataSetChanged();
        }

        if (contact != null) {
            this.updateExistingList(contact.isChecked(), contact);
        }

    }

    /**
     * Default navigation used when no OnContactsListener is set; each target receives the current
     * arguments.
     */
    protected void navigateToMobileView(Bundle args) {
        UIDevice.pushFragment(this.getActivity(), LocalContactsFragment.class, args, true);
    }

    protected void navigateToTeamView(Bundle args) {
        UIDevice.showAdaptiveUI(this.getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamsFragment.class.getName(), args);
    }

    protected void navigateToBizView(Bundle args) {
        Fragment target = Fragment.instantiate(this.getActivity(), BizDirectoryFragment.class.getName());
        UIDevice.pushFragment(this.getActivity(), target, args, true);
    }

    /**
     * Opens the profile for the contact's UserObject, carrying its object and item ids plus
     * whether removal is offered. Nothing happens when the contact gives no UserObject.
     */
    private void showContactProfile2(ContactInfo contact, boolean showRemoveFromContacts) {
        UserObject member = contact.toUserObject();
        if (member != null) {
            Bundle args = new Bundle();
            EntityVO target = new EntityVO();
            target.setObjectId(member.getObjectId());
            target.setItemId(member.getId());
            Parcelable targetVO = Parcels.wrap(target);
            args.putParcelable("vo", targetVO);
            args.putBoolean("show_remove_from_contacts", showRemoveFromContacts);
            if (this.contactsListener != null) {
                this.contactsListener.showContactProfile(args);
            } else {
                UIDevice.showAdaptiveUI(this.getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ContactProfileFragment.class.getName(), args, "member_profile_fragment");
            }
        }

    }

    /**
     * Each argument reader returns its default (0, false or null) when the fragment has no
     * arguments.
     */
    private int getInviteType() {
        return this.getArguments() == null ? 0 : this.getArguments().getInt("invite_type", 0);
    }

    private boolean isStartDirectMessage() {
        return this.getArguments() == null ? false : this.getArguments().getBoolean("start_direct_message", false);
    }

    private boolean isSelectCallee() {
        return this.getArguments() == null ? false : this.getArguments().getBoolean("select_callee", false);
    }

    private boolean isOrgMember() {
        return this.getArguments() == null ? false : this.getArguments().getBoolean("is_org_member", false);
    }

    private String getOrgName() {
        return this.getArguments() == null ? null : this.getArguments().getString("org_name");
    }

    /**
     * Empty text detaches the invite row and, unless the team filter is active, re-attaches the
     * shortcut rows. Non-empty text detaches the shortcut rows and, with add-contact enabled,
     * shows the typed text as an invite row. In both cases the new text then becomes the adapter
     * constraint and the filter is re-applied.
     */
    private void onSearchTextChanged(String newText) {
        if (this.contactsListView == null) {
            Log.i(LOG_TAG, "mListView is destroyed");
        } else {
            if (TextUtils.isEmpty(newText)) {
                if (this.inviteEmailRow != null && this.inviteEmailRowAdded) {
                    this.contactsListView.removeHeaderView(this.inviteEmailRow);
                    this.inviteEmailRowAdded = false;
                }
                if (this.contactsAdapter.getFilterType() != ContactsListAdapter.FilterType.TEAM && this.headerContainer != null && !this.headerAttached) {
                    this.contactsListView.addHeaderView(this.headerContainer);
                    this.headerAttached = true;
                }
            } else {
                if (this.headerContainer != null && this.headerAttached) {
                    this.contactsListView.removeHeaderView(this.headerContainer);
                    this.headerAttached = false;
                }

                if (this.inviteEmailRow != null && Flaggr.getInstance().isEnabled(R.bool.enable_add_contact)) {
                    TextView tvTitle = (TextView) this.inviteEmailRow.findViewById(R.id.tv_title);
                    tvTitle.setText(newText);
                    TextView tvInvite = (TextView) this.inviteEmailRow.findViewById(R.id.invite_text);
                    // The Invite button is enabled only for text that matches the email pattern.
                    // The tag always holds the latest text, and the click handler reads it at
                    // click time.
                    tvInvite.setEnabled(Patterns.EMAIL_ADDRESS.matcher(newText).matches());
                    tvInvite.setTag(newText);
                    if (!this.inviteEmailRowAdded) {
                        // The listener is set only when the row is first attached. It reads the
                        // tag on each click, so later text changes still reach it without setting
                        // it again.
                        tvInvite.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (ContactsFragment.this.isInviteMode()) {
                                    ContactsFragment.this.addInviteeFromTag(v);
                                } else {
                                    ContactsFragment.this.addContactFromTag(v);
                                }
                            }
                        });
                    }

                    if (!this.inviteEmailRowAdded) {
                        this.contactsListView.addHeaderView(this.inviteEmailRow);
                        this.inviteEmailRowAdded = true;
                    }
                }
            }

            if (this.contactsAdapter != null) {
                this.contactsAdapter.setConstraint(newText.toString());
                this.contactsAdapter.applyFilter();
            }

            if (this.isInviteMode()) {
            }

        }
    }

    private boolean isInviteMode() {
        return this.inviteType != 0;
    }

    /**
     * Clearing the search box fires onSearchTextChanged with empty text, which detaches the invite
     * row and restores the shortcut rows. The typed email becomes both the name and the email of a
     * new LocalContact, which is handed to the presenter as an invitee.
     */
    private void addInviteeFromTag(View v) {
        CharSequence tag = (CharSequence) v.getTag();
        if (!TextUtils.isEmpty(tag)) {
            this.searchEditText.setText("");
        }

        if (this.presenter != null) {
            LocalContact contact = new LocalContact();
            contact.setName(tag.toString());
            contact.setEmail(tag.toString());
            ContactInfo<LocalContact> wrapper = ContactInfo.wrap(contact);
            this.presenter.notifyInviteeAdded(wrapper);
        }

    }

    /**
     * Same tag handling as addInviteeFromTag, but the email is sent to presenter.addContact;
     * success comes back through onAddContactSuccess.
     */
    private void addContactFromTag(View v) {
        CharSequence tag = (CharSequence) v.getTag();
        if (!TextUtils.isEmpty(tag)) {
            this.searchEditText.setText("");
        }

        if (!TextUtils.isEmpty(tag) && this.presenter != null) {
            this.presenter.addContact(tag.toString());
        }

    }

    /**
     * The checked state is flipped first, so the presenter is told "added" or "removed" according
     * to the new state.
     */
    private void onContactSelected(ContactInfo item) {
        this.toggleChecked(item);
        if (this.presenter != null) {
            boolean checked = item.isChecked();
            if (checked) {
                this.presenter.notifyInviteeAdded(item);
                this.lastSelectedContact = item;
            } else {
                this.presenter.notifyInviteeRemoved(item);
            }
        }

    }

    /**
     * Flips the checked flag and redraws the list. A null adapter or a null contact does nothing.
     */
    private void toggleChecked(ContactInfo<?> child) {
        if (this.contactsAdapter == null || child == null) {
            return;
        }

        boolean checked = child.isChecked();
        child.setChecked(!checked);
        this.contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Ticks the contact when an EntityVO in invitedMembers has an item id equal to the entity's
     * id. LocalContact and GoogleContact entries never match here.
     */
    private void markPreselectedContact(EntityBase entityobject, ContactInfo<?> contactInfo) {
        if (this.invitedMembers != null) {
            for (Object object : this.invitedMembers) {
                if (object instanceof EntityVO && entityobject.getId().equals(((EntityVO) object).getItemId())) {
                    contactInfo.setChecked(true);
                }
            }
        }

    }

    /**
     * Keeps invitedMembers in step with selection. On removal, a UserObject is matched to an
     * EntityVO by id, and LocalContact or GoogleContact entries are matched by email. On addition,
     * a UserObject is stored as an EntityVO and the other two types are stored as they are,
     * without a duplicate check. The list is then wrapped back into the arguments, which the
     * platform keeps when it recreates the fragment.
     */
    public void updateExistingList(boolean added, ContactInfo<?> contact) {
        if (this.invitedMembers != null) {
            if (!added) {
                for (Object invitee : this.invitedMembers) {
                    Object entityobject = contact.getUserObject();
                    if (invitee instanceof EntityVO && entityobject instanceof UserObject) {
                        if (((UserObject) entityobject).getId().equals(((EntityVO) invitee).getItemId())) {
                            this.invitedMembers.remove(invitee);
                            // Stopping right after remove removes only the first match and leaves
                            // the for-each loop before its iterator sees the changed list, which
                            // would otherwise throw ConcurrentModificationException.
                            break;
                        }
                    } else if (invitee instanceof LocalContact && entityobject instanceof LocalContact) {
                        if (((LocalContact) entityobject).getEmail().equals(((LocalContact) invitee).getEmail())) {
                            this.invitedMembers.remove(invitee);
                            break;
                        }
                    } else if (invitee instanceof GoogleContact && entityobject instanceof GoogleContact && ((GoogleContact) entityobject).getEmail().equals(((GoogleContact) invitee).getEmail())) {
                        this.invitedMembers.remove(invitee);
                        break;
                    }
                }
            } else {
                Object entityobject = contact.getUserObject();
                if (entityobject instanceof UserObject) {
                    EntityVO vo = new EntityVO();
                    vo.setObjectId(((UserObject) entityobject).getObjectId());
                    vo.setItemId(((UserObject) entityobject).getId());
                    this.invitedMembers.add(vo);
                } else if (entityobject instanceof LocalContact || entityobject instanceof GoogleContact) {
                    this.invitedMembers.add(entityobject);
                }
            }

            this.getArguments().remove("extra_invited_members");
            this.getArguments().putParcelable("extra_invited_members", Parcels.wrap(this.invitedMembers));
        }

    }

    /**
     * Keeps the business-directory row in line with the user's current org state. A row created
     * here is inserted at index 0, so it stays first, as setupViews places it. The title is
     * refreshed whether the row is new or already existed.
     */
    public void onUserOrgUpdated(boolean orgMember, String orgName) {
        if (orgMember && Flaggr.getInstance().isEnabled(R.bool.enable_org)) {
            if (this.businessDirectoryRow == null && this.mInflater != null) {
                this.businessDirectoryRow = this.mInflater.inflate(R.layout.item_other_contact_list, (ViewGroup) null);
                if (this.headerContainer != null && this.businessDirectoryRow != null) {
                    this.businessDirectoryRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), v);
                            if (ContactsFragment.this.contactsListener != null) {
                                ContactsFragment.this.contactsListener.navigateToBizView(ContactsFragment.this.getArguments());
                            } else {
                                ContactsFragment.this.navigateToBizView(ContactsFragment.this.getArguments());
                            }

                        }
                    });
                    this.headerContainer.addView(this.businessDirectoryRow, 0);
                }
            }

            if (this.businessDirectoryRow != null) {
                RoundedImageView ivLogo = (RoundedImageView) this.businessDirectoryRow.findViewById(R.id.iv_logo);
                ivLogo.setBackgroundResource(R.drawable.contacts_cell_business);
                TextView tvTitle = (TextView) this.businessDirectoryRow.findViewById(R.id.tv_title);
                if (!TextUtils.isEmpty(orgName)) {
                    tvTitle.setText(orgName);
                } else {
                    tvTitle.setText(R.string.Business_Directory);
                }
            }
        } else {
            // When the user is no longer an org member, or the org flag is off, the row is
            // detached and forgotten, so a later update builds a fresh one.
            if (this.headerContainer != null && this.businessDirectoryRow != null) {
                this.headerContainer.removeView(this.businessDirectoryRow);
            }

            this.businessDirectoryRow = null;
        }

    }

    /**
     * Opens a new private chat for the given invitees.
     */
    public void navigateToChat(InviteesVO invitees, UserObject bot) {
        Navigator.navigateToNewPrivateChat(this.getActivity(), invitees);
    }

    /**
     * The callee is wrapped in a UserImpl parcelable under "call_peer_user" before the audio-call
     * screen opens.
     */
    public void navigateToCall(UserObject user) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(user));
        Navigator.navigateToAudioCall(this.getContext(), null, args);
    }

    /**
     * Resumes the stored call only when the first result is a grant. On denial the pending values
     * stay as they are until the next call attempt overwrites them.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.pendingCallee != null) {
                    this.startAudioCall(this.pendingCallee);
                    this.pendingCallee = null;
                }
                break;
            case AppDefs.REQUEST_CODE_SIP_RECORD_AUDIO_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(this.pendingPhoneNumber)) {
                    // Both pending values are cleared after use, because startPhoneCall stored
                    // them together.
                    this.startPhoneCall(this.pendingCallee, pendingPhoneNumber);
                    this.pendingPhoneNumber = null;
                    this.pendingCallee = null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * When the permission helper returns false, the number and callee are kept until
     * onRequestPermissionsResult runs with the SIP request code; otherwise the presenter places
     * the call at once.
     */
    private void startPhoneCall(UserObject callee, String phoneNumber) {
        if (!AndroidUtils.requestAudioRecordPermission(this.getActivity(), this, AppDefs.REQUEST_CODE_SIP_RECORD_AUDIO_PERMISSION)) {
            this.pendingPhoneNumber = phoneNumber;
            this.pendingCallee = callee;
        } else {
            this.presenter.makeCall(callee, phoneNumber);
        }

    }

    /**
     * A non-null precondition error from the meeting manager ends the attempt without any message.
     * Then the permission is either requested, with the callee stored for later, or the presenter
     * starts the call.
     */
    private void startAudioCall(UserObject callee) {
        SessionError err;
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }

        if (!AndroidUtils.requestAudioRecordPermission(this.getActivity(), this, AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION)) {
            this.pendingCallee = callee;
        } else if (this.presenter != null) {
            this.presenter.startAudioCall(callee);
        }

    }

    /**
     * Handles only the invite dialog. An empty email is ignored, a malformed one shows the
     * invalid-email alert, and a valid one goes to presenter.addContact. The keyboard is hidden in
     * every case.
     */
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("invite_contacts_dialog".equals(tag)) {
            EditText emailEt = (EditText) dialog.getDialog().findViewById(R.id.edit_email);
            String email = emailEt.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    this.showInvalidEmailAlert(email);
                } else if (!TextUtils.isEmpty(email) && this.presenter != null) {
                    this.presenter.addContact(email.toString());
                }
            }

            UIDevice.hideSoftKeyboard(this.getActivity(), emailEt);
        }

    }

    /**
     * Supplies the dialog body, because showInviteDialog registers this fragment as the view
     * provider. The edit_email field read in onClickPositive comes from this layout.
     */
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("invite_contacts_dialog".equals(tag)) {
            return LayoutInflater.from(this.getContext()).inflate(R.layout.invite_contacts_by_email, (ViewGroup) null, false);
        } else {
            return null;
        }
    }

    /**
     * The "invite_contacts_dialog" tag is what getView and onClickPositive match on, so all three
     * must use the same string.
     */
    private void showInviteDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        this.showDialog(builder.create(), "invite_contacts_dialog");
    }

    private void showInvalidEmailAlert(String invalidEmail) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setTitle(R.string.Invite_contacts_with_email_to_start_chat);
        // The rejected text is filled into the message string's format argument.
        builder.setMessage(this.getString(R.string.Invite_with_invalid_email, new Object[]{invalidEmail}));
        builder.setPositiveButton(R.string.OK);
        this.showDialog(builder.create(), "invalid_invite_email_dialog");
    }

    /**
     * A null or empty bot list detaches the bots row, while a non-empty list leaves it as it is.
     * botsRow is not cleared after removal.
     */
    public void setBots(List<BizGroupMember> botList) {
        if (botList == null) {
            if (this.botsRow != null) {
                this.headerContainer.removeView(this.botsRow);
            }

        } else if (botList.size() == 0 && this.botsRow != null) {
            this.headerContainer.removeView(this.botsRow);
        }

    }

    /**
     * Called by the presenter when a call fails, and shows the shared call-failed alert.
     */
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(this.getContext());
    }

    /**
     * Appended to headerContainer at call time, which puts it after the business row and before
     * the teams row in setupViews. The click marks the request as a chat with a bot and prefers
     * the host listener.
     */
    private void addBotsRow() {
        this.botsRow = this.mInflater.inflate(R.layout.item_other_contact_list, (ViewGroup) null);
        RoundedImageView ivLogo = (RoundedImageView) this.botsRow.findViewById(R.id.iv_logo);
        ivLogo.setBackgroundResource(R.drawable.bot_default_avatar);
        TextView tvTitle = (TextView) this.botsRow.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.Bots);
        this.botsRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putBoolean("key_chat_with_bot", true);
                if (ContactsFragment.this.contactsListener != null) {
                    ContactsFragment.this.contactsListener.navigateToBots(data);
                } else {
                    UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BotListFragment.class.getName(), data);
                }

            }
        });
        this.headerContainer.addView(this.botsRow);
    }

    /**
     * Both the bots row in setupViews and the bot fetch that follows it depend on this result.
     */
    public boolean canShowBots() {
        return false;
    }

    /**
     * Shows the progress indicator while an audio call connects.
     */
    public void showAudioCallProgress() {
        MXProgressHUD.show(this.getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    /**
     * Shows the progress indicator while a meeting starts.
     */
    public void showStartMeetProgress() {
        MXProgressHUD.show(this.getActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    /**
     * Opens the meeting screen, with null passed as its second argument.
     */
    public void navigateToMeet() {
        Navigator.navigateToMeet(this.getContext(), null);
    }

    /**
     * Implemented by the host to take over navigation. When set, every shortcut row, profile and
     * team tap goes here instead of to the fragment's own screens, and deletions are reported
     * through onContactsDeleted.
     */
    public interface OnContactsListener {
        void navigateToMobile(Bundle bundle);

        void showContactProfile(Bundle bundle);

        void showTeamProfile(Bundle bundle);

        void onContactsDeleted(List<EntityBase> list);

        void navigateToBizView(Bundle bundle);

        void navigateToTeams(Bundle bundle);

        void navigateToBots(Bundle bundle);
    }
}
