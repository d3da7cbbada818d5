package runtime;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that hands every key press, release and repeat to the hooks below, with the raw key
 * code. Subclasses override the hooks instead of the Canvas key methods.
 */
public abstract class BaseCanvas extends Canvas {
    protected void keyPressed(int keyCode) {
        handleKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        handleKeyRelease(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        handleKeyInput(keyCode);
    }

    public void handleKeyPress(int keyCode) {
    }

    public void handleKeyRelease(int keyCode) {
    }

    public void handleKeyInput(int keyCode) {
    }
}
