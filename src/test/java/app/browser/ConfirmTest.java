/*
 * Opens confirmation pages directly over the start page and checks that they show their texts and
 * that the right soft key backs out to the start page without closing the program. It also checks
 * that the remember box reaches Globals.rememberOption, and runs the connection test from the
 * settings, first against a closed port and then against a page server on that port. All tests
 * share one emulator in a home of its own and run in name order.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import javax.microedition.lcdui.Alert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import pageserver.PageServer;

/**
 * Confirmation pages, and the connection test against the page server stand-in, in MicroEmulator
 * driven as BrowserTest drives it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfirmTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start("target/confirm-home");
    }

    /** Opens confirmation id over the start page with texts as its query, or none. */
    static void ask(int id, String texts) {
        Globals.ui.showScreen(65);
        // Any texts travel as the query of the internal address, NUL-separated, so "first\0second"
        // gives two texts; with null, no query is added.
        Globals.ui.currentPage.showPage(Globals.internalUrl(id) + (texts != null ? "?" + texts : ""), false, true, null, null);
        assertEquals(Globals.internalUrl(id), url());
    }

    @Test
    public void a_eachConfirmationShowsItsTextsAndBackDoesNothing() throws Exception {
        int[] given = {512, 514, 518, 519, 520, 523};
        for (int i = 0; i < given.length; i++) {
            ask(given[i], "first\0second");
            assertTrue(shows("first"));
            assertTrue(shows("second"));
            key(-7);
            assertEquals(Globals.internalUrl(65), url());
        }
        int[] fixed = {513, 521, 522};
        // Paired by index with fixed: confirmation 513 must show text 345, 521 text 533 and 522
        // text 537.
        int[] texts = {345, 533, 537};
        for (int i = 0; i < fixed.length; i++) {
            ask(fixed[i], null);
            assertTrue(shows(Globals.getText(texts[i])));
            key(-7);
            assertEquals(Globals.internalUrl(65), url());
            assertNoAlert();
        }
        assertNotNull(Globals.ui);
    }

    @Test
    public void b_theRememberBoxIsKeptOnOk() throws Exception {
        ask(515, null);
        // Fire on the first field ticks the box before OK; the second round presses OK without
        // ticking, and the option goes back to false.
        key(-5);
        key(-6);
        assertTrue(Globals.rememberOption);
        assertEquals(Globals.internalUrl(65), url());
        ask(515, null);
        key(-6);
        assertFalse(Globals.rememberOption);
        assertEquals(Globals.internalUrl(65), url());
    }

    /** Connection page, its connection test: the alert's text, then the page again. */
    static String testConnection() throws Exception {
        Globals.ui.showScreen(65);
        menu(275, 21325, 29509);
        pick(Globals.internalUrl(29510));
        // Waits up to 5 s for the alert, then shows the page under it again so the next call
        // starts from the same place.
        String text = ((Alert) waitForScreen(Alert.class)).getString();
        Globals.ui.showPage(false, Globals.ui.currentPage);
        return text;
    }

    @Test
    public void c_theConnectionTestTellsWhetherTheServerAnswers() throws Exception {
        // Binding to port 0 and closing straight away gives a port that was free a moment ago, so
        // at first nothing answers there.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        BrowseTest.setting("a", "127.0.0.1:" + port);
        String failed = testConnection();
        // The refused connection is reported through format 102, with the exception text and the
        // address tried.
        assertTrue(failed, failed.startsWith(Globals.format(102, "java.net.ConnectException: Connection refused")));
        assertTrue(failed, failed.indexOf("127.0.0.1:" + port) != -1);
        // A page server now takes that same port, so the second run of the connection test reaches
        // it.
        HttpServer server = PageServer.start(port, null);
        try {
            assertEquals(Globals.getText(101), testConnection());
        } finally {
            server.stop(0);
        }
    }
}
