/*
 * Runs the FTP client against a local Apache FtpServer and checks each result both in the
 * program's lists and in the server's folder. serve sets up one user with write access, a download
 * rate limit and a SITE command that applies CHMOD to the file on disk. The tests run in name
 * order and build on one another: the profiles made first are connected to next, downloads land in
 * the local folder c/in given to the first profile, and uploads go into c/ from FileManagerTest's
 * fixture. top, pick and waitFor move the focus from the top of a page and wait out background FTP
 * jobs.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Alert;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.SITE;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The FTP client in MicroEmulator against a real FTP server, Apache FtpServer, started here on a
 * free local port with its files under target/ftp-home/server: server profiles, the remote list,
 * details and permissions, download, upload, delete, the transfer panel and its cancel, driven by
 * keys as BrowserTest does and checked on both sides. main starts the server by hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FtpTest {
    /**
     * Set in the class setup and read by the tests and by stopTheServer.
     */
    static FtpServer server;
    static int port;
    static File served;

    /** java app.browser.FtpTest PORT FOLDER: serves FOLDER to user "tester", password "secret". */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        folder.mkdirs();
        // Printing the port that serve returns shows the real one when 0 is given.
        System.out.println("FTP server on 127.0.0.1:" + serve(Integer.parseInt(args[0]), folder) + " serving " + folder.getAbsolutePath());
    }

    /** Starts the server on port (0: a free one) and answers the port; downloads go at 256 KB/s. */
    static int serve(int port, File folder) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Only the loopback address is listened on.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(folder.getAbsolutePath());
        // TransferRatePermission takes the download then the upload rate, 0 leaving uploads
        // unlimited; at 256 KB/s the 4 MB file of the transfer test takes about 16 s, long enough
        // to cancel.
        user.setAuthorities(java.util.Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(256 * 1024, 0)));
        factory.getUserManager().save(user);
        CommandFactoryFactory commands = new CommandFactoryFactory();
        // Every SITE request comes to Chmod, which passes anything but CHMOD to the stock SITE.
        commands.addCommand("SITE", new Chmod());
        factory.setCommandFactory(commands.createCommandFactory());
        server = factory.createServer();
        server.start();
        // When port is 0 the listener picks a free port, read back only after start.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** SITE CHMOD mode path sets the permissions of the file on disk; the server's SITE has none. */
    static class Chmod implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            // Split into at most three parts so a path with spaces stays whole: "CHMOD 640 my
            // file.txt" gives CHMOD, 640 and "my file.txt". A missing argument becomes "null", one
            // part, and goes to the stock SITE.
            String[] args = String.valueOf(request.getArgument()).split(" ", 3);
            if (args.length < 3 || !args[0].equalsIgnoreCase("CHMOD")) {
                new SITE().execute(session, context, request);
                return;
            }
            // The mode is octal, and bit 256 >> i maps to the i-th PosixFilePermission, declared
            // owner, group then others, each read, write, execute. Example: 640 is 416, bits 256,
            // 128 and 32, giving rw-r-----.
            int mode = Integer.parseInt(args[1], 8);
            Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
            for (int i = 0; i < 9; i++) {
                if ((mode & 256 >> i) != 0) {
                    permissions.add(PosixFilePermission.values()[i]);
                }
            }
            // The server's native file system view gives a java.io.File for the path, relative to
            // the session's folder.
            File file = (File) session.getFileSystemView().getFile(args[2]).getPhysicalFile();
            Files.setPosixFilePermissions(file.toPath(), permissions);
            session.write(new DefaultFtpReply(200, "SITE CHMOD command successful."));
        }
    }

    @BeforeClass
    public static void startTheProgramAndTheServer() throws Exception {
        // Gives the local fixture c/ as well, which the upload test sends from.
        FileManagerTest.start("target/ftp-home", true);
        served = new File("target/ftp-home/server");
        new File(served, "pub/inner").mkdirs();
        write("a.txt", "alpha!");
        write("my file.txt", "spaced");
        write("pub/x.txt", "xray");
        write("pub/inner/i.txt", "india");
        // Port 0 takes a free port, which the profiles then fill in.
        port = serve(0, served);
    }

    @AfterClass
    public static void stopTheServer() {
        server.stop();
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(served, name).toPath(), text.getBytes());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The focus goes to the top of the page. */
    static void top() throws Exception {
        // Up until a press no longer moves the focus, at most 30 presses.
        for (int i = 0, last = -2; i < 30 && Globals.ui.currentPage.focusedItemIndex != last; i++) {
            last = Globals.ui.currentPage.focusedItemIndex;
            key(-1);
        }
    }

    /** The focus goes to the top, then down to the link target (a name or an internal page id), which is followed. */
    static void pick(Object target) throws Exception {
        // Starting from the top makes the link found from the page's first row, whatever had the
        // focus before.
        top();
        BrowserTest.pick(target);
    }

    /** Waits until page id is shown with no FTP job running. */
    static void waitFor(int id) throws Exception {
        // Waits, 50 ms at a time for up to 10 s, until page id shows and the client's state is
        // back to 0; the final assert fails the test when that never happened.
        for (int i = 0; i < 200 && (!url().equals(Globals.internalUrl(id)) || Globals.ftpClient.state != 0); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(Globals.internalUrl(id), url());
    }

    static String names() {
        // '|' separates names because names such as "my file.txt" hold spaces.
        StringBuffer names = new StringBuffer(Globals.ftpList.getPath());
        for (int i = 0; i < Globals.ftpList.names.length; i++) {
            names.append('|').append(Globals.ftpList.names[i]);
        }
        return names.toString();
    }

    @Test
    public void a_serverProfilesAreMadeKeptEditedAndDeleted() throws Exception {
        key(-6);
        choose(0);
        pick(Integer.valueOf(61440));
        assertEquals(Globals.internalUrl(61446), url());
        // Name, password and local folder per profile; the second has no local folder, so its
        // field "l" is left alone.
        String[][] profiles = {{"local", "secret", "c/in"}, {"wrong", "guess", ""}};
        for (int i = 0; i < profiles.length; i++) {
            key(-7);
            pick(Integer.valueOf(61449));
            fill("n", profiles[i][0]);
            fill("h", "127.0.0.1");
            fill("p", String.valueOf(port));
            fill("u", "tester");
            fill("w", profiles[i][1]);
            if (profiles[i][2].length() != 0) {
                fill("l", profiles[i][2]);
            }
            key(-6);
            assertEquals(Globals.internalUrl(61446), url());
        }
        // The list is read again from the record store, as at the next start.
        Globals.ftpProfiles.removeAllElements();
        Globals.ui.showScreen(61446);
        assertTrue(shows("\u00bbwrong"));
        // Field 12 of a stored profile holds the local folder, 0 the name and 4 the password, as
        // the edit below checks.
        assertEquals("c/in", ((String[]) Globals.ftpProfiles.elementAt(0))[12]);

        // The server refuses the wrong password: its reply is shown.
        pick("setfac:///1");
        Alert refused = (Alert) waitForScreen(Alert.class);
        assertTrue(refused.getString(), refused.getString().startsWith("530"));
        assertFalse(FtpClient.connected);
        Globals.ui.commandAction(Alert.DISMISS_COMMAND, refused);
        assertEquals(Globals.internalUrl(61446), url());

        // Edit (the list's menu, 61447) and delete (the row's context menu, 295).
        top();
        to("setfac:///1");
        key(-7);
        assertEquals(Globals.internalUrl(61447), url());
        pick(Integer.valueOf(61450));
        fill("n", "other");
        key(-6);
        assertEquals("other", ((String[]) Globals.ftpProfiles.elementAt(1))[0]);
        assertEquals("guess", ((String[]) Globals.ftpProfiles.elementAt(1))[4]);
        top();
        to("setfac:///1");
        KeysTest.hold(-5, 1500);
        assertEquals(Globals.internalUrl(295), url());
        pick(Integer.valueOf(61451));
        assertEquals(1, Globals.ftpProfiles.size());
        assertFalse(shows("\u00bbother"));
    }

    @Test
    public void b_aServerIsConnectedAndItsFoldersListedAndPaged() throws Exception {
        // The remaining profile; at the server's top folder the path is empty, so the rendering
        // starts with '|' and has no ".." row.
        pick("setfac:///0");
        waitFor(61441);
        assertTrue(FtpClient.connected);
        assertTrue(names(), names().startsWith("|") && names().contains("|pub/") && names().contains("|a.txt") && names().contains("|my file.txt"));
        assertTrue(shows("my file.txt"));
        pick("pub/");
        assertEquals("pub/|..", names().substring(0, 7));
        assertTrue(names(), names().contains("|inner/") && names().contains("|x.txt"));
        pick("inner/");
        assertEquals("pub/inner/|..|i.txt", names());
        pick("..");
        pick("..");
        assertEquals("", Globals.ftpList.getPath());

        Globals.paging = true;
        // With pages of two rows the third name lies beyond the first page.
        Globals.listPageSize = 2;
        Globals.ui.currentPage.reload();
        assertFalse(shows(Globals.ftpList.names[2]));
        pick(Integer.valueOf(0xF020));
        assertTrue(shows(Globals.ftpList.names[2]));
        pick(Integer.valueOf(0xF021));
        assertTrue(shows(Globals.ftpList.names[0]));
        Globals.paging = false;
        Globals.ui.currentPage.reload();
    }

    @Test
    public void c_detailsShowAnEntryAndSetItsPermissions() throws Exception {
        FileManagerTest.fileMenu("a.txt", 278, 24887);
        assertEquals(Globals.internalUrl(53262), url());
        // a.txt holds six bytes, "alpha!".
        assertTrue(shows("(6"));
        assertTrue(shows("-rw-------"));
        fill("c", "640");
        key(-6);
        // Entering 640 ends with the file on disk set to rw-r-----, the mode traced in Chmod.
        assertEquals(PosixFilePermissions.fromString("rw-r-----"), Files.getPosixFilePermissions(new File(served, "a.txt").toPath()));
        key(-7);
    }

    @Test
    public void d_filesAndFoldersAreDownloaded() throws Exception {
        Globals.ui.showScreen(61440);
        waitFor(61441);
        // The profile's local folder c/in receives the file.
        FileManagerTest.fileMenu("a.txt", 278, 61442);
        waitFor(61441);
        File local = new File(root, "in");
        assertEquals("alpha!", read(new File(local, "a.txt")));
        // The marked entries: a folder with what it holds, and a file.
        FileManagerTest.fileMenu("pub/", 291, 24890);
        FileManagerTest.fileMenu("my file.txt", 291, 24890);
        // The menu is opened on a.txt, yet the marked folder with its subfolders and the marked
        // file arrive, and the marks are cleared afterwards.
        FileManagerTest.fileMenu("a.txt", 278, 61442);
        waitFor(61441);
        assertEquals("xray", read(new File(local, "pub/x.txt")));
        assertEquals("india", read(new File(local, "pub/inner/i.txt")));
        assertEquals("spaced", read(new File(local, "my file.txt")));
        assertNull(Globals.ftpList.marked);
    }

    @Test
    public void e_localFilesAndFoldersAreUploadedIntoTheFocusedFolder() throws Exception {
        // The remote folder is the one focused when the FTP file menu was last opened.
        FileManagerTest.fileMenu("pub/", 291, 26221);
        assertEquals(Globals.internalUrl(26189), url());
        pick("c/");
        // Goes into pub/ on the server, the folder focused when the FTP file menu was last opened.
        FileManagerTest.fileMenu("b.txt", 278, 61443);
        waitFor(26189);
        assertEquals("bravo!", read(new File(served, "pub/b.txt")));
        // The marked folder goes up with its whole subtree, and the marked file with it.
        FileManagerTest.fileMenu("docs/", 291, 24890);
        FileManagerTest.fileMenu("m.txt", 291, 24890);
        FileManagerTest.fileMenu("m.txt", 278, 61443);
        waitFor(26189);
        assertEquals("delta", read(new File(served, "pub/docs/deep/d.txt")));
        assertEquals("mike mike!", read(new File(served, "pub/m.txt")));
    }

    @Test
    public void f_entriesAreDeletedOnTheServerOnceConfirmed() throws Exception {
        FileManagerTest.fileMenu("..", 291, 61455);
        waitFor(61441);
        // As in the local file manager, page 520 asks first and the left soft key confirms.
        FileManagerTest.fileMenu("my file.txt", 278, 24884);
        assertEquals(Globals.internalUrl(520), url());
        key(-6);
        waitFor(61441);
        assertFalse(new File(served, "my file.txt").exists());
        FileManagerTest.fileMenu("pub/", 278, 24884);
        key(-6);
        waitFor(61441);
        assertFalse(new File(served, "pub").exists());
        // pub/ went with everything uploaded into it, leaving a.txt alone at the top.
        assertEquals("|a.txt", names());
    }

    @Test
    public void g_aTransferShowsItsProgressOnTheFtpScreenAndASoftKeyCancelsIt() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(served, "big.bin"), "rw");
        // A 4 MB file; at the server's 256 KB/s it is still being sent when cancelled.
        big.setLength(4 << 20);
        big.close();
        FileManagerTest.fileMenu("a.txt", 291, 61444);
        FileManagerTest.fileMenu("big.bin", 278, 61442);
        // Waits up to 5 s for the progress overlay to show and its bar to have moved.
        for (int i = 0; i < 100 && (Globals.ui.overlay == null || Globals.ftpClient.progress.barValue == 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(Globals.internalUrl(61456), url());
        assertSame(Globals.ftpClient.progress, Globals.ui.overlay);
        assertEquals("c/in/big.bin", Globals.summaryPage.summary);
        key(-6);
        waitFor(61441);
        assertNoAlert();
        long got = new File(root, "in/big.bin").length();
        // The cancel leaves a partial local file, no alert and the connection still open.
        assertTrue("" + got, got > 0 && got < 4 << 20);
        assertTrue(FtpClient.connected);
    }

    @Test
    public void h_listingLinesAndPermissionsAreRead() {
        // An entry gives name, size, date, permissions, owner and group, a folder's name ending in
        // '/' and keeping its spaces. A link's name stops before " -> ", and the ".." and "total"
        // lines give null.
        assertArrayEquals(new String[] {"a b/", "4096", "Jan 1 12:00", "drwxr-x---", "owner", "group"},
                FtpClient.parseEntry("drwxr-x---   2 owner group     4096 Jan 1 12:00 a b"));
        assertEquals("link", FtpClient.parseEntry("lrwxrwxrwx 1 o g 7 Jan 1 2024 link -> target")[0]);
        assertNull(FtpClient.parseEntry("drwxr-xr-x 2 o g 4096 Jan 1 12:00 .."));
        assertNull(FtpClient.parseEntry("total 12"));
        // Each triple is summed as r 4, w 2, x 1, so rwx r-x --- gives 750; a type letter in front
        // is skipped, s and t count as execute, and a string of three characters gives "".
        assertEquals("750", FtpClient.permissionsToOctal("drwxr-x---"));
        assertEquals("755", FtpClient.permissionsToOctal("rwsr-xr-t"));
        assertEquals("", FtpClient.permissionsToOctal("rw-"));
    }

    @Test
    public void i_upFromAFolderOfALongListShowsIt() throws Exception {
        for (int i = 10; i < 50; i++) {
            // Forty folders, d10 to d49, make a long list on the server; back from d30 it must be
            // in view.
            new File(served, "long/d" + i).mkdirs();
        }
        FileManagerTest.fileMenu("a.txt", 291, 61444);
        pick("long/");
        pick("d30/");
        pick("..");
        inView("d30/");
    }
}
