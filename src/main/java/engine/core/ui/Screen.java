package engine.core.ui;

import game.GameCanvas;
import game.STA;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and frame loop. Each frame latches the keys, runs game.update() and then
 * paints with game.render(g). Keys are raw MIDP codes (-1 up, -2 down, -3 left, -4 right, -5 fire,
 * -6 left soft, -7 right soft, 48..57 digits); 268435455 means no key.
 */
public final class Screen extends Canvas implements Runnable {
	private static final int NO_KEY = 268435455;
	private static final int FRAME_MS = 70;

	// Initialised before GameCanvas's static block, which measures text with it.
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int fontHeight = font.getHeight();

	/** The key pressed this frame (first since the last frame). */
	public static int keyCode = NO_KEY;
	/** The key held now. */
	public static int keyValue = NO_KEY;
	/** Held keys, one bit per GameCanvas.mapKeyCode index. */
	public static int keyMask;
	public static Graphics graphics;

	private static final Random random = new Random();
	private static volatile boolean running;
	private static int pressed = NO_KEY;
	private static int held = NO_KEY;
	private static boolean pauseAllowed = true;
	private static int inputMode;
	// The boss backdrop last handed over by BattleScreen.
	private static Image image;
	private static int[] blend = new int[3];
	private static String table;

	public final GameCanvas game;
	private boolean suspended;
	// Set by step(): paint renders each stepped frame once and ignores the system's own repaints,
	// because render also reads the keys and runs the game.
	private volatile boolean frameDue;

	public Screen() {
		setFullScreenMode(true);
		this.game = new GameCanvas(this);
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			long rest = FRAME_MS - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame up to painting: latch the keys and update the game; paint(g) renders it. */
	public final void step() {
		synchronized (Screen.class) {
			keyCode = pressed;
			keyValue = held;
			pressed = NO_KEY;
		}
		this.game.update();
		this.frameDue = true;
	}

	public void paint(Graphics g) {
		if (!this.frameDue) {
			return;
		}
		this.frameDue = false;
		graphics = g;
		g.setFont(font);
		this.game.render(g);
	}

	public void keyPressed(int code) {
		synchronized (Screen.class) {
			if (pressed == NO_KEY) {
				pressed = code;
			}
			held = code;
			int bit = GameCanvas.mapKeyCode(code);
			if (bit >= 0) {
				keyMask |= 1 << bit;
			}
		}
	}

	public void keyReleased(int code) {
		synchronized (Screen.class) {
			if (held == code) {
				held = NO_KEY;
			}
			int bit = GameCanvas.mapKeyCode(code);
			if (bit >= 0) {
				keyMask &= ~(1 << bit);
			}
		}
	}

	/** The app was interrupted: mute and stop the scripts, unless setPaused(false) forbids it. */
	public final void pause() {
		if (pauseAllowed) {
			this.suspended = true;
			GameCanvas.clearSoundState();
			this.game.suspend();
		}
	}

	public final void resume() {
		if (this.suspended) {
			this.suspended = false;
			this.game.resume();
			GameCanvas.startSound();
		}
	}

	/** Whether an interruption may pause the game; the frame loop keeps running either way. */
	public static void setPaused(boolean allowed) {
		pauseAllowed = allowed;
	}

	/** Drops the keys pressed so far, so nothing acts on them this frame. */
	public static synchronized void resetInput() {
		keyCode = NO_KEY;
		keyValue = NO_KEY;
		pressed = NO_KEY;
	}

	/** Quits the app (both callers are the Exit actions). */
	public static void exitApp() {
		running = false;
		STA.midlet.notifyDestroyed();
	}

	public static void setInputMode(int mode) {
		inputMode = mode;
	}

	public static void clear(int rgb) {
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, 320, 240);
	}

	public static void drawImage(Image img, int x, int y, int anchor, int transform) {
		if (img == null) {
			return;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public static void setImage(Image img) {
		image = img;
	}

	public static int cycleUp(int value, int count, boolean wrap) {
		if (++value >= count) {
			value = wrap ? 0 : count - 1;
		}
		return value;
	}

	public static int cycleDown(int value, int count, boolean wrap) {
		if (--value < 0) {
			value = wrap ? count - 1 : 0;
		}
		return value;
	}

	public static boolean inRange(int value, int low, int high) {
		return value >= low && value <= high;
	}

	/** low..high inclusive. */
	public static int randomInt(int low, int high) {
		return low + random.nextInt(high - low + 1);
	}

	/** 0..n-1. */
	public static int randomBelow(int n) {
		return random.nextInt(n);
	}

	// Loading stage 0 sets these up; nothing reads them back except probe.
	public static void setBlend(int a, int b, int c) {
		blend[0] = a;
		blend[1] = b;
		blend[2] = c;
	}

	public static void flush() {
		table = null;
	}

	public static void draw(String text) {
		table = text;
	}

	/** The character code at index of the table given to draw(String), or fallback. */
	public static int probe(int index, int fallback) {
		return table != null && index < table.length() ? table.charAt(index) : fallback;
	}
}
