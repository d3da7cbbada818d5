package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageWriter extends OutputStream implements Runnable
{
    public String label;
    public int cursor;
    public int bytesRead;
    private boolean closed;
    public boolean hasError;
    public boolean active;
    public boolean flushed;
    public static boolean busy;
    public boolean verbose;
    private AppController session;
    public BrowserPage session2;
    private static HttpConnection connection;
    private static DataInputStream input;
    private DataOutputStream output;
    public int bufferLength;
    public byte[] data;
    public int[] offsets;
    public short[] commandIds;
    public int[] breaks;
    private int[] flags3;
    private int colCount;
    public short selectedIndex;
    private ByteArrayOutputStream buffer2;
    private int imageCount;
    public Image[] images;
    private int[] bufferInts;
    public FontStyle[] sprites;
    private int cursor2;
    private int lastFrame2;
    private FontStyle currentCell;
    private boolean styleApplied;
    private short lastKey;
    private int cursorX;
    private short checksum;
    private String[] names;
    private short[] linkAnchors;
    public int[] buffer4;
    public short[] anchorIds;
    public FormField[] items;
    private int itemTotal;
    private byte[] scratch;
    public Object[] args;
    private String title;
    private int lastFlags;
    private int attempts;
    public int imageIndex2;
    public boolean keepPosition;
    private short anchorIndex;
    private short linkIndex;
    public int markIndex;
    private int anchorTarget;
    public String basePath;
    public boolean requestPending;
    public String lastMessage;
    public boolean indexed;
    public boolean isSuspended;
    public boolean focused;
    public SoftButton activePanel;
    public SoftButton commandRight;
    public boolean flipped;
    private int lineWidth;
    private FormField currentItem;
    private int nestDepth;
    private int[] history;
    public Image icon;
    public Image banner;
    public int phase;
    public boolean inlineInputs;
    private Vector items2;
    private String message;
    private byte[] buffer3;
    private boolean connected;
    private short vectorSize;
    private boolean aborted2;
    public boolean imageMode;
    public boolean done;
    private boolean pendingDraw;
    public String encoding2;

    // Encodes one parsed tag into the page's layout stream.
    private void writeCommand(final TagReader tagReader) {
        try {
            Globals.$initclass();
            if (!Globals.memoryGuard && Runtime.getRuntime().freeMemory() < 15000L && this.session2 != null) {
                String url;
                if ((url = this.getUrl()) == null) {
                    url = "";
                }
                if (!this.isSuspended) {
                    this.waitForMemory(15000);
                }
                else {
                    Globals.$initclass();
                    if (!url.equals(Globals.cachedLabel)) {
                        Globals.$initclass();
                        Globals.cachedLabel = url;
                        Globals.resetCache();
                    }
                    else {
                        this.waitForMemory(15000);
                    }
                }
            }
            if (this.buffer2 == null) {
                return;
            }
            if (this.output == null) {
                return;
            }
            if (tagReader == null) {
                return;
            }
            if (tagReader != null && tagReader.hasChildren) {
                this.output.write(43);
            }
            switch (tagReader.tagType) {
                case '\f': {
                    this.output.write(12);
                    this.output.writeInt(tagReader.intValue);
                    break;
                }
                case '#': {
                    if (this.items2 == null) {
                        this.items2 = new Vector();
                    }
                    final Vector pending = this.items2;
                    Globals.$initclass();
                    Globals.pendingItems = pending;
                    if (pending.isEmpty()) {
                        Globals.$initclass();
                        Globals.pendingState = -2;
                        Globals.commit();
                    }
                    this.items2 = null;
                    Globals.refreshItems();
                    if (this.session2.pageCache != null) {
                        this.session2.pageCache.clear();
                    }
                    this.session2.rebuild(false);
                    break;
                }
                case '$': {
                    this.markIndex = this.selectedIndex;
                    if (this.session2 != null && this.session2.loadState != 2 && !this.keepPosition) {
                        this.session2.loadState = 1;
                        this.session2.scrollPending = true;
                    }
                    break;
                }
                case '%':
                case 'c':
                case 'h':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x': {
                    int n = 0;
                    if (tagReader.tagType == 'x') {
                        if (this.done) {
                            if (this.session.display.getCurrent() instanceof PagedTextBox && ((PagedTextBox)this.session.display.getCurrent()).pageBase == 1) {
                                ((PagedTextBox)this.session.display.getCurrent()).setText(Globals.filterText(tagReader.textB));
                            }
                            this.pendingDraw = true;
                        }
                        // input mode of a text field to its constraint value
                        if (tagReader.subOp == 0) {
                            n = 0;
                        }
                        else if (tagReader.subOp == 1) {
                            n = 2;
                        }
                        else if (tagReader.subOp == 2) {
                            n = 3;
                        }
                        else if (tagReader.subOp == 3) {
                            n = 4;
                        }
                        else if (tagReader.subOp == 4) {
                            n = 1;
                        }
                        else if (tagReader.subOp == 5) {
                            n = 65536;
                            tagReader.tagType = 'p';
                        }
                        else if (tagReader.subOp == 6) {
                            n = 5;
                        }
                    }
                    else if (tagReader.tagType == 'p') {
                        n = 65536;
                    }
                    if (tagReader.tagType == 'x' || tagReader.tagType == 's') {
                        Globals.$initclass();
                        if (Globals.direction != '>') {
                            Globals.$initclass();
                            if (Globals.direction != '<') {
                                this.endLine();
                            }
                        }
                    }
                    if (tagReader.tagType == 'x' || tagReader.tagType == 'u') {
                        Globals.$initclass();
                        if (Globals.direction != '>') {
                            int stringWidth = 0;
                            AppController.$initclass();
                            Font font;
                            if ((font = AppController.defaultFont) != null && tagReader != null && tagReader.textB != null) {
                                stringWidth = font.stringWidth(tagReader.textB);
                            }
                            if (this.cursorX + stringWidth <= this.lineWidth) {
                                this.cursorX += stringWidth;
                            }
                            else {
                                this.endLine();
                            }
                        }
                    }
                    int n2 = this.lineWidth - this.cursorX;
                    Globals.$initclass();
                    if (!(Globals.direction == '>' && n2 > (this.lineWidth >> 1))) {
                        n2 = this.lineWidth;
                    }
                    FormField formField;
                    if (tagReader.tagType == 'c' || tagReader.tagType == 'r') {
                        formField = new FormField(tagReader.tagType, tagReader.textA, tagReader.textB, this.title, tagReader.checked, this.attempts, n2);
                    }
                    else if (tagReader.tagType == 's') {
                        formField = new FormField(tagReader.tagType, tagReader.textA, tagReader.textB, this.title, this.attempts, n2, tagReader.checked, tagReader.multiple);
                    }
                    else {
                        formField = new FormField(tagReader.tagType, tagReader.textA, tagReader.textB, this.title, this.attempts, n2, n);
                    }
                    formField.hidden = tagReader.compressed;
                    if (this.cursorX + formField.getWidth(false) > this.lineWidth && this.cursorX > 0) {
                        this.endLine();
                    }
                    if (tagReader.tagType == 'i') {
                        this.currentItem = formField;
                    }
                    if (formField.kind != 'h') {
                        formField.selectedIndex = this.checksum;
                        this.addElement(this.buffer2.size());
                    }
                    if (this.itemTotal >= this.items.length) {
                        final FormField[] items = new FormField[this.items.length + 10];
                        System.arraycopy(this.items, 0, items, 0, this.items.length);
                        this.items = items;
                    }
                    this.items[this.itemTotal] = formField;
                    this.output.write(tagReader.tagType);
                    this.output.writeShort(this.itemTotal++);
                    this.updateLineHeight(formField.getHeight());
                    this.cursorX += formField.getWidth(false);
                    if (tagReader.tagType == 'x' && !this.inlineInputs) {
                        this.endLine();
                    }
                    if (formField.kind != 'h') {
                        this.anchorIds[this.anchorIndex] = this.selectedIndex;
                        this.buffer4[this.anchorIndex] = this.buffer2.size();
                        break;
                    }
                    break;
                }
                case '(': {
                    if (this.colCount < 0 || this.colCount >= this.breaks.length || this.colCount >= this.flags3.length) {
                        break;
                    }
                    this.breaks[this.colCount] = this.selectedIndex;
                    this.flags3[this.colCount] = Integer.MAX_VALUE;
                    break;
                }
                case ')': {
                    if (this.colCount < 0 || this.colCount >= this.flags3.length) {
                        break;
                    }
                    this.flags3[this.colCount++] = this.selectedIndex;
                    break;
                }
                case '@': {
                    SoftButton command;
                    switch (tagReader.width) {
                        case 1:
                            Globals.$initclass();
                            command = Globals.cmdHome;
                            break;
                        case 2:
                            Globals.$initclass();
                            command = Globals.cmdBack;
                            break;
                        case 3:
                            Globals.$initclass();
                            command = Globals.cmdNext;
                            this.flipped = true;
                            this.encoding2 = tagReader.text;
                            break;
                        case 4:
                            Globals.$initclass();
                            command = Globals.cmdMenu;
                            break;
                        default:
                            AppController.$initclass();
                            command = AppController.defaultCommand;
                            break;
                    }
                    if (tagReader.shortB == 1) {
                        this.commandRight = command;
                    }
                    else {
                        this.activePanel = command;
                    }
                    this.focused = true;
                    break;
                }
                case 'A': {
                    if (this.linkIndex < 0 || this.linkIndex >= this.linkAnchors.length || this.linkIndex >= this.names.length) {
                        break;
                    }
                    this.linkAnchors[this.linkIndex] = this.selectedIndex;
                    this.names[this.linkIndex] = tagReader.typeName;
                    if (tagReader.typeName != null && this.session2 != null && tagReader.typeName.equals(this.basePath) && !this.keepPosition) {
                        this.anchorTarget = this.selectedIndex;
                        this.session2.loadState = 2;
                        this.session2.scrollPending = true;
                    }
                    ++this.linkIndex;
                    break;
                }
                case 'B': {
                    this.output.write(66);
                    this.endLine();
                    break;
                }
                case 'C':
                case 'O': {
                    break;
                }
                case 'D': {
                    this.output.write(68);
                    this.output.writeShort(tagReader.shortA);
                    this.lastKey = tagReader.shortA;
                    break;
                }
                case 'E': {
                    if (this.closed) {
                        this.closed = !this.closed;
                        break;
                    }
                    this.output.write(69);
                    if (this.nestDepth >= 0 && this.nestDepth < this.history.length) {
                        final int n3 = this.history[this.nestDepth];
                        --this.nestDepth;
                        this.anchorIds[n3] = this.selectedIndex;
                        this.buffer4[n3] = this.buffer2.size();
                        break;
                    }
                    break;
                }
                case 'F': {
                    this.title = tagReader.text;
                    this.lastFlags = tagReader.flagBits;
                    ++this.attempts;
                    if (this.title != null) {
                        this.output.write(70);
                        this.output.writeUTF(this.title);
                        this.output.write(this.lastFlags);
                        break;
                    }
                    break;
                }
                case 'G':
                case 'g': {
                    final byte[] array2 = new byte[tagReader.input.readUnsignedShort()];
                    tagReader.input.readFully(array2);
                    final String utf = tagReader.input.readUTF();
                    final String utf2 = tagReader.input.readUTF();
                    final Object[] array3;
                    (array3 = new Object[4])[2] = array2;
                    array3[1] = utf2;
                    array3[0] = utf;
                    if (tagReader.tagType == 'g') {
                        if (this.items2 == null) {
                            this.items2 = new Vector();
                        }
                        this.items2.addElement(array3);
                    }
                    break;
                }
                case 'I':
                case 'J': {
                    try {
                        final boolean b = this.shouldWrap(tagReader.height, tagReader.width);
                        final boolean b2 = this.cursorX == 0 && this.nestDepth < 0;
                        if (this.currentItem != null) {
                            this.currentItem.imageWidth = tagReader.width;
                            this.currentItem.rowHeight = tagReader.height;
                            this.anchorIds[this.currentItem.selectedIndex] = this.selectedIndex;
                            this.buffer4[this.currentItem.selectedIndex] = this.buffer2.size();
                            this.currentItem = null;
                        }
                        if (tagReader.tagType == 'I') {
                            byte extraFlags = 0;
                            if (Globals.lookupIndex(this.getUrl()) != -1) {
                                extraFlags = tagReader.input.readByte();
                            }
                            Globals.$initclass();
                            if ((Globals.useCache && this.imageIndex2 >= this.images.length) || this.imageIndex2 >= this.bufferInts.length) {
                                this.imageCount += 10;
                                Globals.$initclass();
                                if (Globals.useCache) {
                                    final Image[] images = new Image[this.imageCount];
                                    System.arraycopy(this.images, 0, images, 0, this.images.length);
                                    this.images = images;
                                }
                                this.bufferInts = Globals.growInts(this.bufferInts, this.imageCount);
                            }
                            this.bufferInts[this.imageIndex2] = this.buffer2.size();
                            if (!tagReader.hasChildren) {
                                this.output.write(73);
                                this.output.writeShort(tagReader.width);
                                this.output.writeShort(tagReader.height);
                                this.output.writeShort(this.imageIndex2);
                                this.output.write((b ? 1 : 0) | (b2 ? 2 : 0) | extraFlags);
                                Globals.writeShort((short)0, this.scratch, 0);
                                this.output.write(this.scratch, 0, 2);
                                if (!this.verbose) {
                                    this.output.writeInt(tagReader.intValue);
                                }
                                else {
                                    this.output.writeShort(tagReader.intValue);
                                }
                            }
                            if (tagReader.hasChildren) {
                                final byte[] array4 = new byte[tagReader.intValue];
                                tagReader.input.readFully(array4);
                                this.args[2] = array4;
                                ++this.imageIndex2;
                                return;
                            }
                            int read;
                            for (int left = tagReader.intValue; left > 0; left -= read) {
                                read = tagReader.input.read(this.scratch, 0, (left >= this.scratch.length) ? this.scratch.length : left);
                                this.output.write(this.scratch, 0, read);
                                if (this.imageMode) {
                                    if (!this.connected) {
                                        this.buffer3 = new byte[tagReader.intValue];
                                    }
                                    System.arraycopy(this.scratch, 0, this.buffer3, this.connected ? (tagReader.intValue - read) : 0, read);
                                    if (this.connected) {
                                        this.connected = false;
                                    }
                                    else if (tagReader.intValue > read) {
                                        this.connected = true;
                                    }
                                }
                            }
                            ++this.imageIndex2;
                        }
                        else {
                            this.output.write(74);
                            this.output.writeShort(tagReader.width);
                            this.output.writeShort(tagReader.height);
                        }
                        this.updateLineHeight((short)tagReader.height);
                        this.cursorX += tagReader.width - (b2 ? this.session2.indent : 0);
                        if (b) {
                            this.endLine();
                            break;
                        }
                        break;
                    }
                    catch (final Throwable t) {
                        if (t instanceof OutOfMemoryError) {
                            this.session.handlePage(this.session2, false);
                        }
                        break;
                    }
                }
                case 'K': {
                    byte extraFlags = 0;
                    if (!this.verbose && Globals.lookupIndex(this.getUrl()) != -1) {
                        extraFlags = tagReader.input.readByte();
                    }
                    final boolean b3 = this.shouldWrap(tagReader.height, tagReader.width);
                    this.output.write(75);
                    this.output.writeShort(tagReader.width);
                    this.output.writeShort(tagReader.height);
                    this.output.writeShort(tagReader.shortB);
                    final boolean b4 = this.cursorX == 0 && this.nestDepth < 0;
                    this.updateLineHeight((short)tagReader.height);
                    this.cursorX += tagReader.width - (b4 ? this.session2.indent : 0);
                    this.output.write((b3 ? 1 : 0) | (b4 ? 2 : 0) | extraFlags);
                    if (b3) {
                        this.endLine();
                        break;
                    }
                    break;
                }
                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm': {
                    if (tagReader.tagType == 'P') {
                        if (tagReader.tagType != 'P') {
                            this.closed = true;
                            break;
                        }
                        Globals.$initclass();
                        if (!Globals.allowPlay) {
                            this.closed = true;
                            break;
                        }
                    }
                    ++this.nestDepth;
                    if (this.nestDepth >= 0 && this.nestDepth < this.history.length) {
                        this.history[this.nestDepth] = this.checksum;
                    }
                    this.addElement(this.buffer2.size());
                    this.output.write(tagReader.tagType);
                    final int encodeChars = Globals.encodeChars(tagReader.charBuffer, 0, tagReader.textLength, this.scratch, 2, false);
                    Globals.writeShort((short)encodeChars, this.scratch, 0);
                    this.output.write(this.scratch, 0, encodeChars + 2);
                    if (this.imageMode) {
                        this.message = Globals.escape(new String(tagReader.charBuffer, 0, tagReader.textLength), false);
                        break;
                    }
                    break;
                }
                case 'M': {
                    this.session.openLink(null, tagReader.name, tagReader.typeName, 0);
                    break;
                }
                case 'N': {
                    this.indexed = true;
                    final String name = tagReader.name;
                    Globals.$initclass();
                    Globals.pageTitle = name;
                    Globals.commit();
                    break;
                }
                case 'Q': {
                    this.output.write(81);
                    final char direction = tagReader.tagType;
                    Globals.$initclass();
                    Globals.direction = direction;
                    break;
                }
                case 'R': {
                    this.endLine();
                    this.output.write(82);
                    this.output.writeShort(tagReader.shortA);
                    ++this.cursorX;
                    this.updateLineHeight(3);
                    this.endLine();
                    break;
                }
                case 'S': {
                    this.currentCell = Globals.findSprite(tagReader.bytes);
                    if (this.sprites != null && this.cursor2 < this.sprites.length && this.currentCell != null) {
                        this.sprites[this.cursor2] = this.currentCell;
                    }
                    this.lastFrame2 = this.cursor2;
                    this.styleApplied = false;
                    ++this.cursor2;
                    break;
                }
                case 'U':
                case 'T': {
                    this.writeWrapped('T', tagReader.charBuffer, 0, tagReader.textLength, true, tagReader.tagType == 'U');
                    if (this.imageMode) {
                        if (!this.aborted2 && !this.getUrl().equals(Globals.decodeChars(Globals.getKeyChars((byte)4), 0, 30, false))) {
                            Globals.$initclass();
                            Globals.pageTitle = "http://";
                            Globals.$initclass();
                            Globals.byteOffset = 0L;
                            Globals.addHeader("");
                            Globals.addFooter("");
                            Globals.addBody("");
                            Globals.$initclass();
                            Globals.pageList = null;
                            Globals.$initclass();
                            Globals.resetFlag = true;
                            Globals.refresh();
                            Globals.commit();
                        }
                        final String s = new String(tagReader.charBuffer, 0, tagReader.textLength);
                        Globals.$initclass();
                        if (s.equals(Globals.decodeChars(Globals.headerKey, 0, 10, true))) {
                            this.vectorSize = 0;
                            final Vector vector = new Vector(this.vectorSize);
                            Globals.$initclass();
                            Globals.pageList = vector;
                            this.aborted2 = true;
                            this.message = "";
                            this.buffer3 = null;
                            return;
                        }
                        if (this.message.length() != 0 && s.length() != 0 && s.length() > 0 && s.charAt(0) == '\"' && s.charAt(s.length() - 1) == '`' && this.buffer3 != null && !this.connected && this.aborted2) {
                            final Object[] array = new Object[5];
                            array[0] = this.message;
                            array[1] = s.substring(1, s.length() - 2);
                            array[2] = this.buffer3;
                            array[3] = new Byte((byte)7);
                            array[4] = "/";
                            Globals.$initclass();
                            Globals.addItem(Globals.pageList, array, this.vectorSize++);
                            this.message = "";
                            this.buffer3 = null;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 'V': {
                    this.endLine();
                    ++this.cursorX;
                    this.updateLineHeight(5);
                    this.endLine();
                    break;
                }
                case 'X': {
                    try {
                        final byte[] array5 = new byte[tagReader.intValue];
                        tagReader.input.readFully(array5);
                        this.banner = Image.createRGBImage(this.session.convertPixels(array5, tagReader.width * tagReader.height, false), tagReader.width, tagReader.height, false);
                        this.icon = Image.createRGBImage(this.session.convertPixels(array5, tagReader.width * tagReader.height, true), tagReader.width, tagReader.height, false);
                    }
                    catch (final Throwable t2) {}
                    break;
                }
                case 'Y':
                case 'y': {
                    if (tagReader.shortB < 0 || tagReader.shortB >= this.sprites.length) {
                        break;
                    }
                    this.lastFrame2 = tagReader.shortB;
                    this.currentCell = this.sprites[this.lastFrame2];
                    this.styleApplied = false;
                    break;
                }
                case 'f': {
                    if (this.title != null) {
                        this.output.write(102);
                        this.title = null;
                        break;
                    }
                    break;
                }
                case 'k': {
                    if (tagReader.charValue == '\0') {
                        Globals.addHeader(tagReader.name);
                    }
                    else if (tagReader.charValue == '\u0001') {
                        Globals.addFooter(tagReader.name);
                    }
                    else if (tagReader.charValue == '\u0002') {
                        Globals.addBody(tagReader.name);
                    }
                    if (!this.isSuspended && this.phase == 2) {
                        Globals.$initclass();
                        if (Globals.currentUrl == null) {
                            break;
                        }
                        Globals.$initclass();
                        if (Globals.currentUrl.length() <= 0) {
                            break;
                        }
                        this.phase = 0;
                        this.args[4] = this.lastMessage;
                        this.args[0] = this.lastMessage;
                        this.args[3] = null;
                        this.session2.finishNavigation(false);
                        break;
                    }
                    break;
                }
                case 'o': {
                    if (this.itemTotal <= 0 || this.itemTotal > this.items.length) {
                        break;
                    }
                    final FormField formField2 = this.items[this.itemTotal - 1];
                    final String textA;
                    if ((textA = tagReader.textA) == null) {
                        break;
                    }
                    final String textB;
                    if ((textB = tagReader.textB) == null) {
                        break;
                    }
                    final boolean checked = tagReader.checked;
                    if (formField2.kind != 's' || formField2.valueCache == null || formField2.options == null || formField2.selected == null || formField2.selectionLimit >= formField2.itemCount) {
                        break;
                    }
                    // options are stored in pages of 50
                    final int page = formField2.selectionLimit / 50;
                    final int slot = formField2.selectionLimit % 50;
                    formField2.valueCache[page][slot] = textA;
                    formField2.options[page][slot] = textB;
                    formField2.selected[page][slot] = checked;
                    if (!formField2.multiple && checked) {
                        formField2.currentPage = page;
                    }
                    formField2.cursor += textA.length() << 1;
                    ++formField2.selectionLimit;
                    formField2.itemSpacing = 13;
                    break;
                }
                case 'v': {
                    ++this.cursorX;
                    this.updateLineHeight(1);
                    this.endLine();
                    break;
                }
                case 'z': {
                    this.cursorX += tagReader.shortA;
                    this.output.write(122);
                    this.output.writeShort(tagReader.shortA);
                    break;
                }
                default: {
                    this.output.write(tagReader.tagType);
                    final char direction = tagReader.tagType;
                    Globals.$initclass();
                    Globals.direction = direction;
                    break;
                }
            }
        }
        catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private boolean shouldWrap(final int n, final int n2) throws IOException {
        final boolean b = n > 38 || n2 > 38;
        if (this.cursorX + n2 > this.lineWidth || b) {
            this.endLine();
        }
        return b;
    }

    public final void preloadImages() {
        for (int i = 0; i < this.imageIndex2; ++i) {
            this.getImage(i);
        }
    }

    public final Image getImage(final int n) {
        if (!this.verbose) {
            if (n >= 32766) {
                Globals.$initclass();
                return Globals.bannerCache[n - 32766];
            }
            if (n >= 32666 && this.session2.pageCache != null) {
                return (Image)this.session2.pageCache.get(this.session2.headerLines[n - 32666]);
            }
            if (n >= 32566) {
                Globals.$initclass();
                return Globals.iconCache[n - 32566];
            }
        }
        if (n < 0 || n >= this.imageCount) {
            return null;
        }
        Globals.$initclass();
        if (Globals.useCache) {
            if (this.images == null) {
                this.images = new Image[this.imageCount];
            }
            if (this.images[n] != null) {
                return this.images[n];
            }
        }
        Image image = null;
        try {
            final short short1 = Globals.readShort(this.data, this.bufferInts[n] + 1 + 7);
            int readInt;
            if (!this.verbose) {
                readInt = Globals.readInt(this.data, this.bufferInts[n] + 1 + 7 + 2 + short1);
            }
            else {
                readInt = Globals.readShort(this.data, this.bufferInts[n] + 1 + 7 + 2 + short1);
            }
            int n2 = 4;
            if (this.verbose) {
                n2 = 2;
            }
            final int n3 = this.bufferInts[n] + 1 + 7 + 2 + short1 + n2;
            if (n3 < 0 || readInt < 1 || n3 + readInt >= this.data.length) {
                return null;
            }
            image = Globals.decodeImage(this.data, n3, readInt);
            Globals.$initclass();
            if (Globals.useCache) {
                this.images[n] = image;
            }
        }
        catch (final OutOfMemoryError outOfMemoryError) {
            if (this.session != null) {
                this.session.handleLowMemory(0, this.session2);
            }
            return null;
        }
        catch (final Throwable t) {
            return null;
        }
        return image;
    }

}
