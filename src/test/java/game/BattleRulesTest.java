/*
 * Drives the battle screen through the simulated phone and checks its rules: which cheer targets
 * appear and how presses on them count, which phase may follow which, that a win at level 8 pays
 * nothing, that hitting the last stamina slot loses, and when a Team attack lands. battle() puts
 * map 1 in play, enters a battle of the given enemy kind and seeds the random source, so the
 * rounds replay the same way on every run. phase() and untilPhase() reach the screen's private
 * phase by reflection. Every test begins with battle() because the game state is static and
 * shared.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

import engine.core.game.actor.Battle;
import engine.core.ui.Dialog;
import lib.engine.world.combat.Team;

/** The rules of the battle loop: a battle entered as command 72 does (enterPanel), no script. */
public class BattleRulesTest {
	static BattleScreen bs;

	/**
	 * A battle screen left open by an earlier test is sent to state 1 before play().
	 */
	static void battle(int kind) throws Exception {
		if (BattleTest.gc() != null && BattleTest.gc().state == 12) {
			BattleTest.gc().setNextState(1);
			Phone.step(Phone.NONE);
		}
		BattleTest.play();
		HintManager.shownSteps[10] = 1;
		BattleTest.gc().enterBattle(kind);
		BattleTest.settle();
		bs = GameController.mapMenu;
		// Seeded after the start banner, so the rounds that follow draw the same numbers each run.
		BattleTest.seed(7);
	}

	static void phase(int p) throws Exception {
		// setPhase is private; invoking it rebuilds that phase's data the way the screen does,
		// which the target loop below relies on.
		Method m = BattleScreen.class.getDeclaredMethod("setPhase", int.class);
		m.setAccessible(true);
		m.invoke(bs, p);
	}

	static void untilPhase(int p, int key) throws Exception {
		// Capped at 200 frames so a stuck phase becomes a failed assertion instead of a hang.
		for (int i = 0; i < 200 && BattleTest.field("phase") != p; i++) {
			Phone.step(key);
		}
		assertEquals(p, BattleTest.field("phase"));
	}

	@Test
	public void targetsMatchOnlyTheirKeyAndCheerIsClamped() throws Exception {
		battle(2);
		int[] ids = (int[]) BattleTest.get(BattleScreen.class, bs, "targetIds");
		int[] hit = (int[]) BattleTest.get(BattleScreen.class, bs, "targetHp");
		assertEquals(1, ids.length);
		// Key 48 + n is digit n. For ids[0] in 1-9, ids[0] % 9 + 1 is always another digit (9
		// gives 1, 3 gives 4), so this press must leave the target unhit.
		Phone.step(48 + ids[0] % 9 + 1);
		assertEquals(0, hit[0]);
		Phone.step(48 + ids[0]);
		assertEquals(2, hit[0]);
		untilPhase(2, Phone.NONE);
		assertEquals(1, bs.playerTeam.getHp());
		// Two rounds without presses: the cheer count stays at 0 and never drops below it, because
		// Team.setHp clamps.
		for (int round = 0; round < 2; round++) {
			untilPhase(0, Phone.NONE);
			while (BattleTest.field("phase") == 0) {
				Phone.step(Phone.NONE);
			}
			assertEquals(0, bs.playerTeam.getHp());
		}
		// Targets expected for 0 to 8 cheers; for example 5 cheers give 2 targets and 8 give 4.
		int[] counts = {1, 1, 1, 1, 2, 2, 3, 3, 4};
		for (int hp = 0; hp <= 8; hp++) {
			bs.playerTeam.setHp(hp);
			phase(0);
			ids = (int[]) BattleTest.get(BattleScreen.class, bs, "targetIds");
			assertEquals(counts[hp], ids.length);
			for (int t = 0; t < ids.length; t++) {
				// indexOfValue returning t means no earlier entry has the same digit, so ids holds
				// no duplicates.
				assertTrue(ids[t] >= 1 && ids[t] <= 9 && BattleScreen.indexOfValue(ids, ids[t]) == t);
			}
		}
	}

	@Test
	public void phasesFollowCheersAndSkills() throws Exception {
		battle(3);
		boolean[] seen = new boolean[5];
		int from = 0;
		for (int i = 0, rounds = 0; i < 4000 && from != 4; i++) {
			// In every third round the player presses nothing, so rounds without a hit are covered
			// as well.
			if (rounds % 3 == 2) {
				Phone.step(Phone.NONE);
			} else {
				BattleTest.fight();
			}
			int to = BattleTest.field("phase");
			if (to == from) {
				continue;
			}
			boolean hit = (Boolean) BattleTest.get(BattleScreen.class, bs, "playerHit") || (Boolean) BattleTest.get(BattleScreen.class, bs, "enemyHit");
			boolean cheered = bs.playerTeam.getHp() >= 3 || bs.enemyTeam.getHp() >= 3;
			boolean acts = (Boolean) BattleTest.get(BattleScreen.class, bs, "skillUsed") || (Boolean) BattleTest.get(BattleScreen.class, bs, "enemySkillUsed");
			// Phase 0 goes to 2 after a hit, otherwise to 1; 2 returns to 1 while either side has
			// at least 3 cheers (the cost of skill 0), otherwise to 0; 1 goes to 3 only after a
			// skill.
			int expected = from == 0 ? (hit ? 2 : 1) : from == 2 ? (cheered ? 1 : 0) : from == 1 ? (acts ? 3 : 0) : to;
			assertEquals("from " + from, expected, to);
			assertTrue(from != 3 || to == 0 || to == 4);
			seen[to] = true;
			rounds += to == 0 ? 1 : 0;
			from = to;
		}
		assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
	}

	@Test
	public void aWinAtLevel8PaysNothing() throws Exception {
		battle(1);
		int score = GameController.score;
		GameController.bonusCount = 0;
		GameController.gameSpeed = 8;
		// Taking size - 1 slots leaves the enemy one slot, so the player's next blow wins.
		bs.enemyTeam.setTarget(bs.enemyTeam.getSize() - 1);
		bs.enemyTeam.setState(5);
		bs.playerTeam.setHp(8);
		phase(1);
		// In phase 1, 48 is the skill key, as in BattleTest.fight().
		Phone.step(48);
		untilPhase(4, Phone.NONE);
		assertEquals(1, BattleScreen.turnResult);
		assertEquals(score, GameController.score);
		assertEquals(0, GameController.bonusCount);
	}

	@Test
	public void loseWhenTheLastSlotIsHitAndNoBackDialogAfter() throws Exception {
		battle(1);
		bs.playerTeam.setTarget(bs.playerTeam.getSize() - 1);
		bs.playerTeam.setState(5);
		// Five cheers let the enemy fire a skill whose blow takes the player's last slot.
		bs.enemyTeam.setHp(5);
		phase(1);
		untilPhase(4, Phone.NONE);
		assertEquals(0, bs.playerTeam.getFilled());
		assertEquals(2, Battle.mode);
		assertEquals(0, BattleScreen.turnResult);
		BattleTest.settle();
		BattleTest.settle();
		// After the result, -7 must no longer open the quit dialog.
		Phone.step(-7);
		assertFalse(Dialog.isOpen());
	}

	@Test
	public void teamAttackLandsOnceAndSpendsTheCheers() {
		// At level 1 only skill 0 is unlocked, so it costs 3 cheers (5 - 3 = 2) and starts attack
		// state 1.
		Team team = Team.createTeam(1, 0, 5);
		team.triggerSkill();
		assertEquals(2, team.getHp());
		assertEquals(1, team.getState());
		int impacts = 0;
		// isReady is true only at timer 6 of 12, and at timer 12 update() returns the team to
		// state 0.
		for (int i = 0; i < 20; i++) {
			impacts += team.isReady() ? 1 : 0;
			team.update();
		}
		assertEquals(1, impacts);
		assertEquals(0, team.getState());
	}
}
