package engine.core.game.view;

/**
 * The view origin: the map pixel shown at the top-left corner of the screen. GameLogic moves it.
 */
public final class Camera {
	private static int x;
	private static int y;

	public static int getX() {
		return x;
	}

	public static int getY() {
		return y;
	}

	public static void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	public static int toScreenX(int mapX) {
		return mapX - x;
	}

	public static int toScreenY(int mapY) {
		return mapY - y;
	}
}
