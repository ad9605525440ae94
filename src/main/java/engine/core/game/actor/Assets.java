package engine.core.game.actor;

import engine.core.game.view.Camera;
import engine.core.image.Drawer;
import engine.core.ui.TextRenderer;
import game.GameController;
import game.Gfx;
import game.Rect;
import javax.microedition.lcdui.game.Sprite;
import lib.engine.anim.effect.Effect;

/**
 * The base of every actor of a map (player, enemies, chests, the exit): x is the horizontal centre
 * and y the bottom edge (the feet), so an actor standing on a tile row has y = the row's top.
 * bounds follows the position and size. The statics are the shared animations (made by load(),
 * dropped by clearCache()) and the level-clear banner.
 */
public class Assets {
	public static Effect.Factory effectFactory;
	/**
	 * Sheet and first frame of the shared animations (Effect.Factory.create arguments): 0 the
	 * battle hit, 1..3 the character previews (roles 0, 1 and 29), 4 a chest's
	 * reveal, 5 the health charge.
	 */
	public static int[] effectSheets;
	public static int[] effectFrames;
	public static Effect effectNormal;
	public static Effect effectAlt;
	public static Effect effectActive;

	public final Rect bounds = new Rect(0, 0, 0, 0);
	/** The lower half of the body, 4 px wider on each side: the part that strikes. */
	public final Rect attackBounds = new Rect(0, 0, 0, 0);
	/** The size; the base's is the exit door's. */
	public int width = 32;
	public int height = 48;
	protected int x;
	protected int y;
	protected int vx;
	protected int vy;
	protected int facing = 2;
	protected int action;
	/** Frames since the last setAction. */
	protected int actionTimer;
	protected boolean onGround;
	protected boolean active;
	protected int health;
	/** 6 while riding a platform (Player); a jump or a hurt ends it. */
	protected int lastAction;

	/** Loaded once at start: the animation factory and its argument tables. */
	public final void load() {
		effectFactory = new Effect.Factory();
		effectSheets = new int[]{4, 4, 4, 4, 4, 4};
		effectFrames = new int[]{60, 70, 75, 80, 85, 90};
	}

	/** Drops the character previews; reset() makes them again. */
	public static void clearCache() {
		effectNormal = null;
		effectAlt = null;
		effectActive = null;
	}

	/** Makes the character previews when they are missing; called every frame. */
	public static void reset() {
		if (effectNormal == null) {
			effectNormal = effectFactory.create(effectSheets[1], effectFrames[1]);
			effectAlt = effectFactory.create(effectSheets[2], effectFrames[2]);
			effectActive = effectFactory.create(effectSheets[3], effectFrames[3]);
		}
	}

	/**
	 * The level-clear banner of state 15. Mode 0 slides it in and returns true once it is in
	 * place (frame 10); mode 1 shows it still.
	 */
	public static boolean drawLevelClear(int mode, int frame) {
		int y = mode == 0 && frame < 10 ? frame * 9 : 90;
		TextRenderer.drawShadowText("Hoàn thành màn chơi!", 16759282, 7930113, 160, y, 17);
		if (GameController.levelCleared && y == 90) {
			TextRenderer.drawShadowText("Màn mới đã mở khóa!", 16773120, 7930113, 160, 125, 17);
		}
		return frame >= 10;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setX(int x) {
		this.x = x;
		place();
	}

	public final void setY(int y) {
		this.y = y;
		place();
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		place();
	}

	private void place() {
		bounds.x = x - width / 2;
		bounds.y = y - height;
		bounds.width = width;
		bounds.height = height;
		attackBounds.x = x - width / 2 - 4;
		attackBounds.y = y - height / 2;
		attackBounds.width = width + 8;
		attackBounds.height = height / 2 + 4;
	}

	public final int getHealth() {
		return health;
	}

	public final int getFacing() {
		return facing;
	}

	public final void setFacing(int facing) {
		this.facing = facing;
	}

	public final int getAction() {
		return action;
	}

	public final boolean isAction(int action) {
		return this.action == action;
	}

	/** Also stops any sideways drift and leaves the ground; a jump or a hurt ends a ride. */
	public void setAction(int action) {
		this.action = action;
		actionTimer = 0;
		vx = 0;
		onGround = false;
		if (action == 5 || action == 6) {
			lastAction = 0;
		}
	}

	public final int getVelocityX() {
		return vx;
	}

	public final void setVelocityX(int vx) {
		this.vx = vx;
	}

	public final int getVelocityY() {
		return vy;
	}

	public final void setVelocityY(int vy) {
		this.vy = vy;
	}

	public final boolean isOnGround() {
		return onGround;
	}

	/** Set by GameLogic.applyGravity when a fall lands. */
	public final void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/** Sheet-4 frame to show at animation tick `tick`, or -1 for none; the base is the exit door. */
	protected int frameAt(int tick) {
		return 10;
	}

	/** Draws the actor's frame with its feet at its position; facing 1 is mirrored. */
	public final void draw(int tick) {
		int f = frameAt(tick);
		if (f < 0) {
			return;
		}
		Drawer d = Gfx.drawer(4);
		d.setFrame(f);
		d.drawAt(Camera.toScreenX(x), Camera.toScreenY(y), 33, facing == 1 ? Sprite.TRANS_MIRROR : 0);
	}
}
