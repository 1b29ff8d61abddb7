package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class to control interactions of a Todo.
 * This controller will manage the interactions to todo.
 * 
 */
public class TodoController  extends SessionController{
    /**
     * Assigned only when loadSession gets a non-null listener, and then always as a
     * PostingCallback, which reset relies on when it casts the field to detach its delegate.
     */
    private SessionStateListener listener;
    /**
     * Attached references keyed by the BoardInfo2 title; null until loadSession creates the map.
     */
    private ConcurrentHashMap<String, BoardSummary> todoItems;
    /**
     * Comments keyed by PageComment.keyOf of the source annotation; null until loadSession.
     */
    private ConcurrentHashMap<String, PageComment> comments;
    /**
     * Reminders keyed by the record's timestamp, or by the current member's board id when that
     * timestamp is 0.
     */
    private ConcurrentHashMap<Long, DocumentPageView> reminders;
    /**
     * Created with the object, so it outlives reset, and loadSession adds to it without clearing
     * it first.
     */
    private Set<FeedItem> feedItems = Collections.synchronizedSet( new HashSet<FeedItem>());

	private final static TagLogger LOG = TagLogger.forClass(TodoController.class);

	
    /**
     * Only hands the session to the parent; the maps stay null until loadSession runs.
     */
    public TodoController(BinderSession session) {
        super(session);
    }
    
    /**
     * Join a todo
     * 
     * @param listener a SessionStateListener object, to receive notification about this session.
     * @param delegate a record store object.
     * @param views a BinderViewListener object, to receive update for binder info, todos, pages.
     * @param todo a String, todo ID.
     * @param feedItems a list of feed items of this todo.
     */
    @Override
    public void loadSession(SessionStateListener listener, FeedProvider delegate, FeedParent views, String todo, List<FeedItem> feedItems) {
        super.init(views,delegate,todo);
       
        // A null listener leaves any earlier listener in place, because the field is assigned only
        // here.
        if(listener!=null){
            this.listener=new PostingCallback(listener);
        }
        resourceIndex = delegate;
        cache = views;
        boardId = todo;
        comments = new ConcurrentHashMap<String, PageComment>();
        todoItems = new ConcurrentHashMap<String, BoardSummary>();
        reminders = new ConcurrentHashMap<Long, DocumentPageView>();
        
        // Due-date feed items are always dropped. Comment feed items are kept only when their last
        // comment exists and is not hidden. Every other type, including a null type, is kept. For
        // example, a due-date item, a comment item with a hidden last comment and an item of any
        // other type leave one item.
        if(feedItems != null && feedItems.size() > 0){
            for(FeedItem feedItem : feedItems){
                BinderTypes.FeedType type = feedItem.getType();
                if(type != null && type == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE){
                    continue;
                }
                
                if(type != null && type == BinderTypes.FeedType.FEED_TODO_COMMENT){
                    PageComment comment = feedItem.getLastComment();
                    if(comment == null){
                        continue;
                    } else if(comment.isHidden()){
                        continue;
                    }
                }
                this.feedItems.add(feedItem);
            }
        }
    }

    /**
     * This method will release the todo data and detach the listener.
     */
    @Override
    public void reset() {
        // After this, indexOfRevision and findCurrentMember read a null resourceIndex until
        // loadSession runs again.
        resourceIndex = null;
        // The wrapper stays in the field and only its delegate is set to null, so the listener
        // null checks elsewhere still pass after reset.
        if(this.listener != null)
            ((PostingCallback)this.listener).setDelegate(null);
        comments.clear();;
        todoItems.clear();
        reminders.clear();        
    }

    @Override
    public void mergeEntry(BoardProto.BoardInfo3 todo, boolean report) {
        // applyEntry updates the parent's boardInfo. The maps are filled from it only when report
        // is true, and filling puts into the existing maps without clearing them.
        super.applyEntry(todo);
        if (report)
            populateFromBoard();
    }
    
    /**
     * Copies the stored snapshot into the three maps without notifying the listener. Members
     * become comments unless deleted. Comments become references, and files become reminders, only
     * when getEnabled is false, because an enabled record marks a removal here: indexOfUser and
     * indexOfRevision set it to remove, and setCurrentPage drops enabled records.
     */
    private void populateFromBoard(){
        // With no snapshot applied yet there is nothing to copy.
        if(boardInfo == null)
            return;
         
        if(boardInfo.getMembersCount() >  0 ){
            for(BoardProto.Annotation2 comment : boardInfo.getMembersList()){
                if(comment.getDeleted())
                    continue;
                
                String commentKey = PageComment.keyOf(comment);
                PageComment copied  = new PageComment(sdk);
                copied.bind(cache,resourceIndex);
                copied.setSource(comment,boardId,0);
                comments.put(commentKey, copied);                
            }
        }
        
        if(boardInfo.getCommentsCount() > 0){
            for(BoardProto.BoardInfo2 board : boardInfo.getCommentsList()){
                if(board.getEnabled() != false)
                    continue;
                
                String userKey = board.getTitle();
                BoardSummary copied = new BoardSummary(sdk);
                copied.setCache(cache);
                copied.setBoard(board);
                todoItems.put(userKey, copied);
            }
        }
        
        if(boardInfo.getFilesCount() > 0){
            for(BoardProto.BoardRecord rsvp : boardInfo.getFilesList()){
                if(rsvp.getEnabled() != false)
                    continue;
                
                // A zero timestamp is filed under the current member's board id, and the record is
                // skipped when the store cannot resolve that member.
                long userId = rsvp.getTimestamp();
                if(userId == 0){
                    UserProfile user = this.findCurrentMember();
                    if(user != null){
                        userId = user.getBoardId();
                    } else{
                        continue;
                    }
                    
                }
                DocumentPageView copied = new DocumentPageView(sdk);
                copied.setRightView(resourceIndex);
                
                copied.setDocument(rsvp);
                reminders.put(Long.valueOf(userId), copied);
            }
        }       
        
    }
  
    /**
     * Set the title of the todo.
     * 
     * @param title a String, the title for the todo.
     * @return the result code of the request.
     */
    @Override
    public int indexOfPageById(String title){
        // Result codes: 400 without a session, 406 for a title that StringUtils.isEmpty rejects;
        // otherwise whatever updateTodo returns.
        if(sdk == null)
            return 400;
        if(StringUtils.isEmpty(title))
            return 406;
        
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        todoBuilder.setTitle(title);
        
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());
        
         
        return this.sdk.getMessageManager().updateTodo(builder.build());
        
    }
    
    /**
     * update the todo description of Todo.
     * 
     * @param description a String, the description for the todo.
     * @return the result code of the request.
     */
    @Override
    public int indexOfUserById(String description){
        if(sdk == null)
            return 400;
        // Unlike the title, a null or empty description is not refused; it is sent as an empty
        // string.
        String desc = description;
        if(StringUtils.isEmpty(description))
            desc = "";
        
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        todoBuilder.setDescription(desc);
        
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());
        
         
        return this.sdk.getMessageManager().updateTodo(builder.build());
    }
    
    /**
     * set page number of todo.
     * 
     * @param pageNumber a long, the page number to set.
     * @return the result code of the request.
     */
    @Override
    public int indexOfEntryId(long pageNumber){
        if(sdk == null)
            return 400;
        
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        // No range check is made: zero or negative values are sent as given, and the request goes
        // out through setTodoDueDate.
        todoBuilder.setPageNumber(pageNumber);
        
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());
        
         
        return this.sdk.getMessageManager().setTodoDueDate(builder.build());
    }
    
    /**
     * assign todo to a board user.
     * 
     * @param user a UserProfile, assign todo to the target user, or null to unassign.
     * @return the result code of the request.
     */
    @Override
    public int indexOfItem(UserProfile user){
        if(sdk == null)
            return 400;
        
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        // A null user is sent as board id 0, which is how this method asks for no assignee.
        if(user != null)
            todoBuilder.setBoardId(user.getBoardId());
        else
            todoBuilder.setBoardId(0);
        
        
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());
        
         
        return this.sdk.getMessageManager().setTodoAssignee(builder.build());
    }

    /**
     * Assign todo to the specified board member.
     * @param member the specified board member
     * @return the result code of the request.
     */
    @Override
    public int indexOfRecord(MemberItem member) {
        // A null member returns 400 here, whereas indexOfItem treats null as unassign.
        if (sdk == null || member == null)
            return 400;

        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if (getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if (!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        // The assignee is nested as follows. The AccessInfo acl is a BoardInfo5 holding the
        // display name as user id, plus the email only when non-empty. Its single group is a
        // BoardPageList2 whose chat owner carries the member id.
        BoardProto.AccessInfo.Builder accessInfo = BoardProto.AccessInfo.newBuilder();
        BoardProto.BoardInfo5.Builder boardInfo5Builder = BoardProto.BoardInfo5.newBuilder();
        boardInfo5Builder.setUserId(member.getDisplayName());
        if(StringUtils.isNotEmpty(member.getEmail())) {
            boardInfo5Builder.setEmail(member.getEmail());
        }
        BoardProto.BoardOwner.Builder boardOwnerBuilder = BoardProto.BoardOwner.newBuilder();
        boardOwnerBuilder.setOwnerId(member.getMemberId());
        BoardProto.BoardPageList2.Builder boardPageListBuilder = BoardProto.BoardPageList2.newBuilder();
        boardPageListBuilder.setChat(boardOwnerBuilder.build());
        boardInfo5Builder.addGroups(boardPageListBuilder.build());
        accessInfo.setAcl(boardInfo5Builder.build());
        todoBuilder.setBoardOwner(accessInfo.build());
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());

        return this.sdk.getMessageManager().setTodoAssignee(builder.build());
    }

    /**
     * Set the reminder date/time of todo for the current user.
     *
     * @param date The reminder date of a todo. Use 0 to delete the existing reminder.
     * @return the result code of the request.
     */
    @Override
    public int indexOfRevision(long date){
        // Codes: 400 with no session, 10103 with no current user id, 500 when the store cannot
        // resolve the user. resourceIndex must be set, so call this only after loadSession and before
        // reset.
        if(this.sdk == null)
            return 400;
        
        // The current user id is resolved to a profile so that the reminder can be keyed by that
        // user's board id.
        String memberID = BinderSession.getCurrentUserId();
        if(StringUtils.isEmpty(memberID)){
            LOG.error("cannot set reminder to a past date time");
            return 10103;
        }
        
        UserProfile user = this.resourceIndex.loadByName(memberID);
        if(user == null){
            LOG.error("no access to board by userid " + memberID);
            return 500;            
        }
        
        // A delete request (date 0) with no stored reminder for this user is answered locally with
        // 10000, and nothing is sent.
        DocumentPageView oldReminder = this.reminders.get(user.getBoardId());
        if(oldReminder == null && date == 0) {
            LOG.warn("no existing reminder to delete");
            return 10000;
        }
        
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        BoardProto.BoardRecord.Builder todoRecord = BoardProto.BoardRecord.newBuilder();
        // A positive date is sent as totalSize. Zero or negative marks the record enabled, which
        // setCurrentPage treats as a removed reminder.
        if(date > 0){
            todoRecord.setTotalSize(date);
        } else {
            todoRecord.setEnabled(true);
        }
        // The timestamp carries the user's board id, the same value that incoming records are
        // keyed by in reminders.
        todoRecord.setTimestamp(user.getBoardId());

       
        // Reusing the stored document id and name points the request at the existing reminder; a
        // first reminder gets a fresh random UUID as its title instead.
        if(oldReminder != null){
            if(oldReminder.getDocumentId() > 0)
                todoRecord.setOffset(oldReminder.getDocumentId());
            if(!StringUtils.isEmpty(oldReminder.getDocumentName()))
                todoRecord.setTitle(oldReminder.getDocumentName());
        } else{
            todoRecord.setTitle(UUID.randomUUID().toString());
        }
        
        todoBuilder.addFiles(todoRecord.build());
        
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());
        
         
        return this.sdk.getMessageManager().updateTodoReminder(builder.build());
    }
    
    /**
     * Create a comment on the todo.
     * 
     * @param comment a String, the comment text.
     * @return the created comment, or null on failure.
     */
    @Override
    public PageComment findPage(String comment){
        // Returns null without a session or with empty text, before anything is built.
        if(this.sdk == null)
            return null;       
        if(StringUtils.isEmpty(comment)){
            LOG.error("comment text is nil");
            return null;
        }
        
        BoardProto.BoardInfo3.Builder commentBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            commentBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            commentBuilder.setKey(key);
        
        // The id is generated locally, so after the request the created comment can be looked up
        // in comments under it.
        String commentID = UUID.randomUUID().toString();
        BoardProto.Annotation2.Builder annotation = BoardProto.Annotation2.newBuilder();
        annotation.setKey(commentID);
        annotation.setTitle(comment);
        // Created and updated times are both the local clock at the moment of creation.
        long now = System.currentTimeMillis();
        annotation.setCreatedAt(now);
        annotation.setUpdatedAt(now);
        BoardProto.BoardInfo5.Builder memberInfo = BoardProto.BoardInfo5.newBuilder();
        memberInfo.setUserId(BinderSession.getCurrentUserId());
        annotation.setAccess(memberInfo.build());
        commentBuilder.addMembers(annotation.build());

        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(commentBuilder.build());
        
         
        int result = this.sdk.getMessageManager().createTodoComment(builder.build());
        
        // On 10000 the method returns whatever comments holds under the generated id at that
        // moment. This is null unless setCurrentPage stored it while the request ran. Any other
        // code returns null.
        if(result == 10000){
            PageComment pageComment =  comments.get(commentID);
            if(pageComment != null){
                LOG.error("offlineCreateTodoComment, todo not deleted.");
            }
            return pageComment;
        } else{
                LOG.error("offlineCreateTodoComment failed, result="+result);
        }
        return null;
    }
    
    /**
     * list all enabled todo references.
     * 
     * @return list of todo references.
     */
    @Override
    public List<BoardSummary> listUsers(){
        // Builds a new list on each call and leaves read-only references out; the order follows
        // the ConcurrentHashMap iteration, not insertion.
        List<BoardSummary> allAcls = new ArrayList<BoardSummary>();
        for(BoardSummary acl : this.todoItems.values() ){
            if(acl.isReadOnly() == false){ // the acl is not deleted
                allAcls.add(acl);
            }
        }
        return allAcls;
    }

    @Override
    public int getUserCount() {
        // Sends archived=true through setTodoCompleted and returns its result code, or 400 with no
        // session; nothing local is counted.
        if(sdk == null)
            return 400;

        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        todoBuilder.setArchived(true);

        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());

        return this.sdk.getMessageManager().setTodoCompleted(builder.build());
    }


    @Override
    public void setCurrentPage(BoardProto.BoardInfo3 page) {
        // A locked page stops processing right after onSessionClosed. With no listener the lock
        // check is skipped and the page is still applied.
        if( page.getLocked() && this.listener != null){
            this.listener.onSessionClosed();
            return;
        }
        
        // A session reset is reported, but processing continues with the rest of the page.
        if( page.getSessionReset() && this.listener != null){
            this.listener.onSessionReset();
        }        

        // check comments
        if(page.getMembersCount() >  0 ){
            for(BoardProto.Annotation2 comment : page.getMembersList()){
                String commentKey = PageComment.keyOf(comment);
                PageComment existed = comments.get(commentKey);
                // An unknown comment is stored and reported as added, unless it already arrives
                // deleted, in which case it is skipped.
                if(existed == null){
                    if(comment.getDeleted() == true)
                        continue;
                    
                    PageComment copied  = new PageComment(sdk);
                    copied.bind(cache,resourceIndex);
                    copied.setSource(comment,boardId,0);
                    if(this.listener != null){
                        listener.onPageAdded(copied);
                    }
                    comments.put(commentKey, copied);
                    continue;
                } 

                // changed is set when the source name, the revision or the hidden/deleted state
                // differs from the stored copy.
                boolean changed = false;
                
                String oldName = StringUtils.nullToEmpty(existed.getFileName());
                String newName = StringUtils.nullToEmpty(comment.getSourceName());
                if(!oldName.equals(newName)){
                    changed = true;
                } else if(existed.getCommentId() != comment.getRevision()){
                    changed = true;
                } else if(existed.isHidden() != comment.getDeleted()){
                    changed = true;
                }
                // From here existed holds the incoming values, so the comparisons above must stay
                // before this call.
                existed.setSource(comment,boardId,0);

                // A deleted comment is reported through onPageUpdated. Its matching feed item is
                // reported and removed, and the comment leaves the map. The changed flag is not
                // used on this path.
                if(comment.getDeleted()){
                    if(this.listener != null){
                        listener.onPageUpdated(existed);
                    }
                    
                    //notify feeditem is deleted
                    FeedItem changedItem = null;
                    // Only the first comment feed item whose last comment has this key is
                    // removed. The removal happens after the loop breaks, so feedItems is never
                    // changed during the iteration.
                    for(FeedItem item : feedItems){
                        BinderTypes.FeedType type = item.getType();
                        if(type == null){
                            continue;
                        }
                        
                        if(type == BinderTypes.FeedType.FEED_TODO_COMMENT){
                            PageComment comment2 = item.getLastComment();
                            if(comment2 != null && comment2.getCommentKey().equals(commentKey)){
                                changedItem = item;
                                break;
                            }
                        }
                    }
                    
                    if(changedItem != null){
                        if(this.listener != null){
                            listener.onAnnotationUpdated(changedItem);
                        }
                        feedItems.remove(changedItem);
                    }
                    
                    comments.remove(commentKey);
                    continue;
                }
                // A comment that is kept and has changed is reported through onPageRemoved; an
                // unchanged one gets no callback.
                if(changed){
                    if(this.listener != null){
                        listener.onPageRemoved(existed);
                    }
                }
            } // completed handle list of comments in the page
        }
        
        // check todo references
        if(page.getCommentsCount() > 0){
            for(BoardProto.BoardInfo2 board : page.getCommentsList()){
                long last = board.getCreatedTime();
                String key = board.getTitle();

                BoardSummary existed = todoItems.get(key);
                // A new reference is stored and reported only when it is not enabled; an enabled
                // one with no stored copy is ignored.
                if(existed == null){
                    if(board.getEnabled() == true)
                        continue;
                    BoardSummary copied =new BoardSummary (sdk);
                    copied.setCache(cache);
                    copied.setBoard(board);
                    if(this.listener != null){
                        listener.onUserAdded(copied);
                    }
                    todoItems.put(key, copied);
                    continue;
                }
                boolean changed = false;
                // Only createdTime is compared, against the stored getBoardId, and this must
                // happen before setBoard replaces the stored data.
                if(board.getCreatedTime()!= existed.getBoardId()){
                    changed = true;
                }
                existed.setBoard(board);
                
                // An enabled record marks removal: the stored reference is reported through
                // onUserRemoved and dropped from the map.
                if(board.getEnabled() == true){
                    if(this.listener != null){
                        listener.onUserRemoved(existed);
                    }
                    todoItems.remove(key);
                    continue;
                }
                
                if(changed){
                    if(this.listener != null){
                        listener.onUserUpdated(existed);
                    }
                }
            }
        }
        
        // check reminders
        if(page.getFilesCount() > 0){
            for(BoardProto.BoardRecord rsvp : page.getFilesList()){
                // Same zero-timestamp rule as populateFromBoard: such records go under the current
                // member's board id, or are skipped when no member resolves.
                long userId = rsvp.getTimestamp();
                if(userId == 0){
                    UserProfile user = this.findCurrentMember();
                    if(user != null){
                        userId = user.getBoardId();
                    } else{
                        continue;
                    }
                }
                
                // The map changes regardless of visibility. The listener is told only about
                // reminders that isAssignedTo accepts. An existing visible reminder is always
                // reported as updated, with no change check.
                DocumentPageView existed = reminders.get(Long.valueOf(userId));
                if(existed == null){
                    if(rsvp.getEnabled() != false)
                        continue;
                    DocumentPageView copied =new DocumentPageView(sdk);
                    copied.setRightView(resourceIndex);
                    copied.setDocument(rsvp);
                    if(this.listener != null && super.isAssignedTo(copied))
                        listener.onWidgetAdded(copied);
                    reminders.put(Long.valueOf(userId), copied);
                    continue;
                }
                existed.setDocument(rsvp);
                
                // An enabled record removes the stored reminder, after setDocument has already
                // applied it.
                if(rsvp.getEnabled() != false){
                    if(this.listener != null  && super.isAssignedTo(existed))
                        listener.onWidgetRemoved(existed);
                    reminders.remove(Long.valueOf(userId));
                    continue;                
                }

                if(this.listener != null  && super.isAssignedTo(existed))
                    listener.onWidgetUpdated(existed);
            }

        } 
    }
    
    /**
     * Looks up the current user id in resourceIndex, so it needs loadSession to have run and reset
     * not to have cleared the store since then.
     */
    private UserProfile findCurrentMember(){
        String memberID = BinderSession.getCurrentUserId();
        
        return this.resourceIndex.loadByName(memberID);
    }

    @Override
    public int addPages(List<PageItem> pages){
        // Returns 400 without a session or with a null or empty list, before anything is built.
        if(sdk == null)
            return 400;
        if(pages == null || pages.size() == 0)
            return 400;
       
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        
        // Each item becomes one reference with a random UUID title. A page group that is a
        // PageGroupItem uses its group id and key; any other item uses its page id and key. The id
        // is sent when positive, the key only when it is not.
        for(PageItem pageGroupItem : pages){
            long sourcePageId = pageGroupItem.getPageId();
            String sourcePageKey = pageGroupItem.getPageKey();
            if(pageGroupItem.isPageGroup()){
                if(pageGroupItem instanceof PageGroupItem){
                    sourcePageId = ((PageGroupItem)pageGroupItem).getPageGroupId();
                    sourcePageKey = ((PageGroupItem)pageGroupItem).getPageGroupKey();
                }
            }
            BoardProto.BoardInfo2.Builder invite = BoardProto.BoardInfo2.newBuilder();
            invite.setTitle(UUID.randomUUID().toString());
            
            BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
            builder.setId(this.boardId);
            // Group items go in as a BoardInfo reference and single pages as a Page tag, inside a
            // BoardInfo7 that is nested as the reference's tags.
            if(pageGroupItem.isPageGroup()){
                BoardProto.BoardInfo.Builder sourceBuilder = BoardProto.BoardInfo.newBuilder();
                if(sourcePageId > 0)
                    sourceBuilder.setPageLimit(sourcePageId);
                else
                    sourceBuilder.setLabel(sourcePageKey);               
                builder.setReference(sourceBuilder.build());
            } else{
                BoardProto.Page.Builder sourceBuilder = BoardProto.Page.newBuilder();
                if(sourcePageId > 0)
                    sourceBuilder.setTimeout(sourcePageId);
                else
                    sourceBuilder.setLocale(sourcePageKey);
                builder.addTags(sourceBuilder.build());                
            }
            
            invite.setTags(builder.build());
            
           
            todoBuilder.addComments(invite.build());
        }        
        
        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());
        
         
        return this.sdk.getMessageManager().updateTodoAttachment(builder.build());
    }

    @Override
    public int removeItems(List<PageGroupItem> pages) {
        // Runs with selectmode true, so that selected groups go through createFileAttachments
        // first.
        return createTodoAttachments(pages, true);
    }

    /**
     * Sorts the list into selected items and valid items, where valid items share the first item's
     * parent node. Selected items go to createFileAttachments when selectmode is true. validItems
     * is only passed on in the context map; the update further down iterates over the whole pages
     * list.
     */
    public int createTodoAttachments(List<PageGroupItem> pages, boolean selectmode){

        if(pages == null || pages.size() == 0){
            LOG.error("empty file list when create todo attachment");
            return 500;
        }

        List<PageGroupItem> validItems = new ArrayList<PageGroupItem>();
        // The first item's source node is used as the parent for every item in the update below.
        BoardNode parentNode = (pages.get(0)).getSource();
        List<PageGroupItem>selectedPageGroups =  new ArrayList<PageGroupItem>();
        // Worked cases: with a parent node of numeric id 7, an item whose node has id 7 is valid,
        // while one with id 9 or with a null node is skipped. With a null parent node, only items
        // whose node is also null are valid.
        for(PageGroupItem item : pages){
            if(item.isSelected() == true){
                selectedPageGroups.add(item);
                continue;
            }
            BoardNode node = item.getSource();
            if(parentNode == null && node != null){
                continue;
            }
            if(parentNode == null){
                validItems.add(item);
                continue;
            }
            if(node == null || parentNode.getNumericId()!= node.getNumericId()) {
                continue;
            }
            validItems.add(item);
        }


        // With selected items and selectmode true, the board service result is returned at once
        // and no update is sent here. onResponse later calls this method again with selectmode
        // false; selected items are still collected then, but the call falls through to the
        // update.
        if(selectedPageGroups.size() > 0){
            if(selectmode) {
                Map<String, Object> context = new HashMap<String, Object>();
                context.put("type", "CREATEFILES");
                context.put("old_files", selectedPageGroups);
                context.put("valid_files", validItems);

                return createFileAttachments(selectedPageGroups, context);
            }
        }

        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        // With a parent node, each item goes into an Invite carrying the parent's numeric id,
        // which buildFolderPath nests inside one Invite per further ancestor. Without one, each
        // item is a plain BoardInfo reference. In both cases the group id is sent when positive
        // and the key always.
        if(parentNode != null){
            for(PageGroupItem pageGroupItem : pages){
                BoardProto.BoardInfo2.Builder invite = BoardProto.BoardInfo2.newBuilder();
                invite.setTitle(UUID.randomUUID().toString());

                BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
                builder.setId(this.boardId);

                BoardProto.Invite.Builder parentBuilder = BoardProto.Invite.newBuilder();
                parentBuilder.setSize(parentNode.getNumericId());
                BoardProto.BoardInfo.Builder  sourceBuilder = BoardProto.BoardInfo.newBuilder();
                if(pageGroupItem.getPageGroupId() > 0)
                    sourceBuilder.setPageLimit(pageGroupItem.getPageGroupId());
                sourceBuilder.setLabel(pageGroupItem.getPageGroupKey());
                parentBuilder.setName(sourceBuilder.build());


                builder.addReactions(buildFolderPath(parentNode, parentBuilder).build());
                invite.setTags(builder.build());

                todoBuilder.addComments(invite.build());
            }
        } else {
            for(PageGroupItem pageGroupItem : pages){
                BoardProto.BoardInfo2.Builder invite = BoardProto.BoardInfo2.newBuilder();
                invite.setTitle(UUID.randomUUID().toString());

                BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
                builder.setId(this.boardId);

                BoardProto.BoardInfo.Builder childBuilder = BoardProto.BoardInfo.newBuilder();
                if(pageGroupItem.getPageGroupId() > 0)
                    childBuilder.setPageLimit(pageGroupItem.getPageGroupId());
                childBuilder.setLabel(pageGroupItem.getPageGroupKey());
                builder.setReference(childBuilder.build());

                invite.setTags(builder.build());

                todoBuilder.addComments(invite.build());
            }
        }


        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);
        builder.setPayload(todoBuilder.build());

        return this.sdk.getMessageManager().updateTodoAttachment(builder.build());
    }

    // Wraps the packet into one packet per ancestor folder, outermost ancestor last.
    private BoardProto.Invite.Builder buildFolderPath(BoardNode child, BoardProto.Invite.Builder packet){
        // Example: for parent P whose parent is G, whose parent is the root R, the packet for P
        // becomes the child of an Invite for G, that one the child of an Invite for R, and the R
        // packet is returned. With no parent, the packet comes back unchanged.
        BoardNode  parentNode = child.getParent();
        if(parentNode == null){
            return packet;
        }

        BoardProto.Invite.Builder parentPacket = null;

        while(parentNode != null){
            parentPacket = BoardProto.Invite.newBuilder();
            parentPacket.setSize(parentNode.getNumericId());
            parentPacket.setDescription(parentNode.getKey());
            // The inner builder is built here, so later changes to that builder do not reach the
            // wrapper.
            parentPacket.setChild(packet.build());

            packet = parentPacket;
            parentNode = parentNode.getParent();
        }
        return packet;
    }



    /**
     * Sends the selected items as one BoardInfo7 through the board service's createPage, with this
     * controller as callback, so the result reaches onResponse together with context. Unselected
     * items are skipped, and a null or empty list returns 500 without a request. setReference is
     * called per item, so the request keeps the last selected item's reference, while each
     * selected item adds a Page tag.
     */
    public int createFileAttachments(List<PageGroupItem> pages, Object context){
        if(pages == null || pages.size() == 0){
            return 500;
        }

        BoardProto.BoardInfo7.Builder builder = BoardProto.BoardInfo7.newBuilder();
        builder.setId(this.boardId);

        for(PageGroupItem pageGroupItem : pages){
            //select file items
            if(pageGroupItem.isSelected() != true){
                continue;
            }

            BoardProto.BoardInfo.Builder  itemBuilder = BoardProto.BoardInfo.newBuilder();
            itemBuilder.setLabel(pageGroupItem.getPageGroupKey());

            //select page items
            BoardProto.Page.Builder pageBuilder = BoardProto.Page.newBuilder();
            pageBuilder.setTimeout(pageGroupItem.getPageId());
            if(pageGroupItem.getPageGroup() != null) {
                if(pageGroupItem.getPageGroup().hasTitle()) {
                    itemBuilder.setName(pageGroupItem.getPageGroup().getTitle());
                }
            }
            builder.setReference(itemBuilder.build());
            pageBuilder.setItemKey(pageGroupItem.getPageGroupKey());
            builder.addTags(pageBuilder.build());
        }

        return this.sdk.getBoardService().createPage(builder.build(), this, context);
    }
    
    @Override
    public int indexOfUser(BoardSummary boardAcl) {
        if(sdk == null)
            return 400;
        // A read-only reference counts as already deleted; listUsers leaves those out too.
        if(boardAcl == null || boardAcl.isReadOnly()){
            LOG.error("cannot delete reference due to the reference is already deleted");
            return 400;
        }
        
        BoardProto.BoardInfo3.Builder todoBuilder = BoardProto.BoardInfo3.newBuilder();
        if(getParentId() > 0)
            todoBuilder.setId(getParentId());
        String key = getPath();
        if(!StringUtils.isEmpty(key))
            todoBuilder.setKey(key);
        BoardProto.BoardInfo2.Builder sourcePacket = BoardProto.BoardInfo2.newBuilder();
        
        // The removal is addressed by createdTime when the stored board id is positive and by
        // title when the name is non-empty. Enabled true marks it removed, which is how
        // setCurrentPage drops references.
        long accountId = boardAcl.getBoardId();
        if(accountId > 0){
            sourcePacket.setCreatedTime(accountId);
        }
        
        
        if(!StringUtils.isEmpty(boardAcl.getBoardName())){
            sourcePacket.setTitle(boardAcl.getBoardName());
        }
        sourcePacket.setEnabled(true);
        todoBuilder.addComments(sourcePacket.build());
        
        BoardProto.BoardInfo7.Builder request = BoardProto.BoardInfo7.newBuilder();
        request.setId(this.boardId);
        request.setPayload(todoBuilder.build());
        
        return this.sdk.getMessageManager().updateTodoAttachment(request.build());

    }

    @Override
    public void removeUserById(String key) {
        // Only notifies the listener; the map is not changed, and an unknown key passes null to
        // the listener.
        BoardSummary aclRemoved = this.todoItems.get(key);
        
        if(this.listener != null){
            this.listener.onUserPresenceChanged(aclRemoved);
        }        
    }

    @Override
    public void setUserScale(String key, float scale) {
        // Only notifies with the scale as given; the map is not changed, and an unknown key passes
        // null.
        BoardSummary aclUpdated = this.todoItems.get(key);
        if(this.listener != null){
            this.listener.onUserScaleChanged(aclUpdated,scale);
        }  
    }

    @Override
    public void removePage(String key) {
        // Only notifies; the map is not changed, and an unknown key passes null to the listener.
        BoardSummary aclUpdated = this.todoItems.get(key);
        if(this.listener != null){
            this.listener.onUserDisconnected(aclUpdated);
        }    
    }    

    @Override
    public void addAnnotation(FeedItem item){
        if(item == null)
            return;
        
        // Set semantics apply: an item that is already present by equals is not added twice, but
        // the listener is still told.
        this.feedItems.add(item);
        if(this.listener != null){
            this.listener.onAnnotationAdded(item);
        }   
    }
    
    @Override
    public void removeAnnotation(FeedItem item){
        if(item == null)
            return;
        
        // The listener is told even when the item was not in the set.
        this.feedItems.remove(item);
        if(this.listener != null){
            this.listener.onAnnotationRemoved(item);
        }  
    }

    @Override
    public List<FeedItem> listAnnotations(){
        // Copies the set into a new list and sorts it by getFileSize, ascending. Items of equal
        // size keep no defined order, because the set's iteration order is not fixed.
        List<FeedItem> allitems = new ArrayList<FeedItem>();
        for(FeedItem item : this.feedItems){
            allitems.add(item);
        }
        
        Collections.sort(allitems, new Comparator<FeedItem>() {

            @Override
            public int compare(FeedItem o1, FeedItem o2) {
                if(o1.getFileSize() > o2.getFileSize())
                    return 1;
                else if(o1.getFileSize() < o2.getFileSize())
                    return -1;
                else
                    return 0;
            }
       });
        
        return allitems;
        
    }

    @Override
    public void onResponse(BoardProto.ConnectResponse respsonse,BoardProto.BoardItem request, Object context) {
        // Handles only map contexts whose type is CREATEFILES, as built by createTodoAttachments;
        // any other context or a null response is ignored.
        if(context == null || respsonse == null)
            return;
        
       if (! (context instanceof Map<?, ?>)){
           return;
       }
       
       @SuppressWarnings("unchecked")
    Map<String, Object> json = (Map<String, Object>)context;
   
    String contextType = (String)json.get("type");
    if(contextType == null){
        return;
    }
     
    if(contextType.equals("CREATEFILES")){

        // On success, the selected and the valid items are resent through createTodoAttachments
        // with selectmode false, so this second pass builds the attachment update; a missing
        // old_files list skips it. Any other response code goes to onStatusChanged with its number
        // and token.
        if(respsonse.getResponseCode() == BoardProto.ResponseCode.RESPONSE_SUCCESS){
            List<PageGroupItem> oldFiles = (List<PageGroupItem>) json.get("old_files");
            List<PageGroupItem> validFiles = (List<PageGroupItem>) json.get("valid_files");
            if(oldFiles != null) {
                List<PageGroupItem> pages = new ArrayList<PageGroupItem>();
                pages.addAll(oldFiles);
                if(validFiles != null){
                    pages.addAll(validFiles);
                }
                //Refresh the list for all items
                this.createTodoAttachments(pages, false);
            }
        }
        else {
            if(listener!=null){
                listener.onStatusChanged(respsonse.getResponseCode().getNumber(), respsonse.getToken());
            }
        }

    }

    }
 
}
