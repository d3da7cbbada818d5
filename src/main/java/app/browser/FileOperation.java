package app.browser;

/**
 * The running copy, move or delete (Globals.fileOperation). The FileStore implementations report each
 * item through progress and stop when cancelled is set; waiter is the worker thread that
 * progress.runOnUi makes wait until the UI thread has shown the item.
 */
public final class FileOperation implements Runnable {
    public ProgressPanel progress;
    public boolean cancelled;
    public Thread waiter;
    /** The entries it acts on; they are copied or moved into target, or deleted while it is null. */
    private final FileSelection selection;
    private final boolean move;
    public String target;

    public FileOperation(FileSelection selection, boolean move) {
        this.selection = selection;
        this.move = move;
    }

    /** Runs the operation on its own thread, with its progress in the status line of page. */
    public final void start(BrowserPage page) {
        progress = new ProgressPanel(page);
        Globals.fileOperation = this;
        waiter = Globals.startThread(this);
    }

    /** Each entry in turn, until one fails or the user cancels; then the list is shown anew. */
    public final void run() {
        FileStore store = Globals.fileStore;
        String failed = null;
        String[] names = selection.names();
        for (int i = 0; i < names.length && failed == null && !cancelled; i++) {
            String name = names[i];
            String source = selection.getPrefix() + name;
            boolean done;
            if (target == null) {
                store.setPath(source);
                done = store.delete(true);
            } else {
                // 1 done, 2 skipped (the target was kept), 3 cancelled; never into itself.
                done = !(target + name).startsWith(source);
                int result = done ? store.transfer(source, target + name, move) : 0;
                done = result >= 1 && result <= 3;
            }
            if (!done && !cancelled) {
                failed = source;
            }
        }
        Globals.fileOperation = null;
        AppController controller = Globals.ui;
        controller.showProgress(null, null);
        if (failed != null) {
            controller.showError(Globals.getText(target == null ? 271 : 272) + failed);
        }
        if (selection.hasMarked) {
            Globals.fileList.marked = null;
        }
        Globals.refreshList(Globals.fileList.getPath());
        if (controller.isFileList()) {
            controller.currentPage.reload();
        }
    }
}
