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
            for (int i = 0; i < 20 && Globals.ui != null; i++) {
                Thread.sleep(100);
            }
        }
        System.out.println("showImages=" + Globals.showImages);
        System.exit(0);
    }

    static String run(File home, String step) throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(),
                home.getAbsolutePath(), step).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String result = null;
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("showImages=")) {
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

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }
}
