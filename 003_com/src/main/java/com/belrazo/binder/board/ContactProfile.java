/*
 * Wraps one contact record and offers display helpers for it. The record can be set directly,
 * built from an entry, or built from a group member; the member path also caches a title and
 * subtitle and switches avatar paths to group form. Most getters read a single field of the inner
 * contact and return an empty string, null, 0 or false when the record or field is absent. The
 * three avatar getters each pick a link by a sequence number chosen from three timestamps in a
 * different fallback order. They then build a path and let the FeedParent resolver turn it into a
 * URI string.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.UserManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardLinkList;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.BoardTagList;
import com.belrazo.board.BoardProto.ContactStatus;
import com.belrazo.board.BoardProto.GroupMember;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.GroupType;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Contact profiles encapsulate ContactList information with ease of use methods.
 */
public class ContactProfile {
    private static final TagLogger log = TagLogger.forClass(ContactProfile.class);

    private BinderSession session = null;

    private Object attachment = null;

    private BoardTagList contact = null;

    /**
     * The avatar getters return null while this is unset.
     */
    private FeedParent linkResolver = null;

    /**
     * Always this profile once a resolver is set; it is passed back to the resolver on every
     * invoke.
     */
    private Object linkContext = null;

    /**
     * True only after setContactFromMember; it makes the avatar getters build group member paths
     * instead of user contact paths.
     */
    private boolean inGroup = false;

    /**
     * When non-empty, this takes precedence over the first group's name in getTitle.
     */
    private String cachedTitle = null;

    /**
     * When non-empty, this takes precedence over the first group's description in getSubtitle.
     */
    private String cachedSubtitle = null;

    public ContactProfile(BinderSession session) {
        this.session = session;
    }

    public boolean isInGroup() {
        return inGroup;
    }

    public void setLinkResolver(FeedParent resolver) {
        linkResolver = resolver;
        linkContext = this;
    }

    public void setContact(BoardTagList profile) {
        // Replaces only the record; inGroup and the cached title and subtitle keep any values from
        // an earlier setContactFromMember.
        contact = profile;
    }

    public void setContactFromEntry(BoardInfo5 entry) {
        BoardTagList.Builder builder = BoardTagList.newBuilder();
        // No timestamp is set on this path, so getContactId returns 0 for a contact built this
        // way.
        builder.setContact(entry);
        builder.setStatus(ContactStatus.CONTACT_NORMAL);
        contact = builder.build();
    }

    public void setContactFromMember(GroupMember member) {
        BoardTagList.Builder builder = BoardTagList.newBuilder();
        builder.setContact(member.getInfo());
        builder.setStatus(ContactStatus.CONTACT_NORMAL);
        // The join time becomes the timestamp, which serves as the contact id and as the id
        // segment of avatar paths.
        builder.setTimestamp(member.getJoinedTime());
        contact = builder.build();
        cachedTitle = member.getDescription();
        cachedSubtitle = member.getNickname();
        inGroup = true;
    }

    /**
     * Get the raw BoardTagList object.
     */
    public BoardTagList getContact() {
        return contact;
    }

    /**
     * Getter method for contact id
     * 
     * @return contact id or 0 if contact object is invalid
     */
    public long getContactId() {
        // The contact id is the record's timestamp; 0 means there is no record or no timestamp.
        if (contact != null && contact.hasTimestamp()) {
            return contact.getTimestamp();
        } else {
            return 0;
        }
    }

    /**
     * Get the display name which is the title.
     */
    public String getDisplayName() {
        if (contact != null && contact.hasContact() && contact.getContact().hasTitle()) {
            return contact.getContact().getTitle();
        } else {
            return "";
        }
    }

    /**
     * Get the nick name which is the ownerId.
     */
    public String getNickName() {
        if (contact != null && contact.hasContact() && contact.getContact().hasOwnerId()) {
            return contact.getContact().getOwnerId();
        } else {
            return "";
        }
    }

    /**
     * Get the organization name associated with this contact, or an empty string if none is set.
     */
    public String getOrgName() {
        // Returns the contact's email field.
        if (contact != null && contact.hasContact() && contact.getContact().hasEmail()) {
            return contact.getContact().getEmail();
        } else {
            return "";
        }
    }

    /**
     * Best name to use
     */
    public String getBestName() {
        // Tries, in order, a non-empty description, then ownerId plus a space plus email, then
        // email alone, then the token. For example, an empty description, ownerId "Ann" and an
        // empty email give "Ann " with a trailing space.
        if (contact != null && contact.hasContact()) {
            if (!contact.getContact().hasDescription()
                    || contact.getContact().getDescription().length() == 0) {
                if (!contact.getContact().hasOwnerId()
                        || contact.getContact().getOwnerId().length() == 0) {
                    if (!contact.getContact().hasEmail()
                            || contact.getContact().getEmail().length() == 0) {
                        return contact.getContact().getToken();
                    } else {
                        return contact.getContact().getEmail();
                    }
                } else {
                    return contact.getContact().getOwnerId() + " "
                            + contact.getContact().getEmail();
                }
            } else {
                return contact.getContact().getDescription();
            }
        }

        return "";
    }

    /**
     * Get the phone number associated with this contact, or null if none is set.
     */
    public String getPhone() {
        // Returns the contact's avatar URL field.
        if (contact != null && contact.hasContact() && contact.getContact().hasAvatarUrl()) {
            return contact.getContact().getAvatarUrl();
        } else {
            return null;
        }
    }

    /**
     * The method will return the token of the contact.
     */
    public String getEmailAddress() {
        // Returns the contact's token field.
        if (contact != null && contact.hasContact() && contact.getContact().hasToken()) {
            return contact.getContact().getToken();
        } else {
            return null;
        }
    }

    /**
     * Get the contact avatar's small working URI if present.
     * 
     * @return URI object or null if size/working uri was not present
     */
    public URI getSmallAvatarUri() {
        long aseq, lseq, cseq, theSeq;

        if (contact == null || !contact.hasContact()) {
            return null;
        }

        aseq = contact.getContact().getCreatedAt();
        lseq = contact.getContact().getLastLoginTime();
        cseq = contact.getContact().getCreatedTime();
        // For the small size the sequence falls back from createdAt to lastLoginTime to
        // createdTime; for example createdAt 0 and lastLoginTime 42 select 42.
        theSeq = (aseq == 0) ? lseq : aseq;
        theSeq = (theSeq == 0) ? cseq : theSeq;
        // The sequence selects one link from the contact's phones list; when nothing is found
        // there is no URI.
        BoardLinkList link =
                OfflineSync.findBySequenceLinear(contact.getContact().getPhonesList(), theSeq);

        if (link == null) {
            return null;
        }

        // Build an absolute path to the fragment section
        String spath, sfrag = link.getDescription();

        if (sfrag == null || sfrag.length() == 0) {
            // Without a description the fragment becomes the display name plus "_" plus the link
            // total, for example "Ann_3".
            sfrag = getDisplayName() + "_" + link.getTotal();
        }
        String memberId = "";
        // The resolver is checked only after the link lookup, and without it no path is built.
        if (linkResolver == null)
            return null;
        if (inGroup) {
            String groupId = session.getTaskManager().getOrgId();
            // Group members get "/group/<org id>/member/<timestamp>/<total>", with the org id
            // taken from the task manager; others get "/user/contact/<timestamp>/<total>".
            spath = "/group/" + groupId + "/member/" + contact.getTimestamp() + "/"
                    + link.getTotal();
        } else
            spath = "/user/contact/" + contact.getTimestamp() + "/" + link.getTotal();

        String sresult = linkResolver.invoke(sfrag, spath, linkContext);

        // A null or empty resolver result yields null.
        if (sresult != null && sresult.length() > 0) {
            URI out = null;

            try {
                out = new URI(sresult);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }

            return out;
        } else {
            return null;
        }
    }

    /**
     * Get the contact's medium working URI if present.
     */
    public URI getMediumAvatarUri() {
        long aseq, lseq, cseq, theSeq;

        if (contact == null || !contact.hasContact()) {
            return null;
        }

        aseq = contact.getContact().getCreatedAt();
        lseq = contact.getContact().getLastLoginTime();
        cseq = contact.getContact().getCreatedTime();
        // The medium size prefers lastLoginTime, then createdTime, then createdAt; the lookup,
        // fragment and path steps below match getSmallAvatarUri.
        theSeq = (lseq == 0) ? cseq : lseq;
        theSeq = (theSeq == 0) ? aseq : theSeq;

        BoardLinkList link =
                OfflineSync.findBySequenceLinear(contact.getContact().getPhonesList(), theSeq);

        if (link == null) {
            return null;
        }

        // Build an absolute path to the fragment section
        String spath, sfrag = link.getDescription();

        if (sfrag == null || sfrag.length() == 0) {
            sfrag = getDisplayName() + "_" + link.getTotal();
        }
        String memberId = "";
        if (linkResolver == null)
            return null;
        if (inGroup) {
            String groupId = session.getTaskManager().getOrgId();
            spath = "/group/" + groupId + "/member/" + contact.getTimestamp() + "/"
                    + link.getTotal();
        } else
            spath = "/user/contact/" + contact.getTimestamp() + "/" + link.getTotal();

        String sresult = linkResolver.invoke(sfrag, spath, linkContext);

        if (sresult != null && sresult.length() > 0) {
            URI out = null;

            try {
                out = new URI(sresult);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }

            return out;
        } else {
            return null;
        }
    }

    /**
     * Get the contact's large working URI if present.
     * 
     * @return URI object or null if size/working uri was not present
     */
    public URI getLargeAvatarUri() {
        long aseq, lseq, cseq, theSeq;

        if (contact == null || !contact.hasContact()) {
            return null;
        }

        aseq = contact.getContact().getCreatedAt();
        lseq = contact.getContact().getLastLoginTime();
        cseq = contact.getContact().getCreatedTime();
        // The large size prefers createdTime, then lastLoginTime, then createdAt; the remaining
        // steps match the other avatar getters.
        theSeq = (cseq == 0) ? lseq : cseq;
        theSeq = (theSeq == 0) ? aseq : theSeq;

        BoardLinkList link =
                OfflineSync.findBySequenceLinear(contact.getContact().getPhonesList(), theSeq);

        if (link == null) {
            return null;
        }

        // Build an absolute path to the fragment section
        String spath, sfrag = link.getDescription();

        if (sfrag == null || sfrag.length() == 0) {
            sfrag = getDisplayName() + "_" + link.getTotal();
        }
        String memberId = "";
        if (linkResolver == null)
            return null;
        if (inGroup) {
            String groupId = session.getTaskManager().getOrgId();
            spath = "/group/" + groupId + "/member/" + contact.getTimestamp() + "/"
                    + link.getTotal();
        } else
            spath = "/user/contact/" + contact.getTimestamp() + "/" + link.getTotal();

        String sresult = linkResolver.invoke(sfrag, spath, linkContext);

        if (sresult != null && sresult.length() > 0) {
            URI out = null;

            try {
                out = new URI(sresult);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }

            return out;
        } else {
            return null;
        }
    }

    public boolean isKnownContact() {
        boolean found = false;

        if (contact != null && contact.hasContact()) {
            String name;
            String token = contact.getContact().getTitle();
            // The title is checked twice, raw and through getDisplayName, and only a non-empty
            // title is looked up among the session user's contacts.
            if (!StringUtils.isEmpty(token)) {
                name = getDisplayName();
                if (!StringUtils.isEmpty(name))
                    found = session.getSession().hasContact(name);
            }
        }

        return found;
    }

    public boolean isInvited() {
        // The invited state is the record's active flag.
        if (contact != null)
            return contact.getActive();
        else
            return false;
    }

    /**
     * Determine if the contact is in state of online(available) status
     * 
     * @return true if contact is online otherwise return false;
     */
    public boolean isAvailable() {
        {
            // If ourself is not online, then nobody else is available
            if (session.getUserState() != UserState.USER_STATE_ONLINE) {
                return false;
            }
            // The non-short-circuit | always runs both checks; either one being true is enough.
            return (isKnownContact() | isInvited());
        }
    }

    /**
     * Returns the archived flag of the contact, or true if the flag is not set.
     */
    public boolean isVisibleToMe() {
        if (contact != null && contact.hasContact()) {
            // Returns the archived flag, and true when that flag is unset; with no contact it
            // returns false.
            return contact.getContact().hasArchived() ? contact.getContact().getArchived() : true;
        } else {
            return false;
        }
    }

    public boolean isInOrgGroup() {
        boolean output = false;

        // With no record, no contact or no groups, the answer is false without looping.
        if (contact == null || !contact.hasContact() || contact.getContact().getGroupsCount() == 0) {
            return false;
        }

        loop: for (BoardPageList2 entry : contact.getContact().getGroupsList()) {
            // True once any group is unmuted, of org type and held with the GROUP_MEMBER role.
            if (!entry.getMuted() && entry.getChat().getGroupType() == GroupType.GROUP_TYPE_ORG
                    && entry.getRole() == GroupRole.GROUP_MEMBER) {
                output = true;
                break loop;
            }
        }

        return output;
    }

    public boolean isFavorite() {
        // Favourite status is the record's flag.
        if (contact != null)
            return contact.getFlag();
        else
            return false;
    }

    public String getTitle() {
        if (StringUtils.isNotEmpty(cachedTitle)) {
            return cachedTitle;
        }
        String result = null;

        if (contact != null && contact.hasContact()) {
            // Only the first group is used; with no groups the result is null.
            if (contact.getContact().getGroupsCount() > 0)
                result = contact.getContact().getGroups(0).getName();
        }

        return result;
    }

    public String getSubtitle() {
        if (StringUtils.isNotEmpty(cachedSubtitle)) {
            return cachedSubtitle;
        }

        String result = null;

        if (contact != null && contact.hasContact()) {
            // As in getTitle, only the first group is read, here for its description.
            if (contact.getContact().getGroupsCount() > 0)
                result = contact.getContact().getGroups(0).getDescription();
        }

        return result;
    }

    public boolean matchesCurrentUser() {
        boolean result = false;

        if (session != null) {
            UserManager user = session.getSession();

            if (user != null) {
                // Only the first identifier present is compared: title against user id, else token
                // against account, else secret against user name. A present title that differs
                // gives false even if the token would match.
                if (contact != null && contact.hasContact()
                        && contact.getContact().hasTitle()) {
                    result = StringUtils.isEqual(contact.getContact().getTitle(),
                            user.getUserId());
                } else if (contact != null && contact.hasContact()
                        && contact.getContact().hasToken()) {
                    result = StringUtils.isEqual(contact.getContact().getToken(),
                            user.getUserAccount());
                } else if (contact != null && contact.hasContact()
                        && contact.getContact().hasSecret()) {
                    result = StringUtils.isEqual(contact.getContact().getSecret(),
                            user.getUserName());
                }
            }
        }

        return result;
    }
}
