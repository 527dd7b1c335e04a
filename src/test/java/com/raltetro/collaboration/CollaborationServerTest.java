package com.raltetro.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import io.socket.client.IO;
import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CollaborationServer set up through its setters alone, with no log level set,
 * and socket.io clients on 127.0.0.1.
 */
class CollaborationServerTest {
    /**
     * Passed both as the server context and as the socket.io path of every client, so the two must
     * match for connections to succeed.
     */
    private static final String CONTEXT = "/raltetro/rtc";
    /**
     * Lock and unlock requests for the single item "a"; their effect is checked through the 2001
     * answer and the 2002 broadcast.
     */
    private static final String LOCK_A = "{\"Operation\":2001,\"Lock\":true,\"Items\":[\"a\"]}";
    private static final String UNLOCK_A = "{\"Operation\":2001,\"Lock\":false,\"Items\":[\"a\"]}";
    /**
     * Full lock request carrying a reason, which the grant echoes back in its Reason field.
     */
    private static final String FULL_LOCK = "{\"Operation\":2004,\"FullLock\":true,\"Reason\":\"saving\"}";

    /**
     * Every client a test opens, so stop() can close them even when the test fails midway.
     */
    private final List<TestClient> clients = new ArrayList<>();
    private CollaborationServer server;
    private int port;

    @BeforeEach
    void start() throws IOException {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new CollaborationServer();
        server.setHostname("127.0.0.1");
        server.setPort(port);
        server.setContext(CONTEXT);
        server.start();
    }

    @AfterEach
    void stop() throws InterruptedException {
        clients.forEach(TestClient::close);
        // Closing is asynchronous, so this polls until the server has dropped every session before
        // stopping it.
        awaitStatistics("{\"currentSessions\":0,");
        server.stop();
    }

    private TestClient client() throws InterruptedException {
        return client("http", new IO.Options());
    }

    private TestClient client(String scheme, IO.Options options) throws InterruptedException {
        TestClient client = new TestClient(scheme + "://127.0.0.1:" + port, CONTEXT, options);
        clients.add(client);
        return client;
    }

    /**
     * Advertises and logs in to the diagram, failing the test unless Success is 0.
     */
    private TestClient loggedIn(String diagramId) throws Exception {
        TestClient client = client();
        assertEquals(0, client.login(diagramId).get("Success").getAsInt());
        return client;
    }

    private void awaitStatistics(String expected) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, for the statistics JSON to start with
        // the expected prefix; the final assert reports the last statistics string on failure.
        for (int i = 0; i < 100 && !server.getStatistics().startsWith(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.getStatistics().startsWith(expected), server.getStatistics());
    }

    private void assertPortClosed() {
        // Connecting to a port with no listener throws an IOException such as ConnectException, so
        // this passes only when nothing is bound there.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void servesOverSslOnlyWithKeystore(@TempDir Path dir) throws Exception {
        // Captures the server's log by attaching a StreamHandler to its logger only for the
        // duration of this start call.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        CollaborationServer.LOGGER.addHandler(handler);
        server.setSSLEnabled(true);
        server.start();
        CollaborationServer.LOGGER.removeHandler(handler);
        // StreamHandler buffers its output, so it must be flushed before the byte stream is read.
        handler.flush();
        // With SSL on and no keystore, the server is expected to log a SEVERE message and leave
        // the port closed, although start() had already started it.
        assertTrue(log.toString().contains("SEVERE: SSL enabled, but no keystore was provided, not starting server"));
        assertPortClosed();

        String keystore = dir.resolve("keystore.jks").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "JKS", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // Exit code 0 means the keystore file was written; the server is then started again with
        // its location and password.
        assertEquals(0, keytool.waitFor());
        server.setKeystoreLocation(keystore);
        server.setKeystorePassword("secret");
        server.start();

        // The same keystore is loaded as the client's trust store, so the self-signed certificate
        // is accepted without any certificate authority.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        IO.Options options = new IO.Options();
        // TestClient limits transports to WebSocket, so the TLS settings go into the OkHttp client
        // used as the WebSocket factory.
        options.webSocketFactory = new OkHttpClient.Builder()
                .sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0]).build();
        assertEquals(0, client("https", options).login("ssl").get("Success").getAsInt());
    }

    @Test
    void advertiseGivesTokenOrRefusesOtherProtocol() throws Exception {
        // With verifyClients never set, an advertise with protocol 1 is expected to succeed with a
        // 36-character token and no public key request.
        TestClient client = client();
        JsonObject result = client.advertise("advertise", 1);
        assertTrue(result.get("Success").getAsBoolean());
        assertEquals(36, result.get("Token").getAsString().length());
        assertFalse(result.get("RequestPubKey").getAsBoolean());

        // Protocol 2 is refused with a Reason naming both the offered and the required version.
        result = client.advertise("advertise", 2);
        assertFalse(result.get("Success").getAsBoolean());
        assertEquals("Incompatible protocol version 2, required is 1. Please upgrade your server.",
                result.get("Reason").getAsString());
    }

    @Test
    void loginJoinsDiagramOnce() throws Exception {
        TestClient client = client();
        JsonObject result = client.login("login");
        assertEquals(0, result.get("Success").getAsInt());
        assertEquals(1, result.get("UserCount").getAsInt());
        assertFalse(result.get("Collaborative").getAsBoolean());
        // After joining, the client also gets a user message with Status joined that names its own
        // user id.
        JsonObject users = client.next(1006);
        assertEquals("joined", users.get("Status").getAsString());
        assertEquals(client.user, users.getAsJsonObject("User").get("userId").getAsString());

        // A second login over the same connection is answered with Success 2 rather than 0.
        assertEquals(2, client.login("login").get("Success").getAsInt());
    }

    @Test
    void loginRefusesUnknownOrReusedToken() throws Exception {
        TestClient client = client();
        TestClient other = client();
        // The token comes from advertising on client but is sent first from other, which never
        // advertised.
        String login = "{\"Operation\":1003,\"Token\":\"" + client.advertise("tokens", 1).get("Token").getAsString() + "\"}";
        other.send(1, login);
        // The server is expected to answer and then disconnect the sending connection;
        // disconnected counts down on that event.
        assertEquals("Login failed: Token mismatch or token reused.", other.next(1004).get("Message").getAsString());
        assertTrue(other.disconnected.await(10, TimeUnit.SECONDS));

        // The advertising client resending the same token is refused with Success 1 as not
        // advertised, so the failed attempt from other used up the advertisement.
        client.send(1, login);
        JsonObject result = client.next(1004);
        assertEquals(1, result.get("Success").getAsInt());
        assertEquals("Login failed: Client not advertised.", result.get("Message").getAsString());
        assertTrue(client.disconnected.await(10, TimeUnit.SECONDS));
    }

    private KeyPair restartVerifyingClients() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        server.setVerifyClients(true);
        // The server token is the first 32 of the 64 hex characters of the SHA-256 of the public
        // key's encoding; only a key whose hash starts this way is expected to pass.
        server.setServerToken(DigestUtils.sha256Hex(key.getPublic().getEncoded()).substring(0, 32));
        // Calling start again is expected to apply the verification settings on the server started
        // in start().
        server.start();
        return key;
    }

    /**
     * Signs the advertised token with signer and sends it with publicKey, so the key check and the
     * signature check can be failed separately.
     */
    private JsonObject verifiedLogin(PublicKey publicKey, PrivateKey signer) throws Exception {
        TestClient client = client();
        JsonObject advertisement = client.advertise("verified", 1);
        assertTrue(advertisement.get("RequestPubKey").getAsBoolean());
        String token = advertisement.get("Token").getAsString();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        // The signature covers the token exactly as the advertise answer returned it.
        signature.update(token.getBytes());
        Base64.Encoder base64 = Base64.getEncoder();
        client.send(1, "{\"Operation\":1003,\"Token\":\"" + token
                + "\",\"Pubkey\":\"" + base64.encodeToString(publicKey.getEncoded())
                + "\",\"Signature\":\"" + base64.encodeToString(signature.sign()) + "\"}");
        return client.next(1004);
    }

    @Test
    void verifiedLoginAcceptsKeyOfServerToken() throws Exception {
        KeyPair key = restartVerifyingClients();
        assertEquals(0, verifiedLogin(key.getPublic(), key.getPrivate()).get("Success").getAsInt());
    }

    @Test
    void verifiedLoginRefusesOtherKeyOrSignature() throws Exception {
        KeyPair key = restartVerifyingClients();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        // A foreign key fails the server token check first, giving Success 2.
        JsonObject result = verifiedLogin(other.getPublic(), other.getPrivate());
        assertEquals(2, result.get("Success").getAsInt());
        assertEquals("Login failed: PublicKey could not be verified!", result.get("Message").getAsString());

        // The right key with a signature from another private key passes the key check but fails
        // the signature check with Success 1.
        result = verifiedLogin(key.getPublic(), other.getPrivate());
        assertEquals(1, result.get("Success").getAsInt());
        assertEquals("Login failed: Signature mismatch", result.get("Message").getAsString());
    }

    @Test
    void secondLoginJoinsOpenDiagramAsWatcher() throws Exception {
        TestClient editor = loggedIn("join");
        TestClient watcher = client();
        // Joining a diagram someone already has open reports two users and Collaborative true.
        JsonObject result = watcher.login("join");
        assertEquals(0, result.get("Success").getAsInt());
        assertEquals(2, result.get("UserCount").getAsInt());
        assertTrue(result.get("Collaborative").getAsBoolean());
        // The first client must also get a message with Operation 1007; next skips other messages
        // until it arrives or 10 seconds pass.
        editor.next(1007);
    }

    @Test
    void refusesClientNotLoggedIn() throws Exception {
        TestClient client = client();
        // A user-list request from a connection that never logged in is refused with Success 2.
        client.send(1, "{\"Operation\":1005}");
        JsonObject result = client.next(1004);
        assertEquals(2, result.get("Success").getAsInt());
        assertEquals("Client is not logged in.", result.get("Message").getAsString());
    }

    @Test
    void listsConnectedUsers() throws Exception {
        TestClient editor = loggedIn("users");
        TestClient watcher = loggedIn("users");
        // Drains the watcher's own join notice so the next 1006 read is the answer to the 1005
        // request.
        watcher.next(1006);
        watcher.send(1, "{\"Operation\":1005}");
        JsonObject users = watcher.next(1006);
        assertEquals("status", users.get("Status").getAsString());
        assertEquals(2, users.getAsJsonArray("Users").size());
    }

    @Test
    void relaysEditsToEditorsAndWatchers() throws Exception {
        TestClient editor = loggedIn("edits");
        TestClient watcher = loggedIn("edits");
        // Edits sent with flag 2 are expected to reach every client of the diagram, the sender
        // included.
        editor.send(2, "{\"Edit\":1}");
        assertEquals(1, watcher.next("Edit").get("Edit").getAsInt());
        assertEquals(1, editor.next("Edit").get("Edit").getAsInt());
    }

    @Test
    void relaysPreviewsToEditorsOnly() throws Exception {
        TestClient editor = loggedIn("previews");
        TestClient watcher = loggedIn("previews");
        // Flag 4 is sent first; the watcher's first Edit message being the flag-2 one shows the
        // flag-4 edit never reached it, while the editor sees its own flag-4 edit.
        editor.send(4, "{\"Edit\":1}");
        editor.send(2, "{\"Edit\":2}");
        assertEquals(1, editor.next("Edit").get("Edit").getAsInt());
        assertEquals(2, watcher.next("Edit").get("Edit").getAsInt());
    }

    @Test
    void locksAndUnlocksItems() throws Exception {
        TestClient editor = loggedIn("lock");
        editor.send(1, LOCK_A);
        // The sender gets a 2001 answer with Success true, then a 2002 message naming the locked
        // items and the lock state.
        assertTrue(editor.next(2001).get("Success").getAsBoolean());
        JsonObject locked = editor.next(2002);
        assertTrue(locked.get("Lock").getAsBoolean());
        assertEquals("a", locked.getAsJsonArray("Items").get(0).getAsString());

        editor.send(1, UNLOCK_A);
        assertFalse(editor.next(2002).get("Lock").getAsBoolean());
    }

    @Test
    void refusesItemLockedByAnother() throws Exception {
        TestClient editor = loggedIn("locked");
        TestClient watcher = loggedIn("locked");
        editor.send(1, LOCK_A);
        // Waiting for the lock broadcast ensures the editor's lock is in place before the watcher
        // asks for the same item.
        editor.next(2002);
        watcher.send(1, LOCK_A);
        assertFalse(watcher.next(2001).get("Success").getAsBoolean());
    }

    @Test
    void listsLockedItems() throws Exception {
        TestClient editor = loggedIn("list");
        editor.send(1, LOCK_A);
        // Sent right after the lock request without waiting, relying on both messages being
        // handled in order on the one connection.
        editor.send(1, "{\"Operation\":2003}");
        JsonObject locked = editor.next(2003);
        assertEquals("a", locked.getAsJsonArray("Items").get(0).getAsString());
        assertFalse(locked.get("FullLock").getAsBoolean());
    }

    @Test
    void fullLockGrantedAtOnceRefusedToOthersAndReleased() throws Exception {
        TestClient editor = loggedIn("full");
        TestClient watcher = loggedIn("full");
        editor.send(1, FULL_LOCK);
        // With no item locked, the full lock is granted at once and echoes its reason.
        JsonObject granted = editor.next(2004);
        assertTrue(granted.get("Success").getAsBoolean());
        assertEquals("saving", granted.get("Reason").getAsString());

        watcher.send(1, FULL_LOCK);
        assertFalse(watcher.next(2004).get("Success").getAsBoolean());

        // Releasing is acknowledged through another 2004 message with FullLock false and Success
        // true.
        editor.send(1, "{\"Operation\":2004,\"FullLock\":false}");
        JsonObject released = editor.next(2004);
        assertFalse(released.get("FullLock").getAsBoolean());
        assertTrue(released.get("Success").getAsBoolean());
    }

    @Test
    void fullLockWaitsForLastUnlock() throws Exception {
        TestClient editor = loggedIn("deferred");
        editor.send(1, LOCK_A);
        // Item a is still locked, so the full lock request is held and the lock list still reports
        // FullLock false.
        editor.send(1, FULL_LOCK);
        editor.send(1, "{\"Operation\":2003}");
        assertFalse(editor.next(2003).get("FullLock").getAsBoolean());

        // Releasing the last item lock is expected to grant the pending full lock, arriving as a
        // 2004 message.
        editor.send(1, UNLOCK_A);
        JsonObject granted = editor.next(2004);
        assertTrue(granted.get("FullLock").getAsBoolean());
        assertTrue(granted.get("Success").getAsBoolean());
    }

    @Test
    void handsOverEditsAndHeldBackEditToLateJoiner() throws Exception {
        TestClient editor = loggedIn("handover");
        TestClient watcher = loggedIn("handover");
        // The watcher asks for the edit history; the editor is asked through a 3002 message and
        // answers with Edits and LastEdit.
        watcher.send(1, "{\"Operation\":3001}");
        editor.next(3002);
        // This edit is sent before the answer, so the watcher is expected to get it only after the
        // 3001 reply carrying the history.
        editor.send(2, "{\"Edit\":1}");
        editor.send(1, "{\"Operation\":3002,\"Edits\":\"all edits\",\"LastEdit\":7}");

        JsonObject edits = watcher.next(3001);
        assertTrue(edits.get("UpToDate").getAsBoolean());
        assertEquals("all edits", edits.get("Edits").getAsString());
        assertEquals(7, edits.get("LastEdit").getAsInt());
        assertEquals(1, watcher.next("Edit").get("Edit").getAsInt());
        // Once handed over, the watcher also receives flag-4 edits, unlike in
        // relaysPreviewsToEditorsOnly.
        editor.send(4, "{\"Edit\":2}");
        assertEquals(2, watcher.next("Edit").get("Edit").getAsInt());
    }

    @Test
    void disconnectReleasesLocksAndPromotesWatcher() throws Exception {
        TestClient editor = loggedIn("logout");
        TestClient watcher = loggedIn("logout");
        watcher.next(1006);
        editor.send(1, LOCK_A);
        editor.next(2002);
        // The watcher asks for a full lock while the editor still holds item a, so it stays
        // pending until the editor disconnects.
        watcher.send(1, FULL_LOCK);
        editor.close();

        // After the editor leaves, the watcher is told of the departure, gets a 3001 message with
        // CollaborationMode 1, and then receives the full lock freed by the released item lock.
        assertEquals("left", watcher.next(1006).get("Status").getAsString());
        assertEquals(1, watcher.next(3001).get("CollaborationMode").getAsInt());
        assertTrue(watcher.next(2004).get("FullLock").getAsBoolean());
    }

    @Test
    void statisticsCountSessionsAndDiagrams() throws Exception {
        loggedIn("statistics-1");
        loggedIn("statistics-1");
        TestClient alone = loggedIn("statistics-2");
        // Three sessions over two diagrams: the largest diagram has 2 sessions and the average is
        // 3 / 2 = 1.5.
        assertEquals("{\"currentSessions\":3,\"currentDiagrams\":2,\"maxSessionsPerDiagrams\":2,\"avgSessionsPerDiagram\":1.5}",
                server.getStatistics());

        alone.close();
        // Closing the lone session also drops its diagram, leaving 2 sessions in 1 diagram, an
        // average of 2.0; polling covers the asynchronous disconnect.
        awaitStatistics("{\"currentSessions\":2,\"currentDiagrams\":1,\"maxSessionsPerDiagrams\":2,\"avgSessionsPerDiagram\":2.0}");
    }

    @Test
    void stopClosesPort() {
        // The AfterEach method then stops the server a second time, which must not throw for the
        // test to pass.
        server.stop();
        assertPortClosed();
    }
}
