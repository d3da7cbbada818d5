package app.browser;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class PageWriter extends OutputStream implements Runnable {

    public ByteArrayOutputStream buffer;
    public String label;
    public int cursor;
    public int bytesRead;
    public int bytesWritten;
    public boolean ready;
    boolean cancelled;
    boolean cancelled2;
    public boolean secure;
    public boolean connected2;
    public boolean changed;
    public boolean active;
    public boolean ready2;
    public boolean closed2;
    public boolean aborted3;
    public static boolean debugMode;
    public boolean verbose;
    public static boolean verbose2;
    private BrowserCanvas session;
    public PageOwner session2;
    private HttpConnection httpConnection;
    private StreamConnection connection;
    /**
     * This is static, so all writers share one kept-open connection.
     */
    private static HttpConnection sharedConnection; // kept open between requests
    private static DataInputStream input; // input of the kept-open connection
    private InputStream input2;
    private DataOutputStream output;
    private InflateStream cacheEntry;
    private int byteCount;
    private int height;
    public int bufferLength;
    public byte[] data;
    public short[] commandIds;
    public short[] flags2;
    public int[] cumulative;
    private boolean[] flagsSet;
    public int[] widths;
    private int[] flags3;
    public short selectedIndex;
    private ByteArrayOutputStream buffer2;
    private int imageCount;
    public Image[] images;
    private int[] bufferInts;
    public PageItem2[] sprites;
    private int lastFrame2;
    private PageItem2 currentCell;
    private short lastKey;
    private int cursorX;
    private short checksum;
    private short[] codes;
    public int[] buffer4;
    public int[] positions;
    public short[] attributes;
    private int cursor3;
    private byte[] scratch;
    public Object[] args;
    private String title;
    private int currentColor;
    public int imageIndex2;
    private long startTime;
    public boolean flushed2;
    private short anchorIndex;
    public boolean hasError;
    public int clientLevel;
    public int fontSize;
    public int colorDepth;
    public boolean active2;
    public boolean dirty;
    public boolean compressed;
    private boolean drawn;
    public boolean focused;
    public boolean enabled;
    public boolean flipped;
    public boolean mirrored;
    public ActionCommand activePanel; // left soft key command
    public ActionCommand commandRight; // right soft key command
    public byte commandType;
    public boolean initialized;
    private int baseLine;
    public int longestLine;
    private int mode;
    private PageItem currentItem;
    private int flags;
    private int offset;
    public int phase;
    private int imageIndex;
    private boolean initialized2;
    private Vector items2;
    public int checksum2;
    private String message;
    private byte[] buffer3;
    private boolean aborted2;
    private boolean finished;
    public boolean aborted;
    public boolean done;
    public String contentType;
    public String lastTag;
    public String encoding2;
    /**
     * These are static and shared across writers, and they are read by page 61450.
     */
    public static int cacheKey;
    public static String defaultUrl;
    public static String[] cachedNames;
    public int hourOffset;
    public int bytesSent;

    /**
     * Loads the page for the current URL; internal page ids build their
     * menus and forms in place, anything else is read as a resource.
     */
    public final void execute(boolean paramFlushAfterLoad) {
        // This is stored before any page is built so that later steps can read it.
        this.flushed2 = paramFlushAfterLoad;
        String str = getUrl();
        // A null or empty URL falls back to the default page.
        if (str == null || str.length() == 0) {
            str = AppState.defaultPageUrl;
        }
        int pageId = AppState.pageIdOf(str);
        // pageId is not recomputed after this swap, so the home page branch still runs. The
        // swapped URL only matters where str is read later.
        if (pageId == 65 && AppState.startPageOverride)
            str = AppState.defaultPageUrl;
        PageOwner owner = session.pages[session2.slot];
        // The first set flag wins, in the fixed order cancelled, cancelled2, secure, connected2,
        // active, which gives 0 to 4. It stays -1 when there is no owner page or no writer. Pages
        // 61456 and 17456 set cancelled2 and active on their own writer, so pages opened from them
        // get type 1 or 4.
        int formType = -1;
        if (owner != null && owner.writer != null) {
            if (owner.writer.cancelled)
                formType = 0;
            else if (owner.writer.cancelled2)
                formType = 1;
            else if (owner.writer.secure)
                formType = 2;
            else if (owner.writer.connected2)
                formType = 3;
            else if (owner.writer.active)
                formType = 4;
        }
        // form is only set for type 2 or 3 and stays null otherwise. Pages 257 and 276 read its
        // fields, so they must only be opened from a page whose writer has secure or connected2
        // set.
        Command form = null;
        if (formType == 2) {
            AppState.loadPrimaryForm();
            form = AppState.primaryForm;
        } else if (formType == 3) {
            AppState.loadSecondaryForm();
            form = AppState.secondaryForm;
        }
        // The expiry check runs after the loads above, so a form that was just loaded and has
        // expired is reset too.
        if (AppState.primaryForm != null) {
            if (AppState.primaryForm.expired)
                AppState.resetPrimaryForm();
        }

        // fill the form cache of this page owner once
        if (AppState.formCachingAllowed && AppState.formCachingEnabled && !session2.noCache && session2.formCache == null) {
            session2.formCache = new Hashtable(0);
            session2.formKeys = new String[100];
            initialized2 = true;

            int originalPhase = this.phase;
            showPage(AppState.primaryForm, false);
            buildHistoryPage();
            showSettingsForm();
            this.phase = originalPhase;
            initialized2 = false;
        }
        // The cache is dropped whole once it passes 100 entries, which keeps memory bounded. The
        // key array allocated above holds 100 slots.
        if (session2.formCache != null && session2.formCache.size() > 100) {
            session2.formCache.clear();
        }
        // pageIdOf gives -1 for anything that is not an internal page. Thread priority 10 is the
        // highest Java allows. The method returns before session2.finished is touched.
        if (pageId == -1) { // not an internal page: load it in the background
            Thread thread = AppState.startThread(this);
            thread.setPriority(10);
            return;
        }
        // Everything from here on builds the page on the calling thread.
        session2.finished = false;
        try {
            active2 = true;
            this.initialized = false;
            // focusIndex stays -1 and readOnly stays false when there is no current page or
            // writer. Many menu items below treat -1 as "nothing focused".
            int focusIndex = -1;
            boolean readOnly = false;
            if (session.currentPage != null && session.currentPage.writer != null) {
                focusIndex = session.currentPage.writer.itemIndexAt(session.currentPage.focus);
                readOnly = session.isReadOnly();
            }
            Form2 wmlForm;
            if (pageId == 65) {
                wmlForm = buildHomePage();
            } else if (pageId == 256) {
                clearCache();
                writeMenuHeader();
                writeMenuItem(292, 525, false);
                writeMenuItem(272, 146, false);
                writeMenuItem(273, 147, false);
                writeMenuItem(274, 148, false);
                writeMenuItem(275, 37, false);
                writeLineBreak();
                if (AppState.deviceClass == 3)
                    writeMenuItem(28026, 164, false);
                writeMenuItem(522, 10, false);
                wmlForm = finishPage();
            } else if (pageId == 292) {
                clearCache();
                writeMenuItem(81, 43, false);
                writeLineBreak();
                writeMenuItem(98, 7, false);
                writeMenuItem(65, 50, false);
                writeMenuItem(87, 17, false);
                writeMenuItem(61440, 491, false);
                writeMenuItem(26221, 161, false);
                wmlForm = finishPage();
            } else if (pageId == 272) {
                // The previous state is kept before forcing the indicator on. A repaint is only
                // requested when it was not already shown.
                BrowserCanvas.progressWasShown = BrowserCanvas.progressShown;
                if (!BrowserCanvas.progressShown) {
                    BrowserCanvas.progressShown = true;
                    session.repaint();
                }

                clearCache();
                // With no page list, or fewer than two pages, the per-page items are disabled.
                boolean singlePage = session.pages == null || session.pages.length < 2;
                if (session.imagesEnabled && session.canSaveImages()) {
                    if (!BrowserCanvas.advancedMode || !BrowserCanvas.historyEnabled) {
                        writeMenuItem(61488, 374, false);
                        writeLineBreak();
                    }
                }

                // The open item is disabled when there is no page list or the limit of open pages
                // is reached.
                boolean pagesFull = false;
                if (session.pages == null)
                    pagesFull = true;
                else if (session.pages.length >= AppState.maxOpenPages)
                    pagesFull = true;
                writeMenuItem(30574, 149, pagesFull);
                writeMenuItem(30563, 150, singlePage);
                writeMenuItem(30579, 151, singlePage);
                writeLineBreak();
                writeMenuItem(30561, 152, singlePage);
                writeLineBreak();
                writeMenuItem(30576, 153, false);
                Vector pageImages = session.imagesOf(session.currentPage);
                // The second operand only matters when the first is true, and the list is then
                // null or empty, so its left half is false. The whole flag reduces to "no images
                // on the page and images are turned off". An empty list with images enabled leaves
                // the item enabled.
                writeMenuItem(30568, 154,
                        (pageImages == null || pageImages.isEmpty())
                        && (pageImages != null && !pageImages.isEmpty() || !session.imagesEnabled));
                wmlForm = finishPage();
            } else if (pageId == 273) {
                clearCache();
                writeMenuItem(83, 33, !session.currentPage.hasPrevious());
                writeMenuItem(82, 4, !session.currentPage.hasNext());
                writeLineBreak();
                if (session.currentPage != null && session.currentPage.writer != null
                        && !session.currentPage.writer.isInternal()) {
                    writeMenuItem(84, 5, false);
                    writeMenuItem(28786, 155, false);
                    writeMenuItem(77, 49, false);
                    writeLineBreak();
                }
                writeMenuItem(57600, 510, false);
                writeMenuItem(57601, 511, false);
                wmlForm = finishPage();
            } else if (pageId == 274) {
                clearCache();
                boolean hasWriter = session.currentPage != null
                        && session.currentPage.writer != null;
                clearCache();
                writeMenuItem(288, 156, false);
                writeMenuItem(289, 157, false);
                writeLineBreak();
                writeMenuItem(29556, 158, false);
                writeLineBreak();
                if (hasWriter && !session.currentPage.writer.isInternal()) {
                    writeMenuItem(90, 8, false);
                    writeLineBreak();
                }

                boolean hasData;
                // Saved data counts only when advanced mode or bookmarks are on and the current
                // writer's buffer holds at least one byte.
                if (BrowserCanvas.advancedMode || AppState.bookmarksEnabled) {
                    hasData = hasWriter && session.currentPage.writer.buffer != null
                        && session.currentPage.writer.buffer.size() > 0;
                } else {
                    hasData = false;
                }
                writeMenuItem(29552, 159, !hasData);
                writeMenuItem(27760, 160, false);
                wmlForm = finishPage();
            } else if (pageId == 288) {
                clearCache();
                writeMenuItem(17457, 171, false);
                writeMenuItem(53263, 482, false);
                writeMenuItem(25202, 172, false);
                if (AppState.extendedMenu)
                    writeMenuItem(25452, 173, false);
                writeLineBreak();
                writeMenuItem(28535, 174, false);
                writeMenuItem(22391, 456, false);
                writeLineBreak();
                // The add item is disabled when the pending name or value is empty, or when the
                // name is already known.
                boolean noEntry = false;
                if (AppState.pendingName.length() != 0
                        && AppState.pendingValue.length() != 0) {
                    if (AppState.isKnownEntry(AppState.pendingName))
                        noEntry = true;
                } else {
                    noEntry = true;
                }
                writeMenuItem(27698, 175, noEntry);
                if (session.currentPage != null
                        && session.currentPage.writer != null
                        && !session.currentPage.writer.isInternal())
                    writeMenuItem(30562, 176, false);
                wmlForm = finishPage();
            } else if (pageId == 289) {
                clearCache();
                writeMenuItem(29809, 177, false);
                writeMenuItem(29808, 178, false);
                writeLineBreak();
                boolean noSelection = false;
                // The item is disabled with no selection, or when the index is past the end of the
                // current writer's bufferInts.
                if (AppState.selectedPageIndex == -1
                        || AppState.selectedPageIndex >= session.currentPage.writer.bufferInts.length)
                    noSelection = true;
                writeMenuItem(28784, 179, noSelection);
                writeMenuItem(28769, 180, false);
                wmlForm = finishPage();
            } else if (pageId == 262) {
                clearCache();
                writeMenuItem(53248, 159, !session.currentPage.infoEnabled);
                writeMenuItem(53249, 185, false);
                writeLineBreak();
                writeMenuItem(299, 16, false);
                writeMenuItem(53251, 531, false);
                writeLineBreak();
                writeMenuItem(53252, 559, false);
                wmlForm = finishPage();
            } else if (pageId == 299) {
                clearCache();
                writeMenuItem(53274, 177, false);
                writeMenuItem(53275, 178, false);
                wmlForm = finishPage();
            } else if (pageId == 21325) {
                clearCache();
                writeMenuItem(290, 165, false);
                writeMenuItem(29518, 147, false);
                writeMenuItem(29520, 166, false);
                writeMenuItem(29512, 30, false);
                writeMenuItem(29509, 168, false);
                writeMenuItem(29524, 169, false);
                writeMenuItem(29508, 170, false);
                writeLineBreak();
                writeMenuItem(57344, 494, false);
                wmlForm = finishPage();
            } else if (pageId == 257) {
                // menu for the form on the current page
                clearCache();
                writeMenuHeader();
                if (form.isSimple) {
                    writeMenuItem(25168, 181, false);
                } else {
                    boolean disabled = false;
                    // The first item counts as "at start" only when mode is not exactly one
                    // character long.
                    boolean atStart = form.mode.length() != 1
                            && focusIndex == 0;
                    if (focusIndex == -1 || atStart)
                        disabled = true;
                    writeMenuItem(61488, 455, disabled);
                }
                writeLineBreak();
                // Type 2 uses the primary form ids. Any other type uses the secondary ones.
                writeMenuItem(formType == 2 ? 101 : 53266, formType == 2 ? 48 : 143,
                        false);
                if (formType == 2) {
                    // Unlike page 288, this only checks that name and value are non-empty, not
                    // whether the name is already known.
                    boolean noEntry = false;
                    if (AppState.pendingName.length() != 0
                            && AppState.pendingValue.length() != 0) {
                        noEntry = false;
                    } else {
                        noEntry = true;
                    }

                    writeMenuItem(27698, 182, noEntry);
                }
                writeMenuItem(formType == 2 ? 153 : 53267, 183, false);
                writeLineBreak();
                writeMenuItem(276, 37, false);
                wmlForm = finishPage();
            } else if (pageId == 297 && session.history != null) {
                clearCache();
                writeMenuItem(300, 455, false);
                writeLineBreak();
                // The item stays enabled when the focused link starts with "opr" or the history
                // has entries. linkUrlAt is called twice, once for the null test and once for the
                // prefix.
                boolean nothingToShow = false;
                if (session.currentPage.writer.linkUrlAt(session.currentPage.focus) != null
                        && session.currentPage.writer.linkUrlAt(session.currentPage.focus).startsWith("opr"))
                    nothingToShow = false;
                else if (!session.history.entries.isEmpty())
                    nothingToShow = false;
                else
                    nothingToShow = true;
                writeMenuItem(525, 15, nothingToShow);
                wmlForm = finishPage();
            } else if (pageId == 300) {
                clearCache();
                String url = AppState.getCurrentUrl(false);
                String oprUrl = null;
                // The item is enabled only when the current URL starts with "opr".
                if (url != null
                        && url.startsWith("opr"))
                    oprUrl = url;
                writeMenuItem(61488, 527, oprUrl == null);
                writeLineBreak();
                writeMenuItem(61491, 529, false);
                writeMenuItem(61492, 535, false);
                wmlForm = finishPage();
            } else if (pageId == 298) {
                clearCache();
                if (AppState.extendedMenu)
                    writeMenuItem(53273, 173, false);
                writeLineBreak();
                // savedSize is -1 when there is no current writer, and that disables the item.
                session.savedSize = session.currentPage != null
                         && session.currentPage.writer != null
                         ? session.currentPage.writer.bytesWritten
                         : -1;
                writeMenuItem(524, 15, session.savedSize == -1);
                wmlForm = finishPage();
            } else if (pageId == 275) {
                clearCache();
                writeMenuItem(29810, 162, false);
                writeLineBreak();
                writeMenuItem(25443, 163, false);
                if (BrowserCanvas.historyEnabled)
                    writeMenuItem(53269, 578, false);
                writeLineBreak();
                writeMenuItem(21325, 9, false);
                writeLineBreak();
                writeMenuItem(74, 36, false);
                wmlForm = finishPage();
            } else if (pageId == 276) {
                clearCache();
                boolean atStart = form.mode.length() != 1
                    && focusIndex == 0;
                // Here && binds tighter than ||, so the next two items read "no focus, or (first
                // item and not locked)". With focusIndex 0, a mode two characters long and locked
                // set, this item is disabled and the next two stay enabled.
                writeMenuItem(formType == 2 ? 102 : 53268, 16, focusIndex == -1
                        || atStart || form.locked);
                writeMenuItem(25197, 184, focusIndex == -1
                        || atStart && !form.locked);
                writeMenuItem(100, 15, focusIndex == -1
                        || atStart && !form.locked);
                writeLineBreak();
                // The item is disabled when the form has no values or an empty list.
                writeMenuItem(25954, 185, form.values == null
                        || form.values.isEmpty());
                if (formType == 2)
                    writeMenuItem(26977, 447, false);
                writeMenuItem(26978, 448, false);
                writeLineBreak();
                writeMenuItem(25203, 187, false);
                wmlForm = finishPage();
            } else if (pageId == 258) {
                clearCache();
                writeMenuHeader();
                if (!readOnly) {
                    AppState.saveTarget.path = AppState.getCurrentUrl(false);
                    if (AppState.saveTarget.path != null) {
                        if (AppState.saveTarget.path.equals("http://"))
                            AppState.saveTarget.path = "";
                    } else {
                        AppState.saveTarget.path = "";
                    }
                    // Target types 4 and 5 get an extra item before the media items.
                    if (AppState.saveTarget.getType() == 5
                            || AppState.saveTarget.getType() == 4) {
                        writeMenuItem(26160, 320, false);
                        writeLineBreak();
                    }
                    int typeText = -1;
                    // Each group of media types maps to one text id. Types 3 and 9 also add their
                    // own extra item. Unlisted types add nothing.
                    switch (session.currentPage.mediaType) {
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
                        if (session.currentPage.mediaData != null
                                && session.currentPage.mediaData.length >= 0) {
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
                        writeLineBreak();
                    }
                } else {
                    // In read-only mode the URL goes to the upload target and the save target is
                    // left as it was.
                    AppState.uploadTarget.path = AppState.getCurrentUrl(false);
                    if (AppState.uploadTarget.path != null) {
                        if (AppState.uploadTarget.path.equals("http://"))
                            AppState.uploadTarget.path = "";
                    } else {
                        AppState.uploadTarget.path = "";
                    }
                }

                if (!readOnly) {
                    writeMenuItem(277, 328, false);
                }
                writeMenuItem(278, 329, false);
                writeLineBreak();
                writeMenuItem(279, 455, false);
                writeMenuItem(291, 147, false);
                writeMenuItem(280, 187, false);
                wmlForm = finishPage();
            } else if (pageId == 279) {
                clearCache();
                String path;
                if (!readOnly) {
                    // The chained assignment updates the target and the local copy together. Only
                    // the local copy is normalised below.
                    path = AppState.saveTarget.path = AppState.getCurrentUrl(false);
                } else {
                    path = AppState.uploadTarget.path = AppState.getCurrentUrl(false);
                }
                if (path == null || path.equals("http://"))
                    path = "";

                // The path is lowercased before the extension check, and the item is disabled
                // unless the extension is known.
                writeMenuItem(61488, 527, !FileUtil.isKnownExtension(path.toLowerCase()));
                writeLineBreak();
                writeMenuItem(61489, 528, false);
                writeMenuItem(61490, 316, false);
                writeLineBreak();
                writeMenuItem(61491, 529, false);
                writeMenuItem(61492, 535, false);
                wmlForm = finishPage();
            } else if (pageId == 280) {
                clearCache();
                writeMenuItem(53253, 541, false);
                writeMenuItem(53254, 542, false);
                writeMenuItem(53255, 543, false);
                if (readOnly) {
                    writeMenuItem(53256, 544, false);
                }
                writeMenuItem(53257, 545, false);
                writeLineBreak();
                writeMenuItem(53258, 529, false);
                wmlForm = finishPage();
            } else if (pageId == 291) {
                clearCache();
                String prefix = getHostPrefix(readOnly);
                writeMenuItem(24890, 522, false);
                writeMenuItem(57602, 523, false);
                writeMenuItem(57603, 524, false);
                if (!readOnly) {
                    writeMenuItem(24888, 175, !FileUtil.isValidPath(prefix));
                }
                // Storage modes 1 and 4 do not get this item.
                if (!readOnly
                        && AppState.storageMode != 1
                        && AppState.storageMode != 4) {
                    writeMenuItem(24886, 337, false);
                }
                writeLineBreak();
                if (readOnly) {
                    writeMenuItem(26221, 161, false);
                } else {
                    writeMenuItem(61455, 491, false);
                }
                if (readOnly) {
                    writeLineBreak();
                    writeMenuItem(61444, 5, false);
                    // The item is disabled until the upload target has a file.
                    writeMenuItem(61445, 493, !AppState.uploadTarget.hasFile());
                }
                wmlForm = finishPage();
            } else if (pageId == 295) {
                clearCache();
                AppState.uploadTarget.path = AppState.getCurrentUrl(false);
                writeItemOptions(focusIndex);
                wmlForm = finishPage();
            } else if (pageId == 294) {
                clearCache();
                if (readOnly) {
                    AppState.uploadTarget.path = AppState.getCurrentUrl(false);
                } else {
                    AppState.saveTarget.path = AppState.getCurrentUrl(false);
                }
                if (!readOnly) {
                    writeSizeItems();
                }
                writeLineBreak();
                applyMenuState(readOnly);
                wmlForm = finishPage();
            } else if (pageId == 277) {
                clearCache();
                if (!readOnly) {
                    writeSizeItems();
                }
                wmlForm = finishPage();
            } else if (pageId == 278) {
                clearCache();
                applyMenuState(readOnly);
                wmlForm = finishPage();
            } else if (pageId == 293) {
                clearCache();
                String prefix = getHostPrefix(readOnly);
                writeMenuItem(53260, 555, !FileUtil.isValidPath(prefix));
                writeMenuItem(53261, 556, !FileUtil.isValidPath(prefix));
                wmlForm = finishPage();
            } else if (pageId == 259) {
                clearCache();
                writeMenuHeader();
                // entryCount is -1 when there is no entry list, which disables the item below.
                int entryCount = -1;
                if (AppState.entries != null)
                    entryCount = AppState.entries.size();
                Vector pageImages = session.imagesOf(session.currentPage);
                writeMenuItem(30568, 154,
                        (pageImages == null || pageImages.isEmpty())
                        && (pageImages != null && !pageImages.isEmpty() || !session.imagesEnabled));
                if (BrowserCanvas.historyEnabled)
                    writeMenuItem(53269, 578, false);
                writeLineBreak();
                // The item is disabled with no focus, no entries, or focus past the last entry.
                // With 3 entries, a focus of 3 is disabled.
                writeMenuItem(22372, 15, focusIndex == -1 || entryCount < 1
                        || focusIndex >= entryCount);
                writeMenuItem(515, 46, false);
                wmlForm = finishPage();
            } else if (pageId == 260) {
                clearCache();
                writeMenuHeader();
                writeMenuItem(17457, 171, false);
                writeMenuItem(25202, 172, false);
                wmlForm = finishPage();
            } else if (pageId == 261) {
                clearCache();
                writeMenuHeader();
                writeMenuItem(17464, 171, false);
                writeMenuItem(17468, 172, false);
                writeMenuItem(17469, 474, false);
                writeLineBreak();
                writeMenuItem(17465, 482, false);
                writeMenuItem(17466, 483, false);
                boolean noSaved = false;
                // A null list and an empty list both disable the item.
                if (Settings2.savedItems == null || Settings2.savedItems.isEmpty())
                    noSaved = true;
                writeMenuItem(17467, 484, noSaved);
                writeLineBreak();
                writeMenuItem(17459, 346, false);
                boolean noRecent = false;
                if (Settings2.recentItems == null || Settings2.recentItems.isEmpty())
                    noRecent = true;
                writeMenuItem(17460, 27, noRecent);
                wmlForm = finishPage();
            } else if (pageId == 61447) {
                clearCache();
                writeMenuHeader();
                writeItemOptions(focusIndex);
                wmlForm = finishPage();
            } else if (pageId == 592) {
                beginPage(0);
                this.drawn = true;
                this.focused = true;
                activePanel = AppState.backCommand;
                commandRight = BrowserCanvas.okCommand;
                writeByte(AppState.colors[7]);

                // Without prompt text, two commands are written in place of the label and its
                // command.
                if (session.promptText != null) {
                    writeLabel(session.promptText, 6);
                    writeCommand(66);
                } else {
                    writeCommand(86);
                    writeCommand(86);
                }

                writeByte(15132390);
                if (session.promptDetail != null)
                    writeLabel(session.promptDetail, 3);
                wmlForm = finishPage();
            } else if (pageId == 25207) {
                this.phase = 2;
                writeKeyValue(AppState.title, null);
                wmlForm = finishPage();
            } else {
                // Every page from here on is marked focused before it is built.
                this.focused = true;
                if (pageId == 114) {
                    wmlForm = showSettingsForm();
                } else if (pageId == 89) {
                    activePanel = BrowserCanvas.closeCommand;
                    commandRight = BrowserCanvas.okCommand;
                    writeKeyValue(AppState.getText(2), null);
                    writeCommand(66);
                    // The image is only written on displays with more than two colours.
                    if (session.display.numColors() > 2)
                        writeImageData(AppState
                                .resourceData((byte) 5), 98, 24, 1);
                    writeCommand(66);
                    writeCommand(86);
                    writeLabel(AppState.getVersion(false), 0);
                    writeCommand(66);
                    writeCommand(86);
                    writeLabel("Copyright (c) 2005-2006 ", 0);
                    writeEntry("http://www.browser.example/", "Example Software ");
                    writeLabel(". All rights reserved.", 0);
                    writeCommand(66);
                    writeCommand(86);
                    writeEntry("server:license", AppState.getText(131));
                    writeCommand(86);
                    writeCommand(66);
                    writeLabel(AppState.getText(418), 0);
                    String link = AppState.decodeText(AppState.aboutData, 136, 74, true);
                    String linkText = AppState.decodeText(AppState.aboutData, 210, 5, true);
                    writeEntry(link, linkText);
                    writeCommand(66);
                    writeLabel(AppState.getText(419), 0);
                    writeEntry(AppState.decodeText(AppState.aboutData, 72, 30, true),
                            AppState.getText(420));
                    writeCommand(66);
                    writeEntry(AppState.decodeText(AppState.aboutData, 41, 31, true),
                            AppState.getText(421));
                    wmlForm = finishPage();
                } else if (pageId == 88) {
                    activePanel = AppState.sendCommand;
                    commandRight = BrowserCanvas.okCommand;
                    String query = AppState.encodeText(getPath(), true,
                            false);
                    // A path with a query means the form was submitted. The number is taken from
                    // "t" and the page goes back rather than showing a form.
                    if (query != null) {
                        session.smsNumber = getQueryParam(query, "t");
                        session.smsMessage = null;
                        session2.goBack(false);
                        // The confirmation page opens only for a number longer than two
                        // characters.
                        if (session.smsNumber != null
                                && session.smsNumber.length() > 2)
                            session2.open(AppState.internalUrl(517), false, true, AppState.internalUrl(517), null);
                        // A null form tells processResponse there is nothing new to show.
                        wmlForm = null;
                    } else {
                        beginForm(111, 88);
                        StringBuffer stringbuffer = new StringBuffer(0);
                        writeLabel(AppState.getText(385), 0);
                        writeCommand(66);
                        writeLabel(stringbuffer.append(AppState.getText(114)).append(": ").toString(), 2);
                        writeOp(2, "t", AppState.trimText(session.smsNumber));
                        writeCommand(66);
                        stringbuffer.setLength(0);
                        writeLabel(stringbuffer.append(AppState.getText(384)).append(": ").toString(), 2);
                        writeOp(4, "_s_", AppState.trimText(session.smsText));
                        wmlForm = finishPage();
                    }
                } else if (pageId == 74) {
                    hasError = true;
                    clientLevel = AppState.colors[10];
                    this.fontSize = AppState.colors[12];
                    this.activePanel = BrowserCanvas.closeCommand;
                    this.commandRight = BrowserCanvas.okCommand;
                    writeKeyValue(AppState.getText(36), null);
                    this.mode = 4;
                    this.dirty = true;
                    writeEntry(AppState.internalUrl(75), AppState.getText(63));
                    writeCommand(66);
                    writeEntry(AppState.internalUrl(76), AppState.getText(30));
                    writeCommand(66);
                    if (AppState.helpUrl != null
                                && AppState.helpUrl.length() > 0) {
                        writeEntry(AppState.helpUrl, AppState.getText(19));
                        writeCommand(66);
                    }
                    if (AppState.feedbackUrl != null
                            && AppState.feedbackUrl.length() > 0) {
                        // Screen size, usage time, device class, platform, the encoded current
                        // URL, font size and storage mode are sent as query parameters.
                        StringBuffer feedback = new StringBuffer(AppState.feedbackUrl).append("?w=")
                                .append(BrowserCanvas.screenWidth())
                                .append("&h=")
                                .append(BrowserCanvas.screenHeight())
                                .append("&m=");
                        // The difference is stored back into usageTime, so each build of this page
                        // subtracts usageBase again.
                        AppState.usageTime = AppState.usageTime - AppState.usageBase;
                        feedback.append(AppState.usageTime).append("&ma=")
                                .append(AppState.deviceClass).append("&pl=")
                                .append(AppState.encodeText(AppState.platformName, true, true))
                                .append("&url=")
                                .append(AppState.encodeUrl(AppState.encodeText(session2.urlAt(session2.current), true, true), false))
                                .append("&mv=")
                                .append("v.2.06_20080406")
                                .append("&fs=").append(AppState.fontSize)
                                .append("&rs=").append(AppState.storageMode);
                        writeEntry(feedback.toString(), AppState.getText(84));
                        writeCommand(66);
                    }
                    if (AppState.smsEnabled) {
                        writeEntry(AppState.internalUrl(88), AppState.getText(383));
                        writeCommand(66);
                    }
                    writeEntry(AppState.internalUrl(89), AppState.getText(2));
                    wmlForm = finishPage();
                } else if (pageId == 75) {
                    activePanel = BrowserCanvas.closeCommand;
                    commandRight = BrowserCanvas.okCommand;
                    writeKeyValue(AppState.getText(63), null);
                    writeFooter();
                    wmlForm = finishPage();
                } else if (pageId == 76) {
                    wmlForm = buildHelpPage();
                } else if (pageId == 77) {
                    phase = 2;
                    activePanel = AppState.infoCommand;
                    commandRight = BrowserCanvas.okCommand;
                    writeKeyValue(AppState.getText(49), null);
                    writeLabeledSection(AppState.getText(129), null);
                    // The "<imgs>" prefix in front of the document URL selects the image listing.
                    writeEntry(new StringBuffer().append("<imgs>").append(session2.writer.getDocumentUrl()).toString(), AppState.getText(128));
                    writeLabeledSection(AppState.getText(78), null);
                    writeLabeled(AppState.getText(94), (String) session2.writer.args[1]);
                    writeLabel(new StringBuffer().append(AppState.getText(87)).append(": ").toString(), 1);
                    writeOp(0, "", lastTag = AppState.encodeUrl(session2.writer.getDocumentUrl(), false));
                    writeCommand(66);
                    writeLabel(new StringBuffer().append(AppState.getText(79)).append(": ").toString(), 1);
                    if ((byte[]) session2.writer.args[2] != null)
                        writeImageData((byte[]) session2.writer.args[2], 12, 12, 0);
                    else
                        writeLabel("-", 0);
                    writeCommand(66);
                    writeLabeled(AppState.getText(80), new StringBuffer()
                            .append(AppState.formatSize((long) session2.writer.byteCount)).append('/')
                            .append(AppState.formatSize((long) session2.writer.height)).toString());
                    writeLabeled(AppState.getText(81), new StringBuffer().append(session2.writer.args[7]).append("/").append(session2.writer.args[8]).toString());
                    PageWriter other = session.findWriter(session2, session2.writer.getUrl(), session2.writer.getDocumentUrl(), false);
                    // The chained assignments leave bytesWritten and contentType on this writer.
                    // They become -1 and "" when no matching writer exists or history is off.
                    writeLabeled(AppState.getText(577),
                            new StringBuffer().append(bytesWritten = other != null ? other.bytesWritten : -1).append("(").append(contentType = BrowserCanvas.historyEnabled && other != null ? other.contentType : "").append(")").toString());
                    // Hours and minutes are turned into milliseconds and added to the stored time.
                    // For example, 2 hours 30 minutes adds 7200000 + 1800000 = 9000000 ms.
                    if (BrowserCanvas.historyEnabled && session.history != null && contentType != null && contentType.length() > 0) {
                        long time = session.history.timeOf(contentType);
                        writeLabeled(AppState.getText(282), AppState.formatDate(time + AppState.timezoneHours * 3600000 + AppState.timezoneMinutes * 60000, true));
                    }
                    writeLabeledSection(AppState.getText(82), null);
                    writeLabeled(AppState.getText(83), AppState.getText(12));
                    wmlForm = finishPage();
                } else if (pageId == 97) {
                    // Pending form data is dropped first, so the form is shown without it.
                    AppState.pendingFormData = null;
                    wmlForm = showPage(AppState.primaryForm, false);
                } else if (pageId == 98) {
                    // restore is set before the form is shown so that showing it can see the flag.
                    AppState.primaryForm.restore = true;
                    wmlForm = showPage(AppState.primaryForm, true);
                } else if (pageId == 90) {
                    wmlForm = submitForm(AppState.primaryForm,
                            session2.writer.args, -1);
                } else if (pageId == 101) {
                    Object[] params = null;
                    // Stored form values are used only when the owner still has a writer.
                    if (session2.writer != null && session2.formValues != null) {
                        params = session2.formValues;
                    }
                    wmlForm = submitForm(AppState.primaryForm, params, -1);
                } else if (pageId == 102 || pageId == 53268) {
                    Command cmd = pageId == 102
                            ? AppState.primaryForm : AppState.secondaryForm;
                    Object params[] = null;
                    // The field is looked up and its type resolved only while type is still -1.
                    // Once it is known, params stays null on every later call.
                    if (cmd.type == -1) {
                        params = cmd.fieldAt(focusIndex);
                        cmd.type = AppState.formTypeOf(params);
                        if (pageId == 102)
                            AppState.primaryFormTitle = (String) params[1];
                        else
                            AppState.secondaryFormTitle = (String) params[1];
                    }
                    // Type 4 and text mode go to the text submit, and everything else to the form
                    // submit.
                    if (cmd.type != 4 && !cmd.textMode)
                        wmlForm = submitForm(cmd, params, focusIndex);
                    else
                        wmlForm = submitText(cmd, params, focusIndex);
                } else if (pageId == 153) {
                    wmlForm = submitText(AppState.primaryForm, null, -1);
                } else if (pageId == 27697 && !AppState.isKnownEntry(AppState.pendingName)) {
                    Object[] entry = new Object[] {
                            AppState.pendingName,
                            AppState.pendingValue, null, new Byte((byte) 0), "/" };
                    // The pending pair is copied into entry before it is cleared, so the next
                    // entry starts empty.
                    AppState.pendingName = "";
                    AppState.pendingValue = "";
                    wmlForm = submitForm(
                            AppState.primaryForm, entry, -1);
                } else if (pageId == 53265) {
                    wmlForm = showPage(AppState.secondaryForm,
                            false);
                } else if (pageId == 53266) {
                    wmlForm = submitForm(AppState.secondaryForm, null, -1);
                } else if (pageId == 53267) {
                    wmlForm = submitText(AppState.secondaryForm, null, -1);
                } else if (pageId == 87) {
                    wmlForm = buildHistoryPage();
                } else if (pageId == 290) {
                    wmlForm = applyPreferences();
                } else if (pageId == 29518) {
                    wmlForm = applyAdvancedSettings();
                } else if (pageId == 29509) {
                    phase = 2;
                    activePanel = AppState.saveCommand;
                    commandRight = AppState.cancelCommand;
                    this.dirty = true;
                    String query;
                    // A query on the path means the settings form was submitted. Without one, the
                    // form is built instead.
                    if ((query = getPath()) != null) {
                        // submitted: store the connection settings
                        boolean keepAlive = hasQueryParam(query, "S");
                        AppState.keepAlive = keepAlive;
                        String url = AppState.encodeText(getQueryParam(query, "U"), true, false);
                        AppState.connectUrl = url;
                        if (url == null)
                            AppState.connectUrl = "";
                        boolean timeoutEnabled = hasQueryParam(query, "T");
                        AppState.timeoutEnabled = timeoutEnabled;
                        // The timeout is given in seconds and stored in milliseconds, with 120 as
                        // the fallback, so 30 becomes 30000.
                        int timeout = AppState.parseInt(getQueryParam(query, "t"), 120) * 1000;
                        AppState.timeoutMillis = timeout;
                        boolean proxyEnabled = hasQueryParam(query, "1");
                        AppState.proxyEnabled = proxyEnabled;
                        String proxyHost = getQueryParam(query, "2");
                        AppState.proxyHost = proxyHost;
                        String proxyPort = getQueryParam(query, "3");
                        AppState.proxyPort = proxyPort;
                        // The proxy is switched off when the host is shorter than 7 characters or
                        // the port is not positive.
                        if (AppState.proxyHost.length() < 7 || AppState.parseInt(AppState.proxyPort, -1) <= 0)
                            AppState.proxyEnabled = false;
                        String proxyUser = getQueryParam(query, "4");
                        AppState.proxyUser = proxyUser;
                        String proxyPassword = getQueryParam(query, "5");
                        AppState.proxyPassword = proxyPassword;

                        String server;
                        if ((server = AppState.trimText(AppState.encodeText(getQueryParam(query, "a"), true, false))) != null && server.length() > 9) {
                            if (!AppState.servers.contains(server)) {
                                AppState.servers.addElement(server);
                                AppState.saveSetting("servers");
                            }
                            String serverUrl = new StringBuffer().append("http://").append(server).append('/').toString();
                            AppState.serverUrl = serverUrl;
                            AppState.activeServerUrl = serverUrl;
                        }
                        boolean autoReconnect = hasQueryParam(query, "r");
                        AppState.autoReconnect = autoReconnect;
                        boolean fastLoading = hasQueryParam(query, "f");
                        AppState.fastLoading = fastLoading;
                        String level;
                        if ((level = getQueryParam(query, "B")) != null) {
                            // The level falls back to 5, is normalised and capped at 255, and is
                            // assigned only when it changed.
                            int value = AppState.limit(AppState.normalize(AppState.parseInt(level, 5)), 255);
                            if (Settings2.backlight != value)
                                Settings2.backlight = value;
                        }

                        // debugMode is static, so this affects every writer.
                        debugMode = hasQueryParam(query, "o");

                        // Settings are saved before the network and proxy settings are applied
                        // from them.
                        AppState.saveSettings();
                        AppState.applyNetworkSettings();
                        AppState.storeProxySettings();

                        // With keep-alive off, the static shared connection and its input are
                        // released.
                        if (!AppState.keepAlive)
                            releaseStatics();
                        this.session2.goBack(false);
                        wmlForm = null;
                    } else {
                        beginForm(168, 29509);
                        writeLabeledSection(AppState.getText(388), null);
                        writeCheckbox("S", 389, AppState.keepAlive);
                        writeCommand(66);
                        writeLabel(AppState.getText(390), 0);
                        writeOp(3, "U", AppState.connectUrl);
                        writeCommand(66);
                        // This picks text 391 when keep-alive is on and the shared connection and
                        // its input are both open, and 392 otherwise.
                        writeLabel(AppState.getText(132 + (AppState.keepAlive && sharedConnection != null
                                && input != null ? 259 : 260)), 11);
                        writeCommand(66);
                        writeLineBreak();
                        writeCheckbox("T", 393, AppState.timeoutEnabled);
                        writeCommand(66);
                        writeLabel(AppState.getText(515), 0);
                        // Milliseconds are turned back into seconds for display, so 120000 shows
                        // as 120.
                        writeOp(1, "t", String.valueOf(AppState.timeoutMillis / 1000));
                        writeLabeledSection(AppState.getText(394), null);
                        writeLabel(AppState.getText(552), 0);
                        writeCommand(66);
                        // The platform's own proxy property is shown for reference next to the
                        // editable fields.
                        writeLabel(AppState.getProperty("microedition.http_proxy"), 0);
                        writeCommand(66);
                        writeLineBreak();
                        writeCheckbox("1", 546, AppState.proxyEnabled);
                        writeCommand(66);
                        writeLabel(AppState.getText(547), 0);
                        writeOp(3, "2", AppState.trimText(AppState.proxyHost));
                        writeCommand(66);
                        writeLabel(AppState.getText(548), 0);
                        writeOp(1, "3", AppState.trimText(AppState.proxyPort));
                        writeCommand(66);
                        writeLabel(AppState.getText(549), 0);
                        writeOp(4, "4", AppState.trimText(AppState.proxyUser));
                        writeCommand(66);
                        writeLabel(AppState.getText(550), 0);
                        writeOp(5, "5", AppState.trimText(AppState.proxyPassword));
                        writeCommand(66);
                        writeLabel(AppState.getText(551), 11);
                        writeLabeledSection(AppState.getText(395), null);
                        writeOp(3, "a", AppState.displayUrl(AppState.serverUrl));
                        writeCommand(66);
                        writeCheckbox("r", 580, AppState.autoReconnect);
                        writeLineBreak();
                        writeCheckbox("f", 569, AppState.fastLoading);
                        writeLineBreak();
                        writeLabel(AppState.getText(353), 0);
                        writeOp(1, "B", String.valueOf(Settings2.backlight));
                        writeLineBreak();
                        writeCheckbox("o", 476, debugMode);
                        wmlForm = finishPage();
                    }
                } else if (pageId == 29524) {
                    wmlForm = buildGeneralForm();
                } else if (pageId == 29508) {
                    wmlForm = buildAdvancedForm();
                } else if (pageId == 57344) {
                    hasError = true;
                    clientLevel = AppState.colors[10];
                    this.fontSize = AppState.colors[12];
                    this.activePanel = BrowserCanvas.closeCommand;
                    this.commandRight = BrowserCanvas.okCommand;
                    writeKeyValue(AppState.getText(494), null);
                    this.mode = 4;
                    this.dirty = true;
                    writeEntry(AppState.internalUrl(43690), AppState.getText(185));
                    writeCommand(66);
                    writeEntry(AppState.internalUrl(43691), AppState.getText(186));
                    wmlForm = finishPage();
                } else if (pageId == 28786) {
                    wmlForm = buildIntervalForm();
                } else if (pageId == 514) {
                    // Each id only sets commandType before the shared handler runs. Ids 524 and
                    // 525 also set contentType first.
                    commandType = 4;
                    wmlForm = handleCommand();
                } else if (pageId == 513) {
                    commandType = 1;
                    wmlForm = handleCommand();
                } else if (pageId == 520) {
                    commandType = 2;
                    wmlForm = handleCommand();
                } else if (pageId == 518) {
                    commandType = 3;
                    wmlForm = handleCommand();
                } else if (pageId == 515) {
                    commandType = 5;
                    wmlForm = handleCommand();
                } else if (pageId == 512) {
                    commandType = 6;
                    wmlForm = handleCommand();
                } else if (pageId == 523) {
                    commandType = 10;
                    wmlForm = handleCommand();
                } else if (pageId == 524) {
                    commandType = 11;
                    contentType = session2.writer.contentType;
                    wmlForm = handleCommand();
                } else if (pageId == 525 && session.history != null) {
                    commandType = 12;
                    contentType = session2.writer.linkUrlAt(session2.focus);
                    wmlForm = handleCommand();
                } else if (pageId == 519) {
                    commandType = 7;
                    wmlForm = handleCommand();
                } else if (pageId == 521) {
                    commandType = 8;
                    wmlForm = handleCommand();
                } else if (pageId == 522 && AppState.settingsEnabled) {
                    commandType = 9;
                    wmlForm = handleCommand();
                } else if (pageId == 516) {
                    flipped = true;
                    activePanel = AppState.callCommand;
                    commandRight = AppState.dismissCommand;
                    writeKeyValue(AppState.title, null);
                    // encoding2 must hold at least four characters. A shorter value throws, and
                    // that exception ends in the generic error at the end of this method.
                    if ("tel:".equals(session.currentPage.writer.encoding2
                            .substring(0, 4))) {
                        encoding2 = session.currentPage.writer.encoding2;
                        // Only the text after the first ':' is shown, so "tel:123" shows "123".
                        writeLabel(AppState.format(86, session.currentPage.writer.encoding2.substring(session.currentPage.writer.encoding2.indexOf(':') + 1)),
                                0);
                    } else {
                        writeLabel(AppState.getText(95), 0);
                    }
                    wmlForm = finishPage();
                } else if (pageId == 517) {
                    mirrored = true;
                    activePanel = AppState.callCommand;
                    commandRight = AppState.dismissCommand;
                    writeKeyValue("SMS", null);
                    writeLabeledSection(new StringBuffer().append(AppState.getText(383)).append('?').toString(), null);
                    // With no prepared message, the number and text are shown instead.
                    if (session.smsMessage == null) {
                        writeLabel(new StringBuffer().append(session.smsNumber).append(':').toString(), 0);
                        writeLabel(session.smsText, 0);
                    } else {
                        writeLabel(session.smsMessage, 0);
                    }
                    wmlForm = finishPage();
                } else if (pageId == 72) {
                    phase = 2;
                    activePanel = AppState.backCommand;
                    commandRight = BrowserCanvas.closeCommand;
                    writeKeyValue(AppState.title, null);
                    writeCommand(86);
                    writeLabel(AppState.getText(55), 0);
                    writeFooter();
                    wmlForm = finishPage();
                } else if (pageId == 29556) {
                    phase = 2;
                    ActionCommand findCommand;
                    // The find command is created once and shared through BrowserCanvas.
                    if (BrowserCanvas.findCommand == null) {
                        findCommand = new ActionCommand(AppState.getText(158), 1, 1);
                        BrowserCanvas.findCommand = findCommand;
                    } else {
                        findCommand = BrowserCanvas.findCommand;
                    }
                    activePanel = findCommand;
                    commandRight = AppState.cancelCommand;
                    String query;
                    if ((query = this.getPath()) != null) {
                        session2.searchText = AppState.encodeText(getQueryParam(query, "S"), false, false);
                        session2.searchCase = hasQueryParam(query, "C");
                        session2.searchFlag = hasQueryParam(query, "f");
                        // The "O" option must be present in the query, since its value is compared
                        // directly.
                        session2.searchFromStart = getQueryParam(query, "O").equals("s");
                        session2.goBack(false);
                        // An empty search text only goes back. Otherwise the search starts at 0 or
                        // at the position saved when the form was shown.
                        if (session2.searchText.length() > 0)
                            session2.writer.search(
                                    session2.searchText,
                                    session2.searchFromStart ? 0
                                            : session2.searchStart,
                                    session2.searchCase, session2.searchFlag);
                        wmlForm = null;
                    } else {
                        beginForm(158, 29556);
                        writeLabeledSection(AppState.getText(158), null);
                        writeOp(0, "S", session2.searchText);
                        writeCommand(66);
                        writeCheckbox("C", 316, session2.searchCase);
                        writeCheckbox("f", 480, session2.searchFlag);
                        writeLabeledSection(AppState.getText(317), null);
                        writeOption("O", "c", 318, !session2.searchFromStart);
                        writeOption("O", "s", 319, session2.searchFromStart);
                        // The search start is the current focus, or checksum2 when nothing is
                        // focused.
                        session2.searchStart = session2.focus >= 0 ? session2.focus : session2.writer.checksum2;
                        wmlForm = finishPage();
                    }
                } else if (pageId == 53251) {
                    wmlForm = replaceAll();
                } else if (pageId == 26189) {
                    wmlForm = showFileList(true);
                } else if (pageId == 61441) {
                    wmlForm = showFileList(false);
                } else if (pageId == 53262) {
                    wmlForm = showFileInfo();
                } else if (pageId == 29810) {
                    wmlForm = showSystemInfo();
                } else if (pageId == 25392 || pageId == 25393) {
                    // reset the traffic counters
                    if (pageId == 25393) {
                        AppState.totalTraffic = 0L;
                    }
                    AppState.receivedBytes = 0;
                    AppState.sentBytes = 0;
                    AppState.receivedPackets = 0;
                    AppState.sentPackets = 0;
                    AppState.saveSettings();
                    wmlForm = showSystemInfo();
                } else if (pageId == 17457) {
                    wmlForm = showConnectionForm();
                } else if (pageId == 17456) {
                    // This flag makes pages opened from here get form type 4.
                    active = true;
                    wmlForm = showDeviceSetup(false);
                } else if (pageId == 61456) {
                    // This flag makes pages opened from here get form type 1.
                    cancelled2 = true;
                    wmlForm = showDeviceSetup(true);
                } else if (pageId == 17458) {
                    wmlForm = showConnectionForm();
                } else if (pageId == 17462) {
                    wmlForm = showMessageLines();
                } else if (pageId == 29811) {
                    // Info is turned off before the header is written.
                    session2.infoEnabled = false;
                    wmlForm = writeHeader((short) 2);
                } else if (pageId == 30323) {
                    wmlForm = writeHeader((short) 2);
                } else if (pageId == 61446) {
                    wmlForm = buildSelectionMenu();
                } else if (pageId == 61449) {
                    wmlForm = buildConfigForm((String[]) null, -1);
                } else if (pageId == 61450) {
                    // Static cached names take priority, together with their static key.
                    if (cachedNames != null) {
                        wmlForm = buildConfigForm(cachedNames, cacheKey);
                    } else {
                        String names[] = null;
                        // Any failure while looking up the entry is swallowed, leaving names null
                        // while focusIndex is still passed on.
                        try {
                            if (AppState.pageIdOf(session
                                    .currentPage.writer.getUrl()) == 61446
                                    && focusIndex != -1) {
                                names = (String[]) AppState.configEntries
                                        .elementAt(focusIndex);
                            }
                        } catch (Exception ignored) {
                        }
                        wmlForm = buildConfigForm(names, focusIndex);
                    }
                } else if (pageId == 53269) {
                    wmlForm = showItemsPage();
                } else {
                    // Any other id is read as a bundled resource named by the URL. A missing
                    // resource gives a null form.
                    InputStream stream;
                    if ((stream = AppState.openResource(str)) == null) {
                        wmlForm = null;
                    } else {
                        wmlForm = new Form2(
                                stream);
                    }
                }
            }
            // OutOfMemoryError is an Error rather than an Exception, so the outer catch would not
            // see it. It is handled here: report it, close the page, drop buffers, abort, persist
            // state and then free memory.
            try {
                processResponse(wmlForm, active2, false);
            } catch (OutOfMemoryError error) {
                formatError(9);
                session.closePage(session2, true);
                releaseBuffers();
                abort();
                persistState();
                AppState.freeMemory();
            }
        } catch (Exception exception) {
            // Any exception from building a page ends here as a generic error carrying the
            // exception text.
            session.showError(new StringBuffer(AppState.getText(66)).append(" e:").append(exception).toString());
        }
    }
}
