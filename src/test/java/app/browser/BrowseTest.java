/*
 * Drives the browser end to end against two local HTTP servers, one serving the site's files and a
 * page server whose address is typed into the connection settings as a user would. start builds
 * the shared static site address once, and each test then opens pages relative to it through open,
 * which waits until loading ends. Tests run in name order and some leave state for later ones: b8
 * changes connection setting t, sets Globals.timeoutLimitMs directly and keeps silent open. Tests
 * that point Globals.proxyUrl or Globals.useSocket elsewhere set them back before they end.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import pageserver.PageServer;
import pageserver.SiteServer;

/**
 * Browsing the small site of stubs/pageserver through the page server stand-in, both started here,
 * with the program in MicroEmulator driven by its keys; the server is set on the connection page as
 * a user sets it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
    static String site;
    /**
     * Static, so the listening socket stays referenced after b8 returns.
     */
    static ServerSocket silent;

    @BeforeClass
    public static void start() throws Exception {
        // Serves stubs/pageserver/site, sends searches to its search?q= path, and starts the
        // program without the phone files.
        start(new File("stubs/pageserver/site"), "search?q=", "target/browse-home", false);
    }

    /**
     * Serves files as the site (its address in site) and a page server that sends searches to search
     * on the site (none if null), starts the program in home, with FileManagerTest's files in c/ if
     * phoneFiles, and sets the page server on the connection page; gives the page server.
     */
    static HttpServer start(File files, String search, String home, boolean phoneFiles) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound address, so
        // site is known only after this call; the page server's search target on the next line
        // depends on it.
        site = "http://127.0.0.1:" + SiteServer.start(0, files).getAddress().getPort() + "/";
        // With search "search?q=", typing "needle" in the search box later lands on site +
        // "search?q=needle".
        HttpServer server = PageServer.start(0, search == null ? null : site + search);
        if (phoneFiles) {
            FileManagerTest.start(home, true);
        } else {
            BrowserTest.start(home);
        }
        // The field gets host:port with no scheme, and it can only be set once the program is
        // running, since setting drives its screens.
        setting("a", "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Menu > Tools > Settings > Connection: types value into field name and saves. */
    static void setting(String name, String value) throws Exception {
        // Showing screen 65 first makes the menu path start from the same place whatever was on
        // screen before.
        Globals.ui.showScreen(65);
        menu(275, 21325, 29509);
        fill(name, value);
        key(-6);
    }

    static void open(String path) throws Exception {
        // Loads the absolute address directly rather than by typed keys; loaded() then blocks, so
        // callers can check url() and title() at once.
        Globals.ui.currentPage.showPage(site + path, false, true, null, null);
        loaded();
    }

    static String title() {
        return page().getTitleWithProgress(false);
    }

    /** The text of the alert shown (null for none); the canvas comes back. */
    static String alert() {
        // The shown screen is read before the canvas is put back, since afterwards the alert would
        // be gone; any screen that is not an Alert gives null.
        Object shown = display.getCurrent();
        display.setCurrent(Globals.ui);
        return shown instanceof Alert ? ((Alert) shown).getString() : null;
    }

    @Test
    public void b1_anAddressTypedOnTheStartPageOpensItsLinksAndTheSearchBox() throws Exception {
        Globals.ui.showScreen(65);
        choose(1);
        type(site.substring(7) + "index.html");
        assertEquals(site + "index.html", url());
        assertEquals("Test site", title());
        assertTrue(shows("needle"));
        choose(1);
        loaded();
        assertEquals(site + "images.html", url());
        assertEquals("Images", title());

        Globals.ui.showScreen(65);
        choose(2);
        type("needle");
        assertEquals(site + "search?q=needle", url());
        choose(0);
        loaded();
        assertEquals(site + "index.html", url());
    }

    @Test
    public void b1_errorsOfThePageTheServerAndTheData() throws Exception {
        open("missing.html");
        assertEquals("Error", title());
        assertTrue(shows("404 Not Found: " + site + "missing.html"));

        String set = Globals.proxyUrl;
        // The plain file server does not answer in the page server's format, so reading its reply
        // ends early and the alert names java.io.EOFException.
        Globals.proxyUrl = site;
        open("index.html");
        assertEquals("Error b:java.io.EOFException", alert());

        // Binding port 0 and closing it at once leaves a port with nothing listening, so the
        // connection is refused.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        Globals.proxyUrl = "http://127.0.0.1:" + gone.getLocalPort() + "/";
        open("index.html");
        assertTrue(alert().contains("(msg: Connection refused"));
        Globals.proxyUrl = set;
    }

    @Test
    public void b4_aFilledInFormReachesTheSite() throws Exception {
        open("form.html");
        fill("name", "Bob Smith");
        focusField("news");
        key(-5);
        focusField("size");
        choose(1);
        focusField("colour");
        key(-5);
        select(1);
        focusField("go");
        key(-5);
        loaded();
        assertEquals("Sent", title());
        // Fields left untouched, such as secret, extras and kind, are sent with the values the
        // form itself holds, in the form's order.
        assertEquals("name = Bob Smith\nsecret = \nnews = yes\nsize = L\ncolour = g\nextras = ham\nkind = order\ngo = Send\n", SiteServer.lastForm);
    }

    @Test
    public void b5_theFileTypedIntoAFileFieldIsUploaded() throws Exception {
        // The program's file system root lives under this home, so the path root1/note.txt typed
        // below names this file.
        File folder = new File("target/browse-home/.microemulator/filesystem/root1");
        folder.mkdirs();
        Files.write(new File(folder, "note.txt").toPath(), "hello upload".getBytes());
        open("form.html");
        fill("file", "root1/note.txt");
        choose(1);
        loaded();
        // "hello upload" is 12 bytes.
        assertEquals("note = \nupload = (file, 12 bytes) hello upload\n", SiteServer.lastForm);

        // Through a proxy, with no file typed: the body is as long as its Content-Length says.
        open("form.html");
        // Bound to loopback with a backlog of 5; the 10 s accept timeout makes the test fail if
        // the program never connects.
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        proxy.setSoTimeout(10000);
        // With useSocket on, the request goes to proxyHost:proxyPort, so this test receives and
        // reads the raw request.
        Globals.useSocket = true;
        Globals.proxyHost = "127.0.0.1";
        Globals.proxyPort = String.valueOf(proxy.getLocalPort());
        focusField("file");
        choose(1);
        Socket client = proxy.accept();
        DataInputStream in = new DataInputStream(client.getInputStream());
        int length = -1;
        // Header lines are read up to the empty line that ends them; "Content-Length: " is 16
        // characters, so substring(16) is the number.
        for (String line; (line = in.readLine()).length() != 0;) {
            if (line.startsWith("Content-Length: ")) {
                length = Integer.parseInt(line.substring(16));
            }
        }
        in.readFully(new byte[length]);
        // After exactly length body bytes, a further read waits up to 1 s; a timeout and end of
        // stream both give -1, so any extra byte fails the assertion below.
        client.setSoTimeout(1000);
        int past;
        try {
            past = in.read();
        } catch (SocketTimeoutException e) {
            past = -1;
        }
        Globals.useSocket = false;
        client.close();
        proxy.close();
        assertEquals(-1, past);
        // The proxy closes without answering, so the program shows an alert; alert() dismisses it
        // and brings the canvas back.
        waitForScreen(Alert.class);
        alert();
    }

    @Test
    public void b6_windowsOpenSwitchAndCloseImagesGoOffFullScreen() throws Exception {
        open("images.html");
        BrowserPage first = Globals.ui.currentPage;
        menu(272, 30574);
        // Opening a window adds a second page, which starts at Globals.homeUrl.
        assertEquals(2, Globals.ui.pages.length);
        assertEquals(Globals.homeUrl, url());
        menu(272, 30579);
        assertSame(first, Globals.ui.currentPage);
        assertEquals(site + "images.html", url());

        menu(272, 30568);
        // With images off the page writes none and the menu shows the item unchecked; picking the
        // item again writes both images.
        assertFalse(first.loadImages);
        assertEquals(0, page().imagesWritten);
        menu(272);
        assertFalse(Globals.ui.loadImagesChecked);
        pick(Globals.internalUrl(30568));
        assertEquals(2, page().imagesWritten);

        // The same item picked twice gives viewY 0, then above 0, so it switches back and forth.
        menu(272, 30576);
        assertEquals(0, first.viewY);
        menu(272, 30576);
        assertTrue(first.viewY > 0);

        menu(272, 30563);
        assertEquals(1, Globals.ui.pages.length);
        assertEquals(Globals.homeUrl, url());
    }

    @Test
    public void b7_backForwardAndReload() throws Exception {
        open("index.html");
        choose(1);
        loaded();
        menu(273, 83);
        assertEquals(site + "index.html", url());
        menu(273, 82);
        assertEquals(site + "images.html", url());
        PageWriter before = page();
        menu(273, 84);
        // A reload makes a new PageWriter at the same address, which is how it is told apart from
        // showing the page again.
        assertNotSame(before, page());
        assertEquals(site + "images.html", url());
        assertEquals("Images", title());
    }

    @Test
    public void b8_autoRefreshReloadsThePageAndASilentServerTimesOut() throws Exception {
        open("index.html");
        menu(273, 28786);
        focusField("t");
        key(-5);
        select(0);
        focusField("a");
        key(-5);
        key(-6);
        loaded();
        PageWriter before = page();
        assertEquals(site + "index.html", before.getUrl());
        // Polls up to 150 × 100 ms, that is 15 s, for the automatic refresh to replace the page
        // writer.
        for (int i = 0; i < 150 && page() == before; i++) {
            Thread.sleep(100);
        }
        loaded();
        assertNotSame(before, page());
        assertEquals(site + "index.html", url());
        // A menu over the page stays past a reload's time; switched off, the page is not reloaded.
        key(-6);
        // After 6 s with the menu open, the address is still internal page 256, so no reload took
        // the screen away.
        Thread.sleep(6000);
        assertEquals(Globals.internalUrl(256), url());
        key(-7);
        menu(273, 28786);
        focusField("a");
        key(-5);
        key(-6);
        loaded();
        before = page();
        Thread.sleep(6000);
        assertSame(before, page());

        setting("t", "1");
        // Takes the request and never answers, as long as the tests run.
        silent = new ServerSocket(0);
        String set = Globals.proxyUrl;
        Globals.proxyUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        open("form.html");
        waitForScreen(Alert.class);
        // The request to silent gets no answer; the alert must be program text 269 and loading
        // must have stopped.
        assertEquals(Globals.getText(269), alert());
        assertFalse(Globals.ui.currentPage.isLoading());
        Globals.proxyUrl = set;
        // Set directly, so the tests that follow get a limit of 120000 ms.
        Globals.timeoutLimitMs = 120000;
    }

    @Test
    public void b9_findScrollsToTheWord() throws Exception {
        open("form.html");
        // From the end of the page, back to the first line's word, searched from the start.
        Globals.ui.showScreen(57601);
        // Screen 57601 leaves the page scrolled down, which the find from the start must undo.
        assertTrue(Globals.ui.currentPage.scrollY > 0);
        menu(274, 29556);
        fill("S", "Name");
        focusField("O", "s");
        key(-5);
        key(-6);
        loaded();
        assertEquals(site + "form.html", url());
        assertEquals(0, Globals.ui.currentPage.scrollY);
    }

    @Test
    public void b10_pageInfoTellsTitleAddressAndSizeAndItsImageListShowsTheChosenImage() throws Exception {
        open("images.html");
        menu(273, 77);
        assertEquals(Globals.getText(49), title());
        assertTrue(shows("Images"));
        assertTrue(shows("186B"));
        pick("<imgs>" + site + "images.html");
        List images = (List) display.getCurrent();
        assertEquals(2, images.size());
        assertEquals("2_16x16", images.getString(1));
        images.setSelectedIndex(1, true);
        key(-5);
        MediaScreen viewer = (MediaScreen) display.getCurrent();
        assertEquals(16, viewer.img.getWidth());
        key(-7);
        assertSame(Globals.ui, display.getCurrent());
    }

    @Test
    public void b19_whatTheServerPushesIsTakenIn() throws Exception {
        open("push.html");
        assertEquals("127.0.0.1", Globals.searchEngineField(0, 1));
        PageWriter pushed = page();
        assertNotNull(pushed.args[2]);
        assertEquals(16, pushed.banner.getWidth());
        assertEquals("Test site", Globals.pageTitle);
        assertSame(Globals.cmdNext, pushed.leftSoftKey);
        assertEquals("tel:5551234", pushed.platformUrl);
        assertTrue(shows("A song"));
        pick(site + "moved.html");
        // Polls up to 5 s for moved.html to take the page on to index.html.
        for (int i = 0; i < 50 && !url().equals(site + "index.html"); i++) {
            Thread.sleep(100);
        }
        loaded();
        assertEquals(site + "index.html", url());
        open("push.html");
        // For status/204 the address stays at push.html and hasNext() stays false.
        pick(site + "status/204");
        assertEquals(site + "push.html", url());
        assertFalse(Globals.ui.currentPage.hasNext());
    }

    @Test
    public void k_aPageReadIsARecentPageAndItAndALinkOfItBecomeBookmarks() throws Exception {
        open("index.html");
        Globals.ui.showScreen(87);
        assertTrue(shows("Test site"));
        Globals.ui.showScreen(65);
        assertTrue(shows("Test site"));
        open("index.html");
        // Page > Add bookmark: the form holds the page's title and address; Save.
        menu(274, 90);
        key(-6);
        to(site + "form.html");
        // Page > Link > Add to bookmarks: the focused link.
        menu(274, 288, 27697);
        key(-6);
        // BookmarksTest.entry finds each record by title, so both the page's bookmark and the
        // link's bookmark are checked by address.
        assertEquals(site + "index.html", BookmarksTest.entry("Test site")[0]);
        assertEquals(site + "form.html", BookmarksTest.entry("A form")[0]);
    }
}
