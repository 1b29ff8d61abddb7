/*
 * Stand-in (tests only): one native core, as MxBinderSdkCoreWrapper sees it. It takes the JSON
 * requests the program's interactors build, carries each one out on the shared in-memory server
 * (Server / Store), answers at once with "[retCode]responseJson" and later, through the sink
 * (the wrapper's onResponse), with the final response and with the updates of the
 * subscriptions the request opened. It answers the property reads from the same store, for the
 * user logged in on this core. Only the request types the program sends are carried out (sign-in
 * and session, the server's password rule, the user, its avatar (and the initials avatar drawn
 * for a user without one), signature and initials, user boards, binders and members,
 * conversations and shared binders, chat, favourites and mentions, to-dos, folders, files and
 * pages, signature files and signers, transactions, categories, contacts, tags, teams, meets (and
 * live meets: roster, invites, audio joins, host, presenter, the shared page, mute, recording, the meet link),
 * presence, call logs, search, read status); any other request is refused with error 400, and
 * logged on the error stream.
 *
 * When answers come: a subscription's first result, and local reads (a request's own "only
 * local" ones, lists, reserved upload ids, the user's own timeline and user board of a binder), at once
 * (RET_DONE); everything else at once as pending and then, on the main looper, done or failed,
 * as the core does for what goes to the server.
 */
package com.belrazo.standin.core;

import com.belrazo.audio.AudioController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Core implements Store.Listener {

    /** Where the later answers go: the wrapper's onResponse(responseJson, requestId). */
    interface Sink {
        void deliver(String responseJson, String requestId);
    }

    static final int RET_DONE = 10000;
    static final int RET_PENDING = 10001;
    static final int RET_ERROR = 10002;

    static final int ERROR_INVALID_REQUEST = 400;
    static final int ERROR_INVALID_TOKEN = 401;
    static final int ERROR_PERMISSION = 403;
    static final int ERROR_NOT_FOUND = 404;
    static final int ERROR_CONFLICT = 409;
    static final int ERROR_USER_NOT_REGISTERED = 2081;
    static final int ERROR_USER_NOT_LOGIN = 2085;

    /** A refused request: the error code and description the callers read. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** A request as the program builds it (JsonRequest.toString()). */
    static final class Req {
        final JSONObject json;
        final String type;
        final String requestId;
        final String objectId;
        final String itemId;
        final JSONObject data;
        final JSONObject options;
        final List<String> filters = new ArrayList<>();

        Req(JSONObject json, String requestId) {
            this.json = json;
            this.type = json.optString("type", "");
            String rid = json.optString("request_id", null);
            this.requestId = rid != null ? rid : requestId;
            this.objectId = json.has("object_id") ? json.optString("object_id", null) : null;
            this.itemId = json.has("item_id") ? json.optString("item_id", null) : null;
            JSONObject d = json.optJSONObject("data");
            this.data = d == null ? new JSONObject() : d;
            JSONObject o = json.optJSONObject("options");
            this.options = o == null ? new JSONObject() : o;
            JSONArray f = json.optJSONArray("filters");
            if (f != null) {
                for (int i = 0; i < f.length(); i++) {
                    filters.add(f.optString(i));
                }
            }
        }

        boolean subscribe() {
            return options.optBoolean("is_subscribe", false);
        }

        String str(String key) {
            return data.has(key) && !data.isNull(key) ? data.optString(key, null) : null;
        }

        boolean has(String key) {
            return data.has(key) && !data.isNull(key);
        }

        List<String> strings(String key) {
            List<String> result = new ArrayList<>();
            Object v = data.opt(key);
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) {
                    result.add(a.optString(i));
                }
            } else if (v instanceof String && !((String) v).isEmpty()) {
                result.add((String) v);
            }
            return result;
        }
    }

    /** What a handler answers: at once (a subscription's first result, a local read) or later. */
    static final class Reply {
        final boolean immediate;
        final Object data;
        /** For a request answered later: data carried by the at-once pending answer. */
        Object pendingData;

        Reply(boolean immediate, Object data) {
            this.immediate = immediate;
            this.data = data;
        }
    }

    /** An open subscription: the list (or object) it watches and the key its updates use. */
    static final class Sub {
        final String requestId;
        final String type;
        String objectId;
        String itemId = "";
        String list;
        String responseKey;
        /** The properties the request asked its entries to carry ("properties"). */
        List<String> extra = new ArrayList<>();
        /** A timeline without meets (filter "except_meet"). */
        boolean exceptMeet;
        /** Files with their pages (filter "is_load_pages"): a page made, changed or deleted is its file's change. */
        boolean withPages;

        Sub(String requestId, String type) {
            this.requestId = requestId;
            this.type = type;
        }
    }

    final Server server = Server.get();
    final Store store = server.store;
    private final Sink sink;
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private boolean alive = true;
    /** The user logged in on this core, or null. */
    String userId;
    /** The binders whose changes this core keeps local for now (SET_LOCAL_MODE). */
    final java.util.Set<String> localMode = new java.util.HashSet<>();
    /** The server's address the SDK was set up with (BinderSdkConfig.domainUrl): public links are made on it. */
    String domainUrl;

    Core(Sink sink) {
        this.sink = sink;
        store.addListener(this);
    }

    void close() {
        alive = false;
        subs.clear();
        store.removeListener(this);
        if (userId != null) {
            // a core that goes away takes its user's session with it
            server.sessionEnded(userId);
            presenceChanged(userId);
        }
    }

    // ================================================================ requests

    String sendBinary(byte[] request, String requestId) {
        return send(new String(request, StandardCharsets.UTF_8), requestId);
    }

    String send(String requestJson, String requestId) {
        Req r;
        try {
            r = new Req(new JSONObject(requestJson), requestId);
        } catch (JSONException e) {
            return "[" + RET_ERROR + "]" + response("RESPONSE_FAILED", requestId, null,
                    ERROR_INVALID_REQUEST, "invalid request json");
        }
        Reply reply;
        try {
            reply = handle(r);
        } catch (Fail f) {
            String failed = response("RESPONSE_FAILED", r.requestId, null, f.code, f.getMessage());
            if (r.subscribe()) {
                // a subscription's first answer is the at-once one: it carries the refusal
                return "[" + RET_ERROR + "]" + failed;
            }
            post(failed, r.requestId);
            return "[" + RET_PENDING + "]" + response("RESPONSE_PENDING", r.requestId, null, 0, null);
        } catch (JSONException e) {
            post(response("RESPONSE_FAILED", r.requestId, null, ERROR_INVALID_REQUEST, e.getMessage()), r.requestId);
            return "[" + RET_PENDING + "]" + response("RESPONSE_PENDING", r.requestId, null, 0, null);
        }
        if (reply == null) {
            System.err.println("core stand-in: request type not carried out: " + r.type);
            return "[" + RET_ERROR + "]" + response("RESPONSE_FAILED", r.requestId, null,
                    ERROR_INVALID_REQUEST, "request type not carried out by the core stand-in: " + r.type);
        }
        if (reply.immediate) {
            return "[" + RET_DONE + "]" + response("RESPONSE_SUCCESS", r.requestId, reply.data, 0, null);
        }
        post(response("RESPONSE_SUCCESS", r.requestId, reply.data, 0, null), r.requestId);
        return "[" + RET_PENDING + "]" + response("RESPONSE_PENDING", r.requestId, reply.pendingData, 0, null);
    }

    private void post(String json, String requestId) {
        if (alive) {
            sink.deliver(json, requestId);
        }
    }

    static String response(String code, String requestId, Object data, int errorCode, String description) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            if (requestId != null) {
                o.put("request_id", requestId);
            }
            if (data != null) {
                o.put("data", data);
            }
            if (errorCode != 0 || description != null) {
                JSONObject e = new JSONObject();
                e.put("detail_code", errorCode);
                e.put("description", description == null ? "" : description);
                o.put("error", e);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    static Reply now(Object data) {
        return new Reply(true, data);
    }

    static Reply later(Object data) {
        return new Reply(false, data);
    }

    static JSONObject obj(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private Reply handle(Req r) throws Fail, JSONException {
        String t = r.type;
        if (t.startsWith("UNSUBSCRIBE") || t.startsWith("UNSUBSCIBE")) {
            if (subs.remove(r.requestId) == null) {
                String kind = "SUB" + t.substring(5);
                for (Iterator<Sub> it = subs.values().iterator(); it.hasNext(); ) {
                    Sub x = it.next();
                    if (x.type.equals(kind) && x.objectId != null && x.objectId.equals(r.objectId)
                            && x.itemId.equals(r.itemId == null ? "" : r.itemId)) {
                        it.remove();
                        break;
                    }
                }
            }
            return later(null);
        }
        switch (t) {
            // ---- process and session
            case "SUBSCRIBE_USER_STATE":
                // its first update is the state this core is in (a new core: nobody logged in)
                subscribeSimple(r);
                post(response("RESPONSE_SUCCESS", r.requestId, userId == null ? obj("state", "USER_STATE_NONE")
                        : obj("state", "USER_STATE_ONLINE", "user_id", userId), 0, null), r.requestId);
                return now(null);
            case "SUBSCIBE_NETWORK_STATE":
                subscribeSimple(r);
                post(response("RESPONSE_SUCCESS", r.requestId, obj("state", "NETWORK_STATE_CONNECTED"), 0, null), r.requestId);
                return now(null);
            case "SUBSCRIBE_GROUP_STATE":
            case "SUBSCRIBE_USER_AUDIT_LOG":
            case "SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS":
            case "SUBSCIBE_GCM_PUSH_NOTIFICATION":
                subscribeSimple(r);
                return now(null);
            case "UPDATE_LANGUAGE":
            case "enter_foreground":
            case "app_background":
            case "SAVE_CACHE":
            case "UPLOAD_CRASH_REPORT_FILE":
            case "UPDATE_APP_STATISTICS":
                return now(null);
            case "REGISTER":
                return register(r);
            case "LOGIN":
                return login(r);
            case "LOGOUT":
            case "LOGOUT_WITH_NOFITICATION":
                return logout(r);
            case "LOOKUP_EMAIL_REGISTER_STATUS":
                return later(obj("is_registered", server.userIdByEmail(r.str("email")) != null));
            case "VERIFY_PASSWORD":
                return verifyPassword(r);
            case "CHANGE_PASSWORD":
                return changePassword(r);
            case "LIST_ACCOUNT":
                return listAccounts();
            case "GET_PASSWORD_RULE":
                return later(obj("rule", new JSONObject(server.passwordRule())));
            case "READ_SSO_OPTIONS":
                // the stand-in's server signs users in by password alone: no identity providers
                return later(obj("idps", new JSONArray()));
            case "READ_ORG_BY_DOMAIN":
                return later(obj("org_id", server.orgId()));
            case "SEND_HTTP_REQUEST":
                // the core's web requests to the server: the stand-in's server has no web pages
                throw new Fail(ERROR_NOT_FOUND, "no such page: " + r.str("url"));

            // ---- the user
            case "SUBSCRIBE_USER":
                requireUser(r.objectId);
                subscribeObject(r, userId);
                return now(null);
            case "UPDATE_ME":
                return updateMe(r);
            case "UPDATE_ME_UPDATE_THUMBNAIL":
            case "UPDATE_ME_CLEAR_THUMBNAIL":
                return updatePicture(r, "UPDATE_ME_UPDATE_THUMBNAIL".equals(t));
            case "UPDATE_ME_UPDATE_SIGNATURE":
            case "UPDATE_ME_CLEAR_SIGNATURE":
            case "USER_DELETE_SINGATURE":
                return updateSignatureOrInitials(r, "signature", "UPDATE_ME_UPDATE_SIGNATURE".equals(t));
            case "UPDATE_ME_UPDATE_INITIALS":
            case "UPDATE_ME_CLEAR_INITIALS":
                return updateSignatureOrInitials(r, "initials", "UPDATE_ME_UPDATE_INITIALS".equals(t));
            case "GET_DEFAULT_AVATAR":
                return defaultAvatar(r);
            case "RESEND_VERIFY_EMAIL":
                return resendVerifyEmail(r);
            case "POST_USER_ACTIVITY": {
                // the server's log of what users did (a to-do copied, a file scanned): one entry on the user
                requireUser(r.objectId);
                Map<String, Object> entry = changes(r.data);
                entry.put("created_time", store.now());
                store.addItem(userId, "", "activity_logs", entry);
                return later(null);
            }
            case "USER_SEND_FEEDBACK":
                // the server mails the feedback to its team: a subject and a message are needed
                requireUser(r.objectId);
                if (r.str("subject") == null || r.str("message") == null) {
                    throw new Fail(ERROR_INVALID_REQUEST, "a subject and a message are needed");
                }
                return later(null);
            case "UPDATE_GROUP_MEMBER_ALIAS":
                return updateOrgAlias(r);
            case "RETRIEVE_TIMELINE_V1":
                return timeline(r);
            case "USER_QUERY_USERBOARD_BY_BOARD_ID":
                return userBoardOfBinder(r);
            case "RETRIEVE_LIST":
                return retrieveList(r);
            case "RETRIEVE_PROPERTY":
                return retrieveProperty(r);
            case "UPDATE_NOTIFICATION_LEVEL":
                return updateUserBoard(r, "push_notification_level", r.data.opt("push_notification_level"));
            case "FAVORITE_BOARD":
            case "UNFAVORITE_BOARD":
                return favoriteBoard(r, "FAVORITE_BOARD".equals(t));
            case "USER_CLEAR_USERBOARD_UNREAD_BADGE":
                return clearUnread(r);

            // ---- binders
            case "CREATE_BOARD":
                return createBoard(r);
            case "CREATE_CONVERSATION":
                return createConversation(r);
            case "GET_CONVERSATION":
                return conversations(r);
            case "RETRIEVE_SHARED_BOARDS":
                return sharedBoards(r);
            case "DUPLICATE_BOARD":
                return duplicateBoard(r);
            case "GET_BOARD": {
                // the user's own user board of a binder, read at once as the core keeps it (none: an empty list)
                requireUser(r.objectId);
                Store.Node ub = server.userBoard(userId, r.str("id"));
                JSONArray boards = new JSONArray();
                if (ub != null) {
                    boards.put(obj("id", ub.itemId, "board_id", ub.str("board_id")));
                }
                return now(obj("boards", boards));
            }
            case "QUERY_OBJECT_BY_SEQUENCE":
                return objectBySequence(r);
            case "UPLOAD_BOARD_COVER": {
                Store.Node b = boardFor(r.objectId);
                requireWrite(b);
                Map<String, Object> c = new HashMap<>();
                c.put("cover_path", r.str("cover_path"));
                c.put("cover_name", r.str("cover_name"));
                c.put("updated_time", store.now());
                store.update(b, c);
                store.event(b.objectId, "", obj("name", "BOARD_THUMBNAIL_UPDATED"));
                return later(null);
            }
            case "BOARD_GET_BOTS":
                return bots(r);
            case "EMAIL_PUBLIC_URL":
            case "EMAIL_RESOURCE_PUBLIC_URL":
                return emailPublicUrl(r);
            case "SUBSCRIBE_BOARD":
                return subscribeBoard(r);
            case "UPDATE_BOARD":
                return updateBoard(r);
            case "DELETE_BOARD":
                return deleteBoard(r);
            case "BOARD_INVITE":
                return invite(r);
            case "BOARD_EXPEL_USER":
                return expel(r);
            case "BOARD_UPDATE_USER":
                return updateMember(r);
            case "BOARD_SET_OWNER":
                return setOwner(r);
            case "ACCEPT_BOARD":
            case "DECLINE_BOARD":
                return acceptBoard(r, "ACCEPT_BOARD".equals(t));
            case "BOARD_SEND_TYPING_INDICATION":
                return typing(r);

            // ---- chat
            case "RETRIEVE_BOARD_FEEDS_V1":
                return feeds(r);
            case "GET_FEEDS_BY_PAGINATION":
                return feedsByPage(r);
            case "FEED_GET_READ_STATUS":
                return readStatus(r);
            case "CREATE_COMMENT":
                return createComment(r);
            case "UPDATE_COMMENT":
                return updateComment(r);
            case "DELETE_COMMENT":
                return deleteComment(r);
            // ---- to-dos
            case "CREATE_TODO":
                return createTodo(r);
            case "UPDATE_TODO":
                return updateTodo(r);
            case "DELETE_TODO":
                return deleteTodo(r);
            case "ASSIGN_TODO":
                return assignTodo(r);
            case "TODO_SET_REMINDER":
                return todoReminder(r);
            case "BOARD_COPY_TODO":
                return copyTodo(r);
            case "BOARD_REORDER_TODO":
                return reorder(r, "src_todo", "before_todo", "todos");
            case "SUBSCRIBE_BOARD_TODO":
                todoFor(boardFor(r.objectId), r.itemId);
                subscribeObject(r, r.objectId, r.itemId);
                return now(null);
            case "CREATE_TODO_COMMENT":
                return createTodoComment(r);
            case "UPDATE_TODO_COMMENT":
                return updateTodoComment(r);
            case "DELETE_TODO_COMMENT":
                return deleteTodoComment(r);

            // ---- folders and files
            case "CREATE_FOLDER":
                return createFolder(r);
            case "UPDATE_FOLDER":
                return renameFolder(r);
            case "DELETE_FOLDER":
                return deleteFolder(r);
            case "CREATE_FILE":
                return createFile(r);
            case "FILE_PAGE":
                return renameFile(r);
            case "DELETE_FILE":
                return deleteFiles(r);
            case "IS_FILE_EXIST":
                return fileExists(r);
            case "GET_PAGES_FILES_FOLDERS_PUBLIC_URL":
                return publicUrl(r);
            case "EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL":
                // the server mails the public link of these files, pages and folders to the emails given
                publicUrl(r);
                if (r.strings("emails").isEmpty()) {
                    throw new Fail(ERROR_INVALID_REQUEST, "no email to send to");
                }
                return later(null);
            case "BOARD_REORDER_FILE":
                return reorder(r, "src_file", "before_file", "files");

            // ---- categories, contacts, user tags
            case "CREATE_CATEGORY":
                return createCategory(r);
            case "UPDATE_CATEGORY":
                return renameCategory(r);
            case "DELETE_CATEGORY":
                return deleteCategory(r);
            case "ASSIGN_BOARD_TO_CATEGORY":
                return assignCategory(r);
            case "USER_REORDER_CATEGORY":
                requireUser(r.objectId);
                return reorderIn(userId, "", "categories", r.str("src_category"), r.str("before_category"));
            case "ADD_CONTACT":
                return addContact(r);
            case "DELETE_CONTACT":
                return deleteContact(r);
            case "USER_CREATE_TAG":
                return createUserTags(r);
            case "USER_UPDATE_TAG":
                return updateUserTag(r);
            case "USER_DELETE_TAG":
                return deleteUserTag(r);
            // ---- meets
            case "SCHEDULE_MEET":
                return scheduleMeet(r);
            case "UPDATE_MEET":
                return updateMeet(r);
            case "CREATE_PERSONAL_ROOM":
                return createPersonalRoom(r);
            case "USER_QUERY_USERBOARD_BY_MEET_KEY":
                return queryMeet(r);
            case "READ_MEET_INFO":
                return readMeetInfo(r);
            case "SUBSCRIBE_PERSONAL_MEET_ROOM":
                return meetRoom(r);
            case "UNSUBSCRIBE_PERSONAL_MEET_ROOM":
                return now(null);
            case "USER_LOAD_DURATION_MEETINGS":
                return meetsBetween(r);
            case "DELETE_USERBOARD":
                return leaveByUserBoard(r);
            case "DISMISS_MEET":
                return userBoardOfBoard(r, "dismissed_time", r.data.optLong("dismissed_time", 0), "has_dismissed_time");
            case "CREATE_MEET_REMINDER":
            case "UPDATE_MEET_REMINDER":
                return userBoardOfBoard(r, "meet_reminder_interval", r.data.optLong("reminder_interval", 0),
                        "has_meet_reminder_interval");
            case "DELETE_MEET_REMINDER":
                return userBoardOfBoard(r, "meet_reminder_interval", null, "has_meet_reminder_interval");
            case "UPDATE_RSVP_STATUS":
                return rsvp(r);

            // ---- presence, capabilities, role
            case "SUBSCRIBE_USER_PRESENCE":
                requireUser(r.objectId);
                subscribeSimple(r);
                return now(null);
            case "QUERY_USER_PRESENCE":
                return queryPresence(r);
            case "UPDATE_USER_PRESENCE":
                return updatePresence(r);
            case "GET_USER_ROLE":
                requireLogin();
                return now(new JSONObject(server.roleByUserId.getOrDefault(userId, "{}")));
            case "GET_USER_CAP":
            case "GET_MEET_OWNER_USER_CAP":
                // the stand-in's server sets no caps for anyone
                requireLogin();
                return later(new JSONObject());
            // ---- pages: annotations and comments
            case "SUBSCRIBE_BOARD_PAGE":
                pageFor(boardFor(r.objectId), r.itemId);
                subscribeObject(r, r.objectId, r.itemId);
                return now(null);
            case "UPDATE_PAGE":
                return updatePage(r);
            case "REQUEST_PAGE_EDITOR_LOCK":
            case "REMOVE_PAGE_EDITOR_LOCK":
                return pageEditorLock(r, "REQUEST_PAGE_EDITOR_LOCK".equals(t));
            case "UPDATE_PAGE_VECTOR": {
                // a page's vector content (a web note's) replaced by the file given
                Store.Node b = boardFor(r.objectId);
                requireWrite(b);
                Store.Node page = pageFor(b, r.itemId);
                Map<String, Object> c = new HashMap<>();
                c.put("vector_path", r.str("file_path"));
                c.put("has_vector", true);
                store.update(page, c);
                pageChanged(b, page);
                return later(null);
            }
            case "SET_LOCAL_MODE":
                // a clip recorded over a binder's pages: the core is told to keep its changes local meanwhile (the flag, per binder)
                if (r.data.optBoolean("is_local_mode", false)) {
                    localMode.add(boardFor(r.objectId).objectId);
                } else {
                    localMode.remove(boardFor(r.objectId).objectId);
                }
                return later(null);
            case "UPDATE_PAGE_EDITOR_TYPE": {
                // who may edit the page (its "Editable by"): members who can write set it
                Store.Node b = boardFor(r.objectId);
                requireWrite(b);
                Store.Node page = pageFor(b, r.itemId);
                store.set(page, "editor_type", r.data.optInt("editor_type"));
                pageChanged(b, page);
                return later(null);
            }
            case "CREATE_PAGE_ELEMENT":
                return createElement(r);
            case "UPDATE_PAGE_ELEMENT":
                return updateElement(r);
            case "DELETE_PAGE_ELEMENT":
                return deleteElements(r);
            case "CREATE_PAGE_COMMENT":
                return createPageComment(r);
            case "UPDATE_PAGE_COMMENT":
                return updatePageComment(r);
            case "DELETE_PAGE_COMMENT":
                return deletePageComment(r);
            // ---- signature files
            case "CREATE_BOARD_SIGNATURE":
                return createSignature(r);
            case "GET_SIGNEE":
                return getSignee(r);
            case "CREATE_SIGNATURE_SIGNEE":
                return createSignee(r);
            case "CREATE_SIGNATURE_SIGNEES":
                return createSignees(r);
            case "REORDER_SIGNATURE_SIGNEE":
                return reorderSignees(r);
            case "SUBMIT_SIGNEE_VIEW_TIME":
                // a signer opened the file: the time they viewed it, kept on their own signee
                store.set(ownSignee(r), "view_time", store.now());
                return later(null);
            case "BOARD_REQUEST_SIGNEE_UPDATE":
            case "BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE": {
                // the initials and signature a signer signs this file with (a signature cleared on request)
                Store.Node signee = ownSignee(r);
                Map<String, Object> c = new HashMap<>();
                c.put("initials_text", r.str("initials_text"));
                c.put("signature_style", r.data.opt("signature_style"));
                if (r.has("resource_path") || r.data.optBoolean("is_clear_signature", false)) {
                    c.put("signature", r.str("resource_path"));
                    c.put("signature_name", r.str("resource_name"));
                }
                c.put("updated_time", store.now());
                store.update(signee, c);
                return later(null);
            }
            case "UPDATE_BOARD_SIGNATURE":
                return updateSignature(r);
            case "DELETE_BOARD_SIGNATURE":
                return deleteSignature(r);
            case "START_SIGNATURE":
                return startSignature(r);
            case "CREATE_PAGE_SIGNATURE_ELEMENT":
                return createSignatureElement(r);
            case "ASSIGN_PAGE_SIGNATURE_ELEMENT":
                return assignSignatureElement(r);
            case "UPDATE_PAGE_SIGNATURE_ELEMENT":
            case "LOCAL_UPDATE_SIGNATURE_ELEMENT":
                return signSignatureElement(r);
            case "UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE":
                // the picture a signer fills a field with, kept on the page under its name
                store.set(pageFor(boardFor(r.objectId), r.itemId), "resource_" + r.str("resource_name"), r.str("resource_path"));
                return later(null);
            case "GET_RESOURCE_PATH": {
                // a field's picture, by its name, from the field's page
                Store.Node b = boardFor(r.objectId);
                Store.Node page = store.node(b.objectId, signatureElement(b, r.itemId).parentItem);
                return later(obj("properties", obj("resource_path", page.str("resource_" + r.str("resource_name")))));
            }
            case "SUBMIT_SIGNED_SIGNATURE_ELEMENTS":
                return submitSignature(r);
            case "DECLINE_SIGNATURE_ELEMENTS":
                return declineSignature(r);
            // ---- transactions
            case "CREATE_TRANSACTION":
                return createTransaction(r);
            case "GET_FLOW_FROM_ITEMOBJECT":
                return flowOf(r);
            case "SUBSCRIBE_BOARD_FLOW": {
                Store.Node flow = store.node(boardFor(r.objectId).objectId, r.itemId == null ? "" : r.itemId);
                if (flow == null || !"flows".equals(flow.parentList)) {
                    throw new Fail(ERROR_NOT_FOUND, "no such flow");
                }
                subscribeObject(r, r.objectId, r.itemId);
                return now(null);
            }
            case "SUBMIT_TRANSCATION_STEP":
                return submitStep(r);
            // ---- the user's tracking list
            case "ACCESS_USER_FLOW":
                // the user opened the flow: the time they last saw it
                requireLogin();
                store.set(userFlow(r.itemId), "accessed_time", store.now());
                return later(null);
            case "DISMISS_USER_FLOW":
                requireLogin();
                store.delete(userFlow(r.str("flow_id")));
                return later(null);
            case "FLOW_BOOKMARK": {
                // the user's own mark, on their tracking list's entry of the flow (a bookmarked flow is tracked)
                Store.Node b = boardFor(r.objectId);
                Store.Node flow = flowIn(b, r.itemId);
                track(b, flow, userId);
                Store.Node uf = trackedEntry(userId, flow);
                if (uf == null) {
                    throw new Fail(ERROR_INVALID_REQUEST, "this flow has its own list");
                }
                store.set(uf, "is_bookmarked", r.data.optBoolean("is_bookmarked"));
                store.touch(flow);
                return later(null);
            }
            case "BASIC_FLOW_REQUEST_SET_TODO": {
                // the flow made a to-do (named, by this member, open) or a plain flow again
                Map<String, Object> c = new HashMap<>();
                c.put("flow_is_todo", r.data.optBoolean("is_todo"));
                if (r.has("name")) {
                    c.put("name", r.str("name"));
                }
                if (r.data.optBoolean("is_todo")) {
                    c.put("creator", myself(boardFor(r.objectId)).itemId);
                    c.put("is_completed", false);
                }
                return updateFlow(r, c);
            }
            case "FLOW_REQUEST_SET_COMPLETE": {
                Map<String, Object> c = new HashMap<>();
                c.put("is_completed", r.data.optBoolean("is_completed"));
                return updateFlow(r, c);
            }
            // ---- live meets
            case "START_MEET":
                return startMeet(r);
            case "JOIN_MEET":
                return joinMeet(r);
            case "LEAVE_MEET":
                return leaveMeet(r, false);
            case "END_MEET":
                return leaveMeet(r, true);
            case "SET_HOST":
                return setHost(r);
            case "RECLAIM_HOST":
                return reclaimHost(r);
            case "MEET_LOCK":
            case "MEET_UNLOCK":
                return lockMeet(r, "MEET_LOCK".equals(t));
            case "MEET_INVITE":
            case "MEET_INVITE_IN_MEET":
                return inviteToMeet(r, "MEET_INVITE_IN_MEET".equals(t));
            case "SET_PRESENTER":
                return setPresenter(r);
            case "SWITCH_PAGE":
                return switchPage(r);
            case "REMOVE_ROSTER":
                return removeRoster(r);
            case "MUTE_V2":
            case "UNMUTE_V2":
                return mute(r, "MUTE_V2".equals(t));
            case "MUTE_ALL_V2":
                return muteAll(r);
            case "SET_RECORDING_STATE":
                return setRecordingState(r);
            case "GET_MEET_RECORDING_PUBLIC_URL": {
                // the public link of the meet's recording, made by the server on its address from the meet's number
                Store.Node b = boardFor(r.objectId);
                if (!b.bool("has_recording")) {
                    throw new Fail(ERROR_NOT_FOUND, "the meet has no recording");
                }
                return later(obj("url", domainUrl + "/meet/" + b.str("meet_session_key") + "/recording"));
            }
            case "SUBSCRIBE_MEET_JOIN_STATUS": {
                // the ringer hears of the meet's end and of its own user joining (or declining) it
                requireLogin();
                subscribeObject(r, boardByMeetKey(r.str("meet_key")).objectId);
                return now(null);
            }
            case "POST_LOG":
                // a meet's log lines, taken into the core's queue for the server's operators at once
                // (the stand-in's server has none to keep them for)
                boardFor(r.objectId);
                if (r.data.optJSONArray("log") == null) {
                    throw new Fail(ERROR_INVALID_REQUEST, "no log lines");
                }
                return now(null);
            case "RESET_MEET_LOG_SEND_STATUS":
                // whether the meet's log lines go to the server: the meet with this key, its flag
                requireLogin();
                store.set(boardByMeetKey(r.str("meet_key")), "is_meet_log_stopped", r.data.optBoolean("is_stop"));
                return later(null);
            case "BOARD_CREATE_TAG":
            case "BOARD_CREATE_OR_UPDATE_TAG":
                return createBoardTags(r, "BOARD_CREATE_OR_UPDATE_TAG".equals(t));
            case "GET_COMMENT_ROSTER":
            case "GET_FILE_ROSTER":
                return senderRoster(r, "GET_COMMENT_ROSTER".equals(t));

            // ---- uploads, references, favorites, forwarding
            case "GET_UPLOAD_FEED_ID":
                boardFor(r.objectId);
                return now(obj("upload_feed_id", server.reserveId(), "upload_file_id", server.reserveId()));
            case "UPLOAD_ORIGINAL_FILE":
                return uploadFile(r);
            case "UPLOAD_COMMENT":
                return uploadComment(r);
            case "CANCEL_UPLOAD_FILE":
                return deleteFiles(r);
            case "BOARD_MOVE_FILE":
            case "BOARD_COPY_FILE":
                return moveOrCopyFiles(r, "BOARD_COPY_FILE".equals(t));
            case "BOARD_COPY_RESOURCE":
                return copyFeedResource(r);
            case "TODO_CREATE_REFERENCE":
                return createReference(r);
            case "TODO_DELETE_REFERENCE":
                return deleteReferences(r);
            case "FEED_SET_FAVORITE":
            case "FEED_REMOVE_FAVORITE":
                return favoriteFeed(r, "FEED_SET_FAVORITE".equals(t));
            case "USER_REMOVE_MENTIONME":
                return removeMention(r);
            case "CREATE_INSTANT_COMMENT":
                return forwardComment(r);

            // ---- teams
            case "CREATE_TEAM":
                return createTeam(r);
            case "UPDATE_TEAM":
                return renameTeam(r);
            case "DELETE_TEAM":
                return deleteTeam(r);
            case "LEAVE_TEAM":
                return leaveTeam(r);
            case "GROUP_ADD_MEMBER":
                return addTeamMembers(r);
            case "GROUP_REMOVE_MEMBER":
                return removeTeamMember(r);
            case "GROUP_ASSIGN_OWNER":
                return assignTeamOwner(r);
            case "SEARCH_ORG_MEMBER":
                return searchGroupMembers(r);
            case "SUBSCRIBE_GROUP":
                teamFor(r.objectId);
                subscribeObject(r, r.objectId);
                return now(null);

            // ---- call logs
            case "USER_CREATE_CALL_LOG":
                return createCallLog(r);
            case "USER_UPDATE_CALL_LOG":
                return updateCallLog(r);
            case "USER_DELETE_CALL_LOG":
                return deleteCallLog(r);

            // ---- account
            case "UPDATE_ME_EMAIL":
                return updateEmail(r);
            case "RESET_PASSWORD":
                return resetPassword(r);

            // ---- search
            case "SEARCH_BOARD_CONTENT":
                return searchBoard(r);
            case "GLOBAL_SEARCH":
                return globalSearch(r);
            case "SEARCH_BOARD":
                return searchBinders(r);
            case "GLOBAL_SEARCH_CLEAR_CACHE":
                requireLogin();
                return later(null);
            default:
                return null;
        }
    }

    // ================================================================ session

    private void requireLogin() throws Fail {
        if (userId == null) {
            throw new Fail(ERROR_USER_NOT_LOGIN, "the user is not logged in");
        }
    }

    private void requireUser(String objectId) throws Fail {
        requireLogin();
        if (objectId != null && !objectId.isEmpty() && !objectId.equals(userId)) {
            throw new Fail(ERROR_PERMISSION, "not the logged-in user");
        }
    }

    /** Logs the user in on this core: the user-state subscribers hear it first. */
    private void startSession(String uid) throws JSONException {
        boolean started = !uid.equals(userId);
        userId = uid;
        if (started) {
            server.sessionStarted(uid);
        }
        pushState("USER_STATE_ONLINE", uid);
        if (started) {
            presenceChanged(uid);
        }
    }

    private void pushState(String state, String uid) throws JSONException {
        for (Sub s : new ArrayList<>(subs.values())) {
            if ("SUBSCRIBE_USER_STATE".equals(s.type)) {
                post(response("RESPONSE_SUCCESS", s.requestId, obj("state", state, "user_id", uid), 0, null), s.requestId);
            }
        }
    }

    private Reply register(Req r) throws Fail, JSONException {
        String email = r.str("email");
        String phone = r.str("phone_number");
        String password = r.str("passcode");
        if ((email == null || email.trim().isEmpty()) && (phone == null || phone.trim().isEmpty())) {
            throw new Fail(ERROR_INVALID_REQUEST, "an email or a phone number is needed");
        }
        if (password == null || password.isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "a password is needed");
        }
        if ((email != null && server.userIdByEmail(email) != null)
                || (phone != null && server.userIdByPhone(phone) != null)) {
            throw new Fail(ERROR_CONFLICT, "this account is already registered");
        }
        Store.Node u = server.createUser(email, phone, r.str("first_name"), r.str("last_name"),
                password, r.str("timezone"));
        if (r.has("title")) {
            u.props.put("title", r.str("title"));
        }
        String token = server.issueToken(u.objectId);
        startSession(u.objectId);
        return later(obj("user_id", u.objectId, "access_token", token));
    }

    private Reply login(Req r) throws Fail, JSONException {
        String kind = r.str("type");
        String uid;
        if ("email".equals(kind) || "local_user".equals(kind)) {
            String email = r.str("email");
            uid = email != null ? server.userIdByEmail(email) : server.userIdByPhone(r.str("phone_number"));
            if (uid == null) {
                throw new Fail(ERROR_USER_NOT_REGISTERED, "the user is not registered");
            }
            if (!server.checkPassword(uid, r.str("password"))) {
                throw new Fail(ERROR_INVALID_TOKEN, "incorrect email or password");
            }
        } else if ("token".equals(kind) || "user_id".equals(kind)) {
            uid = server.userIdByToken(r.str("token"));
            if (uid == null || ("user_id".equals(kind) && !uid.equals(r.str("user_id")))) {
                throw new Fail(ERROR_INVALID_TOKEN, "invalid access token");
            }
        } else {
            throw new Fail(ERROR_INVALID_TOKEN, "login type not served by the core stand-in: " + kind);
        }
        if (userId != null && !userId.equals(uid)) {
            endSession();
        }
        startSession(uid);
        return later(obj("user_id", uid));
    }

    private void endSession() throws JSONException {
        String uid = userId;
        userId = null;
        for (Iterator<Sub> it = subs.values().iterator(); it.hasNext(); ) {
            Sub s = it.next();
            if (s.objectId != null) {
                it.remove();
            }
        }
        server.sessionEnded(uid);
        pushState("USER_STATE_NONE", uid);
        presenceChanged(uid);
    }

    private Reply logout(Req r) throws Fail, JSONException {
        requireLogin();
        endSession();
        return later(null);
    }

    private Reply verifyPassword(Req r) throws Fail, JSONException {
        requireLogin();
        if (!server.checkPassword(userId, r.str("password"))) {
            throw new Fail(ERROR_INVALID_TOKEN, "incorrect password");
        }
        return later(null);
    }

    private Reply changePassword(Req r) throws Fail, JSONException {
        requireLogin();
        String old = r.has("old_password") ? r.str("old_password") : r.str("old_passcode");
        String neu = r.has("password") ? r.str("password") : r.str("new_password");
        if (old != null && !server.checkPassword(userId, old)) {
            throw new Fail(ERROR_INVALID_TOKEN, "incorrect password");
        }
        if (neu == null || neu.isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "a new password is needed");
        }
        server.setPassword(userId, neu);
        return later(null);
    }

    private Reply listAccounts() throws JSONException {
        JSONArray accounts = new JSONArray();
        if (userId != null) {
            accounts.put(obj("id", userId));
        }
        return now(obj("accounts", accounts));
    }

    private Reply updateMe(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node me = server.user(userId);
        Map<String, Object> changes = changes(r.data);
        store.update(me, changes);
        if (changes.containsKey("first_name") || changes.containsKey("last_name")) {
            me.props.put("name", Server.fullName(me.str("first_name"), me.str("last_name"), me.str("email")));
        }
        me.props.put("updated_time", store.now());
        store.event(userId, "", obj("name", "USER_LOCAL_UPDATED"));
        return later(null);
    }

    /** The user's avatar (its three sizes, the paths the program sends) set or cleared. */
    private Reply updatePicture(Req r, boolean set) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node me = server.user(userId);
        Map<String, Object> c = new HashMap<>();
        String[][] keys = {{"thumbnail_path", "picture"}, {"thumbnail2x_path", "picture2x"},
                {"thumbnail4x_path", "picture4x"}};
        for (String[] k : keys) {
            c.put(k[1], set ? r.str(k[0]) : null);
            c.put(k[1] + "_sequence", me.num(k[1] + "_sequence") + 1);
        }
        c.put("has_picture", set && r.has("thumbnail_path"));
        c.put("updated_time", store.now());
        store.update(me, c);
        store.event(userId, "", obj("name", "USER_LOCAL_UPDATED"));
        return later(null);
    }

    /** The user's signature (or initials) image, kept as the path the request names, its style and text; or cleared. */
    private Reply updateSignatureOrInitials(Req r, String key, boolean set) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node me = server.user(userId);
        Map<String, Object> c = new HashMap<>();
        if (!set || r.has(key)) {
            c.put(key, set ? r.str(key) : null);
            c.put("has_" + key, set);
        }
        String text = "signature".equals(key) ? "signature_style" : "initials_text";
        if (!set || r.has(text)) {
            c.put(text, set ? r.data.opt(text) : null);
            if ("initials".equals(key)) {
                c.put("has_initials_text", set && r.has(text));
            }
        }
        c.put("updated_time", store.now());
        store.update(me, c);
        store.event(userId, "", obj("name", "USER_LOCAL_UPDATED"));
        return later(null);
    }

    /**
     * The picture the core makes for a user without one: the initials asked for on a coloured disc,
     * a PNG kept in the core's folder (one file for each set of initials), answered at once.
     */
    private Reply defaultAvatar(Req r) throws Fail, JSONException {
        requireLogin();
        String initials = r.str("initials") == null ? "" : r.str("initials").toUpperCase();
        java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"),
                "standin-core/avatars/" + initials.replaceAll("[^A-Z]", "_") + ".png");
        if (!file.isFile()) {
            int size = 96;
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size,
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(java.awt.Color.getHSBColor((initials.hashCode() & 0xff) / 255f, 0.5f, 0.7f));
            g.fillOval(0, 0, size, size);
            g.setColor(java.awt.Color.WHITE);
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size * 2 / 5));
            java.awt.FontMetrics fm = g.getFontMetrics();
            g.drawString(initials, (size - fm.stringWidth(initials)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
            try {
                file.getParentFile().mkdirs();
                javax.imageio.ImageIO.write(img, "png", file);
            } catch (java.io.IOException e) {
                throw new Fail(ERROR_INVALID_REQUEST, "cannot write the avatar: " + e.getMessage());
            }
        }
        return now(obj("properties", obj("default_avatar", file.getAbsolutePath())));
    }

    /** The server mails the user a link that verifies their email again: a user with an email only. */
    private Reply resendVerifyEmail(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        String email = server.user(userId).str("email");
        if (email == null || email.isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "the user has no email");
        }
        return later(null);
    }

    /** The user's alias in their organization (read as the user's org_member_alias). */
    private Reply updateOrgAlias(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node me = server.user(userId);
        if (me.str("org_id") == null) {
            throw new Fail(ERROR_PERMISSION, "not a member of an organization");
        }
        store.set(me, "org_member_alias", r.str("alias"));
        store.event(userId, "", obj("name", "USER_LOCAL_UPDATED"));
        return later(null);
    }

    static Map<String, Object> changes(JSONObject data) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = data.opt(k);
            if (v instanceof JSONArray) {
                List<String> l = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    l.add(((JSONArray) v).optString(i));
                }
                v = l;
            }
            m.put(k, v);
        }
        return m;
    }

    // ================================================================ subscriptions

    private Sub subscribeSimple(Req r) {
        Sub s = new Sub(r.requestId, r.type);
        subs.put(r.requestId, s);
        return s;
    }

    private Sub subscribeObject(Req r, String objectId) {
        return subscribeObject(r, objectId, "");
    }

    private Sub subscribeObject(Req r, String objectId, String itemId) {
        Sub s = subscribeSimple(r);
        s.objectId = objectId;
        s.itemId = itemId == null ? "" : itemId;
        return s;
    }

    private Sub subscribeList(Req r, String objectId, String itemId, String list, String key) {
        Sub s = subscribeSimple(r);
        s.objectId = objectId;
        s.itemId = itemId == null ? "" : itemId;
        s.list = list;
        s.responseKey = key;
        return s;
    }

    @Override
    public void onListChanged(String objectId, String itemId, String list, String childId, String operation) {
        if (!alive) {
            return;
        }
        for (Sub s : new ArrayList<>(subs.values())) {
            Store.Node file = s.withPages && "pages".equals(list) ? store.node(objectId, itemId) : null;
            if (file != null && objectId.equals(s.objectId) && "files".equals(file.parentList)
                    && s.itemId.equals(file.parentItem)) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("id", itemId).put("page_id", childId)
                            .put("operation", "PAGE_" + ("ADD".equals(operation) ? "CREATE" : operation));
                    post(response("RESPONSE_SUCCESS", s.requestId, obj(s.responseKey, new JSONArray().put(entry)), 0, null),
                            s.requestId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (s.list != null && s.list.equals(list) && objectId.equals(s.objectId)
                    && s.itemId.equals(itemId)) {
                try {
                    Store.Node child = store.node(objectId, childId);
                    if (s.exceptMeet && child != null && Store.toBool(readRaw(child, "is_meet"))) {
                        continue;
                    }
                    JSONObject entry = listEntry(child, childId, s);
                    entry.put("operation", operation);
                    post(response("RESPONSE_SUCCESS", s.requestId,
                            obj(s.responseKey, new JSONArray().put(entry)), 0, null), s.requestId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void onObjectEvent(String objectId, String itemId, JSONObject event) {
        if (!alive) {
            return;
        }
        if (PRESENCE.equals(objectId)) {
            for (Sub s : new ArrayList<>(subs.values())) {
                if ("SUBSCRIBE_USER_PRESENCE".equals(s.type)) {
                    post(response("RESPONSE_SUCCESS", s.requestId, event, 0, null), s.requestId);
                }
            }
            return;
        }
        for (Sub s : new ArrayList<>(subs.values())) {
            if (s.list == null && objectId.equals(s.objectId) && itemId.equals(s.itemId)) {
                if ("SUBSCRIBE_MEET_JOIN_STATUS".equals(s.type) && event.has("user_id")
                        && !event.optString("user_id").equals(userId)) {
                    continue; // a ringer hears only of its own user joining
                }
                try {
                    post(response("RESPONSE_SUCCESS", s.requestId,
                            obj("event", new JSONArray().put(event)), 0, null), s.requestId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The properties a list entry carries besides its id (those its readers look for). */
    private static final String[] ENTRY_KEYS = {"board_id", "real_board_id", "inner_board_id",
            "user_id", "group_id", "group_user_id", "page_id", "item_id", "todo_id", "file_id",
            "folder_id", "name", "sequence", "is_meet", "last_feed_timestamp", "status"};

    private JSONObject listEntry(Store.Node n, String id, Sub s) throws JSONException {
        JSONObject e = obj("id", id);
        if (n != null) {
            for (String k : ENTRY_KEYS) {
                Object v = readRaw(n, k);
                if (v != null) {
                    e.put(k, v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
                }
            }
            if ("reference_files".equals(s.responseKey)) {
                e.put("type", "files".equals(n.parentList) ? "FILE" : "PAGE");
            }
            for (String k : s.extra) {
                Object v = read(n.objectId, n.itemId, k);
                if (v != null) {
                    e.put(k, v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
                }
            }
        }
        return e;
    }

    // ================================================================ lists and properties

    /** May the logged-in user read this object? Its own user object, or a binder it is in. */
    private void requireAccess(String objectId) throws Fail {
        requireLogin();
        if (objectId == null || objectId.isEmpty() || objectId.equals(userId)) {
            return;
        }
        if (server.board(objectId) != null) {
            if (server.member(objectId, userId) == null) {
                throw new Fail(ERROR_PERMISSION, "not a member of this binder");
            }
            return;
        }
        if (server.team(objectId) != null) {
            if (server.teamMember(objectId, userId) == null) {
                throw new Fail(ERROR_PERMISSION, "not a member of this team");
            }
            return;
        }
        if (store.object(objectId) == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such object");
        }
    }

    /** Lists whose first answer is the bare array of ids (the readers take "data" as an array). */
    private static final java.util.Set<String> ID_ARRAY_LISTS =
            new java.util.HashSet<>(java.util.Arrays.asList("todos", "files", "folders"));

    /** The key a list's entries go under, where it differs from the list's name. */
    private static String responseKey(Store.Node owner, String property) {
        if (owner != null && "todos".equals(owner.parentList) && "comments".equals(property)) {
            return "todo_comments";
        }
        return property;
    }

    private Reply retrieveList(Req r) throws Fail, JSONException {
        String objectId = r.objectId == null || r.objectId.isEmpty() ? userId : r.objectId;
        requireAccess(objectId);
        String property = r.str("property");
        if (property == null) {
            throw new Fail(ERROR_INVALID_REQUEST, "no property");
        }
        String itemId = r.itemId == null ? "" : r.itemId;
        String key = responseKey(store.node(objectId, itemId), property);
        Sub s = new Sub(r.requestId, r.type);
        s.responseKey = key;
        s.extra = r.strings("properties");
        s.withPages = r.filters.contains("is_load_pages");
        boolean idsOnly = ID_ARRAY_LISTS.contains(property) && !s.withPages;
        JSONArray entries = new JSONArray();
        for (String id : listIds(objectId, itemId, property)) {
            Store.Node n = store.node(objectId, id);
            if (!acceptFilters(r, n)) {
                continue;
            }
            JSONObject entry = idsOnly ? null : listEntry(n, id, s);
            if (s.withPages) {
                JSONArray pages = new JSONArray();
                for (String page : store.list(objectId, id, "pages")) {
                    pages.put(obj("id", page));
                }
                entry.put("pages", pages);
            }
            entries.put(idsOnly ? id : entry);
        }
        Object data = idsOnly ? entries : obj(key, entries);
        if (r.subscribe()) {
            Sub sub = subscribeList(r, objectId, itemId, property, key);
            sub.extra = s.extra;
            sub.withPages = s.withPages;
        }
        // the lists are the core's own copy: read at once, as SignatureFile.getPages expects
        return now(data);
    }

    /** A list's ids; a category's "boards" are the user boards put in that category, a signer's "elements" the fields given to them. */
    private List<String> listIds(String objectId, String itemId, String property) {
        if ("mentionmes".equals(property) && itemId.isEmpty() && server.board(objectId) != null) {
            List<String> ids = new ArrayList<>();
            for (Store.Node feed : store.items(objectId, "", "feeds")) {
                Store.Node comment = store.node(objectId, feed.str("board_comment"));
                Object mentioned = comment == null ? null : comment.get("mentioned_user_ids");
                if (mentioned instanceof Collection && ((Collection<?>) mentioned).contains(userId)) {
                    ids.add(feed.itemId);
                }
            }
            return ids;
        }
        Store.Node owner = store.node(objectId, itemId);
        if (owner != null && "categories".equals(owner.parentList) && "boards".equals(property)) {
            List<String> ids = new ArrayList<>();
            for (Store.Node ub : store.items(objectId, "", "boards")) {
                if (itemId.equals(ub.str("category"))) {
                    ids.add(ub.itemId);
                }
            }
            return ids;
        }
        if (owner != null && "signee".equals(owner.parentList) && "elements".equals(property)) {
            List<String> ids = new ArrayList<>();
            for (Store.Node page : store.items(objectId, owner.parentItem, "pages")) {
                for (Store.Node e : store.items(objectId, page.itemId, "elements")) {
                    if (itemId.equals(e.str("element_signature_signee"))) {
                        ids.add(e.itemId);
                    }
                }
            }
            return ids;
        }
        return store.list(objectId, itemId, property);
    }

    private static boolean acceptFilters(Req r, Store.Node n) {
        if (n == null) {
            return false;
        }
        for (String f : r.filters) {
            if ("is_open".equals(f) && n.bool("is_completed")) {
                return false;
            }
            if ("is_complete".equals(f) && !n.bool("is_completed")) {
                return false;
            }
        }
        return true;
    }

    private Reply retrieveProperty(Req r) throws Fail, JSONException {
        String objectId = r.objectId;
        requireAccess(objectId);
        JSONObject props = new JSONObject();
        for (String key : r.strings("properties")) {
            String v = readString(objectId, r.itemId == null ? "" : r.itemId, key);
            if (v != null) {
                props.put(key, v);
            }
        }
        return later(obj("properties", props));
    }

    /** A property as stored (following the node's links), or computed for the logged-in user. */
    Object read(String objectId, String itemId, String key) {
        Store.Node n = store.node(objectId, itemId);
        if (n == null && itemId != null && !itemId.isEmpty()) {
            objectId = binderOf(objectId);
            n = store.node(objectId, itemId);
        }
        Object computed = computed(objectId, itemId == null ? "" : itemId, n, key);
        if (computed != null) {
            return computed;
        }
        if (n == null) {
            return null;
        }
        Object v = readRaw(n, key);
        if (v != null) {
            return v;
        }
        if (store.hasList(objectId, itemId, key)) {
            return store.list(objectId, itemId, key);
        }
        return null;
    }

    /** The binder whose items an entry of a user's list (a favourite, a mention) reads, or the id. */
    private String binderOf(String objectId) {
        Store.Node o = store.object(objectId);
        return o != null && o.str("inner_of") != null ? o.str("inner_of") : objectId;
    }

    private static Object readRaw(Store.Node n, String key) {
        for (Store.Node x = n; x != null; x = x.link) {
            Object v = x.get(key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Values that depend on who is logged in, or on other objects. */
    private Object computed(String objectId, String itemId, Store.Node n, String key) {
        if (n == null) {
            return null;
        }
        switch (key) {
            case "is_bookmarked": {
                // a flow is bookmarked by each user on their own tracking list
                if (!"flows".equals(n.parentList) || userId == null) {
                    return null;
                }
                Store.Node uf = trackedEntry(userId, n);
                return uf != null && uf.bool("is_bookmarked");
            }
            case "is_myself": {
                Object uid = readRaw(n, "user_id");
                return userId != null && uid != null && userId.equals(String.valueOf(uid));
            }
            case "meet_url": {
                // a meet's link, made by the server on its address from the meet's number
                Object meetKey = readRaw(n, "meet_session_key");
                return meetKey == null || domainUrl == null ? null : domainUrl + "/meet/" + meetKey;
            }
            case "appproxy_server_time":
                // the server's clock, that the program's edit and delete time limits read
                return objectId.equals(userId) && itemId.isEmpty() ? store.now() : null;
            default:
                break;
        }
        if (itemId.isEmpty() && server.board(objectId) != null && userId != null) {
            Store.Node me = server.member(objectId, userId);
            switch (key) {
                case "self_board_user":
                case "self_member":
                    return me == null ? "" : me.itemId;
                case "user_board": {
                    Store.Node ub = server.userBoard(userId, objectId);
                    return ub == null ? "" : ub.itemId;
                }
                case "myself_roster": {
                    // the logged-in user's entry in the meet's roster
                    Store.Node ro = roster(server.board(objectId), userId);
                    return ro == null ? "" : ro.itemId;
                }
                case "is_host":
                case "is_presenter": {
                    // what the logged-in user is in the meet (its roster entry)
                    Store.Node ro = roster(server.board(objectId), userId);
                    return ro != null && ro.bool(key);
                }
                case "access_type":
                    return me == null ? 0 : me.num("access_type");
                case "assign_to_me_todo":
                    return myTodos(objectId, me, "assignee", false);
                case "assign_to_me_todo_count":
                    return (long) myTodos(objectId, me, "assignee", true).size();
                case "created_by_me_todo":
                    return myTodos(objectId, me, "creator", false);
                default:
                    break;
            }
        }
        if ("feeds".equals(n.parentList) && server.board(n.objectId) != null) {
            // a feed's binder: its name, and the user's user board of it
            if ("board_name".equals(key)) {
                return server.board(n.objectId).str("name");
            }
            if ("userboard".equals(key)) {
                Store.Node ub = server.userBoard(userId, n.objectId);
                return ub == null ? "" : ub.itemId;
            }
        }
        if ("my_signee".equals(key) && "signatures".equals(n.parentList)) {
            Store.Node signee = signeeOf(n, userId, null);
            return signee == null ? "" : signee.itemId;
        }
        if ("is_group_owner".equals(key) && n.get("group_id") != null) {
            Store.Node tm = server.teamMember(n.str("group_id"), userId);
            return tm != null && tm.bool("is_owner");
        }
        if ("boards_count".equals(key) && "categories".equals(n.parentList)) {
            return (long) listIds(objectId, itemId, "boards").size();
        }
        if (!itemId.isEmpty() && objectId.equals(userId) && n.get("board_id") != null) {
            // a user board: what the user is in its binder
            Store.Node m = server.member(n.str("board_id"), userId);
            switch (key) {
                case "is_owner":
                    return m != null && m.num("access_type") == Server.ACCESS_OWNER;
                case "access_type":
                    return m == null ? 0 : m.num("access_type");
                case "item_id":
                    return n.itemId;
                default:
                    break;
            }
        }
        return null;
    }

    /** The to-dos of a binder assigned to (or created by) the member, all or the open ones. */
    private List<String> myTodos(String boardId, Store.Node me, String role, boolean open) {
        List<String> ids = new ArrayList<>();
        for (Store.Node t : store.items(boardId, "", "todos")) {
            if (me != null && me.itemId.equals(t.str(role)) && !(open && t.bool("is_completed"))) {
                ids.add(t.itemId);
            }
        }
        return ids;
    }

    String readString(String objectId, String itemId, String key) {
        Object v = read(objectId, itemId, key);
        if (v == null) {
            return "";
        }
        if (v instanceof Collection) {
            return new JSONArray((Collection<?>) v).toString();
        }
        return String.valueOf(v);
    }

    boolean readBool(String objectId, String itemId, String key) {
        return Store.toBool(read(objectId, itemId, key));
    }

    long readLong(String objectId, String itemId, String key) {
        Object v = read(objectId, itemId, key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).size();
        }
        if (v != null) {
            try {
                return Long.parseLong(String.valueOf(v));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    String[] readStrings(String objectId, String itemId, String key) {
        Object v = read(objectId, itemId, key);
        if (v instanceof Collection) {
            List<String> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(String.valueOf(o));
            }
            return l.toArray(new String[0]);
        }
        if (v != null && !String.valueOf(v).isEmpty()) {
            return new String[]{String.valueOf(v)};
        }
        return new String[0];
    }

    // ================================================================ user boards

    private Reply timeline(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        boolean exceptMeet = r.filters.contains("except_meet");
        JSONArray boards = new JSONArray();
        Sub s = new Sub(r.requestId, r.type);
        s.responseKey = "boards";
        for (Store.Node ub : store.items(userId, "", "boards")) {
            if (exceptMeet && Store.toBool(readRaw(ub, "is_meet"))) {
                continue;
            }
            JSONObject e = listEntry(ub, ub.itemId, s);
            e.put("is_meet", Store.toBool(readRaw(ub, "is_meet")));
            boards.put(e);
        }
        if (r.subscribe()) {
            subscribeList(r, userId, "", "boards", "boards").exceptMeet = exceptMeet;
        }
        // the timeline is the logged-in user's own, held by the core: read at once
        return now(obj("boards", boards));
    }

    /** The logged-in user's user board of a binder, found in the user's own boards (a local read). */
    private Reply userBoardOfBinder(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        String boardId = r.str("id");
        for (Store.Node ub : store.items(userId, "", "boards")) {
            if (boardId != null && boardId.equals(ub.str("board_id"))) {
                return now(obj("id", ub.itemId, "board_id", boardId));
            }
        }
        throw new Fail(ERROR_NOT_FOUND, "no user board of this binder");
    }

    private Store.Node ownUserBoard(Req r, String id) throws Fail {
        requireLogin();
        Store.Node ub = store.node(userId, id);
        if (ub == null || ub.get("board_id") == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such user board");
        }
        return ub;
    }

    private Reply updateUserBoard(Req r, String key, Object value) throws Fail, JSONException {
        Store.Node ub = ownUserBoard(r, r.itemId);
        store.set(ub, key, value);
        return later(null);
    }

    private Reply favoriteBoard(Req r, boolean favorite) throws Fail, JSONException {
        Store.Node ub = ownUserBoard(r, r.itemId);
        Map<String, Object> c = new HashMap<>();
        c.put("is_favorite", favorite);
        c.put("favorite_timestamp", favorite ? store.now() : 0L);
        store.update(ub, c);
        return later(null);
    }

    private Reply clearUnread(Req r) throws Fail, JSONException {
        Store.Node ub = ownUserBoard(r, r.str("userboard_id"));
        long now = store.now();
        Map<String, Object> c = new HashMap<>();
        c.put("feed_unread_count", 0L);
        c.put("accessed_time", now);
        store.update(ub, c);
        Store.Node m = server.member(ub.str("board_id"), userId);
        if (m != null) {
            store.set(m, "accessed_time", now);
            store.event(m.objectId, "", obj("name", "BOARD_USER_ENTER_BOARD", "boarduser_id", m.itemId,
                    "timestamp", now));
        }
        return later(null);
    }

    // ================================================================ binders

    private Store.Node boardFor(String boardId) throws Fail {
        requireLogin();
        Store.Node b = server.board(boardId);
        if (b == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such binder");
        }
        if (server.member(boardId, userId) == null) {
            throw new Fail(ERROR_PERMISSION, "not a member of this binder");
        }
        return b;
    }

    private Store.Node myself(Store.Node board) {
        return server.member(board.objectId, userId);
    }

    private void requireWrite(Store.Node board) throws Fail {
        Store.Node me = myself(board);
        if (me == null || me.num("access_type") < Server.ACCESS_EDITOR || me.num("status") != Server.MEMBER) {
            throw new Fail(ERROR_PERMISSION, "no write access to this binder");
        }
    }

    private Reply createBoard(Req r) throws Fail, JSONException {
        requireLogin();
        Map<String, Object> props = new HashMap<>();
        if (r.data.optBoolean("is_restricted", false)) {
            props.put("is_restricted", true);
        }
        if (r.data.optBoolean("is_use_member_avatar_as_cover", false)) {
            props.put("is_use_member_avatar_as_cover", true);
        }
        if (r.data.optBoolean("is_temp", false)) {
            props.put("is_temp", true);
        }
        Store.Node ub = server.createBoard(userId, r.str("name"), props);
        return later(obj("id", ub.itemId, "board_id", ub.str("board_id")));
    }

    /** The item of a binder that a link or a notification names by its kind and sequence number. */
    private Reply objectBySequence(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        String type = r.str("type");
        String list = "feed".equals(type) ? "feeds" : "signature".equals(type) ? "signatures" : type + "s";
        long sequence = r.data.optLong("sequence", -1);
        for (Store.Node n : store.items(b.objectId, "", list)) {
            if (n.num("sequence") == sequence) {
                return later(obj("item_id", n.itemId));
            }
        }
        throw new Fail(ERROR_NOT_FOUND, "no " + type + " with sequence " + sequence);
    }

    /** A new binder of the user's, named as asked, with a copy of another binder's description, files and to-dos. */
    private Reply duplicateBoard(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node from = boardFor(r.str("id"));
        Map<String, Object> props = new HashMap<>();
        if (from.str("description") != null) {
            props.put("description", from.str("description"));
        }
        Store.Node ub = server.createBoard(userId, r.str("name"), props);
        String to = ub.str("board_id");
        JSONArray files = new JSONArray();
        for (Store.Node f : store.items(from.objectId, "", "files")) {
            files.put(f.itemId);
        }
        if (files.length() > 0) {
            moveOrCopyFiles(new Req(obj("type", "BOARD_COPY_FILE", "object_id", from.objectId,
                    "data", obj("files", files, "to_board_id", to)), r.requestId), true);
        }
        for (Store.Node todo : store.items(from.objectId, "", "todos")) {
            copyTodoTo(todo, to, r.requestId);
        }
        return later(obj("id", ub.itemId));
    }

    /** The binder's bots: its members whose user is a bot (user type 100), with the name and url each was set up with. */
    private Reply bots(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        JSONArray bots = new JSONArray();
        for (Store.Node m : server.members(b.objectId)) {
            Store.Node u = server.user(m.str("user_id"));
            if (u != null && u.num("user_type") == 100) {
                bots.put(obj("name", u.str("name"), "url", u.str("url")));
            }
        }
        return later(obj("bots", bots));
    }

    /** The server mails a binder's (or one of its resources') public link to the emails given. */
    private Reply emailPublicUrl(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        if (r.has("resource_id") && store.node(b.objectId, r.str("resource_id")) == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such resource");
        }
        if (r.strings("emails").isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "no email to send to");
        }
        return later(null);
    }

    /** The users that invitee lists (emails, user ids) name; unknown emails are refused. */
    private List<String> invitees(Req r) throws Fail {
        List<String> ids = new ArrayList<>();
        for (String email : r.strings("emails")) {
            String uid = server.userIdByEmail(email);
            if (uid == null) {
                throw new Fail(ERROR_NOT_FOUND, "no user with email " + email);
            }
            ids.add(uid);
        }
        for (String email : r.strings("email")) {
            String uid = server.userIdByEmail(email);
            if (uid == null) {
                throw new Fail(ERROR_NOT_FOUND, "no user with email " + email);
            }
            ids.add(uid);
        }
        for (String uid : r.strings("user_ids")) {
            if (server.user(uid) == null) {
                throw new Fail(ERROR_NOT_FOUND, "no user " + uid);
            }
            ids.add(uid);
        }
        return ids;
    }

    private Reply createConversation(Req r) throws Fail, JSONException {
        requireLogin();
        List<String> others = invitees(r);
        Map<String, Object> props = new HashMap<>();
        props.put("isconversation", true);
        Store.Node ub = server.createBoard(userId, "", props);
        Store.Node b = server.board(ub.str("board_id"));
        boolean direct = r.options.optBoolean("invite_directly", false);
        for (String uid : others) {
            if (!uid.equals(userId)) {
                server.addMember(b, uid, Server.ACCESS_EDITOR, direct ? Server.MEMBER : Server.INVITED);
            }
        }
        return later(obj("id", ub.itemId, "board_id", b.objectId));
    }

    /** The users of a binder (its members' user ids). */
    private java.util.Set<String> memberUsers(Store.Node b) {
        java.util.Set<String> users = new java.util.HashSet<>();
        for (Store.Node m : server.members(b.objectId)) {
            users.add(m.str("user_id"));
        }
        return users;
    }

    /** The user's conversations whose members are just the user and the invitees. */
    private Reply conversations(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        java.util.Set<String> wanted = new java.util.HashSet<>(invitees(r));
        wanted.add(userId);
        JSONArray boards = new JSONArray();
        for (Store.Node ub : store.items(userId, "", "boards")) {
            Store.Node b = server.board(ub.str("board_id"));
            if (b != null && b.bool("isconversation") && memberUsers(b).equals(wanted)) {
                boards.put(obj("id", ub.itemId));
            }
        }
        return later(obj("boards", boards));
    }

    /** The user's binders that a user (data "user_id") is also in, or that a team is in. */
    private Reply sharedBoards(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        String uid = r.str("user_id");
        String teamId = r.str("team_id");
        JSONArray boards = new JSONArray();
        for (Store.Node ub : store.items(userId, "", "boards")) {
            Store.Node b = server.board(ub.str("board_id"));
            if (b != null && ((uid != null && server.member(b.objectId, uid) != null)
                    || (teamId != null && store.find(b.objectId, "", "teams", "group_id", teamId) != null))) {
                boards.put(obj("id", ub.itemId));
            }
        }
        return later(obj("boards", boards));
    }

    private Reply subscribeBoard(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        subscribeObject(r, b.objectId);
        post(response("RESPONSE_SUCCESS", r.requestId, obj("state", "BOARD_STATE_UPTODATE"), 0, null), r.requestId);
        if (b.num("meet_status") == MEET_STARTED) {
            post(response("RESPONSE_SUCCESS", r.requestId, obj("state", "MEET_STATE_UPTODATE"), 0, null), r.requestId);
        }
        return now(obj("state", "BOARD_STATE_READY"));
    }

    private Reply updateBoard(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Map<String, Object> c = changes(r.data);
        c.put("updated_time", store.now());
        store.update(b, c);
        if (c.containsKey("name")) {
            server.addFeed(b, 101, myself(b), null);
            store.event(b.objectId, "", obj("name", "BOARD_NAME_UPDATED"));
        } else {
            store.event(b.objectId, "", obj("name", "BOARD_UPDATED"));
        }
        return later(null);
    }

    private Reply deleteBoard(Req r) throws Fail, JSONException {
        String boardId = r.has("object_id") ? r.str("object_id") : r.objectId;
        Store.Node b = boardFor(boardId);
        if (myself(b).num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "only the owner deletes a binder");
        }
        store.event(b.objectId, "", obj("name", "BOARD_DELETED"));
        for (Store.Node m : server.members(b.objectId)) {
            Store.Node ub = server.userBoard(m.str("user_id"), b.objectId);
            if (ub != null) {
                store.delete(ub);
            }
        }
        b.props.put("is_deleted", true);
        store.delete(b);
        return later(null);
    }

    private Reply invite(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        int access = r.data.optInt("access_type", Server.ACCESS_EDITOR);
        Store.Node me = myself(b);
        for (String uid : invitees(r)) {
            addInvitee(b, uid, access, r, me);
        }
        return later(null);
    }

    /** Makes the user a member (or an invitee, unless invited directly) with an invite feed by me; a member stays as they are. */
    private void addInvitee(Store.Node b, String uid, int access, Req r, Store.Node me) {
        if (server.member(b.objectId, uid) == null) {
            Store.Node m = server.addMember(b, uid, access,
                    r.options.optBoolean("invite_directly", false) ? Server.MEMBER : Server.INVITED);
            Map<String, Object> p = new HashMap<>();
            List<String> effected = new ArrayList<>();
            effected.add(m.itemId);
            p.put("effected_users", effected);
            server.addFeed(b, 502, me, p);
        }
    }

    private Reply expel(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node me = myself(b);
        List<String> memberIds = new ArrayList<>();
        if (r.itemId != null && !r.itemId.isEmpty()) {
            memberIds.add(r.itemId);
        }
        List<String> users = r.strings("user_ids");
        for (String id : r.strings("user_id")) {
            Store.Node m = store.node(b.objectId, id);
            if (m != null && "users".equals(m.parentList)) {
                memberIds.add(id);
            } else {
                users.add(id);
            }
        }
        for (String uid : users) {
            Store.Node m = server.member(b.objectId, uid);
            if (m != null) {
                memberIds.add(m.itemId);
            }
        }
        for (String id : memberIds) {
            Store.Node m = store.node(b.objectId, id);
            if (m == null || m.parentList == null || !"users".equals(m.parentList)) {
                throw new Fail(ERROR_NOT_FOUND, "no such member");
            }
            if (m != me && me.num("access_type") != Server.ACCESS_OWNER) {
                throw new Fail(ERROR_PERMISSION, "only the owner removes members");
            }
            Map<String, Object> p = new HashMap<>();
            List<String> effected = new ArrayList<>();
            effected.add(m.itemId);
            p.put("effected_users", effected);
            server.addFeed(b, m == me ? 501 : 505, me, p);
            server.removeMember(b, m);
        }
        return later(null);
    }

    private Store.Node memberNode(Store.Node b, String id) throws Fail {
        Store.Node m = id == null ? null : store.node(b.objectId, id);
        if (m == null || !"users".equals(m.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such member");
        }
        return m;
    }

    private void requireOwner(Store.Node b) throws Fail {
        if (myself(b).num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "only the owner does this");
        }
    }

    private Reply updateMember(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireOwner(b);
        Store.Node m = memberNode(b, r.itemId);
        Map<String, Object> c = changes(r.data);
        c.put("updated_time", store.now());
        store.update(m, c);
        return later(null);
    }

    private Reply setOwner(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireOwner(b);
        Store.Node m = memberNode(b, r.str("boarduser_id"));
        Store.Node me = myself(b);
        store.set(me, "access_type", Server.ACCESS_EDITOR);
        store.set(m, "access_type", Server.ACCESS_OWNER);
        store.set(b, "owner", m.itemId);
        return later(null);
    }

    private Reply acceptBoard(Req r, boolean accept) throws Fail, JSONException {
        requireLogin();
        String boardId = r.has("id") ? r.str("id") : r.objectId;
        Store.Node b = server.board(boardId);
        Store.Node m = b == null ? null : server.member(boardId, userId);
        if (m == null) {
            throw new Fail(ERROR_NOT_FOUND, "no invitation to this binder");
        }
        if (accept) {
            store.set(m, "status", Server.MEMBER);
            Store.Node ub = server.userBoard(userId, boardId);
            if (ub != null) {
                store.set(ub, "status", Server.MEMBER);
            }
            server.addFeed(b, 500, m, null);
        } else {
            server.addFeed(b, 503, m, null);
            server.removeMember(b, m);
        }
        return later(null);
    }

    private Reply typing(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        store.event(b.objectId, "", obj("name", "BOARD_USER_IS_TYPING", "boarduser_id", myself(b).itemId,
                "timestamp", store.now()));
        return later(null);
    }

    // ================================================================ chat

    private Reply feeds(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        JSONArray ids = new JSONArray();
        for (String id : store.list(b.objectId, "", "feeds")) {
            ids.put(id);
        }
        if (r.subscribe()) {
            subscribeList(r, b.objectId, "", "feeds", "feeds");
            return now(ids);
        }
        return later(ids);
    }

    private Reply feedsByPage(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        List<String> all = store.list(b.objectId, "", "feeds");
        int start = all.size() - 1;
        if (r.has("start_feed")) {
            start = all.indexOf(r.str("start_feed"));
            if (start < 0) {
                throw new Fail(ERROR_NOT_FOUND, "no such feed");
            }
        }
        int prev = r.data.optInt("prev_count", 0);
        int next = r.data.optInt("next_count", 0);
        int from = Math.max(0, start - prev);
        int to = Math.min(all.size() - 1, start + next);
        JSONArray feeds = new JSONArray();
        for (int i = from; i <= to && !all.isEmpty(); i++) {
            feeds.put(obj("id", all.get(i)).toString());
        }
        return later(obj("feeds", feeds));
    }

    /** The members other than its sender who have read a feed (their accessed time is later). */
    private Reply readStatus(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node feed = r.itemId == null ? null : store.node(b.objectId, r.itemId);
        if (feed == null || !"feeds".equals(feed.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such feed");
        }
        JSONArray members = new JSONArray();
        for (Store.Node m : server.members(b.objectId)) {
            if (!m.itemId.equals(feed.str("actor")) && m.num("accessed_time") >= feed.num("created_time")) {
                members.put(obj("boarduser_id", m.itemId, "timestamp", String.valueOf(m.num("accessed_time")),
                        "is_exact_time", true));
            }
        }
        return later(obj("members", members));
    }

    private Reply createComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node me = myself(b);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("text", r.has("text") ? r.str("text") : "");
        if (r.has("rich_text")) {
            p.put("rich_text", r.str("rich_text"));
            p.put("has_rich_text", true);
        }
        if (r.has("url_preview")) {
            p.put("url_preview", r.str("url_preview"));
        }
        if (r.has("mentioned_user_ids")) {
            p.put("mentioned_user_ids", r.strings("mentioned_user_ids"));
        }
        p.put("actor", me.itemId);
        p.put("binder_id", b.objectId);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("is_server_comment", true);
        for (String k : new String[]{"original_comment", "original_file", "original_signature",
                "original_session", "original_transaction"}) {
            if (r.has(k)) {
                p.put(k, r.str(k));
            }
        }
        Store.Node comment = store.addItem(b.objectId, "", "comments", p);
        Map<String, Object> f = new HashMap<>();
        f.put("board_comment", comment.itemId);
        // a message is a flow that others reply in (the chat offers Reply on a feed with a flow)
        f.put("flow", flowFor(b, comment).itemId);
        Store.Node feed = server.addFeed(b, 102, me, f);
        comment.props.put("feed", feed.itemId);
        flowReply(b, r, feed);
        for (String uid : r.strings("mentioned_user_ids")) {
            if (server.member(b.objectId, uid) != null) {
                server.addFeedEntry(uid, "mentionmes", b, feed);
            }
        }
        return later(obj("feed_id", feed.itemId, "comment_id", comment.itemId));
    }

    private Store.Node ownComment(Store.Node b, String commentId) throws Fail {
        Store.Node c = store.node(b.objectId, commentId);
        if (c == null || !"comments".equals(c.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such comment");
        }
        Store.Node me = myself(b);
        if (!me.itemId.equals(c.str("actor")) && me.num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "not your comment");
        }
        return c;
    }

    private Reply updateComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node c = ownComment(b, r.has("comment_id") ? r.str("comment_id") : r.itemId);
        Map<String, Object> p = new HashMap<>();
        if (r.has("text")) {
            p.put("text", r.str("text"));
        }
        if (r.has("rich_text")) {
            p.put("rich_text", r.str("rich_text"));
            p.put("has_rich_text", true);
        }
        if (r.data.optBoolean("is_update_url_preview", false)) {
            p.put("url_preview", r.has("url_preview") ? r.str("url_preview") : null);
        }
        if (r.data.optBoolean("is_delete_url_preview", false)) {
            p.put("url_preview", null);
        }
        if (r.has("is_modified")) {
            p.put("is_modified", r.data.optBoolean("is_modified", false));
        }
        p.put("updated_time", store.now());
        store.update(c, p);
        Store.Node feed = store.node(b.objectId, c.str("feed"));
        if (feed != null) {
            store.set(feed, "updated_time", store.now());
        }
        return later(null);
    }

    private Reply deleteComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node c = ownComment(b, r.has("comment_id") ? r.str("comment_id") : r.itemId);
        Map<String, Object> p = new HashMap<>();
        p.put("is_deleted", true);
        p.put("text", "");
        p.put("rich_text", "");
        p.put("updated_time", store.now());
        store.update(c, p);
        Store.Node feed = store.node(b.objectId, c.str("feed"));
        if (feed != null) {
            store.set(feed, "updated_time", store.now());
        }
        return later(null);
    }

    // ================================================================ to-dos

    private Store.Node todoFor(Store.Node b, String todoId) throws Fail {
        Store.Node t = todoId == null ? null : store.node(b.objectId, todoId);
        if (t == null || !"todos".equals(t.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such to-do");
        }
        return t;
    }

    private void countTodos(Store.Node b) {
        long open = 0;
        List<Store.Node> todos = store.items(b.objectId, "", "todos");
        for (Store.Node t : todos) {
            if (!t.bool("is_completed")) {
                open++;
            }
        }
        Map<String, Object> c = new HashMap<>();
        c.put("total_todos", (long) todos.size());
        c.put("total_open_todos", open);
        store.update(b, c);
    }

    /** A to-do feed: in the binder's feeds and in the to-do's activities. */
    private Store.Node todoFeed(Store.Node b, Store.Node todo, int type, Map<String, Object> extra) {
        Map<String, Object> p = new HashMap<>();
        p.put("todo", todo.itemId);
        p.put("activity_todo", todo.itemId); // the to-do an activity line reads (BinderFeed.getActivityTodo)
        p.put("is_todo_feed", true);
        if (extra != null) {
            p.putAll(extra);
        }
        Store.Node feed = server.addFeed(b, type, myself(b), p);
        store.addToList(b.objectId, todo.itemId, "todo_activities", feed.itemId);
        todo.props.put("activity_count", todo.num("activity_count") + 1);
        return feed;
    }

    private Reply createTodo(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("name", r.has("name") ? r.str("name") : "");
        if (r.has("note")) {
            p.put("note", r.str("note"));
        }
        if (r.has("mentioned_user_ids")) {
            p.put("mentioned_user_ids", r.strings("mentioned_user_ids"));
        }
        for (String k : new String[]{"editable_editor_type", "completable_editor_type"}) {
            if (r.has(k)) {
                p.put(k, r.data.optInt(k));
            }
        }
        p.put("creator", myself(b).itemId);
        p.put("binder_id", b.objectId);
        p.put("todo_type", "old_todo"); // AbsTodo.OLD_TODO: a plain to-do, not a flow's
        p.put("is_completed", false);
        p.put("is_marked", false);
        p.put("is_server_todo", true);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("comment_count", 0L);
        p.put("activity_count", 0L);
        Store.Node todo = store.addItem(b.objectId, "", "todos", p);
        todo.props.put("sequence", Long.parseLong(todo.itemId));
        todo.props.put("order_number", (long) store.list(b.objectId, "", "todos").size());
        for (String list : new String[]{"comments", "todo_activities", "todo_references"}) {
            store.ensureList(b.objectId, todo.itemId, list);
        }
        todoFeed(b, todo, 600, null);
        countTodos(b);
        Reply reply = later(obj("todo_id", todo.itemId));
        reply.pendingData = obj("todo_id", todo.itemId);
        return reply;
    }

    /** A copy of a to-do (its name and note) in another binder the user can write in. */
    private Reply copyTodo(Req r) throws Fail, JSONException {
        Store.Node todo = todoFor(boardFor(r.objectId), r.str("todo_id"));
        return later(obj("todo_id", copyTodoTo(todo, r.str("to_board_id"), r.requestId)));
    }

    private String copyTodoTo(Store.Node todo, String boardId, String requestId) throws Fail, JSONException {
        JSONObject d = obj("name", todo.str("name") == null ? "" : todo.str("name"));
        if (todo.str("note") != null) {
            d.put("note", todo.str("note"));
        }
        Reply made = createTodo(new Req(obj("type", "CREATE_TODO", "object_id", boardId, "data", d), requestId));
        return ((JSONObject) made.data).getString("todo_id");
    }

    private Reply updateTodo(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node todo = todoFor(b, r.itemId);
        Map<String, Object> c = new HashMap<>();
        int feedType = 602;
        for (Map.Entry<String, Object> e : changes(r.data).entrySet()) {
            switch (e.getKey()) {
                case "is_complete":
                    boolean done = Store.toBool(e.getValue());
                    c.put("is_completed", done);
                    feedType = done ? 608 : 609;
                    break;
                case "is_favorite":
                    c.put("is_marked", Store.toBool(e.getValue()));
                    break;
                case "due_time":
                    c.put("due_date", e.getValue());
                    feedType = 607;
                    break;
                default:
                    c.put(e.getKey(), e.getValue());
                    break;
            }
        }
        c.put("updated_time", store.now());
        store.update(todo, c);
        if (!c.containsKey("is_marked") || c.size() > 2) {
            todoFeed(b, todo, feedType, null);
        }
        countTodos(b);
        store.event(b.objectId, todo.itemId, obj("name", "TODO_UPDATED"));
        return later(null);
    }

    private Reply deleteTodo(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node todo = todoFor(b, r.has("todo_id") ? r.str("todo_id") : r.itemId);
        Map<String, Object> p = new HashMap<>();
        p.put("todo", todo.itemId);
        server.addFeed(b, 603, myself(b), p);
        todo.props.put("is_deleted", true);
        store.delete(todo);
        countTodos(b);
        store.event(b.objectId, todo.itemId, obj("name", "TODO_DELETED"));
        return later(null);
    }

    private Reply assignTodo(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node todo = todoFor(b, r.itemId);
        String assignee = null;
        if (r.has("assignee_item_id")) {
            assignee = memberNode(b, r.str("assignee_item_id")).itemId;
        } else if (r.has("assignee_user_id")) {
            Store.Node m = server.member(b.objectId, r.str("assignee_user_id"));
            if (m == null) {
                throw new Fail(ERROR_NOT_FOUND, "the assignee is not in this binder");
            }
            assignee = m.itemId;
        }
        Map<String, Object> c = new HashMap<>();
        c.put("assignee", assignee);
        c.put("updated_time", store.now());
        store.update(todo, c);
        todoFeed(b, todo, 604, assignee == null ? null : Map.<String, Object>of("effected_users", List.of(assignee)));
        store.event(b.objectId, todo.itemId, obj("name", "TODO_UPDATED"));
        return later(null);
    }

    private Reply todoReminder(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node todo = todoFor(b, r.itemId);
        store.set(todo, "my_reminder_time", r.data.optLong("reminder_time", 0));
        store.event(b.objectId, todo.itemId, obj("name", "TODO_REMINDER_UPDATED"));
        return later(null);
    }

    private Reply reorder(Req r, String srcKey, String beforeKey, String list) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        return reorderIn(b.objectId, null, list, r.str(srcKey), r.str(beforeKey));
    }

    private Reply reorderIn(String objectId, String parentItem, String list, String srcId, String beforeId)
            throws Fail {
        Store.Node src = srcId == null ? null : store.node(objectId, srcId);
        if (src == null || !list.equals(src.parentList)
                || (parentItem != null && !parentItem.equals(src.parentItem))) {
            throw new Fail(ERROR_NOT_FOUND, "no such item to move");
        }
        store.move(src, beforeId);
        return later(null);
    }

    private Store.Node todoComment(Store.Node b, Store.Node todo, String commentId) throws Fail {
        Store.Node c = commentId == null ? null : store.node(b.objectId, commentId);
        if (c == null || !"comments".equals(c.parentList) || (todo != null && !todo.itemId.equals(c.parentItem))) {
            throw new Fail(ERROR_NOT_FOUND, "no such comment");
        }
        Store.Node me = myself(b);
        if (!me.itemId.equals(c.str("actor")) && me.num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "not your comment");
        }
        return c;
    }

    private Reply createTodoComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node todo = todoFor(b, r.itemId);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("text", r.has("text") ? r.str("text") : "");
        if (r.has("mentioned_user_ids")) {
            p.put("mentioned_user_ids", r.strings("mentioned_user_ids"));
        }
        p.put("actor", myself(b).itemId);
        p.put("binder_id", b.objectId);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("is_server_comment", true);
        Store.Node comment = store.addItem(b.objectId, todo.itemId, "comments", p);
        todo.props.put("comment_count", todo.num("comment_count") + 1);
        Map<String, Object> f = new HashMap<>();
        f.put("todo_comment", comment.itemId);
        Store.Node feed = todoFeed(b, todo, 605, f);
        comment.props.put("feed", feed.itemId);
        store.event(b.objectId, todo.itemId, obj("name", "TODO_UPDATED"));
        return later(obj("item_id", comment.itemId));
    }

    private Reply updateTodoComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node c = todoComment(b, null, r.itemId);
        Map<String, Object> p = new HashMap<>();
        if (r.has("text")) {
            p.put("text", r.str("text"));
        }
        if (r.has("mentioned_user_ids")) {
            p.put("mentioned_user_ids", r.strings("mentioned_user_ids"));
        }
        p.put("is_modified", r.data.optBoolean("is_modified", true));
        p.put("updated_time", store.now());
        store.update(c, p);
        return later(null);
    }

    private Reply deleteTodoComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node todo = todoFor(b, r.itemId);
        Store.Node c = todoComment(b, todo, r.str("comment_id"));
        c.props.put("is_deleted", true);
        store.delete(c);
        todo.props.put("comment_count", Math.max(0, todo.num("comment_count") - 1));
        Map<String, Object> f = new HashMap<>();
        f.put("todo_comment", c.itemId);
        todoFeed(b, todo, 611, f);
        store.event(b.objectId, todo.itemId, obj("name", "TODO_UPDATED"));
        return later(null);
    }

    // ================================================================ folders and files

    /** A folder of the binder, or the binder's top ("") for a null or empty id. */
    private String folderId(Store.Node b, String id) throws Fail {
        if (id == null || id.isEmpty()) {
            return "";
        }
        Store.Node f = store.node(b.objectId, id);
        if (f == null || !"folders".equals(f.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such folder");
        }
        return f.itemId;
    }

    private Reply createFolder(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        String parent = folderId(b, r.itemId);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("name", r.has("name") ? r.str("name") : "");
        p.put("folder_type", 0);
        p.put("parent", parent);
        p.put("created_time", now);
        p.put("updated_time", now);
        Store.Node folder = store.addItem(b.objectId, parent, "folders", p);
        folder.props.put("sequence", Long.parseLong(folder.itemId));
        store.ensureList(b.objectId, folder.itemId, "folders");
        store.ensureList(b.objectId, folder.itemId, "files");
        Map<String, Object> f = new HashMap<>();
        f.put("folder", folder.itemId);
        f.put("folder_name", folder.str("name"));
        server.addFeed(b, 700, myself(b), f);
        return later(obj("folder_id", folder.itemId));
    }

    private Reply renameFolder(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node folder = store.node(b.objectId, folderId(b, r.itemId));
        Map<String, Object> c = new HashMap<>();
        c.put("name", r.has("name") ? r.str("name") : "");
        c.put("updated_time", store.now());
        store.update(folder, c);
        Map<String, Object> f = new HashMap<>();
        f.put("folder", folder.itemId);
        f.put("folder_name", folder.str("name"));
        server.addFeed(b, 701, myself(b), f);
        return later(null);
    }

    private Reply deleteFolder(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        String id = folderId(b, r.str("folder_id"));
        if (id.isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "no folder to delete");
        }
        Store.Node folder = store.node(b.objectId, id);
        boolean empty = store.list(b.objectId, id, "folders").isEmpty() && store.list(b.objectId, id, "files").isEmpty();
        if (!empty && !r.data.optBoolean("recursively", false)) {
            throw new Fail(ERROR_INVALID_REQUEST, "the folder is not empty");
        }
        deleteFolderTree(b, folder);
        Map<String, Object> f = new HashMap<>();
        f.put("folder", folder.itemId);
        f.put("folder_name", folder.str("name"));
        server.addFeed(b, 703, myself(b), f);
        return later(null);
    }

    private void deleteFolderTree(Store.Node b, Store.Node folder) {
        for (Store.Node sub : store.items(b.objectId, folder.itemId, "folders")) {
            deleteFolderTree(b, sub);
        }
        for (Store.Node file : store.items(b.objectId, folder.itemId, "files")) {
            file.props.put("is_deleted", true);
            store.delete(file);
        }
        folder.props.put("is_deleted", true);
        store.delete(folder);
    }

    private Reply createFile(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        String parent = folderId(b, r.itemId);
        Store.Node file = newFile(b, parent, r.has("type") ? r.str("type") : "", r, null, null);
        // the list form, which the meet's whiteboard and the file importers both read
        return later(obj("file_id", new JSONArray().put(obj("item_id", file.itemId))));
    }

    /** A file with its one page, in a folder ("" the top), and its feed (ids given or new). */
    private Store.Node newFile(Store.Node b, String parent, String kind, Req r, String fileId, String feedId)
            throws JSONException {
        Store.Node me = myself(b);
        long now = store.now();
        String name = r.has("name") ? r.str("name") : "";
        if (name.isEmpty() && r.has("path")) {
            name = new java.io.File(r.str("path")).getName();
        }
        Map<String, Object> p = new HashMap<>();
        p.put("name", name);
        p.put("board_id", b.objectId);
        p.put("parent", parent);
        p.put("creator", me.itemId);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("original_created_time", now);
        p.put("last_modified_time", now);
        p.put("is_server_file", true);
        p.put("file_covert_status", 30);
        p.put("file_type", kind);
        if (r.has("path")) {
            java.io.File local = new java.io.File(r.str("path"));
            p.put("resource_path", r.str("path"));
            p.put("content_length", local.isFile() ? local.length() : 0L);
        }
        Store.Node file = store.create(b.objectId, fileId == null ? store.nextId() : fileId);
        file.props.putAll(p);
        file.props.put("sequence", Long.parseLong(file.itemId));
        store.attach(file, parent, "files");
        // the file's one page: its size, and the content it shows (a path or an url)
        Map<String, Object> pg = new HashMap<>();
        pg.put("binder_id", b.objectId);
        pg.put("file", file.itemId);
        pg.put("creator", me.itemId);
        pg.put("name", name);
        pg.put("page_number", "1");
        pg.put("page_type_string", kind);
        if (pageType(kind) >= 0) {
            pg.put("page_type", pageType(kind));
        }
        pg.put("width", r.data.optLong("width", 768));
        pg.put("height", r.data.optLong("height", 1024));
        pg.put("created_time", now);
        pg.put("updated_time", now);
        pg.put("is_server_page", true);
        if (r.has("path")) {
            pg.put("background_path", r.str("path"));
            pg.put("has_background", true);
            pg.put("original_image_path", r.str("path"));
        }
        if (r.has("url")) {
            pg.put("url", r.str("url"));
        }
        if (r.has("thumbnail_path")) {
            pg.put("thumbnail_path", r.str("thumbnail_path"));
            pg.put("has_thumbnail", true);
        }
        if ("whiteboard".equals(kind)) {
            pg.put("is_empty_whiteBoard", true);
        }
        Store.Node page = store.addItem(b.objectId, file.itemId, "pages", pg);
        page.props.put("sequence", Long.parseLong(page.itemId));
        store.addToList(b.objectId, "", "pages", page.itemId);
        Map<String, Object> c = new HashMap<>();
        c.put("first_page", page.itemId);
        c.put("page_count", 1L);
        c.put("total_page_count", 1L);
        c.put("converted_page_count", 1L);
        store.update(file, c);
        store.set(b, "total_pages", b.num("total_pages") + 1);
        if (!r.options.optBoolean("supress_feed", false)) {
            Map<String, Object> f = new HashMap<>();
            f.put("file", file.itemId);
            f.put("file_name", name);
            f.put("first_page", page.itemId);
            f.put("files_count", 1L);
            f.put("pages_count", 1);
            List<String> files = new ArrayList<>();
            files.add(file.itemId);
            f.put("files", files);
            server.addFeed(b, 200, me, f, feedId);
        }
        return file;
    }

    /** The page type (Constants' PAGE_TYPE_*) of a page made from this kind of file, or -1 if not known. */
    private static int pageType(String kind) {
        switch (kind == null ? "" : kind) {
            case "whiteboard":
                return 0;
            case "image":
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
                return 10;
            case "web":
            case "html":
                return 20;
            case "video":
            case "mp4":
                return 30;
            case "audio":
                return 40;
            case "pdf":
                return 50;
            case "url":
                return 60;
            case "note":
                return 70;
            default:
                return -1;
        }
    }

    private Store.Node fileFor(Store.Node b, String id) throws Fail {
        Store.Node f = id == null ? null : store.node(b.objectId, id);
        if (f == null || !"files".equals(f.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such file");
        }
        return f;
    }

    /** A public link to some files, pages and folders of a binder: its view url and its download url. */
    private Reply publicUrl(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        for (String id : r.strings("files")) {
            fileFor(b, id);
        }
        for (String id : r.strings("pages")) {
            pageFor(b, id);
        }
        for (String id : r.strings("folders")) {
            folderId(b, id);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        return later(obj("url", domainUrl + "/view/" + token,
                "download_url", domainUrl + "/board/" + b.objectId + "/download?d=&t=" + token));
    }

    private Reply renameFile(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node file = fileFor(b, r.itemId);
        Map<String, Object> c = new HashMap<>();
        c.put("name", r.has("new_name") ? r.str("new_name") : r.str("name"));
        c.put("updated_time", store.now());
        store.update(file, c);
        Map<String, Object> f = new HashMap<>();
        f.put("file", file.itemId);
        f.put("file_name", file.str("name"));
        server.addFeed(b, 270, myself(b), f);
        return later(null);
    }

    private Reply deleteFiles(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        List<Store.Node> files = new ArrayList<>();
        for (String id : r.strings("files")) {
            files.add(fileFor(b, id));
        }
        for (Store.Node file : files) {
            for (Store.Node page : store.items(b.objectId, file.itemId, "pages")) {
                page.props.put("is_deleted", true);
                store.delete(page);
            }
            file.props.put("is_deleted", true);
            store.delete(file);
            Map<String, Object> f = new HashMap<>();
            f.put("file", file.itemId);
            f.put("file_name", file.str("name"));
            server.addFeed(b, 250, myself(b), f);
        }
        return later(null);
    }

    private Reply fileExists(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        String parent = "";
        String given = r.str("parent_folder_id");
        if (given != null) {
            Store.Node f = store.node(b.objectId, given);
            parent = f != null && "folders".equals(f.parentList) ? f.itemId : "";
        }
        boolean exists = store.find(b.objectId, parent, "files", "name", r.str("name")) != null;
        return later(obj("is_exist", exists));
    }

    // ================================================================ categories, contacts, tags

    private Reply createCategory(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Map<String, Object> p = new HashMap<>();
        p.put("name", r.has("category_name") ? r.str("category_name") : "");
        p.put("category_type", 10); // UserCategoryType.REAL: a category the user made
        p.put("created_time", store.now());
        Store.Node c = store.addItem(userId, "", "categories", p);
        c.props.put("sequence", Long.parseLong(c.itemId));
        return later(obj("category_id", c.itemId));
    }

    private Store.Node category(String id) throws Fail {
        Store.Node c = id == null ? null : store.node(userId, id);
        if (c == null || !"categories".equals(c.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such category");
        }
        return c;
    }

    private Reply assignCategory(Req r) throws Fail, JSONException {
        Store.Node ub = ownUserBoard(r, r.itemId);
        String id = r.str("category_id");
        Store.Node neu = id == null || id.isEmpty() || "0".equals(id) ? null : category(id);
        Store.Node old = ub.str("category") == null ? null : store.node(userId, ub.str("category"));
        store.set(ub, "category", neu == null ? null : neu.itemId);
        if (old != null) {
            store.touch(old);
        }
        if (neu != null) {
            store.touch(neu);
        }
        return later(null);
    }

    private Reply renameCategory(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        store.set(category(r.itemId), "name", r.has("category_name") ? r.str("category_name") : "");
        return later(null);
    }

    private Reply deleteCategory(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node c = category(r.str("category_id"));
        for (Store.Node ub : store.items(userId, "", "boards")) {
            if (c.itemId.equals(ub.str("category"))) {
                store.set(ub, "category", null);
            }
        }
        store.delete(c);
        return later(null);
    }

    private Reply addContact(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        String uid = r.has("contact_user_id") ? r.str("contact_user_id") : server.userIdByEmail(r.str("email"));
        Store.Node existing = uid == null ? null : store.find(userId, "", "contacts", "user_id", uid);
        if (existing != null) {
            return later(obj("item_id", existing.itemId));
        }
        Map<String, Object> p = new HashMap<>();
        p.put("created_time", store.now());
        p.put("status", uid == null ? 400 : 300);
        if (uid != null) {
            p.put("user_id", uid);
        } else {
            if (!r.has("email")) {
                throw new Fail(ERROR_INVALID_REQUEST, "no contact given");
            }
            p.put("email", r.str("email"));
            p.put("first_name", r.has("first_name") ? r.str("first_name") : "");
            p.put("last_name", r.has("last_name") ? r.str("last_name") : "");
            p.put("name", Server.fullName(r.str("first_name"), r.str("last_name"), r.str("email")));
        }
        Store.Node c = store.create(userId, store.nextId());
        c.props.putAll(p);
        c.props.put("sequence", Long.parseLong(c.itemId));
        if (uid != null) {
            store.link(c, server.user(uid));
        }
        store.attach(c, "", "contacts");
        return later(obj("item_id", c.itemId));
    }

    private Reply deleteContact(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node c = store.node(userId, r.str("contact_id"));
        if (c == null || !"contacts".equals(c.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such contact");
        }
        c.props.put("is_deleted", true);
        store.delete(c);
        return later(null);
    }

    private Reply createUserTags(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        JSONArray tags = r.data.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            Object o = tags.opt(i);
            JSONObject tag = o instanceof JSONObject ? (JSONObject) o : new JSONObject(String.valueOf(o));
            Store.Node existing = store.find(userId, "", "tags", "key", tag.optString("key"));
            if (existing != null) {
                store.set(existing, "value", tag.optString("value"));
            } else {
                Map<String, Object> p = new HashMap<>();
                p.put("key", tag.optString("key"));
                p.put("value", tag.optString("value"));
                store.addItem(userId, "", "tags", p);
            }
        }
        return later(null);
    }

    private Store.Node userTag(String id) throws Fail {
        Store.Node t = id == null ? null : store.node(userId, id);
        if (t == null || !"tags".equals(t.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such tag");
        }
        return t;
    }

    private Reply updateUserTag(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node t = userTag(r.itemId);
        Map<String, Object> c = new HashMap<>();
        if (r.has("key")) {
            c.put("key", r.str("key"));
        }
        c.put("value", r.has("value") ? r.str("value") : "");
        store.update(t, c);
        return later(null);
    }

    private Reply deleteUserTag(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        store.delete(userTag(r.str("usertag_id")));
        return later(null);
    }

    // ================================================================ meets

    private Reply scheduleMeet(Req r) throws Fail, JSONException {
        requireLogin();
        String topic = r.str("topic");
        Map<String, Object> props = new HashMap<>();
        props.put("is_meet", true);
        props.put("meet_topic", topic);
        props.put("meet_status", 10);
        meetProps(r, props);
        Store.Node ub = server.createBoard(userId, topic, props);
        server.assignMeetKey(server.board(ub.str("board_id")));
        store.addToList(userId, "", "meets", ub.itemId);
        return later(obj("id", ub.itemId, "board_id", ub.str("board_id")));
    }

    /** The user's own meet room: a meet binder named by the topic, kept in the user's "personal_room". */
    private Reply createPersonalRoom(Req r) throws Fail, JSONException {
        requireLogin();
        Map<String, Object> props = new HashMap<>();
        props.put("is_meet", true);
        props.put("meet_status", 10);
        props.put("is_flexible", r.data.optBoolean("is_flexible"));
        meetProps(r, props);
        Store.Node ub = server.createBoard(userId, r.str("topic"), props);
        String key = server.assignMeetKey(server.board(ub.str("board_id")));
        Store.Node me = server.user(userId);
        me.props.put("personal_room", ub.itemId);
        store.event(userId, "", obj("name", "USER_LOCAL_UPDATED"));
        return later(obj("meet_session_key", key));
    }

    private static void meetProps(Req r, Map<String, Object> props) {
        String[][] keys = {{"topic", "meet_topic"}, {"timezone", "meet_timezone"}, {"agenda", "meet_agenda"},
                {"scheduled_start_time", "scheduled_start_time"}, {"scheduled_end_time", "scheduled_end_time"},
                {"auto_recording", "auto_recording"}, {"rrule", "rrule"}, {"exdate", "exdate"},
                {"original_board_id", "meet_original_board_id"}, {"host_video_on", "host_video_on"},
                {"participant_video_on", "participant_video_on"},
                {"mute_participants_upon_entry", "mute_participants_upon_entry"}};
        for (String[] k : keys) {
            if (r.has(k[0])) {
                props.put(k[1], r.data.opt(k[0]));
            }
        }
        if (r.has("topic")) {
            props.put("name", r.str("topic"));
        }
        if (r.has("rrule")) {
            props.put("is_recurring_meet", !r.str("rrule").isEmpty());
        }
    }

    private Reply updateMeet(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireOwner(b);
        Map<String, Object> props = new HashMap<>();
        meetProps(r, props);
        props.put("updated_time", store.now());
        store.update(b, props);
        store.event(b.objectId, "", obj("name", "BOARD_UPDATED"));
        // each member's meets list hears of the change (an open meet list refreshes on it)
        for (Store.Node m : server.members(b.objectId)) {
            Store.Node ub = server.userBoard(m.str("user_id"), b.objectId);
            if (ub != null) {
                store.touchInList(m.str("user_id"), "", "meets", ub.itemId);
            }
        }
        return later(null);
    }

    /** The user's user board of the meet with this key, or null. */
    private Store.Node meetByKey(String key) {
        Store.Node b = server.boardByMeetKey(key);
        return b == null ? null : server.userBoard(userId, b.objectId);
    }

    private Reply queryMeet(Req r) throws Fail, JSONException {
        requireLogin();
        Store.Node ub = meetByKey(r.str("meet_key"));
        if (ub == null) {
            throw new Fail(ERROR_NOT_FOUND, "no meet with this key");
        }
        return later(obj("id", ub.itemId, "board_id", ub.str("board_id")));
    }

    /** The binder of the meet (or meet room) with this number, before joining it. */
    private Reply meetRoom(Req r) throws Fail, JSONException {
        requireLogin();
        return later(obj("board_id", boardByMeetKey(r.str("meet_key")).objectId));
    }

    private Reply readMeetInfo(Req r) throws Fail, JSONException {
        requireLogin();
        Store.Node ub = meetByKey(r.str("session_key"));
        if (ub == null) {
            throw new Fail(ERROR_NOT_FOUND, "no meet with this key");
        }
        return later(obj("meet_status", readRaw(ub, "meet_status"), "name", readRaw(ub, "meet_topic")));
    }

    private Reply meetsBetween(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        long from = r.data.optLong("from_timestamp", Long.MIN_VALUE);
        long to = r.data.optLong("to_timestamp", Long.MAX_VALUE);
        JSONArray meets = new JSONArray();
        for (Store.Node ub : store.items(userId, "", "boards")) {
            Object start = readRaw(ub, "scheduled_start_time");
            if (Store.toBool(readRaw(ub, "is_meet")) && start instanceof Number
                    && ((Number) start).longValue() >= from && ((Number) start).longValue() <= to) {
                meets.put(obj("id", ub.itemId));
            }
        }
        return later(obj("meets", meets));
    }

    private Reply leaveByUserBoard(Req r) throws Fail, JSONException {
        Store.Node ub = ownUserBoard(r, r.str("userboard_id"));
        Store.Node b = server.board(ub.str("board_id"));
        Store.Node m = b == null ? null : server.member(b.objectId, userId);
        if (m != null) {
            Map<String, Object> p = new HashMap<>();
            List<String> effected = new ArrayList<>();
            effected.add(m.itemId);
            p.put("effected_users", effected);
            server.addFeed(b, 501, m, p);
            server.removeMember(b, m);
        } else {
            store.delete(ub);
        }
        return later(null);
    }

    /** Sets a property of the user's user board of a binder (data "board_id"), and its has_ flag. */
    private Reply userBoardOfBoard(Req r, String key, Object value, String flag) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node ub = server.userBoard(userId, r.str("board_id"));
        if (ub == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such user board");
        }
        Map<String, Object> c = new HashMap<>();
        c.put(key, value);
        c.put(flag, value != null);
        store.update(ub, c);
        return later(null);
    }

    private Reply rsvp(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        int status = r.data.optInt("rsvp_status", 0);
        store.set(myself(b), "rsvp_status", status);
        Store.Node ub = server.userBoard(userId, b.objectId);
        if (ub != null) {
            store.set(ub, "rsvp_status", status);
        }
        store.event(b.objectId, "", obj("name", "MEET_RSVP_STATUS_UPDATED"));
        return later(null);
    }

    // ================================================================ presence

    private static final String[] PRESENCE_KEYS = {"presence_status", "presence_message", "ooo_start_time",
            "ooo_end_time", "ooo_message", "ooo_backup_user_id"};

    /** The presence statuses the server gives by itself: a user signed in, and one with no session. */
    static final int PRESENCE_ONLINE = 100;
    static final int PRESENCE_OFFLINE = 300;

    /**
     * A user's presence as the server reports it: while he has a signed-in session, the status he
     * set (online when he set none); with none, offline.
     */
    private JSONObject presenceOf(String uid) throws JSONException {
        Store.Node u = server.user(uid);
        JSONObject o = obj("user_id", uid);
        if (u != null) {
            for (String k : PRESENCE_KEYS) {
                if (u.get(k) != null) {
                    o.put("ooo_backup_user_id".equals(k) ? "ooo_backup_user" : k, u.get(k));
                }
            }
            o.put("presence_status", !server.signedIn(uid) ? PRESENCE_OFFLINE
                    : u.get("presence_status") != null ? u.get("presence_status") : PRESENCE_ONLINE);
            o.put("updated_time", u.num("presence_updated_time"));
        }
        return o;
    }

    private Reply queryPresence(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        JSONArray contacts = new JSONArray();
        for (String uid : r.strings("user_ids")) {
            if (server.user(uid) != null) {
                contacts.put(presenceOf(uid));
            }
        }
        JSONObject data = obj("contacts", contacts);
        return r.data.optBoolean("only_query_local", false) ? now(data) : later(data);
    }

    private Reply updatePresence(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node me = server.user(userId);
        Map<String, Object> c = new HashMap<>();
        for (String k : PRESENCE_KEYS) {
            if (r.data.has(k)) {
                c.put(k, r.data.isNull(k) ? null : r.data.opt(k));
            }
        }
        c.put("presence_updated_time", store.now());
        store.update(me, c);
        presenceChanged(userId);
        return later(null);
    }

    /** Tells every presence subscriber the user's presence. */
    private void presenceChanged(String uid) {
        try {
            store.event(PRESENCE, "", obj("contacts", new JSONArray().put(presenceOf(uid))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object id presence changes are told under (every presence subscriber hears them). */
    static final String PRESENCE = "presence";

    // ================================================================ pages

    private Store.Node pageFor(Store.Node b, String id) throws Fail {
        Store.Node p = id == null ? null : store.node(b.objectId, id);
        if (p == null || !"pages".equals(p.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such page");
        }
        return p;
    }

    private void pageChanged(Store.Node b, Store.Node page) throws JSONException {
        store.set(page, "updated_time", store.now());
        store.event(b.objectId, page.itemId, obj("name", "PAGE_UPDATED"));
    }

    private Reply updatePage(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node page = pageFor(b, r.itemId);
        store.update(page, changes(r.data));
        pageChanged(b, page);
        return later(null);
    }

    private Reply createElement(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node page = pageFor(b, r.itemId);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("svg_tag", r.has("svg_tag") ? r.str("svg_tag") : "");
        if (r.has("type")) {
            p.put("svg_tag_type", r.data.opt("type"));
        }
        p.put("creator", myself(b).itemId);
        p.put("created_time", now);
        p.put("updated_time", now);
        Store.Node e = store.addItem(b.objectId, page.itemId, "elements", p);
        page.props.put("elements_count", (long) store.list(b.objectId, page.itemId, "elements").size());
        page.props.put("has_vector", true);
        pageChanged(b, page);
        return later(obj("item_id", e.itemId, "element_id", e.itemId));
    }

    private Reply updateElement(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node e = r.itemId == null ? null : store.node(b.objectId, r.itemId);
        if (e == null || !"elements".equals(e.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such element");
        }
        Map<String, Object> c = new HashMap<>();
        if (r.has("svg_tag")) {
            c.put("svg_tag", r.str("svg_tag"));
        }
        if (r.has("resource_names")) {
            c.put("resource_names", r.strings("resource_names"));
        }
        c.put("updated_time", store.now());
        store.update(e, c);
        pageChanged(b, store.node(b.objectId, e.parentItem));
        return later(obj("item_id", e.itemId));
    }

    private Reply deleteElements(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node page = pageFor(b, r.itemId);
        for (String id : r.strings("elements")) {
            Store.Node e = store.node(b.objectId, id);
            if (e == null || !page.itemId.equals(e.parentItem) || !"elements".equals(e.parentList)) {
                throw new Fail(ERROR_NOT_FOUND, "no such element");
            }
            e.props.put("is_deleted", true);
            store.delete(e);
        }
        page.props.put("elements_count", (long) store.list(b.objectId, page.itemId, "elements").size());
        pageChanged(b, page);
        return later(null);
    }

    private Reply createPageComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node page = pageFor(b, r.itemId);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("text", r.has("text") ? r.str("text") : "");
        if (r.has("path")) {
            p.put("has_media", true);
            p.put("media_path", r.str("path"));
            p.put("media_duration", r.data.optLong("duration", 0));
        }
        if (r.has("mentioned_user_ids")) {
            p.put("mentioned_user_ids", r.strings("mentioned_user_ids"));
        }
        p.put("actor", myself(b).itemId);
        p.put("binder_id", b.objectId);
        p.put("page", page.itemId);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("is_server_comment", true);
        // a comment given a position (index_x, index_y) is pinned there, numbered on its page
        boolean positioned = r.has("index_x") || r.has("index_y");
        String list = positioned ? "page_position_comments" : "page_comments";
        if (positioned) {
            p.put("x", r.data.optLong("index_x", 0));
            p.put("y", r.data.optLong("index_y", 0));
            p.put("position_comment_index", page.num("position_comments_count") + 1);
        }
        Store.Node c = store.addItem(b.objectId, page.itemId, list, p);
        page.props.put(positioned ? "position_comments_count" : "comments_count",
                (long) store.list(b.objectId, page.itemId, list).size());
        Map<String, Object> f = new HashMap<>();
        f.put("page_comment", c.itemId);
        f.put("first_page", page.itemId);
        f.put("file", page.str("file"));
        Store.Node feed = server.addFeed(b, 260, myself(b), f);
        if (page.str("file") != null) {
            store.addToList(b.objectId, page.str("file"), "file_activities", feed.itemId);
        }
        pageChanged(b, page);
        return later(obj("comment_id", c.itemId, "item_id", c.itemId));
    }

    private Store.Node pageComment(Store.Node b, String id) throws Fail {
        Store.Node c = id == null ? null : store.node(b.objectId, id);
        if (c == null || !("page_comments".equals(c.parentList) || "page_position_comments".equals(c.parentList))) {
            throw new Fail(ERROR_NOT_FOUND, "no such comment");
        }
        Store.Node me = myself(b);
        if (!me.itemId.equals(c.str("actor")) && me.num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "not your comment");
        }
        return c;
    }

    private Reply updatePageComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node c = pageComment(b, r.itemId);
        Map<String, Object> p = new HashMap<>();
        if (r.has("text")) {
            p.put("text", r.str("text"));
        }
        if (r.has("mentioned_user_ids")) {
            p.put("mentioned_user_ids", r.strings("mentioned_user_ids"));
        }
        if (r.has("index_x")) {
            p.put("x", r.data.optLong("index_x", 0));
        }
        if (r.has("index_y")) {
            p.put("y", r.data.optLong("index_y", 0));
        }
        p.put("is_modified", true);
        p.put("updated_time", store.now());
        store.update(c, p);
        return later(null);
    }

    private Reply deletePageComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node page = pageFor(b, r.itemId);
        Store.Node c = pageComment(b, r.str("comment_id"));
        c.props.put("is_deleted", true);
        String list = c.parentList;
        store.delete(c);
        page.props.put("page_comments".equals(list) ? "comments_count" : "position_comments_count",
                (long) store.list(b.objectId, page.itemId, list).size());
        Map<String, Object> f = new HashMap<>();
        f.put("page_comment", c.itemId);
        f.put("first_page", page.itemId);
        server.addFeed(b, 262, myself(b), f);
        pageChanged(b, page);
        return later(null);
    }

    // ================================================================ signature files

    static final int SIGNATURE_PREPARING = 10;
    static final int SIGNATURE_IN_PROGRESS = 20;
    static final int SIGNATURE_COMPLETED = 30;
    static final int SIGNATURE_DECLINED = 40;

    private Store.Node signatureFor(Store.Node b, String id) throws Fail {
        Store.Node s = id == null ? null : store.node(b.objectId, id);
        if (s == null || !"signatures".equals(s.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such signature file");
        }
        return s;
    }

    /** The signee of a signature file for a user (by id) or an email, or null. */
    private Store.Node signeeOf(Store.Node signature, String uid, String email) {
        for (Store.Node signee : store.items(signature.objectId, signature.itemId, "signee")) {
            if ((uid != null && uid.equals(signee.str("user_id")))
                    || (email != null && email.equalsIgnoreCase(signee.str("email")))) {
                return signee;
            }
        }
        return null;
    }

    /** A signature file made from a file: its own copy of the file's pages, to be prepared. */
    private Reply createSignature(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node original = fileFor(b, r.str("original_file"));
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        String name = r.has("new_file_name") ? r.str("new_file_name") : original.str("name");
        p.put("name", name);
        p.put("file_name", name);
        p.put("original_file", original.itemId);
        p.put("creator", myself(b).itemId);
        p.put("status", SIGNATURE_PREPARING);
        p.put("created_time", now);
        p.put("updated_time", now);
        Store.Node signature = store.addItem(b.objectId, "", "signatures", p);
        signature.props.put("sequence", Long.parseLong(signature.itemId));
        store.ensureList(b.objectId, signature.itemId, "signee");
        for (Store.Node page : store.items(b.objectId, original.itemId, "pages")) {
            Map<String, Object> pg = new HashMap<>(page.props);
            pg.put("file", signature.itemId);
            pg.put("created_time", now);
            pg.put("updated_time", now);
            if (!r.data.optBoolean("copy_annotations", false)) {
                pg.remove("elements_count");
                pg.remove("has_vector");
            }
            Store.Node copy = store.addItem(b.objectId, signature.itemId, "pages", pg);
            copy.props.put("sequence", Long.parseLong(copy.itemId));
        }
        signature.props.put("page_count", (long) store.list(b.objectId, signature.itemId, "pages").size());
        return later(obj("signature_id", signature.itemId));
    }

    /** The signee of a user or an email, read from the signature file the core holds. */
    private Reply getSignee(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signee = signeeOf(signatureFor(b, r.itemId), r.str("user_id"), r.str("email"));
        if (signee == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such signee");
        }
        return now(obj("signee_id", signee.itemId));
    }

    /** Adds a signer (a member of the binder, by user id or email) while the file is prepared. */
    private Reply createSignee(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node signature = signatureFor(b, r.itemId);
        if (signature.num("status") != SIGNATURE_PREPARING) {
            throw new Fail(ERROR_CONFLICT, "the signature file is no longer prepared");
        }
        String uid = r.has("user_id") ? r.str("user_id") : server.userIdByEmail(r.str("email"));
        return later(obj("signee_id", addSignee(b, signature, uid).itemId));
    }

    /** The signee that a request names (its item), which must be the logged-in user's own. */
    private Store.Node ownSignee(Req r) throws Fail {
        Store.Node b = boardFor(r.objectId);
        Store.Node signee = store.node(b.objectId, r.itemId);
        if (signee == null || !"signee".equals(signee.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such signer");
        }
        if (!userId.equals(signee.str("user_id"))) {
            throw new Fail(ERROR_PERMISSION, "not this signer");
        }
        return signee;
    }

    /** The order in which a prepared file's signers sign: its signee list in the order given (its creator). */
    private Reply reorderSignees(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signature = signatureFor(b, r.itemId);
        if (!myself(b).itemId.equals(signature.str("creator"))) {
            throw new Fail(ERROR_PERMISSION, "only the file's creator orders its signers");
        }
        List<Store.Node> order = new ArrayList<>();
        for (String id : r.strings("signees")) {
            Store.Node signee = store.node(b.objectId, id);
            if (signee == null || !signature.itemId.equals(signee.parentItem) || !"signee".equals(signee.parentList)) {
                throw new Fail(ERROR_NOT_FOUND, "no such signer of this file");
            }
            order.add(signee);
        }
        for (Store.Node signee : order) {
            store.move(signee, null);
        }
        store.touch(signature);
        return later(null);
    }

    /** Adds signers (data "signees": each a user id or an email) while the file is prepared. */
    private Reply createSignees(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node signature = signatureFor(b, r.itemId);
        if (signature.num("status") != SIGNATURE_PREPARING) {
            throw new Fail(ERROR_CONFLICT, "the signature file is no longer prepared");
        }
        JSONArray signees = r.data.optJSONArray("signees");
        for (int i = 0; signees != null && i < signees.length(); i++) {
            JSONObject s = signees.getJSONObject(i);
            String uid = s.has("user_id") ? s.getString("user_id") : server.userIdByEmail(s.optString("email"));
            addSignee(b, signature, uid);
        }
        return later(null);
    }

    /** A signature file renamed, numbered, or set to be signed in order (its creator). */
    private Reply updateSignature(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signature = signatureFor(b, r.itemId);
        if (!myself(b).itemId.equals(signature.str("creator"))) {
            throw new Fail(ERROR_PERMISSION, "only the file's creator changes it");
        }
        Map<String, Object> c = new HashMap<>();
        for (String k : new String[]{"name", "order_number"}) {
            if (r.has(k)) {
                c.put(k, r.str(k));
            }
        }
        c.put("sign_by_order", r.data.optBoolean("sign_by_order", false));
        c.put("updated_time", store.now());
        store.update(signature, c);
        return later(null);
    }

    /** A signature file deleted, with its pages (its creator, or the binder's owner). */
    private Reply deleteSignature(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signature = signatureFor(b, r.str("signature_id"));
        Store.Node me = myself(b);
        if (!me.itemId.equals(signature.str("creator")) && me.num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "only the file's creator deletes it");
        }
        for (Store.Node page : store.items(b.objectId, signature.itemId, "pages")) {
            page.props.put("is_deleted", true);
            store.delete(page);
        }
        signature.props.put("is_deleted", true);
        store.delete(signature);
        return later(null);
    }

    /** The signer of a user (a member of the binder), added once. */
    private Store.Node addSignee(Store.Node b, Store.Node signature, String uid) throws Fail {
        Store.Node member = uid == null ? null : server.member(b.objectId, uid);
        if (member == null) {
            throw new Fail(ERROR_NOT_FOUND, "the signer is not in this binder");
        }
        Store.Node signee = signeeOf(signature, uid, null);
        if (signee == null) {
            long now = store.now();
            Map<String, Object> p = new HashMap<>();
            p.put("user_id", uid);
            p.put("actor", member.itemId);
            p.put("current_signature", signature.itemId);
            p.put("is_submitted", false);
            p.put("elements_count", 0L);
            p.put("submitted_elements_count", 0L);
            p.put("created_time", now);
            p.put("updated_time", now);
            signee = store.addItem(b.objectId, signature.itemId, "signee", p);
            signee.props.put("sequence", Long.parseLong(signee.itemId));
            store.touch(signature);
        }
        return signee;
    }

    /** Sends a prepared file out for signing (its creator, once it has a signer). */
    private Reply startSignature(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signature = signatureFor(b, r.itemId);
        if (!myself(b).itemId.equals(signature.str("creator"))) {
            throw new Fail(ERROR_PERMISSION, "only the file's creator starts the signing");
        }
        if (signature.num("status") != SIGNATURE_PREPARING) {
            throw new Fail(ERROR_CONFLICT, "the signing is already started");
        }
        if (store.list(b.objectId, signature.itemId, "signee").isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "the signature file has no signer");
        }
        signatureStatus(b, signature, SIGNATURE_IN_PROGRESS);
        Store.Node flow = flowFor(b, signature);
        track(b, flow, creatorOf(b, signature));
        for (Store.Node signee : store.items(b.objectId, signature.itemId, "signee")) {
            track(b, flow, signee.str("user_id"));
        }
        return later(null);
    }

    /**
     * A signer declines a file out for signing, with a message: the file is declined, and the
     * signer has submitted no fields (read as declined).
     */
    private Reply declineSignature(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signature = signatureFor(b, r.itemId);
        Store.Node signee = signeeOf(signature, userId, null);
        if (signee == null) {
            throw new Fail(ERROR_PERMISSION, "not a signer of this file");
        }
        if (signature.num("status") != SIGNATURE_IN_PROGRESS) {
            throw new Fail(ERROR_CONFLICT, "the file is not out for signing");
        }
        Map<String, Object> c = new HashMap<>();
        c.put("msg", r.has("message") ? r.str("message") : "");
        c.put("is_submitted", true);
        c.put("updated_time", store.now());
        store.update(signee, c);
        signatureStatus(b, signature, SIGNATURE_DECLINED);
        return later(null);
    }

    /** A signature field placed on a page (of a signature file being prepared). */
    private Reply createSignatureElement(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node page = pageFor(b, r.itemId);
        Map<String, Object> p = new HashMap<>();
        p.put("svg_tag", r.has("svg_tag") ? r.str("svg_tag") : "");
        p.put("svg_tag_type", r.data.optInt("type"));
        p.put("creator", myself(b).itemId);
        p.put("created_time", store.now());
        Store.Node element = store.addItem(b.objectId, page.itemId, "elements", p);
        return later(obj("element_id", element.itemId));
    }

    private Store.Node signatureElement(Store.Node b, String id) throws Fail {
        Store.Node e = id == null ? null : store.node(b.objectId, id);
        if (e == null || !"elements".equals(e.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such signature field");
        }
        return e;
    }

    /** The field is given to a signer of the file: one more of that signer's fields. */
    private Reply assignSignatureElement(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node element = signatureElement(b, r.itemId);
        Store.Node signee = r.str("signee_id") == null ? null : store.node(b.objectId, r.str("signee_id"));
        if (signee == null || !"signee".equals(signee.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such signer");
        }
        store.set(element, "element_signature_signee", signee.itemId);
        store.set(signee, "elements_count", signee.num("elements_count") + 1);
        return later(null);
    }

    /** The signer fills in one of their fields (the signed drawing, and whether it is signed), or clears it. */
    private Reply signSignatureElement(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node element = signatureElement(b, r.itemId);
        Store.Node signee = store.node(b.objectId, element.str("element_signature_signee"));
        if (signee == null || !userId.equals(signee.str("user_id"))) {
            throw new Fail(ERROR_PERMISSION, "not a field of this signer");
        }
        Map<String, Object> c = new HashMap<>();
        if (r.has("svg_tag")) {
            c.put("svg_tag", r.str("svg_tag"));
        }
        c.put("is_signed", r.data.optBoolean("is_signed", r.has("svg_tag")));
        c.put("updated_time", store.now());
        store.update(element, c);
        // the sign file that holds the field (file → page → field) is updated too
        store.touch(store.node(b.objectId, store.node(b.objectId, element.parentItem).parentItem));
        return later(null);
    }

    /** The signer sends their signed fields; the file is signed once every signer has. */
    private Reply submitSignature(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node signature = signatureFor(b, r.itemId);
        Store.Node signee = signeeOf(signature, userId, null);
        if (signee == null) {
            throw new Fail(ERROR_PERMISSION, "not a signer of this file");
        }
        if (signature.num("status") != SIGNATURE_IN_PROGRESS) {
            throw new Fail(ERROR_CONFLICT, "the file is not out for signing");
        }
        Map<String, Object> c = new HashMap<>();
        c.put("is_submitted", true);
        c.put("submitted_elements_count", signee.num("elements_count"));
        c.put("updated_time", store.now());
        store.update(signee, c);
        boolean all = true;
        for (Store.Node s : store.items(b.objectId, signature.itemId, "signee")) {
            all &= Store.toBool(s.get("is_submitted"));
        }
        if (all) {
            signatureStatus(b, signature, SIGNATURE_COMPLETED);
        }
        return later(null);
    }

    private void signatureStatus(Store.Node b, Store.Node signature, int status) {
        Map<String, Object> c = new HashMap<>();
        c.put("status", status);
        c.put("updated_time", store.now());
        store.update(signature, c);
        Map<String, Object> f = new HashMap<>();
        f.put("feed_signature_file", signature.itemId);
        f.put("signature_status", status);
        flowChanged(b, signature, server.addFeed(b, 1200, myself(b), f));
    }

    // ================================================================ transactions

    static final int STEP_INITIAL = 0;
    static final int STEP_COMPLETED = 20;
    static final int TRANSACTION_ACTIVE = 10;
    static final int TRANSACTION_COMPLETED = 30;

    private static boolean stepFinished(Store.Node step) {
        long s = step.num("status");
        return s == 20 || s == 30 || s == 40;
    }

    /** A transaction with its steps, each assigned to a member; the first steps in order wait on them. */
    private Reply createTransaction(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        JSONArray steps = r.data.optJSONArray("steps");
        List<Map<String, Object>> stepProps = new ArrayList<>();
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Map<String, Object> p = new HashMap<>();
            if (step.has("assignee_user_id")) {
                Store.Node m = server.member(b.objectId, step.getString("assignee_user_id"));
                if (m == null) {
                    throw new Fail(ERROR_NOT_FOUND, "the assignee is not in this binder");
                }
                p.put("assignee", m.itemId);
            }
            p.put("actions", step.optString("actions", "[]"));
            p.put("action_style", step.optInt("action_style"));
            p.put("order_number", step.optString("order_number", "0"));
            stepProps.add(p);
        }
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        for (String k : new String[]{"title", "sub_title"}) {
            p.put(k, r.has(k) ? r.str(k) : "");
        }
        p.put("type", r.data.optInt("type"));
        p.put("expiration_date", r.data.optLong("expiration_date"));
        p.put("status", r.data.optInt("status", TRANSACTION_ACTIVE));
        p.put("creator", myself(b).itemId);
        p.put("created_time", now);
        p.put("updated_time", now);
        Store.Node transaction = store.addItem(b.objectId, "", "transactions", p);
        transaction.props.put("sequence", Long.parseLong(transaction.itemId));
        store.ensureList(b.objectId, transaction.itemId, "transaction_references");
        for (Map<String, Object> sp : stepProps) {
            sp.put("status", STEP_INITIAL);
            sp.put("created_time", now);
            Store.Node step = store.addItem(b.objectId, transaction.itemId, "steps", sp);
            step.props.put("sequence", Long.parseLong(step.itemId));
            store.ensureList(b.objectId, step.itemId, "action_logs");
        }
        advance(transaction);
        return later(obj("transaction_id", transaction.itemId));
    }

    /** The base object type of a flow, by the list its base item is in (as BinderFlow.getBaseObject reads it). */
    private static final Map<String, Integer> FLOW_BASE_TYPES = new HashMap<>();
    static {
        FLOW_BASE_TYPES.put("comments", 10);
        FLOW_BASE_TYPES.put("pages", 20);
        FLOW_BASE_TYPES.put("page_position_comments", 30);
        FLOW_BASE_TYPES.put("todos", 40);
        FLOW_BASE_TYPES.put("signatures", 50);
        FLOW_BASE_TYPES.put("files", 70);
        FLOW_BASE_TYPES.put("transactions", 80);
    }

    /** The flow of a binder's item (made on first ask), whose base object is the item. */
    private Reply flowOf(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node item = r.str("item_id") == null ? null : store.node(b.objectId, r.str("item_id"));
        if (item == null || !FLOW_BASE_TYPES.containsKey(item.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no flow for that item");
        }
        Store.Node flow = flowFor(b, item);
        return later(obj("flow_id", flow.itemId));
    }

    private Store.Node flowFor(Store.Node b, Store.Node item) {
        Store.Node flow = store.find(b.objectId, "", "flows", "base_object", item.itemId);
        if (flow == null) {
            Map<String, Object> p = new HashMap<>();
            p.put("base_object", item.itemId);
            p.put("base_object_type", FLOW_BASE_TYPES.get(item.parentList));
            p.put("board_id", b.objectId);
            p.put("created_time", store.now());
            p.put("updated_time", store.now());
            flow = store.addItem(b.objectId, "", "flows", p);
            flow.props.put("sequence", Long.parseLong(flow.itemId));
        }
        return flow;
    }

    /** The user who made a binder's item (its creator, or a comment's actor), or null. */
    private String creatorOf(Store.Node b, Store.Node item) {
        return memberUser(b, item.str(item.get("creator") != null ? "creator" : "actor"));
    }

    /**
     * Puts a binder's flow in a user's tracking list ("user_flows", once): a flow the user made, has
     * a step of, replied in or bookmarked. The entry reads through to the flow (its updated time,
     * the time of its last activity), so a change of the flow updates it. To-dos and transactions
     * keep their own lists, and the tracking list shows no row for them.
     */
    private void track(Store.Node b, Store.Node flow, String uid) {
        long type = flow.num("base_object_type");
        if (type == 40 || type == 80 || uid == null || server.member(b.objectId, uid) == null
                || trackedEntry(uid, flow) != null) {
            return;
        }
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("user_flow_board", b.objectId);
        p.put("user_flow_board_id", b.objectId);
        p.put("user_flow_flow", flow.itemId);
        p.put("created_time", now);
        p.put("is_bookmarked", false);
        store.link(store.addItem(uid, "", "user_flows", p), flow);
    }

    /** The user's entry of the flow in their tracking list, or null. */
    private Store.Node trackedEntry(String uid, Store.Node flow) {
        return store.find(uid, "", "user_flows", "user_flow_flow", flow.itemId);
    }

    /** The user of a binder's member (by the member's item id), or null. */
    private String memberUser(Store.Node b, String memberId) {
        Store.Node m = memberId == null ? null : store.node(b.objectId, memberId);
        return m == null ? null : m.str("user_id");
    }

    /** The flow of an item (if it has one) has a new activity: the item's feed. */
    private void flowChanged(Store.Node b, Store.Node item, Store.Node feed) {
        Store.Node flow = store.find(b.objectId, "", "flows", "base_object", item.itemId);
        if (flow != null) {
            activity(b, flow, feed);
        }
    }

    /** A feed of a flow, listed in its activities; its time the flow's, shown to the users tracking it. */
    private void activity(Store.Node b, Store.Node flow, Store.Node feed) {
        store.addToList(b.objectId, flow.itemId, "activities", feed.itemId);
        Map<String, Object> c = new HashMap<>();
        c.put("updated_time", store.now());
        c.put("timestamp", feed.num("timestamp"));
        store.update(flow, c);
    }

    /** A member who can write changes the flow the request names. */
    private Reply updateFlow(Req r, Map<String, Object> c) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        c.put("updated_time", store.now());
        store.update(flowIn(b, r.itemId), c);
        return later(null);
    }

    private Store.Node flowIn(Store.Node b, String id) throws Fail {
        Store.Node flow = id == null ? null : store.node(b.objectId, id);
        if (flow == null || !"flows".equals(flow.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such flow");
        }
        return flow;
    }

    /**
     * A comment that replies to a binder's item (quotes it: a message, file, sign file or
     * transaction): a feed of the item's flow, made on the first reply; the item's creator and the
     * replier track the flow.
     */
    private void flowReply(Store.Node b, Req r, Store.Node feed) {
        for (String k : new String[]{"original_comment", "original_file", "original_signature", "original_transaction"}) {
            Store.Node item = r.has(k) ? store.node(b.objectId, r.str(k)) : null;
            if (item != null && FLOW_BASE_TYPES.containsKey(item.parentList)) {
                Store.Node flow = flowFor(b, item);
                flow.props.put("total_comments", flow.num("total_comments") + 1);
                activity(b, flow, feed);
                track(b, flow, creatorOf(b, item));
                track(b, flow, userId);
            }
        }
    }

    /** The user's entry of a flow in their tracking list. */
    private Store.Node userFlow(String id) throws Fail {
        Store.Node uf = id == null ? null : store.node(userId, id);
        if (uf == null || !"user_flows".equals(uf.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such flow in the tracking list");
        }
        return uf;
    }

    /** The lowest order of the open steps, whose turn it is (each waits at status 0, the step the client acts on), or null. */
    private Long currentOrder(Store.Node transaction) {
        Long order = null;
        for (Store.Node step : store.items(transaction.objectId, transaction.itemId, "steps")) {
            long o = Long.parseLong(step.str("order_number"));
            if (!stepFinished(step) && (order == null || o < order)) {
                order = o;
            }
        }
        return order;
    }

    /** Completes the transaction when no step is open. */
    private void advance(Store.Node transaction) {
        if (currentOrder(transaction) == null) {
            store.set(transaction, "status", TRANSACTION_COMPLETED);
        }
    }

    /** The assignee of a step whose turn it is presses one of its buttons: logged, the step done, the next one up. */
    private Reply submitStep(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node transaction = r.itemId == null ? null : store.node(b.objectId, r.itemId);
        if (transaction == null || !"transactions".equals(transaction.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such transaction");
        }
        Store.Node step = r.str("step_id") == null ? null : store.node(b.objectId, r.str("step_id"));
        if (step == null || !transaction.itemId.equals(step.parentItem) || !"steps".equals(step.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such step");
        }
        if (!myself(b).itemId.equals(step.str("assignee"))) {
            throw new Fail(ERROR_PERMISSION, "the step is not assigned to you");
        }
        if (step.num("status") != STEP_INITIAL
                || Long.parseLong(step.str("order_number")) != currentOrder(transaction)) {
            throw new Fail(ERROR_CONFLICT, "the step is not waiting for you");
        }
        String button = r.str("btn_id");
        boolean found = false;
        JSONArray actions = new JSONArray(step.str("actions"));
        for (int i = 0; i < actions.length(); i++) {
            found |= actions.getJSONObject(i).optString("id").equals(button);
        }
        if (!found) {
            throw new Fail(ERROR_INVALID_REQUEST, "no such button on the step");
        }
        long now = store.now();
        Map<String, Object> log = new HashMap<>();
        log.put("actor", myself(b).itemId);
        log.put("btn_id", button);
        log.put("created_time", now);
        store.addItem(b.objectId, step.itemId, "action_logs", log);
        Map<String, Object> c = new HashMap<>();
        c.put("status", r.data.optInt("status", STEP_COMPLETED));
        c.put("updated_time", now);
        store.update(step, c);
        advance(transaction);
        store.set(transaction, "updated_time", now);
        return later(null);
    }

    // ================================================================ search

    private static boolean matches(Object text, String keyword) {
        return text != null && keyword != null && !keyword.isEmpty()
                && String.valueOf(text).toLowerCase().contains(keyword.toLowerCase());
    }

    /** The feed that shows a comment (its "feed" property), or "" */
    private static String feedOf(Store.Node n) {
        return n.str("feed") == null ? "" : n.str("feed");
    }

    private Reply searchBoard(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        String keyword = r.str("keyword");
        JSONArray feeds = new JSONArray();
        JSONArray pages = new JSONArray();
        JSONArray files = new JSONArray();
        JSONArray todos = new JSONArray();
        for (Store.Node c : store.items(b.objectId, "", "comments")) {
            if (matches(c.get("text"), keyword) && !feedOf(c).isEmpty()) {
                feeds.put(obj("id", feedOf(c)));
            }
        }
        for (Store.Node f : allFiles(b.objectId, "")) {
            if (matches(f.get("name"), keyword)) {
                files.put(obj("id", f.itemId));
            }
        }
        for (Store.Node pg : store.items(b.objectId, "", "pages")) {
            if (matches(pg.get("name"), keyword)) {
                pages.put(obj("id", pg.itemId));
            }
        }
        for (Store.Node t : store.items(b.objectId, "", "todos")) {
            if (matches(t.get("name"), keyword) || matches(t.get("note"), keyword)) {
                todos.put(obj("id", t.itemId));
            }
        }
        int from = r.data.optInt("from_index", 0);
        int size = r.data.optInt("size", 100);
        return later(obj("feeds", page(feeds, from, size), "pages", page(pages, from, size),
                "files", page(files, from, size), "todos", page(todos, from, size)));
    }

    private List<Store.Node> allFiles(String boardId, String folderId) {
        List<Store.Node> result = new ArrayList<>(store.items(boardId, folderId, "files"));
        for (Store.Node sub : store.items(boardId, folderId, "folders")) {
            result.addAll(allFiles(boardId, sub.itemId));
        }
        return result;
    }

    private static JSONArray page(JSONArray all, int from, int size) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, from); i < all.length() && out.length() < size; i++) {
            out.put(all.opt(i));
        }
        return out;
    }

    /** The user's binders whose name holds the keyword, by user board. */
    private Reply searchBinders(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        JSONArray boards = new JSONArray();
        for (Store.Node ub : store.items(userId, "", "boards")) {
            if (matches(readRaw(ub, "name"), r.str("keyword"))) {
                boards.put(obj("id", ub.itemId));
            }
        }
        return later(obj("boards", page(boards, r.data.optInt("from_index", 0), r.data.optInt("size", 20))));
    }

    private Reply globalSearch(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        String keyword = r.str("keyword");
        JSONArray all = new JSONArray();
        for (Store.Node ub : store.items(userId, "", "boards")) {
            String boardId = ub.str("board_id");
            if (server.board(boardId) == null) {
                continue;
            }
            for (Store.Node c : store.items(boardId, "", "comments")) {
                if (matches(c.get("text"), keyword)) {
                    all.put(hit(ub, boardId, c, "comment"));
                }
            }
            for (Store.Node f : allFiles(boardId, "")) {
                if (matches(f.get("name"), keyword)) {
                    all.put(hit(ub, boardId, f, "file"));
                }
            }
            for (Store.Node t : store.items(boardId, "", "todos")) {
                if (matches(t.get("name"), keyword) || matches(t.get("note"), keyword)) {
                    all.put(hit(ub, boardId, t, "todo"));
                }
                for (Store.Node c : store.items(boardId, t.itemId, "comments")) {
                    if (matches(c.get("text"), keyword)) {
                        all.put(hit(ub, boardId, c, "todo_comment"));
                    }
                }
            }
            for (Store.Node pg : store.items(boardId, "", "pages")) {
                for (Store.Node c : store.items(boardId, pg.itemId, "page_comments")) {
                    if (matches(c.get("text"), keyword)) {
                        all.put(hit(ub, boardId, c, "page_comment"));
                    }
                }
            }
        }
        String sequence = r.has("sequence") ? r.str("sequence") : store.nextId();
        int from = r.data.optInt("start_index", 0);
        int size = r.data.optInt("page_size", 20);
        return later(obj("sequence", sequence, "count", all.length(), "result", page(all, from, size)));
    }

    private JSONObject hit(Store.Node ub, String boardId, Store.Node n, String type) throws JSONException {
        JSONObject o = obj("board_id", boardId, "userboard_id", ub.itemId, "item_object_id", boardId,
                "item_id", n.itemId, "item_type", type);
        Store.Node feed = store.node(boardId, feedOf(n));
        if (feed != null) {
            o.put("feed_sequence", feed.num("feed_sequence"));
        }
        return o;
    }

    // ================================================================ live meets

    static final int MEET_ENDED = 0;
    static final int MEET_STARTED = 20;

    /** The binder of the meet with this key. */
    private Store.Node boardByMeetKey(String key) throws Fail {
        Store.Node b = server.boardByMeetKey(key);
        if (b == null) {
            throw new Fail(ERROR_NOT_FOUND, "no meet with this key");
        }
        return b;
    }

    private Store.Node roster(Store.Node b, String uid) {
        return store.find(b.objectId, "", "rosters", "user_id", uid);
    }

    /** A roster entry's invite_response: invited and not yet answered, then in the meet. */
    static final int INVITE_WAITING = 0;
    static final int INVITE_JOINED = 2;

    /** A new roster entry of the user in the meet (not yet in its list), a participant id of its own. */
    private Store.Node newRoster(Store.Node b, String uid) {
        Store.Node ro = store.create(b.objectId, store.nextId());
        ro.props.put("id", ro.itemId);
        ro.props.put("user_id", uid);
        ro.props.put("created_time", store.now());
        ro.props.put("participant_number", Long.parseLong(ro.itemId));
        store.link(ro, server.user(uid));
        return ro;
    }

    /**
     * Puts the user in the meet's roster (once): an entry of his own, joined, that then takes the
     * place of his invitation's entry; the first one in is the host.
     */
    private Store.Node enterMeet(Store.Node b) throws JSONException {
        Store.Node invited = roster(b, userId);
        Store.Node ro = invited;
        if (ro == null || !ro.bool("isonline")) {
            ro = newRoster(b, userId);
            ro.props.put("is_host", store.list(b.objectId, "", "rosters").isEmpty());
            ro.props.put("isonline", true);
            ro.props.put("invite_response", INVITE_JOINED);
            store.attach(ro, "", "rosters");
            if (invited != null) {
                store.detach(invited); // still read by those told that it left
            }
        }
        store.event(b.objectId, "", obj("name", "MEET_STATUS_USER_DID_JOINED", "user_id", userId));
        return ro;
    }

    private Reply startMeet(Req r) throws Fail, JSONException {
        requireLogin();
        Store.Node b;
        if (r.has("board_id")) {
            b = boardFor(r.str("board_id"));
        } else if (r.has("meet_key")) {
            b = boardByMeetKey(r.str("meet_key"));
            boardFor(b.objectId);
        } else {
            Map<String, Object> props = new HashMap<>();
            props.put("is_meet", true);
            props.put("meet_topic", r.str("topic"));
            if (r.has("original_board_id")) {
                props.put("meet_original_board_id", r.str("original_board_id"));
            }
            if (r.data.optBoolean("iscall", false)) {
                props.put("iscall", true);
            }
            Store.Node ub = server.createBoard(userId, r.str("topic"), props);
            store.addToList(userId, "", "meets", ub.itemId);
            b = server.board(ub.str("board_id"));
            server.assignMeetKey(b);
            putTags(b, r.data.optJSONArray("tags"), true);
        }
        long now = store.now();
        Map<String, Object> c = new HashMap<>();
        c.put("meet_status", MEET_STARTED);
        c.put("is_meet_started", true);
        c.put("is_meet_ended", false);
        c.put("meet_start_time", now);
        c.put("auto_recording", r.data.opt("auto_recording"));
        // the meet's audio conference starts with it, on this machine's audio server
        c.put("audio_conf_id", b.str("meet_session_key"));
        c.put("audio_conf_server_url", "localhost");
        store.update(b, c);
        enterMeet(b);
        return later(obj("board_id", b.objectId, "meet_key", b.str("meet_session_key")));
    }

    private Reply joinMeet(Req r) throws Fail, JSONException {
        requireLogin();
        Store.Node b = boardByMeetKey(r.str("meet_key"));
        if (b.num("meet_status") != MEET_STARTED) {
            throw new Fail(60010, "the meet is not started");
        }
        if (b.bool("is_locked") && server.member(b.objectId, userId) == null) {
            throw new Fail(ERROR_PERMISSION, "the meet is locked");
        }
        if (server.member(b.objectId, userId) == null) {
            server.addMember(b, userId, Server.ACCESS_VIEWER, Server.MEMBER);
        }
        enterMeet(b);
        return later(obj("board_id", b.objectId, "meet_key", b.str("meet_session_key")));
    }

    private Reply leaveMeet(Req r, boolean end) throws Fail, JSONException {
        requireLogin();
        Store.Node b = boardByMeetKey(r.str("meet_key"));
        Store.Node me = roster(b, userId);
        if (end) {
            if (me == null) {
                throw new Fail(ERROR_PERMISSION, "only a participant ends the meet");
            }
            for (Store.Node ro : store.items(b.objectId, "", "rosters")) {
                store.delete(ro);
            }
            Map<String, Object> c = new HashMap<>();
            c.put("meet_status", MEET_ENDED);
            c.put("is_meet_started", false);
            c.put("is_meet_ended", true);
            c.put("meet_end_time", store.now());
            store.update(b, c);
            store.event(b.objectId, "", obj("name", "MEET_ENDED"));
            endCallLogs(b);
        } else if (me != null) {
            boolean host = me.bool("is_host");
            store.detach(me); // still read by those told that it left
            Store.Node next = store.find(b.objectId, "", "rosters", "isonline", true);
            if (host && next != null) {
                store.set(next, "is_host", true);
                store.event(b.objectId, "", obj("name", "MEET_HOST_CHANGED"));
            }
        }
        return later(null);
    }

    static {
        AudioController.sConferenceServer = Core::inAudio;
    }

    /**
     * The meet's audio conference (its id is the meet's key) heard from a participant's engine:
     * joined (its ssrc, muted or not), muted or unmuted, or left. His roster entry is in the voice
     * channel or out of it, and the engine joined to that conference hears of the peer that is in.
     */
    static void inAudio(String conferenceId, String rosterId, long ssrc, boolean muted, boolean in) {
        Store.Node b = Server.get().boardByMeetKey(conferenceId);
        Store.Node ro = b == null ? null : Server.get().store.node(b.objectId, rosterId);
        if (ro == null || !"rosters".equals(ro.parentList)) {
            return;
        }
        Map<String, Object> c = new HashMap<>();
        c.put("is_in_voip_session", in);
        c.put("is_voip_muted", muted);
        c.put("ssrc", ssrc);
        Server.get().store.update(ro, c);
        if (in) {
            AudioController.onPeerJoined(conferenceId, rosterId, ssrc, muted);
        }
    }

    private Store.Node meetBoardAsHost(Req r) throws Fail {
        Store.Node b = boardFor(r.objectId);
        Store.Node me = roster(b, userId);
        if (me == null || !me.bool("is_host")) {
            throw new Fail(ERROR_PERMISSION, "only the host does this");
        }
        return b;
    }

    private Reply setHost(Req r) throws Fail, JSONException {
        Store.Node b = meetBoardAsHost(r);
        Store.Node to = r.str("roster_id") == null ? null : store.node(b.objectId, r.str("roster_id"));
        if (to == null || !"rosters".equals(to.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such participant");
        }
        store.set(roster(b, userId), "is_host", false);
        store.set(to, "is_host", true);
        store.event(b.objectId, "", obj("name", "MEET_HOST_CHANGED"));
        return later(null);
    }

    private Reply reclaimHost(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node me = roster(b, userId);
        if (me == null || myself(b).num("access_type") != Server.ACCESS_OWNER) {
            throw new Fail(ERROR_PERMISSION, "only the meet's owner reclaims the host");
        }
        for (Store.Node ro : store.items(b.objectId, "", "rosters")) {
            if (ro.bool("is_host")) {
                store.set(ro, "is_host", false);
            }
        }
        store.set(me, "is_host", true);
        store.event(b.objectId, "", obj("name", "MEET_HOST_CHANGED"));
        return later(null);
    }

    private Reply lockMeet(Req r, boolean lock) throws Fail, JSONException {
        Store.Node b = meetBoardAsHost(r);
        store.set(b, "is_locked", lock);
        store.event(b.objectId, "", obj("name", "MEET_LOCK_STATUS_CHANGED"));
        return later(null);
    }

    /**
     * Invites users to a meet (emails, user ids, teams' members): each becomes a member with the
     * meet in their meets list; in a meet in progress each is also put in its roster, invited and
     * not yet in (a ringing invitee), as the participant list shows them.
     */
    private Reply inviteToMeet(Req r, boolean inMeet) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        if (!Store.toBool(b.get("is_meet"))) {
            throw new Fail(ERROR_INVALID_REQUEST, "not a meet");
        }
        List<String> users = invitees(r);
        for (String teamId : r.strings("team_ids")) {
            for (Store.Node tm : store.items(teamFor(teamId).objectId, "", "group_users")) {
                users.add(tm.str("user_id"));
            }
        }
        Store.Node me = myself(b);
        for (String uid : users) {
            addInvitee(b, uid, Server.ACCESS_EDITOR, r, me);
            store.addToList(uid, "", "meets", server.userBoard(uid, b.objectId).itemId);
            if ((inMeet || b.num("meet_status") == MEET_STARTED) && roster(b, uid) == null) {
                Store.Node ro = newRoster(b, uid);
                ro.props.put("isonline", false);
                ro.props.put("invite_response", INVITE_WAITING);
                store.attach(ro, "", "rosters");
                if (isCall(b)) {
                    ringCall(b, uid);
                }
            }
        }
        return later(null);
    }

    /** The roster entry that the host or the presenter acts on (data "roster_id"), or self where allowed. */
    private Store.Node rosterAsHost(Store.Node b, String rosterId, boolean selfToo) throws Fail {
        Store.Node ro = rosterId == null ? null : store.node(b.objectId, rosterId);
        if (ro == null || !"rosters".equals(ro.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such participant");
        }
        Store.Node me = roster(b, userId);
        if (!(selfToo && me == ro)) {
            leader(b);
        }
        return ro;
    }

    /** The logged-in user's roster entry, who must be the host or the presenter. */
    private Store.Node leader(Store.Node b) throws Fail {
        Store.Node me = roster(b, userId);
        if (me == null || !(me.bool("is_host") || me.bool("is_presenter"))) {
            throw new Fail(ERROR_PERMISSION, "only the host or the presenter does this");
        }
        return me;
    }

    /** Mutes or unmutes a participant in the channel they are in (the phone's or the voice over IP's). */
    private void setMuted(Store.Node ro, boolean muted) {
        store.set(ro, ro.bool("is_in_telephony_Session") ? "is_telephone_muted" : "is_voip_muted", muted);
    }

    /** One presenter at a time: the host or the presenter hands it on; anyone takes it when nobody presents (GRAB_ON_IDLE). */
    private Reply setPresenter(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        List<Store.Node> rosters = store.items(b.objectId, "", "rosters");
        boolean idle = true;
        for (Store.Node ro : rosters) {
            idle &= !ro.bool("is_presenter");
        }
        Store.Node to = rosterAsHost(b, r.str("roster_id"), idle && r.data.optBoolean("GRAB_ON_IDLE", false));
        for (Store.Node ro : rosters) {
            if (ro != to && ro.bool("is_presenter")) {
                store.set(ro, "is_presenter", false);
            }
        }
        store.set(to, "is_presenter", true);
        store.event(b.objectId, "", obj("name", "MEET_PRESENTER_CHANGED"));
        return later(null);
    }

    /** The presenter shows a page of the meet to everyone in it: the meet's shared page and who shares it. */
    private Reply switchPage(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node me = roster(b, userId);
        if (me == null || !me.bool("is_presenter")) {
            throw new Fail(ERROR_PERMISSION, "only the presenter shares a page");
        }
        Map<String, Object> c = new HashMap<>();
        c.put("page_share_is_started", true);
        c.put("page_share_sharing_page", pageFor(b, r.str("page_id")).itemId);
        c.put("page_share_actor_id", me.itemId); // the sharer's participant id, as its roster entry reads it
        store.update(b, c);
        store.event(b.objectId, "", obj("name", "MEET_PAGE_SHARING_SWITCHED"));
        return later(null);
    }

    /** The host takes a participant out of the meet. */
    private Reply removeRoster(Req r) throws Fail, JSONException {
        Store.Node b = meetBoardAsHost(r);
        Store.Node ro = rosterAsHost(b, r.str("roster_id"), false);
        if (ro == roster(b, userId)) {
            throw new Fail(ERROR_INVALID_REQUEST, "the host leaves the meet instead");
        }
        store.detach(ro); // out of the roster, still readable by who hears of it
        return later(null);
    }

    /** Mutes (or unmutes) the participants given: the host or the presenter any, others themselves; in the channel each is in. */
    private Reply mute(Req r, boolean muted) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        List<Store.Node> rosters = new ArrayList<>();
        for (String id : r.strings("roster_ids")) {
            rosters.add(rosterAsHost(b, id, true));
        }
        for (Store.Node ro : rosters) {
            setMuted(ro, muted);
        }
        return later(null);
    }

    /** The host or the presenter mutes everyone else. */
    private Reply muteAll(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node me = leader(b);
        for (Store.Node ro : store.items(b.objectId, "", "rosters")) {
            if (ro != me) {
                setMuted(ro, true);
            }
        }
        return later(null);
    }

    /** The host starts, pauses, resumes or stops the meet's recording (state 10, 20, 30, 0). */
    private Reply setRecordingState(Req r) throws Fail, JSONException {
        Store.Node b = meetBoardAsHost(r);
        int state = r.data.optInt("state", 0);
        if (state != 0 && state != 10 && state != 20 && state != 30) {
            throw new Fail(ERROR_INVALID_REQUEST, "no such recording state");
        }
        Map<String, Object> c = new HashMap<>();
        c.put("recording_status", state);
        c.put("has_recording", b.bool("has_recording") || state == 10);
        store.update(b, c);
        store.event(b.objectId, "", obj("name", "MEET_RECORDING_UPDATE", "status", state));
        return later(null);
    }

    /** Tags of a binder (a meet's or a call's flags): added, or (unique) the value of the same key replaced. */
    private Reply createBoardTags(Req r, boolean unique) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        putTags(b, r.data.optJSONArray("tags"), unique);
        return later(null);
    }

    private void putTags(Store.Node b, JSONArray tags, boolean unique) throws JSONException {
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            Store.Node same = unique ? store.find(b.objectId, "", "tags", "key", tag.optString("key")) : null;
            if (same != null) {
                store.set(same, "value", tag.optString("value"));
            } else {
                Map<String, Object> p = new HashMap<>();
                p.put("key", tag.optString("key"));
                p.put("value", tag.optString("value"));
                p.put("created_time", store.now());
                store.addItem(b.objectId, "", "tags", p);
            }
        }
    }

    /** Who in the meet sent a chat message or a file: the roster entry of its author, read at once. */
    private Reply senderRoster(Req r, boolean comment) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node item = store.node(b.objectId, r.str(comment ? "comment_id" : "file_id"));
        Store.Node author = item == null ? null : store.node(b.objectId, item.str(comment ? "actor" : "creator"));
        Store.Node ro = author == null ? null : roster(b, author.str("user_id"));
        if (ro == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such participant");
        }
        return now(obj("roster_id", ro.itemId));
    }

    // ================================================================ uploads, references, favorites

    private Reply uploadFile(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        String parent = folderId(b, r.itemId);
        String path = r.has("path") ? r.str("path") : "";
        String name = r.has("name") && !r.str("name").isEmpty() ? r.str("name") : new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        String kind = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        Store.Node file = newFile(b, parent, kind, r, server.takeReserved(r.str("upload_file_id")),
                server.takeReserved(r.str("upload_id")));
        return later(obj("file_id", file.itemId));
    }

    private Reply uploadComment(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node me = myself(b);
        long now = store.now();
        java.io.File media = new java.io.File(r.has("path") ? r.str("path") : "");
        Map<String, Object> p = new HashMap<>();
        p.put("text", r.has("text") ? r.str("text") : "");
        p.put("has_media", true);
        p.put("media_path", media.getPath());
        p.put("media_duration", r.data.optLong("duration", 0));
        p.put("media_size", media.isFile() ? media.length() : 0L);
        p.put("actor", me.itemId);
        p.put("binder_id", b.objectId);
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("is_server_comment", true);
        Store.Node comment = store.addItem(b.objectId, "", "comments", p);
        Map<String, Object> f = new HashMap<>();
        f.put("board_comment", comment.itemId);
        Store.Node feed = server.addFeed(b, 102, me, f, server.takeReserved(r.str("upload_id")));
        comment.props.put("feed", feed.itemId);
        return later(obj("feed_id", feed.itemId, "comment_id", comment.itemId));
    }

    private Reply moveOrCopyFiles(Req r, boolean copy) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node to;
        if (r.has("to_new_board_name")) {
            Store.Node ub = server.createBoard(userId, r.str("to_new_board_name"), null);
            to = server.board(ub.str("board_id"));
        } else {
            to = boardFor(r.has("to_board_id") ? r.str("to_board_id") : b.objectId);
            requireWrite(to);
        }
        String parent = folderId(to, r.str("to_folder_id"));
        List<String> names = r.strings("file_names");
        List<String> ids = r.strings("files");
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            Store.Node file = fileFor(b, ids.get(i));
            String name = i < names.size() ? names.get(i) : file.str("name");
            if (!copy && to == b) {
                store.detach(file);
                file.props.put("parent", parent);
                file.props.put("name", name);
                store.attach(file, parent, "files");
                result.put(obj("id", file.itemId));
                continue;
            }
            Store.Node page = store.node(b.objectId, file.str("first_page"));
            JSONObject d = new JSONObject();
            d.put("name", name);
            if (page != null) {
                d.put("width", page.num("width"));
                d.put("height", page.num("height"));
                if (page.str("background_path") != null) {
                    d.put("path", page.str("background_path"));
                }
                if (page.str("url") != null) {
                    d.put("url", page.str("url"));
                }
            }
            JSONObject json = obj("type", "CREATE_FILE", "data", d);
            Store.Node created = newFile(to, parent, file.str("file_type"), new Req(json, r.requestId), null, null);
            result.put(obj("id", created.itemId));
            if (!copy) {
                file.props.put("is_deleted", true);
                store.delete(file);
            }
        }
        return later(obj("files", result));
    }

    /** A chat's file (the feed's) copied into another binder, a new one, or a folder, under a new name if given. */
    private Reply copyFeedResource(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        Store.Node feed = store.node(b.objectId, r.str("feed_id"));
        if (feed == null || feed.str("file") == null) {
            throw new Fail(ERROR_NOT_FOUND, "no file in this feed");
        }
        JSONObject d = new JSONObject(r.data.toString());
        d.put("files", new JSONArray().put(feed.str("file")));
        if (r.has("new_file_name")) {
            d.put("file_names", new JSONArray().put(r.str("new_file_name")));
        }
        moveOrCopyFiles(new Req(obj("type", "BOARD_COPY_FILE", "object_id", b.objectId, "data", d), r.requestId), true);
        return later(null);
    }

    /** One member edits a page at a time: the lock is the editor's until they let it go. */
    private Reply pageEditorLock(Req r, boolean lock) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node page = pageFor(b, r.itemId);
        String me = myself(b).itemId;
        String editor = page.str("editor");
        if (editor != null && !editor.equals(me)) {
            throw new Fail(ERROR_CONFLICT, "another member is editing this page");
        }
        store.set(page, "editor", lock ? me : null);
        pageChanged(b, page);
        return later(null);
    }

    private Reply createReference(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node todo = todoFor(b, r.itemId);
        Map<String, Object> p = new HashMap<>();
        p.put("creator", myself(b).itemId);
        p.put("created_time", store.now());
        p.put("updated_time", store.now());
        Store.Node ref = store.addItem(b.objectId, todo.itemId, "todo_references", p);
        ref.props.put("sequence", Long.parseLong(ref.itemId));
        for (String id : r.strings("files")) {
            store.addToList(b.objectId, ref.itemId, "reference_files", fileFor(b, id).itemId);
        }
        for (String id : r.strings("pages")) {
            store.addToList(b.objectId, ref.itemId, "reference_files", pageFor(b, id).itemId);
        }
        store.set(todo, "has_references", true);
        todoFeed(b, todo, 606, null);
        store.event(b.objectId, todo.itemId, obj("name", "TODO_UPDATED"));
        return later(null);
    }

    private Reply deleteReferences(Req r) throws Fail, JSONException {
        Store.Node b = boardFor(r.objectId);
        requireWrite(b);
        Store.Node todo = todoFor(b, r.itemId);
        for (String id : r.strings("todo_references")) {
            Store.Node ref = store.node(b.objectId, id);
            if (ref == null || !todo.itemId.equals(ref.parentItem)) {
                throw new Fail(ERROR_NOT_FOUND, "no such attachment");
            }
            ref.props.put("is_deleted", true);
            store.delete(ref);
        }
        store.set(todo, "has_references", !store.list(b.objectId, todo.itemId, "todo_references").isEmpty());
        store.event(b.objectId, todo.itemId, obj("name", "TODO_UPDATED"));
        return later(null);
    }

    private Reply favoriteFeed(Req r, boolean favorite) throws Fail, JSONException {
        Store.Node b = boardFor(binderOf(r.objectId));
        Store.Node feed = r.itemId == null ? null : store.node(b.objectId, r.itemId);
        if (feed == null || !"feeds".equals(feed.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such feed");
        }
        Map<String, Object> c = new HashMap<>();
        c.put("is_favorite", favorite);
        c.put("favorite_timestamp", favorite ? store.now() : 0L);
        store.update(feed, c);
        Store.Node entry = server.feedEntry(userId, "favorites", b, feed.itemId);
        if (favorite) {
            store.addToList(b.objectId, "", "favorites", feed.itemId);
            if (entry == null) {
                server.addFeedEntry(userId, "favorites", b, feed);
            }
        } else {
            store.removeFromList(b.objectId, "", "favorites", feed.itemId);
            if (entry != null) {
                store.delete(entry);
            }
        }
        return later(null);
    }

    private Reply removeMention(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node entry = store.node(userId, r.str("mention_board_id"));
        if (entry == null || !"mentionmes".equals(entry.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such mention");
        }
        store.delete(entry);
        return later(null);
    }

    private Reply forwardComment(Req r) throws Fail, JSONException {
        JSONObject json = new JSONObject(r.json.toString());
        json.put("type", "CREATE_COMMENT");
        json.put("object_id", r.str("to_board_id"));
        return createComment(new Req(json, r.requestId));
    }

    // ================================================================ call logs

    static final int CALL_INBOUND = 20;
    static final int CALL_RINGING = 110;
    static final int CALL_CONNECTING = 120;
    static final int CALL_CANCELED = 200;
    static final int CALL_DECLINED = 220;
    static final int CALL_ENDED = 230;

    private Reply createCallLog(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Map<String, Object> p = new HashMap<>();
        String[][] keys = {{"call_type", "type"}, {"call_status", "status"}, {"call_client_type", "client_type"},
                {"board_id", "board_id"}, {"session_key", "session_key"}, {"peer_user_id", "peer_user_id"},
                {"peer_client_type", "peer_client_type"}, {"peer_sip_address", "peer_sip_address"}};
        for (String[] k : keys) {
            if (r.has(k[0])) {
                p.put(k[1], r.data.opt(k[0]));
            }
        }
        return later(obj("call_log_id", addCallLog(userId, p).itemId));
    }

    /** A new call log of the user, under a call id of its own, with its peer's names and its times. */
    private Store.Node addCallLog(String ownerId, Map<String, Object> p) {
        long now = store.now();
        Store.Node peer = p.get("peer_user_id") == null ? null : server.user(String.valueOf(p.get("peer_user_id")));
        if (peer != null) {
            p.put("peer_first_name", peer.str("first_name"));
            p.put("peer_last_name", peer.str("last_name"));
        }
        p.put("start_time", now);
        p.put("created_time", now);
        p.put("updated_time", now);
        Store.Node log = store.addItem(ownerId, "", "call_logs", p);
        log.props.put("sequence", Long.parseLong(log.itemId));
        log.props.put("call_id", log.itemId);
        return log;
    }

    /** Whether the meet is a call: its call flag tag is on. */
    private boolean isCall(Store.Node b) {
        Store.Node flag = store.find(b.objectId, "", "tags", "key", "API_MXCallFlag");
        return flag != null && "true".equals(flag.str("value"));
    }

    /**
     * Rings a user invited to a call in progress: the user's incoming call log of its meet, from
     * the inviter, ringing, which the user's client hears of as its call logs change.
     */
    private void ringCall(Store.Node b, String calleeId) {
        Map<String, Object> p = new HashMap<>();
        p.put("type", CALL_INBOUND);
        p.put("status", CALL_RINGING);
        p.put("client_type", 10);
        p.put("peer_client_type", 10);
        p.put("board_id", b.objectId);
        p.put("session_key", b.str("meet_session_key"));
        p.put("peer_user_id", userId);
        addCallLog(calleeId, p);
    }

    /** The callee declined the call: out of its meet, as one who declines a binder. */
    private void declineCall(Store.Node log) throws JSONException {
        Store.Node b = server.board(log.str("board_id"));
        Store.Node m = b == null ? null : server.member(b.objectId, userId);
        if (m == null) {
            return;
        }
        Store.Node ro = roster(b, userId);
        if (ro != null) {
            store.detach(ro);
        }
        server.addFeed(b, 503, m, null);
        server.removeMember(b, m);
    }

    /** The call's meet ended: each open incoming log of it ends, canceled when it was not answered. */
    private void endCallLogs(Store.Node b) {
        for (Store.Node m : server.members(b.objectId)) {
            for (Store.Node log : store.items(m.str("user_id"), "", "call_logs")) {
                long status = log.num("status");
                if (log.num("type") == CALL_INBOUND && status < CALL_CANCELED
                        && b.str("meet_session_key").equals(log.str("session_key"))) {
                    Map<String, Object> c = new HashMap<>();
                    c.put("status", status < CALL_CONNECTING ? CALL_CANCELED : CALL_ENDED);
                    c.put("end_time", store.now());
                    store.update(log, c);
                }
            }
        }
    }

    private Store.Node callLog(String id) throws Fail {
        Store.Node log = id == null ? null : store.node(userId, id);
        if (log == null || !"call_logs".equals(log.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such call log");
        }
        return log;
    }

    private Reply updateCallLog(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        Store.Node log = callLog(r.itemId);
        Map<String, Object> c = new HashMap<>();
        if (r.has("call_status")) {
            c.put("status", r.data.opt("call_status"));
            c.put("end_time", store.now());
        }
        if (r.has("call_client_type")) {
            c.put("client_type", r.data.opt("call_client_type"));
        }
        for (String k : new String[]{"board_id", "session_key"}) {
            if (r.has(k)) {
                c.put(k, r.data.opt(k));
            }
        }
        c.put("updated_time", store.now());
        store.update(log, c);
        if (log.num("type") == CALL_INBOUND && log.num("status") == CALL_DECLINED) {
            declineCall(log);
        }
        return later(null);
    }

    private Reply deleteCallLog(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        store.delete(callLog(r.str("call_log_id")));
        return later(null);
    }

    // ================================================================ account

    private Reply updateEmail(Req r) throws Fail, JSONException {
        requireUser(r.objectId);
        String email = r.str("email");
        if (email == null || email.trim().isEmpty()) {
            throw new Fail(ERROR_INVALID_REQUEST, "no email");
        }
        String owner = server.userIdByEmail(email);
        if (owner != null && !owner.equals(userId)) {
            throw new Fail(ERROR_CONFLICT, "this email is taken");
        }
        server.changeEmail(userId, email);
        store.event(userId, "", obj("name", "USER_LOCAL_UPDATED"));
        return later(null);
    }

    /**
     * Asking for a reset link succeeds for a registered email (no mail leaves the stand-in); a
     * reset with a code is refused, since no code was ever sent.
     */
    private Reply resetPassword(Req r) throws Fail, JSONException {
        if (r.has("password") || r.has("verification_code")) {
            throw new Fail(ERROR_INVALID_REQUEST, "invalid verification code");
        }
        if (server.userIdByEmail(r.str("email")) == null) {
            throw new Fail(ERROR_USER_NOT_REGISTERED, "the user is not registered");
        }
        return later(null);
    }

    // ================================================================ teams

    private Store.Node teamFor(String teamId) throws Fail {
        requireLogin();
        Store.Node t = server.team(teamId);
        if (t == null) {
            throw new Fail(ERROR_NOT_FOUND, "no such team");
        }
        if (server.teamMember(teamId, userId) == null) {
            throw new Fail(ERROR_PERMISSION, "not a member of this team");
        }
        return t;
    }

    private Store.Node teamAsOwner(String teamId) throws Fail {
        Store.Node t = teamFor(teamId);
        if (!server.teamMember(teamId, userId).bool("is_owner")) {
            throw new Fail(ERROR_PERMISSION, "only the team's owner does this");
        }
        return t;
    }

    private Reply createTeam(Req r) throws Fail, JSONException {
        requireLogin();
        Store.Node t = server.createTeam(userId, r.has("name") ? r.str("name") : "");
        return later(obj("team_id", t.objectId));
    }

    private Reply renameTeam(Req r) throws Fail, JSONException {
        Store.Node t = teamAsOwner(r.objectId != null ? r.objectId : r.str("team_id"));
        Map<String, Object> c = new HashMap<>();
        c.put("group_name", r.has("name") ? r.str("name") : "");
        c.put("name", r.has("name") ? r.str("name") : "");
        store.update(t, c);
        store.event(t.objectId, "", obj("name", "GROUP_UPDATED"));
        return later(null);
    }

    private Reply deleteTeam(Req r) throws Fail, JSONException {
        Store.Node t = teamAsOwner(r.has("object_id") ? r.str("object_id") : r.objectId);
        for (Store.Node m : store.items(t.objectId, "", "group_users")) {
            server.removeTeamMember(t, m);
        }
        store.delete(t);
        return later(null);
    }

    private Reply leaveTeam(Req r) throws Fail, JSONException {
        Store.Node t = teamFor(r.has("object_id") ? r.str("object_id") : r.objectId);
        server.removeTeamMember(t, server.teamMember(t.objectId, userId));
        return later(null);
    }

    private Reply addTeamMembers(Req r) throws Fail, JSONException {
        Store.Node t = teamAsOwner(r.objectId);
        for (String uid : invitees(r)) {
            server.addTeamMember(t, uid, false);
        }
        return later(null);
    }

    private Store.Node teamMemberNode(Store.Node t, String id) throws Fail {
        Store.Node m = id == null ? null : store.node(t.objectId, id);
        if (m == null || !"group_users".equals(m.parentList)) {
            throw new Fail(ERROR_NOT_FOUND, "no such team member");
        }
        return m;
    }

    private Reply removeTeamMember(Req r) throws Fail, JSONException {
        Store.Node t = teamFor(r.objectId);
        Store.Node m = teamMemberNode(t, r.str("member_id"));
        if (!userId.equals(m.str("user_id"))) {
            teamAsOwner(t.objectId);
        }
        server.removeTeamMember(t, m);
        return later(null);
    }

    /**
     * The members of the organization (or of a team) the user is in, in order: those the keyword
     * names (name or email), with the email, phone number or user ids given; a page of "limit"
     * after the member whose sequence is "start".
     */
    private Reply searchGroupMembers(Req r) throws Fail, JSONException {
        Store.Node group = teamFor(r.objectId);
        String keyword = r.str("keyword");
        String email = r.str("email");
        String phone = r.str("phone_number");
        List<String> ids = r.strings("user_ids");
        long start = r.data.optLong("start", 0);
        int limit = r.data.optInt("limit", Integer.MAX_VALUE);
        JSONArray users = new JSONArray();
        for (Store.Node m : store.items(group.objectId, "", "group_users")) {
            Store.Node u = server.user(m.str("user_id"));
            if (u != null && users.length() < limit && m.num("sequence") > start
                    && (keyword == null || keyword.isEmpty() || matches(u.get("name"), keyword) || matches(u.get("email"), keyword))
                    && (email == null || email.equalsIgnoreCase(u.str("email")))
                    && (phone == null || phone.equals(u.str("phone_number")))
                    && (ids.isEmpty() || ids.contains(u.objectId))) {
                users.put(obj("id", m.itemId));
            }
        }
        return later(obj("group_users", users));
    }

    private Reply assignTeamOwner(Req r) throws Fail, JSONException {
        Store.Node t = teamAsOwner(r.objectId);
        Store.Node m = teamMemberNode(t, r.itemId);
        store.set(server.teamMember(t.objectId, userId), "is_owner", false);
        store.set(m, "is_owner", true);
        store.event(t.objectId, "", obj("name", "GROUP_UPDATED"));
        return later(null);
    }
}
