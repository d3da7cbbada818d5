package app.browser;

import javax.microedition.lcdui.Image;

public final class TintedGlyphs {
	public int foreground, background;
	public int[] palette;
	public Image[] frames;

	private TintedGlyphs() {
	}

	/**
	 * The Globals argument is unused, and all fields start unset.
	 */
	public TintedGlyphs(Globals appState) {
		this();
	}
}
