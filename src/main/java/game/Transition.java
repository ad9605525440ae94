package game;

import engine.core.ui.Sound;

/**
 * Script command 61 ends a scene's own music part (commands 59/102): play has no music (mode 7
 * mutes), so the scene track stops.
 */
public final class Transition {

	public static void start(GameController gc) {
		Sound.stop();
	}
}
