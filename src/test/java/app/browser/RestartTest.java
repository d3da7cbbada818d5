package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/**
 * Settings changed on the settings pages are still set when the program starts again: two runs
 * of MicroEmulator, each in its own JVM, keeping RMS in files under one home folder. The access
 * code asked at the second start keeps the lock on a wrong code and opens on the right one.
 */
public class RestartTest {

    /** One run of the program: "change" changes a setting of each settings page and exits; both print what is kept. */
    public static void main(String[] args) throws Exception {
        BrowserTest.launch(args[0], "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem");
        Thread.sleep(500);
        Displayable first = BrowserTest.current();
        if (first instanceof TextBox) {
            ((TextBox) first).setString("4321");
            BrowserTest.command(Globals.getText(18));
            SettingsTest.dismiss();
            boolean kept = BrowserTest.current() == first;
            ((TextBox) first).setString("1234");
            BrowserTest.command(Globals.getText(18));
            System.out.println("locked=" + kept + " " + (BrowserTest.current() == Globals.ui));
        }
        if (args[1].equals("change")) {
            change();
        } else if (args[1].equals("bookmark")) {
            bookmark();
        } else if (args[1].equals("home")) {
            // General: an empty home page, then Menu > Exit > Yes.
            settings(5);
            BrowserTest.fill("S", "");
            BrowserTest.key(-6);
            BrowserTest.key(-7);
            BrowserTest.key(-6);
            BrowserTest.choose(5);
            BrowserTest.key(-6);
        } else if (args[1].equals("start")) {
            // The start page, and again from Menu > Go to > Home.
            boolean shown = BrowserTest.page() != null && BrowserTest.shows(Globals.getText(572));
            if (shown) {
                BrowserTest.menu(292);
                BrowserTest.pick(Globals.homeUrl);
            }
            System.out.println("start=" + shown + " " + (shown && BrowserTest.shows(Globals.getText(572))));
        }
        Globals.loadBookmarks();
        System.out.println("kept=" + Globals.showImages + " " + Globals.accessCode + " " + Globals.lockAtStartup
                + " " + AppController.digitSlots[3] + " " + Integer.toHexString(Globals.colors[7]) + " " + Globals.compression
                + " " + Globals.fullScreen + " " + Globals.showTitle + " " + Globals.homeUrl + " " + Globals.fontMode + " " + Globals.proxyUrl + " " + Globals.autoRefreshSeconds + " " + AppController.invertColors);
        System.out.println("bookmarks=" + Globals.bookmarks.records.size());
        System.exit(0);
    }

    /** Menu > Tools > Settings, then a setting of each page, and Menu > Exit > Yes. */
    static void change() throws Exception {
        BrowserTest.key(-6);
        BrowserTest.choose(4);
        BrowserTest.choose(2);
        // Display: no images; access code 1234, asked at the start.
        BrowserTest.choose(0);
        BrowserTest.focusField("I");
        BrowserTest.key(-5);
        BrowserTest.fill("3", "1234");
        BrowserTest.focusField("1");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        SettingsTest.dismiss();
        // Shortcuts: key 3 goes to "Go to".
        BrowserTest.choose(3);
        BrowserTest.choose(3);
        BrowserTest.choose(1);
        BrowserTest.command(Globals.getText(45));
        BrowserTest.command(Globals.getText(18));
        // Colours: the title bar red.
        settings(0);
        BrowserTest.key(-5);
        BrowserTest.choose(7);
        BrowserTest.key(-2);
        BrowserTest.command(Globals.getText(0));
        BrowserTest.command(Globals.getText(18));
        // Storage: compression on, full screen off.
        settings(1);
        BrowserTest.focusField("f");
        BrowserTest.key(-5);
        BrowserTest.focusField("c");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        // General: no page title, the bitmap font.
        settings(5);
        BrowserTest.focusField("R");
        BrowserTest.key(-5);
        BrowserTest.focusField("u");
        BrowserTest.choose(0);
        BrowserTest.choose(2);
        BrowserTest.key(-6);
        // Connection: the page server.
        settings(4);
        BrowserTest.fill("a", "localhost:8080");
        BrowserTest.key(-6);
        // Refresh interval: 10 s.
        Globals.ui.showScreen(28786);
        BrowserTest.focusField("t");
        BrowserTest.choose(0);
        BrowserTest.choose(1);
        BrowserTest.key(-6);
        // Advanced: colours inverted.
        settings(6);
        BrowserTest.focusField("I");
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
        ((TextBox) BrowserTest.current()).setString("Kept");
        BrowserTest.command(Globals.getText(18));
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

    /** A run of main with the step in home: the lines of its output that match pattern. */
    static String run(File home, String step, String pattern) throws Exception {
        return BrowserTest.runMain(RestartTest.class, pattern, home.getAbsolutePath(), step);
    }

    @Test
    public void settingsChangedBeforeAreKeptWhenTheProgramStartsAgain() throws Exception {
        File home = new File("target/restart-home");
        BrowserTest.deleteAll(home);
        assertEquals("kept=true  false -1 0 false true true sk:65 1 null 0 false;", run(home, "read", "(kept|locked)=.*"));
        assertEquals("kept=false 1234 true 1 f00000 true false false sk:65 2 http://localhost:8080/ 10 true;", run(home, "change", "(kept|locked)=.*"));
        assertEquals("locked=true true;kept=false 1234 true 1 f00000 true false false sk:65 2 http://localhost:8080/ 10 true;", run(home, "read", "(kept|locked)=.*"));
    }

    @Test
    public void anEmptyHomePageStartsOnTheStartPage() throws Exception {
        File home = new File("target/restart-home-empty");
        BrowserTest.deleteAll(home);
        run(home, "home", "");
        assertEquals("start=true true;", run(home, "start", "start=.*"));
    }

    @Test
    public void aBookmarkFolderAddedBeforeIsKeptWhenTheProgramStartsAgain() throws Exception {
        File home = new File("target/restart-home-bookmarks");
        BrowserTest.deleteAll(home);
        assertEquals("bookmarks=1;", run(home, "bookmark", "bookmarks=.*"));
        assertEquals("bookmarks=1;", run(home, "read", "bookmarks=.*"));
    }
}
