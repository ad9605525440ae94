/*
 * Runs the game as a state machine held in state. setNextState only records a request in
 * nextState, and the next update call applies it, runs that state's one-time entry work, then runs
 * the per-frame logic. paint draws the same state and also reads some keys and requests
 * transitions. handleInput turns key codes into player moves, menu navigation and card-grid edits,
 * while updateGameplay steps physics, shots, items, enemies, platforms, map exits and the camera
 * for state 1. Progress such as score, health, energy, coins, inventory and flags lives in static
 * fields shared with other classes; resetProgress resets it, clampStats caps it, and finishLevel
 * starts map loading as a stepped sequence in state 10.
 */
package game;

import engine.core.draw.Painter;
import engine.core.game.actor.Assets;
import engine.core.game.actor.Battle;
import engine.core.game.actor.Enemy;
import engine.core.game.actor.Player;
import engine.core.game.logic.GameLogic;
import engine.core.game.view.Camera;
import engine.core.game.view.ViewCache;
import engine.core.image.Drawer;
import engine.core.input.Input;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.ui.TextRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Quản lý toàn bộ luồng logic chính của game: khởi tạo, cập nhật, vẽ, chuyển state. Xử lý di chuyển nhân vật, tính điểm, cập nhật mạng/năng lượng, chuyển màn, lưu/đọc dữ liệu.
 */
public final class GameController {

	public static GameCanvas canvas;
	/**
	 * States handled here: 1 play, 2 menus opened through openPauseMenu, 3 slide-out ring menu, 4
	 * to 8 menu pages cycled with keys 114 and 121, 9 shop, 10 stepped map loading, 11 level end,
	 * 12 battle screen, 13 item opening, 14 fade-out, 15 level-clear banner, 16 restart prompt, 18
	 * calls Shop.showEnding, 19 steps play until the player reaches action 0 and then holds on a
	 * hint.
	 */
	public int state;
	private int previousState;
	/**
	 * -1 means no change is pending. Any other value is applied at the start of the next update,
	 * so when several requests arrive in one frame the last one wins.
	 */
	private int nextState;
	private int selectedItem;
	private int itemType;

	GameLogic world;
	Player player;
	private int savedX;
	private int savedY;
	public static Battle pendingItem;
	private boolean itemHit;
	/**
	 * Vertical HUD position, kept between -55 (slid off the top) and 5 (fully shown).
	 */
	private int panelY;
	private int menuAnim;
	private boolean menuExiting;
	private boolean menuReady;
	private int menuIndex;
	/**
	 * Set to 1 only on maps 23 to 25, where the camera and player are pushed 6 px right each
	 * frame; 0 elsewhere.
	 */
	private int autoWalk;
	private boolean transitionReady;
	private int pauseMode;
	private int pauseFrame;
	private int fadeFrame;

	public static final int[] skillIconFrames = new int[]{8, 10, 7};
	public static final int[] playerIconFrames = new int[]{4, 16, 1};

	private final String[] menuLabels = new String[]{"Phiến đá", "Nhiệm vụ", "Bọ cánh cứng", "Bảo bối", "Nhân vật"};
	/**
	 * Gives the role index shown in each of the three HUD slots; setRoleOrder rotates it so that
	 * slot 0 holds the current role.
	 */
	private int[] roleOrder;
	private int[] roleIcon;
	/**
	 * Per-slot icon offsets: slot 0 sits at (13, 0), slot 1 at (3, -15) and slot 2 at (23, -15),
	 * relative to the icon row.
	 */
	private final int[] roleOffsetY = new int[]{0, -15, -15};
	private final int[] roleOffsetX = new int[]{13, 3, 23};
	private int switchFrame;
	private int switchFrames;
	private boolean switching;
	private int roleIndex;
	/**
	 * Role value given to the player for each role index; load step 50 maps the player's role back
	 * to an index through this table.
	 */
	private byte[] roleTypes;
	private int switchStep;
	public static int mapId = 0;
	/**
	 * Progress of state-10 loading. It grows by 5 per update, and only the values matching a case
	 * in update do any work.
	 */
	private static int scriptStep;
	public static int levelIndex;
	public static boolean levelCleared = false;
	/**
	 * Starts at 10000, but resetProgress sets it to 0.
	 */
	public static int score = 10000;
	public static int[] inventory = new int[8];
	public static int health = 6;
	public static int maxHealth = 6;
	public static int energy = 20;
	public static int maxEnergy = 20;
	public static int coins = 0;
	public static int[] skillFlags = new int[3];
	public static int bonusCount;
	public static int hitCount;
	public static int stageCount;
	public static int[] playerFlags = new int[3];
	public static int gameSpeed = 1;

	public GameController(GameCanvas frame) {
		previousState = -1;
		nextState = -1;
		itemType = 0;
		itemHit = false;
		menuAnim = 0;
		menuExiting = false;
		menuReady = false;
		menuIndex = 4;
		roleOrder = new int[]{0, 1, 2};
		roleIcon = new int[]{7, 5, 6};
		switchFrame = 0;
		switchFrames = 3;
		switching = false;
		roleIndex = 0;
		roleTypes = new byte[]{0, 1, 29};
		switchStep = 0;
		autoWalk = 0;
		transitionReady = true;
		fadeFrame = 0;
		panelY = 5;
		canvas = frame;
		world = new GameLogic();
		// The static mapMenu receives this controller, and many states hand their setup and
		// drawing to it.
		mapMenu = new BattleScreen(this);
	}

	public final int getPreviousState() {
		return previousState;
	}

	public static void setScore(int points) {
		score = points;
	}

	/**
	 * Adds one and wraps past max to min. For example cycleUp(8, 4, 8, true) gives 4, which is how
	 * key 121 moves from menu page 8 back to page 4.
	 */
	private static int cycleUp(int current, int min, int max, boolean wrap) {
		if (++current > max) {
			current = min;
		}
		return current;
	}

	/**
	 * Subtracts one and wraps below min to max, so cycleDown(4, 4, 8, true) gives 8.
	 */
	private static int cycleDown(int current, int min, int max, boolean wrap) {
		if (--current < min) {
			current = max;
		}
		return current;
	}

	/**
	 * The battle is prepared at once, before update applies the requested state 12.
	 */
	public final void enterBattle(int enemyKind) {
		setNextState(12);
		mapMenu.startBattle(enemyKind);
		HintManager.pendingExit = false;
	}

	public final void startLevel(int level) {
		// For any level past 0, while gameView item 0 is not done, that item starts instead and
		// nothing about the level changes.
		if (level > 0 && !GameCanvas.gameView.isItemDone(0)) {
			GameCanvas.gameView.startItem(0);
			return;
		}
		levelIndex = level;
		// Loads record slot 0 if saved data exists; otherwise progress is reset.
		if (Shop.hasData()) {
			Shop.load(0);
		} else {
			Shop.reset();
		}
		// The level's first map is passed relative to mapBase. The loading screen subtracts the
		// same terms, so this map is numbered 0.
		finishLevel(GameLogic.levelStartMaps[level] - world.mapBase);
		HintManager.reset();
	}

	public final void finishLevel(int mapIdParam) {
		// 100 marks the end of the level; any other value is a map id to load through state 10.
		if (mapIdParam == 100) {
			levelCleared = false;
			int nextState = 15;
			// Levels 3 and 11 skip the state-15 clear banner and go straight to level end.
			if (levelIndex == 3 || levelIndex == 11) {
				nextState = 11;
			}
			setNextState(nextState);
			// Progress moves only on a first clear. With unlockedLevel 4, clearing level 3 leaves
			// it at 4 and levelCleared stays false, while clearing level 4 raises it to 5.
			if (Shop.unlockedLevel < levelIndex + 1) {
				Shop.unlockedLevel = levelIndex + 1;
				world.unlockNext();
				levelCleared = true;
			}
			// Record 0 is saved on every clear, first or not.
			Shop.save(0);
			if (levelIndex == 9) {
				Achievements.unlock(6);
			}
		} else {
			mapId = mapIdParam;
			// Resets the loading steps to 0 so that state 10 runs all of them again.
			scriptStep = 0;
			setNextState(10);
		}
	}

	public final void setNextState(int state) {
		// Marks the request so that update runs the entry work for the new state.
		transitionReady = true;
		this.nextState = state;
	}

	public static BattleScreen mapMenu;

	/**
	 * Xử lý phím bấm theo state hiện tại: điều khiển nhân vật, chọn menu và thao tác trên lưới phiến đá.
	 */
	public final void handleInput() {
		// Screen.keyCode is the key pressed this frame, and isKey also covers held keys. Only
		// states 1, 4 to 7 and 8 react here; states 3 and 15 read their keys in paint.
		switch (state) {
			case 1 -> {
				// An open dialog swallows every gameplay key.
				if (Dialog.isOpen()) {
					break;
				}
				// While Input reports running, no keys are read, and a player in action 1 is put
				// back to action 0.
				if (Input.isRunning()) {
					if (player.isAction(1)) {
						player.setAction(0);
					}
					break;
				}
				// Move mode 1 is free movement. Each held direction moves 6 px per frame, and the
				// position is then clamped to 20 px inside the view's left and right edges, and
				// between 80 px below its top and its bottom edge.
				if (player.getMoveMode() == 1) {
					if (health > 0) {
						if (isKey(-1) || isKey(116)) {
							player.setY(player.getY() - 6);
						}
						if (isKey(-2) || isKey(98)) {
							player.setY(player.getY() + 6);
						}
						if (isKey(-3) || isKey(102)) {
							player.setX(player.getX() - 6);
						}
						if (isKey(-4) || isKey(104)) {
							player.setX(player.getX() + 6);
						}
						if (player.getX() < Camera.getX() + 20) {
							player.setX(Camera.getX() + 20);
						}
						if (player.getX() > Camera.getX() + world.map.getViewWidth() - 20) {
							player.setX(Camera.getX() + world.map.getViewWidth() - 20);
						}
						if (player.getY() > Camera.getY() + world.map.getViewHeight()) {
							player.setY(Camera.getY() + world.map.getViewHeight());
						}
						if (player.getY() < Camera.getY() + 80) {
							player.setY(Camera.getY() + 80);
						}
					}
				} else {
					// Each of actions 0, 1, 6 and 7 has its own key handling. Each jump sets
					// action 6 with vertical speed -24, and later calls to walk give the
					// direction: 1 for keys -3/102 and 2 for keys -4/104.
					switch (player.getAction()) {
						case 0 -> {
							// Holding key 117 blocks every move from action 0.
							if (!isKey(117)) {
								// In move mode 2, key 103 or -5 jumps forward in the current
								// facing.
								if ((isKey(103) || isKey(-5)) && player.getMoveMode() == 2) {
									player.setAction(6);
									player.setVelocityY(-24);
									world.walk(player, player.getFacing());
								} else if (isKey(-1) || isKey(116) || isKey(114) || isKey(121)) {
									player.setAction(6);
									player.setVelocityY(-24);
									if (isKey(121)) {
										if (isKey(114)) {
											if (Screen.keyCode == 121) {
												world.walk(player, 2);
											} else if (Screen.keyCode == 114) {
												world.walk(player, 1);
											} else if (Screen.keyCode != -1 && Screen.keyCode != 116) {
												world.walk(player, player.getFacing());
											}
										} else if (Screen.keyCode != -1 && Screen.keyCode != 116) {
											world.walk(player, 2);
										}
									} else if (isKey(114) && Screen.keyCode != -1 && Screen.keyCode != 116) {
										world.walk(player, 1);
									}
								} else if (player.isFacing(2) && (isKey(-3) || isKey(102))) {
									player.setFacing(1);
								} else if (player.isFacing(1) && (isKey(-4) || isKey(104))) {
									player.setFacing(2);
								} else if (isKey(-4) || isKey(104) || isKey(-3) || isKey(102)) {
									if (!isKey(-4) && !isKey(104)) {
										world.walk(player, 1);
									} else if (!isKey(-3) && !isKey(102)) {
										world.walk(player, 2);
									}
								}
							}
						}
						case 1 -> {
							if ((isKey(103) || isKey(-5)) && player.getMoveMode() == 2) {
								player.setAction(6);
								player.setVelocityY(-24);
								world.walk(player, player.getFacing());
							} else if (isKey(-1) || isKey(116) || isKey(114) || isKey(121)) {
								player.setAction(6);
								player.setVelocityY(-24);
								if (isKey(121)) {
									if (isKey(114)) {
										if (Screen.keyCode == 121) {
											world.walk(player, 2);
										} else if (Screen.keyCode == 114) {
											world.walk(player, 1);
										} else if (Screen.keyCode != -1 && Screen.keyCode != 116) {
											world.walk(player, player.getFacing());
										}
									} else if (Screen.keyCode != -1 && Screen.keyCode != 116) {
										world.walk(player, 2);
									}
								} else if (isKey(114)) {
									if (Screen.keyCode != -1 && Screen.keyCode != 116) {
										world.walk(player, 1);
									}
								} else if (Screen.keyCode == -1 || Screen.keyCode == 116) {
									if (Screen.keyCode != -3 && Screen.keyCode != 102) {
										if (Screen.keyCode == -4 || Screen.keyCode == 104) {
											player.setFacing(2);
										}
									} else {
										player.setFacing(1);
									}
									world.walk(player, player.getFacing());
								}
							} else if (!isKey(-4) && !isKey(104) && !isKey(-3) && !isKey(102)) {
								player.setAction(0);
							} else if (!isKey(-4) && !isKey(104)) {
								world.walk(player, 1);
							} else if (!isKey(-3) && !isKey(102)) {
								world.walk(player, 2);
							} else {
								player.setAction(0);
							}
						}
						// In the air only the fresh keyCode counts. Left and right steer, and
						// -1/116, 114 and 121 give a second jump when canDoubleJump allows. The up
						// keys jump with walk direction 0, 114 toward 1 and 121 toward 2.
						case 6 -> {
							switch (Screen.keyCode) {
								case -4, 104 -> world.walk(player, 2);
								case -3, 102 -> world.walk(player, 1);
								case -1, 116 -> {
									if (player.canDoubleJump()) {
										player.setAction(6);
										player.setVelocityY(-24);
										if (Screen.keyCode != -3 && Screen.keyCode != 102) {
											if (Screen.keyCode != -4 && Screen.keyCode != 104) {
												world.walk(player, 0);
											} else {
												player.setFacing(2);
												world.walk(player, 2);
											}
										} else {
											player.setFacing(1);
											world.walk(player, 1);
										}
									}
								}
								case 114 -> {
									if (player.canDoubleJump()) {
										player.setAction(6);
										player.setVelocityY(-24);
										world.walk(player, 1);
									}
								}
								case 121 -> {
									if (player.canDoubleJump()) {
										player.setAction(6);
										player.setVelocityY(-24);
										if (Screen.keyCode != -3 && Screen.keyCode != 102) {
											if (Screen.keyCode == -4 || Screen.keyCode == 104) {
												player.setFacing(2);
											}
										} else {
											player.setFacing(1);
										}
										world.walk(player, 2);
									}
								}
							}
						}
						// Action 7 walks 4 on the down keys and 3 on the up keys. A fresh 121 or
						// 114 jumps away sideways, unless probe returns 98 half a tile to the
						// right or 97 one tile to the left.
						case 7 -> {
							if (isKey(-2) || isKey(98)) {
								world.walk(player, 4);
							} else if (isKey(-1) || isKey(116)) {
								world.walk(player, 3);
							} else if (Screen.keyCode == 121) {
								if (world.probe(player, world.map.getTileWidth() / 2, 0) != 98) {
									player.setAction(6);
									player.setVelocityY(-24);
									player.setX(player.isFacing(2) ? player.getX() + 20 : player.getX() + 12);
									world.walk(player, 2);
								}
							} else if (Screen.keyCode == 114 && world.probe(player, -world.map.getTileWidth(), 0) != 97) {
								player.setAction(6);
								player.setVelocityY(-24);
								player.setX(player.isFacing(1) ? player.getX() - 13 - player.width : player.getX() - 12);
								world.walk(player, 1);
							}
						}
					}
					// Shooting is checked after movement, and only in actions 0, 1 and 6, only on
					// maps other than 0, and only on a fresh keyCode, so holding a fire key does
					// not repeat it.
					switch (player.getAction()) {
						case 0, 1, 6 -> {
							if (mapId != 0 && Player.shotCooldown <= 0 && player.canShoot()) {
								if (Screen.keyCode == 103 || Screen.keyCode == -5) {
									if (player.getRole() == 0) {
										// Role 0 needs at least one coin to fire. With none, break
										// leaves the fire checks for this frame.
										if (coins <= 0) {
											break;
										}
										HintManager.failCount++;
									}
									if (player.getRole() == 1) {
										HintManager.attemptCount++;
									}
									player.fire(Screen.keyCode);
								}
								// Keys 110 and 118 fire only for role 1, once playerFlags 1 or 2
								// respectively is set; key 118 also needs action 0.
								if (Screen.keyCode == 110 && playerFlags[1] == 1 && player.getRole() == 1) {
									player.fire(Screen.keyCode);
								}
								if (Screen.keyCode == 118 && playerFlags[2] == 1 && player.isAction(0) && player.getRole() == 1) {
									player.fire(Screen.keyCode);
								}
							}
						}
					}
				}
			}
			// Pages 4 to 7 step with 114 and 121 through pages 4 to 8 with wrap, so 121 on page 7
			// gives 8. Key -7 returns to play.
			case 4, 5, 6, 7 -> {
				if (!Dialog.isOpen()) {
					if (Screen.keyCode == 114) {
						setNextState(cycleDown(state, 4, 8, true));
					}
					if (Screen.keyCode == 121) {
						setNextState(cycleUp(state, 4, 8, true));
					}
					if (Screen.keyCode == -7) {
						setNextState(1);
					}
					// Key -6 on page 6 starts gameView item 3.
					if (Screen.keyCode == -6 && state == 6) {
						GameCanvas.gameView.startItem(3);
					}
				}
			}
			// Page 8 has two layers. Outside grid mode, keys move between pages; inside it, keys
			// edit the 3 by 3 card grid and the code returns before any page navigation.
			case 8 -> {
				if (mapMenu.gridActive) {
					switch (Screen.keyCode) {
						case -7 -> mapMenu.gridActive = false;
						// Confirm picks up the card under the cursor when none is selected. With a
						// selection, confirming on another cell swaps the two cards, and
						// confirming on the same cell just drops the selection.
						case -5, -6, 103 -> {
							if (mapMenu.gridSelected != -1 || BattleScreen.cards[mapMenu.gridCursor] == null) {
								if (mapMenu.gridSelected != mapMenu.gridCursor) {
									BattleScreen.swapCards(mapMenu.gridSelected, mapMenu.gridCursor);
								}
								mapMenu.gridSelected = -1;
							} else {
								mapMenu.gridSelected = mapMenu.gridCursor;
							}
						}
						// Right and left move one cell, down and up move three, so the cursor
						// index is row * 3 + column. Moving right from cell 2 lands on cell 3
						// because rows do not wrap.
						case -4, 104 -> ++mapMenu.gridCursor;
						case -3, 102 -> --mapMenu.gridCursor;
						case -2, 98 -> mapMenu.gridCursor += 3;
						case -1, 116 -> mapMenu.gridCursor -= 3;
						// Keys 114 and 121 turn the card through rotations 0 to 3 with wrap (3 up
						// to 0), but only when the cursor is on the selected card.
						case 114 -> {
							if (BattleScreen.cards[mapMenu.gridCursor] != null && mapMenu.gridSelected == mapMenu.gridCursor) {
								BattleScreen.cards[mapMenu.gridCursor].setRotation(cycleDown(BattleScreen.cards[mapMenu.gridCursor].getRotation(), 0, 3, true));
							}
						}
						case 121 -> {
							if (BattleScreen.cards[mapMenu.gridCursor] != null && mapMenu.gridSelected == mapMenu.gridCursor) {
								BattleScreen.cards[mapMenu.gridCursor].setRotation(cycleUp(BattleScreen.cards[mapMenu.gridCursor].getRotation(), 0, 3, true));
							}
						}
						// Codes from 1000 upward name a cell as keyCode - 1000, so 1004 is the
						// centre cell 4. A tap selects a card, moves the cursor, or swaps when it
						// hits the cursor cell while a different cell is selected.
						default -> {
							if (Screen.inRange(Screen.keyCode, 1000, 1020)) {
								if (mapMenu.gridSelected == -1 && BattleScreen.cards[mapMenu.gridCursor] != null) {
									mapMenu.gridSelected = mapMenu.gridCursor;
								} else if (mapMenu.gridSelected != mapMenu.gridCursor) {
									if (mapMenu.gridCursor == Screen.keyCode - 1000) {
										BattleScreen.swapCards(mapMenu.gridSelected, mapMenu.gridCursor);
										mapMenu.gridSelected = -1;
									} else {
										mapMenu.gridCursor = Screen.keyCode - 1000;
									}
								} else {
									mapMenu.gridSelected = -1;
								}
							}
						}
					}
					// After every key the cursor is clamped to cells 0 to 8, not wrapped; this
					// also bounds tap codes above 1008.
					if (mapMenu.gridCursor > 8) {
						mapMenu.gridCursor = 8;
					}
					if (mapMenu.gridCursor < 0) {
						mapMenu.gridCursor = 0;
					}
					return;
				}
				// Outside grid mode, a confirm key or a tap on the cursor cell enters the grid; a
				// tap on another cell only moves the cursor.
				if (Screen.keyCode == 103 || Screen.keyCode == -6 || Screen.keyCode == -5) {
					mapMenu.gridActive = true;
				}
				if (Screen.inRange(Screen.keyCode, 1000, 1020)) {
					if (mapMenu.gridCursor != Screen.keyCode - 1000) {
						mapMenu.gridCursor = Screen.keyCode - 1000;
					} else {
						mapMenu.gridActive = true;
					}
				}
				if (!Dialog.isOpen() && !mapMenu.gridActive) {
					if (Screen.keyCode == 114) {
						setNextState(cycleDown(state, 4, 8, true));
					}
					if (Screen.keyCode == 121) {
						setNextState(cycleUp(state, 4, 8, true));
					}
					// Unlike pages 4 to 7, -7 here returns to the ring menu (state 3).
					if (Screen.keyCode == -7) {
						setNextState(3);
					}
				}
			}
		}
	}

	/**
	 * Tests each live, unspent player shot against target.bounds. Returns true when an enemy is
	 * hit, or when a closed Battle item with nonzero content is opened.
	 */
	private boolean tryHitTarget(Assets target) {
		if (Player.shotBounds == null) {
			return false;
		}
		for (int i = 0; i < Player.shotBounds.length; i++) {
			if (Player.shotBounds[i] != null && !Player.shotSpent[i] && Collision.intersects(Player.shotBounds[i], target.bounds)) {
				// Shot type 0 deals 5 to a tough enemy and 1000 otherwise; every other type deals
				// 1. The second argument is 2 for a powered shot. A type-0 shot that drops health
				// to 0 unlocks achievement 2.
				if (target instanceof Enemy) {
					((Enemy) target).takeDamage(Player.shotTypes[i] == 0 ? ((Enemy) target).isTough() ? 5 : 1000 : 1, Player.shotPowered[i] ? 2 : 1);
					if (((Enemy) target).getHealth() <= 0 && Player.shotTypes[i] == 0) {
						Achievements.unlock(2);
					}
					Player.hitShot(i, 1);
					return true;
				}
				// Only shot type 101 opens a closed item. An item with content 0 still uses up the
				// shot, but the loop goes on checking and may still return false.
				if (target instanceof Battle && Player.shotTypes[i] == 101 && ((Battle) target).isClosed()) {
					((Battle) target).open(target.getX() - Camera.getX(), target.getY() - Camera.getY());
					Player.hitShot(i, 2);
					if (((Battle) target).getContent() != 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An item takes part once the map is ready, or at any time if it is not hidden. Each one is
	 * animated, opened by contact or by a shot, and removed once its timer reaches 10 after
	 * opening.
	 */
	private void updateItems() {
		if (world.map.items != null) {
			for (int i = 0; i < world.map.items.length; i++) {
				if (world.map.items[i] != null && (world.map.isReady() || !world.map.items[i].isHidden())) {
					world.map.items[i].animate();
					if (world.map.items[i].isClosed()) {
						if (!world.map.items[i].isOpened()) {
							// Contact opens the item with its popup 30 px above the player's
							// screen position. Nonzero content halts the player and enters state
							// 13 with selectedItem set; empty content only plays sound 16.
							if (Collision.intersects(player.bounds, world.map.items[i].bounds)) {
								world.map.items[i].open(player.getX() - Camera.getX(), player.getY() - Camera.getY() - 30);
								if (world.map.items[i].getContent() != 0) {
									setNextState(13);
									selectedItem = i;
									player.halt();
									HintManager.showItemHint(world.map.items[i].getContent());
									switch (world.map.items[i].getContent()) {
										case 6, 7, 8, 9 -> Achievements.unlock(4);
									}
								} else {
									Sound.play(16);
								}
							} else if (tryHitTarget(world.map.items[i])) {
								setNextState(13);
								selectedItem = i;
								player.halt();
							}
						} else if (world.map.items[i].getTimer() >= 10) {
							world.map.items[i].collect();
							Shop.addItem(world.map.items[i].getContent());
							world.map.items[i] = null;
						}
					}
				}
			}
		}
	}

	// Dispatch logic update theo state. State 1 cập nhật toàn bộ gameplay.
	public final void update() {
		// Pending changes are applied here, before any per-frame logic, so a request made during
		// paint or during this update takes effect on the next frame.
		if (nextState >= 0) {
			previousState = state;
			state = nextState;
			nextState = -1;
			if (nextState < 0) {
				if (!transitionReady) {
					transitionReady = true;
				} else {
					// Leaving state 12 drops the cached battle sprite and resumes Input.
					if (previousState == 12) {
						mapMenu.cachedSprite = null;
						Input.resume();
					}
					// player is null until the first applied transition, and every gameplay state
					// reads it.
					if (player == null) {
						player = new Player();
					}
					// Bắt đầu tính thời gian tạm dừng khi rời khỏi màn chơi
					if (!PlayTimer.paused) {
						PlayTimer.paused = true;
						PlayTimer.pauseStart = System.currentTimeMillis();
					}
					StateHook.onStateChanged(this);
					switch (state) {
						// States 1 and 12 stop the clock started above and add the elapsed time to
						// pausedTime, so only time outside them counts as paused. A direct switch
						// from 12 to 1 adds almost nothing.
						case 1, 12 -> {
							if (PlayTimer.paused) {
								PlayTimer.paused = false;
								PlayTimer.pausedTime += System.currentTimeMillis() - PlayTimer.pauseStart;
							}
						}
						case 2 -> {
							mapMenu.closeMenus();
							mapMenu.openPauseMenu();
						}
						case 3 -> {
							menuAnim = 0;
							menuExiting = false;
							menuReady = false;
						}
						case 4 -> mapMenu.initHelp();
						case 5, 9 -> mapMenu.openShop();
						case 6 -> mapMenu.resetBattleTeam();
						case 7 -> mapMenu.loadLineText();
						case 8 -> mapMenu.resetGrid();
						case 10 -> ScriptRunner.areaTriggered = false;
						case 11 -> {
							world.onLevelEnd(this);
							Shop.save(0);
						}
						case 14 -> fadeFrame = 0;
						case 15 -> {
							pauseMode = 0;
							pauseFrame = 0;
						}
						case 16 -> Battle.setMode(3);
						case 18 -> Shop.showEnding();
					}
				}
			}
		}
		// These run every frame in every state, before the check below, which skips all per-state
		// logic while it reports true.
		ScriptRunner.tryResumeWait(this);
		canvas.lobby.updateAreaTriggers();
		if (ScriptRunner.isCompleteShowing()) {
			return;
		}
		switch (state) {
			case 1 -> {
				updateGameplay();
				ScriptRunner.tickWait();
				// Thanh HUD trượt lên khi nhân vật ở gần mép trên màn hình
				if (Camera.toScreenY(player.getY()) < 100) {
					if (panelY > -55) {
						panelY -= 10;
						if (panelY < -55) {
							panelY = -55;
						}
					}
				} else {
					if (panelY < 5) {
						panelY += 10;
					}
					if (panelY > 5) {
						panelY = 5;
					}
				}
				Achievements.update();
				BattleScreen.flushMessage();
			}
			case 10 -> {
				// scriptStep takes the values 0, 5, 10 and so on, but only 30 (clear shots,
				// projectiles and caches), 40 (load level), 50 (load map, place player), 55 (map
				// scene) and 100 (request play) do work. Play is therefore requested on the 21st
				// update after finishLevel.
				switch (scriptStep) {
					case 30 -> {
						Player.clearShots();
						if (Enemy.projectiles != null) {
							for (int i = 0; i < Enemy.projectiles.length; i++) {
								if (Enemy.projectiles[i] != null) {
									Enemy.projectiles[i] = null;
								}
							}
						}
						Assets.clearCache();
						ViewCache.clear();
						Gfx.clear();
						ScriptRunner.areaTable = null;
					}
					case 40 -> world.loadLevel(levelIndex, mapId);
					case 50 -> {
						world.loadMap(mapId);
						player.setPosition(world.map.startX, world.map.startY);
						if (!world.useLastLevelRole) {
							player.setRole(world.startRole);
						}
						System.out.println(" gamelogic.startRole=" + world.startRole + "  gamelogic.useLastGuankaRole=" + world.useLastLevelRole);
						for (int i = 0; i < roleTypes.length; i++) {
							if (roleTypes[i] == player.getRole()) {
								roleIndex = i;
								break;
							}
						}
						setRoleOrder(roleIndex);
						System.out.println(" playerType=" + roleIndex + "  " + player.getRole());
						player.setMoveMode(world.startMoveMode);
						// Snaps y so that the player sits on the bottom of the start row. With
						// start row 6 and tiles 16 px tall, rowBottom is 112 and y becomes 112
						// minus getPlayerOffset.
						int rowBottom = (world.rowOf(world.map.startY) + 1) * world.map.getTileHeight();
						player.setY(rowBottom - world.map.getPlayerOffset());
						player.setVelocityX(0);
						player.setVelocityY(0);
						// 160 and 120 are half of the 320 by 240 area that paint fills.
						world.scrollCamera(player.getX() - 160, player.getY() - 120);
						player.setAction(0);
						player.setActive(true);
					}
					case 55 -> {
						// Map 1 runs its scene only until Shop.script01Shown is set.
						if (mapId == 1) {
							System.out.println(" Record.script01_havebshow=" + Shop.script01Shown);
							if (Shop.script01Shown) {
								break;
							}
						}
						int sceneIndex = -1;
						for (int i = 0; i < ScriptRunner.parsedFieldValues.length; i++) {
							if (ScriptRunner.parsedFieldValues[i] == mapId) {
								sceneIndex = i;
								break;
							}
						}
						System.out.println("Script  mapid=" + mapId + "  temp=" + sceneIndex);
						// The scene found for mapId in parsedFieldValues runs only while
						// unlockedLevel has not passed levelIndex, but it is marked played either
						// way.
						if (sceneIndex > -1 && canvas.lobby.isPending(sceneIndex)) {
							if (Shop.unlockedLevel <= levelIndex) {
								System.out.println("Đang chạy script " + "scene_" + ScriptRunner.padTwoDigits(sceneIndex) + "()");
								ScriptRunner.runLuaCode("scene_" + ScriptRunner.padTwoDigits(sceneIndex) + "()");
							}
							ScriptRunner.markPlayed(sceneIndex);
						}
					}
					case 100 -> {
						setNextState(1);
						autoWalk = 0;
						// Maps 23 to 25 start in move mode 1 with auto-walk. They replace the
						// map's enemies with a two-slot array holding one Enemy built from 8, -150
						// and 20.
						if (mapId == 23 || mapId == 24 || mapId == 25) {
							player.setMoveMode(1);
							autoWalk = 1;
							world.map.enemies = new Enemy[2];
							world.map.enemies[0] = new Enemy(8, -150, 20, world.map);
							world.map.enemies[0].setFacing(2);
						}
						if (mapId == 1) {
							HintManager.setStep(0);
						}
						if (levelIndex == 11) {
							Achievements.unlock(7);
						}
					}
				}
				scriptStep += 5;
			}
			case 11 -> {
				world.updateLevelEnd(this);
				BattleScreen.flushMessage();
			}
			case 12 -> ScriptRunner.tickWait();
			case 13 -> updateItems();
			case 19 -> {
				if (!player.isAction(0)) {
					updateGameplay();
				}
			}
		}
		ScriptRunner.onHostUpdate(this);
	}

	public final void paint(Graphics graphics) {
		// Several cases below also read keys or request states; those requests take effect at the
		// next update.
		Screen.graphics.setColor(16777215);
		switch (state) {
			case 1 -> {
				world.drawMap();
				world.drawWorld(player, true);
				if (!ScriptRunner.isScriptEnabled()) {
					drawHud(maxHealth, health, maxEnergy);
				}
				HintManager.render(player.getX(), player.getY(), this);
				// Menu keys are ignored while Input is running. -7 opens the ring menu and -6
				// opens state 2.
				if (!Input.isRunning()) {
					if (Screen.keyCode == -7) {
						setNextState(3);
					}
					if (Screen.keyCode == -6) {
						setNextState(2);
					}
				}
				canvas.lobby.renderOverlays();
			}
			case 2 -> {
				mapMenu.handleItemMenu();
				world.drawMap();
				mapMenu.updateMenus();
			}
			// The ring menu is drawn and animated inside drawHud, which this case calls; here the
			// keys only choose an entry.
			case 3 -> {
				world.drawMap();
				world.drawWorld(player, true);
				drawHud(maxHealth, health, maxEnergy);
				int choice = -1;
				switch (Screen.keyCode) {
					// -7 starts the slide-out only after the slide-in has finished and set
					// menuReady.
					case -7 -> {
						if (menuReady) {
							menuExiting = true;
							menuAnim = 0;
							menuReady = false;
							Sound.play(14);
						}
					}
					case -5, 103 -> {
						choice = menuIndex;
						Sound.play(14);
					}
					// Entry i is drawn 65 * i px left of entry 0, so entry 0 is rightmost; the
					// right key therefore calls cycleDown and the left key cycleUp.
					case -4, 104 -> {
						menuIndex = Screen.cycleDown(menuIndex, 5, true);
						Sound.play(13);
					}
					case -3, 102 -> {
						menuIndex = Screen.cycleUp(menuIndex, 5, true);
						Sound.play(13);
					}
					default -> {
						if (Screen.inRange(Screen.keyCode, 1000, 1020)) {
							if (menuIndex != Screen.keyCode - 1000) {
								menuIndex = Screen.keyCode - 1000;
							} else {
								choice = menuIndex;
							}
						}
					}
				}
				// Entries 0 to 4 open pages 8, 7, 6, 5 and 4, in that order.
				switch (choice) {
					case 0 -> setNextState(8);
					case 1 -> setNextState(7);
					case 2 -> setNextState(6);
					case 3 -> setNextState(5);
					case 4 -> setNextState(4);
				}
			}
			case 4 -> {
				world.drawMap();
				mapMenu.paintCharacter(graphics, maxHealth, health, 2, maxEnergy / 10);
			}
			case 5 -> {
				world.drawMap();
				mapMenu.paintShop(graphics);
			}
			case 6 -> {
				world.drawMap();
				mapMenu.paintStatus();
			}
			case 7 -> {
				world.drawMap();
				mapMenu.paintVillage(graphics);
			}
			case 8 -> {
				world.drawMap();
				mapMenu.paintGrid(graphics);
			}
			case 9 -> {
				world.drawMap();
				mapMenu.paintShop(graphics);
			}
			case 10 -> {
				// The banner is cut from loading frame 3 at row levelIndex * 22 and is 105 by 22
				// px; level 7 draws it 10 px further left.
				LoadingScreen.drawProgressBar(scriptStep);
				Drawer loading = Gfx.drawer(5);
				loading.setFrame(3);
				Painter.paintRegion(loading.image, 155 + (levelIndex == 7 ? -10 : 0), 237, 0, levelIndex * 22, 105, 22, 36);
				// Levels 3 and 11 show no map number. Otherwise the number is mapId minus the
				// level's first map plus mapBase, floored at 0, so the first map shows 0 and a
				// mapId one higher shows 1.
				if (levelIndex != 3 && levelIndex != 11) {
					loading.setFrame(4);
					GameCanvas.drawNumberWithAlpha(loading.image, 252, 217, 5, 20, 6);
					GameCanvas.drawNumberWithAlpha(loading.image, 265, 217,
							mapId - GameLogic.levelStartMaps[levelIndex] + world.mapBase > 0 ? mapId - GameLogic.levelStartMaps[levelIndex] + world.mapBase : 0, 20, 6);
				}
				BattleScreen.drawOutlinedText("Đang đi tới\uff1a", 170, 215, 36, 7930113, 16759074, 16777215);
			}
			case 11 -> world.drawMap();
			case 12 -> {
				mapMenu.paintBattle();
				canvas.lobby.renderOverlays();
			}
			case 13 -> {
				world.drawMap();
				Painter.fillRect(0, 0, 320, 240, 0, 50);
				world.drawWorld(player, false);
				drawHud(maxHealth, health, maxEnergy);
				// The slot becomes null once updateItems has collected the item. Until then
				// itemType follows its content, so the value is still known after the slot is
				// gone.
				if (world.map.items[selectedItem] == null) {
					if (Battle.effect.isFinished()) {
						// Content 6 sets hint step 6 and then returns to play.
						if (itemType == 6) {
							HintManager.setStep(6);
						} else if (HintManager.shownSteps[itemType] == 0) {
							// Until their hint has been shown, contents 8 and 9 hand over to the hint
							// manager, which decides the next state; a later take returns to play.
							if (itemType == 8) {
								HintManager.update(8, this);
								return;
							}
							if (itemType == 9) {
								HintManager.update(9, this);
								return;
							}
						}
						setNextState(1);
					}
					return;
				}
				itemType = world.map.items[selectedItem].getContent();
			}
			case 14 -> {
				world.drawMap();
				world.drawWorld(player, false);
				drawHud(maxHealth, health, maxEnergy);
				// Darkens by 10 alpha per frame. On the 12th frame (fadeFrame 11, alpha 110)
				// finishLevel asks for nextMap, which ends the level when nextMap is 100.
				Painter.fillRect(0, 0, 320, 240, 0, fadeFrame * 10);
				if (fadeFrame > 10) {
					finishLevel(world.map.nextMap);
				}
				fadeFrame++;
			}
			case 15 -> {
				world.drawMap();
				world.drawWorld(player, false);
				drawHud(maxHealth, health, maxEnergy);
				Painter.fillRect(0, 0, 320, 240, 0, 50);
				// pauseMode 0 plays the clear animation until drawLevelClear reports done. Mode 1
				// then waits for key 103 or -5 and moves to level end.
				boolean clearDone = Assets.drawLevelClear(pauseMode, pauseFrame);
				if (pauseMode == 1) {
					TextRenderer.drawText("Bấm phím 5 để tiếp tục", 16773120, 16777215, 160, 210, 33);
					if (103 == Screen.keyCode || Screen.keyCode == -5) {
						setNextState(11);
					}
					pauseFrame++;
					return;
				}
				if (pauseMode == 0 && clearDone) {
					pauseMode = 1;
					pauseFrame = 0;
				}
				pauseFrame++;
			}
			case 16 -> {
				world.drawMap();
				world.drawWorld(player, false);
				drawHud(maxHealth, health, maxEnergy);
				Painter.fillRect(0, 0, 320, 240, 0, 50);
				// Once the animation ends, the restart dialog appears: yes restarts the same level
				// through startLevel, and no goes to level end.
				if (Battle.isAnimationDone()) {
					if (Dialog.isOpen()) {
						if (Dialog.isConfirmed()) {
							startLevel(levelIndex);
							Dialog.close();
							Dialog.dismiss();
							return;
						}
						if (Dialog.isDeclined()) {
							setNextState(11);
							Dialog.close();
							Dialog.dismiss();
						}
						return;
					}
					Dialog.show("Chơi lại từ đầu?", "Có", "Không");
				}
			}
			// While the player is not in action 0, the world moves as in play. Once it is, update
			// stops stepping gameplay, and this case dims the view and shows the hint.
			case 19 -> {
				world.drawMap();
				if (!player.isAction(0)) {
					world.drawWorld(player, true);
					drawHud(maxHealth, health, maxEnergy);
					return;
				}
				world.drawWorld(player, false);
				drawHud(maxHealth, health, maxEnergy);
				Painter.fillRect(0, 0, 320, 240, 0, 50);
				HintManager.render(player.getX(), player.getY(), this);
			}
		}
	}

	/**
	 * Restores full health and puts the player back. In move mode 1 that is 260 px right of the
	 * camera's left edge and 120 px down; otherwise it is the last point saved by updateGameplay.
	 */
	public final void placePlayer() {
		health = maxHealth;
		if (player.getMoveMode() == 1) {
			player.setPosition(Camera.getX() + 320 - 60, Camera.getY() + 120);
		} else {
			player.setPosition(savedX, savedY);
		}
		player.setAction(0);
		player.setBlink(25);
		player.setVelocityY(0);
		player.setVelocityX(0);
		// Camera.getX() and getY() are subtracted, so the amounts move the camera's left edge to
		// player x - 106 when facing 2 (player x + 106 - viewWidth otherwise) and its top to
		// player y - 160.
		world.scrollCamera(player.getX() + (player.getFacing() == 2 ? -106 : 106 - world.map.getViewWidth()) - Camera.getX(), player.getY() - 160 - Camera.getY());
		if (world.map.enemies != null) {
			for (int i = 0; i < world.map.enemies.length; i++) {
				if (world.map.enemies[i] != null) {
					world.map.enemies[i].respawn();
				}
			}
		}
	}

	/**
	 * Early returns for area scripts skip both the camera update and finishStep for that frame.
	 */
	private void updateGameplay() {
		// The respawn point used by placePlayer is saved only when probe returns 1 at the player's
		// spot while in action 0 or 1.
		if (world.probe(player, 0, 0) == 1 && (player.isAction(0) || player.isAction(1))) {
			savedX = player.getX();
			savedY = player.getY();
		}
		if (player.getY() > world.map.getFallLimit()) {
			// Falling below getFallLimit starts gameView item 2 once item 0 is done; before that,
			// placePlayer puts the player back.
			if (GameCanvas.gameView.isItemDone(0)) {
				GameCanvas.gameView.startItem(2);
			} else {
				placePlayer();
			}
		}
		// Only one random drop is handled at a time. While it animates the hit checks below do not
		// run, and it is collected at timer 10 like a map item.
		if (pendingItem != null) {
			pendingItem.animate();
			if (pendingItem.isOpened() && pendingItem.getTimer() >= 10) {
				pendingItem.collect();
				Shop.addItem(pendingItem.getContent());
				pendingItem = null;
			}
		} else {
			itemHit = false;
			if (player.getAction() == 8) {
				// The hit point is 17 px right of the player when facing 2 and 27 px left otherwise. Items
				// must lie within 20 px of it horizontally and 0 to 50 px below the player's y.
				int hitX = player.getX() + (player.isFacing(2) ? 17 : -27);
				if (player.isHitFrame()) {
					if (world.map.items != null) {
						for (int i = 0; i < world.map.items.length; i++) {
							if (world.map.items[i] != null && world.map.items[i].getContent() != 0 && world.map.items[i].isClosed() && Math.abs(world.map.items[i].getX() - hitX) < 20 && Screen.inRange(world.map.items[i].getY() - player.getY(), 0, 50)) {
								world.map.items[i].open(player.getX() - Camera.getX(), player.getY() - Camera.getY() - 30);
								itemHit = true;
								setNextState(13);
								selectedItem = i;
								player.halt();
								Achievements.unlock(3);
								break;
							}
						}
					}
					// A hit frame that opens no map item spawns a drop in 30 of 100 cases
					// (randomInt 0 to 99 below 30), with content from randomInt(1, 4).
					if (!itemHit && Screen.randomInt(0, 99) < 30) {
						pendingItem = new Battle(Screen.randomInt(1, 4), 0, 0);
						pendingItem.open(player.getX() - Camera.getX(), player.getY() - Camera.getY() - 30);
						Achievements.unlock(3);
					}
				}
			}
		}
		// Falling speed grows by 4 per frame until isOnGround, so a jump starting at -24 reaches 0
		// after six frames. In move mode 1, action 5 ends at once while health remains.
		switch (player.getAction()) {
			case 5 -> {
				if (player.getMoveMode() == 1) {
					if (health > 0) {
						player.setAction(0);
					} else {
						player.setVelocityY(player.getVelocityY() + 4);
					}
				} else if (player.isOnGround()) {
					player.setAction(0);
				} else {
					player.setVelocityY(player.getVelocityY() + 4);
					if (health > 0) {
						world.applyGravity(player);
					}
				}
			}
			case 6 -> {
				if (player.isOnGround()) {
					player.setAction(0);
				} else {
					player.setVelocityY(player.getVelocityY() + 4);
					world.applyGravity(player);
				}
			}
		}
		player.step();
		if (Enemy.projectiles != null) {
			for (int i = 0; i < Enemy.projectiles.length; i++) {
				if (Enemy.projectiles[i] != null) {
					Enemy.projectiles[i].update(world, player);
					// Enemy projectiles are dropped once they are launched and have travelled past
					// Player.shotRange for their type.
					if (Enemy.projectiles[i].isLaunched() && Enemy.projectiles[i].getDistance() > Player.shotRange(Enemy.projectiles[i].getType())) {
						Enemy.projectiles[i] = null;
					}
				}
			}
		}
		Player.updateShots();
		updateItems();
		boolean onPlatform = false;
		if (world.map.enemies != null) {
			for (int i = 0; i < world.map.enemies.length; i++) {
				if (world.map.enemies[i] != null && world.map.enemies[i].isActive()) {
					world.map.enemies[i].update(world, player);
					switch (world.map.enemies[i].getKind()) {
						case 25, 39 -> {
							// Bệ di chuyển: nhân vật đứng trên sẽ được chở theo
							if (Collision.intersects(player.bounds, world.map.enemies[i].platform)) {
								// lastAction 6 marks the player as standing on a platform, which
								// then carries it by the platform's speed in its heading. Landing
								// needs a fall in action 6 with the bottom at or above platform.y,
								// and sets y to platform.y + 2.
								if (player.getLastAction() == 6) {
									onPlatform = true;
									player.setX(player.getX() + (world.map.enemies[i].isHeading(2) ? world.map.enemies[i].speed : -world.map.enemies[i].speed));
								} else if (player.getBottom() <= world.map.enemies[i].platform.y && player.isAction(6) && player.getVelocityY() > 0) {
									player.setAction(0);
									player.setY(world.map.enemies[i].platform.y + 2);
									player.setVelocityX(0);
									player.setLastAction(6);
									onPlatform = true;
									world.map.enemies[i].setAction(1);
								}
							}
						}
						default -> {
							// For other kinds, shots are tested only while isVulnerable. A jump in
							// move mode 2 deals 1 through attackBounds; touching the platform
							// rectangle, or the body outside move mode 2, hurts the player.
							if (world.map.enemies[i].isAlive()) {
								if (world.map.enemies[i].isVulnerable()) {
									tryHitTarget(world.map.enemies[i]);
								}
								if (world.map.enemies[i].getHealth() > 0) {
									if (player.isAction(6) && player.getMoveMode() == 2 && Collision.intersects(player.attackBounds, world.map.enemies[i].bounds)) {
										world.map.enemies[i].takeDamage(1, 1);
									}
									if (world.map.enemies[i].platform != null && Collision.intersects(player.bounds, world.map.enemies[i].platform)) {
										player.hurt(world.map.enemies[i].attackBounds, world.map.enemies[i].getFacing());
									}
									if (player.getMoveMode() != 2 && Collision.intersects(player.bounds, world.map.enemies[i].bounds)) {
										player.hurt(world.map.enemies[i].attackBounds, world.map.enemies[i].getFacing());
									}
								}
							}
						}
					}
				}
			}
		}
		// A player still marked as on a platform, but on none this frame, starts falling from
		// rest.
		if (player.getLastAction() == 6 && !onPlatform) {
			player.setAction(6);
			player.setVelocityY(0);
		}
		Player.collideShots(world);
		// Exits are checked only when the map is ready and Input is not running. Area scripts that
		// report running cause a return before the camera update.
		if (world.map.exit != null && world.map.isReady() && !Input.isRunning()) {
			if (!world.map.hasScript() || !ScriptRunner.runAreaScripts()) {
				if (Collision.intersects(player.bounds, world.map.exit.bounds)) {
					if (!ScriptRunner.runAreaScripts()) {
						finishLevel(world.map.nextMap);
					} else {
						return;
					}
				}
				// On maps 23 to 25, passing 320 px before the map's right end starts the state-14
				// fade instead of using an exit.
				if ((mapId == 23 || mapId == 24 || mapId == 25) && player.getX() > world.map.getWidth() - 320) {
					if (!ScriptRunner.runAreaScripts()) {
						setNextState(14);
					} else {
						return;
					}
				}
			} else {
				return;
			}
		}
		world.trackPlayer(player);
		// Auto-walk moves the camera and the player 6 px per frame together. Otherwise the camera
		// follows the player, except in action 7.
		if (autoWalk == 1) {
			if (!Input.isRunning()) {
				world.scrollCamera(6, 0);
				world.keepInView(player);
				player.setX(player.getX() + 6);
			}
		} else if (!player.isAction(7) && !Input.isRunning()) {
			world.scrollToward(player);
			world.adjustCamera(player, false);
		}
		player.finishStep();
	}

	/**
	 * Only the first skill flag and the first player flag stay set. Score returns to 0, and the
	 * card grid gets 9 empty slots, one for each grid cell 0 to 8.
	 */
	public static void resetProgress() {
		skillFlags = new int[3];
		skillFlags[0] = 1;
		playerFlags = new int[3];
		playerFlags[0] = 1;
		inventory = new int[8];
		maxHealth = 6;
		health = maxHealth;
		maxEnergy = 20;
		energy = maxEnergy;
		coins = 0;
		score = 0;
		gameSpeed = 1;
		bonusCount = 0;
		hitCount = 0;
		stageCount = 0;
		BattleScreen.cards = new Card[9];
		BattleScreen.cardCount = 0;
	}

	public static boolean hasSeventhItem() {
		if (inventory[7] >= 1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasThirdItem() {
		if (inventory[2] >= 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only upper caps apply: maxHealth at 12, health and energy at their maximums, coins at 99.
	 * Nothing is raised, so negative values pass through.
	 */
	public static void clampStats() {
		if (maxHealth > 12) {
			maxHealth = 12;
		}
		if (health > maxHealth) {
			health = maxHealth;
		}
		if (energy > maxEnergy) {
			energy = maxEnergy;
		}
		if (coins > 99) {
			coins = 99;
		}
	}

	/**
	 * Only Screen.keyCode is tested unless it equals 268435455; only then does the held key count. So
	 * in a frame with a newly pressed key, other held keys read as not pressed.
	 */
	public static boolean isKey(int key) {
		if (Screen.keyCode != 268435455) {
			if (Screen.keyCode == key) {
				return true;
			} else {
				return false;
			}
		}
		if (Screen.keyValue == key) {
			return true;
		} else {
			return false;
		}
	}

	/** Vẽ HUD và nhiều state: tính toán vị trí, vẽ, update transform, xử lý tương tác, chuyển state. */
	private void drawHud(int maxHealth, int health, int maxEnergy) {
		// Besides drawing at panelY, this runs the role-switch animation and its key 109. In state
		// 3 it also runs the ring menu animation, which sets menuReady or requests state 1.
		Drawer hud = Gfx.drawer(0);
		int hudY = panelY;
		hud.setAlpha(34, (byte) -1, 55);
		hud.drawAt(0, hudY, 20);
		hud.setFrame(30);
		hud.drawAt(33, hudY, 20);
		hud.setFrame(20);
		int offsetX = 0;
		// Each unit is half a heart: even units use the 8 px left half and odd units the 9 px
		// right half, with an x step of 8 before odd units and 9 before even ones. For maxHealth 6
		// the units sit at 0, 8, 17, 25, 34 and 42, and the end cap at 42 + 9 = 51.
		for (int i = 0; i < maxHealth; i++) {
			if (i > 0) {
				offsetX += (i % 2 == 0 ? 8 + 1 : 8);
			}
			Painter.paintRegion(hud.image, 71 + offsetX, hudY + 3, (i % 2 == 0 ? 0 : 8), 0, (i % 2 == 0 ? 8 : 9), 17, 20);
		}
		hud.setFrame(32);
		hud.drawAt(71 + offsetX + ((maxHealth - 1) % 2 == 0 ? 8 : 9), hudY + 2, 20);
		offsetX = 0;
		hud.setFrame(19);
		for (int i = 0; i < health; i++) {
			if (i > 0) {
				offsetX += (i % 2 == 0 ? 8 + 1 : 8);
			}
			Painter.paintRegion(hud.image, offsetX + 71, hudY + 3, (i % 2 == 0 ? 0 : 8), 0, (i % 2 == 0 ? 8 : 9), 17, 20);
		}
		Drawer hud1;
		// At health 2 or less frame 22 blinks, on for two frames and off for two, following
		// frameCounter / 2.
		if (health <= 2 && GameCanvas.frameCounter / 2 % 2 == 1) {
			hud.setFrame(22);
			hud.drawAt(71, hudY + 3, 20);
		}
		hud1 = Gfx.drawer(1);
		// Energy slots are drawn only for role index 1: one slot per 10 maxEnergy, filled for each
		// full 10 of energy. So 15 of 20 shows two slots with one filled.
		if (roleIndex == 1) {
			for (int i = 0; i < maxEnergy / 10; i++) {
				hud1.setFrame(43);
				hud1.drawAt(68 + i * 13, hudY + 20, 20);
				if (i < energy / 10) {
					hud1.setFrame(44);
					hud1.drawAt(68 + i * 13, hudY + 20, 20);
				}
			}
			hud1.setFrame(54);
			hud1.drawAt(65, hudY + 20, 20, 2);
			hud1.drawAt(68 + maxEnergy / 10 * 13, hudY + 20, 20);
		}
		int role = roleIndex;
		boolean active = switching;
		int rowY = hudY + 5;
		Drawer roleDrawer = Gfx.drawer(0);
		// Slots are drawn from 2 down to 0, so slot 0, which holds the current role after
		// setRoleOrder, is drawn last. Roles not owned in world.ownedRoles are not drawn.
		for (int i = 2; i >= 0; i--) {
			int drawOrder = i;
			if (active && switchFrame > 2) {
				drawOrder = Screen.cycleUp(drawOrder, 3, true);
			}
			if (world.ownedRoles[roleOrder[drawOrder]] != 0) {
				roleDrawer.setFrame(roleIcon[roleOrder[drawOrder]]);
				Image img = roleDrawer.image;
				int baseX = roleOffsetX[drawOrder];
				int x = 0;
				// Khi đang đổi nhân vật, biểu tượng trượt dần sang vị trí kế tiếp
				if (active) {
					switch (drawOrder) {
						case 0:
							x = roleOffsetX[2] - roleOffsetX[0];
							break;
						case 1:
							x = roleOffsetX[0] - roleOffsetX[1];
							break;
						case 2:
							x = roleOffsetX[1] - roleOffsetX[2];
							break;
					}
					// With switchFrames 3, an icon covers 0, 1/3 and 2/3 of the way to the
					// previous slot's spot. For slot 1 moving to slot 0, that is x offsets 0, 3
					// and 6 px of the 10 px gap.
					x = x * switchFrame / switchFrames;
				}
				int finalX = baseX + x;
				int roleY = rowY + 27 + roleOffsetY[drawOrder];
				int offsetY = 0;
				if (active) {
					switch (drawOrder) {
						case 0:
							offsetY = roleOffsetY[2] - roleOffsetY[0];
							break;
						case 1:
							offsetY = roleOffsetY[0] - roleOffsetY[1];
							break;
						case 2:
							offsetY = roleOffsetY[1] - roleOffsetY[2];
							break;
					}
					offsetY = offsetY * switchFrame / switchFrames;
				}
				// Each icon frame holds two halves side by side: the current role shows the left
				// half, the others the right half.
				Painter.paintRegion(img, finalX, roleY + offsetY, roleOrder[drawOrder] == role ? 0 : roleDrawer.getFrameWidth(roleIcon[roleOrder[drawOrder]]) / 2, 0, roleDrawer.getFrameWidth(roleIcon[roleOrder[drawOrder]]) / 2, roleDrawer.getFrameHeight(roleIcon[roleOrder[drawOrder]]), 6);
			}
		}
		// After switchFrames frames the switch completes: roleIndex advances by switchStep with
		// wrap, and the slots are rotated.
		if (active) {
			switchFrame++;
			if (switchFrame >= switchFrames) {
				switching = false;
				roleIndex += switchStep;
				if (roleIndex > 2) {
					roleIndex -= 3;
				}
				setRoleOrder(roleIndex);
			}
		}
		// Key 109 switches role only in action 0, in move mode 0, and when no switch is under way.
		// It looks up to two indexes ahead for an owned role and sets the player's role from
		// roleTypes at once; roleIndex changes only when the animation ends.
		if (Screen.keyCode == 109 && !switching && player.isAction(0) && player.getMoveMode() == 0) {
			switchFrame = 0;
			switching = true;
			switchStep = 1;
			int next = Screen.cycleUp(roleIndex, 3, true);
			boolean found = false;
			do {
				if (world.ownedRoles[next] != 0) {
					player.setRole(roleTypes[next]);
					found = true;
					break;
				}
				next = Screen.cycleUp(next, 3, true);
				switchStep++;
			} while (switchStep <= 2);
			if (!found) {
				switching = false;
				System.out.println("Không thể đổi nhân vật!!!");
			}
		}
		hud.setFrame(18);
		if (state == 1) {
			hud.drawAt(5, 235, 36);
		}
		if (state == 3) {
			Drawer menuDrawer = Gfx.drawer(0);
			// On the slide-out, button i sits 65 * i px in from the edge minus its share of
			// menuAnim, so the buttons gather at the right edge; none are drawn from menuAnim 9.
			if (menuExiting) {
				menuDrawer.setAlpha(2, (byte) -1, 50);
				if (menuAnim < 9) {
					menuDrawer.drawAt(320, 240, 40);
				}
				menuDrawer.setFrame(3);
				if (menuAnim < 9) {
					for (int i = 0; i < 5; i++) {
						int offset = i * 65 - i * menuAnim * 65 / 10;
						menuDrawer.setFrame(3);
						menuDrawer.drawAt(320 - 15 - offset, 240, 40);
						menuDrawer.setFrame(17 - (i << 1));
						menuDrawer.drawAt(320 - 15 - 18 - offset + 2, 226, 3);
					}
				}
				// menuAnim gains 2 per frame up to 10, so the slide-out requests state 1 on its
				// sixth frame, after the values 2, 4, 6, 8, 10, 11.
				menuAnim++;
				if (menuAnim < 10) {
					menuAnim++;
				} else {
					setNextState(1);
				}
			} else {
				menuDrawer.setAlpha(2, (byte) -1, 50);
				menuDrawer.drawAt(320, 240, 40);
				for (int i = 0; i < 5; i++) {
					// Button i slides left from the right edge to 65 * i px, and shows highlight
					// frame 4 only after menuReady.
					int drawOffsetX = i * menuAnim * 65 / 10;
					if (drawOffsetX > i * 65) {
						drawOffsetX = i * 65;
					}
					if (i == menuIndex && menuReady) {
						menuDrawer.setFrame(4);
					} else {
						menuDrawer.setFrame(3);
					}
					menuDrawer.drawAt(320 - 15 - drawOffsetX, 240, 40);
					menuDrawer.setFrame(17 - (i << 1) + (i == menuIndex ? -1 : 0));
					menuDrawer.drawAt(320 - 15 - 18 - drawOffsetX + 2, 226, 3);
					TextRenderer.drawText(menuLabels[i], 16512451, 5715467, 320 - 15 - 18 - drawOffsetX + 2, 210, 33);
					// While hints are enabled, the first entry shows a blinking label, on for four
					// frames and off for four.
					if (i == 0 && GameCanvas.frameCounter / 4 % 2 == 1 && HintManager.hintEnabled) {
						TextRenderer.drawText("Mới", 16711680, 16777215, 320 - 15 - 18 - drawOffsetX + 2, 236, 33);
					}
				}
				// Same count as the slide-out: menuReady is set on the sixth frame, when menuAnim
				// passes 10.
				menuAnim++;
				if (menuAnim < 10) {
					menuAnim++;
				} else {
					menuReady = true;
				}
			}
		}
		hud.setFrame(18);
		hud.drawAt(320, 235, 40, 4);
		Drawer scoreDrawer = Gfx.drawer(1);
		scoreDrawer.setFrame(4);
		scoreDrawer.drawAt(270, 10, 20);
		scoreDrawer.setFrame(32);
		GameCanvas.drawNumber(scoreDrawer.image, 293, 15, score, 20, 10);
		Drawer hintDrawer = Gfx.drawer(2);
		int hintY = hudY + 24 + 21;
		// Role index 0 draws the icon at x 77 with alpha 100 when there are no coins or shots are
		// cooling down. The coin count moves 5 px left once it has two digits, and clampStats caps
		// it at 99.
		if (roleIndex == 0) {
			hintDrawer.setFrame(7);
			if (skillFlags[2] == 1) {
				hintDrawer.drawAt(106, hintY, 3);
			}
			hintDrawer.setAlpha(8, coins <= 0 || Player.shotCooldown > 0 ? (byte) 100 : (byte) -1);
			hintDrawer.drawAt(77, hintY, 3);
			hintDrawer = Gfx.drawer(1);
			hintDrawer.setFrame(32);
			GameCanvas.drawNumber(hintDrawer.image, coins < 10 ? 80 : 75, hintY, coins, 20, 10);
		}
		if (roleIndex == 1) {
			hintDrawer.setFrame(4);
			if (playerFlags[0] == 1) {
				hintDrawer.drawAt(77, hintY, 3);
			}
			hintDrawer.setFrame(16);
			if (playerFlags[1] == 1) {
				hintDrawer.drawAt(106, hintY, 3);
			}
		}
		if (Player.chargeEffect != null && !Player.chargeEffect.isFinished()) {
			// The charge effect sits after the last heart, at 17 px per started heart. Health 5
			// (three hearts) places it at 99 + 51 - 25 = 125.
			Player.chargeEffect.draw(99 + 17 * (health / 2 + (health % 2 == 1 ? 1 : 0)) - 25, hudY + 6, 20, 0, -1);
			Player.chargeEffect.nextFrame();
		}
		if (Battle.effect != null && !Battle.effect.isFinished()) {
			Battle.effect.draw(Battle.effectX, Battle.effectY, 20, 0, -1);
			Battle.effect.nextFrame();
		}
	}

	/**
	 * Rotates the slots so that slot 0 holds role, slot 1 the next index and slot 2 the one after.
	 * Any other value leaves roleOrder unchanged.
	 */
	private void setRoleOrder(int role) {
		switch (role) {
			case 0 -> roleOrder = new int[]{0, 1, 2};
			case 1 -> roleOrder = new int[]{1, 2, 0};
			case 2 -> roleOrder = new int[]{2, 0, 1};
		}
	}
}
