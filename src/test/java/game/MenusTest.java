package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import engine.core.game.actor.Battle;
import engine.core.input.Input;
import engine.core.ui.Dialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu jobs, in a level of a new game (run in name order: the last leaves the level). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	static GameController gc() throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("sceneManager");
		f.setAccessible(true);
		return (GameController) f.get(GameController.canvas);
	}

	/** Free play (state 1, no script, no dialog): starts a new game the first time. */
	static GameController play() throws Exception {
		Phone.boot();
		if (GameCanvas.mode != 7) {
			Phone.toMainMenu();
			Phone.step(-5);
		}
		GameController g = gc();
		if (g != null && g.state >= 2 && g.state <= 9) {
			g.setNextState(1);
		}
		for (int i = 0; i < 900; i++) {
			boolean busy = g == null || g.state != 1 || Input.isRunning() || Dialog.isOpen();
			if (!busy && i > 2) {
				break;
			}
			Phone.step(busy && i % 10 == 0 ? -5 : Phone.NONE);
			g = gc();
		}
		assertEquals(1, g.state);
		return g;
	}

	/** One frame with the key, then one without (a requested state starts there). */
	static void key(int... keys) {
		for (int k : keys) {
			Phone.step(k);
			Phone.step(Phone.NONE);
		}
	}

	static void run(int frames) {
		for (int i = 0; i < frames; i++) {
			Phone.step(Phone.NONE);
		}
	}

	static int[] px(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		Phone.frame.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}

	@Test
	public void a_menuBarOpensPagesInARing() throws Exception {
		GameController g = play();
		key(-7);
		run(12);
		assertEquals(3, g.state);
		key(-3, -5);
		assertEquals(8, g.state);
		key(51);
		assertEquals(4, g.state);
		key(51);
		assertEquals(5, g.state);
		key(49, 49);
		assertEquals(8, g.state);
		key(-7);
		assertEquals(3, g.state);
		run(12);
		key(-7);
		run(12);
		assertEquals(1, g.state);
	}

	@Test
	public void b_stoneFromChestInTablets() throws Exception {
		GameController g = play();
		Battle chest = null;
		for (Battle b : g.world.map.items) {
			if (b != null && b.getContent() == 5) {
				chest = b;
			}
		}
		g.player.setX(chest.getX() - 40);
		for (int i = 0; i < 40 && g.state != 13; i++) {
			Phone.step(-4);
		}
		g = play();
		assertEquals(1, BattleScreen.cardCount);
		Card stone = BattleScreen.cards[0];
		assertTrue(HintManager.hintEnabled);
		bar(g, 0);
		assertEquals(8, g.state);
		// The page shows the new stone: its "Mới" mark is seen.
		assertFalse(HintManager.hintEnabled);
		assertSame(stone, BattleScreen.cards[0]);
		key(-7, -7);
		assertEquals(3, g.state);
	}

	@Test
	public void c_questsBeetlesCharacterPages() throws Exception {
		// Quests: winning the beetle hunter's battle (map 1, area 2) makes quest 5 the page's text.
		play();
		BattleTest.walkTo(370);
		BattleTest.talk();
		BattleTest.seed(1);
		for (int i = 0; i < 3000 && BattleTest.field("phase") != 4; i++) {
			BattleTest.fight();
		}
		BattleTest.confirmResult();
		// The hunter's last line, then away from his area (5 there talks to him again).
		assertTrue(PlayTest.until(() -> !Input.isRunning(), 200));
		gc().player.setX(40);
		GameController g = play();
		bar(g, 1);
		assertEquals(7, g.state);
		String[] text = (String[]) BattleTest.get(BattleScreen.class, GameController.mapMenu, "textLines");
		assertTrue(text[0].startsWith("Thắng trận đấu bọ"));
		// Beetles (its -6 fee offer is FeeTest's).
		key(49);
		assertEquals(6, g.state);
		// Character (the bar's first icon): right/left change the row; row 2 draws the keys help.
		play();
		bar(g, 4);
		assertEquals(4, g.state);
		int[] stats = px(20, 165, 220, 70);
		key(-4);
		assertEquals(1, row());
		key(-4);
		assertEquals(2, row());
		assertFalse(Arrays.equals(stats, px(20, 165, 220, 70)));
		key(-3);
		assertEquals(1, row());
	}

	static int row() throws Exception {
		return (Integer) BattleTest.get(BattleScreen.class, GameController.mapMenu, "selectedRow");
	}

	/** The menu bar (-7), left until icon i is selected, then 5: 0 tablets, 1 quests, 2 beetles, 3 treasures, 4 character. */
	static void bar(GameController g, int icon) throws Exception {
		key(-7);
		run(12);
		assertEquals(3, g.state);
		for (int i = 0; i < 5 && (Integer) BattleTest.get(GameController.class, g, "menuIndex") != icon; i++) {
			key(-3);
		}
		key(-5);
	}

	@Test
	public void d_shopkeeperOpensTheShopThatBuysWithScore() throws Exception {
		GameController g = play();
		PlayTest.load(g, 0, 2);
		for (engine.area.AreaTrigger t : ScriptRunner.areaTable.triggers) {
			if (t.areaId == 3) {
				g.player.setX(t.area.x + t.area.width / 2);
			}
		}
		run(12);
		Phone.step(53);
		assertTrue(PlayTest.until(() -> g.state == 9, 200));
		GameController.setScore(1000);
		run(2);
		key(-4, -5);
		assertTrue(Dialog.isOpen());
		key(-5);
		assertEquals(1, GameController.inventory[1]);
		assertEquals(900, GameController.score);
		assertTrue(Dialog.isOpen());
		// Closing "bought" does not buy again.
		key(-5);
		assertFalse(Dialog.isOpen());
		assertEquals(1, GameController.inventory[1]);
	}

	@Test
	public void e_treasuresUseReturnBadge() throws Exception {
		GameController g = play();
		GameController.inventory[4] = 1;
		g.setNextState(5);
		run(2);
		key(-2, -5);
		assertTrue(Dialog.isOpen());
		key(-5);
		run(2);
		assertEquals(0, GameController.inventory[4]);
		assertEquals(11, g.state);
	}

	@Test
	public void f_pauseList() throws Exception {
		GameController g = play();
		key(-6);
		assertEquals(2, g.state);
		key(-5);
		assertEquals(1, g.state);
		key(-6, -2, -5);
		assertTrue(Phone.runTo(14, 20));
		key(-6);
		assertTrue(Phone.runTo(7, 20));
		assertEquals(2, g.state);
		key(-2, -5);
		assertTrue(Phone.runTo(4, 20));
		key(-7);
		assertTrue(Phone.runTo(7, 20));
		assertEquals(2, g.state);
		key(-2, -5);
		assertTrue(Dialog.isOpen());
		key(-5);
		assertTrue(Phone.runTo(3, 20));
	}
}
