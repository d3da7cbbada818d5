package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Confirmation pages in MicroEmulator, driven as BrowserTest drives it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfirmTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start("target/confirm-home");
    }

    /** Opens confirmation id over the start page with texts as its query, or none. */
    static void ask(int id, String texts) {
        Globals.ui.showScreen(65);
        Globals.ui.currentPage.showPage(Globals.internalUrl(id) + (texts != null ? "?" + texts : ""), false, true, null, null);
        assertEquals(Globals.internalUrl(id), url());
    }

    @Test
    public void a_eachConfirmationShowsItsTextsAndBackDoesNothing() throws Exception {
        int[] given = {512, 514, 518, 519, 520, 523};
        for (int i = 0; i < given.length; i++) {
            ask(given[i], "first\0second");
            assertTrue(shows("first"));
            assertTrue(shows("second"));
            key(-7);
            assertEquals(Globals.internalUrl(65), url());
        }
        int[] fixed = {513, 521, 522};
        int[] texts = {345, 533, 537};
        for (int i = 0; i < fixed.length; i++) {
            ask(fixed[i], null);
            assertTrue(shows(Globals.getText(texts[i])));
            key(-7);
            assertEquals(Globals.internalUrl(65), url());
            assertNoAlert();
        }
        assertNotNull(Globals.ui);
    }

    @Test
    public void b_theRememberBoxIsKeptOnOk() throws Exception {
        ask(515, null);
        key(-5);
        key(-6);
        assertTrue(Globals.rememberOption);
        assertEquals(Globals.internalUrl(65), url());
        ask(515, null);
        key(-6);
        assertFalse(Globals.rememberOption);
        assertEquals(Globals.internalUrl(65), url());
    }
}
