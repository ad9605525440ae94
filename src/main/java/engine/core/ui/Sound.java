package engine.core.ui;

/**
 * Music and effect bookkeeping. No sound files ship, so no player is created and nothing is
 * heard; the current track and the gains are still kept for the settings page and for replaying
 * the music after an interruption.
 */
public final class Sound {
	/** The id of the current music track (-1 none). */
	public static int volume = -1;
	private static int musicGain;
	private static int effectGain;

	/** Music gain, 0..100. */
	public static int getGain() {
		return musicGain;
	}

	public static void setVolume(int music, int effects) {
		musicGain = music;
		effectGain = effects;
	}

	/** Effects (13, 14, 16, 18, 19) play once; any other id is a looping music track. */
	public static void play(int id) {
		switch (id) {
		case 13:
		case 14:
		case 16:
		case 18:
		case 19:
			return;
		}
		volume = id;
	}

	/** Stops the music; restore() replays it. */
	public static void stop() {
	}

	/** Frees the players before the app leaves for a link. */
	public static void release() {
	}

	public static void restore() {
		play(volume);
	}
}
