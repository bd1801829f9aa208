/*
 * Tests the upload applet end to end against a separate HTTP server process that stores uploads in
 * a temporary folder. The class-wide setup starts that process and points the applet's proxy
 * settings at its port. Each test then builds a fresh applet on the event thread and picks files
 * through the real chooser dialog. It clicks the applet's buttons, polls until the progress bar
 * hides, and compares the stored bytes. Failure and redirect cases instead use short-lived in-test
 * sockets that give scripted answers, and the proxy port is swapped to reach them. Because the
 * server handles one connection at a time, serverIdle is used as a barrier before anything on disk
 * is checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the applet through its own buttons and the real file chooser, with the upload thread
 * reaching the stand-in server (stubs/UploadServer.java) through the Java Plug-in proxy settings.
 */
public class UploadAppletTest {

    /**
     * One temporary root serves the whole class, so generated files and the server's folder
     * persist across tests, and file names must stay distinct between tests for assertReceived's
     * name check to hold.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process server;
    /**
     * Port of the long-running server; the failure test points the proxy elsewhere and restores
     * this value afterwards.
     */
    private static int port;
    private static File received;

    private uploadApplet applet;
    private JLabel status;
    private JButton browse;
    private JButton upload;
    private JProgressBar bar;
    private JTextArea area;
    private JLabel help;

    @BeforeClass
    public static void startServer() throws Exception {
        received = tmp.newFolder("received");
        // Binding port 0 gets a port the system reports free; closing it at once lets the child
        // process bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server source file with the same JVM as the tests; the relative paths require
        // the project root as working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java",
                "" + port, received.getPath()).redirectErrorStream(true).redirectOutput(new File("target/upload-server.log")).start();
        // Set before any applet exists, so every upload connection in these tests goes to the
        // local port unless a test changes the port property.
        System.setProperty("deployment.proxy.type", "1");
        System.setProperty("deployment.proxy.http.host", "localhost");
        System.setProperty("deployment.proxy.http.port", "" + port);
        // Blocks until the child process accepts connections, since it starts asynchronously.
        serverIdle();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void startApplet() throws Exception {
        // Swing components are created on the event thread; invokeAndWait guarantees the applet
        // exists before the fields below are read.
        SwingUtilities.invokeAndWait(() -> {
            applet = new uploadApplet();
            applet.init();
        });
        // Components are taken by position, so this depends on init adding them in exactly this
        // order; reordering the layout breaks every test with a ClassCastException.
        Component[] c = applet.getContentPane().getComponents();
        status = (JLabel) c[0];
        browse = (JButton) c[1];
        upload = (JButton) c[2];
        bar = (JProgressBar) c[3];
        area = (JTextArea) ((JScrollPane) c[4]).getViewport().getView();
        help = (JLabel) c[5];
    }

    @Test
    public void uploadsEveryChosenFileWholeOrInPieces() throws Exception {
        File small = file("small.txt", 2500);
        File large = file("large file.bin", 1200000);
        choose(small, large);
        // The chooser's result is listed one name per line, each followed by a newline.
        assertEquals("small.txt\nlarge file.bin\n", area.getText());
        assertTrue(upload.isEnabled());
        assertFalse(help.isVisible());

        SwingUtilities.invokeAndWait(upload::doClick);
        // Both conditions are needed: the bar hides and browse is re-enabled only after the upload
        // thread has finished updating the UI.
        waitFor(() -> !bar.isVisible() && browse.isEnabled());
        assertEquals("2 file(s) successfully uploaded!", status.getText());
        assertReceived(small, large);
    }

    @Test
    public void sendsAnExactMultipleOfTheLimitInFullPiecesOnly() throws Exception {
        // By the test's name, 1000000 bytes fills whole pieces with nothing left over.
        File exact = file("exact.bin", 1000000);
        choose(exact);
        SwingUtilities.invokeAndWait(upload::doClick);
        waitFor(() -> !bar.isVisible());
        assertReceived(exact);
    }

    @Test
    public void cancelOrAnErrorInTheChooserClearsTheList() throws Exception {
        // An empty array makes choose cancel the dialog and null closes it; each round first
        // selects a file so the clearing is visible.
        for (File[] none : new File[][] {{}, null}) {
            choose(file("kept.txt", 10));
            choose(none);
            assertEquals("", area.getText());
            assertFalse(upload.isEnabled());
            assertTrue(help.isVisible());
        }
    }

    @Test
    public void aFailedUploadIsShownAndFreesTheButtons() throws Exception {
        // Refused: a whole file, the done request after two pieces, and a file with nothing listening.
        File whole = file("whole.txt", 10);
        // The same small file is used twice because the third round never reaches a server.
        File[] files = {whole, file("pieces.bin", 600000), whole};
        // Per round: round 0 refuses the first request; round 1 accepts two requests and refuses
        // the third; round 2's answers are never read because its socket is closed first.
        String[][] answers = {{"500 Internal Server Error"}, {"200 OK", "200 OK", "500 Internal Server Error"}, {"200 OK"}};
        try {
            for (int i = 0; i < files.length; i++) {
                // A fresh socket per round; closing it at the end makes accept throw, which ends
                // that round's answer thread.
                try (ServerSocket refusing = new ServerSocket(0)) {
                    List<String> requests = answer(refusing, answers[i]);
                    // The test relies on the applet reading this property at each upload, not once
                    // at start.
                    System.setProperty("deployment.proxy.http.port", "" + refusing.getLocalPort());
                    if (i == 2) {
                        // Closed before the click, so the upload's connection is refused.
                        refusing.close();
                    }
                    choose(files[i]);
                    SwingUtilities.invokeAndWait(upload::doClick);
                    waitFor(() -> !bar.isVisible() && browse.isEnabled());
                    assertEquals("UPLOAD failed: " + files[i].getName(), status.getText());
                    assertEquals("UPLOAD", upload.getText());
                    if (i == 0) {
                        // The request line carries an absolute URL because the request goes
                        // through the proxy.
                        assertEquals("POST http://www.upload-host.example/support/login_nav/admin.aspx?AspxAutoDetectCookieSupport=1 HTTP/1.1", requests.get(0));
                    }
                }
            }
        } finally {
            // Restored in finally so that later tests still reach the real server when an
            // assertion here fails.
            System.setProperty("deployment.proxy.http.port", "" + port);
        }
    }

    @Test
    public void cancelStopsARunningUploadBeforeItsDoneRequest() throws Exception {
        choose(file("huge.bin", 2000000));
        // The upload thread waits in its first piece, at its first progress step, until CANCEL is clicked.
        CountDownLatch canceled = new CountDownLatch(1);
        // The listener runs on whichever thread changes the bar. Only the upload thread's first
        // positive value blocks on the latch, which holds the upload mid-piece, while event-thread
        // updates pass so the CANCEL click can run.
        bar.addChangeListener(e -> {
            try {
                if (!SwingUtilities.isEventDispatchThread() && bar.getValue() > 0) {
                    canceled.await();
                }
            } catch (InterruptedException interrupt) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        SwingUtilities.invokeAndWait(upload::doClick);
        // The button text changes to CANCEL once the upload has started.
        waitFor(() -> "CANCEL".equals(upload.getText()));
        SwingUtilities.invokeAndWait(upload::doClick);
        // Released only after the cancel click, so the resumed thread finds the cancel already
        // requested.
        canceled.countDown();
        waitFor(() -> !bar.isVisible());
        assertEquals("UPLOAD Canceled.", status.getText());
        assertEquals("", area.getText());
        assertTrue(browse.isEnabled());
        // Waits until the interrupted upload's connection has been handled; only then does the
        // missing file prove that nothing was joined.
        serverIdle();
        assertFalse(new File(received, "huge.bin").exists());
    }

    @Test
    public void putFilePostsTheFirstChosenFile() throws Exception {
        File first = file("first.txt", 3000);
        choose(first, file("second.txt", 10));
        // Called directly on the test thread with the real server's address, bypassing the proxy;
        // it returns only when done, and its log goes to the text area.
        applet.PutFile("http://localhost:" + port, "/support/login_nav/admin.aspx");
        // The area text is the failure message, so a failing run shows the log.
        assertTrue(area.getText(), area.getText().endsWith("Status: 200"));
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(received, "first.txt").toPath()));
    }

    @Test
    public void putFileFollowsARedirectAndReportsFailures() throws Exception {
        choose(file("redirected.txt", 100));
        try (ServerSocket scripted = new ServerSocket(0)) {
            String host = "http://localhost:" + scripted.getLocalPort();
            // Connections are answered in order: 0 redirects to /moved, 1 succeeds, 2 is 404, 3 is
            // 302 without Location, 4 redirects to an absolute URL, 5 succeeds, and 6 onward keep
            // redirecting to /loop.
            List<String> requests = answer(scripted, "302 Found\r\nLocation: /moved", "200 OK", "404 Not Found", "302 Found",
                    "302 Found\r\nLocation: " + host + "/absolute", "200 OK", "302 Found\r\nLocation: /loop");
            applet.PutFile(host, "/first");
            assertTrue(area.getText(), area.getText().endsWith("Status: 200"));
            // Exactly two entries: the first call used connections 0 and 1.
            assertEquals(Arrays.asList("POST /first HTTP/1.1", "POST /moved HTTP/1.1"), requests);

            applet.PutFile(host, "/first");
            assertTrue(area.getText(), area.getText().endsWith("Method failed: HTTP/1.1 404 Not Found\n"));
            // A 302 without a Location
            applet.PutFile(host, "/first");
            assertTrue(area.getText(), area.getText().endsWith("Method failed: HTTP/1.1 302 Found\n"));
            applet.PutFile(host, "/first");
            assertTrue(area.getText(), area.getText().endsWith("Status: 200"));
            // Index 5 is the second request of the fourth call, which followed the absolute
            // Location.
            assertEquals("POST /absolute HTTP/1.1", requests.get(5));
            // Redirected to itself until the limit
            applet.PutFile(host, "/first");
            assertTrue(area.getText(), area.getText().endsWith("Method failed: HTTP/1.1 302 Found\n"));
        }
        String nothingListening;
        // The port is closed again before use, so nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            nothingListening = "http://localhost:" + closed.getLocalPort();
        }
        applet.PutFile(nothingListening, "/first");
        assertTrue(area.getText(), area.getText().contains("Fatal transport error: "));
    }

    /**
     * Answers each connection with the next status line and headers, the last one again and again,
     * reads on to the client's close, and returns the request lines.
     */
    private static List<String> answer(ServerSocket scripted, String... answers) {
        // Filled by the answer thread and read by the test thread, hence a concurrent list.
        List<String> requests = new CopyOnWriteArrayList<>();
        Thread server = new Thread(() -> {
            // i counts connections; Math.min keeps repeating the last answer once the list runs
            // out.
            for (int i = 0; ; i++) {
                try (Socket s = scripted.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    // Recorded before the answer is written, so a client holding its answer will
                    // always find its request line in the list.
                    requests.add(in.readLine());
                    s.getOutputStream().write(("HTTP/1.1 " + answers[Math.min(i, answers.length - 1)]
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    // Draining until the client closes avoids closing with unread input, which can
                    // reset the connection before the client reads the answer.
                    while (in.read() >= 0) {
                        // the rest of the request
                    }
                } catch (Exception e) {
                    // Any failure, including accept after the socket is closed, ends the thread;
                    // as a daemon it never keeps the JVM alive.
                    return;
                }
            }
        });
        server.setDaemon(true);
        server.start();
        return requests;
    }

    private static File file(String name, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the content repeatable: two files of the same size get
        // identical bytes.
        new Random(length).nextBytes(bytes);
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Clicks Browse and, in the file chooser it opens, chooses the files, cancels for none, or for
     * null closes the chooser's dialog, which ends it with an error result.
     */
    private void choose(File... files) throws Exception {
        // invokeLater, because the modal chooser keeps the click from returning until the dialog
        // closes; invokeAndWait would block this thread for good.
        SwingUtilities.invokeLater(browse::doClick);
        JFileChooser[] chooser = new JFileChooser[1];
        // Polls on the event thread for a showing dialog and assumes the chooser is the first
        // component of its content pane; the one-element array lets the lambda hand it out.
        waitFor(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof JDialog) {
                            chooser[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                        }
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return chooser[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> {
            if (files == null) {
                SwingUtilities.getWindowAncestor(chooser[0]).dispose();
            } else if (files.length == 0) {
                chooser[0].cancelSelection();
            } else {
                chooser[0].setSelectedFiles(files);
                chooser[0].approveSelection();
            }
        });
        // An empty task on the event thread returns only after the events queued before it, so the
        // applet's handling of the chooser result is done before the caller asserts.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The server's folder holds exactly these files, byte for byte. */
    private static void assertReceived(File... files) throws Exception {
        // The server's answer to this later connection means every earlier upload has been
        // written.
        serverIdle();
        for (File f : files) {
            assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(received, f.getName()).toPath()));
            // The suffix filter also catches leftover pieces named .[i]_NAME, so this also checks
            // that pieces were joined and removed.
            assertEquals(Arrays.asList(f.getName()), Arrays.asList(received.list((dir, name) -> name.endsWith(f.getName()))));
        }
    }

    /** Returns once the server has answered every connection made before this one. */
    private static void serverIdle() throws Exception {
        // Retries a refused connection every 200 ms and rethrows after 102 attempts, about 20
        // seconds.
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("localhost", port)) {
                OutputStream out = s.getOutputStream();
                // An empty POST to the root carries no parts, so it only produces the 200 status
                // line that is read back.
                out.write("POST / HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                assertEquals("HTTP/1.1 200 OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                return;
            } catch (ConnectException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Checks the condition every millisecond for up to 30 seconds, then fails the test.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(1)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }
}
