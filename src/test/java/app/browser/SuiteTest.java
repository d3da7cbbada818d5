package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet suite the build packages (target/browser.jad and its jar), started as a phone starts
 * it: the emulator lists the suite's MIDlets, fire starts the first, and the program reads its
 * name from the suite. The program's classes come from the jar, so they are reached by reflection.
 */
public class SuiteTest {

    static Object get(Object owner, String field) throws Exception {
        return owner.getClass().getField(field).get(owner);
    }

    @Test
    public void theTitleBarShowsTheSuiteName() throws Exception {
        File home = new File("target/suite-home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "target/browser.jad"});
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(-5);
        display.keyReleased(-5);
        Object page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            Thread.sleep(100);
            Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (current != null && current.getClass().getName().equals("app.browser.AppController")) {
                page = get(get(current, "currentPage"), "writer");
            }
        }
        assertNotNull(page);
        assertEquals("Browser", MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Name"));
        assertEquals("Browser", page.getClass().getMethod("getTitleWithProgress", boolean.class).invoke(page, true));
    }
}
