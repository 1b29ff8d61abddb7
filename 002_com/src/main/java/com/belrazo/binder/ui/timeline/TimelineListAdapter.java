/*
 * Shows a timeline list of binders, meets, binder invitations and one subscriptions entry, each
 * drawn with its own row layout. getItemViewType picks the row kind for each item. newView
 * inflates that layout and caches its child views in a ViewHolder. bindView fills the holder and
 * tags the accept and reject views with a BinderAction, which onClick reads to call the presenter
 * or the meet listener. The Filter builds the visible list from a snapshot of all items by filter
 * type, selected category or constraint; publishResults then sorts it with binderComparator
 * (higher status first, then newest first). In two-pane mode the row whose binder id matches
 * selectedBinderId gets a highlight background.
 */
package com.belrazo.binder.ui.timeline;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCategoryUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.ColorLabelRelativeLayout;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The adapter is its own click listener, so every accept and reject view and favorite icon wired
 * in newView shares one handler that dispatches on the view id and the tag.
 */
public class TimelineListAdapter extends FilterableArrayAdapter<UserBinder> implements
        View.OnClickListener {

    private static final String TAG = TimelineListAdapter.class.getSimpleName();

    /**
     * filterType values, read only when the filter constraint is empty; FILTER_TYPE_CATEGORIES
     * matches nothing unless selectedCategory is also set.
     */
    public static final int FILTER_TYPE_ALL_BINDERS = 0;
    public static final int FILTER_TYPE_FAVORITES = 1;
    public static final int FILTER_TYPE_UNREAD = 2;
    public static final int FILTER_TYPE_CATEGORIES = 3;

    private int filterType = FILTER_TYPE_ALL_BINDERS;
    /**
     * Read only by the categories branch of the filter; setting it does not re-run the filter by
     * itself.
     */
    private UserCategory selectedCategory;

    /**
     * Compared with each row's binder id in applySelectionBackground to mark the selected row.
     */
    private String selectedBinderId;
    /**
     * Taken once from the presenter in the constructor and always compared by identity (==), in
     * the comparator, getItemViewType and performFiltering.
     */
    private final SubscriptionsUserBinder subscriptionsBinder;
    /**
     * May stay null; onClick checks it before every call, so meet clicks without a listener only
     * log or do nothing.
     */
    private TimeLineMeetListener meetListener = null;

    public void setTimeLineMeetListener(TimeLineMeetListener listener) {
        this.meetListener = listener;
    }

    /**
     * Pairs an action type with the row's binder and is stored as the tag of the accept or reject
     * view during bindView, so onClick knows what to do without looking up a position; rebinding a
     * recycled row replaces the tag.
     */
    private static class BinderAction {
        static final int TYPE_ACCEPT = 0;
        static final int TYPE_JOIN_MEET = 1;
        static final int TYPE_DECLINE = 2;
        static final int TYPE_START_MEET = 3;
        static final int TYPE_RETURN_MEET = 4;

        int type;
        UserBinder binder;

        BinderAction(int type, UserBinder board) {
            this.type = type;
            this.binder = board;
        }
    }

    /**
     * Stored as the row's tag in newView; fields that newView does not look up for a given layout
     * stay null, which is why bindView null-checks each one before use.
     */
    public static class ViewHolder {
        public ImageView background;
        public ImageView thumbnail;

        //Covers
        public BinderCoverContainer cover;

        public ImageView internal_icon;
        public ImageView external_icon;
        public TextView text;
        public TextView time;
        public TextView text2;


        public ImageView favorite_icon;
        public ImageView notification_icon;
        public View actionButtonslayout;
        public TextView badge;

        public TextView info;

        public BrandableTextView tvAccept;
        public TextView tvReject;
        public MXAvatarImageView avatar;
        public BrandingStateButton btnAccept;
        public Button btnReject;

        public MXAvatarImageView[] avatars;

    }

    /**
     * Example: a meet (ranked 10) against a plain binder with status 0 gives 0 - 10 = -10, so the
     * meet sorts first; at equal status a timestamp of 200 against 100 returns -1, putting the
     * newer item first.
     */
    private final Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {

        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            // meets are ranked like pending items (status 10), higher status first
            int status1 = binder1.isMeet() ? 10 : binder1.getStatus();
            int status2 = binder2.isMeet() ? 10 : binder2.getStatus();
            if (status1 != status2)
                return status2 - status1;

            // Ties are compared explicitly instead of subtracting, because the difference of two
            // long timestamps cast to int could overflow and flip the order.
            long timestamp1 = getSortTimestamp(binder1);
            long timestamp2 = getSortTimestamp(binder2);
            if (timestamp1 < timestamp2) {
                return 1;
            } else if (timestamp1 > timestamp2) {
                return -1;
            } else {
                return 0;
            }
        }

        // A started meet uses its start time and an unstarted meet its creation time; the
        // subscriptions entry uses its own timestamp; any other binder uses its last feed time,
        // falling back to the inner binder's update time when that is zero or negative.
        private long getSortTimestamp(UserBinder binder) {
            long timestamp = 0;
            if (binder.isMeet()) {
                if (binder.isMeetStarted()) {
                    timestamp = binder.getMeetStartTime();
                } else {
                    timestamp = binder.getCreatedTime();
                }
            } else if (binder == subscriptionsBinder) {
                timestamp = subscriptionsBinder.getTimestamp();
            } else {
                timestamp = binder.getLastFeedTimestamp();
                if (timestamp <= 0) {
                    timestamp = binder.getInnerBinder().getUpdatedTime(); // not arrived content yet, else use order by updated
                }
            }

            return timestamp;
        }
    };

    private TimelineProvider provider;
    private TimelinePresenter presenter;

    /**
     * The presenter must already be able to return the subscriptions binder here, since the field
     * is final and never refreshed.
     */
    public TimelineListAdapter(Context context, TimelineProvider provider,
                               TimelinePresenter presenter) {
        super(context);
        this.provider = provider;
        this.presenter = presenter;
        subscriptionsBinder = presenter.getSubscriptionsUserBinder();
    }

    /**
     * Hands binderComparator to the base sort; publishResults calls this after every filter run.
     */
    public void sort() {
        super.sort(binderComparator);
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * The type is stored before applyFilter is called, so a filter pass started by that call reads
     * the new value.
     */
    public void setFilterType(int type) {
        this.filterType = type;
        super.applyFilter();
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        UserBinder binder = super.getItem(position);
        if (binder == null) return;

        ViewHolder holder = (ViewHolder) convertView.getTag();
        int viewType = getItemViewType(position);
        // Title goes into text2 for every row kind; a null or empty title becomes "" so a recycled
        // row does not keep the previous title.
        String title = provider.getTitle(binder);
        if (holder.text2 != null) {
            holder.text2.setText(TextUtils.isEmpty(title) ? "" : title);
        }

        //set feed date
        if (holder.time != null && viewType != NAMED_TYPE_SUBSCRIPTION) {
            holder.time.setText(DateFormatUtil.formatDate
                    (provider.getTimestamp(binder), true));
        }

        switch (viewType) {
            case NAMED_TYPE_MEET: {
                // A meet without a title shows the provider's default topic instead of an empty
                // line.
                if (TextUtils.isEmpty(title) && holder.text2 != null) {
                    holder.text2.setText(provider.getDefaultMeetTopic(binder));
                }
                // Both buttons are hidden first, so a recycled meet row shows only what the branch
                // below turns back on; if no check passes, both stay hidden.
                if (holder.tvAccept != null) {
                    holder.tvAccept.setVisibility(View.GONE);
                }
                if (holder.tvReject != null) {
                    holder.tvReject.setVisibility(View.GONE);
                }

                // Order decides the buttons: join is tested before accept and accept before start,
                // and only the first passing check shows anything.
                if (BinderUtil.canJoinMeet(binder, false)) {
                    if (holder.tvAccept != null) {
                        holder.tvAccept.setVisibility(View.VISIBLE);
                        // The button background must be a GradientDrawable or this cast throws; it
                        // is recolored with the meet color on each bind.
                        GradientDrawable shape = (GradientDrawable) holder.tvAccept
                                .getBackground();
                        if (shape != null) {
                            shape.setColor(OrgBranding.getInstance().getMeetColor());
                        }
                        // A meet already running for this session key shows RETURN and tags
                        // TYPE_RETURN_MEET, so onClick calls onReturnMeet; otherwise Join and
                        // TYPE_JOIN_MEET lead to onJoinMeet.
                        if (LiveMeetManager.isMeetRunning(binder.getSessionKey())) {
                            holder.tvAccept.setText(R.string.RETURN);
                            holder.tvAccept.setTag(new BinderAction(BinderAction.TYPE_RETURN_MEET, binder));
                        } else {
                            holder.tvAccept.setText(R.string.Join);
                            holder.tvAccept.setTag(new BinderAction(BinderAction.TYPE_JOIN_MEET, binder));
                        }
                    }
                } else if (BinderUtil.canAcceptMeet(binder)) {
                    if (holder.tvAccept != null) {
                        holder.tvAccept.setVisibility(View.VISIBLE);
                        holder.tvAccept.setTag(new BinderAction(BinderAction.TYPE_ACCEPT, binder));
                        GradientDrawable shape = (GradientDrawable) holder.tvAccept
                                .getBackground();
                        if (shape != null) {
                            shape.setColor(OrgBranding.getInstance().getMeetColor());
                        }
                        holder.tvAccept.setText(R.string.Accept);
                    }
                    if (holder.tvReject != null) {
                        holder.tvReject.setVisibility(View.VISIBLE);
                        GradientDrawable shape = (GradientDrawable) holder.tvReject
                                .getBackground();
                        if (shape != null) {
                            shape.setColor(ApplicationDelegate.getColor(R.color.white));
                            shape.setStroke(UIDevice.dip2px(context, 1.0f), ApplicationDelegate.getColor(R.color.mxCommon6));
                        }
                        holder.tvReject.setTag(new BinderAction(BinderAction.TYPE_DECLINE, binder));
                    }
                } else if (BinderUtil.canStartMeet(binder)) {
                    if (holder.tvAccept != null) {
                        holder.tvAccept.setVisibility(View.VISIBLE);
                        GradientDrawable shape = (GradientDrawable) holder.tvAccept
                                .getBackground();
                        if (shape != null) {
                            shape.setColor(OrgBranding.getInstance().getMeetColor());
                        }
                        holder.tvAccept.setText(R.string.Start);
                        holder.tvAccept.setTag(new BinderAction(BinderAction.TYPE_START_MEET, binder));
                    }
                }

                if (holder.text != null) {
                    holder.text.setVisibility(View.VISIBLE);
                    // Shows "Hosted by" with the owner's first name; a binder without an owner
                    // gets an empty line.
                    BinderMember owner = binder.getInnerBinder().getOwner();
                    if (owner != null) {
                        String name = UserNameUtil.getActorFirstName(owner);
                        holder.text.setText(ApplicationDelegate.getString(R.string.Hosted_by, name));
                    } else {
                        holder.text.setText("");
                    }
                }

                if (holder.info != null) {

                    // Started meets show In_Progress; otherwise both scheduled times must be
                    // non-zero, and only the start is shown, as the locale's short date then short
                    // time; anything else clears the text.
                    long lStart = binder.getScheduledStartTime();
                    long lEnd = binder.getScheduledEndTime();

                    if (binder.isMeetStarted()) {
                        holder.info.setText(ApplicationDelegate.getString(R.string.In_Progress));
                    } else if ((lStart != 0) && (lEnd != 0)) {
                        Date startDate = new Date(lStart);
                        holder.info.setText(String.format("%s %s",
                                DateFormat.getDateInstance(DateFormat.SHORT).format(startDate),
                                DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate)
                        ));
                    } else {
                        holder.info.setText("");
                    }

                    holder.info.setVisibility(View.VISIBLE);
                }
            }
            break;

            case NAMED_TYPE_BINDER: {
                // Plain binder rows set favorite, info, status icons, cover and the unread badge;
                // the invitation case repeats only the cover.
                bindBinderViews(holder, binder);
                bindCover(holder, binder);
                bindUnreadBadge(holder, binder);
            }
            break;

            case NAMED_TYPE_BINDER_INVITATION: {
                // Invitation buttons use the organization branding color rather than the meet
                // color, and accept always carries TYPE_ACCEPT.
                if (holder.tvAccept != null) {
                    holder.tvAccept.setTag(new BinderAction(BinderAction.TYPE_ACCEPT, binder));
                    holder.tvAccept.setVisibility(View.VISIBLE);
                    GradientDrawable shape =
                            (GradientDrawable) holder.tvAccept.getBackground();
                    if (shape != null) {
                        shape.setColor(OrgBranding.getInstance().getBrandingColor());
                    }
                }

                if (holder.tvReject != null) {
                    holder.tvReject.setTag(new BinderAction(BinderAction.TYPE_DECLINE, binder));
                    holder.tvReject.setVisibility(View.VISIBLE);
                    GradientDrawable shape = (GradientDrawable) holder.tvReject
                            .getBackground();
                    if (shape != null) {
                        shape.setColor(ApplicationDelegate.getColor(R.color.white));
                        shape.setStroke(UIDevice.dip2px(context, 1.0f),
                                ApplicationDelegate.getColor(R.color.mxCommon6));
                    }
                }

                if (holder.external_icon != null) {
                    holder.external_icon.setVisibility(binder.isExternal() ? View.VISIBLE : View.GONE);
                }

                // Invitations show the provider's last content text under the title.
                if (holder.info != null) {
                    holder.info.setText(provider.getLastContent(binder));
                }

                bindCover(holder, binder);
            }
            break;
            case NAMED_TYPE_SUBSCRIPTION: {
                // The cast holds because getItemViewType returns this type only for the very
                // instance held in subscriptionsBinder.
                SubscriptionsUserBinder sub = (SubscriptionsUserBinder) binder;
                if (holder.info != null) {
                    holder.info.setText(sub.getSummary());
                }
                if (holder.badge != null) {
                    holder.badge.setVisibility(sub.hasUnreadFeeds() ? View.VISIBLE : View.GONE);
                }
                if (holder.cover != null) {
                    // The cover is a fixed raw resource, addressed by a URI built from the package
                    // name and resource id and wrapped by Scheme.ANDROID_RESOURCE.
                    holder.cover.showThumbnail(Uri.parse(
                            Scheme.ANDROID_RESOURCE.wrap(context.getPackageName() + '/'
                                    + R.raw.binder_cover_subscriptions)));
                }
                if (holder.time != null) {
                    holder.time.setText
                            (DateFormatUtil.formatDate(sub.getTimestamp(), true));
                }
            }
            default:
                break;
        }//end switch
        // Runs for every row kind, after the type-specific binding.
        applySelectionBackground ( context, convertView, binder );
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent,
                           int resource) {
        ViewHolder holder = new ViewHolder();
        View view = null;
        int type = getItemViewType(position);
        switch (type) {
            case NAMED_TYPE_MEET:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_meet, null);
                holder.text2 = (TextView) view.findViewById(R.id.text2);
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.tvAccept = (BrandableTextView) view.findViewById(R.id.btn_accept);
                // The meet layout must contain btn_accept and btn_reject, since these listener
                // calls are not null-checked.
                holder.tvAccept.setOnClickListener(this);
                holder.tvReject = (TextView) view.findViewById(R.id.btn_reject);
                holder.tvReject.setOnClickListener(this);
                ((ColorLabelRelativeLayout) view).drawLeft(OrgBranding.getInstance()
                        .getMeetColor());
                break;
            case NAMED_TYPE_BINDER:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder, null);
                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                holder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.text2 = (TextView) view.findViewById(R.id.text2);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.favorite_icon = (ImageView) view.findViewById(R.id.iv_favorate);
                // Favorite icons share the adapter's click handler and are tinted with the
                // branding favorite filter.
                holder.favorite_icon.setOnClickListener(this);
                holder.favorite_icon.setColorFilter(OrgBranding.getInstance().getFavoriteColorFilter());
                holder.notification_icon = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.internal_icon = (ImageView) view.findViewById(R.id.icon_lock);
                holder.external_icon = (ImageView) view.findViewById(R.id.indicator_external);
                break;
            case NAMED_TYPE_BINDER_INVITATION:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder_invitation,
                        null);

                holder.external_icon = (ImageView) view.findViewById(R.id.indicator_external);
                holder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
                holder.text2 = (TextView) view.findViewById(R.id.text2);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.tvAccept = (BrandableTextView) view.findViewById(R.id.btn_accept);
                holder.tvAccept.setOnClickListener(this);
                holder.tvReject = (TextView) view.findViewById(R.id.btn_reject);
                holder.tvReject.setOnClickListener(this);
                ((ColorLabelRelativeLayout) view).drawLeft(OrgBranding.getInstance()
                        .getBrandingColor());
                break;
            case NAMED_TYPE_SUBSCRIPTION:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.timeline_item_subscriptions, null);
                holder.badge = (TextView) view.findViewById(R.id.subscriptions_badge);
                holder.cover = (BinderCoverContainer) view.findViewById(R.id.subscriptions_cover);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.text2 = (TextView) view.findViewById(R.id.subscriptions_title);
                holder.info = (TextView) view.findViewById(R.id.info);
                break;
        }

        // Titles of every row kind are held to one line and cut with an ellipsis at the end.
        if (holder.text2 != null) {
            holder.text2.setEllipsize(TextUtils.TruncateAt.END);
            holder.text2.setHorizontallyScrolling(true);
            holder.text2.setLines(1);
        }
        // view stays null only for a type outside the four cases, which getItemViewType never
        // returns.
        if (view != null) {
            view.setTag(holder);
        }

        ImageRecycler.addAdapterView(this, view);
        return view;
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and cached in the base class's filter field, so
        // every later call returns the same instance.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<UserBinder> values = new ArrayList<UserBinder>();
                    // The first run snapshots the current items into originalItems under the lock;
                    // later runs always start from that snapshot, so going from FAVORITES back to
                    // ALL restores every row.
                    if (originalItems == null) {
                        synchronized (lock) {
                            originalItems = new ArrayList<UserBinder>(items);
                        }
                    }
                    // Works on a copy so removing the subscriptions entry leaves the snapshot
                    // intact; only the ALL branch adds it back.
                    ArrayList<UserBinder> copyOriginals = new ArrayList<UserBinder>(originalItems);
                    copyOriginals.remove(subscriptionsBinder);

                    if (constraint == null || constraint.length() == 0) {
                        if (filterType == FILTER_TYPE_ALL_BINDERS) {
                            values.addAll(copyOriginals);
                            // Example: with three binders and subscriptions present, ALL yields
                            // four items; sort in publishResults then places the subscriptions
                            // entry by its status and timestamp.
                            if (presenter.hasSubscriptions()) values.add(subscriptionsBinder);
                        } else if (filterType == FILTER_TYPE_FAVORITES) {
                            for (UserBinder ub : copyOriginals) {
                                if (ub.isFavorite()) {
                                    values.add(ub);
                                }
                            }
                        } else if (filterType == FILTER_TYPE_UNREAD) {
                            for (UserBinder ub : copyOriginals) {
                                // Unread keeps binders with at least one unread feed; a count of
                                // zero or below drops the binder.
                                if (ub.getUnreadFeedCount() > 0) {
                                    values.add(ub);
                                }
                            }
                        } else if (filterType == FILTER_TYPE_CATEGORIES && selectedCategory != null) {
                            for (UserBinder userBinder : copyOriginals) {
                                // Null entries in the snapshot are skipped rather than tested.
                                if (userBinder == null) {
                                    continue;
                                }

                                if (selectedCategory.isTeam()
                                        && BinderUtil.haveTeamMemberWithID(userBinder,
                                        selectedCategory.getTeamId())) {
                                    values.add(userBinder);
                                } else if (selectedCategory.isOrg()
                                        && BinderUtil.haveOrgMemberWithID(userBinder,
                                        selectedCategory.getTeamId())) {
                                    values.add(userBinder);
                                } else if (UserCategoryUtil.isSameCategory(
                                        userBinder.getCategory(), selectedCategory)) {
                                    values.add(userBinder);
                                }
                            }
                        }
                    } else {
                        // A non-empty constraint ignores filterType and matches only through
                        // matchesFilter.
                        for (UserBinder ub : copyOriginals) {
                            if (matchesFilter(ub)) {
                                values.add(ub);
                            }
                        }
                    }
                    // The count mirrors the list size so the base Filter sees matching values.
                    filterResults.values = values;
                    filterResults.count = values.size();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // A null result invalidates the list instead of replacing items.
                    if (results != null) {
                        // The filtered list replaces the visible list and is sorted again before
                        // views refresh. The snapshot in originalItems keeps its own order.
                        items = (List<UserBinder>) results.values;
                        sort();
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

            };
        }

        return filter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_accept) {
            BinderAction action = (BinderAction) v.getTag();
            if (action != null) {
                if (action.type == BinderAction.TYPE_ACCEPT) {
                    presenter.acceptBinder(action.binder);
                } else if (action.type == BinderAction.TYPE_JOIN_MEET) {
                    // Joining is refused while any meet is in progress, and the alert gets true;
                    // the start branch below passes false, and returning is never blocked.
                    if (LiveMeetManager.isMeetInProgress()) {
                        Log.w(TAG, "startScheduledMeet(), meet already started!");
                        if (meetListener != null) {
                            meetListener.showMeetInProgressAlert(true);
                        }
                        return;
                    }
                    if (meetListener != null) {
                        meetListener.onJoinMeet(action.binder);
                    }
                } else if (action.type == BinderAction.TYPE_START_MEET) {
                    if (LiveMeetManager.isMeetInProgress()) {
                        Log.w(TAG, "startScheduledMeet(), meet already started!");
                        if (meetListener != null) {
                            meetListener.showMeetInProgressAlert(false);
                        }
                        return;
                    }
                    if (meetListener != null) {
                        meetListener.onStartMeet(action.binder);
                    }
                } else if (action.type == BinderAction.TYPE_RETURN_MEET) {
                    if (meetListener != null) {
                        meetListener.onReturnMeet(action.binder);
                    }
                }
            }
        } else if (id == R.id.btn_reject) {
            // A reject tag of any other type, or no tag, does nothing.
            BinderAction action = (BinderAction) v.getTag();
            if (action != null && action.type == BinderAction.TYPE_DECLINE) {
                presenter.declineBinder(action.binder);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        UserBinder board = super.getItem(position);
        if (board == null) {
            return NAMED_TYPE_BINDER;
        } else if (board.isMeet()) {
            return NAMED_TYPE_MEET;
        } else if (board.getStatus() == 10) {
            return NAMED_TYPE_BINDER_INVITATION;
        } else if (board == subscriptionsBinder) {
            return NAMED_TYPE_SUBSCRIPTION;
        } else {
            return NAMED_TYPE_BINDER;
        }
    }

    @Override
    public boolean isEmpty() {
        if (originalItems != null) {
            return originalItems.isEmpty();
        }
        return  super.isEmpty();
    }

    /**
     * The favorite icon is tagged with its binder and uses INVISIBLE rather than GONE, so the row
     * keeps its layout space when the binder is not a favorite.
     */
    private void bindBinderViews(ViewHolder holder, UserBinder board) {

        if (holder.favorite_icon != null) {
            holder.favorite_icon.setTag(board);
            holder.favorite_icon.setVisibility(board.isFavorite() ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.info != null) {
            holder.info.setText(provider.getLastContent(board));
            if (holder.info.getVisibility() != View.VISIBLE) {
                holder.info.setVisibility(View.VISIBLE);
            }
        }

        if (holder.actionButtonslayout != null) {
            holder.actionButtonslayout.setVisibility(View.GONE);
        }

        if (holder.time != null) {
            holder.time.setVisibility(View.VISIBLE);
        }

        bindStatusIcons(holder, board);
    }

    /**
     * A null binder leaves the cover untouched.
     */
    private void bindCover(ViewHolder holder, UserBinder binder) {
        if(binder == null) { return; }

        if (holder.cover != null) {
            holder.cover.showCover(binder);
        }
    }

    /**
     * Notification and lock icons use INVISIBLE to keep their space, while the external indicator
     * uses GONE and collapses.
     */
    private void bindStatusIcons(ViewHolder holder, UserBinder board) {
        if (holder == null || board == null)
            return;

        if (holder.notification_icon != null) {
            holder.notification_icon.setVisibility(board.isNotificationOff() ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.internal_icon != null) {
            holder.internal_icon.setVisibility(board.isRestricted() ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.external_icon != null) {
            holder.external_icon.setVisibility(board.isExternal() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: 1200 unread shows "..."; 5 shows "5"; 0 hides the badge but still sets its text to
     * "0".
     */
    private void bindUnreadBadge(ViewHolder holder, UserBinder board) {
        int count = board.getUnreadFeedCount();
        if (holder != null && holder.badge != null) {
            holder.badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            if (count > 999) {
                holder.badge.setText("...");
            } else {
                holder.badge.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Only stores the category; setFilterType or another filter run must follow for the list to
     * change.
     */
    public void setSelectedCategory(UserCategory userCategory) {
        this.selectedCategory = userCategory;
    }

    /**
     * Returns the visible list field itself, replaced on each filter publish.
     */
    public List<UserBinder> getItems() {
        return items;
    }

    /**
     * Null until the first filter run creates the snapshot.
     */
    public List<UserBinder> getOriginalValues() {
        return originalItems;
    }

    /**
     * Walks the visible rows in order and returns the first binder that is neither a meet nor the
     * subscriptions entry nor pending; null if none qualifies.
     */
    public UserBinder getFirstBinder() {
        for (int i = 0; i < this.getCount(); ++i) {
            int type = this.getItemViewType(i);
            if (type == NAMED_TYPE_MEET || type == NAMED_TYPE_SUBSCRIPTION)
                continue;

            UserBinder binder = this.getItem(i);
            // Pending means a non-zero status, unless the binder is a business library; for
            // example a status-10 invitation is skipped, a status-0 binder is returned.
            boolean isPending = binder.getStatus() != 0 && !binder.isBusinessLibrary();
            if (isPending)
                continue;
            else
                return binder;
        }
        return null;
    }

    /**
     * View type values; each must stay below getViewTypeCount.
     */
    private static final int NAMED_TYPE_BINDER = 1;
    private static final int NAMED_TYPE_BINDER_INVITATION = 2;
    private static final int NAMED_TYPE_MEET = 0;
    private static final int NAMED_TYPE_SUBSCRIPTION = 5;

    /**
     * Searches the full snapshot when it exists, so binders hidden by the current filter are still
     * found; before any filter run it searches the visible list.
     */
    public UserBinder getUserBoardByBoardId(String binderId) {
        List<UserBinder> data = null;
        if (originalItems != null) {
            data = originalItems;
        } else {
            data = items;
        }
        if (data == null)
            return null;

        for (UserBinder binder : data) {
            if (binder.getBinderId().equals(binderId)) {
                return binder;
            }
        }
        return null;
    }

    /**
     * Takes effect only when rows are next bound; nothing is refreshed here.
     */
    public void setSelectedBinderId(String binderId) {
        this.selectedBinderId = binderId;
    }

    private void applySelectionBackground ( Context context, View convertView, UserBinder binder ) {
        // Only two-pane layouts change backgrounds; in single-pane mode the row background is left
        // as it is.
        if(AndroidUtils.isTwoPaneMode(context)) {
            if (binder.getBinderId().equals(selectedBinderId)) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.list_cell_selected));
            } else {
                convertView.setBackgroundResource(R.drawable.time_line_list_selector);
            }
        }
    }

    /**
     * Implemented by the host of the list; onClick calls these for meet actions, passing true to
     * showMeetInProgressAlert for a join and false for a start.
     */
    public interface TimeLineMeetListener {
        void onStartMeet(UserBinder meet);
        void onJoinMeet(UserBinder meet);
        void onReturnMeet(UserBinder meet);
        void showMeetInProgressAlert(boolean isJoin);
    }
}
