/*
 * Shows the settings screen for one binder: a title area, a strip of member avatars, a strip of
 * bots and a table of binder info supplied by a subclass, and hands user actions to a
 * BinderSettingsPresenter. The binder arrives as a Parcels-wrapped UserBinderVO in the arguments
 * and is unwrapped in onCreate. The presenter is created and initialized with the same VO, then
 * calls back through the BinderSettingsView methods (onBinderLoadSuccess, showMemberList,
 * showBotsList, existBots and others) to fill the views. The presenter lives until onDestroyView,
 * where it is cleaned up and set to null, so most actions check it before use. Member and bot taps
 * share one click listener that reads the tapped view's ViewHolder tag, then opens a profile, a
 * role popup menu, the invite flow or the bot picker. Invite and bot-picker results return through
 * onActivityResult and go back to the presenter.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.adapter.BotsAdapter;
import com.belrazo.binder.ui.adapter.MemberGroupAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.bot.BotListFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.profile.BinderMemberProfileFragment;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.ListViewLayout;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Binder option fragment
 */
public abstract class AbsBinderSettingsFragment extends MvpFragment<BinderSettingsPresenter> implements View.OnClickListener, MXActivity.IBackStackChangedListener, SimpleBarConfigurationFactory, BinderSettingsView, OnCellClickListener {
    private final static String logTag = AbsBinderSettingsFragment.class.getSimpleName();

    /**
     * Argument key for the Parcels-wrapped UserBinderVO, read in onCreate and getArgumentVO and
     * reused when starting the info editor.
     */
    public final static String ARGUMENT_VO = "vo";

    protected LinearLayout mMemberGroupContainer;
    protected LinearLayout mBotsContainer;
    protected MemberGroupAdapter mMembersAdapter;
    protected BotsAdapter mBotsAdapter;
    /**
     * Rebuilt from the argument VO in onCreate and left null when the argument is missing or of
     * another type; onDone, checkWriteAndAlert, buildMemberMenu and showBotsList dereference it
     * directly, so they require the fragment to have been started with a valid VO.
     */
    protected UserBinder mUserBinder;

    /**
     * Set only in onBinderLoadSuccess from the subclass's getAdapter; updateCategory does nothing
     * until then.
     */
    private BinderInfoBaseAdapter binderInfoAdapter;
    /**
     * Seeded from the binder's category in onCreate and replaced whenever updateCategory runs with
     * a table adapter present.
     */
    protected UserCategory mSelectCategory = null;
    protected TextView mBinderNameTv;
    protected TextView mBinderDesTv;
    protected BinderCoverContainer mBinderCover;
    protected RelativeLayout mBinderTitleLayout;
    protected ListViewLayout mTableView;

    protected TextView mMembersCountTv;
    protected TextView mBotsCountTv;
    protected TextView mDuplicateTv;
    protected TextView mDeleteTv;
    protected ImageView mArrowIv;
    protected View mDividerView;
    /**
     * Starts true so showBotsList draws even an empty bot list until existBots reports that the
     * binder has no bots.
     */
    private boolean botsExist = true;

    /**
     * Launch source from the "binder_option_src" argument: 1 when the arguments came from
     * getStartArgumentsForTimeline, 0 when the key is absent.
     */
    protected int mStartedSource;

    /**
     * Number of member avatars drawn before the rest are folded behind a "See all" item.
     */
    private final int maxVisibleMembers = 5;
    /**
     * One listener is shared by every member and bot view added to the strips; onItemClick tells
     * them apart by the view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClick(v);
        }
    };
    /**
     * Last bot list given by the presenter; existBots checks its size before hiding the bots
     * section.
     */
    private List<BinderMember> bots = new ArrayList<>();
    /**
     * Cached privileges: showMemberList fetches them only while this is null, and
     * showBinderMemberPrivileges is the path that refreshes them.
     */
    private BinderMemberPrivileges privileges;
    /**
     * Last member list given by the presenter, kept so showBinderMemberPrivileges can redraw the
     * strip with the same data.
     */
    private List<BinderMember> members = new ArrayList<>();

    /**
     * Builds start arguments for opening the settings from the timeline: source 1 plus a
     * UserBinderVO copy of the binder, wrapped with Parcels under ARGUMENT_VO.
     */
    public static Bundle getStartArgumentsForTimeline(UserBinder binder) {
        Bundle args = new Bundle();
        args.putInt("binder_option_src", 1);
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        args.putParcelable(AbsBinderSettingsFragment.ARGUMENT_VO, Parcels.wrap(vo));
        return args;
    }

    /**
     * Called once the presenter reports the binder loaded; the returned adapter backs the info
     * table.
     */
    protected abstract BinderInfoBaseAdapter getAdapter();

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            mStartedSource = getArguments().getInt("binder_option_src", 0);

            // The instanceof check leaves mUserBinder and mSelectCategory null, rather than
            // failing, when the argument is missing or of another type.
            Object value = Parcels.unwrap(getArguments().getParcelable(AbsBinderSettingsFragment.ARGUMENT_VO));
            if (value instanceof UserBinderVO) {
                mUserBinder = ((UserBinderVO) value).toUserBinder();

                mSelectCategory = mUserBinder.getCategory();
            }
        }

        mMembersAdapter = new MemberGroupAdapter(ApplicationDelegate.getInstance().getApplication());
        mBotsAdapter = new BotsAdapter(ApplicationDelegate.getInstance().getApplication());

        // The presenter is created here, dropped in onDestroyView and created again in
        // onViewCreated when the view is recreated.
        mPresenter = new BinderSettingsPresenterImpl();
        mPresenter.initialize(getArgumentVO());
    }

    @Override
    public void close() {
        // Closes the page through UIDevice.destroyAdaptiveUI on the host activity; onDone uses it
        // for binders the user cannot write.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_binder_options, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping the title area opens the info editor, but onClick allows it only for the binder
        // owner.
        mBinderTitleLayout = (RelativeLayout) view.findViewById(R.id.layout_binder_name);
        mBinderTitleLayout.setOnClickListener(this);
        mBinderNameTv = (TextView) view.findViewById(R.id.tv_binder_name);
        mBinderDesTv = (TextView) view.findViewById(R.id.tv_binder_des);
        mBinderCover = (BinderCoverContainer) view.findViewById(R.id.binder_cover);

        mMembersCountTv = (TextView) view.findViewById(R.id.tv_members_count);
        mBotsCountTv = (TextView) view.findViewById(R.id.tv_bot_count);
        mDuplicateTv = (TextView) view.findViewById(R.id.tv_duplicate_binder);
        mDuplicateTv.setOnClickListener(this);
        mDeleteTv = (TextView) view.findViewById(R.id.tv_delete_binder);
        mDeleteTv.setOnClickListener(this);
        mArrowIv = (ImageView) view.findViewById(R.id.iv_arrow);
        mDividerView = view.findViewById(R.id.divider_view);

        // A new members adapter replaces the one built in onCreate each time the view is created,
        // so a recreated view shows no members until the presenter calls showMemberList again.
        mMembersAdapter = new MemberGroupAdapter(ApplicationDelegate.getInstance().getApplication());
        mMemberGroupContainer = (LinearLayout) view.findViewById(R.id.layout_members);
        mBotsContainer = (LinearLayout) view.findViewById(R.id.layout_bots);
        mTableView = (ListViewLayout) view.findViewById(R.id.tableView);
        // Table cell taps arrive at onCellClick, which does nothing in this class.
        mTableView.setOnCellClickListener(this);

        // The presenter is null after onDestroyView, so a view rebuilt from the back stack gets a
        // fresh one here; onViewCreate attaches this view and checkExistBots asks whether bots
        // exist, with the answer delivered to existBots.
        if (mPresenter == null) {
            mPresenter = new BinderSettingsPresenterImpl();
            mPresenter.initialize(getArgumentVO());
        }
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
            mPresenter.checkExistBots();
        }

        // The event bus registration lasts as long as the view; onDestroyView unregisters before
        // the presenter is dropped.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onBinderLoadSuccess() {

        // The info table is built only after the binder has loaded; updateCategory calls before
        // this point are ignored.
        binderInfoAdapter = getAdapter();
        mTableView.setAdapter(binderInfoAdapter);

        // The edit arrow beside the title is shown only to the owner, matching the owner check in
        // onClick; the presenter is cast to BinderSettingsProvider here and elsewhere for owner
        // and email checks.
        if (mPresenter != null) {
            boolean isOwner = ((BinderSettingsProvider) mPresenter).isBinderOwner();
            mArrowIv.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The adapter receives every member plus optional Invite and "See all" sentinel items, but
     * only the first slots are drawn. Example: 8 members with inviting allowed give 10 adapter
     * items; allMembersCount becomes 1 + 5 = 6, so renderMemberViews(6) draws positions 0 to 5 and
     * then the last position, 9. With 3 members and no invite, the count is 3 and all three are
     * drawn with nothing appended. The header always shows the full member count, 8 in the first
     * case.
     */
    @Override
    public void showMemberList(List<BinderMember> memberList, boolean inviteEnabled) {

        if (mMembersAdapter != null) {
            members = memberList;
            mMembersAdapter.clear();
            // Drawables of the old avatar views are released before the adapter is refilled.
            AndroidUtils.unbindDrawables(mMemberGroupContainer);

            // Conversations use member type 0, and invites there also need the individual-chat
            // invite flag; other binders use member type 1.
            if (mUserBinder != null && mUserBinder.isConversation()) {
                mMembersAdapter.setMemberType(0);
                inviteEnabled = inviteEnabled && Flaggr.getInstance().isEnabled(R.bool.enable_invite_for_individual_chat);
            } else {
                mMembersAdapter.setMemberType(1);
            }

            if (memberList != null) {
                mMembersAdapter.addAll(memberList);

                int displayMembersCount = memberList.size(); // Actual members without "See all" and "Invite"
                int allMembersCount = 0; // All members with "See all" and "Invite"
                // Show "Invite".
                if (privileges == null) {
                    privileges = mPresenter.getBinderMemberPrivileges();
                }
                if (inviteEnabled && privileges != null && privileges.canInviteMembers()) {
                    mMembersAdapter.add(MemberGroupAdapter.mock_invite);
                    allMembersCount++;
                }
                // More than five members adds the "See all" sentinel and caps the drawn members at
                // five; exactly five members shows all five with no sentinel.
                if (displayMembersCount > maxVisibleMembers) {
                    mMembersAdapter.add(MemberGroupAdapter.mock_see_all_members);
                    displayMembersCount = maxVisibleMembers;
                }

                allMembersCount += displayMembersCount;

                // Sorting runs after the sentinels are added, so the adapter's sort decides their
                // positions; renderMemberViews treats the last position as the trailing item.
                mMembersAdapter.sort();

                renderMemberViews(allMembersCount);

                if (mMembersCountTv != null) {
                    mMembersCountTv.setText(getString(R.string.Members_x, memberList.size()));
                }
            }
        }
    }

    @Override
    public void showBinderEmail(String binderEmail) {
        // Opens BinderEmailFragment with the address passed under the "binder_email" argument.
        BinderEmailFragment fragment = new BinderEmailFragment();
        Bundle args = new Bundle();
        args.putString("binder_email", binderEmail);
        UIDevice.pushFragment(getActivity(), fragment, args, true);
    }

    @Override
    public void onCellClick(View v, IndexPath path) {

    }

    @Override
    public void onDestroyView() {
        // Unregistering and cleanup come before super; with the presenter set to null, later
        // callbacks such as onActivityResult, onBackStackChanged and menu actions skip it until
        // onViewCreated makes a new one.
        BusProvider.getInstance().unregister(this);

        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes return an InviteesVO under InviteesVO.KEY; the flag passed to invite
        // is false for people and true for bots. Cancelled results or null data do nothing, and
        // results arriving while the presenter is null are dropped.
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_INVITE_TO_BINDER:
                if (resultCode != Activity.RESULT_OK)
                    break;
                if (data != null) {
                    InviteesVO inviteesVO = data.getParcelableExtra(InviteesVO.KEY);
                    if (mPresenter != null)
                        mPresenter.invite(inviteesVO, false);
                }
                break;
            case AppDefs.REQUEST_CODE_ADD_BOT_TO_BINDER:
                if (resultCode != Activity.RESULT_OK)
                    break;
                if (data != null) {
                    InviteesVO inviteesVO = data.getParcelableExtra(InviteesVO.KEY);
                    if (mPresenter != null)
                        mPresenter.invite(inviteesVO, true);
                }
                break;
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootFragment) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The action bar shows no left button and a Close button on the right; the title
                // is set only when a binder was unwrapped.
                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
                if (mUserBinder != null)
                    actionBarView.setTitle(BinderUtil.getDisplayTitle(mUserBinder));
            }
        };
    }

    @Override
    public void onBackStackChanged() {
        if (mPresenter != null)
            mPresenter.onBackStackChanged();
    }

    /**
     * Bot views are recognised by their tag type and handled first; the Add sentinel is matched by
     * identity and opens the bot picker. Member sentinels are also matched with ==, so only the
     * adapter's own Invite and "See all" objects trigger those actions, and every other tagged
     * member goes to handleMemberClick.
     */
    protected void onItemClick(View v) {
        if (mBotsContainer != null && v.getTag() instanceof BotsAdapter.ViewHolder) {
            BotsAdapter.ViewHolder viewHolder = (BotsAdapter.ViewHolder) v.getTag();
            if (viewHolder == null)
                return;

            if (viewHolder.mUserTag == BotsAdapter.mock_add) {
                clickOnAdd(v);
                return;
            }

            if (mBotsAdapter != null) {
                BinderMember member = viewHolder.mUserTag;
                if (member != null) {
                    handleMemberClick(v, member);
                    return;
                }
            }
        }

        if (mMemberGroupContainer != null) {
            MemberGroupAdapter.ViewHolder viewHolder = (MemberGroupAdapter.ViewHolder) v.getTag();
            if (viewHolder == null)
                return;

            if (viewHolder.mUserTag == MemberGroupAdapter.mock_invite) {
                clickOnInvite(v);
            } else if (viewHolder.mUserTag == MemberGroupAdapter.mock_see_all_members) {
                showAllMembers();
            } else {
                if (mMembersAdapter != null) {
                    BinderMember member = viewHolder.mUserTag;
                    if (member != null) {
                        handleMemberClick(v, member);
                    }
                }
            }
        }
    }

    /**
     * Owners, the signed-in user's own personal entry, and every member of a binder the user
     * cannot write open the profile directly, except members with login type 100, for whom nothing
     * happens; all other members get the role popup menu.
     */
    private void handleMemberClick(View view, BinderMember member) {
        if (member == null) {
            return;
        }
        boolean isEditAllowed = (mUserBinder != null && mUserBinder.canWrite());
        boolean isOwnerOrAdmin = member.isOwner() || (member.isPersonal() && member.isMyself());
        // IF member is owner or current-logged-in user then just open the user-profile
        if (isOwnerOrAdmin || !isEditAllowed) {
            if (member.getLoginType() != 100) {
                openMemberProfile(member);
            }
        } else {
            // show context menu
            showMemberPopupMenu(view, member);
        }
    }

    /**
     * Subclass value sent as "invite_type" to the invite screen and to member profiles.
     */
    protected abstract int getInviteType();

    /**
     * Nothing happens when the presenter is gone or the email is unverified. The presenter gets
     * the first chance through handleInviteMembers, and the invite activity starts only when that
     * returns false; org_member_only carries whether the binder is restricted, and the result
     * returns under REQUEST_CODE_INVITE_TO_BINDER.
     */
    protected void clickOnInvite(View v) {
        if (mPresenter != null) {
            // check if email is not verified then simply navigate to resend email verification dialog
            if (((BinderSettingsProvider) mPresenter).isEmailVerified()) {
                if (!mPresenter.handleInviteMembers()) {
                    Bundle args = new Bundle();
                    args.putInt("invite_type", getInviteType());
                    args.putBoolean("org_member_only", mUserBinder.isRestricted());
                    UIDevice.showAdaptiveUIForResult(getActivity(), this, AppDefs.REQUEST_CODE_INVITE_TO_BINDER, Navigator.getActivity(Navigator.INVITE_ACTIVITY), null, args);
                }
            }
        }
    }

    /**
     * Opens BotListFragment in a stack activity for a result with empty arguments; picked bots
     * come back under REQUEST_CODE_ADD_BOT_TO_BINDER. The presenter check only gates the launch.
     */
    protected void clickOnAdd(View v) {
        if (mPresenter != null) {
            Bundle args = new Bundle();
            UIDevice.showAdaptiveUIForResult(getActivity(), this, AppDefs.REQUEST_CODE_ADD_BOT_TO_BINDER, Navigator.getActivity(Navigator.STACK_ACTIVITY), BotListFragment.class.getName(), args);
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks are routed by view id: the right text button hides the keyboard and calls onDone,
        // duplicate first requires write access and otherwise shows an alert, delete goes to the
        // presenter, and the title area opens the editor.
        int id = v.getId();

        if (id == R.id.btn_right_text) {
            AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getInstance().getApplication(), v);
            onDone();
        } else if (id == R.id.tv_duplicate_binder) {
            if (checkWriteAndAlert(getActivity())) {
                clickOnDuplicateBinder();
            }
        } else if (id == R.id.tv_delete_binder) {
            clickOnDelBinder();
        } else if (id == R.id.layout_binder_name) {
            // Without a presenter the editor is allowed; with one, only the binder owner gets it.
            boolean isOwner = true; // Allow it to show up firstly
            if (mPresenter != null) {
                isOwner = ((BinderSettingsProvider) mPresenter).isBinderOwner();
            }
            if (isOwner) {
                showBinderInfoEditor();
            }
        }
    }

    /**
     * To change binder title and description
     */
    private void showBinderInfoEditor() {
        // The editor receives a fresh VO copy of the binder under ARGUMENT_VO and is pushed with
        // the tag "binder_info_edit_fragment".
        BinderInfoEditFragment fragment = new BinderInfoEditFragment();
        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(mUserBinder);
        args.putParcelable(ARGUMENT_VO, Parcels.wrap(binderVO));
        UIDevice.pushFragment(getActivity(), fragment, args, true, "binder_info_edit_fragment");
    }

    protected void clickOnDelBinder() {
        if (mPresenter != null)
            mPresenter.onDeleteBinder();
    }

    protected void onBinderCoverChanged(String path) {

    }

    /**
     * For a writable binder this does nothing in this class; subclasses can override it.
     */
    protected void onDone() {
        // If the binder is not editable, clicking done just closes the page.
        if (!mUserBinder.canWrite()) {
            close();
            return;
        }
    }

    /**
     * Returns null when there are no arguments; otherwise the unwrapped argument is cast straight
     * to UserBinderVO.
     */
    private UserBinderVO getArgumentVO() {
        if (getArguments() == null) {
            return null;
        } else {
            Object object = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_VO));
            return (UserBinderVO) object;
        }
    }

    /**
     * Show all members
     */
    private void showAllMembers() {
        // renderMemberViews(count - 1) draws positions 0 through count - 2 and skips the last one,
        // the position treated as "See all"; with 10 items, 9 views are drawn.
        if (mMembersAdapter == null || mMemberGroupContainer == null) {
            return;
        }
        renderMemberViews(mMembersAdapter.getCount() - 1);
    }

    /**
     * The strip is rebuilt from scratch: the first lastVisibleMemberIndex positions are drawn and
     * the adapter is told the index of the last one. The final position is appended only when
     * lastVisibleMemberIndex < count - 1; with 7 items and 5 drawn, position 6 is added, while
     * with 4 items and 4 drawn nothing is added.
     */
    private void renderMemberViews(int lastVisibleMemberIndex) {
        if (mMembersAdapter == null || mMemberGroupContainer == null) {
            return;
        }
        mMemberGroupContainer.removeAllViews();
        int allMembersCount = mMembersAdapter.getCount();
        mMembersAdapter.setLastMembersIndex(lastVisibleMemberIndex - 1);

        // Add avatar view
        for (int i = 0; i < lastVisibleMemberIndex; i++) {
            addMemberView(i);
        }

        // Add "See all" view.
        if (lastVisibleMemberIndex < allMembersCount - 1) {
            addMemberView(allMembersCount - 1);
        }
    }

    /**
     * Add member view to grid.
     */
    private void addMemberView(int position) {
        // Out-of-range positions are ignored; each view is built fresh with no convert view and
        // appended at the end with the shared listener.
        if (mMembersAdapter == null) {
            return;
        }

        int count = mMembersAdapter.getCount();
        if (position < 0 || position >= count) {
            return;
        }

        View view = mMembersAdapter.getView(position, null, mMemberGroupContainer);
        view.setOnClickListener(itemClickListener);
        mMemberGroupContainer.addView(view, mMemberGroupContainer.getChildCount());
    }

    @Override
    public void updateCategory(UserCategory category) {
        // Ignored until the info table adapter exists; otherwise stores the category and refreshes
        // the category title shown in the table.
        if (binderInfoAdapter == null) return;
        mSelectCategory = category;
        binderInfoAdapter.setCategoryTitle(BinderUtil.getCategoryDisplayTitle(category));
        if (mTableView != null) {
            mTableView.notifyDataSetChanged();
        }
    }

    /**
     * Menu item ids are the string resource ids added by buildMemberMenu, so the listener matches
     * on them; Make Editor goes through toggleEditorRole because it also demotes delegates.
     * Returning false leaves the event to default handling.
     */
    private void showMemberPopupMenu(View view, final BinderMember m) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        buildMemberMenu(popupMenu.getMenu(), m);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.string.Profile) {
                    openMemberProfile(m);
                } else if (R.string.Make_Viewer == itemId) {
                    makeViewer(m);
                } else if (R.string.Make_Editor == itemId) {
                    toggleEditorRole(m);
                } else if (R.string.Remove == itemId) {
                    showRemoveMemberDialog(m);
                } else if (itemId == R.string.Reinvite) {
                    reinvite(m);
                } else if (R.string.FR_Make_Delegate == itemId) {
                    makeDelegate(m);
                } else if (R.string.Make_Owner == itemId) {
                    transferOwnership(m);
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onClickPositive(AlertDialogFragment dlg) {
        // Only the remove-member dialog is handled; the member is rebuilt from the VO, which holds
        // only the id and object id set in showRemoveMemberDialog.
        String tag = dlg.getTag();
        if ("remove_member_dlg".equals(tag)) {
            Bundle args = dlg.getArguments();
            if (args != null) {
                Object object = Parcels.unwrap(args.getParcelable("entity"));
                if (object instanceof BinderMemberVO) {
                    BinderMember member = ((BinderMemberVO) object).toBinderMember();
                    if (mPresenter != null) {
                        mPresenter.removeMember(member);
                    }
                }
            }
        }
    }

    private void showRemoveMemberDialog(BinderMember member) {
        if (member == null) {
            return;
        }
        // This fragment listens to both buttons; the member's identity travels in the dialog
        // extras under "entity", and the "remove_member_dlg" tag is what onClickPositive matches.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String msg = ApplicationDelegate.getString(R.string.Msg_remove_member, UserNameUtil.getDisplayName(member));
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.NO, this);
        BinderMemberVO memberVO = new BinderMemberVO();
        memberVO.setItemId(member.getId());
        memberVO.setObjectId(member.getObjectId());

        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(memberVO));

        builder.setExtras(args);
        super.showDialog(builder.create(), "remove_member_dlg");
    }

    private void makeViewer(BinderMember member) {
        if (mPresenter != null) {
            mPresenter.makeAsViewer(member);
        }
    }

    /**
     * Members with login type 100 get only Remove. Otherwise Profile comes first, titled Team
     * Profile for team members. Role items appear only outside chats or in chats with more than
     * two members: Make Owner for an owner acting on a non-pending member of the same non-empty
     * org, Make Editor and Make Viewer on a delegate only for the owner, and for editors or
     * viewers the opposite role plus Make Delegate when the owner's profile has delegates and the
     * member is not a team. Pending status 10 adds Reinvite, and Remove is offered unless a
     * non-owner looks at a delegate.
     */
    private void buildMemberMenu(Menu menu, BinderMember m) {
        if (m == null) {
            return;
        }
        if (m.getLoginType() == 100) {
            menu.add(Menu.NONE, R.string.Remove, Menu.NONE, R.string.Remove);
            return;
        }
        UserTeam team = m.getTeam();
        int profileTitle = (team != null) ? R.string.Team_Profile : R.string.Profile;
        menu.add(Menu.NONE, R.string.Profile, Menu.NONE, profileTitle);
        boolean isPending = (m != null && m.getStatus() == 10);
        boolean isOwner = false;
        if (mPresenter != null) {
            isOwner = ((BinderSettingsProvider) mPresenter).isBinderOwner();
        }
        boolean isChat = mUserBinder.isConversation();
        if (!isChat || mUserBinder.getMemberCount() > 2) {
            if (!isPending
                    && isOwner
                    && !StringUtils.isEmpty(m.getOrgId())
                    && !StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())
                    && m.getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                menu.add(Menu.NONE, R.string.Make_Owner, Menu.NONE, R.string.Make_Owner);
            }

            if (m.isDelegate()) {
                if (isOwner) {
                    menu.add(Menu.NONE, R.string.Make_Editor, Menu.NONE, R.string.Make_Editor);
                    menu.add(Menu.NONE, R.string.Make_Viewer, Menu.NONE, R.string.Make_Viewer);
                }
            } else if (m.isEditor()) {
                if (isOwner && MyProfileInteractorImpl.getInstance().hasDelegate() && !m.isTeam()) {
                    menu.add(Menu.NONE, R.string.FR_Make_Delegate, Menu.NONE, R.string.FR_Make_Delegate);
                }
                menu.add(Menu.NONE, R.string.Make_Viewer, Menu.NONE, R.string.Make_Viewer);
            } else if (m.isViewer()) {
                if (isOwner && MyProfileInteractorImpl.getInstance().hasDelegate() && !m.isTeam()) {
                    menu.add(Menu.NONE, R.string.FR_Make_Delegate, Menu.NONE, R.string.FR_Make_Delegate);
                }
                menu.add(Menu.NONE, R.string.Make_Editor, Menu.NONE, R.string.Make_Editor);
            }
        }

        if (isPending) {
            menu.add(Menu.NONE, R.string.Reinvite, Menu.NONE, R.string.Reinvite);
        }
        if (isOwner || !m.isDelegate()) {
            menu.add(Menu.NONE, R.string.Remove, Menu.NONE, R.string.Remove);
        }
    }

    private void reinvite(BinderMember m) {
        if (mPresenter != null) {
            mPresenter.reinvite(m);
        }
    }

    /**
     * For a delegate, Make Editor clears the delegate role through makeAsDelegate(member, false)
     * instead of calling makeAsEditor.
     */
    private void toggleEditorRole(BinderMember member) {
        if (mPresenter != null) {
            if (member.isDelegate()) {
                mPresenter.makeAsDelegate(member, false);
            } else {
                mPresenter.makeAsEditor(member);
            }
        }
    }

    private void makeDelegate(BinderMember member) {
        if (mPresenter != null) {
            mPresenter.makeAsDelegate(member, true);
        }
    }

    private void transferOwnership(final BinderMember member) {
        // Ownership moves only after the user confirms in the dialog; cancelling does nothing.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Confirm), ApplicationDelegate.getString(R.string.You_will_lose_owner_privileges_after_transferring_ownership_Do_you_want_to_proceed), R.string.Transfer, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                if (mPresenter != null) {
                    mPresenter.makeAsOwner(member);
                }
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * The presenter can take over opening the profile; otherwise the user-profile feature flag
     * must be on. Team members open a read-only TeamProfileFragment built from the team's ids, or
     * nothing if the team is missing; other members open BinderMemberProfileFragment with the
     * subclass invite type.
     */
    private void openMemberProfile(BinderMember member) {
        if (mPresenter != null && mPresenter.handleClickOnProfile(member))
            return;

        if (!Flaggr.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        Bundle args = new Bundle();
        if (member.isTeam()) {
            UserTeam team = member.getTeam();
            if (team != null) {
                EntityVO vo = new EntityVO();
                vo.setObjectId(team.getObjectId());
                vo.setItemId(team.getId());
                args.putParcelable("vo", Parcels.wrap(vo));
                args.putBoolean("read_only", true);
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamProfileFragment.class.getName(), args, "team_profile_fragment", false);
            }
        } else {
            EntityVO vo = new EntityVO();
            vo.setObjectId(member.getObjectId());
            vo.setItemId(member.getId());
            args.putParcelable("vo", Parcels.wrap(vo));
            args.putInt("invite_type", getInviteType());
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderMemberProfileFragment.class.getName(), args);
        }
    }

    @Override
    public void onDuplicateBinderSuccess() {
        UIDevice.showToastMessageCenter(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Copy_Done));
    }

    @Override
    public void navigateToTimeLine() {
        Navigator.navigateToTimeline(getContext(), null);
    }

    @Override
    public void onInviteSentSuccess() {
        Log.i(logTag, "onInviteSentSuccess");
    }

    @Override
    public void onInviteSentFailed(int code, String message) {
        Log.e(logTag, "onInviteSentFailed: errorCode={}, message={}", code, message);
    }

    @Override
    public void showPendingInviteTip() {
        UIDevice.showLongToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    /**
     * Returns true for writable binders; otherwise shows an alert naming the binder and returns
     * false.
     */
    public boolean checkWriteAndAlert(Context context) {
        if (!mUserBinder.canWrite()) {
            String msg = context.getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, getBinderName());
            MXAlertDialog.showAlert(context, msg, null);
            return false;
        }
        return true;
    }

    public String getBinderName() {
        return BinderUtil.getDisplayTitle(mUserBinder);
    }

    public void clickOnDuplicateBinder() {
        // The copy name is formatted from the _s_Copy string with the binder's raw name, not its
        // display title; duplication is requested only when that name is non-empty and the
        // presenter is alive.
        String name = getString(R.string._s_Copy, mUserBinder.getName());
        if (mPresenter != null && !TextUtils.isEmpty(name)) {
            mPresenter.duplicateBinder(name);
        }
    }

    /**
     * The entry condition reduces to botsExist or a non-empty list, and the list must be non-null.
     * The section is cleared and rebuilt on each call; the count label shows only for a non-empty
     * list, and the container is made visible whenever the label view exists.
     */
    @Override
    public void showBotsList(List<BinderMember> binderMembers, boolean inviteEnabled) {
        bots = binderMembers;
        if (!botsExist && binderMembers.size() > 0 || botsExist) {
            if (mBotsAdapter != null) {
                mBotsAdapter.clear();

                AndroidUtils.unbindDrawables(mBotsContainer);
                mBotsContainer.removeAllViews();
                if (mBotsCountTv != null) {
                    mBotsCountTv.setVisibility(binderMembers.size() > 0 ? View.VISIBLE : View.GONE);

                    mBotsContainer.setVisibility(View.VISIBLE);
                    mBotsCountTv.setText(getString(R.string.BOTS_x, binderMembers.size()).toUpperCase());
                }

                List<BinderMember> botList = new ArrayList<>();
                // An Add sentinel leads the list only for a non-conversation binder the user can
                // write whose owner has an org id equal to the signed-in user's; for example, 2
                // bots there give 3 views with Add first, and the label shows a count of 2.
                if (!mUserBinder.isConversation() && mUserBinder.canWrite() && mUserBinder.getOwner().getOrgId() != null && mUserBinder.getOwner().getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                    botList.add(BotsAdapter.mock_add);
                }
                botList.addAll(binderMembers);

                mBotsAdapter.addAll(botList);
                // The divider is shown only when nothing is drawn, that is, no bots and no Add
                // item.
                if (botList.size() == 0) {
                    mDividerView.setVisibility(View.VISIBLE);
                } else {
                    mDividerView.setVisibility(View.GONE);
                    for (int i = 0; i < botList.size(); i++) {
                        View view = mBotsAdapter.getView(i, null, mBotsContainer);
                        view.setOnClickListener(itemClickListener);
                        mBotsContainer.addView(view, mBotsContainer.getChildCount());
                    }
                }
            }
        }
    }

    @Override
    public void existBots(boolean hasBot) {
        botsExist = hasBot;
        if (!hasBot && mBotsContainer != null && bots.size() == 0) {
            mBotsCountTv.setVisibility(View.GONE);
            mBotsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBinderMemberPrivileges() {
        if (mPresenter != null) {
            privileges = mPresenter.getBinderMemberPrivileges();

            if (privileges != null && privileges.canInviteMembers()) {
                showMemberList(members, privileges.canInviteMembers());
            }
        }
    }
}
