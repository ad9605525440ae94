/*
 * Plays beetle battles from a new game through the simulated phone: it walks the player to an NPC
 * on map 1, talks until the battle screen (state 12) opens, then checks the cheer keys, the gold,
 * experience and level-up of a win, the back-key loss, the scripted fight and the boss layout. The
 * static helpers are shared with BattleRulesTest. get() and field() read private fields by
 * reflection, play() makes sure a game is in state 1, walkTo() and talk() lead into a battle, and
 * settle(), fight(), quit() and confirmResult() step frames inside it. Every test starts from
 * play() because the game state is static and carries over from the previous test.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import engine.core.game.actor.Battle;
import engine.core.input.Input;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.script.Save;

/** The beetle battle jobs from the real start: map 1's hunter (area 2) and old man (area 1). */
public class BattleTest {
	/**
	 * Reads a field by name, private ones included; o is null for static fields.
	 */
	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static GameController gc() throws Exception {
		// Null until the phone has built the canvas; otherwise the canvas's private sceneManager.
		return GameController.canvas == null ? null : (GameController) get(GameCanvas.class, GameController.canvas, "sceneManager");
	}

	/**
	 * Integer fields of the current battle screen, such as phase and pendingAction.
	 */
	static int field(String name) throws Exception {
		return (Integer) get(BattleScreen.class, GameController.mapMenu, name);
	}

	/**
	 * Reseeds the screen's shared Random, so later battle rolls repeat from run to run.
	 */
	static void seed(long s) throws Exception {
		((Random) get(Screen.class, null, "random")).setSeed(s);
	}

	/** Map 1 in play, no script, no dialog: a new game the first time. */
	static void play() throws Exception {
		// Only without a controller or player: from the main menu, -5 starts the new game.
		if (gc() == null || gc().player == null) {
			Phone.toMainMenu();
			Phone.step(-5);
		}
		// Up to 600 frames until state 1 with no script and no dialog; -5 on every fifth frame
		// advances dialogs. A battle not started by a script is quit as a loss.
		for (int i = 0; i < 600 && (gc().state != 1 || Input.isRunning() || Dialog.isOpen()); i++) {
			if (gc().state == 12 && !ScriptRunner.battleStarted) {
				quit();
			}
			Phone.step(i % 5 == 4 ? -5 : Phone.NONE);
		}
		assertEquals(1, gc().state);
		// The win test expects this value to reach 2 together with the level-up message.
		GameController.gameSpeed = 1;
	}

	/** Walks (jumping over what stops it) until the player is in the 40 px column from x. */
	static void walkTo(int x) throws Exception {
		play();
		for (int i = 0, last = -1, same = 0; i < 400; i++) {
			int px = gc().player.getX();
			if (px >= x && px < x + 40) {
				break;
			}
			// Counts the frames x has repeated; from the third repeat the player is stuck and the
			// keys switch from -4 or -3 to 51 or 49.
			same = px == last ? same + 1 : 0;
			last = px;
			// While a dialog is open, -5 replaces the movement key.
			Phone.step(Dialog.isOpen() ? -5 : px < x ? (same > 2 ? 51 : -4) : (same > 2 ? 49 : -3));
		}
		// Idle frames so the player stands still before talk().
		for (int i = 0; i < 12; i++) {
			Phone.step(Phone.NONE);
		}
	}

	/** Key 5 at an NPC, then the dialog lines, until the battle screen (state 12). */
	static void talk() throws Exception {
		// 53 is the digit 5.
		Phone.step(53);
		for (int i = 0; i < 400 && gc().state != 12; i++) {
			Phone.step(ScriptRunner.isDialogVisible() && i % 5 == 4 ? -5 : Phone.NONE);
		}
		assertEquals(12, gc().state);
	}

	/** Past the start banner. */
	static void settle() {
		for (int i = 0; i < 25; i++) {
			Phone.step(Phone.NONE);
		}
	}

	/** One frame of a player who presses each target and the skill key. */
	static void fight() throws Exception {
		int[] ids = (int[]) get(BattleScreen.class, GameController.mapMenu, "targetIds");
		int[] hit = (int[]) get(BattleScreen.class, GameController.mapMenu, "targetHp");
		int key = Phone.NONE;
		// Scanning from the end leaves key set to the first unhit target; for ids {4, 7} and hit
		// {2, 0} it is 55.
		for (int t = ids.length - 1; t >= 0; t--) {
			key = field("phase") == 0 && hit[t] == 0 ? 48 + ids[t] : key;
		}
		// 48 in phase 1 fires the skill; in other phases a held NONE sends nothing.
		Phone.step(field("phase") == 1 ? 48 : key);
	}

	/** Back key, yes: the battle ends as a loss and the script leaves state 12. */
	static void quit() throws Exception {
		// settle() clears the banner first, -7 opens the dialog and -5 answers yes.
		settle();
		Phone.step(-7);
		assertTrue(Dialog.isOpen());
		Phone.step(-5);
		for (int i = 0; i < 50 && gc().state == 12; i++) {
			Phone.step(Phone.NONE);
		}
	}

	/** Frames until the battle is over and the script is back in play. */
	static void confirmResult() throws Exception {
		for (int i = 0; i < 200 && gc().state == 12; i++) {
			Phone.step(i % 5 == 4 ? -5 : Phone.NONE);
		}
		assertEquals(1, gc().state);
	}

	@Test
	public void cheerKeysHitOrMissTheRound() throws Exception {
		// The hunter: player 3 slots (level 1 + 2 for kind 0), enemy 2 (level 1 + 1 for kind 1).
		walkTo(370);
		talk();
		BattleScreen bs = GameController.mapMenu;
		assertEquals(1, bs.enemyTeam.getKind());
		assertEquals(3, bs.playerTeam.getFilled());
		assertEquals(2, bs.enemyTeam.getFilled());
		while (field("phase") == 0) {
			fight();
		}
		assertEquals(1, bs.playerTeam.getHp());
		while (field("phase") != 0) {
			Phone.step(Phone.NONE);
		}
		while (field("phase") == 0) {
			Phone.step(Phone.NONE);
		}
		assertEquals(0, bs.playerTeam.getHp());
	}

	@Test
	public void skillWinsGoldExperienceLevelUpAndScriptReadsIt() throws Exception {
		walkTo(370);
		// The win's 12 experience (10 + 2 × enemy level 1) carries 95 past the level-up, which
		// leaves 0.
		GameController.bonusCount = 95;
		int score = GameController.score;
		talk();
		seed(1);
		BattleScreen bs = GameController.mapMenu;
		for (int i = 0; i < 3000 && field("phase") != 4; i++) {
			fight();
		}
		assertEquals(0, bs.enemyTeam.getFilled());
		assertEquals(1, Battle.mode);
		// 200 is the gold KIND_GOLD gives for kind 1.
		assertEquals(score + 200, GameController.score);
		assertEquals(2, GameController.gameSpeed);
		assertEquals(0, GameController.bonusCount);
		Vector q = (Vector) get(BattleScreen.class, null, "messageQueue");
		assertEquals("Đấu thắng! Nhận vàng +200, kinh nghiệm bọ +12!", q.elementAt(0));
		assertEquals("Oa! Bọ cánh cứng đã lên cấp 2 rồi!", q.elementAt(1));
		confirmResult();
		// 5 is the hunter's win line and 6 his loss line; save value 0 is 1 after the win and 0
		// after the loss.
		assertEquals(5, dialogLine());
		assertEquals(1, Save.values.get(0).toint());
		for (int i = 0; i < 200 && (q.size() > 0 || Input.isRunning() || Dialog.isOpen()); i++) {
			Phone.step(Dialog.isOpen() || ScriptRunner.isDialogVisible() ? -5 : Phone.NONE);
		}
		assertEquals(0, q.size());
	}

	static int dialogLine() throws Exception {
		// Waits up to 20 frames for the script dialog, then tells the line by its prefix; -1 means
		// neither line.
		for (int i = 0; i < 20 && !ScriptRunner.isDialogVisible(); i++) {
			Phone.step(Phone.NONE);
		}
		String text = ((engine.core.ui.TextRenderer) get(ScriptRunner.class, null, "dialogText")).getField(0);
		return text.startsWith("Thợ săn bọ: Giỏi lắm") ? 5 : text.startsWith("Thợ săn bọ: Ha ha") ? 6 : -1;
	}

	@Test
	public void backKeyAsksAndYesEndsAsALoss() throws Exception {
		walkTo(370);
		talk();
		settle();
		Phone.step(-7);
		assertTrue(Dialog.isOpen());
		// A second -7 answers no: the box closes a frame later and the battle stays in state 12.
		Phone.step(-7);
		Phone.step(Phone.NONE);
		assertFalse(Dialog.isOpen());
		assertEquals(12, gc().state);
		quit();
		assertEquals(6, dialogLine());
		assertEquals(0, Save.values.get(0).toint());
	}

	@Test
	public void stagedFightPlaysTheScriptedBlows() throws Exception {
		walkTo(160);
		talk();
		BattleScreen bs = GameController.mapMenu;
		assertTrue(ScriptRunner.battleStarted);
		int enemyHits = 0, playerHits = 0;
		for (int i = 0; i < 300 && gc().state == 12; i++) {
			// Counts frames with the enemy in hit state 5 while pendingAction is 1, next to the
			// player's hit frames.
			enemyHits += bs.enemyTeam.getState() == 5 && field("pendingAction") == 1 ? 1 : 0;
			playerHits += bs.playerTeam.getState() == 5 ? 1 : 0;
			Phone.step(Phone.NONE);
		}
		assertEquals(1, gc().state);
		assertTrue(enemyHits > 0 && playerHits > 0);
		assertEquals(3, bs.enemyTeam.getFilled());
		assertEquals(2, bs.playerTeam.getFilled());
		// The script is still running after the staged fight ends.
		assertTrue(Input.isRunning());
	}

	@Test
	public void bossHasItsLayoutAndBackdrop() throws Exception {
		walkTo(160);
		Phone.step(53);
		// Waits for a state-12 battle the script did not stage: after the old man's staged fight,
		// the boss.
		for (int i = 0; i < 600 && (gc().state != 12 || ScriptRunner.battleStarted); i++) {
			Phone.step(ScriptRunner.isDialogVisible() && i % 5 == 4 ? -5 : Phone.NONE);
		}
		BattleScreen bs = GameController.mapMenu;
		settle();
		assertEquals(4, bs.enemyTeam.getKind());
		assertEquals(5, bs.playerTeam.getKind());
		assertEquals(55, bs.playerTeam.getX());
		assertEquals(265, bs.enemyTeam.getX());
		assertEquals(75, bs.enemyTeam.getY());
		// The 320 px backdrop shares its image with Screen; quitting drops it.
		assertEquals(320, bs.cachedSprite.getWidth());
		assertSame(bs.cachedSprite.getImage(), get(Screen.class, null, "image"));
		quit();
		assertEquals(1, gc().state);
		assertNull(bs.cachedSprite);
	}
}
