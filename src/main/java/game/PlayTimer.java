package game;

/**
 * Time spent outside play: the clock pauses when play (states 1 and 12) is left, and the paused
 * span is added to pausedTime when play resumes.
 */
public final class PlayTimer {

	public static boolean paused;
	public static long pauseStart;
	public static long pausedTime;
}
