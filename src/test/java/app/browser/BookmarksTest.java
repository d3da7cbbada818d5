package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bookmarks, their folders and menus, the link import and the start page's part, driven by keys as BrowserTest does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest {

    @BeforeClass
    public static void start() throws Exception {
        FileManagerTest.start("target/bookmarks-home", true);
    }

    /** Menu (*,*) > Tools > Settings > Import/Export > Export (43690) or Import (43691). */
    static void importExport(int id) throws Exception {
        key('*');
        key('*');
        pick(275);
        pick(21325);
        pick(57344);
        pick(id);
        assertEquals(Globals.internalUrl(26189), url());
    }

    /** Imports the file name, in mode 0 (replacing the bookmarks) or 1 (added to them), and waits for the bookmarks. */
    static void importFile(String name, int mode) throws Exception {
        importExport(43691);
        FileManagerTest.fileMenu(name, 24889);
        select(mode);
        waitFor(97);
    }

    /** Waits for BookmarkTransfer's worker to show the canvas again with page id. */
    static void waitFor(int id) throws Exception {
        for (int i = 0; i < 50 && !(display.getCurrent() == Globals.ui && url().equals(Globals.internalUrl(id))); i++) {
            Thread.sleep(100);
        }
        assertEquals(Globals.internalUrl(id), url());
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
        Vector list = Globals.bookmarks.records;
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            if (entry[1].equals(title)) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void a_bookmarksAndFoldersAreAddedFromTheListMenu() throws Exception {
        // Menu > Go to > Bookmarks; the list's own menu (right key) > New bookmark.
        key(-6);
        pick(292);
        pick(98);
        assertEquals(Globals.internalUrl(98), url());
        key(-7);
        assertEquals(Globals.internalUrl(257), url());
        pick(101);
        fillForm("Example", "example.com");
        assertEquals(Globals.internalUrl(98), url());
        assertTrue(shows("Example"));
        assertEquals("http://example.com", entry("Example")[0]);

        key(-7);
        pick(153);
        fillForm("Docs", null);
        // A folder's title keeps a trailing '/', which the list leaves out.
        assertEquals("/", entry("Docs/")[4]);
        assertTrue(shows("Docs") && !shows("Docs/"));

        pick(26210);
        assertEquals("/Docs/", Globals.bookmarks.currentPath);
        key(-7);
        pick(101);
        fillForm("Inner", "http://inner.example/");
        assertEquals("/Docs/", entry("Inner")[4]);
        assertTrue(shows("Inner") && !shows("Example"));

        // Up: the list of the folder above, at the folder left.
        pick(25700);
        assertEquals("/", Globals.bookmarks.currentPath);
        assertEquals("", Globals.bookmarksFocus);
        assertTrue(shows("Example") && !shows("Inner"));
        assertNoAlert();
    }

    @Test
    public void b_entriesAreEditedMarkedMovedAndDeleted() throws Exception {
        to("http://example.com");
        key(-7);
        pick(276);
        pick(102);
        fillForm("Renamed", null);
        assertEquals("http://example.com", entry("Renamed")[0]);

        to("http://example.com");
        key(-7);
        pick(276);
        pick(26977);
        assertTrue(Globals.onStartPage(entry("Renamed")));

        // Move: the entry waits, the folder is opened, and its menu's Select takes it there.
        to("http://example.com");
        key(-7);
        pick(276);
        pick(25197);
        pick(26210);
        key(-7);
        pick(25168);
        assertEquals("/Docs/", entry("Renamed")[4]);
        assertTrue(shows("Renamed") && shows("Inner"));

        // Deleting the folder takes what is in it along.
        pick(25700);
        to(26210);
        key(-7);
        pick(276);
        pick(100);
        assertTrue(Globals.bookmarks.records.isEmpty());
        assertNoAlert();
    }

    @Test
    public void c_linksOfAPageArePickedInTheImportList() throws Exception {
        // The help page; Menu (*,*) > Page > Import.
        Globals.ui.showScreen(74);
        key('*');
        key('*');
        pick(274);
        pick(27699);
        List links = (List) display.getCurrent();
        assertEquals("1-4/4", links.getTitle());
        links.setSelectedIndex(0, true);
        links.setSelectedIndex(3, true);
        command(Globals.getText(18));
        assertEquals(Globals.internalUrl(97), url());
        assertEquals(Globals.internalUrl(75), entry(Globals.getText(63))[0]);
        assertNotNull(entry(Globals.getText(2)));
        assertEquals(2, Globals.bookmarks.records.size());
    }

    @Test
    public void d_theStartPageListsQuickLinksMarkedBookmarksAndRecentPagesAndDigitsOpenThem() throws Exception {
        // The list's menu > Open.
        Globals.ui.showScreen(97);
        to(75);
        key(-7);
        pick(61488);
        assertEquals(Globals.internalUrl(75), url());
        Globals.ui.currentPage.goBack(false);
        to(75);
        key(-7);
        pick(276);
        pick(26977);
        Globals.recentPages = new Vector();
        for (int i = 1; i <= 4; i++) {
            Globals.recentPages.addElement(new Object[] {"http://recent/" + i, "Recent " + i, null, null, null, null, null, null, null});
        }
        Globals.quickLinks = new Vector();
        Globals.quickLinks.addElement(new Object[] {"http://quick/", "Quick link", null, new Byte((byte) 7), "/"});
        Globals.ui.showScreen(65);
        assertTrue(shows("Quick link"));
        assertTrue(shows(Globals.getText(63)));
        assertTrue(shows("Recent 4") && shows("Recent 2") && !shows("Recent 1"));
        key('1');
        assertEquals(Globals.internalUrl(75), url());

        Globals.ui.showScreen(87);
        assertTrue(shows("Recent 1") && shows("Recent 4"));
    }

    @Test
    public void e_theLinkFocusedOnAPageIsAddedFromTheListMenu() throws Exception {
        // The link focused on the start page when its menu opens; Go to > Bookmarks > Add current link.
        Globals.ui.showScreen(65);
        to("http://recent/4");
        key(-6);
        pick(292);
        pick(98);
        key(-7);
        pick(27697);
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
        pick(153);
        fillForm("Zoo", null);
        for (int i = 0; i < 2; i++) {
            to(i == 0 ? "http://recent/4" : Globals.internalUrl(75));
            key(-7);
            pick(276);
            pick(26978);
        }
        assertEquals(2, Globals.bookmarks.selected.size());
        key(-7);
        pick(276);
        pick(25203);
        assertEquals("Zoo/", ((Object[]) Globals.bookmarks.records.elementAt(0))[1]);
        assertEquals(Globals.getText(2), ((Object[]) Globals.bookmarks.records.elementAt(1))[1]);
        key(-7);
        pick(276);
        pick(100);
        assertEquals(2, Globals.bookmarks.records.size());
        assertNull(entry("Recent 4"));
        assertNull(entry(Globals.getText(63)));
    }

    @Test
    public void g_aFolderOfTheFileManagerBecomesAFavouriteThatListsIt() throws Exception {
        // Menu > Go to > File manager, c/; the file menu on docs/ > Navigation > Add to bookmarks.
        Globals.ui.showScreen(65);
        key(-6);
        pick(292);
        pick(26221);
        pick("c/");
        FileManagerTest.fileMenu("docs/", 291, 24888);
        assertEquals(Globals.internalUrl(53265), url());
        assertEquals("c/docs/", ((Object[]) Globals.notes.records.elementAt(0))[0]);
        assertTrue(shows("docs/"));
        pick("0");
        assertEquals(Globals.internalUrl(26189), url());
        assertEquals("c/docs/", Globals.fileList.getPath());
    }

    @Test
    public void h_bookmarksAreExportedToAPickedFolderAndImportedBackAddedOrReplacing() throws Exception {
        // The folder is picked in the file manager: c/, then its menu's first entry.
        importExport(43690);
        pick("..");
        FileManagerTest.fileMenu("..", 24889);
        waitFor(26189);
        assertTrue(FileManagerTest.names().indexOf(" bookmark.htm") != -1);
        String html = FileManagerTest.read("bookmark.htm");
        assertTrue(html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"));
        assertTrue(html.indexOf("<A HREF=\"" + Globals.internalUrl(89) + "\" a>" + Globals.getText(2) + "</A><PARAM NAME=\"fav\" VALUE=\"0:/\">") != -1);
        assertTrue(html.indexOf("<A HREF=\"op:bkmfolder\" a>Zoo/</A><PARAM NAME=\"fav\" VALUE=\"4:/\">") != -1);

        // Added to the bookmarks, under the folder the list shows.
        Globals.ui.showScreen(98);
        pick(26210);
        importFile("bookmark.htm", 1);
        assertEquals(4, Globals.bookmarks.records.size());
        assertEquals("/Zoo/", ((Object[]) Globals.bookmarks.records.elementAt(2))[4]);
        assertEquals("/Zoo/", ((Object[]) Globals.bookmarks.records.elementAt(3))[4]);

        // Replacing them: the file's two entries, at the top folder.
        importFile("bookmark.htm", 0);
        assertEquals(2, Globals.bookmarks.records.size());
        assertEquals("/", Globals.bookmarks.currentPath);
        assertEquals(Globals.internalUrl(89), entry(Globals.getText(2))[0]);
        assertNoAlert();
    }

    @Test
    public void i_anImportMakesTheFoldersOfItsPathsAndReadsNoIconOutsideItsFolder() throws Exception {
        FileManagerTest.write("1.png", "icon");
        FileManagerTest.write("in.htm", "<DL><p>\n"
                + "<DT><img src=\"1.png\" /><A HREF=\"http://a/\" a>A</A><PARAM NAME=\"fav\" VALUE=\"3:/x/y/\">\n"
                + "<DT><img src=\"../c/1.png\" /><A HREF=\"http://b/\" a>B</A><PARAM NAME=\"fav\" VALUE=\"1:/\">\n"
                + "<DT><img src=\"%2E%2e/c/1.png\" /><A HREF=\"http://c/\" a>C</A>\n</DL>");
        importFile("in.htm", 0);
        // Type 3 is read as a plain link; its path's folders are made.
        assertEquals("icon", new String((byte[]) entry("A")[2]));
        assertEquals(0, Globals.entryFlags(entry("A")));
        assertEquals("/x/y/", entry("A")[4]);
        assertEquals("/", entry("x/")[4]);
        assertEquals("/x/", entry("y/")[4]);
        assertNull(entry("B")[2]);
        assertTrue(Globals.onStartPage(entry("B")));
        assertNull(entry("C")[2]);
        assertEquals("/", entry("C")[4]);
        assertEquals(5, Globals.bookmarks.records.size());
    }
}
