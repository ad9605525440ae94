package game;

/**
 * Preloads the frames the title and main menu draw: sheet 6 (backdrop, logo, sound prompt,
 * corner art), sheet 1 frame 15 (soft-key icons) and sheet 5 frame 5 (the menu footer).
 */
public final class Loader {
	private static final int[][] MENU_FRAMES = { { 6, 1, 2, 3, 6, 7 }, { 1, 15 }, { 5, 5 } };

	public static void start() {
		for (int i = 0; i < MENU_FRAMES.length; i++) {
			for (int f = 1; f < MENU_FRAMES[i].length; f++) {
				Gfx.drawer(MENU_FRAMES[i][0]).setFrame(MENU_FRAMES[i][f]);
			}
		}
	}
}
