package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * The MIDlet app.browser.Browser in MicroEmulator (headless, in this JVM), driven by its keys as a
 * user would: -1 up, -2 down, -5 fire, -6 left soft key, -7 right soft key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception {
        start("target/emulator-home");
    }

    /** The emulator's JSR-75 root c/ under the home of the last start. */
    static File root;

    /** Starts the program with its own emulator home, emptied first, and waits for the start page. */
    static void start(String folder) throws Exception {
        deleteAll(new File(folder));
        launch(folder, "--impl", "org.microemu.cldc.file.FileSystem");
    }

    /** Starts the program in the home folder as it is, with the emulator's options, and waits for the start page. */
    static void launch(String folder, String... options) throws Exception {
        File home = new File(folder);
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        String[] args = java.util.Arrays.copyOf(options, options.length + 3);
        System.arraycopy(new String[] {"--appclassloader", "system", "app.browser.Browser"}, 0, args, options.length, 3);
        org.microemu.app.Headless.main(args);
        for (int i = 0; i < 100 && (Globals.ui == null || page() == null || !url().equals(Globals.homeUrl)); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }

    /**
     * Runs type's main in a JVM of its own with args: the lines of its output that match pattern,
     * each followed by ';'.
     */
    public static String runMain(Class type, String pattern, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList("java", "-cp",
                System.getProperty("java.class.path"), type.getName()));
        command.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        String result = "";
        for (String line; (line = in.readLine()) != null;) {
            if (line.matches(pattern)) {
                result += line + ";";
            }
        }
        p.waitFor();
        return result;
    }

    static PageWriter page() {
        return Globals.ui.currentPage.writer;
    }

    static String url() {
        return page().getUrl();
    }

    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(40);
        display.keyReleased(code);
        settle();
        Thread.sleep(150);
    }

    /** Waits until the emulator's event thread has handled the events queued so far. */
    static void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];
        synchronized (done) {
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
            for (int i = 0; i < 50 && !done[0]; i++) {
                done.wait(100);
            }
        }
    }

    /** Moves the focus down count times, then selects. */
    static void choose(int downs) throws InterruptedException {
        for (int i = 0; i < downs; i++) {
            key(-2);
        }
        key(-5);
    }

    static Displayable current() {
        return display.getCurrent();
    }

    /** Waits up to 5 s for a screen of type and returns it. */
    static Displayable waitForScreen(Class type) throws InterruptedException {
        for (int i = 0; i < 50 && !type.isInstance(current()); i++) {
            Thread.sleep(100);
        }
        assertTrue(String.valueOf(current()), type.isInstance(current()));
        return current();
    }

    /** Waits until the page in view is read. */
    static void loaded() throws InterruptedException {
        for (int i = 0; i < 100 && Globals.ui.currentPage.isLoading(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(150);
    }

    /** The address of the link the focus is on. */
    static String focused() {
        return page().getString(Globals.ui.currentPage.focusedItemIndex);
    }

    /** Moves the focus down to the link to target (an internal page id or an address). */
    static void to(Object target) throws InterruptedException {
        String link = target instanceof Integer ? Globals.internalUrl(((Integer) target).intValue()) : (String) target;
        for (int i = 0; i < 30 && !link.equals(focused()); i++) {
            key(-2);
        }
        assertEquals(link, focused());
    }

    /** The link to target is in view on a page scrolled down: the focus moves down to it without scrolling. */
    static void inView(String target) throws InterruptedException {
        int y = Globals.ui.currentPage.scrollY;
        to(target);
        assertTrue(y + " " + Globals.ui.currentPage.scrollY, y > 0 && y == Globals.ui.currentPage.scrollY);
    }

    /** Moves the focus down to the link to target and follows it. */
    static void pick(Object target) throws InterruptedException {
        to(target);
        key(-5);
        loaded();
    }

    /** Menu (left soft key), then the entries that open the given pages, one after the other. */
    static void menu(int... pages) throws InterruptedException {
        key(-6);
        for (int i = 0; i < pages.length; i++) {
            pick(Integer.valueOf(pages[i]));
        }
    }

    /** Moves the focus from the top of the page down to the form field name whose value is value (any, if null). */
    static FormField focusField(String name, String value) throws InterruptedException {
        BrowserPage view = Globals.ui.currentPage;
        view.focusedItemIndex = -1;
        view.scrollY = 0;
        for (int i = 0; i < 80 && !isField(view.focusedField(), name, value); i++) {
            display.keyPressed(-2);
            display.keyReleased(-2);
            settle();
        }
        assertTrue(name + "=" + value, isField(view.focusedField(), name, value));
        return view.focusedField();
    }

    static FormField focusField(String name) throws InterruptedException {
        return focusField(name, null);
    }

    static boolean isField(FormField field, String name, String value) {
        return field != null && name.equals(field.name) && (value == null || value.equals(field.value));
    }

    /** Writes text into the text box shown and picks its OK; waits for the screen it goes back to. */
    static void type(String text) throws InterruptedException {
        TextBox box = (TextBox) waitForScreen(TextBox.class);
        box.setString(text);
        command(Globals.getText(18));
        for (int i = 0; i < 50 && current() == box; i++) {
            Thread.sleep(100);
        }
        loaded();
    }

    /** Types text into the text field called name, as its edit box takes it. */
    static void fill(String name, String text) throws InterruptedException {
        focusField(name);
        key(-5);
        type(text);
    }

    /** Selects entry index of the list shown, as its select command does. */
    static void select(int index) throws InterruptedException {
        List list = (List) waitForScreen(List.class);
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    /** Runs the command labelled label of the screen shown, as the emulator's soft-key menu picks it. */
    static void command(String label) throws InterruptedException {
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                command(c);
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    /** The user picks command on the screen shown. */
    static void command(Command command) throws InterruptedException {
        display.commandAction(command, current());
        settle();
        Thread.sleep(100);
    }

    /** The text of the page's map, read as the page's own search reads it. */
    static boolean shows(String text) {
        return Globals.collectText(0, page(), false, Integer.MAX_VALUE, text, true, false, false).elementAt(0) != null;
    }

    static void assertNoAlert() {
        Displayable current = display.getCurrent();
        assertFalse(current instanceof Alert ? ((Alert) current).getString() : "", current instanceof Alert);
    }

    @Test
    public void a_startShowsTheStartPage() {
        assertSame(Globals.ui, display.getCurrent());
        assertEquals(Globals.internalUrl(65), url());
        assertTrue(shows(Globals.getText(572)));
    }

    @Test
    public void b_arrowsMoveTheFocusAndScroll() throws Exception {
        BrowserPage view = Globals.ui.currentPage;
        int first = view.focusedItemIndex;
        key(-2);
        assertTrue(view.focusedItemIndex > first);
        assertEquals('x', page().getByte(view.focusedItemIndex));
        key(-1);
        assertEquals(first, view.focusedItemIndex);

        Globals.ui.showScreen(290);
        int top = view.scrollY;
        for (int i = 0; i < 12; i++) {
            key(-2);
        }
        assertTrue(view.scrollY > top);
    }

    @Test
    public void c_menuKeyOpensTheMainMenuAndItsEntries() throws Exception {
        Globals.ui.showScreen(65);
        key(-6);
        assertEquals(Globals.internalUrl(256), url());
        choose(0);
        assertEquals(Globals.internalUrl(292), url());
        key(-7);
        assertEquals(Globals.internalUrl(256), url());
        choose(4);
        assertEquals(Globals.internalUrl(275), url());
        choose(2);
        assertEquals(Globals.internalUrl(21325), url());
        key(-7);
        assertEquals(Globals.internalUrl(65), url());
    }

    @Test
    public void d_helpPagesOpenFromTheHelpMenu() throws Exception {
        int[] pages = {75, 76, 89};
        for (int i = 0; i < pages.length; i++) {
            Globals.ui.showScreen(74);
            assertTrue(shows(Globals.getText(63)));
            choose(i == 0 ? 0 : i == 1 ? 1 : 3);
            assertEquals(Globals.internalUrl(pages[i]), url());
            assertNoAlert();
        }
        Globals.ui.showScreen(72);
        assertTrue(shows(Globals.getText(55)));
        assertNoAlert();
        // More tips (80) is a page the program carries.
        pick(Globals.internalUrl(80));
        assertEquals(Globals.getText(103), page().args[1]);
    }

    @Test
    public void e_exitAsksAndConfirmingClosesTheProgram() throws Exception {
        Globals.ui.showScreen(65);
        key(-6);
        choose(5);
        assertEquals(Globals.internalUrl(522), url());
        key(-6);
        for (int i = 0; i < 20 && Globals.ui != null; i++) {
            Thread.sleep(100);
        }
        assertNull(Globals.ui);
        assertTrue(Globals.needsInit);
    }
}
