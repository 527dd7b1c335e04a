/*
 * Coordinates real-time collaborative editing of diagrams over Socket.IO connections. A client
 * first advertises itself and gets a one-time login token, then logs in with that token,
 * optionally signed and checked against a public key whose hash must match the server token, and
 * is attached to a per-diagram DiagramState as editor or watcher. handleMessage parses each
 * incoming message and either relays it to the diagram's clients or dispatches it to server
 * operations for item locks, a diagram-wide full lock, user lists and the hand-over of current
 * edits from an editor to waiting watchers. The shared maps are guarded by the Collaborator
 * monitor and the per-diagram lists by the DiagramState monitor, and closeSession and
 * processLoginRequest take them in that order.
 */
package com.raltetro.collaboration;

import static com.raltetro.collaboration.CollaborationServer.LOGGER;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltetro.collaboration.parameters.AdvertiseParameter;
import com.raltetro.collaboration.parameters.ConnectedUsersResult;
import com.raltetro.collaboration.parameters.EnableCollaborationParameter;
import com.raltetro.collaboration.parameters.FullLockParameter;
import com.raltetro.collaboration.parameters.GetConnectedUsersParameter;
import com.raltetro.collaboration.parameters.GetEditsParameter;
import com.raltetro.collaboration.parameters.GetLockedItemsParameter;
import com.raltetro.collaboration.parameters.LockItemsParameter;
import com.raltetro.collaboration.parameters.LoginParameter;
import com.raltetro.collaboration.parameters.LoginResult;
import com.raltetro.collaboration.parameters.Operation;
import com.raltetro.collaboration.parameters.RequestLockParameter;
import com.raltetro.collaboration.parameters.SendEditsParameter;
import com.raltetro.collaboration.parameters.TokenResult;
import com.raltetro.collaboration.parameters.UserData;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * INSTANCE is one shared object whose maps hold every diagram, login and pending advertisement in
 * memory only.
 */
public class Collaborator {
    public final static Collaborator INSTANCE = new Collaborator();
    /**
     * Maps operation codes to the Gson target class used by GetParameterFromJSON;
     * GetConnectedUsers is not listed because handleMessage deserializes it directly.
     */
    private static final Map<Integer, Class> opToType = new HashMap<>();
    private final static Gson gson = new Gson();

    static {
        opToType.put(Operation.RequestLock, RequestLockParameter.class);
        opToType.put(Operation.LockItems, LockItemsParameter.class);
        opToType.put(Operation.Login, LoginParameter.class);
        opToType.put(Operation.AdvertiseClient, AdvertiseParameter.class);
        opToType.put(Operation.GetEdits, GetEditsParameter.class);
        opToType.put(Operation.SendEdits, SendEditsParameter.class);
        opToType.put(Operation.GetLockedItems, GetLockedItemsParameter.class);
        opToType.put(Operation.FullLock, FullLockParameter.class);
    }

    /**
     * The second constructor argument makes this a daemon timer, so pending purge tasks never keep
     * the JVM alive; it runs the expiry of unused advertisements scheduled in
     * processClientAdvertisment.
     */
    private final Timer timer = new Timer("UserInfoPurgeTimer", true);

    /**
     * diagramId -> DiagramState
     */
    private final Map<String, DiagramState> diagramStates = new HashMap<>();

    /**
     * Map SocketIOClient => ClientState.
     */
    private final Map<SocketIOClient, ClientState> logins = new HashMap<>();

    /**
     * login token => ClientAdvertisement
     */
    private final Map<String, ClientAdvertisment> advertisedClients = new HashMap<>();

    /**
     * Verifier for login signatures, built by setPubkey from an accepted client public key; while
     * it is null, verify fails whenever verifyClients is on, and advertisements ask the client to
     * send its key.
     */
    private Signature sig;
    /**
     * Expected value of the first half of the hex SHA-256 of a client's decoded public key; the
     * 64-character digest is cut to its first 32 characters before comparing.
     */
    private String serverToken;

    /**
     * If true, login messages must carry a valid signature.
     */
    private boolean verifyClients;
    /**
     * Compared with the key a login carries; a login whose key equals it skips the hash check and
     * setPubkey. setServerToken clears it.
     */
    private String pubKey;

    /**
     * Returns the user ids of everyone attached to the diagram, editors and watchers alike, in
     * join order; an unknown diagram id gives an empty array rather than null.
     */
    public String[] getUsers(String diagramId) {
        DiagramState diagramState = diagramStates.get(diagramId);

        if (diagramState == null) {
            return new String[0];
        }

        String[] retval = new String[diagramState.users.size()];
        for (int i = 0; i < diagramState.users.size(); i++) {
            retval[i] = diagramState.users.get(i).userId;
        }
        return retval;
    }

    /**
     * Decodes a Base64 X.509 RSA public key and prepares a SHA256withRSA verifier for it; null
     * clears the verifier. Algorithm, key-spec and key errors are only logged, not thrown, so the
     * caller sees no failure and verify decides later.
     */
    private void setPubkey(String pubkey) {
        if (pubkey == null) {
            sig = null;
        } else {
            try {
                byte[] bytes = Base64.getDecoder().decode(pubkey);
                final X509EncodedKeySpec ks = new X509EncodedKeySpec(bytes);
                final KeyFactory kf = KeyFactory.getInstance("RSA");
                final PublicKey publicKey = kf.generatePublic(ks);
                sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(publicKey);
                LOGGER.info("Initialized public secret and signature");
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                LOGGER.warning("Error reading public secret: " + e.getMessage());
            } catch (InvalidKeyException e) {
                LOGGER.warning("Error creating signature object: " + e.getMessage());
            }
        }
    }

    /**
     * A new server token drops the current verifier and stored key, so the next login that carries
     * a key must pass the hash check against the new token before signatures can be verified
     * again.
     */
    public void setServerToken(String serverToken) {
        this.sig = null;
        this.pubKey = null;
        this.serverToken = serverToken;
    }

    /**
     * When true, verify demands a valid signature, and advertisements ask for a public key while
     * no verifier is installed.
     */
    public void setVerifyClients(boolean verifyClients) {
        this.verifyClients = verifyClients;
    }

    public boolean getVerifyClients() {
        return this.verifyClients;
    }

    /**
     * Per-diagram state. Each attached client is in users and in one of editors or watchers; the
     * lock fields track item locks and a single diagram-wide full lock. Its synchronized methods
     * lock the instance, and Collaborator also locks it directly around multi-step updates.
     */
    static class DiagramState {
        final String diagramId;
        /**
         * Set to true when a second client joins a diagram that had a lone editor;
         * promoteWatcherToFirstEditor resets it from the watcher count.
         */
        boolean collaborative = false;

        /**
         * Clients that hold the current diagram content; they receive every relayed edit, preview
         * and lock message.
         */
        ArrayList<ClientState> editors = new ArrayList<>();
        /**
         * Clients that joined but have not yet received the current edits; they get only
         * broadcasts sent with includeWatchers set.
         */
        ArrayList<ClientState> watchers = new ArrayList<>();
        /**
         * Union of editors and watchers in join order; watcherToEditor leaves it untouched, so a
         * promoted client keeps its position.
         */
        ArrayList<ClientState> users = new ArrayList<>();
        /**
         * While true, broadcasts meant for watchers are buffered in pendingMessages instead of
         * sent, and processSendEditsRequest replays them to each watcher it brings up to date.
         */
        boolean waitingForEdits = false;
        /**
         * The editor that was sent a SendEdits request; closeSession reissues the request to
         * another editor if this client leaves while watchers remain.
         */
        ClientState clientAskedForEdits;
        ArrayList<Message> pendingMessages = new ArrayList<>();

        /**
         * Map elementId -> SocketIOClient
         */
        Map<String, SocketIOClient> lockedItems = new HashMap<>();
        /**
         * Client holding the full lock; requestLock refuses every item lock while it is set, even
         * for this client.
         */
        ClientState fullLockOwner = null;
        /**
         * At most one client waits for a full lock until lockedItems empties; trySetFullLock then
         * promotes it.
         */
        ClientState fullLockRequester = null;
        /**
         * Reason given by the owner, or by the requester while only a request is pending.
         */
        String fullLockReason = null;

        public DiagramState(String diagramId) {
            this.diagramId = diagramId;
        }

        public synchronized void addEditor(ClientState clientState) {
            editors.add(clientState);
            users.add(clientState);
        }

        public synchronized void addWatcher(ClientState clientState) {
            watchers.add(clientState);
            users.add(clientState);
        }

        /**
         * Moves a client only if it was a watcher; users stays unchanged because the client is
         * already counted there, and calling it for an editor does nothing.
         */
        public synchronized void watcherToEditor(ClientState clientState) {
            if (watchers.remove(clientState)) {
                editors.add(clientState);
            }
        }

        /**
         * Removes client from the respective list.
         *
         * @return true if client was found and removed from the editors or watchers list.
         */
        public synchronized boolean removeClient(ClientState clientState) {
            // users is cleaned up unconditionally, so the count closeSession reads drops even when
            // the client was in neither list.
            users.remove(clientState);
            if (editors.remove(clientState)) {
                return true;
            } else {
                return watchers.remove(clientState);
            }
        }

        public synchronized int getUserCount() {
            return users.size();
        }

        /**
         * Starts a new hand-over round from clientState: earlier buffered messages are discarded
         * and buffering restarts from this point.
         */
        public synchronized void waitForEdits(ClientState clientState) {
            waitingForEdits = true;
            pendingMessages.clear();
            clientAskedForEdits = clientState;
        }

        /**
         * Ends buffering; buffered messages not yet replayed are dropped.
         */
        public synchronized void stopWaitingForEdits() {
            waitingForEdits = false;
            pendingMessages.clear();
            clientAskedForEdits = null;
        }

        /**
         * Editors always receive the message. Watchers receive it only when includeWatchers is
         * set, and then only if no hand-over is running; otherwise it is queued. The text is
         * rendered once and reused for every recipient.
         */
        private synchronized void sendToAllClients(Message message, boolean includeWatchers) {
            String messageText = message.asText();
            editors.forEach(state ->
                    state.client.sendEvent("message", messageText));

            if (includeWatchers) {
                if (waitingForEdits) {
                    pendingMessages.add(message);
                } else {
                    watchers.forEach(state ->
                            state.client.sendEvent("message", messageText));
                }
            }
        }

        /**
         * Grants a pending full lock only when a requester exists, nobody owns one and no item is
         * locked; otherwise it changes nothing. The grant notice carries the requester's saved
         * token so it answers the earlier request, and goes to editors only. Callers in this class
         * hold the diagram monitor when calling it.
         */
        private void trySetFullLock() throws IOException {
            if (fullLockRequester == null ||
                    fullLockOwner != null
                    || lockedItems.size() != 0)
                return;

            fullLockOwner = fullLockRequester;
            fullLockRequester = null;

            Message fullLockMessage = new Message(new FullLockParameter(true, true, fullLockReason));
            fullLockMessage.token = fullLockOwner.fullLockToken;
            fullLockOwner.fullLockToken = null;
            sendToAllClients(fullLockMessage, false);
        }

        /**
         * Clears owner and reason and tells editors the lock ended; it does nothing when no one
         * holds the lock. It leaves fullLockRequester alone, so closeSession calls trySetFullLock
         * afterwards.
         */
        public void releaseFullLock() throws IOException {
            if (fullLockOwner != null) {
                Message fullLockMessage = new Message(new FullLockParameter(false, true, fullLockReason));
                fullLockOwner = null;
                fullLockReason = null;
                sendToAllClients(fullLockMessage, false);
            }
        }
    }

    /**
     * Profile copied from the advertisement's user data; createUserData falls back to anonymous
     * values when a client has none.
     */
    static class MyConfluenceUser {
        private final String name;
        private final String fullName;
        private final String email;

        public MyConfluenceUser(String name, String fullName, String email) {
            this.name = name;
            this.fullName = fullName;
            this.email = email;
        }

        public String getName() {
            return name;
        }

        public String getFullName() {
            return fullName;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * Per-connection record created at advertisement and attached to a diagram and socket at
     * login. getEditsToken holds the message token of an unanswered GetEdits request and
     * fullLockToken that of an unanswered full-lock request; each is cleared once answered.
     */
    static class ClientState {
        private MyConfluenceUser user;
        private String userId;
        private DiagramState diagramState;
        private SocketIOClient client;
        public String getEditsToken;
        public String fullLockToken;
        private String pictureUri;

        public MyConfluenceUser getUser() {
            return user;
        }

        public void setUser(MyConfluenceUser user) {
            this.user = user;
        }

        public DiagramState getDiagramState() {
            return diagramState;
        }

        public void setDiagramState(DiagramState diagramState) {
            this.diagramState = diagramState;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public SocketIOClient getClient() {
            return client;
        }

        public void setClient(SocketIOClient client) {
            this.client = client;
        }

        /**
         * Checks only userId, which processClientAdvertisment sets from the message's user field.
         */
        public boolean isLoggedIn() {
            return this.userId != null;
        }

        public String getPictureUri() {
            return pictureUri;
        }

        public void setPictureUri(String pictureUri) {
            this.pictureUri = pictureUri;
        }
    }

    /**
     * Pending login issued by processClientAdvertisment and keyed by loginToken. It keeps the
     * advertising socket's session id, so the login must arrive on that connection, and the
     * prepared ClientState that the login attaches.
     */
    static class ClientAdvertisment {
        private final ClientState clientState;
        private final String loginToken;
        private final Instant requestDate;
        private final UUID sessionId;
        private final String diagramId;

        public ClientAdvertisment(ClientState clientState, String loginToken, Instant requestDate, UUID sessionId, String diagramId) {
            this.clientState = clientState;
            this.loginToken = loginToken;
            this.requestDate = requestDate;
            this.sessionId = sessionId;
            this.diagramId = diagramId;
        }

        public ClientState getClientState() {
            return clientState;
        }

        public String getLoginToken() {
            return loginToken;
        }

        public Instant getRequestDate() {
            return requestDate;
        }

        public UUID getSessionId() {
            return sessionId;
        }

        public String getDiagramId() {
            return diagramId;
        }
    }

    /**
     * Only logs; a socket gets no state until it advertises and logs in.
     */
    public synchronized void openSession(SocketIOClient client) {
        LOGGER.fine(client.getSessionId() + " registered");
    }

    /**
     * Load figures recomputed by updateStats after each login and logout; toString renders them as
     * a JSON object.
     */
    static class Statistics {
        private int currentSessions;
        private int currentDiagrams;
        private int maxSessionsPerDiagrams;
        private double avgSessionsPerDiagram;


        private Statistics() {
        }

        public int getCurrentSessions() {
            return currentSessions;
        }

        public int getCurrentDiagrams() {
            return currentDiagrams;
        }

        public double getAvgSessionsPerDiagram() {
            return avgSessionsPerDiagram;
        }

        public int getMaxSessionsPerDiagrams() {
            return maxSessionsPerDiagrams;
        }

        @Override
        public String toString() {
            return "{\"currentSessions\":" + currentSessions +
                    ", \"currentDiagrams\":" + currentDiagrams +
                    ", \"maxSessionsPerDiagrams\":" + maxSessionsPerDiagrams +
                    ", \"avgSessionsPerDiagram\":" + avgSessionsPerDiagram +
                    '}';
        }
    }

    private final Statistics statistics = new Statistics();

    public Statistics getStatistics() {
        return statistics;
    }

    /**
     * Detaches a disconnected socket. If it was logged in, its item locks are dropped, a full lock
     * it held is released or its pending request withdrawn, and the remaining clients get a "left"
     * user list. Afterwards the diagram is closed when empty, a watcher is promoted when no editor
     * is left, or an interrupted hand-over is restarted. An unknown socket only refreshes the
     * statistics.
     */
    public synchronized void closeSession(SocketIOClient client) throws IOException {
        ClientState clientState = logins.remove(client);
        final DiagramState diagramState = clientState != null ? clientState.getDiagramState() : null;
        if (diagramState != null) {
            synchronized (diagramState) {
                if (diagramState.removeClient(clientState)) {
                    // Runs after removeClient, so the unlock notice reaches only the remaining
                    // editors.
                    removeLocks(clientState);

                    if (diagramState.fullLockOwner == clientState) {
                        diagramState.releaseFullLock();
                    } else if (diagramState.fullLockRequester == clientState) {
                        diagramState.fullLockRequester = null;
                        diagramState.fullLockReason = null;
                    }

                    // Goes to watchers too, with the departed client as the subject and status
                    // "left".
                    diagramState.sendToAllClients(new Message(gatherUsers(diagramState, clientState, "left")), true);

                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.info("Logout: " + (clientState.user == null ? "Anonymous user" : clientState.user.getFullName())
                                + ", userId " + clientState.userId
                                + ", diagram: " + diagramState.diagramId);
                    } else {
                        LOGGER.info("Logout: " + clientState.userId + ", diagram: " + diagramState.diagramId);
                    }
                }
                long usersForDiagram = diagramState.getUserCount();

                // The diagram is dropped once its last user leaves; a later login to the same id
                // starts a fresh, non-collaborative state.
                if (usersForDiagram == 0) {
                    LOGGER.info("Closing diagram " + diagramState.diagramId);
                    diagramStates.remove(diagramState.diagramId);
                } else if (diagramState.editors.size() == 0) {
                    promoteWatcherToFirstEditor(diagramState);
                } else  if (diagramState.waitingForEdits && diagramState.clientAskedForEdits == clientState) {
                    if (diagramState.watchers.size() > 0) {
                        requireEdits(diagramState.editors.get(0));
                    } else {
                        diagramState.stopWaitingForEdits();
                    }
                }

                // Released item locks may now let a queued full-lock request through.
                diagramState.trySetFullLock();
            }
        }
        updateStats();

        LOGGER.fine(client.getSessionId() + " unregistered.");
    }

    /**
     * Recomputes every figure from the maps. Example: 5 logged-in sockets over 2 diagrams give
     * avgSessionsPerDiagram 2.5, and with no diagrams the average is 0. Sessions count logins, not
     * merely opened sockets.
     */
    private void updateStats() {
        Optional<Integer> max = diagramStates.values().stream().map(DiagramState::getUserCount).max(Integer::compareTo);
        statistics.maxSessionsPerDiagrams = max.orElse(0);
        statistics.currentDiagrams = diagramStates.size();
        statistics.currentSessions = logins.size();
        statistics.avgSessionsPerDiagram = (statistics.currentDiagrams != 0 ? ((float) statistics.currentSessions) / statistics.currentDiagrams : 0.0);
    }

    /**
     * Entry point for every incoming text. Advertise and login operations are handled whatever the
     * socket's state; anything else needs a login, or the client gets LoginResult code 2. Edit
     * messages from editors go to all clients including watchers, previews go to editors only, and
     * other server operations are dispatched on their Operation code. Edit and preview messages
     * from watchers are dropped silently.
     */
    public void handleMessage(SocketIOClient client, String message) throws IOException {
        JsonObject jsonMessage;
        LOGGER.finer("Processing message:" + message);
        Message m;
        try {
            m = Message.parse(message);
        } catch (ParseException e) {
            LOGGER.info("Could not parse message, discarding: " + message);
            return;
        }

        String userId = m.user;

        LOGGER.finer("Handling message:" + m);

        ClientState clientState;
        // Reads the login map under the Collaborator monitor, which guards logins.
        synchronized (this) {
            clientState = logins.get(client);
        }

        jsonMessage = null;
        boolean isLoginMessage = false;
        boolean isAdvertiseMessage = false;

        // Only server-bound messages have their payload parsed as JSON with an Operation field;
        // the rest are relayed below without inspecting the payload.
        if (m.isIntendedForServer()) {
            JsonParser jsonParser = new JsonParser();
            jsonMessage = (JsonObject) jsonParser.parse(m.payload);
            isLoginMessage = jsonMessage != null && jsonMessage.get("Operation").getAsInt() == Operation.Login;
            isAdvertiseMessage = jsonMessage != null && jsonMessage.get("Operation").getAsInt() == Operation.AdvertiseClient;
        }

        if (isAdvertiseMessage) {
            processClientAdvertisment(client, userId, gson.fromJson(jsonMessage, AdvertiseParameter.class));
            return;
        }

        if (isLoginMessage) {
            processLoginRequest(client, userId, gson.fromJson(jsonMessage, LoginParameter.class));
            return;
        }

        // Reached for any non-login, non-advertise message from a socket not in logins.
        if (clientState == null) {
            LOGGER.warning("Client not logged in, discarding message");
            sendToClient(client, new Message(new LoginResult(2, "Client is not logged in.")));
            return;
        }

        DiagramState diagramState = clientState.getDiagramState();

        if (m.isEditMessage()) {
            synchronized (diagramState) {
                LOGGER.finer("Edit message: " + m);
                // Only editors may broadcast edits; a watcher has not yet received the current
                // state.
                if (diagramState.editors.contains(clientState)) {
                    diagramState.sendToAllClients(m, true);
                }
            }
        } else if (m.isPreviewMessage()) {
            synchronized (diagramState) {
                LOGGER.finer("Preview message: " + m);
                if (diagramState.editors.contains(clientState)) {
                    // Previews stay among editors; watchers never get them, not even buffered.
                    diagramState.sendToAllClients(m, false);
                }
            }
        } else if (m.isIntendedForServer() && jsonMessage != null) {
            LOGGER.finer("Server message: " + jsonMessage.toString());
            int type = jsonMessage.get("Operation").getAsInt();

            // Unknown operation codes are ignored without a reply.
            switch (type) {
                case Operation.RequestLock: {
                    // The same parameter object is echoed back to the client with its success flag
                    // set.
                    RequestLockParameter lockParameter = (RequestLockParameter) GetParameterFromJSON(jsonMessage, type);
                    if (lockParameter.isLock()) {
                        requestLock(clientState, m, lockParameter);
                    } else {
                        requestUnlock(clientState, m, lockParameter);
                    }
                    break;
                }
                case Operation.GetLockedItems: {
                    processGetLockedItemsRequest(clientState, m, (GetLockedItemsParameter) GetParameterFromJSON(jsonMessage, type));
                    break;
                }
                case Operation.FullLock: {
                    processFullLockRequest(clientState, m, (FullLockParameter) GetParameterFromJSON(jsonMessage, type));
                    break;
                }
                case Operation.SendEdits: {
                    processSendEditsRequest(clientState, (SendEditsParameter) GetParameterFromJSON(jsonMessage, type));
                    break;
                }
                case Operation.GetEdits: {
                    processGetEditsRequest(clientState, m, (GetEditsParameter) GetParameterFromJSON(jsonMessage, type));
                    break;
                }
                case Operation.GetConnectedUsers: {
                    // Deserialized directly because opToType has no entry for this operation.
                    processGetConnectedUsers(clientState, gson.fromJson(jsonMessage, GetConnectedUsersParameter.class));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the Gson class for an operation code and deserializes the whole JSON message into
     * it; returns null for codes without a mapping.
     */
    private Object GetParameterFromJSON(JsonObject jsonMessage, int type) {
        Class paramClass = opToType.get(type);
        if(paramClass != null) {
           return gson.fromJson(jsonMessage, paramClass);
        }
        return null;
    }

    /**
     * Completes a login started by an advertisement. The login must come from the socket that
     * advertised, any offered public key must hash to the server token, and the signature must
     * verify when required. On success the first client of a diagram becomes its sole editor and
     * later ones join as watchers.
     */
    private synchronized void processLoginRequest(SocketIOClient client, String userId, LoginParameter parameter) {
        String token = parameter.Token;
        // Removing the token on lookup makes it single-use, even when a later check fails.
        ClientAdvertisment advertisement = advertisedClients.remove(token);
        if (advertisement == null) {
            LOGGER.warning("Login failed: Client not advertised: " + userId);
            sendToClient(client, new Message(new LoginResult(1, "Login failed: Client not advertised.")));
            client.disconnect();
            return;
        }

        // The session id check ties the login to the socket that received the token.
        if (!Objects.equals(advertisement.getLoginToken(), parameter.Token) ||
         !Objects.equals(advertisement.sessionId, client.getSessionId())) {
            LOGGER.warning("Login failed: Login token mismatch or token reused: " + userId);
            sendToClient(client, new Message(new LoginResult(1, "Login failed: Token mismatch or token reused.")));
            client.disconnect();
            return;
        }

        String pubkey = parameter.Pubkey;
        // A new key is accepted only if the first half of its hex SHA-256 equals serverToken: the
        // 32-byte digest gives 64 hex characters, and characters 0 to 31 are compared. An accepted
        // key replaces the verifier for all later logins.
        if (pubkey != null && !pubkey.equals(pubKey)) {
            byte[] bytes = Base64.getDecoder().decode(pubkey);
            final String sha256hex = DigestUtils.sha256Hex(bytes);
            if (!sha256hex.substring(0, sha256hex.length() / 2).equals(serverToken)) {
                LOGGER.warning("PublicKey could not be verified! Expected " + serverToken + ", but got " + sha256hex);
                sendToClient(client, new Message(new LoginResult(2, "Login failed: PublicKey could not be verified!")));
                client.disconnect();
                return;
            }
            setPubkey(pubkey);
        }

        // verify uses the verifier just installed, so a client can supply the key and sign its
        // token in the same login.
        if (!verify(parameter)) {
            LOGGER.warning("Login failed: Signature mismatch: " + userId);
            sendToClient(client, new Message(new LoginResult(1, "Login failed: Signature mismatch")));
            client.disconnect();
            return;
        }

        ClientState clientState = advertisement.getClientState();
        // A socket already in logins gets code 2 and keeps its old diagram; the consumed
        // advertisement is simply discarded.
        boolean notLoggedIn = !logins.containsKey(client);
        LoginResult loginResult = new LoginResult(
                notLoggedIn ? 0 : 2,
                notLoggedIn ? "Login succeeded" : "Login failed: Tried to login twice"
        );

        if (notLoggedIn) {
            String diagramId = advertisement.getDiagramId();
            DiagramState diagramState = diagramStates.get(diagramId);

            // The first client of a diagram becomes its only editor and is told collaboration is
            // not active.
            if (diagramState == null) {
                LOGGER.info("Opening diagram " + diagramId);
                diagramState = new DiagramState(diagramId);
                diagramState.addEditor(clientState);
                diagramStates.put(diagramId, diagramState);
                loginResult.setCollaborative(false);
            } else {
                synchronized (diagramState) {
                    // The lone editor is told once, when the second client arrives, to switch into
                    // collaboration; the newcomer stays a watcher until it obtains the edits.
                    if (!diagramState.collaborative) {
                        diagramState.collaborative = true;
                        ClientState firstClient = diagramState.editors.get(0);
                        sendToClient(firstClient.client, new Message(new EnableCollaborationParameter()));
                    }
                    diagramState.addWatcher(clientState);
                    loginResult.setCollaborative(true);
                }
            }
            clientState.setDiagramState(diagramState);
            clientState.setClient(client);
            // The count includes the newcomer, added just above.
            loginResult.setUserCount(getCurrentUserCount(diagramState));
            logins.put(client, clientState);

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.info("Login: " + (clientState.user == null ? "Anonymous user" : clientState.user.getFullName())
                        + ", userId " + clientState.userId
                        + ", diagram: " + diagramState.diagramId);
            } else {
                LOGGER.info("Login: " + clientState.userId + ", diagram: " + diagramState.diagramId);
            }
        } else {
            LOGGER.warning("Login ignored: Tried to login twice: " + userId);
        }

        // Statistics are refreshed and the result sent before the broadcast, so the newcomer gets
        // its LoginResult before the "joined" list.
        updateStats();
        sendToClient(client, new Message(loginResult));
        if (notLoggedIn) {
            // The newcomer is already in users and in one of the lists, so it receives this list
            // too.
            clientState.diagramState.sendToAllClients(new Message(gatherUsers(clientState.diagramState, clientState, "joined")), true);
        }
    }

    /**
     * Returns true without checks when verification is off. Otherwise it needs an installed
     * verifier and a non-empty Base64 signature over the token's bytes in the platform default
     * charset; a SignatureException is logged and yields false.
     */
    private boolean verify(LoginParameter parameter) {
        String signature = parameter.Signature;
        String token = parameter.Token;
        if (verifyClients) {
            if (sig == null || signature == null || signature.isEmpty()) {
                return false;
            }
            try {
                sig.update(token.getBytes());
                return sig.verify(Base64.getDecoder().decode(signature));
            } catch (SignatureException e) {
                LOGGER.warning("Signature error: " + e.getMessage());
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * First step of connecting. A mismatched protocol version gets a failed TokenResult and no
     * token. Otherwise a random UUID token is issued for a new ClientState built from the supplied
     * user data and tied to this socket's session and diagram id. requestPubKey asks the client to
     * send its public key when verification is on but no verifier exists yet.
     */
    private synchronized void processClientAdvertisment(SocketIOClient client, String userId, AdvertiseParameter parameter) {
        if (parameter.Protocol != CollaborationServer.PROTOCOL_VERSION) {
            String message = "Incompatible protocol version " + parameter.Protocol + ", required is " + CollaborationServer.PROTOCOL_VERSION + ". Please upgrade your server.";
            sendToClient(client, new Message(
                    new TokenResult(
                            false,
                            null,
                            false,
                            message
                    )
            ));
            LOGGER.severe(message);
            return;
        }

        boolean requestPubKey = sig == null && verifyClients;
        String token = UUID.randomUUID().toString();
        MyConfluenceUser user = new MyConfluenceUser(parameter.UserData.name, parameter.UserData.fullName, parameter.UserData.email);
        ClientState clientState = new ClientState();
        clientState.setUserId(userId);
        clientState.setUser(user);
        clientState.setPictureUri(parameter.UserData.picture);
        ClientAdvertisment clientAdvertisment = new ClientAdvertisment(clientState, token, Instant.now(), client.getSessionId(), parameter.DiagramId);
        advertisedClients.put(token, clientAdvertisment);

        // Unused tokens expire after 100 * 60 * 1000 = 6,000,000 ms, that is 100 minutes; removing
        // a token that was already consumed changes nothing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Collaborator.this) {
                    advertisedClients.remove(token);
                }
            }
        }, 100 * 60 * 1000);

        sendToClient(client, new Message(new TokenResult(true, token, requestPubKey, "")));
    }

    /**
     * Answers only the asker with every user of its diagram, no subject user and status "status".
     * The reply is a new message, so it carries no token or user.
     */
    private void processGetConnectedUsers(ClientState clientState, GetConnectedUsersParameter parameter) {
        if (clientState.diagramState != null) {
            synchronized (clientState.diagramState) {
                Message message = new Message();
                message.payload = gson.toJson(gatherUsers(clientState.diagramState, null, "status"));
                sendToClient(clientState.client, message);
            }
        }
    }

    /**
     * Reuses the request message and its token for the reply, filling in the locked item ids,
     * whether a full lock is held, and the lock's reason only when it is held.
     */
    private void processGetLockedItemsRequest(ClientState clientState, Message message, GetLockedItemsParameter parameter) {
        synchronized (clientState.diagramState) {
            Map<String, SocketIOClient> lockedItems = clientState.diagramState.lockedItems;
            Set<String> itemsSet = lockedItems.keySet();
            String[] items = itemsSet.toArray(new String[itemsSet.size()]);
            parameter.setItems(items);
            parameter.setFullLock(clientState.diagramState.fullLockOwner != null);
            if (clientState.diagramState.fullLockOwner != null) {
                parameter.setFullLockReason(clientState.diagramState.fullLockReason);
            }
            message.payload = gson.toJson(parameter);
        }
        sendToClient(clientState.client, message);
    }

    private int getCurrentUserCount(DiagramState diagramState) {
        synchronized (diagramState) {
            return diagramState.users.size();
        }
    }

    /**
     * Builds the user list under the diagram lock; a null currentUser gives a null subject, as
     * processGetConnectedUsers uses it.
     */
    private ConnectedUsersResult gatherUsers(DiagramState diagramState, ClientState currentUser, String status) {
        ArrayList<UserData> users = new ArrayList<>();
        synchronized (diagramState) {
            for (ClientState state : diagramState.users) {
                users.add(createUserData(state));
            }
        }
        return new ConnectedUsersResult(users.toArray(new UserData[0]), createUserData(currentUser), status);
    }

    /**
     * Falls back to "Anonymous", "Anonymous user" and an empty email when no profile is attached;
     * a null state gives null.
     */
    private static UserData createUserData(ClientState state) {
        if (state == null) {
            return null;
        }
        String name = state.user != null ? state.user.getName() : "Anonymous";
        String fullName = state.user != null ? state.user.getFullName() : "Anonymous user";
        String email = state.user != null ? state.user.getEmail() : "";
        return new UserData(state.userId, name, fullName, email, state.pictureUri);
    }

    /**
     * Grants item locks all-or-nothing. It fails when any full lock is held, even by this client,
     * or when another socket holds any of the items. On success only items not yet held are
     * recorded and announced. Example: for items [a, b] with a already held by this client, only b
     * is locked, the client gets success and editors hear about b.
     */
    private void requestLock(ClientState clientState, Message message, RequestLockParameter parameter) throws IOException {
        SocketIOClient client = clientState.client;

        synchronized (clientState.diagramState) {
            Map<String, SocketIOClient> lockedItems = clientState.diagramState.lockedItems;
            String[] items = parameter.getItems();

            // Assert that none of the lock objects is already locked by another client
            boolean noneLocked = clientState.diagramState.fullLockOwner == null &&
                    Arrays.stream(items).allMatch(id -> {
                SocketIOClient lockOwner = lockedItems.get(id);
                return lockOwner == null || lockOwner == client;
            });

            if (!noneLocked) {
                parameter.setSuccess(false);
                message.payload = gson.toJson(parameter);
                sendToClient(client, message);
            } else {
                ArrayList<String> newlyLockedItems = new ArrayList<>();
                // Lock all provided items
                Arrays.stream(items).forEach(id -> {
                    if (!lockedItems.containsKey(id)) {
                        lockedItems.put(id, client);
                        newlyLockedItems.add(id);
                    }
                });
                parameter.setSuccess(true);
                message.payload = gson.toJson(parameter);
                sendToClient(client, message);

                if (newlyLockedItems.size() > 0) {
                    // Carries the requester's token and user id so editors can attribute the
                    // change; it goes to editors only.
                    sendLockOrUnlockMessage(clientState.userId, clientState.diagramState, newlyLockedItems, true, message.token);
                }
            }
        }
    }

    /**
     * Wraps the item ids and doLock in a LockItemsParameter and broadcasts it to editors, tagged
     * with userId and token.
     */
    private void sendLockOrUnlockMessage(String userId, DiagramState diagramState, ArrayList<String> newlyLockedItems, boolean doLock, String token) {
        LockItemsParameter lockItemsParameter = new LockItemsParameter(doLock);
        lockItemsParameter.setItems(newlyLockedItems);
        Message message = new Message(lockItemsParameter);
        message.user = userId;
        message.token = token;
        diagramState.sendToAllClients(message, false);
    }

    /**
     * Drops every item lock the socket holds and tells the editors, with no user or token on the
     * notice. closeSession calls it after the client has left the lists.
     */
    private void removeLocks(ClientState clientState) throws IOException {
        synchronized (clientState.diagramState) {
            Map<String, SocketIOClient> lockedItems = clientState.diagramState.lockedItems;

            List<String> idsToUnlock = lockedItems.entrySet().stream().filter(k -> k.getValue() == clientState.client)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            idsToUnlock.forEach(lockedItems::remove);

            if (idsToUnlock.size() > 0) {
                LockItemsParameter lockItemsParameter = new LockItemsParameter(false);
                lockItemsParameter.setItems(idsToUnlock);
                Message message = new Message(lockItemsParameter);
                clientState.diagramState.sendToAllClients(message, false);
            }
        }
    }

    /**
     * Releases only those of the given items this socket holds; items that are free or held by
     * others are skipped. If none was released, only the requester hears of the failure; otherwise
     * editors get the unlock notice. A queued full-lock request is then retried.
     */
    private void requestUnlock(ClientState clientState, Message message, RequestLockParameter parameter) throws IOException {
        String[] items = parameter.getItems();
        SocketIOClient client = clientState.client;

        synchronized (clientState.diagramState) {
            Map<String, SocketIOClient> lockedItems = clientState.diagramState.lockedItems;
            ArrayList<String> newlyUnlockedItems = new ArrayList<>();

            Arrays.stream(items).forEach(i -> {
                SocketIOClient lockOwner = lockedItems.get(i);
                if (lockOwner != null && lockOwner == client) {
                    newlyUnlockedItems.add(i);
                    lockedItems.remove(i);
                }
            });

            if (newlyUnlockedItems.size() > 0) {
                sendLockOrUnlockMessage(clientState.userId, clientState.diagramState, newlyUnlockedItems, false, message.token);
            } else {
                parameter.setSuccess(false);
                message.payload = gson.toJson(parameter);
                sendToClient(client, message);
            }

            clientState.diagramState.trySetFullLock();
        }
    }

    /**
     * Handles taking and giving up the full lock. Release: an owner's release is broadcast to
     * editors; a queued requester first gets an answer to its pending request on its saved token,
     * then the acknowledgement; anyone else just gets success. Take: the owner gets success again,
     * and a request while another client owns it fails. With no owner and no locked items the lock
     * is granted and broadcast; otherwise the first requester is queued without a reply, and
     * further requests, including repeats, fail.
     */
    private void processFullLockRequest(ClientState clientState, Message message, FullLockParameter parameter) {
        DiagramState diagramState = clientState.diagramState;
        synchronized (diagramState) {
            if (!parameter.isFullLock()) {
                if (diagramState.fullLockOwner == clientState) {
                    diagramState.fullLockOwner = null;
                    diagramState.fullLockReason = null;
                    parameter.setSuccess(true);
                    message.payload = gson.toJson(parameter);
                    diagramState.sendToAllClients(message, false);
                } else if (diagramState.fullLockRequester == clientState) {
                    Message initialResponse = new Message(new FullLockParameter(true, false, null));
                    initialResponse.token = clientState.fullLockToken;
                    sendToClient(clientState.client, initialResponse);
                    diagramState.fullLockRequester = null;
                    diagramState.fullLockReason = null;
                    clientState.fullLockToken = null;
                    parameter.setSuccess(true);
                    message.payload = gson.toJson(parameter);
                    sendToClient(clientState.client, message);
                } else {
                    parameter.setSuccess(true);
                    message.payload = gson.toJson(parameter);
                    sendToClient(clientState.client, message);
                }

            } else {
                if (diagramState.fullLockOwner == clientState) {
                    parameter.setSuccess(true);
                    message.payload = gson.toJson(parameter);
                    sendToClient(clientState.client, message);
                } else if (diagramState.fullLockOwner != clientState && diagramState.fullLockOwner != null) {
                    parameter.setSuccess(false);
                    message.payload = gson.toJson(parameter);
                    sendToClient(clientState.client, message);
                } else {
                    if (diagramState.lockedItems.size() == 0) {
                        diagramState.fullLockOwner = clientState;
                        diagramState.fullLockReason = parameter.getReason();
                        parameter.setSuccess(true);
                        message.payload = gson.toJson(parameter);
                        diagramState.sendToAllClients(message, false);
                    } else if (diagramState.fullLockRequester != null && diagramState.fullLockRequester != clientState) {
                        parameter.setSuccess(false);
                        message.payload = gson.toJson(parameter);
                        sendToClient(clientState.client, message);
                    } else if (diagramState.fullLockRequester == clientState) {
                        parameter.setSuccess(false);
                        message.payload = gson.toJson(parameter);
                        sendToClient(clientState.client, message);
                    } else {
                        diagramState.fullLockRequester = clientState;
                        diagramState.fullLockReason = parameter.getReason();
                        // The request token is kept so the delayed grant or withdrawal can answer
                        // that request.
                        clientState.fullLockToken = message.token;
                    }

                }
            }
        }
    }

    /**
     * Uses the socket's "message" event, the same one sendToAllClients uses.
     */
    private void sendToClient(SocketIOClient client, Message message) {
        client.sendEvent("message", message.asText());
    }

    /**
     * Asks for the current edits on behalf of a watcher. The request token is stored first so that
     * processSendEditsRequest or promoteWatcherToFirstEditor can answer it later; if a hand-over
     * is already running, the client simply waits for it. Otherwise the first editor other than
     * the asker is asked, or, if there is none, the first watcher is made editor.
     */
    private void processGetEditsRequest(ClientState state, Message message, GetEditsParameter parameter) {
        state.getEditsToken = message.token;
        DiagramState diagramState = state.diagramState;

        synchronized (diagramState) {
            if (diagramState.waitingForEdits) {
                return;
            }

            Optional<ClientState> firstOther = diagramState.editors.stream().filter(cl -> cl != state).findFirst();

            if(firstOther.isPresent()) {
                requireEdits(firstOther.get());
            } else {
                promoteWatcherToFirstEditor(diagramState);
            }
        }
    }

    /**
     * Starts buffering for the diagram and sends the chosen editor a SendEdits request; its answer
     * arrives as a SendEdits operation for processSendEditsRequest.
     */
    private void requireEdits(ClientState firstOther) {
        firstOther.diagramState.waitForEdits(firstOther);
        Message sendEditsMessage = new Message(new SendEditsParameter());
        sendToClient(firstOther.client, sendEditsMessage);
    }

    /**
     * Used when no editor can supply edits. The first watcher becomes editor and, on its stored
     * token, gets an empty GetEdits answer with -1 as last edit and mode 1 if it was the only
     * watcher, otherwise 2. Example: with 3 watchers the first is promoted, collaborative becomes
     * true and it is asked to send edits for the other two; with 1 watcher collaborative becomes
     * false and buffering ends.
     */
    private void promoteWatcherToFirstEditor(DiagramState diagramState) {
        int numberOfWatchers = diagramState.watchers.size();
        boolean collaborative = numberOfWatchers > 1;
        if (numberOfWatchers > 0) {
            ClientState current = diagramState.watchers.get(0);
            diagramState.watcherToEditor(current);
            diagramState.collaborative = collaborative;

            GetEditsParameter parameter = new GetEditsParameter(false, -1, null, null, null, null);
            parameter.setCollaborationMode(numberOfWatchers == 1 ? 1 : 2);
            Message message = new Message(parameter);
            message.token = current.getEditsToken;
            current.getEditsToken = null;
            sendToClient(current.client, message);

            if (collaborative) {
                requireEdits(current);
            } else {
                diagramState.stopWaitingForEdits();
            }
        } else {
            diagramState.stopWaitingForEdits();
        }
    }

    /**
     * Delivers an editor's edits to every watcher with an open GetEdits request: each is promoted
     * to editor, sent the edits on its own token, then sent the buffered messages in order.
     * Watchers without a request stay watchers. A missing diagram or null edits changes nothing,
     * so buffering continues.
     */
    private void processSendEditsRequest(ClientState clientState, SendEditsParameter parameter) {
        String edits = parameter.getEdits();
        DiagramState diagramState = clientState.getDiagramState();

        if (diagramState == null || edits == null) {
            return;
        }

        synchronized (diagramState) {
            // Iterates over a copy because watcherToEditor removes entries from watchers.
            for (ClientState awaitingClient : diagramState.watchers.toArray(new ClientState[0])) {
                String token = awaitingClient.getEditsToken;
                if (token != null) {
                    awaitingClient.getEditsToken = null;
                    diagramState.watcherToEditor(awaitingClient);

                    GetEditsParameter editsParameter = new GetEditsParameter(true, parameter.getLastEdit(), edits, parameter.getUsers(), parameter.getTokens(), parameter.getLastSavedEdit());
                    Message message = new Message(editsParameter);
                    message.user = awaitingClient.userId;
                    message.token = token;
                    sendToClient(awaitingClient.client, message);

                    for (Message pendingMessage : diagramState.pendingMessages) {
                        sendToClient(awaitingClient.client, pendingMessage);
                    }
                }
            }

            // Buffering ends even when no watcher was waiting.
            diagramState.stopWaitingForEdits();
        }
    }
}
