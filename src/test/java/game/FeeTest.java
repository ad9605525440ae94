package game;

import static org.junit.Assert.*;

import engine.core.ui.Sound;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import st.moregame.MoreGameData;

/** The jobs of the fee items, the game centre and the more-games page, from the main menu. */
public class FeeTest {
	static final Vector urls = new Vector();

	/** Boots once on a private RMS home; each test starts at the main menu. */
	static void menu() throws Exception {
		if (Phone.screen == null) {
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("fee").toString());
			Message.addListener((level, title, text, t) -> urls.add(text.substring(text.lastIndexOf(' ') + 1)));
			Phone.boot();
			// loading runs on its own threads: give them time, not only frames
			for (int i = 0; i < 3000 && GameCanvas.mode != 1; i++) {
				Phone.step(Phone.NONE);
				Thread.sleep(1);
			}
			Phone.toMainMenu();
		}
		assertEquals(3, GameCanvas.mode);
	}

	/** Each key in its own frame, then two frames without keys (a mode change takes one). */
	static void keys(int... codes) {
		for (int k : codes) {
			Phone.step(k);
			Phone.step(Phone.NONE);
			Phone.step(Phone.NONE);
		}
	}

	/** The next address given to platformRequest (the emulator logs it from its own thread). */
	static String url() throws Exception {
		for (int i = 0; i < 300 && urls.isEmpty(); i++) {
			Thread.sleep(10);
		}
		return (String) urls.remove(0);
	}

	static String info() {
		return GameCanvas.gameView.messageBox.getLine(0);
	}

	static GameController gc() throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("sceneManager");
		f.setAccessible(true);
		return (GameController) f.get(Phone.screen.game);
	}

	/** Main menu -> play (new game, or level 0 from the stage select once a save exists). */
	static void play() throws Exception {
		menu();
		boolean saved = Shop.hasData();
		keys(-5);
		if (saved) {
			Phone.runTo(7, 50);
			keys(-3, -5);
		}
		waitPlay();
	}

	/** Frames (the 5 key now and then for the scene's dialogs) until play is free of scripts. */
	static void waitPlay() throws Exception {
		for (int i = 0, calm = 0; i < 600 && calm < 20; i++) {
			Phone.step(i % 10 == 0 ? 53 : Phone.NONE);
			boolean free = GameCanvas.mode == 7 && gc().state == 1 && !engine.core.input.Input.isRunning();
			calm = free && !engine.core.ui.Dialog.isOpen() ? calm + 1 : 0;
		}
		assertEquals(1, gc().state);
	}

	/** Play -> pause list -> "main menu" -> yes. */
	static void quit() throws Exception {
		waitPlay();
		keys(-6, -1, -5, -6);
		assertEquals(3, GameCanvas.mode);
	}

	/** Main menu -> stage select, with a save in which level 0 is cleared (pause list -> main menu -> Continue). */
	static void stageSelect() throws Exception {
		play();
		Shop.unlockedLevel = 1;
		Shop.save(0);
		quit();
		keys(-5);
		Phone.runTo(7, 50);
		assertEquals(11, gc().state);
		for (int i = 0; i < 10 && engine.core.ui.Dialog.isOpen(); i++) {
			keys(-5); // the first visit's hint
		}
	}

	@Test
	public void gameCentreOpensLinkThenAnyKeyBack() throws Exception {
		menu();
		keys(-2, -2, -5);
		keys(-6);
		assertEquals(201, GameCanvas.mode);
		assertEquals("http://example.com/gamecenter", url());
		keys(48);
		assertEquals(3, GameCanvas.mode);
	}

	@Test
	public void moreGamesConfirmOpensCardLinkAndBack() throws Exception {
		menu();
		keys(-7);
		assertEquals(202, GameCanvas.mode);
		keys(-4, -5, -6);
		assertEquals(204, GameCanvas.mode);
		assertEquals("http://example.com/games/2", url());
		keys(-5);
		assertEquals(202, GameCanvas.mode);
		keys(-7);
		assertEquals(3, GameCanvas.mode);
	}

	@Test
	public void level1FromStageSelectAsksForItem0AndFails() throws Exception {
		stageSelect();
		int track = Sound.musicTrack;
		keys(-4, -5);
		assertEquals(203, GameCanvas.mode);
		String text = "";
		for (int i = 0; i < GameCanvas.gameView.messageBox.lineCount(); i++) {
			text += " " + GameCanvas.gameView.messageBox.getLine(i);
		}
		// FeeMode "1": item 0 takes one message, so no "sent / still needed" part
		assertEquals(" " + MoreGameData.itemNames[0] + "Chỉ cần trả phí tin nhắn 30000 đồng, cần gửi 1 tin nhắn, 30000 đồng/tin nhắn (chưa gồm phí viễn thông)", text);
		keys(-6);
		assertTrue(info().startsWith("Gửi tin nhắn thất bại"));
		keys(-6);
		assertTrue(info().startsWith(MoreGameData.itemNames[0].substring(0, 10)));
		keys(-6, -7);
		assertEquals(7, GameCanvas.mode);
		assertEquals(11, gc().state);
		assertFalse(GameCanvas.gameView.isItemDone(0));
		assertEquals(track, Sound.musicTrack);
		keys(-7);
		assertEquals(3, GameCanvas.mode);
	}

	@Test
	public void pagesInPlayOfferItems3And1() throws Exception {
		play();
		keys(-7);
		for (int i = 0; i < 20; i++) {
			Phone.step(Phone.NONE);
		}
		keys(-3, -3, -3, -5);
		assertEquals(6, gc().state);
		int speed = GameController.gameSpeed;
		keys(-6);
		assertEquals(203, GameCanvas.mode);
		assertTrue(info().startsWith(MoreGameData.itemNames[3].substring(0, 10)));
		keys(-6, -7);
		assertEquals(6, gc().state);
		assertEquals(speed, GameController.gameSpeed);
		keys(-7);
		Phone.screen.game.lobby.runCommand(54); // the shopkeeper's script command
		keys(Phone.NONE);
		assertEquals(9, gc().state);
		int score = GameController.score;
		keys(-6);
		assertEquals(203, GameCanvas.mode);
		assertTrue(info().startsWith(MoreGameData.itemNames[1].substring(0, 10)));
		keys(-6, -7);
		assertEquals(9, gc().state);
		assertEquals(score, GameController.score);
		keys(-7);
		quit();
	}
}
