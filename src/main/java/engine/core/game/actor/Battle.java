package engine.core.game.actor;

import engine.core.ui.TextRenderer;
import lib.engine.anim.effect.Effect;

/**
 * A chest (item) of a map holding a content (0 empty, 1..9 see Shop.addItem): opened by touch, by
 * the rod or by a reach, then collected once its timer reaches 10. The statics are the reveal animation (effect, drawn at
 * effectX, effectY on screen) and the banner of the beetle battle and of the game over: mode 1
 * win, 2 lose, 3 game over, 4 battle start.
 */
public final class Battle extends Assets {
	public static Effect effect;
	public static int effectX;
	public static int effectY;
	public static int mode;
	/** Nothing sets a target here; mode 4 clears it every frame. */
	public static Object pendingTarget;
	private static final int BANNER_FRAMES = 20;
	private static int bannerFrame = BANNER_FRAMES;

	private final int content;
	private boolean opened;
	private boolean collected;
	private boolean hidden;
	private int timer;

	public Battle(int content, int x, int y) {
		this.content = content;
		width = 20;
		height = 16;
		setPosition(x, y);
	}

	public static void setMode(int mode) {
		Battle.mode = mode;
		bannerFrame = 0;
	}

	/**
	 * False while the banner of the last setMode is shown (it is drawn here, BANNER_FRAMES calls
	 * long), then true.
	 */
	public static boolean isAnimationDone() {
		if (bannerFrame >= BANNER_FRAMES) {
			return true;
		}
		String text = mode == 1 ? "Thắng rồi!" : mode == 2 ? "Thua rồi!" : mode == 3 ? "Hết sinh mệnh!" : "Bắt đầu đấu!";
		TextRenderer.drawShadowText(text, 16759282, 7930113, 160, bannerFrame < 5 ? bannerFrame * 16 : 80, 17);
		bannerFrame++;
		return false;
	}

	public final int getContent() {
		return content;
	}

	/** Hidden items stay out of play until the map is ready (its clear condition is met). */
	public final boolean isHidden() {
		return hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** True until collected: the item is still in the map. */
	public final boolean isClosed() {
		return !collected;
	}

	public final boolean isOpened() {
		return opened;
	}

	/** Opens it and starts the reveal animation at the screen position sx, sy. */
	public final void open(int sx, int sy) {
		opened = true;
		timer = 0;
		effect = effectFactory.create(effectSheets[4], effectFrames[4]);
		effect.start();
		effectX = sx;
		effectY = sy;
	}

	/** Counts the frames since it was opened. */
	public final void animate() {
		if (opened) {
			timer++;
		}
	}

	public final int getTimer() {
		return timer;
	}

	public final void collect() {
		collected = true;
	}

	protected final int frameAt(int tick) {
		return opened ? 12 : 11;
	}
}
