package app.browser;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One open page: the PageWriter whose layout map it shows, the writer still loading, the history
 * of addresses, the view with its scroll and focus, and the per-page state PageWriter keeps on it.
 * Focus and scroll are map positions and page pixels; the layout map format is PageWriter's
 * (writeTag, writeText, endLine).
 */
public final class BrowserPage {
    // History changes made when a loading writer becomes the shown one.
    private static final int KEEP = 0;
    private static final int REPLACE = 1;
    private static final int PUSH = 2;
    /** Behind link text where the display settings highlight links. */
    private static final int LINK_BACKGROUND = 0xDDE6FF;

    private final AppController controller;
    /** Index of this page in the controller's pages. */
    public int slot;

    /** The document shown. */
    public PageWriter writer;
    /** The document being loaded; it replaces writer when its header has been read. */
    public PageWriter loadingWriter;

    /** Addresses of the pages shown, oldest first; internal ones carry their query after '?'. */
    private final Vector history = new Vector(4);
    /** Index of the shown page in the history, -1 while empty. */
    public int current = -1;
    private int historyMode;
    private int targetIndex;
    /** The next back step drops the page it leaves instead of keeping it for forward. */
    public boolean skipHistoryPush;

    // View, on the canvas, and the layout margins.
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int leftInset = 2;
    public int rightInset = 2;
    public int scrollX;
    public int scrollY;
    public int indent;
    /** Map position of the focused link or field, -1 for none. */
    public int focusedItemIndex = -1;
    public int anchorLine = -1;
    public int focusIndex = -1;
    public int focusLine = -1;
    /** Line to scroll to once the layout says so (scrollPending); mode 1 and 2 choose it. */
    public int startLine;
    /**
     * 1: the page has a start mark ('$'), 2: an anchor to show, or (ProgressPanel.showTransferPage)
     * the transfer panel's page, whose progress ActionTask 17 samples; 0 none.
     */
    public int mode;
    public int scrollStep;
    public boolean scrollPending;
    public boolean needsRedraw;
    public boolean needsLayout;
    public boolean needsReload;

    // Loading.
    public boolean busy;
    public boolean reloading;
    public boolean finished;
    public boolean noCache;
    public long lastActionTime = -1L;
    public boolean autoRefresh;
    public int refreshInterval;
    public boolean loadImages;

    // Image cache of the page: names in imageNames, images in pageCache.
    public Hashtable pageCache;
    public String[] imageNames;
    public Object[] formValues;

    // Text view, find and replace.
    public char[] textBuffer;
    public int offset;
    public boolean modified;
    public String textTitle;
    public String searchText = "";
    public String replaceText = "";
    public boolean matchCase;
    public boolean fromStart;
    public boolean wholeWords;
    public int searchStart;
    public int matchPos;
    public boolean hasTextFile;
    /** The file the text view shows a page of (AppController.openText); hasTextFile while it has one. */
    public FileStore textFile;

    // Paged lists.
    public int itemCount;
    public int pageOffset;
    public int pagingMode;
    public Vector textPageLengths = new Vector(0);

    // File and media pages.
    public int count;
    public int screenId;
    public FileStore store;
    /** Free space of the store, null while it is closed. */
    public Long storeSpace;
    public int mediaType;
    public byte[] mediaData;

    // Menus (ids 256 to 300) are shown over the page and kept out of its history: their
    // addresses, and the page under them, shown again without loading when they are left.
    private final Vector menus = new Vector(2);
    private PageWriter savedWriter;
    private int savedScrollX;
    private int savedScrollY;
    private int savedFocus;

    private ActionTask refreshTask;
    private char[] chars = new char[64];

    public BrowserPage(AppController controller, int slot) {
        this.controller = controller;
        this.slot = slot;
        Globals.$initclass();
        this.loadImages = Globals.showImages;
        this.refreshInterval = Globals.autoRefreshSeconds;
    }

    // ---- history and loading ----

    public final String urlAt(int index) {
        if (index < 0 || index >= history.size()) {
            return null;
        }
        return (String) history.elementAt(index);
    }

    public final boolean hasPrevious() {
        return current > 0;
    }

    public final boolean hasNext() {
        return current >= 0 && current < history.size() - 1;
    }

    /**
     * Loads url into this page. reload asks for a fresh copy, push adds the page to the history
     * (otherwise it replaces the shown entry), host is the referring address and extra the
     * query or path the page is built from. An internal address may carry that query after '?'.
     */
    public final void showPage(String url, boolean reload, boolean push, String host, String extra) {
        if (url == null) {
            return;
        }
        int mark;
        if (extra == null && Globals.pageIdOf(url) != -1 && (mark = url.indexOf('?')) != -1) {
            extra = url.substring(mark + 1);
            url = url.substring(0, mark);
        }
        if (controller.dispatch(this, url, extra)) {
            return;
        }
        load(url, reload, push ? PUSH : REPLACE, current, host, extra);
    }

    /** Shows the previous page of the history again; reload asks for a fresh copy. */
    public final void goBack(boolean reload) {
        if (!menus.isEmpty()) {
            // Back from a menu: the menu under it, or the page.
            menus.removeElementAt(menus.size() - 1);
            if (menus.isEmpty()) {
                showUnderMenus();
            } else {
                loadMenu((String) menus.lastElement());
            }
            return;
        }
        if (current <= 0) {
            skipHistoryPush = false;
            return;
        }
        int target = current - 1;
        if (skipHistoryPush) {
            // The page being left was only passing through: forward does not return to it.
            skipHistoryPush = false;
            history.removeElementAt(current);
            current = target;
        }
        if (savedWriter != null && !reload) {
            // Back from an internal page opened from the menus: the page under them, as it was.
            current = target;
            showUnderMenus();
            return;
        }
        loadEntry(target, reload);
    }

    public final void goForward() {
        if (hasNext()) {
            loadEntry(current + 1, false);
        }
    }

    /** Loads the shown entry again. */
    public final void reload() {
        if (current >= 0) {
            loadEntry(current, true);
        }
    }

    /**
     * Shows the page again with what changed underneath it. Right after a form was sent (the
     * writer being built carries a query) that is the page the form came from.
     */
    public final void refresh(boolean reload) {
        if (loadingWriter != null && loadingWriter.getPath() != null && loadingWriter != writer) {
            if (savedWriter != null && Globals.pageIdOf(savedWriter.getUrl()) != -1) {
                // An internal page the form was opened over (a bookmark list) is built again.
                savedWriter = null;
            }
            goBack(reload);
        } else if (current >= 0) {
            loadEntry(current, reload);
        }
    }

    /**
     * Leaves the menus shown over the page; show also shows the page under them again. False when
     * no menu is shown.
     */
    public final boolean leaveMenus(boolean show) {
        if (menus.isEmpty()) {
            return false;
        }
        menus.removeAllElements();
        if (show) {
            showUnderMenus();
        } else {
            savedWriter = null;
        }
        return true;
    }

    /** The page itself: the one under the menus while menus are shown over it. */
    public final PageWriter underMenus() {
        return menus.isEmpty() || savedWriter == null ? writer : savedWriter;
    }

    /** The focus of the page under the menus. */
    public final int focusUnderMenus() {
        return menus.isEmpty() || savedWriter == null ? focusedItemIndex : savedFocus;
    }

    /** The link focused on the page under the menus; null for none. */
    public final String focusedLink() {
        PageWriter shown = underMenus();
        return shown == null ? null : shown.getString(focusUnderMenus());
    }

    /** The page the menus were shown over, as it was, or loaded again when it was not kept. */
    private void showUnderMenus() {
        if (savedWriter == null) {
            if (current >= 0) {
                loadEntry(current, false);
            }
            return;
        }
        if (loadingWriter != null && loadingWriter != writer) {
            loadingWriter.abort();
        }
        loadingWriter = null;
        busy = false;
        writer = savedWriter;
        scrollX = savedScrollX;
        scrollY = savedScrollY;
        focusedItemIndex = savedFocus;
        savedWriter = null;
        scheduleRefresh();
        controller.repaint();
    }

    private void loadMenu(String entry) {
        String url = entry;
        String extra = null;
        int mark;
        if ((mark = url.indexOf('?')) != -1) {
            extra = url.substring(mark + 1);
            url = url.substring(0, mark);
        }
        load(url, false, KEEP, current, null, extra);
    }

    private void loadEntry(int index, boolean reload) {
        String url = urlAt(index);
        String extra = null;
        int mark;
        if (Globals.pageIdOf(url) != -1 && (mark = url.indexOf('?')) != -1) {
            extra = url.substring(mark + 1);
            url = url.substring(0, mark);
        }
        load(url, reload, KEEP, index, null, extra);
    }

    private void load(String url, boolean reload, int historyChange, int target, String host, String extra) {
        // A load still running for this page gives way to the new one.
        if (loadingWriter != null && loadingWriter != writer) {
            loadingWriter.abort();
        }
        AppController.$initclass();
        Globals.$initclass();
        // An internal page writes its links with the built-in styles, which the writer makes
        // (initStyles) when this flag is set; it keeps no raw copy of an internal page.
        PageWriter loading = new PageWriter(controller, this, url, host, extra, AppController.keepResponses || Globals.logEnabled || Globals.pageIdOf(url) != -1);
        historyMode = historyChange;
        targetIndex = target;
        loadingWriter = loading;
        busy = true;
        reloading = reload;
        controller.repaint();
        // Internal pages opened from the menus are built about the page under them (its writer and focus).
        PageWriter shown = writer;
        int focus = focusedItemIndex;
        boolean under = !menus.isEmpty() && savedWriter != null && Globals.pageIdOf(url) != -1;
        if (under) {
            writer = savedWriter;
            focusedItemIndex = savedFocus;
        }
        loading.execute(reload);
        if (under && writer == savedWriter) {
            writer = shown;
            focusedItemIndex = focus;
        }
        if (Globals.pageIdOf(url) != -1 && loadingWriter == loading) {
            // Internal pages are built on this thread: by now the page is shown, or there was
            // nothing to show (a sent form).
            loadingWriter = null;
            busy = false;
        }
        controller.repaint();
    }

    /** Aborts the load in progress; timedOut also tells the user. */
    public final void stopLoading(boolean timedOut) {
        PageWriter loading = loadingWriter;
        loadingWriter = null;
        busy = false;
        lastActionTime = -1L;
        if (loading != null) {
            loading.abort();
        }
        if (timedOut) {
            controller.showError(Globals.getText(269));
        }
        controller.repaint();
    }

    public final boolean isLoading() {
        return busy && loadingWriter != null;
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
        controller.repaint();
    }

    /** Starts the watchdog of the request just sent (ActionTask 11). */
    public final void scheduleTimeout() {
        lastActionTime = System.currentTimeMillis();
        ActionTask watchdog = new ActionTask(11);
        watchdog.page = this;
        watchdog.startTime = lastActionTime;
        controller.timer.schedule(watchdog, 1000L, 1000L);
    }

    /** Status of a writer changed (PageWriter.setStatus); the loading one becomes shown once its header is read. */
    public final void onStatusChanged(PageWriter source) {
        if (source == loadingWriter) {
            int status = source.status;
            if (status == 5 && writer != source) {
                show(source);
            } else if (status >= 8) {
                loadingWriter = null;
                busy = false;
                if (status == 8 && source == writer && Globals.pageIdOf(source.getUrl()) == -1) {
                    // A web page read and shown (not the connection test's request).
                    Globals.addRecentPage(source.args);
                }
            }
        }
        controller.repaint();
    }

    private void show(PageWriter shown) {
        String entry = entryOf(shown);
        if (isMenu(entry)) {
            if (menus.isEmpty()) {
                savedWriter = writer;
                savedScrollX = scrollX;
                savedScrollY = scrollY;
                savedFocus = focusedItemIndex;
            }
            if (historyMode == PUSH || menus.isEmpty()) {
                menus.addElement(entry);
            } else if (historyMode == REPLACE) {
                menus.setElementAt(entry, menus.size() - 1);
            }
            historyMode = KEEP;
        } else {
            if (!menus.isEmpty() && historyMode == REPLACE) {
                // A page opened from a menu follows the page under the menus.
                historyMode = PUSH;
            }
            if (menus.isEmpty() || Globals.pageIdOf(entry) == -1) {
                // Kept while an internal page opened from the menus is shown: back returns to it.
                savedWriter = null;
            }
            menus.removeAllElements();
        }
        writer = shown;
        if (historyMode == PUSH) {
            while (history.size() > current + 1) {
                history.removeElementAt(history.size() - 1);
            }
            history.addElement(entry);
            current = history.size() - 1;
        } else if (historyMode == REPLACE && current >= 0) {
            history.setElementAt(entry, current);
        } else if (historyMode == REPLACE) {
            history.addElement(entry);
            current = 0;
        } else if (historyMode == KEEP && !isMenu(entry)) {
            current = targetIndex;
        }
        historyMode = KEEP;
        targetIndex = current;
        focusedItemIndex = -1;
        scrollX = 0;
        scrollY = 0;
        if (Globals.pageIdOf(shown.getUrl()) == -1) {
            // An internal page keeps the mode it was opened in (the transfer panel's, 17456).
            mode = 0;
        }
        scrollPending = false;
        needsLayout = true;
        scheduleRefresh();
    }

    private static String entryOf(PageWriter source) {
        String url = source.getUrl();
        if (url != null && source.getPath() != null && Globals.pageIdOf(url) != -1) {
            return url + '?' + source.getPath();
        }
        return url;
    }

    /** Menu pages have the ids 256 to 300; 61447 is the FTP server list's. */
    private static boolean isMenu(String url) {
        int id = Globals.pageIdOf(url);
        return id >= 256 && id <= 300 || id == 61447;
    }

    /** The server renamed the page being loaded (a redirect): the history follows. */
    public final void finishNavigation(boolean push) {
        PageWriter shown = writer;
        if (shown == null) {
            return;
        }
        if (push || current < 0) {
            history.addElement(entryOf(shown));
            current = history.size() - 1;
        } else {
            history.setElementAt(entryOf(shown), current);
        }
    }

    /**
     * The page has been read completely, or its layout grew (PageWriter.finish): scroll to the
     * marked line and focus the first item once.
     */
    public final void onPageShown() {
        applyScroll();
        if (focusedItemIndex == -1) {
            focusFirst();
        }
        controller.repaint();
    }

    private void applyScroll() {
        PageWriter shown = writer;
        if (!scrollPending || shown == null || shown.lineBottoms == null) {
            return;
        }
        if ((mode == 1 || mode == 2) && startLine >= 0 && startLine <= shown.currentLine) {
            scrollPending = false;
            scrollY = lineTop(shown, startLine);
            clampScroll();
        }
    }

    /** Pending items changed the page's images: they are built again on the next load. */
    public final void rebuild(boolean reload) {
        needsLayout = true;
        if (reload) {
            reload();
        } else {
            controller.repaint();
        }
    }

    /** A settings form was applied: the canvas follows the settings. */
    public final void applySettings(boolean relayout) {
        if (relayout) {
            needsLayout = true;
        }
        controller.applySettings();
    }

    /**
     * After the auto refresh form (28786): back to the page, which is then reloaded every
     * refreshInterval seconds while on (scheduleRefresh).
     */
    public final void applyAutoRefresh(boolean on) {
        goBack(false);
    }

    /**
     * The auto refresh starts anew on the page shown (ActionTask 16 takes it), and stops while a
     * menu, or a page opened from the menus, is shown over it.
     */
    private void scheduleRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (autoRefresh && savedWriter == null && writer != null && refreshInterval > 0) {
            refreshTask = new ActionTask(16);
            long period = refreshInterval * 1000L;
            controller.timer.schedule(refreshTask, period, period);
        }
    }

    // ---- view ----

    /** The line at page y (the last line for a y below the page). */
    static int lineAt(PageWriter shown, int y) {
        int line = 0;
        while (line < shown.currentLine && shown.lineBottoms[line] <= y) {
            line++;
        }
        return line;
    }

    /** Top of a line in page pixels; collapsed lines have no height. */
    private static int lineTop(PageWriter shown, int line) {
        return shown.lineBottoms[line] - (shown.isRangeVisible(line) ? shown.lineHeights[line] : 0);
    }

    private int maxScrollY() {
        PageWriter shown = writer;
        if (shown == null || shown.lineBottoms == null) {
            return 0;
        }
        return Math.max(0, shown.bufferLength - viewHeight);
    }

    private int maxScrollX() {
        PageWriter shown = writer;
        if (shown == null) {
            return 0;
        }
        return Math.max(0, shown.longestLine + leftInset + rightInset - visibleWidth());
    }

    private int visibleWidth() {
        Globals.$initclass();
        return AppController.canvasWidth() - viewX - Globals.reservedWidth;
    }

    private void clampScroll() {
        scrollY = Math.max(0, Math.min(scrollY, maxScrollY()));
        scrollX = Math.max(0, Math.min(scrollX, maxScrollX()));
    }

    /** Scrolls by dx, dy pixels; refocus moves the focus into the view when it left it. */
    public final void scrollBy(int dx, int dy, boolean refocus) {
        scrollX += dx;
        scrollY += dy;
        clampScroll();
        if (refocus && !isVisible(focusedItemIndex)) {
            focusFirst();
        }
        controller.repaint();
    }

    /** Scrolls the given line to the bottom of the view (a list then scrolls half a view on to centre it). */
    public final void goToLine(int line) {
        PageWriter shown = writer;
        if (shown == null || shown.lineBottoms == null || line < 0 || line > shown.currentLine) {
            return;
        }
        // The top is clamped when painted, so that a list's half-view scroll after this keeps a line of the first view in it.
        scrollY = Math.min(shown.lineBottoms[line] - viewHeight, maxScrollY());
        needsLayout = true;
        if (!isVisible(focusedItemIndex)) {
            focusFirst();
        }
        controller.repaint();
    }

    /** Back from editing a field: the view is measured again and the field kept in sight. */
    public final void keepFieldInView(FormField field) {
        controller.updateGeometry();
        PageWriter shown = writer;
        if (field != null && shown != null && shown.anchorPositions != null && field.anchorIndex >= 0 && field.anchorIndex < shown.anchorPositions.length) {
            focusedItemIndex = shown.anchorPositions[field.anchorIndex];
            ensureVisible(focusedItemIndex);
        }
        clampScroll();
        controller.repaint();
    }

    private int anchorIndex(PageWriter shown, int position) {
        if (shown.anchorPositions == null) {
            return -1;
        }
        for (int i = 0; i < shown.anchorPositions.length; i++) {
            if (shown.anchorPositions[i] == position) {
                return i;
            }
            if (i > 0 && shown.anchorPositions[i] <= shown.anchorPositions[i - 1]) {
                break;
            }
        }
        return -1;
    }

    /** Top and bottom, in page pixels, of the item at a map position. */
    private int[] extent(int position) {
        PageWriter shown = writer;
        if (shown == null || shown.lineBottoms == null || position < 0) {
            return null;
        }
        int first = shown.lineIndexOf(position);
        int last = first;
        int index = anchorIndex(shown, position);
        if (index >= 0 && shown.anchorLastLines != null && shown.anchorLastLines[index] > first && shown.anchorLastLines[index] <= shown.currentLine) {
            last = shown.anchorLastLines[index];
        }
        return new int[] {lineTop(shown, first), shown.lineBottoms[last]};
    }

    private boolean isVisible(int position) {
        int[] box = extent(position);
        return box != null && box[1] > scrollY && box[0] < scrollY + viewHeight;
    }

    private void ensureVisible(int position) {
        int[] box = extent(position);
        if (box == null) {
            return;
        }
        if (box[0] < scrollY) {
            scrollY = box[0];
        } else if (box[1] > scrollY + viewHeight) {
            scrollY = Math.min(box[0], box[1] - viewHeight);
        }
        clampScroll();
    }

    /** Focuses the first item in the view, or none. */
    private void focusFirst() {
        PageWriter shown = writer;
        focusedItemIndex = -1;
        if (shown == null || shown.data == null) {
            return;
        }
        // The first items of the page may be skipped (PageWriter.skippedAnchors), but only at the top.
        int position = shown.nextAnchor(-1, false, scrollY == 0);
        while (position != -1) {
            int[] box = extent(position);
            if (box == null || box[0] >= scrollY + viewHeight) {
                return;
            }
            if (box[1] > scrollY) {
                focusedItemIndex = position;
                return;
            }
            position = shown.nextAnchor(position, false, false);
        }
    }

    /** Moves the focus to the next item in the direction, or scrolls when none is near. */
    public final void moveFocus(boolean down) {
        PageWriter shown = writer;
        if (shown == null || shown.data == null) {
            return;
        }
        int step = Math.max(viewHeight / 3, 1);
        int next;
        if (focusedItemIndex >= 0) {
            next = down ? shown.nextAnchor(focusedItemIndex, false, false) : shown.previousAnchor(focusedItemIndex, false);
        } else {
            next = down ? shown.nextAnchor(-1, false, false) : shown.previousAnchor(shown.data.length, false);
            // Without a focus the search starts at the view.
            while (next != -1) {
                int[] box = extent(next);
                if (box == null || (down ? box[1] > scrollY : box[0] < scrollY + viewHeight)) {
                    break;
                }
                next = down ? shown.nextAnchor(next, false, false) : shown.previousAnchor(next, false);
            }
        }
        if (next != -1) {
            int[] box = extent(next);
            if (box != null && (down ? box[0] < scrollY + viewHeight + step : box[1] > scrollY - step)) {
                focusedItemIndex = next;
                ensureVisible(next);
                controller.focusChanged();
                controller.repaint();
                return;
            }
        }
        scrollBy(0, down ? step : -step, true);
    }

    /** Left and right: sideways on a wide page, a screen up or down otherwise. */
    public final void page(boolean forward) {
        if (maxScrollX() > 0) {
            scrollBy(forward ? viewWidth / 2 : -viewWidth / 2, 0, false);
            return;
        }
        scrollBy(0, forward ? viewHeight - 8 : 8 - viewHeight, true);
    }

    /** The map record at the focus: a link tag or a form field tag. */
    public final FormField focusedField() {
        PageWriter shown = writer;
        if (shown == null || shown.items == null || shown.getByte(focusedItemIndex) == -1 || isLink(shown.getByte(focusedItemIndex))) {
            return null;
        }
        int index = readUnsigned(shown.data, focusedItemIndex + 1);
        return index < shown.items.length ? shown.items[index] : null;
    }

    private static boolean isLink(int tag) {
        return tag == 'L' || tag == 'P' || tag == 'W' || tag == 'Z' || tag == '^' || tag == 'm';
    }

    /** Fire on the focused item: follows a link or works the field. */
    public final void activate() {
        PageWriter shown = writer;
        if (shown == null || focusedItemIndex < 0) {
            return;
        }
        if (isLink(shown.getByte(focusedItemIndex))) {
            String url = shown.getString(focusedItemIndex);
            Globals.$initclass();
            int section = -1;
            if (shown.getByte(focusedItemIndex - 1) == (byte) 0xA0 && url != null && url.startsWith(Globals.sectionPrefix)) {
                // A section heading (byte 160 before its link) whose target is a range number.
                section = Globals.parseInt(url.substring(Globals.sectionPrefix.length()), -1);
            }
            if (section >= 0) {
                toggleSection(shown, section);
            } else {
                follow(url);
            }
            return;
        }
        FormField field = focusedField();
        if (field != null) {
            controller.useField(this, field);
        }
    }

    /** Opens a link of the shown page. */
    public final void follow(String url) {
        PageWriter shown = writer;
        if (url == null || shown == null) {
            return;
        }
        showPage(url, false, true, shown.getUrl(), null);
    }

    /** Opens or closes collapsible range section (the start page keeps the state in Globals). */
    private void toggleSection(PageWriter shown, int section) {
        if (shown.rangeFirstLines == null || section < 0 || section >= shown.rangeFirstLines.length) {
            return;
        }
        int line = shown.rangeFirstLines[section];
        boolean open = !shown.isRangeVisible(line);
        shown.setRangeVisible(line, open);
        Globals.$initclass();
        if (!Globals.skipHomeFlags && Globals.homeUrl.equals(shown.getUrl())) {
            if (section == 0) {
                Globals.firstSectionFlag = open;
            } else if (section == 1) {
                Globals.secondSectionFlag = open;
            }
        }
        clampScroll();
        controller.repaint();
    }

    /**
     * Sends the form of field: the fields with the same form number (FormField.formNumber holds
     * PageWriter's form counter), checked boxes only, and the pressed button.
     */
    public final void submit(FormField field, FormField pressed) {
        PageWriter shown = writer;
        if (shown == null || shown.items == null || field.action == null) {
            return;
        }
        StringBuffer query = new StringBuffer();
        String address = null;
        for (int i = 0; i < shown.items.length && shown.items[i] != null; i++) {
            FormField item = shown.items[i];
            if (item.formNumber != field.formNumber) {
                continue;
            }
            if ((item.kind == 'c' || item.kind == 'r') && !item.checked) {
                continue;
            }
            if ((item.kind == 'u' || item.kind == '%' || item.kind == 'i') && item != pressed) {
                continue;
            }
            if (item.kind == 'x' && "q".equals(item.name)) {
                address = item.value;
            }
            String pair = item.toQueryString();
            if (pair.length() != 0) {
                if (query.length() != 0) {
                    query.append('&');
                }
                query.append(pair);
            }
        }
        String action = field.action;
        if (action.equals("goto:///")) {
            if (address != null && address.length() != 0) {
                showPage(address.indexOf("://") == -1 ? "http://" + address : address, false, true, null, null);
            }
        } else if (Globals.pageIdOf(action) != -1) {
            showPage(action + '?' + query.toString(), false, false, null, null);
        } else {
            showPage(action, false, true, shown.getUrl(), query.toString());
        }
    }

    // ---- painting ----

    private static int readUnsigned(byte[] data, int at) {
        return Globals.readShort(data, at) & 0xFFFF;
    }

    /** Paints the view: the lines of the layout map that meet it, with the focus. */
    public final void paint(Graphics g) {
        PageWriter shown = writer;
        if (shown == null) {
            return;
        }
        byte[] data = shown.data;
        int[] offsets = shown.lineStarts;
        int[] cumulative = shown.lineBottoms;
        short[] heights = shown.lineHeights;
        short[] lineOffsets = shown.lineOffsets;
        int lastLine = shown.currentLine;
        if (data == null || offsets == null || cumulative == null || heights == null) {
            return;
        }
        if (needsLayout) {
            needsLayout = false;
            clampScroll();
        }
        int width = visibleWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(viewX, viewY, width, viewHeight);

        Globals.$initclass();
        int focusBack = shown.ownFocusColors ? shown.focusBackground : Globals.colors[7];
        int focusText = shown.ownFocusColors ? shown.focusTextColor : Globals.colors[6];
        int focusEnd = -1;
        int[] focusBox = null;

        // A link may start above the first line drawn.
        int link = -1;
        int first = lineAt(shown, scrollY);
        // Where "from here" starts (copy and edit from here, find and replace): the first line in view.
        shown.viewStart = offsets[first];
        if (shown.anchorPositions != null && shown.anchorLastLines != null) {
            for (int i = 0; i < shown.anchorPositions.length && (i == 0 || shown.anchorPositions[i] > shown.anchorPositions[i - 1]); i++) {
                int at = shown.anchorPositions[i];
                if (at < offsets[first] && at < data.length && isLink(data[at]) && shown.anchorLastLines[i] >= first) {
                    link = at;
                }
            }
        }
        try {
            for (int line = first; line <= lastLine; line++) {
                if (!shown.isRangeVisible(line)) {
                    continue;
                }
                int lineHeight = heights[line];
                int top = viewY + cumulative[line] - lineHeight - scrollY;
                if (top >= viewY + viewHeight) {
                    break;
                }
                int start = offsets[line];
                int end = line < lastLine ? offsets[line + 1] : data.length;
                int x = viewX + leftInset + (lineOffsets != null && line < lineOffsets.length ? lineOffsets[line] : 0) - scrollX;
                int lineStart = x;
                Font font = AppController.defaultFont;
                int color = 0;
                int p = start;
                while (p < end && p < data.length) {
                    int tag = data[p];
                    int length = Globals.recordLength(shown, data, p);
                    boolean focused = link != -1 && link == focusedItemIndex;
                    switch (tag) {
                        case 'D': {
                            int packed = Globals.readShort(data, p + 1);
                            if (packed != -1) {
                                g.setColor(Globals.unpackColor(packed));
                                // Before anything on the line it colours the whole line.
                                g.fillRect(x == lineStart ? viewX : x, top, width, lineHeight);
                            }
                            break;
                        }
                        case 'Y':
                        case 'y': {
                            int style = tag == 'Y' ? data[p + 1] & 0xFF : readUnsigned(data, p + 1);
                            FontStyle cell;
                            if (shown.styles != null && style < shown.styles.length && (cell = shown.styles[style]) != null && cell.font != null) {
                                font = cell.font;
                                color = cell.color;
                            }
                            break;
                        }
                        case 'T':
                        case 'U': {
                            int size = Globals.readShort(data, p + 2);
                            if (chars.length < size) {
                                chars = new char[size];
                            }
                            int n = Globals.decodeChars(data, p + 4, size, chars, 0);
                            int runWidth = Globals.charsWidth(font, chars, 0, n, shown.bitmapFonts);
                            int textTop = top + ((lineHeight - Globals.fontHeight(font, shown.bitmapFonts)) >> 1);
                            if (focused) {
                                g.setColor(focusBack);
                                g.fillRect(x, top, runWidth, lineHeight);
                            } else if (link != -1 && Globals.highlightLinks) {
                                g.setColor(LINK_BACKGROUND);
                                g.fillRect(x, top, runWidth, lineHeight);
                            }
                            g.setColor(focused ? focusText : color);
                            Globals.drawText(g, font, new String(chars, 0, n), x, textTop, Graphics.TOP | Graphics.LEFT, focused ? focusBack : 0xFFFFFF, shown.bitmapFonts);
                            if (link != -1 && Globals.underscoreOn) {
                                int base = textTop + Globals.fontHeight(font, shown.bitmapFonts) - 1;
                                g.drawLine(x, base, x + runWidth - 1, base);
                            }
                            x += runWidth;
                            break;
                        }
                        case 'L':
                        case 'P':
                        case 'W':
                        case 'Z':
                        case '^':
                        case 'm':
                            link = p;
                            break;
                        case 'E':
                            if (link == focusedItemIndex && link != -1) {
                                focusEnd = x;
                            }
                            link = -1;
                            break;
                        case '%':
                        case 'c':
                        case 'h':
                        case 'i':
                        case 'p':
                        case 'r':
                        case 's':
                        case 'u':
                        case 'x': {
                            int index = readUnsigned(data, p + 1);
                            FormField field = shown.items != null && index < shown.items.length ? shown.items[index] : null;
                            if (field != null && field.kind != 'h') {
                                int fieldHeight = field.getHeight();
                                int fieldTop = field.kind == 'c' ? top : top + ((lineHeight - fieldHeight) >> 1);
                                field.paint(g, x, fieldTop, lineHeight);
                                // An image button takes its width from the image that follows.
                                int fieldWidth = field.kind == 'i' ? 0 : field.getWidth(false);
                                if (p == focusedItemIndex) {
                                    focusBox = new int[] {x, fieldTop, Math.max(fieldWidth, field.imageWidth), fieldHeight};
                                }
                                x += fieldWidth;
                            }
                            break;
                        }
                        case 'I':
                        case 'K': {
                            int imageWidth = readUnsigned(data, p + 1);
                            int imageHeight = readUnsigned(data, p + 3);
                            int id = readUnsigned(data, p + 5);
                            int flags = data[p + 7];
                            if ((flags & 2) != 0) {
                                x -= indent;
                            }
                            Image image = shown.getImage(id);
                            int imageTop = top + ((lineHeight - imageHeight) >> 1);
                            if (focused) {
                                g.setColor(focusBack);
                                g.fillRect(x, top, imageWidth, lineHeight);
                            }
                            if (id < 32566 && !loadImages) {
                                // Images off (page 290): a page's own images show as frames; the built-in icons stay.
                                g.setColor(0xC0C0C0);
                                g.drawRect(x, imageTop, imageWidth - 1, imageHeight - 1);
                            } else if (image != null) {
                                g.drawImage(image, x, imageTop, Graphics.TOP | Graphics.LEFT);
                            }
                            x += imageWidth;
                            break;
                        }
                        case 'J': {
                            int imageWidth = readUnsigned(data, p + 1);
                            int imageHeight = readUnsigned(data, p + 3);
                            g.setColor(0xC0C0C0);
                            g.drawRect(x, top + ((lineHeight - imageHeight) >> 1), imageWidth - 1, imageHeight - 1);
                            x += imageWidth;
                            break;
                        }
                        case 'R':
                            g.setColor(Globals.unpackColor(Globals.readShort(data, p + 1)));
                            g.drawLine(viewX, top + (lineHeight >> 1), viewX + width, top + (lineHeight >> 1));
                            break;
                        case 'z':
                            x += Globals.readShort(data, p + 1);
                            break;
                        default:
                            break;
                    }
                    p += length;
                }
            }
        } catch (RuntimeException e) {
            // The loader thread may replace the map while it is drawn; the next paint is whole.
        }
        if (focusBox != null) {
            g.setColor(focusBack);
            g.drawRect(focusBox[0] - 1, focusBox[1] - 1, focusBox[2] + 1, focusBox[3] + 1);
        }
        if (controller.hintShown && focusEnd != -1) {
            // The arrow hint after a focused link (ActionTask 24 and 13).
            int[] box = extent(focusedItemIndex);
            if (box != null) {
                int y = viewY + box[1] - scrollY - 6;
                g.setColor(focusBack);
                g.fillTriangle(focusEnd + 2, y, focusEnd + 2, y + 6, focusEnd + 5, y + 3);
            }
        }
        needsRedraw = false;
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws the scroll bar in the reserved width at the right of the view. */
    public final void paintScrollBar(Graphics g, int x, int width) {
        PageWriter shown = writer;
        if (shown == null || shown.lineBottoms == null || shown.bufferLength <= viewHeight || width <= 0) {
            return;
        }
        Globals.$initclass();
        g.setColor(0xE6E6E6);
        g.fillRect(x, viewY, width, viewHeight);
        int thumb = Math.max(6, viewHeight * viewHeight / shown.bufferLength);
        int thumbTop = viewY + (viewHeight - thumb) * scrollY / Math.max(1, shown.bufferLength - viewHeight);
        g.setColor(Globals.colors[7]);
        g.fillRect(x, thumbTop, width, thumb);
    }

    /** Finds the link after the access key c ('0' to '9') of the shown page, -1 if none. */
    public final int accessKey(char c) {
        PageWriter shown = writer;
        byte[] data;
        if (shown == null || (data = shown.data) == null) {
            return -1;
        }
        int p = 0;
        try {
            while (p < data.length) {
                int tag = data[p] & 0xFF;
                if (tag == c + 192 || tag == c + 128) {
                    return shown.nextAnchor(p, false, false);
                }
                p += Globals.recordLength(shown, data, p);
            }
        } catch (RuntimeException e) {
        }
        return -1;
    }
}
