/*
 * Runs the deq.browser MIDlet under MicroEmulator in the same JVM and drives it through
 * DisplayAccess key and command calls, waiting with short sleeps for the screens to change. Tests
 * run in name order and build on each other: the address opened in c is the one the address box
 * shows in d. The Engine and ResponseStream tests call the network layer directly against the
 * local server, and g starts main in its own JVM with file-backed RMS to check what survives an
 * exit.
 */
package deq.browser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet deq.browser.Browser in MicroEmulator (headless, in this JVM), with its pages served by
 * a local HTTP server: /page.html, /slow.txt (after 0.8 s), /stall (after 6 s) and /missing (404).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    /**
     * The expected lines follow from this page: the title, the heading, the paragraph broken at
     * its br with &amp; decoded, then the digits paragraph; style and script give no line, five
     * lines in all.
     */
    static final String PAGE = "<html><head><title>Deq</title><style>p {}</style></head><body>"
            + "<h1>Hello</h1><p>First &amp; second<br>third</p><script>var x;</script><p>1 2 3 4 5 6 7 8 9</p></body></html>";
    static String base;
    static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception {
        base = serve();
        File home = new File("target/deq-home");
        app.browser.BrowserTest.deleteAll(home);
        home.mkdirs();
        launch(home.getAbsolutePath());
    }

    /** Starts the MIDlet with home as user.home and the emulator's options before its own, and waits for its canvas. */
    static void launch(String home, String... options) throws Exception {
        System.setProperty("user.home", home);
        System.setProperty("java.awt.headless", "true");
        // The emulator's options come first and the five fixed arguments after them, with the
        // MIDlet class name last.
        String[] args = java.util.Arrays.copyOf(options, options.length + 5);
        System.arraycopy(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "deq.browser.Browser"},
                0, args, options.length, 5);
        org.microemu.app.Headless.main(args);
        // Waits up to 10 s until the MIDlet has set its canvas and that canvas is the current
        // screen; display() is null until the emulator has a MIDlet.
        for (int i = 0; i < 100 && (Browser.canvas == null || display() == null || display().getCurrent() != Browser.canvas); i++) {
            Thread.sleep(100);
        }
        display = display();
    }

    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access != null ? access.getDisplayAccess() : null;
    }

    /** The local server; returns its address. */
    static String serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread, so a /stall request sleeping 6 s
        // does not hold back other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange x) -> {
            String path = x.getRequestURI().getPath();
            // Any path but /page.html answers "saved text " and its path, which the save test
            // reads back from the file.
            byte[] body = (path.equals("/page.html") ? PAGE : "saved text " + path).getBytes("UTF-8");
            try {
                Thread.sleep(path.equals("/slow.txt") ? 800 : path.equals("/stall") ? 6000 : 0);
            } catch (InterruptedException e) {
            }
            x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void command(javax.microedition.lcdui.Command c) throws InterruptedException {
        display.commandAction(c, display.getCurrent());
        // The pause lets the command's effect show before the caller checks the screen.
        Thread.sleep(200);
    }

    /** Opens address through the address box, as a user does, and waits for its lines. */
    static void open(String address) throws Exception {
        command(Browser.canvas.addressCommand);
        for (int i = 0; i < 20 && !(display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(100);
        }
        ((TextBox) display.getCurrent()).setString(address);
        // The lines Vector is taken before OK; the wait ends, within 5 s, once pageView holds a
        // different Vector object.
        java.util.Vector before = Browser.canvas.pageView.lines;
        command(Browser.canvas.okCommand);
        for (int i = 0; i < 50 && Browser.canvas.pageView.lines == before; i++) {
            Thread.sleep(100);
        }
    }

    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    @Test
    public void b_aPageOpensInASessionAndShowsItsText() throws Exception {
        open(base + "/page.html");
        assertSame(Browser.canvas, display.getCurrent());
        // pendingItems keeps the opened address as its last element; the key press then moves the
        // saved position to 1.
        assertEquals(base + "/page.html", BrowserCanvas.pendingItems.lastElement());
        java.util.Vector lines = Browser.canvas.pageView.lines;
        assertEquals("Deq", lines.elementAt(0));
        assertEquals("Hello", lines.elementAt(1));
        assertEquals("First & second", lines.elementAt(2));
        assertEquals("third", lines.elementAt(3));
        assertTrue(lines.elementAt(4).toString().startsWith("1 2 3"));
        key(-2);
        assertEquals(1, Engine.savedPosition);
    }

    @Test
    public void a_pauseAndResumeKeepTheCanvas() throws Exception {
        BrowserCanvas canvas = Browser.canvas;
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        app.pauseApp();
        app.startApp();
        assertSame(canvas, Browser.canvas);
        assertSame(canvas, display.getCurrent());
    }

    @Test
    public void c_savingTheAddressWritesTheFileBetweenTwoNotices() throws Exception {
        open(base + "/slow.txt");
        ActionCommand save = Browser.canvas.saveCommand;
        command(save);
        // Right after the command the save is still running, as the server delays /slow.txt by 0.8
        // s; the notice changes once busy clears, waited for up to 5 s.
        assertTrue(save.busy);
        assertEquals("Save file...", Browser.canvas.notice);
        for (int i = 0; i < 50 && save.busy; i++) {
            Thread.sleep(100);
        }
        assertEquals("Save file: slow.txt", Browser.canvas.notice);
        // The file lies under the emulator's filesystem folder in home, at the destination without
        // its first eight characters.
        File file = new File("target/deq-home/.microemulator/filesystem/" + save.destination.substring(8) + "slow.txt");
        assertEquals("saved text /slow.txt", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // A 404 makes save return false and leaves no file behind.
        assertFalse(FileSaver.save(base + "/missing", save.destination));
        assertFalse(new File(file.getParentFile(), "missing").exists());
    }

    @Test
    public void d_theAddressBoxHoldsTheAddressInViewAndBackLeavesIt() throws Exception {
        command(Browser.canvas.addressCommand);
        // The box shows the address of the page in view, still slow.txt from the test before.
        assertEquals(base + "/slow.txt", ((TextBox) display.getCurrent()).getString());
        command(Browser.canvas.backCommand);
        assertSame(Browser.canvas, display.getCurrent());
    }

    @Test
    public void e_aStreamReadsItsConnectionToTheEndAndCloseOrCancelEndsIt() throws Exception {
        Engine session = new Engine();
        ResponseStream in = session.open(base + "/page.html");
        // PAGE is all ASCII, so its length is its UTF-8 byte count, and the ten spare bytes let
        // the loop reach -1 before the array is full.
        byte[] data = new byte[PAGE.length() + 10];
        int length = 0;
        for (int n; (n = in.read(data, length, data.length - length)) != -1;) {
            length += n;
        }
        assertEquals(PAGE, new String(data, 0, length, "UTF-8"));
        assertTrue(session.complete);
        in.close();

        ResponseStream stalled = session.open(base + "/stall");
        // cancel comes from another thread while this read waits on the 6 s /stall reply; the read
        // then ends with -1 rather than an exception.
        new Thread(() -> stalled.cancel()).start();
        assertEquals(-1, stalled.read(data, 0, 10));
        assertEquals(32, stalled.status);
        assertTrue(Engine.cancelled);
    }

    @Test
    public void f_failedConnectionsAbortsAndTimeOutsEndTheReadWithTheirError() throws Exception {
        assertEquals("404 Not Found", readError(new Engine().open(base + "/missing")));
        assertNotNull(readError(new Engine().open("http://127.0.0.1:1/")));

        ResponseStream stalled = new Engine().open(base + "/stall");
        new Thread(() -> stalled.abort(false)).start();
        long start = System.currentTimeMillis();
        readError(stalled);
        // abort from another thread must end the read well before the server's 6 s delay, within 3
        // s.
        assertTrue(System.currentTimeMillis() - start < 3000);

        // timeout is static and shared by every Engine, so it is set back to 30 for the tests
        // after this one.
        Engine.timeout = 1;
        assertEquals("Timeout", readError(new Engine().open(base + "/stall")));
        Engine.timeout = 30;
    }

    /** Reads in, which must fail, and returns its error. */
    static String readError(ResponseStream in) {
        try {
            in.read(new byte[10], 0, 10);
        } catch (IOException e) {
            return in.errorMessage();
        }
        throw new AssertionError("the read did not fail");
    }

    /**
     * One run of the MIDlet in its own JVM, RMS kept in files under home (args[0]): with an address
     * (args[1]) it opens it, scrolls down two lines and exits; it prints the pending address, the
     * position and the lines in view once a page shows or the MIDlet has ended.
     */
    public static void main(String[] args) throws Exception {
        // --rms file keeps the record stores as files under home, so a second run sees what the
        // first one saved.
        launch(args[0], "--rms", "file");
        if (args.length > 1) {
            open(args[1]);
            key(-2);
            key(-2);
            command(Browser.canvas.exitCommand);
        }
        // Waits up to 5 s until the MIDlet has been destroyed or its page shows lines; without an
        // address the page comes from what the last run saved.
        for (int i = 0; i < 50 && !Browser.destroyed && Browser.canvas.pageView.lines.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("kept " + BrowserCanvas.pendingItems + " " + Engine.savedPosition + " " + Browser.canvas.pageView.lines.size());
        System.exit(0);
    }

    @Test
    public void g_thePageAndItsPositionSavedOnExitOpenAtTheNextStart() throws Exception {
        File home = new File("target/deq-restart-home");
        app.browser.BrowserTest.deleteAll(home);
        home.mkdirs();
        // The first run opens the page, scrolls two lines and exits, so it reports position 2 and
        // five lines in view; the second run, given no address, must report the same from what was
        // saved.
        assertEquals("kept [" + base + "/page.html] 2 5;", app.browser.BrowserTest.runMain(BrowserTest.class, "kept .*", home.getAbsolutePath(), base + "/page.html"));
        assertEquals("kept [" + base + "/page.html] 2 5;", app.browser.BrowserTest.runMain(BrowserTest.class, "kept .*", home.getAbsolutePath()));
    }
}
