package app.browser;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings changed on the settings pages are still set when the program starts again: two runs
 * of MicroEmulator, each in its own JVM, keeping RMS in files under one home folder. The access
 * code asked at the second start keeps the lock on a wrong code and opens on the right one.
 */
public class RestartTest {

    /** One run of the program: "change" changes a setting of each settings page and exits; both print what is kept. */
    public static void main(String[] args) throws Exception {
        System.setProperty("user.home", args[0]);
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "app.browser.Browser"});
        for (int i = 0; i < 100 && (Globals.ui == null || Globals.ui.currentPage.writer == null); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        BrowserTest.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable first = SettingsTest.current();
        if (first instanceof TextBox) {
            ((TextBox) first).setString("4321");
            SettingsTest.command(Globals.getText(18));
            SettingsTest.dismiss();
            boolean kept = SettingsTest.current() == first;
            ((TextBox) first).setString("1234");
            SettingsTest.command(Globals.getText(18));
            System.out.println("locked=" + kept + " " + (SettingsTest.current() == Globals.ui));
        }
        if (args[1].equals("change")) {
            change();
        } else if (args[1].equals("bookmark")) {
            bookmark();
        }
        Globals.loadBookmarks();
        System.out.println("kept=" + Globals.showImages + " " + Globals.accessCode + " " + Globals.lockAtStartup
                + " " + AppController.digitSlots[3] + " " + Integer.toHexString(Globals.colors[7]) + " " + Globals.compression
                + " " + Globals.fullScreen + " " + Globals.showTitle + " " + Globals.homeUrl + " " + Globals.fontMode + " " + Globals.proxyUrl + " " + Globals.timeoutSetting + " " + AppController.invertColors);
        System.out.println("bookmarks=" + Globals.bookmarks.path.size());
        System.exit(0);
    }

    /** Menu > Tools > Settings, then a setting of each page, and Menu > Exit > Yes. */
    static void change() throws Exception {
        BrowserTest.key(-6);
        BrowserTest.choose(4);
        BrowserTest.choose(2);
        // Display: no images; access code 1234, asked at the start.
        BrowserTest.choose(0);
        SettingsTest.focus("I");
        BrowserTest.key(-5);
        SettingsTest.type("3", "1234");
        SettingsTest.focus("1");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        SettingsTest.dismiss();
        // Shortcuts: key 3 goes to "Go to".
        BrowserTest.choose(3);
        BrowserTest.choose(3);
        BrowserTest.choose(1);
        SettingsTest.command(Globals.getText(45));
        SettingsTest.command(Globals.getText(18));
        // Colours: the title bar red.
        settings(0);
        BrowserTest.key(-5);
        BrowserTest.choose(7);
        BrowserTest.key(-2);
        SettingsTest.command(Globals.getText(0));
        SettingsTest.command(Globals.getText(18));
        // Storage: compression on, full screen off.
        settings(1);
        SettingsTest.focus("f");
        BrowserTest.key(-5);
        SettingsTest.focus("c");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        // General: no page title, the bitmap font.
        settings(5);
        SettingsTest.focus("R");
        BrowserTest.key(-5);
        SettingsTest.focus("u");
        BrowserTest.choose(0);
        BrowserTest.choose(2);
        BrowserTest.key(-6);
        // Connection: the page server.
        settings(4);
        SettingsTest.type("a", "localhost:8080");
        BrowserTest.key(-6);
        // Refresh interval: 10 s.
        Globals.ui.showScreen(28786);
        SettingsTest.focus("t");
        BrowserTest.choose(0);
        BrowserTest.choose(1);
        BrowserTest.key(-6);
        // Advanced: colours inverted.
        settings(6);
        SettingsTest.focus("I");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        BrowserTest.key(-7);
        BrowserTest.choose(5);
        BrowserTest.key(-6);
        for (int i = 0; i < 20 && Globals.ui != null; i++) {
            Thread.sleep(100);
        }
    }

    /** Menu > Go to > Bookmarks, the list's menu > New folder, named "Kept", Save; then Menu (*,*) > Exit > Yes. */
    static void bookmark() throws Exception {
        BrowserTest.key(-6);
        BrowserTest.choose(0);
        BrowserTest.choose(1);
        BrowserTest.key(-7);
        BrowserTest.choose(1);
        BrowserTest.key(-5);
        ((TextBox) SettingsTest.current()).setString("Kept");
        SettingsTest.command(Globals.getText(18));
        BrowserTest.key(-6);
        BrowserTest.key('*');
        BrowserTest.key('*');
        BrowserTest.choose(5);
        BrowserTest.key(-6);
        for (int i = 0; i < 20 && Globals.ui != null; i++) {
            Thread.sleep(100);
        }
    }

    /** Entry of the settings menu, opened afresh. */
    static void settings(int entry) throws Exception {
        Globals.ui.showScreen(21325);
        BrowserTest.choose(entry);
    }

    static String run(File home, String step) throws Exception {
        return run(home, step, "kept=", "locked=");
    }

    /** The lines of the run's output that start with one of keys, each followed by ';'. */
    static String run(File home, String step, String... keys) throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(),
                home.getAbsolutePath(), step).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String result = "";
        for (String line; (line = in.readLine()) != null;) {
            for (int k = 0; k < keys.length; k++) {
                if (line.startsWith(keys[k])) {
                    result += line + ";";
                }
            }
        }
        p.waitFor();
        return result;
    }

    @Test
    public void settingsChangedBeforeAreKeptWhenTheProgramStartsAgain() throws Exception {
        File home = new File("target/restart-home");
        deleteAll(home);
        home.mkdirs();
        assertEquals("kept=true  false -1 0 false true true sk:65 1 null 0 false;", run(home, "read"));
        assertEquals("kept=false 1234 true 1 f00000 true false false sk:65 2 http://localhost:8080/ 10 true;", run(home, "change"));
        assertEquals("locked=true true;kept=false 1234 true 1 f00000 true false false sk:65 2 http://localhost:8080/ 10 true;", run(home, "read"));
    }

    @Test
    public void aBookmarkFolderAddedBeforeIsKeptWhenTheProgramStartsAgain() throws Exception {
        File home = new File("target/restart-home-bookmarks");
        deleteAll(home);
        home.mkdirs();
        assertEquals("bookmarks=1;", run(home, "bookmark", "bookmarks="));
        assertEquals("bookmarks=1;", run(home, "read", "bookmarks="));
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }
}
