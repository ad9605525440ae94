package game;

import engine.core.image.Drawer;

/**
 * The image sheets by number (0 HUD, 1 UI, 2 icons, 3 stones, 4 world, 5 digits/titles, 6 menu
 * backdrop, 7 overlay icons, 8 battle, 9 portraits, 10 hints), each loaded on first use and kept
 * until clear(). Synchronized: the loader thread and the UI thread both ask for sheets.
 */
public final class Gfx {
	private static Drawer[] sheets = new Drawer[11];

	public static synchronized Drawer drawer(int n) {
		if (sheets[n] == null) {
			// The loading bar draws sheets before loading stage 0 has run ResourceTable.init().
			if (ResourceTable.sheetNames == null) {
				ResourceTable.init();
			}
			sheets[n] = Drawer.load(ResourceTable.sheetNames[n], 5);
		}
		return sheets[n];
	}

	/** Drops every sheet; drawer() loads them again. */
	public static synchronized void clear() {
		for (int n = 0; n < sheets.length; n++) {
			if (sheets[n] != null) {
				sheets[n].release();
				sheets[n] = null;
			}
		}
	}
}
