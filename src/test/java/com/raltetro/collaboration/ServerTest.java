/*
 * Runs Server.main in a child JVM built from the current java.home and class path, feeding its
 * standard input a prepared answer and reading its merged output line by line. Results are checked
 * through a TestClient or the printed text, covering command-line options, a properties file with
 * a confirmation prompt, usage output and refused starts. Every started process is recorded and
 * destroyed after each test, and the class-wide 60-second timeout runs tests on a separate thread
 * so a blocking read cannot hang the build.
 */
package com.raltetro.collaboration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.socket.client.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server.main in a child JVM, started as its users start it.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerTest {
    /**
     * Each child JVM started by server(), so stop() can destroy any still running.
     */
    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() {
        processes.forEach(Process::destroy);
    }

    /**
     * Binds port 0 to learn a free port number, then releases it for the child server.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts Server.main with these arguments and writes the answer to its standard input.
     */
    private Process server(String answer, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Server.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output so log lines such as SEVERE messages
        // appear in what output() reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        // Closing standard input after writing the answer gives the child end of input, so later
        // prompt reads get nothing more.
        try (OutputStream in = process.getOutputStream()) {
            in.write(answer.getBytes());
        }
        return process;
    }

    /**
     * The output up to the first line that holds the text, or all of it when the process ends first.
     */
    private static String output(Process process, String until) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        String line;
        // readLine blocks until the child writes a line or exits; null marks the end of its
        // output.
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (until != null && line.contains(until)) {
                break;
            }
        }
        return output.toString();
    }

    @Test
    void startsWithCommandLineSettings() throws Exception {
        int port = freePort();
        // Passing a token with -t is expected to turn client verification on, which the advertise
        // answer shows through RequestPubKey true.
        Process server = server("", "-i", "127.0.0.1", "-p", "" + port, "-c", "/cli", "-l", "info", "-t", "0123abcd");
        String output = output(server, "Collaboration Server started");
        assertTrue(output.contains("Starting Collaboration Server at ws://127.0.0.1:" + port + "/cli"), output);
        try (TestClient client = new TestClient("http://127.0.0.1:" + port, "/cli", new IO.Options())) {
            assertTrue(client.advertise("cli", 1).get("RequestPubKey").getAsBoolean());
        }
    }

    @Test
    void startsWithPropertyFileWhenUnverifiedStartIsConfirmed(@TempDir Path dir) throws Exception {
        int port = freePort();
        Path file = dir.resolve("server.properties");
        Files.write(file, Arrays.asList("collaboration.port=" + port, "collaboration.interface=127.0.0.1",
                "collaboration.context=/file", "collaboration.logLevel=info", "collaboration.quiet=true"));
        // The file gives no token, so the server asks about running without verification; the y
        // answer lets it start.
        String output = output(server("y\n", "-f", file.toString()), "Collaboration Server started");
        assertTrue(output.contains("Do you want to continue without client verification?"), output);
        // With collaboration.quiet set, the SSL warning is expected not to be printed.
        assertFalse(output.contains("SSL security disabled!"), output);
        try (TestClient client = new TestClient("http://127.0.0.1:" + port, "/file", new IO.Options())) {
            assertFalse(client.advertise("file", 1).get("RequestPubKey").getAsBoolean());
        }
    }

    @Test
    void printsUsageOrRefusesToStart() throws Exception {
        String output = output(server("", "-h"), null);
        assertTrue(output.startsWith("usage: java -jar raltetro-collaboration-server-1.0.0-all.jar"), output);

        // 70000 is above the largest TCP port 65535, so the start is refused.
        output = output(server("", "-p", "70000", "-disableClientVerification"), null);
        assertTrue(output.contains("SEVERE: Invalid Port Number: 70000, not starting server"), output);

        // Without -disableClientVerification or a token, the n answer to the prompt makes the
        // server exit.
        output = output(server("n\n", "-p", "" + freePort()), null);
        assertTrue(output.endsWith("Ok, exiting.\n"), output);
    }
}
