package engine.core.game.actor;

import engine.core.game.logic.GameLogic;
import engine.core.game.logic.Map;
import engine.core.game.view.Camera;
import game.Collision;
import game.Rect;

/**
 * An enemy of a map, by kind: 1 a walker (3 health), 5 a tough walker (6), 8 a flyer that
 * follows the left edge of the view and throws projectiles (10, tough; no map places one), 25
 * and 39 platforms that carry the player (39 starts moving once stepped on). Walkers turn at walls and
 * ledges, platforms at walls. Enemies wait until GameLogic.trackPlayer wakes them.
 */
public final class Enemy extends Assets {
	public static Projectile[] projectiles = new Projectile[4];
	/** The riding surface of a platform (its bounds); null for other kinds. */
	public Rect platform;
	public int speed;
	private final int kind;
	private final int startX;
	private final int startY;
	private final int maxHealth;
	private boolean alive = true;
	private int hitTimer;
	private int dying;
	private int ticks;

	public Enemy(int kind, int x, int y, Map map) {
		this.kind = kind;
		switch (kind) {
			case 5 -> {
				width = 28;
				height = 32;
				health = 6;
				speed = 1;
			}
			case 8 -> {
				width = 32;
				height = 24;
				health = 10;
				speed = 8;
			}
			case 25, 39 -> {
				width = 48;
				height = 12;
				speed = kind == 25 ? 2 : 3;
				platform = bounds;
			}
			default -> {
				width = 24;
				height = 24;
				health = 3;
				speed = 2;
			}
		}
		maxHealth = health;
		startX = x;
		startY = y;
		setPosition(x, y);
		active = kind == 8;
	}

	public final int getKind() {
		return kind;
	}

	public final boolean isHeading(int direction) {
		return facing == direction;
	}

	/** False once a defeated enemy has finished falling apart. */
	public final boolean isAlive() {
		return alive;
	}

	public final boolean isTough() {
		return kind == 5 || kind == 8;
	}

	/** Shots hurt it only while it is not still flashing from the last hit. */
	public final boolean isVulnerable() {
		return health > 0 && hitTimer == 0;
	}

	/** A powered hit (power 2) keeps it flashing longer. */
	public final void takeDamage(int amount, int power) {
		health -= amount;
		hitTimer = 6 * power;
	}

	/** After the player respawns: back to the start facing right, asleep; a defeated enemy stays defeated. */
	public final void respawn() {
		setPosition(startX, startY);
		facing = 2;
		setAction(0);
		active = kind == 8;
		if (health > 0) {
			health = maxHealth;
		}
	}

	public final void update(GameLogic world, Player player) {
		ticks++;
		if (hitTimer > 0) {
			hitTimer--;
		}
		if (platform == null && health <= 0) {
			if (++dying >= 12) {
				alive = false;
			}
			return;
		}
		int step = facing == 2 ? speed : -speed;
		switch (kind) {
			case 25, 39 -> {
				if (kind == 25 || action == 1) {
					if (GameLogic.isSolid(world.tileAt(x + step + (step > 0 ? width / 2 : -width / 2), y - 1))) {
						facing = 3 - facing;
					} else {
						setX(x + step);
					}
				}
			}
			case 8 -> {
				int target = Camera.getX() + 40;
				setX(x < target ? Math.min(x + speed, target) : target);
				setY(y + (player.getY() - 10 > y ? 2 : player.getY() - 10 < y ? -2 : 0));
				if (ticks % 50 == 0) {
					throwProjectile();
				}
			}
			default -> {
				int edge = x + step + (step > 0 ? width / 2 : -width / 2);
				if (GameLogic.isSolid(world.tileAt(edge, y - 4)) || !world.isGround(edge, y)) {
					facing = 3 - facing;
				} else {
					setX(x + step);
				}
			}
		}
	}

	private void throwProjectile() {
		for (int i = 0; i < projectiles.length; i++) {
			if (projectiles[i] == null) {
				projectiles[i] = new Projectile(2, x + (facing == 2 ? width / 2 : -width / 2), y - height / 2 + 4, facing);
				return;
			}
		}
	}

	protected final int frameAt(int tick) {
		if ((health <= 0 || hitTimer > 0) && platform == null && tick % 2 == 1) {
			return -1;
		}
		return 30 + kind;
	}

	/**
	 * Something an enemy throws: held for 6 frames, then it flies straight. Hitting the player or
	 * a wall ends its flight (its distance then reads past any range, so GameController drops it).
	 */
	public static final class Projectile extends Assets {
		private final int type;
		private boolean launched;
		private boolean ended;
		private int distance;

		Projectile(int type, int x, int y, int facing) {
			this.type = type;
			width = 12;
			height = 8;
			this.facing = facing;
			setPosition(x, y);
		}

		public final int getType() {
			return type;
		}

		public final boolean isLaunched() {
			return launched;
		}

		public final int getDistance() {
			return ended ? Integer.MAX_VALUE : distance;
		}

		public final void update(GameLogic world, Player player) {
			if (!launched) {
				launched = ++actionTimer >= 6;
				return;
			}
			setX(x + (facing == 2 ? 8 : -8));
			distance += 8;
			if (GameLogic.isSolid(world.tileAt(x, y - 4))) {
				ended = true;
			} else if (Collision.intersects(bounds, player.bounds)) {
				player.hurt(bounds, facing);
				ended = true;
			}
		}

		protected final int frameAt(int tick) {
			return 16;
		}
	}
}
