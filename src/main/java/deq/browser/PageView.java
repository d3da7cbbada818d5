package deq.browser;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ============================================================
// The page in view: the text of the loaded page, without its tags, in lines that fit the canvas,
// shown from line Engine.savedPosition down
// ============================================================
public final class PageView {

    private static final String BLOCKS = " br p div h1 h2 h3 h4 h5 h6 li tr title table ul ol pre ";
    private static final String[] ENTITIES = {"&amp;", "&", "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&nbsp;", " "};

    private final BrowserCanvas canvas;
    private final Font font = Font.getDefaultFont();
    /** The page's lines. */
    public Vector lines = new Vector();

    PageView(BrowserCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads address in the canvas's session and shows its text, or the error when it fails. The
     * address becomes the pending item; a new address starts at its first line, the same one
     * keeps its position. A load whose session was replaced meanwhile shows nothing.
     */
    public void loadUrl(String address) {
        Engine session = canvas.session;
        boolean same = BrowserCanvas.pendingItems.contains(address);
        BrowserCanvas.pendingItems.removeAllElements();
        BrowserCanvas.pendingItems.addElement(address);
        ResponseStream in = session.open(address);
        String text;
        try {
            text = plainText(new String(Engine.readAll(in), "UTF-8"));
        } catch (IOException e) {
            text = String.valueOf(in.errorMessage());
        }
        in.close();
        if (canvas.session == session) {
            lines = wrap(text, canvas.getWidth() - 4);
            if (!same) {
                Engine.savedPosition = 0;
            }
            canvas.repaint();
        }
    }

    /**
     * The text of html: tags are left out, script and style with their content; block tags start
     * a new line; white space collapses; a few entities read as their characters.
     */
    static String plainText(String html) {
        String lower = html.toLowerCase();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end == -1) {
                    break;
                }
                boolean closing = lower.charAt(i + 1) == '/';
                int from = closing ? i + 2 : i + 1;
                int to = from;
                while (to < end && (Character.isDigit(lower.charAt(to)) || lower.charAt(to) >= 'a' && lower.charAt(to) <= 'z')) {
                    to++;
                }
                String name = lower.substring(from, to);
                i = end;
                if (!closing && (name.equals("script") || name.equals("style"))) {
                    int close = lower.indexOf("</" + name, end);
                    i = close == -1 ? -1 : html.indexOf('>', close);
                    if (i == -1) {
                        break;
                    }
                }
                if (BLOCKS.indexOf(" " + name + " ") != -1) {
                    text.append('\n');
                }
            } else if (c == '&') {
                int k = 0;
                while (k < ENTITIES.length && !lower.startsWith(ENTITIES[k], i)) {
                    k += 2;
                }
                text.append(k < ENTITIES.length ? ENTITIES[k + 1] : "&");
                i += k < ENTITIES.length ? ENTITIES[k].length() - 1 : 0;
            } else if (c <= ' ') {
                if (text.length() > 0 && text.charAt(text.length() - 1) > ' ') {
                    text.append(' ');
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /** Breaks text into lines of whole words that fit width; a longer word stands alone. */
    private Vector wrap(String text, int width) {
        Vector out = new Vector();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            while (line.length() > 0) {
                int fit = 0;
                for (int next; fit < line.length(); fit = next) {
                    next = line.indexOf(' ', fit + 1);
                    if (next == -1) {
                        next = line.length();
                    }
                    if (fit > 0 && font.stringWidth(line.substring(0, next)) > width) {
                        break;
                    }
                }
                out.addElement(line.substring(0, fit));
                line = line.substring(fit).trim();
            }
        }
        return out;
    }

    public void paint(Graphics g, int width, int height) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(font);
        int y = 0;
        for (int i = Math.max(Engine.savedPosition, 0); i < lines.size() && y < height; i++) {
            g.drawString((String) lines.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    /** Moves the first line shown by count lines, within the page. */
    public void scroll(int count) {
        Engine.savedPosition = Math.max(0, Math.min(Engine.savedPosition + count, lines.size() - 1));
        canvas.repaint();
    }
}
