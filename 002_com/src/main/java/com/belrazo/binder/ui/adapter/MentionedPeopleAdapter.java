/*
 * Supplies suggestions for @-mentions from users, team members and bots, and plugs into
 * FilterableArrayAdapter's filtering hooks. matchesFilter decides whether each item survives the
 * current constraint and uses matchesName for a prefix test on "@name". A team also matches when
 * any of its members does. convertToString gives the text used for a chosen item. newView attaches
 * a MentionedViewHolder to each row and bindView hands the row's item to it.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class MentionedPeopleAdapter<T extends EntityBase> extends FilterableArrayAdapter<T> {

    /**
     * A null list leaves the adapter empty instead of failing.
     */
    public MentionedPeopleAdapter(Context context, List<T> objects) {
        super(context);

        if (objects != null) {
            addAll(objects);
        }
    }

    private boolean matchesName(T data) {
        String name = null;
        if (data instanceof UserObject) {
            name = UserNameUtil.getDisplayName((UserObject) data);

        } else if ((Object) data instanceof Bot) {
            name = ((Bot) (Object) data).getName();
        }

        if (!TextUtils.isEmpty(name)) {
            return String.format("@%s", name.toLowerCase()).startsWith(constraint.toString().toLowerCase());

        } else {
            return false;
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        T entry = super.getItem(position);
        MentionedViewHolder viewHolder = (MentionedViewHolder) view.getTag();
        viewHolder.bind(entry, context);
    }

    /**
     * The view is inflated without a parent, so the layout parameters on the row root in XML are
     * not applied.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_participant_list, null);
        MentionedViewHolder holder = new MentionedViewHolder(view);
        view.setTag(holder);
        return view;
    }

    // ~~~~~~~~~ FilterableArrayAdapter ~~~~~~~~~~~~~~
    @Override
    protected boolean matchesFilter(T data) {
        // An empty constraint keeps every item.
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        // A team matches on its own name or on any member's name, so typing a member's name still
        // offers the whole team. Non-team members fall through to the name test at the end.
        if (data instanceof BinderMember) {
            if (((BinderMember) data).isTeam()) {
                if (matchesName(data)) {
                    return true;

                } else {
                    UserTeam team = ((BinderMember) data).getTeam();
                    if (team != null) {
                        List<TeamMember> members = team.getMembers();
                        if (members != null) {
                            for (TeamMember teamMember : members) {
                                // T is erased, so this cast is unchecked at runtime. matchesName
                                // only uses instanceof tests, so a TeamMember is handled whatever
                                // T is.
                                if (matchesName((T) teamMember)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return matchesName(data);
    }

    /**
     * Disabled users convert to null instead of a name. Bots use their name. Other types fall back
     * to the superclass conversion.
     */
    @Override
    protected CharSequence convertToString(Object resultValue) {
        if (resultValue instanceof UserObject) {
            UserObject user = (UserObject) resultValue;
            if (!user.isDisabled()) {
                return UserNameUtil.getDisplayName(user);
            } else {
                return null;
            }
        } else if (resultValue instanceof Bot) {
            return ((Bot) resultValue).getName();
        }
        return super.convertToString(resultValue);
    }

    /**
     * Hands out the inherited originalItems list itself, so changes made by the caller affect the
     * adapter.
     */
    public ArrayList getOriginalValues() {
        return originalItems;
    }

    // ------------------- inner class ----------------------------
    public class MentionedViewHolder {
        private MXAvatarImageView avatarIv;
        private TextView titleTv;
        private TextView subtitleTv;
        private Space spacer;
        private ImageView externalIndicatorIv;

        public MentionedViewHolder(View view) {
            avatarIv = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
            avatarIv.setBorder(1, 0xFFDDDDDD);

            titleTv = (TextView) view.findViewById(R.id.tv_title);
            subtitleTv = (TextView) view.findViewById(R.id.tv_subtitle);

            // Do NOT showing the right icon indicator
            view.findViewById(R.id.iv_indicator).setVisibility(View.GONE);

            spacer = (Space) view.findViewById(R.id.spacer);
            externalIndicatorIv = (ImageView) view.findViewById(R.id.external_indicator);
        }

        /**
         * Only UserObject and Bot entries update the row. Any other type leaves whatever the
         * reused view showed last.
         */
        public void bind(T entry, Context context) {
            if (entry instanceof UserObject) {
                UserObject data = (UserObject) entry;
                subtitleTv.setVisibility(View.VISIBLE);
                String name = UserNameUtil.getDisplayName(data);
                // Alpha is set in both branches because recycled rows may still carry a disabled
                // row's dimming.
                if (data.isDisabled()) {
                    titleTv.setAlpha(0.2f);
                    avatarIv.setAlpha(0.2f);
                    subtitleTv.setAlpha(0.2f);
                    titleTv.setText(context.getResources().getString(R.string.disabled, name));
                } else {
                    titleTv.setAlpha(1.0f);
                    avatarIv.setAlpha(1.0f);
                    subtitleTv.setAlpha(1.0f);
                    titleTv.setText(name);
                }

                if (entry instanceof BinderMember) {
                    BinderMember binderMember = (BinderMember) entry;
                    // Team rows return early, so the avatar and email steps below are skipped for
                    // them.
                    if (binderMember.isTeam()) {
                        avatarIv.setAvatarPictureResource(R.drawable.mx_team_avatar);
                        subtitleTv.setText(R.string.Team);
                        spacer.setVisibility(View.GONE);
                        return;
                    } else if (externalIndicatorIv != null) {
                        if (binderMember.isExternalUser()) {
                            externalIndicatorIv.setVisibility(View.VISIBLE);
                        } else {
                            externalIndicatorIv.setVisibility(View.GONE);
                        }
                    }
                }

                // Avatar
                String avatarUrl = UserAvatarUtil.getCachedAvatar2x(data);
                avatarIv.setAvatarPicture(avatarUrl, UserNameUtil.getInitials(data));

                // Subtitle
                subtitleTv.setText(data.getEmail());

                // The spacer is shown only for TeamMember entries and hidden for others.
                spacer.setVisibility(entry instanceof TeamMember ? View.VISIBLE : View.GONE);

            } else if ((Object) entry instanceof Bot) {
                Bot data = (Bot) (Object) entry;
                String name = data.getName();
                titleTv.setAlpha(1.0f);
                avatarIv.setAlpha(1.0f);
                titleTv.setText(name);
                subtitleTv.setText("");
                subtitleTv.setVisibility(View.GONE);
                avatarIv.setAvatarPicture(data.getPictureUrl(),
                                          UserNameUtil.getInitials(data.getName(), null));
            }
        }
    }
}
