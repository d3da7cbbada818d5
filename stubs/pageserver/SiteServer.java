/*
 * A small local web site to browse through the page server stand-in (PageServer), for tries and
 * tests: it serves the files of a folder (stubs/pageserver/site), shows at /echo what a form sent
 * (and keeps it in lastForm), answers /status/<code> with that status and lists at /search?q=<word>
 * its pages that hold the word. For downloads: a file is served in part for a Range request, and
 * under the name of its query's name=<name> (Content-Disposition); /redirect?to=<address> sends to
 * that address (302) with a cookie; /private/<file> asks for Basic "user:secret"; lastRequest keeps
 * the headers of the last request.
 *
 *     java -cp target/classes pageserver.SiteServer <port> <folder>
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Serves each request in one pass through handle: it reads the body and records the method, path
 * and headers in lastRequest, then picks an answer by path. A /private/ path that carries the
 * matching Basic header loses its "/private" prefix, so it is served as a file from the root
 * folder. Without that header, the same path gets the 401 answer. The other cases are the
 * /redirect, /echo, /status/ and /search pages, then files under the root, then 404. Every answer
 * is sent with the shared Content-Type and status code. A 204 goes out with no body.
 */
public class SiteServer implements HttpHandler {
    /** What the last form sent to /echo, one "name = value" line a field. */
    public static volatile String lastForm;
    /** The method, path and headers of the last request, one "Name: value" line a header. */
    public static volatile String lastRequest;
    final File root;

    SiteServer(File root) {
        this.root = root;
    }

    public static HttpServer start(int port, File root) throws IOException {
        return PageServer.serve(port, new SiteServer(root));
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = PageServer.readAll(exchange.getRequestBody());
        StringBuilder request = new StringBuilder(exchange.getRequestMethod() + " " + path + "\n");
        for (java.util.Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
        }
        lastRequest = request.toString();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.startsWith("/private/") && ("Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes())).equals(authorization)) {
            path = path.substring(8);
        }
        File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
        String type = "text/html; charset=utf-8";
        byte[] answer;
        int code = 200;
        if (path.equals("/redirect")) {
            code = 302;
            exchange.getResponseHeaders().set("Location", PageServer.decode(PageServer.parameter(query, "to")));
            exchange.getResponseHeaders().set("Set-Cookie", "visited=yes");
            answer = page("Moved", "");
        } else if (path.startsWith("/private/")) {
            code = 401;
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site\"");
            answer = page("Who are you?", "");
        } else if (path.equals("/echo")) {
            StringBuilder sent = new StringBuilder();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                String text = new String(body, "ISO-8859-1");
                for (String part : text.split("--" + contentType.substring(contentType.indexOf("boundary=") + 9))) {
                    int start = part.indexOf("\r\n\r\n");
                    if (start != -1) {
                        String head = part.substring(0, start);
                        String value = new String(part.substring(start + 4, part.length() - 2).getBytes("ISO-8859-1"), "UTF-8");
                        String name = head.replaceFirst("(?s).*; name=\"([^\"]*)\".*", "$1");
                        sent.append(name).append(" = ").append(head.contains("filename=") ? "(file, " + value.length() + " bytes) " : "").append(value).append('\n');
                    }
                }
            } else {
                String form = query != null ? query : new String(body, "UTF-8");
                for (String pair : form.split("&")) {
                    if (pair.length() > 0) {
                        sent.append(PageServer.decode(pair).replaceFirst("=", " = ")).append('\n');
                    }
                }
            }
            lastForm = sent.toString();
            answer = page("Sent", sent.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>\n"));
        } else if (path.startsWith("/status/")) {
            code = Integer.parseInt(path.substring(8));
            answer = page("Status " + code, "");
        } else if (path.equals("/search")) {
            String word = PageServer.decode(PageServer.parameter(query, "q")).toLowerCase();
            StringBuilder found = new StringBuilder();
            for (File page : root.listFiles()) {
                if (word.length() > 0 && page.getName().endsWith(".html") && new String(Files.readAllBytes(page.toPath()), "UTF-8").toLowerCase().contains(word)) {
                    found.append("<a href=\"/").append(page.getName()).append("\">").append(page.getName()).append("</a><br>\n");
                }
            }
            answer = page("Found", found.toString());
        } else if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            answer = Files.readAllBytes(file.toPath());
            String name = file.getName();
            type = name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain" : name.endsWith(".html") ? type : "application/octet-stream";
            String range = exchange.getRequestHeaders().getFirst("Range");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                // "bytes=from-" or "bytes=from-to": the part from..to, both included.
                String[] ends = range.substring(6).split("-", -1);
                int from = Math.min(Integer.parseInt(ends[0]), answer.length);
                int to = ends[1].length() == 0 ? answer.length - 1 : Math.min(Integer.parseInt(ends[1]), answer.length - 1);
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + answer.length);
                answer = java.util.Arrays.copyOfRange(answer, from, Math.max(from, to + 1));
            }
            if (PageServer.parameter(query, "name").length() != 0) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + PageServer.decode(PageServer.parameter(query, "name")) + "\"");
            }
        } else {
            code = 404;
            answer = page("Not found", path);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, code == 204 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(code == 204 ? new byte[0] : answer);
        out.close();
    }

    static byte[] page(String title, String body) throws IOException {
        return ("<html><head><title>" + title + "</title></head><body>\n" + body + "</body></html>\n").getBytes("UTF-8");
    }
}
