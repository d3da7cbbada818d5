package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import runtime.TaskTimer;

/**
 * FTP session over socket connections: a control connection, and a data connection for each
 * listing and file. Every wait for the server runs under a watchdog (ActionTask 22 against
 * Globals.timeoutLimitMs) that drops the connection when the server stays silent. An idle session
 * is closed after the profile's timeout (ActionTask 21).
 */
public class FtpClient {

    /** A session is logged in. */
    public static boolean connected;

    /** The entry the file pages act on (".." is the parent entry) and the marked entries. */
    public String selectedFile = "";
    public boolean hasMarked;
    public Vector marked = new Vector();

    /** Panel of the FTP progress page (61456); while state is 1 its sampler shows the connect time. */
    public ProgressPanel progress;
    /** 1 while connecting, 2 while entries are transferred or deleted. */
    public int state;
    /** Start of the current wait for the server, counted up by the watchdog; -1 when nothing waits. */
    public long tickStart = -1;
    /** Seconds the session has been idle, and after how many it is closed. */
    public int idleSeconds;
    public int idleLimit;
    /** Set by the watchdog when it gave up on the server, or by the user to stop a transfer. */
    public boolean cancelled;
    /** 0 idle, 1 talking to the server, 21 listing received and waiting for the closing reply. */
    public int phase;

    private String[] profile;
    private SocketConnection control;
    private InputStream in;
    private OutputStream out;
    private ServerSocketConnection listener;
    private StreamConnection data;
    private TaskTimer timer;
    private ActionTask watchdog;
    private ActionTask idleTask;
    private String replyText;
    /** Parsed entries of the current listing: name -> {name, size, date, permissions, owner, group}. */
    private Hashtable entries = new Hashtable();
    private String folder;
    private Hashtable received;
    private String receivedFolder;
    /** The entry the running job is at. */
    private String item;

    public static void $initclass() {
    }

    /** "rwxr-x---", with or without the type letter in front, as "750". */
    public static String permissionsToOctal(String permissions) {
        if (permissions == null || permissions.length() < 9) {
            return "";
        }
        String bits = permissions.substring(permissions.length() - 9);
        StringBuffer octal = new StringBuffer(3);
        for (int i = 0; i < 9; i += 3) {
            char execute = bits.charAt(i + 2);
            octal.append((bits.charAt(i) == 'r' ? 4 : 0) + (bits.charAt(i + 1) == 'w' ? 2 : 0)
                    + (execute == 'x' || execute == 's' || execute == 't' ? 1 : 0));
        }
        return octal.toString();
    }

    /**
     * Opens a session with a profile of the FTP server list: [1] host, [2] port, [3]/[4] user and
     * password, [5] account, [6] "1" for the anonymous login [7]/[8], [10] idle timeout in
     * seconds, [11] start folder, [13] starting with "1" for passive mode.
     */
    public boolean login(String[] profile) {
        close();
        this.profile = profile;
        cancelled = false;
        phase = 1;
        Globals.$initclass();
        progress = new ProgressPanel(Globals.ui.downloadPage);
        progress.ftpJob = true;
        state = 1;
        progress.start();
        try {
            timer = new TaskTimer(18, 1);
            control = (SocketConnection)Connector.open("socket://" + profile[1] + ":" + Globals.parseInt(profile[2], 21),
                    Connector.READ_WRITE, true);
            in = control.openInputStream();
            out = control.openOutputStream();
            int code;
            while ((code = reply()) < 200) {
            }
            boolean anonymous = "1".equals(profile[6]);
            if (code == 220) {
                code = command("USER " + (anonymous ? profile[7] : profile[3]));
            }
            if (code == 331) {
                code = command("PASS " + (anonymous ? profile[8] : profile[4]));
            }
            if (code == 332) {
                code = command("ACCT " + profile[5]);
            }
            if (code != 230 && code != 202) {
                throw new IOException(replyText);
            }
            if (profile[11] != null && profile[11].length() > 0 && command("CWD " + profile[11]) != 250) {
                throw new IOException(replyText);
            }
            connected = true;
            idleLimit = Globals.parseInt(profile[10], 90);
        } catch (Exception e) {
            close();
        } finally {
            state = 0;
            progress.stop();
            idle();
        }
        return connected;
    }

    /**
     * Lists folder (null or "" is the current folder); folder names end with '/'. The listing
     * becomes the one getFileSize, getEntryField and getEntryDate read. Null on failure.
     */
    public String[] list(String folder) {
        phase = 1;
        try {
            // With "show hidden files" (profile [9]) the server is asked for them too.
            String command = "1".equals(profile[9]) ? "LIST -a" : "LIST";
            InputStream listing = open(folder == null || folder.length() == 0 ? command : command + ' ' + folder).openInputStream();
            Vector names = new Vector();
            Hashtable found = new Hashtable();
            String line;
            while ((line = readLine(listing)) != null) {
                String[] entry = parseEntry(line);
                if (entry != null) {
                    names.addElement(entry[0]);
                    found.put(entry[0], entry);
                }
            }
            stopWatchdog();
            Globals.closeQuietly(listing);
            closeData();
            received = found;
            receivedFolder = folder;
            phase = 21;
            int code = 226;
            try {
                code = reply();
            } catch (IOException e) {
                // The listing is complete without the closing reply (see finish).
            }
            if (code >= 400) {
                throw new IOException(replyText);
            }
            finish();
            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } catch (Exception e) {
            closeData();
            return null;
        } finally {
            received = null;
            idle();
        }
    }

    /**
     * Sets the permissions of the selected entry, or of the marked entries, to mode (its decimal
     * digits are the octal mode, e.g. 755), then lists the folder again.
     */
    public void setPermissions(int mode) {
        phase = 1;
        try {
            String[] names = selection();
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                command("SITE CHMOD " + mode + ' ' + prefix() + name);
            }
        } catch (IOException e) {
        }
        list(folder);
    }

    /**
     * Downloads the selected entry, or the marked ones, into the profile's local folder ([12]),
     * else the download folder, else the first drive; folders with what they hold. The name of
     * the entry that failed, null when all came or the user cancelled.
     */
    public String download() {
        String local = Globals.localPath(profile[12]);
        if (Globals.startsWithChar(local, '/')) {
            local = local.substring(1);
        }
        if (local.length() == 0) {
            local = Globals.defaultDir.length() != 0 ? Globals.defaultDir : Globals.fileStore.listRoots()[0];
        }
        local = Globals.withTrailingSlash(local);
        FileStore file = Globals.prepareFile(null);
        file.setPath(local);
        file.makeDirectory();
        return runJob(1, prefix(), local, selection());
    }

    /** Deletes the selected entry, or the marked ones, folders with what they hold; as download. */
    public String delete() {
        return runJob(2, prefix(), null, selection());
    }

    /** Uploads the local entries of selection into the remote folder (ending with '/'); as download. */
    public String upload(FileSelection selection, String folder) {
        return runJob(3, selection.getPrefix(), folder, selection.names());
    }

    /** The folder of the listing, as a prefix of its entries' names. */
    private String prefix() {
        return folder == null || folder.length() == 0 ? "" : Globals.withTrailingSlash(folder);
    }

    /** The selected entry, or the marked ones. */
    private String[] selection() {
        String[] names = new String[] {selectedFile};
        if (hasMarked) {
            names = new String[marked.size()];
            marked.copyInto(names);
        }
        return names;
    }

    /** Job 1 (download), 2 (delete) or 3 (upload) on names, with state 2 while it runs. */
    private String runJob(int job, String from, String to, String[] names) {
        state = 2;
        phase = 1;
        cancelled = false;
        item = from + names[0];
        try {
            if (job != 2) {
                // The profile's binary mode ([13], second flag) transfers the bytes as they are.
                command(profile[13] != null && profile[13].length() > 1 && profile[13].charAt(1) == '1' ? "TYPE I" : "TYPE A");
            }
            walk(job, from, to, names);
            return null;
        } catch (Exception e) {
            return cancelled ? null : item;
        } finally {
            closeData();
            stopWatchdog();
            state = 0;
            idle();
        }
    }

    /**
     * Entries names of folder from: copied into folder to (remote to local for job 1, local to
     * remote for job 3) or deleted (job 2); a folder's own entries first. Throws when one fails.
     */
    private void walk(int job, String from, String to, String[] names) throws IOException {
        FileStore file = Globals.prepareFile(null);
        long[] sizes = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            // The sizes of this listing, before a folder's listing takes its place.
            sizes[i] = getFileSize(names[i]);
            if (job == 3) {
                file.setPath(from + names[i]);
                sizes[i] = file.getFileSize();
            }
        }
        for (int i = 0; i < names.length && !cancelled; i++) {
            String name = names[i];
            item = from + name;
            String local = job == 3 ? from + name : to + name;
            String remote = job == 3 ? to + name : from + name;
            if (job != 2) {
                file.setPath(local);
            }
            if (Globals.endsWith(name, '/')) {
                String[] inner;
                if (job == 3) {
                    command("MKD " + remote.substring(0, remote.length() - 1));
                    inner = file.list();
                } else {
                    inner = list(remote);
                    phase = 1;
                    if (inner == null) {
                        throw new IOException(replyText);
                    }
                    if (job == 1) {
                        file.makeDirectory();
                    }
                }
                walk(job, from + name, job == 2 ? null : to + name, inner);
                item = from + name;
                if (job == 2 && command("RMD " + remote.substring(0, remote.length() - 1)) != 250) {
                    throw new IOException(replyText);
                }
            } else if (job == 2) {
                if (command("DELE " + remote) != 250) {
                    throw new IOException(replyText);
                }
            } else {
                copy(remote, file, local, sizes[i], job == 3);
            }
        }
    }

    /**
     * One file, remote to the local file (open on path) or back with upload, its progress shown in
     * the panel; when the user cancels, the data connection is dropped and the server's reply read.
     */
    private void copy(String remote, FileStore file, String path, long size, boolean upload) throws IOException {
        if (!upload) {
            file.deletePath(path);
            file.create();
        }
        InputStream source = upload ? file.openInputStream() : null;
        OutputStream target = upload ? null : file.openOutput(0);
        if (source == null && target == null) {
            throw new IOException(path);
        }
        try {
            StreamConnection connection = open((upload ? "STOR " : "RETR ") + remote);
            if (upload) {
                target = connection.openOutputStream();
            } else {
                source = connection.openInputStream();
            }
            PageData shown = new PageData();
            shown.summary = path;
            Globals.summaryPage = shown;
            long start = System.currentTimeMillis();
            long painted = 0;
            long done = 0;
            byte[] buffer = new byte[4096];
            for (int n; !cancelled && (n = source.read(buffer)) > 0;) {
                target.write(buffer, 0, n);
                done += n;
                if (System.currentTimeMillis() - painted > 250) {
                    // Data flows: the watchdog starts again, and the panel shows how far it got.
                    startWatchdog();
                    painted = System.currentTimeMillis();
                    progress.updateProgress(false, start, Math.max(size, 0), done, 0, true, null);
                    Globals.ui.updateProgress();
                }
            }
        } finally {
            Globals.closeQuietly(source);
            Globals.closeQuietly(target);
            closeData();
            file.closeStore();
            stopWatchdog();
        }
        if (reply() >= 300 && !cancelled) {
            throw new IOException(replyText);
        }
    }

    public long getFileSize(String name) {
        return Globals.parseLong(getEntryField(name, 1), 0);
    }

    /** Column of an entry of the listing: 0 name, 1 size, 2 date, 3 permissions, 4 owner, 5 group. */
    public String getEntryField(String name, int column) {
        String[] entry = (String[])entries.get(name);
        return entry == null ? "" : entry[column];
    }

    public String getEntryDate(String name) {
        return getEntryField(name, 2);
    }

    /** The session is idle. */
    public boolean isIdle() {
        return connected && phase == 0;
    }

    /** Closes the session; ActionTask 21 calls it once the session was idle for idleLimit seconds. */
    public void logout() {
        close();
    }

    /** The listing received before the closing reply becomes the current one. */
    public void finish() {
        if (received != null) {
            entries = received;
            folder = receivedFolder;
            received = null;
        }
        phase = 0;
    }

    /** Drops the connections: a thread waiting for the server gets an IOException. */
    public void disconnect() {
        connected = false;
        closeData();
        Globals.closeQuietly(in);
        Globals.closeQuietly(out);
        Globals.closeQuietly(control);
        in = null;
        out = null;
        control = null;
    }

    /** Stops the watchdog. */
    public void stopWatchdog() {
        tickStart = -1;
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
    }

    /** From now on the session is idle; ActionTask 21 closes it after idleLimit idle seconds. */
    private void idle() {
        phase = 0;
        if (connected) {
            if (idleTask != null) {
                idleTask.cancel();
            }
            idleSeconds = 0;
            timer.scheduleAtFixedRate(idleTask = new ActionTask(21), 1000L, 1000L);
        }
    }

    private void startWatchdog() {
        stopWatchdog();
        tickStart = (watchdog = new ActionTask(22)).startTime = System.currentTimeMillis();
        timer.scheduleAtFixedRate(watchdog, 1000L, 1000L);
    }

    private void close() {
        if (out != null) {
            try {
                out.write("QUIT\r\n".getBytes());
                out.flush();
            } catch (IOException e) {
            }
        }
        disconnect();
        stopWatchdog();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void closeData() {
        Globals.closeQuietly(data);
        Globals.closeQuietly(listener);
        data = null;
        listener = null;
    }

    /**
     * Sends command (LIST, RETR, STOR) once a data connection is agreed on: passive ([13] starting
     * with "1", or no flags) or active. The data connection, open once the server has answered.
     */
    private StreamConnection open(String command) throws IOException {
        boolean passive = profile[13] == null || profile[13].startsWith("1");
        if (passive) {
            if (command("PASV") != 227) {
                throw new IOException(replyText);
            }
            int[] n = new int[6];
            int pos = replyText.indexOf('(') + 1;
            for (int i = 0; i < 6; i++) {
                int end = replyText.indexOf(i < 5 ? ',' : ')', pos);
                n[i] = Integer.parseInt(replyText.substring(pos, end).trim());
                pos = end + 1;
            }
            data = (StreamConnection)Connector.open("socket://" + n[0] + '.' + n[1] + '.' + n[2] + '.' + n[3] + ':'
                    + (n[4] << 8 | n[5]), Connector.READ_WRITE, true);
        } else {
            listener = (ServerSocketConnection)Connector.open("socket://:");
            int port = listener.getLocalPort();
            if (command("PORT " + control.getLocalAddress().replace('.', ',') + ',' + (port >> 8) + ',' + (port & 255)) != 200) {
                throw new IOException(replyText);
            }
        }
        int code = command(command);
        if (code != 125 && code != 150) {
            throw new IOException(replyText);
        }
        startWatchdog();
        if (!passive) {
            data = listener.acceptAndOpen();
        }
        return data;
    }

    private int command(String command) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write((command + "\r\n").getBytes("UTF-8"));
        out.flush();
        return reply();
    }

    /**
     * Reads one reply, multi-line replies included; its last line is kept in replyText and
     * ProgressPanel.lastMessage.
     */
    private int reply() throws IOException {
        startWatchdog();
        try {
            String line = readLine(in);
            if (line == null || line.length() < 3) {
                throw new IOException("no reply");
            }
            if (line.length() > 3 && line.charAt(3) == '-') {
                String last = line.substring(0, 3) + ' ';
                do {
                    if ((line = readLine(in)) == null) {
                        throw new IOException("no reply");
                    }
                } while (!line.startsWith(last));
            }
            replyText = line;
            ProgressPanel.lastMessage = line;
            return Integer.parseInt(line.substring(0, 3));
        } catch (NumberFormatException e) {
            throw new IOException(replyText);
        } finally {
            stopWatchdog();
        }
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream stream) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        while ((b = stream.read()) != '\n') {
            if (b < 0) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    /** A Unix listing line ("drwxr-xr-x 2 owner group 4096 Jan 1 12:00 name") as an entry, or null. */
    static String[] parseEntry(String line) {
        String[] fields = new String[8];
        int pos = 0;
        for (int i = 0; i < 8; i++) {
            while (pos < line.length() && line.charAt(pos) == ' ') {
                pos++;
            }
            int end = line.indexOf(' ', pos);
            if (end < 0) {
                return null;
            }
            fields[i] = line.substring(pos, end);
            pos = end + 1;
        }
        String name = line.substring(pos);
        if (fields[0].charAt(0) == 'l' && name.indexOf(" -> ") > 0) {
            name = name.substring(0, name.indexOf(" -> "));
        }
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            return null;
        }
        if (fields[0].charAt(0) == 'd') {
            name += '/';
        }
        return new String[] {name, fields[4], fields[5] + ' ' + fields[6] + ' ' + fields[7], fields[0], fields[2], fields[3]};
    }
}
