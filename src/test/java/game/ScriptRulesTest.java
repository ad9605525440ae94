package game;

import static org.junit.Assert.*;

import org.junit.Test;

import engine.core.input.Input;
import engine.core.ui.Dialog;

/** The rules the scene jobs rest on; scripts run in play on map 1 (its scene text table). */
public class ScriptRulesTest {
	static boolean[] running, bar;
	static int[] shade;

	/** Runs code in play for frames frames, 5 pressed on the first keyFrames; records each frame. */
	static void run(String code, int frames, int keyFrames) throws Exception {
		ScriptTest.toMap(1);
		ScriptRunner.runLuaCode(code);
		running = new boolean[frames];
		bar = new boolean[frames];
		shade = new int[frames];
		int[] p = new int[1];
		for (int i = 0; i < frames; i++) {
			Phone.step(i < keyFrames ? -5 : Phone.NONE);
			running[i] = Input.isRunning();
			bar[i] = ScriptRunner.isDialogVisible();
			Phone.frame.getRGB(p, 0, 1, 160, 120, 1, 1);
			shade[i] = p[0] & 0xFFFFFF;
		}
	}

	@Test
	public void onlyBlockingCommandsWaitAndTheGameResumesThem() throws Exception {
		run("cmd(9) cmd(83, 0, 0) cmd(29) cmd(9)", 1, 0);
		assertFalse(running[0]);
		// 115: the next frame out of loading; 71: once its effect has played (none here); 15, 0: at once.
		for (String code : new String[] { "cmd(115)", "cmd(71, 1, 0, 0)", "cmd(15, 0)" }) {
			run(code, 2, 0);
			assertTrue(running[0] && !running[1]);
		}
		// 15, 5: on the fifth waiting frame; 44: when its message box closes (after 30 frames).
		run("cmd(15, 5)", 6, 0);
		assertTrue(running[4] && !running[5]);
		run("cmd(44, 2, 30)", 32, 0);
		assertTrue(running[29] && !Dialog.isOpen() && !running[31]);
	}

	@Test
	public void fadeOutTakesSevenStepsAndStaysBlackUntilFadeIn() throws Exception {
		run("cmd(50) cmd(15, 3) cmd(49)", 18, 0);
		int sky = shade[0];
		assertTrue(shade[1] != sky && shade[1] != 0);
		// Step 6 fills 120 %, drawn as 100 %; the fill stays through the wait until 49.
		for (int i = 5; i <= 10; i++) {
			assertEquals(0, shade[i]);
		}
		assertTrue(shade[14] != sky && shade[14] != 0);
		assertEquals(sky, shade[15]);
		assertTrue(running[16] && !running[17]);
		assertFalse(ScriptRunner.isWaiting());
	}

	@Test
	public void dialogBarPagesTwoLinesPerKeyFromItsEighthFrame() throws Exception {
		// Text 1 wraps to 3 or 4 lines: the 8th frame's key pages, the 9th's closes the bar.
		run("cmd(67, 0, 0, 1)", 10, 9);
		for (int i = 0; i < 8; i++) {
			assertTrue(bar[i] && running[i]);
		}
		assertFalse(bar[8]);
		assertFalse(running[9]);
	}

	@Test
	public void areaStartsOnlyWhenThePlayerOverlapsIt() throws Exception {
		ScriptTest.toMap(1);
		GameController gc = ScriptTest.gc;
		Rect area = ScriptRunner.areaTable.triggers[2].area;
		// Bounds ending exactly at the area's left edge only touch it.
		gc.player.setX(area.x - gc.player.bounds.width / 2 - (gc.player.bounds.width & 1));
		Phone.step(Phone.NONE);
		assertEquals(area.x, gc.player.bounds.x + gc.player.bounds.width);
		Phone.step(-5);
		assertFalse(Input.isRunning());
		gc.player.setX(gc.player.getX() + 1);
		Phone.step(Phone.NONE);
		Phone.step(-5);
		assertTrue(Input.isRunning());
		ScriptTest.settle();
	}

	@Test
	public void sceneTableAndPlayedScenes() throws Exception {
		ScriptTest.toMap(1);
		assertArrayEquals(new int[] { 1, 2, 3 }, ScriptRunner.parsedFieldValues);
		// Only map 1's scene goes into the save record.
		Shop.script01Shown = false;
		assertTrue(GameController.canvas.lobby.isPending(2));
		ScriptRunner.markPlayed(2);
		assertFalse(GameController.canvas.lobby.isPending(2));
		assertTrue(GameController.canvas.lobby.isPending(1));
		assertFalse(Shop.script01Shown);
		ScriptRunner.markPlayed(0);
		assertTrue(Shop.script01Shown);
	}
}
