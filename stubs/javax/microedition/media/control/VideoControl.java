/*
 * Stand-in for MMAPI's VideoControl (JSR-135), which MicroEmulator's API jars lack and no registry
 * serves: the one member MediaScreen.java calls. A phone brings its own; MicroEmulator plays no
 * video, so nothing there returns one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object container);
}
