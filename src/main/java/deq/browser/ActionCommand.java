package deq.browser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

// ============================================================
// A command whose work runs in PageTasks: saving an address to a file, with the notices its
// handler shows before and after
// ============================================================
public final class ActionCommand extends Command {

    /** Shows the command's notices ("overlay:" requests). */
    public BrowserCanvas handler;
    /** The screen the notices are shown on. */
    public Displayable context;
    /** The folder files are saved in: a file:/// address ending in '/'. */
    public String destination;
    /** A save runs; the command starts no other until it ends. */
    public boolean busy;

    public ActionCommand(String label, int type, int priority) {
        super(label, type, priority);
    }
}
