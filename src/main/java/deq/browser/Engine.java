package deq.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import runtime.CommandRouter;

// ============================================================
// Engine - the settings, texts and read scheduling of the MIDlet (static), and a session (instance):
// the connections one page or one saved file is loaded through
// ============================================================
public final class Engine implements Runnable {

    // ==== settings, kept in record store "deq.settings" and read at the first $initclass ====

    /** Alternative mode: a stream's status reads with bit 0x10, and the position is not kept on exit. */
    public static boolean altMode;
    /** The first line of the page in view; -1 means none. */
    public static int savedPosition;
    /** The canvas timer keeps running when the MIDlet is destroyed. */
    public static boolean keepRunning;
    /** Passes of up to 1000 ms that a read waits for data before it fails with "Timeout". */
    public static int timeout = 30;
    /** A transfer was cancelled (ResponseStream.cancel). */
    public static boolean cancelled;
    /** The named settings: key -> Vector of strings. Key "s" holds the three settings above. */
    static Hashtable settings;
    private static String[] texts;

    public static void $initclass() {
        if (settings != null) {
            return;
        }
        settings = new Hashtable();
        try {
            RecordStore rs = CommandRouter.openRecordStore("deq.settings", true, 100, 1);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    for (int keys = in.readShort(); keys > 0; keys--) {
                        String key = in.readUTF();
                        Vector items = new Vector();
                        for (int n = in.readShort(); n > 0; n--) {
                            items.addElement(in.readUTF());
                        }
                        settings.put(key, items);
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A store that cannot be read leaves the defaults.
        }
        Vector values = (Vector) settings.get("s");
        if (values != null) {
            savedPosition = Integer.parseInt((String) values.elementAt(0));
            altMode = values.elementAt(1).equals("true");
            keepRunning = values.elementAt(2).equals("true");
        }
    }

    /** Writes the settings; the one caller passes true, at exit, and nothing shows what false would change. */
    public static void saveSettings(boolean atExit) {
        Vector values = new Vector();
        values.addElement(String.valueOf(savedPosition));
        values.addElement(String.valueOf(altMode));
        values.addElement(String.valueOf(keepRunning));
        putSetting("s", values);
    }

    /** Keeps items under key and writes all settings to the record store. */
    public static void putSetting(String key, Vector items) {
        $initclass();
        settings.put(key, items);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(settings.size());
            for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                Vector values = (Vector) settings.get(name);
                out.writeUTF(name);
                out.writeShort(values.size());
                for (int i = 0; i < values.size(); i++) {
                    out.writeUTF((String) values.elementAt(i));
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = CommandRouter.openRecordStore("deq.settings", true, 100, 1);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Not kept: the next start has the settings of before.
        }
    }

    /** Text id of the string table /text.txt (line id + 1); "" past its end. */
    public static String getText(int id) {
        if (texts == null) {
            Vector lines = new Vector();
            try {
                InputStream in = Engine.class.getResourceAsStream("/text.txt");
                String all = new String(readAll(in), "UTF-8");
                in.close();
                for (int start = 0, end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
                    lines.addElement(all.substring(start, end));
                }
            } catch (Exception e) {
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        return id < texts.length ? texts[id] : "";
    }

    /** All that in holds, up to its end; in stays open. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        for (int n; (n = in.read(data, 0, data.length)) != -1;) {
            bytes.write(data, 0, n);
        }
        return bytes.toByteArray();
    }

    // ==== read scheduling ====

    /** A read of stream starts: it has waited no pass yet. */
    public static void beginRead(ResponseStream stream) {
        stream.waitedPasses = 0;
    }

    /** Waits up to ms for the session to fill or fail the read of stream. */
    public static void waitFor(ResponseStream stream, int ms) {
        synchronized (stream) {
            if (stream.buffer != null && !stream.aborted) {
                try {
                    stream.wait(ms);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void markCancelled(boolean value) {
        cancelled = value;
    }

    // ==== a session ====

    /** The error of the last connection that failed. */
    public String lastError;
    /** A connection of this session has received all its data. */
    public boolean complete;
    /** Open connections by id: {address, HttpConnection, InputStream (null at the end), received bytes, stream}. */
    private final Hashtable connections = new Hashtable();
    private int lastId;
    private Thread thread;

    /**
     * Opens address as a new connection and returns its stream; the session's thread connects
     * and reads ahead while the stream is read.
     */
    public synchronized ResponseStream open(String address) {
        ResponseStream stream = new ResponseStream();
        stream.session = this;
        stream.connectionId = ++lastId;
        connections.put(new Integer(lastId), new Object[] {address, null, null, new ExposedBuffer(4096), stream});
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        return stream;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (connections.isEmpty()) {
                    thread = null;
                    return;
                }
            }
            poll();
        }
    }

    /**
     * One step of I/O: each connection not yet open connects, each one with room for more reads
     * once. With nothing to do it waits a little for a reader to make room.
     */
    public void poll() {
        boolean idle = true;
        for (Enumeration e = connections.elements(); e.hasMoreElements();) {
            Object[] connection = (Object[]) e.nextElement();
            ExposedBuffer received = (ExposedBuffer) connection[3];
            ResponseStream stream = (ResponseStream) connection[4];
            try {
                if (connection[1] == null) {
                    idle = false;
                    HttpConnection http = (HttpConnection) Connector.open((String) connection[0]);
                    connection[1] = http;
                    if (http.getResponseCode() >= 400) {
                        throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
                    }
                    InputStream in = http.openInputStream();
                    synchronized (stream) {
                        connection[2] = in;
                        stream.ready = true;
                    }
                } else if (connection[2] != null && received.size() < 4096) {
                    idle = false;
                    byte[] data = new byte[4096 - received.size()];
                    int n = ((InputStream) connection[2]).read(data, 0, data.length);
                    synchronized (stream) {
                        if (n == -1) {
                            connection[2] = null;
                            complete = true;
                        } else {
                            received.write(data, 0, n);
                        }
                        stream.notifyAll();
                    }
                }
            } catch (Exception x) {
                // A connection that was closed meanwhile ends without an error.
                if (connections.contains(connection)) {
                    lastError = x.getMessage() != null ? x.getMessage() : x.toString();
                    stream.abort(true);
                    synchronized (stream) {
                        stream.notifyAll();
                    }
                }
            }
        }
        if (idle) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException x) {
                }
            }
        }
    }

    /**
     * Moves the data received for stream into its buffer and ends the read: length is the count
     * moved, -1 at the end of the data or once the connection is closed. With no data yet the
     * read waits another pass, until the time-out.
     */
    public void serviceRead(ResponseStream stream) {
        Object[] connection = (Object[]) connections.get(new Integer(stream.connectionId));
        synchronized (stream) {
            // A failed connection is aborted before it is removed: the reader throws.
            if (stream.buffer == null || stream.aborted) {
                return;
            }
            ExposedBuffer received = connection != null ? (ExposedBuffer) connection[3] : null;
            if (received != null && received.size() > 0) {
                int n = Math.min(received.size(), stream.length);
                byte[] data = received.buffer();
                System.arraycopy(data, 0, stream.buffer, stream.offset, n);
                System.arraycopy(data, n, data, 0, received.size() - n);
                received.setCount(received.size() - n);
                stream.length = n;
                stream.buffer = null;
            } else if (connection == null || stream.ready && connection[2] == null) {
                stream.length = -1;
                stream.buffer = null;
            } else if (++stream.waitedPasses > timeout) {
                stream.timedOut = true;
                stream.abort(true);
            }
        }
        synchronized (this) {
            notify();
        }
    }

    /** Command 6 closes connection id; it is the one command sent. */
    public void sendCommand(int id, int command) {
        if (command != 6) {
            return;
        }
        Object[] connection = (Object[]) connections.remove(new Integer(id));
        if (connection != null && connection[1] != null) {
            try {
                ((HttpConnection) connection[1]).close();
            } catch (IOException e) {
            }
        }
    }
}
