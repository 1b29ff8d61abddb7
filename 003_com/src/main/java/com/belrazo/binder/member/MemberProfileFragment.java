/*
 * Base for a profile screen showing one person as an expandable list of shared binders under a
 * header with message and call buttons. onCreate builds the SharedBinderAdapter, onCreateView
 * inflates the header and root layouts, and onViewCreated binds the views and wires list click,
 * scroll and adapter setup; onDestroy releases the adapter's views. Subclasses supply the peer
 * email and user id, whether contacts are shown, and fill the screen through the protected
 * setters, most of which do nothing if their view is not yet bound. Button taps start MainActivity
 * with a private-chat or call action carrying the peer's ids; a phone tap asks for confirmation
 * before dialing. User events enable or disable calling, dismiss the progress indicator or close
 * the activity.
 */
package com.belrazo.binder.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.contacts.SharedBinderAdapter;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.DialogQueueFragment;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.home.MainActivity;

import java.net.URI;
import java.util.List;

public abstract class MemberProfileFragment extends DialogQueueFragment implements
        View.OnClickListener, ActionBarProvider {
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView statusView;
    private TextView emailView;
    private TextView phoneView;
    private ImageView indicatorView;
    private Button messageButton;
    private Button voiceCallButton;
    private View headerView;
    /**
     * Created in onCreate from showsContacts() and set to null in onDestroy after its recycled
     * views are released.
     */
    private SharedBinderAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SharedBinderAdapter(showsContacts());
    }

    /**
     * Read once in onCreate when the adapter is built; subclasses override it to have the adapter
     * include contacts.
     */
    protected boolean showsContacts() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ViewRecycler.releaseViews(adapter);
        adapter = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; it is attached to the list in onViewCreated only when
        // isHeaderEnabled() is true, but its buttons are bound either way.
        headerView = inflater.inflate(R.layout.member_profile_header, null);
        rootView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        return rootView;
    }

    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        statusView = (TextView) view.findViewById(R.id.tv_status);
        emailView = (TextView) view.findViewById(R.id.tv_email);

        // Probe intent used only to ask whether any installed app can view a mail link; it is
        // never started.
        final Intent mailIntent = new Intent(Intent.ACTION_VIEW);
        mailIntent.setData(Uri.parse("mailto:xxxxxxxxxx@xxxxxxx.xxx"));

        final Context context = ApplicationDelegate.getContext();

        // make e-mail addresses clickable only if some app can handle them
        if (AppUtils.canResolveIntent(context, mailIntent)) {
            emailView.setLinksClickable(true);
            emailView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            emailView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            emailView.setLinksClickable(false);
        }

        phoneView = (TextView) view.findViewById(R.id.tv_phone);
        phoneView.setOnClickListener(this);

        indicatorView = (ImageView) view.findViewById(R.id.iv_indicator);

        // The message and call buttons live in the header view, not in the root view passed to
        // this method.
        messageButton = (Button) headerView.findViewById(R.id.btn_message);
        messageButton.setOnClickListener(this);

        voiceCallButton = (Button) headerView.findViewById(R.id.btn_voice_call);
        voiceCallButton.setOnClickListener(this);
        // Calling starts disabled and is switched by setCallEnabled, for example from user events
        // 13 and 14.
        voiceCallButton.setEnabled(false);

        if (isHeaderEnabled()) {
            // The header is added here, before setAdapter at the end of this method, which older
            // list implementations require.
            super.getListView().addHeaderView(headerView);
        }

        // The child divider is set only when the list is expandable.
        if (super.getListView() instanceof ExpandableListView) {
            ((ExpandableListView) super.getListView()).setChildDivider(getResources()
                    .getDrawable(17301522));
        }

        // Replaces any recycler listener with one that does nothing when a row goes to the scrap
        // heap.
        super.getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });

        ((ExpandableListView) super.getListView())
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    // The fragment is dismissed first; then, if the child is a BoardItem3 and an
                    // open-chat listener is registered, that binder is opened with target view 1
                    // and the activity is finished. Returning true marks the click as handled
                    // whatever the child was.
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                            int groupPosition, int childPosition, long id) {
                        // Dismiss this fragment
                        AppUtils.dismissFragment(getActivity(), MemberProfileFragment.this);

                        if (adapter != null) {
                            final Object item = adapter.getChild(groupPosition, childPosition);

                            if (item instanceof BoardItem3
                                    && MXUICustomizer.getOpenChatEventListener() != null) {
                                // Open the selected binder
                                final Bundle args = new Bundle();
                                args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 1);
                                MXUICustomizer.getOpenChatEventListener()
                                        .intentToOpenBinder(((BoardItem3) item).getBoardKey(),
                                                args);

                                // Besides popping the profile fragment, also finish the activity.
                                AppUtils.finishActivity(getActivity());
                            }
                        }

                        return true;
                    }
                });
        // While the list moves, the adapter hides its labels; on returning to idle they are shown
        // again and notifyDataSetChanged redraws the visible rows so the labels reappear.
        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;

                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setHideLabels(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setHideLabels(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        ((ExpandableListView) super.getListView()).setAdapter(adapter);
    }

    /**
     * With inviteContact true the bar shows only a right "Close" button, which onClick maps to
     * finishing the activity; otherwise only a left "Back" button, which pops this fragment.
     */
    @Override
    public ActionBarConfig getActionBarConfig(
            final boolean inviteContact) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Profile);

                if (inviteContact) {
                    actionBar.hideLeftButton();
                    actionBar.showRightButtonAsNormal(R.string.Close);
                } else {
                    actionBar.showLeftButtonAsNormal(R.string.Back);
                    actionBar.hideRightButton();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The left image and left text buttons both pop this fragment, while the right text button
        // closes the whole activity.
        if (R.id.btn_left_image == id) {
            dismiss();
        } else if (R.id.btn_right_text == id) {
            AppUtils.finishActivity(getActivity());
        } else if (R.id.btn_left_text == id) {
            dismiss();
        } else if (R.id.btn_message == id) {
            startPrivateChat();
        } else if (R.id.btn_voice_call == id) {
            startCall();
        } else if (R.id.tv_phone == id) {
            // Taps are ignored when no number is shown or the device has no telephony support.
            if (TextUtils.isEmpty(phoneView.getText()) || !AndroidUtils.hasTelephony()) {
                return;
            }

            TextView titleView = new TextView(getActivity());
            titleView.setText(phoneView.getText());
            titleView.setGravity(Gravity.CENTER);
            titleView.setHeight(100);

            // Confirmation dialog titled with the number; only the positive button dials, by
            // ACTION_CALL with the shown text appended to "tel:".
            new AlertDialog.Builder(getActivity(), 3)
                    .setCustomTitle(titleView)
                    .setNegativeButton(R.string.Cancel, null)
                    .setPositiveButton(R.string.Call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + phoneView.getText()));
                            startActivity(callIntent);
                        }
                    }).create().show();
        }
    }

    /**
     * Overridden by subclasses; the default null is still put into the chat and call intents as
     * the extra's value.
     */
    protected String getPeerEmail() {
        return null;
    }

    protected String getPeerUserId() {
        return null;
    }

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity in the task, so the chat
     * request lands in that instance's task position.
     */
    private void startPrivateChat() {
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("com.belrazo.action.CREATE_PRIVATE_CHAT");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String peerEmail = getPeerEmail();
        String peerId = getPeerUserId();
        intent.putExtra("peer_email", peerEmail);
        intent.putExtra("peer_user_id", peerId);
        super.startActivity(intent);
    }

    /**
     * Same intent setup as startPrivateChat, differing only in the START_CALL action.
     */
    private void startCall() {
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("com.belrazo.action.START_CALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String peerEmail = getPeerEmail();
        String peerId = getPeerUserId();
        intent.putExtra("peer_email", peerEmail);
        intent.putExtra("peer_user_id", peerId);
        super.startActivity(intent);
    }

    protected void dismiss() {
        AppUtils.popFragment(getActivity());
    }

    /**
     * Besides code 13: 14 disables calling, 20 hides the progress indicator and closes the
     * activity, 21 only hides the indicator, and other codes are ignored.
     */
    public void onUserContactEvent(UserEvent event) {
        switch (event.getCode()) {
            case 13:
                // The payload is an Object array whose second element is a BinderTypes.EmailContactState.
                // Calling stays disabled only for an unregistered email contact.
                Object[] resList = (Object[]) event.getPayload();
                if ((BinderTypes.EmailContactState) resList[1] == BinderTypes.EmailContactState.EMAIL_CONTACT_UNREGISTERED) {
                    setCallEnabled(false);
                } else {
                    setCallEnabled(true);
                }
                break;
            case 14:
                setCallEnabled(false);
                break;
            case 20:
                ProgressHud.dismiss2();
                AppUtils.finishActivity(getActivity());
                break;
            case 21:
                ProgressHud.dismiss2();
                break;
        }
    }

    /**
     * A null query is ignored; an empty string is still passed on to the model's search.
     */
    protected void search(String query) {
        if (query == null)
            return;

        UserContactModel.getInstance().search(query);
    }

    /**
     * Needs onViewCreated to have run, since the call button is only bound there and is not
     * null-checked here.
     */
    protected void setCallEnabled(boolean enabled) {
        voiceCallButton.setEnabled(enabled);
    }

    /**
     * Uses the 2x profile image path with the user's initials when the URI has a non-empty path,
     * otherwise initials alone; a null profile clears both image and initials.
     */
    protected void setAvatarFromUser(UserProfile profile) {
        if (avatarView == null)
            return;

        if (profile == null) {
            avatarView.setAvatarPicture2x(null, null);
        } else {
            URI u = profile.getProfileImage2xUri();
            if (u != null && !TextUtils.isEmpty(u.getPath())) {
                avatarView.setAvatarPicture2x(u.getPath(),
                        ContactItem.initialsOfUser(profile));
            } else {
                avatarView.setAvatarPicture2x(null, ContactItem.initialsOfUser(profile));
            }
        }
    }

    /**
     * Same pattern as setAvatarFromUser, using the contact's medium avatar and initials.
     */
    protected void setAvatarFromContact(ContactProfile profile) {
        if (avatarView == null)
            return;

        if (profile == null) {
            avatarView.setAvatarPicture2x(null, null);
        } else {
            URI u = profile.getMediumAvatarUri();
            if (u != null && !TextUtils.isEmpty(u.getPath())) {
                avatarView.setAvatarPicture2x(u.getPath(),
                        ContactItem.initialsOfContact(profile));
            } else {
                avatarView
                        .setAvatarPicture2x(null, ContactItem.initialsOfContact(profile));
            }
        }
    }

    /**
     * Same pattern again, using the member's thumbnail and initials.
     */
    protected void setAvatarFromMember(MemberItem profile) {
        if (avatarView == null)
            return;

        if (profile == null) {
            avatarView.setAvatarPicture2x(null, null);
        } else {
            URI u = profile.getThumbnailUri();
            if (u != null && !TextUtils.isEmpty(u.getPath())) {
                avatarView.setAvatarPicture2x(u.getPath(),
                        ContactItem.initialsOfEntry(profile));
            } else {
                avatarView.setAvatarPicture2x(null, ContactItem.initialsOfEntry(profile));
            }
        }
    }

    protected void setNameText(final String name) {
        if (nameView != null)
            nameView.setText(name);
    }

    protected void setStatusText(final String status) {
        if (statusView != null) {
            // The text is set even when empty, and the view is hidden in that case.
            statusView.setText(status);

            if (TextUtils.isEmpty(status)) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setEmailText(final String email) {
        if (emailView == null)
            return;

        // An empty email hides the view but leaves its previous text in place; a non-empty one
        // shows the view and replaces the text.
        if (TextUtils.isEmpty(email)) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(email);
        }
    }

    protected void setPhoneText(final String phone) {
        if (phoneView == null)
            return;

        // Follows the email rule; an empty number hides the view, which also keeps phone taps from
        // reaching the dialog.
        if (TextUtils.isEmpty(phone)) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(phone);
        }
    }

    protected void setAvatarOnline(boolean online) {
        if (avatarView != null) {
            avatarView.showPresence(online);
        }
    }

    /**
     * Types 1 to 3 select the local, Google or Belrazo contact icon; any other type hides the
     * indicator instead.
     */
    protected void setSectionIcon(int type) {
        if (indicatorView == null)
            return;

        switch (type) {
            case 1:
                indicatorView.setImageResource(R.drawable.section_local_contacts);
                break;
            case 2:
                indicatorView.setImageResource(R.drawable.section_google_contacts);
                break;
            case 3:
                indicatorView.setImageResource(R.drawable.section_belrazo_contacts);
                break;
            default:
                indicatorView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty query returns without touching the adapter. Otherwise the adapter's items are
     * replaced by the query results and, if there are any, the first group is expanded in a
     * runnable posted to the list so it runs after the list has taken the new items.
     */
    protected void expandSearchResults(String query) {
        if (TextUtils.isEmpty(query))
            return;

        final List list = UserContactModel.getInstance().queryUsers(query);

        if (adapter != null) {
            adapter.setItems(list);
            final ListView listView = super.getListView();

            if (listView != null && list != null && !list.isEmpty()) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            ((ExpandableListView) listView).expandGroup(0);
                        }
                    }
                });
            }
        }
    }
}//class MemberProfileFragment
