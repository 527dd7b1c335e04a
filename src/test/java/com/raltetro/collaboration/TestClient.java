package com.raltetro.collaboration;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A socket.io client speaking the text protocol of {@link Message}, as the diagram editor does.
 */
class TestClient implements AutoCloseable {
    final String user = UUID.randomUUID().toString();
    final String token = UUID.randomUUID().toString();
    final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    final CountDownLatch disconnected = new CountDownLatch(1);
    private final Socket socket;

    TestClient(String url, String context, IO.Options options) throws InterruptedException {
        options.transports = new String[]{WebSocket.NAME};
        options.path = context;
        options.forceNew = true;
        options.reconnection = false;
        socket = IO.socket(java.net.URI.create(url), options);
        CountDownLatch connected = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        socket.on(Socket.EVENT_DISCONNECT, args -> disconnected.countDown());
        socket.on("message", args -> inbox.add((String) args[0]));
        socket.connect();
        assertTrue(connected.await(10, TimeUnit.SECONDS), "not connected to " + url);
    }

    void send(int flags, String payload) {
        socket.emit("message", "u:" + user + "|t:" + token + "|" + flags + "|" + payload);
    }

    /**
     * The payload of the next message; its header may carry the token "null" (see
     * Collaborator.promoteWatcherToFirstEditor), so it is not parsed.
     */
    String next() throws Exception {
        String text = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull(text, "no message came");
        return text.split("\\|", 4)[3];
    }

    /**
     * The payload of the next message with this operation; messages before it are skipped.
     */
    JsonObject next(int operation) throws Exception {
        while (true) {
            JsonObject payload = next("Operation");
            if (payload.get("Operation").getAsInt() == operation) {
                return payload;
            }
        }
    }

    /**
     * The payload of the next message that has this field; messages before it are skipped.
     */
    JsonObject next(String field) throws Exception {
        while (true) {
            JsonObject payload = JsonParser.parseString(next()).getAsJsonObject();
            if (payload.has(field)) {
                return payload;
            }
        }
    }

    JsonObject advertise(String diagramId, int protocol) throws Exception {
        send(1, "{\"Operation\":1001,\"DiagramId\":\"" + diagramId + "\",\"Protocol\":" + protocol
                + ",\"UserData\":{\"name\":\"n\",\"fullName\":\"Full Name\",\"email\":\"e@x\"}}");
        return next(1002);
    }

    JsonObject login(String diagramId) throws Exception {
        String loginToken = advertise(diagramId, 1).get("Token").getAsString();
        send(1, "{\"Operation\":1003,\"Token\":\"" + loginToken + "\"}");
        return next(1004);
    }

    @Override
    public void close() {
        socket.close();
    }
}
