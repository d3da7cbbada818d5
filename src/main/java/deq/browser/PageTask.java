/*
 * Runs one background job on its own thread, chosen by the constructor used. It can refresh a text
 * box, show an overlay notice, save a URL to a destination, or attach a session to the canvas and
 * load a page. The save job reports success through the command's handler.
 */
package deq.browser;

import javax.microedition.lcdui.TextBox;

// ============================================================
// Background task: page load, saving a url, overlay request or text box refresh
// ============================================================
public final class PageTask extends Thread {

    // 2 = refresh text box, 1 = overlay request, -1 = save url, otherwise load page
    public int kind;
    public Engine session;
    public String url;
    public ActionCommand command;
    public TextBox box;

    public PageTask(Engine session, String url) {
        this.session = session;
        this.url = url;
    }

    public PageTask(ActionCommand command, String url) {
        kind = -1;
        this.command = command;
        this.url = url;
    }

    public PageTask(ActionCommand command) {
        kind = 1;
        this.command = command;
    }

    public PageTask(TextBox box) {
        kind = 2;
        this.box = box;
    }

    public final void run() {
        if (kind == 2) {
            // Setting the box to its own text makes it redraw without changing its content.
            box.setString(box.getString());
            return;
        }
        if (kind == 1) {
            command.handler.showNotice("overlay:" + Engine.getText(60), command.context, "s=0");
            return;
        }
        if (kind != -1) {
            // Initialization is ensured before each access to Browser.canvas.
            Browser.$initclass();
            Browser.canvas.attach(session);
            Browser.$initclass();
            Browser.canvas.pageView.loadUrl(url);
            return;
        }

        if (FileSaver.save(url, command.destination)) {
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            command.handler.showNotice("overlay:" + Engine.getText(60), command.context, "s=1&u=" + fileName);
        }

        // Cleared whether or not the save succeeded; a failed save shows no notice.
        command.busy = false;
    }
}
