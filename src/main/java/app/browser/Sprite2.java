package app.browser;

import javax.microedition.lcdui.Image;

public final class Sprite2 {
	public int width, height;
	public int[] palette;
	public Image[] frames;

	private Sprite2() {
	}

	/**
	 * The Globals argument is unused, and all fields start unset.
	 */
	public Sprite2(Globals appState) {
		this();
	}
}
