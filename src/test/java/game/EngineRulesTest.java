/*
 * Checks engine rules after the phone has reached the main menu once: the yes/no and timed dialog,
 * key latching in Screen, digit keys turned into letter codes the menu reads, the main menu's
 * three-row scroll window, loading and wrapping of text tables, and Painter's clipping and alpha.
 * toMenu runs once before every test. The tests then call engine methods directly or step single
 * frames, drawing on the phone's frame image.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.draw.Painter;
import engine.core.image.Drawer;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.ui.TextRenderer;
import lib.engine.menu.Menu;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine-core rules the start and main-menu jobs rest on. */
public class EngineRulesTest {
	static final int NONE = Phone.NONE;

	@BeforeClass
	public static void toMenu() throws Exception {
		Phone.toMainMenu();
		// Mode 3 is the main menu.
		assertEquals(3, GameCanvas.mode);
		// The sound prompt's -6 turned the sound on.
		assertEquals(40, Sound.getGain());
	}

	static void render(int key) {
		// Sets the key directly and renders a single dialog frame, outside the rest of the game
		// loop.
		Screen.keyCode = key;
		Dialog.render(Phone.frame.getGraphics());
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so comparisons use plain 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void dialogIgnoresItsOpeningKeyAnswersOnceAndClosesItself() {
		// Dialog draws through Screen.graphics.
		Screen.graphics = Phone.frame.getGraphics();
		Dialog.show("Xác nhận thoát game?", "Có", "Không");
		// The -5 of the first frame after show() is not taken as an answer.
		render(-5);
		assertTrue(Dialog.isOpen());
		assertFalse(Dialog.isConfirmed());
		// close() does nothing while the box waits.
		Dialog.close();
		render(NONE);
		assertTrue(Dialog.isOpen());
		// -7 declines; for this frame the box stays open with the answer readable.
		render(-7);
		assertTrue(Dialog.isDeclined());
		assertTrue(Dialog.isOpen());
		// One frame later the answer is gone even though nobody called close().
		render(NONE);
		assertFalse(Dialog.isOpen());
		assertFalse(Dialog.isDeclined());
		Dialog.show("?", "Có", "Không");
		render(NONE);
		// -6 confirms.
		render(-6);
		assertTrue(Dialog.isConfirmed());
		Dialog.close();
		assertFalse(Dialog.isOpen());
		// A timed message box closes by itself, never as a yes.
		Dialog.show("Đã lưu", 2);
		render(NONE);
		render(NONE);
		assertTrue(Dialog.isOpen());
		render(NONE);
		assertFalse(Dialog.isOpen());
		assertFalse(Dialog.isConfirmed());
		Dialog.show("?", "Có", "Không");
		// Unlike close(), dismiss() shuts a box that is still waiting.
		Dialog.dismiss();
		assertFalse(Dialog.isOpen());
	}

	@Test
	public void keysLatchTheFirstPressAndTheHeldKeyUntilReleased() {
		Screen s = Phone.screen;
		s.keyPressed(-3);
		s.keyPressed(-4);
		// Each held key sets its own bit: -3 is bit 15 and -4 bit 16.
		assertEquals(1 << 15 | 1 << 16, Screen.keyMask);
		s.step();
		// keyCode is the first press and lasts one frame; keyValue is the key still held.
		assertEquals(-3, Screen.keyCode);
		assertEquals(-4, Screen.keyValue);
		s.step();
		assertEquals(NONE, Screen.keyCode);
		assertEquals(-4, Screen.keyValue);
		s.keyReleased(-3);
		s.step();
		assertEquals(-4, Screen.keyValue);
		assertEquals(1 << 16, Screen.keyMask);
		s.keyReleased(-4);
		s.step();
		assertEquals(NONE, Screen.keyValue);
		assertEquals(0, Screen.keyMask);
		s.keyPressed(-1);
		// resetInput() drops the pending press, so the release brings no key.
		Screen.resetInput();
		s.keyReleased(-1);
		s.step();
		assertEquals(NONE, Screen.keyCode);
	}

	@Test
	public void digitsBecomeLetterCodesThatTheMenuReads() throws Exception {
		Menu menu = (Menu) StartTest.get(BattleScreen.class, GameController.mapMenu, "menu");
		int row = menu.getSelected();
		// Digit 8 (56) becomes 98 in both fields and moves the selection down one row; digit 2
		// (50) becomes 116 and moves it back up.
		Phone.step(56);
		assertEquals(98, Screen.keyCode);
		assertEquals(98, Screen.keyValue);
		assertEquals(row + 1, menu.getSelected());
		Phone.step(50);
		assertEquals(116, Screen.keyCode);
		assertEquals(row, menu.getSelected());
		Phone.step(35);
		assertEquals(106, Screen.keyCode);
		Phone.step(-2);
		// Arrow codes pass unchanged; -2 steps down and -1 back up, as the next test uses them.
		assertEquals(-2, Screen.keyCode);
		Phone.step(-1);
	}

	@Test
	public void mainMenuScrollsItsThreeRowsToKeepTheSelectionInView() throws Exception {
		Menu m = (Menu) StartTest.get(BattleScreen.class, GameController.mapMenu, "menu");
		for (int i = 0; i < 5 && m.getSelected() > 0; i++) {
			Phone.step(-1);
		}
		assertEquals(0, m.getFirstVisible());
		assertFalse(m.canScrollUp());
		for (int row = 1; row < 5; row++) {
			Phone.step(-2);
			// Five rows and three visible: rows 1-2 keep the window at 0, row 3 shows from 1, row
			// 4 from 2.
			assertEquals(Math.max(0, row - 2), m.getFirstVisible());
		}
		assertFalse(m.canScrollDown());
		// Down from the last row wraps to row 0 and resets the window.
		Phone.step(-2);
		assertEquals(0, m.getSelected());
		assertEquals(0, m.getFirstVisible());
	}

	@Test
	public void textTablesKeepEmptyRowsAndWrapAtWordsOrInsideLongWords() throws Exception {
		TextRenderer t = new TextRenderer();
		// CRLF and LF both end a row and the empty row is kept; the final newline adds no row, and
		// an index past the end reads as "".
		t.load(new DataInputStream(new ByteArrayInputStream("a|b\r\n\r\nc\n".getBytes("UTF-8"))));
		assertEquals(3, t.size());
		assertEquals("a|b", t.getField(0));
		assertEquals("", t.getField(1));
		assertEquals("c", t.getField(2));
		assertEquals("", t.getField(3));
		// Afterwards the table has two rows, and row 1 is "b", the part of "a|b" after the
		// separator.
		t.addSeparated(2, "|");
		assertEquals(2, t.size());
		assertEquals("b", t.getField(1));
		// A width of exactly "aa bb" breaks before "cc"; a width of "abc" cuts "abcdefgh" into
		// three-letter pieces inside the word.
		int w = TextRenderer.textWidth("aa bb", true);
		assertEquals(Arrays.asList("aa bb", "cc"), Arrays.asList(TextRenderer.wrapText("aa bb cc", null, w, true)));
		w = TextRenderer.textWidth("abc", true);
		assertEquals(Arrays.asList("abc", "def", "gh"), Arrays.asList(TextRenderer.wrapText("abcdefgh", null, w, true)));
		// Both the separator "|" and "\n" break lines, and the empty line is kept.
		assertEquals(Arrays.asList("x", "y", "", "z"), Arrays.asList(TextRenderer.wrapText("x|y\n\nz", "|", 300, true)));
	}

	@Test
	public void painterSkipsNullAndClipsRegionsToTheImage() {
		Image dst = Image.createImage(40, 40);
		Graphics g = dst.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		Screen.graphics = g;
		int[] px = new int[100];
		Arrays.fill(px, 0xFFFF0000);
		Image red = Image.createRGBImage(px, 10, 10, true);
		Painter.paintRegion(null, 0, 0, 0, 0, 10, 10, 20);
		// A 20 px region from (5, 5) of a 10 px image is clipped to 5 × 5, so red stops before (5,
		// 5).
		Painter.paintRegion(red, 0, 0, 5, 5, 20, 20, 20);
		assertEquals(0xFF0000, pixel(dst, 4, 4));
		assertEquals(0, pixel(dst, 5, 5));
		// Only the two source columns inside the image are drawn, starting at x 20, without a
		// shift.
		Painter.paintRegion(red, 20, 20, -3, 0, 5, 5, 20);
		assertEquals(0xFF0000, pixel(dst, 21, 20));
		assertEquals(0, pixel(dst, 22, 20));
		// A region that starts at the image's right edge draws nothing.
		Painter.paintRegion(red, 30, 30, 10, 0, 5, 5, 20);
		assertEquals(0, pixel(dst, 30, 30));
		// Alpha is a percent clamped to 100; 0 draws nothing.
		Painter.fillRect(0, 30, 5, 5, 0x00FF00, 120);
		assertEquals(0x00FF00, pixel(dst, 0, 30));
		Painter.fillRect(10, 30, 5, 5, 0x00FF00, 0);
		assertEquals(0, pixel(dst, 10, 30));
		// A missing sheet frame is a null image, and drawing it draws nothing.
		Drawer d = Gfx.drawer(1);
		d.setFrame(49);
		assertNull(d.image);
		d.drawAt(0, 0, 20);
		// (0, 0) is still red from the first paint.
		assertEquals(0xFF0000, pixel(dst, 0, 0));
	}
}
