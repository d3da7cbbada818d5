/*
 * Holds a font with a color and alignment; the empty constructor leaves the font null and both
 * numbers zero.
 */
package app.browser;

import javax.microedition.lcdui.Font;

public final class FontStyle {
    public Font font=null;
    public int color=0, alignment=0;
    public FontStyle() {}
    public FontStyle(int face, int style, int size, int color, int alignment) {
        font=Font.getFont(face, style, size);
        this.color=color;
        this.alignment=alignment;
    }
}
