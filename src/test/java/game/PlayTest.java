package game;

import static game.GameController.*;
import static org.junit.Assert.*;

import engine.core.game.actor.Enemy;
import engine.core.game.actor.Player;
import engine.core.game.logic.GameLogic;
import engine.core.game.view.Camera;
import engine.core.input.Input;
import engine.core.ui.Dialog;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import st.moregame.MoreGameData;

/** The play jobs of issue 3, frame by frame from the main menu. */
public class PlayTest {
	static GameController gc() {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("sceneManager");
			f.setAccessible(true);
			return (GameController) f.get(Phone.screen.game);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses key each frame until done; a running scene or an open box is answered with 5. */
	static boolean until(BooleanSupplier done, int limit, int key) {
		for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
			Phone.step(Input.isRunning() || Dialog.isOpen() ? i % 3 == 0 ? -5 : Phone.NONE : key);
		}
		return done.getAsBoolean();
	}

	static boolean until(BooleanSupplier done, int limit) {
		return until(done, limit, Phone.NONE);
	}

	static boolean playing() {
		return GameCanvas.mode == 7 && gc().state == 1 && !Input.isRunning() && !Dialog.isOpen();
	}

	static void keys(int key, int n) {
		for (int i = 0; i < n; i++) {
			Phone.step(key);
		}
	}

	/** The main menu: boots, answers the start-up prompts, declines a box. */
	static void toMenu() throws Exception {
		Phone.boot();
		if (GameCanvas.mode == 7 || GameCanvas.mode == 203) {
			GameCanvas.requestMode(3, true);
		}
		for (int i = 0; GameCanvas.mode != 3 || Dialog.isOpen(); i++) {
			assertTrue("mode " + GameCanvas.mode, i < 3000);
			Thread.sleep(2);
			int m = GameCanvas.mode;
			Phone.step(m == 3 ? -7 : m == 7 || m == 203 ? Phone.NONE : i % 10 == 0 ? -6 : i % 5 == 0 ? -5 : Phone.NONE);
		}
	}

	/** No save, "New game": map 1 once the opening scene is over. */
	static GameController newGame() throws Exception {
		Phone.boot();
		Shop.clearSave();
		toMenu();
		Phone.step(-5);
		assertTrue(until(() -> GameCanvas.mode == 7 && gc().state == 10, 5));
		assertTrue(until(PlayTest::playing, 400));
		return gc();
	}

	static void load(GameController gc, int level, int map) {
		levelIndex = level;
		gc.finishLevel(map);
		assertTrue(until(() -> gc.state == 10, 3));
		assertTrue(until(PlayTest::playing, 400));
	}

	static void toExit(GameController gc) {
		gc.player.setPosition(gc.world.map.exit.getX(), gc.world.map.exit.getY());
	}

	/** The clear screen (state 15): once its banner is in, 5 goes to the stage select. */
	static void pressFive(GameController gc) {
		assertTrue(until(() -> gc.state == 15, 3));
		keys(Phone.NONE, 15);
		Phone.step(-5);
		assertTrue(until(() -> gc.state == 11 && !Dialog.isOpen(), 40));
	}

	static int stats() {
		return health + maxHealth + maxEnergy + coins;
	}

	/** Jump, jump again 4 frames later: the highest feet y. */
	static int doubleJumpTop(Player p) {
		int top = p.getY();
		for (int i = 0; i < 30; i++) {
			Phone.step(i == 0 || i == 4 ? 50 : Phone.NONE);
			top = Math.min(top, p.getY());
		}
		return top;
	}

	@Test
	public void newGameWalksJumpsClimbsShootsAndSwitchesRole() throws Exception {
		GameController gc = newGame();
		Player p = gc.player;
		assertEquals(1, mapId);
		assertEquals(1, HintManager.shownSteps[0]);
		int[] px = new int[1];
		Phone.frame.getRGB(px, 0, 1, 75, 10, 1, 1);
		assertNotEquals(0x80C8F0, px[0] & 0xFFFFFF); // the HUD hearts over the sky
		// Walking right opens the coin chest (+5) and stops at the wall of column 28.
		assertTrue(until(() -> playing() && coins == 5, 100, -4));
		assertTrue(until(() -> p.getX() == 438, 80, -4));
		Phone.step(Phone.NONE);
		Phone.step(-3);
		assertEquals(1, p.getFacing());
		Phone.step(49);
		keys(Phone.NONE, 14);
		assertEquals(372, p.getX());
		Phone.step(51);
		keys(Phone.NONE, 14);
		assertEquals(438, p.getX());
		assertEquals(148, doubleJumpTop(p));
		Shop.addItem(6);
		assertTrue(doubleJumpTop(p) < 148);
		Phone.step(-5);
		assertEquals(4, coins);
		assertEquals(0, Player.shotTypes[0]);
		Phone.step(48);
		assertEquals(1, p.getRole());
		keys(Phone.NONE, 4);
		Phone.step(48);
		assertEquals(0, p.getRole());
		// Map 2's ladder (column 26): jump onto it, climb past the 'a' wall to its top.
		load(gc, 0, 2);
		p.setPosition(424, 288);
		keys(50, 2);
		assertEquals(7, p.getAction());
		boolean wall = false;
		for (int i = 0; i < 40 && !p.isAction(0); i++) {
			Phone.step(-1);
			wall |= gc.world.probe(p, -16, 0) == 97;
		}
		assertTrue(wall);
		assertEquals(160, p.getY());
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		GameController gc = newGame();
		Shop.unlockedLevel = 2;
		Shop.save(0);
		toMenu();
		// With a save the menu has six rows: up from the first is the last one, exit.
		Phone.step(-1);
		Phone.step(-5);
		assertTrue(Dialog.isOpen());
		Phone.step(-7);
		Phone.step(Phone.NONE);
		assertEquals(3, GameCanvas.mode);
		Phone.step(-2);
		Phone.step(-2);
		Phone.step(-5);
		assertTrue(Dialog.isOpen());
		Phone.step(-6);
		assertTrue(until(() -> GameCanvas.mode == 7 && gc.state == 10, 3));
		assertFalse(Shop.hasData());
		assertEquals(0, Shop.unlockedLevel);
	}

	@Test
	public void chestsRevealTheirContentAndAHitMayDropAnItem() throws Exception {
		GameController gc = newGame();
		Player p = gc.player;
		// The third role's reach opens the cake chest (+2 health) on the block.
		health = 2;
		p.setRole(29);
		p.setPosition(480, 176);
		p.setFacing(2);
		Phone.step(-5);
		assertTrue(until(() -> gc.state == 13, 6) && until(PlayTest::playing, 40));
		assertEquals(4, health);
		// A reach at nothing drops a random small item (1..4) 3 times in 10.
		p.setPosition(600, 208);
		int sum = stats();
		for (int i = 0; i < 80 && pendingItem == null; i++) {
			Phone.step(-5);
			keys(Phone.NONE, 8);
		}
		keys(Phone.NONE, 12);
		assertNull(pendingItem);
		assertTrue(stats() > sum);
	}

	@Test
	public void enemiesHurtShotsKillPlatformsCarryAndFallsRespawn() throws Exception {
		GameController gc = newGame();
		Player p = gc.player;
		Enemy e = gc.world.map.enemies[0];
		p.setPosition(700, 208);
		assertTrue(until(() -> health < 6, 60));
		assertTrue(p.isAction(5));
		int x = p.getX();
		keys(Phone.NONE, 3);
		assertTrue(p.getX() > x);
		keys(Phone.NONE, 10);
		assertEquals(5, health); // blinking
		coins = 1;
		assertTrue(until(() -> !e.isAlive(), 40, -5));
		// Into the gap (columns 52-53): back where last stood, full health.
		p.setPosition(820, 208);
		assertTrue(until(() -> p.getY() > 208, 10, -4));
		assertTrue(until(() -> p.getY() == 208 && p.isAction(0), 40));
		assertEquals(6, health);
		assertTrue(p.getX() >= 820 && p.getX() < 832);
		load(gc, 0, 2);
		Enemy pl = gc.world.map.enemies[0];
		p.setPosition(pl.getX(), 250);
		p.setAction(6);
		assertTrue(until(() -> p.getLastAction() == 6, 20));
		int dx = p.getX() - pl.getX();
		x = p.getX();
		keys(Phone.NONE, 6);
		assertEquals(dx, p.getX() - pl.getX());
		assertNotEquals(x, p.getX());
		// Mounted (level 5, map 10): a jump into the walker of slot 3 hurts it, and it flashes 6 frames.
		skillFlags[2] = 1;
		load(gc, 5, 10);
		Enemy w = gc.world.map.enemies[3];
		p.setPosition(w.getX() - 70, 208);
		keys(Phone.NONE, 2);
		Phone.step(-5);
		assertTrue(until(() -> w.getHealth() < 3, 20));
		assertTrue(until(() -> p.isAction(0), 10));
		keys(Phone.NONE, 6);
		assertTrue(w.isVulnerable());
	}

	@Test
	public void exitsLeadOnAndTheLastMapClearsTheLevel() throws Exception {
		GameController gc = newGame();
		toExit(gc);
		assertTrue(until(() -> gc.state == 10 && mapId == 2, 3));
		assertTrue(until(PlayTest::playing, 400));
		// Map 2's exit waits for its enemies, then the elder's scene.
		toExit(gc);
		keys(Phone.NONE, 5);
		assertEquals(1, gc.state);
		for (Enemy e : gc.world.map.enemies) {
			e.takeDamage(1000, 1);
		}
		assertTrue(until(() -> gc.state == 15, 300));
		assertTrue(Shop.hasData());
		assertEquals(1, Shop.unlockedLevel);
		pressFive(gc);
		load(gc, 3, GameLogic.levelStartMaps[3]);
		toExit(gc);
		assertTrue(until(() -> gc.state == 11 || gc.state == 15, 5));
		assertEquals(11, gc.state);
		load(gc, 10, 25);
		assertEquals(1, gc.player.getMoveMode());
		gc.player.setX(gc.world.map.getWidth() - 300);
		assertTrue(until(() -> gc.state == 14, 3));
		assertTrue(until(() -> gc.state == 15, 20));
	}

	@Test
	public void flightMapMovesWithTheArrowsInsideTheView() throws Exception {
		GameController gc = newGame();
		load(gc, 10, 25);
		Player p = gc.player;
		p.setPosition(Camera.getX() + 160, Camera.getY() + 160);
		// Each key and the move it makes on the screen: up, down, left, right.
		int[] moves = { -1, 0, -6, -2, 0, 6, -3, -6, 0, -4, 6, 0 };
		for (int i = 0; i < moves.length; i += 3) {
			int x = p.getX() - Camera.getX(), y = p.getY() - Camera.getY();
			Phone.step(moves[i]);
			assertEquals(x + moves[i + 1], p.getX() - Camera.getX());
			assertEquals(y + moves[i + 2], p.getY() - Camera.getY());
		}
		// Held left and up, it stops 20 px in (plus the auto-walk's 6) and 80 px below the top.
		keys(-3, 30);
		keys(-1, 30);
		assertEquals(26, p.getX() - Camera.getX());
		assertEquals(80, p.getY() - Camera.getY());
	}

	/** Item 0 paid (by the test): a fall offers a revival; -7 refuses it. */
	static void gameOver(GameController gc) {
		gc.player.setPosition(826, 208);
		assertTrue(until(() -> GameCanvas.mode == 203, 30, -4));
		Phone.step(-7);
		assertTrue(until(() -> gc.state == 16 && Dialog.isOpen(), 40));
	}

	@Test
	public void gameOverRestartsTheLevelOrGoesToTheStageSelect() throws Exception {
		GameController gc = newGame();
		int sends = MoreGameData.itemSends[0];
		MoreGameData.itemSends[0] = 0;
		try {
			gameOver(gc);
			Phone.step(-6);
			assertTrue(until(() -> gc.state == 10 && mapId == 1, 3));
			assertTrue(until(PlayTest::playing, 400));
			gameOver(gc);
			Phone.step(-7);
			assertTrue(until(() -> gc.state == 11, 3));
		} finally {
			MoreGameData.itemSends[0] = sends;
		}
	}

	@Test
	public void quitThenContinueResumesTheSaveAtTheStageSelect() throws Exception {
		GameController gc = newGame();
		assertTrue(until(() -> playing() && coins == 5, 100, -4));
		gc.finishLevel(100);
		pressFive(gc);
		keys(-3, 1);
		Phone.step(-5);
		assertTrue(until(() -> gc.state == 10, 3));
		assertTrue(until(PlayTest::playing, 400));
		// Map 2's rod, first taken: its hint waits for the 0 key, which switches to role 1.
		takeRod(gc);
		assertTrue(until(() -> gc.state == 19, 60));
		keys(Phone.NONE, 30);
		assertEquals(19, gc.state);
		Phone.step(48);
		assertTrue(until(PlayTest::playing, 40));
		assertEquals(1, gc.player.getRole());
		coins = 50;
		Phone.step(-6);
		Phone.step(-1);
		Phone.step(-5);
		assertTrue(Dialog.isOpen());
		Phone.step(-6);
		assertTrue(until(() -> GameCanvas.mode == 3, 3));
		Phone.step(-5);
		assertTrue(until(() -> GameCanvas.mode == 7 && gc.state == 11 && !Dialog.isOpen(), 40));
		assertEquals(5, coins);
		assertEquals(1, Shop.unlockedLevel);
		keys(-3, 1);
		Phone.step(-5);
		assertTrue(until(() -> gc.state == 10 && mapId == 1, 3));
		// The save does not hold the rod: taken again, its box shows and play goes on.
		assertTrue(until(PlayTest::playing, 400));
		takeRod(gc);
		assertTrue(until(PlayTest::playing, 300));
	}

	/** Map 2's rod (column 50): walks right into it. */
	static void takeRod(GameController gc) {
		load(gc, 0, 2);
		gc.player.setPosition(770, 288);
		assertTrue(until(() -> gc.state == 13, 10, -4));
	}
}
