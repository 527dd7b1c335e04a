/*
 * Runs a Socket.IO server that offers only the WebSocket transport and hands each client connect,
 * "message" event and disconnect to the shared Collaborator.INSTANCE. The setters must be called
 * before start(), which reads them all, pushes the token and the verify switch into the shared
 * state, builds the server and schedules a daemon timer that logs statistics every minute. stop()
 * cancels that timer, stops the server and clears the shared token, and calling start() while
 * running stops the old server first.
 */
package com.raltetro.collaboration;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class CollaborationServer {
    /**
     * Shared with the launcher, which sets its level before start(), so that level governs every
     * message logged here.
     */
    final static Logger LOGGER = Logger.getLogger("com.raltetro.collaboration.Collaboration");

    static final int PROTOCOL_VERSION = 1;
    private static final Gson gson = new Gson();

    private SocketIOServer socketIOServer;
    private Timer logStats;

    // configurable properties
    private String hostname;
    private String context;
    private int port;
    private String keystoreLocation;
    private String keystorePassword;
    private boolean sslenabled;
    private boolean verifyClients;
    private String serverToken;

    /**
     * Serializes the statistics object of the shared collaborator to a JSON string with Gson.
     */
    public String getStatistics() {
        return gson.toJson(Collaborator.INSTANCE.getStatistics());
    }

    public void start() {
        // A second start() restarts instead of running two servers; stop() clears the shared
        // token, which the steps below set again only if this instance holds a non-empty token.
        if (socketIOServer != null) {
            LOGGER.warning("Server is already running, stopping server");
            this.stop();
        }

        // Ensure a leading slash for the context
        if (!context.startsWith("/")) {
            // For example "raltetro/rtc" becomes "/raltetro/rtc".
            context = "/" + context;
        }

        Configuration config = new Configuration();
        // An empty hostname counts as unset and leaves the library's default binding in place.
        if (hostname != null && !hostname.isEmpty()) {
            config.setHostname(hostname);
        }
        // Both size limits are raised to the int maximum so large messages are not refused by
        // size; only WebSocket is offered, so polling transports cannot connect.
        config.setMaxHttpContentLength(Integer.MAX_VALUE);
        config.setMaxFramePayloadLength(Integer.MAX_VALUE);
        config.setTransports(Transport.WEBSOCKET);
        
        config.setPort(port);
        config.setContext(context);
        
        if (sslenabled) {
            // With SSL on, a missing keystore path or a file that cannot be opened makes start()
            // log and return before any server is created, so socketIOServer stays null.
            if (keystoreLocation == null || keystoreLocation.isEmpty()) {
                LOGGER.severe("SSL enabled, but no keystore was provided, not starting server");
                return;
            }
            try {
                config.setKeyStore(new FileInputStream(keystoreLocation));
                config.setKeyStorePassword(keystorePassword);
                LOGGER.info("SSL enabled, using keystore from " + keystoreLocation);
            } catch (FileNotFoundException fne) {
                LOGGER.severe("Unable to open keystore, not starting server: " + fne.getMessage());
                return;
            }
        }

        final Collaborator state = Collaborator.INSTANCE;
        // An empty token is treated like none and leaves whatever token the shared state already
        // holds.
        if (serverToken != null && !serverToken.isEmpty()) {
            state.setServerToken(serverToken);
        }
        state.setVerifyClients(this.isVerifyClients());
        
        socketIOServer = new SocketIOServer(config);
        LOGGER.info("Starting Collaboration Server at " + (sslenabled ? "wss://" : "ws://")
                + hostname + ":" + port + context);
        socketIOServer.start();
        // A daemon timer, so it does not keep the JVM alive; the first report comes after 60
        // seconds, then one every 60 seconds.
        this.logStats = new Timer(true);
        this.logStats.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.info("Collaboration statistics: " + state.getStatistics());
            }
        }, 60000L, 60000L);
        // Handlers are attached after socketIOServer.start(); each forwards to the shared state,
        // and the ack request that comes with a message is ignored.
        socketIOServer.addEventListener("message", String.class, (client, message, ackRequest) -> {
            state.handleMessage(client, message);
        });
        socketIOServer.addConnectListener( client -> {
            state.openSession(client);
        });
        // An IOException from closing a session is logged by its message only and not rethrown.
        socketIOServer.addDisconnectListener(client -> {
            try {
                state.closeSession(client);
            } catch (IOException e) {
               LOGGER.severe(e.getMessage());
            }
        });
        LOGGER.info("Collaboration Server started");
    }

    public void stop() {
        // The shared token is cleared first, even when no server exists and the method returns
        // early.
        Collaborator.INSTANCE.setServerToken(null);
        if (socketIOServer == null) {
            LOGGER.warning("Unable to stop server, server doesn't exist");
            return;
        }
        LOGGER.info("Shutting down Collaboration Server");
        if (logStats != null) {
            logStats.cancel();
        }
        socketIOServer.stop();
        socketIOServer = null;
        LOGGER.info("Collaboration Server stopped");
    }

    /**
     * @param hostname the hostname to set
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @return the hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * @param context the context to set
     */
    public void setContext(String context) {
        this.context = context;
    }

    /**
     * @return the context
     */
    public String getContext() {
        return context;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param keystoreLocation the keystoreLocation to set
     */
    public void setKeystoreLocation(String keystoreLocation) {
        this.keystoreLocation = keystoreLocation;
    }

    /**
     * @return the keystoreLocation
     */
    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    /**
     * @param keystorePassword the keystorePassword to set
     */
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    /**
     * @return the keystorePassword
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * @param sslEnabled the sslenabled to set
     */
    public void setSSLEnabled(boolean sslEnabled) {
        this.sslenabled = sslEnabled;
    }

    /**
     * @return the sslenabled
     */
    public boolean isSSLEnabled() {
        return sslenabled;
    }

    /**
     * @return the serverToken
     */
    public String getServerToken() {
        return serverToken;
    }

    /**
     * @param serverToken the serverToken to set
     */
    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    /**
     * @return the verifyClients
     */
    public boolean isVerifyClients() {
        return verifyClients;
    }

    /**
     * @param verifyClients the verifyClients to set
     */
    public void setVerifyClients(boolean verifyClients) {
        this.verifyClients = verifyClients;
    }
    
}
