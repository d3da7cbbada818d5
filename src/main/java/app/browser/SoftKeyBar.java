package app.browser;

/**
 * The soft-key bar along the bottom of the main canvas (Globals.softKeyBar): its height in pixels
 * and the page writer whose two soft keys (leftSoftKey on the left, rightSoftKey on the right) it
 * shows; null content means no soft keys are shown, and SoftButton.contains then reports no hit.
 */
public final class SoftKeyBar {
    public int height;
    public PageWriter content;
}
