package engine.core.game.logic;

import engine.core.game.actor.Assets;
import engine.core.game.actor.Battle;
import engine.core.game.actor.Enemy;
import game.GameController;
import java.util.Vector;

/**
 * One map, read from /maps/<id>.txt: keyword lines, then `tiles` and one text row per tile row.
 * <pre>
 * size COLS ROWS        colour RRGGBB (sky)      start COL ROW     exit COL ROW     next MAP (100 = level done)
 * clear                 (the exit and hidden items wait until every enemy is defeated)
 * item CONTENT COL ROW [hidden]                  enemy KIND COL ROW
 * </pre>
 * Tiles are 16 px: '.' empty (code 0), '#' ground (1), 'H' ladder (2, its top tile can be stood
 * on), 'a' (97) and 'b' (98) walls that keep a climber from leaving the ladder to the left or
 * right. An actor at COL ROW stands in that cell: centred in it with its feet on the cell's
 * bottom edge. A chest holding a tool the player already has (contents 6..9) is left out.
 */
public final class Map {
	public Battle[] items;
	public Enemy[] enemies;
	public Assets exit;
	public int startX;
	public int startY;
	public int nextMap = 100;
	int cols;
	int rows;
	int[][] tiles;
	int colour = 0x80C8F0;
	/** Index of the map's scene in the scene table, -1 for none. */
	int sceneIndex = -1;
	private boolean clearAll;

	Map(String text) {
		Vector found = new Vector();
		Vector foes = new Vector();
		String[] lines = text.split("\n");
		int row = -1;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (row >= 0) {
				if (row < rows) {
					for (int c = 0; c < cols; c++) {
						tiles[row][c] = code(c < line.length() ? line.charAt(c) : '.');
					}
				}
				row++;
				continue;
			}
			String[] f = line.split("\\s+");
			switch (f[0]) {
				case "size" -> {
					cols = Integer.parseInt(f[1]);
					rows = Integer.parseInt(f[2]);
					tiles = new int[rows][cols];
				}
				case "colour" -> colour = Integer.parseInt(f[1], 16);
				case "start" -> {
					startX = Integer.parseInt(f[1]) * 16 + 8;
					startY = Integer.parseInt(f[2]) * 16 + 8;
				}
				case "exit" -> {
					exit = new Assets();
					exit.setPosition(Integer.parseInt(f[1]) * 16 + 8, Integer.parseInt(f[2]) * 16 + 16);
				}
				case "next" -> nextMap = Integer.parseInt(f[1]);
				case "clear" -> clearAll = true;
				case "item" -> {
					int content = Integer.parseInt(f[1]);
					if (!owned(content)) {
						Battle item = new Battle(content, Integer.parseInt(f[2]) * 16 + 8, Integer.parseInt(f[3]) * 16 + 16);
						item.setHidden(f.length > 4);
						found.addElement(item);
					}
				}
				case "enemy" -> foes.addElement(new Enemy(Integer.parseInt(f[1]), Integer.parseInt(f[2]) * 16 + 8, Integer.parseInt(f[3]) * 16 + 16, this));
				case "tiles" -> row = 0;
			}
		}
		items = new Battle[found.size()];
		found.copyInto(items);
		enemies = new Enemy[foes.size()];
		foes.copyInto(enemies);
	}

	private static int code(char c) {
		switch (c) {
			case '#':
				return 1;
			case 'H':
				return 2;
			case 'a':
			case 'b':
				return c;
			default:
				return 0;
		}
	}

	private static boolean owned(int content) {
		switch (content) {
			case 6:
				return GameController.skillFlags[1] == 1;
			case 7:
				return GameController.skillFlags[2] == 1;
			case 8:
				return GameController.playerFlags[1] == 1;
			case 9:
				return GameController.playerFlags[2] == 1;
			default:
				return false;
		}
	}

	public int getViewWidth() {
		return 320;
	}

	public int getViewHeight() {
		return 240;
	}

	public int getTileWidth() {
		return 16;
	}

	public int getTileHeight() {
		return 16;
	}

	public int getWidth() {
		return cols * 16;
	}

	/** How far above the bottom of its start row the player's feet are placed. */
	public int getPlayerOffset() {
		return 0;
	}

	/** A player whose feet pass this y has fallen out of the map. */
	public int getFallLimit() {
		return rows * 16 + 40;
	}

	/** The clear condition: with `clear`, every enemy is defeated (platforms have no health). */
	public boolean isReady() {
		if (!clearAll) {
			return true;
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].getHealth() > 0) {
				return false;
			}
		}
		return true;
	}

	public boolean hasScript() {
		return sceneIndex >= 0;
	}
}
