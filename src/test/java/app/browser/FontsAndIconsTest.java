/*
 * Checks the bitmap font of font mode 2 and the program's icons by painting and reading back
 * pixels. screen turns the canvas into rows of '#' for white and '.' for anything else, and boxes
 * builds the row a text should leave when each glyph draws as a solid box of its advance, so a
 * drawing shows up as a substring search. Drawing that shares the glyph cache with the canvas is
 * queued on the display's event thread through onEventThread. The settings change made by the
 * first test stays in force for the later ones, which run in name order.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bitmap font of font mode 2 and the program's icons, in MicroEmulator as BrowserTest runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FontsAndIconsTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start();
    }

    /** Runs draw on the event thread, where the canvas paints, so the two share the glyph cache in turn. */
    static void onEventThread(Runnable draw) throws Exception {
        // callSerially queues draw behind the canvas's own painting; settle then waits, so the
        // arrays draw fills are read only after it has run.
        display.getDisplay().callSerially(draw);
        settle();
    }

    /** The canvas as it paints now, one character a pixel: '#' white, '.' anything else. */
    static String[] screen() throws Exception {
        // The pixels come row by row, w to a row, so the row count is their number divided by w;
        // the alpha byte is masked off before comparing with white.
        int w = Globals.ui.getWidth();
        int[] rgb = SettingsTest.screen();
        String[] rows = new String[rgb.length / w];
        for (int y = 0; y < rows.length; y++) {
            StringBuffer row = new StringBuffer();
            for (int x = 0; x < w; x++) {
                row.append((rgb[y * w + x] & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
            }
            rows[y] = row.toString();
        }
        return rows;
    }

    /** The blank glyphs of text: a box as wide as each glyph's advance, spacing apart. */
    static String boxes(BitmapFont font, String text) {
        // The leading '.' makes a match need a non-white pixel just before the first glyph.
        // Example: advances 3 and 2 with spacing 1 give ".###.##.".
        StringBuffer boxes = new StringBuffer(".");
        for (int i = 0; i < text.length(); i++) {
            for (int n = font.advances[BitmapFont.glyphIndex(text.charAt(i))]; n > 0; n--) {
                boxes.append('#');
            }
            for (int n = font.spacing; n > 0; n--) {
                boxes.append('.');
            }
        }
        return boxes.toString();
    }

    /**
     * True when any single row holds the whole pattern.
     */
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
        // Taken under the font mode in force before the settings change, so it shows the same
        // label drawn without the bitmap font.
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
        // The pattern is missing from the screen taken before and present in the one taken after,
        // so the change of mode is what draws the label with the bitmap font.
        BitmapFont font = Globals.bitmapFont(AppController.font, true);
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
            // Each record starts with a type byte, and recordLength gives the step to the next
            // one. An 'I' or 'K' record holds width at p+1, height at p+3 and an image index at
            // p+5, read unsigned through & 0xFFFF; every such image must have its declared size,
            // and each page must hold at least one.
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

    @Test
    public void c_everyGlyphDrawsInTheWidthItIsMeasured() throws Exception {
        // German umlauts, sharp s and the em dash, then printable ASCII 32 to 126 and Cyrillic
        // U+0410 to U+044F.
        StringBuffer all = new StringBuffer("\u00c4\u00d6\u00dc\u00df\u00e4\u00f6\u00fc\u2014");
        for (char c = 32; c < 127; c++) {
            all.append(c);
        }
        for (char c = 1040; c < 1104; c++) {
            all.append(c);
        }
        final String text = all.toString();
        Font[] fonts = {AppController.font, AppController.titleFont};
        for (int i = 0; i < fonts.length; i++) {
            final Font font = fonts[i];
            final int width = Globals.stringWidth(font, text, true);
            // Ten pixels wider than the measured width, so drawing past the measure would still
            // land in the buffer.
            final int[] row = new int[width + 10];
            onEventThread(new Runnable() {
                public void run() {
                    Image image = Image.createImage(row.length, 20);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, row.length, 20);
                    Globals.drawText(graphics, font, text, 0, 0, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, true);
                    image.getRGB(row, 0, row.length, 0, 1, row.length, 1);
                }
            });
            int last = row.length - 1;
            // Scans the top row from the right for the last white pixel. The measured width counts
            // spacing after the last glyph, which draws nothing; with width 100 and spacing 1 the
            // last white pixel must be at x 98.
            while ((row[last] & 0xFFFFFF) != 0xFFFFFF) {
                last--;
            }
            assertEquals(width - Globals.bitmapFont(font, true).spacing, last + 1);
        }
    }

    @Test
    public void d_glyphsTakeEachDrawsBackgroundAfterTheColourCacheIsFull() throws Exception {
        // Six draws with the first colour coming back last, so it is asked for again after five
        // different backgrounds.
        final int[] backgrounds = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF0000};
        final int[] pixels = new int[backgrounds.length];
        onEventThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(20, 20);
                Graphics graphics = image.getGraphics();
                for (int i = 0; i < backgrounds.length; i++) {
                    graphics.setColor(0);
                    Globals.drawText(graphics, AppController.font, "H", 0, 0, Graphics.TOP | Graphics.LEFT, backgrounds[i], true);
                    // Reads the single pixel at (1, 1) of the "H" into pixels[i], which must be
                    // the background that draw was given.
                    image.getRGB(pixels, i, 1, 1, 1, 1, 1);
                }
            }
        });
        for (int i = 0; i < backgrounds.length; i++) {
            assertEquals(backgrounds[i], pixels[i] & 0xFFFFFF);
        }
    }
}
