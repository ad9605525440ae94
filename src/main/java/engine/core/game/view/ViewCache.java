package engine.core.game.view;

import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * The large map images (backdrops loaded by GameLogic.loadSprite), each loaded once and kept until
 * clear(), which runs with Gfx.clear() when a map is loaded and when the menus are left.
 */
public final class ViewCache {
	private static Hashtable images = new Hashtable();

	/** The image at the resource path, or null when there is none. */
	public static Image get(String path) {
		Image img = (Image) images.get(path);
		if (img == null) {
			try {
				img = Image.createImage(path);
			} catch (IOException e) {
				return null;
			}
			images.put(path, img);
		}
		return img;
	}

	public static void clear() {
		images.clear();
	}
}
