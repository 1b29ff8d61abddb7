package com.belrazo.standin.board;

import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardFeed;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardInfo3;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardMemberStatus;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.BoardUser;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.GroupType;
import com.belrazo.board.BoardProto.Image;
import com.belrazo.board.BoardProto.Invite;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.SessionState;
import com.belrazo.board.BoardProto.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Stand-in for the older client's board server (websocket + protobuf) on this machine, for tests:
 * listens on the loopback address, answers the websocket handshake, greets each connection with a
 * CLIENT_REQUEST_CONNECT response (one whose cookie names a registered user's id and token is signed
 * in as that user: RESPONSE_CONNECTION_TOKEN_VERIFIED with the user's account), and for each
 * BoardItem request merges the request's header into
 * the account state it keeps, answering with that state under the request's type and sequence.
 * A multipart HTTP POST (the uploads) is answered the same way for its "request" part.
 * USER_REQUEST_LOGIN checks the header's email and password against the users registered here and
 * signs the connection in, answering with the user's account (its info's description is the user's
 * name and its region the user's email, which a device-type user's cookie also gives as its token);
 * USER_REQUEST_REGISTER registers the header's email (one not yet registered), password and name
 * and signs the connection in the same way; BOARD_REQUEST_SUBSCRIBE from a
 * signed-in connection answers with the stored state of the board its header names;
 * BOARD_REQUEST_CREATE_COMMENT adds the comment to that board as a chat feed and pushes it;
 * BOARD_REQUEST_CREATE_TODO adds the to-do to that board and pushes it, and
 * BOARD_REQUEST_SET_TODO_COMPLETED marks the to-do of the sequence it names done or pending there
 * and BOARD_REQUEST_SET_TODO_DUE_DATE sets its due date (the page count the client reads), each
 * pushing that change; BOARD_REQUEST_INVITE adds each invitee (by id or by email) to that board
 * as invited, and BOARD_REQUEST_CREATE_PAGE_ELEMENT adds the elements to the page of that board whose
 * id (a page's timeout, as the client reads it) the request names; each pushes that
 * change, as does BOARD_REQUEST_CREATE_PAGE_GROUP, which adds each file it names (under the key
 * the client gave it) to that board with one whiteboard page (of the size of the file's page, if it
 * names one), signed with the file's key.
 * SESSION_REQUEST_START starts a live session (under the request's session key, else a new one)
 * whose one roster is the starter's, as host and presenter; SESSION_REQUEST_JOIN adds the user's
 * roster and SESSION_REQUEST_LEAVE drops it, as SESSION_REQUEST_END does, which also marks the
 * session ended; each answers with the session (its key and rosters,
 * as the account's details, and its board) and pushes the changed roster under the session's key
 * (the details' location). The server is one organization, which each registered user's info lists
 * as a group the user is a member of; GROUP_REQUEST_SUBSCRIBE answers with it. push sends a
 * ConnectResponse that answers no request to the signed-in connections.
 */
public class BoardServer implements Closeable {
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private static final BoardOwner ORGANIZATION = BoardOwner.newBuilder().setName("org-1").setGroupType(GroupType.GROUP_TYPE_ORG).build();

    private final ServerSocket server;
    private final AccountInfo.Builder state = AccountInfo.newBuilder();
    /** registered users by email: their accounts and their passwords */
    private final Map<String, AccountInfo> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /** stored boards by id */
    private final Map<String, BoardInfo7> boards = new HashMap<>();
    /** live sessions by key */
    private final Map<String, Blob> sessions = new HashMap<>();
    /** the websocket output of each signed-in connection, for push */
    private final Set<OutputStream> signedInOutputs = ConcurrentHashMap.newKeySet();

    public BoardServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "BoardServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Registers a user who can then sign in with the email and password; returns the user's id. */
    public synchronized String registerUser(String email, String password, String name) {
        String id = "user-" + (accounts.size() + 1);
        accounts.put(email, AccountInfo.newBuilder().setUser(UserInfo.newBuilder().setId(id))
                .setInfo(BoardInfo5.newBuilder().setTitle(id).setEmail(email).setName(name).setOwnerId(name)
                        .setDescription(name).setRegion(email)
                        .addGroups(BoardPageList2.newBuilder().setChat(ORGANIZATION).setRole(GroupRole.GROUP_MEMBER))).build());
        passwords.put(email, password);
        return id;
    }

    /** Makes the user a member of a board: the user's account lists the membership, as the sign-in answers. */
    public synchronized void addMembership(String email, BoardMember2 membership) {
        AccountInfo account = accounts.get(email);
        accounts.put(email, account.toBuilder().setInfo(account.getInfo().toBuilder().addEmails(membership)).build());
    }

    /** Stores a board under its id (its name field), as later subscribes read it. */
    public synchronized void putBoard(BoardInfo7 board) {
        boards.put(board.getName(), board);
    }

    /** The live session of the key, as the requests so far left it. */
    public synchronized Blob getSession(String key) {
        return sessions.get(key);
    }

    /** The board stored under its id, as the requests so far left it. */
    public synchronized BoardInfo7 getBoard(String id) {
        return boards.get(id);
    }

    /** Sends the response (a server push, answering no request) to every signed-in connection. */
    public void push(ConnectResponse response) throws IOException {
        for (OutputStream out : signedInOutputs) {
            writeFrame(out, 0x2, response.toByteArray());
        }
    }

    /** The websocket address of this server, pointed at this machine. */
    public String getUrl() {
        return "ws://localhost:" + server.getLocalPort();
    }

    /** The HTTP address of this server, for the uploads. */
    public String getHttpUrl() {
        return "http://localhost:" + server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "BoardServer-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean post = readLine(in).startsWith("POST");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if (post) {
                answerUpload(in, out, headers);
                return;
            }
            String key = headers.get("sec-websocket-key");
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String[] signedIn = new String[1];
            writeFrame(out, 0x2, greet(headers.get("cookie"), signedIn).toByteArray());
            if (signedIn[0] != null) {
                signedInOutputs.add(out);
            }
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                int second = in.read();
                long length = second & 0x7F;
                if (length == 126) {
                    length = (in.read() << 8) | in.read();
                } else if (length == 127) {
                    length = 0;
                    for (int i = 0; i < 8; i++) {
                        length = (length << 8) | in.read();
                    }
                }
                byte[] mask = (second & 0x80) != 0 ? readFully(in, 4) : null;
                byte[] payload = readFully(in, (int) length);
                for (int i = 0; mask != null && i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = first & 0x0F;
                if (opcode == 0x8) {
                    writeFrame(out, 0x8, new byte[0]);
                    return;
                } else if (opcode == 0x9) {
                    writeFrame(out, 0xA, payload);
                } else if (opcode == 0x2) {
                    writeFrame(out, 0x2, handle(BoardItem.parseFrom(payload), signedIn).toByteArray());
                    if (signedIn[0] != null) {
                        signedInOutputs.add(out);
                    }
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // the connection ends
        }
    }

    private void answerUpload(InputStream in, OutputStream out, Map<String, String> headers) throws IOException {
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                chunks.write(readFully(in, size));
                readLine(in);
            }
            body = chunks.toByteArray();
        } else {
            body = readFully(in, Integer.parseInt(headers.get("content-length")));
        }
        // multipart parts are found by their boundary; bytes kept as ISO-8859-1 characters
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + headers.get("content-type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] answer = new byte[0];
        for (String part : text.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start > 0 && part.substring(0, start).contains("name=\"request\"")) {
                String payload = part.substring(start + 4, part.lastIndexOf("\r\n"));
                answer = handle(BoardItem.parseFrom(payload.getBytes(StandardCharsets.ISO_8859_1)), new String[1]).toByteArray();
            }
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-protobuf\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }

    /**
     * The connect greeting; a cookie ("c_user=id; token=token; ...") of a registered user signs the
     * connection in as that user (signedIn[0]: the user's email).
     */
    private synchronized ConnectResponse greet(String cookie, String[] signedIn) {
        for (Map.Entry<String, AccountInfo> account : accounts.entrySet()) {
            BoardInfo5 user = account.getValue().getInfo();
            if (cookie != null && cookie.contains("c_user=" + user.getTitle() + "; token=" + user.getRegion() + ";")) {
                signedIn[0] = account.getKey();
                return respond(RequestType.CLIENT_REQUEST_CONNECT, "").toBuilder()
                        .setResponseCode(ResponseCode.RESPONSE_CONNECTION_TOKEN_VERIFIED).setAccount(account.getValue()).build();
            }
        }
        return respond(RequestType.CLIENT_REQUEST_CONNECT, "");
    }

    /** signedIn[0]: the email the connection signed in with, null before. */
    private synchronized ConnectResponse handle(BoardItem request, String[] signedIn) {
        if (request.getType() == RequestType.USER_REQUEST_LOGIN) {
            BoardInfo5 user = request.getHeader().getInfo();
            AccountInfo account = accounts.get(user.getEmail());
            if (account == null || !passwords.get(user.getEmail()).equals(user.getPassword())) {
                return answer(request, ResponseCode.RESPONSE_ERROR_FAILED, null);
            }
            signedIn[0] = user.getEmail();
            return answer(request, ResponseCode.RESPONSE_SUCCESS, account);
        }
        if (request.getType() == RequestType.USER_REQUEST_REGISTER) {
            BoardInfo5 user = request.getHeader().getInfo();
            if (accounts.containsKey(user.getEmail())) {
                return answer(request, ResponseCode.RESPONSE_ERROR_FAILED, null);
            }
            registerUser(user.getEmail(), user.getPassword(), user.getName());
            signedIn[0] = user.getEmail();
            return answer(request, ResponseCode.RESPONSE_SUCCESS, accounts.get(user.getEmail()));
        }
        if (request.getType() == RequestType.BOARD_REQUEST_SUBSCRIBE && request.getHeader().hasBoardInfo()) {
            BoardInfo board = request.getHeader().getBoardInfo();
            if (signedIn[0] == null) {
                return answer(request, ResponseCode.RESPONSE_ERROR_INVALID_TOKEN, null);
            }
            if (!boards.containsKey(board.getName())) {
                return answer(request, ResponseCode.RESPONSE_ERROR_FAILED, null);
            }
            return answer(request, ResponseCode.RESPONSE_SUCCESS, AccountInfo.newBuilder().setBoard(boards.get(board.getName())).build());
        }
        if (request.getType() == RequestType.GROUP_REQUEST_SUBSCRIBE) {
            return answer(request, ResponseCode.RESPONSE_SUCCESS, AccountInfo.newBuilder().setOwner(ORGANIZATION).build());
        }
        if (request.getType() == RequestType.BOARD_REQUEST_CREATE_COMMENT && request.getHeader().hasBoard()) {
            return createComment(request, signedIn[0]);
        }
        if (request.getType() == RequestType.BOARD_REQUEST_CREATE_TODO && request.getHeader().hasBoard()) {
            return createTodo(request, signedIn[0]);
        }
        if (request.getType() == RequestType.BOARD_REQUEST_SET_TODO_COMPLETED && request.getHeader().hasBoard()) {
            BoardInfo3 payload = request.getHeader().getBoard().getPayload();
            return changeBoard(request, signedIn[0], board -> BoardInfo7.newBuilder()
                    .addTodos(BoardEntry.newBuilder().setStartTime(payload.getId()).setArchived(payload.getArchived())));
        }
        if (request.getType() == RequestType.BOARD_REQUEST_SET_TODO_DUE_DATE && request.getHeader().hasBoard()) {
            BoardInfo3 payload = request.getHeader().getBoard().getPayload();
            return changeBoard(request, signedIn[0], board -> BoardInfo7.newBuilder()
                    .addTodos(BoardEntry.newBuilder().setStartTime(payload.getId()).setPageCount(payload.getPageNumber())));
        }
        if (request.getType() == RequestType.BOARD_REQUEST_CREATE_PAGE_ELEMENT && request.getHeader().hasBoard()) {
            return changeBoard(request, signedIn[0], board -> {
                BoardInfo7.Builder created = BoardInfo7.newBuilder();
                for (Page page : request.getHeader().getBoard().getTagsList()) {
                    created.addTags(Page.newBuilder().setTimeout(page.getTimeout()).addAllItem(page.getItemList()));
                }
                return created;
            });
        }
        if (request.getType() == RequestType.BOARD_REQUEST_CREATE_PAGE_GROUP && request.getHeader().hasBoard()) {
            return changeBoard(request, signedIn[0], board -> {
                BoardInfo7.Builder created = BoardInfo7.newBuilder();
                for (Invite folder : request.getHeader().getBoard().getReactionsList()) {
                    for (BoardInfo file : folder.getTagsList()) {
                        long id = board.getTagsCount() + created.getTagsCount() + 1;
                        created.addReactions(Invite.newBuilder().addTags(file.toBuilder().setPageLimit(id)));
                        Page.Builder page = file.getMemberCount() > 0 ? file.getMember(0).toBuilder() : Page.newBuilder();
                        created.addTags(page.setTimeout(id).setSequence(id).setCaption("page-" + id)
                                .setName(file.getName()).setSignature(file.getLabel()).setSeconds(""));
                    }
                }
                return created;
            });
        }
        if (request.getType() == RequestType.BOARD_REQUEST_INVITE && request.getHeader().hasBoard()) {
            return changeBoard(request, signedIn[0], board -> {
                BoardInfo7.Builder invited = BoardInfo7.newBuilder();
                for (BoardMemberInfo2 invitee : request.getHeader().getBoard().getMemberList()) {
                    invited.addMember(invitee.toBuilder().setRole(BoardMemberStatus.BOARD_INVITED));
                }
                return invited;
            });
        }
        if (request.getType() == RequestType.SESSION_REQUEST_START || request.getType() == RequestType.SESSION_REQUEST_JOIN
                || request.getType() == RequestType.SESSION_REQUEST_LEAVE || request.getType() == RequestType.SESSION_REQUEST_END) {
            return changeSession(request, signedIn[0]);
        }
        state.mergeFrom(request.getHeader());
        return respond(request.getType(), request.getSequence());
    }

    /**
     * Starts, joins, leaves or ends the live session that the request's blob names (a start without
     * a key starts a new one) as the signed-in user, whose roster (the user's id as its title, the
     * user's name, split into first and last, and email) the starter holds as host (locked) and
     * presenter (hidden), and a leave or an end as deleted (read-only); an end marks the session
     * ended. The session's board, stored under
     * its key (named in the answer), has the blob's description as its title and whoever started
     * or joined as its members, and holds the pages shared in the session.
     */
    private ConnectResponse changeSession(BoardItem request, String email) {
        boolean start = request.getType() == RequestType.SESSION_REQUEST_START;
        String key = request.getBlob().hasSessionKey() ? request.getBlob().getSessionKey() : String.valueOf(100200301 + sessions.size());
        if (email == null || (!start && !sessions.containsKey(key))) {
            return answer(request, email == null ? ResponseCode.RESPONSE_ERROR_INVALID_TOKEN : ResponseCode.RESPONSE_ERROR_FAILED, null);
        }
        AccountInfo account = accounts.get(email);
        String[] names = account.getInfo().getName().split(" ", 2);
        Image roster = Image.newBuilder().setTitle(account.getUser().getId()).setLocked(start).setHidden(start)
                .setReadOnly(request.getType() == RequestType.SESSION_REQUEST_LEAVE || request.getType() == RequestType.SESSION_REQUEST_END)
                .setPermissions(BoardInfo5.newBuilder().setTitle(account.getUser().getId()).setDescription(account.getInfo().getName())
                        .setOwnerId(names[0]).setEmail(names.length > 1 ? names[1] : "").setRegion(email)).build();
        Blob.Builder session = start ? request.getBlob().toBuilder().setSessionKey(key).setLocation(key) : sessions.get(key).toBuilder();
        if (request.getType() == RequestType.SESSION_REQUEST_END) {
            session.setStatus(SessionState.SESSION_ENDED);
        }
        BoardInfo7.Builder board = start ? BoardInfo7.newBuilder().setName(key).setTitle(session.getDescription()) : boards.get(key).toBuilder();
        for (int i = session.getRostersCount() - 1; i >= 0; i--) {
            if (session.getRosters(i).getTitle().equals(roster.getTitle())) {
                session.removeRosters(i);
            }
        }
        if (!roster.getReadOnly()) {
            session.addRosters(roster);
            board.addMember(BoardMemberInfo2.newBuilder().setUser(BoardInfo5.newBuilder().setTitle(roster.getTitle())
                    .setOwnerId(account.getInfo().getName())));
        }
        sessions.put(key, session.build());
        boards.put(key, board.build());
        try {
            push(ConnectResponse.newBuilder().setAccount(AccountInfo.newBuilder()
                    .setDetails(session.clone().clearRosters().addRosters(roster))).build());
        } catch (IOException e) {
            // a connection that is gone gets no push
        }
        return answer(request, ResponseCode.RESPONSE_SUCCESS, AccountInfo.newBuilder().setDetails(session)
                .setBoard(BoardInfo7.newBuilder().setName(key)).build());
    }

    /**
     * Adds the request's comments to the stored board its header names (by id) as one chat feed of
     * the signed-in user's, and pushes that feed to the signed-in connections.
     */
    private ConnectResponse createComment(BoardItem request, String email) {
        return changeBoard(request, email, board -> {
            AccountInfo account = accounts.get(email);
            Board.Builder comments = Board.newBuilder();
            for (Annotation2 comment : request.getHeader().getBoard().getAnnotationList()) {
                comments.addComments(comment.toBuilder().setSequence(board.getFeedsCount() + comments.getCommentsCount() + 1));
            }
            return BoardInfo7.newBuilder().addFeeds(BoardFeed.newBuilder().setType(BoardFeed.Type.FEED_BOARD_COMMENT)
                    .setSequence(board.getFeedsCount() + 1).setCreatedTime(System.currentTimeMillis())
                    .setActor(BoardUser.newBuilder().setId(account.getUser().getId()).setDisplayName(account.getInfo().getName()))
                    .setBoard(comments));
        });
    }

    /**
     * Adds the request's to-do (its payload) to the stored board its header names (by id), under the
     * next to-do sequence, and pushes it to the signed-in connections.
     */
    private ConnectResponse createTodo(BoardItem request, String email) {
        return changeBoard(request, email, board -> {
            BoardInfo3 payload = request.getHeader().getBoard().getPayload();
            return BoardInfo7.newBuilder().addTodos(BoardEntry.newBuilder().setStartTime(board.getTodosCount() + 1).setTitle(payload.getTitle()));
        });
    }

    /**
     * For a signed-in connection, adds what the change gives to the stored board the request's
     * header names (by id), pushes that change to the signed-in connections and answers with it.
     */
    private ConnectResponse changeBoard(BoardItem request, String email, Function<BoardInfo7, BoardInfo7.Builder> change) {
        if (email == null) {
            return answer(request, ResponseCode.RESPONSE_ERROR_INVALID_TOKEN, null);
        }
        BoardInfo7 board = boards.get(request.getHeader().getBoard().getId());
        if (board == null) {
            return answer(request, ResponseCode.RESPONSE_ERROR_FAILED, null);
        }
        BoardInfo7 added = change.apply(board).setName(board.getName()).build();
        // a to-do of a sequence (start time) the board has is changed in place, a new one added
        BoardInfo7.Builder stored = board.toBuilder().mergeFrom(added.toBuilder().clearTodos().clearTags().build());
        for (BoardEntry todo : added.getTodosList()) {
            int at = 0;
            while (at < stored.getTodosCount() && stored.getTodos(at).getStartTime() != todo.getStartTime()) {
                at++;
            }
            if (at < stored.getTodosCount()) {
                stored.setTodos(at, stored.getTodos(at).toBuilder().mergeFrom(todo));
            } else {
                stored.addTodos(todo);
            }
        }
        // and a page of an id (timeout) the board has gets the change's elements
        for (Page page : added.getTagsList()) {
            int at = 0;
            while (at < stored.getTagsCount() && stored.getTags(at).getTimeout() != page.getTimeout()) {
                at++;
            }
            if (at < stored.getTagsCount()) {
                stored.setTags(at, stored.getTags(at).toBuilder().mergeFrom(page));
            } else {
                stored.addTags(page);
            }
        }
        boards.put(board.getName(), stored.build());
        AccountInfo changed = AccountInfo.newBuilder().setBoard(added).build();
        try {
            push(ConnectResponse.newBuilder().setAccount(changed).build());
        } catch (IOException e) {
            // a connection that is gone gets no push
        }
        return answer(request, ResponseCode.RESPONSE_SUCCESS, changed);
    }

    private synchronized ConnectResponse respond(RequestType type, String sequence) {
        return ConnectResponse.newBuilder().setResponseCode(ResponseCode.RESPONSE_SUCCESS)
                .setRequestType(type).setSequence(sequence).setAccount(state.build()).build();
    }

    private static ConnectResponse answer(BoardItem request, ResponseCode code, AccountInfo account) {
        ConnectResponse.Builder response = ConnectResponse.newBuilder().setResponseCode(code)
                .setRequestType(request.getType()).setSequence(request.getSequence());
        if (account != null) {
            response.setAccount(account);
        }
        return response.build();
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift) & 0xFF);
            }
        }
        frame.write(payload);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }
}
