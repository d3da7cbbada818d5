/*
 * Drives the running browser in MicroEmulator through BrowserTest's statics: key presses, held
 * keys and pointer events go to the display, then the shown URL, focus index or current screen is
 * checked. The tests run in name order on one emulator started once. Each test that sets shared
 * statics such as digitSlots, hashSlots, restrictDigits or the bookmark records puts them back to
 * -1, false or empty at its end, so later tests see the defaults. Sleeps give the emulator's
 * threads time for repeats, long presses and hints.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ui.CommandManager;

/** Keys, soft keys and context menus in MicroEmulator, driven as BrowserTest drives it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start("target/keys-home");
    }

    static BrowserPage view() {
        return Globals.ui.currentPage;
    }

    /**
     * Press, wait ms, release, then 300 ms for the events to be handled; the 1500 ms holds below
     * are long enough for repeats and long presses.
     */
    static void hold(int code, int ms) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        Thread.sleep(300);
    }

    /** Moves the focus down to the first item with map tag tag. */
    static void focus(int tag) throws InterruptedException {
        // At most 12 presses of key -2; page().getByte at the focused index gives that item's map
        // tag, and the assert fails if the tag is not reached in time.
        for (int i = 0; i < 12 && page().getByte(view().focusedItemIndex) != tag; i++) {
            key(-2);
        }
        assertEquals(tag, page().getByte(view().focusedItemIndex));
    }

    @Test
    public void a_digitsAreAccessKeysOfMarkedBookmarksAndMenuEntries() throws Exception {
        Globals.loadBookmarks();
        // Nine fields per record; the test expects the byte 1 in the fourth field to give this
        // bookmark the access key '1'.
        Globals.bookmarks.records.addElement(new Object[] {Globals.internalUrl(89), "About", null, Byte.valueOf((byte) 1), "/", null, null, null, null});
        Globals.ui.showScreen(74);
        Globals.ui.showScreen(65);
        key('1');
        assertEquals(Globals.internalUrl(89), url());
        // Removed again so later tests and pages do not see the extra bookmark.
        Globals.bookmarks.records.removeAllElements();

        // A digit bound to the page menu is the access key of its entry in the main menu.
        AppController.digitSlots[3] = 23;
        Globals.ui.showScreen(256);
        // accessKey returns -1 when no entry has the digit, so this checks the main menu took '3'
        // from digitSlots.
        assertTrue(view().accessKey('3') != -1);
        key('3');
        assertEquals(Globals.internalUrl(274), url());
        AppController.digitSlots[3] = -1;
    }

    @Test
    public void b_hotkeysRunTheirActions() throws Exception {
        Globals.ui.showScreen(65);
        AppController.digitSlots[5] = 0;
        AppController.hashSlots[7] = 36;
        // Digit 8 has no slot set, so the URL must stay where it was.
        key('8');
        assertEquals(Globals.internalUrl(65), url());
        key('5');
        assertEquals(Globals.internalUrl(256), url());
        // '#' followed by '7' runs hashSlots[7].
        key('#');
        key('7');
        assertEquals(Globals.internalUrl(74), url());
        AppController.hashSlots[7] = -1;

        // With the digits kept for moving, 5 is fire and not its hotkey.
        Globals.restrictDigits = true;
        Globals.ui.showScreen(65);
        key('5');
        assertEquals(Globals.internalUrl(65), url());
        Globals.restrictDigits = false;
        AppController.digitSlots[5] = -1;
    }

    @Test
    public void c_fixedCombinationsOfTheShortcutsPage() throws Exception {
        Globals.ui.showScreen(65);
        Globals.ui.showScreen(76);
        key('#');
        key('#');
        assertEquals(Globals.internalUrl(65), url());
        key('*');
        key('*');
        assertEquals(Globals.internalUrl(256), url());
        key(-7);
        // Full screen is put into effect after the keys (ActionTask 27), and taken back the same way.
        key('#');
        key('*');
        assertTrue(AppController.barsHidden);
        key('#');
        key('*');
        assertFalse(AppController.barsHidden);
    }

    @Test
    public void d_aHeldKeyRepeatsUntilReleased() throws Exception {
        Globals.ui.showScreen(290);
        // key(-2) moves the focus one step down, and key(-1) must move it back to first.
        int first = view().focusedItemIndex;
        key(-2);
        int next = view().focusedItemIndex;
        key(-1);
        assertEquals(first, view().focusedItemIndex);
        // A 1.5 s hold must repeat the move past next, and after release the 300 ms wait must show
        // no further moves.
        hold(-2, 1500);
        assertTrue(view().focusedItemIndex > next);
        int held = view().focusedItemIndex;
        Thread.sleep(300);
        assertEquals(held, view().focusedItemIndex);

        // Without a key for 20 s the repeat task stops itself.
        Globals.ui.lastRepeatTime = System.currentTimeMillis() - 21000;
        for (int i = 0; i < 50 && Globals.ui.repeatTask != null; i++) {
            Thread.sleep(100);
        }
        assertNull(Globals.ui.repeatTask);
    }

    @Test
    public void e_longPressOpensTheContextMenuOfTheFocusedItem() throws Exception {
        Globals.ui.showScreen(65);
        focus('L');
        hold(-5, 1500);
        assertEquals(Globals.internalUrl(288), url());
        key(-7);
        assertEquals(Globals.internalUrl(65), url());
        focus('x');
        hold(-5, 1500);
        assertEquals(Globals.internalUrl(289), url());
        Globals.ui.showScreen(61446);
        hold(-5, 1500);
        assertEquals(Globals.internalUrl(295), url());

        // Held on the screen, a tap opens the context menu too.
        Globals.ui.showScreen(65);
        focus('x');
        // x = 4 and y = 4 pixels above the bottom of the page view, held for 1.3 s.
        display.pointerPressed(4, view().viewY + view().viewHeight - 4);
        Thread.sleep(1300);
        display.pointerReleased(4, view().viewY + view().viewHeight - 4);
        Thread.sleep(300);
        assertEquals(Globals.internalUrl(289), url());
    }

    @Test
    public void f_aFocusedLinkShowsItsArrowForAWhile() throws Exception {
        Globals.ui.showScreen(65);
        key(-2);
        focus('L');
        // The hint must appear within 1.2 s and be gone by 3.8 s in all.
        Thread.sleep(1200);
        assertTrue(Globals.ui.hintShown);
        Thread.sleep(2600);
        assertFalse(Globals.ui.hintShown);
    }

    @Test
    public void g_softKeysOfThePageAndOfTheServer() throws Exception {
        // The shortcuts page: its left key lists the key bindings, its right key goes back.
        Globals.ui.showScreen(65);
        Globals.ui.showScreen(76);
        key(-6);
        assertTrue(display.getCurrent() instanceof javax.microedition.lcdui.List);
        // Brings the canvas back from the List so the right soft key reaches the page.
        Globals.showScreen(Globals.ui);
        key(-7);
        assertEquals(Globals.internalUrl(65), url());

        // The server's "next" soft key ('@' 3) asks before its target is opened.
        Globals.ui.showScreen(65);
        page().leftSoftKey = Globals.cmdNext;
        page().platformUrl = "tel:123";
        key(-6);
        assertEquals(Globals.internalUrl(516), url());
    }

    @Test
    public void h_aCommandPickedFromTheEmulatorsCommandMenuIsCarriedOut() throws Exception {
        Globals.ui.showScreen(65);
        Globals.ui.dispatch(view(), Globals.internalUrl(29809), null);
        waitForScreen(PagedTextBox.class);
        // Opens the emulator's own command menu as a List; the last entry is selected and fired as
        // a select would fire it.
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        List menu = (List) waitForScreen(List.class);
        menu.setSelectedIndex(menu.size() - 1, true);
        display.commandAction(List.SELECT_COMMAND, menu);
        assertSame(Globals.ui, waitForScreen(AppController.class));
    }

    @Test
    public void i_anEditedFieldCountsItsCharactersAndTheCanvasComesBack() throws Exception {
        Globals.ui.showScreen(29509);
        focus('x');
        key(-5);
        TextBox box = (TextBox) waitForScreen(TextBox.class);
        // The title shows the character count; it is polled for up to 5 s, and the title is passed
        // as the message if the assert fails.
        for (int i = 0; i < 50 && !box.getTitle().startsWith("0/"); i++) {
            Thread.sleep(100);
        }
        assertTrue(box.getTitle(), box.getTitle().startsWith("0/"));
        box.setString("1234");
        // OK must hand the text back to the focused field and bring the canvas back.
        display.commandAction(AppController.okCommand, box);
        assertSame(Globals.ui, waitForScreen(AppController.class));
        assertEquals("1234", view().focusedField().value);
    }
}
