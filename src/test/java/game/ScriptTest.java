package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.game.actor.Enemy;
import engine.core.game.view.Camera;
import engine.core.input.Input;
import engine.core.ui.Dialog;

/** The scene-script jobs from the main menu. The opening test comes first: it needs a fresh session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static GameController gc;

	/** Boots once (with its own RMS folder), then New game from the main menu, confirming an overwrite. */
	static void newGame() throws Exception {
		if (gc == null) {
			System.setProperty("user.home", Files.createTempDirectory("rms").toString());
			Phone.toMainMenu();
			Field f = GameCanvas.class.getDeclaredField("sceneManager");
			f.setAccessible(true);
			gc = (GameController) f.get(GameController.canvas);
		}
		if (Shop.hasData()) {
			Phone.step(-2);
		}
		Phone.step(-5);
		if (Dialog.isOpen()) {
			Phone.step(-6);
		}
		Phone.runTo(7, 5);
	}

	/** Frames (5 pressed every 10th) until play runs with no script. */
	static void settle() {
		int i = 0;
		while (i < 800 && (gc.state != 1 || Input.isRunning())) {
			Phone.step(++i % 10 == 0 ? -5 : Phone.NONE);
		}
		assertTrue(i < 800);
	}

	/** In play on map m, any scene of it played through. */
	static void toMap(int m) throws Exception {
		if (gc == null || GameCanvas.mode != 7) {
			newGame();
			settle();
		}
		gc.finishLevel(m);
		Phone.step(Phone.NONE);
		settle();
	}

	static void stand(int x) {
		gc.player.setX(x);
		for (int i = 0; i < 20 && gc.state != 1; i++) {
			Phone.step(Phone.NONE);
		}
	}

	@Test
	public void a_newGamePlaysOpeningSceneOnceWithHudHidden() throws Exception {
		// A second New game (pause list -> main menu) plays the scene again.
		for (int round = 0; round < 2; round++) {
			if (round > 0) {
				for (int k : new int[] { -6, -2, -2, -2, -5, -5 }) {
					Phone.step(k);
				}
				assertTrue(Phone.runTo(3, 20));
			}
			newGame();
			int fade = 0, bar = 0;
			for (int i = 0; i < 800 && (gc.state != 1 || Input.isRunning()); i++) {
				Phone.step(i % 10 == 9 ? -5 : Phone.NONE);
				if (gc.state == 1 && Input.isRunning()) {
					// isScriptEnabled() is what keeps GameController from drawing the HUD.
					assertTrue(ScriptRunner.isScriptEnabled());
					fade += ScriptRunner.isWaiting() ? 1 : 0;
					bar += ScriptRunner.isDialogVisible() ? 1 : 0;
					assertEquals(1, GameController.mapId);
				}
			}
			assertTrue(fade > 0 && bar > 0);
		}
		assertFalse(ScriptRunner.isScriptEnabled());
		assertTrue(Shop.script01Shown);
		int x = gc.player.getX();
		for (int i = 0; i < 5; i++) {
			Phone.step(-4);
		}
		assertTrue(gc.player.getX() > x);
		gc.finishLevel(1);
		for (int i = 0; i < 40; i++) {
			Phone.step(Phone.NONE);
			assertFalse(Input.isRunning());
		}
		assertEquals(1, gc.state);
	}

	@Test
	public void b_savedFlagKeepsOpeningFromReplayingAfterReload() throws Exception {
		toMap(1);
		Shop.save(0);
		// A new session: nothing played in memory; the progress comes back from the record.
		Field played = ScriptRunner.class.getDeclaredField("scenePlayed");
		played.setAccessible(true);
		played.set(null, null);
		Shop.script01Shown = false;
		gc.startLevel(0);
		for (int i = 0; i < 40; i++) {
			Phone.step(Phone.NONE);
			assertFalse(Input.isRunning());
		}
		assertEquals(1, GameController.mapId);
		assertEquals(1, gc.state);
		assertTrue(Shop.script01Shown);
	}

	@Test
	public void c_npcTalkStartsOnFiveWithPrompt() throws Exception {
		toMap(1);
		stand(40);
		assertFalse(prompt());
		stand(270);
		assertTrue(prompt());
		Phone.step(-5);
		assertTrue(Input.isRunning());
		assertTrue(ScriptRunner.isDialogVisible());
		settle();
		stand(40);
		Phone.step(-5);
		assertFalse(Input.isRunning());
	}

	@Test
	public void e_storyEndGoesToMainMenu() throws Exception {
		toMap(2);
		stand(965);
		Phone.step(-5);
		int i = 0;
		while (i < 400 && !ScriptRunner.isCompleteShowing()) {
			Phone.step(++i % 10 == 0 ? -5 : Phone.NONE);
		}
		assertTrue(ScriptRunner.isCompleteShowing());
		// Keys do nothing while "Hết truyện" slides in; then any key leaves.
		int x = gc.player.getX();
		for (i = 0; i < 20; i++) {
			Phone.step(-4);
			assertEquals(7, GameCanvas.mode);
		}
		assertEquals(x, gc.player.getX());
		for (i = 0; i < 15 && GameCanvas.mode != 3; i++) {
			Phone.step(-4);
		}
		assertTrue(Phone.runTo(3, 2));
	}

	@Test
	public void f_badArgumentEndsScriptNotGame() throws Exception {
		toMap(1);
		// A string for a number; then sheet -2 for an animated slot.
		for (String code : new String[] { "cmd(67, 0, 0, 'x') cmd(15, 99)", "cmd(2, 0, 1, 10, 10, 0, 0) cmd(15, 99)" }) {
			ScriptRunner.runLuaCode(code);
			for (int i = 0; i < 5; i++) {
				Phone.step(Phone.NONE);
			}
			assertFalse(Input.isRunning());
		}
		int x = gc.player.getX();
		for (int i = 0; i < 5; i++) {
			Phone.step(-4);
		}
		assertTrue(gc.player.getX() > x);
	}

	/** Whether anything but sky is drawn, over 12 frames, in the 60x36 box above the cake seller's area. */
	static boolean prompt() {
		Rect r = ScriptRunner.areaTable.triggers[2].area;
		int[] px = new int[60 * 36];
		boolean drawn = false;
		for (int i = 0; i < 12; i++) {
			Phone.step(Phone.NONE);
			assertFalse(Input.isRunning());
			Phone.frame.getRGB(px, 0, 60, r.x + r.width / 2 - 30 - Camera.getX(), r.y - 71 - Camera.getY(), 60, 36);
			for (int p : px) {
				drawn |= (p & 0xFFFFFF) != 0x80C8F0;
			}
		}
		return drawn;
	}
}
