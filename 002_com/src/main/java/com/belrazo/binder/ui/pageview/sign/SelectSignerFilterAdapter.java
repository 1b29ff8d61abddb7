/*
 * Backs a searchable list of signer candidates. The caller supplies all users, the Filter narrows
 * them by the typed string, and each click records the chosen user in a selected list so that
 * later filter passes hide it. performFiltering builds a new match list from allUsers on the
 * Filter's worker thread. publishResults then installs and sorts that list on the UI thread before
 * the RecyclerView redraws. The string from the last published pass is reused when binding and
 * clicking rows whose user has no name, which is how a blank entry becomes an email row, and
 * removeSelectSignee undoes a selection so the user can match again.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.drawable.SignerCircleCrop;
import com.belrazo.binder.ui.drawable.SignerCirclePlaceholder;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectSignerFilterAdapter extends RecyclerView.Adapter<SelectSignerFilterAdapter.FilterViewHolder> implements Filterable {

    /**
     * Source for filtering. setUserObjects replaces it by reference without notifying, so new
     * users only show after the next filter pass.
     */
    private List<UserObject> allUsers = new ArrayList<>();
    /**
     * Rows the RecyclerView shows. It stays empty until the first publishResults, so getItemCount
     * is zero before any filtering.
     */
    private List<UserObject> filteredUsers = new ArrayList<>();
    /**
     * Users picked by clicks. isNotSelected keeps them out of every later filter result until
     * removeSelectSignee takes them out.
     */
    private List<UserObject> selectedUsers = new ArrayList<>();

    /**
     * Constraint of the last published filter pass, and null before the first one. Bind and click
     * read it for rows with no name.
     */
    private String filterText;
    private OnItemClickListener itemClickListener;
    private Object lock = new Object();
    /**
     * Set true when the current user is picked. Only a caller's setAdded(false) clears it.
     */
    private boolean added;

    public void setUserObjects(List<UserObject> userObjects) {
        allUsers = userObjects;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ApplicationDelegate.getContext()).
                inflate(R.layout.select_signer_fiter_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        UserObject user = filteredUsers.get(position);

        if (user != null) {
            // A user with an empty name, such as the blank entry appended by the filter, is drawn
            // as the typed text rather than as a person.
            if (TextUtils.isEmpty(user.getName())) {
                //first check is it a valid email
                holder.email.setVisibility(View.GONE);
                // Text that is a valid email gets the brand color and the enabled icon. Anything
                // else is shown through the Email_x string in the disabled color, and its click
                // does nothing.
                if (StringUtils.isValidEmail(filterText)) {
                    holder.name.setTextColor(OrgBranding.getInstance().getBrandingColor());
                    holder.icon.setImageResource(R.drawable.placeholder_image_enabled);
                    holder.name.setText(filterText);
                } else {
                    //show [Email] filterText in disabled color
                    holder.name.setTextColor(ApplicationDelegate.getColor(R.color.transaction_step_disabled));
                    holder.name.setText(ApplicationDelegate.getString(R.string.Email_x, filterText));
                    holder.icon.setImageResource(R.drawable.placeholder_image_disabled);
                }
            } else {
                holder.name.setTextColor(ApplicationDelegate.getColor(R.color.flow_todo_title_enable));
                // The current user's name is wrapped in the x_Me string.
                String name = user.isMyself() ? ApplicationDelegate.getString(R.string.x_Me, user.getName()) : user.getName();
                holder.name.setText(name);
                if (!TextUtils.isEmpty(user.getEmail())) {
                    holder.email.setVisibility(View.VISIBLE);
                    holder.email.setText(user.getEmail());
                } else {
                    holder.email.setVisibility(View.GONE);
                }

                // Completion and error both call loadAvatar, so a failed download still shows the
                // fallback drawable. Progress updates are ignored.
                UserAvatarUtil.downloadAvatar2x(user, new EntityBase.OnDownloadListener() {
                    @Override
                    public void onComplete(String s, String s1) {
                        loadAvatar(user, holder.icon, ApplicationDelegate.getColor(R.color.mx_signature_waiting_to_sign));
                    }

                    @Override
                    public void onProgressUpdate(String s, long l, long l1) {

                    }

                    @Override
                    public void onError(String s, int i, String s1) {
                        loadAvatar(user, holder.icon, ApplicationDelegate.getColor(R.color.mx_signature_waiting_to_sign));
                    }
                });
            }

            // The listener captures the bound user and the bind-time position, and it acts only
            // when an item listener has been set.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        if (TextUtils.isEmpty(user.getName())) {
                            // For a blank row, a complete email is first matched against the
                            // emails in allUsers, so an existing user is picked instead of an
                            // anonymous one. The match is exact and case-sensitive, because
                            // TextUtils.equals compares the strings as they are.
                            if (StringUtils.isValidEmail(filterText)) {
                                UserObject tempUser = findUserByEmail(filterText);
                                if (tempUser == null) {
                                    //anonymous user
                                    user.setAnonymousEmail(filterText);
                                    itemClickListener.onItemClick(user, position);
                                    selectedUsers.add(user);
                                } else {
                                    // Picking the current user sets the added flag for the caller
                                    // to read.
                                    if (tempUser.isMyself()) {
                                        setAdded(true);
                                    }
                                    itemClickListener.onItemClick(tempUser, position);
                                    selectedUsers.add(tempUser);
                                }
                            }
                        } else {
                            if (user.isMyself()) {
                                setAdded(true);
                            }
                            itemClickListener.onItemClick(user, position);
                            selectedUsers.add(user);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    /**
     * Returns false when a selected entry matches. Entries without an anonymous email compare by
     * user id, and anonymous ones compare by anonymous email. Example: after an anonymous entry
     * with email text E is picked, a candidate whose anonymous email is also E is hidden.
     */
    private boolean isNotSelected(UserObject userObject) {
        for (UserObject user : selectedUsers) {
            if (TextUtils.isEmpty(user.getAnonymousEmail())) {
                if (user.getUserId().equals(userObject.getUserId())) {
                    return false;
                }
            } else { //anonymous user
                if (TextUtils.equals(user.getAnonymousEmail(), userObject.getAnonymousEmail())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first user in allUsers whose email equals the text exactly, or null.
     */
    private UserObject findUserByEmail(String email) {
        for (UserObject userObject : allUsers) {
            if (TextUtils.equals(userObject.getEmail(), email)) {
                return userObject;
            }
        }
        return null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A fresh list, local to this pass, is built on the Filter's worker thread and
                // handed to publishResults.
                List<UserObject> filteredUsers = new ArrayList<>();
                // Held while walking allUsers and calling isNotSelected, which reads
                // selectedUsers.
                synchronized (lock) {
                    for (UserObject userObject : allUsers) {
                        String userName = userObject.getName();
                        String userEmail = userObject.getEmail();
                        // Named users match on name first and fall back to email, while unnamed
                        // users match on email only. Each test is a lower-cased substring check.
                        // Example: the constraint "An" matches the name "Joanna", and a user named
                        // "Bob" is still kept if "an" occurs in the lower-cased email.
                        if (!TextUtils.isEmpty(userName)) {
                            if (userName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                if (isNotSelected(userObject)) {
                                    filteredUsers.add(userObject);
                                }
                            } else if (!TextUtils.isEmpty(userEmail) && userEmail.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                if (isNotSelected(userObject)) {
                                    filteredUsers.add(userObject);
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty(userEmail) && userEmail.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                if (isNotSelected(userObject)) {
                                    filteredUsers.add(userObject);
                                }
                            }
                        }
                    }

                    //add anonymous user
                    if(Flaggr.getInstance().isEnabled(R.bool.enable_anonymous_to_sign)) {
                        UserObject userObject = new UserObject();
                        filteredUsers.add(userObject);
                    }
                }
                filterResults.count = filteredUsers.size();
                // values refers to the list built in this pass. publishResults sorts it and makes
                // it the adapter's list.
                filterResults.values = filteredUsers;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stored here, on the UI thread, so bind and click see the constraint that
                // produced the rows.
                filterText = constraint.toString();
                filteredUsers = (List<UserObject>) results.values;
                // Puts the current user first, then orders by name with String.compareTo, which is
                // case-sensitive. Example: "bob", "Carl" and the current user sort as the current
                // user, "Carl", "bob", because uppercase letters sort before lowercase ones.
                Collections.sort(filteredUsers, new Comparator<UserObject>() {
                    @Override
                    public int compare(UserObject o1, UserObject o2) {
                        if (o1.isMyself()) {
                            return -1;
                        }
                        if (o2.isMyself()) {
                            return 1;
                        }
                        return o1.getName().compareTo((o2.getName()));
                    }
                });
                // Refreshes the whole list, since the new list can differ at any position.
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Loads the avatar from getCachedAvatar2x into the view with a cross-fade and with Glide's
     * disk cache off. The placeholder and error drawables use the default avatar bitmap with the
     * same arguments as the SignerCircleCrop transform, so all three states share the given color
     * and background.
     */
    private void loadAvatar(final UserObject user, final ImageView iconView, int color) {
        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        Glide.with(ApplicationDelegate.getContext())
                .asDrawable()
                .load(UserAvatarUtil.getCachedAvatar2x(user))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerInside()
                        .placeholder(new SignerCirclePlaceholder(BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.user_default_avatar),
                                2,
                                color,
                                2,
                                ApplicationDelegate.getColor(R.color.mxBg1)))
                        .error(new SignerCirclePlaceholder(BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.user_default_avatar),
                                2,
                                color,
                                2,
                                ApplicationDelegate.getColor(R.color.mxBg1)))
                        .transform(new SignerCircleCrop(2, color, 2, ApplicationDelegate.getColor(R.color.mxBg1)))
                )
                .transition(DrawableTransitionOptions.withCrossFade(factory))
                .into(iconView);
    }


    /**
     * Receives the chosen user and the bind-time position. For a blank row the user is either the
     * matched existing user or the row's object carrying an anonymous email.
     */
    public interface OnItemClickListener {
        void onItemClick(UserObject user, int pos);
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView name;
        private TextView email;

        public FilterViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.filter_signer_icon);
            name = itemView.findViewById(R.id.filter_signer_name);
            email = itemView.findViewById(R.id.filter_signer_email);
        }
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    /**
     * Removes the first matching selected entry, so that user can appear in filter results again.
     * Anonymous entries match by anonymous email and others by equals, and no match leaves the
     * list unchanged.
     */
    public void removeSelectSignee(UserObject user) {
        for (Iterator<UserObject> iterator = selectedUsers.iterator(); iterator.hasNext(); ) {
            UserObject userObject = iterator.next();
            if (TextUtils.isEmpty(userObject.getAnonymousEmail())) {
                if (userObject.equals(user)) {
                    iterator.remove();
                    break;
                }
            } else {
                if (TextUtils.equals(userObject.getAnonymousEmail(), user.getAnonymousEmail())) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
