package engine.core.game.logic;

import engine.core.draw.Painter;
import engine.core.game.actor.Assets;
import engine.core.game.actor.Enemy;
import engine.core.game.actor.Player;
import engine.core.game.view.Camera;
import engine.core.game.view.ViewCache;
import engine.core.image.Drawer;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.TextRenderer;
import engine.world.entity.Sprite;
import game.GameCanvas;
import game.GameController;
import game.Gfx;
import game.HintManager;
import game.ScriptRunner;
import game.Shop;
import java.io.IOException;
import java.util.Vector;

/**
 * The world of play: the levels table (/levels.txt), the current map (/maps/<id>.txt, see Map),
 * tile collision, the camera and the drawing of the map, its actors and the stage select.
 * Levels rows: first map, start role, move mode, then three owned-role flags (role slots 0, 1, 29).
 * The world art is Gfx sheet 4: frames 0 ground, 1 ground with grass, 2 ladder, 3 ladder wall,
 * 8 stage marker, 9 stage cursor, 10 exit, 11/12 chest closed/open, 13..15 shots by type, 16 a
 * thrown projectile, 20..22 the roles, 23 mounted, 24 climbing, 25 flying, 30 + kind enemies.
 */
public final class GameLogic {
	public static int[] levelStartMaps;
	private static int[][] levels;
	/** Map ids in /levels.txt are file ids; mapBase offsets them. */
	public int mapBase;
	public Map map;
	/** Owned flags of the role slots 0, 1, 2 (roles 0, 1, 29). */
	public int[] ownedRoles = new int[3];
	public int startRole;
	public boolean useLastLevelRole;
	public int startMoveMode;
	/** Story flags set by scene scripts (command 101). */
	public int[] flags = new int[3];
	private boolean selecting;
	private boolean unlocking;
	private int cursor;
	private int tick;

	public GameLogic() {
		String[] rows = read("/levels.txt").split("\n");
		Vector v = new Vector();
		for (int i = 0; i < rows.length; i++) {
			String row = rows[i].trim();
			if (row.length() > 0 && row.charAt(0) != '#') {
				String[] f = row.split("\\s+");
				int[] level = new int[f.length];
				for (int j = 0; j < f.length; j++) {
					level[j] = Integer.parseInt(f[j]);
				}
				v.addElement(level);
			}
		}
		levels = new int[v.size()][];
		v.copyInto(levels);
		levelStartMaps = new int[levels.length];
		for (int i = 0; i < levels.length; i++) {
			levelStartMaps[i] = levels[i][0];
		}
	}

	private static String read(String path) {
		try {
			return Drawer.readText(GameLogic.class.getResourceAsStream(path));
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	/**
	 * The level's start role, move mode (mounted needs the ride-insects skill) and owned roles;
	 * the role of the last map is kept on any map after the level's first.
	 */
	public final void loadLevel(int level, int mapId) {
		selecting = false;
		startRole = levels[level][1];
		startMoveMode = levels[level][2];
		if (startMoveMode == 2 && GameController.skillFlags[2] == 0) {
			startMoveMode = 0;
		}
		for (int i = 0; i < 3; i++) {
			ownedRoles[i] = levels[level][3 + i];
		}
		useLastLevelRole = mapId != levelStartMaps[level] - mapBase;
	}

	/** Reads the map, puts the camera at its origin and loads its scene script and areas. */
	public final void loadMap(int mapId) {
		selecting = false;
		map = new Map(read("/maps/" + (mapId + mapBase) + ".txt"));
		Camera.setPosition(0, 0);
		ScriptRunner.resetScriptState();
		for (int i = 0; ScriptRunner.parsedFieldValues != null && i < ScriptRunner.parsedFieldValues.length; i++) {
			if (ScriptRunner.parsedFieldValues[i] == mapId) {
				map.sceneIndex = i;
				GameController.canvas.lobby.loadSceneScript(i);
				ScriptRunner.loadSceneAreas(i);
				break;
			}
		}
	}

	/** An image sprite of /sprite/<id>.png (the boss backdrop is 103). */
	public final Sprite loadSprite(int id) {
		return new Sprite(ViewCache.get(id));
	}

	public final int rowOf(int y) {
		return y / map.getTileHeight();
	}

	/** The tile code at map pixel px, py; 0 outside the map. */
	public final int tileAt(int px, int py) {
		if (px < 0 || py < 0) {
			return 0;
		}
		int col = px / 16;
		int row = py / 16;
		return row < map.rows && col < map.cols ? map.tiles[row][col] : 0;
	}

	public static boolean isSolid(int code) {
		return code == 1 || code == 97 || code == 98;
	}

	/** Whether feet at px, py stand on something: a solid tile or the top tile of a ladder. */
	public final boolean isGround(int px, int py) {
		int code = tileAt(px, py);
		return isSolid(code) || code == 2 && py % 16 == 0 && tileAt(px, py - 1) != 2;
	}

	private boolean standing(Assets a) {
		return isGround(a.getX() - a.width / 2 + 2, a.getY()) || isGround(a.getX() + a.width / 2 - 2, a.getY());
	}

	/** The tile code at the actor's feet moved by dx, dy (see Map for the codes). */
	public final int probe(Assets p, int dx, int dy) {
		return tileAt(p.getX() + dx, p.getY() + dy);
	}

	/**
	 * A step in direction 1 left, 2 right (0 none), 3 up or 4 down (on a ladder). On foot it moves
	 * 6 px (8 mounted) and starts a fall past a ledge (not while riding a platform); airborne it
	 * only sets the drift applyGravity carries on with.
	 */
	public final void walk(Player p, int dir) {
		if (dir == 3 || dir == 4) {
			climb(p, dir == 3 ? -4 : 4);
			return;
		}
		if (dir != 0) {
			p.setFacing(dir);
		}
		int speed = p.getMoveMode() == 2 ? 8 : 6;
		int v = dir == 1 ? -speed : dir == 2 ? speed : 0;
		if (p.isAction(5) || p.isAction(6)) {
			p.setVelocityX(v);
			return;
		}
		if (p.isAction(0)) {
			p.setAction(1);
		}
		moveX(p, v);
		if (p.getLastAction() != 6 && !standing(p)) {
			p.setAction(6);
			p.setVelocityY(0);
		}
	}

	private void climb(Player p, int dy) {
		int y = p.getY() + dy;
		if (dy < 0 && tileAt(p.getX(), y - 1) != 2) {
			// Past the top of the ladder: stand on it.
			p.setY((y + 15) / 16 * 16);
			p.setAction(0);
		} else if (dy > 0 && isSolid(tileAt(p.getX(), y))) {
			p.setY(y / 16 * 16);
			p.setAction(0);
		} else if (dy > 0 && tileAt(p.getX(), y) == 0) {
			p.setY(y);
			p.setAction(6);
			p.setVelocityY(0);
		} else {
			p.setY(y);
		}
	}

	/** Moves the actor sideways, stopping at a solid tile and at the map's ends. */
	private void moveX(Assets a, int dx) {
		int x = a.getX() + dx;
		int half = a.width / 2;
		if (dx != 0) {
			int edge = dx > 0 ? x + half - 1 : x - half;
			int top = a.getY() - a.height;
			for (int py = a.getY() - 1; py > top - 16; py -= 16) {
				if (isSolid(tileAt(edge, Math.max(py, top)))) {
					x = dx > 0 ? edge / 16 * 16 - half : (edge / 16 + 1) * 16 + half;
					break;
				}
			}
		}
		a.setX(Math.max(half, Math.min(x, map.getWidth() - half)));
	}

	/**
	 * The airborne step of this frame: the sideways drift, then the vertical move by vy. A fall
	 * that reaches ground lands on it (isOnGround), a rise that meets a solid tile stops under it,
	 * and a player in move mode 0 whose body passes a ladder catches it (action 7).
	 */
	public final void applyGravity(Assets a) {
		if (a.getVelocityX() != 0) {
			moveX(a, a.getVelocityX());
		}
		int vy = a.getVelocityY();
		int y = a.getY();
		int ny = y + vy;
		if (vy > 0) {
			for (int ground = (y + 15) / 16 * 16; ground <= ny; ground += 16) {
				a.setY(ground);
				if (standing(a)) {
					a.setVelocityY(0);
					a.setOnGround(true);
					return;
				}
			}
		} else if (vy < 0) {
			int head = y - a.height;
			for (int ceiling = head / 16 * 16 - 1; ceiling >= ny - a.height; ceiling -= 16) {
				if (isSolid(tileAt(a.getX(), ceiling))) {
					a.setY(ceiling + 1 + a.height);
					a.setVelocityY(0);
					return;
				}
			}
		}
		a.setY(ny);
		if (a instanceof Player p && p.getMoveMode() == 0 && p.isAction(6) && tileAt(p.getX(), ny - p.height / 2) == 2) {
			p.setAction(7);
			p.setVelocityY(0);
			p.setX(p.getX() / 16 * 16 + 8);
		}
	}

	/** Moves the camera by dx, dy, kept inside the map. */
	public final void scrollCamera(int dx, int dy) {
		int x = Math.max(0, Math.min(Camera.getX() + dx, map.getWidth() - map.getViewWidth()));
		int y = Math.max(0, Math.min(Camera.getY() + dy, map.rows * 16 - map.getViewHeight()));
		Camera.setPosition(x, y);
	}

	/** Wakes the enemies within a screen width of the player. */
	public final void trackPlayer(Player p) {
		for (int i = 0; i < map.enemies.length; i++) {
			if (map.enemies[i] != null && Math.abs(map.enemies[i].getX() - p.getX()) < map.getViewWidth()) {
				map.enemies[i].setActive(true);
			}
		}
	}

	/**
	 * Eases the camera sideways toward the player's look-ahead spot: 106 px from the left edge
	 * when facing right, 106 px from the right edge when facing left.
	 */
	public final void scrollToward(Player p) {
		int target = p.getX() - (p.getFacing() == 2 ? 106 : map.getViewWidth() - 106);
		scrollCamera((target - Camera.getX()) / 4, 0);
	}

	/** Brings the camera up or down so the player's feet sit 160 px below its top; at once or eased. */
	public final void adjustCamera(Player p, boolean atOnce) {
		int dy = p.getY() - 160 - Camera.getY();
		scrollCamera(0, atOnce ? dy : dy / 4);
	}

	/** Keeps the player between the view's side edges (20 px in). */
	public final void keepInView(Player p) {
		p.setX(Math.max(Camera.getX() + 20, Math.min(p.getX(), Camera.getX() + map.getViewWidth() - 20)));
	}

	/** The map's sky and tiles; in the stage select (state 11) the stage select instead. */
	public final void drawMap() {
		if (selecting) {
			drawStageSelect();
			return;
		}
		Screen.clear(map.colour);
		Drawer d = Gfx.drawer(4);
		int cx = Camera.getX();
		int cy = Camera.getY();
		for (int row = Math.max(0, cy / 16); row < map.rows && row * 16 < cy + 240; row++) {
			for (int col = Math.max(0, cx / 16); col < map.cols && col * 16 < cx + 320; col++) {
				int code = map.tiles[row][col];
				if (code != 0) {
					d.setFrame(code == 2 ? 2 : code != 1 ? 3 : row > 0 && map.tiles[row - 1][col] == 0 ? 1 : 0);
					d.drawAt(col * 16 - cx, row * 16 - cy, 20);
				}
			}
		}
	}

	/**
	 * The exit, the items (hidden ones once the map is ready), the enemies, the thrown projectiles,
	 * the player's shots and the player. With animate the animation tick advances.
	 */
	public final void drawWorld(Player p, boolean animate) {
		if (animate) {
			tick++;
		}
		if (map.exit != null) {
			map.exit.draw(tick);
		}
		for (int i = 0; i < map.items.length; i++) {
			if (map.items[i] != null && (map.isReady() || !map.items[i].isHidden())) {
				map.items[i].draw(tick);
			}
		}
		for (int i = 0; i < map.enemies.length; i++) {
			if (map.enemies[i] != null && map.enemies[i].isAlive()) {
				map.enemies[i].draw(tick);
			}
		}
		for (int i = 0; i < Enemy.projectiles.length; i++) {
			if (Enemy.projectiles[i] != null) {
				Enemy.projectiles[i].draw(tick);
			}
		}
		Drawer d = Gfx.drawer(4);
		for (int i = 0; i < Player.shotBounds.length; i++) {
			if (Player.shotBounds[i] != null) {
				d.setFrame(Player.shotTypes[i] == 0 ? 13 : Player.shotTypes[i] == 1 ? 14 : 15);
				d.drawAt(Camera.toScreenX(Player.shotBounds[i].x + 4), Camera.toScreenY(Player.shotBounds[i].y + 4), 3);
			}
		}
		p.draw(tick);
	}

	/** Enters the stage select: the cursor goes to a level just unlocked, else the last played. */
	public final void onLevelEnd(GameController gc) {
		selecting = true;
		cursor = Math.min(unlocking ? Shop.unlockedLevel : GameController.levelIndex, lastOpen());
		unlocking = false;
		HintManager.showIntro();
	}

	/** A first clear opened the next level: the stage select starts on it. */
	public final void unlockNext() {
		unlocking = true;
	}

	private int lastOpen() {
		return Math.min(Shop.unlockedLevel, levelStartMaps.length - 1);
	}

	/** Stage select keys: arrows move over the open levels, 5 plays one, right soft key the main menu. */
	public final void updateLevelEnd(GameController gc) {
		if (Dialog.isOpen()) {
			return;
		}
		switch (Screen.keyCode) {
			case -3, 102, -1, 116 -> cursor = Math.max(0, cursor - 1);
			case -4, 104, -2, 98 -> cursor = Math.min(lastOpen(), cursor + 1);
			case -5, 103 -> gc.startLevel(cursor);
			case -7 -> GameCanvas.requestMode(3, true);
		}
	}

	private void drawStageSelect() {
		Screen.clear(0x1E3C78);
		TextRenderer.drawText("Chọn màn", 16512451, 5715467, 160, 10, 17);
		Drawer d = Gfx.drawer(4);
		int open = lastOpen();
		for (int i = 0; i < levelStartMaps.length; i++) {
			int x = 30 + i % 6 * 52;
			int y = 70 + i / 6 * 60;
			d.setAlpha(8, (byte) (i <= open ? -1 : 100));
			d.drawAt(x, y, 3);
			TextRenderer.drawText(String.valueOf(i + 1), i <= open ? 16777215 : 8421504, 0, x, y + 14, 17);
			if (i == cursor) {
				d.setFrame(9);
				d.drawAt(x, y - 14 + GameCanvas.currentWaveOffset(), 33);
			}
		}
		Drawer titles = Gfx.drawer(5);
		titles.setFrame(3);
		Painter.paintRegion(titles.image, 160, 190, 0, cursor * 22, 105, 22, 17);
		TextRenderer.drawText("Phím 5: chơi   Phím mềm phải: menu", 16777215, 0, 160, 238, 33);
	}
}
