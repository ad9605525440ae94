/*
 * MIDlet entry point: it publishes itself in midlet and forwards the platform's start, pause and
 * destroy calls to its one Screen.
 */
package game;

import engine.core.ui.Screen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class STA extends MIDlet {
	public static STA midlet;
	private Screen screen;

	public STA() {
		midlet = this;
	}

	protected void startApp() {
		// The first start builds, shows and starts the Screen; later starts only resume it.
		if (this.screen == null) {
			this.screen = new Screen();
			Display.getDisplay(this).setCurrent(this.screen);
			this.screen.start();
		} else {
			this.screen.resume();
		}
	}

	protected void pauseApp() {
		this.screen.pause();
	}

	protected void destroyApp(boolean unconditional) {
		this.screen.stop();
	}
}
