package game;

/**
 * Achievements reached in play (ids 0..7). unlock() records one; update(), once a play frame,
 * reports the ones unlocked since the last frame.
 */
public final class Achievements {

	private static final boolean[] unlocked = new boolean[8];
	private static final boolean[] reported = new boolean[8];

	public static void unlock(int id) {
		unlocked[id] = true;
	}

	public static void update() {
		for (int id = 0; id < unlocked.length; id++) {
			if (unlocked[id] && !reported[id]) {
				reported[id] = true;
				System.out.println(" achievement " + id + " unlocked");
			}
		}
	}
}
