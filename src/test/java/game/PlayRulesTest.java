/*
 * Checks the play rules directly on the world, player and shop, without stepping frames. One game
 * is started before the tests, and every test reuses its controller. Several tests change shared
 * statics such as health, coins, levelIndex and Shop.unlockedLevel, so tests that count from a
 * base call resetProgress first.
 */
package game;

import static game.GameController.*;
import static org.junit.Assert.*;

import engine.core.game.actor.Battle;
import engine.core.game.actor.Enemy;
import engine.core.game.actor.Player;
import engine.core.game.logic.GameLogic;
import engine.core.game.view.Camera;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play jobs rest on (in play, no frames run). */
public class PlayRulesTest {
	static GameController gc;

	@BeforeClass
	public static void start() throws Exception {
		// newGame clears the save and plays through the opening scene, so the maps and player
		// exist before any test loads a map.
		gc = PlayTest.newGame();
	}

	@Test
	public void tileProbes() {
		GameLogic w = gc.world;
		w.loadMap(2);
		Player p = new Player();
		p.setPosition(424, 288);
		assertEquals(1, w.probe(p, 0, 0));
		assertEquals(2, w.probe(p, 0, -1));
		assertEquals(97, w.probe(p, -16, -100));
		assertEquals(0, w.probe(p, 0, -300));
		// At x 424 on map 2, y 160 counts as ground and y 176 does not, so a climber stands on the
		// ladder's top rather than inside it.
		assertTrue(w.isGround(424, 160)); // stand on a ladder's top, not inside
		assertFalse(w.isGround(424, 176));
	}

	@Test
	public void fallsLandOnTheTileTopAndCeilingsStopRises() {
		gc.world.loadMap(2);
		Player p = new Player();
		p.setPosition(100, 250);
		p.setAction(6);
		p.setVelocityY(60);
		gc.world.applyGravity(p);
		// The fall starts at y 250 with a velocity of 60 and ends at 288, not 310, because the
		// fall stops on the tile top.
		assertEquals(288, p.getY());
		assertTrue(p.isOnGround());
		p.setPosition(360, 288);
		p.setVelocityY(-100);
		gc.world.applyGravity(p);
		// Rising from 288 at -100 stops when the head meets row 10's ledge at 176, so the feet end
		// at 176 plus the height and the velocity becomes 0.
		assertEquals(176 + p.height, p.getY()); // under the ledge of row 10
		assertEquals(0, p.getVelocityY());
	}

	@Test
	public void flightRespawnsAtTheViewsRightWithFullHealthAndEnemiesReset() {
		gc.world.loadMap(1);
		Enemy e = gc.world.map.enemies[0];
		e.setPosition(700, 100);
		e.setActive(true);
		gc.player.setMoveMode(1);
		health = 1;
		int cx = Camera.getX();
		int cy = Camera.getY();
		gc.placePlayer();
		gc.player.setMoveMode(0);
		assertEquals(cx + 260, gc.player.getX());
		assertEquals(cy + 120, gc.player.getY());
		assertEquals(maxHealth, health);
		assertEquals(648, e.getX());
		assertFalse(e.isActive());
	}

	@Test
	public void levelEndsOnlyRaiseTheProgress() {
		Shop.unlockedLevel = 3;
		levelIndex = 0;
		// With unlockedLevel 3, finishing level 0 leaves the progress at 3, while finishing level
		// 3 raises it to 4.
		gc.finishLevel(100);
		assertEquals(3, Shop.unlockedLevel);
		assertFalse(levelCleared);
		levelIndex = 3;
		gc.finishLevel(100);
		assertEquals(4, Shop.unlockedLevel);
		assertTrue(levelCleared);
	}

	@Test
	public void itemsApplyWithinTheirCapsAndOwnedToolsLeaveTheMaps() {
		resetProgress();
		Shop.addItem(1);
		assertEquals(6, health);
		for (int i = 0; i < 5; i++) {
			Shop.addItem(2);
		}
		assertEquals(12, maxHealth);
		Shop.addItem(3);
		assertEquals(30, maxEnergy);
		coins = 97;
		Shop.addItem(4);
		// Starting from 97 coins, item 4 leaves 99, the cap.
		assertEquals(99, coins);
		Shop.addItem(5);
		assertEquals(1, BattleScreen.cardCount);
		for (int c = 6; c <= 9; c++) {
			Shop.addItem(c);
		}
		assertEquals(1, skillFlags[1] & skillFlags[2] & playerFlags[1] & playerFlags[2]);
		gc.world.loadMap(2);
		for (Battle b : gc.world.map.items) {
			assertTrue(b.getContent() < 6);
		}
		// Role 1's energy (10 an attack) comes back, 1 every 5 frames.
		energy = 0;
		for (int i = 0; i < 10; i++) {
			gc.player.step();
		}
		// Starting from 0 energy, ten steps at 1 every 5 frames give 2.
		assertEquals(2, energy);
	}

	@Test
	public void saveRoundTripAndClearSave() {
		resetProgress();
		score = 1234;
		coins = 42;
		inventory[3] = 2;
		BattleScreen.cards[4] = new Card();
		BattleScreen.cards[4].setId(7);
		BattleScreen.cards[4].setRotation(3);
		Shop.unlockedLevel = 5;
		Shop.script01Shown = true;
		levelIndex = 2;
		Shop.save(0);
		// Resetting before the load means each value asserted below can only have come from the
		// save.
		resetProgress();
		Shop.unlockedLevel = 0;
		Shop.script01Shown = false;
		Shop.load(0);
		assertEquals(1234, score);
		assertEquals(42, coins);
		assertEquals(2, inventory[3]);
		assertEquals(3, BattleScreen.cards[4].getRotation());
		assertEquals(5, Shop.unlockedLevel);
		assertTrue(Shop.script01Shown);
		assertEquals(2, Shop.chosenLevel);
		Shop.clearSave();
		assertFalse(Shop.hasData());
	}
}
