package engine.core.ui;

import engine.core.draw.Painter;
import engine.core.input.Input;
import engine.kit.core.DialogListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The modal yes/no or message box. GameCanvas.render calls render(g) last in every frame: it draws
 * the box and reads the keys (-6, -5, 103 yes; -7 no). An answer stays readable for one frame and
 * then closes the box, whether or not the caller calls close(). A message box closes at once.
 */
public final class Dialog {
	private static final int CLOSED = 0;
	private static final int WAITING = 1;
	private static final int YES = 2;
	private static final int NO = 3;

	/** Set by scripts (commands 11 and 44): the waiting script resumes when this box closes. */
	public static boolean pending;

	private static int state = CLOSED;
	private static int result = CLOSED;
	private static String[] lines;
	// null for a message box
	private static String yesLabel;
	private static String noLabel;
	private static int value;
	private static int timer;
	private static boolean opening;
	private static DialogListener listener;

	public static void show(String text, String yes, String no) {
		open(text, -1);
		yesLabel = yes;
		noLabel = no;
	}

	/** A message box; it closes by itself after frames frames when frames > 0, else on a key. */
	public static void show(String text, int frames) {
		open(text, frames);
		yesLabel = null;
		noLabel = null;
	}

	private static void open(String text, int frames) {
		lines = TextRenderer.wrapText(text, null, 260, true);
		value = frames;
		timer = frames;
		state = WAITING;
		// The key of the frame that opened the box is not an answer.
		opening = true;
	}

	public static boolean isOpen() {
		return state != CLOSED;
	}

	public static boolean isConfirmed() {
		return state == YES;
	}

	public static boolean isDeclined() {
		return state == NO;
	}

	/** Closes an answered box; does nothing while it still waits for an answer. */
	public static void close() {
		if (state == YES || state == NO) {
			end();
		}
	}

	/** Forgets the last answer and closes the box. */
	public static void dismiss() {
		result = CLOSED;
		if (state != CLOSED) {
			end();
		}
	}

	private static void end() {
		state = CLOSED;
		if (pending) {
			pending = false;
			Input.resume();
		}
	}

	public static void render(Graphics g) {
		if (state == CLOSED) {
			return;
		}
		if (state != WAITING) {
			// Answered last frame and nobody closed it.
			end();
			return;
		}
		int lineHeight = TextRenderer.lineHeight(true);
		int height = lines.length * lineHeight + 16 + (yesLabel != null ? lineHeight + 4 : 0);
		int y = (240 - height) / 2;
		drawBox(g, null, 0x1F3A5F, 85, 20, y, 280, height);
		for (int i = 0; i < lines.length; i++) {
			TextRenderer.drawText(lines[i], 0xFFFFFF, 0, 160, y + 8 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
		if (yesLabel != null) {
			TextRenderer.drawText(yesLabel, 0xFFFF00, 0, 28, y + height - 6, Graphics.BOTTOM | Graphics.LEFT);
			TextRenderer.drawText(noLabel, 0xFFFF00, 0, 292, y + height - 6, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (opening) {
			opening = false;
			return;
		}
		switch (Screen.keyCode) {
		case -6:
		case -5:
		case 103:
			answer(YES);
			return;
		case -7:
			answer(NO);
			return;
		}
		if (timer > 0 && --timer == 0) {
			answer(YES);
		}
	}

	private static void answer(int choice) {
		// A message box has no answer to read: it just closes (else a caller's yes branch runs).
		if (yesLabel == null) {
			end();
			return;
		}
		state = choice;
		result = choice;
	}

	/** A translucent box with img as its top-left corner, mirrored into the other three. */
	public static void drawBox(Graphics g, Image img, int rgb, int alphaPct, int x, int y, int w, int h) {
		Painter.fillRect(x, y, w, h, rgb, alphaPct);
		Screen.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
		Screen.drawImage(img, x + w, y, Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_MIRROR);
		Screen.drawImage(img, x, y + h, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
		Screen.drawImage(img, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_ROT180);
	}

	/** Stored only: the yes/no boxes never call it. */
	public static void setListener(DialogListener l) {
		listener = l;
	}

	// Only GameCanvas's DialogListener methods read these, and the boxes never call them.
	public static int getState() {
		return state;
	}

	/** The last answer: 0 yes, 1 no. */
	public static int getChoice() {
		return result == NO ? 1 : 0;
	}

	/** The number given to show(text, int). */
	public static int getValue() {
		return value;
	}

	/** The last answer state (YES or NO), CLOSED after dismiss(). */
	public static int getResult() {
		return result;
	}

	/** render(g) steps the box every frame; nothing is left to do here. */
	public static void update() {
	}
}
