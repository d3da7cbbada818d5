package app.browser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Sends a page request to the server, or opens a local file, and reads back
 * the response as a {@link TagReader}.
 */
public final class PageWriter extends OutputStream implements Runnable {
    public String title;
    public int phase;
    public int attemptCount;
    public boolean showStatus;
    boolean awaitingRedraw;
    public boolean metaRefresh;
    public boolean chunkedEncoding;
    public boolean keepAlive;
    public boolean streaming;
    /** Set when the requested URL points to a local file. */
    public boolean aborted3;
    /** Selects the compact one-letter parameter format instead of the "x-" parameters. */
    public static boolean debugMode;
    public boolean verbose;
    public static boolean imageLoadingDisabled;
    private AppController controller;
    public BrowserPage session;
    private HttpConnection connection;
    private StreamConnection streamConn;
    /** Shared connection opened once before the first request. */
    private static HttpConnection sharedConn;
    /** Response stream paired with {@link #sharedConn}. */
    private static DataInputStream sharedInput;
    private InputStream inStream;
    private DataOutputStream outStream;
    private InflateStream resultStream;
    public int htmlPrefixLength;
    public short[] reorderBuffer;
    public int[] uncompressedPointers;
    private int[] residualPointers;
    private int residualLength;
    private short stateCode;
    public int[] columnStarts;
    public int[] columnWidths;
    private int lastDrawY;
    public Object[] pageObjects;
    private int imagePhase;
    public boolean flushedLegacy;
    public int htmlLength;
    public int imageCount;
    public boolean needsImageStart;
    public boolean htmlUpdate;
    public boolean meterDirty;
    public PageElement currentElement;
    public String host;
    private int frameDepth;
    private int frameCount;
    private int[] positions;
    public int widthThreshold;
    /** Error category of the last failed request. */
    private int mode;
    /** Collected error texts of failed requests. */
    private String caption;
    private int responseCode;
    private boolean downloadComplete;
    /** Request parameters, built before they are written out. */
    private String attributes;
    public boolean imageMode;
    public boolean done;
    private boolean connecting;
    public int bufferLength;

    /**
     * Sends the request for the given URL and opens a reader on the response.
     * URLs starting with "file:///" are read from local storage instead.
     *
     * @param url the page URL
     * @param retry if true, a failed response stream is retried once
     * @param showProgress if true, the progress status is updated
     * @param requestUrl the URL the request is sent to
     * @return the reader on the response, or null if the request was aborted or failed
     */
    public final TagReader openConnection(String url, boolean retry, boolean showProgress, String requestUrl) {
        try {
            String originalUrl = url;
            String localPath;
            if ((localPath = Globals.resolveUrl(url, false)).startsWith("file:///")) {
                aborted3 = true;
                FileStore store = Globals.prepareFile(Globals.currentFile);
                Globals.currentFile = store;
                store.open(localPath.substring(8));
            }
            if (!aborted3) {
                connecting = true;
                // Preconnects only while the shared connection or its stream is missing.
                if (Globals.preconnect && (sharedConn == null || sharedInput == null)) {
                    try {
                        String preconnectUrl = Globals.preconnectUrl;
                        sharedInput = (sharedConn = (HttpConnection) Connector.open(preconnectUrl, 3, Globals.useTimeouts)).openDataInputStream();
                        // The byte counters hold estimates: URL length plus 220 sent and 150
                        // received for the preconnect.
                        int sent = Globals.preconnectUrl.length() + 220;
                        Globals.sentBytes += sent; Globals.totalBytes += sent;
                        Globals.receivedBytes += 150; Globals.totalBytes += 150L;
                    } catch (Exception e) {
                        // On any failure both statics are released, so the next request tries to
                        // preconnect again.
                        releaseStatics();
                    }
                }
                String prefixedUrl = requestUrl;
                try {
                    if (Globals.useSocket) {
                        // Socket mode always connects to the proxy. The request URL appears only
                        // in the POST and host lines.
                        prefixedUrl = "socket://" + Globals.proxyHost + ":" + Globals.parseInt(Globals.proxyPort, -1);
                        streamConn = (StreamConnection) Connector.open(prefixedUrl, 3, Globals.useTimeouts);
                    } else {
                        connection = (HttpConnection) Connector.open(prefixedUrl, 3, Globals.useTimeouts);
                    }
                    Globals.sentBytes += prefixedUrl.length(); Globals.totalBytes += prefixedUrl.length();
                } catch (SecurityException se) {
                    // mode records which step failed: 1 security, 2 no connection, 3 I/O, 4 bad
                    // argument, 5 anything else. Only the last returns null instead of throwing.
                    mode = 1;
                    throw se;
                } catch (ConnectionNotFoundException cnf) {
                    mode = 2;
                    throw cnf;
                } catch (IOException io) {
                    caption += io.toString();
                    mode = 3;
                    throw io;
                } catch (IllegalArgumentException ia) {
                    mode = 4;
                    throw ia;
                } catch (Throwable t) {
                    caption += t.toString();
                    mode = 5;
                    return null;
                }
                if (showProgress) {
                    setStatus(1);
                } else {
                    setStatus(11);
                }
                attributes = null;
                StringBuffer request = null;
                int bodyStart;
                try {
                    // JPEG is announced unless disabled, and forcing it overrides the disabled
                    // flag.
                    if (Globals.jpegForced || !Globals.jpegDisabled) {
                        setAttribute('k', "image/jpeg");
                    }
                    int pos;
                    if (!debugMode) {
                        verbose = false;
                        setAttribute('o', String.valueOf(280));
                        setAttribute('u', Globals.encodeUrl("/obml/" + url, false, true));
                        setAttribute('q', Globals.language);
                        setAttribute('v', Globals.clientVersion);
                        setAttribute('i', Globals.userAgent);
                        setAttribute('s', String.valueOf(Globals.sessionId));
                        // -1 marks that no option is chosen, and then G is not sent.
                        if (Globals.optionIndex != -1) {
                            setAttribute('G', Globals.optionValue);
                        }
                        if (Globals.extendedMode) {
                            setAttribute('H', "1");
                        }
                        if (Globals.noPush) {
                            setAttribute('n', "1");
                        }
                        if (Globals.debugMarkup) {
                            setAttribute('m', "1");
                        }
                        setAttribute('A', Globals.configuration);
                        setAttribute('B', Globals.platform);
                        setAttribute('C', Globals.profiles);
                        setPropertyAttribute('D', "microedition.locale");
                        setPropertyAttribute('E', "microedition.encoding");
                        // Device summary, e.g. a 240x320 screen with no custom size gives
                        // "w:240;h:320;...". i is 2 only when images are off and imageMode is
                        // false, otherwise 1. m subtracts the reserved memory here, unlike the
                        // x-dp form.
                        setAttribute('d', "w:" + (controller.customWidth != 0 ? controller.customWidth : AppController.screenWidth()) + ";h:" + (controller.customHeight != 0 ? controller.customHeight : AppController.screenHeight()) + ";c:" + controller.display.numColors() + ";m:" + (Globals.memoryLimit - Globals.memoryReserved) + ";i:" + (!session.loadImages && !imageMode ? 2 : 1) + ";q:" + (session.loadImages && Globals.highQualityImages || imageMode ? 1 : 0) + ";f:" + (Globals.fullScreen ? 1 : 0) + ";j:" + (Globals.scriptEnabled ? 1 : 0) + ";l:" + controller.display.numAlphaLevels());
                        setAttribute('c', Globals.cookies);
                        setAttribute('h', Globals.historyData);
                        setAttribute('a', Globals.screenConfig);
                        setAttribute('f', host);
                        setAttribute('g', "1");
                        setAttribute('b', "mod2.06");
                        setAttribute('y', Globals.language);
                        setAttribute('t', String.valueOf(Globals.maxFetch));
                        setAttribute('w', new StringBuffer().append(Globals.sessionStarted ? "1" : "0").append(";").append(Globals.hasConnected ? "1" : "0").toString());
                        // Consumed here, so only the next request asks for a reload.
                        if (Globals.reloadRequested) {
                            setAttribute('r', "1");
                            Globals.reloadRequested = false;
                        }
                        setAttribute('e', "def");
                        // Marks where the path parameter starts. writeRequest looks for the file
                        // parameter only from here on, so only the path and what follows it can
                        // carry an upload.
                        pos = attributes.length();
                        setAttribute('j', getPath());
                    } else {
                        verbose = true;
                        appendAttribute("x-o", Integer.toString(13));
                        appendAttribute("x-u", Globals.encodeUrl("/obml/" + url, false, true));
                        appendAttribute("x-l", Globals.language);
                        appendAttribute("x-v", "Opera Mini/1.2.3214/hifi/norrisbrage/" + Globals.language);
                        appendAttribute("x-ua", Globals.userAgent);
                        appendAttribute("x-si", String.valueOf(Globals.sessionId));
                        if (Globals.noPush) {
                            appendAttribute("x-np", "foo");
                        }
                        if (Globals.debugMarkup) {
                            appendAttribute("x-d-m", "1");
                        }
                        appendAttribute("x-m-c", Globals.configuration);
                        appendAttribute("x-m-ps", Globals.platform);
                        appendAttribute("x-m-pm", Globals.profiles);
                        appendEncoded("x-m-l", "microedition.locale");
                        appendEncoded("x-m-e", "microedition.encoding");
                        appendAttribute("x-dp", "w:" + (controller.customWidth != 0 ? controller.customWidth : AppController.screenWidth()) + ";h:" + (controller.customHeight != 0 ? controller.customHeight : AppController.screenHeight()) + ";c:" + controller.display.numColors() + ";m:" + Globals.memoryLimit + ";i:" + (!session.loadImages && !imageMode ? 2 : 1) + ";q:" + (session.loadImages && Globals.highQualityImages || imageMode ? 1 : 0) + ";f:" + (Globals.fullScreen ? 1 : 0) + ";j:" + (Globals.scriptEnabled ? 1 : 0) + ";l:" + controller.display.numAlphaLevels());
                        appendAttribute("x-c", Globals.cookies);
                        appendAttribute("x-h", Globals.historyData);
                        appendAttribute("x-sc", Globals.screenConfig);
                        appendAttribute("x-rr", host);
                        appendAttribute("x-ug", "1");
                        appendAttribute("x-b", "mod2.06");
                        appendAttribute("x-co", Globals.language);
                        appendAttribute("x-mf", String.valueOf(Globals.maxFetch));
                        appendAttribute("x-sn", new StringBuffer().append(Globals.sessionStarted ? "1" : "0").append(';').append(Globals.hasConnected ? "1" : "0").toString());
                        // Consumed here, so only the next request asks for a reload.
                        if (Globals.reloadRequested) {
                            appendAttribute("x-r", "1");
                            Globals.reloadRequested = false;
                        }
                        appendAttribute("x-e", "gzip");
                        // Same boundary as in the compact format, taken just before the path
                        // parameter.
                        pos = attributes.length();
                        appendAttribute("x-var", getPath());
                    }
                    bodyStart = pos;
                    // Raw socket requests need Content-Length before the body, so the body is
                    // first measured with a null stream. Any file upload is read and
                    // Base64-encoded in both passes.
                    if (Globals.useSocket) {
                        // dry run without a stream: only computes the body length
                        int writeLen = writeRequest(null, bodyStart, Globals.useSocket);
                        request = new StringBuffer(512);
                        request.append("POST ").append(requestUrl).append(" HTTP/1.1\r\n");
                        request.append("Host: ").append(Globals.hostOf(requestUrl)).append("\r\n");
                        request.append("Accept: */*").append("\r\n");
                        request.append("X-Online-Host: ").append(Globals.hostOf(requestUrl)).append("\r\n");
                        request.append("Proxy-Connection: close").append("\r\n");
                        String authCredentials = new StringBuffer().append(Globals.proxyUser).append(':').append(Globals.proxyPassword).toString();
                        // User and password are joined with ':', so a length of 1 means both are
                        // empty and no Proxy-Authorization header is sent.
                        if (authCredentials.length() > 1) {
                            String encodedCredentials = new String(StringUtils.base64Encode(authCredentials.getBytes(), 0, authCredentials.length()));
                            request.append("Proxy-Authorization: Basic ").append(encodedCredentials).append("\r\n");
                        }

                        request.append("Connection: close").append("\r\n");
                        request.append("Content-Type: application/xml").append("\r\n");
                        if (flushedLegacy) {
                            request.append("Pragma: No-cache").append("\r\n");
                        }
                        request.append("Content-Length: ").append(String.valueOf(writeLen)).append("\r\n");
                        request.append("\r\n");

                        Globals.sentHeaderBytes += request.length(); Globals.totalBytes += request.length();
                    } else {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "close");
                        connection.setRequestProperty("Content-Type", "application/xml");
                        if (flushedLegacy) {
                            connection.setRequestProperty("Pragma", "No-cache");
                            Globals.sentBytes += 18; Globals.totalBytes += 18L;
                        }
                    }
                    // Fixed estimates of the header bytes sent, counted in both modes.
                    Globals.sentBytes += 52; Globals.totalBytes += 52L;
                    int headerEstimate = 263 + Globals.profiles.length();
                    Globals.sentBytes += headerEstimate; Globals.totalBytes += headerEstimate;
                } catch (Exception e) {
                    mode = 7;
                    throw e;
                }
                // Checked before any body bytes leave, so an abort here sends nothing.
                if (isAborted()) {
                    return null;
                }
                DataOutputStream out;
                if (Globals.useSocket) {
                    out = streamConn.openDataOutputStream();
                    // Socket mode writes the HTTP header text itself before the body. The HTTP
                    // connection builds its own headers from the request properties.
                    out.write(request.toString().getBytes());
                    out.flush();
                } else {
                    out = connection.openDataOutputStream();
                }
                try {
                    session.lastActionTime = -1L;
                    writeRequest(out, bodyStart, Globals.useSocket);
                    session.scheduleTimeout();
                } catch (Throwable t) {
                    mode = 6;
                    throw t;
                }

                attributes = null;
                try {
                    if (Globals.useSocket) {
                        inStream = streamConn.openInputStream();
                    } else {
                        inStream = connection.openInputStream();
                    }
                } catch (InterruptedIOException e) {
                    // Must stay ahead of the IOException handler, since it is a subclass of it. A
                    // timeout gives up without retrying.
                    mode = 8;
                    persistState();
                    return null;
                } catch (IOException d) {
                    caption += d.toString();
                    mode = 3;
                    // The retry passes false, so one failure leads to at most one more attempt
                    // with the same URL.
                    if (retry) {
                        persistState();
                        return openConnection(originalUrl, false, showProgress, requestUrl);
                    }
                    throw d;
                }

                pageObjects[5] = null;
                pageObjects[6] = null;

                try {
                    if (Globals.useSocket) {
                        // For a status line such as "HTTP/1.1 200 OK", characters 9 to 11 hold the
                        // code, here "200".
                        responseCode = Globals.parseInt(readLine(inStream).substring(9, 12), -1);
                        if (responseCode == -1) {
                            throw new IOException("bad answer from server");
                        }
                        // skip the remaining header lines
                        while (readLine(inStream).length() != 0) {
                        }
                    } else {
                        responseCode = connection.getResponseCode();
                        Globals.receivedBytes += 100; Globals.totalBytes += 100L;

                        // Any other status shows the code with up to 127 bytes of the body, e.g.
                        // "404 Not Found". trim drops the unused zero bytes of the buffer. Without
                        // a positive length nothing is shown. Either way the call yields null.
                        if (responseCode != 200) {
                            int length = (int) connection.getLength();
                            if (inStream != null && length > 0) {
                                byte[] buffer = new byte[2048];
                                DataInputStream dataIn = new DataInputStream(inStream);
                                dataIn.readFully(buffer, 0, Math.min(length, 127));
                                String message = responseCode + " " + new String(buffer).trim();
                                Globals.statusDisplay.showMessage(message);
                            }
                            return null;
                        }
                    }
                } catch (IOException e222) {
                    caption += e222.toString();
                    mode = 9;
                    throw e222;
                }
                // Reached only once a status was read: 200 for HTTP, or any parseable code for
                // sockets.
                initSession();
                if (isAborted()) {
                    return null;
                }
                if (showProgress) {
                    setStatus(2);
                }

                resultStream = new InflateStream(this, inStream, !imageMode && !done, true);
            } else {
                if (showProgress) {
                    setStatus(1);
                }
                if (isAborted()) {
                    return null;
                }
                initSession();
                if (isAborted()) {
                    return null;
                }
                if (showProgress) {
                    setStatus(2);
                }
                byte[] cacheBuffer;
                // The .omc layout is a short header length, the header bytes, two UTF strings, an
                // int body length, then the body. Only the body is passed on, and the extension
                // test ignores case.
                if (!localPath.toLowerCase().endsWith(".omc")) {
                    cacheBuffer = Globals.currentFile.readAll();
                } else {
                    DataInputStream dataInput = new DataInputStream(Globals.currentFile.openInputStream());
                    byte[] headerBytes = new byte[dataInput.readShort()];
                    dataInput.readFully(headerBytes);
                    dataInput.readUTF();
                    dataInput.readUTF();

                    cacheBuffer = new byte[dataInput.readInt()];
                    dataInput.readFully(cacheBuffer);
                    dataInput.close();
                }
                ByteArrayInputStream byteStream = new ByteArrayInputStream(cacheBuffer);

                resultStream = new InflateStream(this, byteStream, AppController.inflateLocal, false);
            }
            TagReader responseReader;
            try {
                // keeps the IOException handler valid when the constructor declares none
                if (false) {
                    throw (IOException) null;
                }
                responseReader = new TagReader(resultStream);
                // For local files, verbose follows the reader's own strict flag, so the next line
                // leaves strict unchanged. For network replies, strict is set only for the compact
                // format.
                if (aborted3) {
                    verbose = !responseReader.strict;
                }
                responseReader.strict = !verbose;
            } catch (IOException e2) {
                mode = 3;
                throw e2;
            }

            if (isAborted()) {
                return null;
            }
            if (showProgress) {
                setStatus(3);
            }
            return responseReader;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads one line from the input stream, up to "\n", dropping any "\r".
     */
    private static String readLine(InputStream in) throws IOException {
        // Ends at '\n' or end of stream. '\r' is dropped wherever it appears, and the counted
        // header bytes exclude the terminators.
        StringBuffer line = new StringBuffer();
        while (true) {
            int b = in.read();
            if (b == -1 || b == '\n') {
                break;
            } else if (b != '\r') {
                line.append((char) b);
            }
        }

        Globals.receivedHeaderBytes += line.length(); Globals.totalBytes += line.length();

        return line.toString();
    }

    /**
     * Writes the request parameters to the given output stream. A file parameter
     * found after {@code bodyStart} is replaced by the Base64-encoded file contents.
     *
     * @param out the output stream to write to (null to only compute the length)
     * @param bodyStart offset in the parameters where the file parameter is searched
     * @param socketMode passed on to each written chunk
     * @return the total body length, or -1 on error
     */
    private int writeRequest(DataOutputStream out, int bodyStart, boolean socketMode) throws IOException {
        // Starts from the full parameter length. A file parameter's name and value are subtracted,
        // then 5 for "file=" plus the Base64 size are added. For standard Base64, a 300-byte file
        // adds 5 + 400.
        int totalLength = attributes.length();
        int ampIdx = -1;
        String content = null;
        boolean hadFile = Globals.currentFile != null;

        try {
            // When bodyStart is -1 or at the end, there is no tail to search, so the whole string
            // is written unchanged.
            if (bodyStart != -1 && bodyStart != totalLength) {
                int fileIdx;
                if ((fileIdx = attributes.indexOf(Globals.fileParam, bodyStart)) != -1) {
                    ampIdx = fileIdx != -1 ? attributes.indexOf("&", fileIdx) : -1;
                    content = attributes.substring(fileIdx + Globals.fileParam.length(), ampIdx != -1 ? ampIdx : attributes.length());
                    totalLength -= Globals.fileParam.length() + content.length();
                }

                if (out != null) {
                    writeChunk(out, attributes.substring(0, bodyStart).getBytes(), socketMode);
                }

                if (fileIdx != -1 && content != null && content.length() > 0) {
                    if (out != null) {
                        writeChunk(out, attributes.substring(bodyStart, fileIdx).getBytes(), socketMode);
                    }

                    FileStore store = Globals.prepareFile(Globals.currentFile);
                    Globals.currentFile = store;
                    store.open(content);
                    byte[] fileData = Globals.currentFile.readAll();
                    if (isAborted()) return -1;

                    // An empty file leaves out "file=" as well, so the parameter vanishes from the
                    // body.
                    if (fileData.length > 0) {
                        if (out != null) {
                            writeChunk(out, "file=".getBytes(), socketMode);
                        }
                        totalLength += 5;
                        byte[] encoded = StringUtils.base64Encode(fileData, 0, fileData.length);
                        totalLength += encoded.length;
                        if (out != null && !writeChunk(out, encoded, socketMode)) {
                            return -1;
                        }
                    }

                    // The rest starts at the '&', keeping the separator to the parameters that
                    // follow.
                    if (ampIdx != -1 && out != null) {
                        writeChunk(out, attributes.substring(ampIdx).getBytes(), socketMode);
                    }
                } else if (out != null) {
                    writeChunk(out, attributes.substring(bodyStart).getBytes(), socketMode);
                }
            } else if (out != null) {
                writeChunk(out, attributes.getBytes(), socketMode);
            }
            if (out != null) {
                out.flush();
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while reading or encoding the file ends the request with -1
            // instead of throwing.
            setStatus(9);
            persistState();
            return -1;
        } catch (Throwable t) {
            caption += t.toString();
            mode = 6;
            throw t;
        } finally {
            // Runs on every exit, the dry run included. The stream is closed. A file opened here
            // only for the upload is dropped again if none was current before. The parameters are
            // cleared only after a real write, so the second pass still finds them.
            Globals.closeQuietly(out);
            if (!hadFile) {
                Globals.currentFile = null;
            }
            if (out != null) {
                attributes = null;
            }
        }
        return totalLength;
    }

    /**
     * Marks the connection as used and starts the session on first use.
     */
    private static void initSession() {
        // Static flags, so startSession runs once per process however many requests follow.
        Globals.hasConnected = true;
        if (!Globals.sessionStarted) {
            Globals.sessionStarted = true;
            Globals.startSession();
        }
    }
}
