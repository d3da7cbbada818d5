package runtime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The display of one application. Display has no constructor that can be called, so this holds
 * it and hands each call on.
 */
public final class Dispatcher {
    private final Display display;
    /** Set by a screen that waits for a delayed reflow of the page. */
    public boolean waiting;

    private Dispatcher(Display display) {
        this.display = display;
    }

    public static Dispatcher getDisplay(MIDlet midlet) {
        return new Dispatcher(Display.getDisplay(midlet));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public void callSerially(Runnable r) {
        display.callSerially(r);
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }

    public int numColors() {
        return display.numColors();
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }
}
