package com.belrazo.binder.board;

import com.belrazo.proto.Protocol;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to maintain board data
 *
 */
public class BoardPageManager extends BinderFileSource
{
    
	/**
	 * Logger
	 */
	private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);
	
	/**
	 * Listener
	 */
	protected BinderListener listener = null;
	
	/**
	 * Pages by client uuid
	 */
	protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<String, Page>();
	
	/**
	 * Pages by page id
	 */
	protected ConcurrentHashMap<Long, Page> pagesById = null;
	
	/**
	 * Page groups
	 */
	private ConcurrentHashMap<String, PageGroup> groupsByClientUuid =
			new ConcurrentHashMap<String, PageGroup>();
	
	/**
	 * Holders by client uuid
	 */
	private ConcurrentHashMap<String, BasePageHolder> extrasByUuid = 
			new ConcurrentHashMap<String, BasePageHolder>();

	/**
	 * Todo feed handlers
	 */
	private ConcurrentHashMap<String, BaseTodoManager> feedHandlersByUuid = 
			new ConcurrentHashMap<String, BaseTodoManager>();
	
	/**
	 * Members by id
	 */
	protected ConcurrentHashMap<Long, BoardMember> membersById =
			new ConcurrentHashMap<Long, BoardMember>();
	
	/**
	 * Items (todos)
	 */
	private ConcurrentHashMap<String, TodoItem> items = new ConcurrentHashMap<String, TodoItem>();
	
	/**
	 * Comments
	 */
	protected ConcurrentHashMap<String, Comment> commentsByUuid =
			new ConcurrentHashMap<String, Comment>();
	
	/**
	 * Feed items by sequence or client uuid
	 */
	protected ConcurrentHashMap<String, FeedItem> feedItemsByKey =
			new ConcurrentHashMap<String, FeedItem>();
	
	/**
	 * Feed items by id
	 */
	protected ConcurrentHashMap<Long, FeedItem> feedsById =
			new ConcurrentHashMap<Long, FeedItem>();
	
	/**
	 * Feeds for todos
	 */
	protected ConcurrentHashMap<String, List<FeedItem>> feedItemsByGroupKey =
			new ConcurrentHashMap<String, List<FeedItem>>();
	
	/**
	 * Feed items by page id
	 */
	protected ConcurrentHashMap<Long, FeedItem> feedItemsByPageId =
			new ConcurrentHashMap<Long, FeedItem>();
	
	/**
	 * Board sequence
	 */
	private long boardId2 = 0;
	
	/**
	 * Token
	 */
	private String token = "";
	
	/**
	 * Description
	 */
	private String description = "";
	
	/**
	 * Locked
	 */
	private boolean locked = false;
	
	@Override
    public void onObjectLoaded(String boardId, BoardSnapshot snapshot)
    {
		LOG2.debug("onObjectLoaded, board id=" + boardId);
    	// A null snapshot resets the listener and skips the base load.
    	if (snapshot == null) {
    		if (listener != null) {
    			listener.onReset();
    		}
    		return;
    	} 
    	
    	super.onObjectLoaded(boardId, snapshot);
    	// Items are loaded and the view notified before the listener hears that loading started.
    	loadItems(true, true);
    	notifyViewChanged(true);
    	if (listener != null) {
			listener.onLoadStarted();
		}
    } 	
    
    /**
     * Board refreshed
     * @param boardId The local board key
     * @param snapshot The board snapshot
     */
    @Override
    public void onObjectRefreshed(String boardId, BoardSnapshot snapshot)
    {
    	if (snapshot == null) {
    		return;
    	}
    	if (listener != null) {
    		listener.onStop();
    	}
    }
    
    /**
     * Board load failed
     * @param key The client uuid
     * @param cb The download callback 
     */
    @Override
    public void onObjectLoadFailed(String key, Protocol.DownloadCallback cb)
    {
    	// The listener is told loading finished before it is reset.
    	LOG2.error("onObjectLoadFailed, key=" + key);
    	if (listener != null) {
    		listener.onLoadFinished();
    		listener.onReset();
    	}
    }
       
    /**
     * Board is updated
     * @param boardId The local uuid
     * @param update The board update
     */
    @Override
    public void applyBoardUpdate(String boardId, Protocol.BoardRequestBuilder update) {
    	// Both checks come before the order copies, so an update without board data changes
    	// nothing.
    	if (update.getRequest() == null) {
    		return;
    	}
    	if (boardSnapshot == null || boardSnapshot.getBoardData() == null) {
    		return;
    	}
    	// Copies of page order are taken before super.applyBoardUpdate so that the order after the
    	// update can be compared with it further down.
    	Vector<PageItem> tempPageItems = new Vector<PageItem>();
    	synchronized(pageItems) {
	    	for (PageItem page : pageItems) {
	    		PageItem tempItem = new PageItem();
	    		tempItem.set(page.getPageId(), page.getClientUuid(), page.getSequence());
	    		tempPageItems.add(tempItem);
	    	}
    	}
    	// These counts are taken before any change. A difference at the end fires onLoadStarted.
    	int oldPageCount = pages2.size();
    	int oldMemberCount = membersById.size();
    	Vector<TodoItem2> tempItems = new Vector<TodoItem2>();
    	synchronized(todoItems) {
	    	for (TodoItem2 item : todoItems) {
	    		TodoItem2 tempData = new TodoItem2();
	    		tempData.set(item.getTodoId(), item.getClientUuid(), item.getSequence());
				tempItems.add(tempData);
			}
    	}
    	super.applyBoardUpdate(boardId, update);
    	Protocol.RequestMessage req = update.getRequest();
    	
    	applyFeedUpdates(req);
    	
    	if (req.getGroupCount() > 0) {
    		for (Protocol.ReferenceMessage ref : req.getGroups()) {
    			if (ref.isDeleted() || StringUtils.isEmpty(ref.getClientUuid())) {
    				continue;
    			}
    			PageGroup group = groupsByClientUuid.get(ref.getClientUuid());
    			if (group != null) {
    				group.update(ref);
    				if (listener != null) {
    					listener.onGroupChanged(group);
    				}
    			}
    			else {
    				// A new group is stored without telling the listener. onGroupAdded fires only
    				// when its first page arrives.
    				group = new PageGroup(context);
    				group.update(ref);
    				groupsByClientUuid.put(ref.getClientUuid(), group);
    				LOG2.debug("group created, group clientUuid=" + ref.getClientUuid());
    			}
    		}
    	}
    	
    	// Loop through page updates
    	if (req.getPageCount() != 0) {
    		for (Protocol.AssigneeMessage page : req.getPages()) {
    			String key = page.getClientUuid();
    			
    			Protocol.AssigneeMessage mergedPage = null;
    			if (boardSnapshot.getBoardData().getPageCount() > 0) {
    				mergedPage = this.findPageByKey(boardSnapshot.getBoardData().getPages(), key);
    			}
    			// A page missing from the merged snapshot is processed only if the update deletes
    			// it; the update message then stands in for the merged data.
    			if (mergedPage == null) {
    				if (!page.isDeleted()) {
    					LOG2.error("page clientuuid=" + key + " not found");
    					continue;
    				}
    				mergedPage = page;
    			}
    			Page cachedPage = null;
    			if (pages2.size() > 0) {
    				cachedPage = pages2.get(key);
    			}
    			// Deleting a page that was never cached is ignored.
    			if (cachedPage == null) {
    				if (mergedPage.isDeleted()) {
    					continue;
    				}
    				// Add new page
    				cachedPage = new Page(context);
    				cachedPage.setManager(this);
    				cachedPage.update(mergedPage, this.session);
    				pages2.put(key, cachedPage);
    				// pagesById may be null; only pages with a positive id are indexed.
    				if (this.pagesById != null && mergedPage.getPageId() > 0) {
    					pagesById.put(mergedPage.getPageId(), cachedPage);
    				}
    				// check group
    				PageGroup group = this.findGroupOfPage(cachedPage);
    				if (group != null) {
    					// assignPagesToGroup returns the group's page count after assignment. A
    					// count of 1 means this page made the group visible, so onGroupAdded is
    					// sent rather than onGroupChanged.
    					int count = this.assignPagesToGroup(group);
    					if (count == 1) {
    						LOG2.debug("group got first page, group clientUuid=" +
    								group.getClientUuid() + ", page clientUuid=" + key);
    						if (listener != null) {
    							listener.onGroupAdded(group);
    						}
    					}
    					else {
    						LOG2.debug("group got page, group clientUuid=" +
    								group.getClientUuid() + ", page clientUuid=" + key);
    						if (listener != null) {
    							listener.onGroupChanged(group);
    						}
    					}
    				}
    				else {
    					LOG2.debug("page created, page clientUuid=" + key);
    					if (listener != null) {
    						listener.onItemAdded(cachedPage);
    					}
    				}
    				// New and deleted pages skip updatePageView at the end of the loop.
    				continue;
    			}
    			else {
    				if (mergedPage.isDeleted()) {
    					// Check if under group
    					PageGroup group = this.findGroupOfPage(cachedPage);
    					if (group != null) {
    						cachedPage.update(mergedPage, this.session);
    						int count = this.assignPagesToGroup(group);
    						// A count of 0 means the group lost its last page, which is reported
    						// as a group deletion.
    						if (count == 0) {
    							LOG2.debug("group lose only page, group clientUuid=" +
    									group.getClientUuid() + ", page clientUuid=" + key);
    							if (listener != null) {
	    							listener.onGroupDeleted(group);
	    						}
    						}
    						else {
    							LOG2.debug("group lose page, group clientUuid=" +
    									group.getClientUuid() + ", page clientUuid=" + key);
    							if (listener != null) {
	    							listener.onGroupChanged(group);
	    						}
    						}
    					}
    					else {
    						LOG2.debug("page deleted, page clientUuid=" + key);
    						if (listener != null) {
    							// The listener gets a stand-alone page carrying only the client
    							// uuid and the deleted flag. It is built before cachedPage takes
    							// the merged data.
    							Page tempPage = new Page(context);
    							tempPage.setManager(this);
    							Protocol.AssigneeMessage.AssigneeMessageBuilder builder = 
         		        				Protocol.AssigneeMessage.newBuilder();
         		        		builder.setClientUuid(cachedPage.getClientUuid())
         		        			.setDeleted(true);
    							tempPage.update(builder.build(), this.session);
    							listener.onItemDeleted(tempPage);
    						}
        					cachedPage.update(mergedPage, this.session);
    					}
    					this.releasePage(cachedPage, page);
    					List<FeedItem> feeds = getResourcesForPage(cachedPage);
    					if (feeds != null) {
    						for (FeedItem f : feeds) {
    							boolean bShowDeletedPage = true;
    							if (listener != null) {
    								List<Page> pages = f.getPages();
    								// A feed spanning several pages is reported deleted only when
    								// no other page of it is still cached. Otherwise it stays in
    								// feedItemsByKey.
    								if (pages != null && pages.size() > 1) {
    									if (this.isFeedVisibleInGroup(f, cachedPage)) {
    										listener.onPageDeleted(f);
    									} else {
    										bShowDeletedPage = false;
    									}
    								} else {
    									listener.onPageDeleted(f);
    								}
    							}
        						long feedId2 = f.getUnreadCount();
        						String feedKey = String.valueOf(feedId2);
        				        // The key removed is the string form of getUnreadCount(). It is
        				        // removed only when that value is positive and the feed was
        				        // reported deleted.
        				        if (feedId2 > 0L && bShowDeletedPage) {
        				        	feedItemsByKey.remove(feedKey);
        				        }
    						}
					    }
    					continue;
    				}
    				
    				// Old and new groups must both be found before cachedPage.update overwrites
    				// the page's group data.
    				PageGroup oldGroup = findGroupOfPage(cachedPage);
    				PageGroup newGroup = findGroupOfServerPage(mergedPage);
    				cachedPage.update(mergedPage, this.session);
    				if (oldGroup == null && newGroup == null) { // not in any group
    					if (listener != null) {
    						listener.onItemChanged(cachedPage);
    					}
    				}
    				else if (oldGroup == newGroup) { // same group
    					assignPagesToGroup(newGroup);
    					if (listener != null) {
    						listener.onGroupChanged(newGroup);
    					}
    				}
    				else { // moved in/out of group
    					// Moving into a group takes the page out of the top-level list. The new
    					// group is then reported below.
    					if (oldGroup == null) {
    						LOG2.debug("page clientUuid=%@, moved into group" + key);
 							if (listener != null) {
 								listener.onItemDeleted(cachedPage);
 							}
    					}
    					else {
    						int oldCount = assignPagesToGroup(oldGroup);
    						LOG2.debug("page clientUuid=" + key + 
    								", moved from group clientUuid=" + 
    									oldGroup.getClientUuid() + ", count=" + oldCount);
    						if (oldCount == 0) {
    							if (listener != null) {
    								listener.onGroupDeleted(oldGroup);
    							}
    						}
    						else {
    							if (listener != null) {
    								listener.onGroupChanged(oldGroup);
    							}
    						}
    					}
    					
    					if (newGroup == null) {
    						LOG2.debug("page clientUuid=%@, moved out from group" + key);
 							if (listener != null) {
 								listener.onItemAdded(cachedPage);
 							}
    					}
    					else {
    						int newCount = assignPagesToGroup(newGroup);
    						LOG2.debug("page clientUuid=" + key + 
    								", moved into group clientUuid=" + 
    									newGroup.getClientUuid() + ", count=" + newCount);
    						if (newCount == 1) {
    							if (listener != null) {
    								listener.onGroupAdded(newGroup);
    							}
    						}
    						else {
    							if (listener != null) {
    								listener.onGroupChanged(newGroup);
    							}
    						}
    					}
    				}
    			}
    			this.updatePageView(cachedPage, page);
    		}
    	}

    	synchronized(pageItems) {
    		if (tempPageItems.size() == pageItems.size()) {
    			// The check is by position, so a reorder with the same count still fires
    			// onLoadFinished, and it fires at most once.
    			for (int i = 0; i < pageItems.size(); i++) {
    				PageItem page = pageItems.get(i);
    				String clientUuid = page.getClientUuid();
    				String previousClientUuid = tempPageItems.get(i).getClientUuid();
    				if (!clientUuid.equals(previousClientUuid)) {
    					if (listener != null) {
		    				listener.onLoadFinished();
		    			}
    					break;
    				}
    			}
    			
    		} else {
    			if (listener != null) {
    				listener.onLoadFinished();
    			}
    		}
    	}

    	// Loop through member updates
    	
    	if (req.getMemberCount() != 0) {
    		for (Protocol.BoardMemberMessage memberMessage : req.getMembers()) {
    			long id2 = memberMessage.getMemberId();
    			BoardMember member = membersById.get(id2);
    			// Unknown members are added only when not removed and with status BOARD_INVITED or
    			// BOARD_MEMBER.
    			if (member == null) {
    				if (memberMessage.isRemoved() ||
    						(memberMessage.getStatus() != Protocol.MemberStatus.BOARD_INVITED &&
    						 memberMessage.getStatus() != Protocol.MemberStatus.BOARD_MEMBER)) {
    					// skip removed members and other statuses
    				}
    				else {
    					// Add new member
    					member = new BoardMember(context);
        				member.setManager(this);
        				member.update(memberMessage, this.session);
        				membersById.put(id2, member);
        				if (listener != null) {
        					listener.onMemberAdded(member);
        				}
    				}
    			}
    			else {
    				// The member is updated before the removal check, so onMemberDeleted receives
    				// its final state.
    				member.update(memberMessage, this.session);
    				if (memberMessage.isRemoved() ||
    					(memberMessage.getStatus() != Protocol.MemberStatus.BOARD_INVITED &&
    					  memberMessage.getStatus() != Protocol.MemberStatus.BOARD_MEMBER)) {
    					if (listener != null) {
        					listener.onMemberDeleted(member);
        				}
    					membersById.remove(id2);
    				} else {
	    				// Update existing member
	    				if (listener != null) {
	    					listener.onMemberChanged(member);
	    				}
    				}
    			}
    		}
    	}
    	
    	Protocol.BoardRequestBuilder.ClientInfoList clientInfoList = update.getClientInfoList();
    	if (clientInfoList != null && clientInfoList.getCount() > 0) {
    		List<Protocol.ClientInfo> clientInfos = clientInfoList.getClientInfos();
    		for (Protocol.ClientInfo clientInfo : clientInfos) {
    			String clientUuid = clientInfo.getClientUuid();
    			// Every member whose client uuid matches is reported revoked, but none is removed
    			// here.
    			for (BoardMember member : membersById.values()) {
    				if (clientUuid.equals(member.getClientUuid())) {
    					if (listener != null) {
    						listener.onMemberRevoked(member);
    					}
    				}
    			}
    		}
    	}
    	
    	// Loop through comment updates     	
    	if (req.getCommentCount() > 0) {
    		for (Protocol.CommentMessage commentUpdate : req.getComments()) {
    			String key = commentUpdate.getClientUuid();
    			Comment cmt = commentsByUuid.get(key);
    			if (cmt == null) {    				
    				if (!commentUpdate.isDeleted()) {
    					// Add new comment
    					Comment newCmt = new Comment(context);
	    				newCmt.init(this, this);
	    				newCmt.update(commentUpdate, req.getId(), 0L);
	    				commentsByUuid.put(key, newCmt);
	    				if (listener != null) {
	    					listener.onFileAdded(newCmt);
	    				}
    				}
    			}
    			else {
    				// Update existing comment, or remove it if deleted
    				cmt.update(commentUpdate, req.getId(), 0L);
    				// A deleted comment also drops its feed from feedsById, reporting that feed as
    				// deleted first.
    				if (commentUpdate.isDeleted()) {
    					FeedItem feed = this.feedsById.get(commentUpdate.getFeedItemId());
    					if (feed != null && listener != null) {
    						listener.onPageDeleted(feed);
    					}
    					this.feedsById.remove(commentUpdate.getFeedItemId());
    					if (listener != null) {
	    					listener.onFileDeleted(cmt);
	    				}
	    				commentsByUuid.remove(key);
    				}
    				else {
	    				if (listener != null) {
	    					listener.onFileChanged(cmt);
	    				}
    				}
    			}
    		}
    	}
    	
    	// Loop through todo updates
    	if (req.getTodoCount() > 0) {
    		for (Protocol.TodoUpdate todoUpdate : req.getTodos()) {
    			String key = todoUpdate.getClientUuid();
    			TodoItem todo = items.get(key);
    			if (todo == null) {
    				if (!todoUpdate.isDeleted()) {
    					TodoItem newTodo = new TodoItem(context);
	    				newTodo.init(this, this, session);
	    				newTodo.setData(todoUpdate);
	    				items.put(key, newTodo);
	    				if (listener != null) {
	    					listener.onFolderAdded(newTodo);
	    				}
    				}
    			}
    			else {
    				todo.update(todoUpdate);
    				if (todoUpdate.isDeleted()) {
        				List<FeedItem> feeds = feedItemsByGroupKey.get(todoUpdate.getClientUuid());
    	    			List<FeedItem> todeleteFeeds = new ArrayList<FeedItem>();
    					if (feeds != null && feeds.size() > 0) {
		    				for (FeedItem f : feeds) {
		    					if (f.getFeedType() != null && 
		    							f.getFeedType() == PageTypes.FeedType.FEED_TODO_DELETE) {
		    						// keep the todo deleted feed
		    						todeleteFeeds.add(f);
		    						continue;
		    					}
		    					if (listener != null) {
		    						listener.onPageDeleted(f);
		    					}
		    					if (f.getRawFeedItem() != null) {
			    					String cachedFeedKey = this.getFeedItemTargetId(f.getRawFeedItem());
			    					if (!StringUtils.isEmpty(cachedFeedKey)) {
			    						feedItemsByKey.remove(cachedFeedKey);
			    					}
			        				long feedId2 = f.getUnreadCount();
			        				String feedKey = String.valueOf(feedId2);
			        				if (!StringUtils.isEmpty(feedKey)) {
			        					feedItemsByKey.remove(feedKey);
			        				}
		    					}
		    				}
		    				// remove all feeds
		    				feeds.clear();
		    				// keep the todo deleted feed
		    				feedItemsByGroupKey.put(todoUpdate.getClientUuid(),todeleteFeeds);
    					}
		    			if (listener != null) {
	    					listener.onFolderDeleted(todo);
	    				}
	    				items.remove(key);
    				}
    				else {
		    			if (listener != null) {
	    					listener.onFolderChanged(todo);
	    				}
    				}
    				notifyTaskChanged(todo,todoUpdate);
    			}
    		}
        	synchronized(todoItems) {
        		if (tempItems.size() == todoItems.size()) {
        			for (int i = 0; i < todoItems.size(); i++) {
        				TodoItem2 todo = todoItems.get(i);
        				String clientUuid = todo.getClientUuid();
        				String previousClientUuid = tempItems.get(i).getClientUuid();
        				if (!clientUuid.equals(previousClientUuid)) {
        					if (listener != null) {
    		    				listener.onIdle();
    		    			}
        					break;
        				}
        			}
        			
        		} else {
        			if (listener != null) {
        				listener.onIdle();
        			}
        		}
        	}
    	}
    	// Pending resources are notified before converting ones are processed against this
    	// request's pages.
    	if (req.getConvertingCount() > 0) {
 			notifyPendingResources();
 			this.processResourceStatus();
 			processConvertingResources(req.getConvertingResources(), req.getPages());
     	} 	
    	
    	// Together with the check further down, onLoadStarted can fire twice for one update.
    	if ((oldPageCount != pages2.size()) ||
    		(oldMemberCount != membersById.size())) {
    		if (listener != null) {
    			listener.onLoadStarted();
    		}
    	}
    	
    	// This fires whenever a positive sequence differs from the stored one, including the first
    	// positive one. A sequence of 0 never changes boardId2.
    	long newBoardId2 = req.getSequence();
    	if ((newBoardId2 > 0 && newBoardId2 != boardId2) ||
    		(newBoardId2 > 0 && boardId2 == 0)) {
    		boardId2 = newBoardId2;
    		context.getBoardManager().onSessionChanged(session);
    		if (listener != null) {
    			listener.onClosed();
    		}
    	}
    	
    	boolean reload = false;
    	boolean tokenChanged = false;
    	String newToken = req.getToken();
    	// An empty token is ignored, so an update can change the token but never clear it. The
    	// description follows the same rule.
    	if (!StringUtils.isEmpty(newToken) && !newToken.equals(token)) {
    		token = newToken;
    		tokenChanged = true;
    		reload = true;
    	}
    	
    	String newDescription = req.getDescription();
    	if (!StringUtils.isEmpty(newDescription) && !newDescription.equals(description)) {
    		description = newDescription;
    		reload = true;
    	}
    	
    	boolean newLocked = req.isLocked();
    	if (newLocked != locked) {
    		locked = newLocked;
    		reload = true;
    	}
    	
    	if (reload && listener != null) {    		
    		listener.onLoadStarted();
    	}
    	
    	boolean hasMe = false;
		if (req.getParticipantCount() > 0) {
			for (Protocol.MemberEntry entry : req.getParticipants()) {
				if (entry.isRemoved()) continue;
				if (entry.getUserId().equals(Protocol.CurrentUser.getInstance().getUserId())) {
					hasMe = true;
					break;
				}
			}
		}
		
		// onCleared fires on a token change, when the current user is among the non-removed
		// participants, or when the request carries messages.
		if ((tokenChanged || hasMe || req.getMessageCount() > 0) && listener != null) {
			listener.onCleared();
		}
    }
    private void notifyTaskChanged(TodoItem c, Protocol.TodoUpdate u) {
    	if (c == null || StringUtils.isEmpty(c.getClientUuid())) return;
		BaseTodoManager extra = this.feedHandlersByUuid.get(c.getClientUuid());
    	if (extra != null) {
    		extra.setTodoActive(c.getTodoKey(), false);
    		extra.onTodoUpdated(u);
    	}
    }
    
    /**
     * Returns false only for page-create or email feeds with more than one page where another of
     * their pages is still in pages2. Null arguments and other types give true.
     */
    private boolean isFeedVisibleInGroup(FeedItem f, Page p) {
		if (f != null && p != null) {
			PageTypes.FeedType feedType = f.getFeedType();
			if (feedType == null) return true;
			if (feedType == PageTypes.FeedType.FEED_PAGES_CREATE
					|| feedType == PageTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
					|| feedType == PageTypes.FeedType.FEED_EMAIL_RECEIVE) {
				// check whether other pages of the feed are still present
				List<Page> pagesInFeed = f.getPages();
				if (pagesInFeed != null && pagesInFeed.size() > 1) {
					for (Page p2 : pagesInFeed) {
						String clientUuidInFeed = p2.getKey();
						// The page being deleted is skipped, so its own presence in pages2 does
						// not count.
						if (clientUuidInFeed.equals(p.getKey())) {
							continue;
						}
						if (this.pages2.containsKey(clientUuidInFeed)) {
							return false;
						}
					}
				}
				return true;
				
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
    
    private void applyFeedUpdates(Protocol.RequestMessage update) {
    	
    	if (update.getFeedUpdateCount() > 0) {
    		for (Protocol.FeedUpdate t : update.getFeedUpdates()) {
    			long feedId2 = t.getFeedSequence();
    			String feedKey = getFeedItemTargetId(t);
    			// Both lookups are done, and the sequence lookup is skipped for 0 so the map is
    			// never queried with "0" or a null key.
    			FeedItem f2 = feedId2 != 0 ? feedItemsByKey.get(String.valueOf(feedId2)) : null;
    			FeedItem f = feedKey != null ? feedItemsByKey.get(feedKey) : null;
    			if (feedId2 == 0 && feedKey == null) {
    				LOG2.error("both feed sequence and element clientuuid is null, id=" + 
    						update.getId() + ", rev=" + update.getRevision());
    				continue;
    			}
    			// Hidden feeds seen for the first time are never cached.
    			if (f == null && f2 == null) {
    				if (this.isFeedItemHidden(t)) {
    					continue;
    				}
    				
    				f = new FeedItem(this.context);
    				f.setProvider(this);
    				f.setFeedItem(t);
    				if (feedId2 != 0) {
    					// A new feed is keyed by its sequence when non-zero, otherwise by its
    					// target id, never by both.
    					feedItemsByKey.put(String.valueOf(feedId2),  f);
    				}
    				else {
    					feedItemsByKey.put(feedKey, f);
    				}

    				long feedSequence = this.getFeedCommentId(f);
    				// feedsById and feedItemsByPageId hold only positive ids.
    				if (feedSequence > 0) {
    					feedsById.put(feedSequence, f);
    				}
    				
    				if (this.isTodoFeed(f)) {
						if (!StringUtils.isEmpty(feedKey)) {
		    				List<FeedItem> feeds = feedItemsByGroupKey.get(feedKey);
		    				if (feeds == null) {
		    					feeds = new ArrayList<FeedItem>();
				    			feedItemsByGroupKey.put(feedKey,  feeds);
		    				}
		    				this.notifySequenceResources(feedKey);
			    			this.notifyFeedAdded(f, feedKey);
			    			feeds.add(f);
						}
    				}
    				
    				long feedPageId = this.getFeedPageId(t);
    				if (feedPageId > 0) {
    					feedItemsByPageId.put(feedPageId, f);
    				}
    				
    				indexFeedItem(f);
    				if (listener != null) {
    					listener.onPageAdded(f);
    				}
    				
    				int createIndex = this.getPageCreateIndex(f);
					List<Page> pages = f.getPages();
					if (createIndex > 0) {
						if (pages != null) {
							this.reportResourceProgress(f, createIndex, pages.size());    												
						}
					}
    			}
    			else {
    				// When both keys hit, the entry found by sequence wins.
    				FeedItem existing = f2 != null ? f2 : f;
    				if (existing == null) {
    					LOG2.error("cached feed is null");
    					continue;
    				}
    				existing.setFeedItem(t);
    				
    				// A feed first cached under its target id is moved to its sequence key once a
    				// non-zero sequence arrives. For example, "abc" with sequence 0, then sequence
    				// 42, leaves only "42".
    				if (feedId2 != 0) {
    					feedItemsByKey.put(String.valueOf(feedId2), existing);
    					if (f != null) {
	    					feedItemsByKey.remove(feedKey);
    					}
    				}
    				
    				if (this.isFeedItemHidden(t)) {
    					// hide
						if (f2 != null) {
							feedItemsByKey.remove(String.valueOf(feedId2));
						}
						if (f != null) {
							feedItemsByKey.remove(feedKey);
						}
						long feedSequence = this.getFeedCommentId(existing);
	    				if (feedSequence > 0) {
	    					feedsById.remove(feedSequence);
	    				}
						if (this.isTodoFeed(existing)) {
							// The target key is read again from the updated feed, since
							// setFeedItem may have changed it.
							feedKey = this.getFeedItemTargetId(existing);
							if (!StringUtils.isEmpty(feedKey)) {
			    				feedItemsByGroupKey.remove(feedKey);
							}
						}
						
						long feedPageId = this.getFeedPageId(existing);
	    				if (feedPageId > 0) {
	    					feedItemsByPageId.remove(feedPageId);
	    				}
	    				
	    				notifyGroupResources(existing);
	    				this.removeFeedResource(existing);
		    			
	    				if (listener != null) {
	    					listener.onPageDeleted(existing);
	    				}
    				}
    				else {
    					long feedSequence = this.getFeedCommentId(existing);
	    				if (feedSequence > 0) {
	    					feedsById.put(feedSequence, existing);
	    				}
	    				
    					if (this.isTodoFeed(existing)) {
    						if (!StringUtils.isEmpty(feedKey)) {
    							List<FeedItem> feeds = feedItemsByGroupKey.get(feedKey);
    		    				if (feeds == null) {
    		    					feeds = new ArrayList<FeedItem>();
    				    			feedItemsByGroupKey.put(feedKey,  feeds);
    		    				}
    			    			this.notifyFeedUpdated(existing, feedKey);
    						}
    					}
    					
    					long feedPageId = this.getFeedPageId(existing);
	    				if (feedPageId > 0) {
	    					feedItemsByPageId.put(feedPageId, existing);
	    				}
    					
    					indexFeedResources(existing);
	    				
	    				// update progress
	    				int createIndex = this.getPageCreateIndex(existing);
    					List<Page> pages = existing.getPages();
    					if (createIndex > 0) {
    						if (pages != null) {
    							int readyCount = pages.size();
    							this.reportResourceProgress(existing, createIndex, readyCount);    												
    							// Progress starts at 66 and adds a third of the ready share, with
    							// float division. For example, 3 of 6 pages ready gives (0.66 +
    							// 0.5/3) * 100 ≈ 82.7. All 6 ready gives about 99.3, not 100. Only
    							// more ready pages than createIndex reach the cap.
    							double ratio = (0.66 + (float)readyCount / (float)createIndex / 3) * 100;
    		    				if (ratio >= 100) {
    		    					ratio = 100;
    		    				}
    		    				existing.setProgress(ratio);
    		    				this.onFeedProgressRatio(existing, ratio);
    		    				// The listener gets onPageChanged only when every expected page is
    		    				// ready. Progress before that goes only through
    		    				// onFeedProgressRatio.
    		    				if (readyCount == createIndex) {
    		    					if (listener != null) {
    		    						listener.onPageChanged(existing);
    		    					}
    		    				}
    						}
    						else {
    							if (listener != null) {
    		    					listener.onPageChanged(existing);
    		    				}
    						}
    					}
    					else {
	    					if (listener != null) {
	    						listener.onPageChanged(existing);
	    					}
    					}
    				}
    			}
    		}
    	}
    }

	private void notifyFeedAdded(FeedItem feedItem, String feedKey){
		if(feedItem == null || StringUtils.isEmpty(feedKey)) return;

		if(feedItem.getFeedType() == PageTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE){
			return;
		}

		BaseTodoManager extra = this.feedHandlersByUuid.get(feedKey);
		if(extra != null)
			extra.onFeedAdded(feedItem);
	}

	private void notifyFeedUpdated(FeedItem feedItem, String feedKey){
		if(feedItem == null || StringUtils.isEmpty(feedKey)) return;

		// Due-date feeds are not forwarded here either.
		if(feedItem.getFeedType() != null && feedItem.getFeedType() == PageTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE){
			return;
		}

		BaseTodoManager extra = this.feedHandlersByUuid.get(feedKey);
		if(extra != null)
			extra.onFeedUpdated(feedItem);
	}

}
