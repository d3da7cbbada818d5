/*
 * Draws text from a glyph atlas image, tinting each glyph with a chosen foreground and background
 * colour. The constructor reads a binary descriptor of glyph advances and per-style settings into
 * static tables, then takes either the bold or the regular set. It turns the atlas image into
 * 3-bit palette indices and works out each glyph's column and row. selectCacheEntry must run
 * before drawGlyph: it finds or builds a cached entry whose 8-colour palette blends background
 * into foreground. drawGlyph then renders a whole atlas row to an RGB image the first time any
 * glyph in that row is drawn.
 */
package app.browser;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import runtime.CommandRouter;

// Bitmap font with runtime color tinting through a blended 8-entry palette
public final class BitmapFont {

    // Glyph data loaded from binary descriptor
    byte[] advances;
    private byte[] columnOffsets;
    /**
     * Atlas row of each glyph, which is also its slot in the frames array of a cached colour
     * entry.
     */
    private byte[] rowIndices;

    // Glyph atlas as palette indices, plus cached colored frames
    private byte[] pixelIndices;
    /**
     * Number of colour pairs kept at once; frameSets has this many slots.
     */
    private int cacheSize;
    private TintedGlyphs[] frameSets;
    /**
     * Entry chosen by the last selectCacheEntry call; drawGlyph reads its palette and frames, so
     * it is null until that first call.
     */
    private TintedGlyphs currentSet;
    private int atlasWidth;
    byte cellHeight;

    // Advance tables shared by both styles until each is taken
    private static byte[] regularAdvances;        // advance widths, second style
    private static byte[] boldAdvances;        // advance widths, first style
    private static int[] scratchPixels;   // reusable buffer for building RGB images
    private static short glyphCount;

    // Global descriptor fields
    private static byte boldRowCount;
    private static byte regularRowCount;
    private static byte boldSpacing;
    private static byte regularSpacing;
    private static byte boldCellHeight;
    private static byte regularCellHeight;
    private static byte boldCacheSize;
    private static byte regularCacheSize;

    /**
     * Length given to each cache entry's frames array, one image per atlas row.
     */
    private byte rowCount;   // total frame slots
    byte spacing;     // inter-glyph spacing
    /**
     * Slot that receives the next new colour pair; it advances before use, round-robin.
     */
    private int cacheCursor;

    // Set when the descriptor holds more than 224 glyphs
    private static boolean extendedCharset;

    // Class initialization guard
    public static int $state;          // 0=uninit, 1=initializing, 2=done, 3=failed
    public static Thread $thread;      // initializer thread

    public BitmapFont(boolean bold) {
        $initclass();
        // The descriptor is read again whenever the regular table is absent, which includes after
        // a regular instance has taken it.
        if (regularAdvances == null) {
            DataInputStream in = null;
            try {
                in = Globals.loadStream((byte) 6);

                glyphCount = in.readShort();

                boldRowCount = in.readByte();
                boldCellHeight = in.readByte();
                boldSpacing = in.readByte();
                boldCacheSize = in.readByte();

                regularRowCount = in.readByte();
                regularCellHeight = in.readByte();
                regularSpacing = in.readByte();
                regularCacheSize = in.readByte();

                boldAdvances = new byte[glyphCount];
                regularAdvances = new byte[glyphCount];

                // Bold advances are delta-encoded as a running sum: bytes 5, 1, -2 give advances
                // 5, 6, 4.
                short advance = 0;
                for (int i = 0; i < glyphCount; i++) {
                    advance += in.readByte();
                    boldAdvances[i] = (byte) advance;
                }
                // Each regular advance is the bold advance plus a per-glyph delta byte.
                for (int i = 0; i < glyphCount; i++) {
                    regularAdvances[i] = (byte) (boldAdvances[i] + in.readByte());
                }
                // Indices from 224 up are used by glyphIndex only when the descriptor holds that
                // many glyphs.
                extendedCharset = glyphCount > 224;
            } catch (Throwable e) {
                // Any read failure leaves this instance with null tables and zero sizes.
                return;
            } finally {
                Globals.closeQuietly(in);
            }
        }

        Image image;
        if (bold) {
            image = Globals.loadImage((byte) 7);
            this.advances = boldAdvances;
            this.rowCount = boldRowCount;
            this.spacing = boldSpacing;
            this.cacheSize = boldCacheSize;
            this.cellHeight = boldCellHeight;
            // Each static table is handed to a single instance and then dropped from the class.
            boldAdvances = null;
        } else {
            image = Globals.loadImage((byte) 8);
            this.advances = regularAdvances;
            this.rowCount = regularRowCount;
            this.spacing = regularSpacing;
            this.cacheSize = regularCacheSize;
            this.cellHeight = regularCellHeight;
            regularAdvances = null;
        }

        if (image == null) return;

        this.atlasWidth = image.getWidth();
        int imageHeight = image.getHeight();
        this.frameSets = new TintedGlyphs[this.cacheSize];

        for (int i = 0; i < this.cacheSize; i++) {
            this.frameSets[i] = new TintedGlyphs(null);
        }
        // Starting at 0 and incrementing before use means the first new colour pair lands in slot
        // 1; with cacheSize 3 the order is 1, 2, 0, 1 and so on.
        this.cacheCursor = 0;
        int[] rgb = new int[this.atlasWidth * imageHeight];
        image.getRGB(rgb, 0, this.atlasWidth, 0, 0, this.atlasWidth, imageHeight);
        this.pixelIndices = new byte[this.atlasWidth * imageHeight];
        for (int i = 0; i < rgb.length; i++) {
            // The top three bits of the blue channel are inverted into a palette index. White
            // (0xFF) gives 0, the background; black gives 7, the foreground; 0xA0 gives 7 - 5 = 2.
            this.pixelIndices[i] = (byte) (7 - ((rgb[i] & 0xFF) >> 5));
        }
        this.columnOffsets = new byte[glyphCount];
        this.rowIndices = new byte[glyphCount];
        byte col = 0;
        byte row = 0;
        // Glyphs are packed left to right and wrap when their right edge would reach the atlas
        // width. With width 100, column 95 and advance 6, 101 >= 100 moves the glyph to column 0
        // of the next row. A glyph ending exactly at the width also wraps.
        for (int i = 0; i < glyphCount; i++) {
            if (col + advances[i] >= this.atlasWidth) {
                col = 0;
                row++;
            }
            this.columnOffsets[i] = col;
            this.rowIndices[i] = row;
            col += advances[i];
        }
        // Glyph 0 loses the spacing here because measureWidth and drawGlyph add it back. A space
        // therefore measures its raw advance.
        this.advances[0] -= this.spacing;
    }

    // Map a character to its glyph index
    static char glyphIndex(char c) {
        $initclass();
        // Printable ASCII 32 to 126 maps to glyphs 0 to 94. Cyrillic 1040 to 1103 maps to 160 to
        // 223.
        if (c >= 32 && c <= 126) return (char) (c - 32);
        if (c >= 1040 && c <= 1103) return (char) (c - 880);
        // The char literals returned below are glyph indices, not characters. Unlisted code points
        // fall back to index 'x' (120).
        switch (c) {
            case 134: return 'g';
            case 135: return 'h';
            case 160: return '\u0080';
            case 164: return '\u0084';
            case 166: return '\u0086';
            case 167: return '\u0087';
            case 169: return '\u0089';
            case 171: return '\u008B';
            case 172: return '\u008C';
            case 173: return '\u008D';
            case 174: return '\u008E';
            case 176: return '\u0090';
            case 177: return '\u0091';
            case 181: return '\u0095';
            case 182: return '\u0096';
            case 183:
            case 8594: return '\u0097';
            case 187: return '\u009B';
            // These code points use the glyphs at 224 and above only when extendedCharset is set.
            case 196: return extendedCharset ? '\u00E0' : 'x';
            case 214: return extendedCharset ? '\u00E1' : 'x';
            case 220: return extendedCharset ? '\u00E2' : 'x';
            case 223: return extendedCharset ? '\u00E3' : 'x';
            case 228: return extendedCharset ? '\u00E4' : 'x';
            case 246: return extendedCharset ? '\u00E5' : 'x';
            case 252: return extendedCharset ? '\u00E6' : 'x';
            case 1025: return '\u0088';
            case 1026: return '`';
            case 1027: return 'a';
            case 1028: return '\u008A';
            case 1029: return '\u009D';
            case 1030: return '\u0092';
            case 1031: return '\u008F';
            case 1032: return '\u0083';
            case 1033: return 'j';
            case 1034: return 'l';
            case 1035: return 'n';
            case 1036: return 'm';
            case 1038: return '\u0081';
            case 1039: return 'o';
            case 1105: return '\u0098';
            case 1106: return 'p';
            case 1107: return 'c';
            case 1108: return '\u009A';
            case 1109: return '\u009E';
            case 1110: return '\u0093';
            case 1111: return '\u009F';
            case 1112: return '\u009C';
            case 1113: return 'z';
            case 1114: return '|';
            case 1115: return '~';
            case 1116: return '}';
            case 1118: return '\u0082';
            case 1119: return '\u007F';
            case 1168: return '\u0085';
            case 1169: return '\u0094';
            case 2212: return '\r';
            case 8211: return 'w';
            case 8212: return 'x';
            case 8216: return 'r';
            case 8217: return 's';
            case 8218: return 'c';
            case 8220: return 't';
            case 8221: return 'u';
            case 8222: return 'e';
            case 8224: return 'g';
            case 8225: return 'h';
            case 8226: return 'u';
            case 8230: return 'f';
            case 8240: return 'i';
            case 8249: return 'l';
            case 8250: return '{';
            case 8364: return 'h';
            case 8470: return '\u0099';
            case 8482: return 'x';
            default:
                return 'x';
        }
    }

    // Measure pixel width of a string
    public final int measureWidth(String text) {
        int total = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            // Each glyph counts its advance plus spacing. Advances 5 and 6 with spacing 1 give 13.
            total = total + this.advances[glyphIndex(text.charAt(i))] + this.spacing;
        }
        return total;
    }

    // Draw a single glyph, mapping mask values to blended palette colors
    final int drawGlyph(Graphics g, char c, int x, int y) {
        char idx;
        // Glyph 0 draws nothing but still returns its width.
        if ((idx = glyphIndex(c)) != 0) {
            byte row = this.rowIndices[idx];
            // Row images are built lazily per colour entry; this relies on selectCacheEntry having
            // sized scratchPixels.
            if (currentSet.frames[this.rowIndices[idx]] == null) {
                int area = cellHeight * atlasWidth;
                // Row 2 with cellHeight 10 and atlasWidth 100 copies pixel indices 2000 to 2999
                // through the palette.
                int offset = row * area;
                for (int i = 0; i < area; i++) {
                    scratchPixels[i] = currentSet.palette[this.pixelIndices[i + offset]];
                }
                currentSet.frames[row] = Image.createRGBImage(scratchPixels, atlasWidth, cellHeight, false);
            }
            // Only the glyph's own span of the row image is drawn: from its column offset, one
            // advance wide.
            g.drawRegion(currentSet.frames[row], columnOffsets[idx], 0, advances[idx], cellHeight, Sprite.TRANS_NONE, x, y, 0);
        }
        return advances[idx] + this.spacing;
    }

    // Get or create cached frame set for given colors, evicting round-robin
    final void selectCacheEntry(int fg, int bg) {
        // A repeat of the current colours keeps the current entry and its built rows.
        if (this.currentSet != null && this.currentSet.foreground == fg && this.currentSet.background == bg) return;
        for (int i = 0; i < this.cacheSize; i++) {
            if (fg == this.frameSets[i].foreground && bg == this.frameSets[i].background) {
                currentSet = this.frameSets[i];
                return;
            }
        }
        // A new pair replaces the entry at the next cursor slot, discarding that entry's old
        // colours.
        this.cacheCursor = (this.cacheCursor + 1) % this.cacheSize;
        currentSet = this.frameSets[this.cacheCursor];
        int area = cellHeight * atlasWidth;
        // A fresh frames array drops every row image built for the evicted colours.
        currentSet.frames = new Image[this.rowCount];

        // The scratch buffer only grows and is shared by every instance.
        if (scratchPixels == null || scratchPixels.length < area) {
            scratchPixels = new int[area];
        }
        currentSet.foreground = fg;
        currentSet.background = bg;
        currentSet.palette = new int[8];
        int fgR = fg >> 16 & 255;
        int fgG = fg >> 8 & 255;
        int fgB = fg & 255;
        int bgR = bg >> 16 & 255;
        int bgG = bg >> 8 & 255;
        int bgB = bg & 255;
        currentSet.palette[0] = bg;
        // Slot i weights the foreground i/8 per channel. A background of 0 and foreground of 255
        // at i = 4 give (0 + 1020) >> 3 = 127. Slot 7 is set to the exact foreground rather than
        // 7/8 of it.
        for (int i = 1; i < 7; i++) {
            currentSet.palette[i] = ((bgR * (8 - i) + fgR * i) >> 3 << 16) | ((bgG * (8 - i) + fgG * i) >> 3 << 8) | ((bgB * (8 - i) + fgB * i) >> 3);
        }
        currentSet.palette[7] = fg;
    }

    /**
     * Returns at once when initialisation is done or when called again on the initialising thread.
     * Other threads wait on the class monitor while the state is 1, and a state of 3 throws.
     */
    public static void $initclass() {
        try {
            if ($state == 2) return;
            if ($thread == Thread.currentThread()) return;
            Class<?> mutex = Class.forName("app.browser.BitmapFont");
            synchronized (mutex) {
                while ($state == 1) {
                    try { mutex.wait(); } catch (InterruptedException e) {}
                }
            }
            if ($state == 2) return;
            if ($state == 3) throw new Exception();
            $state = 1;
            $thread = Thread.currentThread();
            if ($state == 3) {
                synchronized (mutex) { $thread = null; mutex.notifyAll(); }
                throw new RuntimeException();
            }
            // Waiting threads are woken only after the state is 2, so they return through the
            // check that follows their wait.
            synchronized (mutex) { $state = 2; mutex.notifyAll(); }
            CommandRouter.classInitialized(44, 18, 1);
            $thread = null;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Resetting the state and the tables makes the next constructor read the descriptor again and
     * rerun $initclass.
     */
    public static void $cleanup() {
        regularAdvances = null;
        boldAdvances = null;
        scratchPixels = null;
        glyphCount = 0;
        boldRowCount = 0;
        regularRowCount = 0;
        boldSpacing = 0;
        regularSpacing = 0;
        boldCellHeight = 0;
        regularCellHeight = 0;
        boldCacheSize = 0;
        regularCacheSize = 0;
        extendedCharset = false;
        $state = 0;
        $thread = null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }
}
