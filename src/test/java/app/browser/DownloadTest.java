/*
 * Downloads files from a small local site into the emulator's c/ folder and compares them byte by
 * byte with the data written on the host. Setup writes three binary files and an index page
 * linking them, then starts the server and the program through BrowseTest. The tests run in name
 * order and build on each other: d resumes the file that c cut short at part, and e saves a queue
 * and reads it back. Helpers open a link's menu by a long press, fill and tick the download form's
 * fields, and wait for the alert that ends a download, dismiss it and return its text.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import pageserver.SiteServer;

/**
 * Downloads in MicroEmulator, driven by its keys as BrowserTest does: the files of a site that
 * SiteServer serves land in the emulator's JSR-75 root c/, where their bytes are checked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    /**
     * The site's address, copied from BrowseTest once it has started.
     */
    static String site;
    /**
     * Each file uses a different step, so a file mixed up with another fails its comparison; big
     * is large enough for c to catch its transfer midway.
     */
    static byte[] a = bytes(20000, 3);
    static byte[] b = bytes(30000, 5);
    static byte[] big = bytes(300000, 7);

    /**
     * Byte i is i*step + i/256, cut to 8 bits, so the pattern shifts every 256 bytes; for step 3,
     * i = 257 gives 771 + 1 = 772, stored as 772 - 768 = 4.
     */
    static byte[] bytes(int length, int step) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * step + i / 256);
        }
        return data;
    }

    @BeforeClass
    public static void start() throws Exception {
        File folder = new File("target/download-site");
        folder.mkdirs();
        // Files.write replaces any file left by an earlier run, so the site always serves these
        // exact bytes.
        Files.write(new File(folder, "a.bin").toPath(), a);
        Files.write(new File(folder, "b.bin").toPath(), b);
        Files.write(new File(folder, "big.bin").toPath(), big);
        Files.write(new File(folder, "index.html").toPath(),
                "<html><body><a href=\"a.bin\">a</a><br><a href=\"b.bin\">b</a><br><a href=\"big.bin\">big</a></body></html>".getBytes());
        BrowseTest.start(folder, null, "target/download-home", true);
        site = BrowseTest.site;
    }

    /**
     * Reads a file as the emulator's c/ holds it, through root from the last launch.
     */
    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    /**
     * Walks the page's form fields in order up to the first null slot and returns the first field
     * with this name, or null.
     */
    static FormField field(String name) {
        for (int i = 0; i < page().items.length && page().items[i] != null; i++) {
            if (name.equals(page().items[i].name)) {
                return page().items[i];
            }
        }
        return null;
    }

    /** Opens the site's index and the menu of its link to name (a long press, 288). */
    static void linkMenu(String name) throws Exception {
        Globals.ui.currentPage.showPage(site + "index.html", false, true, null, null);
        loaded();
        // Moves down at most ten times, until getCurrentUrl(false) gives the link to name.
        for (int i = 0; i < 10 && !(site + name).equals(Globals.getCurrentUrl(false)); i++) {
            key(-2);
        }
        // KeysTest.hold keeps fire down for 1500 ms, long enough to open the link's menu instead
        // of following the link.
        KeysTest.hold(-5, 1500);
        assertEquals(Globals.internalUrl(288), url());
    }

    /** The download form's menu (its left soft key, 261), and its entry id. */
    static void menu(int id) throws Exception {
        // Declared in this class, this menu hides the statically imported BrowserTest.menu, so
        // menu(id) calls here go to the download form's menu.
        key(-6);
        assertEquals(Globals.internalUrl(261), url());
        pick(Integer.valueOf(id));
    }

    /** Ticks the check box name, or the radio button name with value, as fire on it does. */
    static void tick(String name, String value) throws Exception {
        // focusField starts from the top of the page each time, so the field is found whatever was
        // focused before.
        focusField(name, value);
        key(-5);
    }

    /** The download form (17458) with address typed in. */
    static void form(String address) throws Exception {
        Globals.ui.showScreen(17458);
        fill("U", address);
    }

    /** Waits for the alert a download ends with and gives its text; it is dismissed as a user does. */
    static String alert() throws Exception {
        // Polls for up to 15 s while a download is running or no alert is showing; the cast below
        // fails if time runs out on another screen.
        for (int i = 0; i < 150 && (Globals.downloading || !(display.getCurrent() instanceof Alert)); i++) {
            Thread.sleep(100);
        }
        Alert shown = (Alert) display.getCurrent();
        // Dismissed through the display like a user's command; the loop then lets the screen
        // change before the next step.
        display.commandAction(Alert.DISMISS_COMMAND, shown);
        for (int i = 0; i < 30 && display.getCurrent() == shown; i++) {
            Thread.sleep(100);
        }
        return shown.getString();
    }

    @Test
    public void a_aLinkFromItsMenuAndATypedAddressAreDownloadedIntoTheFolderOfThePhone() throws Exception {
        // Downloads land in the default folder c/, so every name read below is relative to root.
        assertEquals("c/", Globals.defaultDir);
        linkMenu("a.bin");
        pick(Integer.valueOf(17457));
        // Download from the link's menu fills the address, the save path in the default folder and
        // the referer page.
        assertEquals(site + "a.bin", field("U").value);
        assertEquals("c/a.bin", field("s").value);
        assertEquals(site + "index.html", field("R").value);
        menu(17464);
        // Each finished download ends with the same alert text, getText(274).
        assertEquals(Globals.getText(274), alert());
        assertArrayEquals(a, read("a.bin"));

        // The download screen's right key opens the download menu, whose Download shows the form.
        assertEquals(Globals.internalUrl(17456), url());
        key(-7);
        pick(Integer.valueOf(17464));
        fill("U", site + "b.bin");
        menu(17464);
        assertEquals(Globals.getText(274), alert());
        assertArrayEquals(b, read("b.bin"));
    }

    @Test
    public void b_redirectsCookiesLoginRefererAndUserAgentAreSentAndNamesChosen() throws Exception {
        // A redirect to a file named by the server; its cookie and the user agent go along.
        form(site + "redirect?to=/a.bin%3Fname%3Dsaved.bin");
        tick("u", "1");
        fill("A", "Test/1.0");
        menu(17464);
        assertEquals(Globals.getText(274), alert());
        assertArrayEquals(a, read("saved.bin"));
        // lastRequest starts with the method and path of the last request SiteServer took,
        // followed by one header per line.
        assertTrue(SiteServer.lastRequest, SiteServer.lastRequest.startsWith("GET /a.bin\n"));
        assertTrue(SiteServer.lastRequest, SiteServer.lastRequest.contains("Cookie: visited=yes\n"));
        assertTrue(SiteServer.lastRequest, SiteServer.lastRequest.contains("User-agent: Test/1.0\n"));

        // The login of the address, and the referer; b.bin is there, so this one is [1]b.bin.
        form(site.replace("//", "//user:secret@") + "private/b.bin");
        tick("e", "1");
        fill("R", site + "index.html");
        menu(17464);
        assertEquals(Globals.getText(274), alert());
        assertArrayEquals(b, read("[1]b.bin"));
        assertTrue(SiteServer.lastRequest, SiteServer.lastRequest.contains("Authorization: Basic dXNlcjpzZWNyZXQ=\n"));
        assertTrue(SiteServer.lastRequest, SiteServer.lastRequest.contains("Referer: " + site + "index.html\n"));

        // Overwrite asks first.
        FileManagerTest.write("a.bin", "old");
        form(site + "a.bin");
        tick("l", "3");
        menu(17464);
        // Yes to the question (Globals.ui.confirm) shown over the download.
        waitForScreen(Alert.class);
        command(Globals.getText(11));
        assertEquals(Globals.getText(274), alert());
        // The three-byte file is replaced in full by the contents of a.
        assertArrayEquals(a, read("a.bin"));

        // No server there: the error says so.
        form("127.0.0.1:1/a.bin");
        menu(17464);
        String error = alert();
        assertTrue(error, error.contains(Globals.getText(269)));
    }

    /**
     * Length of big.bin when c cancelled it; d expects the resume to ask for the bytes from this
     * offset on.
     */
    static long part;

    @Test
    public void c_thePanelShowsTheTransferWithItsTimeAndSpeedAndEitherKeyCancelsIt() throws Exception {
        form(site + "big.bin");
        menu(17464);
        // Waits until at least 50000 bytes are on disk, so the transfer is under way when the
        // panel is read.
        for (int i = 0; i < 50 && new File(root, "big.bin").length() < 50000; i++) {
            Thread.sleep(100);
        }
        ProgressPanel panel = Globals.downloadTask.progressView;
        assertEquals(Globals.internalUrl(17456), url());
        assertSame(panel, Globals.ui.overlay);
        // 292 matches 300000 / 1024 = 292.97 cut to a whole number, the file's total, followed by
        // the unit text getText(293).
        assertTrue(panel.status, panel.status.endsWith("/292" + Globals.getText(293)));
        // speedText is private, so it is read by reflection.
        Field speed = ProgressPanel.class.getDeclaredField("speedText");
        speed.setAccessible(true);
        assertTrue(((String) speed.get(panel)).startsWith(Globals.getText(297)));
        assertTrue(panel.startedAt != 0);
        // The left soft key cancels, leaving the partial big.bin in root for d to resume.
        key(-6);
        for (int i = 0; i < 50 && Globals.downloading; i++) {
            Thread.sleep(100);
        }
        part = new File(root, "big.bin").length();
        assertTrue(part > 0 && part < big.length);
        assertEquals(Globals.internalUrl(17456), url());
    }

    @Test
    public void d_aCutDownloadIsResumedAndARangeLoadedAtItsPlace() throws Exception {
        form(site + "big.bin");
        // Resume sends a Range starting at the length already on disk, so afterwards the whole
        // file matches big.
        menu(17469);
        assertEquals(Globals.getText(274), alert());
        assertArrayEquals(big, read("big.bin"));
        assertTrue(SiteServer.lastRequest, SiteServer.lastRequest.contains("Range: bytes=" + part + "-\n"));

        // Bytes 100 to 199, into a new file at their place.
        form(site + "big.bin?name=part.bin");
        tick("w", "1");
        fill("W", "100-199");
        tick("x", "1");
        menu(17464);
        assertEquals(Globals.getText(274), alert());
        byte[] range = new byte[200];
        // The expected file is 200 bytes: zeros at 0 to 99, then big's bytes 100 to 199 at the
        // same offsets, because the range is written at its place.
        System.arraycopy(big, 100, range, 100, 100);
        assertArrayEquals(range, read("part.bin"));

        // A server that gives no part cannot resume.
        form(site + "status/200");
        tick("w", "1");
        menu(17469);
        String error = alert();
        // The failed resume is reported with getText(273) in the alert's text.
        assertTrue(error, error.contains(Globals.getText(273)));
    }

    @Test
    public void e_twoLinksAreQueuedKeptAndDownloadedAndTheHistoryListsThem() throws Exception {
        // Deleting first lets the queued downloads write a.bin and b.bin under their own names
        // rather than numbered ones such as [1]b.bin.
        new File(root, "a.bin").delete();
        new File(root, "b.bin").delete();
        linkMenu("a.bin");
        // Entry 53263 of the link's menu adds the link to the queue, which the list below shows
        // with two entries.
        pick(Integer.valueOf(53263));
        linkMenu("b.bin");
        pick(Integer.valueOf(53263));
        Thread.sleep(500);
        Globals.ui.showScreen(17458);
        menu(17466);
        List queue = (List) display.getCurrent();
        // The list's title ends with the number of queued entries, here 2, and entries keep the
        // order they were added, b second.
        assertEquals(Globals.getText(481) + 2, queue.getTitle());
        assertEquals(site + "b.bin", queue.getString(1));

        // Save keeps the queue: it is read back as at the next start.
        display.commandAction(AppController.saveCommand, queue);
        for (int i = 0; i < 30 && display.getCurrent() == queue; i++) {
            Thread.sleep(100);
        }
        assertEquals(Globals.getText(0), ((Alert) display.getCurrent()).getString());
        display.commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
        for (int i = 0; i < 30 && display.getCurrent() != queue; i++) {
            Thread.sleep(100);
        }
        // With both lists set to null, loadDownloadLists has to read them from storage as at a new
        // start, so two entries coming back shows the save worked.
        DownloadTask.batchList = null;
        DownloadTask.history = null;
        Globals.loadDownloadLists();
        assertEquals(2, DownloadTask.batchList.size());

        display.commandAction(AppController.downloadQueueCommand, queue);
        assertEquals(Globals.getText(274), alert());
        assertArrayEquals(a, read("a.bin"));
        assertArrayEquals(b, read("b.bin"));
        // Each file fetched leaves the queue, so none are left once the alert shows.
        assertEquals(0, DownloadTask.batchList.size());

        // The history; an entry chosen fills the form again.
        Globals.ui.showScreen(17458);
        menu(17460);
        List history = (List) display.getCurrent();
        assertEquals(Globals.getText(289), history.getTitle());
        // The history lists the latest download last, and choosing it puts its address back into
        // field U.
        assertEquals(site + "b.bin", history.getString(history.size() - 1));
        history.setSelectedIndex(history.size() - 1, true);
        display.commandAction(AppController.selectCommand, history);
        Thread.sleep(300);
        assertEquals(site + "b.bin", field("U").value);
    }

    @Test
    public void f_theHeadersOfAnAddressAreShownAndItsMenuDownloadsIt() throws Exception {
        form(site + "big.bin");
        menu(17468);
        // The headers load in the background, so the page is polled for up to 5 s until it shows
        // getText(284).
        for (int i = 0; i < 50 && !shows(Globals.getText(284)); i++) {
            Thread.sleep(100);
        }
        assertEquals(Globals.internalUrl(17462), url());
        assertTrue(shows(site + "big.bin"));
        // The page lists the status code and the length, 300000, that the server sent for big.bin.
        assertTrue(shows("200"));
        assertTrue(shows("300000"));
        // The left soft key opens the headers page's menu, 260, whose entry 17457 fills the
        // download form with this address.
        key(-6);
        assertEquals(Globals.internalUrl(260), url());
        pick(Integer.valueOf(17457));
        assertEquals(site + "big.bin", field("U").value);
    }

    @Test
    public void g_aQueuedFileThatStallsPastTheTimeOutStaysQueued() throws Exception {
        // A server that sends a little and then nothing until it closes, after the time-out
        // (checked each second) has stopped the download.
        final ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket client = stalling.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    while (in.readLine().length() != 0) {
                    }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                    client.getOutputStream().write(a, 0, 1000);
                    Thread.sleep(4000);
                    client.close();
                    stalling.close();
                } catch (Exception e) {
                }
            }
        }.start();
        // A 2 s limit runs out well inside the server's 4 s stall; the usual 120000 ms is restored
        // at the end.
        Globals.timeoutLimitMs = 2000;
        form("http://127.0.0.1:" + stalling.getLocalPort() + "/stalls.bin");
        // 17465 puts the address in the queue, and 17467 below runs the queue.
        menu(17465);
        Thread.sleep(500);
        Globals.ui.showScreen(17458);
        menu(17467);
        // Gives the download time to start; until then Globals.downloading may still be false and
        // the poll would end at once.
        Thread.sleep(1000);
        for (int i = 0; i < 100 && Globals.downloading; i++) {
            Thread.sleep(100);
        }
        Globals.timeoutLimitMs = 120000;
        // After the time-out, the stalled file is still the queue's only entry.
        assertEquals(1, DownloadTask.batchList.size());
    }
}
