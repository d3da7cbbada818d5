/*
 * Stand-in for the page server the browser loads every web page through: PageWriter.openConnection
 * posts each request to the server set on the connection page (29509), and the real server can't
 * be had. It reads the request as PageWriter.writeRequest writes it (NUL-separated k=v pairs: u is
 * "/obml/" and the address, j the form data, f the referring page, d the screen and images, w the
 * session flags, e "def" for a DEFLATE answer; the x- names of the debug form too), fetches the
 * page over HTTP and answers with what PageWriter.processResponse and TagReader read: format 24,
 * the header, then the page's tags, laid out from the fetched HTML. A page that can't be had is
 * answered with a page that says why.
 *
 *     java -cp target/classes pageserver.PageServer <port> [search address the words are added to]
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class PageServer implements HttpHandler {
    /** The forms of the pages sent, by action: method, encoding type, name of the file field. */
    final Map<String, String[]> forms = new ConcurrentHashMap<String, String[]>();
    /** The address the search box's words are added to; null for none. */
    final String search;

    PageServer(String search) {
        this.search = search;
    }

    public static HttpServer start(int port, String search) throws IOException {
        return serve(port, new PageServer(search));
    }

    /** Serves every path on port (0: a free one) with handler, each request on a thread of its own. */
    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        String[] debugNames = {"x-u", "u", "x-var", "j", "x-dp", "d", "x-rr", "f", "x-sn", "w"};
        for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("\0")) {
            int eq = pair.indexOf('=');
            String key = eq > 0 ? pair.substring(0, eq) : "";
            for (int i = 0; i < debugNames.length; i += 2) {
                key = key.equals(debugNames[i]) ? debugNames[i + 1] : key;
            }
            request.put(key, pair.substring(eq + 1));
        }
        byte[] answer;
        boolean deflate = "def".equals(request.get("e"));
        try {
            String address = request.getOrDefault("u", "/obml/");
            String screen = request.getOrDefault("d", "");
            Page page = new Page(Math.max(40, number(screen, "w:", 240) - 12), !screen.contains("i:2"));
            if (request.getOrDefault("w", "").startsWith("0")) {
                page.session();
            }
            page.load(address.substring(6), request.get("j"), request.get("f"));
            answer = page.answer(deflate);
        } catch (Exception e) {
            // The page can't be had: a page that says why.
            Page error = new Page(0, false);
            error.writeTitle("Error");
            error.text(e instanceof IOException && e.getMessage() != null ? e.getMessage() : "Cannot load the page: " + e);
            answer = error.answer(deflate);
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** The number after key in a "k:v;k:v" list. */
    static int number(String list, String key, int otherwise) {
        int at = (";" + list).indexOf(";" + key);
        if (at == -1) {
            return otherwise;
        }
        String rest = list.substring(at + key.length());
        return Integer.parseInt(rest.indexOf(';') == -1 ? rest : rest.substring(0, rest.indexOf(';')));
    }

    /** One answer: the page's tags, laid out from its HTML as it is parsed. */
    class Page extends HTMLEditorKit.ParserCallback {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final int width;
        final boolean loadImages;
        URL base;
        String name = "";
        int size;
        int anchors;
        int fields;
        int images;
        int lines;
        int style = -1;
        int bold;
        boolean lineUsed;
        boolean gap = true;
        /** The open link's address, while no text of it was written. */
        String link;
        boolean inLink;
        String[] form;
        StringBuilder title;
        StringBuilder area;
        String areaName;
        int skip;
        String selectName;
        boolean multiple;
        List<String[]> options;

        Page(int width, boolean loadImages) {
            this.width = width;
            this.loadImages = loadImages;
        }

        /** What the server tells a new session: its search engine ('g' items, published by '#'). */
        void session() throws IOException {
            if (search != null) {
                out.write('g');
                out.writeShort(0);
                out.writeUTF(search);
                out.writeUTF(new URL(search).getHost());
                out.write('#');
            }
        }

        void load(String url, String form, String referer) throws IOException {
            if (url.startsWith("search:///")) {
                if (search == null) {
                    throw new IOException("No search engine is set on the page server");
                }
                url = search + parameter(form, "q");
                form = null;
            }
            String[] kind = form == null ? null : forms.get(url);
            boolean post = kind != null && "post".equalsIgnoreCase(kind[0]);
            if (form != null && !post) {
                url = url.replaceFirst("[?#].*", "") + '?' + fields(form);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            if (post) {
                send(connection, form, kind);
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new IOException("Cannot reach " + url + ": " + e.getMessage());
            }
            if (code >= 400) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + url);
            }
            base = connection.getURL();
            name = base.toString();
            String type = String.valueOf(connection.getContentType()).toLowerCase();
            String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).replaceAll("[;\" ].*", "") : "UTF-8";
            byte[] content = readAll(code == 204 ? new ByteArrayInputStream(new byte[0]) : connection.getInputStream());
            size = content.length;
            if (code == 204) {
                // Nothing to show: the browser stays on the page it came from.
                out.write('~');
            } else if (type.startsWith("image/")) {
                image(content, name, 0, 0);
            } else if (type.startsWith("text/plain")) {
                handleText(new String(content, charset).toCharArray(), 0);
            } else if (type.startsWith("text/html") || type.contains("xml")) {
                new ParserDelegator().parse(new InputStreamReader(new ByteArrayInputStream(content), charset), this, true);
            } else {
                throw new IOException("Cannot show " + type + ": " + url);
            }
        }

        /** Posts the form data: as it came, or as multipart with the file the browser sent. */
        void send(HttpURLConnection connection, String form, String[] kind) throws IOException {
            connection.setDoOutput(true);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (!"multipart/form-data".equalsIgnoreCase(kind[1])) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                body.write(fields(form).getBytes("UTF-8"));
            } else {
                String boundary = "----pageserver" + System.nanoTime();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                for (String pair : form.split("&")) {
                    String key = decode(pair.substring(0, Math.max(0, pair.indexOf('='))));
                    String value = pair.substring(pair.indexOf('=') + 1);
                    boolean file = key.equals("file") && kind[2] != null;
                    if (key.length() == 0) {
                        continue;
                    }
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + (file ? kind[2] + "\"; filename=\"file\"\r\nContent-Type: application/octet-stream" : key + '"') + "\r\n\r\n").getBytes("UTF-8"));
                    body.write(file ? Base64.getDecoder().decode(value) : decode(value).getBytes("UTF-8"));
                    body.write("\r\n".getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            connection.getOutputStream().write(body.toByteArray());
        }

        /** The answer: format 24, the data size, the header (as PageWriter.processResponse reads it), the tags. */
        byte[] answer(boolean deflate) throws IOException {
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(rest);
            header.writeInt(bytes.size() * 2 + 4000);
            header.writeShort(anchors + 10);
            header.writeShort(0);
            header.writeShort(fields + 1);
            header.writeShort(images + 1);
            header.writeShort(0);
            header.writeInt(0);
            header.writeShort(lines + 20);
            header.writeShort(1);
            header.writeShort(1);
            header.writeShort(0);
            header.writeShort(0);
            header.writeShort(0);
            header.writeByte(0);
            header.writeShort(0);
            header.writeShort(0);
            header.writeUTF(name);
            bytes.writeTo(header);
            header.write('Q');
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream start = new DataOutputStream(answer);
            start.write(24);
            start.write(deflate ? '2' : '3');
            start.writeInt(size);
            if (deflate) {
                DeflaterOutputStream packed = new DeflaterOutputStream(answer, new Deflater(9, true));
                rest.writeTo(packed);
                packed.finish();
            } else {
                rest.writeTo(answer);
            }
            return answer.toByteArray();
        }

        // ---- layout ----

        void text(String s) throws IOException {
            s = s.replaceAll("\\s+", " ");
            if (!lineUsed) {
                s = s.replaceFirst("^ ", "");
            }
            if (s.length() == 0) {
                return;
            }
            link = null;
            int wanted = (inLink ? 7 : 0) + (bold > 0 ? 1 : 0);
            if (wanted != style) {
                out.write('Y');
                out.write(style = wanted);
            }
            for (int i = 0; i < s.length(); i += 400) {
                out.write('T');
                out.writeUTF(s.substring(i, Math.min(s.length(), i + 400)));
            }
            used(1 + s.length() / 30);
        }

        void used(int lineCount) {
            lineUsed = true;
            gap = false;
            lines += lineCount;
        }

        /** The page's title: '+' marks the 'T' that follows as the title. */
        void writeTitle(String s) throws IOException {
            out.write('+');
            out.write('T');
            out.writeUTF(s);
        }

        void lineBreak() throws IOException {
            if (lineUsed) {
                out.write('B');
                lineUsed = false;
            }
        }

        void paragraph() throws IOException {
            lineBreak();
            if (!gap) {
                out.write('V');
                gap = true;
                lines++;
            }
        }

        String resolve(Object address) {
            try {
                return address == null ? null : new URL(base, address.toString().trim()).toString();
            } catch (IOException e) {
                // Addresses of other schemes (tel:, mailto:) go as they are.
                return address.toString().trim();
            }
        }

        String attribute(MutableAttributeSet a, HTML.Attribute name, String otherwise) {
            Object value = a.getAttribute(name);
            return value == null ? otherwise : value.toString();
        }

        /** A form field: its tag, then its name (and value) as TagReader reads them. */
        void field(char tag, int flag, String name, String value) throws IOException {
            if (tag != 'h') {
                lineUsed = gap = false;
                used(1);
                anchors++;
            }
            fields++;
            out.write(tag);
            if (flag >= 0) {
                out.write(flag);
            }
            out.writeUTF(name);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        /** An image fitted to the screen ('I', PNG), or its frame ('J') when images are off or it can't be read. */
        void image(byte[] data, String alt, int w, int h) throws IOException {
            BufferedImage picture = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (picture == null) {
                if (alt != null && alt.length() > 0) {
                    text("[" + alt + "]");
                } else if (w > 0 && h > 0) {
                    out.write('J');
                    out.writeShort(Math.min(w, width));
                    out.writeShort(Math.min(h, width));
                    used(1);
                }
                return;
            }
            w = Math.min(picture.getWidth(), width);
            h = Math.max(1, picture.getHeight() * w / picture.getWidth());
            byte[] png;
            while ((png = png(picture, w, h)).length > 65535) {
                w = Math.max(1, w / 2);
                h = Math.max(1, h / 2);
            }
            writeImage(png, w, h);
            used(1);
        }

        /** The image tag 'I': its size and its PNG. */
        void writeImage(byte[] png, int w, int h) throws IOException {
            out.write('I');
            out.writeShort(w);
            out.writeShort(h);
            out.writeShort(png.length);
            out.writeUTF("");
            out.write(png);
            images++;
        }

        byte[] png(BufferedImage picture, int w, int h) throws IOException {
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(picture, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", png);
            return png.toByteArray();
        }

        byte[] fetch(String address) {
            try {
                return readAll(new URL(address).openStream());
            } catch (IOException e) {
                return null;
            }
        }

        void closeOption() {
            if (area != null && options != null) {
                options.get(options.size() - 1)[0] = area.toString().trim();
                area = null;
            }
        }

        // ---- the HTML parser's calls ----

        public void handleText(char[] data, int pos) {
            try {
                String s = new String(data);
                if (title != null) {
                    title.append(s);
                } else if (area != null) {
                    area.append(s);
                } else if (skip == 0) {
                    text(s);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            try {
                if (t == HTML.Tag.TITLE) {
                    title = new StringBuilder();
                } else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) {
                    skip++;
                } else if (t == HTML.Tag.A && a.getAttribute(HTML.Attribute.HREF) != null && !inLink) {
                    String href = resolve(a.getAttribute(HTML.Attribute.HREF));
                    if (href != null && !href.startsWith("javascript:") && href.length() < 2000) {
                        // Sound and video open in the player ('P'), other links in the browser ('L').
                        boolean media = href.matches("(?i).*\\.(mp3|wav|mid|midi|amr|aac|m4a|3gp|mp4)([?#].*)?") || attribute(a, HTML.Attribute.TYPE, "").matches("audio/.*|video/.*");
                        out.write(media ? 'P' : 'L');
                        out.writeUTF(href);
                        link = href;
                        inLink = true;
                        anchors++;
                    }
                } else if (t == HTML.Tag.B || t == HTML.Tag.STRONG || t == HTML.Tag.TH) {
                    bold++;
                } else if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.H5 || t == HTML.Tag.H6) {
                    paragraph();
                    bold++;
                } else if (t == HTML.Tag.P) {
                    paragraph();
                } else if (t == HTML.Tag.LI) {
                    lineBreak();
                    text("- ");
                } else if (t == HTML.Tag.TD && lineUsed) {
                    text(" | ");
                } else if (t == HTML.Tag.FORM) {
                    lineBreak();
                    String action = resolve(attribute(a, HTML.Attribute.ACTION, ""));
                    form = new String[] {attribute(a, HTML.Attribute.METHOD, "get"), attribute(a, HTML.Attribute.ENCTYPE, ""), null};
                    forms.put(action, form);
                    out.write('F');
                    out.writeUTF(action);
                    out.write(0);
                    out.writeUTF("");
                } else if (t == HTML.Tag.SELECT) {
                    selectName = attribute(a, HTML.Attribute.NAME, "");
                    multiple = a.isDefined(HTML.Attribute.MULTIPLE);
                    options = new ArrayList<String[]>();
                } else if (t == HTML.Tag.OPTION && options != null) {
                    closeOption();
                    options.add(new String[] {"", (String) a.getAttribute(HTML.Attribute.VALUE), a.isDefined(HTML.Attribute.SELECTED) ? "1" : null});
                    area = new StringBuilder();
                } else if (t == HTML.Tag.TEXTAREA) {
                    areaName = attribute(a, HTML.Attribute.NAME, "");
                    area = new StringBuilder();
                } else if (t.isBlock() || t == HTML.Tag.TR || t == HTML.Tag.DT || t == HTML.Tag.DD) {
                    lineBreak();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void handleEndTag(HTML.Tag t, int pos) {
            try {
                if (t == HTML.Tag.TITLE && title != null) {
                    writeTitle(title.toString().trim().replaceAll("\\s+", " "));
                    title = null;
                } else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) {
                    skip--;
                } else if (t == HTML.Tag.A && inLink) {
                    if (link != null) {
                        text(link);
                    }
                    out.write('E');
                    inLink = false;
                    style = -1;
                } else if (t == HTML.Tag.B || t == HTML.Tag.STRONG || t == HTML.Tag.TH) {
                    bold--;
                } else if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.H5 || t == HTML.Tag.H6) {
                    bold--;
                    lineBreak();
                } else if (t == HTML.Tag.FORM && form != null) {
                    out.write('f');
                    form = null;
                    lineBreak();
                } else if (t == HTML.Tag.SELECT && options != null) {
                    closeOption();
                    boolean chosen = false;
                    for (String[] option : options) {
                        chosen |= option[2] != null;
                    }
                    field('s', -1, selectName, null);
                    out.write(multiple ? 1 : 0);
                    out.writeShort(options.size());
                    for (String[] option : options) {
                        out.write('o');
                        out.writeUTF(option[0]);
                        out.writeUTF(option[1] != null ? option[1] : option[0]);
                        out.write(option[2] != null || !chosen && !multiple && option == options.get(0) ? 1 : 0);
                    }
                    options = null;
                } else if (t == HTML.Tag.TEXTAREA && area != null) {
                    String value = area.toString();
                    area = null;
                    field('x', 0, areaName, value);
                } else if (t.isBlock() || t == HTML.Tag.TR) {
                    lineBreak();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            try {
                if (t == HTML.Tag.BR) {
                    out.write('B');
                    lineUsed = false;
                } else if (t == HTML.Tag.HR) {
                    lineBreak();
                    out.write('R');
                    out.writeShort(0xAD55);
                    gap = false;
                } else if (t == HTML.Tag.BASE) {
                    base = new URL(resolve(a.getAttribute(HTML.Attribute.HREF)));
                } else if (t == HTML.Tag.IMG) {
                    String src = resolve(a.getAttribute(HTML.Attribute.SRC));
                    int w = Integer.parseInt(attribute(a, HTML.Attribute.WIDTH, "0").replaceAll("\\D", "") + "0") / 10;
                    int h = Integer.parseInt(attribute(a, HTML.Attribute.HEIGHT, "0").replaceAll("\\D", "") + "0") / 10;
                    link = null;
                    image(loadImages && src != null && images < 40 ? fetch(src) : null, attribute(a, HTML.Attribute.ALT, ""), w, h);
                } else if (t == HTML.Tag.INPUT) {
                    input(a);
                } else if (t == HTML.Tag.META) {
                    meta(attribute(a, HTML.Attribute.HTTPEQUIV, "").toLowerCase(), attribute(a, HTML.Attribute.NAME, "").toLowerCase(), attribute(a, HTML.Attribute.CONTENT, ""));
                } else if (t == HTML.Tag.LINK) {
                    String rel = attribute(a, HTML.Attribute.REL, "").toLowerCase();
                    String href = resolve(a.getAttribute(HTML.Attribute.HREF));
                    if (rel.equals("next") && href != null) {
                        // The left soft key takes the browser to the next page, outside it ('@' 3).
                        out.write('@');
                        out.write(0);
                        out.write(3);
                        out.writeUTF(href);
                    } else if (rel.matches("(shortcut )?icon") && href != null) {
                        icon(fetch(href));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void input(MutableAttributeSet a) throws IOException {
            String type = attribute(a, HTML.Attribute.TYPE, "text").toLowerCase();
            String name = attribute(a, HTML.Attribute.NAME, "");
            String value = attribute(a, HTML.Attribute.VALUE, "");
            boolean checked = a.isDefined(HTML.Attribute.CHECKED);
            if (type.equals("hidden")) {
                field('h', -1, name, value);
            } else if (type.equals("checkbox") || type.equals("radio")) {
                field(type.charAt(0), -1, name, value.length() == 0 ? "on" : value);
                out.write(checked ? 1 : 0);
            } else if (type.equals("submit") || type.equals("image")) {
                field('u', -1, name, value.length() > 0 ? value : attribute(a, HTML.Attribute.ALT, "Submit"));
            } else if (type.equals("password")) {
                field('p', -1, name, value);
            } else if (type.equals("file") && form != null) {
                // The browser sends the file typed into a field called "file" in its place (Globals.fileParam).
                form[2] = name;
                field('x', 0, "file", "");
            } else if (!type.equals("reset") && !type.equals("button")) {
                // The kinds of text the browser knows (PageWriter.writeTag): 1 numbers, 2 a phone number, 3 an address, 4 e-mail.
                field('x', type.equals("number") ? 1 : type.equals("tel") ? 2 : type.equals("url") ? 3 : type.equals("email") ? 4 : 0, name, value);
            }
        }

        /** What the page asks of the browser in its head: to go on to another page ('M'), the site's name ('N'). */
        void meta(String equiv, String name, String content) throws IOException {
            if (equiv.equals("refresh") && content.matches("\\s*0+\\s*[;,].*")) {
                out.write('M');
                out.writeUTF("text/html");
                out.writeUTF(resolve(content.replaceFirst("(?i)[^;,]*[;,]\\s*(url\\s*=\\s*)?", "").replaceAll("['\"]", "")));
            } else if (name.equals("application-name")) {
                out.write('N');
                out.writeUTF(content);
            }
        }

        /** The site's icon: the page's icon ('+' 'I') and its pixels as RGB ('X'). */
        void icon(byte[] data) throws IOException {
            BufferedImage picture = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (picture == null) {
                return;
            }
            out.write('+');
            writeImage(png(picture, 12, 12), 12, 12);
            out.write('X');
            out.write(16);
            out.write(16);
            out.writeShort(16 * 16 * 3);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int rgb = picture.getRGB(x * picture.getWidth() / 16, y * picture.getHeight() / 16);
                    out.write(rgb >> 16);
                    out.write(rgb >> 8);
                    out.write(rgb);
                }
            }
        }
    }

    /** The value of key in form data (still percent-encoded), "" for none. */
    static String parameter(String form, String key) {
        for (String pair : String.valueOf(form).split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    /** Form data without the pairs that have no name (a button without one). */
    static String fields(String form) {
        return ("&" + form).replaceAll("&=[^&]*", "").replaceFirst("^&", "");
    }

    static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
