/*
 * Drives one booted emulated phone through start-up and the main menu, one frame per key code,
 * checking each result through `GameCanvas.mode`, sound state, pixels of `Phone.frame` and private
 * fields read by reflection. The tests run in name order and share the phone: each one starts
 * where the previous one left the menu, so `a_` must run first and their order matters. The `get`,
 * `keys` and `pixel` helpers are shared by all four tests.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.ui.TextRenderer;
import lib.engine.menu.Menu;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start-up and the main-menu jobs of issue 2, in order on one booted phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Reads a private field by reflection; pass `null` for `o` to read a static field.
	 */
	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void keys(int... codes) {
		for (int k : codes) {
			Phone.step(k);
		}
	}

	/**
	 * Reads one pixel of the last drawn frame, with alpha masked off.
	 */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Phone.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void a_startRunsSplashLoadingSoundPromptTitleToMainMenu() throws Exception {
		Phone.boot();
		String modes = "" + GameCanvas.mode;
		// Adds a mode to `modes` only when it differs from the last one recorded, so "0 6 5" is
		// the order of visited modes, checked within 2000 frames.
		for (int i = 0; i < 2000 && GameCanvas.mode != 5; i++) {
			Phone.step(Phone.NONE);
			if (!modes.endsWith("" + GameCanvas.mode)) {
				modes += " " + GameCanvas.mode;
			}
			// Each frame in mode 6 also takes at least a millisecond of wall-clock time.
			if (GameCanvas.mode == 6) {
				Thread.sleep(1);
			}
		}
		assertEquals("0 6 5", modes);
		assertTrue((Integer) get(LoadingScreen.class, null, "loadProgress") >= 100);
		Phone.step(-7);
		assertTrue(Phone.runTo(1, 3));
		assertEquals(0, Sound.getGain());
		LoadingScreen title = (LoadingScreen) get(GameCanvas.class, Phone.screen.game, "controller");
		// Gives the title's sub-menu up to 10 frames to leave state 0.
		for (int i = 0; i < 10 && title.subMenu.state() == 0; i++) {
			Phone.step(Phone.NONE);
		}
		assertEquals(1, title.subMenu.state());
		assertEquals(1, GameCanvas.mode);
		Phone.step(48);
		assertTrue(Phone.runTo(3, 10));
		BattleScreen bs = GameController.mapMenu;
		Menu menu = (Menu) get(BattleScreen.class, bs, "menu");
		assertEquals(5, menu.getCount());
		assertEquals(3, menu.getSize());
		// New game, Settings, Game centre, Help, Exit: no save, so no Continue.
		assertArrayEquals(new int[] { 0, 3, 5, 4, 7 }, (int[]) get(BattleScreen.class, null, "activeIcons"));
		// The menu music (track 9) is started, though "no" to the sound prompt set its level to 0.
		assertEquals(9, Sound.musicTrack);
		assertEquals(Player.STARTED, ((Player) get(Sound.class, null, "music")).getState());
	}

	@Test
	public void b_settingsStepTheVolume0To5WithTheBarAndBackReturns() throws Exception {
		keys(-2, -5);
		assertTrue(Phone.runTo(14, 2));
		// A frame draws the bar before it reads its key: the next frame shows the new step.
		keys(-4, -4, -4, -4, -4, -4, Phone.NONE);
		// Steps are 20 apiece, so five right presses reach 100 and the sixth is held at 100.
		assertEquals(100, Sound.getGain());
		// Segments are 18 px wide from x 115: the fifth ends at 115 + 90 - 1 = 204.
		assertEquals(0x40C040, pixel(115 + 5 * 18 - 1, 145));
		keys(-3, Phone.NONE);
		assertEquals(80, Sound.getGain());
		assertNotEquals(0x40C040, pixel(115 + 4 * 18 + 1, 145));
		// From 80, four left presses reach 0; the other two check that it stays at 0.
		keys(-3, -3, -3, -3, -3, -3, Phone.NONE);
		assertEquals(0, Sound.getGain());
		assertNotEquals(0x40C040, pixel(116, 145));
		keys(-6);
		assertTrue(Phone.runTo(3, 2));
	}

	@Test
	public void c_helpAboutSwitchPagesScrollAndBackReturns() throws Exception {
		keys(-2, -2, -2, -5);
		assertTrue(Phone.runTo(4, 2));
		// Opening help leaves the menu music prefetched rather than started.
		assertEquals(Player.PREFETCHED, ((Player) get(Sound.class, null, "music")).getState());
		TextRenderer help = (TextRenderer) get(GameCanvas.class, Phone.screen.game, "leftPanel");
		keys(-2, -2);
		assertEquals(2, get(TextRenderer.class, help, "index"));
		keys(-1);
		assertEquals(1, get(TextRenderer.class, help, "index"));
		for (int i = 0; i < help.size(); i++) {
			Phone.step(-2);
		}
		// Scrolling stops once the last lines fill the 110 px view: with `fontHeight` 12, 110 / 14
		// = 7 lines, so the index ends at size - 7.
		assertEquals(help.size() - 110 / (Screen.fontHeight + 2), get(TextRenderer.class, help, "index"));
		keys(-4);
		assertEquals(1, get(GameCanvas.class, Phone.screen.game, "selectedOption"));
		// Switching page also resets the scroll to the top.
		assertEquals(0, get(TextRenderer.class, help, "index"));
		keys(-3);
		assertEquals(0, get(GameCanvas.class, Phone.screen.game, "selectedOption"));
		keys(-7);
		assertTrue(Phone.runTo(3, 2));
		assertEquals(Player.STARTED, ((Player) get(Sound.class, null, "music")).getState());
	}

	@Test
	public void d_exitCancelStaysConfirmEndsTheMidlet() throws Exception {
		keys(-1, -5);
		assertTrue(Dialog.isOpen());
		// The extra empty frame lets the dialog close; cancelling keeps the MIDlet current.
		keys(-7, Phone.NONE);
		assertFalse(Dialog.isOpen());
		assertEquals(3, GameCanvas.mode);
		assertSame(STA.midlet, MIDletBridge.getCurrentMIDlet());
		keys(-5);
		assertTrue(Dialog.isOpen());
		keys(-6, Phone.NONE);
		// notifyDestroyed: MicroEmulator drops the MIDlet and shows its launcher.
		assertNotSame(STA.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
