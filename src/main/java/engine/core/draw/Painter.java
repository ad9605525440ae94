package engine.core.draw;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.ui.Screen;

/**
 * Static drawing helpers on Screen.graphics: image regions and translucent fills.
 */
public final class Painter {
	// Translucent fill images by size, colour and alpha; reset() drops them.
	private static Hashtable fills = new Hashtable();

	/**
	 * Draws the source rect sx,sy,w,h of img. A null image or an empty rect draws nothing, and the
	 * rect is clipped to the image first (MIDP throws for a rect outside it).
	 */
	public static void paintRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		paintRegion(img, x, y, sx, sy, w, h, anchor, 0);
	}

	public static void paintRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
		if (img == null) {
			return;
		}
		if (sx < 0) {
			w += sx;
			sx = 0;
		}
		if (sy < 0) {
			h += sy;
			sy = 0;
		}
		if (sx + w > img.getWidth()) {
			w = img.getWidth() - sx;
		}
		if (sy + h > img.getHeight()) {
			h = img.getHeight() - sy;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		Screen.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/**
	 * Fills x,y,w,h with rgb at alphaPct percent opacity (clamped to 0..100).
	 */
	public static void fillRect(int x, int y, int w, int h, int rgb, int alphaPct) {
		if (alphaPct > 100) {
			alphaPct = 100;
		}
		if (alphaPct <= 0 || w <= 0 || h <= 0) {
			return;
		}
		Graphics g = Screen.graphics;
		if (alphaPct == 100) {
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}
		String key = w + "x" + h + ":" + (rgb & 0xFFFFFF) + ":" + alphaPct;
		Image img = (Image) fills.get(key);
		if (img == null) {
			int[] pixels = new int[w * h];
			int argb = ((alphaPct * 255 / 100) << 24) | (rgb & 0xFFFFFF);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			img = Image.createRGBImage(pixels, w, h, true);
			fills.put(key, img);
		}
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Drops the cached translucent fills. */
	public static void reset() {
		fills.clear();
	}
}
