/*
 * Runs the application lifecycle through a set of shared static fields. startApp records the
 * running instance and its dispatcher. It creates a BrowserCanvas only on the first start, or on
 * the first start after a destroy. destroyApp saves the engine settings and pending items, then
 * stops the canvas timer unless the engine should keep running. exit calls destroyApp and then
 * notifyDestroyed. $initclass guards one-time class setup across threads, and $cleanup resets the
 * static fields so that setup can run again.
 */
package deq.browser;

import runtime.BaseApp;
import runtime.CommandRouter;
import runtime.Dispatcher;

// ============================================================
// Entry point: MIDlet - application lifecycle
// ============================================================
public class Browser extends BaseApp {

    /**
     * Static, so it outlives any one instance until destroyApp or $cleanup clears it, which stops
     * a second canvas from being created.
     */
    private static boolean started;
    private boolean paused;
    public static boolean destroyed;
    public static Browser instance;
    public static BrowserCanvas canvas;
    public static Dispatcher dispatcher;
    public static int $state;
    public static Thread $thread;

    public Browser() {
        super(100, 1);
        $initclass();
    }

    public void startApp() {
        instance = this;
        dispatcher = Dispatcher.getDisplay(this);

        // A resume after pause returns before the started check, so no new canvas is built; paused
        // is cleared so that a later start falls through to that check.
        if (paused) {
            paused = false;
            return;
        }

        if (started) {
            return;
        }

        started = true;
        new BrowserCanvas();
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        destroyed = true;

        if (canvas != null) {
            Engine.$initclass();
            // In alt mode savedPosition is reset to -1 before the settings are saved.
            if (Engine.altMode) {
                Engine.$initclass();
                Engine.savedPosition = -1;
            }
            Engine.saveSettings(true);

            BrowserCanvas.$initclass();
            Engine.putSetting("h1", BrowserCanvas.pendingItems);

            Engine.$initclass();
            // The timer keeps running when Engine.keepRunning is true.
            if (!Engine.keepRunning) {
                canvas.timer.cancel();
            }
        }

        // Clearing started lets a later startApp build a fresh canvas.
        started = false;
    }

    public static void exit() {
        $initclass();
        // Relies on instance having been set by startApp.
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    // One-time class initialization; other threads wait while it is in progress
    public static void $initclass() {
        try {
            // State 2 means setup is done; a thread re-entering its own setup returns at once
            // instead of waiting on itself.
            if ($state == 2) {
                return;
            }
            if ($thread == Thread.currentThread()) {
                return;
            }
            Class c = Class.forName("deq.browser.Browser");
            synchronized (c) {
                // Other threads block on the Class monitor while state is 1 (in progress) until
                // the notifyAll below wakes them.
                while ($state == 1) {
                    try {
                        c.wait();
                    } catch (InterruptedException e) {}
                }
            }
            if ($state == 2) {
                return;
            }
            // State 3 marks a failed setup, so every later call throws.
            if ($state == 3) {
                throw new Exception();
            }
            $state = 1;
            $thread = Thread.currentThread();
            if ($state == 3) {
                synchronized (c) {
                    $thread = null;
                    c.notifyAll();
                }
                throw new RuntimeException();
            }
            synchronized (c) {
                $state = 2;
                c.notifyAll();
            }
            CommandRouter.classInitialized(2, 100, 1);
            $thread = null;
        } catch (Throwable undeclared$) {
            // rethrow$ casts to an unchecked type parameter, so a checked Throwable passes through
            // without being declared.
            throw rethrow$(undeclared$);
        }
    }

    public static void $cleanup() {
        instance = null;
        started = false;
        destroyed = false;
        canvas = null;
        dispatcher = null;
        // With state back at 0, the next $initclass runs the setup again.
        $state = 0;
        $thread = null;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
