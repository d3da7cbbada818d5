package deq.browser;

import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import runtime.BaseCanvas;
import runtime.TaskTimer;

// ============================================================
// The MIDlet's canvas: the page view, the notices drawn over it, and the commands that open an
// address, save the page's address to a file and exit
// ============================================================
public final class BrowserCanvas extends BaseCanvas implements CommandListener {

    /** The address of the page in view, kept as setting "h1": the next start opens it again. */
    public static Vector pendingItems;

    public TaskTimer timer = new TaskTimer(100, 1);
    public PageView pageView = new PageView(this);
    /** The session the page in view is loaded in. */
    public Engine session;
    /** The notice drawn over the page; null when there is none. */
    public String notice;
    final Command addressCommand = new Command(Engine.getText(87), Command.SCREEN, 1);
    final ActionCommand saveCommand = new ActionCommand(Engine.getText(59), Command.SCREEN, 2);
    final Command exitCommand = new Command(Engine.getText(10), Command.EXIT, 3);
    final Command okCommand = new Command(Engine.getText(18), Command.OK, 1);
    final Command backCommand = new Command(Engine.getText(1), Command.BACK, 2);

    /** Reads the settings and the pending address. */
    public static void $initclass() {
        if (pendingItems == null) {
            Engine.$initclass();
            pendingItems = (Vector) Engine.settings.get("h1");
            if (pendingItems == null) {
                pendingItems = new Vector();
            }
        }
    }

    /** Shows itself and opens the page that was in view at the last exit. */
    public BrowserCanvas() {
        $initclass();
        Browser.canvas = this;
        saveCommand.handler = this;
        saveCommand.context = this;
        saveCommand.destination = "file:///" + FileSystemRegistry.listRoots().nextElement();
        addCommand(addressCommand);
        addCommand(saveCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        Browser.dispatcher.setCurrent(this);
        if (!pendingItems.isEmpty()) {
            new PageTask(new Engine(), (String) pendingItems.lastElement()).start();
        }
    }

    /** Makes session the one of the page in view; a page still loading in another is dropped. */
    public void attach(Engine session) {
        this.session = session;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == addressCommand) {
            TextBox box = new TextBox(Engine.getText(43), pendingItems.isEmpty() ? "http://" : (String) pendingItems.lastElement(), 256, TextField.URL);
            box.addCommand(okCommand);
            box.addCommand(backCommand);
            box.setCommandListener(this);
            Browser.dispatcher.setCurrent(box);
            // Some phones show a text box's first text only once it is set again on screen.
            new PageTask(box).start();
        } else if (c == okCommand) {
            new PageTask(new Engine(), ((TextBox) d).getString()).start();
            Browser.dispatcher.setCurrent(this);
        } else if (c == backCommand) {
            Browser.dispatcher.setCurrent(this);
        } else if (c == saveCommand && !saveCommand.busy && !pendingItems.isEmpty()) {
            saveCommand.busy = true;
            // The first notice is shown here, so the one after the save cannot come before it.
            new PageTask(saveCommand).run();
            new PageTask(saveCommand, (String) pendingItems.lastElement()).start();
        } else if (c == exitCommand) {
            Browser.exit();
        }
    }

    /**
     * The handler of "overlay:<title>" requests: shows context with title drawn over it, followed
     * by "..." while params are s=0 and by the file's name once they are s=1&u=<name>. The notice
     * goes after 3 seconds.
     */
    public void showNotice(String url, Displayable context, String params) {
        int nameAt = params.indexOf("u=");
        final String text = url.substring(url.indexOf(':') + 1) + (nameAt == -1 ? "..." : ": " + params.substring(nameAt + 2));
        notice = text;
        Browser.dispatcher.setCurrent(context);
        repaint();
        timer.schedule(new TimerTask() {
            public void run() {
                if (notice == text) {
                    notice = null;
                    repaint();
                }
            }
        }, 3000);
    }

    public void paint(Graphics g) {
        pageView.paint(g, getWidth(), getHeight());
        if (notice != null) {
            int height = g.getFont().getHeight() + 4;
            g.setColor(0x000080);
            g.fillRect(0, getHeight() - height, getWidth(), height);
            g.setColor(0xFFFFFF);
            g.drawString(notice, 2, getHeight() - height + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Up and down scroll the page by a line. */
    public void handleKeyPress(int key) {
        int action = getGameAction(key);
        if (action == UP || action == DOWN) {
            pageView.scroll(action == UP ? -1 : 1);
        }
    }
}
