/*
 * Filterable list of meet participants for @-style lookup. matchesFilter decides which users stay
 * in the filtered list, and convertToString supplies a user's name as the text for a chosen entry.
 * newView stores a ParticipantViewHolder as the row tag, and bindView reuses it to show avatar,
 * name and login name.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.List;

public class ParticipantAdapter extends FilterableArrayAdapter<UserProfile> {

    public ParticipantAdapter(Context context, List<UserProfile> originalList) {
        super(context, originalList);
    }

    @Override
    protected boolean matchesFilter(UserProfile value) {

        String name = ContactItem.nameOfUser(value);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(constraint)) {
            return false;
        }

        String formattedName = String.format("@%s", name.toLowerCase());
        return formattedName.startsWith(constraint.toString().toLowerCase());
    }

    @Override
    protected void bindView(View v, Context context, int pos) {
        UserProfile user = super.getItem(pos);
        ParticipantViewHolder holder = (ParticipantViewHolder) v.getTag();
        holder.bind(user);
    }

    @Override
    protected View newView(Context context, int pos, ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_participant_list, null);

        view.setTag(new ParticipantViewHolder(view));
        return view;
    }

    /**
     * For a UserProfile the text is the user's name rather than the object's toString; other
     * objects go to the base conversion.
     */
    @Override
    protected CharSequence convertToString(Object obj) {
        if (obj instanceof UserProfile) {
            return ContactItem.nameOfUser((UserProfile) obj);
        }

        return super.convertToString(obj);
    }

    /**
     * Finds the child views once per row, gives the avatar a light border and hides the row's
     * indicator, which this list does not use.
     */
    public class ParticipantViewHolder {
        private MXAvatarImageView avatar;

        private TextView titleText;
        private TextView subtitleText;

        public ParticipantViewHolder(View itemView) {
            avatar = (MXAvatarImageView) itemView.findViewById(R.id.iv_avatar);
            avatar.setBorder(1, 0xFFDDDDDD);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleText = (TextView) itemView.findViewById(R.id.tv_subtitle);
            itemView.findViewById(R.id.iv_indicator).setVisibility(View.GONE);
        }

        /**
         * A team board shows the default team picture. Other users show the local path of their
         * large profile image, with the name passed as the fallback. The subtitle is the login
         * name.
         */
        public void bind(UserProfile user) {

            String name = ContactItem.nameOfUser(user);

            if (user.isTeamBoard()) {
                avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            } else {
                URI imageUri = user.getProfileImage2xUri();
                String avatarFilePath = imageUri == null ? null : imageUri.getPath();
                avatar.setAvatarPicture(avatarFilePath, name);
            }

            titleText.setText(name);
            subtitleText.setText(user.getUserLoginName());
        }
    }
}
