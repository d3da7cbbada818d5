package app.browser;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * An OutputStream that writes page records through its write methods; the methods here build
 * settings and bookmark pages from application state.
 */
public final class PageWriter extends OutputStream implements Runnable {
    public ByteArrayOutputStream bufferStream;
    public String pageText;
    public int offset;
    public int limit;
    boolean active;
    public boolean done;
    public boolean started;
    public boolean busy;
    public static boolean globalEnabled;
    public boolean modified;
    public static boolean globalBusy;
    private BrowserCanvas state;
    public PageOwner state2;
    private StreamConnection connection;
    private static DataInputStream input;
    private int progress;
    private int[] flags;
    public short entryCount;
    public Image[] images;
    private int[] offsets;
    public PageItem2[] sprites;
    private short kind;
    private int areaWidth;
    private int areaHeight;
    public boolean menuPage;
    public int clientLevel;
    public int fontSize;
    public boolean pageDirty;
    public Widget cachedPanel;
    public Widget cachedCommand;
    private int listStyle;
    private Bookmark bookmark;
    public boolean blocked;
    public int fontMode;
    public static int instanceCount;

    /**
     * Builds the general settings page when getPath() is null. Otherwise it applies the submitted
     * values, saves them and repaints. It returns null in the apply branch, so only the render
     * branch yields a page.
     */
    private Form2 buildGeneralForm() {
        this.fontMode = 2;
        AppState.$initclass();
        this.cachedPanel = AppState.mainPanel;
        AppState.$initclass();
        this.cachedCommand = AppState.rightCommand;
        this.pageDirty = true;
        String s;
        // Without submitted values the form is rendered, otherwise the values are applied.
        if ((s = this.getPath()) == null) {
            this.beginPage(169, 29524);
            AppState.$initclass();
            this.writeCheckbox("c", 407, AppState.clearInput);
            AppState.$initclass();
            this.writeCheckbox("e", 479, AppState.clearHistory);
            AppState.$initclass();
            this.writeCheckbox("p", 415, AppState.pinned);

            this.writeLabel(AppState.id2text(408), 0);
            this.writeByte(115);
            this.writeUtf("n");
            this.writeByte(0);
            this.writeShortValue((short)24);
            // The step changes from 64 to 1024 once i reaches 1024. This yields 128, 192, …, 1024
            // (15 sizes) and then 2048, …, 10240 (9 sizes). That is the 24 options announced on
            // the line above. If the bounds or steps change, the count must change with them.
            for (int i = 128; i <= 10240; i += (i >= 1024) ? 1024 : 64) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(i));
                this.writeUtf(String.valueOf(i));
                AppState.$initclass();
                this.writeByte((i == AppState.cacheSizeN) ? 1 : 0);
            }
            this.writeByte(66);
            this.writeLabel(AppState.id2text(409), 0);
            this.writeByte(115);
            this.writeUtf("b");
            this.writeByte(0);
            this.writeShortValue((short)24);
            // This loop lists the same 24 sizes as the first one, matched against cacheSizeB
            // instead. Both loops and both counts must stay in step.
            for (int i = 128; i <= 10240; i += (i >= 1024) ? 1024 : 64) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(i));
                this.writeUtf(String.valueOf(i));
                AppState.$initclass();
                this.writeByte((i == AppState.cacheSizeB) ? 1 : 0);
            }
            this.writeByte(66);
            AppState.$initclass();
            this.writeCheckbox("m", 410, AppState.showImages);
            AppState.$initclass();
            this.writeCheckbox("A", 411, AppState.showLinks);
            AppState.$initclass();
            this.writeCheckbox("9", 412, AppState.showForms);

            AppState.$initclass();
            if (AppState.deviceType != 1) {
                this.writeByte(99);
                this.writeUtf("C");
                this.writeUtf("1");
                AppState.$initclass();
                this.writeByte(AppState.tlsWarning ? 1 : 0);
                this.writeLabel(AppState.id2text(413), 11);
                this.writeByte(66);
            }

            AppState.$initclass();
            boolean cookiesOn = AppState.cookiesOn;
            this.writeByte(99);
            this.writeUtf("t");
            this.writeUtf("1");
            this.writeByte(cookiesOn ? 1 : 0);
            this.writeEntry(AppState.stringAt(0xD010), AppState.id2text(137), 8);
            this.writeByte(66);
            this.writeByte(66);

            AppState.$initclass();
            this.writeCheckbox("R", 416, AppState.showTitle);
            this.writeDivider();

            AppState.$initclass();
            this.writeCheckbox("f", 417, AppState.fullScreen);
            this.writeDivider();

            this.writeLabel(AppState.id2text(571), 0);
            AppState.$initclass();
            this.writeOp(0, "S", AppState.encodeValue(AppState.homeUrl));

            this.writeLabel(AppState.id2text(534), 0);
            this.writeByte(115);
            this.writeUtf("u");
            this.writeByte(0);
            this.writeShortValue((short)3);
            for (int i = 0; i <= 2; i++) {
                this.writeByte(111);
                this.writeUtf(AppState.id2text(i + 330));
                this.writeUtf(String.valueOf(i));
                AppState.$initclass();
                this.writeByte((i == AppState.fontScale) ? 1 : 0);
            }
            this.writeByte(66);
            this.writeDivider();
            this.writeLabel(AppState.id2text(478), 0xb);
            return this.finishPage();
        } else {
            String value;
            AppState.$initclass();
            AppState.clearInput = hasQueryParam(s, "c");
            // This runs when box "c" was not submitted, and it empties the stored input text.
            if (!AppState.clearInput) {
                InputState.$initclass();
                InputState.inputText = "";
            }
            AppState.$initclass();
            AppState.clearHistory = hasQueryParam(s, "e");
            // This runs when box "e" was not submitted. The history vector is emptied and then
            // released; the null check allows for it never having been created.
            if (!AppState.clearHistory) {
                InputState.$initclass();
                if (InputState.inputHistory != null) {
                    InputState.$initclass();
                    InputState.inputHistory.removeAllElements();
                    InputState.$initclass();
                    InputState.inputHistory = null;
                }
            }
            AppState.$initclass();
            AppState.pinned = hasQueryParam(s, "p");
            // Select fields change only when their key is present. Checkbox settings, by contrast,
            // are set from the presence of their key, so a box absent from the submission turns
            // its setting off.
            if ((value = getQueryParam(s, "n")) != null) {
                AppState.$initclass();
                // The fallback 384 (128 + 4·64) is one of the listed sizes, so a fallback value
                // still shows as a selected option.
                AppState.cacheSizeN = AppState.parseInt(value, 384);
            }
            if ((value = getQueryParam(s, "b")) != null) {
                AppState.$initclass();
                AppState.cacheSizeB = AppState.parseInt(value, 384);
            }
            AppState.loadDefaults();
            AppState.$initclass();
            AppState.showImages = hasQueryParam(s, "m");
            AppState.$initclass();
            AppState.showLinks = hasQueryParam(s, "A");
            AppState.$initclass();
            AppState.showForms = hasQueryParam(s, "9");
            AppState.$initclass();
            AppState.tlsWarning = hasQueryParam(s, "C");
            AppState.$initclass();
            AppState.cookiesOn = hasQueryParam(s, "t");
            AppState.$initclass();
            AppState.showTitle = hasQueryParam(s, "R");
            AppState.$initclass();
            AppState.fullScreen = hasQueryParam(s, "f");
            AppState.$initclass();
            AppState.homeUrl = AppState.normalizeValue(AppState.trimValue(getQueryParam(s, "S")));

            if ((value = getQueryParam(s, "u")) != null) {
                AppState.$initclass();
                // The fallback 2 is the last of the three options 0..2, so it still shows as
                // selected.
                AppState.fontScale = AppState.parseInt(value, 2);
            }
            AppState.saveState();
            AppState.rebuildCache();
            this.state2.repaint(false);
        }
        return null;
    }

    /**
     * Builds the advanced settings page or applies its submission, following the same
     * render-or-apply split and the same null return after applying.
     */
    private Form2 buildAdvancedForm() {
        this.fontMode = 2;
        AppState.$initclass();
        this.cachedPanel = AppState.mainPanel;
        AppState.$initclass();
        this.cachedCommand = AppState.rightCommand;
        this.pageDirty = true;
        String s;
        if ((s = this.getPath()) == null) {
            this.beginPage(170, 29508);
            AppState.$initclass();
            this.writeCheckbox("g", 560, AppState.zoomEnabled);
            AppState.$initclass();
            this.writeCheckbox("i", 452, AppState.iconsOn);
            AppState.$initclass();
            // The form shows the inverse of trackingOff, and the apply branch inverts it back.
            // Both sides must stay inverted together.
            this.writeCheckbox("t", 398, !AppState.trackingOff);
            AppState.$initclass();
            this.writeCheckbox("p", 399, AppState.preload);
            AppState.$initclass();
            this.writeCheckbox("_", 557, AppState.underscoreOn);
            AppState.$initclass();
            this.writeCheckbox("-", 558, AppState.dashOn);
            AppState.$initclass();
            this.writeCheckbox("b", 400, AppState.bookmarkOn);
            AppState.$initclass();
            this.writeCheckbox("s", 401, AppState.spinnerOn);

            this.writeByte(99);
            this.writeUtf("f");
            this.writeUtf("1");
            AppState.$initclass();
            // Only fileMode 2 shows as checked. On submit the mode becomes 2 or 1, so any other
            // stored value becomes 1.
            this.writeByte((AppState.fileMode == 2) ? 1 : 0);
            this.writeLabel(AppState.id2text(449), 0xb);
            this.writeByte(66);

            AppState.$initclass();
            this.writeCheckbox("F", 586, AppState.fastOn);

            AppState.$initclass();
            this.writeCheckbox("k", 459, AppState.keyOn);

            AppState.$initclass();
            this.writeCheckbox("y", 473, AppState.autoScale);

            AppState.$initclass();
            this.writeCheckbox("z", 470, AppState.zoomOn);

            this.writeLabel(AppState.id2text(471), 4);
            AppState.$initclass();
            this.writeOp(1, "1", String.valueOf(AppState.paddingA));

            this.writeLabel(AppState.id2text(472), 4);
            AppState.$initclass();
            this.writeOp(1, "2", String.valueOf(AppState.paddingB));
            this.writeDivider();

            AppState.$initclass();
            this.writeCheckbox("V", 451, AppState.verboseLog);

            AppState.$initclass();
            this.writeCheckbox("v", 445, AppState.vibrate);

            AppState.$initclass();
            this.writeCheckbox("D", 387, AppState.debugDump);

            AppState.$initclass();
            this.writeCheckbox("0", 538, AppState.zeroOn);
            this.writeDivider();

            AppState.$initclass();
            this.writeCheckbox("a", 539, AppState.altLayout);

            this.writeLabel(AppState.id2text(190) + "[" + AppState.id2text(193) + "]", 0);
            AppState.$initclass();
            this.writeOp(1, "e", String.valueOf(AppState.encoding));

            this.writeLabeledSection(AppState.id2text(255), null);
            this.writeByte(115);
            this.writeUtf("r");
            this.writeByte(0);
            this.writeShortValue((short)4);
            // Four options are written, for the angles 0, 90, 180 and 270. The one equal to the
            // current rotation is marked selected.
            for (int i = 0; i < 4; i++) {
                this.writeByte(111);
                int angle = i * 90;
                this.writeUtf(String.valueOf(angle));
                this.writeUtf(String.valueOf(angle));
                BrowserCanvas.$initclass();
                this.writeByte((angle == BrowserCanvas.rotation) ? 1 : 0);
            }
            this.writeByte(86);
            BrowserCanvas.$initclass();
            this.writeCheckbox("I", 402, BrowserCanvas.invertColors);

            this.writeLabel(AppState.id2text(403), 4);
            this.writeByte(66);

            this.writeByte(99);
            this.writeUtf("R");
            this.writeUtf("1");
            BrowserCanvas.$initclass();
            this.writeByte(BrowserCanvas.grayscale ? 1 : 0);
            this.writeLabel(AppState.id2text(404), 11);
            this.writeByte(66);

            this.writeLabel(AppState.id2text(405), 4);
            this.writeByte(66);

            AppState.$initclass();
            this.writeCheckbox("d", 457, AppState.dimmed);

            this.writeLabel(AppState.id2text(458), 4);
            this.writeDivider();

            AppState.$initclass();
            // The apply branch sets flag6 and flag7 from the submission whatever legacyOn is. They
            // keep their value across a submit only when rendered here.
            if (AppState.legacyOn) {
                AppState.$initclass();
                this.writeCheckbox("6", 460, AppState.flag6);

                AppState.$initclass();
                this.writeCheckbox("7", 536, AppState.flag7);
            }

            AppState.$initclass();
            this.writeCheckbox("8", 540, AppState.flag8);

            AppState.$initclass();
            if (AppState.altMode) {
                AppState.$initclass();
                this.writeCheckbox("o", 490, AppState.openNew);
            }

            AppState.$initclass();
            this.writeCheckbox("c", 333, AppState.cacheOn);
            this.writeDivider();

            AppState.$initclass();
            this.writeCheckbox("j", 516, AppState.jumpOn);

            this.writeLabel(AppState.id2text(517), 0);
            AppState.$initclass();
            this.writeOp(1, "m", String.valueOf(AppState.maxChars));
            this.writeDivider();

            this.writeLabel(AppState.id2text(579), 0);
            AppState.$initclass();
            this.writeOp(1, "l", String.valueOf(AppState.listLimit));

            AppState.$initclass();
            // The apply branch sets twoCol and echoOn from key presence even when this section is
            // not rendered.
            if (AppState.safeMode || AppState.testMode || AppState.deviceType == 1 || AppState.profileOn) {
                this.writeLabeledSection(AppState.id2text(194), null);
                this.writeLabel(AppState.id2text(195) + "[" + AppState.id2text(192) + "]", 0);
                this.writeByte(115);
                this.writeUtf("B");
                this.writeByte(0);
                this.writeShortValue((short)27);
                // This lists 10, 15, 20 and 25, then only multiples of 10 from 30 to 240.
                for (int i = 10; i <= 240; i += 5) {
                    if (i >= 30 && (i % 10) != 0) continue;
                    this.writeByte(111);
                    this.writeUtf(String.valueOf(i));
                    this.writeUtf(String.valueOf(i));
                    AppState.$initclass();
                    this.writeByte((i == AppState.barSize) ? 1 : 0);
                }
                AppState.$initclass();
                if (AppState.profileOn) {
                    AppState.$initclass();
                    if (AppState.deviceType == 3) {
                        AppState.$initclass();
                        this.writeCheckbox("2", 575, AppState.twoCol);
                    }
                    this.writeByte(86);
                    this.writeLabel(AppState.id2text(196) + "[%]", 0);
                    this.writeByte(66);
                    this.writeByte(115);
                    this.writeUtf("L");
                    this.writeByte(0);
                    this.writeShortValue((short)11);
                    // Steps of 10 from 0 to 100 give the 11 options announced above.
                    for (int i = 0; i <= 100; i += 10) {
                        this.writeByte(111);
                        this.writeUtf(String.valueOf(i));
                        this.writeUtf(String.valueOf(i));
                        AppState.$initclass();
                        this.writeByte((i == AppState.lineLimit) ? 1 : 0);
                    }
                }
                this.writeByte(86);
                AppState.$initclass();
                this.writeCheckbox("E", 191, AppState.echoOn);
            }

            this.writeLabeledSection(AppState.id2text(406), null);
            // A stored size of 0 is shown as the canvas default, so the fields never display 0.
            this.writeOp(1, "w", String.valueOf((this.state.canvasWidth != 0) ? this.state.canvasWidth : BrowserCanvas.defaultWidth()));
            this.writeOp(1, "h", String.valueOf((this.state.canvasHeight != 0) ? this.state.canvasHeight : BrowserCanvas.defaultHeight()));
            this.writeByte(66);
            this.writeDivider();
            this.writeLabel(AppState.id2text(478), 0xb);
            return this.finishPage();
        } else {
            String value;
            AppState.$initclass();
            AppState.zoomEnabled = hasQueryParam(s, "g");
            AppState.$initclass();
            AppState.iconsOn = hasQueryParam(s, "i");
            AppState.$initclass();
            AppState.trackingOff = !hasQueryParam(s, "t");
            AppState.$initclass();
            AppState.preload = hasQueryParam(s, "p");
            AppState.$initclass();
            AppState.underscoreOn = hasQueryParam(s, "_");
            AppState.$initclass();
            AppState.dashOn = hasQueryParam(s, "-");
            this.state.resetCanvas();
            AppState.$initclass();
            AppState.debugDump = hasQueryParam(s, "D");
            AppState.$initclass();
            AppState.zeroOn = hasQueryParam(s, "0");
            AppState.$initclass();
            AppState.altLayout = hasQueryParam(s, "a");
            AppState.$initclass();
            // Unlike the select fields, encoding, the paddings, maxChars and listLimit are
            // reassigned on every submission. The second argument is the fallback passed to
            // parseInt.
            AppState.encoding = AppState.parseInt(getQueryParam(s, "e"), 10);
            AppState.$initclass();
            AppState.keyOn = hasQueryParam(s, "k");
            AppState.$initclass();
            AppState.zoomOn = hasQueryParam(s, "z");
            AppState.$initclass();
            AppState.paddingA = AppState.parseInt(getQueryParam(s, "1"), 120);
            AppState.$initclass();
            AppState.paddingB = AppState.parseInt(getQueryParam(s, "2"), 100);

            AppState.$initclass();
            AppState.autoScale = hasQueryParam(s, "y");
            AppState.$initclass();
            AppState.vibrate = hasQueryParam(s, "v");
            AppState.$initclass();
            AppState.bookmarkOn = hasQueryParam(s, "b");
            // Turning the bookmark option on forces scaling on and clears scaledDefault. In this
            // method, turning it off afterwards restores scaled from that cleared default, so
            // scaled ends up false.
            if (AppState.bookmarkOn) {
                BrowserCanvas.$initclass();
                BrowserCanvas.scaled = true;
                BrowserCanvas.$initclass();
                BrowserCanvas.scaledDefault = false;
                BrowserCanvas.$initclass();
                BrowserCanvas.smoothing = false;
            } else {
                BrowserCanvas.$initclass();
                boolean scaledDefault = BrowserCanvas.scaledDefault;
                BrowserCanvas.$initclass();
                BrowserCanvas.scaled = scaledDefault;
            }

            AppState.$initclass();
            AppState.spinnerOn = hasQueryParam(s, "s");
            AppState.$initclass();
            AppState.fileMode = hasQueryParam(s, "f") ? 2 : 1;
            AppState.$initclass();
            AppState.fastOn = hasQueryParam(s, "F");
            this.state.refreshCanvas();
            AppState.$initclass();
            AppState.verboseLog = hasQueryParam(s, "V");
            if ((value = getQueryParam(s, "r")) != null) {
                // The fallback 0 is one of the four listed angles.
                int rotation = AppState.parseInt(value, 0);
                BrowserCanvas.$initclass();
                // Redraw happens only when the rotation actually changes. Invert and grayscale
                // below follow the same rule.
                if (rotation != BrowserCanvas.rotation) {
                    BrowserCanvas.$initclass();
                    BrowserCanvas.rotation = rotation;
                    this.state.redraw();
                }
            }

            BrowserCanvas.$initclass();
            boolean wasInverted = BrowserCanvas.invertColors;
            boolean inverted = hasQueryParam(s, "I");
            BrowserCanvas.$initclass();
            BrowserCanvas.invertColors = inverted;
            if (inverted != wasInverted) this.state.redraw();
            BrowserCanvas.$initclass();
            boolean wasGray = BrowserCanvas.grayscale;
            boolean gray = hasQueryParam(s, "R");
            BrowserCanvas.$initclass();
            BrowserCanvas.grayscale = gray;
            if (gray != wasGray) this.state.redraw();

            AppState.$initclass();
            AppState.dimmed = hasQueryParam(s, "d");
            AppState.$initclass();
            AppState.flag6 = hasQueryParam(s, "6");
            AppState.$initclass();
            AppState.flag7 = hasQueryParam(s, "7");
            AppState.$initclass();
            AppState.flag8 = hasQueryParam(s, "8");
            AppState.$initclass();
            AppState.openNew = hasQueryParam(s, "o");
            AppState.$initclass();
            AppState.cacheOn = hasQueryParam(s, "c");
            if ((value = getQueryParam(s, "B")) != null) {
                AppState.$initclass();
                AppState.barSize = AppState.parseInt(value, 10);
            }
            AppState.$initclass();
            AppState.twoCol = hasQueryParam(s, "2");
            if ((value = getQueryParam(s, "L")) != null) {
                AppState.$initclass();
                AppState.lineLimit = AppState.parseInt(value, 100);
            }
            AppState.$initclass();
            AppState.echoOn = hasQueryParam(s, "E");
            AppState.$initclass();
            AppState.jumpOn = hasQueryParam(s, "j");
            AppState.$initclass();
            AppState.maxChars = AppState.scaleValue(AppState.parseInt(getQueryParam(s, "m"), 25));
            AppState.$initclass();
            AppState.listLimit = AppState.clampRange(AppState.scaleValue(AppState.parseInt(getQueryParam(s, "l"), 32)), 16);

            String widthValue;
            String heightValue;
            // Width and height are applied only when both keys are present. Zero stands for the
            // default size, as the render branch shows. With a default width of 240, a submitted
            // width of 200 stores 0, and the height check then resets both dimensions to 0.
            if ((widthValue = getQueryParam(s, "w")) != null &&
                (heightValue = getQueryParam(s, "h")) != null) {
                int width;
                if ((width = AppState.scaleValue(AppState.parseInt(widthValue, 0))) > BrowserCanvas.defaultWidth()) this.state.canvasWidth = width;
                else this.state.canvasWidth = 0;
                int height;
                // A custom height is kept only if it exceeds the default height and a custom width
                // was kept. Otherwise both reset to 0, so the canvas never holds a custom size in
                // one direction only.
                if ((height = AppState.scaleValue(AppState.parseInt(heightValue, 0))) > BrowserCanvas.defaultHeight() && this.state.canvasWidth != 0) {
                    this.state.canvasHeight = height;
                } else {
                    this.state.canvasWidth = 0;
                    this.state.canvasHeight = 0;
                }
                this.state.redraw();
            }
            // These calls run only after every field has been assigned from the submission.
            AppState.syncFlags();
            AppState.syncTimers();
            AppState.saveConfig();
            AppState.applyDisplay();
            AppState.saveState();
            AppState.rebuildCache();
            AppState.$initclass();
            this.state.setEnabled(AppState.altLayout);
            this.state2.repaint(false);
        }
        return null;
    }

    /**
     * Builds the interval page, with a timeout choice and an auto-scroll box, or applies its
     * submission and returns null.
     */
    private Form2 buildIntervalForm() {
        this.fontMode = 2;
        AppState.$initclass();
        this.cachedPanel = AppState.mainPanel;
        AppState.$initclass();
        this.cachedCommand = AppState.rightCommand;
        this.pageDirty = true;
        String s;
        if ((s = this.getPath()) == null) {
            this.beginPage(189, 28786);

            this.writeLabeledSection(AppState.id2text(189), null);
            this.writeLabel(AppState.id2text(190) + "[" + AppState.id2text(192) + "]", 0);
            this.writeByte(115);
            this.writeUtf("t");
            this.writeByte(0);
            this.writeShortValue((short)36);
            // Steps of 5 from 5 to 180 give 36 options, matching the count written before the
            // loop.
            for (int i = 5; i <= 180; i += 5) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(i));
                this.writeUtf(String.valueOf(i));
                this.writeByte((i == this.state2.pageTimeout) ? 1 : 0);
            }
            this.writeByte(86);
            this.writeCheckbox("a", 191, this.state2.autoScroll);
            return this.finishPage();
        } else {
            String value;
            if ((value = getQueryParam(s, "t")) != null) {
                // The same parsed value goes to both the page timeout and the stored setting. The
                // fallback 87 is not a multiple of 5, so no option in the 5..180 list is
                // preselected when it is used.
                int timeout = this.state2.pageTimeout = AppState.parseInt(value, 87);
                AppState.$initclass();
                AppState.timeoutSetting = timeout;
            }
            this.state2.autoScroll = hasQueryParam(s, "a");
            this.state2.repaint(false);
            // This runs after autoScroll has been updated from the submission, so the new value is
            // applied.
            this.state2.applyAutoScroll(this.state2.autoScroll);
            AppState.$initclass();
            // This is marked as set on every submission, even when no "t" value was sent.
            AppState.timeoutSet = true;
        }
        return null;
    }

    /**
     * Builds the bookmark selection list. It always returns a finished page, and with no bookmarks
     * that page holds no entries.
     */
    private Form2 buildSelectionMenu() {
        AppState.$initclass();
        // The list is created empty when absent, so the size and isEmpty checks below have a
        // vector to read.
        if (AppState.bookmarks == null) {
            Vector vector = new Vector(0);
            AppState.$initclass();
            AppState.bookmarks = vector;
        }
        AppState.reloadList(false, false);
        this.fontMode = 2;
        this.menuPage = true;
        AppState.$initclass();
        this.clientLevel = AppState.layoutArray[10];
        AppState.$initclass();
        this.fontSize = AppState.layoutArray[12];
        this.listStyle = 4;
        AppState.$initclass();
        this.cachedPanel = AppState.listPanel;
        AppState.$initclass();
        this.cachedCommand = AppState.rightCommand;
        this.beginPage(495, 0xf006);
        this.writeByte(66);
        AppState.$initclass();
        if (AppState.bookmarks != null) {
            AppState.$initclass();
            if (!AppState.bookmarks.isEmpty()) {
                // The size is re-read on every pass, so the loop bound follows the current vector.
                for (int i = 0; ; ++i) {
                    AppState.$initclass();
                    if (i >= AppState.bookmarks.size()) {
                        break;
                    }
                    // Each entry is addressed by its index, so the link stays valid only while the
                    // vector keeps the same order.
                    String path = new StringBuffer().append("setfac:///").append(i).toString();
                    StringBuffer buffer = new StringBuffer().append('\u00bb');
                    AppState.$initclass();
                    // Each element must be a String[] with at least one item; item 0 is shown
                    // after the » marker.
                    String s = buffer.append(((String[]) AppState.bookmarks.elementAt(i))[0]).toString();
                    // The selected entry is highlighted when its bookmark is a favorite.
                    int style;
                    AppState.$initclass();
                    if (i == AppState.currentSelected) {
                        AppState.$initclass();
                        if (AppState.currentBookmark != null) {
                            AppState.$initclass();
                            style = AppState.currentBookmark.isFavorite() ? 8 : 7;
                        } else {
                            style = 7;
                        }
                    } else {
                        style = 7;
                    }
                    this.writeEntry(path, s, style);
                    this.writeByte(66);
                }
                // Only a list with at least one bookmark marks the page dirty. The settings forms
                // mark it dirty unconditionally.
                this.pageDirty = true;
            }
        }
        return this.finishPage();
    }
}
