/*
 * Checks calls, SMS, sending a page and system info by driving the emulator with keys and reading
 * what comes out. A MessageListener installed once puts the last word of each emulator message
 * into requests, so each platformRequest leaves its URL there in order. SMS sent by the browser
 * are caught by receive, which listens on the emulator's WMA on a thread of its own. Tests run in
 * name order on one emulator and share requests, so later assertions include earlier entries.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Calls, SMS, sending a page and the system info in MicroEmulator, driven as BrowserTest drives
 * it. The emulator reports a platformRequest as a message; an SMS arrives at the emulator's WMA.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {
    /**
     * Shared by all tests; its toString gives the form "[a, b]" compared below.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start("target/phone-home");
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                // Keeps the text after the last space, e.g. the URL at the end of the message.
                requests.addElement(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
    }

    /** Waits for the next SMS sent to this phone without a port. */
    static TextMessage receive() throws Exception {
        // A one-element array lets the anonymous thread hand its result back.
        final TextMessage[] got = new TextMessage[1];
        Thread receiver = new Thread() {
            public void run() {
                try {
                    got[0] = (TextMessage) ((MessageConnection) Connector.open("sms://:")).receive();
                } catch (Exception e) {
                }
            }
        };
        receiver.start();
        // The join is capped at 5 s; if nothing came, or opening failed, got[0] stays null.
        receiver.join(5000);
        return got[0];
    }

    static String alertText() throws InterruptedException {
        // The text is read first, because the alert goes away by itself.
        String text = ((Alert) waitForScreen(Alert.class)).getString();
        // The notice goes by itself.
        for (int i = 0; i < 50 && display.getCurrent() != Globals.ui; i++) {
            Thread.sleep(100);
        }
        return text;
    }

    @Test
    public void a_aTelLinkAsksThenThePhoneCalls() throws Exception {
        Globals.ui.showScreen(65);
        // A tel link must first show the confirmation page with the number in the text, not call
        // at once.
        Globals.ui.currentPage.follow("tel:+123");
        assertEquals(Globals.internalUrl(516), url());
        assertTrue(shows(Globals.format(86, "+123")));
        key(-7);
        assertEquals(Globals.internalUrl(65), url());
        Globals.ui.currentPage.follow("tel:+123");
        // Here the left soft key accepts and the call is made, which adds "tel:+123" to requests.
        key(-6);
        Thread.sleep(300);
        assertEquals(Globals.internalUrl(65), url());
        assertEquals("[tel:+123]", requests.toString());

        // A server's soft key to another address asks with the general text.
        page().leftSoftKey = Globals.cmdNext;
        page().platformUrl = "http://example.com/a";
        key(-6);
        // A non-tel target gets the general text 95 instead of the number text.
        assertTrue(shows(Globals.getText(95)));
        key(-6);
        Thread.sleep(300);
        assertEquals("[tel:+123, http://example.com/a]", requests.toString());
        assertNoAlert();
    }

    @Test
    public void b_theSmsFormSendsThroughTheEmulatorsWma() throws Exception {
        Globals.ui.showScreen(65);
        Globals.ui.showScreen(74);
        to(Globals.internalUrl(88));
        key(-5);
        key(-5);
        // The typed number "+1 (23) 45" is checked below as "+12345": the spaces and brackets do
        // not reach the address.
        type("+1 (23) 45");
        key(-2);
        key(-5);
        type("Hi & bye");
        key(-6);
        assertEquals(Globals.internalUrl(517), url());
        // The preview must show the message as typed, '&' included.
        assertTrue(shows("Hi & bye"));
        key(-7);
        assertEquals(Globals.internalUrl(74), url());
        assertNoAlert();
        Globals.ui.showScreen(517);
        // Sending from the preview page; the message and then the notice text are checked.
        key(-6);
        TextMessage message = receive();
        assertEquals("sms://+12345", message.getAddress());
        assertEquals("Hi & bye", message.getPayloadText());
        assertEquals(Globals.getText(76), alertText());
        assertEquals(Globals.internalUrl(74), url());
    }

    @Test
    public void c_anSmsToNoNumberFails() throws Exception {
        Globals.ui.showScreen(88);
        key(-5);
        // "abc" has no digits, so sending must fail with text 77.
        type("abc");
        key(-6);
        key(-6);
        assertEquals(Globals.getText(77), alertText());
    }

    @Test
    public void d_sendPageSendsTheAddressOfThePage() throws Exception {
        Globals.ui.showScreen(65);
        key(-6);
        choose(3);
        assertEquals(Globals.internalUrl(274), url());
        to(Globals.internalUrl(27760));
        key(-5);
        assertEquals(Globals.internalUrl(88), url());
        key(-5);
        type("555");
        key(-6);
        key(-6);
        // The message text must be Globals.homeUrl.
        assertEquals(Globals.homeUrl, receive().getPayloadText());
        assertEquals(Globals.getText(76), alertText());
    }

    @Test
    public void e_systemInfoShowsTheCountersAndResetsThem() throws Exception {
        Globals.receivedBytes = 3000;
        Globals.sentBytes = 200;
        Globals.totalBytes = 70000;
        Globals.ui.showScreen(29810);
        // Received and sent are shown as one pair split by '/', the total on its own.
        assertTrue(shows(Globals.formatSize(3000) + '/' + Globals.formatSize(200)));
        assertTrue(shows(Globals.formatSize(70000)));
        to(Globals.internalUrl(25392));
        key(-5);
        // Link 25392 zeroes only received and sent; total stays at 70000 until link 25393.
        assertEquals(0, Globals.receivedBytes + Globals.sentBytes);
        assertEquals(70000, Globals.totalBytes);
        assertTrue(shows(Globals.formatSize(70000)));
        to(Globals.internalUrl(25393));
        key(-5);
        assertEquals(0, Globals.totalBytes);

        // The memory form: free memory now, then a new budget sent with OK.
        Globals.ui.showScreen(65);
        Globals.ui.showScreen(29810);
        to(Globals.sectionPrefix + "0");
        key(-5);
        to(Globals.internalUrl(25394));
        key(-5);
        assertEquals(Globals.internalUrl(29810), url());
        to(Globals.sectionPrefix + "0");
        key(-5);
        key(-2);
        key(-5);
        // After the new budget is typed and sent with the left soft key, memBudget must be 4096
        // and the view must be back at 65.
        type("4096");
        key(-6);
        assertEquals(4096, Globals.memBudget);
        assertEquals(Globals.internalUrl(65), url());
    }
}
