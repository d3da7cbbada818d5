package app.browser;

import static org.junit.Assert.*;

import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On a phone without a file API (MicroEmulator started without its JSR-75 implementation) the
 * program keeps its files in RMS, paths "RMS:/...": the store downloads and the page cache use,
 * and the one the file manager shows.
 */
public class FileManagerRmsTest {
    @BeforeClass
    public static void startTheProgram() throws Exception {
        FileManagerTest.start("target/filemanager-rms-home", false);
    }

    static String list(String folder) {
        FileStore store = Globals.fileStore;
        store.setPath(folder);
        String[] names = store.list();
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            list.append(names[i]).append(' ');
        }
        return list.toString().trim();
    }

    @Test
    public void theRmsStoreKeepsDownloadsAndTheFileManagerWorksOnIt() throws Exception {
        assertEquals(4, Globals.platform);
        assertEquals("RMS:/", Globals.defaultDir);
        FileStore store = Globals.fileStore;
        assertTrue(store instanceof RmsFileStore);
        // What DownloadTask does with a new file, then what the cache and the viewers read.
        assertTrue(store.openTarget("RMS:/docs/a.txt"));
        assertFalse(store.targetExists());
        store.createTarget();
        assertTrue(store.writeRange("xxalpha".getBytes(), 2, 5));
        assertEquals("alpha", new String(store.readAll()));
        InputStream in = store.openInflatedStream();
        assertEquals('a', in.read());
        store.setPath("RMS:/b.txt");
        store.writeBytes("bravo!".getBytes());
        store.setPath("RMS:/gone.txt");
        store.create();
        assertTrue(store.deletePath("RMS:/gone.txt"));
        assertEquals("b.txt docs/", list("RMS:/"));
        // A folder's size (the page cache's, held against its limit) is its files', whatever
        // folders come before them, and the store is left on the folder.
        store.setPath("RMS:/size/a");
        store.makeDirectory();
        store.writeBytes("alpha".getBytes());
        long size = store.getFileSize();
        store.setPath("RMS:/size/sub/b");
        store.makeDirectory();
        store.setPath("RMS:/size/");
        assertEquals(size, store.getDirectorySize(true));
        assertEquals("RMS:/size/", store.getName());
        store.deleteTarget();

        BrowserTest.key(-6);
        BrowserTest.choose(0);
        BrowserTest.pick(Integer.valueOf(26221));
        assertEquals(" RMS:/", FileManagerTest.names());
        BrowserTest.pick("RMS:/");
        FileManagerTest.fileMenu("b.txt", 278, 24880);
        FileManagerTest.fileMenu("docs/", 278, 24885);
        FileManagerTest.waitForOperation();
        assertEquals("a.txt b.txt", list("RMS:/docs/"));
        BrowserTest.pick("docs/");
        FileManagerTest.fileMenu("b.txt", 278, 24883);
        BrowserTest.type("c.txt");
        FileManagerTest.fileMenu("..", 278, 24882);
        BrowserTest.type("sub");
        FileManagerTest.fileMenu("sub/", 278, 24883);
        BrowserTest.type("new");
        assertEquals("RMS:/docs/ .. new/ a.txt c.txt", FileManagerTest.names());
        store.setPath("RMS:/docs/c.txt");
        assertEquals("bravo!", new String(store.readAll()));

        BrowserTest.pick("..");
        FileManagerTest.fileMenu("docs/", 278, 24884);
        BrowserTest.key(-6);
        FileManagerTest.waitForOperation();
        assertEquals("", list("RMS:/"));
    }
}
