package game;

import static game.FeeTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import st.moregame.MoreGameData;
import st.moregame.MoreGameScreen;
import st.moregame.SaveStore;

/** Rules under the fee jobs; a paid answer comes only from this test code (gameView.onCommand(1)). */
public class FeeRulesTest {

	/** Level 1 from the stage select, paid by the test: item 0 is done for good, level 1 starts. */
	static void payItem0() throws Exception {
		stageSelect();
		keys(-4, -5);
		GameCanvas.gameView.onCommand(1);
		assertTrue(info().startsWith(MoreGameData.successTexts[0].substring(0, 10)));
		keys(-6);
		assertEquals(11, gc().state);
		assertTrue(GameCanvas.gameView.isItemDone(0));
	}

	@Test
	public void paidItem0IsLimitedAndKeptInRms() throws Exception {
		menu();
		if (!GameCanvas.gameView.isItemDone(0)) {
			payItem0();
		} else {
			stageSelect();
		}
		assertEquals(1, MoreGameData.itemSends[0]); // FeeMode "1": one message
		SaveStore.open();
		assertEquals(1, SaveStore.read(1, 0));
		assertFalse(GameCanvas.gameView.startItem(0));
		keys(-4, -5);
		assertEquals(7, GameCanvas.mode);
		assertEquals(1, GameController.levelIndex);
		quit();
	}

	@Test
	public void paidGoldAddsScoreAndStaysOnSale() throws Exception {
		play();
		Phone.screen.game.lobby.runCommand(54);
		keys(Phone.NONE);
		int score = GameController.score;
		keys(-6);
		GameCanvas.gameView.onCommand(1);
		keys(-7);
		assertEquals(score + 1000, GameController.score);
		assertFalse(GameCanvas.gameView.isItemDone(1));
		keys(-6);
		assertEquals(203, GameCanvas.mode);
		keys(-7, -7);
		quit();
	}

	@Test
	public void cardOrderRotatesOnTheSavedChoiceAfterRestart() throws Exception {
		menu();
		keys(-7, -5, -6);
		assertEquals("http://example.com/games/1", url());
		keys(-5, -7);
		GameCanvas.gameView = new MoreGameScreen(Phone.screen.game); // a restart reads the RMS again
		keys(-7, -5, -6);
		assertEquals("http://example.com/games/2", url());
		keys(-5, -4, -4, -5, -6);
		assertEquals("http://example.com/games/1", url());
		keys(-5, -7);
	}
}
