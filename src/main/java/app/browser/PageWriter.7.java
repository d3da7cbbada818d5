package app.browser;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Builds the settings forms as a stream of tagged records and applies the values sent back from
 * them; a null getPath() means the form is to be built, otherwise the query is applied.
 */
public final class PageWriter extends OutputStream implements Runnable {
    public String label;
    public int bytesRead;
    public int bytesWritten;
    boolean cancelled;
    public boolean secure;
    public boolean connected2;
    public boolean active;
    public boolean ready2;
    public boolean closed2;
    public static boolean debugMode;
    public boolean verbose;
    public static boolean verbose2;
    private AppController session;
    public BrowserPage session2;
    private StreamConnection connection;
    private static DataInputStream input;
    private InputStream input2;
    private DataOutputStream output;
    private int byteCount;
    public FontStyle[] sprites;
    private int cursor2;
    private int lastFrame2;
    private boolean flushed;
    private short lastKey;
    private int cursorX;
    public int[] buffer4;
    public short[] anchorIds;
    public FormField[] items;
    private int cursor3;
    private int currentColor;
    public int fontSize;
    public boolean indexed;
    public boolean dirty;
    private boolean drawn;
    public boolean enabled;
    public SoftButton activePanel;
    public SoftButton commandRight;
    private FormField currentItem;
    public Image banner;
    private int offset;
    public int phase;
    private int errorKind;
    public int checksum2;
    private byte[] buffer3;
    private boolean connected;
    public static boolean busy;
    public static String[] cachedNames;
    public int hourOffset;
    public int bytesSent;

    /**
     * Writes one radio option: key, value, checked flag, then its label text.
     */
    private void writeOption(String key, String value, int labelId, boolean checked) {
        String text = Globals.getText(labelId);
        String valueCopy = value;
        String keyCopy = key;
        PageWriter writer = this;
        writeByte(114);
        writer.writeUtf(keyCopy);
        writer.writeUtf(valueCopy);
        writer.writeByte(checked ? 1 : 0);
        writer.writeLabel(text, 0);
        writer.writeByte(66);
    }

    private void writeRule() {
        try {
            writeByte(82);
            output.writeShort(Globals.packColor(11184810));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private void writeColorBands(boolean flag, int count) {
        for (int band = 0; band < count; band++) {
            writeByte(118);
        }
        Object placeholder = null;
        writeByte(66);
        writeIndex(11842740);
        writeByte(118);
        writeByte(66);
        writeIndex(14606046);
        writeByte(118);
        writeByte(66);
        writeIndex(15658734);
        writeByte(118);
        writeIndex(16777215);
        for (int band = 0; band < 2; band++) {
            writeByte(118);
        }
    }

    /**
     * With a body, the title is written with style 8 inside a record that carries the body;
     * without one, it is written with style 1.
     */
    private void writeLabeledSection(String title, String body) {
        writeByte(86);
        writeByte(66);
        if (body != null) {
            writeByte(160);
            writeByte(76);
            writeUtf(body);
            writeLabel(title, 8);
            writeByte(69);
        } else {
            writeLabel(title, 1);
        }
        writeColorBands(false, 0);
    }

    /**
     * Refills the values of the half-hour select built in applyPreferences, keeping its 48 options
     * and option values "0" to "47", and marks the entry whose text matches the current formatted
     * time.
     */
    public final void fillHalfHourSlots() {
        if (items != null && items.length != 0) {
            Calendar todayCal = Globals.getCalendar(false, false);
            Calendar tomorrowCal = Globals.getCalendar(true, false);
            for (int i = 0; i < items.length; i++) {
                // The slot picker is select "Z" with 48 half-hour options.
                if (items[i] != null && items[i].name != null && items[i].name.equals("Z")
                        && items[i].selectionLimit == 48 && session != null) {
                    FormField timeField = items[i];
                    String preselected = Globals.formatTime(-1, false, true, null);
                    int currentMinute = Globals.getCalendar(false, false).get(Calendar.MINUTE);

                    // idx is recomputed after slot has grown, so it always equals slot / 2, the
                    // hour; each hour gets an even slot followed by an odd slot.
                    for (int slot = 0, idx = 0; slot < 48; slot += 2, idx = slot >> 1) {
                        // The calendar used for the even slot depends on which half of the hour
                        // the clock is in, and the odd slot gets the other one. The submitted slot
                        // is decoded against the same half at 229.
                        boolean firstFirst = currentMinute < 30;
                        String todaySlotText = Globals.formatTime(idx, false, false,
                                firstFirst ? todayCal : tomorrowCal);
                        String tomorrowSlotText = Globals.formatTime(idx, false, false,
                                firstFirst ? tomorrowCal : todayCal);

                        timeField.valueCache[0][slot] = todaySlotText;
                        timeField.options[0][slot] = String.valueOf(slot);
                        timeField.selected[0][slot] = todaySlotText.equals(preselected);

                        timeField.valueCache[0][slot + 1] = tomorrowSlotText;
                        timeField.options[0][slot + 1] = String.valueOf(slot + 1);
                        timeField.selected[0][slot + 1] = tomorrowSlotText.equals(preselected);
                    }

                    // Force re-wrap on next layout pass.
                    timeField.wrappedText = null;
                    // Only the first matching field is refilled.
                    return;
                }
            }
            return;
        }
    }

    /** Returns the value of a query parameter from a "&"-joined query. */
    public static String getQueryParam(String query, String key) {
        initClass();
        // Returns null for an absent key, "" for a bare flag, and the raw value otherwise.
        if (query == null || key == null) return null;
        // Framing the query with '&' on both sides lets the first and last pairs match like the
        // middle ones, and makes sure the search at 167 always finds an end. A key matches only as
        // a whole name followed by '&' or '='. The first occurrence wins, and a bare flag is found
        // before any valued form of the same key.
        String framed = '&' + query + '&';
        // Bare flag (no "=" follows)
        if (framed.indexOf('&' + key + '&') != -1) return "";
        int idx = framed.indexOf('&' + key + '=');
        if (idx == -1) return null;
        // Skips the leading '&', the key and the '='. For "a=1&F=8" the framed text is
        // "&a=1&F=8&", "&F=" is at 4, so start is 7, end is 8 and the result is "8". "F=" with
        // nothing after it gives "".
        int start = idx + key.length() + 2;
        int end = framed.indexOf('&', start);
        return framed.substring(start, end);
    }

    /**
     * True for both a bare flag and a valued key, including one with an empty value.
     */
    private static boolean hasQueryParam(String query, String key) {
        return getQueryParam(query, key) != null;
    }

    /**
     * Shows the display preferences form, or applies a submitted one and then either goes back or
     * rebuilds the page.
     */
    private TagReader applyPreferences() {
        phase = 2;
        Globals.initClass();
        activePanel = Globals.formLeftButton;
        Globals.initClass();
        commandRight = Globals.formRightButton;
        dirty = true;
        String query;
        if ((query = getPath()) != null) {
            BrowserPage page = this.session2;
            boolean images = hasQueryParam(query, "I");
            Globals.initClass();
            Globals.showImages = images;
            page.showImages = images;
            boolean compact = hasQueryParam(query, "M");
            Globals.initClass();
            Globals.compactMode = compact;
            boolean relayout = false;
            boolean bold = hasQueryParam(query, "B");
            Globals.initClass();
            if (bold != Globals.boldFont) {
                Globals.initClass();
                Globals.boldFont = bold;
                relayout = true;
            }
            String sizeValue;
            if ((sizeValue = getQueryParam(query, "F")) != null) {
                // Any number other than the three Font size constants falls back to small.
                int parsed = Integer.parseInt(sizeValue);
                int size = Font.SIZE_SMALL;
                if (parsed == Font.SIZE_MEDIUM || parsed == Font.SIZE_SMALL || parsed == Font.SIZE_LARGE) {
                    size = parsed;
                }
                Globals.initClass();
                if (Globals.fontSize != size) {
                    relayout = true;
                    Globals.initClass();
                    Globals.fontSize = size;
                }
            }
            boolean highlight = hasQueryParam(query, "h");
            Globals.initClass();
            Globals.highlightLinks = highlight;
            boolean cache = hasQueryParam(query, "c");
            Globals.initClass();
            Globals.cacheEnabled = cache;
            String slotValue;
            if ((slotValue = getQueryParam(query, "Z")) != null) {
                try {
                    // The chosen half-hour slot becomes an offset from the device clock.
                    int slot = Integer.parseInt(slotValue);
                    int hour = Globals.getCalendar(false, false).get(Calendar.HOUR_OF_DAY);
                    int minute = Globals.getCalendar(false, false).get(Calendar.MINUTE);
                    Globals.initClass();
                    // Worked example at 14:40: slot 21 (odd, minute >= 30) gives hours 10 - 14 =
                    // -4 and minutes 0. Slot 20 at the same time gives minutes 30 and hours -5, a
                    // net offset of -4.5 hours.
                    Globals.timeOffsetHours = (slot >> 1) - hour;
                    if (slot % 2 == 0 && minute < 30 || slot % 2 == 1 && minute >= 30) {
                        Globals.initClass();
                        Globals.timeOffsetMinutes = 0;
                    } else {
                        Globals.initClass();
                        Globals.timeOffsetMinutes = 30;
                        if (minute >= 30) {
                            Globals.initClass();
                            int hours = Globals.timeOffsetHours - 1;
                            Globals.initClass();
                            Globals.timeOffsetHours = hours;
                        }
                    }
                } catch (NumberFormatException e) {}
            }
            busy = false;
            this.session.refreshCommands(false);
            this.session.refreshCommands(true);
            boolean headers = hasQueryParam(query, "H");
            Globals.initClass();
            Globals.showHeaders = headers;
            boolean statusBar = hasQueryParam(query, "S");
            Globals.initClass();
            Globals.statusBar = statusBar;
            Globals.updateStatusBar();
            boolean scrollbar = hasQueryParam(query, "s");
            Globals.initClass();
            Globals.showScrollbar = scrollbar;
            Globals.initClass();
            // Turns a null stored code into "" so the length checks below work.
            String storedCode = Globals.emptyIfNull(Globals.accessCode);
            Globals.initClass();
            Globals.accessCode = storedCode;
            boolean lockStart = hasQueryParam(query, "1");
            Globals.initClass();
            Globals.lockAtStartup = lockStart;
            boolean lockPrefs = hasQueryParam(query, "2");
            Globals.initClass();
            Globals.lockSettings = lockPrefs;
            String newCode = Globals.emptyIfNull(getQueryParam(query, "3"));
            Globals.initClass();
            // A set code changes only when the old one was entered; an empty one may simply be set.
            changeCode: {
                // Entering the old code correctly with an empty new code clears it. A wrong or
                // missing old code leaves it unchanged, and the alert appears only when the value
                // actually changes.
                if (Globals.accessCode.length() > 0) {
                    Globals.initClass();
                    if (Globals.accessCode.equals(getQueryParam(query, "4"))) {
                        Globals.initClass();
                        if (!Globals.accessCode.equals(newCode)) {
                            Globals.initClass();
                            Globals.accessCode = newCode;
                            this.session.showAlert(null, Globals.getText(585), null, 2500);
                            break changeCode;
                        }
                    }
                }
                Globals.initClass();
                if (Globals.accessCode.length() == 0 && newCode.length() > 0) {
                    Globals.initClass();
                    Globals.accessCode = newCode;
                    this.session.showAlert(null, Globals.getText(585), null, 2500);
                }
            }
            this.session.updateDisplay(false);
            Globals.savePreferences();
            this.session.applySettings();
            // A change of bold or font size makes the whole layout stale. Buttons, scroll
            // position, the first cached image and the layout are reset. A page that is already
            // shown is redrawn and reflowed by a delayed action 500 ms later; otherwise the
            // current page is opened again.
            if (relayout) {
                PageWriter pageWriter = this.session2.writer;
                AppController.initClass();
                pageWriter.activePanel = AppController.blankButton;
                PageWriter pageWriter2 = this.session2.writer;
                AppController.initClass();
                pageWriter2.commandRight = AppController.blankButton;
                this.session.resetPage();
                this.session2.scrollX = 0;
                this.session2.scrollY = 0;
                Globals.initClass();
                Globals.cachedImages[0] = null;
                this.session.clearImages();
                this.session.resetScroll();
                this.session.rebuildLayout();
                Globals.initClass();
                if (Globals.pageShown) {
                    Globals.initClass();
                    Globals.reflowPending = true;
                    this.session.repaint();
                    this.session.display.waiting = true;
                    DelayedAction action = new DelayedAction(6);
                    this.session.timer.schedule(action, 500L);
                } else {
                    AppController controller = this.session;
                    Globals.initClass();
                    controller.open(Globals.currentPage);
                }
            } else {
                this.session2.goBack(false);
            }
            return null;
        }
        // The flag is set while the form is shown and cleared once it is submitted; the commands
        // are refreshed after each change.
        busy = true;
        this.session.refreshCommands(false);
        this.session.refreshCommands(true);
        shouldWrap(9, 290);
        writeLabeledSection(Globals.getText(125), null);
        writeByte(86);
        writeEntry(Globals.lookupString(17235), Globals.getText(122) + "...");
        writeByte(66);
        writeByte(86);
        boolean images;
        if (!this.session2.showImages) {
            Globals.initClass();
            images = Globals.showImages;
        } else {
            images = true;
        }
        writeCheckbox("I", 14, images);
        writeByte(86);
        Globals.initClass();
        writeCheckbox("H", 88, Globals.showHeaders);
        writeLabel(Globals.getText(89), 4);
        writeByte(86);
        Globals.initClass();
        writeCheckbox("M", 13, Globals.compactMode);
        Globals.initClass();
        if (!Globals.hideBoldOption) {
            writeByte(86);
            Globals.initClass();
            writeCheckbox("B", 117, Globals.boldFont);
        }
        // One font size per byte; 255 marks a slot that is not offered.
        int sizes = 0x10000804 | 0xff;
        // Reading the bytes of 0x100008FF from low to high gives 255, 8 (Font.SIZE_SMALL), 0
        // (Font.SIZE_MEDIUM) and 16 (Font.SIZE_LARGE), so slot 0 is never offered. If medium and
        // small have equal heights, the top two bytes become 255 as well, giving 0xFFFF08FF, which
        // is -63233 as an int, so only small is left.
        if (Font.getFont(0, 0, 0).getHeight() == Font.getFont(0, 0, 8).getHeight()) {
            sizes |= 0xffff0000;
        }
        // No choice is shown when only a single size is left.
        if (sizes != -63233) {
            writeByte(86);
            writeLabel(Globals.getText(127) + ": ", 0);
            writeByte(66);
            writeByte(62);
            writeByte(115);
            writeUtf("F");
            writeByte(0);
            writeShortValue((short) 4);
            // Bytes are used from the lowest up; each offered option is labelled with text n + 117
            // and carries the Font size constant as its value.
            for (int n = 0; n < 4; n++) {
                int size = sizes & 0xff;
                sizes >>= 8;
                if (size != 255) {
                    writeByte(111);
                    writeUtf(Globals.getText(n + 117));
                    writeUtf(String.valueOf(size));
                    Globals.initClass();
                    writeByte(Globals.fontSize != size ? 0 : 1);
                }
            }
            writeByte(66);
        }
        writeByte(86);
        Globals.initClass();
        writeCheckbox("S", 105, Globals.statusBar);
        Globals.initClass();
        if (!Globals.hideScrollbarOption) {
            writeByte(86);
            Globals.initClass();
            writeCheckbox("s", 121, Globals.showScrollbar);
        }
        writeLabeledSection(Globals.getText(126), null);
        writeByte(86);
        Globals.initClass();
        writeCheckbox("h", 26, Globals.highlightLinks);
        Globals.initClass();
        writeCheckbox("c", 422, Globals.cacheEnabled);
        writeByte(86);
        writeLabel(Globals.getText(90) + " ", 0);
        writeByte(62);
        writeByte(115);
        writeUtf("Z");
        writeByte(0);
        // 48 options, two for each of the 24 hours.
        writeShortValue((short) 48);
        String current = Globals.formatTime(-1, false, true, null);
        int minute = Globals.getCalendar(false, false).get(Calendar.MINUTE);
        Calendar todayCal = Globals.getCalendar(false, false);
        Calendar tomorrowCal = Globals.getCalendar(true, false);
        // This has to keep the same even/odd layout and the same option values as
        // fillHalfHourSlots, because the number sent back is decoded with slot >> 1 as the hour.
        for (int slot = 0; slot < 48; slot += 2) {
            String first = Globals.formatTime(slot >> 1, false, false, minute < 30 ? todayCal : tomorrowCal);
            writeByte(111);
            writeUtf(first);
            writeUtf(String.valueOf(slot));
            writeByte(first.equals(current) ? 1 : 0);
            String second = Globals.formatTime(slot >> 1, false, false, minute < 30 ? tomorrowCal : todayCal);
            writeByte(111);
            writeUtf(second);
            writeUtf(String.valueOf(slot + 1));
            writeByte(second.equals(current) ? 1 : 0);
        }
        writeByte(86);
        writeByte(66);
        String codeLabel = Globals.getText(581);
        Globals.initClass();
        writeLabel(codeLabel, Globals.emptyIfNull(Globals.accessCode).length() > 0 ? 11 : 1);
        writeColorBands(false, 0);
        writeOp(5, "3", "");
        writeLabel(Globals.getText(584) + " ", 0);
        writeByte(66);
        writeOp(5, "4", "");
        Globals.initClass();
        writeCheckbox("1", 582, Globals.lockAtStartup);
        Globals.initClass();
        writeCheckbox("2", 583, Globals.lockSettings);
        return finishPage();
    }

    /**
     * Shows the connection and storage settings form, or applies a submitted one, saves it and
     * then reopens the page, goes back, or asks for setup.
     */
    private TagReader applyAdvancedSettings() {
        phase = 2;
        Globals.initClass();
        activePanel = Globals.formLeftButton;
        Globals.initClass();
        commandRight = Globals.formRightButton;
        dirty = true;
        String query;
        if ((query = getPath()) != null) {
            String root = Globals.decodeValue(getQueryParam(query, "p"), true, false);
            FileCache.initClass();
            FileCache.rootPath = root;
            if (root == null) {
                FileCache.initClass();
                FileCache.rootPath = "";
            }
            FileCache.initClass();
            // Length of the path as typed, taken before the trailing '/' is added. Because of that
            // slash, rootPath is never empty afterwards.
            int rootLength = FileCache.rootPath.length();
            FileCache.initClass();
            if (!Globals.endsWith(FileCache.rootPath, '/')) {
                StringBuffer buffer = new StringBuffer();
                FileCache.initClass();
                String withSlash = buffer.append(FileCache.rootPath).append('/').toString();
                FileCache.initClass();
                FileCache.rootPath = withSlash;
            }
            int limit = Globals.clampPercent(Globals.parseIntOr(getQueryParam(query, "r"), 100));
            FileCache.initClass();
            FileCache.sizeLimit = limit;
            boolean relayout = false;
            String pages;
            if ((pages = getQueryParam(query, "n")) != null) {
                int value = Globals.parseIntOr(pages, 20);
                Globals.initClass();
                // Lowering the page limit forces a reopen. Lowering the cache size also trims the
                // cache first.
                if (value < Globals.pageLimit) {
                    relayout = true;
                }
                Globals.initClass();
                Globals.pageLimit = value;
            }
            String cacheValue;
            if ((cacheValue = getQueryParam(query, "h")) != null) {
                int value = Globals.parseIntOr(cacheValue, 30);
                Globals.initClass();
                if (value < Globals.cacheSize) {
                    this.session.trimCache();
                    relayout = true;
                }
                Globals.initClass();
                Globals.cacheSize = value;
            }
            boolean keep = hasQueryParam(query, "s");
            Globals.initClass();
            Globals.keepSession = keep;
            boolean server = getQueryParam(query, "y").equals("2");
            AppController.initClass();
            if (server != AppController.serverMode) {
                AppController.initClass();
                AppController.serverMode = server;
                relayout = true;
            }
            boolean local;
            if (getQueryParam(query, "l").equals("2")) {
                FileCache.initClass();
                // Since rootPath now has at least the slash, the typed length is the real test: a
                // path of four characters or fewer leaves local mode off.
                if (FileCache.rootPath.length() != 0 && rootLength > 4) {
                    local = true;
                } else {
                    local = false;
                }
            } else {
                local = false;
            }
            AppController.initClass();
            if (local != AppController.localMode) {
                AppController.initClass();
                AppController.localMode = local;
                // Switching local mode closes an open local store; the page is reopened only when
                // server mode is on.
                if (this.session.localStore != null && this.session.localStore.isOpen()) {
                    this.session.localStore.close();
                }
                AppController.initClass();
                if (AppController.serverMode) {
                    relayout = true;
                }
            }
            boolean fullScreen = hasQueryParam(query, "f");
            Globals.initClass();
            Globals.fullScreen = fullScreen;
            verbose2 = hasQueryParam(query, "R");
            boolean menuKeys = hasQueryParam(query, "m");
            Globals.initClass();
            Globals.menuKeys = menuKeys;
            boolean compression = hasQueryParam(query, "c");
            Globals.initClass();
            Globals.compression = compression;
            boolean secureChoice = hasQueryParam(query, "S");
            Globals.initClass();
            // Toggling secure mode picks protocol 4, or the default protocol when it is turned
            // off. The session id, key and data are cleared, so no session state is carried over
            // between the two modes.
            if (Globals.secureMode != secureChoice) {
                Globals.initClass();
                Globals.secureMode = secureChoice;
                if (!secureChoice) {
                    Globals.initClass();
                    int protocol = Globals.defaultProtocol;
                    Globals.initClass();
                    Globals.protocol = protocol;
                } else {
                    Globals.initClass();
                    Globals.protocol = 4;
                }
                Globals.initClass();
                Globals.sessionId = "";
                Globals.initClass();
                Globals.sessionKey = null;
                Globals.initClass();
                Globals.sessionData = null;
            }
            Globals.saveConnectionSettings();
            if (relayout) {
                this.session.resetPage();
                session2.scrollX = 0;
                session2.scrollY = 0;
                AppController.initClass();
                // With server and local mode both on but no local store, setup is prompted (2
                // after a relayout, 3 otherwise) and the page is neither reopened nor left.
                if (AppController.serverMode) {
                    AppController.initClass();
                    if (AppController.localMode && this.session.localStore == null) {
                        Globals.promptSetup(2);
                        return null;
                    }
                }
                AppController controller = this.session;
                Globals.initClass();
                controller.open(Globals.currentPage);
            } else {
                AppController.initClass();
                if (AppController.serverMode) {
                    AppController.initClass();
                    if (AppController.localMode && this.session.localStore == null) {
                        Globals.promptSetup(3);
                        return null;
                    }
                }
                session2.goBack(false);
            }
            return null;
        }
        shouldWrap(147, 29518);
        writeLabel(Globals.getText(360), 0);
        writeByte(115);
        writeUtf("n");
        writeByte(0);
        // 14 options: 1 to 4, then 5 to 50 in steps of 5.
        writeShortValue((short) 14);
        for (int count = 1; count < 51; count++) {
            if (count < 5 || count % 5 == 0) {
                writeByte(111);
                writeUtf(String.valueOf(count));
                writeUtf(String.valueOf(count));
                Globals.initClass();
                writeByte(count == Globals.pageLimit ? 1 : 0);
            }
        }
        writeLabel(Globals.getText(361), 4);
        writeByte(66);
        writeLabel(Globals.getText(487), 0);
        writeByte(115);
        writeUtf("h");
        writeByte(0);
        // 15 options: 1 to 5, then 10 to 100 in steps of 10.
        writeShortValue((short) 15);
        for (int count = 1; count <= 100; count++) {
            if (count <= 5 || count % 10 == 0) {
                writeByte(111);
                writeUtf(String.valueOf(count));
                writeUtf(String.valueOf(count));
                Globals.initClass();
                writeByte(count == Globals.cacheSize ? 1 : 0);
            }
        }
        writeLabeledSection(Globals.getText(354), null);
        AppController.initClass();
        writeOption("y", "1", 355, !AppController.serverMode);
        Globals.initClass();
        boolean keep;
        // The checkbox shows as checked whenever server mode is on, even if keepSession is off.
        if (!Globals.keepSession) {
            AppController.initClass();
            if (!AppController.serverMode) {
                keep = false;
            } else {
                keep = true;
            }
        } else {
            keep = true;
        }
        writeCheckbox("s", 366, keep);
        writeLabel(Globals.getText(367), 4);
        writeByte(66);
        writeRule();
        AppController.initClass();
        writeOption("y", "2", 356, AppController.serverMode);
        String helpLabel = Globals.getText(446);
        StringBuffer buffer = new StringBuffer();
        Globals.initClass();
        writeLabeledSection(helpLabel, buffer.append(Globals.helpBase).append("0").toString());
        writeByte(40);
        writeLabel(Globals.getText(357), 0);
        writeByte(66);
        AppController.initClass();
        writeOption("l", "1", 358, !AppController.localMode);
        AppController.initClass();
        writeOption("l", "2", 359, AppController.localMode);
        writeByte(66);
        writeLabeledSection(Globals.getText(362) + "...", Globals.lookupString(28739));
        FileCache.initClass();
        writeOp(3, "p", FileCache.rootPath);
        writeByte(66);
        writeLabel(Globals.getText(363), 0);
        FileCache.initClass();
        writeOp(1, "r", String.valueOf(FileCache.sizeLimit));
        writeByte(41);
        writeRule();
        Globals.initClass();
        writeCheckbox("f", 364, Globals.fullScreen);
        writeByte(66);
        writeCheckbox("R", 365, verbose2);
        Globals.initClass();
        writeCheckbox("m", 453, Globals.menuKeys);
        writeRule();
        Globals.initClass();
        writeCheckbox("c", 576, Globals.compression);
        Globals.initClass();
        // The secure option is hidden when the default protocol is already 4 or is -1.
        if (Globals.defaultProtocol != 4) {
            Globals.initClass();
            if (Globals.defaultProtocol != -1) {
                Globals.initClass();
                writeCheckbox("S", 368, Globals.secureMode);
            }
        }
        return finishPage();
    }
}
