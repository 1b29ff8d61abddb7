package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.storage.LocalStorage;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardLinkList;
import com.belrazo.board.BoardProto.BoardPage;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Defines single data object for rendering an annotation on page.
 */
public class PageComment {
	private static final TagLogger LOG = TagLogger.forClass(PageComment.class);
	private BinderSession session = null;
	private FeedParent cache = null;
	private FeedProvider boards = null;
	private Annotation2 comment = null;
	private Object tag = null;
	private String boardId = null;
	private long pageNumber = 0;
	private String localId = null;
	private boolean loading = false;
	private double progress = 0;

	/**
	 * get user-defined tag
	 */
	public Object getTag() {
		return this.tag;
	}

	/**
	 * set user-defined tag
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	public PageComment(BinderSession session) {
		this.session = session;
	}

	/**
	 * Deletes the local copy made by getCachedUrl or loadContent (the local id is its path in
	 * the user's video folder); this runs only if one was created.
	 */
	@Override
	public void finalize() {
		if (!StringUtils.isEmpty(localId))
			session.getLocalStorage().deleteFile(localId);
	}

	public void bind(FeedParent cache, FeedProvider boards) {
		this.cache = cache;
		this.boards = boards;
		// Binding to a new cache starts download progress again from zero.
		this.progress = 0;
	}

	public void setSource(Annotation2 data, String boardId, long pageNumber) {
		this.comment = data;
		this.boardId = boardId;
		this.pageNumber = pageNumber;
	}

	/**
	 * @return the id of the comment, 0 if not set
	 */
	public long getCommentId() {
		if (this.comment != null && this.comment.hasId()) {
			return this.comment.getId();
		}
		return 0;
	}

	public String getCommentKey() {
		return keyOf(this.comment);
	}

	/**
	 * @return the comment key, or its numeric id as text when no key is set
	 */
	public static String keyOf(Annotation2 comment) {
		// The comment must not be null. An empty key falls back to the id, so id 42 with no key
		// gives "42".
		if (!StringUtils.isEmpty(comment.getKey())) {
			return comment.getKey();
		}
		return String.valueOf(comment.getId());
	}

	/**
	 * @return the text of the comment, which its writers (createComment) set as its title
	 */
	public String getFileName() {
		if (this.comment != null && this.comment.hasTitle()) {
			return this.comment.getTitle();
		}
		return null;
	}

	/**
	 * @return the content path of the comment
	 */
	public String getContentUrl() {
		if (this.comment != null && this.comment.hasContentPath()) {
			return this.comment.getContentPath();
		}
		return null;
	}

	public boolean isFileReady() {
		if (this.comment != null && this.comment.hasContentPath()) {
			// A content path can be present yet empty; only a non-empty path counts as ready.
			return this.comment.hasContentPath() && StringUtils.isNotEmpty(this.comment.getContentPath());
		}
		return false;
	}

	public String getAuthorName() {
		if (this.comment != null && this.comment.hasAccess() && this.comment.getAccess().hasUserId()) {
			// Prefers the profile's full name, falling back to the name stored with the access
			// record when no profile is found.
			UserProfile user = this.boards.loadByName(this.comment.getAccess().getUserId());
			if (user != null)
				return user.getFullName();
			return this.comment.getAccess().getUserName();
		}
		return null;
	}

	/**
	 * @return the URI of the author's picture, or null if not available
	 */
	public URI getUri() {
		if (this.comment == null || !this.comment.hasAccess() || !this.comment.getAccess().hasUserId())
			return null;
		UserProfile user = this.boards.loadByName(this.comment.getAccess().getUserId());
		if (user == null)
			return null;

		String myId = BinderSession.getCurrentUserId();
		// Without a current user id the own-picture path cannot be chosen, so no URI is given.
		if (StringUtils.isEmpty(myId))
			return null;
		boolean aboutmyself = myId.equals(this.comment.getAccess().getUserId());

		BoardInfo5 data = user.getBoard().getUser();
		// Uses the first non-zero of created-at, last login and created time; for example 0, 0 and
		// 1500 give 1500.
		long filter = data.getCreatedAt();
		long nearest = data.getLastLoginTime();
		long fallback = data.getCreatedTime();
		if (filter == 0) {
			filter = nearest;
		}
		if (filter == 0) {
			filter = fallback;
		}

		// No matching entry for the filter means no picture.
		BoardLinkList page = OfflineSync.findBySequence(data.getPhonesList(), filter);
		if (page == null)
			return null;

		String name = page.getDescription();
		// Without a description the name is title, underscore and total, as in "Team_3".
		if (name == null || name.length() == 0) {
			name = data.getTitle() + "_" + page.getTotal();
		}

		String path = "/board/" + this.boardId + "/user/" + user.getBoardId() + "/" + page.getTotal();
		// The user's own picture uses the shorter path without the board and user segments.
		if (aboutmyself) {
			path = "/user/" + page.getTotal();
		}
		String ret = this.cache.invoke(name, path, this);
		if (ret == null || ret.length() == 0)
			return null;
		try {
			return new URI(ret);
		} catch (URISyntaxException e) {
			// A malformed URL is logged and treated as no picture.
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * @return the timestamp of the comment
	 */
	public long getTimestamp() {
		// 0 stands for no timestamp as well as no source.
		return (this.comment != null && this.comment.hasTimestamp()) ? this.comment.getTimestamp() : 0;
	}

	/**
	 * @return whether the comment is hidden
	 */
	public boolean isHidden() {
		// With no source the comment counts as hidden.
		return (this.comment != null) ? this.comment.getHidden() : true;
	}

	public boolean isDeleted() {
		return this.comment != null && this.comment.getDeleted();
	}

	public boolean isRichText() {
		return this.comment != null && this.comment.hasRichText() && this.comment.getRichText().length() > 0;
	}

	public String getRichText() {
		if (this.comment == null)
			return null;
		return this.comment.getRichText();
	}

	/**
	 * @return the owner
	 */
	public boolean isOwnedByMe() {
		if (comment == null)
			return false;
		if (!comment.hasAccess())
			return false;
		if (!comment.getAccess().hasUserId())
			return false;
		if (session.getSession().getUserId().equals(comment.getAccess().getUserId()))
			return true;
		return false;
	}

	/**
	 * @return whether the comment was created by the current user
	 */
	public boolean isCreatedByMe() {
		if (comment == null)
			return false;
		if (!comment.hasAccess())
			return false;
		if (!comment.getAccess().hasUserId())
			return false;
		if (session.getSession().getUserId().equals(comment.getAccess().getUserId()))
			return true;
		return false;
	}

	/**
	 * @return true if local data ready, false otherwise
	 */
	public boolean hasLocalContent() {
		if (this.comment == null)
			return false;
		long resourceId = this.comment.getResourceId();
		// With resource id 0 only a temp path can hold the content.
		if (resourceId == 0) {
			return this.comment.hasTempPath();
		}

		BoardPage resource = null;
		// A page resource is looked up first, then the id alone. Page number 0 means a board-level
		// resource.
		if (this.pageNumber > 0) {
			resource = cache.getResourceById(resourceId, this.pageNumber);
			if (resource == null)
				resource = cache.findResource(resourceId);
		} else
			resource = cache.findItemById(resourceId);

		// A resource without a MIME type does not count as local content.
		if (resource == null || !resource.hasMimeType() || StringUtils.isEmpty(resource.getMimeType()))
			return false;
		return true;
	}

	/**
	 * @return the file size for the comment.
	 */
	public long getSize() {
		if (this.comment != null) {
			// A positive size stored on the comment wins over the resource's size.
			if (comment.getSize() > 0) {
				return comment.getSize();
			}
			if (!this.comment.hasResourceId()) {
				return 0;
			}
			long resourceId = this.comment.getResourceId();
			if (resourceId > 0) {

				BoardPage resource = null;
				if (this.pageNumber > 0) {
					resource = cache.getResourceById(resourceId, this.pageNumber);
					if (resource == null)
						resource = cache.findResource(resourceId);
				} else
					resource = cache.findItemById(resourceId);

				if (resource != null) {
					return resource.getSize();
				}
			}
		}

		return 0;
	}

	/**
	 * @return the length of the resource.
	 */
	public long getLength() {
		// Without a resource id field, even a temp path gives 0.
		if (this.comment == null || !this.comment.hasResourceId())
			return 0;
		long resourceId = this.comment.getResourceId();
		if (resourceId == 0) {
			// The temp file's size is read from local storage.
			if (this.comment.hasTempPath())
				return LocalStorage.getFileSize(this.comment.getTempPath());
		} else {

			BoardPage resource = null;
			if (this.pageNumber > 0) {
				resource = cache.getResourceById(resourceId, this.pageNumber);
				if (resource == null)
					resource = cache.findResource(resourceId);
			} else
				resource = cache.findItemById(resourceId);

			if (resource != null)
				return resource.getSize();
		}

		return 0;
	}

	/**
	 * @return the local id of the cached content, or the tmp resource path
	 */
	public String getCachedUrl() {
		// Without a resource id field, even a temp path gives null.
		if (this.comment == null || !this.comment.hasResourceId())
			return null;
		long resourceId = this.comment.getResourceId();
		if (resourceId == 0) {
			if (this.comment.hasTempPath()) {
				LOG.debug("board=" + boardId + ", page=" + pageNumber + ", comment=" + this.comment.getId() + ", resource=tmp " + comment.getTempPath());
				return this.comment.getTempPath();
			}
			return null;
		}

		BoardPage resource = null;
		if (this.pageNumber > 0) {
			resource = cache.getResourceById(resourceId, this.pageNumber);
			if (resource == null)
				resource = cache.findResource(resourceId);
		} else
			resource = cache.findItemById(resourceId);

		if (resource == null || !resource.hasMimeType() || resource.getMimeType().length() == 0)
			return null;

		String path = "/board/" + this.boardId + "/" + this.pageNumber + "/" + resourceId;
		String url = this.cache.invoke(resource.getMimeType(), path, this);
		if (StringUtils.isEmpty(url)) {
			return null;
		}

		// The local id is made once and reused; each call copies the current cached file to it.
		if (StringUtils.isEmpty(this.localId)) {
			this.localId = session.getLocalStorage().getVideoPath(resource.getSubtitle(), session.getSession().getUserId());
		}
		session.getLocalStorage().copyFile(url, this.localId);
		return this.localId;
	}

	/**
	 * @return tmp resource path
	 */
	public String getTempResource() {
		if (this.comment == null || !this.comment.hasTempPath())
			return null;
		return this.comment.getTempPath();
	}

	/**
	 * @return the local id of the content, or null while it is not available
	 */
	public String loadContent(FeedItem feed) {
		// While a load is pending, every call returns null until clearLoading is called.
		if (this.loading)
			return null;
		if (this.comment == null)
			return null;
		long resourceId = this.comment.getResourceId();
		if (resourceId == 0) {
			if (this.comment.hasTempPath())
				return this.comment.getTempPath();
			return null;
		}

		BoardPage resource = null;
		if (this.pageNumber > 0) {
			resource = cache.getResourceById(resourceId, this.pageNumber);
			if (resource == null)
				resource = cache.findResource(resourceId);
		} else
			resource = cache.findItemById(resourceId);

		if (resource == null || StringUtils.isEmpty(resource.getMimeType()))
			return null;

		// create proxy URI for the resource
		String path = null;
		// Board-level resources leave the page segment out of the path.
		if (this.pageNumber > 0) {
			path = "/board/" + this.boardId + "/" + this.pageNumber + "/" + resourceId;
		} else {
			path = "/board/" + this.boardId + "/" + resourceId;
		}
		String url = this.cache.invoke(resource.getMimeType(), path, feed);
		// A non-empty URL means the content is available now, so it is copied to the local id as in
		// getCachedUrl.
		if (!StringUtils.isEmpty(url)) {
			if (StringUtils.isEmpty(localId)) {
				localId = session.getLocalStorage().getVideoPath(resource.getSubtitle(), session.getSession().getUserId());
			}
			session.getLocalStorage().copyFile(url, localId);
			return localId;
		}

		// start loading
		if (this.cache == null) {
			LOG.debug("board=" + boardId + ", page=" + pageNumber + ",comment=no local cache");
		} else {
			// Set only here, so later calls return null until clearLoading.
			this.loading = true;
			LOG.debug("board=" + boardId + ", page=" + pageNumber + ",comment=loading");
		}
		return null;
	}

	public void clearLoading() {
		this.loading = false;
	}

	/**
	 * set downloading progress
	 * 
	 * @param progress
	 */
	public void setProgress(double progress) {
		// Progress is kept only while loading and is clamped to 0..1, so 1.3 becomes 1.0 and -0.2
		// becomes 0.
		if (this.loading) {
			if (progress > 1.0)
				this.progress = 1.0;
			else if (progress < 0.0)
				this.progress = 0;
			else
				this.progress = progress;
		}
	}
	
	public String getThumbnailUrl() {
		if (this.comment != null && comment.hasThumbnail())
			return this.comment.getThumbnail().getUrl();
		return null;
	}
	
	public long getFileSize() {
		if (this.comment != null && comment.hasThumbnail()) {
		    return this.comment.getThumbnailSize();
		}
		return 0;
	}
}
