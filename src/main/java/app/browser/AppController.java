package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import runtime.BaseCanvas;
import runtime.CommandRouter;
import runtime.Dispatcher;
import runtime.TaskTimer;

/**
 * The browser's canvas and controller: draws the current page with its title, status line,
 * scroll bar and soft keys, turns keys and taps into page actions, opens internal pages and the
 * menu commands PageWriter does not build, shows dialogs and answers the lists and text boxes of
 * the other screens.
 */
public class AppController extends BaseCanvas implements CommandListener, Runnable {

    /** The JVM runs the static initialisers; callers call this before each use. */
    public static void $initclass() {
    }

    // ---- fonts ----
    /** Controls, soft keys and panels. */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /** Page text before a style is set; follows the font size setting. */
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // ---- commands of the lists and text boxes this controller listens to ----
    public static Command saveCommand = new Command(Globals.getText(159), Command.SCREEN, 1);
    public static Command applyCommand = new Command(Globals.getText(188), Command.SCREEN, 2);
    public static Command selectTextCommand = new Command(Globals.getText(181), Command.SCREEN, 2);
    public static Command translitCommand = new Command(Globals.getText(588), Command.SCREEN, 3);
    public static Command nextCommand = new Command(Globals.getText(308), Command.SCREEN, 4);
    public static Command prevCommand = new Command(Globals.getText(309), Command.SCREEN, 5);
    public static Command copyCommand = new Command(Globals.getText(173), Command.SCREEN, 6);
    public static Command pasteCommand = new Command(Globals.getText(306), Command.SCREEN, 7);
    public static Command clearCommand = new Command(Globals.getText(15), Command.SCREEN, 8);
    public static Command clipboardCommand = new Command(Globals.getText(587), Command.SCREEN, 9);
    public static Command upCommand = new Command(Globals.getText(33), Command.SCREEN, 10);
    public static Command downCommand = new Command(Globals.getText(4), Command.SCREEN, 11);
    public static Command homeCommand = new Command(Globals.getText(50), Command.SCREEN, 12);
    public static Command menuCommand = new Command(Globals.getText(61), Command.SCREEN, 3);
    public static Command moreCommand = new Command(Globals.getText(98), Command.SCREEN, 2);
    public static Command downloadQueueCommand = new Command(Globals.getText(484), Command.SCREEN, 2);
    public static Command selectCommand = new Command(Globals.getText(45), Command.OK, 1);

    // ---- soft keys put on pages by PageWriter (position 2 is the right key) ----
    public static SoftButton okCommand = new SoftButton(Globals.getText(18), Command.OK, 2);
    public static SoftButton closeCommand = new SoftButton(Globals.getText(559), Command.BACK, 1);
    public static SoftButton backAction = new SoftButton(Globals.getText(1), Command.BACK, 2);
    public static SoftButton goAction = new SoftButton(Globals.getText(525), Command.OK, 2);
    public static SoftButton browseAction = new SoftButton(Globals.getText(455), Command.OK, 2);
    public static SoftButton refreshAction = new SoftButton(Globals.getText(5), Command.SCREEN, 1);
    public static SoftButton listAction = new SoftButton(Globals.getText(61), Command.SCREEN, 1);
    public static SoftButton drivesPanel = new SoftButton(Globals.getText(161), Command.SCREEN, 1);
    public static SoftButton keysMenu = new SoftButton(Globals.getText(72), Command.SCREEN, 1);
    public static SoftButton defaultMenu = new SoftButton(Globals.getText(61), Command.SCREEN, 2);
    public static SoftButton defaultCommand = new SoftButton(Globals.getText(18), Command.OK, 1);
    public static SoftButton blankButton = new SoftButton("", Command.SCREEN, 1);
    /** Created by PageWriter when the find and replace forms are first built. */
    public static SoftButton findCommand;
    public static SoftButton replaceButton;
    /** A soft key that never reports a tap; none by default. */
    public static SoftButton excludedCommand;

    // ---- flags ----
    public static boolean refreshNeeded;
    public static boolean serverMode;
    /** Offline storage (page 29518): pages read from the server are kept in the page cache, listed on 53269. */
    public static boolean localMode;
    public static boolean inflateLocal;
    /** Each page keeps the response as the server sent it (PageWriter.rawResponse): for the page cache and Save. */
    public static boolean keepResponses = true;
    public static boolean finished;
    public static boolean barsHidden;
    public static boolean advancedMode = true;
    public static boolean progressShown;
    public static boolean progressWasShown;
    public static boolean grayscale;
    public static boolean invertColors;
    public static int rotation;
    public static boolean scaled;
    public static boolean scaledDefault;
    public static boolean smoothing;
    public static boolean active = true;
    public static boolean restoring;
    public static boolean restored;

    // ---- key bindings ----
    /**
     * The actions digit keys can be bound to: {command id, text id}, in the order of the menus.
     * Options 35 and 42 are the codes of '#' and '*', which stay unbound.
     */
    public static int[][] slotKeys = {
        {256, 61}, {292, 525}, {81, 43}, {98, 7}, {65, 50}, {87, 17}, {61440, 491}, {26221, 161},
        {272, 146}, {30574, 149}, {30563, 150}, {30579, 151}, {30561, 152}, {30576, 153}, {30568, 154},
        {273, 147}, {83, 33}, {82, 4}, {84, 5}, {28786, 155}, {77, 49}, {57600, 510}, {57601, 511},
        {274, 148}, {288, 156}, {289, 157}, {29556, 158}, {90, 8}, {29552, 159}, {27760, 160},
        {275, 37}, {29810, 162}, {25443, 163}, {53269, 578}, {21325, 9}, null, {74, 36},
        {29512, 30}, {522, 10}, {17457, 171}, {25202, 172}, {25452, 173}, null, {28535, 174},
        {22391, 456}, {27697, 175}, {30562, 176}, {29809, 177}, {29808, 178}, {28784, 179}, {28769, 180}
    };
    /** Option bound to digit key d, -1 for none. */
    public static int[] digitSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Option bound to '#' followed by digit key d. The shortcut list offers only the bound ones
     * for a change, so each starts bound: #0 start page, #1 bookmarks, #2 top, #3 recent pages,
     * #4 back, #5 reload, #6 forward, #7 find, #8 bottom, #9 new window.
     */
    public static int[] hashSlots = {4, 3, 21, 5, 16, 18, 17, 26, 22, 9};

    private static int canvasW;
    private static int canvasH;
    private static int screenW;
    private static int screenH;

    // ---- instance state ----
    public Dispatcher display;
    public Browser midlet;
    public TaskTimer timer;
    public BrowserPage currentPage;
    public BrowserPage[] pages;
    /** The page download screens are shown in. */
    public BrowserPage downloadPage;
    /** Document whose image was picked from the image list. */
    public PageWriter imageDocument;
    /** The page cache. */
    public PageCache history;
    /** Transfer panel drawn over the download or FTP screen of its page. */
    public ProgressPanel overlay;
    /** Store of the local mode. */
    public FileStore localStore;
    /** The select list of a form field being shown, with the field as its model. */
    public ChoiceList currentMenu;
    public int customWidth;
    public int customHeight;
    /** The off-screen image paintFiltered draws into, and its pixels; kept while the size stays. */
    private Image screenBuffer;
    private int[] screenPixels;
    /** True while paintFiltered draws the screen into screenBuffer. */
    private boolean filtering;

    // Key repeat and long press (ActionTask 2 and 12).
    public ActionTask repeatTask;
    public ActionTask hideTask;
    public ActionTask hintTask;
    public ActionTask holdTask;
    private ActionTask pressTask;
    public boolean pressPending;
    public int repeatKey;
    public long repeatStart;
    public long lastRepeatTime;
    public long lastRepaint;
    public long lastKeyTime = -1L;
    private int lastKey;
    public boolean armed;
    public boolean fastRepeat;
    public boolean wasFast;
    public boolean skipRepaint;
    public boolean longPress;
    public boolean leftDown;
    public boolean hintShown;
    public boolean upDown;
    public boolean navigating;
    public boolean navigatingBack;

    public boolean offline;
    public boolean busy;
    public boolean sliceMode;
    public boolean codeMode;
    public boolean keysChanged;
    public boolean needsRefresh;
    public boolean urgent;
    public boolean loadImagesChecked;
    public boolean imagesEnabled = true;
    public int savedSize = -1;
    public String promptText;
    public String promptDetail;
    public String smsNumber;
    public String smsText;
    public String smsMessage;

    private MenuScreen menuScreen;
    /** The file manager was opened to choose the download folder (17461). */
    private boolean pickFolder;
    /** What the text of a line box (editLine) is appended to. */
    private String inputTarget = "";
    private String progressLine;
    private String progressFooter;
    private int tick;
    private ActionTask tickTask;
    private boolean reloadOnRebuild;
    private int answer;
    private final Object answerLock = new Object();
    private Command yesCommand;
    private Command noCommand;
    private Alert question;
    /** The box asking for the access code, the page it guards (-1: the start) and a code just given. */
    private TextBox codeBox;
    private int lockedPage;
    private boolean codeGiven;

    public AppController(Browser midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        this.timer = new TaskTimer(18, 1);
        // The screen size is measured in full-screen mode; the setting decides the mode kept.
        setFullScreenMode(true);
        screenW = canvasW = getWidth();
        screenH = canvasH = getHeight();
        currentPage = new BrowserPage(this, 0);
        pages = new BrowserPage[] {currentPage};
        downloadPage = currentPage;
        // The download task: its folder for this phone, its queue and history as kept.
        Globals.downloadTask = new DownloadTask();
        applySettings();
    }

    /** First step on the UI thread: show the canvas and the start page. */
    public void run() {
        if (!askCode(-1)) {
            display.setCurrent(this);
        }
        if (tickTask == null) {
            // Busy animation and view updates while loading (ActionTask 3).
            tickTask = new ActionTask(3);
            timer.schedule(tickTask, 250L, 250L);
        }
        startCache();
        if (currentPage.writer == null && currentPage.loadingWriter == null) {
            Globals.$initclass();
            currentPage.showPage(Globals.homeUrl, false, true, null, null);
        }
        repaint();
    }

    /**
     * With offline storage on, the page cache runs: it registers itself as history
     * (Globals.registerCache) and opens its index in the storage folder. A running one reads the
     * index of the folder now set.
     */
    public final void startCache() {
        if (history != null) {
            history.clear(false);
        } else if (localMode) {
            Globals.startThread(new PageCache());
        }
    }

    /** A page read from the server goes into the page cache while offline storage is on. */
    public final void cachePage(PageWriter source) {
        if (localMode && history != null && source.rawResponse != null && source.rawResponse.size() > 0) {
            history.cachePage(source);
        }
    }

    /** Stops loads and timers before the MIDlet is destroyed. */
    public void release() {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                pages[i].stopLoading(false);
            }
        }
        timer.cancel();
    }

    // ---- geometry ----

    public static int canvasWidth() {
        return canvasW;
    }

    public static int getBottom() {
        return canvasH;
    }

    /** Width of the whole screen, reported to the server when no width is set. */
    public static int screenWidth() {
        return screenW;
    }

    public static int screenHeight() {
        return screenH;
    }

    private int titleHeight() {
        Globals.$initclass();
        return Globals.showTitle && !barsHidden ? Globals.fontHeight(titleFont, true) + 2 : 0;
    }

    private int statusHeight() {
        Globals.$initclass();
        // The progress of a file operation shows in the status line, if need be without it.
        return (Globals.statusBar || progressLine != null) && !barsHidden ? Globals.fontHeight(smallFont, true) + 2 : 0;
    }

    private int softKeyHeight() {
        return Globals.fontHeight(font, true) + 4;
    }

    /** Places the pages' views between the title and the status line. */
    public final void updateGeometry() {
        // Turned a quarter (advanced settings), the screen is drawn on its side.
        boolean turned = rotation == 90 || rotation == 270;
        canvasW = turned ? getHeight() : getWidth();
        canvasH = turned ? getWidth() : getHeight();
        Globals.$initclass();
        int top = titleHeight();
        Globals.softKeyBar.height = softKeyHeight();
        int height = canvasH - top - statusHeight() - Globals.softKeyBar.height;
        for (int i = 0; i < pages.length; i++) {
            BrowserPage page = pages[i];
            if (page != null) {
                page.viewX = 0;
                page.viewY = top;
                page.viewWidth = customWidth != 0 ? customWidth : canvasW;
                page.viewHeight = height;
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        updateGeometry();
        repaint();
    }

    protected void showNotify() {
        Globals.$initclass();
        setFullScreenMode(Globals.fullScreen);
        updateGeometry();
    }

    // ---- painting ----

    protected void paint(Graphics g) {
        BrowserPage page = currentPage;
        if (needsRefresh || refreshNeeded) {
            needsRefresh = false;
            refreshNeeded = false;
            updateGeometry();
            page.needsLayout = true;
        }
        Globals.$initclass();
        if (!filtering && (rotation != 0 || invertColors || grayscale || Globals.dimmed)) {
            paintFiltered(g);
            return;
        }
        int w = canvasW;
        int h = canvasH;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        page.paint(g);
        Globals.$initclass();
        if (Globals.showScrollbar) {
            page.paintScrollBar(g, w - Math.max(Globals.reservedWidth, 3), Math.max(Globals.reservedWidth, 3));
        }
        int id = overlay != null && overlay.owner == page && page.writer != null ? Globals.pageIdOf(page.writer.getUrl()) : -1;
        if (id == 17456 || id == 61456) {
            // The transfer panel covers the download or FTP screen it was started from.
            overlay.paint(g, page.viewHeight);
        }
        paintTitle(g, page, w);
        paintStatus(g, page, w);
        paintSoftKeys(g, page, w, h);
        lastRepaint = System.currentTimeMillis();
    }

    /**
     * The display settings of the advanced form: the screen is drawn off screen, its colours
     * inverted, made grey or dimmed, and it is turned by the rotation.
     */
    private void paintFiltered(Graphics g) {
        int w = canvasW;
        int h = canvasH;
        if (screenBuffer == null || screenBuffer.getWidth() != w || screenBuffer.getHeight() != h) {
            screenBuffer = Image.createImage(w, h);
            screenPixels = new int[w * h];
        }
        filtering = true;
        try {
            paint(screenBuffer.getGraphics());
            int[] rgb = screenPixels;
            screenBuffer.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                int c = rgb[i];
                if (invertColors) {
                    c ^= 0xFFFFFF;
                }
                if (grayscale) {
                    int y = ((c >> 16 & 0xFF) * 77 + (c >> 8 & 0xFF) * 151 + (c & 0xFF) * 28) >> 8;
                    c = y << 16 | y << 8 | y;
                }
                if (Globals.dimmed) {
                    c = c >> 1 & 0x7F7F7F;
                }
                rgb[i] = c;
            }
            Image screen = Image.createRGBImage(rgb, w, h, false);
            int turn = rotation == 90 ? Sprite.TRANS_ROT90 : rotation == 180 ? Sprite.TRANS_ROT180 : rotation == 270 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
            g.drawRegion(screen, 0, 0, w, h, turn, 0, 0, Graphics.TOP | Graphics.LEFT);
        } finally {
            filtering = false;
        }
    }

    private void paintTitle(Graphics g, BrowserPage page, int w) {
        int height = titleHeight();
        if (height == 0) {
            return;
        }
        Globals.$initclass();
        g.setColor(Globals.colors[7]);
        g.fillRect(0, 0, w, height);
        String title = null;
        PageWriter shown = page.writer;
        if (shown != null) {
            title = shown.label != null && shown.label.length() != 0 ? shown.label : shown.getTitleWithProgress(true);
            if (title == null && Globals.pageIdOf(shown.getUrl()) == -1) {
                title = shown.getUrl();
            }
        }
        int right = w - 2;
        if (page.busy) {
            // A small bar moving from side to side while the page loads.
            int slot = tick % 8;
            int size = height - 6;
            right = w - 4 - size * 2;
            g.setColor(Globals.colors[6]);
            g.fillRect(right + 2 + (slot < 4 ? slot : 8 - slot) * size / 4, 3, size, size);
        }
        if (title != null) {
            g.setColor(Globals.colors[6]);
            Globals.drawText(g, titleFont, Globals.fitText(titleFont, title, right - 2, true, true), 2, 1, Graphics.TOP | Graphics.LEFT, Globals.colors[7], true);
        }
    }

    private void paintStatus(Graphics g, BrowserPage page, int w) {
        int height = statusHeight();
        if (height == 0) {
            return;
        }
        int y = page.viewY + page.viewHeight;
        g.setColor(0xE6E6E6);
        g.fillRect(0, y, w, height);
        g.setColor(0xAAAAAA);
        g.drawLine(0, y, w, y);
        String text = null;
        PageWriter shown = page.writer;
        if (progressLine != null) {
            text = progressFooter != null && progressFooter.length() != 0 ? progressLine + ' ' + progressFooter : progressLine;
        } else if (page.busy && page.loadingWriter != null) {
            String url = page.loadingWriter.getUrl();
            int percent = page.loadingWriter.getProgressPercent();
            text = (percent > 0 ? percent + "% " : "") + (url != null ? url : "");
        } else if (shown != null && page.focusedItemIndex >= 0 && shown.getByte(page.focusedItemIndex - 1) != (byte) 0xA0) {
            // The target of the focused link; section headings (byte 160) have none to show.
            text = shown.getString(page.focusedItemIndex);
        }
        if (text != null) {
            g.setColor(0);
            Globals.drawText(g, smallFont, Globals.fitText(smallFont, text, w - 4, true, true), 2, y + 1, Graphics.TOP | Graphics.LEFT, 0xE6E6E6, true);
        }
    }

    private void paintSoftKeys(Graphics g, BrowserPage page, int w, int h) {
        Globals.$initclass();
        int height = Globals.softKeyBar.height;
        SoftButton left = leftKey(page);
        SoftButton right = rightKey(page);
        Globals.softKeyBar.content = page.writer;
        int y = h - height;
        g.setColor(Globals.colors[7]);
        g.fillRect(0, y, w, height);
        g.setColor(Globals.colors[6]);
        if (left != null) {
            Globals.drawText(g, font, left.getLabel(), 2, y + 2, Graphics.TOP | Graphics.LEFT, Globals.colors[7], true);
        }
        if (right != null) {
            Globals.drawText(g, font, right.getLabel(), w - 2, y + 2, Graphics.TOP | Graphics.RIGHT, Globals.colors[7], true);
        }
    }

    /** Left soft key of a page: the document's, else OK on a menu and the menu key elsewhere. */
    private SoftButton leftKey(BrowserPage page) {
        PageWriter shown = page.writer;
        Globals.$initclass();
        if (shown != null && shown.leftSoftKey != null) {
            return shown.leftSoftKey;
        }
        // Only the menu builder (PageWriter.startMenuPage) sets menuPage.
        return shown != null && shown.menuPage ? defaultCommand : Globals.cmdMenu;
    }

    private SoftButton rightKey(BrowserPage page) {
        PageWriter shown = page.writer;
        Globals.$initclass();
        return shown != null && shown.rightSoftKey != null ? shown.rightSoftKey : Globals.cmdBack;
    }

    /**
     * Framed panel over the page (the media viewer's), its body drawn anew on every paint;
     * freshBackground tells that the background under it was just drawn.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, boolean framed, boolean freshBackground) {
        Globals.$initclass();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        if (framed) {
            g.setColor(Globals.colors[7]);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    // ---- keys ----

    public final int keyToGameAction(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public final int keyToAction(int keyCode) {
        if (keyCode == Canvas.KEY_STAR) {
            return Canvas.KEY_STAR;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        }
        return keyToGameAction(keyCode);
    }

    /** On a screen turned by the rotation setting the arrows move as the screen shows them. */
    private static int turned(int action) {
        int[] arrows = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
        for (int i = 0; i < 4; i++) {
            if (arrows[i] == action) {
                return arrows[(i + 4 - rotation / 90) % 4];
            }
        }
        return action;
    }

    /** A point of the turned screen in the coordinates the screen is drawn in. */
    private static int[] turned(int x, int y) {
        return rotation == 90 ? new int[] {y, canvasH - 1 - x} : rotation == 180 ? new int[] {canvasW - 1 - x, canvasH - 1 - y}
                : rotation == 270 ? new int[] {canvasW - 1 - y, x} : new int[] {x, y};
    }

    /** Digit keys act as digits unless the setting keeps 2, 4, 5, 6 and 8 for moving. */
    private boolean isDigit(int keyCode) {
        Globals.$initclass();
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !(Globals.restrictDigits && "24568".indexOf(keyCode) != -1);
    }

    public void handleKeyPress(int keyCode) {
        Globals.noteUserActivity();
        long now = System.currentTimeMillis();
        boolean combo = lastKeyTime != -1L && now - lastKeyTime < 1000L;
        int previous = lastKey;
        lastKey = keyCode;
        lastKeyTime = now;
        repeatKey = keyCode;
        repeatStart = now;
        lastRepeatTime = now;
        pressPending = true;
        armed = true;
        longPress = false;
        int action = isDigit(keyCode) ? 0 : turned(keyToGameAction(keyCode));
        fastRepeat = action == Canvas.UP || action == Canvas.DOWN;
        if (repeatTask == null) {
            repeatTask = new ActionTask(2);
            timer.schedule(repeatTask, 50L, 50L);
        }
        if (combo && (previous == Canvas.KEY_POUND || previous == Canvas.KEY_STAR)) {
            lastKeyTime = -1L;
            if (keyCombination(previous, keyCode, action)) {
                return;
            }
        }
        if (action == Canvas.FIRE && keyCode != -6 && keyCode != -7) {
            // Fire acts on release; held long it opens the context menu instead.
            pressTask = new ActionTask(12);
            Globals.$initclass();
            timer.schedule(pressTask, Math.max(Globals.holdDelayMs, 500));
            return;
        }
        keyAction(keyCode, action);
    }

    /** Two-key shortcuts: "#,#", "*,*", "*,#", "#,*", "#,fire" and '#' with a digit. */
    private boolean keyCombination(int first, int second, int action) {
        if (first == Canvas.KEY_POUND && second == Canvas.KEY_POUND) {
            showScreen(83);
        } else if (first == Canvas.KEY_STAR && second == Canvas.KEY_STAR) {
            showScreen(256);
        } else if (first == Canvas.KEY_STAR && second == Canvas.KEY_POUND) {
            showScreen(30568);
        } else if (first == Canvas.KEY_POUND && second == Canvas.KEY_STAR) {
            showScreen(30576);
        } else if (first == Canvas.KEY_POUND && action == Canvas.FIRE) {
            showScreen(30579);
        } else if (first == Canvas.KEY_POUND && isDigit(second)) {
            runSlot(findSlot(second, true));
        } else {
            return false;
        }
        return true;
    }

    private void keyAction(int keyCode, int action) {
        BrowserPage page = currentPage;
        if (keyCode == -6) {
            softKey(leftKey(page));
        } else if (keyCode == -7) {
            softKey(rightKey(page));
        } else if (isDigit(keyCode)) {
            int target = page.accessKey((char) keyCode);
            if (target != -1) {
                page.focusedItemIndex = target;
                page.activate();
            } else {
                runSlot(findSlot(keyCode, false));
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            page.moveFocus(action == Canvas.DOWN);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            page.page(action == Canvas.RIGHT);
        }
        repaint();
    }

    public void handleKeyRelease(int keyCode) {
        pressPending = false;
        if (pressTask != null) {
            pressTask.cancel();
            pressTask = null;
            if (!longPress && keyCode == repeatKey) {
                currentPage.activate();
                repaint();
            }
        }
        longPress = false;
    }

    /** A held key repeats its action (ActionTask 2). */
    public final void onRepeat(final int keyCode, int heldMs) {
        final int action = isDigit(keyCode) ? 0 : turned(keyToGameAction(keyCode));
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            display.callSerially(new Runnable() {
                public void run() {
                    keyAction(keyCode, action);
                }
            });
        }
    }

    /** Long press (ActionTask 12): fire held opens the context menu of the item (ActionTask 25). */
    public final void setHeld(boolean held) {
        if (held && pressTask != null) {
            pressTask = null;
            display.callSerially(new ActionTask(25));
        }
    }

    // ---- pointer ----

    protected void pointerPressed(int x, int y) {
        int[] point = turned(x, y);
        x = point[0];
        y = point[1];
        BrowserPage page = currentPage;
        SoftButton left = leftKey(page);
        SoftButton right = rightKey(page);
        if (y >= canvasH - Globals.softKeyBar.height) {
            if (left != null && left.contains(x, y)) {
                softKey(left);
            } else if (right != null && right.contains(x, y)) {
                softKey(right);
            }
            return;
        }
        cancelHoldTask();
        holdTask = new ActionTask(25);
        timer.schedule(holdTask, 1000L);
        int target = itemAt(page, x, y);
        if (target != -1) {
            page.focusedItemIndex = target;
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        int[] point = turned(x, y);
        x = point[0];
        y = point[1];
        if (holdTask != null) {
            cancelHoldTask();
            BrowserPage page = currentPage;
            int target = itemAt(page, x, y);
            if (target != -1 && target == page.focusedItemIndex) {
                page.activate();
            }
        }
    }

    public final void cancelHoldTask() {
        if (holdTask != null) {
            holdTask.cancel();
            holdTask = null;
        }
    }

    /** The link or field on the line under a tap, nearest to its start; -1 for none. */
    private int itemAt(BrowserPage page, int x, int y) {
        PageWriter shown = page.writer;
        if (shown == null || shown.data == null || shown.lineBottoms == null || y < page.viewY || y >= page.viewY + page.viewHeight) {
            return -1;
        }
        int line = BrowserPage.lineAt(shown, y - page.viewY + page.scrollY);
        int position = shown.nextAnchor(line > 0 ? shown.lineStarts[line] - 1 : -1, false, false);
        return position != -1 && shown.lineIndexOf(position) <= line ? position : -1;
    }

    // ---- soft keys ----

    private static boolean isBackType(SoftButton key) {
        int type = key.getCommandType();
        return type == Command.BACK || type == Command.CANCEL || type == Command.STOP || type == Command.EXIT;
    }

    /** Runs a soft key of the current page. */
    private void softKey(SoftButton key) {
        BrowserPage page = currentPage;
        PageWriter shown = page.writer;
        if (key == null || key == blankButton) {
            return;
        }
        Globals.$initclass();
        int id = shown != null ? Globals.pageIdOf(shown.getUrl()) : -1;
        if (Globals.fileOperation != null) {
            // A copy, move or delete is running: any soft key cancels it.
            Globals.fileOperation.cancelled = true;
        } else if (id == 17456 && Globals.downloading) {
            // So does either key of the download screen while a download runs.
            Globals.downloadTask.abortDownload(false);
        } else if (key == Globals.menuAction || id == 17456 && key == goAction) {
            // The download menu, from the download form and the download screen.
            showScreen(261);
        } else if (id == 17462 && key == listAction) {
            // The menu of the address whose headers are shown: download it, or ask again.
            showScreen(260);
        } else if (id == 61456 && Globals.ftpClient != null && Globals.ftpClient.state == 2) {
            // So does any soft key of the FTP screen for the transfer shown on it.
            Globals.ftpClient.cancelled = true;
        } else if (id == 61456 && key == goAction) {
            showScreen(61441);
        } else if (id == 61446 && key == defaultMenu) {
            // The menu of the FTP server list.
            showScreen(61447);
        } else if (key == Globals.cmdMenu || key == listAction || key == defaultMenu) {
            // The bookmark and favourite lists, the history of cached pages and the file lists
            // have their own menus.
            showScreen(shown == null ? 256 : shown.bookmarksPage || shown.notesPage ? 257 : shown.historyPage ? 297 : isFtpList() || isFileList() ? 258 : 256);
        } else if (key == Globals.infoCommand) {
            // The page info's menu: its address, its cached copy.
            showScreen(298);
        } else if (key == Globals.cmdHome || key == Globals.homeAction) {
            page.showPage(Globals.homeUrl, false, true, null, null);
        } else if (key == Globals.menuButton) {
            // The menu of the text view.
            showScreen(262);
        } else if (key == keysMenu) {
            menuScreen().showCodeList();
        } else if (key == refreshAction) {
            page.reload();
        } else if (key == Globals.cmdNext) {
            showScreen(516);
        } else if (id >= 512 && id <= 525) {
            confirmation(page, shown, id, key == shown.leftSoftKey);
        } else if (isBackType(key)) {
            page.goBack(false);
        } else {
            select(page);
        }
        repaint();
    }

    /**
     * The left key of a confirmation page (512 to 525) carries out what its opener asked for, the
     * other one only goes back. The opener gives the page its texts as the query "first\0second".
     */
    private void confirmation(BrowserPage page, PageWriter shown, int id, boolean accept) {
        if (!accept) {
            page.goBack(false);
        } else if (id == 522) {
            Globals.quit();
        } else if (id == 516) {
            ActionTask request = new ActionTask(7);
            request.confirmed = true;
            request.run();
            page.goBack(false);
        } else if (id == 517) {
            page.goBack(false);
            Globals.startThread(new SmsSender(this, smsNumber, smsMessage != null ? smsMessage : smsText, true));
        } else if (id == 520 || id == 513) {
            // Delete the focused or the marked files, in the FTP browser on the server.
            page.goBack(false);
            if (isFtpList()) {
                ftpJob(page, 2, null, null);
            } else {
                new FileOperation(Globals.fileSelection, false).start(page);
            }
        } else if (id == 524 || id == 525) {
            // The cached page the page info is about (524) or the history entry focused (525); with
            // no entry focused, all of them.
            String key = shown.cacheRecordKey;
            Object[] entry = key != null ? history.findEntry(key) : null;
            if (key == null) {
                history.clear(true);
            } else if (entry != null) {
                history.removePage((String) entry[1], (String) entry[2], true);
            } else {
                history.removePage(key, null, true);
            }
            page.goBack(true);
        } else if (shown.items != null && shown.items.length != 0 && shown.items[0] != null) {
            // 515's remember box: the page keeps its state (Globals.rememberOption).
            page.showPage(shown.getUrl() + (shown.items[0].checked ? "?r" : "?"), false, false, null, null);
            page.goBack(false);
        } else {
            page.goBack(false);
        }
    }

    /** OK: follows the focused link, else sends the form of the focused field or the page's first form. */
    private void select(BrowserPage page) {
        PageWriter shown = page.writer;
        if (shown == null) {
            return;
        }
        FormField field = page.focusedField();
        if (field == null && page.focusedItemIndex >= 0) {
            page.activate();
            return;
        }
        if (field == null && shown.items != null && shown.items.length != 0) {
            field = shown.items[0];
        }
        if (field != null && field.action != null) {
            page.submit(field, null);
        }
    }

    // ---- internal pages and commands ----

    /** Opens internal screen id in the current page; the canvas comes to the front when it shows something new. */
    public final void showScreen(int id) {
        Globals.$initclass();
        BrowserPage page = currentPage;
        PageWriter before = page.writer;
        page.showPage(Globals.internalUrl(id), false, true, null, null);
        // A notice shown while the page was built (replace count) stays in front of it.
        if ((page.writer != before || page.isLoading()) && !Globals.alertPending) {
            Globals.showScreen(this);
        }
    }

    /** Reopens page (after a change that needs a new layout), leaving the menus over it. */
    public final void open(BrowserPage page) {
        currentPage = page;
        page.leaveMenus(false);
        page.reload();
        repaint();
    }

    /** Shows page on the canvas again; reload builds it anew. */
    public final void showPage(boolean reload, BrowserPage page) {
        currentPage = page;
        if (reload) {
            page.reload();
        }
        Globals.showScreen(this);
        repaint();
    }

    /**
     * Handles an address before a page loads it: the menu commands PageWriter has no page for and
     * the addresses of other schemes. True when nothing is left to load.
     */
    final boolean dispatch(BrowserPage page, String url, String extra) {
        Globals.$initclass();
        int id = Globals.pageIdOf(url);
        PageWriter shown = page.writer;
        if (id >= 256 && id <= 300 && shown != null && shown == page.underMenus() && !shown.bookmarksPage && !shown.notesPage) {
            // The first menu over a page: its focused link, unless it leads to an internal page,
            // is the one the link and list menus add to the bookmarks (27697).
            Object link = Globals.collectText(page.focusedItemIndex, shown, false, 64, null, false, false, false).elementAt(0);
            if (link instanceof String[] && Globals.pageIdOf(((String[]) link)[0]) == -1) {
                Globals.pendingName = ((String[]) link)[0];
                Globals.pendingValue = ((String[]) link)[1];
            }
        }
        // The check mark of "Load images" (menu 272) shows the page's own setting.
        loadImagesChecked = page.loadImages;
        if ((id == 21325 || id == 29512) && askCode(id)) {
            return true;
        }
        switch (id) {
            case 83:
                // The page is shown again first: an internal page is built about it.
                page.leaveMenus(true);
                page.goBack(false);
                return true;
            case 82:
                page.leaveMenus(true);
                page.goForward();
                return true;
            case 84:
                page.leaveMenus(true);
                page.reload();
                return true;
            case 81:
                page.leaveMenus(true);
                editLine(43, "http://", javax.microedition.lcdui.TextField.URL, "");
                return true;
            case 57600:
            case 57601:
                page.leaveMenus(true);
                page.scrollBy(0, id == 57600 ? -page.scrollY : Integer.MAX_VALUE >> 1, true);
                return true;
            case 28026:
                page.leaveMenus(true);
                display.setCurrent(null);
                return true;
            case 27760:
                // Send page: the SMS form, with the address of the page as its text.
                page.leaveMenus(true);
                smsText = page.writer.getUrl();
                showScreen(88);
                return true;
            case 29510:
                // Connection test: the server in use is asked on its own thread (ActionTask 9),
                // an alert tells whether it answers.
                Globals.startThread(new ActionTask(9));
                return true;
            case 25394:
                // Free memory now, then the system info shows it.
                System.gc();
                page.reload();
                return true;
            case 29512:
                page.leaveMenus(true);
                codeMode = true;
                menuScreen().showCodeList();
                return true;
            case 17235:
                menuScreen().showColorList();
                return true;
            case 29520:
                // The search entry of the settings menu: the list of search engines to choose from.
                page.showPage(Globals.internalUrl(114), false, true, null, null);
                return true;
            case 28769:
                page.leaveMenus(true);
                menuScreen().showImageList();
                return true;
            case 29809:
            case 29808:
                page.leaveMenus(true);
                menuScreen().showForm(page, id == 29809, false, false);
                return true;
            case 43690:
            case 43691:
            case 25954:
                // Bookmark export (all, or the selected ones) and import: the folder or the file
                // is picked in the file manager, and 24889 in its menus takes it.
                StringUtils.current = new s.b.BookmarkFilePick(id == 43691 ? 28 : 27);
                page.leaveMenus(false);
                showScreen(26221);
                return true;
            case 24889:
                if (StringUtils.current != null && Globals.fileList != null) {
                    StringUtils.current.pick(Globals.fileList.getPath(), page.focusedLink());
                }
                page.leaveMenus(true);
                return true;
            case 27699:
                page.leaveMenus(true);
                s.b.BookmarkFilePick.showLinks(page.writer);
                return true;
            case 28784:
                // View image (menu 289): the image picked in the image list, of the page shown.
                page.leaveMenus(true);
                imageDocument = page.writer;
                Globals.navigate(12);
                return true;
            case 30568:
                // Load images: the page is loaded again with or without them.
                page.leaveMenus(true);
                page.loadImages = !page.loadImages;
                page.reload();
                return true;
            case 30574: {
                // New window, opened at the start page.
                page.leaveMenus(true);
                BrowserPage[] more = new BrowserPage[pages.length + 1];
                System.arraycopy(pages, 0, more, 0, pages.length);
                more[pages.length] = new BrowserPage(this, pages.length);
                setPages(more, more[pages.length]);
                currentPage.showPage(Globals.homeUrl, false, true, null, null);
                return true;
            }
            case 30563:
            case 30561: {
                // Close this window, or all the others; the last one stays.
                page.leaveMenus(id == 30561 || pages.length == 1);
                if (pages.length == 1) {
                    return true;
                }
                BrowserPage[] kept = new BrowserPage[id == 30561 ? 1 : pages.length - 1];
                for (int i = 0, k = 0; i < pages.length; i++) {
                    if ((pages[i] == page) == (id == 30561)) {
                        kept[k++] = pages[i];
                    } else {
                        pages[i].stopLoading(false);
                    }
                }
                setPages(kept, kept[Math.min(page.slot, kept.length - 1)]);
                return true;
            }
            case 30579:
                // Next window: shown again as it was, or loaded again when its document was dropped.
                page.leaveMenus(true);
                setPages(pages, pages[(page.slot + 1) % pages.length]);
                new ActionTask(currentPage.writer == null ? 0 : 1).run();
                return true;
            case 53274:
            case 53275:
                // Edit the text of the text view (menu 299): all of it, or from the focused place on.
                page.leaveMenus(true);
                menuScreen().showForm(page, id == 53274, true, id == 53275);
                return true;
            case 53248:
                page.leaveMenus(true);
                saveText(page);
                return true;
            case 53252:
                page.leaveMenus(false);
                page.goBack(false);
                return true;
            case 30576:
                // Full screen: the title and status line give their room to the page, once the
                // key or menu has been handled (ActionTask 27).
                page.leaveMenus(true);
                Globals.pendingMode = barsHidden ? 0 : 1;
                timer.schedule(new ActionTask(27), 0L);
                return true;
            case 25443:
                // Clear cache (menu 275): the pages the cache keeps, and its index.
                page.leaveMenus(true);
                if (history != null) {
                    history.clear(true);
                }
                return true;
            case 29552:
                page.leaveMenus(true);
                savePage(page.writer);
                return true;
            case 26221:
                // The file manager, with its folder listed anew.
                page.leaveMenus(false);
                Globals.refreshList(Globals.fileList != null ? Globals.fileList.getPath() : "");
                page.showPage(Globals.internalUrl(26189), false, true, null, null);
                return true;
            case 26189:
                if (Globals.fileList == null) {
                    Globals.refreshList("");
                }
                return false;
            case 61440:
            case 61455:
                // FTP: the remote list while a session is open, else the server list.
                page.leaveMenus(false);
                page.showPage(Globals.internalUrl(FtpClient.connected ? 61441 : 61446), false, true, null, null);
                return true;
            case 61449:
            case 61450:
                // A new server, or the focused one edited: the form is built about the server list.
                page.leaveMenus(true);
                return false;
            case 61451:
                page.leaveMenus(true);
                int row = profileRow(page);
                if (row >= 0) {
                    Globals.ftpProfiles.removeElementAt(row);
                    if (Globals.selectedServerRow == row) {
                        Globals.selectedServerRow = -1;
                    } else if (Globals.selectedServerRow > row) {
                        Globals.selectedServerRow--;
                    }
                    Globals.profilesChanged = true;
                    Globals.saveProfiles();
                    page.reload();
                }
                return true;
            case 61453:
                page.leaveMenus(true);
                if (profileRow(page) >= 0) {
                    connect(page, profileRow(page));
                }
                return true;
            case 61443:
            case 61445:
                // Upload: the local file manager's marked entries, or its focused one, into the
                // folder focused in the FTP browser.
                page.leaveMenus(false);
                if (Globals.fileList != null) {
                    ftpJob(page, 3, selection(Globals.fileList, Globals.nonNull(Globals.saveTarget.path)), Globals.pathPrefix + Globals.uploadTarget.path);
                }
                return true;
            default:
                if (isFileList() && fileCommand(page, id, url, extra)) {
                    return true;
                }
                if (isFtpList() && ftpCommand(page, id, url)) {
                    return true;
                }
                if (listId() == 53269 && historyCommand(page, id)) {
                    return true;
                }
                if (!isFileList() && Globals.downloadTask != null && downloadCommand(page, id, extra)) {
                    return true;
                }
                break;
        }
        if (listCommand(page, id)) {
            return true;
        }
        if (id == -1) {
            if (shown != null && shown.notesPage && Globals.parseInt(url, -1) >= 0) {
                // A favourite (its row links to its place in the list): the file manager lists
                // its folder, or the folder of its file.
                String local = (String) ((Object[]) Globals.notes.records.elementAt(Globals.parseInt(url, -1)))[0];
                Globals.refreshList(Globals.getDirectory(local));
                page.showPage(Globals.internalUrl(26189), false, true, null, null);
                return true;
            }
            if (url.startsWith("setsrh:///")) {
                Globals.searchIndex = Globals.parseInt(url.substring(10), 0);
                Globals.saveConnectionSettings();
                page.goBack(false);
                return true;
            }
            if (url.startsWith(Globals.internalUrl(29798) + '\0')) {
                turnTextPage(page, url.endsWith(">>"));
                return true;
            }
            if (url.startsWith("tel:")) {
                page.writer.platformUrl = url;
                showScreen(516);
                return true;
            }
            if (url.startsWith("<imgs>")) {
                // "View list" of the page info: the images of the page it is about.
                page.goBack(false);
                menuScreen().showImageList();
                return true;
            }
            if (url.startsWith("setfac:///")) {
                // A row of the FTP server list: connect with it.
                connect(page, Globals.parseInt(url.substring(10), 0));
                return true;
            }
            if (history != null && history.findEntry(url) != null) {
                // An entry of the history: the page as the cache keeps it, read from its file.
                PageCache.$initclass();
                // Back in the history, its list opens at this entry.
                Globals.historyFocus = url;
                page.showPage("file:///" + PageCache.storageFolder + url, false, true, null, null);
                return true;
            }
            if (url.startsWith("goto:///")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The links and menu commands of the bookmark and favourite lists (menus 257 and 276) on the
     * entry focused under the menus; the list is shown again after them. False when the page under
     * the menus is no such list.
     */
    private boolean listCommand(BrowserPage page, int id) {
        PageWriter list = page.underMenus();
        BookmarkList form = list == null ? null : list.bookmarksPage ? Globals.bookmarks : list.notesPage ? Globals.notes : null;
        if (form == null) {
            return false;
        }
        int slot = list.anchorIndexOf(page.focusUnderMenus());
        // Read only for the list's own ids: another page's focus may lie past the list's rows.
        Object[] entry = id == 26210 || id == 26977 || id == 26978 || id == 25197 ? form.entryAt(slot) : null;
        switch (id) {
            case 25700:
                // Up: the list of the folder above opens at the folder just left.
                String left = form.popName();
                if (form == Globals.bookmarks) {
                    Globals.bookmarksFocus = left;
                } else {
                    Globals.notesFocus = left;
                }
                break;
            case 26210:
                if (entry != null) {
                    form.currentPath += entry[1];
                }
                break;
            case 61488:
                page.leaveMenus(true);
                page.activate();
                return true;
            case 26977:
                // Shown on the start page, or not: links only, folders keep their type.
                if (entry != null && Globals.entryFlags(entry) < 2) {
                    entry[3] = new Byte((byte) (1 - Globals.entryFlags(entry)));
                    form.modified = true;
                }
                break;
            case 26978:
                if (entry != null) {
                    if (!form.currentPath.equals(form.selectionFolder)) {
                        form.clearSelection();
                    }
                    if (!form.selected.removeElement(entry)) {
                        form.selected.addElement(entry);
                    }
                    form.selectionFolder = form.currentPath;
                    form.hasSelection = !form.selected.isEmpty();
                }
                break;
            case 25197:
                // Move: the selected entries, or the focused one, wait for a folder to be chosen
                // with 25168 in the list's menu.
                if (!form.hasSelection && entry != null) {
                    form.clearSelection();
                    form.selected.addElement(entry);
                    form.selectionFolder = form.currentPath;
                    form.hasSelection = true;
                }
                form.moving = form.hasSelection;
                break;
            case 25168:
                moveHere(form);
                break;
            case 100:
                form.deleteAt(slot);
                break;
            case 25203:
                sortEntries(form.records);
                form.modified = true;
                break;
            default:
                return false;
        }
        if (form.modified) {
            if (form == Globals.bookmarks) {
                Globals.saveBookmarks();
            } else {
                Globals.saveNotes();
            }
        }
        page.leaveMenus(false);
        page.showPage(Globals.internalUrl(form == Globals.bookmarks ? 98 : 53265), false, false, null, null);
        return true;
    }

    /** The entries waiting to be moved go to the folder shown; a folder takes what is in it along. */
    private static void moveHere(BookmarkList form) {
        for (int i = 0; i < form.selected.size(); i++) {
            Object[] entry = (Object[]) form.selected.elementAt(i);
            String from = (String) entry[4] + entry[1];
            if (Globals.entryFlags(entry) == 4) {
                // A folder cannot go into itself.
                if (form.currentPath.startsWith(from)) {
                    continue;
                }
                form.renamePrefix(from, form.currentPath + entry[1]);
            }
            entry[4] = form.currentPath;
            form.modified = true;
        }
        form.clearSelection();
        form.moving = false;
    }

    /** Sorts list records by title, folders first, ignoring case. */
    static void sortEntries(Vector entries) {
        for (int i = 1; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            int j = i;
            while (j > 0 && compareEntries((Object[]) entries.elementAt(j - 1), entry) > 0) {
                entries.setElementAt(entries.elementAt(j - 1), j);
                j--;
            }
            entries.setElementAt(entry, j);
        }
    }

    private static int compareEntries(Object[] a, Object[] b) {
        boolean folderA = Globals.entryFlags(a) == 4;
        if (folderA != (Globals.entryFlags(b) == 4)) {
            return folderA ? -1 : 1;
        }
        return Globals.toLower((String) a[1]).compareTo(Globals.toLower((String) b[1]));
    }

    // ---- downloads: the form (17457, 17458), its menus (260, 261, 288) and the queue ----

    /**
     * The download entries of the menus. A link of the page (menu 288) or the address shown (260)
     * is taken into the download task first; the form's own entries (menu 261, opened by its left
     * soft key) send the form. True when nothing is left to load.
     */
    private boolean downloadCommand(BrowserPage page, int id, String extra) {
        DownloadTask task = Globals.downloadTask;
        String pageUrl = page.underMenus() != null ? page.underMenus().getUrl() : null;
        String link = Globals.getCurrentUrl(false);
        switch (id) {
            case 17457:
            case 25202:
            case 53263:
                // Download (the form), Link info (the headers) or Add to queue for the focused link.
                if (link != null && link.startsWith("http")) {
                    task.addDownload(link, "", Globals.pageIdOf(pageUrl) == -1 ? pageUrl : "", id == 53263 ? DownloadTask.makeSavePath(link) : "", id == 53263);
                }
                if (id == 17457) {
                    return false;
                }
                if (id == 25202) {
                    Globals.startDownload(1);
                } else {
                    page.leaveMenus(true);
                }
                return true;
            case 17458:
                // The form is sent: a download started from it shows its progress (ProgressPanel, 17456).
                if (extra != null && !DownloadTask.addToQueue && !PageWriter.pending) {
                    DownloadTask.confirmed = true;
                }
                return false;
            case 17461:
                // "Save to" of the form: the download folder is chosen in the file manager (53260).
                if (Globals.pageIdOf(pageUrl) != 17457 && Globals.pageIdOf(pageUrl) != 17458) {
                    return false;
                }
                pickFolder = true;
                // fall through
            case 17459:
                page.leaveMenus(false);
                Globals.refreshList(Globals.defaultDir);
                page.showPage(Globals.internalUrl(26189), false, true, null, null);
                return true;
            case 17464:
            case 17465:
            case 17468:
            case 17469:
                page.leaveMenus(true);
                DownloadTask.addToQueue = id == 17465;
                PageWriter.pending = id == 17468;
                PageWriter form = page.writer;
                int formId = form != null ? Globals.pageIdOf(form.getUrl()) : -1;
                if (formId != 17457 && formId != 17458 || form.items == null || form.items[0] == null) {
                    showScreen(17458);
                    return true;
                }
                for (int i = 0; id == 17469 && i < form.items.length && form.items[i] != null; i++) {
                    // Resume download: the form is sent with "Resume" chosen for an existing file.
                    if (form.items[i].kind == 'r' && "l".equals(form.items[i].name)) {
                        form.items[i].checked = "1".equals(form.items[i].value);
                    }
                }
                page.submit(form.items[0], null);
                return true;
            case 17466:
            case 17460:
                page.leaveMenus(true);
                task.showDownloadList(id == 17460, -1);
                return true;
            case 17467:
                page.leaveMenus(true);
                Globals.action(24);
                return true;
            default:
                return false;
        }
    }

    /** The open windows become list, current the one shown. */
    private void setPages(BrowserPage[] list, BrowserPage current) {
        for (int i = 0; i < list.length; i++) {
            list[i].slot = i;
        }
        pages = list;
        currentPage = current;
        updateGeometry();
        repaint();
    }

    // ---- the text view of a file (30323): its pages, the menu 262, saving ----

    /**
     * Opens the local file path (without "file:///") as text in the text view of page, in pages
     * of at most Globals.maxInputChars bytes (UTF-8); textPageLengths holds the length of each
     * page up to the one shown, and its "<<" and ">>" links (29798) turn the pages.
     */
    final void openText(BrowserPage page, String path) {
        Globals.$initclass();
        page.textFile = Globals.prepareFile(null);
        page.textFile.setPath(path);
        page.textTitle = StringUtils.baseName(path);
        page.hasTextFile = true;
        page.pagingMode = 2;
        page.pageOffset = 0;
        page.textPageLengths.removeAllElements();
        if (readText(page, true)) {
            showScreen(30323);
        }
    }

    /** Reads the page of the text file that starts at pageOffset; forward adds its length to textPageLengths. */
    private boolean readText(BrowserPage page, boolean forward) {
        byte[] data = page.textFile.readAll();
        if (data == null) {
            showError(Globals.getText(67) + ": " + page.textFile.getName());
            return false;
        }
        page.itemCount = data.length;
        int end = Math.min(data.length, page.pageOffset + Globals.maxInputChars);
        // A page ends on a whole UTF-8 character.
        while (end < data.length && end > page.pageOffset && (data[end] & 0xc0) == 0x80) {
            end--;
        }
        Integer length = new Integer(end - page.pageOffset);
        if (forward) {
            page.textPageLengths.addElement(length);
        } else {
            page.textPageLengths.setElementAt(length, page.textPageLengths.size() - 1);
        }
        try {
            page.textBuffer = new String(data, page.pageOffset, length.intValue(), "UTF-8").toCharArray();
        } catch (java.io.UnsupportedEncodingException e) {
            page.textBuffer = new String(data, page.pageOffset, length.intValue()).toCharArray();
        }
        page.modified = false;
        return true;
    }

    /** Link ">>" (next) or "<<" of the text view. */
    private void turnTextPage(BrowserPage page, boolean next) {
        if (next) {
            page.pageOffset += ((Integer) page.textPageLengths.lastElement()).intValue();
        } else {
            page.textPageLengths.removeElementAt(page.textPageLengths.size() - 1);
            page.pageOffset -= ((Integer) page.textPageLengths.lastElement()).intValue();
        }
        if (readText(page, next)) {
            page.reload();
        }
    }

    /** Save (menu 262): the page shown replaces its part of the file. */
    private void saveText(BrowserPage page) {
        FileStore file = page.textFile;
        byte[] data = file.readAll();
        int old = ((Integer) page.textPageLengths.lastElement()).intValue();
        byte[] text;
        try {
            text = new String(page.textBuffer).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(page.textBuffer).getBytes();
        }
        if (data != null && data.length >= page.pageOffset + old) {
            byte[] all = new byte[data.length - old + text.length];
            System.arraycopy(data, 0, all, 0, page.pageOffset);
            System.arraycopy(text, 0, all, page.pageOffset, text.length);
            System.arraycopy(data, page.pageOffset + old, all, page.pageOffset + text.length, data.length - page.pageOffset - old);
            if (file.writeBytes(all)) {
                page.textPageLengths.setElementAt(new Integer(text.length), page.textPageLengths.size() - 1);
                page.itemCount = all.length;
                page.modified = false;
                showAlert(null, Globals.getText(369) + ' ' + file.getName(), "info", 2000);
                return;
            }
        }
        showError(Globals.getText(272) + file.getName());
    }

    /** The page shows the text view (29811, 30323). */
    private static boolean isTextView(BrowserPage page) {
        int id = page.writer != null ? Globals.pageIdOf(page.writer.getUrl()) : -1;
        return (id == 30323 || id == 29811) && page.textBuffer != null;
    }

    /** Save (menu 274): the page as the server sent it, a .oms file named after its title in the storage folder. */
    private void savePage(PageWriter shown) {
        String name = Globals.cleanFileName((String) shown.args[1]);
        PageCache.$initclass();
        String path = PageCache.storageFolder + (name.length() != 0 ? name : Integer.toHexString(shown.getUrl().hashCode())) + ".oms";
        FileStore store = Globals.fileStore;
        store.setPath(path);
        if (store.writeBytes(shown.rawResponse.toByteArray())) {
            showAlert(null, Globals.getText(369) + ' ' + path, "info", 2000);
        } else {
            showError(Globals.getText(272) + path);
        }
    }

    // ---- the history of cached pages (53269) and its menus (297, 300) ----

    /** The history's paging and Open in its menus, on the entry focused under the menus. True when handled. */
    private boolean historyCommand(BrowserPage page, int id) {
        switch (id) {
            case 53270:
            case 53271:
                history.offset = Math.max(0, history.offset + (id == 53270 ? Globals.listPageSize : -Globals.listPageSize));
                page.reload();
                return true;
            case 61488:
                page.leaveMenus(true);
                page.activate();
                return true;
            default:
                return false;
        }
    }

    // ---- the local file manager: its list (26189) and menus (258, 277 to 280, 291, 293, 294) ----

    /**
     * A row of the list (url is a listed name), its paging and the entries of its menus, which act
     * on the marked entries or else on the focused one (saveTarget). extra is a name typed for a
     * new folder or a rename. True when handled.
     */
    private boolean fileCommand(BrowserPage page, int id, String url, String extra) {
        // The FTP browser's list shares the rows, the file menus' flag, the marks and paging (ftpCommand).
        FileList list = isFtpList() ? Globals.ftpList : Globals.fileList;
        String path = list.getPath();
        String name = Globals.nonNull((isFtpList() ? Globals.uploadTarget : Globals.saveTarget).path);
        FileStore store = Globals.fileStore;
        String[] names = list.names;
        switch (id) {
            case -1:
                for (int i = 0; names != null && i < names.length; i++) {
                    if (names[i].equals(url)) {
                        openEntry(page, path, url);
                        return true;
                    }
                }
                return false;
            case 258:
            case 294: {
                // Operations on a file need one focused (not "..") or marked.
                name = Globals.nonNull(Globals.getCurrentUrl(false));
                boolean onFile = list.marked != null && !list.marked.isEmpty() || name.length() != 0 && !name.equals("..");
                if (isFtpList()) {
                    Globals.uploadTarget.ftpOnFile = onFile;
                } else {
                    Globals.saveTarget.onFile = onFile;
                }
                return false;
            }
            case 61472:
            case 61473:
                Globals.listOffset = Math.max(0, Globals.listOffset + (id == 61472 ? Globals.listPageSize : -Globals.listPageSize));
                break;
            case 24890:
                // Mark or unmark the focused entry.
                if (list.marked == null || !path.equals(list.markedDir)) {
                    list.marked = new Vector();
                    list.markedDir = path;
                }
                if (!list.marked.removeElement(name) && name.length() != 0 && !name.equals("..")) {
                    list.marked.addElement(name);
                }
                break;
            case 57602:
                list.marked = new Vector();
                list.markedDir = path;
                for (int i = path.length() != 0 ? 1 : 0; i < names.length; i++) {
                    list.marked.addElement(names[i]);
                }
                break;
            case 57603:
                list.marked = null;
                break;
            case 53253:
            case 53254:
            case 53255:
            case 53256:
            case 53257:
                Globals.sortMode = id == 53257 ? 6 : id - 53253;
                Globals.refreshList(path);
                break;
            case 53258:
                Globals.reverseSort = !Globals.reverseSort;
                Globals.refreshList(path);
                break;
            case 24886:
                Globals.includeHidden = !Globals.includeHidden;
                Globals.refreshList(path);
                break;
            case 61490:
                Globals.matchCaseOption = !Globals.matchCaseOption;
                break;
            case 53260:
                // The focused folder becomes the download folder, or (53261) the page cache's.
                Globals.defaultDir = path + name;
                if (pickFolder) {
                    // Chosen for the download form ("Save to", 17461): the form again, saving there.
                    pickFolder = false;
                    Globals.saveTarget.path = "";
                    page.leaveMenus(false);
                    Globals.downloadTask.setSaveFolder(Globals.defaultDir);
                    return true;
                }
                break;
            case 53261:
                PageCache.$initclass();
                PageCache.storageFolder = path + name;
                Globals.saveStorageSettings();
                startCache();
                break;
            case 24880:
            case 24881:
                // Move or copy: the entries wait for a paste (24885) into a folder.
                Globals.clipboard = new FileOperation(selection(list, name), id == 24880);
                break;
            case 24888:
                // The focused folder becomes a favourite (the list 53265), named as listed.
                Globals.loadNotes();
                Globals.notes.records.addElement(new Object[] {path + name, name, null, new Byte((byte) 0), Globals.notes.currentPath});
                Globals.saveNotes();
                page.leaveMenus(false);
                page.showPage(Globals.internalUrl(53265), false, true, null, null);
                return true;
            case 24885:
                page.leaveMenus(true);
                if (Globals.clipboard != null) {
                    Globals.clipboard.target = path + name;
                    Globals.clipboard.start(page);
                    Globals.clipboard = null;
                }
                return true;
            case 24884:
                // Delete, once confirmed (520, or 513 for the marked entries).
                Globals.fileSelection = selection(list, name);
                page.leaveMenus(true);
                page.showPage(Globals.fileSelection.hasMarked ? Globals.internalUrl(513) : Globals.internalUrl(520) + '?' + path + '\0' + name, false, true, null, null);
                return true;
            case 24887:
            case 61491:
                Globals.fileSelection = selection(list, name);
                page.leaveMenus(true);
                page.showPage(Globals.internalUrl(53262), false, true, null, null);
                return true;
            case 24882:
            case 24883:
                // New folder and rename: the name is asked first, then comes back as extra.
                page.leaveMenus(true);
                if (extra == null) {
                    editLine(id == 24882 ? 183 : 304, id == 24882 ? "" : name.substring(0, name.length() - (Globals.endsWith(name, '/') ? 1 : 0)),
                            javax.microedition.lcdui.TextField.ANY, Globals.internalUrl(id) + '?');
                    return true;
                }
                if (extra.length() != 0) {
                    store.setPath(id == 24882 ? path + extra + '/' : path + name);
                    if (!(id == 24882 ? store.makeDirectory() : store.rename(extra))) {
                        showError(Globals.getText(272) + extra);
                    }
                }
                Globals.refreshList(path);
                break;
            case 26167:
            case 26168:
            case 61488:
                page.leaveMenus(true);
                openFile(page, path + name);
                return true;
            case 61489:
                page.leaveMenus(true);
                openText(page, path + name);
                return true;
            default:
                return false;
        }
        page.leaveMenus(false);
        page.reload();
        return true;
    }

    /** The marked entries, or else the focused one ("" stands for the folder itself, ".."). */
    private static FileSelection selection(FileList list, String name) {
        boolean marked = list.marked != null && !list.marked.isEmpty();
        FileSelection selection = new FileSelection(marked ? list.markedDir : list.getPath());
        selection.currentName = name.length() != 0 ? name : "..";
        selection.hasMarked = marked;
        selection.marked = list.marked;
        return selection;
    }

    /**
     * A row: ".." and folders are listed in its place, a file is opened; in the FTP browser a
     * file gets the file menu.
     */
    private void openEntry(BrowserPage page, String path, String name) {
        String folder = name.equals("..") ? path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) : Globals.endsWith(name, '/') ? path + name : null;
        if (folder == null) {
            if (isFtpList()) {
                showScreen(258);
            } else {
                openFile(page, path + name);
            }
            return;
        }
        // Up: the list of the folder above opens at the folder just left.
        String left = name.equals("..") ? path.substring(folder.length()) : "";
        if (isFtpList()) {
            Globals.pathPrefix = folder;
            Globals.uploadTarget.path = "";
            Globals.ftpListFocus = left;
        } else {
            Globals.refreshList(folder);
            Globals.fileListFocus = left;
        }
        Globals.listOffset = 0;
        page.reload();
    }

    /**
     * A file goes to its viewer: images and media to MediaScreen, saved pages (.oms, .omc) to the
     * page; a .gz file by the type of what it holds, which its store inflates. Other files get the
     * file menu.
     */
    private void openFile(BrowserPage page, String path) {
        String type = path.toLowerCase();
        if (StringUtils.isArchive(type)) {
            type = type.substring(0, type.lastIndexOf('.'));
        }
        Globals.prepareCurrentFile();
        Globals.currentFile.setPath(path);
        if (StringUtils.isImageFile(type)) {
            Globals.showScreen(new MediaScreen());
        } else if (StringUtils.isMediaFile(type)) {
            Globals.showScreen(new MediaScreen(false, "file:///" + path));
        } else if (type.endsWith(".oms") || type.endsWith(".omc")) {
            page.showPage("file:///" + path, false, true, null, null);
        } else {
            showScreen(258);
        }
    }

    // ---- the FTP browser: its servers (61446, menus 295 and 61447), list (61441) and jobs (61456) ----

    /** The page still shows the FTP screen (61456) an FTP job was started on. */
    private static boolean isFtpScreen(BrowserPage page) {
        return page.writer != null && Globals.pageIdOf(page.writer.getUrl()) == 61456;
    }

    /** The row of the FTP server list focused under the menus, -1 for none. */
    private static int profileRow(BrowserPage page) {
        String link = page.focusedLink();
        return link != null && link.startsWith("setfac:///") ? Globals.parseInt(link.substring(10), -1) : -1;
    }

    /**
     * Connects with server profile index on its own thread, the FTP screen (61456) shown
     * meanwhile; then its folder is listed in its place, or the server list comes back with the
     * reason.
     */
    private void connect(final BrowserPage page, int index) {
        final String[] profile = (String[]) Globals.ftpProfiles.elementAt(index);
        Globals.selectedServerRow = index;
        if (Globals.ftpClient == null) {
            Globals.ftpClient = new FtpClient();
        }
        // The FTP screen's title is the server's last reply; "Connecting..." until the first.
        final String connecting = ProgressPanel.lastMessage = Globals.getText(21);
        page.leaveMenus(false);
        page.showPage(Globals.internalUrl(61456), false, true, null, null);
        Globals.startThread(new Runnable() {
            public void run() {
                Globals.ftpLogin = new FtpLogin(Globals.ftpClient.login(profile));
                if (FtpClient.connected) {
                    Globals.pathPrefix = "";
                    Globals.uploadTarget.path = "";
                    Globals.listOffset = 0;
                    Globals.refreshFtpList(true, true);
                    if (isFtpScreen(page)) {
                        page.showPage(Globals.internalUrl(61441), false, false, null, null);
                    }
                } else {
                    if (isFtpScreen(page)) {
                        page.goBack(false);
                    }
                    showError(connecting.equals(ProgressPanel.lastMessage) ? Globals.getText(69) : ProgressPanel.lastMessage);
                }
            }
        });
    }

    /**
     * The FTP browser's list and its menus: a row (url is a listed name), and the entries of the
     * menus 258, 278, 291 and 294, which act on the marked entries or else on the focused one
     * (uploadTarget). True when handled.
     */
    private boolean ftpCommand(BrowserPage page, int id, String url) {
        FileList list = Globals.ftpList;
        String path = list.getPath();
        String name = Globals.nonNull(Globals.uploadTarget.path);
        FtpClient ftp = Globals.ftpClient;
        boolean marked = list.marked != null && !list.marked.isEmpty();
        if (!FtpClient.connected && (id == -1 || id == 258 || id == 294)) {
            // The session was closed while idle (after the profile's timeout): the server list,
            // to connect again.
            showScreen(61440);
            return true;
        }
        switch (id) {
            // A row, the file menus' flag, paging and marks: as in the local file manager.
            case -1:
            case 258:
            case 294:
            case 61472:
            case 61473:
            case 24890:
            case 57602:
            case 57603:
                return fileCommand(page, id, url, null);
            case 61444:
                Globals.refreshFtpList(true, true);
                page.leaveMenus(false);
                page.reload();
                return true;
            case 24887:
            case 61491:
            case 24884:
            case 61442:
                // Details, delete (once confirmed: 520, or 513 for the marked entries) and
                // download act on the marked entries, or else on the focused one.
                ftp.hasMarked = marked;
                ftp.marked = marked ? list.marked : new Vector();
                ftp.selectedFile = name.length() != 0 ? name : "..";
                page.leaveMenus(true);
                if (id == 61442) {
                    ftpJob(page, 1, null, null);
                } else {
                    page.showPage(id == 24884 ? (marked ? Globals.internalUrl(513) : Globals.internalUrl(520) + '?' + path + '\0' + name) : Globals.internalUrl(53262), false, true, null, null);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * FTP job 1 (download), 2 (delete) or 3 (upload of the local selection into the remote folder)
     * on its own thread, the FTP screen (61456) with the transfer panel shown meanwhile; then the
     * page it came from, the remote folder listed anew.
     */
    private void ftpJob(final BrowserPage page, final int job, final FileSelection local, final String folder) {
        final FtpClient ftp = Globals.ftpClient;
        page.leaveMenus(false);
        if (!FtpClient.connected) {
            showScreen(61440);
            return;
        }
        page.showPage(Globals.internalUrl(61456), false, true, null, null);
        Globals.startThread(new Runnable() {
            public void run() {
                String failed = job == 1 ? ftp.download() : job == 2 ? ftp.delete() : ftp.upload(local, folder);
                Globals.refreshFtpList(true, true);
                if (overlay == ftp.progress) {
                    overlay = null;
                }
                if (isFtpScreen(page)) {
                    page.goBack(false);
                }
                if (failed != null) {
                    showError(Globals.getText(job == 2 ? 271 : 272) + failed);
                }
            }
        });
    }

    final MenuScreen menuScreen() {
        if (menuScreen == null) {
            menuScreen = new MenuScreen(this);
        }
        return menuScreen;
    }

    // ---- form fields ----

    /** Fire on a form field: edits, toggles, lists or sends it. */
    final void useField(BrowserPage page, FormField field) {
        switch (field.kind) {
            case 'c':
                field.checked = !field.checked;
                break;
            case 'r': {
                PageWriter shown = page.writer;
                for (int i = 0; i < shown.items.length && shown.items[i] != null; i++) {
                    FormField other = shown.items[i];
                    if (other.kind == 'r' && other.formNumber == field.formNumber && other.name != null && other.name.equals(field.name)) {
                        other.checked = other == field;
                    }
                }
                break;
            }
            case 's':
                // Opened with fire: with paging on, long lists come in slices of 50.
                field.show(this, Canvas.FIRE);
                break;
            case '%':
            case 'u':
            case 'i':
                page.submit(field, field);
                break;
            default:
                editText(field);
                break;
        }
        field.wrappedText = null;
        repaint();
    }

    private void editText(FormField field) {
        Globals.$initclass();
        PagedTextBox box = new PagedTextBox(field.getTitle(), field.value != null ? field.value : "", Globals.maxInputChars, Globals.pageSize, field.constraints, field);
        box.addCommand(okCommand);
        box.addCommand(Globals.backCommand);
        box.setCommandListener(this);
        showInput(box);
        Globals.showScreen(box);
    }

    /**
     * A line of text for command target: on OK, target with the text after it is opened (menu
     * command 81: an address; the file commands 24882 and 24883: a name).
     */
    private void editLine(int title, String text, int constraints, String target) {
        Globals.$initclass();
        inputTarget = target;
        PagedTextBox box = new PagedTextBox(Globals.getText(title), text, Globals.maxInputChars, Globals.pageSize, constraints, null);
        box.addCommand(okCommand);
        box.addCommand(Globals.backCommand);
        box.setCommandListener(this);
        showInput(box);
        Globals.showScreen(box);
    }

    /** A text box is about to be shown: its title counts the characters (ActionTask 18). */
    public final void showInput(PagedTextBox box) {
        ActionTask counter = new ActionTask(18);
        counter.countedBox = box;
        counter.title = box.getTitle();
        timer.schedule(counter, 500L, 1000L);
    }

    public void commandAction(Command command, Displayable source) {
        if (CommandRouter.intercept(this, command, source)) {
            return;
        }
        if (source == question) {
            Globals.alertPending = false;
            answer(command == yesCommand ? 1 : 0);
            return;
        }
        if (source instanceof Alert) {
            Globals.alertPending = false;
            Globals.showScreen(this);
            return;
        }
        if (source instanceof ChoiceList) {
            choiceCommand(command, (ChoiceList) source);
            return;
        }
        if (source instanceof PagedTextBox) {
            textCommand(command, (PagedTextBox) source);
        } else if (source == codeBox) {
            codeCommand(command);
        }
    }

    // ---- access code ----

    /**
     * The access code of the display settings guards the start (target -1) with lockAtStartup,
     * and the settings (menu 21325, shortcuts 29512) with lockSettings unless they are opened
     * from the settings menu: true while the box asking for it is shown instead.
     */
    private boolean askCode(int target) {
        Globals.$initclass();
        PageWriter shown = currentPage.writer;
        if (codeGiven || Globals.accessCode == null || Globals.accessCode.length() == 0
                || (target == -1 ? !Globals.lockAtStartup : !Globals.lockSettings || shown != null && Globals.pageIdOf(shown.getUrl()) == 21325)) {
            codeGiven = false;
            return false;
        }
        codeBox = new TextBox(Globals.getText(581), "", 32, TextField.PASSWORD);
        codeBox.addCommand(okCommand);
        codeBox.addCommand(target == -1 ? Globals.quitCommand : Globals.backCommand);
        codeBox.setCommandListener(this);
        lockedPage = target;
        Globals.showScreen(codeBox);
        return true;
    }

    /** OK with the right code opens what it guards; a wrong one keeps the lock and asks again. */
    private void codeCommand(Command command) {
        if (command != okCommand) {
            codeBox = null;
            if (lockedPage == -1) {
                Globals.quit();
            } else {
                Globals.showScreen(this);
            }
            return;
        }
        if (!Globals.accessCode.equals(codeBox.getString())) {
            codeBox.setString("");
            showDialog(null, Globals.getText(39), codeBox);
            return;
        }
        codeBox = null;
        Globals.showScreen(this);
        if (lockedPage != -1) {
            codeGiven = true;
            showScreen(lockedPage);
        }
        repaint();
    }

    private void choiceCommand(Command command, ChoiceList list) {
        FormField field = list.model;
        if (list.editor != null) {
            // The clipboard history of a text box.
            if (command == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
                list.editor.insertText((String) list.items.elementAt(list.getSelectedIndex()), true);
            }
            Globals.showScreen(list.editor);
            return;
        }
        if (command == moreCommand || (command == List.SELECT_COMMAND && sliceMode && field != null && list.getSelectedIndex() == list.size() - 1 && field.itemCount > 50)) {
            // The next slice of 50 options.
            field.currentPage = (field.currentPage + 1) % field.optionValues.length;
            list.refill();
            return;
        }
        if (command == menuCommand) {
            Globals.showScreen(this);
            showScreen(256);
            return;
        }
        if (field != null && (command == List.SELECT_COMMAND || command == Globals.mainCommand)) {
            if (field.multiple) {
                boolean[] flags = new boolean[list.size()];
                list.getSelectedFlags(flags);
                field.setSelected(flags);
            } else {
                field.selectOption(list.getSelectedIndex());
            }
            field.wrappedText = null;
        }
        currentMenu = null;
        Globals.showScreen(this);
        repaint();
    }

    private void textCommand(Command command, PagedTextBox box) {
        BrowserPage page = currentPage;
        if (command == okCommand) {
            // The box keeps the text of its other pages apart from what is on screen.
            box.refresh();
            if (box.model != null) {
                box.model.value = box.getText();
                box.model.wrappedText = null;
                if ("goto:///".equals(box.model.action) || box.model.action != null && box.model.action.startsWith("search:///")) {
                    // The address and search boxes of the start page are sent at once.
                    Globals.showScreen(this);
                    page.submit(box.model, null);
                } else {
                    ActionTask back = new ActionTask(4);
                    back.editedBox = box;
                    timer.schedule(back, 10L);
                }
            } else {
                Globals.showScreen(this);
                page.showPage(inputTarget + box.getText(), false, true, null, null);
            }
            return;
        }
        if (command == copyCommand || command == selectTextCommand) {
            // The first press marks where the selection starts, the second where it ends.
            if (PagedTextBox.isSelecting()) {
                box.commitSelection(true);
            } else {
                box.startSelection();
            }
        } else if (command == pasteCommand) {
            box.insertLast(true);
        } else if (command == clipboardCommand && PagedTextBox.history != null) {
            // The clipboard history: the chosen piece is pasted at the caret.
            ChoiceList list = new ChoiceList(Globals.getText(587), PagedTextBox.history, box, box.getTitle());
            for (int i = 0; i < PagedTextBox.history.size(); i++) {
                list.append((String) PagedTextBox.history.elementAt(i), null);
            }
            list.addCommand(Globals.backCommand);
            list.setCommandListener(this);
            Globals.showScreen(list);
        } else if (command == translitCommand) {
            // Cyrillic text is written in Latin letters, other text back in Cyrillic ones.
            box.refresh();
            String text = box.getText();
            boolean cyrillic = false;
            for (int i = 0; i < text.length() && !cyrillic; i++) {
                cyrillic = text.charAt(i) >= '\u0400' && text.charAt(i) <= '\u04ff';
            }
            box.transliterate(cyrillic);
        } else if (command == clearCommand) {
            PagedTextBox.clearLastText();
        } else if (command == nextCommand || command == downCommand) {
            box.nextPage();
        } else if (command == prevCommand || command == upCommand) {
            box.previousPage();
        } else if ((command == applyCommand || command == saveCommand || command == Globals.exitCommand) && isTextView(page)) {
            // The edited text goes back into the text view: in place of the part that was shown.
            box.refresh();
            char[] edited = box.getText().toCharArray();
            char[] all = page.textBuffer;
            if (page.offset >= 0 && page.offset <= all.length) {
                int end = Math.min(page.offset + Globals.pageSize, all.length);
                char[] joined = new char[all.length - (end - page.offset) + edited.length];
                System.arraycopy(all, 0, joined, 0, page.offset);
                System.arraycopy(edited, 0, joined, page.offset, edited.length);
                System.arraycopy(all, end, joined, page.offset + edited.length, all.length - end);
                edited = joined;
            }
            page.textBuffer = edited;
            page.offset = -1;
            page.modified = true;
            if (command == saveCommand && page.hasTextFile) {
                saveText(page);
            }
            if (command != applyCommand) {
                Globals.showScreen(this);
                page.reload();
            }
        } else if (command == homeCommand || command == Globals.backCommand || command == Globals.exitCommand || command == Globals.quitCommand) {
            Globals.showScreen(this);
            repaint();
        }
    }

    // ---- dialogs ----

    /** During the connection test (Globals.inPageLoad) the error is kept for its alert instead. */
    public final void showError(String message) {
        if (Globals.inPageLoad) {
            Globals.errorDetail = message;
            return;
        }
        showAlert(null, message, "error", 0);
    }

    /** Alert over the canvas; type is "error", "info", another word or null; 0 waits for the user. */
    public final void showAlert(String title, String text, String type, int timeoutMs) {
        AlertType alertType = null;
        if ("error".equals(type)) {
            alertType = AlertType.ERROR;
        } else if (type != null) {
            alertType = AlertType.INFO;
        }
        Alert alert = new Alert(title, text, null, alertType);
        alert.setTimeout(timeoutMs > 0 ? timeoutMs : Alert.FOREVER);
        alert.setCommandListener(this);
        Globals.alertPending = true;
        Globals.showScreen(alert);
    }

    /** Alert that returns to next when dismissed. */
    public final void showDialog(String title, String text, final Displayable next) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                Globals.alertPending = false;
                Globals.showScreen(next);
            }
        });
        Globals.showScreen(alert);
    }

    /**
     * Asks a yes/no question from a worker thread and waits for the answer: 1 for yes, 0 for no.
     * defaultYes is the answer when the question cannot be asked.
     */
    public final int confirm(String text, boolean defaultYes) {
        Displayable before = display.getCurrent();
        synchronized (answerLock) {
            yesCommand = new Command(Globals.getText(11), Command.OK, 1);
            noCommand = new Command(Globals.getText(12), Command.CANCEL, 1);
            question = new Alert(null, text, null, AlertType.CONFIRMATION);
            question.setTimeout(Alert.FOREVER);
            question.addCommand(yesCommand);
            question.addCommand(noCommand);
            question.setCommandListener(this);
            answer = -1;
            Globals.showScreen(question);
            try {
                while (answer == -1) {
                    answerLock.wait();
                }
            } catch (InterruptedException e) {
                answer = defaultYes ? 1 : 0;
            }
            question = null;
        }
        if (before != null) {
            Globals.showScreen(before);
        }
        return answer;
    }

    private void answer(int value) {
        synchronized (answerLock) {
            answer = value;
            answerLock.notifyAll();
        }
    }

    /** Transfer lines from the progress panel (ProgressPanel.run), shown in the status line. */
    public final void showProgress(String footer, String status) {
        needsRefresh |= (progressLine == null) != (status == null);
        progressLine = status;
        progressFooter = footer;
        repaint();
    }

    /** Network activity of a page: it shows as busy while on. */
    public final void network(boolean on, BrowserPage page) {
        if (page != null) {
            page.busy = on;
        }
        if (!on) {
            progressLine = null;
            progressFooter = null;
        }
        repaint();
    }

    /** Opens the address of a deferred request (page cache set up, PageCache). */
    public final void openPendingRequest(Object request) {
        if (request instanceof String) {
            currentPage.showPage((String) request, false, true, null, null);
        }
    }

    // ---- callbacks from PageWriter ----

    /** A document's layout is set up; it is shown from now on. */
    public final void notifyPageReady(BrowserPage page) {
        repaint();
    }

    /** The layout grew or is complete (PageWriter.finish). */
    public final void onPageReady(BrowserPage page) {
        if (page != null) {
            page.onPageShown();
        }
    }

    /** A nested document ended. */
    public final void endPage(boolean complete, BrowserPage page) {
        repaint();
    }

    /** After each response: the soft keys follow the document. */
    public final void updateMenus() {
        repaint();
    }

    public final void refreshView() {
        updateGeometry();
    }

    public final void syncView() {
        serviceRepaints();
    }

    /** The soft keys changed (false: left, true: right). */
    public final void refreshCommands(boolean right) {
        repaint();
    }

    /**
     * Out of memory while loading into page: level 0 drops decoded images and image caches, higher
     * levels also the documents of the other pages.
     */
    public final void onOutOfMemory(int level, BrowserPage page) {
        for (int i = 0; i < pages.length; i++) {
            BrowserPage other = pages[i];
            if (other == null) {
                continue;
            }
            if (other.pageCache != null) {
                other.pageCache.clear();
            }
            if (other.writer != null) {
                other.writer.images = null;
            }
            if (level > 0 && other != page) {
                other.writer = null;
            }
        }
        Globals.collectGarbage();
    }

    /** Frees what onOutOfMemory can; false when nothing was left to free. */
    public final boolean releaseMemory(BrowserPage page, boolean all) {
        boolean freed = false;
        for (int i = 0; i < pages.length; i++) {
            BrowserPage other = pages[i];
            if (other == null) {
                continue;
            }
            if (other.pageCache != null && !other.pageCache.isEmpty()) {
                other.pageCache.clear();
                freed = true;
            }
            if (other.writer != null && other.writer.images != null) {
                other.writer.images = null;
                freed = true;
            }
            if ((all || other != page) && other.writer != null && other != currentPage) {
                other.writer = null;
                freed = true;
            }
        }
        Globals.collectGarbage();
        return freed;
    }

    /** The document a window shows at url (under its menus); documents are not kept once left. */
    public final PageWriter findWriter(BrowserPage page, String url, String canonical, boolean exact) {
        for (int i = 0; i < pages.length; i++) {
            PageWriter shown = pages[i].underMenus();
            if (shown != null && url != null && url.equals(shown.getUrl())) {
                return shown;
            }
        }
        return null;
    }

    /**
     * Pixels of an 'X' record (banner and icon) as RGB: 3 bytes a pixel are red, green, blue;
     * 2 bytes 5-6-5; 1 byte grey.
     */
    public final int[] convertPixels(byte[] data, int count, boolean icon) {
        int[] pixels = new int[count];
        int size = count > 0 ? data.length / count : 0;
        for (int i = 0; i < count; i++) {
            if (size >= 3) {
                int at = i * size;
                pixels[i] = (data[at] & 0xFF) << 16 | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF);
            } else if (size == 2) {
                pixels[i] = Globals.unpackColor((data[i * 2] & 0xFF) << 8 | (data[i * 2 + 1] & 0xFF));
            } else if (size == 1) {
                int grey = data[i] & 0xFF;
                pixels[i] = grey << 16 | grey << 8 | grey;
            }
        }
        return pixels;
    }

    /** The server asks to open url (of type typeName): it is opened in the current page. */
    public final void openLink(Object target, final String url, String typeName, int flags) {
        if (url != null) {
            display.callSerially(new Runnable() {
                public void run() {
                    currentPage.showPage(url, false, true, null, null);
                }
            });
        }
    }

    /** Drops the document of page after it ran out of memory. */
    public final void closePage(BrowserPage page, boolean outOfMemory) {
        page.stopLoading(false);
        page.writer = null;
        page.pageCache = null;
        repaint();
    }

    /** Images of a page's document. */
    public final Vector imagesOf(BrowserPage page) {
        if (page == null || page.writer == null) {
            return null;
        }
        Vector images = new Vector();
        for (int i = 0; i < page.writer.imagesWritten; i++) {
            Image image = page.writer.getImage(i);
            if (image != null) {
                images.addElement(image);
            }
        }
        return images;
    }

    public final boolean canSaveImages() {
        Globals.$initclass();
        return Globals.fileStore != null;
    }

    /** The current page, under any menus, is the FTP browser's list (the menus then act on it). */
    public final boolean isFtpList() {
        return listId() == 61441;
    }

    /** The current page, under any menus, is the local file manager's list. */
    public final boolean isFileList() {
        return listId() == 26189;
    }

    private int listId() {
        PageWriter shown = currentPage.underMenus();
        return shown != null ? Globals.pageIdOf(shown.getUrl()) : -1;
    }

    // ---- settings ----

    /** Fonts follow the size and bold settings; the screen mode follows the full-screen setting. */
    public final void applySettings() {
        Globals.$initclass();
        setFullScreenMode(Globals.fullScreen);
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Globals.boldFont ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Globals.fontSize);
        updateGeometry();
        repaint();
    }

    /** Title, status line and scroll bar settings changed. */
    public final void updateDisplay(boolean relayout) {
        updateGeometry();
        if (relayout) {
            currentPage.needsLayout = true;
        }
        repaint();
    }

    /** Before the current page is laid out again. */
    public final void resetPage() {
        currentPage.focusedItemIndex = -1;
        currentPage.needsLayout = true;
    }

    public final void clearImages() {
        onOutOfMemory(0, currentPage);
    }

    public final void resetScroll() {
        currentPage.scrollX = 0;
        currentPage.scrollY = 0;
    }

    public final void rebuildLayout() {
        updateGeometry();
    }

    /** The page cache keeps no more pages than the setting allows. */
    public final void trimCache() {
    }

    /** Whether the next rebuild() builds the page anew (colour choice confirmed) or only repaints. */
    public final void setReloadOnRebuild(boolean reload) {
        reloadOnRebuild = reload;
    }

    public final void rebuild() {
        if (reloadOnRebuild) {
            currentPage.reload();
        }
        repaint();
    }

    /** Display options (size, rotation, colours) changed. */
    public final void redraw() {
        updateGeometry();
        currentPage.needsLayout = true;
        repaint();
    }

    public final void setEnabled(boolean enabled) {
        repaint();
    }

    public static String getVersionText() {
        Globals.$initclass();
        return Globals.nonNull(Globals.ui.midlet.getAppProperty("MIDlet-Version"));
    }

    // ---- timers ----

    /** Animation step of the busy indicator (ActionTask 3). */
    public final void tick() {
        tick++;
    }

    public final boolean isBusy() {
        return currentPage.busy;
    }

    public final void updateView() {
        repaint();
    }

    public final void reloadPage() {
        currentPage.reload();
    }

    public final void refreshPage() {
        repaint();
    }

    /** A transfer's progress changed (ActionTask 17): its panel is drawn over the page it belongs to. */
    public final void updateProgress() {
        Globals.$initclass();
        // The download screen (17456) shows the download's panel, the FTP screen (61456) the FTP's.
        int id = currentPage.writer != null ? Globals.pageIdOf(currentPage.writer.getUrl()) : -1;
        if (id == 17456 && Globals.downloadTask != null && Globals.downloadTask.progressView != null && Globals.downloadTask.progressView.owner == currentPage) {
            overlay = Globals.downloadTask.progressView;
        } else if (id == 61456 && Globals.ftpClient != null && Globals.ftpClient.progress != null && Globals.ftpClient.progress.owner == currentPage) {
            overlay = Globals.ftpClient.progress;
        }
        repaint();
    }

    /** The focus moved: the arrow hint of a link follows after a pause (ActionTask 24). */
    final void focusChanged() {
        if (hintTask != null) {
            hintTask.cancel();
        }
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
        hintShown = false;
        hintTask = new ActionTask(24);
        timer.schedule(hintTask, 1000L);
    }

    // ---- key bindings ----

    /** {page id, text id} of bindable action option, null for none. */
    private static int[] slot(int option) {
        return option >= 0 && option < slotKeys.length ? slotKeys[option] : null;
    }

    /** Label of action option: "" for none (-1), null where there is no such option. */
    public static String slotLabel(int option) {
        if (option == -1) {
            return "";
        }
        int[] slot = slot(option);
        return slot != null ? Globals.getText(slot[1]) : null;
    }

    /** Option bound to digit key keyChar ('0' to '9'), after '#' when hash; -1 for none. */
    public final int findSlot(int keyChar, boolean hash) {
        if (keyChar < Canvas.KEY_NUM0 || keyChar > Canvas.KEY_NUM9) {
            return -1;
        }
        return (hash ? hashSlots : digitSlots)[keyChar - Canvas.KEY_NUM0];
    }

    /** Digit key bound to the action with text labelId, 0 for none. */
    public static int shortcutKey(int labelId) {
        for (int d = 0; d < 10; d++) {
            int[] slot = slot(digitSlots[d]);
            if (slot != null && slot[1] == labelId) {
                return Canvas.KEY_NUM0 + d;
            }
        }
        return 0;
    }

    private void runSlot(int option) {
        int[] slot = slot(option);
        if (slot != null) {
            showScreen(slot[0]);
        }
    }
}
