package game;

/**
 * The one overlap test of the game.
 */
public final class Collision {

	/**
	 * True when the two rectangles share at least one pixel; rectangles that only touch at an
	 * edge do not intersect.
	 */
	public static boolean intersects(Rect a, Rect b) {
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
	}
}
