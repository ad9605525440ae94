package engine.core.game.actor;

import engine.core.game.logic.GameLogic;
import game.GameController;
import game.Rect;
import lib.engine.anim.effect.Effect;

/**
 * The player. Roles 0 (pellets, one coin each), 1 (every attack costs 10 energy;
 * key 110 the rod, key 118 the magic hand) and 29 (reaches with action 8). Actions 0 idle, 1 walk,
 * 5 hurt, 6 jump/fall, 7 climb, 8 attack/reach; move modes 0 normal, 1 free flight, 2 mounted.
 * The shots are statics: at most SHOTS in flight.
 */
public final class Player extends Assets {
	private static final int SHOTS = 3;
	public static Rect[] shotBounds;
	public static boolean[] shotSpent;
	/** 0 pellet, 1 slingshot stone, 101 rod hook (the only one that opens chests). */
	public static int[] shotTypes;
	public static boolean[] shotPowered;
	public static int shotCooldown;
	/** The sparkle at the last heart when health rises. */
	public static Effect chargeEffect;
	private static int[] shotSpeed;
	private static int[] shotDistance;
	/** Frames a spent shot stays shown before its slot is freed. */
	private static int[] shotLinger;

	private int role;
	private int moveMode;
	private int blink;
	private boolean doubleJumped;
	/** Bits of the tools used: 8 the rod, 4 the magic hand (HintManager waits for them). */
	private int usedFlags;
	private int bottom;
	private int ticks;
	private int shownHealth = -1;

	static {
		clearShots();
	}

	public Player() {
		width = 20;
		height = 36;
		setPosition(0, 0);
	}

	public final int getRole() {
		return role;
	}

	public final void setRole(int role) {
		this.role = role;
	}

	public final int getMoveMode() {
		return moveMode;
	}

	public final void setMoveMode(int moveMode) {
		this.moveMode = moveMode;
	}

	public final boolean isFacing(int facing) {
		return this.facing == facing;
	}

	public final void setBlink(int frames) {
		blink = frames;
	}

	public final boolean hasFlag(int bit) {
		return (usedFlags & bit) != 0;
	}

	public final int getLastAction() {
		return lastAction;
	}

	public final void setLastAction(int lastAction) {
		this.lastAction = lastAction;
	}

	/** The feet's y at the end of the previous frame: landing on a platform needs it above the top. */
	public final int getBottom() {
		return bottom;
	}

	/** A second jump while airborne, once per jump, with role 0's double-jump skill. */
	public final boolean canDoubleJump() {
		return action == 6 && !doubleJumped && role == 0 && GameController.skillFlags[1] == 1;
	}

	public final void setAction(int action) {
		doubleJumped = action == 6 && this.action == 6;
		super.setAction(action);
	}

	/** Whether an attack can start now (GameController checks the coins of role 0 itself). */
	public final boolean canShoot() {
		if (moveMode == 2 || action == 5 || action == 7) {
			return false;
		}
		if (role == 1 && GameController.energy < 10) {
			return false;
		}
		return role == 29 ? action == 0 : freeShot() >= 0;
	}

	/** The attack of the key just pressed: -5/103 the role's attack, 110 the rod, 118 the magic hand. */
	public final void fire(int key) {
		if (role == 1) {
			GameController.energy -= 10;
		}
		if (key == 118 || role == 29) {
			if (key == 118) {
				usedFlags |= 4;
			}
			setAction(8);
			return;
		}
		int type = role;
		if (key == 110) {
			type = 101;
			usedFlags |= 8;
		} else if (role == 0) {
			GameController.coins--;
		}
		int i = freeShot();
		shotBounds[i] = new Rect(x + (facing == 2 ? 8 : -16), y - 26, 8, 8);
		shotSpent[i] = false;
		shotTypes[i] = type;
		// A slingshot stone shot from full energy is powered.
		shotPowered[i] = role == 1 && GameController.energy + 10 >= GameController.maxEnergy;
		shotSpeed[i] = facing == 2 ? 10 : -10;
		shotDistance[i] = 0;
		shotCooldown = 8;
	}

	private static int freeShot() {
		for (int i = 0; i < SHOTS; i++) {
			if (shotBounds[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loses half a heart, turns toward the attack and is knocked away from it. No effect while
	 * blinking or already out of health.
	 */
	public final void hurt(Rect attack, int attackerFacing) {
		if (blink > 0 || GameController.health <= 0) {
			return;
		}
		GameController.health--;
		blink = 25;
		setAction(5);
		vy = -12;
		setFacing(attackerFacing == 2 ? 1 : 2);
		vx = attack.x + attack.width / 2 > x ? -4 : 4;
	}

	/** Stops the player for an item reveal; an airborne player keeps falling. */
	public final void halt() {
		if (action != 5 && action != 6 && action != 7) {
			setAction(0);
		}
		vx = 0;
	}

	/** Frame 3 of an attack is the one that reaches items. */
	public final boolean isHitFrame() {
		return action == 8 && actionTimer == 3;
	}

	/**
	 * Once per play frame: timers, the end of an attack, the fall of a player out of health (no
	 * ground stops it), role 1's energy coming back and the sparkle when health rises.
	 */
	public final void step() {
		actionTimer++;
		ticks++;
		if (blink > 0) {
			blink--;
		}
		if (action == 8 && actionTimer >= 8) {
			setAction(0);
		}
		if (action == 5 && GameController.health <= 0) {
			setY(y + vy);
		}
		if (ticks % 5 == 0 && GameController.energy < GameController.maxEnergy) {
			GameController.energy++;
		}
		if (shownHealth >= 0 && GameController.health > shownHealth) {
			chargeEffect = effectFactory.create(effectSheets[5], effectFrames[5]);
			chargeEffect.start();
		}
		shownHealth = GameController.health;
	}

	/** End of a play frame: remembers where the feet were. */
	public final void finishStep() {
		bottom = y;
	}

	protected final int frameAt(int tick) {
		if (blink > 0 && tick % 2 == 1) {
			return -1;
		}
		if (moveMode == 1) {
			return 25;
		}
		if (moveMode == 2) {
			return 23;
		}
		if (action == 7) {
			return 24;
		}
		return role == 0 ? 20 : role == 1 ? 21 : 22;
	}

	public static void clearShots() {
		shotBounds = new Rect[SHOTS];
		shotSpent = new boolean[SHOTS];
		shotTypes = new int[SHOTS];
		shotPowered = new boolean[SHOTS];
		shotSpeed = new int[SHOTS];
		shotDistance = new int[SHOTS];
		shotLinger = new int[SHOTS];
		shotCooldown = 0;
	}

	/** Moves the shots; a shot past its range, or spent and shown long enough, frees its slot. */
	public static void updateShots() {
		if (shotCooldown > 0) {
			shotCooldown--;
		}
		for (int i = 0; i < SHOTS; i++) {
			if (shotBounds[i] == null) {
				continue;
			}
			if (shotSpent[i]) {
				if (--shotLinger[i] < 0) {
					shotBounds[i] = null;
				}
				continue;
			}
			shotBounds[i].x += shotSpeed[i];
			shotDistance[i] += Math.abs(shotSpeed[i]);
			if (shotDistance[i] > shotRange(shotTypes[i])) {
				shotBounds[i] = null;
			}
		}
	}

	/** A shot that meets a solid tile is spent. */
	public static void collideShots(GameLogic world) {
		for (int i = 0; i < SHOTS; i++) {
			if (shotBounds[i] != null && !shotSpent[i] && GameLogic.isSolid(world.tileAt(shotBounds[i].x + 4, shotBounds[i].y + 4))) {
				hitShot(i, 1);
			}
		}
	}

	/** Spends shot i; it stays shown where it hit for `frames` more frames. */
	public static void hitShot(int i, int frames) {
		shotSpent[i] = true;
		shotLinger[i] = frames;
	}

	/** How far, in px, a shot or projectile of the type flies. */
	public static int shotRange(int type) {
		switch (type) {
			case 0:
				return 160;
			case 1:
				return 120;
			case 101:
				return 80;
			default:
				return 320;
		}
	}
}
