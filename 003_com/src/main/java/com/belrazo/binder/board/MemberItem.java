/*
 * Represents one member of a group, built from a GroupMember message and the group's BoardOwner
 * contact passed together to bind. It provides the TeamGroupInfo views (title, email, token, team
 * flag) as well as member id, online state, ownership and whether the member is the current user.
 * The three image getters look up a link entry by sequence: if none is found, they fall back to a
 * title-based picture path, and otherwise they build a member path with the link total. The
 * previewer turns either path into the URL string that is parsed into a URI. Most getters return
 * null, "", 0 or false while nothing is bound.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.UserManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardLinkList;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.GroupAccess;
import com.belrazo.board.BoardProto.GroupMember;
import com.belrazo.board.BoardProto.GroupType;

import java.net.URI;
import java.net.URISyntaxException;

public class MemberItem implements TeamGroupInfo {
	private final static TagLogger log = TagLogger
			.forClass(MemberItem.class);
	
	private BinderSession app = null;
	private String  groupId = null;
	private String name = null;
	
	private BoardOwner contact = null;
	private GroupMember member = null;
	
	private FeedParent previewer = null;
	
	public void setPreviewer(FeedParent previewer) {
		this.previewer = previewer;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public String getGroupId() {
		return this.groupId;
	}
	
	public boolean isActive() {
		return member == null ? false : member.getMuted();
	}
	
	public MemberItem(BinderSession app) {
		this.app = app;
	}
	
	/**
	 * Does nothing when either argument is null, so the earlier binding, if any, stays. The group
	 * id and display name are taken from the contact.
	 */
	public void bind(GroupMember item, BoardOwner contact) {
		if ((item == null) | (contact == null)) {
			return;
		}

		this.member = null;
		this.member = item;
		
		this.contact = null;
		this.contact = contact;
		
		this.groupId = this.contact.getName();
		this.name = this.contact.getDescription();
	}
	
	public long getSequence() {
		return this.member == null ? 0 : this.member.getSequence();
	}

	public boolean isDeleted() {
		return this.member != null && this.member.getDeleted();
	}

	/**
	 * The member id is the member's joinedTime field, or 0 when unbound. isSameMember compares
	 * only this value, so two unbound items count as the same.
	 */
	public long getMemberId() {
		return this.member == null ? 0 : this.member.getJoinedTime();
	}
	
	/**
	 * The sequence is chosen in the order createdAt, lastLoginTime, createdTime. With no link
	 * entry for that sequence and a non-empty title, the picture path is used. For group "g" and
	 * title "t", the key is "g_t_picture" and the path is "/group/g/t/picture".
	 */
	public URI getPictureUri() {
		if (this.member == null || !this.member.hasInfo()) {
			return null;
		}
		
		long seq = this.member.getInfo().getCreatedAt();
		long last = this.member.getInfo().getLastLoginTime();
		long time = this.member.getInfo().getCreatedTime();
		
		if (seq == 0) {
			seq = last;
		}
		
		if (seq == 0) {
			seq = time;
		}

		BoardLinkList link = OfflineSync.findBySequenceLinear(this.member.getInfo()
				.getPhonesList(), seq);
		if (link == null) {
			if (this.previewer == null) {
				return null;
			}
			String title = this.member.getInfo().getTitle();
			if (StringUtils.isNotEmpty(title)) {
				// get picture
				String key = this.groupId + "_" + title + "_picture";
				// /group/xxx/title/picture
				String resUrl = "/group/" + this.groupId + "/" + title + "/picture";
				String originalUrl = previewer.invoke(key, resUrl, this);
				if (originalUrl != null && originalUrl.length() > 0) {
					try {
						return new URI(originalUrl);
					} catch (URISyntaxException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			return null;
		}
		
		// With an empty description, the key falls back to the display name and link total, for
		// example "t_3".
		String key = link.getDescription();
		if (key == null || key.length() == 0) {
			key = getDisplayName()+"_"+link.getTotal();
		}

		// Without a previewer there is no way to resolve the path, so the result is null.
		if (previewer == null) {
			return null;
		}
		// /group/:groupId/member/:memberId/:seqno
		String resUrl = "/group/" + this.groupId + "/member/" + getMemberId() + "/"
				+ link.getTotal();
		// For group "g", member id 42 and link total 3, the path is "/group/g/member/42/3". A null
		// or empty result, or a string that fails to parse, gives null.
		String originalUrl = previewer.invoke(key, resUrl, this);
		
		if (originalUrl == null || originalUrl.length() <= 0) {
			return null;
		}
		
		URI outUri = null;
		try {
			outUri = new URI(originalUrl);
		}catch(URISyntaxException ex) {
			log.error(ex.getMessage(), ex);
		}
		
		return outUri;
	}

	@Override
	public boolean isPendingInvite() {
		return false;
	}
	
	public  String getDisplayName() {
		if (this.member == null || !this.member.hasInfo()) {
			return null;
		}
		return this.member.getInfo().getTitle();
	}
	
	public boolean isSameMember(MemberItem item) {
		return this.getMemberId() == item.getMemberId();
	}

	/**
	 * Looks up the link entry with the member's createdAt value, then follows the same fallback
	 * and member-path steps as getPictureUri.
	 */
	public URI getThumbnailUri() {
		if (this.member == null || !this.member.hasInfo()) {
			return null;
		}
		
		long seq = this.member.getInfo().getCreatedAt();
		long last = this.member.getInfo().getLastLoginTime();
		long time = this.member.getInfo().getCreatedTime();
		
		if (last == 0) {
			last = time;
		}
		
		if (last == 0) {
			last = seq;
		}
		
		BoardLinkList link = OfflineSync.findBySequenceLinear(this.member.getInfo()
				.getPhonesList(), seq);
		if (link == null) {
			if (this.previewer == null) {
				return null;
			}
			
			String title = this.member.getInfo().getTitle();
			
			if (StringUtils.isNotEmpty(title)) {
				// get picture
				String key = this.groupId + "_" + title + "_picture";
				// /group/xxx/title/picture
				String resUrl = "/group/" + this.groupId + "/" + title + "/picture";
				String originalUrl = previewer.invoke(key, resUrl, this);
				if (originalUrl != null && originalUrl.length() > 0) {
					try {
						return new URI(originalUrl);
					} catch (URISyntaxException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			return null;
		}

		
		String key = link.getDescription();
		if (key == null || key.length() == 0) {
			key = getDisplayName()+"_"+link.getTotal();
		}

		if (previewer == null) {
			return null;
		}
		// /group/:groupId/member/:memberId/:seqno
		String resUrl = "/group/" + this.groupId + "/member/" + getMemberId() + "/"
				+ link.getTotal();
		String thumbnailUrl = previewer.invoke(key, resUrl, this);
		if (thumbnailUrl == null || thumbnailUrl.length() <= 0) {
			return null;
		}
		URI thumbUri = null;
		try {
			thumbUri = new URI(thumbnailUrl);
		}catch(URISyntaxException ex) {
			log.error(ex.getMessage(), ex);
		}
		return thumbUri;
	}

	/**
	 * Looks up the link entry with the member's createdAt value, then follows the same steps as
	 * getThumbnailUri.
	 */
	public URI getPhotoUri() {
		if (this.member == null || !this.member.hasInfo()) {
			return null;
		}
		
		long seq = this.member.getInfo().getCreatedAt();
		long last = this.member.getInfo().getLastLoginTime();
		long time = this.member.getInfo().getCreatedTime();
		
		if (time == 0) {
			time = last;
		}
		
		if (time == 0) {
			time = seq;
		}
		
		BoardLinkList link = OfflineSync.findBySequenceLinear(this.member.getInfo()
				.getPhonesList(), seq);
		if (link == null) {
			if (this.previewer == null) {
				return null;
			}
			
			String title = this.member.getInfo().getTitle();
			
			if (StringUtils.isNotEmpty(title)) {
				// get picture
				String key = this.groupId + "_" + title + "_picture";
				// /group/xxx/title/picture
				String resUrl = "/group/" + this.groupId + "/" + title + "/picture";
				String originalUrl = previewer.invoke(key, resUrl, this);
				if (originalUrl != null && originalUrl.length() > 0) {
					try {
						return new URI(originalUrl);
					} catch (URISyntaxException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			return null;
		}

		
		String key = link.getDescription();
		if (key == null || key.length() == 0) {
			key = getDisplayName()+"_"+link.getTotal();
		}

		if (previewer == null) {
			return null;
		}
		// /group/:groupId/member/:memberId/:seqno
		String resUrl = "/group/" + this.groupId + "/member/" + getMemberId() + "/"
				+ link.getTotal();
		String thumbnailUrl = previewer.invoke(key, resUrl, this);
		if (thumbnailUrl == null || thumbnailUrl.length() <= 0) {
			return null;
		}
		URI thumbUri = null;
		try {
			thumbUri = new URI(thumbnailUrl);
		}catch(URISyntaxException ex) {
			log.error(ex.getMessage(), ex);
		}
		return thumbUri;
	}

	/**
	 * The three TeamGroupInfo text getters below return an empty string rather than null when the
	 * field is missing.
	 */
	@Override
	public String getOwnerId() {
		if (this.member != null && this.member.hasInfo() && this.member.getInfo().hasOwnerId()) {
			return this.member.getInfo().getOwnerId();
		}
		return "";
	}
	
	@Override
	public String getEmail() {
		if (this.member != null && this.member.hasInfo() && this.member.getInfo().hasEmail()) {
			return this.member.getInfo().getEmail();
		}
		return "";
	}
	
	@Override
	public String getDescription() {
		if (this.member != null && this.member.hasInfo() && this.member.getInfo().hasDescription()) {
			return this.member.getInfo().getDescription();
		}
		return "";
	}
	
	/**
	 * Whether the bound group is a team, derived from its group type as BinderGroup does.
	 */
	@Override
	public boolean isTeam() {
		return this.contact != null && this.contact.getGroupType() == GroupType.GROUP_TYPE_TEAM;
	}
	
	/**
	 * Tries the fields in order, each only if present and non-empty: description, then ownerId and
	 * email joined by a space, then email, and finally token. Example: ownerId "Ann" and email
	 * "Lee" give "Ann Lee".
	 */
	@Override
	public String getTitle() {
		if (this.member == null || !this.member.hasInfo()) {
			return "";
		}

		if (this.member.getInfo().hasDescription() && this.member.getInfo().getDescription().length() != 0) {
			return this.member.getInfo().getDescription();
		}
		else if (this.member.getInfo().hasOwnerId() && this.member.getInfo().getOwnerId().length() != 0) {
			return this.member.getInfo().getOwnerId() + " " + this.member.getInfo().getEmail();
		}
		else if (this.member.getInfo().hasEmail() && this.member.getInfo().getEmail().length() != 0) {
			return this.member.getInfo().getEmail();
		}
		else {
			return this.member.getInfo().getToken();
		}
	}
	
	/**
	 * Returns the member's avatarUrl field, or null when it is absent.
	 */
	public String getSubtitle() {
		if (this.member == null || !this.member.hasInfo() || !this.member.getInfo().hasAvatarUrl()) {
			return null;
		}
		
		return this.member.getInfo().getAvatarUrl();
	}
	
	@Override
	public String getToken() {
		if (this.member == null || !this.member.hasInfo() || !this.member.getInfo().hasToken()) {
			return null;
		}
		
		return this.member.getInfo().getToken();
	}
	
	/**
	 * Asks the heartbeat for access using the member's title from getDisplayName; a missing or
	 * empty title gives false.
	 */
	public boolean isContactOnline() {
		if (this.member == null || !this.member.hasInfo()) {
			return false;
		}

		String title = getDisplayName();

		if (StringUtils.isEmpty(title)) {
			return false;
		}

		return this.app.getHeartbeat().getMemberAccess(title);
	}
	
	/**
	 * The user's own state must be online before the member's own status is checked.
	 */
	public boolean isOnline() {
		if (this.app.getUserState() != UserState.USER_STATE_ONLINE) {
			return false;
		}
		
		return isContactOnline();
	}

	/**
	 * A member whose info lacks the archived field counts as notifiable; otherwise the value of
	 * that field decides.
	 */
	public boolean isNotifiable() {
		if (this.member == null || !this.member.hasInfo()) {
			return false;
		}
		
		if (!this.member.getInfo().hasArchived()) {
			return true;
		}
		
		return this.member.getInfo().getArchived();
	}
	
	/**
	 * True only for the owner access level; a member with no access field is not an owner.
	 */
	public boolean isOwner() {
		if (this.member == null || !this.member.hasAccess()) {
			return false;
		}
		
		return this.member.getAccess() == GroupAccess.GROUP_OWNER_ACCESS;
	}
	
	/**
	 * The checks do not combine. If the title does not match and the member has a token, the token
	 * comparison alone decides, and the secret is only checked when there is no token.
	 */
	public boolean matchesQuery() {
		if (this.app == null) {
			return false;
		}
		
		UserManager userManager = this.app.getSession();
		
		if (userManager == null) {
			return false;
		}
		
		// Matches the member title, token or secret against the current user; false without a
		// session or user manager.
		if (this.member != null && this.member.hasInfo()
				&& StringUtils.isEqual(this.member.getInfo().getTitle(), userManager.getUserId())) {
			return true;
		} else if (this.member != null && this.member.hasInfo() && this.member.getInfo().hasToken()) {
			return StringUtils.isEqual(this.member.getInfo().getToken(), userManager.getUserAccount());
		} else if (this.member != null && this.member.hasInfo() && this.member.getInfo().hasSecret()) {
			return StringUtils.isEqual(this.member.getInfo().getSecret(), userManager.getUserName());
		} else {
			return false;
		}
	}

}
