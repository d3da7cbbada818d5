package runtime;

import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The host's services to an application (appId, version): notice of a finished class set-up, the
 * first look at each command, record stores and images.
 */
public final class CommandRouter {
    private CommandRouter() {
    }

    /** Class number classNo of the application has finished its static set-up. */
    public static void classInitialized(int classNo, int appId, int version) {
    }

    /**
     * Sees a command before its listener; true when it handled it, and the listener then stops.
     * This host handles none: a command picked from the emulator's own command menu arrives while
     * that menu is still the screen shown, so the source's isShown() can't tell a stale command.
     */
    public static boolean intercept(CommandListener listener, Command command, Displayable source) {
        return false;
    }

    public static RecordStore openRecordStore(String name, boolean create, int appId, int version)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static Image loadImage(String url, int appId, int version) throws java.io.IOException {
        InputConnection connection = (InputConnection) Connector.open(url, Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                return Image.createImage(in);
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }
}
