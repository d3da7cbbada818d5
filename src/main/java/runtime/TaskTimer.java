package runtime;

import java.util.Timer;

/**
 * A Timer owned by one application (appId, version).
 */
public class TaskTimer extends Timer {
    public TaskTimer(int appId, int version) {
    }
}
