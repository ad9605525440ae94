package engine.core.game.view;

import engine.core.image.Drawer;
import javax.microedition.lcdui.Image;

/**
 * The large map images (backdrops loaded by GameLogic.loadSprite): /sprite/<id>.png, each loaded
 * once and kept until clear(), which runs with Gfx.clear() when a map is loaded and when the menus
 * are left.
 */
public final class ViewCache {
	private static final Drawer images = Drawer.load("sprite", 5);

	/** The image /sprite/<id>.png, or null when there is none. */
	public static Image get(int id) {
		images.setFrame(id);
		return images.image;
	}

	public static void clear() {
		images.release();
	}
}
