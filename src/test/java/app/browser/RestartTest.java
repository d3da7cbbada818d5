package app.browser;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A setting changed on the display settings page is still set when the program starts again: two
 * runs of MicroEmulator, each in its own JVM, keeping RMS in files under one home folder.
 */
public class RestartTest {

    /** One run of the program: "change" unticks "Show images" and exits, "read" prints the setting. */
    public static void main(String[] args) throws Exception {
        System.setProperty("user.home", args[0]);
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "app.browser.Browser"});
        for (int i = 0; i < 100 && (Globals.ui == null || Globals.ui.currentPage.writer == null); i++) {
            Thread.sleep(100);
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (args[1].equals("change")) {
            // Menu > Tools > Settings > Display, down to "Show images", tick, OK; then Back, Menu > Exit > Yes.
            int[] keys = {-6, -2, -2, -2, -2, -5, -2, -2, -5, -5, -2, -5, -6, -7, -6, -2, -2, -2, -2, -2, -5, -6};
            for (int i = 0; i < keys.length; i++) {
                display.keyPressed(keys[i]);
                display.keyReleased(keys[i]);
                Thread.sleep(300);
            }
        } else if (args[1].equals("bookmark")) {
            // Menu > Go to > Bookmarks, the list's menu > New folder, named "Kept", Save; then Menu (*,*) > Exit > Yes.
            int[] keys = {-6, -5, -2, -5, -7, -2, -5, -5};
            for (int i = 0; i < keys.length; i++) {
                display.keyPressed(keys[i]);
                display.keyReleased(keys[i]);
                Thread.sleep(300);
            }
            ((javax.microedition.lcdui.TextBox) display.getCurrent()).setString("Kept");
            display.commandAction(AppController.okCommand, display.getCurrent());
            Thread.sleep(300);
            int[] exit = {-6, '*', '*', -2, -2, -2, -2, -2, -5, -6};
            for (int i = 0; i < exit.length; i++) {
                display.keyPressed(exit[i]);
                display.keyReleased(exit[i]);
                Thread.sleep(300);
            }
        }
        for (int i = 0; i < 20 && !args[1].equals("read") && Globals.ui != null; i++) {
            Thread.sleep(100);
        }
        Globals.loadBookmarks();
        System.out.println("showImages=" + Globals.showImages);
        System.out.println("bookmarks=" + Globals.bookmarks.path.size());
        System.exit(0);
    }

    static String run(File home, String step) throws Exception {
        return run(home, step, "showImages=");
    }

    /** The line of the run's output that starts with key. */
    static String run(File home, String step, String key) throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(),
                home.getAbsolutePath(), step).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String result = null;
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith(key)) {
                result = line;
            }
        }
        p.waitFor();
        return result;
    }

    @Test
    public void aSettingChangedBeforeIsKeptWhenTheProgramStartsAgain() throws Exception {
        File home = new File("target/restart-home");
        deleteAll(home);
        home.mkdirs();
        assertEquals("showImages=true", run(home, "read"));
        assertEquals("showImages=false", run(home, "change"));
        assertEquals("showImages=false", run(home, "read"));
    }

    @Test
    public void aBookmarkFolderAddedBeforeIsKeptWhenTheProgramStartsAgain() throws Exception {
        File home = new File("target/restart-home-bookmarks");
        deleteAll(home);
        home.mkdirs();
        assertEquals("bookmarks=1", run(home, "bookmark", "bookmarks="));
        assertEquals("bookmarks=1", run(home, "read", "bookmarks="));
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }
}
