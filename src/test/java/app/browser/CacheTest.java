/*
 * Drives the running program through its offline page cache. A one-time setup switches storage on
 * in c/cache/. The tests then visit pages of the stub site, check the record files and the index
 * file on disk, and open the records again with the page server stopped. All tests share one
 * emulator, the static server and folder, and the cache's state, and they run in name order. So
 * each relies on what earlier ones left: p2 deletes the records p1 made, and r reads the index
 * back after clearing the in-memory list.
 */
package app.browser;

import static app.browser.BrowseTest.*;
import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import pageserver.PageServer;

/**
 * The page cache (offline storage on page 29518), its history (53269) and saved pages, with the
 * site of stubs/pageserver browsed through the page server stand-in as BrowseTest does; the cache's
 * files are checked on disk, in the emulator's JSR-75 folder c/cache/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CacheTest {
    /**
     * The emulator's c/cache/ seen from the host side; tests list and check its files directly
     * rather than through the program.
     */
    static File folder;
    /**
     * The page server the program reads through; serverRuns replaces it, so tests always reach the
     * live one through this field.
     */
    static HttpServer server;

    @BeforeClass
    public static void startTheProgram() throws Exception {
        // Starts the stub site's server and the program in a home of its own, keeping the server
        // so serverRuns can stop it later.
        server = BrowseTest.start(new File("stubs/pageserver/site"), null, "target/cache-home", false);
        // BrowserTest.root is set by the launch inside BrowseTest.start, so this line must come
        // after it.
        folder = new File(BrowserTest.root, "cache");
        folder.mkdirs();
        // Settings > Navigation: offline storage on, in c/cache/ (its section opened).
        Globals.ui.showScreen(65);
        menu(275, 21325, 29518);
        pick("0");
        focusField("l", "2");
        key(-5);
        fill("p", "c/cache/");
        // The left soft key takes the form; p1 checks its effect in AppController.localMode and
        // PageCache.storageFolder.
        key(-6);
        loaded();
    }

    /** The page server stops; a new one takes its place with restart. */
    static void serverRuns(boolean restart) throws Exception {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
        if (restart) {
            server = PageServer.start(0, null);
        }
        // The proxy address is rebuilt from whatever server the field now holds; without a restart
        // it still names the stopped one, so reads go unanswered.
        Globals.proxyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The program's history is the page cache itself; each element of getEntries is an Object[]
     * whose [0] is the record file name in c/cache/ and whose [1] is the address it was read from.
     */
    static PageCache cache() {
        return Globals.ui.history;
    }

    @Test
    public void p1_visitedPagesAreCachedAndOpenFromTheHistoryWithTheServerStopped() throws Exception {
        assertTrue(AppController.localMode);
        assertEquals("c/cache/", PageCache.storageFolder);
        // Two visits write two records in order, opr0000.omc and then opr0001.omc, and the index
        // file dcache4.url grows past 4 bytes.
        open("index.html");
        open("images.html");
        assertTrue(new File(folder, "dcache4.url").length() > 4);
        assertTrue(new File(folder, "opr0000.omc").exists());
        assertTrue(new File(folder, "opr0001.omc").exists());

        // From here on, reads cannot reach the server, so whatever page opens must come from the
        // cache.
        serverRuns(false);
        Globals.ui.showScreen(65);
        menu(275, 53269);
        // The list shows each record with a 1-based number in front of its file name.
        assertTrue(shows("1.opr0000.omc"));
        // The list's menu (297) > Open (300) > Open.
        to("opr0000.omc");
        key(-7);
        pick(300);
        pick(61488);
        // The page keeps the address it was read from when cached.
        assertEquals(site + "index.html", url());
        assertEquals("Test site", title());
        assertTrue(shows("needle"));
        // The server comes back for later tests, which still reach it through the same field.
        serverRuns(true);
    }

    @Test
    public void p2_theHistoryTurnsItsPagesDeletesAnEntryAndTheCacheIsCleared() throws Exception {
        // With paging on and one entry per list page, 53270 turns to the next list page and 53271
        // turns back, as the shows checks around them prove.
        Globals.paging = true;
        Globals.listPageSize = 1;
        Globals.ui.showScreen(65);
        menu(275, 53269);
        assertTrue(shows("1.opr0000.omc"));
        assertFalse(shows("2.opr0001.omc"));
        pick(Globals.internalUrl(53270));
        assertTrue(shows("2.opr0001.omc"));
        assertFalse(shows("1.opr0000.omc"));
        pick(Globals.internalUrl(53271));
        assertTrue(shows("1.opr0000.omc"));
        // Paging goes off again so the steps below find both entries on a single list page.
        Globals.paging = false;

        // The list's menu (297): Delete the entry focused, once confirmed.
        to("opr0000.omc");
        key(-7);
        assertEquals(Globals.internalUrl(297), url());
        pick(Globals.internalUrl(525));
        key(-6);
        loaded();
        assertEquals(Globals.internalUrl(53269), url());
        assertFalse(shows("opr0000.omc"));
        assertTrue(shows("opr0001.omc"));
        // The record file goes with its entry, while the other record and its file stay.
        assertFalse(new File(folder, "opr0000.omc").exists());

        // The page info's menu (298): Delete its cached copy, once confirmed.
        open("images.html");
        menu(273, 77);
        // The page info names the record that holds the page, in parentheses.
        assertTrue(shows("(opr0001.omc)"));
        key(-6);
        assertEquals(Globals.internalUrl(298), url());
        pick(Globals.internalUrl(524));
        key(-6);
        loaded();
        assertEquals(Globals.internalUrl(77), url());
        assertFalse(new File(folder, "opr0001.omc").exists());

        // Tools > Clear cache.
        open("index.html");
        Globals.ui.showScreen(65);
        menu(275, 25443);
        // After clearing, no entries are left and the record files are gone; the index reads as
        // length 0 (File.length also gives 0 for a missing file).
        assertEquals(0, cache().getEntries().size());
        assertFalse(new File(folder, "opr0000.omc").exists());
        assertEquals(0, new File(folder, "dcache4.url").length());
    }

    @Test
    public void p3_aPageSavedToAFileOpensFromTheFileManager() throws Exception {
        open("index.html");
        menu(274, 29552);
        // The saved file is named after the page title with .oms, in the cache folder, and the
        // alert reports that path.
        assertEquals(Globals.getText(369) + " c/cache/Test site.oms", alert());
        assertTrue(new File(folder, "Test site.oms").length() > 0);

        serverRuns(false);
        Globals.ui.showScreen(65);
        menu(292, 26221);
        pick("c/");
        pick("cache/");
        pick("Test site.oms");
        assertEquals("Test site", title());
        assertTrue(shows("needle"));
        serverRuns(true);
    }

    @Test
    public void q_backFromAPageOfALongHistoryTheListShowsItsEntry() throws Exception {
        // Twelve different queries make twelve entries, more than fit on screen, so the list has
        // to scroll to show entry 5.
        for (int i = 0; i < 12; i++) {
            open("index.html?" + i);
        }
        // Entry [0] is the record file name that the list shows and that to() and inView look for.
        String entry = (String) ((Object[]) cache().getEntries().elementAt(5))[0];
        Globals.ui.showScreen(65);
        menu(275, 53269);
        pick(entry);
        // Back from the opened page, the list must come back scrolled with its entry in view.
        key(-7);
        loaded();
        inView(entry);
    }

    @Test
    public void r_pastTheLimitTheOldestPagesGoAndTheIndexIsReadBack() throws Exception {
        // clear(true) starts from an empty cache, so the file count below covers only these four
        // visits.
        cache().clear(true);
        // Settings > Navigation: a storage limit of 0 (KB) leaves room for no more than a page.
        Globals.ui.showScreen(65);
        menu(275, 21325, 29518);
        pick("0");
        fill("r", "0");
        key(-6);
        loaded();
        assertEquals(0, PageCache.maxCacheKb);
        String[] visited = {"index.html", "images.html", "form.html", "push.html"};
        for (int i = 0; i < visited.length; i++) {
            open(visited[i]);
        }
        // A copy taken before clear(false), so the comparison below uses the entries as they were.
        Vector kept = (Vector) cache().getEntries().clone();
        // The newest visit is last and survives, while the oldest is gone from the front.
        assertEquals(site + "push.html", ((Object[]) kept.lastElement())[1]);
        assertNotEquals(site + "index.html", ((Object[]) kept.firstElement())[1]);
        long used = 0;
        int records = 0;
        // Each .omc file is one kept record; every file in the folder counts towards used.
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            used += files[i].length();
            records += files[i].getName().endsWith(".omc") ? 1 : 0;
        }
        assertEquals(kept.size(), records);
        assertTrue(kept.size() < visited.length);
        // With a limit of 0 KB, the folder stays under 1024 bytes unless a single kept page alone
        // is larger.
        assertTrue(used < 1024 || kept.size() == 1);

        // The index record holds each entry: read again, the same keys and addresses.
        cache().clear(false);
        assertEquals(kept.size(), cache().getEntries().size());
        for (int i = 0; i < kept.size(); i++) {
            Object[] entry = (Object[]) cache().getEntries().elementAt(i);
            assertEquals(((Object[]) kept.elementAt(i))[0], entry[0]);
            assertEquals(((Object[]) kept.elementAt(i))[1], entry[1]);
            assertTrue(new File(folder, (String) entry[0]).exists());
        }
    }
}
