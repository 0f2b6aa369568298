/*
 * Starts the server as a separate Java process before any test and waits until its combined output
 * file shows it listening, then checks it through TCP clients and that file. Every test shares the
 * one process and log, so log checks also see output from earlier tests.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs Main in a child JVM, as a user starts it, and talks to it on localhost:5060. */
public class ServerTest {

    private static final File LOG = new File("target/server.log");
    private static Process server;

    /**
     * Uses the JVM running the tests and classes under target/classes, so the code must be
     * compiled first.
     */
    private static ProcessBuilder main() {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "Main");
    }

    private static String log() throws IOException {
        return Files.readString(LOG.toPath());
    }

    private static Socket client() throws IOException {
        Socket socket = new Socket("localhost", 5060);
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * Each call wraps the input stream in a new buffered reader, so call it once per socket or
     * already-buffered replies may be lost.
     */
    private static BufferedReader send(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes());
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    @BeforeClass
    public static void start() throws Exception {
        server = main().redirectErrorStream(true).redirectOutput(LOG).start();
        // Polls every 100 ms; 100 tries give the server about ten seconds before the class fails.
        for (int tries = 0; !log().contains("Listening in port 5060"); tries++) {
            assertTrue(tries < 100);
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Test
    public void startLogsAndListens() throws IOException {
        assertTrue(log().contains("Server started"));
    }

    @Test
    public void echoesEachLineInOrder() throws IOException {
        try (Socket socket = client()) {
            BufferedReader in = send(socket, "one\n\ntwo\n");
            assertEquals("one", in.readLine());
            assertEquals("", in.readLine());
            assertEquals("two", in.readLine());
        }
    }

    @Test
    public void byeIsPrintedNotEchoedAndEndsTheSession() throws IOException {
        try (Socket socket = client()) {
            assertNull(send(socket, "Bye\n").readLine());
        }
        assertTrue(log().contains("Bye"));
    }

    @Test
    public void anIdleClientDoesNotHoldUpAnother() throws IOException {
        // The idle client connects first and sends nothing, so a reply here shows the server does
        // not wait on it.
        try (Socket idle = client(); Socket socket = client()) {
            assertEquals("hi", send(socket, "hi\n").readLine());
        }
    }

    @Test
    public void clientClosingItsEndEndsTheSessionWithoutError() throws IOException {
        try (Socket socket = client()) {
            BufferedReader in = send(socket, "last\n");
            // Half-closing ends the server's input while this side can still read the echo.
            socket.shutdownOutput();
            assertEquals("last", in.readLine());
            assertNull(in.readLine());
        }
        assertFalse(log().contains("Exception"));
    }

    @Test
    public void portInUseExitsWithMinusOne() throws Exception {
        Process second = main().start();
        // On POSIX systems only the low eight bits of the status survive, so an exit of -1 arrives
        // as 255.
        assertEquals(255, second.waitFor());
        assertTrue(new String(second.getErrorStream().readAllBytes()).contains("Could not listen on that port"));
    }
}
