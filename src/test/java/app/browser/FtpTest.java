package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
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
    static FtpServer server;
    static int port;
    static File served;

    /** java app.browser.FtpTest PORT FOLDER: serves FOLDER to user "tester", password "secret". */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        folder.mkdirs();
        System.out.println("FTP server on 127.0.0.1:" + serve(Integer.parseInt(args[0]), folder) + " serving " + folder.getAbsolutePath());
    }

    /** Starts the server on port (0: a free one) and answers the port; downloads go at 256 KB/s. */
    static int serve(int port, File folder) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(java.util.Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(256 * 1024, 0)));
        factory.getUserManager().save(user);
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("SITE", new Chmod());
        factory.setCommandFactory(commands.createCommandFactory());
        server = factory.createServer();
        server.start();
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** SITE CHMOD mode path sets the permissions of the file on disk; the server's SITE has none. */
    static class Chmod implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = String.valueOf(request.getArgument()).split(" ", 3);
            if (args.length < 3 || !args[0].equalsIgnoreCase("CHMOD")) {
                new SITE().execute(session, context, request);
                return;
            }
            int mode = Integer.parseInt(args[1], 8);
            Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
            for (int i = 0; i < 9; i++) {
                if ((mode & 256 >> i) != 0) {
                    permissions.add(PosixFilePermission.values()[i]);
                }
            }
            File file = (File) session.getFileSystemView().getFile(args[2]).getPhysicalFile();
            Files.setPosixFilePermissions(file.toPath(), permissions);
            session.write(new DefaultFtpReply(200, "SITE CHMOD command successful."));
        }
    }

    @BeforeClass
    public static void startTheProgramAndTheServer() throws Exception {
        FileManagerTest.start("target/ftp-home", true);
        served = new File("target/ftp-home/server");
        new File(served, "pub/inner").mkdirs();
        write("a.txt", "alpha!");
        write("my file.txt", "spaced");
        write("pub/x.txt", "xray");
        write("pub/inner/i.txt", "india");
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

    static String url() {
        return BrowserTest.url();
    }

    /** The focus goes to the top, then down to the link target (a name or an internal page id). */
    static void focus(String link) throws Exception {
        for (int i = 0, last = -2; i < 30 && Globals.ui.currentPage.focusedItemIndex != last; i++) {
            last = Globals.ui.currentPage.focusedItemIndex;
            BrowserTest.key(-1);
        }
        for (int i = 0; i < 30 && !link.equals(FileManagerTest.focused()); i++) {
            BrowserTest.key(-2);
        }
        assertEquals(link, FileManagerTest.focused());
    }

    /** As focus, and the link is followed. */
    static void pick(Object target) throws Exception {
        focus(target instanceof Integer ? Globals.internalUrl(((Integer) target).intValue()) : (String) target);
        BrowserTest.key(-5);
    }

    /** The row name of a file list, then its file menu (258) and entries ids. */
    static void menu(String row, int... ids) throws Exception {
        focus(row);
        BrowserTest.key(-7);
        assertEquals(Globals.internalUrl(258), url());
        for (int i = 0; i < ids.length; i++) {
            pick(Integer.valueOf(ids[i]));
        }
    }

    /** Types text into the form field name. */
    static void field(String name, String text) throws Exception {
        for (int i = 0; i < 40 && !isFocused(name); i++) {
            BrowserTest.key(-2);
        }
        assertTrue(name, isFocused(name));
        BrowserTest.key(-5);
        FileManagerTest.type(text);
    }

    static boolean isFocused(String name) {
        FormField field = Globals.ui.currentPage.focusedField();
        return field != null && name.equals(field.name);
    }

    /** Waits until page id is shown with no FTP job running. */
    static void waitFor(int id) throws Exception {
        for (int i = 0; i < 200 && (!url().equals(Globals.internalUrl(id)) || Globals.ftpClient.state != 0); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(Globals.internalUrl(id), url());
    }

    static String names() {
        StringBuffer names = new StringBuffer(Globals.store.getPath());
        for (int i = 0; i < Globals.store.names.length; i++) {
            names.append('|').append(Globals.store.names[i]);
        }
        return names.toString();
    }

    @Test
    public void a_serverProfilesAreMadeKeptEditedAndDeleted() throws Exception {
        BrowserTest.key(-6);
        BrowserTest.choose(0);
        pick(Integer.valueOf(61440));
        assertEquals(Globals.internalUrl(61446), url());
        String[][] profiles = {{"local", "secret", "c/in"}, {"wrong", "guess", ""}};
        for (int i = 0; i < profiles.length; i++) {
            BrowserTest.key(-7);
            pick(Integer.valueOf(61449));
            field("n", profiles[i][0]);
            field("h", "127.0.0.1");
            field("p", String.valueOf(port));
            field("u", "tester");
            field("w", profiles[i][1]);
            if (profiles[i][2].length() != 0) {
                field("l", profiles[i][2]);
            }
            BrowserTest.key(-6);
            assertEquals(Globals.internalUrl(61446), url());
        }
        // The list is read again from the record store, as at the next start.
        Globals.configEntries.removeAllElements();
        Globals.ui.showScreen(61446);
        assertTrue(BrowserTest.shows("\u00bbwrong"));
        assertEquals("c/in", ((String[]) Globals.configEntries.elementAt(0))[12]);

        // The server refuses the wrong password: its reply is shown.
        pick("setfac:///1");
        for (int i = 0; i < 100 && !(BrowserTest.display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        Alert refused = (Alert) BrowserTest.display.getCurrent();
        assertTrue(refused.getString(), refused.getString().startsWith("530"));
        assertFalse(FtpClient.connected);
        Globals.ui.commandAction(Alert.DISMISS_COMMAND, refused);
        assertEquals(Globals.internalUrl(61446), url());

        // Edit (the list's menu, 61447) and delete (the row's context menu, 295).
        focus("setfac:///1");
        BrowserTest.key(-7);
        assertEquals(Globals.internalUrl(61447), url());
        pick(Integer.valueOf(61450));
        field("n", "other");
        BrowserTest.key(-6);
        assertEquals("other", ((String[]) Globals.configEntries.elementAt(1))[0]);
        assertEquals("guess", ((String[]) Globals.configEntries.elementAt(1))[4]);
        focus("setfac:///1");
        KeysTest.hold(-5, 1500);
        assertEquals(Globals.internalUrl(295), url());
        pick(Integer.valueOf(61451));
        assertEquals(1, Globals.configEntries.size());
        assertFalse(BrowserTest.shows("\u00bbother"));
    }

    @Test
    public void b_aServerIsConnectedAndItsFoldersListedAndPaged() throws Exception {
        pick("setfac:///0");
        waitFor(61441);
        assertTrue(FtpClient.connected);
        assertTrue(names(), names().startsWith("|") && names().contains("|pub/") && names().contains("|a.txt") && names().contains("|my file.txt"));
        assertTrue(BrowserTest.shows("my file.txt"));
        pick("pub/");
        assertEquals("pub/|..", names().substring(0, 7));
        assertTrue(names(), names().contains("|inner/") && names().contains("|x.txt"));
        pick("inner/");
        assertEquals("pub/inner/|..|i.txt", names());
        pick("..");
        pick("..");
        assertEquals("", Globals.store.getPath());

        Globals.paging = true;
        Globals.listPageSize = 2;
        Globals.ui.currentPage.reload();
        assertFalse(BrowserTest.shows(Globals.store.names[2]));
        pick(Integer.valueOf(0xF020));
        assertTrue(BrowserTest.shows(Globals.store.names[2]));
        pick(Integer.valueOf(0xF021));
        assertTrue(BrowserTest.shows(Globals.store.names[0]));
        Globals.paging = false;
        Globals.ui.currentPage.reload();
    }

    @Test
    public void c_detailsShowAnEntryAndSetItsPermissions() throws Exception {
        menu("a.txt", 278, 24887);
        assertEquals(Globals.internalUrl(53262), url());
        assertTrue(BrowserTest.shows("(6"));
        assertTrue(BrowserTest.shows("-rw-------"));
        field("c", "640");
        BrowserTest.key(-6);
        assertEquals(PosixFilePermissions.fromString("rw-r-----"), Files.getPosixFilePermissions(new File(served, "a.txt").toPath()));
        BrowserTest.key(-7);
    }

    @Test
    public void d_filesAndFoldersAreDownloaded() throws Exception {
        Globals.ui.showScreen(61440);
        waitFor(61441);
        menu("a.txt", 278, 61442);
        waitFor(61441);
        File local = new File(BrowserTest.root, "in");
        assertEquals("alpha!", read(new File(local, "a.txt")));
        // The marked entries: a folder with what it holds, and a file.
        menu("pub/", 291, 24890);
        menu("my file.txt", 291, 24890);
        menu("a.txt", 278, 61442);
        waitFor(61441);
        assertEquals("xray", read(new File(local, "pub/x.txt")));
        assertEquals("india", read(new File(local, "pub/inner/i.txt")));
        assertEquals("spaced", read(new File(local, "my file.txt")));
        assertNull(Globals.store.marked);
    }

    @Test
    public void e_localFilesAndFoldersAreUploadedIntoTheFocusedFolder() throws Exception {
        // The remote folder is the one focused when the FTP file menu was last opened.
        menu("pub/", 291, 26221);
        assertEquals(Globals.internalUrl(26189), url());
        pick("c/");
        menu("b.txt", 278, 61443);
        waitFor(26189);
        assertEquals("bravo!", read(new File(served, "pub/b.txt")));
        menu("docs/", 291, 24890);
        menu("m.txt", 291, 24890);
        menu("m.txt", 278, 61443);
        waitFor(26189);
        assertEquals("delta", read(new File(served, "pub/docs/deep/d.txt")));
        assertEquals("mike mike!", read(new File(served, "pub/m.txt")));
    }

    @Test
    public void f_entriesAreDeletedOnTheServerOnceConfirmed() throws Exception {
        menu("..", 291, 61455);
        waitFor(61441);
        menu("my file.txt", 278, 24884);
        assertEquals(Globals.internalUrl(520), url());
        BrowserTest.key(-6);
        waitFor(61441);
        assertFalse(new File(served, "my file.txt").exists());
        menu("pub/", 278, 24884);
        BrowserTest.key(-6);
        waitFor(61441);
        assertFalse(new File(served, "pub").exists());
        assertEquals("|a.txt", names());
    }

    @Test
    public void g_aTransferShowsItsProgressOnTheFtpScreenAndASoftKeyCancelsIt() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(served, "big.bin"), "rw");
        big.setLength(4 << 20);
        big.close();
        menu("a.txt", 291, 61444);
        menu("big.bin", 278, 61442);
        for (int i = 0; i < 100 && (Globals.ui.overlay == null || Globals.ftpClient.progress.elapsedMs == 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(Globals.internalUrl(61456), url());
        assertSame(Globals.ftpClient.progress, Globals.ui.overlay);
        assertEquals("c/in/big.bin", Globals.summaryPage.summary);
        BrowserTest.key(-6);
        waitFor(61441);
        BrowserTest.assertNoAlert();
        long got = new File(BrowserTest.root, "in/big.bin").length();
        assertTrue("" + got, got > 0 && got < 4 << 20);
        assertTrue(FtpClient.connected);
    }

    @Test
    public void h_listingLinesAndPermissionsAreRead() {
        assertArrayEquals(new String[] {"a b/", "4096", "Jan 1 12:00", "drwxr-x---", "owner", "group"},
                FtpClient.parseEntry("drwxr-x---   2 owner group     4096 Jan 1 12:00 a b"));
        assertEquals("link", FtpClient.parseEntry("lrwxrwxrwx 1 o g 7 Jan 1 2024 link -> target")[0]);
        assertNull(FtpClient.parseEntry("drwxr-xr-x 2 o g 4096 Jan 1 12:00 .."));
        assertNull(FtpClient.parseEntry("total 12"));
        assertEquals("750", FtpClient.permissionsToOctal("drwxr-x---"));
        assertEquals("755", FtpClient.permissionsToOctal("rwsr-xr-t"));
        assertEquals("", FtpClient.permissionsToOctal("rw-"));
    }
}
