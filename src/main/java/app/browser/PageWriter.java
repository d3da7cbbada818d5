package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Font;
import java.io.InterruptedIOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import runtime.CommandRouter;

/**
 * An OutputStream that is also Runnable. The constructor records the page, url, host and extra
 * values, and the private helpers refresh menu entries from the file or folder selected in
 * Globals.
 */
public final class PageWriter extends OutputStream implements Runnable {

    public ByteArrayOutputStream rawResponse;
    public String label;
    public int cursor;
    public int bytesRead;
    public int cachedSize;
    public boolean reloadPrompt;
    private boolean closed;
    boolean fileManagerPage;
    boolean ftpPage;
    public boolean bookmarksPage;
    public boolean notesPage;
    public boolean historyPage;
    public boolean downloadsPage;
    public boolean cached;
    public boolean silent;
    public boolean loading;
    /** Set when the requested URL points to a local file. */
    public boolean localFile;
    /** Selects the compact one-letter parameter format instead of the "x-" parameters. */
    public static boolean debugMode;
    /**
     * When set, block lengths in the map take two bytes instead of four.
     */
    public boolean shortBlockLengths;
    public static boolean confirmReload;
    /**
     *  The interface for the current screen.
     */
    private AppController controller;
    public BrowserPage page;
    public boolean stopRequested;
    private HttpConnection httpConnection;
    private StreamConnection socketConnection;
    /**
     * This is static, so all writers share one kept-open connection.
     */
    /** Shared connection opened once before the first request. */
    private static HttpConnection sharedConnection; // kept open between requests
    /** Response stream paired with {@link #sharedConnection}. */
    private static DataInputStream sharedInput; // input of the kept-open connection
    private InputStream connectionInput;
    private DataOutputStream layoutOut;
    private InflateStream bodyStream;
    private int bodySize;
    private int layoutSize;
    /**
     * Total height of the laid out lines.
     */
    public int bufferLength;
    /**
     * Coded map.
     */
    public byte[] data;
    /**
     * Where, in the compressed map (data), the various lines start.
     */
    public int[] lineStarts;
    public short[] commandIds;
    /**
     * Height of every line.
     */
    public short[] lineHeights;
    /**
     * For every line, the y position at which the line ends.
     */
    public int[] lineBottoms;
    /**
     * Expanded state of every collapsible range.
     */
    private boolean[] rangeExpanded;
    /**
     * First line of every collapsible range.
     */
    public int[] rangeFirstLines;
    /**
     * Last line of every collapsible range.
     */
    private int[] rangeLastLines;
    private int rangeCount;
    private int currentRange;
    /**
     * Index of the current line.
     */
    public short currentLine;
    private ByteArrayOutputStream layoutBuffer;
    private int imageCount;
    /**
     * The images map through this array.
     */
    public Image[] images;
    private int[] imageOffsets;
    public FontStyle[] styles;
    private int nextStyle;
    /**
     * Pending style written by flushStyle, or -1 for none.
     */
    private int pendingStyle;
    private FontStyle currentStyle;
    private boolean styleWritten;
    private short lineBackground;
    private int cursorX;
    private int alignment;
    /**
     * Count of recorded anchors, which is also the next free slot in anchorPositions.
     */
    private short anchorCount;
    private String[] anchorNames;
    private short[] anchorNameLines;
    public int[] anchorPositions;
    public int anchorEnds[];
    public short anchorFirstLines[];
    public short anchorLastLines[];
    public FormField[] items;
    private int cursor3;
    private byte[] scratch;
    public Object[] args;
    private String formAction;
    private int currentColor;
    private int formCount;
    public int imagesWritten;
    public boolean initialized;
    private int timeout;
    private long startTime;
    public boolean forceReload;
    private short lastAnchor;
    private short namedAnchorCount;
    public int markLine;
    private int fragmentLine;
    public String fragment;
    public boolean ownFocusColors;
    public int focusBackground;
    public int focusTextColor;
    public int status;
    public String reportedUrl;
    public boolean indexed;
    public boolean localPage;
    public boolean dirty;
    public boolean bitmapFonts;
    public boolean noSpacerLines;
    private boolean promptPage;
    public boolean focused;
    public boolean menuPage;
    public SoftButton leftSoftKey; // left soft key command
    public SoftButton rightSoftKey; // right soft key command
    public boolean callPage;
    public boolean smsPage;
    public byte commandType;
    public String host;
    /**
     * Line width used for wrapping and alignment.
     */
    private int lineWidth;
    public int longestLine;
    private int lineSpacing;
    private FormField currentItem;
    private int openAnchorTop;
    private int[] openAnchors;
    public Image icon;
    public Image banner;
    /**
     * Count of leading anchors that nextAnchor skips when skipEarly is set.
     */
    private byte skippedAnchors;
    private int styleBase;
    public int phase;
    /** Error category of the last failed request. */
    private int errorKind;
    /** Collected error texts of failed requests. */
    private String errorDetails;
    private int responseCode;
    public boolean homePage;
    private int cachedImageCount;
    private boolean fillingCache;
    /** Request parameters, built before they are written out. */
    /**
     * NUL separated name=value pairs.
     */
    private String requestParams;
    private Vector pendingItems;
    public int viewStart;
    public static boolean isNetworkError;
    private String message;
    private byte[] buffer3;
    private boolean connected;
    private boolean aborted2;
    public boolean imageMode;
    private boolean finished;
    public static boolean pending;
    public static boolean busy;
    public boolean aborted;
    public boolean done;
    private boolean textBoxFilled;
    public String cacheRecordKey;
    public String pageInfoUrl;
    public String platformUrl;
    /**
     * These are static and shared across writers, and they are read by page 61450.
     */
    public static int editedProfileIndex;
    public static String defaultUrl;
    public static String[] pendingProfile;
    public int sendLength;
    public int bytesSent;
    public static int initState;
    public static Thread initThread;
    public int[] positions;
    private short kind;
    private int limit;
    public String text;
    private boolean vibrateArmed;
    public boolean started;
    public boolean loaded;
    /**
     * X offset of every line: 0 when left aligned, half the free width
     * when centred, the whole free width when right aligned.
     */
    public short[] lineOffsets;
    private int counter;
    private boolean connecting;
    private int itemTotal;
    private int formFlags;
    public boolean inlineInputs;
    private short vectorSize;

    public PageWriter(AppController controller, BrowserPage page, String url, String host, String extra, boolean logging) {
        initClass();
        label = "";
        reloadPrompt = false;
        closed = false;
        fileManagerPage = false;
        ftpPage = false;
        message = "";
        buffer3 = null;
        connected = false;
        aborted2 = false;
        sendLength = -1;
        bytesSent = -1;
        // rawResponse is created only when logging is on and findIndex returns -1 for the url.
        // Otherwise it stays null, so readers must check for null.
        if (logging && Globals.pageIdOf(url) == -1) {
            this.rawResponse = new ByteArrayOutputStream();
        }
        this.loading = false;
        this.cached = false;
        this.silent = false;
        this.localFile = false;
        this.cachedSize = -1;
        this.reloadPrompt = false;
        this.data = null;
        this.nextStyle = 0;
        this.pendingStyle = -1;
        this.styleWritten = false;
        this.lineBackground = -1;
        this.alignment = 0;
        // Nine slots, but the constructor fills only slot 0 (url) and slot 3 (extra). The other
        // slots start as null.
        this.args = new Object[9];
        this.timeout = 0;
        this.fragmentLine = -1;
        this.status = 0;
        this.dirty = false;
        this.bitmapFonts = false;
        this.noSpacerLines = false;
        this.promptPage = false;
        this.focused = false;
        this.menuPage = false;
        this.callPage = false;
        this.smsPage = false;
        this.commandType = 0;
        this.lineSpacing = 0;
        this.openAnchorTop = -1;
        this.openAnchors = new int[20];
        this.icon = null;
        this.errorKind = 0;
        this.errorDetails = "";
        this.requestParams = null;
        this.pendingItems = null;
        // initStyles(13) runs only when logging is on.
        if (logging) {
            initStyles(13);
        }
        this.controller = controller;
        this.page = page;
        this.cachedImageCount = 0;
        this.stopRequested = false;
        this.connectionInput = null;
        this.host = host;
        this.initialized = true;
        this.args[0] = url;
        this.args[3] = extra;
        int viewWidth = (page.viewWidth - page.leftInset) - page.rightInset;
        Globals.$initclass();
        // lineWidth is the inner view width minus Globals.reservedWidth. For example, 240 - 4 -
        // 4 - 16 = 216. It is not clamped, so it goes negative when the reserved width exceeds the
        // inner width.
        this.lineWidth = viewWidth - Globals.reservedWidth;
    }

    // Updates the menu entries that depend on the selected file's name
    private void writeFileOpenItems() {
        Globals.$initclass();
        // The whole name is lowercased, not just its extension. This makes the type checks
        // case-insensitive, and endsWith tests the full name.
        String name = Globals.saveTarget.path.toLowerCase();
        boolean isPage = StringUtils.isKnownExtension(name);
        writeMenuItem(26163, 330, !isPage);
        writeMenuItem(26164, 331, !isPage);
        writeMenuItem(26165, 332, !isPage);
        writeRule();
        // && binds tighter than ||. The value is true for a non-page, or for a name that is none
        // of archive, image or media.
        writeMenuItem(26167, 334, !isPage || !StringUtils.isArchive(name) && !StringUtils.isImageFile(name) && !StringUtils.isMediaFile(name));
        // Same grouping: the value is true for a non-page, or for a name ending in neither ".oms"
        // nor ".omc".
        writeMenuItem(26168, 335, !isPage || !name.endsWith(".oms") && !name.endsWith(".omc"));
        Globals.$initclass();
        // On platform 4 (RMS), entry 25202 is not written and keeps its previous state.
        if (Globals.platform != 4) {
            writeMenuItem(25202, 336, !isPage);
        }
    }

    // Updates the menu entries for a row; -1 means no row is selected
    private void writeProfileItems(int focusIndex) {
        writeMenuItem(61453, 514, focusIndex == -1);
        Globals.$initclass();
        // uploadTarget is dereferenced without a null check here, so it must be set before this
        // runs.
        writeMenuItem(61445, 493, !Globals.uploadTarget.isDirectory());
        writeRule();
        // Entry 61449 always gets false, whatever the focus is.
        writeMenuItem(61449, 143, false);
        writeMenuItem(61450, 16, focusIndex == -1);
        writeMenuItem(61451, 15, focusIndex == -1);
    }

    // Updates the file menu entries of the FTP browser or of the local file manager
    private void writeFileActionItems(boolean inFtpBrowser) {
        String path;
        if (inFtpBrowser) {
            Globals.$initclass();
            path = Globals.uploadTarget.path;
        } else {
            Globals.$initclass();
            path = Globals.saveTarget.path;
        }
        // A null name is checked as "". isFolderName is true for a folder name (one ending in '/').
        boolean isFolderName = !StringUtils.isFilePath(path == null ? "" : path.toLowerCase());
        boolean actionsDisabled = false;
        // A folder name leaves actionsDisabled false. Entries 24885 and 293 take !isFolderName
        // instead, so they are enabled exactly for a folder name.
        if (!isFolderName) {
            if (inFtpBrowser) {
                Globals.$initclass();
                if (Globals.uploadTarget.ftpOnFile) {
                    actionsDisabled = false;
                } else {
                    actionsDisabled = true;
                }
            } else {
                Globals.$initclass();
                if (Globals.saveTarget.onFile) {
                    actionsDisabled = false;
                } else {
                    actionsDisabled = true;
                }
            }
        }
        // The FTP browser writes entry 61442 and the file manager writes entry 24880, so only one
        // of the two changes per call.
        if (inFtpBrowser) {
            boolean downloadDisabled;
            if (!actionsDisabled) {
                Globals.$initclass();
                if (!Globals.canModify) {
                    downloadDisabled = false;
                } else {
                    downloadDisabled = true;
                }
            } else {
                downloadDisabled = true;
            }
            writeMenuItem(61442, 171, downloadDisabled);
        } else {
            writeMenuItem(24880, 184, actionsDisabled);
        }
        if (!inFtpBrowser) {
            Globals.$initclass();
            writeMenuItem(24881, 173, Globals.platform == 4 || actionsDisabled);
        }
        // When offline, entries 24882, 24883 and 293 are not written and keep their previous
        // state.
        if (!this.controller.offline) {
            boolean newFolderDisabled;
            // In the FTP browser, the value is false only when uploadTarget is a directory with a
            // non-null selectedItem.
            if (inFtpBrowser) {
                Globals.$initclass();
                if (Globals.uploadTarget.isDirectory()) {
                    Globals.$initclass();
                    if (Globals.uploadTarget.selectedItem != null) {
                        newFolderDisabled = false;
                    } else {
                        newFolderDisabled = true;
                    }
                } else {
                    newFolderDisabled = true;
                }
            } else {
                Globals.$initclass();
                // In the file manager, the value is true only on platform 1.
                newFolderDisabled = Globals.platform == 1;
            }
            writeMenuItem(24882, 183, newFolderDisabled);
        }
        if (!inFtpBrowser && !this.controller.offline) {
            writeMenuItem(24883, 304, false);
        }
        writeMenuItem(24884, 15, actionsDisabled);
        writeMenuItem(24885, 306, !isFolderName);
        writeMenuItem(24887, 257, actionsDisabled);
        if (!inFtpBrowser) {
            if (!this.controller.offline) {
                writeRule();
                writeMenuItem(293, 554, !isFolderName);
            }
            Globals.$initclass();
            // This null check guards the isDirectory call. Entry 61443 is written only for a
            // non-null directory.
            if (Globals.uploadTarget != null) {
                Globals.$initclass();
                if (Globals.uploadTarget.isDirectory()) {
                    writeRule();
                    boolean uploadDisabled;
                    // Uses the same combination of actionsDisabled and canModify as the FTP
                    // browser branch that writes entry 61442.
                    if (!actionsDisabled) {
                        Globals.$initclass();
                        if (!Globals.canModify) {
                            uploadDisabled = false;
                        } else {
                            uploadDisabled = true;
                        }
                    } else {
                        uploadDisabled = true;
                    }
                    writeMenuItem(61443, 492, uploadDisabled);
                }
            }
        }
    }

    /**
     * Loads the page for the current URL; internal page ids build their
     * menus and forms in place, anything else is read as a resource.
     */
    public final void execute(boolean reload) {
        // This is stored before any page is built so that later steps can read it.
        this.forceReload = reload;
        String pageUrl = getUrl();
        // A null or empty URL falls back to the default page.
        if (pageUrl == null || pageUrl.length() == 0) {
            pageUrl = Globals.defaultPageUrl;
        }
        int pageId = Globals.pageIdOf(pageUrl);
        // pageId is not recomputed after this swap, so the home page branch still runs. The
        // swapped URL only matters where pageUrl is read later.
        if (pageId == 65 && Globals.startPageOverride)
            pageUrl = Globals.defaultPageUrl;
        BrowserPage owner = controller.pages[page.slot];
        // The first set flag wins, in the fixed order fileManagerPage, ftpPage, bookmarksPage, notesPage,
        // downloadsPage, which gives 0 to 4. It stays -1 when there is no owner page or no writer. Pages
        // 61456 and 17456 set ftpPage and downloadsPage on their own writer, so pages opened from them
        // get type 1 or 4.
        int formType = -1;
        if (owner != null && owner.writer != null) {
            if (owner.writer.fileManagerPage)
                formType = 0;
            else if (owner.writer.ftpPage)
                formType = 1;
            else if (owner.writer.bookmarksPage)
                formType = 2;
            else if (owner.writer.notesPage)
                formType = 3;
            else if (owner.writer.downloadsPage)
                formType = 4;
        }
        // form is only set for type 2 or 3 and stays null otherwise. Pages 257 and 276 read its
        // fields, so they must only be opened from a page whose writer has bookmarksPage or notesPage
        // set.
        BookmarkList form = null;
        if (formType == 2) {
            Globals.loadBookmarks();
            form = Globals.bookmarks;
        } else if (formType == 3) {
            Globals.loadNotes();
            form = Globals.notes;
        }
        // The expiry check runs after the loads above, so a form that was just loaded and has
        // expired is reset too.
        if (Globals.bookmarks != null) {
            if (Globals.bookmarks.expired)
                Globals.reloadBookmarks();
        }

        // fill the form cache of this page owner once
        if (Globals.formCachingAllowed && Globals.formCachingEnabled && !page.noCache && page.pageCache == null) {
            page.pageCache = new Hashtable(0);
            page.imageNames = new String[100];
            fillingCache = true;

            int originalPhase = this.phase;
            buildListingPage(Globals.bookmarks, false);
            buildRecentPagesPage();
            buildSearchEnginesPage();
            this.phase = originalPhase;
            fillingCache = false;
        }
        // The cache is dropped whole once it passes 100 entries, which keeps memory bounded. The
        // key array allocated above holds 100 slots.
        if (page.pageCache != null && page.pageCache.size() > 100) {
            page.pageCache.clear();
        }
        // pageIdOf gives -1 for anything that is not an internal page. Thread priority 10 is the
        // highest Java allows. The method returns before page.finished is touched.
        if (pageId == -1) { // not an internal page: load it in the background
            Globals.startThread(this).setPriority(Thread.MAX_PRIORITY);
            return;
        }
        // Everything from here on builds the page on the calling thread.
        page.finished = false;
        try {
            localPage = true;
            this.initialized = false;
            // focusIndex stays -1 and inFtpBrowser stays false when there is no current page or
            // writer. Many menu items below treat -1 as "nothing focused".
            int focusIndex = -1;
            boolean inFtpBrowser = false;
            if (controller.currentPage != null && controller.currentPage.writer != null) {
                focusIndex = controller.currentPage.writer.anchorIndexOf(controller.currentPage.focusedItemIndex);
                inFtpBrowser = controller.isFtpList();
            }
            TagReader reader;
            if (pageId == 65) {
                reader = buildHomePage();
            } else if (pageId == 256) {
                startMenuPage();
                writeCurrentFolderItem();
                writeMenuItem(292, 525, false);
                writeMenuItem(272, 146, false);
                writeMenuItem(273, 147, false);
                writeMenuItem(274, 148, false);
                writeMenuItem(275, 37, false);
                writeRule();
                if (Globals.deviceClass == 3)
                    writeMenuItem(28026, 164, false);
                writeMenuItem(522, 10, false);
                reader = finishPage();
            } else if (pageId == 292) {
                startMenuPage();
                writeMenuItem(81, 43, false);
                writeRule();
                writeMenuItem(98, 7, false);
                writeMenuItem(65, 50, false);
                writeMenuItem(87, 17, false);
                writeMenuItem(61440, 491, false);
                writeMenuItem(26221, 161, false);
                reader = finishPage();
            } else if (pageId == 272) {
                // The previous state is kept before forcing the indicator on. A repaint is only
                // requested when it was not already shown.
                AppController.progressWasShown = AppController.progressShown;
                if (!AppController.progressShown) {
                    AppController.progressShown = true;
                    controller.repaint();
                }

                startMenuPage();
                // With no page list, or fewer than two pages, the per-page items are disabled.
                boolean singlePage = controller.pages == null || controller.pages.length < 2;
                if (controller.imagesEnabled && controller.canSaveImages()) {
                    if (!AppController.advancedMode || !AppController.localMode) {
                        writeMenuItem(61488, 374, false);
                        writeRule();
                    }
                }

                // The open item is disabled when there is no page list or the limit of open pages
                // is reached.
                boolean pagesFull = false;
                if (controller.pages == null)
                    pagesFull = true;
                else if (controller.pages.length >= Globals.pageLimit)
                    pagesFull = true;
                writeMenuItem(30574, 149, pagesFull);
                writeMenuItem(30563, 150, singlePage);
                writeMenuItem(30579, 151, singlePage);
                writeRule();
                writeMenuItem(30561, 152, singlePage);
                writeRule();
                writeMenuItem(30576, 153, false);
                Vector pageImages = controller.imagesOf(controller.currentPage);
                // The second operand only matters when the first is true, and the list is then
                // null or empty, so its left half is false. The whole flag reduces to "no images
                // on the page and images are turned off". An empty list with images enabled leaves
                // the item enabled.
                writeMenuItem(30568, 154,
                        (pageImages == null || pageImages.isEmpty())
                        && (pageImages != null && !pageImages.isEmpty() || !controller.imagesEnabled));
                reader = finishPage();
            } else if (pageId == 273) {
                startMenuPage();
                writeMenuItem(83, 33, !controller.currentPage.hasPrevious());
                writeMenuItem(82, 4, !controller.currentPage.hasNext());
                writeRule();
                if (controller.currentPage != null && controller.currentPage.writer != null
                        && !controller.currentPage.writer.isReservedUrl()) {
                    writeMenuItem(84, 5, false);
                    writeMenuItem(28786, 155, false);
                    writeMenuItem(77, 49, false);
                    writeRule();
                }
                writeMenuItem(57600, 510, false);
                writeMenuItem(57601, 511, false);
                reader = finishPage();
            } else if (pageId == 274) {
                startMenuPage();
                boolean hasWriter = controller.currentPage != null
                        && controller.currentPage.writer != null;
                startMenuPage();
                writeMenuItem(288, 156, false);
                writeMenuItem(289, 157, false);
                writeRule();
                writeMenuItem(29556, 158, false);
                writeRule();
                if (hasWriter && !controller.currentPage.writer.isReservedUrl()) {
                    writeMenuItem(90, 8, false);
                }
                // The links of the page, to pick some as bookmarks (s.b.BookmarkTransfer.showList).
                writeMenuItem(27699, 186, false);
                writeRule();

                boolean hasData;
                // Saved data counts only when advanced mode or bookmarks are on and the current
                // writer's rawResponse holds at least one byte.
                if (AppController.advancedMode || Globals.bookmarksEnabled) {
                    hasData = hasWriter && controller.currentPage.writer.rawResponse != null
                        && controller.currentPage.writer.rawResponse.size() > 0;
                } else {
                    hasData = false;
                }
                writeMenuItem(29552, 159, !hasData);
                writeMenuItem(27760, 160, false);
                reader = finishPage();
            } else if (pageId == 288) {
                startMenuPage();
                writeMenuItem(17457, 171, false);
                writeMenuItem(53263, 482, false);
                writeMenuItem(25202, 172, false);
                if (Globals.extendedMenu)
                    writeMenuItem(25452, 173, false);
                writeRule();
                writeMenuItem(28535, 174, false);
                writeMenuItem(22391, 456, false);
                writeRule();
                // The add item is disabled when the pending name or value is empty, or when the
                // name is already known.
                boolean noEntry = false;
                if (Globals.pendingName.length() != 0
                        && Globals.pendingValue.length() != 0) {
                    if (Globals.isKnownEntry(Globals.pendingName))
                        noEntry = true;
                } else {
                    noEntry = true;
                }
                writeMenuItem(27697, 175, noEntry);
                if (controller.currentPage != null
                        && controller.currentPage.writer != null
                        && !controller.currentPage.writer.isReservedUrl())
                    writeMenuItem(30562, 176, false);
                reader = finishPage();
            } else if (pageId == 289) {
                startMenuPage();
                writeMenuItem(29809, 177, false);
                writeMenuItem(29808, 178, false);
                writeRule();
                boolean noSelection = false;
                // The item is disabled with no selection, or when the index is past the end of the
                // current writer's imageOffsets.
                if (Globals.selectedImageIndex == -1
                        || Globals.selectedImageIndex >= controller.currentPage.writer.imageOffsets.length)
                    noSelection = true;
                writeMenuItem(28784, 179, noSelection);
                writeMenuItem(28769, 180, false);
                reader = finishPage();
            } else if (pageId == 262) {
                startMenuPage();
                writeMenuItem(53248, 159, !controller.currentPage.hasTextFile);
                writeMenuItem(53249, 185, false);
                writeRule();
                writeMenuItem(299, 16, false);
                writeMenuItem(53251, 531, false);
                writeRule();
                writeMenuItem(53252, 559, false);
                reader = finishPage();
            } else if (pageId == 299) {
                startMenuPage();
                writeMenuItem(53274, 177, false);
                writeMenuItem(53275, 178, false);
                reader = finishPage();
            } else if (pageId == 21325) {
                startMenuPage();
                writeMenuItem(290, 165, false);
                writeMenuItem(29518, 147, false);
                writeMenuItem(29520, 166, false);
                writeMenuItem(29512, 30, false);
                writeMenuItem(29509, 168, false);
                writeMenuItem(29524, 169, false);
                writeMenuItem(29508, 170, false);
                writeRule();
                writeMenuItem(57344, 494, false);
                reader = finishPage();
            } else if (pageId == 257) {
                // menu for the form on the current page
                startMenuPage();
                writeCurrentFolderItem();
                if (form.moving) {
                    writeMenuItem(25168, 181, false);
                } else {
                    boolean disabled = false;
                    // The first item counts as "at start" only when currentPath is not exactly one
                    // character long.
                    boolean atStart = form.currentPath.length() != 1
                            && focusIndex == 0;
                    if (focusIndex == -1 || atStart)
                        disabled = true;
                    writeMenuItem(61488, 455, disabled);
                }
                writeRule();
                // Type 2 uses the primary form ids. Any other type uses the secondary ones.
                writeMenuItem(formType == 2 ? 101 : 53266, formType == 2 ? 48 : 143,
                        false);
                if (formType == 2) {
                    // Unlike page 288, this only checks that name and value are non-empty, not
                    // whether the name is already known.
                    boolean noEntry = false;
                    if (Globals.pendingName.length() != 0
                            && Globals.pendingValue.length() != 0) {
                        noEntry = false;
                    } else {
                        noEntry = true;
                    }

                    writeMenuItem(27697, 182, noEntry);
                }
                writeMenuItem(formType == 2 ? 153 : 53267, 183, false);
                writeRule();
                writeMenuItem(276, 37, false);
                reader = finishPage();
            } else if (pageId == 297 && controller.history != null) {
                startMenuPage();
                writeMenuItem(300, 455, false);
                writeRule();
                // The item stays enabled when the focused link starts with "opr" or the history
                // has entries. getString is called twice, once for the null test and once for the
                // prefix.
                boolean nothingToShow = false;
                if (controller.currentPage.writer.getString(controller.currentPage.focusedItemIndex) != null
                        && controller.currentPage.writer.getString(controller.currentPage.focusedItemIndex).startsWith("opr"))
                    nothingToShow = false;
                else if (!controller.history.getEntries().isEmpty())
                    nothingToShow = false;
                else
                    nothingToShow = true;
                writeMenuItem(525, 15, nothingToShow);
                reader = finishPage();
            } else if (pageId == 300) {
                startMenuPage();
                String url = Globals.getCurrentUrl(false);
                String oprUrl = null;
                // The item is enabled only when the current URL starts with "opr".
                if (url != null
                        && url.startsWith("opr"))
                    oprUrl = url;
                writeMenuItem(61488, 527, oprUrl == null);
                writeRule();
                writeMenuItem(61491, 529, false);
                writeMenuItem(61492, 535, false);
                reader = finishPage();
            } else if (pageId == 298) {
                startMenuPage();
                if (Globals.extendedMenu)
                    writeMenuItem(53273, 173, false);
                writeRule();
                // savedSize is -1 when there is no current writer, and that disables the item.
                controller.savedSize = controller.currentPage != null
                         && controller.currentPage.writer != null
                         ? controller.currentPage.writer.cachedSize
                         : -1;
                writeMenuItem(524, 15, controller.savedSize == -1);
                reader = finishPage();
            } else if (pageId == 275) {
                startMenuPage();
                writeMenuItem(29810, 162, false);
                writeRule();
                writeMenuItem(25443, 163, false);
                if (AppController.localMode)
                    writeMenuItem(53269, 578, false);
                writeRule();
                writeMenuItem(21325, 9, false);
                writeRule();
                writeMenuItem(74, 36, false);
                reader = finishPage();
            } else if (pageId == 276) {
                startMenuPage();
                boolean atStart = form.currentPath.length() != 1
                    && focusIndex == 0;
                // Here && binds tighter than ||, so the next two items read "no focus, or (first
                // item and no selection)". With focusIndex 0, a currentPath two characters long and
                // hasSelection set, this item is disabled and the next two stay enabled.
                writeMenuItem(formType == 2 ? 102 : 53268, 16, focusIndex == -1
                        || atStart || form.hasSelection);
                writeMenuItem(25197, 184, focusIndex == -1
                        || atStart && !form.hasSelection);
                writeMenuItem(100, 15, focusIndex == -1
                        || atStart && !form.hasSelection);
                writeRule();
                // The item is disabled when the form has no values or an empty list.
                writeMenuItem(25954, 185, form.selected == null
                        || form.selected.isEmpty());
                if (formType == 2)
                    writeMenuItem(26977, 447, false);
                writeMenuItem(26978, 448, false);
                writeRule();
                writeMenuItem(25203, 187, false);
                reader = finishPage();
            } else if (pageId == 258) {
                startMenuPage();
                writeCurrentFolderItem();
                if (!inFtpBrowser) {
                    Globals.saveTarget.path = Globals.getCurrentUrl(false);
                    if (Globals.saveTarget.path != null) {
                        if (Globals.saveTarget.path.equals("http://"))
                            Globals.saveTarget.path = "";
                    } else {
                        Globals.saveTarget.path = "";
                    }
                    // Target types 4 and 5 get an extra item before the media items.
                    if (Globals.saveTarget.getType() == 5
                            || Globals.saveTarget.getType() == 4) {
                        writeMenuItem(26160, 320, false);
                        writeRule();
                    }
                    int typeText = -1;
                    // Each group of media types maps to one text id. Types 3 and 9 also add their
                    // own extra item. Unlisted types add nothing.
                    switch (controller.currentPage.mediaType) {
                    case 1:
                    case 5:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 20:
                    case 21:
                    case 23:
                        typeText = 321;
                        break;
                    case 3:
                        typeText = 322;
                        writeMenuItem(26162, 323, false);
                        break;
                    case 4:
                        typeText = 324;
                        break;
                    case 6:
                    case 8:
                    case 10:
                    case 14:
                    case 16:
                    case 18:
                    case 22:
                    case 24:
                        typeText = 327;
                        break;
                    case 9:
                        // An array length is never negative, so only the null check decides here.
                        if (controller.currentPage.mediaData != null
                                && controller.currentPage.mediaData.length >= 0) {
                            typeText = 325;
                            writeMenuItem(26162, 326, false);
                        }
                        break;
                    default:
                        break;
                    }
                    // The item and its line break appear only when a media type matched.
                    if (typeText != -1) {
                        writeMenuItem(26161, typeText, false);
                        writeRule();
                    }
                } else {
                    // In the FTP browser the URL goes to the upload target and the save target is
                    // left as it was.
                    Globals.uploadTarget.path = Globals.getCurrentUrl(false);
                    if (Globals.uploadTarget.path != null) {
                        if (Globals.uploadTarget.path.equals("http://"))
                            Globals.uploadTarget.path = "";
                    } else {
                        Globals.uploadTarget.path = "";
                    }
                }

                if (!inFtpBrowser) {
                    writeMenuItem(277, 328, false);
                }
                writeMenuItem(278, 329, false);
                writeRule();
                writeMenuItem(279, 455, false);
                writeMenuItem(291, 147, false);
                writeMenuItem(280, 187, false);
                reader = finishPage();
            } else if (pageId == 279) {
                startMenuPage();
                String path;
                if (!inFtpBrowser) {
                    // The chained assignment updates the target and the local copy together. Only
                    // the local copy is normalised below.
                    path = Globals.saveTarget.path = Globals.getCurrentUrl(false);
                } else {
                    path = Globals.uploadTarget.path = Globals.getCurrentUrl(false);
                }
                if (path == null || path.equals("http://"))
                    path = "";

                // The path is lowercased before the extension check, and the item is disabled
                // unless the extension is known.
                writeMenuItem(61488, 527, !StringUtils.isKnownExtension(path.toLowerCase()));
                writeRule();
                writeMenuItem(61489, 528, false);
                writeMenuItem(61490, 316, false);
                writeRule();
                writeMenuItem(61491, 529, false);
                writeMenuItem(61492, 535, false);
                reader = finishPage();
            } else if (pageId == 280) {
                startMenuPage();
                writeMenuItem(53253, 541, false);
                writeMenuItem(53254, 542, false);
                writeMenuItem(53255, 543, false);
                if (inFtpBrowser) {
                    writeMenuItem(53256, 544, false);
                }
                writeMenuItem(53257, 545, false);
                writeRule();
                writeMenuItem(53258, 529, false);
                reader = finishPage();
            } else if (pageId == 291) {
                startMenuPage();
                String prefix = focusedEntryPath(inFtpBrowser);
                writeMenuItem(24890, 522, false);
                writeMenuItem(57602, 523, false);
                writeMenuItem(57603, 524, false);
                if (!inFtpBrowser) {
                    writeMenuItem(24888, 175, StringUtils.isFilePath(prefix));
                }
                // Storage modes 1 and 4 do not get this item.
                if (!inFtpBrowser
                        && Globals.platform != 1
                        && Globals.platform != 4) {
                    writeMenuItem(24886, 337, false);
                }
                writeRule();
                if (inFtpBrowser) {
                    writeMenuItem(26221, 161, false);
                } else {
                    writeMenuItem(61455, 491, false);
                }
                if (inFtpBrowser) {
                    writeRule();
                    writeMenuItem(61444, 5, false);
                    // The item is disabled until the upload target has a file.
                    writeMenuItem(61445, 493, !Globals.uploadTarget.isDirectory());
                }
                reader = finishPage();
            } else if (pageId == 295) {
                startMenuPage();
                Globals.uploadTarget.path = Globals.getCurrentUrl(false);
                writeProfileItems(focusIndex);
                reader = finishPage();
            } else if (pageId == 294) {
                startMenuPage();
                if (inFtpBrowser) {
                    Globals.uploadTarget.path = Globals.getCurrentUrl(false);
                } else {
                    Globals.saveTarget.path = Globals.getCurrentUrl(false);
                }
                if (!inFtpBrowser) {
                    writeFileOpenItems();
                }
                writeRule();
                writeFileActionItems(inFtpBrowser);
                reader = finishPage();
            } else if (pageId == 277) {
                startMenuPage();
                if (!inFtpBrowser) {
                    writeFileOpenItems();
                }
                reader = finishPage();
            } else if (pageId == 278) {
                startMenuPage();
                writeFileActionItems(inFtpBrowser);
                reader = finishPage();
            } else if (pageId == 293) {
                startMenuPage();
                String prefix = focusedEntryPath(inFtpBrowser);
                writeMenuItem(53260, 555, StringUtils.isFilePath(prefix));
                writeMenuItem(53261, 556, StringUtils.isFilePath(prefix));
                reader = finishPage();
            } else if (pageId == 259) {
                startMenuPage();
                writeCurrentFolderItem();
                // entryCount is -1 when there is no entry list, which disables the item below.
                int entryCount = -1;
                if (Globals.entries != null)
                    entryCount = Globals.entries.size();
                Vector pageImages = controller.imagesOf(controller.currentPage);
                writeMenuItem(30568, 154,
                        (pageImages == null || pageImages.isEmpty())
                        && (pageImages != null && !pageImages.isEmpty() || !controller.imagesEnabled));
                if (AppController.localMode)
                    writeMenuItem(53269, 578, false);
                writeRule();
                // The item is disabled with no focus, no entries, or focus past the last entry.
                // With 3 entries, a focus of 3 is disabled.
                writeMenuItem(22372, 15, focusIndex == -1 || entryCount < 1
                        || focusIndex >= entryCount);
                writeMenuItem(515, 46, false);
                reader = finishPage();
            } else if (pageId == 260) {
                startMenuPage();
                writeCurrentFolderItem();
                writeMenuItem(17457, 171, false);
                writeMenuItem(25202, 172, false);
                reader = finishPage();
            } else if (pageId == 261) {
                startMenuPage();
                writeCurrentFolderItem();
                writeMenuItem(17464, 171, false);
                writeMenuItem(17468, 172, false);
                writeMenuItem(17469, 474, false);
                writeRule();
                writeMenuItem(17465, 482, false);
                writeMenuItem(17466, 483, false);
                boolean noSaved = false;
                // A null list and an empty list both disable the item.
                if (DownloadTask.batchList == null || DownloadTask.batchList.isEmpty())
                    noSaved = true;
                writeMenuItem(17467, 484, noSaved);
                writeRule();
                writeMenuItem(17459, 346, false);
                boolean noRecent = false;
                if (DownloadTask.history == null || DownloadTask.history.isEmpty())
                    noRecent = true;
                writeMenuItem(17460, 27, noRecent);
                reader = finishPage();
            } else if (pageId == 61447) {
                startMenuPage();
                writeCurrentFolderItem();
                writeProfileItems(focusIndex);
                reader = finishPage();
            } else if (pageId == 592) {
                writeHeader(0);
                this.promptPage = true;
                this.focused = true;
                leftSoftKey = Globals.backCommand;
                rightSoftKey = AppController.okCommand;
                writeBackgroundColor(Globals.colors[7]);

                // Without prompt text, two gaps are written in place of the label and its line
                // break.
                if (controller.promptText != null) {
                    writeLabel(controller.promptText, 6);
                    writeByte(66);
                } else {
                    writeByte(86);
                    writeByte(86);
                }

                writeBackgroundColor(15132390);
                if (controller.promptDetail != null)
                    writeLabel(controller.promptDetail, 3);
                reader = finishPage();
            } else if (pageId == 25207) {
                this.phase = 2;
                writePageTitle(Globals.appName, null);
                reader = finishPage();
            } else {
                // Every page from here on is marked focused before it is built.
                this.focused = true;
                if (pageId == 114) {
                    reader = buildSearchEnginesPage();
                } else if (pageId == 89) {
                    leftSoftKey = AppController.closeCommand;
                    rightSoftKey = AppController.okCommand;
                    writePageTitle(Globals.getText(2), null);
                    writeByte(66);
                    // The image is only written on displays with more than two colours.
                    if (controller.display.numColors() > 2)
                        writeImageData(Globals
                                .resourceData((byte) 5), 98, 24, 1);
                    writeByte(66);
                    writeByte(86);
                    writeLabel(AppController.getVersionText(), 0);
                    writeByte(66);
                    writeByte(86);
                    writeLabel("Copyright (c) 2005-2006 ", 0);
                    writeEntry("http://www.browser.example/", "Example Software ");
                    writeLabel(". All rights reserved.", 0);
                    writeByte(66);
                    writeByte(86);
                    writeEntry("server:license", Globals.getText(131));
                    writeByte(86);
                    writeByte(66);
                    writeLabel(Globals.getText(418), 0);
                    String link = Globals.decodeText(Globals.aboutData, 136, 74, true);
                    String linkText = Globals.decodeText(Globals.aboutData, 210, 5, true);
                    writeEntry(link, linkText);
                    writeByte(66);
                    writeLabel(Globals.getText(419), 0);
                    writeEntry(Globals.decodeText(Globals.aboutData, 72, 30, true),
                            Globals.getText(420));
                    writeByte(66);
                    writeEntry(Globals.decodeText(Globals.aboutData, 41, 31, true),
                            Globals.getText(421));
                    reader = finishPage();
                } else if (pageId == 88) {
                    leftSoftKey = Globals.sendCommand;
                    rightSoftKey = AppController.okCommand;
                    // Each value is decoded apart, so that a '&' typed in the text stays in it.
                    String query = getPath();
                    // A path with a query means the form was submitted. The number is taken from
                    // "t" and the page goes back rather than showing a form.
                    if (query != null) {
                        controller.smsNumber = Globals.decode(getQueryParam(query, "t"), true, false);
                        controller.smsText = Globals.decode(getQueryParam(query, "_s_"), true, false);
                        controller.smsMessage = null;
                        page.goBack(false);
                        // The confirmation page opens only for a number longer than two
                        // characters.
                        if (controller.smsNumber != null
                                && controller.smsNumber.length() > 2)
                            page.showPage(Globals.internalUrl(517), false, true, Globals.internalUrl(517), null);
                        // A null form tells processResponse there is nothing new to show.
                        reader = null;
                    } else {
                        writePageTitle(111, 88);
                        StringBuffer sb = new StringBuffer(0);
                        writeLabel(Globals.getText(385), 0);
                        writeByte(66);
                        writeLabel(sb.append(Globals.getText(114)).append(": ").toString(), 2);
                        writeTextField(2, "t", Globals.trimText(controller.smsNumber));
                        writeByte(66);
                        sb.setLength(0);
                        writeLabel(sb.append(Globals.getText(384)).append(": ").toString(), 2);
                        writeTextField(4, "_s_", Globals.trimText(controller.smsText));
                        reader = finishPage();
                    }
                } else if (pageId == 74) {
                    ownFocusColors = true;
                    focusBackground = Globals.colors[10];
                    this.focusTextColor = Globals.colors[12];
                    this.leftSoftKey = AppController.closeCommand;
                    this.rightSoftKey = AppController.okCommand;
                    writePageTitle(Globals.getText(36), null);
                    this.lineSpacing = 4;
                    this.dirty = true;
                    writeEntry(Globals.internalUrl(75), Globals.getText(63));
                    writeByte(66);
                    writeEntry(Globals.internalUrl(76), Globals.getText(30));
                    writeByte(66);
                    if (Globals.helpUrl != null
                                && Globals.helpUrl.length() > 0) {
                        writeEntry(Globals.helpUrl, Globals.getText(19));
                        writeByte(66);
                    }
                    if (Globals.feedbackUrl != null
                            && Globals.feedbackUrl.length() > 0) {
                        // Screen size, usage time, device class, platform, the encoded current
                        // URL, font size and storage mode are sent as query parameters.
                        StringBuffer feedback = new StringBuffer(Globals.feedbackUrl).append("?w=")
                                .append(AppController.screenWidth())
                                .append("&h=")
                                .append(AppController.screenHeight())
                                .append("&m=");
                        feedback.append(Globals.usageTime - Globals.usageBase).append("&ma=")
                                .append(Globals.deviceClass).append("&pl=")
                                .append(Globals.decode(Globals.platformName, true, true))
                                .append("&url=")
                                .append(Globals.canonical(Globals.decode(page.urlAt(page.current), true, true), false))
                                .append("&mv=")
                                .append("v.2.06_20080406")
                                .append("&fs=").append(Globals.fontSize)
                                .append("&rs=").append(Globals.platform);
                        writeEntry(feedback.toString(), Globals.getText(84));
                        writeByte(66);
                    }
                    if (Globals.smsEnabled) {
                        writeEntry(Globals.internalUrl(88), Globals.getText(383));
                        writeByte(66);
                    }
                    writeEntry(Globals.internalUrl(89), Globals.getText(2));
                    reader = finishPage();
                } else if (pageId == 75) {
                    leftSoftKey = AppController.closeCommand;
                    rightSoftKey = AppController.okCommand;
                    writePageTitle(Globals.getText(63), null);
                    writeFooter();
                    reader = finishPage();
                } else if (pageId == 76) {
                    reader = buildHelpPage();
                } else if (pageId == 77) {
                    phase = 2;
                    leftSoftKey = Globals.infoCommand;
                    rightSoftKey = AppController.okCommand;
                    writePageTitle(Globals.getText(49), null);
                    writeLabeledSection(Globals.getText(129), null);
                    // The "<imgs>" prefix in front of the document URL selects the image listing.
                    writeEntry(new StringBuffer().append("<imgs>").append(page.writer.getCanonicalUrl()).toString(), Globals.getText(128));
                    writeLabeledSection(Globals.getText(78), null);
                    writeLabeled(Globals.getText(94), (String) page.writer.args[1]);
                    writeLabel(new StringBuffer().append(Globals.getText(87)).append(": ").toString(), 1);
                    writeTextField(0, "", pageInfoUrl = Globals.canonical(page.writer.getCanonicalUrl(), false));
                    writeByte(66);
                    writeLabel(new StringBuffer().append(Globals.getText(79)).append(": ").toString(), 1);
                    if (page.writer.args[2] != null)
                        writeImageData((byte[]) page.writer.args[2], 12, 12, 0);
                    else
                        writeLabel("-", 0);
                    writeByte(66);
                    writeLabeled(Globals.getText(80), new StringBuffer()
                            .append(Globals.formatSize(page.writer.bodySize)).append('/')
                            .append(Globals.formatSize(page.writer.layoutSize)).toString());
                    writeLabeled(Globals.getText(81), new StringBuffer().append(page.writer.args[7]).append("/").append(page.writer.args[8]).toString());
                    PageWriter other = controller.findWriter(page, page.writer.getUrl(), page.writer.getCanonicalUrl(), false);
                    // The chained assignments leave cachedSize and cacheRecordKey on this writer.
                    // They become -1 and "" when no matching writer exists or history is off.
                    writeLabeled(Globals.getText(577),
                            new StringBuffer().append(cachedSize = other != null ? other.cachedSize : -1).append("(").append(cacheRecordKey = AppController.localMode && other != null ? other.cacheRecordKey : "").append(")").toString());
                    // Hours and minutes are turned into milliseconds and added to the stored time.
                    // For example, 2 hours 30 minutes adds 7200000 + 1800000 = 9000000 ms.
                    if (AppController.localMode && controller.history != null && cacheRecordKey != null && cacheRecordKey.length() > 0) {
                        long time = controller.history.sizeOf(cacheRecordKey);
                        writeLabeled(Globals.getText(282), Globals.formatDate(time + Globals.timeOffsetHours * 3600000 + Globals.timeOffsetMinutes * 60000, true));
                    }
                    writeLabeledSection(Globals.getText(82), null);
                    writeLabeled(Globals.getText(83), Globals.getText(12));
                    reader = finishPage();
                } else if (pageId == 97) {
                    // Pending form data is dropped first, so the form is shown without it.
                    Globals.pendingFormData = null;
                    reader = buildListingPage(Globals.bookmarks, false);
                } else if (pageId == 98) {
                    // restore is set before the form is shown so that showing it can see the flag.
                    Globals.bookmarks.refreshStoreSpace = true;
                    reader = buildListingPage(Globals.bookmarks, true);
                } else if (pageId == 90) {
                    reader = editEntry(Globals.bookmarks,
                            page.writer.args, -1);
                } else if (pageId == 101) {
                    Object[] params = null;
                    // Stored form values are used only when the owner still has a writer.
                    if (page.writer != null && page.formValues != null) {
                        params = page.formValues;
                    }
                    reader = editEntry(Globals.bookmarks, params, -1);
                } else if (pageId == 102 || pageId == 53268) {
                    BookmarkList listing = pageId == 102
                            ? Globals.bookmarks : Globals.notes;
                    Object params[] = null;
                    // The field is looked up and its type resolved only while type is still -1.
                    // Once it is known, params stays null on every later call.
                    if (listing.editedFlags == -1) {
                        params = listing.entryAt(focusIndex);
                        listing.editedFlags = Globals.entryFlags(params);
                        if (pageId == 102)
                            Globals.primaryFormTitle = (String) params[1];
                        else
                            Globals.secondaryFormTitle = (String) params[1];
                    }
                    // Type 4 and text mode go to the text submit, and everything else to the form
                    // submit.
                    if (listing.editedFlags != 4 && !listing.editingFolder)
                        reader = editEntry(listing, params, focusIndex);
                    else
                        reader = editFolder(listing, params, focusIndex);
                } else if (pageId == 153) {
                    reader = editFolder(Globals.bookmarks, null, -1);
                } else if (pageId == 27697 && !Globals.isKnownEntry(Globals.pendingName)) {
                    Object[] entry = new Object[] {
                            Globals.pendingName,
                            Globals.pendingValue, null, new Byte((byte) 0), "/" };
                    // The pending pair is copied into entry before it is cleared, so the next
                    // entry starts empty.
                    Globals.pendingName = "";
                    Globals.pendingValue = "";
                    reader = editEntry(
                            Globals.bookmarks, entry, -1);
                } else if (pageId == 53265) {
                    reader = buildListingPage(Globals.notes,
                            false);
                } else if (pageId == 53266) {
                    reader = editEntry(Globals.notes, null, -1);
                } else if (pageId == 53267) {
                    reader = editFolder(Globals.notes, null, -1);
                } else if (pageId == 87) {
                    reader = buildRecentPagesPage();
                } else if (pageId == 290) {
                    reader = showDisplaySettings();
                } else if (pageId == 29518) {
                    reader = showNavigationSettings();
                } else if (pageId == 29509) {
                    phase = 2;
                    leftSoftKey = Globals.saveCommand;
                    rightSoftKey = Globals.cancelCommand;
                    this.dirty = true;
                    String query;
                    // A query on the path means the settings form was submitted. Without one, the
                    // form is built instead.
                    if ((query = getPath()) != null) {
                        // submitted: store the connection settings
                        Globals.preconnect = hasQueryParam(query, "S");
                        String url = Globals.decode(getQueryParam(query, "U"), true, false);
                        Globals.preconnectUrl = url;
                        if (url == null)
                            Globals.preconnectUrl = "";
                        Globals.useTimeouts = hasQueryParam(query, "T");
                        // The timeout is given in seconds and stored in milliseconds, with 120 as
                        // the fallback, so 30 becomes 30000.
                        Globals.timeoutLimitMs = Globals.parseInt(getQueryParam(query, "t"), 120) * 1000;
                        Globals.useSocket = hasQueryParam(query, "1");
                        Globals.proxyHost = getQueryParam(query, "2");
                        Globals.proxyPort = getQueryParam(query, "3");
                        // The proxy is switched off when the host is shorter than 7 characters or
                        // the port is not positive.
                        if (Globals.proxyHost.length() < 7 || Globals.parseInt(Globals.proxyPort, -1) <= 0)
                            Globals.useSocket = false;
                        Globals.proxyUser = getQueryParam(query, "4");
                        Globals.proxyPassword = getQueryParam(query, "5");

                        String server;
                        if ((server = Globals.trimText(Globals.decode(getQueryParam(query, "a"), true, false))) != null && server.length() > 9) {
                            if (!Globals.servers.contains(server)) {
                                Globals.servers.addElement(server);
                                Globals.saveSetting("servers");
                            }
                            String serverUrl = new StringBuffer().append("http://").append(server).append('/').toString();
                            Globals.serverUrl = serverUrl;
                            Globals.proxyUrl = serverUrl;
                        }
                        Globals.autoReconnect = hasQueryParam(query, "r");
                        Globals.fastLoading = hasQueryParam(query, "f");
                        String level;
                        if ((level = getQueryParam(query, "B")) != null) {
                            // The level falls back to 5, is normalised and capped at 255, and is
                            // assigned only when it changed.
                            int value = Globals.min(Globals.atLeastOne(Globals.parseInt(level, 5)), 255);
                            if (DownloadTask.bufferKb != value)
                                DownloadTask.bufferKb = value;
                        }

                        // debugMode is static, so this affects every writer.
                        debugMode = hasQueryParam(query, "o");

                        // Settings are saved before the network and proxy settings are applied
                        // from them.
                        Globals.saveConnectionSettings();
                        Globals.applyNetworkSettings();
                        Globals.storeProxySettings();

                        // With keep-alive off, the static shared connection and its input are
                        // released.
                        if (!Globals.preconnect)
                            closeSharedConnection();
                        this.page.goBack(false);
                        reader = null;
                    } else {
                        writePageTitle(168, 29509);
                        writeLabeledSection(Globals.getText(388), null);
                        writeCheckbox("S", 389, Globals.preconnect);
                        writeByte(66);
                        writeLabel(Globals.getText(390), 0);
                        writeTextField(3, "U", Globals.preconnectUrl);
                        writeByte(66);
                        // This picks text 391 when keep-alive is on and the shared connection and
                        // its input are both open, and 392 otherwise.
                        writeLabel(Globals.getText(132 + (Globals.preconnect && sharedConnection != null
                                && sharedInput != null ? 259 : 260)), 11);
                        writeByte(66);
                        writeRule();
                        writeCheckbox("T", 393, Globals.useTimeouts);
                        writeByte(66);
                        writeLabel(Globals.getText(515), 0);
                        // Milliseconds are turned back into seconds for display, so 120000 shows
                        // as 120.
                        writeTextField(1, "t", String.valueOf(Globals.timeoutLimitMs / 1000));
                        writeLabeledSection(Globals.getText(394), null);
                        writeLabel(Globals.getText(552), 0);
                        writeByte(66);
                        // The platform's own proxy property is shown for reference next to the
                        // editable fields.
                        writeLabel(Globals.getProperty("microedition.http_proxy"), 0);
                        writeByte(66);
                        writeRule();
                        writeCheckbox("1", 546, Globals.useSocket);
                        writeByte(66);
                        writeLabel(Globals.getText(547), 0);
                        writeTextField(3, "2", Globals.trimText(Globals.proxyHost));
                        writeByte(66);
                        writeLabel(Globals.getText(548), 0);
                        writeTextField(1, "3", Globals.trimText(Globals.proxyPort));
                        writeByte(66);
                        writeLabel(Globals.getText(549), 0);
                        writeTextField(4, "4", Globals.trimText(Globals.proxyUser));
                        writeByte(66);
                        writeLabel(Globals.getText(550), 0);
                        writeTextField(5, "5", Globals.trimText(Globals.proxyPassword));
                        writeByte(66);
                        writeLabel(Globals.getText(551), 11);
                        writeLabeledSection(Globals.getText(395), null);
                        writeTextField(3, "a", Globals.displayUrl(Globals.serverUrl));
                        writeByte(66);
                        // The connection test (AppController, ActionTask 9) tries the server saved.
                        writeEntry(Globals.internalUrl(29510), Globals.getText(100));
                        writeByte(66);
                        writeCheckbox("r", 580, Globals.autoReconnect);
                        writeRule();
                        writeCheckbox("f", 569, Globals.fastLoading);
                        writeRule();
                        writeLabel(Globals.getText(353), 0);
                        writeTextField(1, "B", String.valueOf(DownloadTask.bufferKb));
                        writeRule();
                        writeCheckbox("o", 476, debugMode);
                        reader = finishPage();
                    }
                } else if (pageId == 29524) {
                    reader = buildGeneralForm();
                } else if (pageId == 29508) {
                    reader = buildAdvancedForm();
                } else if (pageId == 57344) {
                    ownFocusColors = true;
                    focusBackground = Globals.colors[10];
                    this.focusTextColor = Globals.colors[12];
                    this.leftSoftKey = AppController.closeCommand;
                    this.rightSoftKey = AppController.okCommand;
                    writePageTitle(Globals.getText(494), null);
                    this.lineSpacing = 4;
                    this.dirty = true;
                    writeEntry(Globals.internalUrl(43690), Globals.getText(185));
                    writeByte(66);
                    writeEntry(Globals.internalUrl(43691), Globals.getText(186));
                    reader = finishPage();
                } else if (pageId == 28786) {
                    reader = buildIntervalForm();
                } else if (pageId == 514) {
                    // Each id only sets commandType before the shared handler runs. Ids 524 and
                    // 525 also set cacheRecordKey first.
                    commandType = 4;
                    reader = handleCommand();
                } else if (pageId == 513) {
                    commandType = 1;
                    reader = handleCommand();
                } else if (pageId == 520) {
                    commandType = 2;
                    reader = handleCommand();
                } else if (pageId == 518) {
                    commandType = 3;
                    reader = handleCommand();
                } else if (pageId == 515) {
                    commandType = 5;
                    reader = handleCommand();
                } else if (pageId == 512) {
                    commandType = 6;
                    reader = handleCommand();
                } else if (pageId == 523) {
                    commandType = 10;
                    reader = handleCommand();
                } else if (pageId == 524) {
                    commandType = 11;
                    cacheRecordKey = page.writer.cacheRecordKey;
                    reader = handleCommand();
                } else if (pageId == 525 && controller.history != null) {
                    commandType = 12;
                    cacheRecordKey = page.writer.getString(page.focusedItemIndex);
                    reader = handleCommand();
                } else if (pageId == 519) {
                    commandType = 7;
                    reader = handleCommand();
                } else if (pageId == 521) {
                    commandType = 8;
                    reader = handleCommand();
                } else if (pageId == 522 && Globals.settingsEnabled) {
                    commandType = 9;
                    reader = handleCommand();
                } else if (pageId == 516) {
                    callPage = true;
                    leftSoftKey = Globals.callCommand;
                    rightSoftKey = Globals.dismissCommand;
                    writePageTitle(Globals.appName, null);
                    // platformUrl must hold at least four characters. A shorter value throws, and
                    // that exception ends in the generic error at the end of this method.
                    // The address is kept on this page too: ActionTask 7 hands the shown
                    // page's to the platform once it is confirmed.
                    platformUrl = controller.currentPage.writer.platformUrl;
                    if ("tel:".equals(controller.currentPage.writer.platformUrl
                            .substring(0, 4))) {
                        // Only the text after the first ':' is shown, so "tel:123" shows "123".
                        writeLabel(Globals.format(86, controller.currentPage.writer.platformUrl.substring(controller.currentPage.writer.platformUrl.indexOf(':') + 1)),
                                0);
                    } else {
                        writeLabel(Globals.getText(95), 0);
                    }
                    reader = finishPage();
                } else if (pageId == 517) {
                    smsPage = true;
                    leftSoftKey = Globals.callCommand;
                    rightSoftKey = Globals.dismissCommand;
                    writePageTitle("SMS", null);
                    writeLabeledSection(new StringBuffer().append(Globals.getText(383)).append('?').toString(), null);
                    // With no prepared message, the number and text are shown instead.
                    if (controller.smsMessage == null) {
                        writeLabel(new StringBuffer().append(controller.smsNumber).append(':').toString(), 0);
                        writeLabel(controller.smsText, 0);
                    } else {
                        writeLabel(controller.smsMessage, 0);
                    }
                    reader = finishPage();
                } else if (pageId == 72) {
                    phase = 2;
                    leftSoftKey = Globals.backCommand;
                    rightSoftKey = AppController.closeCommand;
                    writePageTitle(Globals.appName, null);
                    writeByte(86);
                    writeLabel(Globals.getText(55), 0);
                    writeFooter();
                    reader = finishPage();
                } else if (pageId == 29556) {
                    phase = 2;
                    SoftButton findCommand;
                    // The find command is created once and shared through AppController.
                    if (AppController.findCommand == null) {
                        findCommand = new SoftButton(Globals.getText(158), 1, 1);
                        AppController.findCommand = findCommand;
                    } else {
                        findCommand = AppController.findCommand;
                    }
                    leftSoftKey = findCommand;
                    rightSoftKey = Globals.cancelCommand;
                    String query;
                    if ((query = this.getPath()) != null) {
                        page.searchText = Globals.decode(getQueryParam(query, "S"), false, false);
                        page.matchCase = hasQueryParam(query, "C");
                        page.wholeWords = hasQueryParam(query, "f");
                        // The "O" option must be present in the query, since its value is compared
                        // directly.
                        page.fromStart = getQueryParam(query, "O").equals("s");
                        page.goBack(false);
                        // An empty search text only goes back. Otherwise the search starts at 0 or
                        // at the position saved when the form was shown.
                        if (page.searchText.length() > 0)
                            page.writer.findText(
                                    page.searchText,
                                    page.fromStart ? 0
                                            : page.searchStart,
                                    page.matchCase, page.wholeWords);
                        reader = null;
                    } else {
                        writePageTitle(158, 29556);
                        writeLabeledSection(Globals.getText(158), null);
                        writeTextField(0, "S", page.searchText);
                        writeByte(66);
                        writeCheckbox("C", 316, page.matchCase);
                        writeCheckbox("f", 480, page.wholeWords);
                        writeLabeledSection(Globals.getText(317), null);
                        writeOption("O", "c", 318, !page.fromStart);
                        writeOption("O", "s", 319, page.fromStart);
                        // The search start is the current focus, or viewStart when nothing is
                        // focused.
                        page.searchStart = page.focusedItemIndex >= 0 ? page.focusedItemIndex : page.writer.viewStart;
                        reader = finishPage();
                    }
                } else if (pageId == 53251) {
                    reader = showReplaceForm();
                } else if (pageId == 26189) {
                    reader = showFileList(true);
                } else if (pageId == 61441) {
                    reader = showFileList(false);
                } else if (pageId == 53262) {
                    reader = showFileInfo();
                } else if (pageId == 29810) {
                    reader = showSystemInfo();
                } else if (pageId == 25392 || pageId == 25393) {
                    // reset the traffic counters
                    if (pageId == 25393) {
                        Globals.totalBytes = 0L;
                    }
                    Globals.receivedBytes = 0;
                    Globals.sentBytes = 0;
                    Globals.receivedHeaderBytes = 0;
                    Globals.sentHeaderBytes = 0;
                    Globals.saveConnectionSettings();
                    reader = showSystemInfo();
                } else if (pageId == 17457) {
                    reader = showDownloadForm();
                } else if (pageId == 17456) {
                    // This flag makes pages opened from here get form type 4.
                    downloadsPage = true;
                    reader = showTransferPage(false);
                } else if (pageId == 61456) {
                    // This flag makes pages opened from here get form type 1.
                    ftpPage = true;
                    reader = showTransferPage(true);
                } else if (pageId == 17458) {
                    reader = showDownloadForm();
                } else if (pageId == 17462) {
                    reader = showMessageLines();
                } else if (pageId == 29811) {
                    // Info is turned off before the header is written.
                    page.hasTextFile = false;
                    reader = showTextPage((short) 2);
                } else if (pageId == 30323) {
                    reader = showTextPage((short) 2);
                } else if (pageId == 61446) {
                    reader = buildServerList();
                } else if (pageId == 61449 || pageId == 61448) {
                    // 61448 is where the form is sent: buildServerForm stores it.
                    reader = buildServerForm(null, -1);
                } else if (pageId == 61450) {
                    // Static cached names take priority, together with their static key.
                    if (pendingProfile != null) {
                        reader = buildServerForm(pendingProfile, editedProfileIndex);
                    } else {
                        String names[] = null;
                        // Any failure while looking up the entry is swallowed, leaving names null
                        // while focusIndex is still passed on.
                        try {
                            if (Globals.pageIdOf(controller
                                    .currentPage.writer.getUrl()) == 61446
                                    && focusIndex != -1) {
                                names = (String[]) Globals.ftpProfiles
                                        .elementAt(focusIndex);
                            }
                        } catch (Exception ignored) {
                        }
                        reader = buildServerForm(names, focusIndex);
                    }
                } else if (pageId == 53269) {
                    reader = buildSessionHistoryPage();
                } else {
                    // Any other id is read as a bundled resource named by the URL. A missing
                    // resource gives a null form.
                    InputStream stream;
                    if ((stream = Globals.openResource(pageUrl)) == null) {
                        reader = null;
                    } else {
                        reader = new TagReader(
                                stream);
                    }
                }
            }
            // OutOfMemoryError is an Error rather than an Exception, so the outer catch would not
            // see it. It is handled here: report it, close the page, drop buffers, abort, persist
            // state and then free memory.
            try {
                processResponse(reader, localPage, false);
            } catch (OutOfMemoryError error) {
                setStatus(9);
                controller.closePage(page, true);
                reset();
                abort();
                releaseResources();
                Globals.releaseMemory();
            }
        } catch (Exception exception) {
            // Any exception from building a page ends here as a generic error carrying the
            // exception text.
            controller.showError(new StringBuffer(Globals.getText(66)).append(" e:").append(exception).toString());
        }
    }

    /**
     * inFtpBrowser selects the FTP browser's entry (uploadTarget), otherwise the file manager's
     * (saveTarget). The result is lowercased.
     */
    private static String focusedEntryPath(boolean inFtpBrowser) {
        String path;
        if (inFtpBrowser) {
            Globals.$initclass();
            path = Globals.uploadTarget.path;
        } else {
            Globals.$initclass();
            path = Globals.saveTarget.path;
        }
        // null and ".." map to an empty string
        if (path == null || path.equals("..")) return "";
        return path.toLowerCase();
    }

    /**
     * Only sets the flag. The load stops at its next isAborted() check, which releases its
     * resources.
     */
    public final void abort() {
        stopRequested = true;
        setStatus(10);
    }

    public final String getUrl() {
        return (String)args[0];
    }

    public final String getOriginalUrl() {
        return (String)args[4];
    }

    public final String getCanonicalUrl() {
        // A non-empty server-reported name wins over the requested URL.
        return Globals.canonical(reportedUrl != null && reportedUrl.length() > 0 ? reportedUrl : getUrl(), false);
    }

    public final String getPath() {
        return (String)args[3];
    }

    /**
     * A '/' is inserted only when neither side has one: "a/b" and "c" give "a/b/c", "a/" and "/c"
     * give "a//c". With a null base or path, base is returned alone.
     */
    public final String buildUrl(boolean withHash) {
        String base = getUrl();
        String path = getPath();
        if (base != null && path != null) {
            if (!Globals.endsWith(base, '/') && !Globals.startsWithChar(path, '/')) {
                base = base + '/';
            }
            base = base + path;
        }
        if (withHash && fragment != null && base != null) {
            base = base + "#" + fragment; // append pending fragment
        }
        return base;
    }

    public final String getTitleWithProgress(boolean withProgress) {
        String title = (String)args[1];
        // Counts are added only when args[8] is a Short above 1 and a title exists, e.g. "News
        // (2/5)".
        if (withProgress && args[8] != null && ((Short)args[8]).shortValue() > 1 && args[1] != null) {
            // "Title (current/total)"; total is args[8] (a Short)
            return title + " (" + args[7] + "/" + args[8] + ")";
        }
        return title;
    }

    /**
     * The stream and connection references go into one queued task of kind 26 instead of being
     * handled on this thread. This can run several times per load, e.g. from abort checks in run's
     * finally.
     */
    public final void releaseResources() {
        ActionTask task = new ActionTask(26);
        task.closables.addElement(connectionInput);
        task.closables.addElement(bodyStream);
        task.closables.addElement(httpConnection);
        task.closables.addElement(socketConnection);
        Globals.submit(task);
        scratch = null;
        // Leaving image mode shows message 505 once.
        if (imageMode) {
            imageMode = false;
            controller.showAlert(null, Globals.getText(505), null, 0);
        }
        page.lastActionTime = -1L;
    }

    /**
     * sharedInput and sharedConnection are static and shared by every PageWriter.
     */
    public static void closeSharedConnection() {
        initClass();
        Globals.closeQuietly(sharedInput);
        Globals.closeQuietly(sharedConnection);
        sharedInput = null;
        sharedConnection = null;
    }

    // When the load was aborted, releases its resources and returns true.
    private boolean isAborted() {
        if (stopRequested) {
            releaseResources();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a non-reserved URL while a non-empty session id is present.
     */
    public final boolean hasPendingData() {
        if (!isReservedUrl()) {
            Globals.$initclass();
            if (Globals.sessionId != null) {
                Globals.$initclass();
                if (Globals.sessionId.length() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // True for empty or se:/sk: URLs, when localPage is set or when reportedUrl is empty.
    public final boolean isReservedUrl() {
        String url = Globals.trimText(getUrl());
        String original = Globals.trimText(getOriginalUrl());
        if (!localPage && !Globals.isEmpty(reportedUrl) && !Globals.isEmpty(url) && !url.startsWith("se:") && !url.startsWith("sk:") && !original.startsWith("se:") && !original.startsWith("sk:")) {
            return false;
        }
        return true;
    }

    // State 3 reports 100, state 6 the byte count, anything else 0.
    public final int getProgressPercent() {
        if (status == 3) return 100;
        if (status == 6) return bodySize;
        return 0;
    }

    // State 3 reports timeout, state 6 the bytes decoded so far by bodyStream, anything else 0.
    public final int getProgressBytes() {
        if (status == 3) return timeout;
        if (status == 6 && bodyStream != null) return bodyStream.totalBytes;
        return 0;
    }

    // Page-loader worker thread: builds a local reload prompt page or opens the
    // connection, processes the response and reports failures.
    public final void run() {
        try {
            if (isAborted()) {
                return;
            }
            String pageUrl = getUrl();
            Globals.$initclass();
            // With no session id, an imageMode load is abandoned. Any other load continues in
            // phase 2.
            checkSession: {
                if (Globals.sessionId != null) {
                    Globals.$initclass();
                    if (Globals.sessionId.length() != 0) {
                        break checkSession;
                    }
                }
                if (imageMode) {
                    abort();
                    return;
                }
                phase = 2;
            }
            loading = true;
            try {
                Globals.$initclass();
                Globals.blocked = false;
                TagReader reader;
                // A reload with confirmReload and a non-empty URL builds a local prompt page holding
                // the canonical URL instead of opening a connection. Anchor, scroll and focus
                // markers are set to -1.
                if (page.reloading && confirmReload && !Globals.isEmpty(pageUrl)) {
                    finished = false;
                    page.anchorLine = -1;
                    page.scrollY = -1;
                    page.focusIndex = -1;
                    page.focusLine = -1;
                    String canonicalUrl = Globals.canonical(buildUrl(false), false);
                    reloadPrompt = true;
                    writePageTitle(Globals.getText(372), null);
                    initStyles(13);
                    Globals.$initclass();
                    writeBackgroundColor(Globals.colors[7]);
                    writeLabel(Globals.getText(372), 6);
                    writeByte(66);
                    writeBackgroundColor(15132390);
                    writeLabel(Globals.getText(373), 3);
                    writeByte(66);
                    writeEntryWithType(canonicalUrl, canonicalUrl, 8);
                    reader = finishPage();
                } else {
                    finished = true;
                    Globals.$initclass();
                    boolean retry = Globals.autoReconnect;
                    Globals.$initclass();
                    reader = openConnection(pageUrl, retry, true, Globals.proxyUrl);
                }
                // Cleared on both paths so that only one load treats itself as a reload.
                page.reloading = false;
                // A missing reader goes to the outer catch, where errorKind selects the message.
                if (reader == null) {
                    throw new Exception();
                }
                processResponse(reader, false, false);
                Globals.$initclass();
                // Vibrates only for a completed, visible load. vibrateArmed is cleared either way.
                if (Globals.vibrateEnabled && vibrateArmed && !stopRequested && !imageMode && !done) {
                    controller.display.vibrate(500);
                    Globals.vibrateDone();
                }
                vibrateArmed = false;
            } catch (OutOfMemoryError e) {
                setStatus(9);
                if (!imageMode && controller != null) {
                    controller.onOutOfMemory(1, page);
                }
                abort();
                releaseResources();
                Globals.releaseMemory();
                controller.repaint();
            }
        } catch (Throwable ex) {
            if (imageMode) {
                isNetworkError = ex instanceof SecurityException;
                // 302400000 ms is 84 hours. A SecurityException marks the failure as a network
                // error.
                long past = System.currentTimeMillis() - 302400000L;
                Globals.$initclass();
                Globals.lastSeen = past;
            }
            String errMsg = formatError(ex.getMessage());
            // Capacity is twice the message length, since a prefix is added in front.
            StringBuffer message = new StringBuffer(errMsg.length() << 1);
            switch (errorKind) {
                case 1:
                    controller.showError(Globals.getText(39));
                    break;

                case 2:
                    controller.showError(message.append(Globals.getText(68)).append(' ').append(errMsg).toString());
                    break;

                case 15:
                    controller.showError(message.append(Globals.getText(69)).append(' ').append(errMsg).toString());
                    break;

                // Kinds 0 and 8 show no error.
                case 0:
                case 8:
                    break;

                case 6:
                    controller.showError(Globals.format(109, message.append(Globals.getText(37)).append(" > ").append(Globals.getText(36)).append(" > ").append(Globals.getText(63)).append(' ').toString()) + errMsg);
                    break;

                default:
                    controller.showError(message.append(Globals.getText(66)).append(" c:").append(errMsg).toString());
                    break;
            }
            abort();
            message.setLength(0);
            Globals.$initclass();
            // After a failure the saved proxy replaces the current one before state is saved.
            if (Globals.restoreProxy) {
                Globals.$initclass();
                String savedProxy = Globals.savedProxy;
                Globals.$initclass();
                Globals.proxyUrl = savedProxy;
            }
            Globals.saveState();
            return;
        } finally {
            page.lastActionTime = -1L;
            loading = false;
            if (isAborted()) {
                setStatus(10);
            }
            page.busy = false;
            done = false;
        }
    }

    public final String formatError(String msg) {
        // With no proxy URL, or an empty one, only "no url proxy" is returned. Otherwise errorDetails
        // must not be null. msg is included only when errorDetails is empty.
        Globals.$initclass();
        if (Globals.proxyUrl == null) {
            return "no url proxy";
        } else {
            Globals.$initclass();
            if (Globals.proxyUrl.length() > 0) {
                StringBuffer sb = (new StringBuffer("(msg: ")).append((errorDetails.length() > 0) ? "" : msg).append(" ex=").append(errorDetails).append(" cd=").append(errorKind).append(" resp=").append(responseCode).append(" host=");
                Globals.$initclass();
                return sb.append(Globals.hostOf(Globals.proxyUrl)).append("). ").toString();
            } else {
                return "no url proxy";
            }
        }
    }

    // Skips tags until a header tag arrives, then reads the page header and the body tags
    // (title, key updates, refresh requests and content), and finally fills pending input fields.
    public final void processResponse(TagReader reader, boolean fromCache, boolean recursive) {
        // Only the outermost call records whether the content came from cache, so nested calls
        // keep the caller's localPage.
        if (!recursive) {
            localPage = fromCache;
        }
        boolean completed = false;
        try {
            if (reader == null) {
                abort();
                return;
            }
            boolean headerFound = false;
            // The loop first skips tags until one of '1', '2' or '3' sets headerFound. A '0' tag
            // before that stores reader.level as timeout. The loop also stops once isAborted()
            // reports an abort.
            do {
                if (headerFound) {
                    // Fixed header layout in stream order. The unnamed reads skip fields, so
                    // removing any of them shifts every later field.
                    reader.flagBits = reader.input.readInt();
                    reader.depth = reader.input.readUnsignedShort();
                    reader.input.readUnsignedShort();
                    reader.fieldCount = reader.input.readUnsignedShort();
                    reader.imageCount = reader.input.readUnsignedShort();
                    reader.input.readUnsignedShort();
                    reader.input.readInt();
                    reader.lineCount = reader.input.readUnsignedShort();
                    reader.level = reader.input.readUnsignedShort();
                    reader.extra = reader.input.readUnsignedShort();
                    reader.input.readUnsignedShort();
                    reader.blockSize = reader.input.readUnsignedShort();
                    // The fields from here on are present only from a given reader.format: anchorCount
                    // above 4, flagByte above 5, intValue above 12 (65535 otherwise) and textLength
                    // above 19 (0 otherwise). The name string always comes last.
                    if (reader.format > 4) {
                        reader.anchorCount = reader.input.readUnsignedShort();
                    }
                    if (reader.format > 5) {
                        reader.flagByte = reader.input.readByte();
                    }
                    if (reader.format > 12) {
                        reader.intValue = reader.input.readUnsignedShort();
                    } else {
                        reader.intValue = 65535;
                    }
                    if (reader.format > 19) {
                        reader.textLength = reader.input.readUnsignedShort();
                    } else {
                        reader.textLength = 0;
                    }
                    reader.name = reader.input.readUTF();
                    if (localFile && reader.name != null && reader.name.length() > 0) {
                        args[0] = reader.name;
                    }
                    if (!silent) {
                        setStatus(5);
                    }
                    if (reader.intValue == 0) {
                        initialized = false;
                    }
                    if (!imageMode) {
                        reportedUrl = reader.name;
                    }
                    setFragment(reportedUrl);
                    bodySize = reader.dataOffset;
                    if (!localPage && !reloadPrompt) {
                        // Without silent, twice flagBits is requested, e.g. 4000 for flagBits
                        // 2000.
                        waitForMemory(!silent ? reader.flagBits << 1 : reader.flagBits);
                        layoutSize = reader.flagBits;
                    }
                    if (!localPage && !silent) {
                        setStatus(6);
                    }
                    boolean initSuccess = false;
                    // Up to four init attempts (retry 0 to 3), with reset() and a progress notice
                    // between them. If all four fail, the load is treated as out of memory.
                    for (int retry = 0; retry <= 3; retry++) {
                        if (initSuccess = init(reader)) {
                            break;
                        }
                        reset();
                        if (controller != null) {
                            controller.onOutOfMemory(retry, page);
                        }
                    }

                    if (!initSuccess) {
                        throw new OutOfMemoryError();
                    }
                    if (!silent) {
                        controller.notifyPageReady(page);
                        startTime = System.currentTimeMillis();
                    }
                    if (!noSpacerLines && !promptPage && !homePage) {
                        writeSpacer(reader);
                    }
                    while (true) {
                        readBody: {
                            if (reader.compressed) {
                                TagReader child;
                                try {
                                    child = reader.next();
                                    if (isAborted()) {
                                        // This unlabeled break leaves the while loop, not
                                        // readBody, so an aborted load skips page finishing and
                                        // the '1'/'2'/'3' handling and exits the do loop.
                                        break;
                                    }
                                } catch (Exception e) {
                                    if (!silent) {
                                        Globals.saveState();
                                        if (stopRequested) {
                                            controller.showError(Globals.getText(40));
                                        } else if (e instanceof EOFException) {
                                            controller.showError(Globals.getText(41));
                                        } else if (!localFile) {
                                            controller.showError(Globals.getText(42));
                                        }
                                    }
                                    // A read failure ends the body but still finishes the page
                                    // with what was read. The error is shown only when silent is off:
                                    // string 40 if aborted, 41 on end of stream, 42 otherwise
                                    // unless localFile.
                                    break readBody;
                                } catch (OutOfMemoryError e) {
                                    setStatus(9);
                                    // Out of memory while reading a child only sets status 9 and
                                    // tries the next child.
                                    continue;
                                }
                                if (child.marked && child.tagType == 'T') {
                                    String title = new String(child.charBuffer, 0, child.textLength);
                                    args[1] = title;
                                    Globals.$initclass();
                                    if (Globals.showTitle && controller.currentPage == page) {
                                        controller.setTitle(title);
                                    }
                                    continue;
                                }
                                if (child.tagType == 'n') {
                                    // Record layout: UTF url, one level byte, an unsigned-short
                                    // length, then that many bytes. A storeBlob result of -1 leaves
                                    // nRecordUrl and nRecordLevel unchanged, and any read error also sets
                                    // nRecordBlob to -1.
                                    DataInput input = child.input;
                                    try {
                                        String url = input.readUTF();
                                        byte level = input.readByte();
                                        byte hash[] = new byte[input.readUnsignedShort()];
                                        input.readFully(hash, 0, hash.length);
                                        Globals.$initclass();
                                        int newHash = Globals.storeBlob(Globals.nRecordBlob, hash, hash.length);
                                        Globals.$initclass();
                                        Globals.nRecordBlob = newHash;
                                        if (newHash != -1) {
                                            Globals.$initclass();
                                            Globals.nRecordUrl = url;
                                            Globals.$initclass();
                                            Globals.nRecordLevel = level;
                                            Globals.saveState();
                                            controller.refreshView();
                                            controller.repaint();
                                            controller.syncView();
                                        }
                                    } catch (Throwable t) {
                                        Globals.$initclass();
                                        Globals.nRecordBlob = -1;
                                    }
                                } else
                                if (child.tagType == 'w') {
                                    // Record layout: UTF url, a level byte, then two
                                    // length-prefixed byte blocks merged into wRecordFirstBlob and
                                    // wRecordSecondBlob. The first buffer is reused for the second
                                    // block when it is large enough. Either result being -1 goes to
                                    // the catch, which sets wRecordFailed and both blob handles to -1.
                                    DataInput input = child.input;

                                    try {
                                        String url = input.readUTF();
                                        byte level = input.readByte();
                                        byte data[] = new byte[input.readUnsignedShort()];
                                        input.readFully(data, 0, data.length);
                                        Globals.$initclass();
                                        int newHashB = Globals.storeBlob(Globals.wRecordFirstBlob, data, data.length);
                                        Globals.$initclass();
                                        Globals.wRecordFirstBlob = newHashB;
                                        int secondLength = input.readUnsignedShort();
                                        if (secondLength > data.length) {
                                            data = new byte[secondLength];
                                        }
                                        input.readFully(data, 0, secondLength);
                                        Globals.$initclass();
                                        int newHashC = Globals.storeBlob(Globals.wRecordSecondBlob, data, secondLength);
                                        Globals.$initclass();
                                        Globals.wRecordSecondBlob = newHashC;
                                        Globals.$initclass();
                                        Globals.$initclass();
                                        if (newHashC == -1 || Globals.wRecordFirstBlob == -1) {
                                            throw new Exception();
                                        }
                                        Globals.$initclass();
                                        Globals.wRecordUrl = url;
                                        Globals.$initclass();
                                        Globals.wRecordLevel = level;
                                        Globals.saveState();
                                        Globals.$initclass();
                                        Globals.wRecordFailed = false;
                                        Globals.$initclass();
                                        Globals.images[0] = null;
                                    } catch (Throwable t) {
                                        Globals.$initclass();
                                        Globals.wRecordFailed = true;
                                        Globals.$initclass();
                                        Globals.wRecordSecondBlob = -1;
                                        Globals.$initclass();
                                        Globals.wRecordFirstBlob = -1;
                                    }
                                } else
                                if (child.tagType == '~') {
                                    // Goes back without adding a history entry.
                                    controller.needsRefresh = true;
                                    page.skipHistoryPush = true;
                                    page.goBack(false);
                                } else
                                if (child.tagType != '-') {
                                    try {
                                        writeTag(child);
                                    } catch (OutOfMemoryError e) {
                                        if (controller != null) {
                                            controller.onOutOfMemory(0, page);
                                        }
                                        setStatus(9);
                                        break readBody;
                                    }

                                    // After more than 500 ms of writing, and only for a
                                    // non-cached, non-cancelled load, the thread sleeps 30 ms and
                                    // calls finish(), so partial content gets shown.
                                    if (System.currentTimeMillis() - startTime > 500L && !localPage && !fileManagerPage) {
                                        Thread.sleep(30L);
                                        finish();
                                        startTime = System.currentTimeMillis();
                                    }
                                }
                                continue;
                            }
                        }
                        if (!noSpacerLines) {
                            writeSpacer(reader);
                        }
                        finish();
                        // Records the end offset of the selected entry from the bytes written so
                        // far.
                        lineStarts[currentLine + 1] = layoutBuffer.size();
                        layoutBuffer = null;
                        int pageId = Globals.pageIdOf(getUrl());
                        Globals.$initclass();
                        // && binds tighter than ||, so page id 98 matches even when every stored
                        // input is empty.
                        if (Globals.fileListFocus.length() > 0 && pageId == 26189 || Globals.ftpListFocus.length() > 0 && pageId == 61441 || Globals.bookmarksFocus.length() > 0 && pageId == 97 || pageId == 98 || Globals.notesFocus.length() > 0 && pageId == 53265 || Globals.historyFocus.length() > 0 && pageId == 53269) {
                            PageWriter pageWriter = page.writer;
                            String target;
                            // The stored input is picked by fileManagerPage, ftpPage, historyPage and
                            // bookmarksPage, in that order, with notesFocus as the fallback. A trailing
                            // '/' is dropped from bookmarksFocus and notesFocus.
                            if (fileManagerPage) {
                                Globals.$initclass();
                                target = Globals.fileListFocus;
                            } else if (ftpPage) {
                                Globals.$initclass();
                                target = Globals.ftpListFocus;
                            } else if (historyPage) {
                                Globals.$initclass();
                                target = Globals.historyFocus;
                            } else if (bookmarksPage) {
                                Globals.$initclass();
                                if (Globals.endsWith(Globals.bookmarksFocus, '/')) {
                                    Globals.$initclass();
                                    target = Globals.bookmarksFocus.substring(0, Globals.bookmarksFocus.length() - 1);
                                } else {
                                    Globals.$initclass();
                                    target = Globals.bookmarksFocus;
                                }
                            } else {
                                Globals.$initclass();
                                if (Globals.endsWith(Globals.notesFocus, '/')) {
                                    Globals.$initclass();
                                    target = Globals.notesFocus.substring(0, Globals.notesFocus.length() - 1);
                                } else {
                                    Globals.$initclass();
                                    target = Globals.notesFocus;
                                }
                            }
                            pageWriter.findText(target, 0, true, true);
                            page.scrollBy(0, page.viewHeight >> 1, true);
                            // The input cleared afterwards is chosen by its own flag order, which
                            // includes notesPage and the page id 53269.
                            if (fileManagerPage) {
                                Globals.$initclass();
                                Globals.fileListFocus = "";
                            } else if (bookmarksPage) {
                                Globals.$initclass();
                                Globals.bookmarksFocus = "";
                            } else if (notesPage) {
                                Globals.$initclass();
                                Globals.notesFocus = "";
                            } else if (ftpPage) {
                                Globals.$initclass();
                                Globals.ftpListFocus = "";
                            } else if (pageId == 53269) {
                                Globals.$initclass();
                                Globals.historyFocus = "";
                            }
                            controller.currentPage.needsLayout = true;
                            controller.repaint();
                        }
                        // A page no taller than the view is reset to the top.
                        if (page.writer.bufferLength <= page.viewHeight) {
                            page.scrollY = 0;
                        }
                        if (!imageMode && !cached) {
                            setStatus(8);
                            if (!localPage) {
                                AppController.$initclass();
                                if (!Globals.fullScreen) {
                                    Globals.$initclass();
                                    if (Globals.imagesEnabled) {
                                        label = getTitleWithProgress(true);
                                    }
                                } else {
                                    label = getTitleWithProgress(true);
                                }
                                if (!localFile) {
                                    AppController.$initclass();
                                    AppController.refreshNeeded = true;
                                    controller.cachePage(this);
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
                switch (reader.next().tagType) {
                    default:
                        break;

                    case 48: // '0'
                        timeout = reader.level;
                        break;

                    case 49: // '1'
                    case 50: // '2'
                    case 51: // '3'
                        headerFound = true;
                        break;
                }
            } while (!isAborted());
            // Once the server reports a name, args[4] keeps the requested URL, args[0] takes the
            // reported one and args[3] is cleared, so buildUrl no longer appends the old path.
            if (reportedUrl != null && reportedUrl.length() > 0) {
                args[4] = args[0];
                args[0] = reportedUrl;
                args[3] = null;
            }
            // Set only when the tag loop finished without throwing. The imageMode cleanup in
            // finally depends on it.
            completed = true;
            if (stopRequested) {
                return;
            }
            if (page != null) {
                page.onPageShown();
            }
            return;
        } catch (Throwable e) {
            // Out of memory is passed on after releaseMemory, so run() reports it as status 9
            // instead of showing an error dialog.
            if (e instanceof OutOfMemoryError) {
                Globals.releaseMemory();
                throw (OutOfMemoryError) e;
            }
            if (!recursive) {
                if (imageMode) {
                    return;
                }
                controller.showError(new StringBuffer(Globals.getText(66)).append(" b:").append(e).toString());
                // An IOException whose message mentions SymbianOS releases resources and reruns
                // the whole load on this thread.
                if (e instanceof IOException && e.getMessage() != null && e.getMessage().indexOf("SymbianOS") != -1) {
                    releaseResources();
                    run();
                }
            }
        } finally {
            // Only the outermost call (recursive false) does the final cleanup and releaseResources. A
            // recursive call instead ends the page and closes bodyStream.
            if (!recursive) {
                if (imageMode) {
                    Globals.$initclass();
                    isNetworkError = Globals.offline;
                    abort();
                    Globals.$initclass();
                    // In imageMode, a completed body while online stamps lastSeen with now and
                    // then flushes and clears. When aborted2 is false, the next check sets
                    // lastSeen 302400000 ms (84 hours) back, and that later assignment wins.
                    if (!Globals.offline && completed) {
                        long now = System.currentTimeMillis();
                        Globals.$initclass();
                        Globals.lastSeen = now;
                        Globals.publishCollectedLinks();
                        Globals.dropCollectedLinks();
                    }
                    Globals.$initclass();
                    if (!Globals.offline && !aborted2) {
                        long past = System.currentTimeMillis() - 302400000L;
                        Globals.$initclass();
                        Globals.lastSeen = past;
                    }
                } else if (done) {
                    abort();
                    // A PagedTextBox on screen with pageBase 1 is emptied unless textBoxFilled is set,
                    // and textBoxFilled is reset for the next load.
                    if (!textBoxFilled && controller.display.getCurrent() instanceof PagedTextBox && ((PagedTextBox)controller.display.getCurrent()).pageBase == 1) {
                        ((PagedTextBox)controller.display.getCurrent()).setText("");
                    }
                    textBoxFilled = false;
                }
                releaseResources();
            } else {
                controller.endPage(true, page);
                Globals.closeQuietly(bodyStream);
            }
            controller.updateMenus();
        }
    }

    /*
     * Builds internal pages as one byte stream in layoutBuffer and hands each finished page out as a
     * TagReader. Every write helper assumes writeHeader has already created layoutOut for the current
     * page.
     */

	// Starts a new page buffer and writes the page header; -1 selects the default layout.
	private void writeHeader(int lineCount) {
		try {
			String url;
			if ((url = getUrl()) == null)
				url = "";
			int pageId = Globals.pageIdOf(url);
			layoutBuffer = new ByteArrayOutputStream(6000);
			layoutOut = new DataOutputStream(layoutBuffer);
			// write(int) keeps only the low eight bits, so 280 goes out as 24.
			layoutOut.write(280);
			layoutOut.write(51);
			layoutOut.writeInt(10000);
			layoutOut.writeInt(3000);
			if (lineCount == -1) {
				layoutOut.writeShort(30);
				layoutOut.writeShort(0);
				layoutOut.writeShort(0);
				layoutOut.writeShort(20);
				layoutOut.writeShort(3000);
				layoutOut.writeInt(15000);
				layoutOut.writeShort(20);
			} else {
				int entryCount = 30;
				int lineEstimate = 180;
				boolean sized = false;
				// The checks chain through sized, so only the first matching source sets the size.
				// When none matches, entryCount stays 30 and lineEstimate stays 180.
				if (pageId == 98 || pageId == 97) {
					Globals.$initclass();
					if (Globals.bookmarks != null) {
						Globals.$initclass();
						if (Globals.bookmarks.records != null) {
							Globals.$initclass();
							lineEstimate = entryCount = Globals.bookmarks.records.size();
							sized = true;
						}
					}
				}
				if (!sized && pageId == 53265) {
					Globals.$initclass();
					if (Globals.notes != null) {
						Globals.$initclass();
						if (Globals.notes.records != null) {
							Globals.$initclass();
							lineEstimate = entryCount = Globals.notes.records.size();
							sized = true;
						}
					}
				}
				if (!sized && pageId == 87) {
					Globals.$initclass();
					if (Globals.recentPages != null) {
						Globals.$initclass();
						// The recent list only widens the layout once it has more than the default
						// 30 entries.
						if (Globals.recentPages.size() > 30) {
							Globals.$initclass();
							lineEstimate = entryCount = Globals.recentPages.size();
							sized = true;
						}
					}
				}
				if (!sized && pageId == 53269) {
					int itemCount;
					Globals.$initclass();
					if (Globals.useStoredCount) {
						Globals.$initclass();
						itemCount = Globals.storedCount;
					} else {
						itemCount = controller.history.getEntries().size();
					}
					// Two slots per stored item plus 20: for example 5 items give 30. lineEstimate
					// gets the same value, so the final short is 50 when lineCount is 0.
					lineEstimate = entryCount = 20 + (itemCount << 1);
					sized = true;
				}
				layoutOut.writeShort(entryCount);
				layoutOut.writeShort(5);
				layoutOut.writeShort(20);
				layoutOut.writeShort(entryCount);
				layoutOut.writeShort(3000);
				layoutOut.writeInt(15000);
				// A nonzero lineCount is written as given; 0 derives it from lineEstimate plus 20.
				layoutOut.writeShort(lineCount != 0 ? lineCount : lineEstimate + 20);
			}
			layoutOut.writeShort(1);
			layoutOut.writeShort(1);
			layoutOut.writeShort(0);
			layoutOut.writeShort(0);
			layoutOut.writeShort(0);
			int sectionCount = 0;
			boolean home = false;
			Globals.$initclass();
			if (!Globals.homeDisabled) {
				Globals.$initclass();
				if (url.equals(Globals.homeUrl)) {
					sectionCount = 2;
					Globals.$initclass();
					if (Globals.altHomeEncoding) {
						skippedAnchors = 1;
					}
					home = true;
				}
			}
			// The home-page match takes priority; these page ids get 1 only when it did not apply.
			if (!home && (pageId == 29518 || pageId == 29810 || pageId == 25392 || pageId == 25393)) {
				sectionCount = 1;
			}
			// skippedAnchors is a field and is only set here on the home page, so other pages carry
			// whatever value it already held.
			layoutOut.write(skippedAnchors);
			layoutOut.writeShort(0);
			layoutOut.writeShort(sectionCount);
			layoutOut.writeShort(0);
		} catch (Throwable throwable) {
			// Stream errors go through rethrow$, so this method needs no throws clause.
			throw rethrow$(throwable);
		}
	}

	private void writeLabel(String text, int style) {
		try {
			layoutOut.write(89);
			// Only the low eight bits of style + styleBase are written.
			layoutOut.write(style + styleBase);
			layoutOut.write(84);
			// A null label is written as the text "null".
			if (text == null)
				text = "null";
			layoutOut.writeUTF(text);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeBackgroundColor(int rgb) {
		try {
			layoutOut.write(68);
			layoutOut.writeShort(Globals.packColor(rgb));
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	/**
	 * Unlike the other helpers, this one passes IOException to the caller.
	 */
	private void writeIntOp(int value) throws IOException {
		layoutOut.write(12);
		layoutOut.writeInt(value);
	}

	// Known images are referenced by index; new ones are cached on the page or sent inline.
	private void addImage(String name, byte imageData[], boolean builtIn) {
		if (!builtIn && name != null && (page.pageCache == null || !page.pageCache.containsKey(name))) {
			// An uncached name without bytes gets a placeholder icon: 17 if the name resolves to
			// 17, otherwise 11.
			if (imageData == null || imageData.length == 0) {
				writeSprite(Globals.parseInt(name, -1) != 17 ? 11 : 17, 12, 12, 0, 32666);
				return;
			}
			if (page.pageCache != null)
				page.pageCache.put(name, Image.createImage(imageData, 0, imageData.length));
		}
		// At most 100 images per page go through the page cache, so imageNames must hold at least
		// that many slots. After that, images fall back to built-in icons or inline data.
		if (!builtIn && page.pageCache != null && cachedImageCount < 100) {
			page.imageNames[cachedImageCount] = name;
			writeSprite(cachedImageCount, 12, 12, 0, 32766);
			cachedImageCount++;
			return;
		}
		int iconId;
		if ((iconId = Globals.parseInt(name, -1)) != -1) {
			writeSprite(iconId, 12, 12, 0, 32666);
			return;
		} else {
			writeImageData(imageData, 12, 12, 0);
			return;
		}
	}

	private void writeSprite(int iconId, int w, int h, int extraFlags, int base) {
		try {
			layoutOut.write(75);
			layoutOut.writeShort(w);
			layoutOut.writeShort(h);
			// For example, icon 7 with base 32666 gives 32573, and cached image 0 with base 32766
			// gives 32666.
			layoutOut.writeShort(base + iconId - 100);
			layoutOut.writeByte(extraFlags);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeImageData(byte imageData[], int w, int h, int extraFlags) {
		try {
			layoutOut.write(73);
			layoutOut.writeShort(w);
			layoutOut.writeShort(h);
			// The length goes out as 16 bits, so the count matches only for data under 65536
			// bytes.
			layoutOut.writeShort(imageData.length);
			layoutOut.writeShort(0);
			layoutOut.writeByte(extraFlags);
			layoutOut.write(imageData);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeByte(int value) {
		try {
			layoutOut.write(value);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeShortValue(short value) {
		try {
			layoutOut.writeShort(value);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeUtf(String value) {
		try {
			layoutOut.writeUTF(value);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeEntry(String target, String text) {
		writeEntryWithType(target, text, 7);
	}

	/**
	 * Opens an entry with its target, writes the label with the given style, then closes the entry.
	 */
	private void writeEntryWithType(String target, String text, int style) {
		// As in writeLink, a null target (hidden data) writes nothing.
		if (target == null)
			return;
		writeByte(76);
		writeUtf(target);
		writeLabel(text, style);
		writeByte(69);
	}

	private TagReader finishPage() {
		writeByte(66);
		writeByte(81);
		// toByteArray copies the buffer, so nothing written after this call reaches the returned
		// reader.
		return new TagReader(new ByteArrayInputStream(layoutBuffer.toByteArray(), 0, layoutBuffer.size()));
	}

	private void writeGap(int width) {
		writeByte(122);
		writeByte(0);
		writeByte(width);
	}

	private void writeTextField(int inputMode, String name, String value) {
		writeByte(120);
		writeByte(inputMode);
		writeUtf(name);
		writeUtf(value);
	}

	/**
	 * Slot 0 is the target, 1 the title, 2 the icon bytes, 4 the folder path, and 7 and 8 the part
	 * counter. A null target or title writes nothing. listing may be null only when markOpen or
	 * asLink is set.
	 */
	private void writeItem(BookmarkList listing, Object entry[], boolean markOpen, boolean asLink, int index, char key,
			boolean showPart) {
		String target;
		if (entry == null || (target = (String) entry[0]) == null)
			return;
		String entryTitle;
		if ((entryTitle = (String) entry[1]) == null)
			return;
		if (showPart && entry[7] != null && ((Short) entry[7]).shortValue() > 1)
			entryTitle = entryTitle + " (" + entry[7] + '/' + entry[8] + ')';
		byte iconData[] = (byte[]) entry[2];
		String folder = (String) entry[4];
		if (asLink || markOpen) {
			writeLink(entryTitle, target, iconData, key, markOpen, -1);
			return;
		}
		// parentRowDue works as a one-shot flag: the ".." entry is written once per listing and only
		// away from the root folder.
		if (listing.parentRowDue && !listing.currentPath.equals("/")) {
			listing.parentRowDue = false;
			writeListRow(Globals.internalUrl(25700), "..", 1, null, -1, false, 7, false);
			writeByte(66);
		}
		// Only entries whose folder in slot 4 equals the current path are listed.
		if (folder == null || !folder.equals(listing.currentPath))
			return;
		if (index != -1)
			listing.rowIndexes.addElement(new Integer(index));
		boolean isFolder = Globals.internalUrl(26210).equals(target) || Globals.entryFlags(entry) == 4;
		// Folder titles lose their last character.
		if (isFolder)
			entryTitle = entryTitle.substring(0, entryTitle.length() - 1);
		// Entries in the selected set are written with index 23 and type 8 instead of 7.
		boolean marked = listing.selected != null && listing.selectionFolder != null
				&& listing.selected.contains(entry) && listing.selectionFolder.equals(listing.currentPath);
		int marker = marked ? 23 : -1;
		Globals.$initclass();
		if (listing == Globals.bookmarks) {
			writeListRow(target, entryTitle, isFolder ? 2 : -1, iconData, marker, !isFolder, marker == -1 ? 7 : 8, false);
			return;
		}
		Globals.$initclass();
		// History items are addressed by their position unless they are folders.
		if (listing == Globals.notes)
			writeListRow(isFolder ? target : String.valueOf(index), entryTitle, isFolder ? 2 : -1, null, marker, false, marker == -1 ? 7 : 8, true);
	}

	private void writeTitle(String text) {
		try {
			writeByte(43);
			layoutOut.write(84);
			layoutOut.writeUTF(text);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private TagReader buildHelpPage() {
		AppController.$initclass();
		leftSoftKey = AppController.keysMenu;
		AppController.$initclass();
		rightSoftKey = AppController.backAction;
		writePageTitle(Globals.getText(30), null);
		StringBuffer sb = new StringBuffer(0);
		// Codes 48 to 57 are the digit characters '0' to '9'.
		for (int i = 48; i < 58; i++) {
			Globals.$initclass();
			if (Globals.restrictDigits) {
				Globals.$initclass();
				// With restrictDigits on, keys 2, 4, 5, 6 and 8 are left out; indexOf(int) compares
				// character codes.
				if (!Globals.restrictDigits || "24568".indexOf(i) != -1)
					continue;
			}
			String action;
			if ((action = AppController.slotLabel(controller.findSlot(i, false))) != null && action.length() != 0) {
				writeLabel(sb.append((char) i).append(": ").toString(), 3);
				// The buffer is reused, so it must be emptied after each label.
				sb.setLength(0);
				writeLabel(action, 0);
				writeByte(66);
			}
		}

		writeByte(66);
		writeRule();
		for (int j = 48; j < 58; j++) {
			String action;
			if ((action = AppController.slotLabel(controller.findSlot(j, true))) != null && action.length() != 0) {
				writeLabel(sb.append("#").append((char) j).append(": ").toString(), 3);
				sb.setLength(0);
				writeLabel(action, 0);
				writeByte(66);
			}
		}

		// Cleared only after both key tables are written, so the page reflects the current
		// bindings.
		controller.keysChanged = false;
		writeByte(66);
		writeRule();
		writeLabel("#, #: ", 3);
		writeLabel(Globals.getText(33), 0);
		writeByte(66);
		writeLabel("*, *: ", 3);
		writeLabel(Globals.getText(61), 0);
		writeByte(66);
		writeLabel("*, #: ", 3);
		writeLabel(Globals.getText(154), 0);
		writeByte(66);
		writeLabel("#, *: ", 3);
		writeLabel(Globals.getText(153), 0);
		writeByte(66);
		writeLabel("#, <-o->: ", 3);
		writeLabel(Globals.getText(386), 0);
		return finishPage();
	}

	private TagReader buildHomePage() {
		Globals.$initclass();
		writePageTitle(Globals.appName, "goto:///");
		homePage = true;
		String searchTitle = Globals.getText(572);
		StringBuffer searchSectionUrl = new StringBuffer();
		Globals.$initclass();
		writeLabeledSection(searchTitle, searchSectionUrl.append(Globals.sectionPrefix).append("0").toString());
		writeByte(40);
		byte byte0 = 2;
		writeTextField(3, "q", "");
		writeByte(102);
		writeByte(86);
		AppController.$initclass();
		int fontHeight = Globals.fontHeight(AppController.defaultFont, bitmapFonts);
		Globals.$initclass();
		// The logo is resolved only once; Globals.images[0] stays set afterwards.
		if (Globals.images[0] == null) {
			Image image = null;
			Globals.$initclass();
			if (Globals.logoId != -1) {
				Globals.$initclass();
				int logoId = Globals.logoId;
				// Taller fonts use the large logo.
				if (fontHeight > 16) {
					Globals.$initclass();
					logoId = Globals.largeLogoId;
				}
				// A failed load clears both logo ids so later builds do not retry it, and built-in
				// icon 18 is used instead.
				if ((image = Globals.loadImage(logoId)) == null) {
					Globals.$initclass();
					Globals.largeLogoId = -1;
					Globals.$initclass();
					Globals.logoId = -1;
					Globals.$initclass();
					Globals.searchName = "google";
					Globals.$initclass();
					Globals.logoMissing = true;
				}
			}
			if (image == null) {
				Globals.$initclass();
				image = Globals.images[18];
			}
			Globals.$initclass();
			Globals.images[0] = image;
			Globals.$initclass();
			if (Globals.searchEngines != null) {
				Globals.$initclass();
				int index = Globals.searchIndex;
				Globals.$initclass();
				// An index past the end of the engine list is reset to 0.
				if (index >= Globals.searchEngines.size()) {
					Globals.$initclass();
					Globals.searchIndex = 0;
				}
			} else {
				Globals.$initclass();
				Globals.searchIndex = 0;
			}
		}
		writeSearchLink(-1, false);
		writeByte(86);
		Globals.$initclass();
		writeSearchLink(Globals.searchIndex, true);
		writeByte(118);
		writeByte(41);
		String linksTitle = Globals.getText(65);
		StringBuffer linksSectionUrl = new StringBuffer();
		Globals.$initclass();
		writeLabeledSection(linksTitle, linksSectionUrl.append(Globals.sectionPrefix).append("1").toString());
		writeByte(40);
		Globals.$initclass();
		String appName = Globals.appName;
		Globals.$initclass();
		writeLink(appName, Globals.appUrl, null, ' ', false, byte0 + 17);
		writeByte(66);
		StringBuffer fullNameBuffer = new StringBuffer();
		Globals.$initclass();
		fullNameBuffer.append(Globals.appName);
		Globals.$initclass();
		String fullName = fullNameBuffer.append(Globals.appNameSuffix).toString();
		Globals.$initclass();
		writeLink(fullName, Globals.decodeText(Globals.aboutData, 72, 30, true), null, ' ', false, 20);
		writeItemList(true);
		Globals.$initclass();
		if (Globals.recentPages != null) {
			Globals.$initclass();
			int count = Globals.recentPages.size();
			int shown = Globals.min(3, count);
			if (count > 0) {
				writeByte(118);
				writeByte(118);
				writeByte(118);
				writeLabeledSection(new StringBuffer().append(Globals.getText(17)).append("...").toString(),
						Globals.internalUrl(87));
				// Newest first, at most three: with 5 recent pages this visits 4, 3 and 2.
				for (int i = count - 1; i >= count - shown; i--) {
					Globals.$initclass();
					writeItem(null, (Object[]) Globals.recentPages.elementAt(i), true, false, -1, ' ',
							true);
					writeByte(66);
				}

				writeByte(66);
			}
		}
		return finishPage();
	}

	private void writeItemList(boolean startPage) {
		Globals.$initclass();
		if (Globals.bookmarks != null) {
			Globals.$initclass();
			if (Globals.quickLinks == null)
				Globals.loadQuickLinks();
		} else {
			Globals.loadQuickLinks();
		}
		Globals.$initclass();
		if (Globals.quickLinks == null)
			return;
		if (startPage) {
			Globals.$initclass();
			if (!Globals.quickLinks.isEmpty()) {
				writeRule();
				int i = 0;
				while (true) {
					Globals.$initclass();
					if (i >= Globals.quickLinks.size())
						break;
					Globals.$initclass();
					Object link[];
					// The quick link whose address equals this composed server URL is skipped, but
					// writeByte(66) still runs for it.
					if ((link = (Object[]) Globals.quickLinks.elementAt(i)) != null && link[1] != null
							&& !link[1].equals(Globals.decodeText(Globals.aboutData, 10, 1, true)))
						writeItem(null, link, false, true, -1, ' ', false);
					writeByte(66);
					i++;
				}

			}
			writeByte(41);
		}
		Globals.$initclass();
		if (Globals.bookmarks.records == null)
			return;
		if (startPage) {
			writeLabeledSection(new StringBuffer().append(Globals.getText(7)).append("...").toString(),
					Globals.internalUrl(98));
		}
		writeByte(66);
		// Marked bookmarks get the number keys 1 to 9 as shortcuts.
		int number = 0;
		Globals.$initclass();
		for (int count = Globals.bookmarks.records.size(), i = 0; i < count; i++) {
			Globals.$initclass();
			Object entry[];
			boolean marked = (Globals.entryFlags(entry = (Object[]) Globals.bookmarks.records
					.elementAt(i)) & 1) != 0;
			// On the start page only bookmarks with flag bit 1 are listed. Otherwise all are
			// listed, each with its position as index.
			if (!startPage || startPage && marked) {
				Globals.$initclass();
				// Code 49 is '1', so the first nine marked bookmarks get keys 1 to 9 and later
				// ones get a blank.
				char key = marked && number < 9 ? (char) (number + 49) : ' ';
				writeItem(Globals.bookmarks, entry, false, startPage, startPage ? -1 : i, key, false);
				if (marked)
					number++;
				writeByte(66);
			}
		}

	}

	private void writeHistory() {
		Globals.$initclass();
		if (Globals.notes == null)
			Globals.loadNotes();
		Globals.$initclass();
		if (Globals.notes == null)
			return;
		Globals.$initclass();
		int count = Globals.notes.records.size();
		for (int j = 0; j < count; j++) {
			Globals.$initclass();
			Object entry[] = (Object[]) Globals.notes.records.elementAt(j);
			Globals.$initclass();
			writeItem(Globals.notes, entry, false, false, j, ' ', false);
			writeByte(66);
		}

	}

	private void writeMenuItem(int pageId, int textId, boolean disabled) {
		// The shortcut key is sent offset by 128.
		writeByte(AppController.shortcutKey(textId) + 128);
		// A disabled item is written without a target, so no closing byte follows.
		if (!disabled) {
			String url = null;
			// Id 65 links to the home URL instead of an internal address.
			if (pageId != 65) {
				url = Globals.internalUrl(pageId);
			} else {
				Globals.$initclass();
				url = Globals.homeUrl;
			}
			writeByte(76);
			writeUtf(url);
		}
		writeLabel(Globals.getText(textId), disabled ? 5 : 2);
		switch (pageId) {
		case 61490:
			Globals.$initclass();
			if (Globals.matchCaseOption)
				writeIcons();
			break;

		case 30576:
			AppController.$initclass();
			if (AppController.barsHidden)
				writeIcons();
			break;

		case 53257:
			Globals.$initclass();
			if (Globals.sortMode == 6)
				writeIcons();
			break;

		case 53258:
			Globals.$initclass();
			if (Globals.reverseSort)
				writeIcons();
			break;

		case 53256:
			Globals.$initclass();
			if (Globals.sortMode == 3)
				writeIcons();
			break;

		case 53255:
			Globals.$initclass();
			if (Globals.sortMode == 2)
				writeIcons();
			break;

		case 53253:
			Globals.$initclass();
			if (Globals.sortMode == 0)
				writeIcons();
			break;

		case 53254:
			Globals.$initclass();
			if (Globals.sortMode == 1)
				writeIcons();
			break;

		case 24889:
			writeSprite(7, 12, 12, 32, 32666);
			break;

		case 30568:
			if (controller.loadImagesChecked)
				writeIcons();
			break;

		case 24886:
			Globals.$initclass();
			if (Globals.includeHidden)
				writeIcons();
			break;

		case 288:
		case 289:
		case 293:
		case 21325:
			writeSprite(21, 4, 7, 68, 32666);
			writeSprite(22, 4, 7, 72, 32666);
			break;

		case 272:
		case 273:
		case 274:
		case 275:
		case 276:
		case 277:
		case 278:
		case 279:
		case 280:
		case 291:
		case 292:
		case 299:
		case 300:
			writeSprite(21, 4, 7, 20, 32666);
			writeSprite(22, 4, 7, 24, 32666);
			break;

		default:
			break;
		}
		if (!disabled)
			writeByte(69);
		writeByte(66);
	}

	private void writeIcons() {
		writeSprite(23, 5, 5, 132, 32666);
		writeSprite(24, 5, 5, 136, 32666);
	}

	private void writeCurrentFolderItem() {
		StringUtils.$initclass();
		if (StringUtils.current != null) {
			writeMenuItem(24889, 112, false);
			writeRule();
		}
	}

	private void startMenuPage() {
		// The header must come first because it creates the buffer that writeBackgroundColor and all later
		// writes use.
		writeHeader(-1);
		phase = 2;
		ownFocusColors = true;
		bitmapFonts = true;
		noSpacerLines = true;
		Globals.$initclass();
		focusBackground = Globals.colors[7];
		Globals.$initclass();
		focusTextColor = Globals.colors[9];
		lineSpacing = 2;
		menuPage = true;
		dirty = true;
		writeBackgroundColor(15132390);
	}

	private void writeSearchLink(int engineIndex, boolean flag) {
		writeByte(70);
		writeUtf(new StringBuffer().append("search:///").append(engineIndex).toString());
		writeByte(0);
		writeUtf("");
		if (flag)
			writeByte(62);
		writeTextField(4, "q", "");
		if (engineIndex != -1) {
			writeByte(37);
			writeUtf("q");
			writeUtf("");
		}
		writeByte(102);
	}

	private TagReader buildSearchEnginesPage() {
		if (!fillingCache) {
			Globals.$initclass();
			// The chosen engine index is kept in the header's skippedAnchors byte, truncated to eight
			// bits.
			skippedAnchors = (byte) Globals.searchIndex;
			Globals.$initclass();
			leftSoftKey = Globals.searchSelectButton;
			AppController.$initclass();
			rightSoftKey = AppController.backAction;
			ownFocusColors = true;
			dirty = true;
			Globals.$initclass();
			focusBackground = Globals.colors[10];
			Globals.$initclass();
			focusTextColor = Globals.colors[12];
			lineSpacing = 4;
		}
		writePageTitle(Globals.getText(45), null);
		int i = 0;
		while (true) {
			Globals.$initclass();
			if (i >= Globals.searchEngines.size())
				break;
			writeListRow(new StringBuffer().append("setsrh:///").append(i).toString(),
					(String) Globals.searchEngineField(i, 1), -1,
					(byte[]) Globals.searchEngineField(i, 2), -1, true, 0, false);
			i++;
		}

		writeByte(66);
		writeByte(86);
		writeEntry("se:", Globals.getText(124));
		return finishPage();
	}

	private void writeLink(String linkTitle, String target, byte iconData[], char key, boolean markOpen, int iconId) {
		int style;
		// A null target writes nothing at all.
		if (target == null)
			return;
		writeGap(1);
		if (target.startsWith("file:///")) {
			addImage(String.valueOf(StringUtils.iconFor(target, false)), null, true);
			writeByte(122);
			writeShortValue((short) -9);
			addImage(String.valueOf(17), null, true);
			writeGap(3);
		} else {
			// With iconId -1 the image is looked up by target URL and may be cached; otherwise
			// built-in icon iconId is used directly.
			addImage(iconId == -1 ? target : String.valueOf(iconId), iconData, iconId != -1);
		}
		writeGap(5);
		style = 7;
		// Style 8 marks a target that a window already shows, and it is only checked when
		// markOpen is set.
		if (markOpen && controller.findWriter(page, target, null, false) != null)
			style = 8;
		// The key character is sent offset by 192: for example ' ' becomes 224 and '1' becomes
		// 241.
		writeByte(key + 192);
		// An empty or missing title falls back to the target URL.
		String displayText = Globals.cleanText(linkTitle == null || linkTitle.length() == 0 ? target : linkTitle);
		// Text is cut to the line width minus 28 using the font of style + styleBase, which must
		// exist in styles. noTruncate only applies when markOpen is set.
		if (markOpen) {
			Globals.$initclass();
			if (!Globals.noTruncate)
				displayText = Globals.fitText(styles[style + styleBase].font, displayText, lineWidth - 28, false, true);
		} else {
			displayText = Globals.fitText(styles[style + styleBase].font, displayText, lineWidth - 28, false, true);
		}
		writeEntryWithType(target, displayText, style);
	}

	/**
	 * Writes a link entry with its icons and its target.
	 */
	private void writeListRow(String target, String linkTitle,
			int iconId, byte[] iconData, int marker, boolean customIcon,
			int style, boolean builtInIconOnly) {

		// Any Throwable, including a checked IOException from layoutOut, is handed to rethrow$, so the
		// method declares no checked exception.
		try {

			writeByte(76);
			writeUtf(target);

			if (marker != -1) {
				addImage(String.valueOf(marker), null, true);
				writeGap(2);
			} else {
				writeGap(1);
			}

			if (builtInIconOnly) {

				if (iconId != -1) {
					addImage(String.valueOf(iconId), null, true);
					writeGap(5);
				}
			} else {
				if (target.startsWith("file:///")) {
					addImage(String.valueOf(StringUtils.iconFor(target, false)),
							null, true);
					writeByte(122);
					writeShortValue((short) -9);
					addImage(String.valueOf(17), null, true);
				} else {
					addImage((iconId == -1) ? target : String.valueOf(iconId), iconData, !customIcon);
				}
				writeGap(5);
			}

			// A null argument is written as the text "null", because DataOutputStream.writeUTF
			// throws on null.
			String labelText;
			if (linkTitle == null) {
				labelText = "null";
			} else {
				labelText = linkTitle;
			}

			// These bytes go straight to layoutOut, bypassing writeByte. write(int) keeps only the
			// low 8 bits, so a style + styleBase of 260 is written as 4.
			layoutOut.write(89);
			layoutOut.write(style + styleBase);
			layoutOut.write(85);
			layoutOut.writeUTF(labelText);
			writeByte(69);

			writeByte(66);

		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	/**
	 * Render the recent pages list
	 */
	private TagReader buildRecentPagesPage() {

		// The panels and menu are set only before the first build.
		if (!fillingCache) {
			leftSoftKey = Globals.mainPanel;
			rightSoftKey = AppController.defaultMenu;
			dirty = true;
		}

		if (!Globals.keepPosition) {
			phase = 2;
		}

		writePageTitle(17, 87);

		// Without a page or home items, only the header and form are built.
		if (page != null && Globals.recentPages != null) {

			// Items are written from last to first, each followed by a 66 byte.
			for (int i = Globals.recentPages.size() - 1; i >= 0; i--) {
				writeItem(null, (Object[]) Globals.recentPages.elementAt(i), true, false, -1, ' ', true);
				writeByte(66);
			}
		}

		return finishPage();

	}

	/**
	 * Render the history page
	 */
	private TagReader buildSessionHistoryPage() {

		leftSoftKey = Globals.mainPanel;
		rightSoftKey = AppController.defaultMenu;
		dirty = true;
		historyPage = true;

		final Vector entries = controller.history.getEntries();
		writeHeader(0);

		if (entries != null) {

			int total;

			if ((total = entries.size()) > 0) {

				// Only an offset beyond total is reset. An offset equal to total is kept, and then
				// the loop writes no entries.
				if (controller.history.offset > total) {
					controller.history.offset = 0;
				}

				// Paging example: offset 10, pageSize 10 and total 25 show entries 10 to 19,
				// titled "[11/20]". Without paging, all entries are shown.
				final int displayOffset = Globals.paging ? controller.history.offset
						: 0;

				int displayCount = Globals.paging ? (controller.history.offset + Globals.listPageSize)
						: total;

				displayCount = Globals.min(displayCount, total);

				StringBuffer sb;
				writeTitle((sb = new StringBuffer())
						.append(Globals.getText(578))
						.append(" [")
						.append(displayOffset + 1).append("/")
						.append(displayCount).append("]")
						.toString());

				// ">>" appears only when entries remain past the window; in the example above, 20
				// < 25.
				if (Globals.paging
						&& (controller.history.offset + Globals.listPageSize) < total) {

					writeEntry(Globals.internalUrl(53270),
							">>"); // move down
					writeByte(66);
				}

				Object[] entry;

				String key;
				// The loop also stops at the first null entry.
				for (int k = displayOffset; k < displayCount
						&& (entry = (Object[]) entries.elementAt(k)) != null; k++) {

					// The visited key is the 1-based position plus the title, e.g. "3.Home", so
					// the same page at another position counts as a different key.
					sb.setLength(0);
					key = sb.append(k + 1).append('.')
							.append((String) entry[0]).toString();

					if (controller.history.marked.contains(key)) {
						writeGap(1);
						addImage(String.valueOf(23), null, true);
						writeGap(2);
						writeEntryWithType((String) entry[0],
								key, 1);
					} else {
						writeEntryWithType((String) entry[0],
								key, 0);
					}

					writeByte(66);

					writeByte(76);
					final String url = Globals.canonical((String) entry[1],
							false);
					writeUtf(url);

					final String shortUrl = Globals.displayUrl(url);
					writeLabel((Globals.noTruncate) ? shortUrl
							: Globals.fitText(styles[7 + styleBase].font, shortUrl, lineWidth, false, true), 7);

					writeByte(69);
					writeByte(66);
				}

				if (Globals.paging && controller.history.offset > 0) {
					writeEntry(Globals.internalUrl(53271),
							"<<"); // move up
				}

			}
		}

		return finishPage();
	}

	/**
	 * Render a page based on a command form
	 */
	private TagReader handleCommand() {

		phase = 2;

		leftSoftKey = Globals.yesButton;
		rightSoftKey = Globals.noButton;

		writeHeader(0);
		String path;
		// Type 5 with a path only records whether "r" is present and returns null without building
		// a form.
		if ((path = getPath()) != null && commandType == 5) {
			Globals.rememberOption = hasQueryParam(path, "r");
			return null;
		}

		if (commandType == 1) {

			writeTitle(Globals.getText(344));
			writeLabeledSection(Globals.getText(15) + ' '
					+ Globals.getText(345), null);

		} else if (commandType == 2 || commandType == 3) {

			writeTitle(Globals.getText(344));
			writeLabeledSection(Globals.getText(15) + "?" + ' ',
					null);
			// Types 2, 3, 4, 6 and 10 need a non-null path holding a '\0'. The text before it
			// becomes the first label and the text after it the second. Without a '\0',
			// substring(0, -1) throws.
			writeLabel(path.substring(0, path.indexOf('\0')), 1);
			writeLabel(path.substring(path.indexOf('\0') + 1), 1);

		} else if (commandType == 4) {

			writeTitle(Globals.getText(59));
			writeLabeledSection(
					Globals.getText(369), null);
			writeLabel(path.substring(0, path.indexOf('\0')), 1);
			writeByte(66);
			writeLabel(path.substring(path.indexOf('\0') + 1), 8);

		} else if (commandType == 5) {

			writeTitle(Globals.getText(59));
			writeLabeledSection(Globals.getText(60),
					null);
			writeCheckbox("r", 67, false);

		} else if (commandType == 6 || commandType == 10) {
			writeTitle(Globals.getText(28));
			writeLabeledSection(Globals.getText(28), null);
			writeLabel(path.substring(0, path.indexOf('\0')), 1);
			writeByte(66);
			writeLabel(path.substring(path.indexOf('\0') + 1), 8);

		} else if (commandType == 7) {

			writeTitle(Globals.getText(344));
			writeLabeledSection(Globals.getText(15) + "?" + ' ',
					null);
			writeLabel(path, 1);

		} else if (commandType == 8) {

			writeTitle(Globals.getText(344));
			writeLabeledSection(
					Globals.getText(533),
					null);

		} else if (commandType == 9) {

			writeTitle(Globals.getText(344));
			writeLabeledSection(
					Globals.getText(537),
					null);

		} else if (commandType == 11 || commandType == 12) {

			writeTitle(Globals.getText(344));
			writeLabeledSection(Globals.getText(15) + "?" + ' ',
					null);

		}

		return finishPage();

	}

	/**
	 * Render a page based on a link form; stores the submitted entry when a
	 * path is present.
	 */
	private TagReader editEntry(BookmarkList listing, Object[] entry, int index) {

		listing.editingFolder = listing.checked = false;
		listing.editedFolder = "";
		boolean isBookmarks = listing == Globals.bookmarks;

		if (isBookmarks) {
			bookmarksPage = true;
		} else if (listing == Globals.notes) {
			notesPage = true;
		}

		phase = 2;

		leftSoftKey = Globals.formPanel;
		rightSoftKey = Globals.formMenu;

		String path;

		if ((path = getPath()) != null) {

			String indexParam = getQueryParam(path, "i"); // id
			String titleParam = getQueryParam(path, "t"); // title
			String urlParam = getQueryParam(path, "u"); // url
			boolean onStartPage = hasQueryParam(path, "f");

			String url, title;
			// An empty URL stores nothing and shows a 2500 ms notice, but the list is still saved
			// below.
			if (urlParam == null || urlParam.length() == 0) {
				controller.showPage(false, page);
				controller.showAlert("notice", Globals.getText(92),
						"info", 2500);
			} else {
				url = Globals.decode(urlParam, isBookmarks, false);
				if (isBookmarks)
					url = Globals.completeUrl(url);
				// With no title, the title becomes the first 32 URL characters in quotes, with
				// characters below 32 dropped. A 40-character URL gives quote, 32 characters,
				// "...", quote.
				if (titleParam == null || titleParam.length() == 0) {
					// no title given: use the quoted start of the URL
					int quotedLength = Globals.min(32, url.length());
					StringBuffer sb = new StringBuffer(quotedLength + 2);
					sb.append('"');
					for (int j = 0; j < quotedLength; j++) {
						if (url.charAt(j) > 31)
							sb.append(url.charAt(j));
					}
					if (url.length() > 32)
						sb.append("...");
					sb.append('"');
					title = sb.toString();
				} else {
					title = Globals.decode(titleParam, true, false);
				}
				Object[] newEntry;
				// Entry layout: url, title, icon, flag byte, prefix. The flag is 1 only for a
				// bookmark submitted with "f".
				newEntry = new Object[5];
				newEntry[0] = url;
				newEntry[1] = title;
				newEntry[2] = isBookmarks ? Globals.pendingIcon : null;
				newEntry[3] = new Byte((byte) (isBookmarks && onStartPage ? 1 : 0));
				newEntry[4] = listing.currentPath;
				// The pending icon is used by one stored entry only.
				Globals.pendingIcon = null;

				if (indexParam == null) {
					listing.records.addElement(newEntry);
				} else {
					// A non-numeric "i" makes parseInt throw NumberFormatException.
					listing.storeAt(listing.records, newEntry, Integer.parseInt(indexParam));
				}
			}

			if (isBookmarks) {
				Globals.saveBookmarks();
			} else {
				Globals.saveNotes();
			}
			listing.editedFlags = -1;
			page.refresh(false);
			return null;

		} else {

			String url, title;
			byte[] iconData;
			boolean onStartPageChecked;

			if (entry != null && entry[1] != null) {
				title = (String) entry[1];
			} else {
				title = "";
			}
			if (isBookmarks) {
				url = (entry != null && entry[0] != null) ? Globals.canonical((String) entry[0],
						false) : "www.";
			} else {
				url = (entry != null ? Globals.localPath((String) entry[0])
						: "");
			}
			iconData = isBookmarks && entry != null
					&& entry[2] != null ? (byte[]) entry[2]
					: null;
			// The icon checkbox starts checked only when an existing entry is edited.
			onStartPageChecked = isBookmarks && entry != null
					&& entry[3] != null && index != -1 ? Globals.onStartPage(entry)
					: false;

			if (isBookmarks) {
				writePageTitle(93, 101);
			} else {
				writePageTitle(414,
						53266);
			}

			writeLabeledSection(Globals.getText(94), null);
			// The "i" pair is written only when an existing entry is edited. A later submit then
			// inserts at that index instead of appending.
			if (index != -1) {
				writeByte(104);
				writeUtf("i");
				writeUtf(String.valueOf(index));
			}
			writeTextField(4, "t", title);
			if (!isBookmarks) {
				writeLabeledSection(Globals.getText(414), null);
				writeByte(120);
				writeByte(0);
			} else if (!Globals.isInternalUrl(url)) {
				writeLabeledSection(Globals.getText(87), null);
				writeByte(120);
				writeByte(3);
			} else {
				writeByte(104);
			}
			writeUtf("u");
			writeUtf(url);
			if (!Globals.lite && isBookmarks) {
				writeByte(66);
				writeByte(86);
				writeLabel(Globals.getText(96) + ":" + ' ',
						1);
				writeByte(99);
				writeUtf("f");
				writeUtf("1");
				writeByte(onStartPageChecked ? 1 : 0);
				writeByte(102);
				writeByte(66);
				writeByte(86);
				writeLabel(Globals.getText(25), 4);
				writeByte(66);
				writeByte(86);
			}

			// The icon is held until the submit stores it in newEntry[2].
			Globals.pendingIcon = iconData;

			return finishPage();
		}

	}

	/**
	 * Render a page based on an input form; stores the submitted entry when a
	 * path is present.
	 */
	private TagReader editFolder(BookmarkList listing, Object[] entry, int index) {

		boolean isBookmarks = listing == Globals.bookmarks;

		if (isBookmarks) {
			bookmarksPage = true;
		} else if (listing == Globals.notes) {
			notesPage = true;
		}

		phase = 2;

		leftSoftKey = Globals.formPanel;
		rightSoftKey = Globals.formMenu;

		String indexParam, folderTitle;
		String path;

		if ((path = getPath()) != null) {

			indexParam = getQueryParam(path, "i"); // id
			folderTitle = getQueryParam(path, "t"); // title

			// A title that decodes to null or to an empty string falls back to text 116.
			if ((folderTitle = Globals.decode(folderTitle, true, false)) == null
					|| folderTitle.length() == 0) {
				folderTitle = Globals.getText(116);
			}

			// Slashes become '-' before the title is used as a file name.
			final String folderName = Globals.cleanFileName(folderTitle.replace('/', '-')) + '/';
			Object[] newEntry;

			newEntry = new Object[5];
			newEntry[0] = Globals.internalUrl(26210);
			newEntry[1] = folderName;
			newEntry[2] = null;
			newEntry[3] = new Byte((byte) 4);
			newEntry[4] = listing.currentPath;

			if (isBookmarks) {
				if (Globals.bookmarks == null) {
					Globals.loadBookmarks();
				} else {
					Globals.loadNotes();
				}
			} else {
				Globals.loadNotes();
			}

			if (indexParam == null) {
				listing.records.addElement(newEntry);
			} else {
				listing.storeAt(listing.records, newEntry, Integer.parseInt(indexParam));
				// The rename uses the old title, so editedFolder must only be reset after this
				// call.
				listing.renamePrefix(listing.currentPath + listing.editedFolder, listing.currentPath
						+ folderName);
			}

			if (isBookmarks) {
				Globals.saveBookmarks();
			} else {
				Globals.saveNotes();
			}
			listing.editingFolder = false;
			listing.editedFlags = -1;
			listing.editedFolder = "";
			page.refresh(false);

			return null;
		} else {

			writePageTitle(listing.getPath(), Globals.internalUrl(isBookmarks ? 153
					: 53267));
			folderTitle = entry != null && entry[1] != null ? (String) entry[1] : "";
			writeLabeledSection(Globals.getText(94), null);

			if (index != -1) {
				writeByte(104);
				writeUtf("i");
				writeUtf(String.valueOf(index));
			}

			// A folder's title is shown as the list shows it, without its trailing '/'.
			writeTextField(4, "t", Globals.cleanText(Globals.endsWith(folderTitle, '/') ? folderTitle.substring(0, folderTitle.length() - 1) : folderTitle));

		}

		// This is reached only without a path. The title is kept so that a later submit can rename
		// the entry.
		listing.editedFolder = folderTitle;
		listing.editingFolder = true;

		return finishPage();
	}

	/**
	 * Render the list page of a command
	 */
	private TagReader buildListingPage(BookmarkList listing,
			boolean mayKeepPosition) {

		if (mayKeepPosition) {
			if (!Globals.keepPosition) {
				phase = 2;
			}
		} else {
			phase = 2;
		}

		// A null command is treated as the bookmarks command.
		if (listing != null && listing != Globals.bookmarks) {

			if (listing == Globals.notes) {
				Globals.loadNotes();
				notesPage = true;
			}
		} else {
			Globals.loadBookmarks();
			listing = Globals.bookmarks;
		}

		if (!fillingCache) {
			bookmarksPage = (listing == Globals.bookmarks);
			ownFocusColors = true;
			focusBackground = Globals.colors[10];
			focusTextColor = Globals.colors[12];

			if (listing.refreshStoreSpace && listing == Globals.bookmarks) {
				listing.refreshStoreSpace = false;
				// A missing or closed store leaves storeSpace null.
				if (page.store == null || page.store.targetExists()) {
					page.storeSpace = null;
				} else {
					page.storeSpace = new Long(page.store
							.getFileSize());
				}
			}

			leftSoftKey = Globals.mainPanel;
			rightSoftKey = AppController.defaultMenu;
		}

		writeHeader(0);

		writeTitle(listing.getPath());

		// Rows are rebuilt on every render.
		listing.rowIndexes = new Vector<>(0);
		listing.parentRowDue = true;

		if (listing == Globals.bookmarks) {
			writeItemList(false);
		} else if (listing == Globals.notes) {
			writeHistory();
		}

		if (!listing.records.isEmpty()) {
			this.dirty = true;
		}

		return finishPage();
	}


	/**
	 * Render the file list, either of the file system or of the local store
	 */
	private TagReader showFileList(boolean fromFileSystem) {

		Vector markedNames;
		String[] fileNames;
		String path;
		String markedDir;
		int listOffset;

		ownFocusColors = true;
		fileManagerPage = fromFileSystem;

		// When files are requested and no list exists yet, the screen is opened and no form is
		// returned.
		if (fromFileSystem) {
			if (Globals.fileList == null) {
				Globals.showScreen(page.screenId);
				return null;
			}
		}

		// This assignment makes ftpPage always the inverse of fromFileSystem, and here fileManagerPage
		// equals fromFileSystem.
		if (ftpPage = !fromFileSystem) {
			Globals.refreshFtpList(false, false);
			markedDir = Globals.ftpList.markedDir;
			path = Globals.ftpList.getPath();
			Globals.pathPrefix = path;
			fileNames = Globals.ftpList.names;
			markedNames = Globals.ftpList.marked;
			listOffset = Globals.listOffset;
		} else {
			if (!Globals.keepPosition || page.screenId == 1
					|| page.screenId == 15 || page.screenId == 20) {
				phase = 2;
			}
			fileNames = Globals.fileList.names;
			markedNames = Globals.fileList.marked;
			markedDir = Globals.fileList.markedDir;
			listOffset = Globals.listOffset;
			path = Globals.fileList.getPath();
		}

		focusBackground = Globals.colors[10];
		focusTextColor = Globals.colors[12];
		rightSoftKey = AppController.defaultMenu;

		int count;

		if (fileNames != null && (count = fileNames.length) > 0) {

			// A stale list offset past the end restarts at 0.
			if (listOffset > count) {
				listOffset = 0;
			}

			int rowCount = Globals.paging ? Globals.listPageSize : count;

			// Under paging, the header is sized for a full page even when fewer names remain.
			writeHeader(rowCount + 10);

			if (Globals.paging
					&& (listOffset + Globals.listPageSize) < count) {

				writeEntry(Globals.internalUrl(0xF020),
						">>"); // move down
				writeByte(66);
			}

			writeTitle(path);

			// an empty path lists the drives
			final boolean drives = path.length() == 0;

			this.dirty = true;

			writeByte(66);

			final int low = Globals.paging ? listOffset : 0;
			final int high = Globals.paging ? (listOffset + Globals.listPageSize)
					: count;

			int marker;
			String name;

			for (int j = low; j < high && j < count; j++) {

				name = fileNames[j];

				// A name gets marker 23 and style 8 only if it is in the marked set and the marked
				// directory is the current path. Otherwise it gets style 7.
				marker = markedNames != null && markedDir != null && markedNames.contains(name)
						&& markedDir.equals(path) ? 23 : -1;

				writeListRow(name, name,
						StringUtils.iconFor(name, drives),
						null,
						marker, false,
						marker != -1 ? 8
								: 7, false);

				writeByte(66);
			}

			if (Globals.paging
					&& listOffset > 0) {

				writeByte(66);
				writeEntry(Globals.internalUrl(0xF021),
						"<<"); // move up
			}

			// The drives panel is used only for the file system's drive list.
			if (fromFileSystem && drives) {
				leftSoftKey = AppController.drivesPanel;
			} else {
				leftSoftKey = Globals.mainPanel;
			}

		} else {
			writeHeader(0);
			writeTitle(path);
			if (fileManagerPage) {
				leftSoftKey = AppController.drivesPanel;
			} else {
				leftSoftKey = Globals.mainPanel;
			}
		}

		// Busy is cleared before the form is built.
		busy = false;

		return finishPage();

	}

    // fromFtp is true when the entry comes from the FTP client, false when it comes from the local listing
    private TagReader showFileInfo() {
        boolean fromFtp;
        if (!(fromFtp = !this.page.writer.fileManagerPage)) {
            Globals.$initclass();
            if (Globals.fileSelection == null) {
                return null;
            }
        }
        this.phase = 2;
        this.fileManagerPage = !fromFtp;
        this.ftpPage = fromFtp;
        boolean isParentEntry = false;
        if (fromFtp) {
            Globals.$initclass();
            if (Globals.ftpClient.selectedFile.equals("..")) {
                Globals.$initclass();
                if (!Globals.ftpClient.hasMarked) {
                    isParentEntry = true;
                }
            }
        } else {
            Globals.$initclass();
            if (Globals.fileSelection.currentName.equals("..")) {
                Globals.$initclass();
                if (!Globals.fileSelection.hasMarked) {
                    isParentEntry = true;
                }
            }
        }
        if (fromFtp) {
            Globals.$initclass();
            String name = Globals.ftpClient.selectedFile;
            Globals.$initclass();
            Globals.previousName = name;
        } else {
            Globals.$initclass();
            String name = Globals.fileSelection.currentName;
            Globals.$initclass();
            Globals.previousPath = name;
        }
        SoftButton softButton;
        if (!fromFtp) {
            Globals.$initclass();
            if (Globals.platform == 4 || isParentEntry) {
                AppController.$initclass();
                softButton = AppController.listAction;
            } else {
                Globals.$initclass();
                softButton = Globals.defaultAction;
            }
        } else {
            Globals.$initclass();
            softButton = Globals.defaultAction;
        }
        this.leftSoftKey = softButton;
        Globals.$initclass();
        this.rightSoftKey = Globals.homeAction;
        String path;
        if ((path = getPath()) != null) {
            if (fromFtp) {
                int fileMode;
                if ((fileMode = Globals.parseInt(getQueryParam(path, "c"), -1)) != -1) {
                    Globals.$initclass();
                    Globals.ftpClient.setPermissions(fileMode);
                }
            } else {
                Globals.$initclass();
                Globals.fileSelection.setAttributes(hasQueryParam(path, "h"), hasQueryParam(path, "w"), hasQueryParam(path, "r"));
            }
            return null;
        }
        writePageTitle(257, 53262);
        if (fromFtp) {
            Globals.$initclass();
            if (Globals.ftpClient.hasMarked) {
                String nameLabel = Globals.getText(375);
                StringBuffer sb = new StringBuffer();
                Globals.$initclass();
                StringBuffer pathText = sb.append(Globals.pathPrefix);
                Globals.$initclass();
                writeLabeledLine(nameLabel, pathText.append(String.valueOf(Globals.ftpClient.marked.size())).append(Globals.getText(450)).toString(), false);
            } else {
                writeLabel(new StringBuffer().append(Globals.getText(375)).append(": ").toString(), 1);
                StringBuffer sb = new StringBuffer();
                Globals.$initclass();
                StringBuffer pathText = sb.append(Globals.pathPrefix);
                Globals.$initclass();
                writeTextField(0, "", pathText.append(Globals.ftpClient.selectedFile).toString());
            }
        } else {
            Globals.$initclass();
            FileStore fileStore = Globals.fileStore;
            StringBuffer storePath = new StringBuffer();
            Globals.$initclass();
            StringBuffer storePathText = storePath.append(Globals.fileSelection.getPrefix());
            Object name;
            if (isParentEntry) {
                Globals.$initclass();
                if (Globals.fileSelection.hasMarked) {
                    Globals.$initclass();
                    name = Globals.fileSelection.marked.elementAt(0);
                } else {
                    name = "";
                }
            } else {
                Globals.$initclass();
                name = Globals.fileSelection.currentName;
            }
            fileStore.setPath(storePathText.append(name).toString());
            Globals.$initclass();
            if (Globals.fileSelection.hasMarked) {
                String nameLabel = Globals.getText(375);
                StringBuffer sb = new StringBuffer();
                Globals.$initclass();
                StringBuffer pathText = sb.append(Globals.fileSelection.getPrefix());
                Globals.$initclass();
                writeLabeledLine(nameLabel, pathText.append(String.valueOf(Globals.fileSelection.marked.size())).append(Globals.getText(450)).toString(), false);
            } else {
                writeLabel(new StringBuffer().append(Globals.getText(375)).append(": ").toString(), 1);
                StringBuffer sb = new StringBuffer();
                Globals.$initclass();
                StringBuffer pathText = sb.append(Globals.fileSelection.getPrefix());
                Globals.$initclass();
                writeTextField(0, "", pathText.append(Globals.fileSelection.currentName).toString());
            }
        }
        int i = 0;
        writeByte(66);
        long fileSize = 0;
        StringBuffer sb = new StringBuffer(0);
        if (fromFtp) {
            Globals.$initclass();
            if (Globals.ftpClient.hasMarked) {
                while (true) {
                    Globals.$initclass();
                    if (i >= Globals.ftpClient.marked.size()) {
                        break;
                    }
                    Globals.$initclass();
                    FtpClient ftp = Globals.ftpClient;
                    Globals.$initclass();
                    fileSize += ftp.getFileSize((String) Globals.ftpClient.marked.elementAt(i));
                    i++;
                }
            } else {
                Globals.$initclass();
                FtpClient ftp = Globals.ftpClient;
                Globals.$initclass();
                fileSize = ftp.getFileSize(Globals.ftpClient.selectedFile);
            }
        } else {
            Globals.$initclass();
            if (Globals.fileSelection.hasMarked) {
                while (true) {
                    Globals.$initclass();
                    if (i >= Globals.fileSelection.marked.size()) {
                        break;
                    }
                    Globals.$initclass();
                    FileStore fileStore = Globals.fileStore;
                    Globals.$initclass();
                    StringBuffer pathText = sb.append(Globals.fileSelection.getPrefix());
                    Globals.$initclass();
                    fileStore.setPath(pathText.append((String) Globals.fileSelection.marked.elementAt(i)).toString());
                    fileSize += StringUtils.fileSize(sb.toString());
                    sb.setLength(0);
                    i++;
                }
            } else {
                Globals.$initclass();
                FileStore fileStore = Globals.fileStore;
                Globals.$initclass();
                StringBuffer pathText = sb.append(Globals.fileSelection.getPrefix());
                Globals.$initclass();
                fileStore.setPath(pathText.append(Globals.fileSelection.currentName).toString());
                fileSize = StringUtils.fileSize(sb.toString());
            }
        }
        sb.setLength(0);
        writeLabeledLine(Globals.getText(80), sb.append(Globals.formatSize(fileSize)).append(" (").append(fileSize).append(Globals.getText(292)).append(')').toString(), false);
        sb.setLength(0);
        if (!fromFtp) {
            Globals.$initclass();
            if (Globals.platform != 4) {
                boolean showAttributes = true;
                if (isParentEntry) {
                    Globals.$initclass();
                    showAttributes = Globals.fileSelection.hasMarked;
                }
                if (showAttributes) {
                    writeLabeledLine(Globals.getText(376), "", false);
                    writeByte(66);
                    Globals.$initclass();
                    writeCheckbox("h", 377, Globals.fileStore.isHidden());
                    Globals.$initclass();
                    writeCheckbox("w", 378, !Globals.fileStore.isWritable());
                    Globals.$initclass();
                    if (Globals.platform == 3) {
                        Globals.$initclass();
                        writeCheckbox("r", 521, !Globals.fileStore.canRead());
                    }
                }
            }
        } else {
            boolean showPermissions = true;
            if (isParentEntry) {
                Globals.$initclass();
                showPermissions = Globals.ftpClient.hasMarked;
            }
            if (showPermissions) {
                Globals.$initclass();
                String permissions;
                if (Globals.ftpClient.hasMarked) {
                    permissions = "---------";
                } else {
                    Globals.$initclass();
                    FtpClient ftp = Globals.ftpClient;
                    Globals.$initclass();
                    permissions = ftp.getEntryField(Globals.ftpClient.selectedFile, 3);
                }
                writeLabeledLine(Globals.getText(376), permissions, false);
                writeByte(66);
                writeTextField(1, "c", FtpClient.permissionsToOctal(permissions));
                writeByte(66);
                Globals.$initclass();
                String owner;
                if (Globals.ftpClient.hasMarked) {
                    owner = "";
                } else {
                    Globals.$initclass();
                    FtpClient ftp = Globals.ftpClient;
                    Globals.$initclass();
                    owner = ftp.getEntryField(Globals.ftpClient.selectedFile, 4);
                }
                writeLabeledLine("Owner", owner, false);
                writeByte(66);
                Globals.$initclass();
                String group;
                if (Globals.ftpClient.hasMarked) {
                    group = "";
                } else {
                    Globals.$initclass();
                    FtpClient ftp = Globals.ftpClient;
                    Globals.$initclass();
                    group = ftp.getEntryField(Globals.ftpClient.selectedFile, 5);
                }
                writeLabeledLine("Group", group, false);
            }
        }
        writeByte(66);
        String dateLabel = Globals.getText(282);
        String dateText;
        if (fromFtp) {
            Globals.$initclass();
            FtpClient ftp = Globals.ftpClient;
            Globals.$initclass();
            dateText = ftp.getEntryDate(Globals.ftpClient.selectedFile);
        } else {
            Globals.$initclass();
            dateText = Globals.formatDate(Globals.fileStore.getLastModified(), true);
        }
        writeLabeledLine(dateLabel, dateText, false);
        if (!fromFtp) {
            Globals.$initclass();
            long freeSpace = Globals.fileStore.getFreeSpace();
            writeLabeledLine(Globals.getText(379), sb.append(Globals.formatSize(freeSpace)).append(" (").append(freeSpace >> 10).append(Globals.getText(293)).append(')').toString(), false);
            sb.setLength(0);
            Globals.$initclass();
            long totalSpace = Globals.fileStore.getTotalSpace();
            writeLabeledLine(Globals.getText(380), sb.append(Globals.formatSize(totalSpace)).append(" (").append(totalSpace >> 10).append(Globals.getText(293)).append(')').toString(), false);
        }
        return finishPage();
    }

    private TagReader showMessageLines() {
        this.phase = 2;
        this.downloadsPage = true;
        AppController.$initclass();
        this.leftSoftKey = AppController.listAction;
        AppController.$initclass();
        this.rightSoftKey = AppController.backAction;
        writePageTitle(287, 17462);
        writeLabeledSection(Globals.getText(287), null);
        String[] parts;
        if ((parts = Globals.split(getPath(), 0, (char) 0)).length == 0) {
            AppController.$initclass();
            this.leftSoftKey = AppController.listAction;
            Globals.$initclass();
            this.rightSoftKey = Globals.emptyAction;
        }
        boolean inFirstBlock = true;
        StringBuffer sb = new StringBuffer(0);
        for (int i = 0; i < parts.length; i++) {
            String part;
            if ((part = parts[i]) != null && part.length() > 0) {
                if (part.charAt(0) != 1 && inFirstBlock) {
                    if (i != 1) {
                        if (i % 2 == 0) {
                            writeLabel(sb.append(part).append(": ").toString(), 0);
                        } else {
                            writeLabel(part, 1);
                        }
                    } else {
                        writeEntryWithType(part, part, 8);
                    }
                    sb.setLength(0);
                } else {
                    // the first line starting with \u0001 only opens the second block
                    if (inFirstBlock) {
                        inFirstBlock = false;
                        writeColorBands(false, 5);
                        continue;
                    }
                    writeLabel(part, 4);
                }
                writeByte(66);
            }
        }
        return finishPage();
    }

    private TagReader showSystemInfo() {
        this.phase = 2;
        this.dirty = true;
        Globals.$initclass();
        this.leftSoftKey = Globals.defaultAction;
        AppController.$initclass();
        this.rightSoftKey = AppController.backAction;
        String path;
        if ((path = getPath()) != null) {
            Globals.$initclass();
            Globals.memBudget = Globals.parseInt(getQueryParam(path, "m"), (int) Globals.memBudget);
            Globals.$initclass();
            Globals.refreshInterval = Globals.parseInt(getQueryParam(path, "t"), Globals.refreshInterval);
            Globals.saveMemorySettings();
            this.page.goBack(false);
            return null;
        }
        writePageTitle(162, 29810);
        writeLabeledLine(Globals.getText(106), AppController.getVersionText(), true);
        String trafficLabel = Globals.getText(338);
        StringBuffer trafficBuilder = new StringBuffer();
        Globals.$initclass();
        StringBuffer trafficText = trafficBuilder.append(Globals.formatSize(Globals.receivedBytes)).append('/');
        Globals.$initclass();
        writeLabeledLine(trafficLabel, trafficText.append(Globals.formatSize(Globals.sentBytes)).toString(), false);
        String headersLabel = Globals.getText(339);
        StringBuffer headersBuilder = new StringBuffer();
        Globals.$initclass();
        StringBuffer headersText = headersBuilder.append(Globals.formatSize(Globals.receivedHeaderBytes)).append('/');
        Globals.$initclass();
        writeLabeledLine(headersLabel, headersText.append(Globals.formatSize(Globals.sentHeaderBytes)).toString(), false);
        writeEntry(Globals.internalUrl(25392), new StringBuffer().append('[').append(Globals.getText(20)).append(']').toString());
        writeByte(66);
        String totalLabel = new StringBuffer().append(Globals.getText(107)).append(' ').toString();
        StringBuffer totalBuilder = new StringBuffer();
        Globals.$initclass();
        StringBuffer totalText = totalBuilder.append(Globals.formatSize(Globals.totalBytes)).append(" (");
        Globals.$initclass();
        writeLabeledLine(totalLabel, totalText.append(Globals.totalBytes >> 10).append(Globals.getText(293)).append(')').toString(), true);
        writeEntry(Globals.internalUrl(25393), new StringBuffer().append('[').append(Globals.getText(20)).append(']').toString());
        writeRule();
        writeLabeledLine(Globals.getText(340), "", true);
        writeLabeledLine(Globals.getText(262), new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(Globals.getText(292)).toString(), false);
        String budgetLabel = Globals.getText(341);
        StringBuffer budgetBuilder = new StringBuffer();
        Globals.$initclass();
        StringBuffer budgetText = budgetBuilder.append(Globals.memBudget).append(Globals.getText(292));
        Globals.$initclass();
        writeLabeledLine(budgetLabel, budgetText.append(Globals.staticMode ? " (Static)" : " (Dynamic)").toString(), false);
        writeLabeledLine(Globals.getText(343), new StringBuffer().append(Runtime.getRuntime().totalMemory()).append(Globals.getText(292)).toString(), false);
        String editLabel = Globals.getText(16);
        StringBuffer versionBuilder = new StringBuffer();
        Globals.$initclass();
        writeLabeledSection(editLabel, versionBuilder.append(Globals.versionTag).append("0").toString());
        writeByte(40);
        writeLabel(Globals.getText(468), 0);
        Globals.$initclass();
        writeTextField(1, "m", String.valueOf(Globals.memBudget));
        writeLabel(Globals.getText(469), 0);
        Globals.$initclass();
        writeTextField(1, "t", String.valueOf(Globals.refreshInterval));
        writeByte(66);
        writeEntry(Globals.internalUrl(25394), Globals.getText(342));
        writeByte(41);
        return finishPage();
    }

    private void writeLabeledLine(String label, String value, boolean bold) {
        writeLabel(new StringBuffer().append(label).append(':').toString(), bold ? 12 : 0);
        writeByte(66);
        writeLabel(value, 1);
        writeByte(66);
    }

    private TagReader showTransferPage(boolean ftpJob) {
        this.phase = 2;
        this.aborted = true;
        if (this.page.count == 0) {
            if (ftpJob) {
                this.ftpPage = true;
                FtpClient.$initclass();
                if (FtpClient.connected) {
                    AppController.$initclass();
                    this.leftSoftKey = AppController.listAction;
                    AppController.$initclass();
                    this.rightSoftKey = AppController.goAction;
                } else {
                    AppController.$initclass();
                    this.leftSoftKey = AppController.listAction;
                    AppController.$initclass();
                    this.rightSoftKey = Globals.homeAction;
                }
            } else {
                this.downloadsPage = true;
                AppController.$initclass();
                this.leftSoftKey = AppController.refreshAction;
                AppController.$initclass();
                this.rightSoftKey = AppController.goAction;
            }
        } else {
            AppController.$initclass();
            this.leftSoftKey = AppController.listAction;
            AppController.$initclass();
            this.rightSoftKey = AppController.browseAction;
        }
        if (ftpJob) {
            ProgressPanel.initClass();
            writePageTitle(ProgressPanel.lastMessage, Globals.internalUrl(61456));
        } else {
            writePageTitle(Globals.getText(171), Globals.internalUrl(17456));
        }
        return finishPage();
    }

    private TagReader showDownloadForm() {
        this.phase = 2;
        this.downloadsPage = true;
        Globals.$initclass();
        this.leftSoftKey = Globals.menuAction;
        Globals.$initclass();
        this.rightSoftKey = Globals.homeAction;
        this.dirty = true;
        String path;
        if ((path = getPath()) != null) {
            String url;
            if (!(url = Globals.decode(getQueryParam(path, "U"), true, false)).startsWith("http://")) {
                url = new StringBuffer().append("http://").append(url).toString();
            }
            String savePath = Globals.decode(getQueryParam(path, "s"), true, false);
            String referer = Globals.decode(getQueryParam(path, "R"), true, false);
            boolean sendReferer = hasQueryParam(path, "e");
            DownloadTask.ensureInitialized();
            DownloadTask.sendReferer = sendReferer;
            if (!sendReferer) {
                referer = null;
            }
            boolean autoRetry = hasQueryParam(path, "k");
            DownloadTask.ensureInitialized();
            DownloadTask.sendCookie = autoRetry;
            String cookie;
            if (!autoRetry) {
                cookie = null;
            } else {
                cookie = Globals.decode(getQueryParam(path, "K"), true, false);
            }
            String userAgent = Globals.decode(getQueryParam(path, "A"), true, false);
            Globals.$initclass();
            Globals.userAgent = userAgent;
            Globals.$initclass();
            Globals.loaded = true;
            boolean sendUserAgent = hasQueryParam(path, "u");
            DownloadTask.ensureInitialized();
            DownloadTask.sendUserAgent = sendUserAgent;
            boolean saveToFile = hasQueryParam(path, "a");
            DownloadTask.ensureInitialized();
            DownloadTask.saveToFile = saveToFile;
            boolean resume = getQueryParam(path, "l").equals("1");
            Globals.$initclass();
            Globals.resumeEnabled = resume;
            boolean renameExisting = getQueryParam(path, "l").equals("2");
            DownloadTask.ensureInitialized();
            DownloadTask.renameExisting = renameExisting;
            if (hasQueryParam(path, "w")) {
                String contentRange = getQueryParam(path, "W");
                DownloadTask.ensureInitialized();
                DownloadTask.contentRange = contentRange;
                boolean partialAllowed = hasQueryParam(path, "x");
                DownloadTask.ensureInitialized();
                DownloadTask.partialAllowed = partialAllowed;
            } else {
                DownloadTask.ensureInitialized();
                DownloadTask.contentRange = null;
                DownloadTask.ensureInitialized();
                DownloadTask.partialAllowed = false;
            }
            boolean settingsChanged = false;
            boolean batchMode = hasQueryParam(path, "b");
            Globals.$initclass();
            if (batchMode != DownloadTask.batchMode) {
                Globals.$initclass();
                DownloadTask.batchMode = batchMode;
                settingsChanged = true;
            }
            boolean skipEmpty = hasQueryParam(path, "h");
            Globals.$initclass();
            Globals.skipEmptyFiles = skipEmpty;
            String trimmedPath = Globals.trimText(savePath);
            Globals.$initclass();
            Globals.savePath = trimmedPath;
            boolean vibrateOnError = "2".equals(getQueryParam(path, "V"));
            DownloadTask.ensureInitialized();
            if (vibrateOnError != DownloadTask.vibrateOnError) {
                DownloadTask.ensureInitialized();
                DownloadTask.vibrateOnError = vibrateOnError;
                settingsChanged = true;
            }
            boolean vibrateOnDone = "3".equals(getQueryParam(path, "V"));
            DownloadTask.ensureInitialized();
            if (vibrateOnDone != DownloadTask.vibrateOnDone) {
                DownloadTask.ensureInitialized();
                DownloadTask.vibrateOnDone = vibrateOnDone;
                settingsChanged = true;
            }
            String bufferParam;
            if ((bufferParam = getQueryParam(path, "B")) != null) {
                int bufferKb = Globals.min(Globals.atLeastOne(Globals.parseInt(bufferParam, 5)), 255);
                DownloadTask.ensureInitialized();
                if (DownloadTask.bufferKb != bufferKb) {
                    DownloadTask.ensureInitialized();
                    DownloadTask.bufferKb = bufferKb;
                    settingsChanged = true;
                }
            }
            if (settingsChanged) {
                Globals.loadCanvasSize();
                Globals.refreshUi();
            }
            String urlText = Globals.nonNull(url);
            String pathText = Globals.nonNull(savePath);
            String refererText = Globals.nonNull(referer);
            String cookieText = Globals.nonNull(cookie);
            Globals.$initclass();
            if (Globals.downloadTask != null) {
                DownloadTask.ensureInitialized();
                if (DownloadTask.addToQueue) {
                    DownloadTask.ensureInitialized();
                    DownloadTask.addToQueue = false;
                    Globals.$initclass();
                    Globals.downloadTask.addDownload(urlText, cookieText, refererText, pathText, true);
                } else if (pending) {
                    pending = false;
                    Globals.$initclass();
                    Globals.downloadTask.addDownload(urlText, cookieText, refererText, pathText, false);
                    Globals.startDownload(1);
                } else {
                    Globals.$initclass();
                    Globals.downloadTask.addDownload(urlText, cookieText, refererText, pathText, false);
                    Globals.$initclass();
                    Globals.downloadTask.startDownloadTo(pathText);
                }
            }
            return null;
        }
        Globals.$initclass();
        this.page.scrollY = 0;
        Globals.$initclass();
        if (Globals.downloadTask == null) {
            return null;
        }
        Globals.$initclass();
        String url = Globals.downloadTask.getName();
        Globals.$initclass();
        String refererText = Globals.nonNull(Globals.downloadTask.getReferer());
        Globals.$initclass();
        String cookieText = Globals.nonNull(Globals.downloadTask.getCookie());
        writePageTitle(Globals.getText(171), Globals.internalUrl(17458));
        writeLabeledSection(Globals.getText(280), null);
        writeTextField(3, "U", url);
        writeByte(66);
        DownloadTask.ensureInitialized();
        writeCheckbox("a", 347, DownloadTask.saveToFile);
        writeLabeledSection(Globals.getText(305), Globals.internalUrl(17461));
        writeTextField(3, "s", DownloadTask.makeSavePath(StringUtils.baseName(url)));
        writeLabeledSection(Globals.getText(461), null);
        DownloadTask.ensureInitialized();
        writeCheckbox("e", 462, DownloadTask.sendReferer);
        writeTextField(3, "R", refererText);
        DownloadTask.ensureInitialized();
        writeCheckbox("u", 423, DownloadTask.sendUserAgent);
        Globals.$initclass();
        writeTextField(4, "A", Globals.nonNull(Globals.userAgent));
        DownloadTask.ensureInitialized();
        writeCheckbox("k", 573, DownloadTask.sendCookie);
        writeTextField(0, "K", Globals.nonNull(cookieText));
        writeCheckbox("w", 526, false);
        DownloadTask.ensureInitialized();
        String rangeText;
        if (DownloadTask.contentRange != null) {
            DownloadTask.ensureInitialized();
            if (DownloadTask.contentRange.length() > 0) {
                DownloadTask.ensureInitialized();
                rangeText = DownloadTask.contentRange;
            } else {
                rangeText = "-";
            }
        } else {
            rangeText = "-";
        }
        writeTextField(4, "W", rangeText);
        DownloadTask.ensureInitialized();
        writeCheckbox("x", 570, DownloadTask.partialAllowed);
        writeLabeledSection(Globals.getText(348), null);
        Globals.$initclass();
        boolean canResume = Globals.platform == 2;
        if (!canResume) {
            Globals.$initclass();
            canResume = Globals.platform == 3;
        }
        if (canResume) {
            Globals.$initclass();
            boolean resumeChecked;
            if (Globals.resumeEnabled) {
                DownloadTask.ensureInitialized();
                resumeChecked = !DownloadTask.renameExisting;
            } else {
                resumeChecked = false;
            }
            writeOption("l", "1", 349, resumeChecked);
        }
        DownloadTask.ensureInitialized();
        writeOption("l", "2", 485, DownloadTask.renameExisting);
        Globals.$initclass();
        boolean overwriteChecked;
        if (!Globals.resumeEnabled) {
            DownloadTask.ensureInitialized();
            overwriteChecked = !DownloadTask.renameExisting;
        } else {
            overwriteChecked = false;
        }
        writeOption("l", "3", 486, overwriteChecked);
        writeLabeledSection(Globals.getText(350), null);
        Globals.$initclass();
        writeCheckbox("b", 351, DownloadTask.batchMode);
        Globals.$initclass();
        writeCheckbox("h", 352, Globals.skipEmptyFiles);
        writeLabeledSection(Globals.getText(451), null);
        DownloadTask.ensureInitialized();
        boolean noVibrate;
        if (!DownloadTask.vibrateOnError) {
            DownloadTask.ensureInitialized();
            noVibrate = !DownloadTask.vibrateOnDone;
        } else {
            noVibrate = false;
        }
        writeOption("V", "1", 12, noVibrate);
        DownloadTask.ensureInitialized();
        writeOption("V", "2", 488, DownloadTask.vibrateOnError);
        DownloadTask.ensureInitialized();
        writeOption("V", "3", 489, DownloadTask.vibrateOnDone);
        writeRule();
        writeLabel(Globals.getText(353), 0);
        DownloadTask.ensureInitialized();
        writeTextField(1, "B", String.valueOf(DownloadTask.bufferKb));
        return finishPage();
    }

    private void writePageTitle(int titleId, int pageId) {
        writePageTitle(Globals.getText(titleId), Globals.internalUrl(pageId));
    }

    private void writePageTitle(String title, String url) {
        writeHeader(0);
        writeTitle(Globals.nonNull(title));
        if (url != null) {
            writeByte(70);
            writeUtf(url);
            writeByte(0);
            writeUtf("");
        }
    }

    private void writeCheckbox(String name, int labelId, boolean checked) {
        writeByte(99);
        writeUtf(name);
        writeUtf("1");
        writeByte(checked ? 1 : 0);
        writeLabel(Globals.getText(labelId), 0);
        writeByte(66);
    }

    /*
     * Builds the settings forms as a stream of tagged records and applies the values sent back from
     * them; a null getPath() means the form is to be built, otherwise the query is applied.
     */

    /**
     * Writes one radio option: key, value, checked flag, then its label text.
     */
    private void writeOption(String key, String value, int labelId, boolean checked) {
        String text = Globals.getText(labelId);
        writeByte(114);
        writeUtf(key);
        writeUtf(value);
        writeByte(checked ? 1 : 0);
        writeLabel(text, 0);
        writeByte(66);
    }

    private void writeRule() {
        try {
            writeByte(82);
            layoutOut.writeShort(Globals.packColor(11184810));
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    private void writeColorBands(boolean flag, int count) {
        for (int band = 0; band < count; band++) {
            writeByte(118);
        }
        writeByte(66);
        writeBackgroundColor(11842740);
        writeByte(118);
        writeByte(66);
        writeBackgroundColor(14606046);
        writeByte(118);
        writeByte(66);
        writeBackgroundColor(15658734);
        writeByte(118);
        writeBackgroundColor(16777215);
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
     * Refills the values of the half-hour select built in showDisplaySettings, keeping its 48 options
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
                        && items[i].optionCount == 48 && controller != null) {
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

                        timeField.optionLabels[0][slot] = todaySlotText;
                        timeField.optionValues[0][slot] = String.valueOf(slot);
                        timeField.selected[0][slot] = todaySlotText.equals(preselected);

                        timeField.optionLabels[0][slot + 1] = tomorrowSlotText;
                        timeField.optionValues[0][slot + 1] = String.valueOf(slot + 1);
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
    private TagReader showDisplaySettings() {
        phase = 2;
        Globals.$initclass();
        leftSoftKey = Globals.formLeftButton;
        Globals.$initclass();
        rightSoftKey = Globals.formRightButton;
        dirty = true;
        String query;
        if ((query = getPath()) != null) {
            BrowserPage page = this.page;
            boolean images = hasQueryParam(query, "I");
            Globals.$initclass();
            Globals.showImages = images;
            page.loadImages = images;
            boolean compact = hasQueryParam(query, "M");
            Globals.$initclass();
            Globals.compactMode = compact;
            boolean relayout = false;
            boolean bold = hasQueryParam(query, "B");
            Globals.$initclass();
            if (bold != Globals.boldFont) {
                Globals.$initclass();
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
                Globals.$initclass();
                if (Globals.fontSize != size) {
                    relayout = true;
                    Globals.$initclass();
                    Globals.fontSize = size;
                }
            }
            boolean highlight = hasQueryParam(query, "h");
            Globals.$initclass();
            Globals.highlightLinks = highlight;
            boolean cache = hasQueryParam(query, "c");
            Globals.$initclass();
            Globals.cacheEnabled = cache;
            String slotValue;
            if ((slotValue = getQueryParam(query, "Z")) != null) {
                try {
                    // The chosen half-hour slot becomes an offset from the device clock.
                    int slot = Integer.parseInt(slotValue);
                    int hour = Globals.getCalendar(false, false).get(Calendar.HOUR_OF_DAY);
                    int minute = Globals.getCalendar(false, false).get(Calendar.MINUTE);
                    Globals.$initclass();
                    // Worked example at 14:40: slot 21 (odd, minute >= 30) gives hours 10 - 14 =
                    // -4 and minutes 0. Slot 20 at the same time gives minutes 30 and hours -5, a
                    // net offset of -4.5 hours.
                    Globals.timeOffsetHours = (slot >> 1) - hour;
                    if (slot % 2 == 0 && minute < 30 || slot % 2 == 1 && minute >= 30) {
                        Globals.$initclass();
                        Globals.timeOffsetMinutes = 0;
                    } else {
                        Globals.$initclass();
                        Globals.timeOffsetMinutes = 30;
                        if (minute >= 30) {
                            Globals.$initclass();
                            int hours = Globals.timeOffsetHours - 1;
                            Globals.$initclass();
                            Globals.timeOffsetHours = hours;
                        }
                    }
                } catch (NumberFormatException e) {}
            }
            busy = false;
            this.controller.refreshCommands(false);
            this.controller.refreshCommands(true);
            boolean headers = hasQueryParam(query, "H");
            Globals.$initclass();
            Globals.showHeaders = headers;
            boolean statusBar = hasQueryParam(query, "S");
            Globals.$initclass();
            Globals.statusBar = statusBar;
            Globals.refreshUi();
            boolean scrollbar = hasQueryParam(query, "s");
            Globals.$initclass();
            Globals.showScrollbar = scrollbar;
            Globals.$initclass();
            // Turns a null stored code into "" so the length checks below work.
            String storedCode = Globals.nonNull(Globals.accessCode);
            Globals.$initclass();
            Globals.accessCode = storedCode;
            boolean lockStart = hasQueryParam(query, "1");
            Globals.$initclass();
            Globals.lockAtStartup = lockStart;
            boolean lockPrefs = hasQueryParam(query, "2");
            Globals.$initclass();
            Globals.lockSettings = lockPrefs;
            String newCode = Globals.nonNull(getQueryParam(query, "3"));
            Globals.$initclass();
            // A set code changes only when the old one was entered; an empty one may simply be set.
            changeCode: {
                // Entering the old code correctly with an empty new code clears it. A wrong or
                // missing old code leaves it unchanged, and the alert appears only when the value
                // actually changes.
                if (Globals.accessCode.length() > 0) {
                    Globals.$initclass();
                    if (Globals.accessCode.equals(getQueryParam(query, "4"))) {
                        Globals.$initclass();
                        if (!Globals.accessCode.equals(newCode)) {
                            Globals.$initclass();
                            Globals.accessCode = newCode;
                            this.controller.showAlert(null, Globals.getText(585), null, 2500);
                            break changeCode;
                        }
                    }
                }
                Globals.$initclass();
                if (Globals.accessCode.length() == 0 && newCode.length() > 0) {
                    Globals.$initclass();
                    Globals.accessCode = newCode;
                    this.controller.showAlert(null, Globals.getText(585), null, 2500);
                }
            }
            this.controller.updateDisplay(false);
            Globals.savePreferences();
            this.controller.applySettings();
            // A change of bold or font size makes the whole layout stale. Buttons, scroll
            // position, the first cached image and the layout are reset. A page that is already
            // shown is redrawn and reflowed by a delayed action 500 ms later; otherwise the
            // current page is opened again.
            if (relayout) {
                PageWriter pageWriter = this.page.writer;
                AppController.$initclass();
                pageWriter.leftSoftKey = AppController.blankButton;
                PageWriter pageWriter2 = this.page.writer;
                AppController.$initclass();
                pageWriter2.rightSoftKey = AppController.blankButton;
                this.controller.resetPage();
                this.page.scrollX = 0;
                this.page.scrollY = 0;
                Globals.$initclass();
                Globals.images[0] = null;
                this.controller.clearImages();
                this.controller.resetScroll();
                this.controller.rebuildLayout();
                Globals.$initclass();
                if (Globals.pageShown) {
                    Globals.$initclass();
                    Globals.reflowPending = true;
                    this.controller.repaint();
                    this.controller.display.waiting = true;
                    ActionTask action = new ActionTask(6);
                    this.controller.timer.schedule(action, 500L);
                } else {
                    AppController controller = this.controller;
                    Globals.$initclass();
                    controller.open(controller.currentPage);
                }
            } else {
                this.page.goBack(false);
            }
            return null;
        }
        // The flag is set while the form is shown and cleared once it is submitted; the commands
        // are refreshed after each change.
        busy = true;
        this.controller.refreshCommands(false);
        this.controller.refreshCommands(true);
        writePageTitle(9, 290);
        writeLabeledSection(Globals.getText(125), null);
        writeByte(86);
        writeEntry(Globals.internalUrl(17235), Globals.getText(122) + "...");
        writeByte(66);
        writeByte(86);
        boolean images;
        if (!this.page.loadImages) {
            Globals.$initclass();
            images = Globals.showImages;
        } else {
            images = true;
        }
        writeCheckbox("I", 14, images);
        writeByte(86);
        Globals.$initclass();
        writeCheckbox("H", 88, Globals.showHeaders);
        writeLabel(Globals.getText(89), 4);
        writeByte(86);
        Globals.$initclass();
        writeCheckbox("M", 13, Globals.compactMode);
        Globals.$initclass();
        if (!Globals.hideBoldOption) {
            writeByte(86);
            Globals.$initclass();
            writeCheckbox("B", 117, Globals.boldFont);
        }
        // One font size per byte; 255 marks a slot that is not offered.
        int sizes = 0x10000804 | 0xff;
        // Reading the bytes of 0x100008FF from low to high gives 255, 8 (Font.SIZE_SMALL), 0
        // (Font.SIZE_MEDIUM) and 16 (Font.SIZE_LARGE), so slot 0 is never offered. If medium and
        // small have equal heights, the top two bytes become 255 as well, giving 0xFFFF08FF, which
        // is -63233 as an int, so only small is left.
        if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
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
                    Globals.$initclass();
                    writeByte(Globals.fontSize != size ? 0 : 1);
                }
            }
            writeByte(66);
        }
        writeByte(86);
        Globals.$initclass();
        writeCheckbox("S", 105, Globals.statusBar);
        Globals.$initclass();
        if (!Globals.hideScrollbarOption) {
            writeByte(86);
            Globals.$initclass();
            writeCheckbox("s", 121, Globals.showScrollbar);
        }
        writeLabeledSection(Globals.getText(126), null);
        writeByte(86);
        Globals.$initclass();
        writeCheckbox("h", 26, Globals.highlightLinks);
        Globals.$initclass();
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
        Globals.$initclass();
        writeLabel(codeLabel, Globals.nonNull(Globals.accessCode).length() > 0 ? 11 : 1);
        writeColorBands(false, 0);
        writeTextField(5, "3", "");
        writeLabel(Globals.getText(584) + " ", 0);
        writeByte(66);
        writeTextField(5, "4", "");
        Globals.$initclass();
        writeCheckbox("1", 582, Globals.lockAtStartup);
        Globals.$initclass();
        writeCheckbox("2", 583, Globals.lockSettings);
        return finishPage();
    }

    /**
     * Shows the connection and storage settings form, or applies a submitted one, saves it and
     * then reopens the page, goes back, or asks for setup.
     */
    private TagReader showNavigationSettings() {
        phase = 2;
        Globals.$initclass();
        leftSoftKey = Globals.formLeftButton;
        Globals.$initclass();
        rightSoftKey = Globals.formRightButton;
        dirty = true;
        String query;
        if ((query = getPath()) != null) {
            String root = Globals.decode(getQueryParam(query, "p"), true, false);
            PageCache.$initclass();
            PageCache.storageFolder = root;
            if (root == null) {
                PageCache.$initclass();
                PageCache.storageFolder = "";
            }
            PageCache.$initclass();
            // Length of the path as typed, taken before the trailing '/' is added. Because of that
            // slash, rootPath is never empty afterwards.
            int rootLength = PageCache.storageFolder.length();
            PageCache.$initclass();
            if (!Globals.endsWith(PageCache.storageFolder, '/')) {
                StringBuffer buffer = new StringBuffer();
                PageCache.$initclass();
                String withSlash = buffer.append(PageCache.storageFolder).append('/').toString();
                PageCache.$initclass();
                PageCache.storageFolder = withSlash;
            }
            int limit = Globals.clampPercent(Globals.parseInt(getQueryParam(query, "r"), 100));
            PageCache.$initclass();
            PageCache.maxCacheKb = limit;
            boolean relayout = false;
            String pages;
            if ((pages = getQueryParam(query, "n")) != null) {
                int value = Globals.parseInt(pages, 20);
                Globals.$initclass();
                // Lowering the page limit forces a reopen. Lowering the cache size also trims the
                // cache first.
                if (value < Globals.pageLimit) {
                    relayout = true;
                }
                Globals.$initclass();
                Globals.pageLimit = value;
            }
            String cacheValue;
            if ((cacheValue = getQueryParam(query, "h")) != null) {
                int value = Globals.parseInt(cacheValue, 30);
                Globals.$initclass();
                if (value < Globals.cacheSize) {
                    this.controller.trimCache();
                    relayout = true;
                }
                Globals.$initclass();
                Globals.cacheSize = value;
            }
            boolean keep = hasQueryParam(query, "s");
            Globals.$initclass();
            Globals.keepSession = keep;
            boolean server = getQueryParam(query, "y").equals("2");
            AppController.$initclass();
            if (server != AppController.serverMode) {
                AppController.$initclass();
                AppController.serverMode = server;
                relayout = true;
            }
            boolean local;
            if (getQueryParam(query, "l").equals("2")) {
                PageCache.$initclass();
                // Since rootPath now has at least the slash, the typed length is the real test: a
                // path of four characters or fewer leaves local mode off.
                if (PageCache.storageFolder.length() != 0 && rootLength > 4) {
                    local = true;
                } else {
                    local = false;
                }
            } else {
                local = false;
            }
            AppController.$initclass();
            if (local != AppController.localMode) {
                AppController.$initclass();
                AppController.localMode = local;
                // Switching local mode closes an open local store; the page is reopened only when
                // server mode is on.
                if (this.controller.localStore != null && this.controller.localStore.canRead()) {
                    this.controller.localStore.closeStore();
                }
                AppController.$initclass();
                if (AppController.serverMode) {
                    relayout = true;
                }
            }
            boolean fullScreen = hasQueryParam(query, "f");
            Globals.$initclass();
            Globals.fullScreen = fullScreen;
            confirmReload = hasQueryParam(query, "R");
            boolean menuKeys = hasQueryParam(query, "m");
            Globals.$initclass();
            Globals.menuKeys = menuKeys;
            boolean compression = hasQueryParam(query, "c");
            Globals.$initclass();
            Globals.compression = compression;
            boolean secureChoice = hasQueryParam(query, "S");
            Globals.$initclass();
            // Toggling secure mode picks protocol 4, or the default protocol when it is turned
            // off. The session id, key and data are cleared, so no session state is carried over
            // between the two modes.
            if (Globals.secureMode != secureChoice) {
                Globals.$initclass();
                Globals.secureMode = secureChoice;
                if (!secureChoice) {
                    Globals.$initclass();
                    int protocol = Globals.defaultProtocol;
                    Globals.$initclass();
                    Globals.protocol = protocol;
                } else {
                    Globals.$initclass();
                    Globals.protocol = 4;
                }
                Globals.$initclass();
                Globals.sessionId = "";
                Globals.$initclass();
                Globals.sessionKey = null;
                Globals.$initclass();
                Globals.sessionData = null;
            }
            Globals.saveStorageSettings();
            this.controller.applySettings();
            this.controller.startCache();
            if (relayout) {
                this.controller.resetPage();
                page.scrollX = 0;
                page.scrollY = 0;
                AppController.$initclass();
                // With server and local mode both on but no local store, setup is prompted (2
                // after a relayout, 3 otherwise) and the page is neither reopened nor left.
                if (AppController.serverMode) {
                    AppController.$initclass();
                    if (AppController.localMode && this.controller.localStore == null) {
                        Globals.promptSetup(2);
                        return null;
                    }
                }
                AppController controller = this.controller;
                Globals.$initclass();
                controller.open(controller.currentPage);
            } else {
                AppController.$initclass();
                if (AppController.serverMode) {
                    AppController.$initclass();
                    if (AppController.localMode && this.controller.localStore == null) {
                        Globals.promptSetup(3);
                        return null;
                    }
                }
                page.goBack(false);
            }
            return null;
        }
        writePageTitle(147, 29518);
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
                Globals.$initclass();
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
                Globals.$initclass();
                writeByte(count == Globals.cacheSize ? 1 : 0);
            }
        }
        writeLabeledSection(Globals.getText(354), null);
        AppController.$initclass();
        writeOption("y", "1", 355, !AppController.serverMode);
        Globals.$initclass();
        boolean keep;
        // The checkbox shows as checked whenever server mode is on, even if keepSession is off.
        if (!Globals.keepSession) {
            AppController.$initclass();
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
        AppController.$initclass();
        writeOption("y", "2", 356, AppController.serverMode);
        String helpLabel = Globals.getText(446);
        StringBuffer buffer = new StringBuffer();
        Globals.$initclass();
        writeLabeledSection(helpLabel, buffer.append(Globals.helpBase).append("0").toString());
        writeByte(40);
        writeLabel(Globals.getText(357), 0);
        writeByte(66);
        AppController.$initclass();
        writeOption("l", "1", 358, !AppController.localMode);
        AppController.$initclass();
        writeOption("l", "2", 359, AppController.localMode);
        writeByte(66);
        writeLabeledSection(Globals.getText(362) + "...", Globals.internalUrl(28739));
        PageCache.$initclass();
        writeTextField(3, "p", PageCache.storageFolder);
        writeByte(66);
        writeLabel(Globals.getText(363), 0);
        PageCache.$initclass();
        writeTextField(1, "r", String.valueOf(PageCache.maxCacheKb));
        writeByte(41);
        writeRule();
        Globals.$initclass();
        writeCheckbox("f", 364, Globals.fullScreen);
        writeByte(66);
        writeCheckbox("R", 365, confirmReload);
        Globals.$initclass();
        writeCheckbox("m", 453, Globals.menuKeys);
        writeRule();
        Globals.$initclass();
        writeCheckbox("c", 576, Globals.compression);
        Globals.$initclass();
        // The secure option is hidden when the default protocol is already 4 or is -1.
        if (Globals.defaultProtocol != 4) {
            Globals.$initclass();
            if (Globals.defaultProtocol != -1) {
                Globals.$initclass();
                writeCheckbox("S", 368, Globals.secureMode);
            }
        }
        return finishPage();
    }

    /*
     * An OutputStream that writes page records through its write methods; the methods here build
     * settings and bookmark pages from application state.
     */

    /**
     * Builds the general settings page when getPath() is null. Otherwise it applies the submitted
     * values, saves them and repaints. It returns null in the apply branch, so only the render
     * branch yields a page.
     */
    private TagReader buildGeneralForm() {
        this.phase = 2;
        Globals.$initclass();
        this.leftSoftKey = Globals.mainPanel;
        Globals.$initclass();
        this.rightSoftKey = AppController.defaultMenu;
        this.dirty = true;
        String query;
        // Without submitted values the form is rendered, otherwise the values are applied.
        if ((query = this.getPath()) == null) {
            this.writePageTitle(169, 29524);
            Globals.$initclass();
            this.writeCheckbox("c", 407, Globals.clearInput);
            Globals.$initclass();
            this.writeCheckbox("e", 479, Globals.clearHistory);
            Globals.$initclass();
            this.writeCheckbox("p", 415, Globals.pinned);

            this.writeLabel(Globals.getText(408), 0);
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
                Globals.$initclass();
                this.writeByte((i == Globals.pageMemoryKb) ? 1 : 0);
            }
            this.writeByte(66);
            this.writeLabel(Globals.getText(409), 0);
            this.writeByte(115);
            this.writeUtf("b");
            this.writeByte(0);
            this.writeShortValue((short)24);
            // This loop lists the same 24 sizes as the first one, matched against imageMemoryKb
            // instead. Both loops and both counts must stay in step.
            for (int i = 128; i <= 10240; i += (i >= 1024) ? 1024 : 64) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(i));
                this.writeUtf(String.valueOf(i));
                Globals.$initclass();
                this.writeByte((i == Globals.imageMemoryKb) ? 1 : 0);
            }
            this.writeByte(66);
            Globals.$initclass();
            this.writeCheckbox("m", 410, Globals.imagesOn);
            Globals.$initclass();
            this.writeCheckbox("A", 411, Globals.showLinks);
            Globals.$initclass();
            this.writeCheckbox("9", 412, Globals.showForms);

            Globals.$initclass();
            if (Globals.deviceType != 1) {
                this.writeByte(99);
                this.writeUtf("C");
                this.writeUtf("1");
                Globals.$initclass();
                this.writeByte(Globals.tlsWarning ? 1 : 0);
                this.writeLabel(Globals.getText(413), 11);
                this.writeByte(66);
            }

            Globals.$initclass();
            boolean cookiesOn = Globals.cookiesOn;
            this.writeByte(99);
            this.writeUtf("t");
            this.writeUtf("1");
            this.writeByte(cookiesOn ? 1 : 0);
            this.writeEntryWithType(Globals.internalUrl(0xD010), Globals.getText(137), 8);
            this.writeByte(66);
            this.writeByte(66);

            Globals.$initclass();
            this.writeCheckbox("R", 416, Globals.showTitle);
            this.writeRule();

            Globals.$initclass();
            this.writeCheckbox("f", 417, Globals.fullScreenOn);
            this.writeRule();

            this.writeLabel(Globals.getText(571), 0);
            Globals.$initclass();
            this.writeTextField(0, "S", Globals.nonNull(Globals.homeUrl));

            this.writeLabel(Globals.getText(534), 0);
            this.writeByte(115);
            this.writeUtf("u");
            this.writeByte(0);
            this.writeShortValue((short)3);
            for (int i = 0; i <= 2; i++) {
                this.writeByte(111);
                this.writeUtf(Globals.getText(i + 330));
                this.writeUtf(String.valueOf(i));
                Globals.$initclass();
                this.writeByte((i == Globals.fontMode) ? 1 : 0);
            }
            this.writeByte(66);
            this.writeRule();
            this.writeLabel(Globals.getText(478), 0xb);
            return this.finishPage();
        } else {
            String value;
            Globals.$initclass();
            Globals.clearInput = hasQueryParam(query, "c");
            // This runs when box "c" was not submitted, and it empties the stored input text.
            if (!Globals.clearInput) {
                PagedTextBox.lastText = "";
            }
            Globals.$initclass();
            Globals.clearHistory = hasQueryParam(query, "e");
            // This runs when box "e" was not submitted. The history vector is emptied and then
            // released; the null check allows for it never having been created.
            if (!Globals.clearHistory) {
                if (PagedTextBox.history != null) {
                    PagedTextBox.history.removeAllElements();
                    PagedTextBox.history = null;
                }
            }
            Globals.$initclass();
            Globals.pinned = hasQueryParam(query, "p");
            // Select fields change only when their key is present. Checkbox settings, by contrast,
            // are set from the presence of their key, so a box absent from the submission turns
            // its setting off.
            if ((value = getQueryParam(query, "n")) != null) {
                Globals.$initclass();
                // The fallback 384 (128 + 4·64) is one of the listed sizes, so a fallback value
                // still shows as a selected option.
                Globals.pageMemoryKb = Globals.parseInt(value, 384);
            }
            if ((value = getQueryParam(query, "b")) != null) {
                Globals.$initclass();
                Globals.imageMemoryKb = Globals.parseInt(value, 384);
            }
            Globals.loadDefaults();
            Globals.$initclass();
            Globals.imagesOn = hasQueryParam(query, "m");
            Globals.$initclass();
            Globals.showLinks = hasQueryParam(query, "A");
            Globals.$initclass();
            Globals.showForms = hasQueryParam(query, "9");
            Globals.$initclass();
            Globals.tlsWarning = hasQueryParam(query, "C");
            Globals.$initclass();
            Globals.cookiesOn = hasQueryParam(query, "t");
            Globals.$initclass();
            Globals.showTitle = hasQueryParam(query, "R");
            Globals.$initclass();
            Globals.fullScreenOn = hasQueryParam(query, "f");
            Globals.$initclass();
            Globals.homeUrl = Globals.completeUrl(Globals.trimText(Globals.decode(getQueryParam(query, "S"), true, false)));

            if ((value = getQueryParam(query, "u")) != null) {
                Globals.$initclass();
                // The fallback 2 is the last of the three options 0..2, so it still shows as
                // selected.
                Globals.fontMode = Globals.parseInt(value, 2);
            }
            Globals.saveState();
            Globals.resetCache();
            this.page.applySettings(false);
        }
        return null;
    }

    /**
     * Builds the advanced settings page or applies its submission, following the same
     * render-or-apply split and the same null return after applying.
     */
    private TagReader buildAdvancedForm() {
        this.phase = 2;
        Globals.$initclass();
        this.leftSoftKey = Globals.mainPanel;
        Globals.$initclass();
        this.rightSoftKey = AppController.defaultMenu;
        this.dirty = true;
        String query;
        if ((query = this.getPath()) == null) {
            this.writePageTitle(170, 29508);
            Globals.$initclass();
            this.writeCheckbox("g", 560, Globals.zoomEnabled);
            Globals.$initclass();
            this.writeCheckbox("i", 452, Globals.iconsOn);
            Globals.$initclass();
            // The form shows the inverse of trackingOff, and the apply branch inverts it back.
            // Both sides must stay inverted together.
            this.writeCheckbox("t", 398, !Globals.trackingOff);
            Globals.$initclass();
            this.writeCheckbox("p", 399, Globals.preload);
            Globals.$initclass();
            this.writeCheckbox("_", 557, Globals.underscoreOn);
            Globals.$initclass();
            this.writeCheckbox("-", 558, Globals.showSeparators);
            Globals.$initclass();
            this.writeCheckbox("b", 400, Globals.bookmarkOn);
            Globals.$initclass();
            this.writeCheckbox("s", 401, Globals.spinnerOn);

            this.writeByte(99);
            this.writeUtf("f");
            this.writeUtf("1");
            Globals.$initclass();
            // Only fileMode 2 shows as checked. On submit the mode becomes 2 or 1, so any other
            // stored value becomes 1.
            this.writeByte((Globals.fileMode == 2) ? 1 : 0);
            this.writeLabel(Globals.getText(449), 0xb);
            this.writeByte(66);

            Globals.$initclass();
            this.writeCheckbox("F", 586, Globals.fastOn);

            Globals.$initclass();
            this.writeCheckbox("k", 459, Globals.keyClicks);

            Globals.$initclass();
            this.writeCheckbox("y", 473, Globals.autoScale);

            Globals.$initclass();
            this.writeCheckbox("z", 470, Globals.zoomOn);

            this.writeLabel(Globals.getText(471), 4);
            Globals.$initclass();
            this.writeTextField(1, "1", String.valueOf(Globals.leftMargin));

            this.writeLabel(Globals.getText(472), 4);
            Globals.$initclass();
            this.writeTextField(1, "2", String.valueOf(Globals.rightMargin));
            this.writeRule();

            Globals.$initclass();
            this.writeCheckbox("V", 451, Globals.vibrationOn);

            Globals.$initclass();
            this.writeCheckbox("v", 445, Globals.keyVibration);

            Globals.$initclass();
            this.writeCheckbox("D", 387, Globals.debugDump);

            Globals.$initclass();
            this.writeCheckbox("0", 538, Globals.zeroOn);
            this.writeRule();

            Globals.$initclass();
            this.writeCheckbox("a", 539, Globals.altLayout);

            this.writeLabel(Globals.getText(190) + "[" + Globals.getText(193) + "]", 0);
            Globals.$initclass();
            this.writeTextField(1, "e", String.valueOf(Globals.advancedTimeoutMs));

            this.writeLabeledSection(Globals.getText(255), null);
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
                AppController.$initclass();
                this.writeByte((angle == AppController.rotation) ? 1 : 0);
            }
            this.writeByte(86);
            AppController.$initclass();
            this.writeCheckbox("I", 402, AppController.invertColors);

            this.writeLabel(Globals.getText(403), 4);
            this.writeByte(66);

            this.writeByte(99);
            this.writeUtf("R");
            this.writeUtf("1");
            AppController.$initclass();
            this.writeByte(AppController.grayscale ? 1 : 0);
            this.writeLabel(Globals.getText(404), 11);
            this.writeByte(66);

            this.writeLabel(Globals.getText(405), 4);
            this.writeByte(66);

            Globals.$initclass();
            this.writeCheckbox("d", 457, Globals.dimmed);

            this.writeLabel(Globals.getText(458), 4);
            this.writeRule();

            Globals.$initclass();
            // The apply branch sets compatibilityMode and legacyOption from the submission whatever
            // legacyOn is. They keep their value across a submit only when rendered here.
            if (Globals.legacyOn) {
                Globals.$initclass();
                this.writeCheckbox("6", 460, Globals.compatibilityMode);

                Globals.$initclass();
                this.writeCheckbox("7", 536, Globals.legacyOption);
            }

            Globals.$initclass();
            this.writeCheckbox("8", 540, Globals.flag8);

            Globals.$initclass();
            if (Globals.altMode) {
                Globals.$initclass();
                this.writeCheckbox("o", 490, Globals.openNew);
            }

            Globals.$initclass();
            this.writeCheckbox("c", 333, Globals.cacheOn);
            this.writeRule();

            Globals.$initclass();
            this.writeCheckbox("j", 516, Globals.jumpOn);

            this.writeLabel(Globals.getText(517), 0);
            Globals.$initclass();
            this.writeTextField(1, "m", String.valueOf(Globals.maxChars));
            this.writeRule();

            this.writeLabel(Globals.getText(579), 0);
            Globals.$initclass();
            this.writeTextField(1, "l", String.valueOf(Globals.listLimit));

            Globals.$initclass();
            // The apply branch sets twoCol and backlightOn from key presence even when this section is
            // not rendered.
            if (Globals.safeMode || Globals.testMode || Globals.deviceType == 1 || Globals.profileOn) {
                this.writeLabeledSection(Globals.getText(194), null);
                this.writeLabel(Globals.getText(195) + "[" + Globals.getText(192) + "]", 0);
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
                    Globals.$initclass();
                    this.writeByte((i == Globals.backlightSeconds) ? 1 : 0);
                }
                Globals.$initclass();
                if (Globals.profileOn) {
                    Globals.$initclass();
                    if (Globals.deviceType == 3) {
                        Globals.$initclass();
                        this.writeCheckbox("2", 575, Globals.twoCol);
                    }
                    this.writeByte(86);
                    this.writeLabel(Globals.getText(196) + "[%]", 0);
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
                        Globals.$initclass();
                        this.writeByte((i == Globals.backlightBrightness) ? 1 : 0);
                    }
                }
                this.writeByte(86);
                Globals.$initclass();
                this.writeCheckbox("E", 191, Globals.backlightOn);
            }

            this.writeLabeledSection(Globals.getText(406), null);
            // A stored size of 0 is shown as the canvas default, so the fields never display 0.
            this.writeTextField(1, "w", String.valueOf((this.controller.customWidth != 0) ? this.controller.customWidth : AppController.screenWidth()));
            this.writeTextField(1, "h", String.valueOf((this.controller.customHeight != 0) ? this.controller.customHeight : AppController.screenHeight()));
            this.writeByte(66);
            this.writeRule();
            this.writeLabel(Globals.getText(478), 0xb);
            return this.finishPage();
        } else {
            String value;
            Globals.$initclass();
            Globals.zoomEnabled = hasQueryParam(query, "g");
            Globals.$initclass();
            Globals.iconsOn = hasQueryParam(query, "i");
            Globals.$initclass();
            Globals.trackingOff = !hasQueryParam(query, "t");
            Globals.$initclass();
            Globals.preload = hasQueryParam(query, "p");
            Globals.$initclass();
            Globals.underscoreOn = hasQueryParam(query, "_");
            Globals.$initclass();
            Globals.showSeparators = hasQueryParam(query, "-");
            this.controller.redraw();
            Globals.$initclass();
            Globals.debugDump = hasQueryParam(query, "D");
            Globals.$initclass();
            Globals.zeroOn = hasQueryParam(query, "0");
            Globals.$initclass();
            Globals.altLayout = hasQueryParam(query, "a");
            Globals.$initclass();
            // Unlike the select fields, advancedTimeoutMs, the margins, maxChars and listLimit are
            // reassigned on every submission. The second argument is the fallback passed to
            // parseInt.
            Globals.advancedTimeoutMs = Globals.parseInt(getQueryParam(query, "e"), 10);
            Globals.$initclass();
            Globals.keyClicks = hasQueryParam(query, "k");
            Globals.$initclass();
            Globals.zoomOn = hasQueryParam(query, "z");
            Globals.$initclass();
            Globals.leftMargin = Globals.parseInt(getQueryParam(query, "1"), 120);
            Globals.$initclass();
            Globals.rightMargin = Globals.parseInt(getQueryParam(query, "2"), 100);

            Globals.$initclass();
            Globals.autoScale = hasQueryParam(query, "y");
            Globals.$initclass();
            Globals.keyVibration = hasQueryParam(query, "v");
            Globals.$initclass();
            Globals.bookmarkOn = hasQueryParam(query, "b");
            // Turning the bookmark option on forces scaling on and clears scaledDefault. In this
            // method, turning it off afterwards restores scaled from that cleared default, so
            // scaled ends up false.
            if (Globals.bookmarkOn) {
                AppController.$initclass();
                AppController.scaled = true;
                AppController.$initclass();
                AppController.scaledDefault = false;
                AppController.$initclass();
                AppController.smoothing = false;
            } else {
                AppController.$initclass();
                boolean scaledDefault = AppController.scaledDefault;
                AppController.$initclass();
                AppController.scaled = scaledDefault;
            }

            Globals.$initclass();
            Globals.spinnerOn = hasQueryParam(query, "s");
            Globals.$initclass();
            Globals.fileMode = hasQueryParam(query, "f") ? 2 : 1;
            Globals.$initclass();
            Globals.fastOn = hasQueryParam(query, "F");
            this.controller.redraw();
            Globals.$initclass();
            Globals.vibrationOn = hasQueryParam(query, "V");
            if ((value = getQueryParam(query, "r")) != null) {
                // The fallback 0 is one of the four listed angles.
                int rotation = Globals.parseInt(value, 0);
                AppController.$initclass();
                // Redraw happens only when the rotation actually changes. Invert and grayscale
                // below follow the same rule.
                if (rotation != AppController.rotation) {
                    AppController.$initclass();
                    AppController.rotation = rotation;
                    this.controller.redraw();
                }
            }

            AppController.$initclass();
            boolean wasInverted = AppController.invertColors;
            boolean inverted = hasQueryParam(query, "I");
            AppController.$initclass();
            AppController.invertColors = inverted;
            if (inverted != wasInverted) this.controller.redraw();
            AppController.$initclass();
            boolean wasGray = AppController.grayscale;
            boolean gray = hasQueryParam(query, "R");
            AppController.$initclass();
            AppController.grayscale = gray;
            if (gray != wasGray) this.controller.redraw();

            Globals.$initclass();
            Globals.dimmed = hasQueryParam(query, "d");
            Globals.$initclass();
            Globals.compatibilityMode = hasQueryParam(query, "6");
            Globals.$initclass();
            Globals.legacyOption = hasQueryParam(query, "7");
            Globals.$initclass();
            Globals.flag8 = hasQueryParam(query, "8");
            Globals.$initclass();
            Globals.openNew = hasQueryParam(query, "o");
            Globals.$initclass();
            Globals.cacheOn = hasQueryParam(query, "c");
            if ((value = getQueryParam(query, "B")) != null) {
                Globals.$initclass();
                Globals.backlightSeconds = Globals.parseInt(value, 10);
            }
            Globals.$initclass();
            Globals.twoCol = hasQueryParam(query, "2");
            if ((value = getQueryParam(query, "L")) != null) {
                Globals.$initclass();
                Globals.backlightBrightness = Globals.parseInt(value, 100);
            }
            Globals.$initclass();
            Globals.backlightOn = hasQueryParam(query, "E");
            Globals.$initclass();
            Globals.jumpOn = hasQueryParam(query, "j");
            Globals.$initclass();
            Globals.maxChars = Globals.nonNegative(Globals.parseInt(getQueryParam(query, "m"), 25));
            Globals.$initclass();
            Globals.listLimit = Globals.max(Globals.nonNegative(Globals.parseInt(getQueryParam(query, "l"), 32)), 16);

            String widthValue;
            String heightValue;
            // Width and height are applied only when both keys are present. Zero stands for the
            // default size, as the render branch shows. With a default width of 240, a submitted
            // width of 200 stores 0, and the height check then resets both dimensions to 0.
            if ((widthValue = getQueryParam(query, "w")) != null &&
                (heightValue = getQueryParam(query, "h")) != null) {
                int width;
                if ((width = Globals.nonNegative(Globals.parseInt(widthValue, 0))) > AppController.screenWidth()) this.controller.customWidth = width;
                else this.controller.customWidth = 0;
                int height;
                // A custom height is kept only if it exceeds the default height and a custom width
                // was kept. Otherwise both reset to 0, so the canvas never holds a custom size in
                // one direction only.
                if ((height = Globals.nonNegative(Globals.parseInt(heightValue, 0))) > AppController.screenHeight() && this.controller.customWidth != 0) {
                    this.controller.customHeight = height;
                } else {
                    this.controller.customWidth = 0;
                    this.controller.customHeight = 0;
                }
                this.controller.redraw();
            }
            // These calls run only after every field has been assigned from the submission.
            Globals.syncFlags();
            Globals.syncTimers();
            Globals.saveConfig();
            Globals.refreshUi();
            Globals.saveState();
            Globals.resetCache();
            Globals.$initclass();
            this.controller.setEnabled(Globals.altLayout);
            this.page.applySettings(false);
        }
        return null;
    }

    /**
     * Builds the interval page, with a timeout choice and an auto-scroll box, or applies its
     * submission and returns null.
     */
    private TagReader buildIntervalForm() {
        this.phase = 2;
        Globals.$initclass();
        this.leftSoftKey = Globals.mainPanel;
        Globals.$initclass();
        this.rightSoftKey = AppController.defaultMenu;
        this.dirty = true;
        String query;
        if ((query = this.getPath()) == null) {
            this.writePageTitle(189, 28786);

            this.writeLabeledSection(Globals.getText(189), null);
            this.writeLabel(Globals.getText(190) + "[" + Globals.getText(192) + "]", 0);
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
                this.writeByte((i == this.page.refreshInterval) ? 1 : 0);
            }
            this.writeByte(86);
            this.writeCheckbox("a", 191, this.page.autoRefresh);
            return this.finishPage();
        } else {
            String value;
            if ((value = getQueryParam(query, "t")) != null) {
                // The same parsed value goes to both the page timeout and the stored setting. The
                // fallback 87 is not a multiple of 5, so no option in the 5..180 list is
                // preselected when it is used.
                int timeout = this.page.refreshInterval = Globals.parseInt(value, 87);
                Globals.$initclass();
                Globals.autoRefreshSeconds = timeout;
            }
            this.page.autoRefresh = hasQueryParam(query, "a");
            this.page.applySettings(false);
            // This runs after autoRefresh has been updated from the submission, so the new value is
            // applied.
            this.page.applyAutoRefresh(this.page.autoRefresh);
            Globals.$initclass();
            // This is marked as set on every submission, even when no "t" value was sent.
            Globals.autoRefreshSet = true;
        }
        return null;
    }

    /**
     * Builds the bookmark selection list. It always returns a finished page, and with no bookmarks
     * that page holds no entries.
     */
    private TagReader buildServerList() {
        Globals.$initclass();
        // The list is created empty when absent, so the size and isEmpty checks below have a
        // vector to read.
        if (Globals.ftpProfiles == null) {
            Vector vector = new Vector(0);
            Globals.$initclass();
            Globals.ftpProfiles = vector;
        }
        Globals.loadProfiles(false, false);
        this.phase = 2;
        this.ownFocusColors = true;
        Globals.$initclass();
        this.focusBackground = Globals.colors[10];
        Globals.$initclass();
        this.focusTextColor = Globals.colors[12];
        this.lineSpacing = 4;
        Globals.$initclass();
        this.leftSoftKey = Globals.listPanel;
        Globals.$initclass();
        this.rightSoftKey = AppController.defaultMenu;
        this.writePageTitle(495, 0xf006);
        this.writeByte(66);
        Globals.$initclass();
        if (Globals.ftpProfiles != null) {
            Globals.$initclass();
            if (!Globals.ftpProfiles.isEmpty()) {
                // The size is re-read on every pass, so the loop bound follows the current vector.
                for (int i = 0; ; ++i) {
                    Globals.$initclass();
                    if (i >= Globals.ftpProfiles.size()) {
                        break;
                    }
                    // Each entry is addressed by its index, so the link stays valid only while the
                    // vector keeps the same order.
                    String url = new StringBuffer().append("setfac:///").append(i).toString();
                    StringBuffer buffer = new StringBuffer().append('\u00bb');
                    Globals.$initclass();
                    // Each element must be a String[] with at least one item; item 0 is shown
                    // after the » marker.
                    String entryText = buffer.append(((String[]) Globals.ftpProfiles.elementAt(i))[0]).toString();
                    // The selected entry is highlighted when its FtpLogin is loggedIn.
                    int style;
                    Globals.$initclass();
                    if (i == Globals.selectedServerRow) {
                        Globals.$initclass();
                        if (Globals.ftpLogin != null) {
                            Globals.$initclass();
                            style = Globals.ftpLogin.isLoggedIn() ? 8 : 7;
                        } else {
                            style = 7;
                        }
                    } else {
                        style = 7;
                    }
                    this.writeEntryWithType(url, entryText, style);
                    this.writeByte(66);
                }
                // Only a list with at least one bookmark marks the page dirty. The settings forms
                // mark it dirty unconditionally.
                this.dirty = true;
            }
        }
        return this.finishPage();
    }

    /*
     * Builds pages through the write helpers. Each builder returns finishPage() when it shows a form,
     * or null once a submitted form has been handled.
     */

    /**
     * Handles both halves of the profile form. A non-null getPath() means the form was submitted,
     * so its fields are validated and stored. Otherwise the form is drawn, prefilled from profile;
     * a null profile gives all 14 fields blank or defaulted.
     */
    private TagReader buildServerForm(String[] profile, int index) {
        this.phase = 2;
        Globals.$initclass();
        leftSoftKey = Globals.saveButton;
        Globals.$initclass();
        this.rightSoftKey = Globals.backButton;
        this.dirty = true;

        String path;
        if((path = getPath()) != null) {
            String[] settings = new String[14];

            settings[0] = Globals.nonNull(Globals.decode(getQueryParam(path, "n"), true, false));
            settings[1] = Globals.nonNull(Globals.decode(getQueryParam(path, "h"), true, false));
            // Name (n) and host (h) are required. If either is empty, the previous page is shown
            // again with a notice, and nothing is stored.
            if(settings[0]==null||settings[1]==null||settings[0].length()==0||settings[1].length()==0)
            {
                controller.showPage(false, this.page);
                controller.showAlert("notice", Globals.getText(504), Globals.getText(9), 2500);
            }
            else
            {
            settings[2] = Globals.nonNull(Globals.decode(getQueryParam(path, "p"), true, false));
            settings[3] = Globals.nonNull(Globals.decode(getQueryParam(path, "u"), true, false));
            settings[4] = Globals.nonNull(Globals.decode(getQueryParam(path, "w"), true, false));
            settings[5] = Globals.nonNull(Globals.decode(getQueryParam(path, "a"), true, false));
            settings[6] = hasQueryParam(path, "A")?"1":"0";
            settings[7] = Globals.nonNull(Globals.decode(getQueryParam(path, "s"), true, false)); // name
            settings[8] = Globals.nonNull(Globals.decode(getQueryParam(path, "r"), true, false)); // email
            settings[9] = hasQueryParam(path, "N")?"1":"0";
            settings[10] = Globals.nonNull(Globals.decode(getQueryParam(path, "t"), true, false));
            settings[11] = Globals.nonNull(Globals.decode(getQueryParam(path, "f"), true, false));
            // The folder is made to start with '/', so "docs" becomes "/docs"; an empty folder
            // stays empty.
            if(settings[11].length()>0)
                if(settings[11].charAt(0)!='/')
                    settings[11]='/'+settings[11];
            settings[12] = Globals.nonNull(Globals.decode(getQueryParam(path, "l"), true, false));
            // settings[13] holds two flag characters, C first and then P. C on and P off gives
            // "10". The form reads them back in that order at charAt(1) and startsWith("1").
            settings[13] = hasQueryParam(path, "C")?"1":"0";
            settings[13] += hasQueryParam(path, "P")?"1":"0";

            // A pending request takes the settings without saving them. It returns early, so
            // defaultUrl and pendingProfile are not cleared on this path.
            if(pending)
            {
                pending=false;
                pendingProfile=settings;

                if(settings[12].length()>0)
                {
                    Globals.prepareFileStore();
                    Globals.$initclass();
                    Globals.ui.currentPage.showPage(Globals.toUrl(settings[12]), false, true, null, null);
                }
                Globals.showScreen(20);
                return null;
            }
            else
            {
            Globals.$initclass();
            // editedProfileIndex, set when the form was drawn, picks the slot to overwrite. A value of -1 or
            // one past the end appends a new profile instead.
            if(editedProfileIndex!=-1&&editedProfileIndex<Globals.ftpProfiles.size())Globals.setProfile(Globals.ftpProfiles,settings,editedProfileIndex);
            else Globals.ftpProfiles.addElement(settings);
            Globals.$initclass();
            Globals.profilesChanged=true;

            Globals.saveProfiles();
            Globals.$initclass();
            Globals.ui.showScreen(61446);
            }
            }
            // Reached after a rejected submit and after a save, so these one-shot values never
            // outlive one submission.
            defaultUrl = null;
            pendingProfile = null;
            return null;
        }
        if(profile==null) profile = new String[14];

        writePageTitle(9, 61448);
        // Kept until submit, which has no other way to learn which profile was being edited.
        editedProfileIndex = index;
        writeLabeledSection(Globals.getText(9), null);
        writeLabel(Globals.getText(496), 0);
        writeTextField(4, "n", Globals.nonNull(profile[0]));
        writeByte(66);
        writeLabel(Globals.getText(497), 0);
        writeTextField(3, "h", Globals.nonNull(profile[1]));
        writeByte(66);
        writeLabel(Globals.getText(498), 0);
        // An unset port shows as "21".
        writeTextField(1, "p", profile[2]!=null?profile[2]:"21");
        writeByte(66);
        writeLabel(Globals.getText(499), 0);
        writeTextField(4, "u", Globals.nonNull(profile[3]));
        writeByte(66);
        writeLabel(Globals.getText(500), 0);
        writeByte(112);
        writeUtf("w");
        writeUtf(Globals.nonNull(profile[4]));
        writeByte(66);
        writeLabel(Globals.getText(501), 0);
        writeTextField(4, "a", Globals.nonNull(profile[5]));
        writeByte(66);
        writeCheckbox("A", 502, profile[6]!=null?profile[6].equals("1"):false);
        writeByte(66);
        writeLabel(Globals.getText(499), 0);
        writeTextField(4, "s", profile[7]!=null?profile[7]:"anonymous");
        writeByte(66);
        writeLabel(Globals.getText(500), 0);
        writeTextField(4, "r", profile[8]!=null?profile[8]:"anonymous@host.domain");
        writeRule();
        writeLabel(Globals.getText(508), 0);
        writeTextField(4, "f", Globals.nonNull(profile[11]));
        writeByte(66);
        writeLabeledSection(Globals.getText(509), Globals.internalUrl(17461));
        // A non-empty defaultUrl takes precedence over the stored start URL.
        writeTextField(4,"l",defaultUrl!=null&&defaultUrl.length()>0?defaultUrl:Globals.nonNull(profile[12]));
        writeByte(66);
        writeRule();

        writeCheckbox("P", 561, profile[13]!=null&&profile[13].length()>1?profile[13].charAt(1)=='1':false);
        writeRule();

        writeCheckbox("N", 503, profile[9]!=null?profile[9].equals("1"):false);
        writeByte(66);
        writeLabel(new StringBuffer().append(Globals.getText(190)).append("[").append(Globals.getText(192)).append("]").toString(), 0);
        writeTextField(1, "t", profile[10]!=null?profile[10]:"90");
        writeRule();
        // With no stored flags, C starts checked.
        writeCheckbox("C", 518, profile[13]!=null?profile[13].startsWith("1"):true);
        return finishPage();

    }


    /**
     * Writes "name: " in style 1, then the value, then the 66 that writeText also emits at each
     * newline.
     */
    private void writeLabeled(String name, String value) {
    	writeLabel(new StringBuffer().append(name).append(": ").toString(), 1);
    	writeLabel(value, 0);
    	writeByte(66);
    }

    private void writeFooter() {
    	writeByte(86);
    	writeLabeledSection(Globals.getText(71), null);
        Globals.$initclass();
        // Compact mode leaves out this one label.
        if(!Globals.compactMode) {
    		writeLabel(Globals.getText(57), 0);
        }
    	writeByte(86);
    	writeEntry(Globals.internalUrl(80), Globals.getText(103));
    	writeByte(86);
    	writeLabeledSection(Globals.getText(72), null);
    	writeLabel(new StringBuffer().append(Globals.getText(73)).append(" ").append(Globals.getText(74)).toString(), 0);
    	writeByte(86);
    	writeLabel(Globals.getText(58), 0);
    	writeByte(86);
    	Globals.$initclass();
    	writeLabel(Globals.format(70, Globals.info), 0);
    }

    /**
     * Shows the replace form or applies a submitted one. The shared replace button is created once
     * and reused.
     */
    private TagReader showReplaceForm() {
        this.phase = 2;
        AppController.$initclass();

        SoftButton replaceButton = AppController.replaceButton;
        if(replaceButton == null) {
            AppController.$initclass();
            AppController.replaceButton = replaceButton = new SoftButton(Globals.getText(158), 1, 1);
        }
        this.leftSoftKey = replaceButton;
        Globals.$initclass();
        this.rightSoftKey = Globals.backButton;

        String path;
        if((path = getPath()) != null) {
            // S is the search text and R the replacement. The r flag asks for replace-all; without
            // it the form only finds.
            page.searchText = Globals.decode(getQueryParam(path, "S"), false, false);
            boolean replace = hasQueryParam(path, "r");
            page.replaceText = Globals.decode(getQueryParam(path, "R"), false, false);
            page.matchCase = hasQueryParam(path, "C");
            page.fromStart = getQueryParam(path, "O").equals("s");
            // Replacing needs a non-empty search text, a non-null replacement and a non-empty
            // buffer. An empty replacement just deletes each match.
            if(replace && page.searchText != null && page.searchText.length() > 0 && page.replaceText != null && page.textBuffer != null && page.textBuffer.length > 0) {
                int matchCount = 0;
                StringBuffer textSb = new StringBuffer().append(page.textBuffer);
                // Starts at 0 or at searchStart, which was captured when the form was drawn.
                for(int pos = page.fromStart ? 0 : page.searchStart; pos < textSb.length(); ++pos) {
                    if(Globals.charsMatch(page.searchText.charAt(0), textSb.charAt(pos), page.matchCase)) {
                        // A match cut off by the end of the text is none.
                        boolean allMatch = pos + page.searchText.length() <= textSb.length();
                        for(int j =0; allMatch && j < page.searchText.length(); ++j) {
                            if(!Globals.charsMatch(page.searchText.charAt(j), textSb.charAt(pos+j), page.matchCase)) {
                                allMatch = false;
                                break;
                            }
                        }
                        if(allMatch) {
                            textSb.delete(pos, pos+page.searchText.length());
                            if(page.replaceText.length() > 0)
                                textSb.insert(pos, page.replaceText);
                            // Moves pos past the inserted text, so a replacement that contains the
                            // search text is never matched again; the loop's ++pos then looks at
                            // the character right after it.
                            pos += page.replaceText.length() - 1;
                            ++matchCount;
                        }
                    }
                }
                // textBuffer becomes a new array of exactly the edited length.
                page.textBuffer = null;
                page.textBuffer = new char[textSb.length()];
                textSb.getChars(0, textSb.length(), page.textBuffer, 0);
                if(matchCount > 0) {
                    page.modified = true;
                    controller.showAlert((String)null, new StringBuffer().append(Globals.getText(532)).append(matchCount).toString(), (String)null, 0);
                }
            }
            page.matchPos = page.searchStart;
            controller.showScreen(30323);

            if((!replace && page.searchText.length() > 0 && page.writer.findText(page.searchText, page.fromStart? 0 : page.searchStart, page.matchCase, page.wholeWords))) {
                page.matchPos = 0;
            }

            if(page.matchPos > 0)
                page.goToLine(page.writer.lineIndexOf(page.matchPos));
            // matchPos is cleared after any scroll, so it never carries over to the next search.
            page.matchPos = 0;
            return null;
        }
        writePageTitle(158, 53251);
        writeLabeledSection(Globals.getText(158), null);
        writeTextField(0, "S", page.searchText);
        writeCheckbox("r", 530, false);
        writeTextField(0, "R", page.replaceText);
        writeByte(66);
        writeCheckbox("C", 316, page.matchCase);
        writeLabeledSection(Globals.getText(317), null);
        writeOption("O", "c", 318, !page.fromStart);
        writeOption("O", "s", 319, page.fromStart);
        // Records where the user was when the form opened: the focused item, or the caret if no
        // item is focused.
        page.searchStart = page.focusedItemIndex >= 0 ? page.focusedItemIndex : page.writer.viewStart;
    return finishPage();

    }

    /**
     * Returns null when there is no text. Otherwise it builds the header into a fresh buffer, then
     * the text between two pagination blocks.
     */
    private TagReader showTextPage(short flags) throws IOException {
        if(page.textBuffer == null)
            return null;
        int textLength;
        if((textLength = page.textBuffer.length) < 0)
            return null;
        this.phase = 2;
        this.focused = false;
        Globals.$initclass();
        this.leftSoftKey = Globals.menuButton;
        AppController.$initclass();
        this.rightSoftKey = AppController.closeCommand;
        // The capacity leaves one sixth extra; 600 chars give 700 bytes.
        this.layoutBuffer = new ByteArrayOutputStream(textLength + textLength / 6);
        this.layoutOut = new DataOutputStream(this.layoutBuffer);
        // write(int) keeps only the low eight bits, so this emits 280 - 256 = 24.
        this.layoutOut.write(280);
        this.layoutOut.write(51);
        // Header fields follow in a fixed order: write adds one byte, writeShort two, writeInt
        // four.
        this.layoutOut.writeInt(textLength);
        this.layoutOut.writeInt(textLength + textLength / 6);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeShort((short)5);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeInt(0);
        this.layoutOut.writeShort(2000);
        this.layoutOut.writeShort(1);
        this.layoutOut.writeShort(1);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeShort(2);
        this.layoutOut.writeShort(0);
        this.layoutOut.write(0);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeShort(0);
        this.layoutOut.writeShort(0);
        String title;
        // A non-empty textTitle wins over the title taken from the current URL.
        if(page.textTitle != null && page.textTitle.length() > 0) {
            title = page.textTitle;
        } else {
            Globals.$initclass();
            title = Globals.afterScheme(Globals.ui.currentPage.writer.getUrl());
        }
        writeTitle(title);

        // The flag puts the separator after the links at the top and before them at the bottom.
        writePagination(true, (short)2);
        Globals.$initclass();
        writeStyle(Globals.colors[52]);
        writeStyle(18858);
        this.layoutOut.write(89);
        this.layoutOut.writeByte(0);
        Globals.$initclass();
        writeBackgroundColor(Globals.colors[53]);
        writeText(page.textBuffer);
        writeByte(66);
        writeBackgroundColor(16777215);
        writePagination(false, (short)2);
    return finishPage();
    }

    /**
     * Always five bytes: 83, a zero, the 16-bit form of color from Globals.packColor, and a zero.
     */
    private void writeStyle(int color) throws IOException {
        this.layoutOut.write(83);
        this.layoutOut.writeByte(0);
        this.layoutOut.writeShort(Globals.packColor(color));
        this.layoutOut.writeByte(0);
    }

    private void writeText(char[] chars) throws IOException {
        if(chars == null)
            return;
        int len;
        if((len = chars.length) == 0)
            return;

        int i, j, k;
        boolean linkFound;
        for(int offset = 0; offset < len; offset = j) {
            // Scans at most 512 chars per pass.
            int chunkLen = offset + 512 > len? Globals.nonNegative(len - offset) : 512;
            String chunk = new String(chars, offset, chunkLen);
            String lower = Globals.toLower(chunk);
            if((i = lower.indexOf("http://")) == -1)
                i = 0x7fffffff;
            i = Globals.min(0x7fffffff, i);
            if((k = lower.indexOf("https://")) == -1)
                k = 0x7fffffff;
            i = Globals.min(i, k);
            if((k = lower.indexOf("ftp://")) == -1)
                k = 0x7fffffff;
            i = Globals.min(i, k);
            if((k = lower.indexOf("tel://")) == -1)
                k = 0x7fffffff;
            i = Globals.min(i, k);
            if((k = lower.indexOf("file:///")) == -1)
                k = 0x7fffffff;
            linkFound = false;
            // A URL at the chunk start is scanned as a link. Otherwise the chunk is cut just
            // before it, so the next pass starts on it.
            if((i = Globals.min(i, k)) == 0)
                linkFound = true;
            else if(i < chunkLen)
                chunkLen = i;
            i = offset;

            for(j = offset; j < offset + chunkLen; ++j) {
                if(chars[j] != 10 && !linkFound)
                    continue;
                if(linkFound) {
                    char c = chars[j];
                    // The link ends at the first char outside this set.
                    boolean isUrl = ('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || "$-_.+!*,~;/?:@&=#%".indexOf(c) != -1;
                    if(isUrl)
                        continue;
                }

                writeIntOp(i);
                String text = new String(chars, i, j - i);
                if(linkFound) {
                    writeEntryWithType(text, text, 1);
                    // the link ends here; the next chunk starts at this character
                    i = j;
                    break;
                } else {
                    writeLabel(text, 0);
                    writeByte(66);
                    // The newline itself is not part of the next piece.
                    i = j + 1;
                }
            }

            // Writes the text left after the last newline or at the chunk's end.
            if(j > i) {
                writeIntOp(i);
                String remaining = new String(chars, i, j - i);
                if(!linkFound) {
                    writeLabel(remaining, 0);
                } else {
                    writeEntryWithType(remaining, remaining, 1);
                }

                if(j < chars.length && (chars[j] == '\n' || chars[j] == '\r')) {
                    writeByte(66);
                }
            }
        }
    }

    private void writePagination(boolean atTop, short flags) {
        Globals.$initclass();
        // Rounds up; 25 items at a page size of 10 give 2 + 1 = 3 pages. Globals.listPageSize must be
        // non-zero, or the division throws.
        int totalPages = page.itemCount / Globals.listPageSize + (Globals.listPageSize * (page.itemCount / Globals.listPageSize) < page.itemCount ? 1 : 0);
        if(totalPages > 1) {
            if(!atTop)
                writeRule();

            // Mode 2 shows only "<<" and ">>" and requires textPageLengths to be non-empty.
            if(page.pagingMode == 2) {
                if(page.pagingMode == 2) {
                    if(page.pageOffset > 0)
                        writeEntryWithType(new StringBuffer(Globals.internalUrl(29798)).append('\0').append("<<").toString(), "<<", 9);
                    if(page.pageOffset + ((Integer)page.textPageLengths.lastElement()).intValue() < page.itemCount)
                        writeEntryWithType(new StringBuffer(Globals.internalUrl(29798)).append('\0').append(">>").toString(), ">>", 9);
                }
            } else {
                for(int i = 1; i <= totalPages; ++i) {
                    Globals.$initclass();
                    // The page whose offset is the current one is shown as a plain label rather
                    // than a link.
                    if(Globals.listPageSize * (i - 1) != page.pageOffset) {
                        writeEntryWithType(new StringBuffer(Globals.internalUrl(29798)).append('\0').append(String.valueOf(i)).toString(), new StringBuffer().append(String.valueOf(i)).append('.').toString(), 9);
                    } else {
                        writeLabel(new StringBuffer(String.valueOf(i)).append('.').toString(), 2);
                    }
                }
            }

            if(atTop)
                writeRule();
        }
    }

    /*
     * Sends a page request to the server, or opens a local file, and reads back
     * the response as a {@link TagReader}.
     */

    /**
     * Sends the request for the given URL and opens a reader on the response.
     * URLs starting with "file:///" are read from local storage instead.
     *
     * @param url the page URL
     * @param retry if true, a failed response stream is retried once
     * @param showProgress if true, the progress status is updated
     * @param requestUrl the URL the request is sent to
     * @return the reader on the response, or null if the request was aborted or failed
     */
    public final TagReader openConnection(String url, boolean retry, boolean showProgress, String requestUrl) {
        try {
            String originalUrl = url;
            String localPath;
            if ((localPath = Globals.decode(url, false, false)).startsWith("file:///")) {
                localFile = true;
                FileStore store = Globals.prepareFile(Globals.currentFile);
                Globals.currentFile = store;
                store.setPath(localPath.substring(8));
            }
            if (!localFile) {
                connecting = true;
                // Preconnects only while the shared connection or its stream is missing.
                if (Globals.preconnect && (sharedConnection == null || sharedInput == null)) {
                    try {
                        sharedInput = (sharedConnection = (HttpConnection) Connector.open(Globals.preconnectUrl, Connector.READ_WRITE, Globals.useTimeouts)).openDataInputStream();
                        // The byte counters hold estimates: URL length plus 220 sent and 150
                        // received for the preconnect.
                        int sent = Globals.preconnectUrl.length() + 220;
                        Globals.sentBytes += sent; Globals.totalBytes += sent;
                        Globals.receivedBytes += 150; Globals.totalBytes += 150L;
                    } catch (Exception e) {
                        // On any failure both statics are released, so the next request tries to
                        // preconnect again.
                        closeSharedConnection();
                    }
                }
                String connectUrl = requestUrl;
                try {
                    if (Globals.useSocket) {
                        // Socket mode always connects to the proxy. The request URL appears only
                        // in the POST and host lines.
                        connectUrl = "socket://" + Globals.proxyHost + ":" + Globals.parseInt(Globals.proxyPort, -1);
                        socketConnection = (StreamConnection) Connector.open(connectUrl, Connector.READ_WRITE, Globals.useTimeouts);
                    } else {
                        httpConnection = (HttpConnection) Connector.open(connectUrl, Connector.READ_WRITE, Globals.useTimeouts);
                    }
                    Globals.sentBytes += connectUrl.length(); Globals.totalBytes += connectUrl.length();
                } catch (SecurityException se) {
                    // errorKind records which step failed: 1 security, 2 no connection, 3 I/O, 4 bad
                    // argument, 5 anything else. Only the last returns null instead of throwing.
                    errorKind = 1;
                    throw se;
                } catch (ConnectionNotFoundException cnf) {
                    errorKind = 2;
                    throw cnf;
                } catch (IOException io) {
                    errorDetails += io.toString();
                    errorKind = 3;
                    throw io;
                } catch (IllegalArgumentException ia) {
                    errorKind = 4;
                    throw ia;
                } catch (Throwable t) {
                    errorDetails += t.toString();
                    errorKind = 5;
                    return null;
                }
                if (showProgress) {
                    setStatus(1);
                } else {
                    setStatus(11);
                }
                requestParams = null;
                StringBuffer request = null;
                int bodyStart;
                try {
                    // JPEG is announced unless disabled, and forcing it overrides the disabled
                    // flag.
                    if (Globals.jpegForced || !Globals.jpegDisabled) {
                        setAttribute('k', "image/jpeg");
                    }
                    int pos;
                    if (!debugMode) {
                        shortBlockLengths = false;
                        setAttribute('o', String.valueOf(280));
                        setAttribute('u', Globals.decode("/obml/" + url, false, true));
                        setAttribute('q', Globals.language);
                        setAttribute('v', Globals.clientVersion);
                        setAttribute('i', Globals.userAgent);
                        setAttribute('s', String.valueOf(Globals.sessionId));
                        // -1 marks that no option is chosen, and then G is not sent.
                        if (Globals.optionIndex != -1) {
                            setAttribute('G', Globals.optionValue);
                        }
                        if (Globals.showHeaders) {
                            setAttribute('H', "1");
                        }
                        if (Globals.noPush) {
                            setAttribute('n', "1");
                        }
                        if (Globals.debugMarkup) {
                            setAttribute('m', "1");
                        }
                        setAttribute('A', Globals.configuration);
                        setAttribute('B', Globals.platformName);
                        setAttribute('C', Globals.profiles);
                        setPropertyAttribute('D', "microedition.locale");
                        setPropertyAttribute('E', "microedition.encoding");
                        // Device summary, e.g. a 240x320 screen with no custom size gives
                        // "w:240;h:320;...". i is 2 only when images are off and imageMode is
                        // false, otherwise 1. m subtracts the reserved memory here, unlike the
                        // x-dp form.
                        setAttribute('d', "w:" + (controller.customWidth != 0 ? controller.customWidth : AppController.screenWidth()) + ";h:" + (controller.customHeight != 0 ? controller.customHeight : AppController.screenHeight()) + ";c:" + controller.display.numColors() + ";m:" + (Globals.memoryLimit - Globals.memoryReserved) + ";i:" + (!page.loadImages && !imageMode ? 2 : 1) + ";q:" + (page.loadImages && Globals.highQualityImages || imageMode ? 1 : 0) + ";f:" + (Globals.fullScreen ? 1 : 0) + ";j:" + (Globals.scriptEnabled ? 1 : 0) + ";l:" + controller.display.numAlphaLevels());
                        setAttribute('c', Globals.cookies);
                        setAttribute('h', Globals.historyData);
                        setAttribute('a', Globals.screenConfig);
                        setAttribute('f', host);
                        setAttribute('g', "1");
                        setAttribute('b', "mod2.06");
                        setAttribute('y', Globals.language);
                        setAttribute('t', String.valueOf(Globals.maxFetch));
                        setAttribute('w', new StringBuffer().append(Globals.sessionStarted ? "1" : "0").append(";").append(Globals.hasConnected ? "1" : "0").toString());
                        // Consumed here, so only the next request asks for a reload.
                        if (Globals.reloadRequested) {
                            setAttribute('r', "1");
                            Globals.reloadRequested = false;
                        }
                        setAttribute('e', "def");
                        // Marks where the path parameter starts. writeRequest looks for the file
                        // parameter only from here on, so only the path and what follows it can
                        // carry an upload.
                        pos = requestParams.length();
                        setAttribute('j', getPath());
                    } else {
                        shortBlockLengths = true;
                        appendAttribute("x-o", Integer.toString(13));
                        appendAttribute("x-u", Globals.decode("/obml/" + url, false, true));
                        appendAttribute("x-l", Globals.language);
                        appendAttribute("x-v", "Opera Mini/1.2.3214/hifi/norrisbrage/" + Globals.language);
                        appendAttribute("x-ua", Globals.userAgent);
                        appendAttribute("x-si", String.valueOf(Globals.sessionId));
                        if (Globals.noPush) {
                            appendAttribute("x-np", "foo");
                        }
                        if (Globals.debugMarkup) {
                            appendAttribute("x-d-m", "1");
                        }
                        appendAttribute("x-m-c", Globals.configuration);
                        appendAttribute("x-m-ps", Globals.platformName);
                        appendAttribute("x-m-pm", Globals.profiles);
                        appendPropertyAttribute("x-m-l", "microedition.locale");
                        appendPropertyAttribute("x-m-e", "microedition.encoding");
                        appendAttribute("x-dp", "w:" + (controller.customWidth != 0 ? controller.customWidth : AppController.screenWidth()) + ";h:" + (controller.customHeight != 0 ? controller.customHeight : AppController.screenHeight()) + ";c:" + controller.display.numColors() + ";m:" + Globals.memoryLimit + ";i:" + (!page.loadImages && !imageMode ? 2 : 1) + ";q:" + (page.loadImages && Globals.highQualityImages || imageMode ? 1 : 0) + ";f:" + (Globals.fullScreen ? 1 : 0) + ";j:" + (Globals.scriptEnabled ? 1 : 0) + ";l:" + controller.display.numAlphaLevels());
                        appendAttribute("x-c", Globals.cookies);
                        appendAttribute("x-h", Globals.historyData);
                        appendAttribute("x-sc", Globals.screenConfig);
                        appendAttribute("x-rr", host);
                        appendAttribute("x-ug", "1");
                        appendAttribute("x-b", "mod2.06");
                        appendAttribute("x-co", Globals.language);
                        appendAttribute("x-mf", String.valueOf(Globals.maxFetch));
                        appendAttribute("x-sn", new StringBuffer().append(Globals.sessionStarted ? "1" : "0").append(';').append(Globals.hasConnected ? "1" : "0").toString());
                        // Consumed here, so only the next request asks for a reload.
                        if (Globals.reloadRequested) {
                            appendAttribute("x-r", "1");
                            Globals.reloadRequested = false;
                        }
                        appendAttribute("x-e", "gzip");
                        // Same boundary as in the compact format, taken just before the path
                        // parameter.
                        pos = requestParams.length();
                        appendAttribute("x-var", getPath());
                    }
                    bodyStart = pos;
                    // Raw socket requests need Content-Length before the body, so the body is
                    // first measured with a null stream. Any file upload is read and
                    // Base64-encoded in both passes.
                    if (Globals.useSocket) {
                        // dry run without a stream: only computes the body length
                        int writeLen = writeRequest(null, bodyStart, Globals.useSocket);
                        request = new StringBuffer(512);
                        request.append("POST ").append(requestUrl).append(" HTTP/1.1\r\n");
                        request.append("Host: ").append(Globals.hostOf(requestUrl)).append("\r\n");
                        request.append("Accept: */*").append("\r\n");
                        request.append("X-Online-Host: ").append(Globals.hostOf(requestUrl)).append("\r\n");
                        request.append("Proxy-Connection: close").append("\r\n");
                        String authCredentials = new StringBuffer().append(Globals.proxyUser).append(':').append(Globals.proxyPassword).toString();
                        // User and password are joined with ':', so a length of 1 means both are
                        // empty and no Proxy-Authorization header is sent.
                        if (authCredentials.length() > 1) {
                            String encodedCredentials = new String(StringUtils.base64Encode(authCredentials.getBytes(), 0, authCredentials.length()));
                            request.append("Proxy-Authorization: Basic ").append(encodedCredentials).append("\r\n");
                        }

                        request.append("Connection: close").append("\r\n");
                        request.append("Content-Type: application/xml").append("\r\n");
                        if (forceReload) {
                            request.append("Pragma: No-cache").append("\r\n");
                        }
                        request.append("Content-Length: ").append(String.valueOf(writeLen)).append("\r\n");
                        request.append("\r\n");

                        Globals.sentHeaderBytes += request.length(); Globals.totalBytes += request.length();
                    } else {
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setRequestProperty("Connection", "close");
                        httpConnection.setRequestProperty("Content-Type", "application/xml");
                        if (forceReload) {
                            httpConnection.setRequestProperty("Pragma", "No-cache");
                            Globals.sentBytes += 18; Globals.totalBytes += 18L;
                        }
                    }
                    // Fixed estimates of the header bytes sent, counted in both modes.
                    Globals.sentBytes += 52; Globals.totalBytes += 52L;
                    int headerEstimate = 263 + Globals.profiles.length();
                    Globals.sentBytes += headerEstimate; Globals.totalBytes += headerEstimate;
                } catch (Exception e) {
                    errorKind = 7;
                    throw e;
                }
                // Checked before any body bytes leave, so an abort here sends nothing.
                if (isAborted()) {
                    return null;
                }
                DataOutputStream out;
                // Opening the stream connects, so a server that is not there fails here too.
                try {
                    if (Globals.useSocket) {
                        out = socketConnection.openDataOutputStream();
                        // Socket mode writes the HTTP header text itself before the body. The HTTP
                        // connection builds its own headers from the request properties.
                        out.write(request.toString().getBytes());
                        out.flush();
                    } else {
                        out = httpConnection.openDataOutputStream();
                    }
                    page.lastActionTime = -1L;
                    writeRequest(out, bodyStart, Globals.useSocket);
                    page.scheduleTimeout();
                } catch (Throwable t) {
                    errorKind = 6;
                    throw t;
                }

                requestParams = null;
                try {
                    if (Globals.useSocket) {
                        connectionInput = socketConnection.openInputStream();
                    } else {
                        connectionInput = httpConnection.openInputStream();
                    }
                } catch (InterruptedIOException e) {
                    // Must stay ahead of the IOException handler, since it is a subclass of it. A
                    // timeout gives up without retrying.
                    errorKind = 8;
                    releaseResources();
                    return null;
                } catch (IOException e) {
                    errorDetails += e.toString();
                    errorKind = 3;
                    // The retry passes false, so one failure leads to at most one more attempt
                    // with the same URL.
                    if (retry) {
                        releaseResources();
                        return openConnection(originalUrl, false, showProgress, requestUrl);
                    }
                    throw e;
                }

                args[5] = null;
                args[6] = null;

                try {
                    if (Globals.useSocket) {
                        // For a status line such as "HTTP/1.1 200 OK", characters 9 to 11 hold the
                        // code, here "200".
                        responseCode = Globals.parseInt(readLine(connectionInput).substring(9, 12), -1);
                        if (responseCode == -1) {
                            throw new IOException("bad answer from server");
                        }
                        // skip the remaining header lines
                        while (readLine(connectionInput).length() != 0) {
                        }
                    } else {
                        responseCode = httpConnection.getResponseCode();
                        Globals.receivedBytes += 100; Globals.totalBytes += 100L;

                        // Any other status shows the code with up to 127 bytes of the body, e.g.
                        // "404 Not Found". trim drops the unused zero bytes of the body. Without
                        // a positive length nothing is shown. Either way the call yields null.
                        if (responseCode != HttpConnection.HTTP_OK) {
                            int length = (int) httpConnection.getLength();
                            if (connectionInput != null && length > 0) {
                                byte[] body = new byte[2048];
                                DataInputStream dataIn = new DataInputStream(connectionInput);
                                dataIn.readFully(body, 0, Math.min(length, 127));
                                String errorText = responseCode + " " + new String(body).trim();
                                controller.showError(errorText);
                            }
                            return null;
                        }
                    }
                } catch (IOException e) {
                    errorDetails += e.toString();
                    errorKind = 9;
                    throw e;
                }
                // Reached only once a status was read: 200 for HTTP, or any parseable code for
                // sockets.
                initSession();
                if (isAborted()) {
                    return null;
                }
                if (showProgress) {
                    setStatus(2);
                }

                bodyStream = new InflateStream(this, connectionInput, !imageMode && !done, true);
            } else {
                if (showProgress) {
                    setStatus(1);
                }
                if (isAborted()) {
                    return null;
                }
                initSession();
                if (isAborted()) {
                    return null;
                }
                if (showProgress) {
                    setStatus(2);
                }
                byte[] pageData;
                // The .omc layout is a short header length, the header bytes, two UTF strings, an
                // int body length, then the body. Only the body is passed on, and the extension
                // test ignores case.
                if (!localPath.toLowerCase().endsWith(".omc")) {
                    pageData = Globals.currentFile.readAll();
                } else {
                    DataInputStream dataInput = new DataInputStream(Globals.currentFile.openInputStream());
                    byte[] headerBytes = new byte[dataInput.readShort()];
                    dataInput.readFully(headerBytes);
                    dataInput.readUTF();
                    dataInput.readUTF();

                    pageData = new byte[dataInput.readInt()];
                    dataInput.readFully(pageData);
                    dataInput.close();
                }

                bodyStream = new InflateStream(this, new ByteArrayInputStream(pageData), AppController.inflateLocal, false);
            }
            TagReader responseReader;
            try {
                // keeps the IOException handler valid when the constructor declares none
                if (false) {
                    throw (IOException) null;
                }
                responseReader = new TagReader(bodyStream);
                // For local files, shortBlockLengths follows the reader's own strict flag, so the next line
                // leaves strict unchanged. For network replies, strict is set only for the compact
                // format.
                if (localFile) {
                    shortBlockLengths = !responseReader.strict;
                }
                responseReader.strict = !shortBlockLengths;
            } catch (IOException e) {
                errorKind = 3;
                throw e;
            }

            if (isAborted()) {
                return null;
            }
            if (showProgress) {
                setStatus(3);
            }
            return responseReader;
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Reads one line from the input stream, up to "\n", dropping any "\r".
     */
    private static String readLine(InputStream in) throws IOException {
        // Ends at '\n' or end of stream. '\r' is dropped wherever it appears, and the counted
        // header bytes exclude the terminators.
        StringBuffer line = new StringBuffer();
        while (true) {
            int b = in.read();
            if (b == -1 || b == '\n') {
                break;
            } else if (b != '\r') {
                line.append((char) b);
            }
        }

        Globals.receivedHeaderBytes += line.length(); Globals.totalBytes += line.length();

        return line.toString();
    }

    /**
     * Writes the request parameters to the given output stream. A file parameter
     * found after {@code bodyStart} is replaced by the Base64-encoded file contents.
     *
     * @param out the output stream to write to (null to only compute the length)
     * @param bodyStart offset in the parameters where the file parameter is searched
     * @param socketMode passed on to each written chunk
     * @return the total body length, or -1 on error
     */
    private int writeRequest(DataOutputStream out, int bodyStart, boolean socketMode) throws IOException {
        // Starts from the full parameter length. A file parameter's name and value, when there is
        // a value, are subtracted, then 5 for "file=" plus the Base64 size are added. For standard
        // Base64, a 300-byte file adds 5 + 400.
        int totalLength = requestParams.length();
        int ampIdx = -1;
        String content = null;
        boolean hadFile = Globals.currentFile != null;

        try {
            // When bodyStart is -1 or at the end, there is no tail to search, so the whole string
            // is written unchanged.
            if (bodyStart != -1 && bodyStart != totalLength) {
                int fileIdx;
                if ((fileIdx = requestParams.indexOf(Globals.fileParam, bodyStart)) != -1) {
                    ampIdx = fileIdx != -1 ? requestParams.indexOf("&", fileIdx) : -1;
                    content = requestParams.substring(fileIdx + Globals.fileParam.length(), ampIdx != -1 ? ampIdx : requestParams.length());
                    // An empty value is written as it came, with the rest of the parameters.
                    if (content.length() > 0) totalLength -= Globals.fileParam.length() + content.length();
                }

                if (out != null) {
                    writeChunk(out, requestParams.substring(0, bodyStart).getBytes(), socketMode);
                }

                if (fileIdx != -1 && content != null && content.length() > 0) {
                    if (out != null) {
                        writeChunk(out, requestParams.substring(bodyStart, fileIdx).getBytes(), socketMode);
                    }

                    FileStore store = Globals.prepareFile(Globals.currentFile);
                    Globals.currentFile = store;
                    // The path came in the form data, percent-encoded (FormField.toQueryString).
                    store.setPath(Globals.decode(content, true, false));
                    byte[] fileData = Globals.currentFile.readAll();
                    if (isAborted()) return -1;

                    // An empty file leaves out "file=" as well, so the parameter vanishes from the
                    // body.
                    if (fileData.length > 0) {
                        if (out != null) {
                            writeChunk(out, "file=".getBytes(), socketMode);
                        }
                        totalLength += 5;
                        byte[] encoded = StringUtils.base64Encode(fileData, 0, fileData.length);
                        totalLength += encoded.length;
                        if (out != null && !writeChunk(out, encoded, socketMode)) {
                            return -1;
                        }
                    }

                    // The rest starts at the '&', keeping the separator to the parameters that
                    // follow.
                    if (ampIdx != -1 && out != null) {
                        writeChunk(out, requestParams.substring(ampIdx).getBytes(), socketMode);
                    }
                } else if (out != null) {
                    writeChunk(out, requestParams.substring(bodyStart).getBytes(), socketMode);
                }
            } else if (out != null) {
                writeChunk(out, requestParams.getBytes(), socketMode);
            }
            if (out != null) {
                out.flush();
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while reading or encoding the file ends the request with -1
            // instead of throwing.
            setStatus(9);
            releaseResources();
            return -1;
        } catch (Throwable t) {
            errorDetails += t.toString();
            errorKind = 6;
            throw t;
        } finally {
            // Runs on every exit, the dry run included. The stream is closed. A file opened here
            // only for the upload is dropped again if none was current before. The parameters are
            // cleared only after a real write, so the second pass still finds them.
            Globals.closeQuietly(out);
            if (!hadFile) {
                Globals.currentFile = null;
            }
            if (out != null) {
                requestParams = null;
            }
        }
        return totalLength;
    }

    /**
     * Marks the connection as used and starts the session on first use.
     */
    private static void initSession() {
        // Static flags, so startSession runs once per process however many requests follow.
        Globals.hasConnected = true;
        if (!Globals.sessionStarted) {
            Globals.sessionStarted = true;
            Globals.startSession();
        }
    }

    // Writes a downloaded page into its buffers. This part covers page buffer setup, style
    // initialisation, status updates and waiting for free memory.

    // Unless writing in bulk, pauses every 1024 bytes so progress can be shown and the write aborted
    private boolean writeChunk(DataOutputStream out, byte[] bytes, boolean bulk) throws IOException {
        // Null or empty input writes nothing and returns false, the same result as an aborted
        // write.
        if ((bytes == null) || (bytes.length == 0)) {
            return false;
        }
        sendLength = bytes.length;

        if (bulk) {
            bytesSent = sendLength;
            controller.updateProgress();
            out.write(bytes);
        } else {
            for (int i = 0; i < sendLength; i++) {
                out.writeByte(bytes[i]);
                bytesSent = i;

                // This is also true for i == 0, so the first byte already triggers a progress
                // update, pause and abort check. 10240 bytes give ten 30 ms pauses.
                if (i % 1024 == 0) {
                    controller.updateProgress();

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ie) {
                    }

                    if (isAborted()) {
                        // An aborted write is not added to the byte totals, and sendLength and
                        // bytesSent keep their last values.
                        return false;
                    }
                }
            }
        }
        Globals.$initclass();
        Globals.sentBytes = Globals.sentBytes + sendLength;
        Globals.$initclass();
        Globals.totalBytes = Globals.totalBytes + sendLength;
        // Both fields go back to -1 only after the bytes are counted, just before the final
        // progress update.
        sendLength = -1;
        bytesSent = -1;
        controller.updateProgress();
        return true;
    }

    public final void setStatus(int status) {
        // Statuses 1 and 10 are applied even in image mode or after the page is done. Other
        // statuses are applied only while neither holds.
        if ((!imageMode && !done) || status == 1 || status == 10) {
            if (getUrl() != null) {
                String url = getUrl();
                Globals.$initclass();

                // Any of statuses 10, 8, 6 or 9 on the home URL clears the pending home flag.
                if (url.equals(Globals.homeUrl) &&
                        (status == 10 || status == 8 || status == 6 || status == 9)) {
                    Globals.$initclass();
                    Globals.homePending = false;
                }
            }
            this.status = status;

            if (page != null) {
                page.onStatusChanged(this);
            }
        }
    }

    private void finish() {
        int total = 0;

        // Running total of lineHeights over visible ranges only, up to and including currentLine,
        // which must be below commandCount. Example: lineHeights {3, 5, 2} with range 1 hidden
        // gives lineBottoms {3, 3, 5} and bufferLength 5 when currentLine is 2.
        for (int i = 0; i <= currentLine; i++) {
            if (isRangeVisible(i)) {
                total += lineHeights[i];
            }
            lineBottoms[i] = total;
        }
        bufferLength = lineBottoms[currentLine];
        data = layoutBuffer.toByteArray();

        if (page != null) {
            // Mode 1 starts at markLine. Mode 2, set by setFragment for a '#' reference, starts at
            // fragmentLine.
            if (page.mode == 1) {
                page.startLine = markLine;
            } else if (page.mode == 2) {
                page.startLine = fragmentLine;
            }
        }

        if (controller != null) {
            controller.onPageReady(page);
        }
        // startTime is taken after the canvas has been told the page is ready.
        startTime = System.currentTimeMillis();
    }

    public final int getAnchorEndLine(int id) {
        // Ids from 0 to anchorCount inclusive are looked up, and any other id gives -1.
        return ((id <= anchorCount) && (id >= 0)) ? anchorLastLines[id] : -1;
    }

    public final int getAnchorStartLine(int id) {
        return ((id <= anchorCount) && (id >= 0)) ? anchorFirstLines[id] : -1;
    }

    private void writeSpacer(TagReader reader) {
        reader.tagType = 'V';
        reader.marked = false;
        writeTag(reader);
    }

    public final void setFragment(String ref) {
        if (ref == null) {
            return;
        }

        if (Globals.startsWithChar(ref, '#')) {
            // "#top" becomes fragment "top". Strings without a leading '#' are ignored.
            fragment = ref.substring(1);

            if (page != null) {
                page.mode = 2;
            }
        }
    }

    public final void reset() {
        // anchorPositions, lineHeights, rangeFirstLines, styles and data stay referenced after this.
        layoutBuffer = null;
        layoutOut = null;
        anchorEnds = null;
        anchorFirstLines = null;
        anchorLastLines = null;
        anchorNames = null;
        anchorNameLines = null;
        items = null;
        images = null;
        imageOffsets = null;
        lineStarts = null;
        lineOffsets = null;
        lineBottoms = null;
        rangeExpanded = null;
        rawResponse = null;
        Globals.collectGarbage();
    }

    private boolean init(TagReader header) {
        if (header == null) {
            return false;
        }

        if ((header.flagBits < 0) || (header.depth < 0) ||
                (header.fieldCount < 0) || (header.imageCount < 0) ||
                (header.anchorCount < 0) || (header.lineCount < 0) ||
                (header.textLength < 0) || (header.blockSize < 0)) {
            return false;
        }

        try {
            int count = header.depth + header.fieldCount;

            // Each count is already known to be non-negative, so a negative sum means the int
            // addition overflowed.
            if (count < 0) {
                return false;
            }
            layoutBuffer = new ByteArrayOutputStream(header.flagBits);
            layoutOut = new DataOutputStream(layoutBuffer);
            anchorPositions = new int[count];
            anchorEnds = new int[count];
            anchorFirstLines = new short[count];
            anchorLastLines = new short[count];
            skippedAnchors = header.flagByte;
            items = new FormField[header.fieldCount];
            imageCount = header.imageCount;
            Globals.$initclass();

            // images stays null when images are disabled, while imageOffsets is always allocated.
            if (Globals.imagesEnabled) {
                images = new Image[imageCount];
            }
            imageOffsets = new int[imageCount];
            anchorNames = new String[header.anchorCount];
            anchorNameLines = new short[header.anchorCount];
            lineStarts = new int[header.lineCount];
            lineOffsets = new short[header.lineCount];
            lineHeights = new short[header.lineCount];
            lineBottoms = new int[header.lineCount];
            rangeCount = header.textLength;
            rangeExpanded = new boolean[rangeCount];

            for (int i = 0; i < rangeCount; i++) {
                rangeExpanded[i] = false;
            }
            Globals.$initclass();

            // Indexes 0 and 1 are written, so this needs at least two pages. It only applies to
            // the home URL.
            if (!Globals.skipHomeFlags && (rangeCount > 1) &&
                    (getUrl().equals(Globals.homeUrl))) {
                Globals.$initclass();
                rangeExpanded[0] = Globals.firstSectionFlag;
                Globals.$initclass();
                rangeExpanded[1] = Globals.secondSectionFlag;
            }
            rangeFirstLines = new int[rangeCount];
            rangeLastLines = new int[rangeCount];
            // args needs at least nine slots, and both parameters are cut to short.
            args[7] = new Short((short) header.level);
            args[8] = new Short((short) header.extra);
            // styleBase must be set before initStyles, which places its 13 built-in styles after the
            // page's own styleCount styles.
            styleBase = header.blockSize;
            initStyles(header.blockSize + 13);

            if (header.blockSize > 0) {
                nextStyle = 0;
            } else {
                nextStyle = 13;
            }

            if (lineStarts.length > 0) {
                lineStarts[0] = layoutBuffer.size();
            }
            lineBackground = -1;
            scratch = new byte[1536];
            return true;
        } catch (OutOfMemoryError eom) {
            if (controller != null) {
                controller.onOutOfMemory(0, page);
            }
            return false;
        }
    }

    private void initStyles(int count) {
        styles = new FontStyle[count];
        Globals.$initclass();
        int size = Globals.fontSize;
        styles[0 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, 0, 0);
        styles[1 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 0, 0);
        Globals.$initclass();
        styles[2 + styleBase] =
                new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, Globals.colors[47], 0);
        styles[3 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 0, 0);
        styles[4 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, 8421504, 0);
        Globals.$initclass();
        styles[5 + styleBase] =
                new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, Globals.colors[48], 0);
        styles[6 + styleBase] =
                new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 16777215, 0);
        styles[7 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, 18858, 0);
        styles[8 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 18858, 0);
        Globals.$initclass();
        styles[9 + styleBase] =
                new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, Globals.colors[38], 0);
        Globals.$initclass();
        styles[10 + styleBase] =
                new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, Globals.colors[37], 0);
        styles[11 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 10485760, 0);
        styles[12 + styleBase] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 32896, 0);
        if (Globals.boldFont) {
            // The bold font setting (page 290): plain text is drawn bold too.
            for (int i = 0; i < count; i++) {
                if (styles[i] != null) {
                    styles[i].font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
                }
            }
        }
    }

    // Keeps asking the canvas to release memory until enough is free or it gives up
    public final void waitForMemory(int minSize) {
        Globals.collectGarbage();
        long mem = Runtime.getRuntime().freeMemory();
        boolean cont = true;

        // Stops once releaseMemory returns false, even if free memory is still below minSize.
        while (cont && (mem < minSize)) {
            cont = controller.releaseMemory(page, false);
            mem = Runtime.getRuntime().freeMemory();
        }
    }

    // Encodes one parsed tag into the page's layout stream.
    private void writeTag(final TagReader tagReader) {
        try {
            Globals.$initclass();
            if (!Globals.memoryGuard && Runtime.getRuntime().freeMemory() < 15000L && this.page != null) {
                String url;
                if ((url = this.getUrl()) == null) {
                    url = "";
                }
                if (!this.homePage) {
                    this.waitForMemory(15000);
                }
                else {
                    Globals.$initclass();
                    if (!url.equals(Globals.cacheDroppedForUrl)) {
                        Globals.$initclass();
                        Globals.cacheDroppedForUrl = url;
                        Globals.resetCache();
                    }
                    else {
                        this.waitForMemory(15000);
                    }
                }
            }
            if (this.layoutBuffer == null) {
                return;
            }
            if (this.layoutOut == null) {
                return;
            }
            if (tagReader == null) {
                return;
            }
            if (tagReader != null && tagReader.marked) {
                this.layoutOut.write(43);
            }
            switch (tagReader.tagType) {
                case '\f': {
                    this.layoutOut.write(12);
                    this.layoutOut.writeInt(tagReader.intValue);
                    break;
                }
                case '#': {
                    if (this.pendingItems == null) {
                        this.pendingItems = new Vector();
                    }
                    final Vector pending = this.pendingItems;
                    Globals.$initclass();
                    Globals.pendingItems = pending;
                    if (pending.isEmpty()) {
                        Globals.$initclass();
                        Globals.pendingState = -2;
                        Globals.saveServerRecord();
                    }
                    this.pendingItems = null;
                    Globals.refreshItems();
                    if (this.page.pageCache != null) {
                        this.page.pageCache.clear();
                    }
                    this.page.rebuild(false);
                    break;
                }
                case '$': {
                    this.markLine = this.currentLine;
                    if (this.page != null && this.page.mode != 2 && !this.initialized) {
                        this.page.mode = 1;
                        this.page.scrollPending = true;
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
                    int constraints = 0;
                    if (tagReader.tagType == 'x') {
                        if (this.done) {
                            if (this.controller.display.getCurrent() instanceof PagedTextBox && ((PagedTextBox)this.controller.display.getCurrent()).pageBase == 1) {
                                ((PagedTextBox)this.controller.display.getCurrent()).setText(Globals.cleanText(tagReader.textB));
                            }
                            this.textBoxFilled = true;
                        }
                        // input mode of a text field to its constraint value
                        if (tagReader.flagByte == 0) {
                            constraints = 0;
                        }
                        else if (tagReader.flagByte == 1) {
                            constraints = 2;
                        }
                        else if (tagReader.flagByte == 2) {
                            constraints = 3;
                        }
                        else if (tagReader.flagByte == 3) {
                            constraints = 4;
                        }
                        else if (tagReader.flagByte == 4) {
                            constraints = 1;
                        }
                        else if (tagReader.flagByte == 5) {
                            constraints = 65536;
                            tagReader.tagType = 'p';
                        }
                        else if (tagReader.flagByte == 6) {
                            constraints = 5;
                        }
                    }
                    else if (tagReader.tagType == 'p') {
                        constraints = 65536;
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
                    int fieldWidth = this.lineWidth - this.cursorX;
                    Globals.$initclass();
                    if (!(Globals.direction == '>' && fieldWidth > (this.lineWidth >> 1))) {
                        fieldWidth = this.lineWidth;
                    }
                    FormField formField;
                    if (tagReader.tagType == 'c' || tagReader.tagType == 'r') {
                        formField = new FormField(tagReader.tagType, tagReader.textA, tagReader.textB, this.formAction, tagReader.eof, this.formCount, fieldWidth);
                    }
                    else if (tagReader.tagType == 's') {
                        formField = new FormField(tagReader.tagType, tagReader.textA, tagReader.textB, this.formAction, this.formCount, fieldWidth, tagReader.eof, tagReader.optionCount);
                    }
                    else {
                        formField = new FormField(tagReader.tagType, tagReader.textA, tagReader.textB, this.formAction, this.formCount, fieldWidth, constraints);
                    }
                    formField.hidden = tagReader.compressed;
                    if (this.cursorX + formField.getWidth(false) > this.lineWidth && this.cursorX > 0) {
                        this.endLine();
                    }
                    if (tagReader.tagType == 'i') {
                        this.currentItem = formField;
                    }
                    if (formField.kind != 'h') {
                        formField.anchorIndex = this.anchorCount;
                        this.addAnchor(this.layoutBuffer.size());
                    }
                    if (this.itemTotal >= this.items.length) {
                        final FormField[] grown = new FormField[this.items.length + 10];
                        System.arraycopy(this.items, 0, grown, 0, this.items.length);
                        this.items = grown;
                    }
                    this.items[this.itemTotal] = formField;
                    this.layoutOut.write(tagReader.tagType);
                    this.layoutOut.writeShort(this.itemTotal++);
                    this.updateLineHeight(formField.getHeight());
                    this.cursorX += formField.getWidth(false);
                    if (tagReader.tagType == 'x' && !this.inlineInputs) {
                        this.endLine();
                    }
                    if (formField.kind != 'h') {
                        this.anchorLastLines[this.lastAnchor] = this.currentLine;
                        this.anchorEnds[this.lastAnchor] = this.layoutBuffer.size();
                        break;
                    }
                    break;
                }
                case '(': {
                    if (this.currentRange < 0 || this.currentRange >= this.rangeFirstLines.length || this.currentRange >= this.rangeLastLines.length) {
                        break;
                    }
                    this.rangeFirstLines[this.currentRange] = this.currentLine;
                    this.rangeLastLines[this.currentRange] = Integer.MAX_VALUE;
                    break;
                }
                case ')': {
                    if (this.currentRange < 0 || this.currentRange >= this.rangeLastLines.length) {
                        break;
                    }
                    this.rangeLastLines[this.currentRange++] = this.currentLine;
                    break;
                }
                case '@': {
                    SoftButton command;
                    switch (tagReader.blockSize) {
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
                            this.callPage = true;
                            this.platformUrl = tagReader.text;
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
                        this.rightSoftKey = command;
                    }
                    else {
                        this.leftSoftKey = command;
                    }
                    this.focused = true;
                    break;
                }
                case 'A': {
                    if (this.namedAnchorCount < 0 || this.namedAnchorCount >= this.anchorNameLines.length || this.namedAnchorCount >= this.anchorNames.length) {
                        break;
                    }
                    this.anchorNameLines[this.namedAnchorCount] = this.currentLine;
                    this.anchorNames[this.namedAnchorCount] = tagReader.typeName;
                    if (tagReader.typeName != null && this.page != null && tagReader.typeName.equals(this.fragment) && !this.initialized) {
                        this.fragmentLine = this.currentLine;
                        this.page.mode = 2;
                        this.page.scrollPending = true;
                    }
                    ++this.namedAnchorCount;
                    break;
                }
                case 'B': {
                    this.layoutOut.write(66);
                    this.endLine();
                    break;
                }
                case 'C':
                case 'O': {
                    break;
                }
                case 'D': {
                    this.layoutOut.write(68);
                    this.layoutOut.writeShort(tagReader.shortA);
                    this.lineBackground = tagReader.shortA;
                    break;
                }
                case 'E': {
                    if (this.closed) {
                        this.closed = !this.closed;
                        break;
                    }
                    this.layoutOut.write(69);
                    if (this.openAnchorTop >= 0 && this.openAnchorTop < this.openAnchors.length) {
                        final int anchor = this.openAnchors[this.openAnchorTop];
                        --this.openAnchorTop;
                        this.anchorLastLines[anchor] = this.currentLine;
                        this.anchorEnds[anchor] = this.layoutBuffer.size();
                        break;
                    }
                    break;
                }
                case 'F': {
                    this.formAction = tagReader.text;
                    this.formFlags = tagReader.flagBits;
                    ++this.formCount;
                    if (this.formAction != null) {
                        this.layoutOut.write(70);
                        this.layoutOut.writeUTF(this.formAction);
                        this.layoutOut.write(this.formFlags);
                        break;
                    }
                    break;
                }
                case 'G':
                case 'g': {
                    final byte[] icon = new byte[tagReader.input.readUnsignedShort()];
                    tagReader.input.readFully(icon);
                    final String utf = tagReader.input.readUTF();
                    final String engineLabel = tagReader.input.readUTF();
                    final Object[] engine;
                    (engine = new Object[4])[2] = icon;
                    engine[1] = engineLabel;
                    engine[0] = utf;
                    if (tagReader.tagType == 'g') {
                        if (this.pendingItems == null) {
                            this.pendingItems = new Vector();
                        }
                        this.pendingItems.addElement(engine);
                    }
                    break;
                }
                case 'I':
                case 'J': {
                    try {
                        final boolean ownLine = this.breakBeforeImage(tagReader.format, tagReader.blockSize);
                        final boolean atLineStart = this.cursorX == 0 && this.openAnchorTop < 0;
                        if (this.currentItem != null) {
                            this.currentItem.imageWidth = tagReader.blockSize;
                            this.currentItem.imageHeight = tagReader.format;
                            this.anchorLastLines[this.currentItem.anchorIndex] = this.currentLine;
                            this.anchorEnds[this.currentItem.anchorIndex] = this.layoutBuffer.size();
                            this.currentItem = null;
                        }
                        if (tagReader.tagType == 'I') {
                            byte extraFlags = 0;
                            if (Globals.pageIdOf(this.getUrl()) != -1) {
                                extraFlags = tagReader.input.readByte();
                            }
                            Globals.$initclass();
                            if ((Globals.useCache && this.imagesWritten >= this.images.length) || this.imagesWritten >= this.imageOffsets.length) {
                                this.imageCount += 10;
                                Globals.$initclass();
                                if (Globals.useCache) {
                                    final Image[] grownImages = new Image[this.imageCount];
                                    System.arraycopy(this.images, 0, grownImages, 0, this.images.length);
                                    this.images = grownImages;
                                }
                                this.imageOffsets = Globals.resizeInts(this.imageOffsets, this.imageCount);
                            }
                            this.imageOffsets[this.imagesWritten] = this.layoutBuffer.size();
                            if (!tagReader.marked) {
                                this.layoutOut.write(73);
                                this.layoutOut.writeShort(tagReader.blockSize);
                                this.layoutOut.writeShort(tagReader.format);
                                this.layoutOut.writeShort(this.imagesWritten);
                                this.layoutOut.write((ownLine ? 1 : 0) | (atLineStart ? 2 : 0) | extraFlags);
                                Globals.writeShort((short)0, this.scratch, 0);
                                this.layoutOut.write(this.scratch, 0, 2);
                                if (!this.shortBlockLengths) {
                                    this.layoutOut.writeInt(tagReader.intValue);
                                }
                                else {
                                    this.layoutOut.writeShort(tagReader.intValue);
                                }
                            }
                            if (tagReader.marked) {
                                final byte[] imageData = new byte[tagReader.intValue];
                                tagReader.input.readFully(imageData);
                                this.args[2] = imageData;
                                ++this.imagesWritten;
                                return;
                            }
                            int read;
                            for (int left = tagReader.intValue; left > 0; left -= read) {
                                read = tagReader.input.read(this.scratch, 0, (left >= this.scratch.length) ? this.scratch.length : left);
                                this.layoutOut.write(this.scratch, 0, read);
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
                            ++this.imagesWritten;
                        }
                        else {
                            this.layoutOut.write(74);
                            this.layoutOut.writeShort(tagReader.blockSize);
                            this.layoutOut.writeShort(tagReader.format);
                        }
                        this.updateLineHeight((short)tagReader.format);
                        this.cursorX += tagReader.blockSize - (atLineStart ? this.page.indent : 0);
                        if (ownLine) {
                            this.endLine();
                            break;
                        }
                        break;
                    }
                    catch (final Throwable t) {
                        if (t instanceof OutOfMemoryError) {
                            this.controller.releaseMemory(this.page, false);
                        }
                        break;
                    }
                }
                case 'K': {
                    byte extraFlags = 0;
                    if (!this.shortBlockLengths && Globals.pageIdOf(this.getUrl()) != -1) {
                        extraFlags = tagReader.input.readByte();
                    }
                    final boolean ownLine = this.breakBeforeImage(tagReader.format, tagReader.blockSize);
                    this.layoutOut.write(75);
                    this.layoutOut.writeShort(tagReader.blockSize);
                    this.layoutOut.writeShort(tagReader.format);
                    this.layoutOut.writeShort(tagReader.shortB);
                    final boolean atLineStart = this.cursorX == 0 && this.openAnchorTop < 0;
                    this.updateLineHeight((short)tagReader.format);
                    this.cursorX += tagReader.blockSize - (atLineStart ? this.page.indent : 0);
                    this.layoutOut.write((ownLine ? 1 : 0) | (atLineStart ? 2 : 0) | extraFlags);
                    if (ownLine) {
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
                    ++this.openAnchorTop;
                    if (this.openAnchorTop >= 0 && this.openAnchorTop < this.openAnchors.length) {
                        this.openAnchors[this.openAnchorTop] = this.anchorCount;
                    }
                    this.addAnchor(this.layoutBuffer.size());
                    this.layoutOut.write(tagReader.tagType);
                    final int length = Globals.encodeChars(tagReader.charBuffer, 0, tagReader.textLength, this.scratch, 2, false);
                    Globals.writeShort((short)length, this.scratch, 0);
                    this.layoutOut.write(this.scratch, 0, length + 2);
                    if (this.imageMode) {
                        this.message = Globals.cleanText(new String(tagReader.charBuffer, 0, tagReader.textLength));
                        break;
                    }
                    break;
                }
                case 'M': {
                    this.controller.openLink(null, tagReader.name, tagReader.typeName, 0);
                    break;
                }
                case 'N': {
                    this.indexed = true;
                    final String name = tagReader.name;
                    Globals.$initclass();
                    Globals.pageTitle = name;
                    Globals.saveServerRecord();
                    break;
                }
                case 'Q': {
                    this.layoutOut.write(81);
                    final char direction = tagReader.tagType;
                    Globals.$initclass();
                    Globals.direction = direction;
                    break;
                }
                case 'R': {
                    this.endLine();
                    this.layoutOut.write(82);
                    this.layoutOut.writeShort(tagReader.shortA);
                    ++this.cursorX;
                    this.updateLineHeight(3);
                    this.endLine();
                    break;
                }
                case 'S': {
                    this.currentStyle = Globals.readTextStyle(tagReader.bytes);
                    if (this.styles != null && this.nextStyle < this.styles.length && this.currentStyle != null) {
                        this.styles[this.nextStyle] = this.currentStyle;
                    }
                    this.pendingStyle = this.nextStyle;
                    this.styleWritten = false;
                    ++this.nextStyle;
                    break;
                }
                case 'U':
                case 'T': {
                    this.writeText('T', tagReader.charBuffer, 0, tagReader.textLength, true, tagReader.tagType == 'U');
                    if (this.imageMode) {
                        if (!this.aborted2 && !this.getUrl().equals(Globals.decodeText(Globals.getKeyChars((byte)4), 0, 30, false))) {
                            Globals.$initclass();
                            Globals.pageTitle = "http://";
                            Globals.$initclass();
                            Globals.byteOffset = 0L;
                            Globals.setHeader("");
                            Globals.setFooter("");
                            Globals.setBody("");
                            Globals.$initclass();
                            Globals.collectedLinks = null;
                            Globals.$initclass();
                            Globals.resetFlag = true;
                            Globals.dropQuickLinks();
                            Globals.saveServerRecord();
                        }
                        final String textRun = new String(tagReader.charBuffer, 0, tagReader.textLength);
                        Globals.$initclass();
                        if (textRun.equals(Globals.decodeText(Globals.headerKey, 0, 10, true))) {
                            this.vectorSize = 0;
                            final Vector vector = new Vector(this.vectorSize);
                            Globals.$initclass();
                            Globals.collectedLinks = vector;
                            this.aborted2 = true;
                            this.message = "";
                            this.buffer3 = null;
                            return;
                        }
                        if (this.message.length() != 0 && textRun.length() != 0 && textRun.length() > 0 && textRun.charAt(0) == '\"' && textRun.charAt(textRun.length() - 1) == '`' && this.buffer3 != null && !this.connected && this.aborted2) {
                            final Object[] entry = new Object[5];
                            entry[0] = this.message;
                            entry[1] = textRun.substring(1, textRun.length() - 2);
                            entry[2] = this.buffer3;
                            entry[3] = new Byte((byte)7);
                            entry[4] = "/";
                            Globals.$initclass();
                            Globals.addItem(Globals.collectedLinks, entry, this.vectorSize++);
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
                        final byte[] pixels = new byte[tagReader.intValue];
                        tagReader.input.readFully(pixels);
                        this.banner = Image.createRGBImage(this.controller.convertPixels(pixels, tagReader.blockSize * tagReader.format, false), tagReader.blockSize, tagReader.format, false);
                        this.icon = Image.createRGBImage(this.controller.convertPixels(pixels, tagReader.blockSize * tagReader.format, true), tagReader.blockSize, tagReader.format, false);
                    }
                    catch (final Throwable ignored) {}
                    break;
                }
                case 'Y':
                case 'y': {
                    if (tagReader.shortB < 0 || tagReader.shortB >= this.styles.length) {
                        break;
                    }
                    this.pendingStyle = tagReader.shortB;
                    this.currentStyle = this.styles[this.pendingStyle];
                    this.styleWritten = false;
                    break;
                }
                case 'f': {
                    if (this.formAction != null) {
                        this.layoutOut.write(102);
                        this.formAction = null;
                        break;
                    }
                    break;
                }
                case 'k': {
                    if (tagReader.charValue == '\0') {
                        Globals.setHeader(tagReader.name);
                    }
                    else if (tagReader.charValue == '\u0001') {
                        Globals.setFooter(tagReader.name);
                    }
                    else if (tagReader.charValue == '\u0002') {
                        Globals.setBody(tagReader.name);
                    }
                    if (!this.homePage && this.phase == 2) {
                        Globals.$initclass();
                        if (Globals.currentUrl == null) {
                            break;
                        }
                        Globals.$initclass();
                        if (Globals.currentUrl.length() <= 0) {
                            break;
                        }
                        this.phase = 0;
                        this.args[4] = this.reportedUrl;
                        this.args[0] = this.reportedUrl;
                        this.args[3] = null;
                        this.page.finishNavigation(false);
                        break;
                    }
                    break;
                }
                case 'o': {
                    if (this.itemTotal <= 0 || this.itemTotal > this.items.length) {
                        break;
                    }
                    final FormField selectField = this.items[this.itemTotal - 1];
                    final String textA;
                    if ((textA = tagReader.textA) == null) {
                        break;
                    }
                    final String textB;
                    if ((textB = tagReader.textB) == null) {
                        break;
                    }
                    final boolean checked = tagReader.eof;
                    if (selectField.kind != 's' || selectField.optionLabels == null || selectField.optionValues == null || selectField.selected == null || selectField.optionCount >= selectField.itemCount) {
                        break;
                    }
                    // options are stored in pages of 50
                    final int page = selectField.optionCount / 50;
                    final int slot = selectField.optionCount % 50;
                    selectField.optionLabels[page][slot] = textA;
                    selectField.optionValues[page][slot] = textB;
                    selectField.selected[page][slot] = checked;
                    if (!selectField.multiple && checked) {
                        selectField.currentPage = page;
                    }
                    selectField.cursor += textA.length() << 1;
                    ++selectField.optionCount;
                    selectField.visibleChars = 13;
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
                    this.layoutOut.write(122);
                    this.layoutOut.writeShort(tagReader.shortA);
                    break;
                }
                default: {
                    this.layoutOut.write(tagReader.tagType);
                    final char direction = tagReader.tagType;
                    Globals.$initclass();
                    Globals.direction = direction;
                    break;
                }
            }
        }
        catch (final Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private boolean breakBeforeImage(final int height, final int width) throws IOException {
        final boolean ownLine = height > 38 || width > 38;
        if (this.cursorX + width > this.lineWidth || ownLine) {
            this.endLine();
        }
        return ownLine;
    }

    public final void preloadImages() {
        for (int i = 0; i < this.imagesWritten; ++i) {
            this.getImage(i);
        }
    }

    public final Image getImage(final int index) {
        if (!this.shortBlockLengths) {
            if (index >= 32766) {
                Globals.$initclass();
                return Globals.bannerCache[index - 32766];
            }
            if (index >= 32666 && this.page.pageCache != null) {
                return (Image)this.page.pageCache.get(this.page.imageNames[index - 32666]);
            }
            if (index >= 32566) {
                Globals.$initclass();
                return Globals.iconCache[index - 32566];
            }
        }
        if (index < 0 || index >= this.imageCount) {
            return null;
        }
        Globals.$initclass();
        if (Globals.useCache) {
            if (this.images == null) {
                this.images = new Image[this.imageCount];
            }
            if (this.images[index] != null) {
                return this.images[index];
            }
        }
        Image image = null;
        try {
            final short nameLength = Globals.readShort(this.data, this.imageOffsets[index] + 1 + 7);
            int length;
            if (!this.shortBlockLengths) {
                length = Globals.readInt(this.data, this.imageOffsets[index] + 1 + 7 + 2 + nameLength);
            }
            else {
                length = Globals.readShort(this.data, this.imageOffsets[index] + 1 + 7 + 2 + nameLength);
            }
            int lengthSize = 4;
            if (this.shortBlockLengths) {
                lengthSize = 2;
            }
            final int start = this.imageOffsets[index] + 1 + 7 + 2 + nameLength + lengthSize;
            if (start < 0 || length < 1 || start + length >= this.data.length) {
                return null;
            }
            image = Globals.decodeImage(this.data, start, length);
            Globals.$initclass();
            if (Globals.useCache) {
                this.images[index] = image;
            }
        }
        catch (final OutOfMemoryError outOfMemoryError) {
            if (this.controller != null) {
                this.controller.onOutOfMemory(0, this.page);
            }
            return null;
        }
        catch (final Throwable t) {
            return null;
        }
        return image;
    }

    /*
     * Output stream that lays the parsed page out into a compact line map
     * and keeps the anchors, collapsible ranges and attributes of the page.
     */

    /**
     * Copies the length prefixed block stored after the named entry
     * at the given index, or returns null if it is missing or broken.
     */
    public final byte[] getResourceBytes(int index) {
        if (index >= 0 && index < imageOffsets.length) {
            try {
                // The entry's name length is read 8 bytes past its start, and the block length
                // follows the name. For an entry at 100 with a 5-byte name, the block length sits
                // at 115 and the data starts at 119, or at 117 when shortBlockLengths.
                short nameLength = Globals.readShort(data, imageOffsets[index] + 1 + 7);
                int length;
                if (!shortBlockLengths) {
                    length = Globals.readInt(data, imageOffsets[index] + 1 + 7 + 2 + nameLength);
                } else {
                    length = Globals.readShort(data, imageOffsets[index] + 1 + 7 + 2 + nameLength);
                }
                int lengthSize = 4;
                if (shortBlockLengths) {
                    lengthSize = 2;
                }
                int start;
                // Rejects a negative start, an empty or negative length, and any block that would
                // run to or past the end of the map.
                if ((start = imageOffsets[index] + 1 + 7 + 2 + nameLength + lengthSize) < 0 || length < 1 || start + length >= data.length) {
                    return null;
                }
                byte[] bytes = new byte[length];
                System.arraycopy(data, start, bytes, 0, length);
                return bytes;
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Records an anchor at the given map position on the current line.
     */
    private void addAnchor(int position) {
        // The four anchor arrays grow together, 10 slots at a time, so one index stays valid in
        // all of them.
        if (anchorCount >= anchorPositions.length) {
            anchorPositions = Globals.resizeInts(anchorPositions, anchorPositions.length + 10);
            anchorFirstLines = Globals.resizeShorts(anchorFirstLines, anchorFirstLines.length + 10);
            anchorLastLines = Globals.resizeShorts(anchorLastLines, anchorLastLines.length + 10);
            anchorEnds = Globals.resizeInts(anchorEnds, anchorEnds.length + 10);
        }
        anchorPositions[anchorCount] = position;
        // anchorFirstLines and anchorLastLines both hold the line on which the anchor was recorded.
        anchorFirstLines[anchorCount] = currentLine;
        anchorLastLines[anchorCount] = currentLine;
        lastAnchor = anchorCount;
        anchorCount++;
    }

    /**
     * Writes text into the map, wrapping it at the line width.
     */
    private void writeText(char code, char[] chars, int offset, int length, boolean styled, boolean raw) throws IOException {
        // A leading space is dropped only at the start of a line. Raw text keeps every character.
        if (cursorX == 0 && chars[offset] == ' ' && !raw) {
            offset++;
            length--;
        }
        // Holds the negative starting x, so that startX + cursorX below is the width this piece
        // advanced.
        int startX = -cursorX;
        int fitted;
        fit: {
            if (raw) {
                fitted = length;
            } else {
                int pos = offset;
                int remaining = length;
                if (cursorX <= lineWidth) {
                    while (remaining > 0) {
                        int wordLength;
                        // A word runs up to and including the next hyphen, or the next space
                        // unless that space is the last character.
                        for (wordLength = chars[pos] != ' ' ? 0 : 1; wordLength < remaining; wordLength++) {
                            if (chars[pos + wordLength] == '-' || chars[pos + wordLength] == ' ' && wordLength < remaining - 1) {
                                wordLength++;
                                break;
                            }
                        }
                        int wordWidth = textWidth(chars, pos, wordLength);
                        cursorX += wordWidth;
                        if (cursorX > lineWidth) {
                            // The word alone overflows an empty line, so it is cut by characters
                            // instead of moved down.
                            if (cursorX == wordWidth) {
                                // A single word wider than the line: split it by characters.
                                cursorX -= wordWidth;
                                // Estimate: 20 chars, 250 wide, line width 100 gives 100*100/250 =
                                // 40, so 20*40/100 = 8 chars. The loops below then adjust the
                                // count one character at a time.
                                int count = wordLength * (lineWidth * 100 / wordWidth) / 100;
                                int width;
                                if ((width = textWidth(chars, pos, count)) < lineWidth) {
                                    while (true) {
                                        count++;
                                        // Stops before the character that would pass the line.
                                        if (width + textWidth(chars, pos + count - 1, 1) > lineWidth) {
                                            break;
                                        }
                                        width += textWidth(chars, pos + count - 1, 1);
                                    }
                                } else {
                                    while (true) {
                                        count--;
                                        if (width < lineWidth) {
                                            break;
                                        }
                                        width -= textWidth(chars, pos + count + 1, 1);
                                    }
                                }
                                cursorX += width;
                                fitted = count - 1;
                                break fit;
                            }
                            cursorX -= wordWidth;
                            // Only the words before the overflowing one are written. A result of 0
                            // forces a line break and a retry.
                            fitted = length - remaining;
                            break fit;
                        }
                        remaining -= wordLength;
                        pos += wordLength;
                    }
                    fitted = length;
                } else {
                    // The line is already past its width, so nothing fits until a new line starts.
                    fitted = 0;
                }
            }
        }
        int width = startX + cursorX;
        if (fitted == 0) {
            if (!raw) {
                endLine();
            }
        } else {
            if (currentStyle != null && currentStyle.font != null) {
                updateLineHeight(Globals.fontHeight(currentStyle.font, bitmapFonts));
                alignment = currentStyle.alignment;
            }
            if (styled) {
                flushStyle();
            }
            // Raw text is written under a fixed tag rather than the caller's code.
            layoutOut.write(raw ? 85 : code);
            int size = Globals.encodeChars(chars, offset, raw ? length : fitted, scratch, 3, false);
            // Record layout after the tag: one byte of width capped at 255, a two-byte encoded
            // size, then the encoded chars from offset 3.
            scratch[0] = (byte) Globals.min(width, 255);
            Globals.writeShort((short) size, scratch, 1);
            layoutOut.write(scratch, 0, size + 3);
            offset += fitted;
        }
        if (fitted < length) {
            // The rest goes on with styled false. A break inside the retry calls endLine, which
            // writes the style again for the new line.
            writeText(code, chars, offset, length - fitted, false, raw);
        }
    }

    private int textWidth(char[] chars, int offset, int length) {
        // With no font every width is 0, so all text fits on the current line.
        if (currentStyle == null) {
            return 0;
        }
        if (currentStyle.font == null) {
            return 0;
        }
        return Globals.charsWidth(currentStyle.font, chars, offset, length, bitmapFonts);
    }

    /**
     * Writes the pending style change once per line.
     */
    private void flushStyle() throws IOException {
        // pendingStyle of -1 means no style. styleWritten limits the style to one write per line and is
        // cleared in endLine.
        if (pendingStyle != -1 && !styleWritten) {
            // Values up to 255 take one byte after their tag; larger ones take a short.
            if (pendingStyle <= 255) {
                layoutOut.write(89);
                layoutOut.writeByte(pendingStyle);
            } else {
                layoutOut.write(121);
                layoutOut.writeShort(pendingStyle);
            }
            styleWritten = true;
        }
    }

    private void updateLineHeight(int height) {
        // Line height only grows, so the tallest font used on a line sets it.
        if (lineHeights[currentLine] < height) {
            lineHeights[currentLine] = (short) height;
        }
    }

    /**
     * Closes the current line and starts a new one.
     */
    private void endLine() throws IOException {
        // An empty line is never closed, so repeated breaks add no blank lines.
        if (cursorX == 0) {
            return;
        }
        if (cursorX > longestLine) {
            longestLine = cursorX;
        }
        styleWritten = false;
        // The arrays grow while one slot is still free, because lineStarts[currentLine + 1] is
        // written after the increment below.
        if (currentLine == lineHeights.length - 1) {
            lineHeights = Globals.resizeShorts(lineHeights, currentLine + 10);
            lineOffsets = Globals.resizeShorts(lineOffsets, currentLine + 10);
            lineStarts = Globals.resizeInts(lineStarts, currentLine + 10);
            lineBottoms = Globals.resizeInts(lineBottoms, currentLine + 10);
        }
        // lineSpacing is added once to the height of every closed line.
        lineHeights[currentLine] += lineSpacing;
        switch (alignment) {
            case 0:
                lineOffsets[currentLine] = 0;
                break;
            case 1:
                // Line width 200 and text width 150 give 25 when centred; 327 gives 50 when right
                // aligned.
                lineOffsets[currentLine] = (short) (lineWidth - cursorX >> 1);
                break;
            case 2:
                lineOffsets[currentLine] = (short) (lineWidth - cursorX);
                break;
            // Any other alignment leaves the line's earlier offset as it is.
            default:
                break;
        }
        currentLine++;
        // The new line starts at the current size of layoutBuffer, and lineIndexOf searches these
        // values.
        lineStarts[currentLine] = layoutBuffer.size();
        cursorX = 0;
        flushStyle();
        if (layoutOut != null) {
            layoutOut.write(68);
            layoutOut.writeShort(lineBackground);
        }
    }

    /**
     * Finds the line shown at the given position, or -1.
     */
    public final int lineAtPosition(int position) {
        int y = Globals.toPageY(position);
        int top = 0;
        for (int line = 0; line <= currentLine; line++) {
            int bottom = lineBottoms[line];
            // Both ends are inclusive, so a y on a boundary belongs to the upper line.
            if (y >= top && y <= bottom) {
                return line;
            }
            top = bottom;
        }
        return -1;
    }

    /**
     * Finds the first visible anchor after the given map position, or -1.
     */
    public final int nextAnchor(int position, boolean wrap, boolean skipEarly) {
        if (anchorEnds == null) {
            return -1;
        }
        for (int index = 0; index < anchorCount; index++) {
            int anchor;
            // anchorPositions is kept in map order, so the first match is the nearest. skipEarly skips the
            // first skippedAnchors anchors. Anchors inside collapsed ranges are passed over.
            if ((anchor = anchorPositions[index]) > position && (!skipEarly || index >= skippedAnchors) && isRangeVisible(lineIndexOf(anchor))) {
                return anchor;
            }
        }
        if (wrap) {
            // The wrap search runs once from the top with wrap off, so it cannot recurse again.
            return nextAnchor(0, false, skipEarly);
        }
        return -1;
    }

    public final int anchorIndexOf(int position) {
        if (data != null && position >= 0 && position <= data.length) {
            // anchorPositions is searched as a sorted list of the first anchorCount entries. position may
            // equal data.length.
            return Globals.searchSorted(anchorPositions, anchorCount, position);
        }
        return -1;
    }

    /**
     * Finds the last visible anchor before the given map position, or -1.
     */
    public final int previousAnchor(int position, boolean wrap) {
        int index = this.anchorCount;
        while (--index >= 0) {
            int anchor;
            if ((anchor = anchorPositions[index]) < position && isRangeVisible(lineIndexOf(anchor))) {
                return anchor;
            }
        }
        if (wrap && data != null) {
            // The wrap search runs once from the end with wrap off.
            return previousAnchor(data.length, false);
        }
        return -1;
    }

    /**
     * Decodes the text stored at a text element, or returns null.
     */
    public final String getString(int address) {
        if (this.data != null && address >= 0 && address < this.data.length && (this.data[address] == 76 || this.data[address] == 87
                || this.data[address] == 94 || this.data[address] == 80 || this.data[address] == 109 || this.data[address] == 90)) {
            // Globals.charBuffer is shared, so decoding holds this object's lock.
            synchronized (this) {
                try {
                    Globals.$initclass();
                    char[] chars = Globals.charBuffer;
                    // Two-byte length at address + 1, encoded text from address + 3.
                    short length = Globals.readShort(this.data, address + 1);
                    Globals.$initclass();
                    return new String(chars, 0, Globals.decodeChars(this.data, address + 3, length, Globals.charBuffer, 0));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Reads the string values of the text element at the given address.
     *
     * @param address the element's position in the map.
     * @return the strings found, or <i>null</i> for other elements or any error.
     */
    public final String[] getStrings(int address) {
        if (address >= 0 && address < data.length) {
            if (data[address] == 76 ||
                    data[address] == 87 ||
                    data[address] == 94 ||
                    data[address] == 80 ||
                    data[address] == 109 ||
                    data[address] == 90) {
                synchronized(this) {
                    try {
                        return (String[])
                                Globals.collectText
                                (address,
                                 this,
                                 false,
                                 512,
                                 null,
                                 false,
                                 false, false).firstElement();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    /**
     *
     * Looks up a name in the page's anchorNameLines table.
     *
     * @param elementName the entry name.
     * @return the code, or -1 if not found.
     */
    public final int indexOfName(final String elementName) {
        if (elementName != null) {
            if (elementName.length() > 0 && anchorNames != null && anchorNameLines != null) {
                int i = 0;
                for (; i < anchorNames.length; ++i) {
                    // Returns the first match. anchorNames and anchorNameLines are parallel arrays.
                    if (anchorNames[i].equals(elementName)) {
                        return anchorNameLines[i];
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Searches the element at the given address and jumps to the line
     * holding the position found.
     *
     * @return true if a line was jumped to.
     */
    private boolean findText(final String searchText, int i, final boolean matchCase, boolean wholeWords) {
        if (searchText != null && searchText.length() > 0 && i >= 0 && i < data.length) {
            try {
                Object result;
                // When matchCase is false, the search text is lower-cased before the search.
                if ((result = Globals.collectText(i, this, true, 512, matchCase ? searchText : Globals.toLower(searchText), matchCase, wholeWords, false).firstElement()) instanceof String) {
                    int position = Globals.parseInt((String) result, 0);
                    i = -1;
                    for (int line = 0; line < lineStarts.length - 1; line++) {
                        // A line matches when its start equals the position, or when the position
                        // lies between its neighbours' starts.
                        if (lineStarts[line] == position || (lineStarts[line > 1 ? line - 1 : 0] < position
                                && lineStarts[line < lineStarts.length - 2 ? line + 1 : lineStarts.length - 1] > position)) {
                            i = line;
                            break;
                        }
                    }
                    if (i >= 0) {
                        page.goToLine(i);
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every path, including success and exceptions, so the busy state is
                // always cleared.
                this.page.setBusy(false);
            }
        }
        return false;
    }

    public final int getByte(int index) {
        if (data != null && index >= 0 && index < data.length) {
            // Bytes come back sign-extended, from -128 to 127.
            return (data[index]);
        }
        return -1;
    }

    /**
     *
     * Finds the line whose map data holds the given offset.
     *
     * @param position offset in the map.
     * @return a valid line index.
     *
     */
    public final int lineIndexOf(int position) {
        int min = 0;
        int max = currentLine;
        // Binary search over line starts 0..currentLine. The result always stays in that range,
        // and with currentLine 0 it is 0.
        for (int k = (min + max) >> 1; max - min > 1; k = (min + max) >> 1) {
            if (lineStarts[k] < position) {
                min = k;
            } else {
                max = k;
            }
        }
        // An offset equal to a line start resolves to min, not max.
        return (lineStarts[max] < position)
                ? max
                : min;
    }
    /**
     *
     * Appends a name=value pair to the attribute list.
     *
     */
    private void appendAttribute(final String name, final String value) {
        if (name != null && value != null && value.length() != 0) {
            // The whole list is rebuilt on each call. Pairs are NUL separated, and empty or null
            // values are never added.
            StringBuffer attrib = new StringBuffer(0);
            if (requestParams != null) {
                attrib.append(requestParams).append((char) 0);
            }
            requestParams = attrib.append(name).append("=").append(value).toString();
        }
    }

    /**
     *
     * Appends a key=value pair to the attribute list.
     *
     */
    private void setAttribute(final char key, final String value) {
        if (value != null && value.length() != 0) {
            StringBuffer attrib = new StringBuffer(0);
            if (requestParams != null) {
                attrib.append(requestParams).append((char) 0);
            }
            requestParams = attrib.append(key).append("=").append(value).toString();
        }
    }

    /**
     *
     * Appends a name=value pair whose value is the system property named property.
     *
     */
    private void appendPropertyAttribute(final String name, final String property) {
        String propertyValue = Globals.getProperty(property);
        if (propertyValue != null && propertyValue.length() != 0) {
            appendAttribute(name, propertyValue);
        }
    }

    /**
     *
     * Appends a key=value pair whose value is the system property named property.
     *
     */
    private void setPropertyAttribute(final char key, final String property) {
        String propertyValue = Globals.getProperty(property);
        if (propertyValue != null && propertyValue.length() != 0) {
            setAttribute(key, propertyValue);
        }
    }

    /**
     * Bytes written through the stream interface are discarded.
     */
    public final void write(int c) {
    }

    /**
     * Finds the collapsible range holding the given line, or -1.
     */
    private int findRange(int line) {
        for (int i = 0; i < rangeCount; i++) {
            // Bounds are inclusive, and the first matching range wins.
            if (line >= rangeFirstLines[i] && line <= rangeLastLines[i]) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isRangeVisible(int line) {
        int range = findRange(line);
        if (range == -1) {
            // Lines outside any range are always visible.
            return true;
        }
        return rangeExpanded[range];
    }
    /**
     *
     * Expands or collapses the range holding the given line.
     *
     * @param expanded <i>true</i> for expanded, <i>false</i> for collapsed.
     */
    public final void setRangeVisible(int line, boolean expanded) {
        int range = findRange(line);
        if (range == -1) {
            return;
        }
        if (rangeExpanded[range] == expanded) {
            return;
        }
        rangeExpanded[range] = expanded;
        // Shift the end positions of all lines down to the last one.
        int end = rangeLastLines[range];
        int shift = 0;
        // Example: range lines 2..4 with heights 10, 12, 8 collapsing. Lines 2, 3 and 4 lose 10,
        // 22 and 30, and every later line loses 30, so the collapsed lines take no height.
        for (int i = rangeFirstLines[range]; i <= currentLine; i++) {
            if (i <= end) {
                shift +=
                        expanded
                        ? lineHeights[i]
                        : -lineHeights[i];
            }
            lineBottoms[i] += shift;
        }
        bufferLength = lineBottoms[currentLine];
        // If the whole page now fits in the view, the scroll goes back to the top.
        if (bufferLength <= page.viewHeight) {
            page.scrollY = 0;
        }
        controller.repaint();
    }

    public final boolean isFinished() {
        return finished;
    }

    public static void initStatics() {
        confirmReload = false;
        sharedConnection = null;
        sharedInput = null;
        pendingProfile = null;
    }

    /**
     * Runs the static initialisation once, waiting while another thread runs it.
     */
    public static void initClass() {
        try {
            // States: 0 not run, 1 running, 2 done, 3 failed.
            if (initState == 2) {
                return;
            }
            // The thread running the initialisation returns at once, so a call made from inside it
            // does not wait on itself.
            if (initThread == Thread.currentThread()) {
                return;
            }
            Class cls = Class.forName("app.browser.PageWriter");
            synchronized (cls) {
                // Other threads wait on the class monitor until the running thread sets 2 or 3 and
                // notifies.
                while (initState == 1) {
                    try {
                        cls.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (initState == 2) {
                return;
            }
            if (initState == 3) {
                // A failed initialisation is never retried. Only resetStatics, which sets
                // initState to 0, allows another run.
                throw new Exception();
            }
            initState = 1;
            initThread = Thread.currentThread();
            try {
                initStatics();
            } catch (Exception ex) {
                initState = 3;
                ex.printStackTrace();
            }
            if (initState == 3) {
                // Waiters are woken on failure too, and then see state 3.
                synchronized (cls) {
                    initThread = null;
                    cls.notifyAll();
                }
                throw new RuntimeException();
            }
            synchronized (cls) {
                initState = 2;
                cls.notifyAll();
            }
            CommandRouter.classInitialized(0x26, 0x12, 1);
            initThread = null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    /**
     * Reset static fields.
     */
    public static void resetStatics() {
        debugMode = false;
        confirmReload = false;
        sharedConnection = null;
        sharedInput = null;
        isNetworkError = false;
        pending = false;
        busy = false;
        editedProfileIndex = 0;
        defaultUrl = null;
        pendingProfile = null;
        // Returning to state 0 makes the next initClass run the initialisation again.
        initState = 0;
        initThread = null;
    }

    /**
     * Throws any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast to T lets checked throwables pass without a throws clause. The return
        // type lets callers write "throw rethrow$(...)".
        throw (T) thrown;
    }
}
