package game;

import static game.MenusTest.key;
import static game.MenusTest.px;
import static game.MenusTest.run;
import static org.junit.Assert.*;

import java.util.Arrays;

import engine.core.ui.Dialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the menu pages rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
	static int red(int x, int y, int w) {
		int n = 0;
		for (int rgb : px(x, y, w, 1)) {
			n += (rgb & 0xFFFFFF) == 0xE04060 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void a_gridClampsSwapsAndRotatesOnlyTheSelectedStone() throws Exception {
		GameController g = MenusTest.play();
		Card a = new Card();
		a.setRotation(3);
		Card b = new Card();
		BattleScreen.cards = new Card[9];
		BattleScreen.cards[0] = a;
		BattleScreen.cards[8] = b;
		g.setNextState(8);
		run(2);
		key(-5, -3, -1);
		assertEquals(0, g.mapMenu.gridCursor);
		key(51);
		assertEquals(3, a.getRotation());
		assertEquals(8, g.state);
		key(-5, 51);
		assertEquals(0, a.getRotation());
		key(49);
		assertEquals(3, a.getRotation());
		key(-2, -2, -2);
		assertEquals(8, g.mapMenu.gridCursor);
		key(-5);
		assertSame(b, BattleScreen.cards[0]);
		assertSame(a, BattleScreen.cards[8]);
		assertEquals(-1, g.mapMenu.gridSelected);
		// -7 leaves the grid, then 3 turns the ring to page 4; -7 there goes back to play.
		key(-7, 51);
		assertEquals(4, g.state);
		key(-7);
		assertEquals(1, g.state);
	}

	@Test
	public void b_purchaseNeedsThePriceAndOneOfEachTreasure() throws Exception {
		GameController g = MenusTest.play();
		GameController.setScore(99);
		int pellets = GameController.inventory[1];
		g.setNextState(9);
		run(2);
		key(-4, -5);
		assertTrue(Dialog.isOpen());
		key(-5);
		assertFalse(Dialog.isOpen());
		assertEquals(pellets, GameController.inventory[1]);
		GameController.setScore(100);
		key(-5, -5);
		assertEquals(pellets + 1, GameController.inventory[1]);
		assertEquals(0, GameController.score);
		// Items 2..7 are owned once: "already owned" buys nothing.
		GameController.setScore(1000);
		GameController.inventory[2] = 1;
		key(-4, -5, -5);
		assertEquals(1, GameController.inventory[2]);
		assertEquals(1000, GameController.score);
		// Items 0 and 1 stack.
		key(-3, -5, -5);
		assertEquals(pellets + 2, GameController.inventory[1]);
		assertEquals(900, GameController.score);
	}

	@Test
	public void c_beetleHeartsAreHalfStaminaAndSkillsUnlockByLevel() throws Exception {
		GameController g = MenusTest.play();
		// The heart strip (sheet 1 frame 3): a full heart (red), then an empty one (grey).
		GameController.gameSpeed = 1;
		g.setNextState(6);
		run(2);
		// Level 1 has 3 stamina: one and a half hearts of 16 px.
		assertEquals(24, red(147, 97, 80));
		int[] skill = px(89, 158, 110, 16);
		GameController.gameSpeed = 8;
		key(51, 49);
		assertEquals(6, g.state);
		assertEquals(80, red(147, 97, 80));
		assertFalse(Arrays.equals(skill, px(89, 158, 110, 16)));
		GameController.gameSpeed = 1;
	}

	@Test
	public void d_closingAMessageBoxIsNoYes() throws Exception {
		GameController g = MenusTest.play();
		HintManager.showItemHint(4);
		run(1);
		// -6 closes the box and opens the pause list, which must not take it as "back to the menu".
		key(-6);
		run(3);
		assertEquals(7, GameCanvas.mode);
		assertEquals(2, g.state);
		assertFalse(Dialog.isOpen());
	}

	@Test
	public void e_treasuresDimMissingItemsAndItem0WaitsForABattle() throws Exception {
		GameController g = MenusTest.play();
		GameController.inventory[0] = 1;
		GameController.inventory[4] = 0;
		GameController.inventory[5] = 0;
		g.setNextState(5);
		run(2);
		int[] dimmed = px(115, 105, 20, 20);
		GameController.inventory[5] = 1;
		run(1);
		assertFalse(Arrays.equals(dimmed, px(115, 105, 20, 20)));
		key(-5);
		assertFalse(Dialog.isOpen());
		key(-2, -5);
		assertFalse(Dialog.isOpen());
		assertEquals(1, GameController.inventory[0]);
		GameController.hitCount = 0;
		GameController.mapMenu.startBattle(1);
		assertEquals(0, GameController.inventory[0]);
		assertEquals(3, GameController.hitCount);
	}
}
