/*
 * Keeps one board page's elements and comments in memory and sends the edits made to them.
 * Elements and comments are keyed by client UUID and first built from the inherited pageMessage on
 * the first loadPage after attach. After that, refresh applies each incoming AssigneeMessage delta
 * and turns it into BoardEventListener events. Each mutating call wraps its change as one element
 * or comment inside an AssigneeMessage, stamped with the current revision and sequence, inside a
 * RequestMessage aimed at boardId, and sends it through the client's chat manager. The call then
 * looks in the local maps to see whether the change has already arrived. Transfer and request
 * callbacks and a tick-driven editor lease are routed back to the same listener.
 */
package com.belrazo.binder.board;

import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.Item;
import com.belrazo.proto.Protocol.KeyValueMessage;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.PageElementMessage;
import com.belrazo.proto.Protocol.ParamType;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.ResourceMessage;
import com.belrazo.proto.Protocol.ResultCode;
import com.belrazo.binder.BinderClient;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PageManager extends BasePageHolder {
    /**
     * Shared by all instances; its warnings flag changes that a send reported as accepted but that
     * are not yet visible locally.
     */
    static final private Logger2 log = Logger2.getLogger(PageManager.class);

    /**
     * Only ever set to a UiThreadListener wrapper, which is why detach can cast it. Passing null
     * to attach or setListener keeps the previous wrapper.
     */
    private BoardEventListener listener = null;
    /**
     * Supplies the fallback revision in getRevision and is handed to every Comment created here.
     * It is set to null by detach.
     */
    private PageContext provider = null;
    /**
     * Live elements keyed by client UUID. Deleted messages are skipped on load and removed on
     * refresh, so this map holds no deleted entries.
     */
    private ConcurrentHashMap<String, PageElement> elements = new ConcurrentHashMap<>();
    /**
     * Live comments. loadElements keys them by Comment.getUuid, while refresh and getComments look
     * them up by Comment.keyOf of the message.
     */
    private ConcurrentHashMap<String, Comment> comments = new ConcurrentHashMap<>();
    /**
     * Page position set by loadPage. When it is 0, element edits attach a
     * BOARD_REQUEST_UPDATE_COVER item to the request.
     */
    private int index;
    private int rotation;
    /**
     * Makes loadElements run once per attach. attach resets it so the next loadPage rebuilds both
     * maps.
     */
    private boolean started = false;
    /**
     * True while the editor lease is held; onTick only counts while this is set.
     */
    private boolean editing;
    /**
     * Ticks counted since the last editor request or setEditing call.
     */
    private int timerCount;

    /**
     * Registers with the client at construction, so callbacks can arrive before attach. detach and
     * finalize undo the registration.
     */
    public PageManager(BinderClient b) {
        super(b);
        b.addListener(this);
    }

    @Override
    public void attach(BoardEventListener listener, PageContext provider) {
        super.setOwner(null);
        pageManager = this;
        this.provider = provider;
        if (listener != null) {
            // Listener callbacks go through the UiThreadListener wrapper instead of straight to
            // the caller's object.
            this.listener = new UiThreadListener(listener);
        }
        // Both maps are emptied and started is cleared, so anything from an earlier attach is
        // rebuilt by the next loadPage and does not reach getElements.
        elements.clear();
        comments.clear();
        started = false;
    }

    @Override
    public void setListener(BoardEventListener listener) {
        if (listener != null) {
            this.listener = new UiThreadListener(listener);
        }
    }

    @Override
    public void detach() {
        // The wrapper stays in the field but loses its delegate, so later calls on listener still
        // find a non-null object.
        provider = null;
        if (listener != null) {
            UiThreadListener l = (UiThreadListener) listener;
            l.setDelegate(null);
        }
        client.removeListener(this);
    }

    @Override
    public void finalize() {
        client.removeListener(this);
    }

    @Override
    public void loadPage(AssigneeMessage assignee, String boardId, int index, int rotation) {
        super.loadPage(assignee, boardId);
        this.index = index;
        this.rotation = rotation;
        if (!started) {
            started = true;
            loadElements();
        }
    }

    /**
     * Builds the maps silently: unlike refresh, it fires no listener events, so a UI must read
     * getElements and getComments after loading.
     */
    private void loadElements() {
        // With no page message yet, both maps stay empty and the started flag still blocks a retry
        // until the next attach.
        if (pageMessage == null) {
            return;
        }
        if (pageMessage.getElementCount() > 0) {
            for (PageElementMessage m : pageMessage.getElementList()) {
                if (m.isDeleted()) {
                    continue;
                }
                PageElement e = new PageElement();
                e.setOwner(this);
                // Elements take getRevision(), which may come from the provider. Comments below
                // take the page message's server revision directly.
                e.update(m, boardId, getRevision());
                elements.put(m.getClientUuid(), e);
            }
        }

        if (pageMessage.getCommentCount() > 0) {
            for (CommentMessage m : pageMessage.getCommentList()) {
                if (m.isDeleted()) {
                    continue;
                }
                Comment c = new Comment(client);
                c.init(this, provider);
                c.update(m, boardId, pageMessage.getServerRevision());
                comments.put(c.getUuid(), c);
            }
        }
    }

    @Override
    public void refresh(AssigneeMessage assignee) {
        if (assignee == null) {
            return;
        }

        // A reset returns before any element or comment in the same delta is applied, and the maps
        // are left as they were.
        if (assignee.isReset()) {
            if (listener != null) {
                listener.onReset();
            }
            return;
        }
        // Dirty does not stop processing: onChanged fires and the element and comment deltas are
        // still applied.
        if (assignee.isDirty()) {
            if (listener != null) {
                listener.onChanged();
            }
        }

        if (assignee.getElementCount() > 0) {
            for (PageElementMessage m : assignee.getElementList()) {
                String key = m.getClientUuid();
                // The delta supplies only the key. The state applied is the matching entry in
                // pageMessage's element list, which must already contain the change.
                PageElementMessage merged = SyncMerger.findByClientUuid(pageMessage.getElementList(), key);
                if (merged == null) {
                    log.warn("element clientuuid=" + key + " not found");
                    continue;
                }
                PageElement e = elements.get(key);
                // An unknown key that is already deleted is dropped. Otherwise a new element is
                // created and announced with onElementAdded.
                if (e == null) {
                    if (merged.isDeleted()) {
                        continue;
                    }
                    e = new PageElement();
                    e.setOwner(this);
                    e.update(merged, boardId, getRevision());
                    elements.put(key, e);
                    if (listener != null) {
                        listener.onElementAdded(e);
                    }
                } else {
                    // The element is updated before the event, so onElementDeleted and
                    // onElementChanged see its final state. It is removed from the map only after
                    // the delete event.
                    e.update(merged, boardId, getRevision());
                    if (merged.isDeleted()) {
                        if (listener != null) {
                            listener.onElementDeleted(e);
                        }
                        elements.remove(key);
                    } else {
                        if (listener != null) {
                            listener.onElementChanged(e);
                        }
                    }
                }
            }
        }

        // The count is taken before and after the comment loop. For example, 3 comments with one
        // added and one deleted ends at 3, so onCountChanged does not fire.
        int count = getCommentCount();
        if (assignee.getCommentCount() > 0) {
            for (CommentMessage m : assignee.getCommentList()) {
                // Unlike elements, comments are applied from the delta message itself, not from
                // pageMessage.
                String key = Comment.keyOf(m);
                Comment c = comments.get(key);
                if (c == null) {
                    if (m.isDeleted()) {
                        continue;
                    }
                    c = new Comment(client);
                    c.init(this, provider);
                    c.update(m, boardId, pageMessage.getServerRevision());
                    comments.put(key, c);
                    if (listener != null) {
                        listener.onCommentAdded(c);
                    }
                } else {
                    c.update(m, boardId, pageMessage.getServerRevision());
                    if (m.isDeleted()) {
                        if (listener != null) {
                            listener.onCommentDeleted(c);
                        }
                        // Removal uses the comment's getUuid, while the lookup above used
                        // Comment.keyOf of the message.
                        comments.remove(c.getUuid());
                    } else {
                        if (listener != null) {
                            listener.onCommentChanged(c);
                        }
                    }
                }
            }
        }
        int newCount = getCommentCount();
        if (count != newCount) {
            if (listener != null) {
                listener.onCountChanged(newCount);
            }
        }
    }

    @Override
    public long getRevision() {
        long rev = super.getRevision();
        if (rev == 0) {
            if (provider != null) {
                rev = provider.resolveRevision(this);
            }
        }
        return rev;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getCommentCount() {
        return comments.size();
    }

    @Override
    public List<PageElement> getElements() {
        Vector<PageElement> v = new Vector<>();
        if (pageMessage == null) {
            return v;
        }
        if (pageMessage.getElementCount() > 0) {
            for (PageElementMessage m : pageMessage.getElementList()) {
                if (m.isDeleted()) {
                    continue;
                }
                PageElement e = elements.get(m.getClientUuid());
                if (e != null) {
                    v.add(e);
                }
            }
        }
        return v;
    }

    @Override
    public List<Comment> getComments() {
        Vector<Comment> v = new Vector<>();
        if (pageMessage == null) {
            return v;
        }
        if (pageMessage.getCommentCount() > 0) {
            for (CommentMessage msg : pageMessage.getCommentList()) {
                if (msg.isDeleted()) {
                    continue;
                }
                Comment c = comments.get(Comment.keyOf(msg));
                if (c != null) {
                    v.add(c);
                }
            }
        }
        return v;
    }

    @Override
    public int deleteElement(PageElement e) {
        if (boardId == null || e == null) {
            return 400;
        }
        if (client == null) {
            return 400;
        }
        // Only id, client UUID and the deleted flag are sent. The local map is not changed here;
        // the entry only goes away when refresh applies the deletion.
        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setId(e.getId());
        b1.setClientUuid(e.getUuid());
        b1.setDeleted(true);

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        // Unlike the other edit calls, this one sends no cover-update item even when the page
        // index is 0.
        int ret = client.getChatManager().sendRequest(b3.build());
        // Any result other than 10000 is logged as a failure. On 10000, an element still in the
        // map is only logged, not removed.
        if (ret == 10000) {
            if (elements.get(e.getUuid()) != null) {
                log.warn("page element not deleted");
            }
        } else {
            log.warn("delete page element failed, result=" + ret);
        }
        return ret;
    }

    @Override
    public int deleteElements(List<PageElement> list) {
        if (boardId == null || list == null) {
            return 400;
        }
        if (client == null) {
            return 400;
        }

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        for (PageElement e : list) {
            PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
            b1.setId(e.getId());
            b1.setClientUuid(e.getUuid());
            b1.setDeleted(true);
            b2.addElement(b1.build());
        }

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        // Only the page at index 0 asks for a cover update alongside the edit.
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        int ret = client.getChatManager().sendRequest(b3.build(), items);
        if (ret == 10000) {
            for (PageElement e : list) {
                if (elements.get(e.getUuid()) != null) {
                    log.warn("page element not deleted");
                }
            }
        } else {
            log.warn("delete page element failed, result=" + ret);
        }
        return ret;
    }

    @Override
    public PageElement createElement(String tag) {
        return createElementOfType(tag, PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED);
    }

    /**
     * Builds the element with a new random UUID. It returns the local PageElement only if, after
     * createElement returns 10000, that UUID is already in the map; otherwise it returns null and
     * logs a warning.
     */
    public PageElement createElementOfType(String tag, PageTypes.ElementType type) {
        if (tag == null || boardId == null) {
            return null;
        }
        if (client == null) {
            return null;
        }
        log.info("create page element begin");
        long t = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();

        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setClientUuid(uuid);
        b1.setSvgTag(tag);
        // Created and modified times share one millisecond reading, so a new element starts with
        // equal timestamps.
        long ms = System.currentTimeMillis();
        b1.setCreatedTime(ms);
        b1.setModifiedTime(ms);
        if (type != PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            // The type is sent as a property whose entries are the key "TYPE" followed by the
            // type's value. An undefined type sends no property.
            KeyValueMessage.KeyValueMessageBuilder b0 = KeyValueMessage.newBuilder();
            b0.addEntry("TYPE");
            b0.addEntry(type.getValue());
            b1.addProperty(b0.build());
        }
        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        // The last argument is true here, while createElementIdOfType passes false with an
        // otherwise identical request.
        int ret = client.getChatManager().createElement(b3.build(), items, true);
        log.info("create page element end, cost=" + (System.currentTimeMillis() - t));
        if (ret == 10000) {
            PageElement e = elements.get(uuid);
            if (e == null) {
                log.warn("page element not created");
            }
            return e;
        } else {
            log.warn("create page element failed, result=" + ret);
            return null;
        }
    }

    @Override
    public String createElementId(String tag) {
        return createElementIdOfType(tag, PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED);
    }

    @Override
    public String createElementIdOfType(String tag, PageTypes.ElementType type) {
        if (tag == null || boardId == null) {
            return null;
        }
        if (client == null) {
            return null;
        }
        log.info("create page element begin");
        long t = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();

        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setClientUuid(uuid);
        b1.setSvgTag(tag);
        long ms = System.currentTimeMillis();
        b1.setCreatedTime(ms);
        b1.setModifiedTime(ms);
        if (type != PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            KeyValueMessage.KeyValueMessageBuilder b0 = KeyValueMessage.newBuilder();
            b0.addEntry("TYPE");
            b0.addEntry(type.getValue());
            b1.addProperty(b0.build());
        }
        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        int ret = client.getChatManager().createElement(b3.build(), items, false);
        log.info("create page element end, cost=" + (System.currentTimeMillis() - t) + ", clientuuid=" +
                uuid);
        if (ret == 10000) {
            PageElement e = elements.get(uuid);
            if (e == null) {
                log.warn("page element not created");
            }
            return uuid;
        } else {
            log.warn("create page element failed, result=" + ret);
            return null;
        }
    }

    @Override
    public PageElement updateSvgTag(PageElement origin, String tag) {
        if (origin == null || tag == null || boardId == null) {
            return null;
        }
        if (client == null) {
            return null;
        }
        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setId(origin.getId());
        b1.setClientUuid(origin.getUuid());
        b1.setSvgTag(tag);

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        int ret = client.getChatManager().updateElement(b3.build(), items);
        if (ret == 10000) {
            // A null tag on origin skips the check, so no warning is logged in that case.
            if (origin.getSvgTag() != null && !origin.getSvgTag().equals(tag)) {
                log.warn("page svg tag not updated");
            }
            return origin;
        } else {
            log.warn("update page svg tag failed, result=" + ret);
            return null;
        }
    }

    @Override
    public PageElement createElementWithResources(String tag, PageTypes.ElementType type, List<String> names,
                                                  List<String> paths) {
        if (tag == null || boardId == null) {
            return null;
        }
        if (names == null || paths == null) {
            return null;
        }
        if (names.size() != paths.size()) {
            return null;
        }
        if (client == null) {
            return null;
        }
        log.info("create page element with multiple resources begin");
        long t = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();

        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setClientUuid(uuid);
        b1.setSvgTag(tag);
        long ms = System.currentTimeMillis();
        b1.setCreatedTime(ms);
        b1.setModifiedTime(ms);
        if (type != PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            KeyValueMessage.KeyValueMessageBuilder b0 = KeyValueMessage.newBuilder();
            b0.addEntry("TYPE");
            b0.addEntry(type.getValue());
            b1.addProperty(b0.build());
        }

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        for (int i = 0; i < names.size(); ++i) {
            String name = names.get(i);
            String path = paths.get(i);

            // A null or empty path drops that pair, so the request can carry fewer resources than
            // the lists have entries.
            if (path == null || path.length() <= 0) {
                continue;
            }
            ResourceMessage.ResourceMessageBuilder b4 = ResourceMessage.newBuilder();
            b4.setClientUuid(UUID.randomUUID().toString());
            b4.setLocalPath(path);
            // An empty name falls back to the path's last segment. For example, "/tmp/a/photo.png"
            // gives the name "photo.png".
            if (name != null && name.length() > 0) {
                b4.setName(name);
            } else {
                b4.setName(new File(path).getName());
            }
            b2.addResource(b4.build());
        }

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        // Only this method and createComment check the push-notification setting. Here it adds a
        // BOARD_REQUEST_PUSH_NOTIFICATION_OFF item, creating the item list if the cover check did
        // not.
        if (client.getKeepAliveTimer().isPushNotificationOff(boardId)) {
            if (items == null) {
                items = new Vector<Item>();
            }
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            items.add(b4.build());
        }

        int ret = 10000;
        // The route depends on the size of paths, not on how many resources survived the loop. If
        // every path is empty, the request goes through updateElementWithResources with no
        // resources.
        if (paths.size() != 0) {
            ret = client.getChatManager().updateElementWithResources(b3.build(), items, true);
        } else {
            ret = client.getChatManager().createElement(b3.build(), items, true);
        }
        log.info("create page element with multiple resources end, cost=" + (System.currentTimeMillis() - t));
        if (ret == 10000) {
            PageElement e = elements.get(uuid);
            if (e == null) {
                log.warn("page element with multiple resources not created");
            }
            return e;
        } else {
            log.warn("create page element with multiple resources failed, result=" + ret);
            return null;
        }
    }

    @Override
    public String createElementWithResourcesId(String tag, PageTypes.ElementType type, List<String> names,
                                               List<String> paths) {
        if (tag == null || boardId == null) {
            return null;
        }
        if (names == null || paths == null) {
            return null;
        }
        if (names.size() != paths.size()) {
            return null;
        }
        if (client == null) {
            return null;
        }
        log.info("create page element with multiple resources begin");
        long t = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();

        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setClientUuid(uuid);
        b1.setSvgTag(tag);
        long ms = System.currentTimeMillis();
        b1.setCreatedTime(ms);
        b1.setModifiedTime(ms);
        if (type != PageTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            KeyValueMessage.KeyValueMessageBuilder b0 = KeyValueMessage.newBuilder();
            b0.addEntry("TYPE");
            b0.addEntry(type.getValue());
            b1.addProperty(b0.build());
        }

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        for (int i = 0; i < names.size(); ++i) {
            String name = names.get(i);
            String path = paths.get(i);

            if (path == null || path.length() <= 0) {
                continue;
            }
            ResourceMessage.ResourceMessageBuilder b4 = ResourceMessage.newBuilder();
            b4.setClientUuid(UUID.randomUUID().toString());
            if (name != null && name.length() > 0) {
                // The new path is the stored value with the name appended, for example a stored
                // value of "/store/" and a name of "img.png" give "/store/img.png". The file is
                // renamed before the request is sent, so it stays moved even if the send fails.
                String newPath = client.getStoredValue() + name;
                if (!path.equals(newPath)) {
                    client.getDataStore().renameFile(path, newPath);
                }
                path = newPath;
            }
            b4.setLocalPath(path);

            if (name != null && name.length() > 0) {
                b4.setName(name);
            } else {
                // With no name there is no rename, and the name falls back to the last segment of
                // the original path.
                b4.setName(new File(path).getName());
            }
            b2.addResource(b4.build());
        }

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        int ret = 10000;
        if (paths.size() != 0) {
            ret = client.getChatManager().updateElementWithResources(b3.build(), items, false);
        } else {
            ret = client.getChatManager().createElement(b3.build(), items, false);
        }
        log.info("create page element with multiple resources end, cost=" + (System.currentTimeMillis() - t));
        if (ret == 10000) {
            PageElement e = elements.get(uuid);
            if (e == null) {
                log.warn("page element with multiple resources not created");
            }
            return uuid;
        } else {
            log.warn("create page element with multiple resources failed, result=" + ret);
            return null;
        }
    }

    @Override
    public PageElement updateElementResources(PageElement origin, String tag, List<String> names,
                                              List<String> paths) {
        if (origin == null || tag == null || boardId == null) {
            return null;
        }
        if (names == null || paths == null) {
            return null;
        }
        if (names.size() != paths.size()) {
            return null;
        }
        if (client == null) {
            return null;
        }
        PageElementMessage.PageElementMessageBuilder b1 = PageElementMessage.newBuilder();
        b1.setId(origin.getId());
        b1.setClientUuid(origin.getUuid());
        b1.setSvgTag(tag);

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addElement(b1.build());

        for (int i = 0; i < names.size(); ++i) {
            String name = names.get(i);
            String path = paths.get(i);

            if (path == null || path.length() <= 0) {
                continue;
            }
            ResourceMessage.ResourceMessageBuilder b4 = ResourceMessage.newBuilder();
            b4.setClientUuid(UUID.randomUUID().toString());
            b4.setLocalPath(path);
            if (name != null && name.length() > 0) {
                b4.setName(name);
            } else {
                b4.setName(new File(path).getName());
            }
            b2.addResource(b4.build());
        }

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        List<Item> items = null;
        if (getIndex() == 0) {
            items = new Vector<Item>();
            Item.Builder b4 = Item.newBuilder();
            b4.setType(ParamType.BOARD_REQUEST_UPDATE_COVER);
            items.add(b4.build());
        }

        int ret = 10000;
        // A non-empty paths list goes through updateElementWithResources. An empty one goes
        // through updateElementResources, so a tag-only change still uses a resource route.
        if (paths.size() != 0) {
            ret = client.getChatManager().updateElementWithResources(b3.build(), items, true);
        } else {
            ret = client.getChatManager().updateElementResources(b3.build(), items, true);
        }
        if (ret == 10000) {
            if (origin.getSvgTag() != null && !origin.getSvgTag().equals(tag)) {
                log.warn("page svg tag not updated");
            }
            return origin;
        } else {
            log.warn("update page svg tag failed, result=" + ret);
            return null;
        }
    }

    @Override
    public Comment createComment(String text, String mention, long replyId) {
        if (boardId == null) {
            return null;
        }
        if (client == null) {
            return null;
        }
        String uuid = UUID.randomUUID().toString();

        ClientInfo.CommentAuthorMessageBuilder b2 = ClientInfo.newBuilder();
        // The author is always the current session user; no other author field is set.
        b2.setUserId(client.getSession().getUserId());

        CommentMessage.CommentMessageBuilder b1 = CommentMessage.newBuilder();
        b1.setClientUuid(uuid);
        b1.setAuthor(b2.build());
        // Empty text, an empty mention and a replyId of 0 or less are left unset, not sent as
        // empty values.
        if (text != null && text.length() > 0) {
            b1.setText(text);
        }
        if (mention != null && mention.length() > 0) {
            b1.setMention(mention);
        }
        if (replyId > 0) {
            b1.setReplyId(replyId);
        }
        b1.setCreatedTime(System.currentTimeMillis());

        AssigneeMessage.AssigneeMessageBuilder b3 = AssigneeMessage.newBuilder();
        b3.setRevision(getRevision());
        b3.setSequence(getSequence());
        b3.addComment(b1.build());

        RequestMessage.RequestMessageBuilder b4 = RequestMessage.newBuilder();
        b4.setTarget(boardId);
        b4.addAssignee(b3.build());

        // The push-notification setting is read once and passed to whichever create call is chosen
        // below.
        boolean pushOff = client.getKeepAliveTimer().isPushNotificationOff(boardId);
        int ret;
        // A non-empty mention picks createCommentWithMention; everything else goes through
        // createComment.
        if (mention != null && mention.length() > 0) {
            ret = client.getChatManager().createCommentWithMention(b4.build(), pushOff);
        } else {
            ret = client.getChatManager().createComment(b4.build(), pushOff);
        }
        if (ret == 10000) {
            Comment c = comments.get(uuid);
            if (c == null) {
                log.warn("page comment not created");
            }
            return c;
        } else {
            log.warn("create page comment failed, result=" + ret);
            return null;
        }
    }

    @Override
    public int updateComment(Comment origin, String text) {
        if (origin == null) {
            return 400;
        }
        if (boardId == null || client == null) {
            return 400;
        }
        CommentMessage.CommentMessageBuilder b1 = CommentMessage.newBuilder();
        b1.setId(origin.getId());
        b1.setClientUuid(origin.getUuid());
        // Null or empty text leaves the text field unset, and the later check then compares the
        // stored text against that null or empty value.
        if (text != null && text.length() > 0) {
            b1.setText(text);
        }

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addComment(b1.build());

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        int ret = client.getChatManager().updateComment(b3.build());
        if (ret == 10000) {
            if (origin.getText() != null && !origin.getText().equals(text)) {
                log.warn("page comment not updated");
            }
        } else {
            log.warn("update page comment failed, result=" + ret);
        }
        return ret;
    }

    @Override
    public int deleteComment(Comment origin) {
        if (origin == null) {
            return 400;
        }
        if (boardId == null || client == null) {
            return 400;
        }
        // The UUID is captured before sending so the post-send lookup can check whether refresh
        // has already removed the comment.
        String uuid = origin.getUuid();
        CommentMessage.CommentMessageBuilder b1 = CommentMessage.newBuilder();
        b1.setId(origin.getId());
        b1.setClientUuid(uuid);
        b1.setDeleted(true);

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.addComment(b1.build());

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        int ret = client.getChatManager().deleteComment(b3.build());
        if (ret == 10000) {
            Comment c = comments.get(uuid);
            if (c != null) {
                log.warn("page comment not deleted");
            }
        } else {
            log.warn("delete page comment failed, result=" + ret);
        }
        return ret;
    }

    @Override
    public int rotate(long deltaDegree) {
        if (boardId == null || client == null) {
            return 400;
        }
        long newDegree = getRotation() + deltaDegree;
        // The assignee carries only revision, sequence and rotation, with no elements, and is sent
        // through updateElement.
        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b2.setSequence(getSequence());
        b2.setRotation(newDegree);

        RequestMessage.RequestMessageBuilder b3 = RequestMessage.newBuilder();
        b3.setTarget(boardId);
        b3.addAssignee(b2.build());

        int ret = client.getChatManager().updateElement(b3.build());
        if (ret == 10000) {
            if (getRotation() != newDegree) {
                log.warn("page rotate not updated");
            }
        } else {
            log.warn("update page rotate failed, result=" + ret);
        }
        return ret;
    }

    /**
     * Called only after a successful result. A result without a request message reports nothing.
     */
    private void notifyComment(DownloadCallback callback, Comment comment) {
        if (listener == null) {
            return;
        }
        if (callback == null) {
            return;
        }
        if (callback.hasResult() && callback.getResult().hasRequestMessage()) {
            RequestMessage m = callback.getResult().getRequestMessage();
            // Links are built only when the result holds exactly one assignee with exactly one
            // comment. Any other shape is reported as onCommentFailed using the callback's code
            // and reason.
            if (m.getAssigneeCount() == 1) {
                AssigneeMessage am = m.getAssignee(0);
                if (am.getCommentCount() == 1) {
                    CommentMessage cm = am.getComment(0);
                    // The page link uses the comment's page id, and the thumbnail link uses the
                    // assignee's token, both under the same domain constant.
                    String page = SDKConstant.BOARD_DOMAIN_URL + "/p/" + cm.getPageId();
                    String thumb = SDKConstant.BOARD_DOMAIN_URL + "/t/" + am.getToken();
                    listener.onCommentLinked(page, thumb, comment);
                    return;
                }
            }
            listener.onCommentFailed(callback.getResultCode().getCode(), callback.getReason(), comment);
        }
    }

    @Override
    public void onRequestResult(DownloadCallback callback, PageCallback pageCallback, Object cookie) {
        if (cookie == null || callback == null) {
            return;
        }
        if (cookie instanceof Comment) {
            Comment c = (Comment) cookie;
            if (callback.getResultCode() == ResultCode.RESPONSE_SUCCESS) {
                notifyComment(callback, c);
            } else {
                if (listener != null) {
                    listener.onCommentFailed(callback.getResultCode().getCode(), callback.getReason(), c);
                }
            }
        } else if (cookie instanceof String) {
            // result for requestPageEditor/removeEditor
            String method = (String) cookie;
            // A granted request starts the lease, which also resets the tick counter; a refusal
            // clears it through failEditor.
            if (method.equals("REQUESTPAGEEDITOR")) {
                if (callback.getResultCode() == ResultCode.RESPONSE_SUCCESS) {
                    onEditorGranted();
                } else {
                    failEditor(callback.getResultCode().getCode(), callback.getReason());
                }
            } else if (method.equals("REQUESTPAGEEDITORONTIMER")) {
                if (callback.getResultCode() != ResultCode.RESPONSE_SUCCESS) {
                    failEditor(callback.getResultCode().getCode(), callback.getReason());
                }
            } else if (method.equals("REMOVEEDITOR")) {
                if (callback.getResultCode() == ResultCode.RESPONSE_SUCCESS) {
                    onEditorRemoved();
                } else {
                    onEditorError(callback.getResultCode().getCode(), callback.getReason());
                }
            }
        }
    }

    @Override
    public void onRequestDone(Object cookie, String path, String token, PageCallback pageCallback,
                              DownloadCallback callback) {
    }

    @Override
    public void onProgress(Object cookie, String path, long written, long total) {
        if (cookie instanceof Page) {
            Page page = (Page) cookie;
            page.setProgress((double) written * 1.0 / total);
            if (listener != null) {
                listener.onProgress(cookie, written, total);
            }
        }
    }

    @Override
    public void onCancel(Object cookie, String path) {
        if (cookie instanceof Page) {
            if (listener != null) {
                // A cancel is reported as progress with both counts set to -1, not through a
                // separate event.
                listener.onProgress(cookie, -1, -1);
            }
        }
    }

    @Override
    public void onComplete(Object cookie, String path, String id) {
        if (cookie == null) {
            return;
        }
        if (cookie instanceof Page) {
            Page page = (Page) cookie;
            page.markUploaded();
            if (listener != null) {
                listener.onChanged();
            }
        } else if (cookie instanceof Comment) {
            if (listener != null) {
                listener.onCommentChanged((Comment) cookie);
            }
        } else if (cookie instanceof PageElement) {
            if (listener != null) {
                listener.onElementChanged((PageElement) cookie);
            }
        }
    }

    @Override
    public String sendRequest(String method, String token, Object cookie) {
        if (client == null) {
            return null;
        }
        return client.getPresenceManager().sendRequest(method, token, this, cookie);
    }

    @Override
    public ResourceMessage getResource(long seq) {
        if (pageMessage == null) {
            return null;
        }
        ResourceMessage rm = SyncMerger.findBySequence(pageMessage.getResourceList(), seq);
        if (rm == null) {
            log.warn("resource sequence=" + seq + " not found");
            return null;
        } else {
            return rm;
        }
    }

    @Override
    public ResourceMessage findResourceByName(String name) {
        if (name == null) {
            return null;
        }
        if (pageMessage == null) {
            return null;
        }
        // Scans from the end, so the last resource with a matching name wins. For example, with
        // "a.png" at indexes 1 and 4, index 4 is returned.
        for (int i = pageMessage.getResourceCount() - 1; i >= 0; --i) {
            ResourceMessage rm = pageMessage.getResource(i);
            if (name.equals(rm.getName())) {
                return rm;
            }
        }
        return null;
    }

    @Override
    public ResourceMessage getResourceOrNull(long seq) {
        // Unlike getResource, an empty list or a miss returns null without a warning.
        if (pageMessage == null || pageMessage.getResourceCount() == 0) {
            return null;
        }
        return SyncMerger.findBySequenceOrScan(pageMessage.getResourceList(), seq);
    }

    @Override
    public void onTransferProgress(Page page, long received, long total) {
        if (listener != null) {
            listener.onPageProgress(page, received, total);
        }
    }

    @Override
    public void onTick() {
        // re-send the editor request every 300 ticks while editing
        if (editing) {
            // The counter climbs from 0 to 301, so a renewal goes out on every 302nd tick while
            // editing, and the counter then goes back to 0.
            if (timerCount <= 300) {
                ++timerCount;
            } else {
                sendEditorRequest("REQUESTPAGEEDITORONTIMER");
                timerCount = 0;
            }
        }
    }

    /**
     * Every change of the editing state also resets the renewal counter.
     */
    public void setEditing(boolean v) {
        editing = v;
        timerCount = 0;
    }

    @Override
    public int requestEditor() {
        return sendEditorRequest("REQUESTPAGEEDITOR");
    }

    /**
     * Only web pages with a non-empty page URL can request the editor. The request is aimed at the
     * page URL instead of boardId and carries only the revision, with no sequence.
     */
    public int sendEditorRequest(String method) {
        PageTypes.PageType type = getPageType();
        // A wrong or missing page type clears editing and notifies the listener before returning
        // 406.
        if (type == null || type != PageTypes.PageType.PAGE_TYPE_WEB) {
            failEditor(406, "not support page type");
            return 406;
        }

        // An empty page URL returns 406 without notifying anyone or changing the editing flag.
        if (StringUtils.isEmpty(getPageUrl())) {
            return 406;
        }

        RequestMessage.RequestMessageBuilder b1 = RequestMessage.newBuilder();
        b1.setTarget(getPageUrl());

        AssigneeMessage.AssigneeMessageBuilder b2 = AssigneeMessage.newBuilder();
        b2.setRevision(getRevision());
        b1.addAssignee(b2.build());

        // The method name is passed as the cookie, so onRequestResult can tell a first request
        // from a timed renewal.
        return client.getChatManager().requestEditor(b1.build(), this, method);
    }

    /**
     * Every editor failure path goes through here, so a failure always ends editing and resets the
     * counter.
     */
    private void failEditor(int errorCode, String errorStr) {
        setEditing(false);
        if (listener != null) {
            listener.onRequestFailed(errorCode, errorStr);
        }
    }

    private void onEditorGranted() {
        setEditing(true);
        if (listener != null) {
            listener.onEditorGranted();
        }
    }

    private void onEditorRemoved() {
        setEditing(false);
        if (listener != null) {
            listener.onEditorRemoved();
        }
    }

    private void onEditorError(int errorCode, String errorStr) {
        setEditing(false);
        if (listener != null) {
            listener.onEditorError(errorCode, errorStr);
        }
    }
}
