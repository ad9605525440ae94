package game;

import engine.core.ui.Screen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once per test JVM on MicroEmulator's headless device, stops
 * its frame loop and drives the game frame by frame with raw MIDP key codes.
 */
public final class Phone {
	public static final int NONE = 268435455;
	public static Screen screen;
	public static Image frame;

	public static synchronized Screen boot() throws Exception {
		if (screen == null) {
			// A fresh save store for each test JVM.
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
			Headless.main(new String[] { "--resizableDevice", "320", "240", "--appclassloader", "system",
					"--propertiesjad", "game.jad", "game.STA" });
			for (int i = 0; i < 100 && screen == null; i++) {
				Thread.sleep(20);
				screen = (Screen) Display.getDisplay(STA.midlet).getCurrent();
			}
			screen.stop();
			Thread.sleep(300);
			frame = Image.createImage(320, 240);
		}
		return screen;
	}

	/** One frame with the key pressed in it (NONE for no key). */
	public static void step(int key) {
		if (key != NONE) {
			screen.keyPressed(key);
		}
		screen.step();
		Graphics g = frame.getGraphics();
		Screen.graphics = g;
		g.setFont(Screen.font);
		screen.game.render(g);
		if (key != NONE) {
			screen.keyReleased(key);
		}
	}

	/** Runs frames with no key until the game is in mode, at most limit frames (1 ms apart: loading runs on its own thread). */
	public static boolean runTo(int mode, int limit) throws InterruptedException {
		for (int i = 0; i < limit && GameCanvas.mode != mode; i++) {
			step(NONE);
			Thread.sleep(1);
		}
		return GameCanvas.mode == mode;
	}

	/** From start-up to the main menu (mode 3): splash, loading, sound prompt, title. */
	public static void toMainMenu() throws Exception {
		boot();
		runTo(1, 400);
		step(-6);
		for (int i = 0; i < 40 && GameCanvas.mode != 3; i++) {
			step(i % 5 == 0 ? -5 : NONE);
		}
	}
}
