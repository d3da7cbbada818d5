package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import pageserver.PageServer;
import pageserver.SiteServer;

/**
 * The MIDlet suite the build packages (target/browser.jad and its jar), started as a phone starts
 * it: the emulator lists the suite's MIDlets, fire starts the first, and the program reads its
 * name from the suite. The program's classes come from the jar, so they are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuiteTest {

    static Object get(Object owner, String field) throws Exception {
        return owner.getClass().getField(field).get(owner);
    }

    /** The program's canvas, started from the suite. */
    static Displayable canvas;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/suite-home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "target/browser.jad"});
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(-5);
        display.keyReleased(-5);
        for (int i = 0; i < 100 && (canvas == null || get(get(canvas, "currentPage"), "writer") == null); i++) {
            Thread.sleep(100);
            Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (current != null && current.getClass().getName().equals("app.browser.AppController")) {
                canvas = current;
            }
        }
    }

    @Test
    public void aTitleBarShowsTheSuiteName() throws Exception {
        Object page = get(get(canvas, "currentPage"), "writer");
        assertNotNull(page);
        assertEquals("Browser", MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Name"));
        assertEquals("Browser", page.getClass().getMethod("getTitleWithProgress", boolean.class).invoke(page, true));
    }

    /** Opens address in the page, as a link or a form's OK does (push: a new history entry), and waits until it is read. */
    static void show(Object view, String address, boolean push) throws Exception {
        view.getClass().getMethod("showPage", String.class, boolean.class, boolean.class, String.class, String.class)
                .invoke(view, address, false, push, null, null);
        for (int i = 0; i < 100 && Boolean.TRUE.equals(view.getClass().getMethod("isLoading").invoke(view)); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(150);
    }

    /**
     * The suite's classes run on MicroEmulator's own timer: auto refresh (the form 28786, sent as its
     * OK sends it) reloads the page, and set again to 10 s it reloads it at that period only.
     */
    @Test
    public void onTheEmulatorsTimerAutoRefreshSetAgainKeepsTheNewPeriodOnly() throws Exception {
        String site = "http://127.0.0.1:" + SiteServer.start(0, new File("stubs/pageserver/site")).getAddress().getPort() + "/";
        canvas.getClass().getClassLoader().loadClass("app.browser.Globals").getField("proxyUrl")
                .set(null, "http://127.0.0.1:" + PageServer.start(0, null).getAddress().getPort() + "/");
        Object view = get(canvas, "currentPage");
        show(view, site + "index.html", true);
        show(view, "sk:28786", true);
        show(view, "sk:28786?t=5&a=1", false);
        String request = SiteServer.lastRequest;
        for (int i = 0; i < 80 && SiteServer.lastRequest == request; i++) {
            Thread.sleep(100);
        }
        assertNotSame(request, SiteServer.lastRequest);
        show(view, "sk:28786", true);
        show(view, "sk:28786?t=10&a=1", false);
        request = SiteServer.lastRequest;
        Thread.sleep(7000);
        assertSame(request, SiteServer.lastRequest);
    }
}
