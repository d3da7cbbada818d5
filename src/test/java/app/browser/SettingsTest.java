/*
 * Checks each settings page of the browser in MicroEmulator: the keys change fields, then the
 * effect is checked in the statics, the shown URL, the drawn pixels or the requests sent. screen
 * and pixel paint the canvas into an image on the emulator's event thread, so colours can be
 * compared. dismiss closes an alert through its first command, the way the soft-key menu would.
 * Tests run in name order on one emulator, and each one sets the statics it changed (fullScreen,
 * showTitle, rotation, invertColors, lockSettings, useSocket) back for the next.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.ui.CommandUI;

/**
 * The settings jobs in MicroEmulator, on BrowserTest's emulator and keys; the commands of a list
 * or text box are picked as the emulator's soft-key menu picks them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start();
    }

    /** Dismisses the alert shown. */
    static void dismiss() throws InterruptedException {
        // Fails at once if no alert is up; otherwise the first command of the current screen is
        // fired.
        assertTrue(current() instanceof Alert);
        command(((CommandUI) BrowserTest.display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand());
    }

    /** The canvas as it draws itself now, on the emulator's event thread: its RGB pixels, row by row. */
    static int[] screen() throws InterruptedException {
        // Filled inside the Runnable, so it is read only after BrowserTest.settle has returned.
        final int[] rgb = new int[Globals.ui.getWidth() * Globals.ui.getHeight()];
        BrowserTest.display.getDisplay().callSerially(new Runnable() {
            public void run() {
                Image screen = Image.createImage(Globals.ui.getWidth(), Globals.ui.getHeight());
                Globals.ui.paint(screen.getGraphics());
                screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
            }
        });
        BrowserTest.settle();
        return rgb;
    }

    static int pixel(int x, int y) throws InterruptedException {
        // The index runs row by row, e.g. for a width of 240, (1, 1) is 1 × 240 + 1 = 241; the
        // mask drops the alpha byte.
        return screen()[y * Globals.ui.getWidth() + x] & 0xFFFFFF;
    }

    @Test
    public void a_everyEntryOfTheSettingsMenuOpensItsPage() throws Exception {
        // The expected screen for each menu index 0 to 7; 29512 is a screen with title 30 and not
        // a page, so it is left through command 1 instead of checked by URL.
        int[] pages = {290, 29518, 114, 29512, 29509, 29524, 29508, 57344};
        for (int i = 0; i < pages.length; i++) {
            Globals.ui.showScreen(21325);
            BrowserTest.choose(i);
            if (pages[i] == 29512) {
                assertEquals(Globals.getText(30), current().getTitle());
                command(Globals.getText(1));
            } else {
                assertEquals(Globals.internalUrl(pages[i]), BrowserTest.url());
            }
            BrowserTest.assertNoAlert();
        }
    }

    @Test
    public void b_displaySettingsChangeWhatIsDrawn() throws Exception {
        Globals.ui.showScreen(21325);
        BrowserTest.choose(0);
        focusField("I");
        BrowserTest.key(-5);
        focusField("B");
        BrowserTest.key(-5);
        focusField("S");
        BrowserTest.key(-5);
        focusField("h");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        assertFalse(Globals.ui.currentPage.loadImages);
        // Bold changes the layout: the settings menu under the form is laid out again.
        assertEquals(Globals.internalUrl(21325), BrowserTest.url());
        assertTrue(BrowserTest.page().styles[0].font.isBold());
        BrowserPage view = Globals.ui.currentPage;
        // Two pixels below the page view; its colour shows the menu under the form was drawn again
        // after the bold change.
        assertEquals(0xE6E6E6, pixel(2, view.viewY + view.viewHeight + 2));
        // The second entry, a link without the focus, is highlighted.
        PageWriter menu = BrowserTest.page();
        // The line of the next link after the focus; top turns it into a screen y, e.g. viewY 20,
        // line bottom 60, height 16, scroll 0 gives 44.
        int line = menu.lineIndexOf(menu.nextAnchor(view.focusedItemIndex, false, false));
        int top = view.viewY + menu.lineBottoms[line] - menu.lineHeights[line] - view.scrollY;
        assertEquals(0xDDE6FF, pixel(view.leftInset + 2, top + 1));
        // The picture of the About page shows as a frame.
        Globals.ui.showScreen(89);
        int[] without = screen();
        // With images on, the picture must change the pixels of the same screen.
        view.loadImages = true;
        assertFalse(java.util.Arrays.equals(without, screen()));
    }

    @Test
    public void bb_afterAFontChangeBackLeavesTheSettingsWithWorkingSoftKeys() throws Exception {
        Globals.ui.showScreen(65);
        menu(275, 21325, 290);
        focusField("B");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        BrowserTest.key(-7);
        assertEquals(Globals.internalUrl(65), BrowserTest.url());
        // Coming back after a font change, neither soft key may be left blank.
        assertNotSame(AppController.blankButton, BrowserTest.page().leftSoftKey);
        assertNotSame(AppController.blankButton, BrowserTest.page().rightSoftKey);
        assertEquals(Globals.boldFont, BrowserTest.page().styles[0].font.isBold());
        BrowserTest.key(-6);
        assertEquals(Globals.internalUrl(256), BrowserTest.url());
    }

    @Test
    public void c_colourListPagesAndTheEditedColourDrawsTheTitleBar() throws Exception {
        Globals.ui.showScreen(290);
        BrowserTest.key(-5);
        List colours = (List) current();
        command(Globals.getText(308));
        // Command 308 pages the list forward by listPageSize entries, and 309 goes back to the
        // first.
        assertEquals(Globals.listPageSize, colours.getSelectedIndex());
        command(Globals.getText(309));
        assertEquals(0, colours.getSelectedIndex());
        BrowserTest.choose(7);
        assertTrue(current() instanceof MediaScreen);
        BrowserTest.key(-2);
        command(Globals.getText(0));
        // The colour is written as soon as 0 is given, before the list is saved with 18.
        assertEquals(0xF00000, Globals.colors[7]);
        command(Globals.getText(18));
        assertSame(Globals.ui, current());
        assertEquals(Globals.internalUrl(290), BrowserTest.url());
        // Pixel (1, 1) lies in the title bar, so it shows the colour just stored.
        assertEquals(0xF00000, pixel(1, 1));
    }

    @Test
    public void d_storageGeneralAndAdvancedSettingsTakeEffect() throws Exception {
        // Storage: full screen off.
        Globals.ui.showScreen(29518);
        focusField("f");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        assertFalse(Globals.fullScreen);
        assertFalse(BrowserTest.display.isFullScreenMode());
        Globals.fullScreen = true;
        // fullScreen is set back and applied so later tests see the same screen size.
        Globals.ui.applySettings();
        // General: no page title.
        Globals.ui.showScreen(29524);
        focusField("R");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        // Without a title the page view starts at the top of the canvas.
        assertEquals(0, Globals.ui.currentPage.viewY);
        Globals.showTitle = true;
        // Advanced: colours inverted, the screen turned a quarter.
        Globals.ui.showScreen(29508);
        focusField("r");
        BrowserTest.choose(0);
        BrowserTest.choose(1);
        focusField("I");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        assertEquals(90, AppController.rotation);
        // Turned a quarter, the canvas width is the screen's height.
        assertEquals(Globals.ui.getHeight(), AppController.canvasWidth());
        // The arrows turn with the screen: left moves down the page.
        BrowserPage view = Globals.ui.currentPage;
        int focus = view.focusedItemIndex;
        int top = view.scrollY;
        BrowserTest.key(-3);
        // Either the focus or the scroll must move forward, because the page may scroll without
        // moving the focus.
        assertTrue(view.focusedItemIndex > focus || view.scrollY > top);
        AppController.rotation = 0;
        Globals.ui.redraw();
        // Inverted colours XOR each pixel, e.g. 0xF00000 is drawn as 0x0FFFFF.
        assertEquals(Globals.colors[7] ^ 0xFFFFFF, pixel(1, 1));
        AppController.invertColors = false;
    }

    @Test
    public void e_aWrongAccessCodeKeepsTheSettingsLockedTheRightOneOpensThem() throws Exception {
        Globals.ui.showScreen(290);
        fill("3", "1234");
        focusField("2");
        BrowserTest.key(-5);
        BrowserTest.key(-6);
        dismiss();
        assertEquals("1234", Globals.accessCode);
        assertTrue(Globals.lockSettings);
        Globals.ui.showScreen(65);
        BrowserTest.key(-6);
        BrowserTest.choose(4);
        BrowserTest.choose(2);
        TextBox code = (TextBox) current();
        code.setString("4321");
        command(Globals.getText(18));
        dismiss();
        // A wrong code leaves the same TextBox up after the alert and does not open the settings.
        assertSame(code, current());
        assertEquals(Globals.internalUrl(275), BrowserTest.url());
        code.setString("1234");
        command(Globals.getText(18));
        assertSame(Globals.ui, current());
        assertEquals(Globals.internalUrl(21325), BrowserTest.url());
        Globals.lockSettings = false;
    }

    /**
     * Opens a web page: the head of the request the server gets, lines joined by '|'. It answers
     * with no page, and the error shown is dismissed.
     */
    static String open(ServerSocket server) throws Exception {
        // The request goes to the address in the connection settings, so the server socket
        // receives it.
        Globals.ui.currentPage.showPage("http://example.com/", false, true, null, null);
        Socket client = server.accept();
        // ISO-8859-1 maps each byte to one char, so the head arrives unchanged; the head ends at
        // the first empty line.
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        StringBuffer head = new StringBuffer();
        for (String line; (line = in.readLine()) != null && line.length() != 0;) {
            head.append(line).append('|');
        }
        // An empty answer: the page shows it as an error.
        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
        client.close();
        // Up to 10 s for the alert, then dismiss checks it is there and closes it.
        for (int i = 0; i < 100 && !(current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        dismiss();
        return head.toString();
    }

    @Test
    public void f_theNextRequestGoesToTheServerAndProxyOfTheConnectionSettings() throws Exception {
        // Port 0 asks for a free port on loopback; the 10 s accept timeout turns a missed request
        // into a failure rather than a hang.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        proxy.setSoTimeout(10000);
        String address = "127.0.0.1:" + server.getLocalPort();
        Globals.ui.showScreen(21325);
        BrowserTest.choose(4);
        fill("a", address);
        BrowserTest.key(-6);
        assertEquals("http://" + address + "/", Globals.proxyUrl);
        // The first request goes straight to the server, so its path is only "/".
        assertTrue(open(server).startsWith("POST / HTTP/1.1|"));

        Globals.ui.showScreen(29509);
        // Field 1 turns the socket proxy on; fields 2 to 5 give its host, port, user and password.
        focusField("1");
        BrowserTest.key(-5);
        fill("2", "127.0.0.1");
        fill("3", String.valueOf(proxy.getLocalPort()));
        fill("4", "u");
        fill("5", "p");
        BrowserTest.key(-6);
        assertTrue(Globals.useSocket);
        assertEquals(String.valueOf(proxy.getLocalPort()), Globals.proxyPort);
        String head = open(proxy);
        // Through the proxy, the request line carries the full server URL.
        assertTrue(head, head.startsWith("POST http://" + address + "/ HTTP/1.1|"));
        // dTpw is the Base64 form of "u:p", the user and password filled in above.
        assertTrue(head, head.indexOf("|Proxy-Authorization: Basic dTpw|") != -1);
        Globals.useSocket = false;
        server.close();
        proxy.close();
    }

    @Test
    public void h_aKeyGetsTheActionChosenOnTheShortcutList() throws Exception {
        Globals.ui.showScreen(21325);
        BrowserTest.choose(3);
        List codes = (List) current();
        // Entry 3 shows only its key before an action is given.
        assertEquals("3: ", codes.getString(3));
        BrowserTest.choose(3);
        // The second action of the list is picked and kept with command 45.
        BrowserTest.key(-2);
        BrowserTest.key(-5);
        command(Globals.getText(45));
        assertEquals("3: " + Globals.getText(525), ((List) current()).getString(3));
        command(Globals.getText(18));
        assertSame(Globals.ui, current());
        Globals.ui.showScreen(65);
        BrowserTest.key('3');
        // The saved shortcut must now work on an ordinary page.
        assertEquals(Globals.internalUrl(292), BrowserTest.url());
    }
}
