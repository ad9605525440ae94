package engine.core.ui;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and effects through the phone's media API. Each id plays /sound/<id>.mid (blank, silent
 * placeholders): music tracks loop, effects play once. Where the device has no audio output the
 * media API answers with MediaException and the game goes on silent.
 */
public final class Sound {
	/** The id of the current music track (-1 none). */
	public static int musicTrack = -1;
	private static int musicGain;
	private static int effectGain;
	private static Player music;
	private static Player effect;

	/** Music gain, 0..100. */
	public static int getGain() {
		return musicGain;
	}

	public static void setVolume(int music, int effects) {
		musicGain = music;
		effectGain = effects;
		setLevel(Sound.music, musicGain);
		setLevel(effect, effectGain);
	}

	private static void setLevel(Player player, int gain) {
		if (player != null) {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(gain);
		}
	}

	/** Effects (13, 14, 16, 18, 19) play once; any other id is a looping music track. */
	public static void play(int id) {
		boolean once = false;
		switch (id) {
		case 13:
		case 14:
		case 16:
		case 18:
		case 19:
			once = true;
			break;
		default:
			musicTrack = id;
		}
		Player player = once ? effect : music;
		if (player != null) {
			player.close();
		}
		try {
			player = Manager.createPlayer(Sound.class.getResourceAsStream("/sound/" + id + ".mid"), "audio/midi");
			player.realize();
			player.prefetch();
			setLevel(player, once ? effectGain : musicGain);
			player.setLoopCount(once ? 1 : -1);
			player.start();
		} catch (IOException | MediaException e) {
			player = null;
		}
		if (once) {
			effect = player;
		} else {
			music = player;
		}
	}

	/** Stops the music; restore() replays it. */
	public static void stop() {
		try {
			if (music != null) {
				music.stop();
			}
		} catch (MediaException e) {
		}
	}

	/** Frees the players before the app leaves for a link. */
	public static void release() {
		if (music != null) {
			music.close();
		}
		if (effect != null) {
			effect.close();
		}
		music = null;
		effect = null;
	}

	public static void restore() {
		if (musicTrack >= 0) {
			play(musicTrack);
		}
	}
}
