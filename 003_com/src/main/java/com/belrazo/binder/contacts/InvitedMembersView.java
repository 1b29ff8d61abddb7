/*
 * Shows a row of avatars, one per invitee, kept in step with an InviteContactsModel through
 * Observer updates. An add event picks an avatar builder by the type of the contact's data and
 * skips contacts that already have an avatar, and a remove event drops the matching avatar. Each
 * avatar row is tagged with its ContactItem, and avatars are found by the identity of that tag.
 * Tapping an avatar removes it, tells the listener and posts event 157 on the EventBus, which
 * ContactInviteFragment uses to clear that row's selection.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.net.URI;
import java.util.Observable;
import java.util.Observer;

public class InvitedMembersView extends LinearLayout implements Observer {

    private LinearLayout avatarContainer;
    /**
     * Kept from construction and used to inflate every avatar row.
     */
    private Context context;
    private OnInviteeListener listener;

    public InvitedMembersView(Context context) {
        super(context);
        initView(context);
    }

    public InvitedMembersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setOnInviteeListener(OnInviteeListener listener) {
        this.listener = listener;
    }

    /**
     * The layout is inflated into this view itself, so layout_avatar is found among this view's
     * own descendants.
     */
    private void initView(Context context) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.invited_members, this);

        avatarContainer = (LinearLayout) super.findViewById(R.id.layout_avatar);
    }

    public ViewGroup getAvatarContainer() {
        return avatarContainer;
    }

    /**
     * Returns null and adds nothing when reply is null or the contact has no name; reply must be a
     * ContactItem or the cast fails. Otherwise it inflates an avatar, inserts it at index 0 so the
     * newest invitee appears first, and reports the addition to the listener. Passing false for
     * showCornerRadius gives a square, borderless image.
     */
    private MXAvatarImageView addContactAvatar(String avatarPath, String avatarInitials, Object reply, boolean showCornerRadius) {
        if (reply == null) {
            return null;
        }

        final ContactItem item = (ContactItem) reply;
        String name = item.getName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        View avatarView = LayoutInflater.from(context).inflate(R.layout.invited_member_avatar, null);
        MXAvatarImageView avatarImageView = (MXAvatarImageView) avatarView.findViewById(R.id.iv_avatar);

        if (!showCornerRadius) {
            avatarImageView.setBorderWidth(0);
            avatarImageView.setCornerRadius(0);
        }

        // The row and the image both carry the contact; findAvatarView and removeInvitee read the
        // row's tag.
        avatarImageView.setTag(reply);

        avatarView.setTag(reply);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeInvitee(v);

                if (listener != null) {
                    listener.onInviteeRemoved(item);
                }

                AndroidUtils.hideKeyboard(getContext(), v);
            }
        });

        avatarImageView.setAvatar(avatarPath, avatarInitials);

        TextView tvName = (TextView) avatarView.findViewById(R.id.tv_name);
        tvName.setText(name);

        // insert at the front
        avatarContainer.addView(avatarView, 0);

        if (listener != null) {
            listener.onInviteeAdded(item);
        }

        // The layout params exist only after addView, so the margin is set after insertion; the 10
        // is in pixels.
        LayoutParams params = (LayoutParams) avatarView.getLayoutParams();
        params.rightMargin = 10;
        return avatarImageView;
    }

    /**
     * Works like addContactAvatar, but the picture is a drawable resource and the name is passed
     * in directly, with no empty-name check.
     */
    private MXAvatarImageView addResourceAvatar(int avatarRes, String name, Object reply, boolean showCornerRadius) {
        if (reply == null) {
            return null;
        }

        final ContactItem item = (ContactItem) reply;

        View avatarView = LayoutInflater.from(context).inflate(R.layout.invited_member_avatar, null);
        MXAvatarImageView avatarImageView = (MXAvatarImageView) avatarView.findViewById(R.id.iv_avatar);

        if (!showCornerRadius) {
            avatarImageView.setBorderWidth(0);
            avatarImageView.setCornerRadius(0);
        }

        avatarImageView.setTag(reply);

        avatarView.setTag(reply);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeInvitee(v);

                if (listener != null) {
                    listener.onInviteeRemoved(item);
                }

                AndroidUtils.hideKeyboard(getContext(), v);
            }
        });

        avatarImageView.setAvatarPictureResource(avatarRes);

        TextView tvName = (TextView) avatarView.findViewById(R.id.tv_name);
        tvName.setText(name);

        // insert at the front
        avatarContainer.addView(avatarView, 0);

        if (listener != null) {
            listener.onInviteeAdded(item);
        }

        LayoutParams params = (LayoutParams) avatarView.getLayoutParams();
        params.rightMargin = 10;
        return avatarImageView;
    }

    /**
     * Compares tags by reference, so only the ContactItem instance that created the avatar
     * matches; an equal but distinct item finds nothing.
     */
    private View findAvatarView(ContactItem<?> contact) {
        if (contact == null) {
            return null;
        }

        View avatarView = null;
        int count = avatarContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = avatarContainer.getChildAt(i);
            if (view == null) {
                continue;
            }

            if((ContactItem) view.getTag() == contact) {
                avatarView = view;
                break;
            }
        }

        return avatarView;
    }

    private void removeAvatarView(ContactItem<?> contact) {
        View avatarView = findAvatarView(contact);
        if (avatarView != null) {
            avatarContainer.removeView(avatarView);
        }
    }

    /**
     * Reloads the picture and initials from the contact's ContactProfile data; does nothing when
     * no avatar exists for that instance.
     */
    public void refreshAvatar(ContactItem<?> contact) {
        View avatarView = findAvatarView(contact);
        if (avatarView != null) {
            MXAvatarImageView avatarImageView = (MXAvatarImageView) avatarView.findViewById(R.id.iv_avatar);
            avatarImageView.setAvatar(getPhotoPath((ContactItem) contact), ContactItem.initialsOfContact(getUserInfo((ContactItem) contact)));
        }
    }

    /**
     * Event 100 adds an avatar unless one already carries this contact, and data of a type other
     * than the four checked adds nothing. Event 101 removes the avatar and notifies the listener
     * even when no avatar was found.
     */
    @Override
    public void update(Observable o, Object data) {

        if (o instanceof InviteContactsModel) {
            InviteContactsModel.ContactEvent modelEvent = (InviteContactsModel.ContactEvent) data;
            switch (modelEvent.type) {
                case 100:
                    ContactItem contact = modelEvent.contact;

                    boolean found = false;
                    int count = avatarContainer.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View view = avatarContainer.getChildAt(i);

                        if (view.getTag() == contact) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        Object contactObj = contact.getData();
                        if (contactObj instanceof ContactProfile) {
                            addUserAvatar(contact);
                        } else if (contactObj instanceof String) {
                            addEmailAvatar(contact);
                        } else if (contactObj instanceof UserProfile) {
                            addBinderAvatar(contact);
                        } else if (contactObj instanceof BinderGroup) {
                            addTeamAvatar(contact);
                        }
                    }

                    break;
                case 101:
                    removeAvatarView(modelEvent.contact);
                    if (listener != null) {
                        listener.onInviteeRemoved(modelEvent.contact);
                    }
                    break;
            }
        }
    }

    /**
     * Uses only the path part of the medium avatar URI; returns null when the contact, its data or
     * the URI is missing.
     */
    private String getPhotoPath(ContactItem<ContactProfile> contact) {
        if (contact == null) {
            return null;
        }

        ContactProfile info = contact.getData();
        if (info == null) {
            return null;
        }

        String avatarPath = null;
        URI avatarUri = info.getMediumAvatarUri();
        if (avatarUri != null) {
            avatarPath = avatarUri.getPath();
        }

        return avatarPath;
    }

    private ContactProfile getUserInfo(ContactItem<ContactProfile> contact) {
        if (contact == null) {
            return null;
        }

        return contact.getData();
    }

    private void addUserAvatar(ContactItem<ContactProfile> contact) {
        addContactAvatar(getPhotoPath(contact), ContactItem.initialsOfContact(getUserInfo(contact)), contact, true);
    }

    private void addTeamAvatar(ContactItem<BinderGroup> contact) {
        addResourceAvatar(R.drawable.default_team_avatar, ContactItem.groupNameOf(contact.getData()), contact, true);
    }

    /**
     * Uses the path of the profile image URI, or null when there is none, with initials taken from
     * the user profile.
     */
    private void addBinderAvatar(ContactItem<UserProfile> contact) {
        if (contact == null) {
            return;
        }

        UserProfile userProfile = contact.getData();
        if (userProfile == null) {
            return;
        }

        String avatarPath = null;
        URI avatarPathUri = userProfile.getProfileImageUri();
        if (avatarPathUri != null) {
            avatarPath = avatarPathUri.getPath();
        }

        addContactAvatar(avatarPath, ContactItem.initialsOfUser(userProfile), contact, true);
    }

    /**
     * Requires a name; the avatar has no picture, gets initials from the name alone and has square
     * corners.
     */
    private void addEmailAvatar(ContactItem<String> contact) {
        if (contact == null) {
            return;
        }

        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        addContactAvatar(null, ContactItem.buildInitials(name, null), contact, false);
    }

    /**
     * Removes the tapped row and posts its tag, the ContactItem, as the reply of event 157; the
     * model is not changed in this method.
     */
    private void removeInvitee(View view) {
        if (avatarContainer == null) {
            return;
        }

        avatarContainer.removeView(view);

        // tell subscribers which invitee was removed
        Message event = new Message(157);
        event.setReplyTo(view.getTag());
        EventBus.getInstance().post(event);
    }

    public interface OnInviteeListener {
        void onInviteeAdded(ContactItem invitee);

        void onInviteeRemoved(ContactItem invitee);
    }
}
