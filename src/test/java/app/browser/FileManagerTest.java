/*
 * Starts MicroEmulator with a fresh home, writes a fixed tree of files under root and drives the
 * local file manager by keys, checking each result on disk. Each test uses the files, list order
 * and open folder left by the tests before it, so they run in name order. start builds the
 * fixture, which FtpTest and FileManagerRmsTest also use. fileMenu gets to a row and follows a
 * chain of menu links, names renders the list for comparison, and waitForOperation waits for
 * background copy, move and delete jobs to end before the disk is checked.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The local file manager in MicroEmulator with its JSR-75 files (user.home/.microemulator/filesystem),
 * driven by keys as BrowserTest does; what it does is checked on disk.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileManagerTest {
    /** Starts the program with a fresh emulator home and files in c/; without jsr75 the phone has no file API. */
    static void start(String home, boolean jsr75) throws Exception {
        // With jsr75 the setup of BrowserTest is used; otherwise the home is cleared and launched
        // here, so the phone starts with no file API.
        if (jsr75) {
            BrowserTest.start(home);
        } else {
            deleteAll(new File(home));
            launch(home);
        }
        // mkdirs also makes docs/, so the tree is c/docs/deep/d.txt, c/docs/a.txt and three files
        // at the top, which the tests below rename, move and delete.
        new File(root, "docs/deep").mkdirs();
        write("docs/a.txt", "alpha");
        write("docs/deep/d.txt", "delta");
        write("b.txt", "bravo!");
        write("m.txt", "mike mike!");
        write("z.txt", "z");
    }

    /**
     * A String is written as its bytes in the platform's default charset; a byte[] is written as
     * it is.
     */
    static void write(String name, Object data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data instanceof String ? ((String) data).getBytes() : (byte[]) data);
        out.close();
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()));
    }

    @BeforeClass
    public static void startTheProgram() throws Exception {
        start("target/filemanager-home", true);
    }

    /** Opens the file menu (the right soft key on the list) of the row name, from the list's top, and follows its entries. */
    static void fileMenu(String row, int... ids) throws Exception {
        // Presses up until ".." has the focus, until a press leaves the focus where it was (a list
        // with no ".." row, such as the drives), or 30 presses. last starts at -2 so the first
        // check never matches a real index.
        for (int i = 0, last = -2; i < 30 && !"..".equals(focused()) && Globals.ui.currentPage.focusedItemIndex != last; i++) {
            last = Globals.ui.currentPage.focusedItemIndex;
            key(-1);
        }
        // Each id is followed on the page the previous one opened, so a chain such as 278 then
        // 24881 has to match the menus in that order.
        to(row);
        key(-7);
        assertEquals(Globals.internalUrl(258), url());
        for (int i = 0; i < ids.length; i++) {
            pick(Integer.valueOf(ids[i]));
        }
    }

    static String names() {
        StringBuffer names = new StringBuffer(Globals.fileList.getPath());
        for (int i = 0; i < Globals.fileList.names.length; i++) {
            names.append(' ').append(Globals.fileList.names[i]);
        }
        return names.toString();
    }

    /** Waits for a copy, move or delete to end. */
    static void waitForOperation() throws Exception {
        // Polls every 100 ms for up to about 10 s; the 200 ms pause after it runs even when no
        // operation was running.
        for (int i = 0; i < 100 && Globals.fileOperation != null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    @Test
    public void a_theMenuOpensTheDrivesAndFoldersAreEnteredSortedAndPaged() throws Exception {
        // Platform 3 with the JSR-75 file store here; the RMS variant of the program reports 4.
        assertEquals(3, Globals.platform);
        assertTrue(Globals.fileStore instanceof Jsr75FileStore);
        key(-6);
        choose(0);
        pick(Integer.valueOf(26221));
        assertEquals(Globals.internalUrl(26189), url());
        // The drives list has an empty path, so the rendering starts with a space.
        assertEquals(" c/", names());
        pick("c/");
        // Folders come before files, and each group is in ascending name order.
        assertEquals("c/ .. docs/ b.txt m.txt z.txt", names());
        pick("..");
        assertEquals(" c/", names());
        pick("c/");

        // Under each of these orders docs/ stays before every file, and 53253 followed by 53258
        // gives back the first order.
        fileMenu("..", 280, 53255);
        assertEquals("c/ .. docs/ z.txt b.txt m.txt", names());
        fileMenu("..", 280, 53258);
        assertEquals("c/ .. docs/ m.txt b.txt z.txt", names());
        fileMenu("..", 280, 53253);
        fileMenu("..", 280, 53258);
        assertEquals("c/ .. docs/ b.txt m.txt z.txt", names());

        // With pages of 3 rows, m.txt falls beyond the first page; 0xF020 shows a page with it and
        // without docs/, and 0xF021 goes back. Paging is turned off again because Globals outlives
        // this test.
        Globals.paging = true;
        Globals.listPageSize = 3;
        Globals.ui.showScreen(26221);
        assertFalse(shows("m.txt"));
        pick(Integer.valueOf(0xF020));
        assertTrue(shows("m.txt"));
        assertFalse(shows("docs/"));
        pick(Integer.valueOf(0xF021));
        assertTrue(shows("docs/"));
        Globals.paging = false;
        Globals.ui.showScreen(26221);
    }

    @Test
    public void b_filesAreCopiedMovedRenamedAndDeletedAndFoldersMade() throws Exception {
        // b.txt stays where it was and a copy appears in docs/, while z.txt below is found only in
        // docs/ afterwards.
        fileMenu("b.txt", 278, 24881);
        fileMenu("docs/", 278, 24885);
        waitForOperation();
        assertEquals("bravo!", read("docs/b.txt"));
        assertEquals("bravo!", read("b.txt"));

        fileMenu("z.txt", 278, 24880);
        fileMenu("docs/", 278, 24885);
        waitForOperation();
        assertEquals("z", read("docs/z.txt"));
        assertFalse(new File(root, "z.txt").exists());

        // The row's name is typed into the dialog that opens, renaming m.txt to n.txt in place.
        fileMenu("m.txt", 278, 24883);
        type("n.txt");
        assertEquals("mike mike!", read("n.txt"));
        assertFalse(new File(root, "m.txt").exists());

        // Opened on "..", since the new folder belongs to the open folder rather than to any row.
        fileMenu("..", 278, 24882);
        type("new");
        assertTrue(new File(root, "new").isDirectory());
        assertEquals("c/ .. docs/ new/ b.txt n.txt", names());

        // A folder is moved with what it holds, then deleted once confirmed.
        fileMenu("docs/", 278, 24880);
        // docs/ arrives inside new/ with its whole subtree, down to deep/d.txt.
        fileMenu("new/", 278, 24885);
        waitForOperation();
        assertEquals("delta", read("new/docs/deep/d.txt"));
        assertFalse(new File(root, "docs").exists());
        // Page 520 asks first; the right soft key leaves the folder, and the left one on the
        // second try deletes it.
        fileMenu("new/", 278, 24884);
        assertEquals(Globals.internalUrl(520), url());
        key(-7);
        assertTrue(new File(root, "new").exists());
        fileMenu("new/", 278, 24884);
        key(-6);
        waitForOperation();
        assertFalse(new File(root, "new").exists());
        assertEquals("c/ .. b.txt n.txt", names());
    }

    @Test
    public void c_markedFilesAreDeletedTogetherAndAnOperationCanBeCancelled() throws Exception {
        // A thousand files make the delete long enough to be stopped partway.
        new File(root, "many").mkdirs();
        for (int i = 0; i < 1000; i++) {
            write("many/f" + i, "x");
        }
        // Rows marked with 291 then 24890 are deleted together from the menu of "..", which asks
        // on page 513 rather than 520.
        fileMenu("b.txt", 291, 24890);
        fileMenu("n.txt", 291, 24890);
        fileMenu("..", 278, 24884);
        assertEquals(Globals.internalUrl(513), url());
        key(-6);
        waitForOperation();
        assertFalse(new File(root, "b.txt").exists());
        assertFalse(new File(root, "n.txt").exists());

        // Rebuilds the list so that many/, made on disk here, appears in it.
        Globals.ui.showScreen(26221);
        // Any soft key cancels a delete that is under way.
        fileMenu("many/", 278, 24884);
        File many = new File(root, "many");
        // The confirming key is sent as a bare press and release, then the loop waits, 2 ms at a
        // time, until the first file is gone, so the cancel lands while the delete runs.
        display.keyPressed(-6);
        display.keyReleased(-6);
        for (int i = 0; i < 1000 && many.list().length == 1000; i++) {
            Thread.sleep(2);
        }
        key(-7);
        waitForOperation();
        int left = many.list().length;
        assertTrue("" + left, left > 0 && left < 1000);
    }

    @Test
    public void d_detailsShowTheSizeAndSetTheAttributes() throws Exception {
        // Twelve bytes, so the details page shows "(12".
        write("r.txt", "0123456789ab");
        Globals.ui.showScreen(26221);
        // The context menu of a row (a long press) has the file menu's entries.
        pick("..");
        pick("c/");
        to("r.txt");
        // Holding fire for 1500 ms is a long press, which opens the row's context menu on page
        // 294.
        KeysTest.hold(-5, 1500);
        assertEquals(Globals.internalUrl(294), url());
        pick(Integer.valueOf(24887));
        assertEquals(Globals.internalUrl(53262), url());
        assertTrue(shows("(12"));
        focusField("w");
        key(-5);
        key(-6);
        // After the field "w" is toggled and the page confirmed, the owner's write bit is off on
        // disk.
        assertFalse(Files.getPosixFilePermissions(new File(root, "r.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void e_aFileOpensInItsViewerAGzippedOneInflated() throws Exception {
        // A 7 by 5 PNG gzipped into pic.png.gz; a viewer image 7 pixels wide shows the data was
        // inflated before it was decoded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(png.toByteArray());
        out.close();
        write("pic.png.gz", gz.toByteArray());
        Globals.ui.showScreen(26221);
        pick("pic.png.gz");
        assertTrue(display.getCurrent() instanceof MediaScreen);
        assertEquals(7, ((MediaScreen) display.getCurrent()).img.getWidth());
    }

    @Test
    public void f_aZipIsNoArchiveToOpenAGzippedFileIs() throws Exception {
        // For a.zip, holding only "PK", menu 277 does not offer link 26167; for the gzipped file
        // it does, and following it opens the viewer.
        write("a.zip", "PK");
        Globals.ui.showScreen(26221);
        fileMenu("a.zip", 277);
        assertFalse(new String(page().data).contains(Globals.internalUrl(26167)));
        Globals.ui.showScreen(26221);
        fileMenu("pic.png.gz", 277, 26167);
        assertTrue(display.getCurrent() instanceof MediaScreen);
    }

    @Test
    public void g_upFromAFolderOfALongListShowsIt() throws Exception {
        // Forty folders, d10 to d49, make the list long enough to scroll.
        for (int i = 10; i < 50; i++) {
            new File(root, "long/d" + i).mkdirs();
        }
        Globals.ui.showScreen(26221);
        pick("long/");
        pick("d10/");
        pick("..");
        // Back from d10 the view already holds d10, so moving the focus to it does not scroll;
        // d30, further down, must be scrolled into view.
        int y = Globals.ui.currentPage.scrollY;
        to("d10/");
        assertEquals(y, Globals.ui.currentPage.scrollY);
        pick("d30/");
        pick("..");
        inView("d30/");
    }
}
