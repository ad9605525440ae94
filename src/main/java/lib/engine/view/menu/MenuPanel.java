package lib.engine.view.menu;

import engine.core.image.Drawer;
import engine.core.ui.Screen;
import engine.core.ui.TextRenderer;
import game.Gfx;

/**
 * The title and main-menu header animator. States: 0 title fade-in (done at frame 6; GameCanvas
 * lays the fade over it), 1 title waiting for a key (GameCanvas draws the prompt), 2 the logo rises
 * from the title to the header while the menu slides in (done at frame 5), 3 the "sound on?"
 * prompt, 4 the main-menu header. tick() draws the state and advances the frame.
 * Sheet 6 frame 2 is the logo and frame 3 the sound prompt, both centred on their point; the
 * prompt falls back to text when absent.
 */
public final class MenuPanel {
	private static final int TITLE_Y = 100;
	private static final int HEADER_Y = 60;
	private int state;
	private int frame;

	public final void setState(int state) {
		this.state = state;
		this.frame = 0;
	}

	public final int state() {
		return this.state;
	}

	public final int frame() {
		return this.frame;
	}

	public final boolean isDone() {
		return this.state == 0 ? this.frame >= 6 : this.state == 2 && this.frame >= 5;
	}

	public final void tick() {
		switch (this.state) {
		case 0:
		case 1:
			Screen.clear(0);
			Gfx.drawer(6).setFrame(1);
			Gfx.drawer(6).drawAt(160, 120, 3);
			drawLogo(TITLE_Y);
			break;
		case 2:
			drawLogo(TITLE_Y - (TITLE_Y - HEADER_Y) * Math.min(this.frame, 5) / 5);
			break;
		case 3:
			Drawer prompt = Gfx.drawer(6);
			prompt.setFrame(3);
			if (prompt.image == null) {
				TextRenderer.drawShadowText("Bật âm thanh?", 16777215, 0, 160, 128, 33);
			} else {
				prompt.drawAt(160, 120, 3);
			}
			break;
		case 4:
			drawLogo(HEADER_Y);
			break;
		}
		this.frame++;
	}

	private static void drawLogo(int y) {
		Drawer logo = Gfx.drawer(6);
		logo.setFrame(2);
		logo.drawAt(160, y, 3);
	}
}
