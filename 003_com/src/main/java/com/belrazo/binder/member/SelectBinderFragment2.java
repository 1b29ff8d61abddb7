/*
 * Lists selectable boards from UserContactModel in a multi-choice list with a search filter. The
 * right action bar button sends the checked boards to InviteTeamModel, posts a message, closes the
 * activity and shows a toast when anything was checked. The adapter is built and filled in
 * onCreate and attached in onViewCreated. While the list scrolls, the adapter switches to section
 * mode, in which rows bind without image URLs, and it goes back to full images when scrolling
 * stops. The right button shows only while at least one row is checked, using the action bar saved
 * when the bar is configured.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.InviteTeamModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for selecting binders
 */

public class SelectBinderFragment2 extends BaseListFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, ActionBarProvider {
    private EditText searchEditText;
    private MemberListAdapter participantAdapter;
    /**
     * Saved in configure so that item clicks can toggle the Invite button; while it is null,
     * clicks leave the bar alone.
     */
    private ActionBarView actionBarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        participantAdapter = new MemberListAdapter(getActivity()) {
            @Override
            protected void bindView(View view, Context context, int position) {
                // A null item binds nothing, so the row keeps whatever its recycled view last
                // showed.
                BoardItem3 item = super.getItem(position);
                if (item == null) {
                    return;
                }
                MemberViewHolder vh = (MemberViewHolder)view.getTag();

                // Display name for the row; a null or empty value becomes an empty string so
                // setText always gets text.
                String email = BinderDisplayUtils.getBoardItemName(item);
                if(TextUtils.isEmpty(email)) {
                    email = "";
                }
                vh.name.setText(email);

                String binderIconUrl = item.getThumbnailUrl();
                // Template boards get a 25dp corner radius. When not scrolling, they show the
                // first other member's 2x profile picture instead of the board thumbnail; if no
                // member has one, the thumbnail URL is kept.
                if(item.isTemplate()) {
                    vh.avatar.setCornerRadius(AppUtils.dpToPx(ApplicationDelegate.getContext(), 25));
                    if(!super.isShowSections()) {
                        List<UserProfile> members = item.getMembers();
                        // use the avatar of the first other member that has one
                        for(UserProfile user:members) {
                            // Skips null entries and the current user, so the picture always
                            // belongs to someone else.
                            if(user == null || user.isSelf())
                                continue;

                            URI avatarUri = user.getProfileImage2xUri();
                            if(avatarUri != null) {
                                binderIconUrl = avatarUri.getPath();
                                break;
                            }
                        }

                        ImageLoader.loadUserAvatar(vh.avatar, binderIconUrl);
                    } else {
                        ImageLoader.loadUserAvatar(vh.avatar, null);
                    }
                } else {
                    // While sections are shown, that is during scrolling, no URL is passed, so
                    // rows bound mid-scroll carry no thumbnail until the idle refresh.
                    if(super.isShowSections()) {
                        ImageLoader.loadTeamThumbnail(vh.avatar, null, item.isArchived());
                    } else {
                        ImageLoader.loadTeamThumbnail(vh.avatar, binderIconUrl, item.isArchived());
                    }
                }
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int layout) {
                // Rows are inflated without a parent, so the minimum height and avatar size are
                // set in code here rather than taken from the layout.
                View v = LayoutInflater.from(context).inflate(R.layout.checkable_binder_list_item, null);
                MemberViewHolder vh = new MemberViewHolder();
                vh.avatar = (RoundedImageView)v.findViewById(R.id.image);
                vh.name = (TextView)v.findViewById(R.id.title);
                vh.name.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                vh.name.setTextColor(context.getResources().getColor(R.color.uitableview_text_color_selector));
                v.setMinimumHeight(AppUtils.dpToPx(context, 60));
                //make size of avatar image to 48dp
                int size = AppUtils.dpToPx(ApplicationDelegate.getContext(), 48);
                // Replaces the avatar's layout params with a fixed 48dp square, converted from dp
                // so its physical size is the same on any screen density.
                vh.avatar.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                v.setTag(vh);
                ViewRecycler.registerView(this, v);
                return v;
            }
        };
        // Fills the adapter here, before any view exists, so the list already has data when it is
        // attached in onViewCreated.
        refreshBinderList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
        TextView labelTopic = (TextView) view.findViewById(R.id.label_topic);
        labelTopic.setVisibility(View.GONE);
        searchEditText = (EditText)view.findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnFocusChangeListener(this);

        // Any non-idle state turns section mode on without a refresh, so only rows bound from then
        // on change. Idle turns it off and notifies, so the visible rows are rebound with real
        // images.
        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;

                if (participantAdapter == null)
                    return;

                if(this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    participantAdapter.setShowSections(false);
                    participantAdapter.notifyDataSetChanged();
                }
                else {
                    participantAdapter.setShowSections(true);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });
        super.setListAdapter(participantAdapter);
        // Multiple choice makes the ListView track checked positions, which onClick reads back.
        super.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_left_text) {
            AppUtils.finishActivity(getActivity());
        } else if(id == R.id.btn_right_text) {
            if (participantAdapter == null)
                return;

            List users = new ArrayList();
            // The array can also keep positions that were later unchecked, stored with the value
            // false; the valueAt test skips those.
            SparseBooleanArray checkedItems = super.getListView().getCheckedItemPositions();
            int size = checkedItems.size();
            for (int i = 0; i < size; i++) {
                if (checkedItems.valueAt(i)) {
                    int pos = checkedItems.keyAt(i);
                    users.add(participantAdapter.getItem(pos));
                }
            }

            // The model call, finishing the activity and the message run for any selection, empty
            // included; only the toast depends on something having been checked.
            InviteTeamModel.getInstance().inviteMembers(users);
            AppUtils.finishActivity(getActivity());

            EventBus.getInstance().post(new Message(212));

            if(!users.isEmpty())
                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Send_successfully);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (participantAdapter != null) {
            // Each keystroke re-filters the list by the current text; clearing the text also hides
            // the keyboard.
            participantAdapter.setConstraint(s.toString()); // filter the binder list
            participantAdapter.applyFilter();
            if(TextUtils.isEmpty(s)) {
                AppUtils.hideSoftKeyboard(getActivity(), searchEditText);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ListView updates the row's check state before calling this method, so the count already
        // includes this tap.
        boolean hasChecked = (l.getCheckedItemCount() > 0) ? true : false;
        if (actionBarView != null) {
            if (hasChecked) {
                actionBarView.showRightButtonAsNormal(R.string.Invite);
            } else {
                actionBarView.hideRightButton();
            }
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isLandscape) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select_binder);
                actionBarView.showDefaultBackButton(R.string.Back);
                // Keeps the configured bar so onListItemClick can show or hide the Invite button
                // later.
                SelectBinderFragment2.this.actionBarView = actionBarView;
            }
        };
    }

    private void refreshBinderList() {
        // Does nothing once the fragment is detached.
        if (super.isDetached())
            return;

        List<? extends BoardItem3 > users = UserContactModel.getInstance().getSelectableUsers(false, false, null);
        if (participantAdapter != null) {
            // Notifications are switched off while the list is cleared, refilled and sorted by
            // date; one explicit notify then shows the final order.
            participantAdapter.setNotifyOnChange(false);
            participantAdapter.clear();
            participantAdapter.addAll(users);
            participantAdapter.sortByDate();
            participantAdapter.notifyDataSetChanged();
        }
    }
}
