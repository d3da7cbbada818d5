package app.browser;

import javax.microedition.lcdui.Font;

public final class FontStyle {
    public Font font=null;
    public int spacing=0, margin=0;
    public FontStyle() {}
    public FontStyle(int w, int s, int h, int spacing, int margin) {
        font=Font.getFont(w, s, h);
        this.spacing=spacing;
        this.margin=margin;
    }
}
