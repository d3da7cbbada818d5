package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The bitmap font of font mode 2 and the program's icons, in MicroEmulator as BrowserTest runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FontsAndIconsTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start();
    }

    /** The canvas as it paints now, one character a pixel: '#' white, '.' anything else. */
    static String[] screen() throws Exception {
        final int w = Globals.ui.getWidth();
        final int h = Globals.ui.getHeight();
        final int[] rgb = new int[w * h];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                Image image = Image.createImage(w, h);
                Globals.ui.paint(image.getGraphics());
                image.getRGB(rgb, 0, w, 0, 0, w, h);
            }
        });
        Thread.sleep(300);
        String[] rows = new String[h];
        for (int y = 0; y < h; y++) {
            StringBuffer row = new StringBuffer();
            for (int x = 0; x < w; x++) {
                row.append((rgb[y * w + x] & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
            }
            rows[y] = row.toString();
        }
        return rows;
    }

    /** The blank glyphs of text: a box as wide as each glyph's advance, spacing apart. */
    static String boxes(g font, String text) {
        StringBuffer boxes = new StringBuffer(".");
        for (int i = 0; i < text.length(); i++) {
            for (int n = font.advances[g.getStyleIndex(text.charAt(i))]; n > 0; n--) {
                boxes.append('#');
            }
            for (int n = font.spacing; n > 0; n--) {
                boxes.append('.');
            }
        }
        return boxes.toString();
    }

    static boolean showsBoxes(String[] rows, String boxes) {
        for (int y = 0; y < rows.length; y++) {
            if (rows[y].indexOf(boxes) != -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_fontModeTwoChosenInTheSettingsLaysOutAndDrawsMenusWithTheBitmapFont() throws Exception {
        Globals.ui.showScreen(65);
        key(-6);
        String label = Globals.getText(146);
        assertTrue(shows(label));
        String[] before = screen();

        // General settings: the font option, its third entry, OK.
        Globals.ui.showScreen(29524);
        choose(14);
        choose(2);
        key(-6);
        assertEquals(2, Globals.fontMode);

        Globals.ui.showScreen(65);
        key(-6);
        assertEquals(Globals.internalUrl(256), url());
        g font = Globals.bitmapFont(AppController.font, true);
        assertFalse(showsBoxes(before, boxes(font, label)));
        assertTrue(showsBoxes(screen(), boxes(font, label)));
    }

    static void assertSize(int width, int height, Image image) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void b_screensThatLoadIconsOpenWithThem() throws Exception {
        // The start page: address and search boxes with their icons, the built-in logo.
        Globals.ui.showScreen(65);
        assertNoAlert();
        assertSize(12, 12, Globals.images[16]);
        assertSize(12, 12, Globals.searchIcons[0]);
        assertSize(12, 12, Globals.images[0]);
        // The main menu with the arrows of its submenus, About with the program's picture.
        int[] pages = {256, 89};
        for (int i = 0; i < pages.length; i++) {
            Globals.ui.showScreen(pages[i]);
            assertNoAlert();
            PageWriter page = page();
            int images = 0;
            for (int p = 0; p < page.data.length; p += Globals.recordLength(page, page.data, p)) {
                if (page.data[p] == 'I' || page.data[p] == 'K') {
                    assertSize(Globals.readShort(page.data, p + 1), Globals.readShort(page.data, p + 3),
                            page.getImage(Globals.readShort(page.data, p + 5) & 0xFFFF));
                    images++;
                }
            }
            assertTrue(images > 0);
        }
    }
}
