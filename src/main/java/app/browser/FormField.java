/*
 * Models one form control whose single-character kind decides how it is sized, painted, chosen
 * from and serialized. The constructors set up the control: the search-action path takes an icon
 * and title from Globals and narrows the column, and the option-count path allocates option arrays
 * in pages. getHeight and getWidth feed layout, and paint draws the control with them, caching the
 * fitted text in wrappedText. selectOption and setSelected change the selection that toQueryString
 * later reads to build name=value pairs. show builds a ChoiceList the first time it runs, keeps it
 * in menu, and hands it to the controller along with a repeating timer task.
 */
package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormField {
    /**
     * Kind code as used here: 'h' has no size, 'i' takes its size from imageWidth and imageHeight,
     * 'c' and 'r' are drawn as checked icons or shapes, 's' is a select with options, 'p' is
     * masked with asterisks, 'x', 'p' and 'a' take the full column width, and 'o' never
     * serializes.
     */
    public char kind;
    public String action;
    private String title;
    public String wrappedText;
    private String hint;
    private Image icon;
    private ChoiceList menu;
    public boolean highlighted;
    /**
     * Written by paint for kind 'c' with the vertical offset used to centre the box in its row.
     */
    public int shift;
    public boolean checked;
    public boolean multiple;
    public boolean hidden;
    public int formNumber;
    public int anchorIndex;
    public int imageWidth;
    /**
     * Upper bound for most widths, and the exact width for kinds 'x', 'p' and 'a'.
     */
    private int columnWidth;
    public int imageHeight;
    public int constraints;
    public String suffix;
    /**
     * Page of the option arrays that selectOption and setSelected work on.
     */
    public int currentPage;
    public int itemCount;
    /**
     * Number of "x" widths a select box is made wide enough for.
     */
    public int visibleChars;
    public int cursor;
    // Option lists are kept in pages of 50 entries.
    public String[][] optionLabels;
    /**
     * Same layout as optionLabels; a null value marks an entry that can never become selected.
     */
    public String[][] optionValues;
    public boolean[][] selected;
    /**
     * Only read by setSelected, as an upper bound on the length of the flags array.
     */
    public int optionCount;
    public String name;
    public String value;

    /**
     * Delegates with constraints 0, then sets checked afterwards because the delegated constructor
     * always resets checked to false.
     */
    public FormField(char kind, String name, String value, String action, boolean checked, int formNumber, int width) {
        this(kind, name, value, action, formNumber, width, 0);
        this.checked = checked;
        this.suffix = null;
    }

    public FormField(char kind, String name, String value, String action, int formNumber, int width, int constraints) {
        this.wrappedText = null;
        this.currentPage = 0;
        this.itemCount = 0;
        this.visibleChars = 13;
        this.cursor = 0;
        this.optionLabels = null;
        this.optionValues = null;
        this.selected = null;
        this.optionCount = 0;
        this.anchorIndex = -1;
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.action = action;
        this.checked = false;
        this.multiple = false;
        this.formNumber = formNumber;
        this.columnWidth = width;
        this.constraints = constraints;
        this.icon = null;
        if (action != null) {
            if (action.equals("goto:///")) {
                Globals.$initclass();
                this.icon = Globals.images[16];
                this.hint = "www.";
                return;
            }
            // Search actions only apply to 'x' fields. The width cut uses getHeight after the icon
            // is set, so a taller icon costs more room: a 22 px high field in a 200 px column
            // leaves 177.
            if (action.startsWith("search:///") && kind == 'x') {
                int index = Globals.parseSearchIndex(action);
                // An index of -1 falls back to stock texts and the first search icon, and returns
                // before the width is reduced.
                if (index == -1) {
                    this.hint = Globals.getText(97);
                    this.title = Globals.getText(51);
                    Globals.$initclass();
                    this.icon = Globals.searchIcons[0];
                    return;
                }
                // Index -2 only sets highlighted, leaving title, hint and icon unset.
                if (index == -2) {
                    this.highlighted = true;
                } else {
                    this.highlighted = false;
                    this.title = (String) Globals.searchEngineField(index, 1);
                    this.hint = this.title;
                    byte[] iconData = (byte[]) Globals.searchEngineField(index, 2);
                    if (iconData != null) {
                        this.icon = Globals.loadImage(new StringBuffer("setsrh:///").append(index).toString(), iconData);
                    }
                }
                // Leave room for the search button.
                this.columnWidth -= getHeight() + 1;
                return;
            } else if (action.equals(Globals.internalUrl(101)) && name.equals("t")) {
                Globals.$initclass();
                if (Globals.searchData != null) {
                    Globals.$initclass();
                    if (Globals.searchData.length > 0) {
                        Globals.$initclass();
                        this.icon = Image.createImage(Globals.searchData, 0, Globals.searchData.length);
                    }
                }
            }
        }
        this.suffix = null;
    }

    /**
     * Splits items into pages of 50 and adds a shorter last page for any remainder. For example,
     * 120 items give pages of 50, 50 and 20, while 100 items give exactly two pages and 0 items
     * give none.
     */
    public FormField(char kind, String name, String value, String action, int formNumber, int width, boolean multiple, int items) {
        this(kind, name, value, action, formNumber, width, 0);
        this.multiple = multiple;
        this.itemCount = items;
        int pages = items / 50;
        int remainder = items % 50;
        this.optionLabels = new String[pages + (remainder > 0 ? 1 : 0)][];
        this.optionValues = new String[pages + (remainder > 0 ? 1 : 0)][];
        this.selected = new boolean[pages + (remainder > 0 ? 1 : 0)][];
        for (int pageIdx = 0; pageIdx < pages + (remainder > 0 ? 1 : 0); pageIdx++) {
            // Only the extra remainder page has the index equal to pages, so it alone is shorter
            // than 50.
            int pageSize = pageIdx != pages ? 50 : remainder;
            this.optionLabels[pageIdx] = new String[pageSize];
            this.optionValues[pageIdx] = new String[pageSize];
            this.selected[pageIdx] = new boolean[pageSize];
        }
        this.suffix = null;
    }

    public final String getTitle() {
        // Falls back to stock text 44 when no search title was set.
        return this.title != null ? this.title : Globals.getText(44);
    }

    /**
     * Picks among images 25 to 28 by kind and checked state, and returns null for any kind other
     * than 'c' or 'r'.
     */
    private Image getIcon() {
        if (this.kind == 'c') {
            if (!this.checked) {
                Globals.$initclass();
                return Globals.images[25];
            }
            Globals.$initclass();
            return Globals.images[26];
        } else if (this.kind == 'r') {
            if (!this.checked) {
                Globals.$initclass();
                return Globals.images[27];
            }
            Globals.$initclass();
            return Globals.images[28];
        } else {
            return null;
        }
    }

    /**
     * Text-like kinds are the font height plus 8 px of padding. For example, a 14 px font gives
     * 22, and an 'x' field with a 24 px icon gives 32. A '%' field is never shorter than 20.
     */
    public final int getHeight() {
        if (this.kind == 'h') {
            return 0;
        }
        if (this.kind == 'i') {
            return this.imageHeight;
        }
        if (this.kind == 'c' || this.kind == 'r') {
            Image icon = getIcon();
            if (icon != null) {
                return (short) (icon.getHeight() + 2);
            }
            AppController.$initclass();
            return Globals.fontHeight(AppController.font, false);
        }
        AppController.$initclass();
        short textHeight = Globals.fontHeight(AppController.font, false);
        if (this.kind == 'x' && this.icon != null) {
            textHeight = (short) Globals.max(this.icon.getHeight(), textHeight);
        }
        if (this.kind == '%') {
            textHeight = (short) Globals.max(12, textHeight);
        }
        return (short) (textHeight + 8);
    }

    /**
     * With an icon, checkbox and radio widths add 1 px when extended is true and 5 px otherwise.
     * Every other text-like kind is its text width plus 9, capped at columnWidth.
     */
    public final int getWidth(boolean extended) {
        if (this.kind == 'h') {
            return 0;
        }
        if (this.kind == 'i') {
            return this.imageWidth;
        }
        if (this.kind == '%') {
            return getHeight();
        }
        if (this.kind == 'x' || this.kind == 'p' || this.kind == 'a') {
            return this.columnWidth;
        }
        if (this.kind == 'c' || this.kind == 'r') {
            Image icon = getIcon();
            if (icon != null) {
                return icon.getWidth() + (extended ? 1 : 5);
            }
            AppController.$initclass();
            return Globals.fontHeight(AppController.font, false);
        }
        AppController.$initclass();
        // A select box is sized from the width of "x" times visibleChars plus one square arrow
        // button. For example, a 6 px "x" with visibleChars 13 and height 22 gives 78 + 22 = 100,
        // before the 9 px of padding.
        int width = Globals.stringWidth(AppController.font, this.kind != 's' ? this.value : "x", false);
        if (this.kind == 's') {
            width = (width * this.visibleChars) + getHeight();
        }
        return Globals.min(width + 9, this.columnWidth);
    }

    /**
     * Draws at x, y and uses lineHeight only to centre kind 'c'. The box is first shrunk by 1 px
     * and then by 2 more for the border, so paddedWidth is the inner width.
     */
    public final void paint(Graphics g, int x, int y, int lineHeight) {
        if (this.kind != 'h' && this.kind != 'i') {
            int width = getWidth(false) - 1;
            int height = getHeight() - 1;
            x += 1;
            y += 1;
            int paddedWidth = width - 2;
            int paddedHeight = height - 2;
            int fillColor = 16316664;
            int highlightColor = 13421772;
            int drawColor = 2236962;
            // Kinds 'b', 'u' and 'e' use a different fill colour.
            if (this.kind == 'b' || this.kind == 'u' || this.kind == 'e') {
                fillColor = 16777215;
            }
            int barColor = 0;
            // Selects and '%' fields get a separate outline colour, which the radio fallback also
            // uses.
            if (this.kind == 's' || this.kind == '%') {
                barColor = 5592405;
            }
            Image icon;
            if (this.kind == 'c') {
                // Centres the box vertically in a row of height lineHeight. For example, a 30 px
                // row with a 20 px box gives a shift of 5. The value is kept in the public shift
                // field.
                this.shift = (lineHeight - getHeight()) >> 1;
                int yPos = y + this.shift;
                icon = getIcon();
                if (icon != null) {
                    g.drawImage(icon, x, yPos, Graphics.TOP|Graphics.LEFT);
                    return;
                } else {
                    // icon is null on this path, so drawBox gets no icon.
                    Globals.drawBox(g, fillColor, x, yPos, paddedWidth, paddedHeight, icon);
                    if (this.checked) {
                        // The cross is inset 2 px on each side so it stays inside the border.
                        x += 2;
                        yPos += 2;
                        paddedWidth -= 4;
                        paddedHeight -= 4;
                        g.setColor(drawColor);
                        g.drawLine(x, yPos, x + paddedWidth, yPos + paddedHeight);
                        g.drawLine(x + paddedWidth, yPos, x, yPos + paddedHeight);
                        return;
                    } else {
                        return;
                    }
                }
            } else if (this.kind == 'r') {
                icon = getIcon();
                if (icon != null) {
                    g.drawImage(icon, x, y, Graphics.TOP|Graphics.LEFT);
                    return;
                }
                // The fallback radio is an 8 px circle with the same offset on both axes. For
                // example, a paddedWidth of 14 gives an offset of 3.
                int slack = paddedWidth - 8;
                int offset = slack >> 1;
                g.setColor(fillColor);
                g.fillArc(x + offset, y + offset, 8, 8, 0, 360);
                g.setColor(barColor);
                g.drawArc(x + offset, y + offset, 8, 8, 0, 360);
                if (this.checked) {
                    g.setColor(drawColor);
                    g.fillArc((x + offset) + 1, (y + offset) + 1, 6, 6, 0, 360);
                    return;
                }
                return;
            } else {
                // When a hint exists, an empty value shows the hint in a paler colour, and a real
                // value is drawn with colour 0.
                String displayValue = this.value;
                if (this.hint != null) {
                    if (displayValue == null || displayValue.length() == 0) {
                        displayValue = this.hint;
                        drawColor = 8947848;
                    } else {
                        drawColor = 0;
                    }
                }
                // One '*' per character of value, so "abc" shows as "***".
                if (this.kind == 'p') {
                    displayValue = "";
                    for (int i = 0; i < this.value.length(); i++) {
                        displayValue = new StringBuffer(String.valueOf(displayValue)).append("*").toString();
                    }
                }
                if (this.kind == 'x' || this.kind == 'p' || this.kind == 'a' || this.kind == 's' || this.kind == '%') {
                    if (this.kind != '%') {
                        Globals.drawBox(g, this.highlighted ? highlightColor : fillColor, x, y, paddedWidth, paddedHeight, this.icon);
                    }
                    if (this.kind == 's' || this.kind == '%') {
                        if (this.kind == '%') {
                            // The '%' button is one pixel wider and starts one pixel further left
                            // than the select button.
                            Globals.drawBar(g, (x + paddedWidth) - paddedHeight, y, paddedHeight + 1, paddedHeight);
                        } else {
                            Globals.drawBar(g, ((x + paddedWidth) - paddedHeight) + 1, y, paddedHeight, paddedHeight);
                        }
                        // Drop-down arrow
                        g.setColor(0);
                        // Draws rows of 7, 5, 3 and 1 pixels, each moved one pixel right and down,
                        // which forms a downward arrow centred on the button.
                        int triangleX = ((x + paddedWidth) - (paddedHeight >> 1)) - 3;
                        int triangleY = y + (paddedHeight >> 1);
                        triangleY--;
                        int lineLength = 6;
                        while (lineLength >= 0) {
                            g.drawLine(triangleX, triangleY, triangleX + lineLength, triangleY);
                            triangleX++;
                            triangleY++;
                            lineLength -= 2;
                        }
                        // Takes the button's width out of the text area.
                        paddedWidth -= paddedHeight;
                    }
                    // Leaves a 3 px inner margin on all sides for the text.
                    x += 3;
                    y += 3;
                    paddedWidth -= 6;
                    paddedHeight -= 6;
                }
                if (this.kind == 'b' || this.kind == 'u' || this.kind == 'e') {
                    Globals.drawBar(g, x, y, paddedWidth + 1, paddedHeight);
                    x += 3;
                    y += 3;
                    paddedWidth -= 6;
                    paddedHeight -= 6;
                }
                g.setColor(drawColor);
                // Saves the clip so that text clipped to the box can be undone with setClip
                // afterwards.
                int clipLeft = g.getClipX();
                int clipTop = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.clipRect(x, y, paddedWidth + 1, paddedHeight + 1);
                // A select shows the label of its first selected option, or "..." as soon as a
                // second selected label is found.
                if (this.kind == 's' && this.selected != null && this.optionLabels != null) {
                    boolean seen = false;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        if (this.selected[idx / 50][idx % 50] && this.optionLabels[idx / 50][idx % 50] != null) {
                            if (seen) {
                                displayValue = "...";
                                break;
                            } else {
                                seen = true;
                                displayValue = this.optionLabels[idx / 50][idx % 50];
                            }
                        }
                    }
                }
                if (displayValue != null && displayValue.length() > 0) {
                    // Fitted once to paddedWidth and then reused, so a later value change is not
                    // drawn until wrappedText is set back to null.
                    if (this.wrappedText == null) {
                        AppController.$initclass();
                        this.wrappedText = Globals.fitText(AppController.font, displayValue, paddedWidth, false, true);
                    }
                    // Text starts 3 px past the icon when the field has one.
                    int textX = this.icon == null ? x : x + (this.icon.getWidth() + 3);
                    AppController.$initclass();
                    Globals.drawText(g, AppController.font, this.wrappedText, textX, y, Graphics.TOP|Graphics.LEFT, fillColor, false);
                }
                g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Makes a single selection. Every page is cleared by replacing its array, then choice on the
     * current page is marked, but only if it has a value. A choice out of range leaves the old
     * selection untouched.
     */
    public final void selectOption(int choice) {
        if (this.kind == 's' && this.selected != null) {
            if (choice >= 0 && choice < this.selected[this.currentPage].length) {
                for (int i = 0; i < this.selected.length; i++) {
                    this.selected[i] = new boolean[this.selected[i].length];
                }
                if (this.optionValues[this.currentPage][choice] != null) {
                    this.selected[this.currentPage][choice] = true;
                }
            }
        }
    }

    /**
     * Does nothing unless the field is a select and flags fits within both optionCount and the
     * current page. The caller's flags array is changed in place.
     */
    public final void setSelected(boolean[] flags) {
        // Entries with no option are forced to false, and the flags are copied over the start of the
        // current page's selection, which keeps its length.
        if (this.kind == 's' && this.selected != null && flags.length <= this.optionCount && this.optionValues.length > this.currentPage && flags.length <= this.selected[this.currentPage].length) {
            for (int idx = 0; idx < flags.length; idx++) {
                if (flags[idx] && this.optionValues[this.currentPage][idx] == null) {
                    flags[idx] = false;
                }
            }
            System.arraycopy(flags, 0, this.selected[this.currentPage], 0, flags.length);
        }
    }

    /**
     * For a select, each selected option becomes name=value, with both run through Globals.decode,
     * and the pairs are joined with "&". Options "1" and "3" selected on field "c" give "c=1&c=3",
     * and no selection gives "". Other kinds give "" when name or value is null or the kind is
     * 'o'.
     */
    public final String toQueryString() {
        if (this.kind == 's') {
            StringBuffer result = new StringBuffer(0);
            boolean first = true;
            for (int idx = 0; idx < this.itemCount; idx++) {
                String option = this.optionValues[idx / 50][idx % 50];
                if (this.selected[idx / 50][idx % 50]) {
                    if (!first) {
                        result.append("&");
                    }
                    first = false;
                    result.append(Globals.decode(this.name, true, true)).append("=").append(Globals.decode(option, true, true));
                }
            }
            return result.toString();
        }
        if (this.name == null || this.value == null || this.kind == 'o') {
            return "";
        }
        // For a name Globals treats as encoded, and with keyEncoded set, value is overwritten for
        // good with the Base64 decoding of readKey(true) before it is serialized.
        if (Globals.isEncodedName(this.name)) {
            Globals.$initclass();
            if (Globals.keyEncoded) {
                this.value = new String(StringUtils.base64Decode(Globals.readKey(true).getBytes(), 0, Globals.readKey(true).length()));
            }
        }
        // suffix is appended straight after the value, with nonNull supplying the text when it is
        // null.
        return new StringBuffer().append(Globals.decode(this.name, true, true)).append("=").append(Globals.decode(this.value, true, true)).append(Globals.nonNull(this.suffix)).toString();
    }

    /**
     * The list type is MULTIPLE for multi-selects. Otherwise it is IMPLICIT, or EXCLUSIVE in
     * display modes 1 and 3. Any exception stops the call silently.
     */
    public final void show(AppController controller, int gameAction) {
        try {
            Globals.$initclass();
            if (Globals.fullScreen) {
                controller.setFullScreenMode(false);
            }
            if (this.menu == null) {
                if (this.kind == 's' && this.multiple) {
                    this.menu = new ChoiceList(Globals.getText(45), Choice.MULTIPLE, this);
                } else {
                    Globals.$initclass();
                    if (Globals.displayMode != 1 && Globals.displayMode != 3) {
                        this.menu = new ChoiceList(Globals.getText(45), Choice.IMPLICIT, this);
                    } else {
                        this.menu = new ChoiceList(Globals.getText(45), Choice.EXCLUSIVE, this);
                    }
                }
                Globals.$initclass();
                this.menu.addCommand(Globals.mainCommand);
                AppController.$initclass();
                this.menu.addCommand(AppController.menuCommand);
                // The extra command appears only when the options span more than one page of 50.
                if (this.itemCount > 50) {
                    AppController.$initclass();
                    this.menu.addCommand(AppController.moreCommand);
                }
                // Filling and attaching the listener happen only when the list is first built;
                // later calls reuse that list as it is.
                this.menu.refill();
                this.menu.setCommandListener(controller);
            }
            Globals.$initclass();
            // Slice mode is on only when paging is enabled and the game action is FIRE.
            controller.sliceMode = Globals.paging && gameAction == Canvas.FIRE;
            controller.currentMenu = this.menu;
            controller.busy = false;
            Globals.showScreen(controller);
            // Starts ActionTask 14 after 10 ms and repeats it every 50 ms.
            controller.timer.schedule(new ActionTask(14), 10L, 50L);
        } catch (Exception ex) {
        }
    }
}
