/*
 * Stand-in (tests only): the server side of the in-memory core. It holds the one store shared by
 * every core of the process (so a user registered through one core can log in through another),
 * the accounts (email, password, access tokens, signed-in sessions) and the steps that change
 * several objects at once: a user, a binder with its members and their user boards, a feed.
 */
package com.belrazo.standin.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Server {

    static final int ACCESS_VIEWER = 100;
    static final int ACCESS_EDITOR = 200;
    static final int ACCESS_OWNER = 300;

    static final int MEMBER = 0;
    static final int INVITED = 10;

    private static final Server INSTANCE = new Server();

    final Store store = new Store();
    private final Map<String, String> userIdByEmail = new HashMap<>();
    private final Map<String, String> userIdByPhone = new HashMap<>();
    private final Map<String, String> passwordByUserId = new HashMap<>();
    private final Map<String, String> userIdByToken = new HashMap<>();
    private final Map<String, String> boardIdByMeetKey = new HashMap<>();
    /** Each user's role (JSON by section, as GET_USER_ROLE answers it), as an administrator set it. */
    final Map<String, String> roleByUserId = new HashMap<>();
    private final java.util.Set<String> reserved = new java.util.HashSet<>();

    static Server get() {
        return INSTANCE;
    }

    private Server() {
    }

    // ---------------------------------------------------------------- accounts

    /**
     * The server's password rule: the setting "standin.password.rule" names each rule with its
     * count ("character=8,digit=1"); by default a password has at least 8 characters.
     */
    Map<String, Object> passwordRule() {
        Map<String, Object> rule = new java.util.LinkedHashMap<>();
        for (String part : System.getProperty("standin.password.rule", "character=8").split(",")) {
            String[] kv = part.split("=");
            if (kv.length == 2) {
                rule.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
            }
        }
        return rule;
    }

    static String normalize(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    String userIdByEmail(String email) {
        return userIdByEmail.get(normalize(email));
    }

    String userIdByPhone(String phone) {
        return phone == null ? null : userIdByPhone.get(phone.trim());
    }

    String userIdByToken(String token) {
        return token == null ? null : userIdByToken.get(token);
    }

    boolean checkPassword(String userId, String password) {
        String p = passwordByUserId.get(userId);
        return p != null && p.equals(password);
    }

    void setPassword(String userId, String password) {
        passwordByUserId.put(userId, password);
    }

    String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        userIdByToken.put(token, userId);
        return token;
    }

    Store.Node user(String userId) {
        return store.object(userId);
    }

    /** Each user's signed-in sessions (the cores logged in as him), while he has one. */
    private final Map<String, Integer> sessionsByUserId = new HashMap<>();

    void sessionStarted(String userId) {
        sessionsByUserId.merge(userId, 1, Integer::sum);
    }

    void sessionEnded(String userId) {
        sessionsByUserId.computeIfPresent(userId, (id, n) -> n > 1 ? n - 1 : null);
    }

    boolean signedIn(String userId) {
        return sessionsByUserId.containsKey(userId);
    }

    Store.Node createUser(String email, String phone, String firstName, String lastName,
                          String password, String timezone) {
        String userId = "U" + store.nextId();
        Store.Node u = store.create(userId, "");
        long now = store.now();
        u.props.put("id", userId);
        u.props.put("user_id", userId);
        if (email != null) {
            u.props.put("email", email.trim());
            u.props.put("display_email", email.trim());
            userIdByEmail.put(normalize(email), userId);
        }
        if (phone != null) {
            u.props.put("phone_number", phone.trim());
            u.props.put("display_phone_number", phone.trim());
            userIdByPhone.put(phone.trim(), userId);
        }
        u.props.put("first_name", firstName == null ? "" : firstName);
        u.props.put("last_name", lastName == null ? "" : lastName);
        u.props.put("name", fullName(firstName, lastName, email));
        if (timezone != null) {
            u.props.put("timezone", timezone);
        }
        u.props.put("user_type", 0);
        u.props.put("is_belrazo_user", true);
        u.props.put("created_time", now);
        u.props.put("updated_time", now);
        u.props.put("revision", 1L);
        for (String list : new String[]{"boards", "categories", "contacts", "tags", "call_logs",
                "user_notifications", "mentionmes", "favorites", "relations", "teams", "groups",
                "meets", "scheduled_boards", "user_flows", "signatures"}) {
            store.ensureList(userId, "", list);
        }
        passwordByUserId.put(userId, password);
        joinOrg(u);
        joinSipOrg(u);
        return u;
    }

    /**
     * The organization's SIP configuration, a setting of this server: the system property
     * "standin.sip_configuration" (a JSON text, off when unset). While it is set, the organization
     * has SIP, a new user's SIP settings are that configuration, and its core is registered with
     * the organization's phone system.
     */
    private void joinSipOrg(Store.Node user) {
        String sip = System.getProperty("standin.sip_configuration");
        store.object(orgId()).props.put("org_has_sip", sip != null);
        if (sip == null) {
            return;
        }
        user.props.put("sip_configuration", sip);
        user.props.put("is_sip_registered", true);
    }

    static String fullName(String first, String last, String email) {
        String n = ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
        return n.isEmpty() && email != null ? email.trim() : n;
    }

    // ---------------------------------------------------------------- binders

    Store.Node board(String boardId) {
        Store.Node b = store.object(boardId);
        return b != null && b.get("board_id") != null ? b : null;
    }

    /** Creates a binder owned by the user; returns the owner's user board. */
    Store.Node createBoard(String ownerId, String name, Map<String, Object> props) {
        String boardId = "B" + store.nextId();
        Store.Node b = store.create(boardId, "");
        long now = store.now();
        b.props.put("id", boardId);
        b.props.put("board_id", boardId);
        b.props.put("name", name == null ? "" : name);
        b.props.put("created_time", now);
        b.props.put("updated_time", now);
        b.props.put("revision", 1L);
        b.props.put("members_count", 0L);
        b.props.put("total_members", 0L);
        b.props.put("total_pages", 0L);
        b.props.put("total_todos", 0L);
        b.props.put("total_open_todos", 0L);
        if (props != null) {
            b.props.putAll(props);
        }
        for (String list : new String[]{"users", "feeds", "comments", "todos", "files", "folders",
                "pages", "tags", "teams", "resources", "transactions", "signatures", "flows",
                "reference_files", "delegate_feeds", "rosters", "waiting_users", "page_groups"}) {
            store.ensureList(boardId, "", list);
        }
        Store.Node owner = addMember(b, ownerId, ACCESS_OWNER, MEMBER);
        b.props.put("owner", owner.itemId);
        addFeed(b, 100, owner, null);
        return userBoard(ownerId, boardId);
    }

    Store.Node member(String boardId, String userId) {
        return store.find(boardId, "", "users", "user_id", userId);
    }

    Store.Node userBoard(String userId, String boardId) {
        return store.find(userId, "", "boards", "board_id", boardId);
    }

    /** Adds a user to a binder (or changes an invited member), with the user's user board. */
    Store.Node addMember(Store.Node board, String userId, int accessType, int status) {
        Store.Node m = member(board.objectId, userId);
        long now = store.now();
        if (m == null) {
            Map<String, Object> p = new HashMap<>();
            p.put("user_id", userId);
            p.put("access_type", accessType);
            p.put("status", status);
            p.put("created_time", now);
            p.put("updated_time", now);
            p.put("invited_time", now);
            m = store.create(board.objectId, store.nextId());
            m.props.putAll(p);
            m.props.put("sequence", Long.parseLong(m.itemId));
            store.link(m, user(userId));
            store.attach(m, "", "users");
            long count = board.num("members_count") + 1;
            Map<String, Object> c = new HashMap<>();
            c.put("members_count", count);
            c.put("total_members", count);
            store.update(board, c);
        }
        Store.Node ub = userBoard(userId, board.objectId);
        if (ub == null) {
            Map<String, Object> p = new HashMap<>();
            p.put("board_id", board.objectId);
            p.put("real_board_id", board.objectId);
            p.put("inner_board_id", board.objectId);
            p.put("status", status);
            p.put("created_time", now);
            p.put("accessed_time", now);
            p.put("feed_unread_count", 0L);
            ub = store.create(userId, store.nextId());
            ub.props.putAll(p);
            ub.props.put("sequence", Long.parseLong(ub.itemId));
            store.link(ub, board);
            store.attach(ub, "", "boards");
        }
        return m;
    }

    void removeMember(Store.Node board, Store.Node member) {
        String userId = member.str("user_id");
        store.delete(member);
        long count = Math.max(0, board.num("members_count") - 1);
        Map<String, Object> c = new HashMap<>();
        c.put("members_count", count);
        c.put("total_members", count);
        store.update(board, c);
        Store.Node ub = userBoard(userId, board.objectId);
        if (ub != null) {
            store.delete(ub);
        }
    }

    /** Adds a feed to a binder, as the binder's last feed, and counts it unread for the others. */
    Store.Node addFeed(Store.Node board, int type, Store.Node actor, Map<String, Object> props) {
        return addFeed(board, type, actor, props, null);
    }

    /** The same, under a feed id reserved earlier (GET_UPLOAD_FEED_ID), or a new one when null. */
    Store.Node addFeed(Store.Node board, int type, Store.Node actor, Map<String, Object> props, String feedId) {
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("type", type);
        p.put("board_id", board.objectId);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("timestamp", now);
        p.put("is_server_feed", false);
        if (actor != null) {
            p.put("actor", actor.itemId);
            p.put("has_actor", true);
        }
        if (props != null) {
            p.putAll(props);
        }
        Store.Node feed = store.create(board.objectId, feedId == null ? store.nextId() : feedId);
        feed.props.putAll(p);
        feed.props.put("feed_sequence", Long.parseLong(feed.itemId));
        feed.props.put("sequence", Long.parseLong(feed.itemId));
        store.attach(feed, "", "feeds");

        String actorUser = actor == null ? null : actor.str("user_id");
        for (Store.Node m : store.items(board.objectId, "", "users")) {
            String uid = m.str("user_id");
            Store.Node ub = userBoard(uid, board.objectId);
            if (ub != null && uid != null && !uid.equals(actorUser)) {
                ub.props.put("feed_unread_count", ub.num("feed_unread_count") + 1);
            }
        }
        Map<String, Object> c = new HashMap<>();
        c.put("last_feed", feed.itemId);
        c.put("last_feed_timestamp", now);
        c.put("updated_time", now);
        c.put("revision", board.num("revision") + 1);
        store.update(board, c);
        return feed;
    }

    /**
     * Puts a feed of a binder in a user's list (a favourite, a mention) as the core lists it: an
     * object of its own (an inner binder) whose last feed is that feed and whose other reads are
     * the binder's, listed under the same id.
     */
    Store.Node addFeedEntry(String userId, String list, Store.Node board, Store.Node feed) {
        String id = "I" + store.nextId();
        Store.Node inner = store.create(id, "");
        inner.props.put("last_feed", feed.itemId);
        inner.props.put("inner_of", board.objectId);
        inner.props.put("created_time", store.now());
        store.link(inner, board);
        Store.Node entry = store.create(userId, id);
        entry.props.put("sequence", Long.parseLong(store.nextId()));
        store.link(entry, inner);
        store.attach(entry, "", list);
        return entry;
    }

    /** The entry of a user's list that stands for a feed of a binder, or null. */
    Store.Node feedEntry(String userId, String list, Store.Node board, String feedId) {
        for (Store.Node e : store.items(userId, "", list)) {
            if (e.link != null && board.objectId.equals(e.link.str("inner_of")) && feedId.equals(e.link.str("last_feed"))) {
                return e;
            }
        }
        return null;
    }

    /** An id handed out ahead of the item it will name (an upload's feed and file). */
    String reserveId() {
        String id = store.nextId();
        reserved.add(id);
        return id;
    }

    /** The reserved id, once (null when it was not reserved or is used). */
    String takeReserved(String id) {
        return id != null && reserved.remove(id) ? id : null;
    }

    void changeEmail(String userId, String email) {
        Store.Node u = user(userId);
        String old = u.str("email");
        if (old != null) {
            userIdByEmail.remove(normalize(old));
        }
        userIdByEmail.put(normalize(email), userId);
        Map<String, Object> c = new HashMap<>();
        c.put("email", email.trim());
        c.put("display_email", email.trim());
        c.put("is_email_verified", false);
        store.update(u, c);
    }

    /** Gives a meet's binder its session key (the number a meet is joined by). */
    String assignMeetKey(Store.Node board) {
        String key = String.valueOf(100000000L + Long.parseLong(store.nextId()));
        board.props.put("meet_session_key", key);
        boardIdByMeetKey.put(key, board.objectId);
        return key;
    }

    /** A meet's binder by its session key (a meet is joined by its key, member or not). */
    Store.Node boardByMeetKey(String key) {
        return key == null ? null : board(boardIdByMeetKey.get(key));
    }

    // ---------------------------------------------------------------- the organization

    private String orgId;

    /**
     * The organization's tags, as its administrator sets them: the setting "standin.org.tags"
     * names each tag with its value ("Show_Todo=0,Enable_Idle_Alert=1"); by default the to-do
     * feature is on (Show_Todo=1). The group object reads them as the JSON of "group_tags".
     */
    String orgTags() {
        JSONObject tags = new JSONObject();
        for (String part : System.getProperty("standin.org.tags", "Show_Todo=1").split(",")) {
            String[] kv = part.split("=");
            if (kv.length == 2) {
                try {
                    tags.put(kv[0].trim(), kv[1].trim());
                } catch (JSONException e) {
                    throw new IllegalArgumentException(part, e);
                }
            }
        }
        return tags.toString();
    }

    /**
     * The stand-in server's one organization (a group, whose members are its directory), that its
     * domain names: each user registered joins it, and reads it as the user's org_id.
     */
    String orgId() {
        if (orgId == null) {
            orgId = "O" + store.nextId();
            Store.Node o = store.create(orgId, "");
            o.props.put("id", orgId);
            o.props.put("group_id", orgId);
            o.props.put("name", "Organization");
            o.props.put("group_type", 0);
            o.props.put("group_tags", orgTags());
            store.ensureList(orgId, "", "group_users");
            store.ensureList(orgId, "", "org_units");
        }
        return orgId;
    }

    private void joinOrg(Store.Node user) {
        String orgId = orgId();
        Store.Node m = store.create(orgId, store.nextId());
        m.props.put("user_id", user.objectId);
        m.props.put("status", 40);
        m.props.put("created_time", store.now());
        m.props.put("sequence", Long.parseLong(m.itemId));
        store.link(m, user);
        store.attach(m, "", "group_users");
        user.props.put("org_id", orgId);
    }

    // ---------------------------------------------------------------- teams

    Store.Node team(String teamId) {
        Store.Node t = store.object(teamId);
        return t != null && t.get("group_type") != null ? t : null;
    }

    Store.Node teamMember(String teamId, String userId) {
        return store.find(teamId, "", "group_users", "user_id", userId);
    }

    /** Creates a team (a group of type 10) owned by the user. */
    Store.Node createTeam(String ownerId, String name) {
        String teamId = "G" + store.nextId();
        Store.Node t = store.create(teamId, "");
        long now = store.now();
        t.props.put("id", teamId);
        t.props.put("group_id", teamId);
        t.props.put("team_id", teamId);
        t.props.put("name", name);
        t.props.put("group_name", name);
        t.props.put("team_name", name);
        t.props.put("group_type", 10);
        t.props.put("group_created_time", now);
        t.props.put("group_members_count", 0L);
        store.ensureList(teamId, "", "group_users");
        addTeamMember(t, ownerId, true);
        return t;
    }

    /** Adds a user to a team, with the team in the user's "groups". */
    Store.Node addTeamMember(Store.Node team, String userId, boolean owner) {
        Store.Node m = teamMember(team.objectId, userId);
        if (m == null) {
            m = store.create(team.objectId, store.nextId());
            m.props.put("user_id", userId);
            m.props.put("is_owner", owner);
            m.props.put("status", 40);
            m.props.put("team_id", team.objectId);
            m.props.put("created_time", store.now());
            m.props.put("sequence", Long.parseLong(m.itemId));
            store.link(m, user(userId));
            store.attach(m, "", "group_users");
            store.set(team, "group_members_count", (long) store.list(team.objectId, "", "group_users").size());
            // the user's entry of the team goes by the team's id (CREATE_TEAM's "team_id" names it)
            Store.Node g = store.create(userId, team.objectId);
            g.props.put("group_id", team.objectId);
            g.props.put("sequence", Long.parseLong(store.nextId()));
            store.link(g, team);
            store.attach(g, "", "groups");
        }
        return m;
    }

    void removeTeamMember(Store.Node team, Store.Node member) {
        String userId = member.str("user_id");
        store.delete(member);
        store.set(team, "group_members_count", (long) store.list(team.objectId, "", "group_users").size());
        Store.Node g = store.find(userId, "", "groups", "group_id", team.objectId);
        if (g != null) {
            store.delete(g);
        }
    }

    List<Store.Node> members(String boardId) {
        return store.items(boardId, "", "users");
    }
}
