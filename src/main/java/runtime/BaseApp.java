package runtime;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that the host knows by its application id and version. The same pair tags every
 * timer, record store and image the application asks the runtime for.
 */
public abstract class BaseApp extends MIDlet {
    public final int appId;
    public final int version;

    protected BaseApp(int appId, int version) {
        this.appId = appId;
        this.version = version;
    }
}
