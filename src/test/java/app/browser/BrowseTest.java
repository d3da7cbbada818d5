package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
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
    static String server;

    @BeforeClass
    public static void start() throws Exception {
        site = "http://127.0.0.1:" + SiteServer.start(0, new File("stubs/pageserver/site")).getAddress().getPort() + "/";
        server = "127.0.0.1:" + PageServer.start(0, site + "search?q=").getAddress().getPort();
        BrowserTest.start("target/browse-home");
        setting("a", server);
    }

    /** Menu > Tools > Settings > Connection: types value into field name and saves. */
    static void setting(String name, String value) throws Exception {
        Globals.ui.showScreen(65);
        menu(4, 2, 4);
        assertEquals(Globals.internalUrl(29509), url());
        focus(name);
        key(-5);
        type(value);
        key(-6);
    }

    /** Menu (left soft key), then the given entries one after the other. */
    static void menu(int... entries) throws Exception {
        key(-6);
        for (int i = 0; i < entries.length; i++) {
            choose(entries[i]);
        }
        loaded();
    }

    /** Moves the focus down to the form field called name. */
    static FormField focus(String name) throws Exception {
        BrowserPage view = Globals.ui.currentPage;
        view.focusedItemIndex = -1;
        view.scrollY = 0;
        for (int i = 0; i < 40 && (view.focusedField() == null || !name.equals(view.focusedField().name)); i++) {
            key(-2);
        }
        return view.focusedField();
    }

    /** Writes text into the text box shown and presses its OK. */
    static void type(String text) throws Exception {
        PagedTextBox box = (PagedTextBox) display.getCurrent();
        box.setString(text);
        Globals.ui.commandAction(AppController.okCommand, box);
        Thread.sleep(300);
        loaded();
    }

    static void open(String path) throws Exception {
        Globals.ui.currentPage.showPage(site + path, false, true, null, null);
        loaded();
    }

    static void loaded() throws Exception {
        for (int i = 0; i < 100 && Globals.ui.currentPage.isLoading(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(150);
    }

    static String title() {
        return page().getTitleWithProgress(false);
    }

    /** The text of the alert shown (null for none); the canvas comes back. */
    static String alert() {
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
        Globals.proxyUrl = site;
        open("index.html");
        assertEquals("Error b:java.io.EOFException", alert());

        ServerSocket gone = new ServerSocket(0);
        gone.close();
        Globals.proxyUrl = "http://127.0.0.1:" + gone.getLocalPort() + "/";
        open("index.html");
        assertTrue(alert().contains("(msg: Connection refused"));
        Globals.proxyUrl = set;
    }
}
