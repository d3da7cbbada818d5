package app.browser;

/**
 * The running copy, move or delete (Globals.session). The FileStore implementations report each
 * item through progress and stop when cancelled is set; waiter is the worker thread that
 * progress.runOnUi makes wait until the UI thread has shown the item.
 */
public final class FileOperation {
    public x progress;
    public boolean cancelled;
    public Thread waiter;
}
