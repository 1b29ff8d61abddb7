/*
 * Shows a binder's member requests as a list with approve and deny buttons on each row, plus a bar
 * menu to approve or deny all at once. onCreate builds the presenter from the UserBinderVO
 * argument and caches the display title. onViewCreated attaches the adapter and hands the fragment
 * to the presenter, which then pushes feeds in through setListItems, notifyItemsCreated and
 * notifyItemsUpdated. Row buttons and menu items turn user actions back into presenter calls, one
 * per feed. setListItems, notifyItemsCreated, notifyItemsUpdated, approveAll and denyAll are
 * synchronized on the fragment, since all of them read or change the adapter.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingButton;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class MemberRequestsFragment extends MvpFragment<MemberRequestsPresenter> implements MemberRequestsView, SimpleBarConfigurationFactory, View.OnClickListener {

    /**
     * Display title of the binder, filled once in onCreate and inserted into every row message;
     * never null once onCreate has finished.
     */
    private String title;
    private ListView listView;
    /**
     * Created in onViewCreated; until then the presenter callbacks below see null and do nothing.
     */
    private MemberRequestsAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before the arguments are read, so getBinder below can still be
        // called when no VO was passed; in that case initialize is skipped and getBinder returns
        // null.
        mPresenter = new MemberRequestsPresenterImpl();
        UserBinderVO vo = null;
        if (getArguments() != null) {
            // The VO travels as a Parceler-wrapped Parcelable under the key UserBinderVO, and
            // Parcels.unwrap restores the object.
            Parcelable parcel = getArguments().getParcelable("UserBinderVO");
            vo = Parcels.unwrap(parcel);
        }
        if (vo != null) {
            mPresenter.initialize(vo);
        }

        title = BinderUtil.getDisplayTitle(mPresenter.getBinder());
        // A null title falls back to an empty string, so the format calls in the row binder never
        // receive null for it.
        if (title == null) {
            title = "";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member_requests, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new MemberRequestsAdapter(getContext());
        listView.setAdapter(adapter);
        // This must come after the adapter is set. The presenter starts the pending-invite
        // subscription here and sends its result straight to setListItems, which ignores the data
        // while adapter is null.
        mPresenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean reset) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.FR_Member_Requests);
                actionBarView.showDefaultBackButton(R.string.Back);
                actionBarView.showRightButtonAsImage(R.drawable.button_more);
            }
        };
    }

    @Override
    public synchronized void setListItems(List<BinderFeed> items) {
        // Null items, or an adapter not yet created, make the call a no-op.
        if (adapter != null && items != null) {
            // Notification is turned off during the loop and back on afterward, with one explicit
            // notifyDataSetChanged at the end, so the whole batch triggers a single refresh.
            adapter.setNotifyOnChange(false);
            for (BinderFeed feed : items) {
                // Only feeds with status 10 are added; for example, feeds with statuses 10, 20, 10
                // add the first and third. Items are appended to what the adapter already holds,
                // not swapped in for it.
                if (feed.getStatus() == 10) {
                    adapter.add(feed);
                }
            }
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void notifyItemsCreated(List<BinderFeed> items) {
        if (adapter != null) {
            // Unlike setListItems, created feeds are added without a status check.
            adapter.addAll(items);
        }
    }

    @Override
    public void close() {
        // Closing is delegated to UIDevice with the hosting activity; the presenter also calls
        // this when the user's role in the binder changes.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public synchronized void notifyItemsUpdated(List<BinderFeed> items) {
        if (adapter != null) {
            // Only a redraw is requested and the items argument is not read, so rows show whatever
            // state the feed objects in the adapter now carry.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            close();
        } else if (id == R.id.btn_right_image) {
            showMenu(v);
        }
    }

    private void showMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids 0 and 1 are the item ids given in the add calls below; any other id falls
                // through. Returning false reports the click as not consumed.
                switch (item.getItemId()) {
                    case 0:
                        approveAll();
                        break;
                    case 1:
                        denyAll();
                        break;
                }
                return false;
            }
        });
        // The second argument is the item id, the value the listener above switches on.
        popupMenu.getMenu().add(0, 0, 0, R.string.FR_Approve_All);
        popupMenu.getMenu().add(0, 1, 0, R.string.FR_Deny_All);
        popupMenu.show();
    }

    private synchronized void denyAll() {
        // Collects every adapter row with status 10 and passes that list on; the presenter then
        // makes one deny call per feed. With no adapter, the presenter still gets an empty list.
        List<BinderFeed> items = new ArrayList<>();
        if (adapter != null) {
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                BinderFeed item = adapter.getItem(i);
                if (item != null && item.getStatus() == 10) {
                    items.add(item);
                }
            }
        }

        if (mPresenter != null) {
            mPresenter.denyAllRequests(items);
        }
    }

    private synchronized void approveAll() {
        // Same collection as denyAll, but sent to the approve path; rows with any other status are
        // skipped, so requests that were already handled are not sent again.
        List<BinderFeed> items = new ArrayList<>();
        if (adapter != null) {
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                BinderFeed item = adapter.getItem(i);
                if (item != null && item.getStatus() == 10) {
                    items.add(item);
                }
            }
        }

        if (mPresenter != null) {
            mPresenter.approveAllRequests(items);
        }
    }

    /**
     * Single-row deny from a row button; a null presenter makes it a no-op, and approveRequest
     * below works the same way.
     */
    private void denyRequest(BinderFeed feed) {
        if (mPresenter != null) {
            mPresenter.denyInviteRequest(feed);
        }
    }

    private void approveRequest(BinderFeed feed) {
        if (mPresenter != null) {
            mPresenter.approveInviteRequest(feed);
        }
    }

    /**
     * Row views are built once in newView and reused; bindView fills them with the feed at the
     * given position.
     */
    private class MemberRequestsAdapter extends EnhancedArrayAdapter<BinderFeed> {

        public MemberRequestsAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder();
            // Inflated without a parent, so layout attributes on the XML root are not applied
            // against the list.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.item_member_requests, null);

            holder.message = (TextView) view.findViewById(R.id.tv_content);
            holder.approveButton = (BrandingButton) view.findViewById(R.id.btn_approve);
            holder.denyButton = (Button) view.findViewById(R.id.btn_deny);

            // The holder rides on the view's tag, so bindView can recover the row's widgets
            // without calling findViewById again.
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            BinderFeed feed = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(feed);
        }

        /**
         * Holds a row's widgets and acts as the click listener for its two buttons; the feed a
         * button acts on is kept in that button's tag.
         */
        private class ViewHolder implements View.OnClickListener {
            TextView message;
            BrandingButton approveButton;
            Button denyButton;

            void bind(final BinderFeed feed) {
                // A null feed leaves the row exactly as it was.
                if (feed == null) {
                    return;
                }

                String actorName = BinderFeedUtil.getActorName(feed);
                // The affected users' full names are joined with a comma and a space, so two users
                // become "A, B".
                String names = StringUtils.join(BinderFeedUtil.getEffectedUsersWithFullName(feed), ", ");
                String delegateName = null;
                BinderMember delegate = feed.getDelegate();
                if (delegate != null) {
                    delegateName = UserNameUtil.getActorFullName(delegate);
                }
                // delegateName ends up empty when there is no delegate or the delegate has no
                // name, so the approved and rejected strings get an empty argument instead of
                // null.
                if (StringUtils.isEmpty(delegateName)) {
                    delegateName = "";
                }
                // feed type: 1100 = invite request, 1110 = remove request
                // feed status: 10 = pending, 20 = approved, 30 = rejected
                switch (feed.getType()) {
                    case 1100: {
                        switch (feed.getStatus()) {
                            // Pending rows show both buttons. Each bind writes the current feed
                            // into the buttons' tags and sets the holder as listener, so a reused
                            // view acts on the feed it now shows.
                            case 10: {
                                message.setText(ApplicationDelegate.getString(R.string.FR_invite_approve_request, actorName, names, title));
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feed);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feed);
                                denyButton.setOnClickListener(this);
                                break;
                            }
                            // Settled rows hide both buttons and pass the delegate name as the
                            // fourth format argument.
                            case 20: {
                                message.setText(ApplicationDelegate.getString(R.string.FR_invite_approved, actorName, names, title, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            }
                            case 30: {
                                message.setText(ApplicationDelegate.getString(R.string.FR_invite_rejected, actorName, names, title, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 1110: {
                        switch (feed.getStatus()) {
                            case 10: {
                                // Removal requests follow the same pattern as invite requests,
                                // each with its own strings.
                                message.setText(ApplicationDelegate.getString(R.string.FR_Msg_remove_approval, actorName, names, title));
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feed);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feed);
                                denyButton.setOnClickListener(this);
                                break;
                            }
                            case 20: {
                                message.setText(ApplicationDelegate.getString(R.string.FR_remove_approved, actorName, names, title, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            }
                            case 30: {
                                message.setText(ApplicationDelegate.getString(R.string.FR_remove_rejected, actorName, names, title, delegateName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The button id picks the action, and the tag set in bind supplies the feed.
                if (id == R.id.btn_approve) {
                    approveRequest((BinderFeed) v.getTag());
                } else if (id == R.id.btn_deny) {
                    denyRequest((BinderFeed) v.getTag());
                }
            }
        }
    }
}
