package app.browser;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;
import javax.microedition.rms.*;
import runtime.*;

/**
 * The application's static state: settings, texts, internal page addresses, shared commands and
 * the helpers every screen uses. All members are static.
 */
public final class Globals {
    private Globals() {
    }

    /** The JVM runs the static initialisers; callers call this before each use, as with the other classes. */
    public static void $initclass() {
    }

    // Start-up and shutdown, settings kept in RMS and their forms, the string table, internal page
    // addresses, screens, shared commands and soft keys, UI and layout flags, images and resources,
    // threads and timers, memory.

    // ==== life cycle ====

    /** Start-up runs once: Browser.startApp clears it before the first set-up. */
    public static boolean needsInit = true;
    /** An Alert was put over the canvas; on the next startApp the canvas is made current again. */
    public static boolean alertPending;
    /** The main canvas and controller, made in Browser.startApp. */
    public static AppController ui;
    /** The application is exiting: running transfers stop. */
    public static boolean closing;
    /** The MIDlet bound by bindApp. */
    private static Browser app;
    /** Runs the tasks handed to submit. */
    private static TaskTimer timer;

    /** Reads the settings kept in the record stores; a missing store leaves the defaults. */
    public static void loadSettings() {
        readPreferences();
        readStorageSettings();
        readConnectionSettings();
        readServers();
        readConfig();
        readColors();
        readInput(true);
        readFields();
        readMemory();
        readState();
        // The server set on the connection page, when no later one was kept with the state.
        if (isEmpty(proxyUrl)) {
            applyNetworkSettings();
        }
    }

    /**
     * Picks the storage platform and its file store: JSR-75 (3) where the phone has it, else the
     * vendor file API on Siemens (2) and Motorola (1) phones, else RMS (4, paths "RMS:/...").
     */
    public static void initStorage() {
        String name = getProperty("microedition.platform");
        platform = getProperty("microedition.io.file.FileConnection.version").length() != 0 ? 3
                : name.startsWith("SIE") ? 2 : name.startsWith("MOT") ? 1 : 4;
        fileStore = prepareFile(null);
        driveStyle = driveNaming();
    }

    public static void bindApp(Browser midlet) {
        app = midlet;
        appName = nonNull(midlet.getAppProperty("MIDlet-Name"));
        appUrl = midlet.getAppProperty("MIDlet-Info-URL");
    }

    /**
     * Tables, images and the shared soft keys. SoftButton measures its label with
     * AppController.font, so AppController's statics are set up first by the JVM.
     */
    public static void initResources() {
        // The string table is read now rather than at its first use.
        getText(0);
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            int end = locale.indexOf('-');
            if (end == -1) {
                end = locale.indexOf('_');
            }
            language = end == -1 ? locale : locale.substring(0, end);
        }
        memoryLimit = Runtime.getRuntime().totalMemory();
        allowPlay = hasClass("javax.microedition.media.Manager");
        smsEnabled = hasClass("javax.wireless.messaging.MessageConnection");
        // Built-in icon n is cell n of icons.png, 12 pixels wide: 12x12, the arrows 21 and 22
        // 4x7 and the dots 23 and 24 5x5. Check boxes and radio buttons have no images, so
        // FormField draws them itself.
        Image sheet = loadImage("icons.png");
        for (int i = 0; i < iconCache.length; i++) {
            int size = i == 21 || i == 22 ? 4 : i == 23 || i == 24 ? 5 : 12;
            iconCache[i] = Image.createImage(sheet, i * 12, 0, size, size == 4 ? 7 : size, javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        }
        images[16] = loadImage("goto.png");
        images[18] = loadImage("logo.png");
        searchIcons[0] = loadImage("search.png");
        if (pendingItems != null) {
            refreshItems();
        }

        backButton = new SoftButton(getText(1), Command.BACK, 2);
        backCommand = new SoftButton(getText(1), Command.BACK, 1);
        callCommand = new SoftButton(getText(11), Command.OK, 1);
        cancelCommand = new SoftButton(getText(1), Command.BACK, 2);
        cmdHome = new SoftButton(getText(50), Command.SCREEN, 1);
        cmdBack = new SoftButton(getText(1), Command.BACK, 2);
        cmdNext = new SoftButton(getText(308), Command.SCREEN, 1);
        cmdMenu = new SoftButton(getText(61), Command.SCREEN, 1);
        yesButton = new SoftButton(getText(11), Command.OK, 1);
        noButton = new SoftButton(getText(12), Command.BACK, 2);
        defaultAction = new SoftButton(getText(18), Command.OK, 1);
        dismissCommand = new SoftButton(getText(12), Command.BACK, 2);
        emptyAction = new SoftButton(getText(1), Command.BACK, 2);
        formLeftButton = new SoftButton(getText(18), Command.OK, 1);
        formRightButton = new SoftButton(getText(1), Command.BACK, 2);
        formPanel = new SoftButton(getText(59), Command.OK, 1);
        formMenu = new SoftButton(getText(1), Command.BACK, 2);
        homeAction = new SoftButton(getText(50), Command.SCREEN, 2);
        homeButton = new SoftButton(getText(50), Command.SCREEN, 1);
        infoCommand = new SoftButton(getText(49), Command.SCREEN, 1);
        listPanel = new SoftButton(getText(45), Command.OK, 1);
        mainPanel = new SoftButton(getText(18), Command.OK, 1);
        menuAction = new SoftButton(getText(61), Command.SCREEN, 1);
        menuButton = new SoftButton(getText(61), Command.SCREEN, 1);
        saveButton = new SoftButton(getText(59), Command.OK, 1);
        saveCommand = new SoftButton(getText(59), Command.OK, 1);
        searchSelectButton = new SoftButton(getText(45), Command.OK, 1);
        sendCommand = new SoftButton(getText(535), Command.OK, 1);
        clearCommand = new Command(getText(20), Command.SCREEN, 2);
        exitCommand = new Command(getText(559), Command.BACK, 1);
        quitCommand = new Command(getText(10), Command.EXIT, 3);
        mainCommand = new Command(getText(18), Command.OK, 1);
        usageBase = usageTime = System.currentTimeMillis();
    }

    // An optional API of the phone (media, messaging) is there.
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void initTimers() {
        timer = new TaskTimer(18, 1);
    }

    /**
     * Puts the stored settings that live on the canvas into effect (the canvas size of the
     * advanced form): after start-up, and again when the download options changed.
     */
    public static void loadCanvasSize() {
        if (ui == null) {
            return;
        }
        byte[] data = loadRecord("canvas");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                ui.customWidth = in.readInt();
                ui.customHeight = in.readInt();
                ui.updateGeometry();
            } catch (IOException e) {
            }
        }
    }

    /** Last step of destroyApp: keeps the settings and the session state, stops the timer. */
    public static void shutdown() {
        closing = true;
        // A later startApp in the same VM (a new MIDlet instance) starts up again.
        needsInit = true;
        alertPending = false;
        savePreferences();
        saveStorageSettings();
        saveConnectionSettings();
        saveSetting("servers");
        // Lists changed without being stored (a bookmark import, a link import).
        if (bookmarks != null && bookmarks.modified) {
            saveBookmarks();
        }
        saveColors();
        saveInputSettings();
        saveFields();
        saveMemorySettings();
        saveDownloadLists();
        saveState();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Marks the application as exiting or not; the caller ends the MIDlet itself. Both callers
     * pass false as the second argument, and nothing shows what true would add.
     */
    public static void setExiting(boolean exiting, boolean second) {
        closing = exiting;
    }

    /** Ends the application: destroyApp (which saves through shutdown) and notifyDestroyed. */
    public static void quit() {
        closing = true;
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    // ==== screens, threads and timers ====

    /** Makes screen current; an Alert is remembered so that startApp can bring the canvas back. */
    public static void showScreen(Displayable screen) {
        if (screen instanceof Alert) {
            alertPending = true;
        }
        ui.display.setCurrent(screen);
    }

    /**
     * Puts screen mode into effect (ActionTask 27, after the key or menu that asked for it): the
     * page takes the room of the title and status line in mode 1. The canvas is then set again
     * (ActionTask 19), so that a phone lays it out anew.
     */
    public static void applyMode(int mode) {
        AppController.barsHidden = mode == 1;
        ui.redraw();
        ui.timer.schedule(new ActionTask(19), 100L);
    }

    /** Hands a numbered screen or action to the controller. */
    public static void showScreen(int id) {
        ui.showScreen(id);
    }

    /**
     * The download just taken from the form runs in mode 1 (the form was sent for the headers,
     * PageWriter.pending): its address's header info (17462), or else downloaded.
     */
    public static void startDownload(int mode) {
        downloadTask.fetchFile = mode != 1;
        startThread(downloadTask);
    }

    /** Commands of the download queue's list: 23 keeps the queue now, 24 downloads it (batch mode). */
    public static void action(int code) {
        if (code == 23) {
            historyChanged = true;
            saveDownloadLists();
            ui.showDialog(null, getText(0), ui.display.getCurrent());
        } else {
            DownloadTask.batchMode = true;
            DownloadTask.confirmed = true;
            showScreen(ui);
            downloadTask.startDownloadTo(downloadTask.outputPath);
        }
    }

    /**
     * Numbered actions of MenuScreen's lists: 7 and 8 turn the text form to its next and previous
     * page, 11 and 10 the colour list, 12 shows the image picked in the image list
     * (selectedImageIndex of ui.imageDocument) in the image viewer.
     */
    public static void navigate(int action) {
        PagedTextBox form = ui.menuScreen().form;
        if (action == 12) {
            MediaScreen viewer = new MediaScreen();
            viewer.img = ui.imageDocument.getImage(selectedImageIndex);
            showScreen(viewer);
        } else if (action == 10 || action == 11) {
            ui.menuScreen().pageColorList(action == 11);
        } else if (form != null) {
            if (action == 7) {
                form.nextPage();
            } else {
                form.previousPage();
            }
        }
    }

    /** Runs r on the UI thread. */
    public static void post(Runnable r) {
        ui.display.callSerially(r);
    }

    public static Thread startThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.start();
        return thread;
    }

    /** Runs task on the shared timer as soon as possible. */
    public static void submit(TimerTask task) {
        timer.schedule(task, 0L);
    }

    /** Lets the garbage collector run (before free memory is read, after buffers were dropped). */
    public static void collectGarbage() {
        System.gc();
    }

    /** After an OutOfMemoryError: drops the logo (the start page loads it again) and collects. */
    public static void releaseMemory() {
        images[0] = null;
        System.gc();
    }

    /** The canvas reads the display options when it paints; after they changed it paints again. */
    public static void refreshUi() {
        if (ui != null) {
            ui.repaint();
        }
    }

    // ==== string table and internal page addresses ====

    private static String[] texts;

    /**
     * Text number id of the string table /text.txt (UTF-8, line n is text n, "\n" is a line
     * break, lines are not trimmed); "" for a number without a text.
     */
    public static String getText(int id) {
        String[] table = texts;
        if (table == null) {
            texts = table = readTexts();
        }
        return id >= 0 && id < table.length ? table[id] : "";
    }

    private static String[] readTexts() {
        Vector lines = new Vector(600);
        InputStream in = openResource("text.txt");
        if (in != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);
                copy(in, bytes, Integer.MAX_VALUE);
                String all = new String(bytes.toByteArray(), "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int i = 0; i < all.length(); i++) {
                    char c = all.charAt(i);
                    if (c == '\n') {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
                        line.append('\n');
                        i++;
                    } else {
                        line.append(c);
                    }
                }
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
            } catch (IOException e) {
            } finally {
                closeQuietly(in);
            }
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    /** Address of internal page pageId. */
    public static String internalUrl(int pageId) {
        return "sk:" + pageId;
    }

    /** The internal page id of url (what follows '?' or '#' does not count), -1 for other URLs. */
    public static int pageIdOf(String url) {
        if (url == null || !url.startsWith("sk:")) {
            return -1;
        }
        int end = 3;
        while (end < url.length() && url.charAt(end) != '?' && url.charAt(end) != '#') {
            end++;
        }
        try {
            return Integer.parseInt(url.substring(3, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The start page; the general settings form (29524) may set another home page. */
    public static String homeUrl = internalUrl(65);
    /** The page an empty address opens. */
    public static String defaultPageUrl = internalUrl(65);
    /** Page 65 opens defaultPageUrl instead. */
    public static boolean startPageOverride;
    /** The platform's property key, "" where it has none. */
    public static String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : "";
    }

    // ==== resources and images ====

    /**
     * A resource of the program, null when it has none of that name. A page address names its
     * resource with '/' for ':' (sk:80 is sk/80): the JDK's class loaders find no name with ':'.
     */
    public static InputStream openResource(String name) {
        return Globals.class.getResourceAsStream("/" + name.replace(':', '/'));
    }

    /**
     * Resource number id (5 the picture of the About page, 6 the bitmap font's tables, 7 and 8 its
     * bold and regular glyph images, logos), null when none.
     */
    public static DataInputStream loadStream(int id) {
        InputStream in = openResource(String.valueOf(id));
        return in != null ? new DataInputStream(in) : null;
    }

    /** The bytes of resource number id (5: the picture of the About page); none when it is missing. */
    public static byte[] resourceData(int id) {
        InputStream in = loadStream(id);
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(in, bytes, Integer.MAX_VALUE);
            return bytes.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally {
            closeQuietly(in);
        }
    }

    /** The image of resource number id, null when there is none. */
    public static Image loadImage(int id) {
        return loadImage(String.valueOf(id));
    }

    /** The image of the resource named name, null when there is none. */
    public static Image loadImage(String name) {
        InputStream in = openResource(name);
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** The image named (a search engine's icon, "setsrh:///n") whose bytes the caller holds. */
    public static Image loadImage(String name, byte[] data) {
        try {
            return decodeImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * UI icons: [0] the logo of the start page (loaded on first use, dropped on a font change or a
     * new logo record), [16] the goto box, [18] the built-in logo, [25]/[26] check box off/on,
     * [27]/[28] radio button off/on.
     */
    public static Image[] images = new Image[29];
    /** [0]: icon of the general search box. */
    public static Image[] searchIcons = new Image[1];
    /** Built-in icons, sprite ids 32566 to 32665. */
    public static Image[] iconCache = new Image[100];
    /** Sprite ids 32766 and 32767; the program carries no such images. */
    public static Image[] bannerCache = new Image[2];
    /** Icon bytes of the search box of internal page 101 (none). */
    public static byte[] searchData;
    /** Resource numbers of the start page logo and of its version for tall fonts (none carried). */
    public static int logoId = -1;
    public static int largeLogoId = -1;
    public static boolean logoMissing;
    public static String searchName;
    /** Hidden data: the program's own encoded tables are not decoded. */
    public static byte[] aboutData;
    public static byte[] headerKey;

    public static byte[] getKeyChars(byte id) {
        return null;
    }

    /** Colours of 'D' and 'R' records and of 'S' styles are 16 bits, 5-6-5 (packColor). */
    public static int unpackColor(int packed) {
        int r = (packed >> 11) & 0x1F;
        int g = (packed >> 5) & 0x3F;
        int b = packed & 0x1F;
        return (r << 19 | (r >> 2) << 16) | (g << 10 | (g >> 4) << 8) | (b << 3 | b >> 2);
    }

    /** Text style of an 'S' record: font style and size bits, RGB565 colour, alignment. */
    public static FontStyle readTextStyle(byte[] record) {
        int rgb = unpackColor((record[1] & 0xff) << 8 | record[2] & 0xff);
        return new FontStyle(Font.FACE_PROPORTIONAL, record[0] & 7 | (boldFont ? Font.STYLE_BOLD : 0), record[0] & 24, rgb,
                record[3] & 0xff);
    }

    // ==== shared commands and soft keys (made in initResources) ====

    public static SoftButton backButton;
    public static SoftButton backCommand;
    public static SoftButton callCommand;
    public static SoftButton cancelCommand;
    /** Soft keys a server page asks for with its '@' tag: home, back, next, menu. */
    public static SoftButton cmdHome;
    public static SoftButton cmdBack;
    public static SoftButton cmdNext;
    public static SoftButton cmdMenu;
    /** Confirmation pages (514..525): yes and no. */
    public static SoftButton yesButton;
    public static SoftButton noButton;
    public static SoftButton defaultAction;
    public static SoftButton dismissCommand;
    public static SoftButton emptyAction;
    public static SoftButton formLeftButton;
    public static SoftButton formRightButton;
    public static SoftButton formPanel;
    public static SoftButton formMenu;
    public static SoftButton homeAction;
    public static SoftButton homeButton;
    public static SoftButton infoCommand;
    public static SoftButton listPanel;
    public static SoftButton mainPanel;
    public static SoftButton menuAction;
    public static SoftButton menuButton;
    public static SoftButton saveButton;
    public static SoftButton saveCommand;
    public static SoftButton searchSelectButton;
    public static SoftButton sendCommand;
    public static Command clearCommand;
    public static Command exitCommand;
    public static Command quitCommand;
    public static Command mainCommand;
    public static SoftKeyBar softKeyBar = new SoftKeyBar();

    // ==== display preferences (page 290), kept in "prefs" ====

    public static boolean showImages = true;
    public static boolean compactMode;
    public static boolean boldFont;
    /** Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE. */
    public static int fontSize = Font.SIZE_MEDIUM;
    /** Link text is drawn on a light background. */
    public static boolean highlightLinks;
    /** The server is asked for the pages' headers (request flag H), from the next page on. */
    public static boolean showHeaders;
    public static boolean statusBar;
    public static boolean showScrollbar;
    /** The user's correction of the phone clock. */
    public static int timeOffsetHours;
    public static int timeOffsetMinutes;
    public static String accessCode = "";
    public static boolean lockAtStartup;
    public static boolean lockSettings;
    public static boolean hideBoldOption;
    public static boolean hideScrollbarOption;
    /** The colour scheme: slot n is named by text 199 + n (the colour list of page 290). */
    public static int[] colors = {
        0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0x000000, 0xffffff, 0x000000, 0xffffff,
        0xffffff, 0x000000, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
        0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0x000000,
        0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
        0xffffff, 0x000000, 0x000000, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
        0xffffff, 0xffffff, 0x000000, 0x000000, 0xffffff, 0xffffff, 0xffffff, 0x000000, 0xffffff
    };

    public static void savePreferences() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(showImages);
            out.writeBoolean(compactMode);
            out.writeBoolean(boldFont);
            out.writeInt(fontSize);
            out.writeBoolean(highlightLinks);
            out.writeBoolean(cacheEnabled);
            out.writeBoolean(showHeaders);
            out.writeBoolean(statusBar);
            out.writeBoolean(showScrollbar);
            out.writeInt(timeOffsetHours);
            out.writeInt(timeOffsetMinutes);
            writeOptText(out, accessCode);
            out.writeBoolean(lockAtStartup);
            out.writeBoolean(lockSettings);
            storeRecord("prefs", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void readPreferences() {
        byte[] data = loadRecord("prefs");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            showImages = in.readBoolean();
            compactMode = in.readBoolean();
            boldFont = in.readBoolean();
            fontSize = in.readInt();
            highlightLinks = in.readBoolean();
            cacheEnabled = in.readBoolean();
            showHeaders = in.readBoolean();
            statusBar = in.readBoolean();
            showScrollbar = in.readBoolean();
            timeOffsetHours = in.readInt();
            timeOffsetMinutes = in.readInt();
            accessCode = readOptText(in);
            lockAtStartup = in.readBoolean();
            lockSettings = in.readBoolean();
        } catch (IOException e) {
        }
    }

    /** The colour list was confirmed (or one colour edited): the scheme is kept in "colors". */
    public static void saveColors() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeInts(new DataOutputStream(bytes), colors);
            storeRecord("colors", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void readColors() {
        byte[] data = loadRecord("colors");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int[] table = new int[in.readInt()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readInt();
            }
            colors = table;
        } catch (IOException e) {
        }
    }

    // ==== storage, cache and server mode (page 29518), kept in "storage" ====

    /** Pages kept open (1..50). */
    public static int pageLimit = 20;
    /** The canvas runs in full-screen mode and draws its own soft keys (AppController follows). */
    public static boolean fullScreen = true;
    public static boolean menuKeys;
    public static boolean compression;
    public static boolean secureMode;
    /** URL prefix of the help section of page 29518 (none known). */
    public static String helpBase = "";

    public static void saveStorageSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            PageCache.$initclass();
            writeOptText(out, PageCache.storageFolder);
            out.writeInt(PageCache.maxCacheKb);
            out.writeInt(pageLimit);
            out.writeInt(cacheSize);
            out.writeBoolean(keepSession);
            out.writeBoolean(AppController.serverMode);
            out.writeBoolean(AppController.localMode);
            out.writeBoolean(fullScreen);
            PageWriter.initClass();
            out.writeBoolean(PageWriter.confirmReload);
            out.writeBoolean(menuKeys);
            out.writeBoolean(compression);
            out.writeBoolean(secureMode);
            out.writeInt(protocol);
            storeRecord("storage", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void readStorageSettings() {
        byte[] data = loadRecord("storage");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            PageCache.$initclass();
            PageCache.storageFolder = readOptText(in);
            PageCache.maxCacheKb = in.readInt();
            pageLimit = in.readInt();
            cacheSize = in.readInt();
            keepSession = in.readBoolean();
            AppController.serverMode = in.readBoolean();
            AppController.localMode = in.readBoolean();
            fullScreen = in.readBoolean();
            PageWriter.initClass();
            PageWriter.confirmReload = in.readBoolean();
            menuKeys = in.readBoolean();
            compression = in.readBoolean();
            secureMode = in.readBoolean();
            protocol = in.readInt();
        } catch (IOException e) {
        }
    }

    // ==== connection (page 29509), kept in "connection" and "servers"; the proxy in "proxy" ====

    public static boolean fastLoading;

    /** The connection form, and the traffic counters after a reset on the system info page. */
    public static void saveConnectionSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(preconnect);
            writeOptText(out, preconnectUrl);
            out.writeBoolean(useTimeouts);
            out.writeInt(timeoutLimitMs);
            writeOptText(out, serverUrl);
            out.writeBoolean(autoReconnect);
            out.writeBoolean(fastLoading);
            DownloadTask.ensureInitialized();
            out.writeInt(DownloadTask.bufferKb);
            PageWriter.initClass();
            out.writeBoolean(PageWriter.debugMode);
            out.writeInt(receivedBytes);
            out.writeInt(sentBytes);
            out.writeInt(receivedHeaderBytes);
            out.writeInt(sentHeaderBytes);
            out.writeLong(totalBytes);
            out.writeInt(searchIndex);
            storeRecord("connection", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void readConnectionSettings() {
        byte[] data = loadRecord("connection");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            preconnect = in.readBoolean();
            preconnectUrl = readOptText(in);
            useTimeouts = in.readBoolean();
            timeoutLimitMs = in.readInt();
            serverUrl = readOptText(in);
            autoReconnect = in.readBoolean();
            fastLoading = in.readBoolean();
            DownloadTask.ensureInitialized();
            DownloadTask.bufferKb = in.readInt();
            PageWriter.initClass();
            PageWriter.debugMode = in.readBoolean();
            receivedBytes = in.readInt();
            sentBytes = in.readInt();
            receivedHeaderBytes = in.readInt();
            sentHeaderBytes = in.readInt();
            totalBytes = in.readLong();
            searchIndex = in.readInt();
        } catch (IOException e) {
        }
    }

    /** Keeps the setting called name; "servers" (the servers entered so far) is the only one. */
    public static void saveSetting(String name) {
        if (name.equals("servers")) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(servers.size());
                for (int i = 0; i < servers.size(); i++) {
                    out.writeUTF((String) servers.elementAt(i));
                }
                storeRecord(name, bytes.toByteArray());
            } catch (IOException e) {
            }
        }
    }

    private static void readServers() {
        byte[] data = loadRecord("servers");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            servers.removeAllElements();
            for (int i = in.readInt(); i > 0; i--) {
                servers.addElement(in.readUTF());
            }
        } catch (IOException e) {
        }
    }

    // ==== general (29524), advanced (29508) and interval (28786) forms, kept in "config" ====

    public static boolean clearInput;
    public static boolean clearHistory;
    public static boolean pinned;
    /** The general form's image option (text 410); the display preference is showImages. */
    public static boolean imagesOn;
    public static boolean showLinks;
    public static boolean showForms;
    public static boolean tlsWarning;
    public static boolean showTitle = true;
    /** The general form's full screen option (text 417); the storage form's is fullScreen. */
    public static boolean fullScreenOn;
    /** Font option of the general form: 2 draws the program's text with the bitmap font (BitmapFont). */
    public static int fontMode = 1;
    public static boolean zoomEnabled;
    public static boolean iconsOn;
    public static boolean trackingOff;
    public static boolean preload;
    /** Link text is underlined. */
    public static boolean underscoreOn;
    public static boolean showSeparators;
    public static boolean bookmarkOn;
    public static boolean spinnerOn;
    /** 2: files are saved in folders; 1: not. */
    public static int fileMode = 1;
    public static boolean fastOn;
    public static boolean keyClicks;
    public static boolean autoScale;
    public static boolean zoomOn;
    public static int leftMargin = 120;
    public static int rightMargin = 100;
    public static boolean vibrationOn;
    public static boolean keyVibration;
    public static boolean debugDump;
    public static boolean zeroOn;
    public static boolean altLayout;
    /** The advanced form's time value "e" (ms). */
    public static int advancedTimeoutMs = 10;
    public static boolean dimmed;
    public static boolean compatibilityMode;
    public static boolean legacyOption;
    public static boolean flag8;
    public static boolean openNew;
    public static int backlightSeconds = 10;
    public static boolean twoCol;
    public static int backlightBrightness = 100;
    public static boolean backlightOn;
    public static boolean jumpOn;
    public static int maxChars = 25;
    public static int listLimit = 32;
    /** Auto refresh interval of the interval page (s), and whether it was ever set. */
    public static int autoRefreshSeconds;
    public static boolean autoRefreshSet;
    public static boolean legacyOn;
    public static boolean altMode;
    public static boolean safeMode;
    public static boolean testMode;
    public static boolean profileOn;

    public static void saveConfig() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(clearInput);
            out.writeBoolean(clearHistory);
            out.writeBoolean(pinned);
            out.writeInt(pageMemoryKb);
            out.writeInt(imageMemoryKb);
            out.writeBoolean(imagesOn);
            out.writeBoolean(showLinks);
            out.writeBoolean(showForms);
            out.writeBoolean(tlsWarning);
            out.writeBoolean(cookiesOn);
            out.writeBoolean(showTitle);
            out.writeBoolean(fullScreenOn);
            writeOptText(out, homeUrl);
            out.writeInt(fontMode);
            out.writeBoolean(zoomEnabled);
            out.writeBoolean(iconsOn);
            out.writeBoolean(trackingOff);
            out.writeBoolean(preload);
            out.writeBoolean(underscoreOn);
            out.writeBoolean(showSeparators);
            out.writeBoolean(bookmarkOn);
            out.writeBoolean(spinnerOn);
            out.writeInt(fileMode);
            out.writeBoolean(fastOn);
            out.writeBoolean(keyClicks);
            out.writeBoolean(autoScale);
            out.writeBoolean(zoomOn);
            out.writeInt(leftMargin);
            out.writeInt(rightMargin);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(keyVibration);
            out.writeBoolean(debugDump);
            out.writeBoolean(zeroOn);
            out.writeBoolean(altLayout);
            out.writeInt(advancedTimeoutMs);
            out.writeInt(AppController.rotation);
            out.writeBoolean(AppController.invertColors);
            out.writeBoolean(AppController.grayscale);
            out.writeBoolean(AppController.scaled);
            out.writeBoolean(AppController.scaledDefault);
            out.writeBoolean(AppController.smoothing);
            out.writeBoolean(dimmed);
            out.writeBoolean(compatibilityMode);
            out.writeBoolean(legacyOption);
            out.writeBoolean(flag8);
            out.writeBoolean(openNew);
            out.writeBoolean(cacheOn);
            out.writeInt(backlightSeconds);
            out.writeBoolean(twoCol);
            out.writeInt(backlightBrightness);
            out.writeBoolean(backlightOn);
            out.writeBoolean(jumpOn);
            out.writeInt(maxChars);
            out.writeInt(listLimit);
            out.writeInt(autoRefreshSeconds);
            out.writeBoolean(autoRefreshSet);
            storeRecord("config", bytes.toByteArray());
            // The canvas size of the advanced form lives on the canvas; loadCanvasSize puts it back.
            if (ui != null) {
                bytes.reset();
                out.writeInt(ui.customWidth);
                out.writeInt(ui.customHeight);
                storeRecord("canvas", bytes.toByteArray());
            }
        } catch (IOException e) {
        }
    }

    private static void readConfig() {
        byte[] data = loadRecord("config");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            clearInput = in.readBoolean();
            clearHistory = in.readBoolean();
            pinned = in.readBoolean();
            pageMemoryKb = in.readInt();
            imageMemoryKb = in.readInt();
            imagesOn = in.readBoolean();
            showLinks = in.readBoolean();
            showForms = in.readBoolean();
            tlsWarning = in.readBoolean();
            cookiesOn = in.readBoolean();
            showTitle = in.readBoolean();
            fullScreenOn = in.readBoolean();
            homeUrl = readOptText(in);
            fontMode = in.readInt();
            zoomEnabled = in.readBoolean();
            iconsOn = in.readBoolean();
            trackingOff = in.readBoolean();
            preload = in.readBoolean();
            underscoreOn = in.readBoolean();
            showSeparators = in.readBoolean();
            bookmarkOn = in.readBoolean();
            spinnerOn = in.readBoolean();
            fileMode = in.readInt();
            fastOn = in.readBoolean();
            keyClicks = in.readBoolean();
            autoScale = in.readBoolean();
            zoomOn = in.readBoolean();
            leftMargin = in.readInt();
            rightMargin = in.readInt();
            vibrationOn = in.readBoolean();
            keyVibration = in.readBoolean();
            debugDump = in.readBoolean();
            zeroOn = in.readBoolean();
            altLayout = in.readBoolean();
            advancedTimeoutMs = in.readInt();
            AppController.rotation = in.readInt();
            AppController.invertColors = in.readBoolean();
            AppController.grayscale = in.readBoolean();
            AppController.scaled = in.readBoolean();
            AppController.scaledDefault = in.readBoolean();
            AppController.smoothing = in.readBoolean();
            dimmed = in.readBoolean();
            compatibilityMode = in.readBoolean();
            legacyOption = in.readBoolean();
            flag8 = in.readBoolean();
            openNew = in.readBoolean();
            cacheOn = in.readBoolean();
            backlightSeconds = in.readInt();
            twoCol = in.readBoolean();
            backlightBrightness = in.readInt();
            backlightOn = in.readBoolean();
            jumpOn = in.readBoolean();
            maxChars = in.readInt();
            listLimit = in.readInt();
            autoRefreshSeconds = in.readInt();
            autoRefreshSet = in.readBoolean();
        } catch (IOException e) {
        }
    }

    // ==== system info page (29810), kept in "memory" ====

    public static long memBudget;
    public static int refreshInterval;
    public static boolean staticMode;
    /** URL prefix of the version section of page 29810 (none known). */
    public static String versionTag = "";

    /** The system info form set the memory budget and the refresh interval: they are kept. */
    public static void saveMemorySettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(memBudget);
            out.writeInt(refreshInterval);
            storeRecord("memory", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void readMemory() {
        byte[] data = loadRecord("memory");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            memBudget = in.readLong();
            refreshInterval = in.readInt();
        } catch (IOException e) {
        }
    }

    // ==== text input and shortcut keys (MenuScreen), kept in "input" and "fields" ====

    /** Capacity of the text form and characters per page; both halve when a text is refused. */
    public static int maxInputChars = 5000;
    public static int pageSize = 1000;
    public static boolean autoCapitalize = true;
    /** The text form pages long text: a whole page is not cut, and gets copy, paste and clear. */
    public static boolean isSubpage = true;
    public static boolean hasExtraMenus = true;
    public static boolean hasOpenMenu = true;
    public static boolean hasCopyMenu = true;
    public static boolean hasNavMenus = true;
    /** The digits 2, 4, 5, 6 and 8 stay with navigation and take no shortcut. */
    public static boolean restrictDigits;
    public static boolean useCachedImages;
    /** Image picked in the image list (0-based). */
    public static int selectedImageIndex = -1;
    /** The three dot-separated parts of the value typed in MenuScreen's input box. */
    public static String firstPart = "";
    public static String secondPart = "";
    public static String thirdPart = "";

    /** Keeps the text limits and the shortcut keys (OK on the shortcut list, or limits halved). */
    public static void saveInputSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(maxInputChars);
            out.writeInt(pageSize);
            writeInts(out, AppController.digitSlots);
            writeInts(out, AppController.hashSlots);
            storeRecord("input", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Back from the shortcut list: the keys return to what was kept. */
    public static void leaveInput() {
        readInput(false);
    }

    private static void readInput(boolean limits) {
        byte[] data = loadRecord("input");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int chars = in.readInt();
            int page = in.readInt();
            if (limits) {
                maxInputChars = chars;
                pageSize = page;
            }
            readInts(in, AppController.digitSlots);
            readInts(in, AppController.hashSlots);
        } catch (IOException e) {
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    // Into the table itself, so the holders of the array see the values.
    private static void readInts(DataInputStream in, int[] values) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int value = in.readInt();
            if (i < values.length) {
                values[i] = value;
            }
        }
    }

    /** Keeps the three parts of the dotted value. */
    public static void saveFields() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeOptText(out, firstPart);
            writeOptText(out, secondPart);
            writeOptText(out, thirdPart);
            storeRecord("fields", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void readFields() {
        byte[] data = loadRecord("fields");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            firstPart = readOptText(in);
            secondPart = readOptText(in);
            thirdPart = readOptText(in);
        } catch (IOException e) {
        }
    }

    // ==== downloads: history and batch list, kept in "downloads" ====

    /** Download option flags and per-run state. */
    public static boolean interactive = true;
    public static boolean verbose;
    public static boolean uaDefaulted;
    public static boolean loaded;
    public static boolean skipEmptyFiles;
    /** The save path typed in the download form. */
    public static String savePath;

    /** Last step of a DownloadTask's constructor: the kept history and batch list come back. */
    public static void loadDownloadLists() {
        if (DownloadTask.history != null || DownloadTask.batchList != null) {
            return;
        }
        byte[] data = loadRecord("downloads");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            DownloadTask.history = readEntries(in);
            DownloadTask.batchList = readEntries(in);
        } catch (IOException e) {
        }
    }

    /** End of a download run: a changed history or batch list is kept. */
    public static void saveDownloadLists() {
        if (!historyChanged) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            DownloadTask.ensureInitialized();
            writeEntries(out, DownloadTask.history);
            writeEntries(out, DownloadTask.batchList);
            if (storeRecord("downloads", bytes.toByteArray())) {
                historyChanged = false;
            }
        } catch (IOException e) {
        }
    }

    // A list of String[] entries; -1 for no list.
    private static void writeEntries(DataOutputStream out, Vector entries) throws IOException {
        if (entries == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            out.writeInt(entry.length);
            for (int j = 0; j < entry.length; j++) {
                writeOptText(out, entry[j]);
            }
        }
    }

    private static Vector readEntries(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        Vector entries = new Vector(count);
        for (int i = 0; i < count; i++) {
            String[] entry = new String[in.readInt()];
            for (int j = 0; j < entry.length; j++) {
                entry[j] = readOptText(in);
            }
            entries.addElement(entry);
        }
        return entries;
    }

    // ==== application and device ====

    /** MIDlet-Name and MIDlet-Info-URL of the program (set by bindApp). */
    public static String appName = "";
    public static String appUrl;
    public static String appNameSuffix = "";
    /** Language of the phone (the part of microedition.locale before '-'), sent to the server. */
    public static String language = "";
    public static int deviceType;
    public static int deviceClass;
    public static long memoryLimit;
    public static long memoryReserved;
    public static boolean allowPlay = true;
    public static boolean smsEnabled;
    public static boolean settingsEnabled = true;
    public static boolean extendedMenu;
    public static String helpUrl;
    public static String feedbackUrl;
    public static String info;
    /** Last key press and start: the feedback link reports their difference as the time of use. */
    public static long usageTime;
    public static long usageBase;
    /** Screen id shown by ActionTask 6 (after a font change reflowed the page). */
    public static int startScreen = 1;
    /** Screen mode ActionTask 27 puts into effect: 1 full screen (no title and status line), 0 not. */
    public static int pendingMode;
    /** First delay of a held key's repeat (ms); the fast repeat interval (ms). */
    public static int holdDelayMs = 500;
    public static int repeatDelayMs = 50;
    /** Media viewer: 2 = command bar mode. */
    public static int commandMode;
    public static boolean touchMode;
    public static boolean relayoutOnShow;
    public static boolean forceFullScreen;
    public static boolean videoInForm;

    // ==== page building and request flags ====

    public static boolean imagesEnabled = true;
    public static boolean pageShown;
    public static boolean reflowPending;
    public static int loadState;
    public static int displayMode;
    public static boolean paging;
    /** List entries per page where paging is on. */
    public static int listPageSize = 10;
    public static int listOffset;
    public static boolean keepPosition;
    public static boolean lite;
    public static boolean noTruncate;
    public static boolean canModify;
    public static boolean homeDisabled;
    public static boolean altHomeEncoding;
    public static boolean useStoredCount;
    public static boolean homePending;
    /** The start page opens with its first section (address and search) expanded. */
    public static boolean firstSectionFlag = true;
    public static boolean secondSectionFlag;
    public static boolean skipHomeFlags;
    public static boolean formCachingAllowed;
    public static boolean formCachingEnabled;
    /** Layout direction tag last seen ('>' or '<' change line breaks); none at first. */
    public static char direction;
    /** Width kept free at the right of every line. */
    public static int reservedWidth;
    public static boolean logEnabled;
    public static boolean normalizeKeys;
    public static boolean keyEncoded;
    public static boolean offline;
    public static boolean blocked;
    public static boolean reloadRequested;
    public static int optionIndex = -1;
    public static String optionValue;
    public static boolean noPush;
    public static boolean debugMarkup;
    public static boolean jpegForced;
    public static boolean jpegDisabled;
    public static boolean highQualityImages;
    public static boolean scriptEnabled;
    public static String screenConfig;
    /** Vibrate once when the load that is running completes. */
    public static boolean vibrateEnabled;
    /** Inflate's shared tables, made by the first InflateStream. */
    public static int[] lengthBase;
    public static int[] distanceBase;
    /** Internal pages to jump into once the page they name has loaded. */
    public static String fileListFocus = "";
    public static String ftpListFocus = "";
    public static String bookmarksFocus = "";
    public static String notesFocus = "";
    public static String historyFocus = "";
    /** An entry to add to the bookmarks from a link menu. */
    public static String pendingName = "";
    public static String pendingValue = "";
    public static byte[] pendingIcon;
    public static Object pendingFormData;
    public static boolean rememberOption;
    /** Row of the FTP server list shown as selected. */
    public static int selectedServerRow;
    /** File list sort: 0 name, 1 type, 2 size, 3 date, 6 unsorted; reverseSort reverses it. */
    public static int sortMode;
    public static boolean reverseSort;
    public static boolean matchCaseOption;
    /** Search engines (records {name, label, icon bytes, ...}) and the one in use. */
    public static Vector searchEngines = new Vector(0);
    public static int searchIndex;
    /** URL prefix of the start page sections (none known). */
    public static String sectionPrefix = "";

    /** Field k of stored search engine i (1 label, 2 icon bytes); null when there is none. */
    public static Object searchEngineField(int i, int k) {
        if (searchEngines == null || i < 0 || i >= searchEngines.size()) {
            return null;
        }
        Object[] engine = (Object[]) searchEngines.elementAt(i);
        return engine != null && k < engine.length ? engine[k] : null;
    }

    /** A bookmark marked for the start page. */
    public static boolean onStartPage(Object[] entry) {
        return entryFlags(entry) == 1;
    }

    /** The vibration at the end of a load was given: it is asked for once. */
    public static void vibrateDone() {
        vibrateEnabled = false;
    }

    /** The user pressed a key. */
    public static void noteUserActivity() {
        usageTime = System.currentTimeMillis();
    }

    // Hooks whose effect is not shown anywhere in the program: the callers (ActionTask 15, the
    // media viewer, the advanced and general settings forms, the storage form) call them at the
    // points named, and nothing reads state they could set. They do nothing.

    /** ActionTask 15: a panel over the canvas is to be shown (true) or hidden (false). */
    public static void showPanel(boolean visible) {
    }

    /** The media viewer starts, has painted, or its player stopped. */
    public static void resetStatus() {
    }

    /** The advanced form was applied: flags and timers follow the new settings. */
    public static void syncFlags() {
    }

    public static void syncTimers() {
    }

    /** The general form, between its memory sizes and its check boxes. */
    public static void loadDefaults() {
    }

    /**
     * Server and local mode are on without a local store: the user is to set one up (2 after a
     * relayout, 3 otherwise). The program has no page for that.
     */
    public static void promptSetup(int reason) {
    }
    // Network session and request parameters, proxy, traffic counters, files and file manager,
    // downloads, page cache, bookmark/notes/recent/quick-link/profile lists, server-pushed records.

    // -- request parameters (PageWriter.openConnection); null or empty values are not sent --
    public static String userAgent;
    public static String clientVersion;
    public static String configuration = System.getProperty("microedition.configuration");
    public static String platformName = System.getProperty("microedition.platform");
    /** Never null: its length goes into the header size estimate. */
    public static String profiles = getProperty("microedition.profiles");
    public static String cookies;
    public static String historyData;
    public static int maxFetch;
    /** The form parameter whose value is a local path; the request carries "file=" and the file (Base64) instead. */
    public static String fileParam = "file=";

    // -- server session --
    public static String sessionId = "";
    public static byte[] sessionKey;
    public static byte[] sessionData;
    public static boolean sessionStarted;
    public static boolean hasConnected;
    public static boolean keepSession;
    /** Transport protocol; 4 is the secure one, -1 none known (the secure option is then hidden). */
    public static int protocol = -1;
    public static int defaultProtocol = -1;

    // -- server and proxy --
    /** The server every page request is posted to; null or empty gives "no url proxy". */
    public static String proxyUrl;
    /** The server set in the connection form (field "a"), and the servers entered so far. */
    public static String serverUrl = "";
    public static Vector servers = new Vector();
    /** The server that answered when this run's session started; a failed load returns to it. */
    public static String savedProxy;
    public static boolean restoreProxy;
    /** Retry a failed response stream once. */
    public static boolean autoReconnect;
    /** Connect through the socket proxy proxyHost:proxyPort with a hand-written request. */
    public static boolean useSocket;
    public static String proxyHost = "";
    public static String proxyPort = "";
    public static String proxyUser = "";
    public static String proxyPassword = "";
    /** Keep a shared connection to preconnectUrl open. */
    public static boolean preconnect;
    public static String preconnectUrl = "";
    /** Third argument of Connector.open. */
    public static boolean useTimeouts;
    /** Time a load or a transfer may go without progress (ms). */
    public static int timeoutLimitMs = 120000;
    public static boolean inPageLoad;
    public static String errorDetail = "";

    // -- traffic counters (system info page 29810; 25392 resets the four, 25393 the total too) --
    public static int receivedBytes;
    public static int sentBytes;
    public static int receivedHeaderBytes;
    public static int sentHeaderBytes;
    public static long totalBytes;

    // -- files: the platform file system, the file manager and the FTP browser --
    /** Storage platform (the storage mode), chosen by initStorage: 1 Motorola, 2 Siemens, 3 JSR-75, 4 RMS only. */
    public static int platform;
    /** How the file system names its drives: 1 "c/", 2 "0:/", 0 any other (DownloadTask picks its folder by it). */
    public static int driveStyle;
    /** Roots listed by Jsr75FileStore: 1 = all roots the registry gives. */
    public static int rootMode = 1;
    public static boolean encodeNames;
    public static boolean includeHidden;
    /** The platform file system, opened on one path at a time (made by initStorage). */
    public static FileStore fileStore;
    /** A handle for reading one local file (pages, uploads, images); made when needed. */
    public static FileStore currentFile;
    public static FileEntry saveTarget = new FileEntry();
    public static FileEntry uploadTarget = new FileEntry();
    public static FileSelection fileSelection;
    public static FileList fileList;
    public static FileList ftpList;
    /** Folder of the FTP browser. */
    public static String pathPrefix = "";
    public static String previousName;
    public static String previousPath;
    public static FtpClient ftpClient;
    public static FileOperation fileOperation;
    /** The copy or move that the file menu's paste (24885) runs. */
    public static FileOperation clipboard;
    public static FtpLogin ftpLogin;

    // -- downloads --
    public static DownloadTask downloadTask;
    public static boolean downloading;
    public static boolean userCancelled;
    public static boolean headOnly;
    public static boolean resumeEnabled;
    public static boolean historyChanged;
    public static String defaultDir = "";

    // -- page cache --
    public static boolean cacheEnabled = true;
    public static boolean cacheOn = true;
    public static boolean useCache = true;
    public static boolean memoryGuard;
    /** Cached pages kept; the page cache trims its history to it. */
    public static int cacheSize = 30;
    public static int pageMemoryKb = 384;
    public static int imageMemoryKb = 384;
    public static boolean cookiesOn;
    public static String cacheDroppedForUrl;
    public static int storedCount;
    public static Object pendingRequest;
    public static PageData summaryPage;
    public static String currentUrl;
    public static Vector entries;
    public static boolean bookmarksEnabled;

    // -- lists --
    /** Records Object[5] {url, title, icon bytes, Byte flags, folder}; flags 1 = on the start page, 4 = folder. */
    public static BookmarkList bookmarks;
    /** A bookmark import saves at once and shows no list; nothing in the program sets it. */
    public static boolean backgroundMode;
    public static BookmarkList notes;
    public static String primaryFormTitle;
    public static String secondaryFormTitle;
    /** Recent pages: the pages' args arrays, oldest first. */
    public static Vector recentPages;
    /** Links of the start page, records as in bookmarks. */
    public static Vector quickLinks;
    /** FTP server profiles, String[14] each. */
    public static Vector ftpProfiles;
    public static boolean profilesChanged;

    // -- records pushed by the server --
    public static int nRecordBlob = -1;
    public static int wRecordFirstBlob = -1;
    public static int wRecordSecondBlob = -1;
    public static String nRecordUrl;
    public static byte nRecordLevel;
    public static String wRecordUrl;
    public static byte wRecordLevel;
    public static boolean wRecordFailed;
    public static long lastSeen;
    public static String pageTitle = "http://";
    public static long byteOffset;
    public static boolean resetFlag;
    /** Link list being collected by a background load; publishCollectedLinks publishes it as quickLinks. */
    public static Vector collectedLinks;
    /** Items {name, label, icon bytes, null} of the last item list the server sent. */
    public static Vector pendingItems;
    /** -2 when the server sent an empty item list. */
    public static int pendingState;
    private static String header = "";
    private static String footer = "";
    private static String body = "";

    private static int driveNaming() {
        if (platform == 3) {
            try {
                Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    Object root = roots.nextElement();
                    if ("c/".equals(root)) {
                        return 1;
                    }
                    if ("0:/".equals(root)) {
                        return 2;
                    }
                }
            } catch (Throwable e) {
            }
        }
        return 0;
    }

    /** Gives a usable file store: the one given, or a new one for the platform. */
    public static FileStore prepareFile(FileStore current) {
        if (current != null) {
            return current;
        }
        switch (platform) {
            case 1:
                return new MotorolaFileStore();
            case 2:
                return new FileAccess();
            case 4:
                return new RmsFileStore();
            default:
                return new Jsr75FileStore();
        }
    }

    /** Makes sure the platform file store exists before a profile's folder is opened. */
    public static void prepareFileStore() {
        fileStore = prepareFile(fileStore);
    }

    /** Makes sure the file handle exists before the text form opens the page text or a file. */
    public static void prepareCurrentFile() {
        currentFile = prepareFile(currentFile);
    }

    /** The folder part of a path, up to and including its last '/' ("RMS:/a/b.txt" gives "RMS:/a/"). */
    public static String getDirectory(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** A local path as the notes form shows it: without "file:///". */
    public static String localPath(String url) {
        if (url == null) {
            return "";
        }
        return url.startsWith("file:///") ? url.substring(8) : url;
    }

    /**
     * Makes ftpList the listing of the FTP folder pathPrefix: listed through ftpClient when there is
     * none of that folder yet, or always with force; ".." in front of a sub-folder, as in
     * refreshList. clearMarks drops the marked entries.
     */
    public static void refreshFtpList(boolean force, boolean clearMarks) {
        if (force || ftpList == null || !ftpList.getPath().equals(pathPrefix)) {
            FileList list = new FileList(pathPrefix);
            if (ftpClient != null && FtpClient.connected) {
                list.names = ftpClient.list(pathPrefix);
            }
            if (pathPrefix.length() != 0) {
                list.names = withParent(list.names != null ? list.names : new String[0]);
            }
            ftpList = list;
        }
        if (clearMarks) {
            ftpList.marked = null;
            ftpList.markedDir = null;
        }
    }

    /**
     * Makes fileList the listing of the local folder path ("" lists the drives): folders first,
     * each part in the order of sortMode, and ".." in front of a folder. The marks stay, with
     * the folder they were made in.
     */
    public static void refreshList(String path) {
        FileList list = new FileList(path);
        String[] names;
        if (path.length() == 0) {
            names = fileStore.listRoots();
        } else {
            fileStore.setPath(path);
            names = fileStore.list();
        }
        long[] keys = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            if (sortMode == 2 || sortMode == 3) {
                fileStore.setPath(path + names[i]);
                keys[i] = sortMode == 2 ? StringUtils.fileSize(names[i]) : fileStore.getLastModified();
            }
            String name = names[i];
            long key = keys[i];
            int j = i - 1;
            for (; j >= 0 && compareNames(names[j], keys[j], name, key) > 0; j--) {
                names[j + 1] = names[j];
                keys[j + 1] = keys[j];
            }
            names[j + 1] = name;
            keys[j + 1] = key;
        }
        list.names = path.length() != 0 ? withParent(names) : names;
        if (fileList != null) {
            list.marked = fileList.marked;
            list.markedDir = fileList.markedDir;
        }
        fileList = list;
    }

    /** names with ".." (the parent folder) in front. */
    private static String[] withParent(String[] names) {
        String[] listed = new String[names.length + 1];
        listed[0] = "..";
        System.arraycopy(names, 0, listed, 1, names.length);
        return listed;
    }

    private static int compareNames(String a, long keyA, String b, long keyB) {
        boolean folder = endsWith(a, '/');
        if (folder != endsWith(b, '/')) {
            return folder ? -1 : 1;
        }
        int order = 0;
        if (sortMode == 1) {
            order = a.substring(a.lastIndexOf('.') + 1).toLowerCase().compareTo(b.substring(b.lastIndexOf('.') + 1).toLowerCase());
        } else if (sortMode == 2 || sortMode == 3) {
            order = keyA < keyB ? -1 : keyA > keyB ? 1 : 0;
        }
        if (order == 0 && sortMode != 6) {
            order = a.toLowerCase().compareTo(b.toLowerCase());
        }
        return reverseSort ? -order : order;
    }

    /** URL of the current page (pageUrl) or of the link focused on it, under any menus; null without a page. */
    public static String getCurrentUrl(boolean pageUrl) {
        BrowserPage page = ui != null ? ui.currentPage : null;
        if (page == null || page.writer == null) {
            return null;
        }
        return pageUrl ? page.writer.getUrl() : page.focusedLink();
    }

    /** True while page is one of the open pages (and, with shown, the page on screen). */
    public static boolean isOpenPage(BrowserPage page, boolean shown) {
        if (ui == null || ui.pages == null) {
            return false;
        }
        for (int i = 0; i < ui.pages.length; i++) {
            if (ui.pages[i] == page) {
                return !shown || ui.currentPage == page;
            }
        }
        return false;
    }

    /** The new page cache becomes the controller's. */
    public static void registerCache(PageCache cache) {
        if (ui != null) {
            ui.history = cache;
        }
    }

    /** Drops the pages the cache holds in memory (low memory); its index on storage stays. */
    public static void resetCache() {
        if (ui != null && ui.history != null) {
            ui.history.clear(false);
        }
    }

    /** The first server answer of this run: a later failed load returns to this server. */
    public static void startSession() {
        savedProxy = proxyUrl;
        restoreProxy = true;
    }

    /** Puts the saved connection settings into effect: requests go to the configured server. */
    public static void applyNetworkSettings() {
        if (serverUrl != null && serverUrl.length() > 0) {
            proxyUrl = serverUrl;
        }
    }

    /** Stores the proxy settings of the connection form. */
    public static void storeProxySettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(useSocket);
            writeOptText(out, proxyHost);
            writeOptText(out, proxyPort);
            writeOptText(out, proxyUser);
            writeOptText(out, proxyPassword);
            storeRecord("proxy", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Stores the session state: session id (with keepSession), server and fallback, server record handles, recent pages. */
    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeOptText(out, keepSession ? sessionId : "");
            writeOptText(out, proxyUrl);
            writeOptText(out, savedProxy);
            out.writeInt(nRecordBlob);
            out.writeInt(wRecordFirstBlob);
            out.writeInt(wRecordSecondBlob);
            writeOptText(out, nRecordUrl);
            out.writeByte(nRecordLevel);
            writeOptText(out, wRecordUrl);
            out.writeByte(wRecordLevel);
            out.writeBoolean(wRecordFailed);
            out.writeLong(lastSeen);
            writeRecordList(out, recentPages);
            storeRecord("state", bytes.toByteArray());
        } catch (IOException e) {
        }
        // The general settings form (29524) keeps its settings only through this call.
        saveConfig();
    }

    /**
     * Stores a block the server sent in the blob store: over the record handle names, or as a new
     * record when there is none (-1). Returns the record's handle, -1 when it could not be stored.
     */
    public static int storeBlob(int handle, byte[] data, int length) {
        RecordStore rs = null;
        try {
            rs = CommandRouter.openRecordStore("blobs", true, 18, 1);
            if (handle != -1) {
                try {
                    rs.setRecord(handle, data, 0, length);
                    return handle;
                } catch (InvalidRecordIDException e) {
                }
            }
            return rs.addRecord(data, 0, length);
        } catch (Exception e) {
            return -1;
        } finally {
            closeQuietly(rs);
        }
    }

    // The 'k' texts of the server record: header (0), footer (1) and body (2); "" clears one.
    public static void setHeader(String text) {
        header = text;
    }

    public static void setFooter(String text) {
        footer = text;
    }

    public static void setBody(String text) {
        body = text;
    }

    /** Puts a record into a list at the given position. */
    public static void addItem(Vector list, Object[] item, short index) {
        if (index >= list.size()) {
            list.setSize(index + 1);
        }
        list.setElementAt(item, index);
    }

    /** Stores the server record: title, offset, texts, the item list and the start page links. */
    public static void saveServerRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeOptText(out, pageTitle);
            out.writeLong(byteOffset);
            writeOptText(out, header);
            writeOptText(out, footer);
            writeOptText(out, body);
            out.writeInt(pendingState);
            writeRecordList(out, pendingItems);
            storeRecord("record", bytes.toByteArray());
            bytes.reset();
            writeRecordList(out, quickLinks);
            storeRecord("links", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** After the record was reset: the start page reads its links again. */
    public static void dropQuickLinks() {
        quickLinks = null;
    }

    /** The items the server sent become the search engines. */
    public static void refreshItems() {
        searchEngines = pendingItems;
    }

    /** A background load has finished: its links become the start page links and are stored. */
    public static void publishCollectedLinks() {
        if (collectedLinks != null) {
            quickLinks = collectedLinks;
        }
        saveServerRecord();
    }

    /** Drops what the background load collected. */
    public static void dropCollectedLinks() {
        collectedLinks = null;
        resetFlag = false;
    }

    /** Reads the bookmark list from its store the first time it is needed. */
    public static void loadBookmarks() {
        if (bookmarks == null) {
            BookmarkList list = new BookmarkList(97, 7);
            list.records = readRecordList("bookmarks");
            bookmarks = list;
        }
    }

    public static void saveBookmarks() {
        if (bookmarks != null && writeRecordList("bookmarks", bookmarks.records)) {
            bookmarks.modified = false;
        }
    }

    /** The bookmark list is read again from its store. */
    public static void reloadBookmarks() {
        bookmarks = null;
        loadBookmarks();
    }

    /** Reads the notes (local file favourites) from their store the first time they are needed. */
    public static void loadNotes() {
        if (notes == null) {
            BookmarkList list = new BookmarkList(53265, 414);
            list.records = readRecordList("notes");
            notes = list;
        }
    }

    public static void saveNotes() {
        if (notes != null && writeRecordList("notes", notes.records)) {
            notes.modified = false;
        }
    }

    /** What the start page shows: the bookmarks and the stored links. */
    public static void loadQuickLinks() {
        loadBookmarks();
        if (quickLinks == null) {
            quickLinks = readRecordList("links");
        }
    }

    /** True when a bookmark has this URL. */
    public static boolean isKnownEntry(String url) {
        loadBookmarks();
        Vector list = bookmarks.records;
        for (int i = list.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[]) list.elementAt(i);
            if (entry != null && entry[0] != null && entry[0].equals(url)) {
                return true;
            }
        }
        return false;
    }

    /** A web page was read: it becomes the newest of the recent pages (87), listed once. */
    public static void addRecentPage(Object[] args) {
        if (recentPages == null) {
            recentPages = new Vector();
        }
        for (int i = recentPages.size() - 1; i >= 0; i--) {
            if (args[0].equals(((Object[]) recentPages.elementAt(i))[0])) {
                recentPages.removeElementAt(i);
            }
        }
        recentPages.addElement(args);
    }

    /** The flags byte of a list record: 1 = on the start page, 4 = folder, 7 = server link. */
    public static int entryFlags(Object[] entry) {
        return entry[3] != null ? ((Byte) entry[3]).byteValue() : 0;
    }

    /**
     * Reads the FTP profiles from their store: when asked to, or while the list is empty. With
     * save, unsaved changes are stored first.
     */
    public static void loadProfiles(boolean force, boolean save) {
        if (save && profilesChanged) {
            saveProfiles();
        }
        if (ftpProfiles == null) {
            ftpProfiles = new Vector(0);
        }
        if (!force && !ftpProfiles.isEmpty()) {
            return;
        }
        ftpProfiles.removeAllElements();
        byte[] data = loadRecord("profiles");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = in.readInt(); i > 0; i--) {
                String[] entry = new String[in.readInt()];
                for (int j = 0; j < entry.length; j++) {
                    entry[j] = in.readUTF();
                }
                ftpProfiles.addElement(entry);
            }
        } catch (IOException e) {
        }
        profilesChanged = false;
    }

    public static void setProfile(Vector list, String[] entry, int index) {
        list.setElementAt(entry, index);
    }

    public static void saveProfiles() {
        if (ftpProfiles == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ftpProfiles.size());
            for (int i = 0; i < ftpProfiles.size(); i++) {
                String[] entry = (String[]) ftpProfiles.elementAt(i);
                out.writeInt(entry.length);
                for (int j = 0; j < entry.length; j++) {
                    out.writeUTF(entry[j] != null ? entry[j] : "");
                }
            }
            if (storeRecord("profiles", bytes.toByteArray())) {
                profilesChanged = false;
            }
        } catch (IOException e) {
        }
    }

    // These record stores hold one record (id 1) each; the RMS file store's (RmsFileStore) too.
    private static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = CommandRouter.openRecordStore(name, false, 18, 1);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(rs);
        }
    }

    static boolean storeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = CommandRouter.openRecordStore(name, true, 18, 1);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(rs);
        }
    }

    private static void writeOptText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readOptText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    // A list of records (Object[] with String, byte[], Byte and Short slots; null records kept) in a stream.
    private static void writeRecordList(DataOutputStream out, Vector items) throws IOException {
        int count = items != null ? items.size() : 0;
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            Object[] item = (Object[]) items.elementAt(i);
            out.writeBoolean(item != null);
            if (item == null) {
                continue;
            }
            out.writeByte(item.length);
            for (int j = 0; j < item.length; j++) {
                Object value = item[j];
                if (value instanceof String) {
                    out.writeByte(1);
                    out.writeUTF((String) value);
                } else if (value instanceof byte[]) {
                    out.writeByte(2);
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                } else if (value instanceof Byte) {
                    out.writeByte(3);
                    out.writeByte(((Byte) value).byteValue());
                } else if (value instanceof Short) {
                    out.writeByte(4);
                    out.writeShort(((Short) value).shortValue());
                } else {
                    out.writeByte(0);
                }
            }
        }
    }

    private static Vector readRecordList(DataInputStream in) throws IOException {
        int count = in.readInt();
        Vector items = new Vector(count);
        for (int i = 0; i < count; i++) {
            if (!in.readBoolean()) {
                items.addElement(null);
                continue;
            }
            Object[] item = new Object[in.readUnsignedByte()];
            for (int j = 0; j < item.length; j++) {
                switch (in.readByte()) {
                    case 1:
                        item[j] = in.readUTF();
                        break;
                    case 2:
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        item[j] = data;
                        break;
                    case 3:
                        item[j] = new Byte(in.readByte());
                        break;
                    case 4:
                        item[j] = new Short(in.readShort());
                        break;
                    default:
                        break;
                }
            }
            items.addElement(item);
        }
        return items;
    }

    /** A stored list; an empty one when the store is missing or unreadable. */
    private static Vector readRecordList(String name) {
        byte[] data = loadRecord(name);
        if (data != null) {
            try {
                return readRecordList(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
            }
        }
        return new Vector(0);
    }

    private static boolean writeRecordList(String name, Vector items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeRecordList(new DataOutputStream(bytes), items);
            return storeRecord(name, bytes.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /** What an earlier run stored: proxy settings, session state, the server record. */
    private static void readState() {
        byte[] data = loadRecord("proxy");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                useSocket = in.readBoolean();
                proxyHost = readOptText(in);
                proxyPort = readOptText(in);
                proxyUser = readOptText(in);
                proxyPassword = readOptText(in);
            } catch (IOException e) {
            }
        }
        data = loadRecord("state");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                sessionId = readOptText(in);
                proxyUrl = readOptText(in);
                savedProxy = readOptText(in);
                nRecordBlob = in.readInt();
                wRecordFirstBlob = in.readInt();
                wRecordSecondBlob = in.readInt();
                nRecordUrl = readOptText(in);
                nRecordLevel = in.readByte();
                wRecordUrl = readOptText(in);
                wRecordLevel = in.readByte();
                wRecordFailed = in.readBoolean();
                lastSeen = in.readLong();
                recentPages = readRecordList(in);
            } catch (IOException e) {
            }
        }
        data = loadRecord("record");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                pageTitle = readOptText(in);
                byteOffset = in.readLong();
                header = readOptText(in);
                footer = readOptText(in);
                body = readOptText(in);
                pendingState = in.readInt();
                pendingItems = readRecordList(in);
            } catch (IOException e) {
            }
        }
    }


    // ==== strings and characters ====

    /** Decode buffer of PageWriter.getString (used under the writer's lock); a map record holds at most 512 chars. */
    public static char[] charBuffer = new char[512];

    /** Text boxes start sentences with a capital (TextField.INITIAL_CAPS_SENTENCE). */
    public static boolean upperCase;

    /** Latin spellings of PagedTextBox.cyrillic, in its order, separated by '\0'. */
    private static final String TRANSLIT = "a\0b\0v\0g\0d\0e\0z\0i\0k\0l\0m\0n\0o\0p\0r\0s\0t\0u\0f\0c\0y\0'\0"
            + "yo\0zh\0j\0x\0ch\0sh\0w\0''\0eh\0yu\0ya";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** null becomes "" (values for writeUTF, edit fields and file records). */
    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** null becomes "", anything else loses its surrounding blanks. */
    public static String trimText(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean startsWithChar(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(0) == c;
    }

    public static boolean endsWith(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(s.length() - 1) == c;
    }

    /**
     * Splits s from index start at every sep; null or nothing to split gives an empty array. A
     * trailing sep ends the last piece: "/a/b/" gives "", "a", "b" (BookmarkTransfer.addFolders builds
     * the folder paths from them).
     */
    public static String[] split(String s, int start, char sep) {
        if (s == null || start >= s.length()) {
            return new String[0];
        }
        Vector parts = new Vector();
        int from = start;
        int at;
        while ((at = s.indexOf(sep, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        if (from < s.length()) {
            parts.addElement(s.substring(from));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Lower case of c for Latin, Latin-1 and Cyrillic letters; other chars come back unchanged. */
    public static char toLowerChar(char c) {
        if (c >= 'A' && c <= 'Z' || c >= '\u0410' && c <= '\u042f' || c >= '\u00c0' && c <= '\u00de' && c != '\u00d7') {
            return (char) (c + 32);
        }
        if (c >= '\u0400' && c <= '\u040f') {
            return (char) (c + 80);
        }
        return c;
    }

    /** Upper case of c, the inverse of toLowerChar. */
    public static char toUpperChar(char c) {
        if (c >= 'a' && c <= 'z' || c >= '\u0430' && c <= '\u044f' || c >= '\u00e0' && c <= '\u00fe' && c != '\u00f7') {
            return (char) (c - 32);
        }
        if (c >= '\u0450' && c <= '\u045f') {
            return (char) (c - 80);
        }
        return c;
    }

    public static String toLower(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = toLowerChar(chars[i]);
        }
        return new String(chars);
    }

    public static boolean charsMatch(char a, char b, boolean matchCase) {
        return a == b || !matchCase && toLowerChar(a) == toLowerChar(b);
    }

    /** Text for one line (titles, labels, single-line fields): null becomes "", control chars become blanks. */
    public static String cleanText(String s) {
        if (s == null) {
            return "";
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < ' ') {
                chars[i] = ' ';
            }
        }
        return new String(chars);
    }

    /** Removes the characters a file name may not hold. */
    public static String cleanFileName(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= ' ' && "\\/:*?\"<>|".indexOf(c) == -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Cache-index key: lower case, and without "http://" when stripScheme is set. */
    public static String normalizeKey(String s, boolean stripScheme) {
        String key = toLower(nonNull(s));
        if (stripScheme && key.startsWith("http://")) {
            key = key.substring(7);
        }
        return key;
    }

    /**
     * Splits spec at sep into count entries. An empty spec gives the transliteration table of
     * PagedTextBox (one or two Latin letters per Cyrillic letter).
     */
    public static String[] makeTable(String spec, int count, char sep) {
        String text = spec == null || spec.length() == 0 ? TRANSLIT : spec;
        String[] table = new String[count];
        int from = 0;
        for (int i = 0; i < count; i++) {
            int at = text.indexOf(sep, from);
            if (at == -1) {
                at = text.length();
            }
            table[i] = text.substring(from, at);
            from = Math.min(at + 1, text.length());
        }
        return table;
    }

    /** Text id with its argument: in place of the "%s" of the text, or appended when it has none. */
    public static String format(int id, String arg) {
        String text = getText(id);
        String value = nonNull(arg);
        int at = text.indexOf("%s");
        if (at == -1) {
            return text + value;
        }
        return text.substring(0, at) + value + text.substring(at + 2);
    }

    /** The field name whose value is a stored key is hidden data: no field is marked. */
    public static boolean isEncodedName(String name) {
        return false;
    }

    /** The stored key is hidden data and is not read. */
    public static String readKey(boolean encoded) {
        return null;
    }

    /** Decodes a slice of a built-in hidden table (aboutData, serverInfo, getKeyChars, headerKey): hidden data stays hidden. */
    public static String decodeText(byte[] table, int off, int len, boolean flag) {
        return null;
    }

    // ==== numbers ====

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static long min(long a, long b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** A typed number (sizes, limits, lengths) is never negative. */
    public static int nonNegative(int v) {
        return v < 0 ? 0 : v;
    }

    /** A buffer size in KB is at least 1. */
    public static int atLeastOne(int v) {
        return v < 1 ? 1 : v;
    }

    public static int clampPercent(int v) {
        return v < 0 ? 0 : v > 100 ? 100 : v;
    }

    /** Decimal value of s (blanks around it ignored), def when s is null or no number. */
    public static int parseInt(String s, int def) {
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public static long parseLong(String s, long def) {
        if (s != null) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    /** N of "search:///N" (a stored search engine); -1 (no number) is the generic box, -2 only highlights it. */
    public static int parseSearchIndex(String action) {
        return parseInt(action.substring("search:///".length()), -1);
    }

    /** Remaining time in ms, kept within 0 .. 99:59:59. */
    public static long clampDuration(long ms) {
        return ms < 0 ? 0 : ms > 359999000L ? 359999000L : ms;
    }

    /** Compact size: 512B, 12.5K, 1.2M, 2.0G. */
    public static String formatSize(long n) {
        if (n < 1024) {
            return n + "B";
        }
        if (n < 1048576) {
            return tenths(n * 10 >> 10) + "K";
        }
        if (n < 1073741824) {
            return tenths(n * 10 >> 20) + "M";
        }
        return tenths(n * 10 >> 30) + "G";
    }

    private static String tenths(long t) {
        return t / 10 + "." + t % 10;
    }

    private static String twoDigits(long v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    /** Elapsed or remaining time as hh:mm:ss. */
    public static String formatDuration(long ms) {
        long s = ms < 0 ? 0 : ms / 1000;
        return twoDigits(s / 3600) + ':' + twoDigits(s / 60 % 60) + ':' + twoDigits(s % 60);
    }

    /** Date dd.mm.yyyy of a time in ms, followed by hh:mm:ss when withTime is set. */
    public static String formatDate(long ms, boolean withTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(ms));
        StringBuffer sb = new StringBuffer(19);
        sb.append(twoDigits(cal.get(Calendar.DAY_OF_MONTH))).append('.')
                .append(twoDigits(cal.get(Calendar.MONTH) + 1)).append('.').append(cal.get(Calendar.YEAR));
        if (withTime) {
            sb.append(' ').append(twoDigits(cal.get(Calendar.HOUR_OF_DAY))).append(':')
                    .append(twoDigits(cal.get(Calendar.MINUTE))).append(':').append(twoDigits(cal.get(Calendar.SECOND)));
        }
        return sb.toString();
    }

    /**
     * The clock: the device time, 30 minutes later when shifted (the other half-hour of the clock
     * slots), and with the user's correction timeOffsetHours/timeOffsetMinutes when corrected.
     */
    public static Calendar getCalendar(boolean shifted, boolean corrected) {
        long now = System.currentTimeMillis();
        if (shifted) {
            now += 1800000L;
        }
        if (corrected) {
            now += timeOffsetHours * 3600000L + timeOffsetMinutes * 60000L;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(now));
        return cal;
    }

    /**
     * Clock slot label hh:mm: the given hour with the minutes of cal (with seconds when withSeconds).
     * current formats the corrected time now, in the same form, so it matches its slot.
     */
    public static String formatTime(int hour, boolean withSeconds, boolean current, Calendar cal) {
        if (current) {
            cal = getCalendar(false, true);
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        StringBuffer sb = new StringBuffer(8).append(twoDigits(hour)).append(':').append(twoDigits(cal.get(Calendar.MINUTE)));
        if (withSeconds) {
            sb.append(':').append(twoDigits(cal.get(Calendar.SECOND)));
        }
        return sb.toString();
    }

    // ==== URLs and paths ====

    private static final String URL_SAFE = "-_.!~*'()";
    private static final String URL_RESERVED = ";/?:@&=+$,#%[]";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Percent-codec of URLs and form values (UTF-8). encode: letters, digits and -_.!~*'() stay,
     * every other byte becomes %XX; when full is false (a whole URL) the reserved chars
     * ;/?:@&=+$,#%[] stay too. Otherwise decodes %XX (the bytes as UTF-8), and with full (form
     * values) '+' as a blank. null stays null.
     */
    public static String decode(String s, boolean full, boolean encode) {
        if (s == null || !encode) {
            return percentDecode(s, full);
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || URL_SAFE.indexOf(c) != -1
                        || !full && URL_RESERVED.indexOf(c) != -1) {
                    sb.append(c);
                } else {
                    appendEscape(sb, c);
                }
            } else if (c < 0x800) {
                appendEscape(sb, 0xc0 | c >> 6);
                appendEscape(sb, 0x80 | c & 0x3f);
            } else {
                appendEscape(sb, 0xe0 | c >> 12);
                appendEscape(sb, 0x80 | c >> 6 & 0x3f);
                appendEscape(sb, 0x80 | c & 0x3f);
            }
        }
        return sb.toString();
    }

    private static void appendEscape(StringBuffer sb, int b) {
        sb.append('%').append(HEX[b >> 4 & 15]).append(HEX[b & 15]);
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static String percentDecode(String s, boolean full) {
        if (s == null || s.indexOf('%') == -1 && (!full || s.indexOf('+') == -1)) {
            return s;
        }
        byte[] bytes = new byte[s.length() * 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi;
            int lo;
            if (c == '%' && i + 2 < s.length() && (hi = hexValue(s.charAt(i + 1))) != -1 && (lo = hexValue(s.charAt(i + 2))) != -1) {
                bytes[n++] = (byte) (hi << 4 | lo);
                i += 2;
            } else if (c == '+' && full) {
                bytes[n++] = ' ';
            } else if (c < 0x80) {
                bytes[n++] = (byte) c;
            } else {
                char[] one = {c};
                n += encodeChars(one, 0, 1, bytes, n, false);
            }
        }
        char[] chars = new char[n];
        return new String(chars, 0, decodeChars(bytes, 0, n, chars, 0));
    }

    /** A path or URL made fit for saving: escapes decoded, '\' as '/'. */
    public static String fixPath(String s) {
        if (s == null) {
            return null;
        }
        return percentDecode(s, false).replace('\\', '/');
    }

    /** The URL without its #fragment (unless keepFragment): the form pages are bookmarked and reloaded by. */
    public static String canonical(String url, boolean keepFragment) {
        int at;
        if (url == null || keepFragment || (at = url.indexOf('#')) == -1) {
            return url;
        }
        return url.substring(0, at);
    }

    /** True when url starts with a scheme ("http:", "sk:", ...). */
    private static boolean hasScheme(String url) {
        int i = 0;
        while (i < url.length() && (url.charAt(i) >= 'a' && url.charAt(i) <= 'z' || url.charAt(i) >= 'A' && url.charAt(i) <= 'Z')) {
            i++;
        }
        return i > 0 && i < url.length() && url.charAt(i) == ':';
    }

    /** An address typed without a scheme gets "http://". */
    public static String completeUrl(String url) {
        if (url == null || url.length() == 0 || hasScheme(url)) {
            return url;
        }
        return "http://" + url;
    }

    /** A local folder as a file URL. */
    public static String toUrl(String path) {
        if (path == null || path.startsWith("file:///")) {
            return path;
        }
        return "file:///" + (startsWithChar(path, '/') ? path.substring(1) : path);
    }

    /** The address to show: without "http://" and without a final '/'. */
    public static String displayUrl(String url) {
        String text = nonNull(url);
        if (text.startsWith("http://")) {
            text = text.substring(7);
        }
        if (endsWith(text, '/')) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /** An internal page address (these are not edited as URLs). */
    public static boolean isInternalUrl(String url) {
        return pageIdOf(url) != -1;
    }

    /** host[:port] of a URL, without user data. */
    public static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < end; i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
            }
        }
        String host = url.substring(start, end);
        int at = host.lastIndexOf('@');
        return at == -1 ? host : host.substring(at + 1);
    }

    /** The URL after its "scheme://" (what splitUrl takes apart). */
    public static String afterScheme(String url) {
        int at;
        if (url == null || (at = url.indexOf("://")) == -1) {
            return url;
        }
        return url.substring(at + 3);
    }

    /**
     * Takes "user:password@host/path" apart: null without user data, otherwise n (5) entries:
     * [0] user:password, [1] host/path, [2] host, [3] user, [4] password (escapes decoded).
     */
    public static String[] splitUrl(String s, int n) {
        if (s == null) {
            return null;
        }
        int end = s.indexOf('/');
        if (end == -1) {
            end = s.length();
        }
        int at = s.lastIndexOf('@', end - 1);
        if (at == -1) {
            return null;
        }
        String[] parts = new String[n];
        parts[0] = s.substring(0, at);
        parts[1] = s.substring(at + 1);
        parts[2] = s.substring(at + 1, end);
        int colon = parts[0].indexOf(':');
        parts[3] = percentDecode(colon == -1 ? parts[0] : parts[0].substring(0, colon), false);
        parts[4] = colon == -1 ? "" : percentDecode(parts[0].substring(colon + 1), false);
        return parts;
    }

    /** The URL up to and including the last '/' of its path (query left out). */
    public static String parentUrl(String url) {
        int query = url.indexOf('?');
        if (query != -1) {
            url = url.substring(0, query);
        }
        int from = url.indexOf("://");
        from = from == -1 ? 0 : from + 3;
        int slash = url.lastIndexOf('/');
        return slash < from ? url + '/' : url.substring(0, slash + 1);
    }

    /** The URL ending with '/' ("http://host" becomes "http://host/"). */
    public static String withTrailingSlash(String url) {
        return endsWith(url, '/') ? url : url + '/';
    }

    // ==== binary buffers, the page map and its text ====

    public static short readShort(byte[] b, int off) {
        return (short) (b[off] << 8 | b[off + 1] & 0xff);
    }

    public static int readInt(byte[] b, int off) {
        return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static void writeShort(short v, byte[] b, int off) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static int[] resizeInts(int[] a, int length) {
        int[] result = new int[length];
        System.arraycopy(a, 0, result, 0, Math.min(a.length, length));
        return result;
    }

    public static short[] resizeShorts(short[] a, int length) {
        short[] result = new short[length];
        System.arraycopy(a, 0, result, 0, Math.min(a.length, length));
        return result;
    }

    /** Index of key among the first count (ascending) entries of a, or -1. */
    public static int searchSorted(int[] a, int count, int key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = low + high >>> 1;
            if (a[mid] < key) {
                low = mid + 1;
            } else if (a[mid] > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /** 0xRRGGBB packed into 16 bits as RGB565 (colour records of the page map and of styles). */
    public static int packColor(int rgb) {
        return rgb >> 8 & 0xf800 | rgb >> 5 & 0x07e0 | rgb >> 3 & 0x001f;
    }

    /**
     * Encodes chars as DataOutputStream.writeUTF does (modified UTF-8: 1..0x7f one byte; 0 and up
     * to 0x7ff two bytes; the rest three bytes) and returns the byte count. countOnly writes nothing.
     */
    public static int encodeChars(char[] src, int off, int len, byte[] dst, int dstOff, boolean countOnly) {
        int n = 0;
        for (int i = off; i < off + len; i++) {
            char c = src[i];
            if (c >= 1 && c < 0x80) {
                if (!countOnly) {
                    dst[dstOff + n] = (byte) c;
                }
                n++;
            } else if (c < 0x800) {
                if (!countOnly) {
                    dst[dstOff + n] = (byte) (0xc0 | c >> 6);
                    dst[dstOff + n + 1] = (byte) (0x80 | c & 0x3f);
                }
                n += 2;
            } else {
                if (!countOnly) {
                    dst[dstOff + n] = (byte) (0xe0 | c >> 12);
                    dst[dstOff + n + 1] = (byte) (0x80 | c >> 6 & 0x3f);
                    dst[dstOff + n + 2] = (byte) (0x80 | c & 0x3f);
                }
                n += 3;
            }
        }
        return n;
    }

    /**
     * Decodes what encodeChars and writeUTF write (also plain UTF-8 up to three bytes); a byte that
     * starts no such sequence is taken as one Latin-1 char. Stops when dst is full; returns the char count.
     */
    public static int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff) {
        int end = off + len;
        int n = dstOff;
        while (off < end && n < dst.length) {
            int b = src[off++] & 0xff;
            if (b >= 0xc0 && b < 0xe0 && off < end && (src[off] & 0xc0) == 0x80) {
                dst[n++] = (char) ((b & 0x1f) << 6 | src[off++] & 0x3f);
            } else if (b >= 0xe0 && b < 0xf0 && off + 1 < end && (src[off] & 0xc0) == 0x80 && (src[off + 1] & 0xc0) == 0x80) {
                dst[n++] = (char) ((b & 0x0f) << 12 | (src[off] & 0x3f) << 6 | src[off + 1] & 0x3f);
                off += 2;
            } else {
                dst[n++] = (char) b;
            }
        }
        return n - dstOff;
    }

    /** Page y of a screen y: the view's top is scrolled to scrollY. */
    public static int toPageY(int position) {
        return position - ui.currentPage.viewY + ui.currentPage.scrollY;
    }

    /**
     * Length of the map record at position p (PageWriter.writeTag, writeText, endLine,
     * flushStyle). Tags without a payload, including access keys (128 and up), are one byte.
     */
    public static int recordLength(PageWriter w, byte[] data, int p) {
        switch (data[p]) {
            case 12:
                return 5;
            case 'D':
            case 'y':
            case 'R':
            case 'z':
                return 3;
            case 'Y':
                return 2;
            case 'T':
            case 'U':
                return 4 + (readShort(data, p + 2) & 0xffff);
            case 'L':
            case 'P':
            case 'W':
            case 'Z':
            case '^':
            case 'm':
                return 3 + (readShort(data, p + 1) & 0xffff);
            case '%':
            case 'c':
            case 'h':
            case 'i':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x':
                return 3;
            case 'I': {
                int nameLength = readShort(data, p + 8) & 0xffff;
                int lengthAt = p + 10 + nameLength;
                int length = w.shortBlockLengths ? readShort(data, lengthAt) & 0xffff : readInt(data, lengthAt);
                return 10 + nameLength + (w.shortBlockLengths ? 2 : 4) + length;
            }
            case 'J':
                return 5;
            case 'K':
                return 8;
            case 'F':
                return 4 + (readShort(data, p + 1) & 0xffff);
            default:
                return 1;
        }
    }

    /**
     * Walks the layout map of page and reads its text (records: see NOTES.md). Modes:
     * offsetOnly: one decimal String, the value of the last offset record (tag 12) at or before
     * start (the position in the page's textBuffer), or nothing when there is none;
     * search != null: one element, the decimal map address of the text record where the first match
     * at or after start begins, or null (matchCase false: search is already lower case; wholeWords:
     * the match is bounded by non-letters; max is the search window);
     * rest: the text from start on, one String per line (each ending with '\n' at a break), at most max chars;
     * otherwise one String[] {target, text} of the link record at start (its text cut to max chars),
     * or null when start holds no link.
     */
    public static Vector collectText(int start, PageWriter page, boolean rest, int max, String search,
            boolean matchCase, boolean wholeWords, boolean offsetOnly) {
        Vector result = new Vector();
        byte[] data = page.data;
        boolean element = search == null && !rest && !offsetOnly;
        String target = null;
        int textOffset = -1;
        int total = 0;
        StringBuffer text = new StringBuffer();
        // Search: the map address each char of text came from, and the first index a match may start at.
        int[] addresses = search != null ? new int[1024] : null;
        int firstStart = 0;
        char[] chars = new char[64];
        int pos = 0;
        while (data != null && pos < data.length) {
            if (element && pos > start && target == null) {
                break;
            }
            int tag = data[pos] & 0xff;
            int next = pos + recordLength(page, data, pos);
            // -1: no text, -2: a line break, otherwise the byte size of a text record.
            int size = -1;
            switch (tag) {
                case 12:
                    if (offsetOnly && pos <= start) {
                        textOffset = readInt(data, pos + 1);
                    }
                    break;
                case 'L': case 'P': case 'W': case 'Z': case '^': case 'm':
                    if (element && pos == start) {
                        int length = next - pos - 3;
                        if (chars.length < length) {
                            chars = new char[length];
                        }
                        target = new String(chars, 0, decodeChars(data, pos + 3, length, chars, 0));
                    }
                    break;
                case 'T': case 'U':
                    size = next - pos - 4;
                    break;
                case 'E':
                    if (element && target != null) {
                        next = data.length;
                    }
                    break;
                case 'B':
                    size = -2;
                    break;
                default:
                    break;
            }
            if (offsetOnly) {
                if (next > start) {
                    break;
                }
            } else if (pos >= start && size != -1 && (!element || target != null)) {
                int from = text.length();
                if (size == -2) {
                    text.append('\n');
                } else {
                    if (chars.length < size) {
                        chars = new char[size];
                    }
                    text.append(chars, 0, decodeChars(data, pos + 4, size, chars, 0));
                }
                if (search != null) {
                    if (addresses.length < text.length()) {
                        addresses = resizeInts(addresses, text.length() + 512);
                    }
                    for (int i = from; i < text.length(); i++) {
                        addresses[i] = pos;
                        if (!matchCase) {
                            text.setCharAt(i, toLowerChar(text.charAt(i)));
                        }
                    }
                    int found = findText(text, search, firstStart, wholeWords, false);
                    if (found >= 0) {
                        result.addElement(String.valueOf(addresses[found]));
                        return result;
                    }
                    // Keeps the chars a match may still start in, and the one before them.
                    int keep = search.length();
                    if (found == -1 && text.length() > max && text.length() > keep) {
                        int drop = text.length() - keep;
                        String tail = text.toString().substring(drop);
                        System.arraycopy(addresses, drop, addresses, 0, keep);
                        text.setLength(0);
                        text.append(tail);
                        firstStart = 1;
                    }
                } else if (element) {
                    if (text.length() >= max) {
                        text.setLength(max);
                        break;
                    }
                } else {
                    total += text.length() - from;
                    if (total >= max) {
                        text.setLength(text.length() - (total - max));
                        break;
                    }
                    if (size == -2) {
                        result.addElement(text.toString());
                        text.setLength(0);
                    }
                }
            }
            pos = next;
        }
        if (offsetOnly) {
            if (textOffset != -1) {
                result.addElement(String.valueOf(textOffset));
            }
        } else if (search != null) {
            int found = findText(text, search, firstStart, wholeWords, true);
            result.addElement(found >= 0 ? String.valueOf(addresses[found]) : null);
        } else if (element) {
            result.addElement(target == null ? null : new String[] {target, text.toString()});
        } else if (text.length() > 0) {
            result.addElement(text.toString());
        }
        return result;
    }

    /**
     * Index of the first match of search in text at or after index from (which is then > 0 only
     * when the char before it is context), or -1. With wholeWords a match must not touch letters or
     * digits; -2 means a match ends the text, so the next char (not read yet unless atEnd) decides.
     */
    private static int findText(StringBuffer text, String search, int from, boolean wholeWords, boolean atEnd) {
        if (search.length() == 0) {
            return -1;
        }
        String s = text.toString();
        int at = from;
        while ((at = s.indexOf(search, at)) != -1) {
            int end = at + search.length();
            if (!wholeWords) {
                return at;
            }
            if (at == 0 || !isWordChar(s.charAt(at - 1))) {
                if (end == s.length()) {
                    return atEnd ? at : -2;
                }
                if (!isWordChar(s.charAt(end))) {
                    return at;
                }
            }
            at++;
        }
        return -1;
    }

    private static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || toLowerChar(c) != c || toUpperChar(c) != c;
    }

    /** Sorts the RMS index rows (Object[] {key, path}) in [from, to) by path. */
    public static void sortByPath(Vector rows, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            Object row = rows.elementAt(i);
            String path = (String) ((Object[]) row)[1];
            int j = i - 1;
            while (j >= from && ((String) ((Object[]) rows.elementAt(j))[1]).compareTo(path) > 0) {
                rows.setElementAt(rows.elementAt(j), j + 1);
                j--;
            }
            rows.setElementAt(row, j + 1);
        }
    }

    // ==== streams, record stores and images ====

    /** Closes a stream, connection or record store, ignoring null and every error. */
    public static void closeQuietly(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            } else if (o instanceof RecordStore) {
                ((RecordStore) o).closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    /** Copies length bytes (fewer if the input ends first). */
    public static void copy(InputStream in, OutputStream out, int length) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while (length > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, length))) > 0) {
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    /** False when the store could not be deleted (e.g. it does not exist). */
    public static boolean deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Image decodeImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    /** A scaled copy (nearest pixel); a width or height of 0 keeps the aspect ratio. */
    public static Image scaleImage(Image src, int width, int height) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (width == 0) {
            width = Math.max(1, sw * height / sh);
        }
        if (height == 0) {
            height = Math.max(1, sh * width / sw);
        }
        int[] row = new int[sw];
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            src.getRGB(row, 0, sw, 0, y * sh / height, sw, 1);
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = row[x * sw / width];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    // ==== fonts and drawing ====
    // The trailing boolean of the font helpers marks text that the bitmap font of class BitmapFont draws
    // in font mode 2 (the program's own pages, soft keys, title and status lines); other text, and
    // all text in the other font modes, uses the MIDP font.

    /** The bitmap fonts, bold and regular, made at their first use. */
    private static BitmapFont boldGlyphs;
    private static BitmapFont regularGlyphs;

    /** The bitmap font that draws text in font f, null where the MIDP font draws it. */
    static BitmapFont bitmapFont(Font f, boolean bitmap) {
        if (fontMode != 2 || !bitmap) {
            return null;
        }
        if (regularGlyphs == null) {
            loadBitmapFonts();
        }
        return f.isBold() ? boldGlyphs : regularGlyphs;
    }

    /** Pages are laid out on their own threads while the canvas paints, so one of them loads. */
    private static synchronized void loadBitmapFonts() {
        if (regularGlyphs == null) {
            boldGlyphs = new BitmapFont(true);
            regularGlyphs = new BitmapFont(false);
        }
    }

    public static short fontHeight(Font f, boolean bitmap) {
        BitmapFont glyphs = bitmapFont(f, bitmap);
        return glyphs != null ? glyphs.cellHeight : (short) f.getHeight();
    }

    public static int stringWidth(Font f, String s, boolean bitmap) {
        if (s == null) {
            return 0;
        }
        BitmapFont glyphs = bitmapFont(f, bitmap);
        return glyphs != null ? glyphs.measureWidth(s) : f.stringWidth(s);
    }

    public static int charsWidth(Font f, char[] chars, int off, int len, boolean bitmap) {
        BitmapFont glyphs = bitmapFont(f, bitmap);
        return glyphs != null ? glyphs.measureWidth(new String(chars, off, len)) : f.charsWidth(chars, off, len);
    }

    /** Loads the bitmap font where it will draw f; the MIDP fonts need nothing. */
    public static void applyFont(Font f, boolean bitmap) {
        bitmapFont(f, bitmap);
    }

    /** s cut to maxWidth pixels, ending with "..." when ellipsis is set and something was cut. */
    public static String fitText(Font f, String s, int maxWidth, boolean ellipsis, boolean bitmap) {
        if (s == null || stringWidth(f, s, bitmap) <= maxWidth) {
            return s;
        }
        String tail = ellipsis ? "..." : "";
        int room = maxWidth - stringWidth(f, tail, bitmap);
        // The longest prefix that fits: widths only grow with the length, so halve the range.
        int n = 0;
        int over = s.length();
        while (over - n > 1) {
            int mid = (n + over) >>> 1;
            if (stringWidth(f, s.substring(0, mid), bitmap) > room) {
                over = mid;
            } else {
                n = mid;
            }
        }
        return s.substring(0, n) + tail;
    }

    /**
     * Draws s in the current colour. The bitmap font fills each glyph's box, blending from the
     * colour to background; it knows the left, centre and right anchors, and takes y as the top.
     */
    public static void drawText(Graphics g, Font f, String s, int x, int y, int anchor, int background, boolean bitmap) {
        BitmapFont glyphs = bitmapFont(f, bitmap);
        if (glyphs == null) {
            g.setFont(f);
            g.drawString(s, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= glyphs.measureWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= glyphs.measureWidth(s);
        }
        glyphs.selectCacheEntry(g.getColor(), background);
        for (int i = 0; i < s.length(); i++) {
            x += glyphs.drawGlyph(g, s.charAt(i), x, y);
        }
    }

    /** An input box: filled, framed, with the icon at its left. */
    public static void drawBox(Graphics g, int fillColor, int x, int y, int w, int h, Image icon) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(0x555555);
        g.drawRect(x, y, w, h);
        if (icon != null) {
            g.drawImage(icon, x + 3, y + (h + 1 - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A raised button face w pixels wide and h + 1 high (as drawRect(x, y, w - 1, h)). */
    public static void drawBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xdddddd);
        g.fillRect(x, y, w, h + 1);
        g.setColor(0xffffff);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(0x555555);
        g.drawLine(x, y + h, x + w - 1, y + h);
        g.drawLine(x + w - 1, y, x + w - 1, y + h);
    }

    /** A framed bar filled to value/total. */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int total, int value, boolean bitmap) {
        g.setColor(0x555555);
        g.drawRect(x, y, w, h);
        if (total > 0 && value > 0) {
            g.setColor(0x99bbee);
            g.fillRect(x + 1, y + 1, (int) ((long) (w - 1) * Math.min(value, total) / total), h - 1);
        }
        // The panel writes its lines after the bar, the percentage over it, in black.
        g.setColor(0);
    }

    /** Fills the rectangle with a vertical gradient from top to bottom. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            int red = mix(top >> 16 & 0xff, bottom >> 16 & 0xff, i, h);
            int green = mix(top >> 8 & 0xff, bottom >> 8 & 0xff, i, h);
            int blue = mix(top & 0xff, bottom & 0xff, i, h);
            g.setColor(red, green, blue);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int mix(int from, int to, int step, int steps) {
        return steps > 1 ? from + (to - from) * step / (steps - 1) : from;
    }

    /** Clears the area to be painted to white. */
    public static void drawBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }
}
