package app.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import runtime.CommandRouter;
import runtime.TaskTimer;

/**
 * Progress panel drawn while a transfer runs: title, status line, progress
 * bar and transfer details.
 */
public final class ProgressPanel implements Runnable {
    private TaskTimer scheduler;
    private ActionTask sampler;
    /**
     * setDisplay stores the bar total in barTotal and the bar value in barValue, and paint draws
     * them in that order.
     */
    public long barTotal;
    public long barValue;
    String status;
    private String progressLine;
    private String progressFooter;
    public boolean ftpJob;


    /// Thread that waits in runOnUi until run() has finished.
    private Thread waiter;

    private String heading;
    private String percentText;
    private String timeLeftText;
    private String speedText;
    private String resumeText;
    private String footer;

    private boolean connecting;

    /// The StringBuffer used for text building.
    private StringBuffer textBuffer;

    /// The page this panel is drawn for.
    public BrowserPage owner;

    public static String lastMessage;

    /** Start time for the elapsed time line; 0 hides the line. */
    public long startedAt;

    /**
     * Creates a new Progress Panel.
     *
     * @param webpage the page this panel is drawn for.
     */
    public ProgressPanel(BrowserPage webpage) {
        // Runs the class initialisation before any field is set. If another thread is already
        // initialising, this waits.
        initClass();

        this.textBuffer = new StringBuffer(60);
        this.owner = webpage;
    }

    /**
     * Resets the counters and starts the sampling timer.
     */
    public final void start() {
        this.barValue = this.barTotal = 0;
        this.sampler = new ActionTask(17);
        this.sampler.progressStart = System.currentTimeMillis();
        this.scheduler = new TaskTimer(18, 1);
        // The sampler runs at once and then every 250 ms until stop().
        this.scheduler.scheduleAtFixedRate(this.sampler, 0, 250);
    }

    /**
     * Stops the sampling timer and resets the counters.
     */
    public final void stop() {
        // A second call finds both fields null and does nothing.
        if (this.sampler != null) {
            this.barValue = this.barTotal = 0;
            this.sampler.progressStart = -1;
            this.sampler.cancel();
            this.sampler = null;
        }
        if (this.scheduler != null) {
            this.scheduler.cancel();
            this.scheduler = null;
        }
    }

    /**
     * Recomputes the progress texts from the byte counters and shows them.
     */
    public final void updateProgress(boolean sizeOnly, long startTime, long totalBytes, long doneBytes, long startDoneBytes, boolean redraw, String footer) {
        String percentageText;
        String text;
        String amountText;
        String speedText;
        long totalKb;
        long doneKb;
        // With sizeOnly, a positive total is shown in KB as an empty bar of that total; otherwise
        // "?" is shown.
        if (sizeOnly) {
            if (totalBytes > 0) {
                long sizeKb = totalBytes >> 10;
                text = this.joinText(-1, Globals.getText(291), (int) sizeKb, Globals.getText(293), -1, null);
                setDisplay(false, "", text, "", "", (int) sizeKb, 0, redraw, footer);
            } else {
                text = this.joinText(-1, Globals.getText(291), -1, "?", -1, null);
                setDisplay(false, "", text, "", "", 0, 0, redraw, footer);
            }
        }

        // Compute values.
        else {
            long speed = 0;
            // totalBytes is the total and doneBytes the part done, both in bytes. Shifting by 10
            // gives KB, e.g. 1048576 >> 10 = 1024.
            totalKb = totalBytes >> 10;
            doneKb = doneBytes >> 10;
            long elapsed = System.currentTimeMillis() - startTime;
            // A zero elapsed time leaves speed at 0 rather than dividing by zero. Speed is in
            // bytes per second: 204800 bytes in 2000 ms gives 102400.
            if (elapsed != 0)
                speed = (int) (1000 * (doneBytes - startDoneBytes) / elapsed);

            if (totalKb > 0) {
                long secondsLeft = 0;
                // Shift binds looser than minus, so this is the remaining KB back in bytes,
                // divided by the speed. 768 KB left at 102400 gives 786432 / 102400 = 7. With no
                // speed, the remaining byte count is used as is.
                if (speed != 0) secondsLeft = (totalKb - doneKb << 10) / speed;
                else secondsLeft = totalKb - doneKb << 10;
                long timeLeftMs = Globals.clampDuration(1000 * secondsLeft);
                // totalKb > 0 keeps this division safe from zero. 256 of 1024 KB gives 25.
                long percent = doneKb * 100 / totalKb;
                String label = Globals.getText(293);
                percentageText = new StringBuffer().append(percent).append("%").toString();
                // Write the progress text as a progress fraction.
                amountText = this.joinText((int) doneKb, label, -1, "/", (int) totalKb, label);
                label = Globals.getText(296);
                timeLeftMs = Globals.clampDuration(timeLeftMs);
                text = Globals.formatDuration(timeLeftMs);
                text = this.joinText(-1, label, -1, text, -1, null);
                label = Globals.getText(297);
                speedText = Globals.getText(298);
                speedText = this.joinText(-1, label, (int) speed, speedText, -1, null);
                setDisplay(false, percentageText, amountText, text, speedText, (int) totalKb, (int) doneKb, redraw, footer);

            // No total: show only the amount received and the speed.
            } else {
                amountText = Globals.getText(293);
                text = Globals.getText(297);
                speedText = Globals.getText(298);
                amountText = this.joinText((int) doneKb, amountText, -1, null, -1, null);
                speedText = this.joinText(-1, text, (int) speed, speedText, -1, null);
                // With no total, the bar uses the received KB as its total and half of it as its
                // value, so 300 KB draws 150 of 300. The cast applies before the shift.
                setDisplay(false, "", amountText, speedText, "", (int) doneKb, (int) doneKb >> 1, redraw, footer);
            }
        }
    }


    /**
     * Sets the texts and counters shown by the panel.
     *
     * @param connecting   when set, the owner page is first asked to reload.
     * @param percentText  the text drawn centered below the progress bar.
     * @param status       the line drawn below the title.
     * @param timeLeftText the line drawn after the elapsed time, skipped when empty.
     * @param speedText    the line drawn after that.
     * @param total        the progress bar total; when not positive, value is used.
     * @param value        the progress bar value.
     * @param redraw       whether to repaint when the owner page is shown.
     * @param footer       the footer text, drawn below a separator when not empty.
     */
    public final void setDisplay(boolean connecting, String percentText, String status, String timeLeftText, String speedText, int total, int value, boolean redraw, String footer) {
        if (connecting) {
            Globals.$initclass();
            // The request is sent only when the owner page is the one shown.
            if (Globals.ui.currentPage == this.owner)
                this.showTransferPage(0);
        }

        // Fit the page name into the title line.
        AppController.$initclass();
        Font font = AppController.font;
        String name;
        // With ftpJob, the heading comes from the summary page; otherwise it comes from the
        // page data arguments.
        if (ftpJob) {
            Globals.$initclass();
            name = Globals.summaryPage.summary;
        } else {
            Globals.$initclass();
            name = Globals.downloadTask.getName();
        }
        // Leaves 6 pixels of margin across the canvas width.
        this.heading = Globals.fitText(font, StringUtils.baseName(name), AppController.canvasWidth() - 6, true, true);
        // resumeText is refreshed only without ftpJob. paint does not draw it with ftpJob.
        if (!this.ftpJob){
            Globals.$initclass();
            this.resumeText = Globals.downloadTask.rangeSupported? Globals.getText(11): Globals.getText(12);
        }

        // Update the values for the progress.
        this.connecting = connecting;
        this.status = status;
        this.percentText = percentText;
        this.timeLeftText = timeLeftText;
        this.speedText = speedText;
        // A positive total becomes the bar total. Otherwise value serves as both total and value.
        this.barTotal = total > 0? total: (long)value;
        this.barValue = value;
        this.footer = footer;

        // Force a redraw if requested.
        if (redraw) {
            Globals.$initclass();
            // Repaints only when the owner page is shown. serviceRepaints is not called, so
            // painting happens later.
            if (Globals.ui.currentPage == this.owner) {
                Globals.$initclass();
                Globals.ui.repaint();
            }
        }
    }


    public final void setStatus(String status, boolean redraw) {
        this.status = status;
        // With redraw, serviceRepaints waits until the pending paint has run, whichever page is
        // current.
        if (redraw) {
            Globals.$initclass();
            Globals.ui.repaint();
            Globals.$initclass();
            Globals.ui.serviceRepaints();
        }
    }

    /*
    * Makes the owner page load the progress address for the given step.
    */
    public final void showTransferPage(int step) {
        // Without an owner, the current page is adopted and kept for later calls.
        if (this.owner == null) {
            Globals.$initclass();
            this.owner = Globals.ui.currentPage;
        }
        this.owner.scrollStep = step;
        this.owner.mode = 2;
        // The address depends on ftpJob.
        this.owner.showPage(Globals.internalUrl(this.ftpJob ? 61456 : 17456), false, false, null, null);
    }

    /**
     * Paints the progress to the canvas.
     *
     * @param g the Graphics context to use.
     * @param bottomPos the height of the background to fill.
     */
    public final void paint(Graphics g, int bottomPos) {
        Globals.$initclass();
        // Nothing is drawn without a page, or when the panel has an owner that is not the current
        // page.
        if (Globals.ui.currentPage == null) return;
        if (this.owner != null) {
            Globals.$initclass();
            if (Globals.ui.currentPage != this.owner)
                return;
        }

        // Line heights of the small and normal fonts.
        int smlH;
        int normH;
        AppController.$initclass();
        smlH = AppController.smallFont.getHeight() + 2;
        AppController.$initclass();
        normH = AppController.font.getHeight();

        // Extra spacing while the load state is 0.
        Globals.$initclass();
        // In load state 0, the spaced gaps get 2 extra pixels.
        int extraGap = Globals.loadState == 0? 2: 0;

        // Visible area of the current page.
        Globals.$initclass();
        int viewX = Globals.ui.currentPage.viewX;
        Globals.$initclass();
        int viewY = Globals.ui.currentPage.viewY;
        Globals.$initclass();
        int viewWidth = Globals.ui.currentPage.viewWidth - viewX;

        // Draw the white background.
        g.setColor(0x00FFFFFF);
        // The background spans the full canvas width, while text is centered within the page view
        // width.
        g.fillRect(viewX, viewY, AppController.canvasWidth(), bottomPos);

        // Set a current cursor.
        int y = viewY + (extraGap + 2);

        // Draw the title.
        g.setColor(0x00000000);
        int centerX = viewX + (viewWidth >> 1);
        AppController.$initclass();
        g.setFont(AppController.font);
        if (this.heading != null)
            g.drawString(this.heading, centerX, y, Graphics.HCENTER|Graphics.TOP);
        // Title and status each advance by one normal line plus 1 pixel; later lines advance by a
        // line plus 2.
        y += normH + 1;

        // Draw the status message.
        if (this.status != null)
            g.drawString(this.status, viewX + 3, y, Graphics.LEFT|Graphics.TOP);
        y += normH + 1;

        // Draw the progress graph.
        Globals.drawProgressBar(g, viewX + 2, y, AppController.canvasWidth() - 6, smlH, (int)this.barTotal, (int)this.barValue, false);
        y += extraGap + 1;

        // Draw the percentage.
        AppController.$initclass();
        g.setFont(AppController.smallFont);
        if (this.percentText != null)
            g.drawString(this.percentText, centerX, y, Graphics.HCENTER|Graphics.TOP);

        // Draw the time, sizes and counts.
        y += extraGap;
        AppController.$initclass();
        g.setFont(AppController.font);

        // The elapsed line appears only when startedAt is set. Its gap is one small line height.
        if (this.startedAt != 0) {
            y += smlH + 2;
            String timeText = Globals.getText(299);
            timeText += Globals.formatDuration(System.currentTimeMillis() - startedAt);
            g.drawString(timeText, viewX + 3, y, Graphics.LEFT|Graphics.TOP);
        }
        // An empty timeLeftText takes no line. speedText always takes a line, even when null.
        if (this.timeLeftText != null && this.timeLeftText.length() != 0) {
            y += normH + 2;
            g.drawString(this.timeLeftText, viewX + 3, y, Graphics.LEFT|Graphics.TOP);
        }

        y += normH + 2;
        if (this.speedText != null)
            g.drawString(this.speedText, viewX + 3, y, Graphics.LEFT|Graphics.TOP);

        // Draw to the state text.
        if (this.resumeText != null && !this.connecting && !this.ftpJob) {
            // The state line is left out while connecting or with ftpJob.
            y += normH + 2;
            String text = joinText(-1, Globals.getText(286), -1, ": ", -1, this.resumeText);
            g.drawString(text, viewX + 3, y, Graphics.LEFT|Graphics.TOP);
        }
        if (this.footer != null && this.footer.length() > 0) {
            // Draw a separator line.
            g.setColor(0x00999999);
            y += normH + 2;
            y += 2;
            // The separator starts at x 0, not at the page view's left edge.
            g.drawLine(0, y, viewWidth, y);

            y += extraGap + 2;

            // Draw this footer.
            g.setColor(0x00000000);
            String text = joinText(-1, Globals.getText(520), -1, this.footer, -1, null);
            g.drawString(text, viewX + 3, y, Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Joins up to three number and text pairs; -1 numbers and null texts are
     * skipped.
     */
    public final String joinText(int value1, String text1, int value2, String text2, int value3, String text3) {
        // All calls share one buffer, so calls must not overlap; the returned String is a separate
        // copy. (5, " KB", -1, "/", 10, " KB") gives "5 KB/10 KB". A real value of -1 can never be
        // printed.
        this.textBuffer.setLength(0);
        if (value1 != -1)
            this.textBuffer.append(value1);
        if (text1 != null)
            this.textBuffer.append(text1);

        if (value2 != -1)
            this.textBuffer.append(value2);
        if (text2 != null)
            this.textBuffer.append(text2);

        if (value3 != -1)
            this.textBuffer.append(value3);
        if (text3 != null)
            this.textBuffer.append(text3);

        return this.textBuffer.toString();
    }

    /**
    * Shows the two lines through run() on the UI thread and, unless the load
    * state is 3, waits until run() has finished.
    */
   public final void runOnUi(String status,String footer) {
       this.progressLine = status;
       this.progressFooter = footer;
       try {
           Globals.$initclass();
           // In load state 3 nothing waits: run() is posted and this returns at once.
           if (Globals.loadState == 3) {
               this.waiter = null;
           } else {
               Globals.$initclass();
               this.waiter = Globals.fileOperation.waiter;
           }
           // The UI thread runs run(), which notifies the same waiter object this thread then
           // waits on. It is posted while the lock is held, so it cannot notify before the wait.
           if (this.waiter == null) {
               Globals.post(this);
           } else {
               synchronized (this.waiter) {
                   Globals.post(this);
                   this.waiter.wait();
               }
            }
            // Any exception, including an interrupt, ends the wait silently. waiter is cleared
            // either way.
            this.waiter = null;
        } catch (Exception ex) {
            // Execution interrupted.
        }
    }

    public final void run() {
        Globals.$initclass();
        // showProgress takes the second line first.
        Globals.ui.showProgress(this.progressFooter, this.progressLine);
        // Only a thread that runOnUi set up to wait is notified.
        if (this.waiter != null) {
            // Wake the thread waiting in runOnUi.
            synchronized (this.waiter) {
                this.waiter.notify();
            }
        }
    }


    /** The initialisation state of this class. */
    public static int  initState;

    /** The thread running the initialisation. */
    public static Thread initThread;


    /**
     * Runs the one-time class initialisation; other threads wait until it is
     * done.
     */
    public static void initClass() {
        try {
            // initState is 0 before the first run or after cleanup, 1 while running and 2 when
            // done; 3 makes every call throw. A call from the initialising thread returns at once,
            // so initialisation can call back in.
            if (initState == 2) return;
            if (initThread == Thread.currentThread()) return;
            Class cls = Class.forName("app.browser.ProgressPanel");
            synchronized (cls) {
                // Other threads wait on the class object until the running initialisation
                // notifies.
                while (initState == 1) {
                    try { cls.wait(); } catch (InterruptedException e) { }
                }
            }
            if (initState == 2) return;
            if (initState == 3) throw new Exception();
            initState = 1;
            initThread = Thread.currentThread();
            if (initState == 3) {
                synchronized (cls) {
                    initThread = null;
                    cls.notifyAll();
                }
                throw new RuntimeException();
            }
            // State 2 is published and waiters are released before the dispatch. initThread stays
            // set during the dispatch, so calls from it return at once.
            synchronized (cls) {
                initState = 2;
                cls.notifyAll();
            }
            CommandRouter.classInitialized(52, 18, 1);
            initThread = null;
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    public static void cleanup() {
        lastMessage = null;
        // Resetting to 0 lets the next initClass run the initialisation again.
        initState = 0;
        initThread = null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
