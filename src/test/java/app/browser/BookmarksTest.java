package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bookmarks, their folders and menus, the link import and the start page's part, driven by keys as BrowserTest does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start();
    }

    /** Moves the focus down to the link to target (an internal page id or an address). */
    static void focus(Object target) throws InterruptedException {
        String url = target instanceof Integer ? Globals.internalUrl(((Integer) target).intValue()) : (String) target;
        for (int i = 0; i < 30 && !url.equals(page().getString(Globals.ui.currentPage.focusedItemIndex)); i++) {
            key(-2);
        }
        assertEquals(url, page().getString(Globals.ui.currentPage.focusedItemIndex));
    }

    static void select(Object target) throws InterruptedException {
        focus(target);
        key(-5);
    }

    /** Types text into the text box that fire opened, and presses its OK key. */
    static void type(String text) throws Exception {
        Displayable box = display.getCurrent();
        ((TextBox) box).setString(text);
        display.commandAction(AppController.okCommand, box);
        Thread.sleep(300);
    }

    /** Fills the bookmark form: title, then address when one is given; Save. */
    static void fillForm(String title, String url) throws Exception {
        key(-5);
        type(title);
        if (url != null) {
            key(-2);
            key(-5);
            type(url);
        }
        key(-6);
    }

    static boolean hasLink(int id) {
        for (int p = page().nextAnchor(-1, false, false); p != -1; p = page().nextAnchor(p, false, false)) {
            if (Globals.internalUrl(id).equals(page().getString(p))) {
                return true;
            }
        }
        return false;
    }

    static Object[] entry(String title) {
        Vector list = Globals.bookmarks.path;
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            if (entry[1].equals(title)) {
                return entry;
            }
        }
        return null;
    }

    static void command(String label) throws Exception {
        Displayable d = display.getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                display.commandAction((Command) v.elementAt(i), d);
                Thread.sleep(300);
                return;
            }
        }
        fail("no command " + label);
    }

    @Test
    public void a_bookmarksAndFoldersAreAddedFromTheListMenu() throws Exception {
        // Menu > Go to > Bookmarks; the list's own menu (right key) > New bookmark.
        key(-6);
        select(292);
        select(98);
        assertEquals(Globals.internalUrl(98), url());
        key(-7);
        assertEquals(Globals.internalUrl(257), url());
        select(101);
        fillForm("Example", "example.com");
        assertEquals(Globals.internalUrl(98), url());
        assertTrue(shows("Example"));
        assertEquals("http://example.com", entry("Example")[0]);

        key(-7);
        select(153);
        fillForm("Docs", null);
        // A folder's title keeps a trailing '/', which the list leaves out.
        assertEquals("/", entry("Docs/")[4]);
        assertTrue(shows("Docs") && !shows("Docs/"));

        select(26210);
        assertEquals("/Docs/", Globals.bookmarks.currentPath);
        key(-7);
        select(101);
        fillForm("Inner", "http://inner.example/");
        assertEquals("/Docs/", entry("Inner")[4]);
        assertTrue(shows("Inner") && !shows("Example"));

        // Up: the list of the folder above, at the folder left.
        select(25700);
        assertEquals("/", Globals.bookmarks.currentPath);
        assertEquals("", Globals.inputThree);
        assertTrue(shows("Example") && !shows("Inner"));
        assertNoAlert();
    }

    @Test
    public void b_entriesAreEditedMarkedMovedAndDeleted() throws Exception {
        focus("http://example.com");
        key(-7);
        select(276);
        select(102);
        fillForm("Renamed", null);
        assertEquals("http://example.com", entry("Renamed")[0]);

        focus("http://example.com");
        key(-7);
        select(276);
        select(26977);
        assertTrue(Globals.hasIcon(entry("Renamed")));

        // Move: the entry waits, the folder is opened, and its menu's Select takes it there.
        focus("http://example.com");
        key(-7);
        select(276);
        select(25197);
        select(26210);
        key(-7);
        select(25168);
        assertEquals("/Docs/", entry("Renamed")[4]);
        assertTrue(shows("Renamed") && shows("Inner"));

        // Deleting the folder takes what is in it along.
        select(25700);
        focus(26210);
        key(-7);
        select(276);
        select(100);
        assertTrue(Globals.bookmarks.path.isEmpty());
        assertNoAlert();
    }

    @Test
    public void c_linksOfAPageArePickedInTheImportList() throws Exception {
        // The help page; Menu (*,*) > Page > Import.
        Globals.ui.showScreen(74);
        key('*');
        key('*');
        select(274);
        select(27699);
        List links = (List) display.getCurrent();
        assertEquals("1-4/4", links.getTitle());
        links.setSelectedIndex(0, true);
        links.setSelectedIndex(3, true);
        command(Globals.getText(18));
        assertEquals(Globals.internalUrl(97), url());
        assertEquals(Globals.internalUrl(75), entry(Globals.getText(63))[0]);
        assertNotNull(entry(Globals.getText(2)));
        assertEquals(2, Globals.bookmarks.path.size());
    }

    @Test
    public void d_theStartPageListsMarkedBookmarksAndRecentPagesAndDigitsOpenThem() throws Exception {
        // The list's menu > Open.
        Globals.ui.showScreen(97);
        focus(75);
        key(-7);
        select(61488);
        assertEquals(Globals.internalUrl(75), url());
        Globals.ui.currentPage.goBack(false);
        focus(75);
        key(-7);
        select(276);
        select(26977);
        Globals.recentPages = new Vector();
        for (int i = 1; i <= 4; i++) {
            Globals.recentPages.addElement(new Object[] {"http://recent/" + i, "Recent " + i, null, null, null, null, null, null, null});
        }
        Globals.ui.showScreen(65);
        assertTrue(shows(Globals.getText(63)));
        assertTrue(shows("Recent 4") && shows("Recent 2") && !shows("Recent 1"));
        key('1');
        assertEquals(Globals.internalUrl(75), url());

        Globals.ui.showScreen(87);
        assertTrue(shows("Recent 1") && shows("Recent 4"));
    }

    @Test
    public void e_theLinkFocusedOnAPageIsAddedFromTheListMenu() throws Exception {
        Globals.ui.showScreen(65);
        focus("http://recent/4");
        Globals.ui.showScreen(98);
        key(-7);
        select(27697);
        key(-6);
        assertEquals("http://recent/4", entry("Recent 4")[0]);
        // Known now: the link menu's item is off.
        Globals.ui.showScreen(288);
        assertFalse(hasLink(27697));
    }

    @Test
    public void f_selectedEntriesAreDeletedTogetherAndSortPutsFoldersFirst() throws Exception {
        Globals.ui.showScreen(98);
        key(-7);
        select(153);
        fillForm("Zoo", null);
        for (int i = 0; i < 2; i++) {
            focus(i == 0 ? "http://recent/4" : Globals.internalUrl(75));
            key(-7);
            select(276);
            select(26978);
        }
        assertEquals(2, Globals.bookmarks.pending.size());
        key(-7);
        select(276);
        select(25203);
        assertEquals("Zoo/", ((Object[]) Globals.bookmarks.path.elementAt(0))[1]);
        assertEquals(Globals.getText(2), ((Object[]) Globals.bookmarks.path.elementAt(1))[1]);
        key(-7);
        select(276);
        select(100);
        assertEquals(2, Globals.bookmarks.path.size());
        assertNull(entry("Recent 4"));
        assertNull(entry(Globals.getText(63)));
    }
}
