/*
 * Abstract list fragment that shows one member's profile: avatar, name, status, email and phone
 * from the fragment layout, plus a separately inflated header holding message and voice-call
 * buttons and a count label, above a list of binders shared with that member. Subclasses supply
 * the member through getContactId and getContactEmail, fill the views through the protected
 * setters and updateAvatar overloads, and call loadSharedBinders to fill the list. That call needs
 * onViewCreated to have run first, because it uses the list view and the header's label. Button
 * taps go through onClick to messageMember or callMember, and onUserContactEvent enables or
 * disables the voice-call button and dismisses the progress dialog.
 */
package com.belrazo.binder.member;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.base.ActionBarConfig;
import com.belrazo.binder.base.ActionBarProvider;
import com.belrazo.binder.base.BaseListFragment2;
import com.belrazo.binder.board.BaseConversationManager;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.contacts.SharedBinderAdapter;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.events.UserContactEvent;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.ProgressDialogs;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Both contact hooks return null here, so unless a subclass overrides them, messaging includes
 * only the current user and a call invites nobody.
 */
public abstract class BaseMemberProfileFragment extends BaseListFragment2 implements View.OnClickListener,
        ActionBarProvider {

    /**
     * Disabled in onViewCreated and changed only through setVoiceCallEnabled, for example by event
     * type 13 in onUserContactEvent.
     */
    private Button voiceCallButton;

    /**
     * The message button, voice-call button and binder-count label are looked up in this view, not
     * in the fragment layout, because it is added to the list as a header row.
     */
    private View headerView;

    private MXAvatarImageView avatarView;

    private TextView nameView;

    private TextView statusView;

    private TextView emailView;

    private TextView phoneView;

    private ImageView sectionIconView;
    private Button messageButton;
    private TextView binderCountView;

    /**
     * Rebuilt on every loadSharedBinders call and dropped in onDestroy; the scroll listener reads
     * this field and expects it to be non-null once scrolling starts.
     */
    private SharedBinderAdapter sharedBinderAdapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are recycled while the adapter is still referenced; after the field is nulled
        // there is nothing left to pass to recycleViews.
        ViewRecycler.recycleViews(this.sharedBinderAdapter);
        this.sharedBinderAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent so that it is free to be attached later as a list header.
        headerView = inflater.inflate(R.layout.member_profile_header, null);
        rootView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        avatarView = (MXAvatarImageView) contentView.findViewById(R.id.iv_avatar);
        nameView = (TextView) contentView.findViewById(R.id.tv_name);
        statusView = (TextView) contentView.findViewById(R.id.tv_status);
        emailView = (TextView) contentView.findViewById(R.id.tv_email);
        // This mailto intent is never started; it only tests whether some app can handle email
        // links, and only then is the email text auto-linked and made tappable.
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:xxxxxxxxxx@xxxxxxx.xxx"));
        if (UiUtils.isIntentAvailable(AppContext.getContext(), emailIntent)) {
            emailView.setLinksClickable(true);
            emailView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            emailView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            emailView.setLinksClickable(false);
        }
        phoneView = (TextView) contentView.findViewById(R.id.tv_phone);
        // Phone taps reach onClick, which asks for confirmation before dialing.
        phoneView.setOnClickListener(this);
        sectionIconView = (ImageView) contentView.findViewById(R.id.iv_indicator);

        messageButton = (Button) headerView.findViewById(R.id.btn_message);
        messageButton.setOnClickListener(this);

        voiceCallButton = (Button) headerView.findViewById(R.id.btn_voice_call);
        voiceCallButton.setOnClickListener(this);
        voiceCallButton.setEnabled(false);
        binderCountView = (TextView) headerView.findViewById(R.id.tv_binder_count);

        // This has to happen before setAdapter in loadSharedBinders, because older ListView
        // versions reject addHeaderView once an adapter is set.
        getListView().addHeaderView(headerView);
        // not reuse it
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {

            }
        });
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean showClose) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Profile);
                // With showClose the right Close button maps to btn_right_text in onClick and
                // closes the activity; otherwise the left Back button maps to btn_left_text and
                // navigates back.
                if (showClose) {
                    actionBarView.hideLeftButton();
                    actionBarView.showRightButton(R.string.Close);
                } else {
                    actionBarView.showLeftButton(R.string.Back);
                    actionBarView.hideRightButton();
                }
            }
        };

    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id: the left image and left text buttons both go back, and the right
        // text button closes the whole activity.
        int id = view.getId();
        if (R.id.btn_left_image == id) {
            goBack();
        } else if (R.id.btn_right_text == id) {
            UiUtils.close(getActivity());
        } else if (R.id.btn_left_text == id) {
            goBack();
        } else if (R.id.btn_message == id) {
            messageMember();
        } else if (R.id.btn_voice_call == id) {
            callMember();
        } else if (R.id.tv_phone == id) {
            // Does nothing when no number is shown or when the device cannot place calls.
            if (TextUtils.isEmpty(phoneView.getText()))
                return;
            if (!DeviceUtils.canMakeCalls())
                return;
            // The dialog title is a centered TextView holding the number. Cancel only dismisses,
            // and Call fires ACTION_CALL, which dials immediately and needs the CALL_PHONE
            // permission.
            TextView textView = new TextView(getActivity());
            textView.setText(phoneView.getText());
            textView.setGravity(Gravity.CENTER);
            textView.setHeight(100);
            new AlertDialog.Builder(getActivity(), 3)
                            .setCustomTitle(textView)
                            .setNegativeButton(R.string.Cancel, null)
                            .setPositiveButton(R.string.Call, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The number is read again when Call is pressed, so the dialog
                                    // dials whatever phoneView shows at that moment.
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneView.getText()));
                                    startActivity(intent);
                                }
                            })
                            .create().show();
        }
    }

    /**
     * Subclasses override this with the member's user id; messageMember and callMember prefer it
     * over the email.
     */
    protected String getContactId() {
        return null;
    }

    /**
     * Consulted only when getContactId returns null or empty.
     */
    protected String getContactEmail() {
        return null;
    }

    /**
     * The member and then the current user are each added by id when one is known, otherwise by
     * email, never both. For example, a member known only by email and a signed-in user with an id
     * give ids=[myUserId] and emails=[memberEmail]. A matching conversation is opened if one
     * exists, otherwise creation is requested with the same lists. The progress dialog shown first
     * is dismissed in onUserContactEvent for event types 20 and 21.
     */
    private void messageMember() {
        ProgressDialogs.show(getActivity());
        BaseConversationManager conversationManager = BinderManager2.getInstance().getConversationManager();
        if (conversationManager != null) {
            List<String> ids = new ArrayList<String>();
            List<String> emails = new ArrayList<String>();

            String theId = getContactId();
            String theEmail = getContactEmail();
            if (!TextUtils.isEmpty(theId)) {
                ids.add(theId);
            } else if (!TextUtils.isEmpty(theEmail)) {
                emails.add(theEmail);
            }

            String myUserId = UserManager.getInstance().getUserId();
            String myEmail = UserManager.getInstance().getEmail();
            if (!TextUtils.isEmpty(myUserId)) {
                ids.add(myUserId);
            } else if (!TextUtils.isEmpty(myEmail)) {
                emails.add(myEmail);
            }

            // When several conversations share these participants, only the first one returned is
            // opened.
            List<BoardItem> boards = conversationManager.findConversations(ids, emails);

            if (boards == null || boards.isEmpty()) {
                int status = conversationManager.createConversation(ids, emails, null, null);
                if (status == 10001) {
                }
            } else {
                BinderManager2.getInstance().openBoard(boards.get(0), null);
            }
        }
    }

    /**
     * Starts a live meet titled with the _Meet string and the current user's display name,
     * inviting only the member by id, else by email; if neither is set, both lists are empty. Once
     * the meet starts, the progress dialog is dismissed, this fragment is removed, and the live
     * meet screen is launched from the activity.
     */
    private void callMember() {
        String theId = getContactId();
        String theEmail = getContactEmail();
        String title = AppContext.getString(R.string._Meet, UserManager.getInstance().getDisplayName());
        List<String> ids = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        if (!TextUtils.isEmpty(theId)) {
            ids.add(theId);
        } else if (!TextUtils.isEmpty(theEmail)) {
            emails.add(theEmail);
        }
        LiveMeetManager.startMeet(title, ids, emails, new LiveMeetManager.MeetStartListener() {

            @Override
            public void onMeetStarted(String meetId, BinderFileSource binderFileSource) {
                ProgressDialogs.dismiss();
                UiUtils.dismissFragment(getActivity(), BaseMemberProfileFragment.this);
                LiveMeetActivity.startLiveMeet2(getActivity());
            }
        });

    }

    /**
     * Both left action-bar buttons route here, so subclasses can override the back behaviour in
     * one place.
     */
    protected void goBack() {
        UiUtils.navigateBack(getActivity());
    }

    /**
     * Type 13 enables the voice-call button unless the contact type it carries is
     * EMAIL_CONTACT_UNREGISTERED; a null type also enables it. Type 14 disables the button, 20
     * dismisses the progress dialog and closes the activity, and 21 only dismisses the dialog. All
     * other types are ignored.
     */
    public void onUserContactEvent(UserContactEvent event) {
        int eventType = event.getType();
        if (eventType == 13) {
            // Expects the event data to be an Object[] of at least two elements with the contact
            // type second; anything else throws.
            Object info[] = (Object[]) event.getData();
            PageTypes.ContactType searchType = (PageTypes.ContactType) info[1];
            if ((searchType != null && searchType == PageTypes.ContactType.EMAIL_CONTACT_UNREGISTERED)) {
                setVoiceCallEnabled(false);
            } else {
                setVoiceCallEnabled(true);
            }
        } else if (eventType == 14) {
            setVoiceCallEnabled(false);
        } else if (eventType == 20) {
            ProgressDialogs.dismiss();
            UiUtils.close(getActivity());
        } else if (eventType == 21) {
            ProgressDialogs.dismiss();
        }
    }

    /**
     * Only null is rejected; an empty string is passed through.
     */
    protected void openUserConversation(String userId) {
        if (userId == null) {
            return;
        }
        BinderManager2.getInstance().openUserConversation(userId);
    }

    /**
     * Unlike the text setters this has no null check, so it must not be called before
     * onViewCreated.
     */
    protected void setVoiceCallEnabled(boolean enabled) {
        voiceCallButton.setEnabled(enabled);
    }

    /**
     * A null member clears the avatar by passing null for both path and key. A member whose photo
     * URI has a non-empty path is shown from that path; otherwise only the avatar key from
     * ContactHelper is passed.
     */
    protected void updateAvatar(BoardMember member) {
        if (avatarView == null) {
            return;
        }
        String thumbnailPath = null;
        String mapKey = null;
        if (member == null) {
            avatarView.setAvatar(null, null);
            return;
        }

        // if BoardMember has photo url, get it directly.
        URI thumbnailUri = member.getPhotoUri();
        // Only the URI's path component is used, so file:/a/b.png gives /a/b.png and any scheme or
        // host is dropped.
        if (thumbnailUri != null && !TextUtils.isEmpty(thumbnailUri.getPath())) {
            thumbnailPath = thumbnailUri.getPath();
            mapKey = ContactHelper.getAvatarKey(member);
            avatarView.setAvatar(thumbnailPath, mapKey);
            return;
        }

        avatarView.setAvatar(null, ContactHelper.getAvatarKey(member));
    }

    /**
     * Same rules as the BoardMember overload, applied to a ContactItem.
     */
    protected void updateAvatar(ContactItem contact) {
        if (avatarView == null) {
            return;
        }
        String thumbnailPath = null;
        String mapKey = null;
        if (contact == null) {
            avatarView.setAvatar(null, null);
            return;
        }

        // if ContactItem has photo url, get it directly.
        URI thumbnailUri = contact.getPhotoUri();
        if (thumbnailUri != null && !TextUtils.isEmpty(thumbnailUri.getPath())) {
            thumbnailPath = thumbnailUri.getPath();
            mapKey = ContactHelper.getAvatarKey(contact);
            avatarView.setAvatar(thumbnailPath, mapKey);
            return;
        }

        avatarView.setAvatar(null, ContactHelper.getAvatarKey(contact));
    }

    protected void setNameText(String name) {
        if (nameView != null) {
            nameView.setText(name);
        }
    }

    /**
     * The text is always set, even when empty, and then the view is hidden for null or empty
     * status.
     */
    protected void setStatusText(String status) {
        if (statusView != null) {
            statusView.setText(status);
            if (TextUtils.isEmpty(status)) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike setStatusText, an empty email only hides the view and leaves the previous text in it.
     */
    protected void setEmailText(String email) {
        if (emailView == null) {
            return;
        }
        if (TextUtils.isEmpty(email)) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(email);
        }
    }

    /**
     * An empty phone only hides the view and keeps the old text; a hidden view gets no taps, so
     * onClick's call dialog cannot open for it.
     */
    protected void setPhoneText(String phone) {
        if (phoneView == null) {
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(phone);
        }
    }

    protected void setAvatarSelected(boolean isChecked) {
        if (avatarView != null) {
            avatarView.setChecked(isChecked);
        }
    }

    /**
     * Group types 1 to 3 pick a source icon and any other value hides the indicator. The matching
     * cases only set the image and never set visibility back to VISIBLE.
     */
    protected void setSectionIcon(int groupType) {
        if (sectionIconView == null) {
            return;
        }
        switch (groupType) {
        case 1:
            sectionIconView.setImageResource(R.drawable.section_local_contacts);
            break;
        case 2:
            sectionIconView.setImageResource(R.drawable.section_google_contacts);
            break;
        case 3:
            sectionIconView.setImageResource(R.drawable.section_belrazo_contacts);
            break;
        default:
            sectionIconView.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * With an empty userId the count label is hidden and the list gets an empty adapter. Otherwise
     * the binders shared with that user fill the adapter, and the label reads Shared_Binder for
     * exactly one or Shared_Binders for more, so 3 binders give the plural. Header dividers are
     * turned on only when at least one binder exists; an empty userId leaves them as they were.
     */
    protected void loadSharedBinders(String userId) {
        sharedBinderAdapter = new SharedBinderAdapter(getActivity());

        if (TextUtils.isEmpty(userId)) {
            if (binderCountView != null) {
                binderCountView.setVisibility(View.GONE);
            }
        } else {

            List<BoardItem> binders = BinderManager2.getInstance().getSharedBinders(userId);
            if (binders != null && !binders.isEmpty()) {
                sharedBinderAdapter.setBinders(binders);
                if (binderCountView != null) {
                    binderCountView.setVisibility(View.VISIBLE);
                    if (binders.size() > 1) {
                        binderCountView.setText(R.string.Shared_Binders);
                    } else {
                        binderCountView.setText(R.string.Shared_Binder);
                    }
                }
                getListView().setHeaderDividersEnabled(true);
            } else {
                if (binderCountView != null) {
                    binderCountView.setVisibility(View.GONE);
                }
                getListView().setHeaderDividersEnabled(false);
            }
        }

        // Scrolling marks the adapter busy, and returning to idle clears the flag and refreshes so
        // that rows bound during the scroll are redrawn.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    sharedBinderAdapter.setBusy(false);
                    sharedBinderAdapter.notifyDataSetChanged();
                } else {
                    sharedBinderAdapter.setBusy(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // The header was added in onViewCreated, so list position 0 is the header row and the
        // binders start at 1.
        getListView().setAdapter(sharedBinderAdapter);
    }


    /**
     * The fragment is dismissed first in every case. The item is read through
     * listView.getAdapter(), which accounts for the header, so the header row yields no BoardItem
     * and only binder rows open a chat tab.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        UiUtils.dismissFragment(getActivity(), this);
        Object item = listView.getAdapter().getItem(position);
        if (item instanceof BoardItem) {
            MXConversationActivity.switchToChatTab(getActivity(), (BoardItem) item);
        }
    }
}
