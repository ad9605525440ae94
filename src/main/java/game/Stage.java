package game;

/**
 * The story stage a script has reached (command 101).
 */
public final class Stage {

	public static int stage;

	public static void setStage(int n) {
		stage = n;
	}
}
