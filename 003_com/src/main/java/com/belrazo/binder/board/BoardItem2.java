/*
 * Wraps one board Image message and answers questions about it, mostly by reading its fields with
 * a null or false default when the message or field is missing. bind must run first, because it
 * sets the message together with the board id and key that the resource paths are built from. The
 * three URI getters pick a sequence value, find the matching link entry through OfflineSync, build
 * a resource path and hand it to the previewer, which must be set first. buildPreview and
 * matchesFilter together check whether a board belongs to a profile's team. Join state, update
 * types and quality are plain values that callers set from outside.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.board.BinderTypes.JoinState;
import com.belrazo.binder.board.BinderTypes.UpdatedType;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardLinkList;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.Image;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BoardItem2 {
	/**
	 * Records URISyntaxException from the three URI getters, which then return null instead of
	 * throwing.
	 */
	private static final TagLogger log = TagLogger
			.forClass(BoardItem2.class);
	
	private Object extra = null;
	private BinderSession app = null;
	private String boardId = null;
	private String key = null;
	private Image item = null;
	/**
	 * Starts empty, but setUpdateTypes may store null, which is why hasAudioUpdate checks for null
	 * first.
	 */
	private List<UpdatedType> updateTypes = new ArrayList<UpdatedType>();
	/**
	 * Defaults to JOINED, so isJoinedAndVisible is true until setState changes it, unless the
	 * board is deleted.
	 */
	private JoinState state = JoinState.JOINED;
	
	/**
	 * Uses the same test as buildPreview, so when this returns true, buildPreview returns a group.
	 */
	public boolean isPreviewable() {
		if (this.item == null || this.item.getPageSettings() == null) {
			return false;
		}
		
		return StringUtils.isNotEmpty(this.item.getPageSettings().getName());
	}
	
	private FeedParent previewer = null;
	
	public void setPreviewer(FeedParent previewer) {
		this.previewer = previewer;
	}

	public BoardItem2(BinderSession app) {
		this.app = app;
	}
	
	public Image getItem() {
		return this.item;
	}

	/**
	 * Sets every value the URI getters need; boardId and key are placed into each resource path,
	 * for example "/board/b1/t/3?key=k".
	 */
	public void bind(Image itemIn, String boardId, String key) {
		this.boardId = boardId;
		this.key = key;
		this.item = itemIn;
	}

	/**
	 * Without a layout the result is 0.
	 */
	public long getTimestamp() {
		if (this.item == null || !this.item.hasLayout()) {
			return 0;
		}
		
		return this.item.getLayout().getTimestamp();
	}
	
	/**
	 * Builds a new BinderGroup on every call. Group info from the task manager for the
	 * page-settings name is preferred, and the page settings message itself is the fallback. The
	 * group's link resolver is this item's previewer.
	 */
	public BinderGroup buildPreview() {
		
		if (this.item == null || this.item.getPageSettings() == null || !StringUtils.isNotEmpty(this.item.getPageSettings().getName())) {
			return null;
		}
		
		BinderGroup group = null;
		BoardOwner contact;
		String groupId;
		
		groupId = this.item.getPageSettings().getName();
		group = new BinderGroup(this.app);
		group.setLinkResolver(this.previewer);
		
		contact = this.app.getTaskManager().getGroupInfo(groupId);
		
		if (contact != null) {
			group.setGroupInfo(contact);
		} else {  
			group.setGroupInfo(this.item.getPageSettings());
		} 

		return group;
		
	}
	
	public boolean isHidden() {
		return this.item == null ? false : this.item.getLocked();
	}
	
	public String getOwnerId() {
		if (this.item == null || !this.item.hasTitle()) {
			return null;
		}

		return this.item.getTitle();
	}
	
	public String getOwnerName() {
		if (this.item == null || !this.item.hasPermissions()) {
			return null;
		}
		return this.item.getPermissions().getTitle();
	}

	public String getOwnerEmail() {
		if (this.item == null || !this.item.hasPermissions()) {
			return null;
		}
		return this.item.getPermissions().getRegion();
	}
	
	public String getOwnerPhone() {
		if (this.item == null || !this.item.hasPermissions()) {
			return null;
		}
		return this.item.getPermissions().getOwnerId();
	}
	
	public String getOwnerTitle() {
		if (this.item == null || !this.item.hasPermissions()) {
			return null;
		}
		return this.item.getPermissions().getEmail();
	}
	
	/**
	 * Tries each field in order: description, then ownerId and email joined by a space, then email
	 * alone, then token. Example: with description empty, ownerId "Ann" and email "Lee", the
	 * result is "Ann Lee".
	 */
	public String getDisplayName() {
		if (this.item == null || !this.item.hasPermissions()) {
			return null;
		}

		if (StringUtils.isEmpty(this.item.getPermissions().getDescription())) {
			if (StringUtils.isEmpty(this.item.getPermissions().getOwnerId())) {
				if (StringUtils.isEmpty(this.item.getPermissions().getEmail())) {
					return this.item.getPermissions().getToken();
				}
				else {
					return this.item.getPermissions().getEmail();
				}
			}
			else {
				return this.item.getPermissions().getOwnerId() 
						+ " " + this.item.getPermissions().getEmail();
			}
		}
		else {
			return this.item.getPermissions().getDescription();
		}
	}
	
	public String getFullName() {
		if (this.item == null || !this.item.hasPermissions()) {
			return null;
		}
		return this.item.getPermissions().getToken();
	}

	/**
	 * The sequence value is chosen in the order createdAt, lastLoginTime, createdTime, taking the
	 * first that is non-zero. For example, createdAt 0, lastLoginTime 7 and createdTime 9 select
	 * 7. That value picks the link entry from the phones list, and with no matching entry the
	 * result is null.
	 */
	public URI getUri() {
		if (this.item == null || !this.item.hasPermissions() || !this.item.getPermissions().hasTitle()) {
			return null;
		}
		
		BoardInfo5 board = this.item.getPermissions();
		
		long seq = board.getCreatedAt();
		long last = board.getLastLoginTime();
		long time = board.getCreatedTime();
		
		if (seq == 0) {
			seq = last;
		}
		
		if (seq == 0) {
			seq = time;
		}
		
		BoardLinkList link = OfflineSync.findBySequenceLinear(board.getPhonesList(), seq);
		if (link == null) {
			return null;
		}

		String key = link.getDescription();

		if (StringUtils.isEmpty(key)) {
			// When the link has no description, the cache key is made from the owner name and the
			// link total, for example "Ann_3".
			key = this.getOwnerName() + "_" + link.getTotal();
		}

		String resUrl = "/board/" + this.boardId + "/"
				+ this.item.getPermissions().getTitle() + "/" + link.getTotal()
				+ "?key=" + this.key;
		// setPreviewer must have been called. A null or empty result from the previewer gives
		// null.
		String originalUrl = previewer.invoke(key, resUrl, this);
		
		if (StringUtils.isEmpty(originalUrl)) {
			return null;
		}

		// A string the previewer returns that is not a valid URI is logged, and the method then
		// returns null.
		try {
			return new URI(originalUrl);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * Same steps as getUri, except the sequence is chosen in the order lastLoginTime, createdAt,
	 * createdTime. For example, lastLoginTime 0, createdAt 4 and createdTime 9 select 4.
	 */
	public URI getAltUri() {
		if (this.item == null || !this.item.hasPermissions() || !this.item.getPermissions().hasTitle()) {
			return null;
		}
		
		BoardInfo5 board = this.item.getPermissions();
		
		long seq = board.getCreatedAt();
		long last = board.getLastLoginTime();
		long time = board.getCreatedTime();
		
		if (last == 0) {
			last = seq;
		}
		
		if (last == 0) {
			last = time;
		}
		
		BoardLinkList link = OfflineSync.findBySequenceLinear(board.getPhonesList(), last);
		if (link == null) {
			return null;
		}

		String key = link.getDescription();

		if (StringUtils.isEmpty(key)) {
			key = this.getOwnerName() + "_" + link.getTotal();
		}

		String resUrl = "/board/" + this.boardId + "/"
				+ this.item.getPermissions().getTitle() + "/" + link.getTotal()
				+ "?key=" + this.key;
		String originalUrl = previewer.invoke(key, resUrl, this);
		if (StringUtils.isEmpty(originalUrl)) {
			return null;
		}
		try {
			return new URI(originalUrl);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * Same steps as getUri, except the sequence is chosen in the order createdTime, lastLoginTime,
	 * createdAt.
	 */
	public URI getThumbUri() {
		if (this.item == null || !this.item.hasPermissions() || !this.item.getPermissions().hasTitle()) {
			return null;
		}
		
		BoardInfo5 board = this.item.getPermissions();
		
		long seq = board.getCreatedAt();
		long last = board.getLastLoginTime();
		long time = board.getCreatedTime();
		
		if (time == 0) {
			time = last;
		}
		
		if (time == 0) {
			time = seq;
		}
		
		BoardLinkList link = OfflineSync.findBySequenceLinear(board.getPhonesList(), time);
		if (link == null) {
			return null;
		}
		
		String key = link.getDescription();
		
		if (StringUtils.isEmpty(key)) {
			key = this.getOwnerName() + "_" + link.getTotal();
		}
		
		String resUrl = "/board/" + this.boardId + "/"
				+ this.item.getPermissions().getTitle() + "/" + link.getTotal()
				+ "?key=" + this.key;
		String thumbnailUrl = previewer.invoke(key, resUrl, this);
		if (StringUtils.isEmpty(thumbnailUrl)) {
			return null;
		}

		try {
			return new URI(thumbnailUrl);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(),e );
		}
		
		return null;
	}

	/**
	 * True only when the session user id and the item's title are both present and equal.
	 */
	public boolean isOwnItem() {
		if (this.item == null || !this.item.hasTitle()
				|| this.app.getSession().getUserId() == null) {
			return false;
		}

		return this.app.getSession().getUserId().equals(this.item.getTitle());
	}
	
	public boolean isMuted() {
		if (this.item == null || !this.item.hasLayout()) {
			return false;
		}

		return this.item.getLayout().getMute();
	}

	public boolean isJoined() {
		if (this.item == null || !this.item.hasLayout()) {
			return false;
		}
		
		return this.item.getLayout().getJoined();
	}

	public boolean isPinned() {
		if (this.item == null || !this.item.hasHidden()) {
			return false;
		}

		return this.item.getHidden();
	}
	
	public List<UpdatedType> getUpdateTypes() {
		return this.updateTypes;
	}
	
	/**
	 * True if any of the three audio or join-state change types was recorded in the last update.
	 */
	public boolean hasAudioUpdate() {
		if (this.updateTypes == null) {
			return false;
		}
		
		return this.updateTypes.contains(UpdatedType.UpdatedTypeAudio)
				|| this.updateTypes.contains(UpdatedType.UpdatedTypeTelephonyJoinStateChanged)
				|| this.updateTypes.contains(UpdatedType.UpdatedTypeVoipJoinStateChanged);
	}

	public boolean isDeleted() {
		if (this.item == null || !this.item.hasReadOnly()) {
			return false;
		}

		return this.item.getReadOnly();
	}

	/**
	 * Needs both stats flags: enabled, checked null-safely by getFlag, and then active. Because
	 * getFlag is false when there are no stats, getStats is only read when stats exist.
	 */
	public boolean hasFlag() {
		return getFlag() ? this.item.getStats().getActive() : false;
	}
	
	public boolean getFlag() {
		return this.item == null || !this.item.hasStats() ? false : this.item
				.getStats().getEnabled();
	}
	
	public boolean isJoinedAndVisible() {
		return this.state == JoinState.JOINED && !isDeleted();
	}
	
	/**
	 * Matches in two stages. First, each of the permissions title, token and secret that is not
	 * empty is compared with the same field of the profile board's user, and any single match
	 * returns true. Second, for a team-board profile, the group id of the preview group must equal
	 * the profile's team name.
	 */
	public boolean matchesFilter(UserProfile profile) {
		if (this.item == null || (!this.item.hasPermissions() && !this.item.hasPageSettings())) {
			return false;
		}

		if (profile == null || profile.getBoard() == null) {
			return false;
		}
		
		if (profile.getBoard().hasUser()) {
			if (!StringUtils.isEmpty(this.item.getPermissions().getTitle())
					&& this.item.getPermissions().getTitle()
							.equals(profile.getBoard().getUser().getTitle())) {
				return true;
			}

			if (!StringUtils.isEmpty(this.item.getPermissions().getToken())
					&& this.item.getPermissions().getToken()
							.equals(profile.getBoard().getUser().getToken())) {
				return true;
			}

			if (!StringUtils.isEmpty(this.item.getPermissions().getSecret())
					&& this.item.getPermissions().getSecret()
							.equals(profile.getBoard().getUser().getSecret())) {
				return true;
			}
		}
		
		// The team test only runs when both ids are non-empty; otherwise the method falls through
		// to false.
		if (this.isPreviewable() && profile.isTeamBoard()) {
			BinderGroup group = this.buildPreview();
			String filterTeam = profile.getTeamName();
			if (group != null && StringUtils.isNotEmpty(group.getGroupId()) && StringUtils.isNotEmpty(filterTeam)) {
				return group.getGroupId().equals(filterTeam);
			}
		}

		return false;
	}

	public void setUpdateTypes(List<UpdatedType> updateTypes) {
		this.updateTypes = updateTypes;
	}
	
	public void setState(JoinState state) {
		this.state = state;
	}
	
	public JoinState getState() {
		return this.state;
	}

	public enum Quality {
		Good,
		Medium,
		Weak,
		Bad
	}

	/**
	 * Starts at Good; nothing in this class reads it except getQuality.
	 */
	private Quality quality = Quality.Good;

	public void setQuality(Quality quality) {
		this.quality = quality;
	}

	public Quality getQuality() {
		return quality;
	}

	public boolean isLocked() {
		if (this.item == null || !this.item.hasOwner()) {
			return false;
		}
		return this.item.getOwner().getLocked();
	}

	public boolean isArchived() {
		if (this.item == null || !this.item.hasOwner()) {
			return false;
		}
		return this.item.getOwner().getArchived();
	}

	/**
	 * Returns the message's createdTime field, or 0 when the field is absent.
	 */
	public long getCount() {
		if (this.item == null || !this.item.hasCreatedTime()) {
			return 0;
		}
		return this.item.getCreatedTime();
	}
}
