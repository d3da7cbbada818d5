package deq.browser;

import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// ============================================================
// Saves what an address holds to a file (JSR-75)
// ============================================================
public final class FileSaver {

    /**
     * Loads url in a session of its own, then writes it to destination plus the text after the
     * url's last '/'. True once the file holds all of it; a load that fails writes no file.
     */
    public static boolean save(String url, String destination) {
        ResponseStream in = new Engine().open(url);
        try {
            byte[] data = Engine.readAll(in);
            FileConnection file = (FileConnection) Connector.open(destination + url.substring(url.lastIndexOf('/') + 1));
            try {
                if (file.exists()) {
                    file.truncate(0);
                } else {
                    file.create();
                }
                OutputStream out = file.openOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return true;
            } finally {
                file.close();
            }
        } catch (Exception e) {
            // IOException, or SecurityException or IllegalArgumentException from the file system
            return false;
        } finally {
            in.close();
        }
    }
}
