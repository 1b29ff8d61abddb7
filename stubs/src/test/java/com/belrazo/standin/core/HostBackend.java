/*
 * Stand-in (tests only): the host app's own server, which holds its users and hands each an
 * access token of the (stand-in) core's server, as a host does before it links the SDK with
 * ChatClient.linkWithAccessToken; it also puts a transaction in a binder through the core's
 * server, with the callback URL of its own endpoint on this machine (the loopback address, at a port
 * it picks), which keeps each button posted to it and answers success, and sets a user's role and
 * makes a team with members there as the organization's administrator does.
 */
package com.belrazo.standin.core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HostBackend {

    /** Each button posted to the transactions' callback URL, as posted (binder, transaction, step, button, assignee). */
    public static final List<JSONObject> POSTED_BUTTONS = new CopyOnWriteArrayList<>();

    private static HttpServer endpoint;

    private HostBackend() {
    }

    /** The callback URL of this server's transactions; its endpoint starts on first use. */
    static synchronized String callbackUrl() throws IOException {
        if (endpoint == null) {
            endpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            endpoint.createContext("/transactions/buttons", exchange -> {
                int code = 200;
                try (InputStream in = exchange.getRequestBody()) {
                    POSTED_BUTTONS.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    code = 400;
                }
                byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(code, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            endpoint.start();
        }
        return "http://localhost:" + endpoint.getAddress().getPort() + "/transactions/buttons";
    }

    /** Creates a user on the core's server (no password: the user signs in by token only); returns a new access token. */
    public static String newUserAccessToken(String email, String firstName, String lastName) {
        Server server = Server.get();
        String userId = server.createUser(email, null, firstName, lastName, null, null).objectId;
        return server.issueToken(userId);
    }

    /**
     * Puts an active transaction of one step in the binder, created by its owner, the step assigned to
     * a member and waiting on that member, with buttons given as id, text pairs, and this server's
     * callback URL; the binder is listed in the member's transaction binders. Returns its id.
     */
    public static String newTransaction(String boardId, String title, String assigneeUserId, String... buttons)
            throws JSONException, IOException {
        Server server = Server.get();
        Store store = server.store;
        Store.Node board = server.board(boardId);
        long now = store.now();
        Map<String, Object> p = new HashMap<>();
        p.put("title", title);
        p.put("sub_title", "");
        p.put("status", Core.TRANSACTION_ACTIVE);
        p.put("creator", board.str("owner"));
        p.put("created_time", now);
        p.put("updated_time", now);
        p.put("callback_url", callbackUrl());
        Store.Node transaction = store.addItem(boardId, "", "transactions", p);
        transaction.props.put("sequence", Long.parseLong(transaction.itemId));
        store.ensureList(boardId, transaction.itemId, "transaction_references");
        JSONArray actions = new JSONArray();
        for (int i = 0; i + 1 < buttons.length; i += 2) {
            actions.put(new JSONObject().put("id", buttons[i]).put("text", buttons[i + 1]).put("primary", i == 0));
        }
        Map<String, Object> s = new HashMap<>();
        s.put("assignee", server.member(boardId, assigneeUserId).itemId);
        s.put("actions", actions.toString());
        s.put("order_number", "1");
        s.put("status", Core.STEP_INITIAL);
        s.put("created_time", now);
        Store.Node step = store.addItem(boardId, transaction.itemId, "steps", s);
        step.props.put("sequence", Long.parseLong(step.itemId));
        store.ensureList(boardId, step.itemId, "action_logs");
        store.addToList(assigneeUserId, "", "transaction_boards", server.userBoard(assigneeUserId, boardId).itemId);
        return transaction.itemId;
    }

    /** The administrator sets the user's role (sections such as {"file": {"can_create_sign": true}}); the user's core is told. */
    public static void setUserRole(String userId, String roleJson) throws JSONException {
        Server server = Server.get();
        server.roleByUserId.put(userId, roleJson);
        server.store.event(userId, "", Core.obj("name", "USER_ROLE_UPDATED"));
    }

    /**
     * The administrator makes a team owned by a user, with the other members; each member's core is
     * told, as the team comes into the member's teams. Returns its id.
     */
    public static String newTeam(String name, String ownerUserId, String... memberUserIds) {
        Server server = Server.get();
        Store.Node team = server.createTeam(ownerUserId, name);
        for (String userId : memberUserIds) {
            server.addTeamMember(team, userId, false);
        }
        return team.objectId;
    }
}
