package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

/**
 * A preference showing a member: avatar, name as title, email as summary.
 */
public class MemberPreference extends Preference {
    private String avatarPath;
    private String initials;

    public MemberPreference(Context context) {
        super(context);
        super.setLayoutResource(R.layout.layout_member_pref);
    }

    public void setAvatarPath(String avatarPath, String initials) {
        this.avatarPath = avatarPath;
        this.initials = initials;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        MXAvatarImageView avatarView = (MXAvatarImageView) holder.findViewById(R.id.iv_avatar);
        if (avatarView != null) {
            avatarView.setAvatarPicture2x(avatarPath, initials);
        }
    }
}
