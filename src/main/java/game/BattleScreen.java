/*
 * Runs a two-team cheering battle and paints several menu panels: the main and pause lists, the
 * item shop, the character sheet, the status page, the village page and a 3x3 stone grid.
 * paintBattle is called once per frame. It draws the scene, then either replays a scripted action
 * set by setPendingAction or steps a phase machine driven by phase, turnTimer and subPhase.
 * Results leave through static state: turnResult, the GameController counters, and a message queue
 * that flushMessage hands to Dialog one entry per call. The panels share textLines, scrollOffset
 * and scrollTicks for self-scrolling text and share the frame helpers drawPanel, drawBarFrame,
 * drawTitleBox and drawProgressBar. drawMenuCell draws the cells of the Menu objects this class
 * creates with itself as listener.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.engine.anim.effect.Effect;
import engine.core.draw.Painter;
import engine.core.image.Drawer;
import engine.core.input.Input;
import lib.engine.menu.Listener;
import lib.engine.menu.Menu;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.ui.TextRenderer;
import lib.engine.util.Random;
import engine.core.game.actor.Assets;
import engine.core.game.actor.Battle;
import lib.engine.world.combat.Team;
import engine.world.entity.Sprite;

public final class BattleScreen implements Listener {
    private GameController game;
    /**
     * Shop grid menu. paintShop creates it on its first call and reuses it afterwards. It is never
     * put into menus, so closeMenus, notifyMenus and updateMenus do not reach it.
     */
    private Menu shopList;
    /**
     * Current list menu, replaced by initMenu or openPauseMenu. pollKey, handleItemMenu and
     * drawMenuCell cases 3, 7 and 8 read its selection, row count and scroll state, so one of the
     * builders must run before those are used.
     */
    private Menu menu;
    /**
     * Menus visited by closeMenus, notifyMenus and updateMenus. Both builders set it to a
     * one-element array holding menu, and closeMenus sets it back to null.
     */
    private Menu[] menus;
    /**
     * Left side of the battle, whose stats are drawn in the left box. startBattle, startSkirmish
     * or resetBattleTeam sets it, and paintBattle and paintStatus assume it is set.
     */
    Team playerTeam;
    Team enemyTeam;
    /**
     * Battle outcome read from outside. startBattle, startSkirmish and a confirmed exit dialog set
     * it to 0. A player victory in subPhase 2 sets it to 1.
     */
    public static int turnResult = 0;
    /**
     * Scripted action waiting to play: -1 means none, 1 means the player team enters state
     * actionValue, and 2 means the enemy team does. paintBattle puts it back to -1 once the action
     * has been sent and both teams are idle again.
     */
    private int pendingAction = -1;
    private int actionValue;
    /**
     * Set once actionValue has been handed to the acting team. This keeps the state from being set
     * again on later frames, and it lets the idle check tell a finished action from one that has
     * not started.
     */
    private boolean actionSent = false;
    /**
     * First-in, first-out list of dialog texts. It is created on the first queueMessage and
     * drained from the front by flushMessage.
     */
    private static Vector messageQueue;
    /**
     * Boss background, loaded from world sprite 103 on the first kind 4 frame. It is kept
     * afterwards and reused by later boss battles.
     */
    Sprite cachedSprite;
    /**
     * Frames since the current phase began. setPhase and initTargets reset it to 0. It does not
     * advance while HintManager.pendingExit is set, which pauses every timed phase.
     */
    private int turnTimer = 0;
    /**
     * Battle phase: 0 is cheer input, 1 is the finisher choice, 2 plays the cheer result, 3 is the
     * skill exchange stepped by subPhase, and 4 means the battle is over and input is frozen.
     */
    private int phase = 0;
    /**
     * Symbols the player must key in phase 0. They are kept distinct within one round.
     */
    private int[] targetIds;
    /**
     * Runs parallel to targetIds. 0 means not yet hit. A correct key sets 2, and every later frame
     * adds 1. drawIconCell receives the value halved, so values 2 to 5 show the two hit frames and
     * 6 or more hides the cell.
     */
    private int[] targetHp;
    private Effect effect;
    /**
     * True when every target was hit in the last cheer round. It sets the player's point change
     * and sound, and it shows the success text during phase 2.
     */
    private boolean playerHit;
    /**
     * Result of the enemy's cheer, rolled each round against its cheer chance out of 100.
     */
    private boolean enemyHit;
    /**
     * Set when the player uses the finisher key in phase 1. setPhase(1) clears it together with
     * enemySkillUsed.
     */
    private boolean skillUsed;
    private boolean enemySkillUsed;
    /**
     * Step of the phase 3 exchange, reset to 0 by setPhase(3). The player's skill runs through
     * steps 0, 1 and 2. The enemy's skill runs through 3, 7, 4 and 5. Step 6 starts a new cheer
     * round.
     */
    private int subPhase = 0;
    // Key codes of the cheer keys; a symbol id is its index in this table
    private int[] cheerKeys = {109, 114, 116, 121, 102, 103, 104, 118, 98, 110};
    /**
     * Row values for the main list. Each value picks a label strip in drawMenuCell case 7, and
     * pollKey returns it when the row is confirmed. iconsAlt has one more row than iconsNormal.
     */
    private static int[] iconsNormal;
    private static int[] iconsAlt;
    private static int[] activeIcons;
    /**
     * Maps each pause-menu row to an index into itemNames. Row 0 shows itemNames[4] and row 3
     * shows itemNames[8].
     */
    private static int[] labelIndexes;
    private static String[] itemNames;
    /**
     * Set in the static block to the same array object as labelIndexes. The values that
     * handleItemMenu acts on and the label strips that drawMenuCell case 3 reads therefore come
     * from one table.
     */
    private static int[] itemKinds;
    private String[] commandNames = {"Sinh mệnh", "Phép thuật", "Tấn công", "Phòng thủ", "Né tránh"};
    /**
     * True while the stone grid takes input. paintGrid then darkens the screen and draws the
     * cursor and selection marks instead of the bottom prompt frame.
     */
    public boolean gridActive = false;
    /**
     * The nine grid slots in row order, null when empty. It is static, so the layout persists
     * across instances together with cardCount, the number of filled slots.
     */
    public static Card[] cards;
    public static int cardCount;
    // Drawing transform for each stone rotation
    private static final int[] rotationTransforms;
    /**
     * Stone ids already given out, stored as decimal strings. Vector.contains compares with
     * equals, so the lookup id + "" finds them. It is built on the first addCard.
     */
    private Vector usedNumbers;
    /**
     * Grid slot from 0 to 8 under the cursor. gridSelected holds the slot picked on the grid, or
     * -1 when none is picked.
     */
    public int gridCursor = 0;
    public int gridSelected = -1;
    /**
     * Status text resource, loaded on the first paintStatus. If the load fails it stays an empty
     * TextRenderer.
     */
    private TextRenderer textBox;
    private String[] menuNames = {"Nhiệm vụ", "Nhân vật", "Cài đặt", "Phiến đá", "Trợ giúp", "Giới thiệu", "Bọ cánh cứng", "Cửa hàng", "Bảo bối"};
    /**
     * Character panel row from 0 to 2. Together with selectedCol, also 0 to 2, it picks help field
     * row*3+col. inCommandRow decides whether left and right keys move the row or the column.
     */
    private int selectedRow;
    private int selectedCol;
    private boolean inCommandRow = true;
    private TextRenderer helpText;
    /**
     * Help field 6, wrapped at 180 px with | as separator. It is shown in place of the icons when
     * selectedRow is 2.
     */
    private String[] helpLines;
    /**
     * Clip width for textLines. Each loader sets it to its own wrap width: 180 for character help,
     * 240 for village text and 175 for shop entries.
     */
    private int textWidth;
    /**
     * Price of each shop entry. It is sized to the number of entries in the shop resource, and
     * buildShop fills in an entry's price when that entry is shown.
     */
    private int[] itemPrices;
    /**
     * Wrapped text shared by the village, character and shop panels. Whichever loader ran last
     * decides what all three panels show.
     */
    private String[] textLines;
    /**
     * Vertical pixel offset of the scrolling text. scrollTicks counts painted frames, so scrolling
     * only begins once 20 frames have passed since a loader reset both values.
     */
    private int scrollOffset = 0;
    private int scrollTicks = 0;
    /**
     * Shop slot from 0 to 7 in a grid four wide, so slot = row*4 + column. paintShop clamps it
     * after every key.
     */
    private int shopIndex = 0;
    /**
     * Drawer 2 frame shown for each shop slot, indexed by slot. For example, slot 3 shows frame 6.
     */
    private int[] iconSprites = {12, 8, 11, 6, 9, 10, 2, 0};
    private TextRenderer shopText;

    static {
        iconsNormal = new int[]{0, 3, 5, 4, 7};
        iconsAlt = new int[]{1, 0, 3, 5, 4, 7};
        // activeIcons starts with the normal table. initMenu switches it when Shop.hasData()
        // says so.
        activeIcons = iconsNormal;
        labelIndexes = new int[]{4, 6, 7, 8};
        itemNames = new String[]{"Hồi sinh tại chỗ", "Gói Quà Lớn Game", "Mua xu vàng", "Lưu", "Tiếp tục chơi", "Cộng đồng QQ", "Cài đặt", "Trợ giúp", "Về menu chính"};
        // itemKinds shares labelIndexes, so changing one array changes the other.
        itemKinds = labelIndexes;
        rotationTransforms = new int[]{0, 5, 3, 6};
    }

    public BattleScreen(GameController game) {
        this.game = game;
    }

    /**
     * Sets up a story battle. A stored revive item is spent first, so useItem(0) raises
     * GameController.hitCount to 3 before Team.createTeam reads it. Enemy kind 4 builds a boss
     * team and spreads the sides further apart (55 and 265 instead of 115 and 205). The enemy's
     * level follows the new player team.
     */
    public final void startBattle(int enemyKind) {
        if (GameController.inventory[0] > 0) {
            this.useItem(0);
        }

        this.playerTeam = enemyKind == 4 ? Team.createBossTeam(GameController.gameSpeed, GameController.bonusCount, GameController.hitCount) : Team.createTeam(GameController.gameSpeed, GameController.bonusCount, GameController.hitCount);
        this.enemyTeam = Team.createEnemy((byte) enemyKind, this.playerTeam.getLevel());
        this.playerTeam.setX(enemyKind == 4 ? 55 : 115);
        this.playerTeam.setY(85);
        this.enemyTeam.setX(enemyKind == 4 ? 265 : 205);
        this.enemyTeam.setY(enemyKind == 4 ? 75 : 85);
        this.initTargets();
        this.playerTeam.setFacing(1);
        this.enemyTeam.setFacing(2);
        // Each battle gets a fresh effect from sheet 0. phase 2 restarts it from frame 0 every
        // time it plays.
        this.effect = Assets.effectFactory.create(Assets.effectSheets[0], Assets.effectFrames[0]);
        // Mode 4 makes paintBattle drop Battle.pendingTarget on every frame of the phase logic.
        Battle.setMode(4);
        turnResult = 0;
    }

    /**
     * Sets up a battle between two enemy templates, both at level 1 and 170 px apart. Unlike
     * startBattle it spends no item and does not change Battle's mode.
     */
    public final void startSkirmish(int playerKind, int enemyKind) {
        this.playerTeam = Team.createEnemy((byte) playerKind, 1);
        this.enemyTeam = Team.createEnemy((byte) enemyKind, 1);
        this.playerTeam.setFacing(1);
        this.enemyTeam.setFacing(2);
        this.playerTeam.setX(75);
        this.playerTeam.setY(85);
        this.enemyTeam.setX(245);
        this.enemyTeam.setY(85);
        this.initTargets();
        this.effect = Assets.effectFactory.create(Assets.effectSheets[0], Assets.effectFrames[0]);
        turnResult = 0;
    }

    /**
     * Queues one scripted action for the next frames of paintBattle. Clearing actionSent lets that
     * action be delivered once. A call before the previous action finished replaces it.
     */
    public final void setPendingAction(int action, int value) {
        this.pendingAction = action;
        this.actionValue = value;
        this.actionSent = false;
    }

    /**
     * Shows at most one queued text per call, and only when no script is running and no dialog is
     * open. Calling it every frame therefore shows the queue as one dialog after another. For
     * example, a win with a level up queues two texts, and the second appears once the first
     * dialog has closed.
     */
    public static void flushMessage() {
        if (Input.isRunning()) {
            return;
        }

        if (Dialog.isOpen()) {
            return;
        }

        if (messageQueue == null) {
            return;
        }

        if (messageQueue.size() > 0) {
            Dialog.show((String) messageQueue.elementAt(0), -1);
            messageQueue.removeElementAt(0);
        }
    }

    /**
     * Appends a text to the queue, creating the queue if needed. Duplicate texts are kept.
     */
    public static void queueMessage(String message) {
        if (messageQueue == null) {
            messageQueue = new Vector();
        }

        messageQueue.addElement(message);
    }

    /**
     * Paints one battle frame and then advances it. It first draws the background, both stat
     * boxes, the portraits, the teams and the phase banner. A chain of early returns then decides
     * what owns the frame: a waiting script, a scripted battle, a visible script dialog, a
     * defeated team, the exit dialog, or an unfinished Battle animation. The phase logic runs only
     * when none of them applies.
     */
    public final void paintBattle() {
        Drawer background = Gfx.drawer(6);
        // Boss battles draw cached sprite 103 shifted 30 px up instead of the layered background
        // frames.
        if (this.enemyTeam.getKind() == 4) {
            if (this.cachedSprite == null) {
                this.cachedSprite = this.game.world.loadSprite(103);
            }

            Screen.setImage(this.cachedSprite.getImage());
            this.cachedSprite.draw(0, -30, 0, 0, this.cachedSprite.getWidth(), this.cachedSprite.getHeight());
        } else {
            background.setFrame(1);
            background.drawAt(160, 120, 3);
            background.setFrame(6);
            background.drawAt(-28, -23, 20);
            background.setFrame(7);
            background.drawAt(268, -69, 20);
            Drawer ground;
            (ground = Gfx.drawer(8)).setFrame(2);
            ground.drawAt(160, 130, 33);
        }

        drawBarFrame(43, 120, 234, 115);
        // More than five slots need a second row of icons. Both boxes then grow from 46 to 69 px,
        // and the cheer row moves down two offsets instead of one.
        boolean twoRows = this.enemyTeam.getSize() > 5;
        drawTitleBox(45, 127, 113, twoRows ? 69 : 46);
        drawTitleBox(161, 127, 113, twoRows ? 69 : 46);
        TextRenderer.drawText("Thể lực", 9391884, 16777215, 55, 131, 20);
        TextRenderer.drawText("Cổ vũ", 9391884, 16777215, 55, 131 + Random.nextOffset(true, 5) * (twoRows ? 2 : 1), 20);
        Drawer icons;
        (icons = Gfx.drawer(1)).setFrame(3);
        int labelWidth = TextRenderer.textWidth("Thể lực", true);

        // Draws one 16 px icon per slot, starting right of the label. Every slot gets the empty
        // icon from source x 16, and slots below getFilled are overdrawn with the full icon from x
        // 0. Slots 5 and up wrap to a second row, so slot 6 sits in column 1.
        for (int slot = 0; slot < this.playerTeam.getSize(); slot++) {
            if (slot < 5) {
                Painter.paintRegion(icons.image, labelWidth + 55 + (slot << 4), 131, 16, 0, 16, 15, 20);
                if (slot < this.playerTeam.getFilled()) {
                    Painter.paintRegion(icons.image, labelWidth + 55 + (slot << 4), 131, 0, 0, 16, 15, 20);
                }
            } else {
                Painter.paintRegion(icons.image, labelWidth + 55 + (slot - 5 << 4), 131 + Random.nextOffset(true, 5), 16, 0, 16, 15, 20);
                if (slot < this.playerTeam.getFilled()) {
                    Painter.paintRegion(icons.image, labelWidth + 55 + (slot - 5 << 4), 131 + Random.nextOffset(true, 5), 0, 0, 16, 15, 20);
                }
            }
        }

        // Cheer meter at 8 px per point. Frame 1 is drawn dimmed at getMaxHp wide, then drawn
        // solid at getHp wide. With a maximum of 8 and 3 points this gives 64 px dimmed under 24
        // px solid.
        icons.setAlpha(1, (byte) 100);
        Painter.paintRegion(icons.image, labelWidth + 55, 131 + Random.nextOffset(true, 5) * (twoRows ? 2 : 1), 0, 0, 8 * this.playerTeam.getMaxHp(), 16, 20);
        icons.setFrame(1);
        Painter.paintRegion(icons.image, labelWidth + 55, 131 + Random.nextOffset(true, 5) * (twoRows ? 2 : 1), 0, 0, 8 * this.playerTeam.getHp(), 16, 20);
        TextRenderer.drawText("Thể lực", 9391884, 16777215, 170, 131, 20);
        TextRenderer.drawText("Cổ vũ", 9391884, 16777215, 170, 131 + Random.nextOffset(true, 5) * (twoRows ? 2 : 1), 20);
        icons.setFrame(3);

        // Enemy box, with the same layout as the player box 115 px further right.
        for (int slot = 0; slot < this.enemyTeam.getSize(); slot++) {
            if (slot < 5) {
                Painter.paintRegion(icons.image, labelWidth + 170 + (slot << 4), 131, 16, 0, 16, 15, 20);
                if (slot < this.enemyTeam.getFilled()) {
                    Painter.paintRegion(icons.image, labelWidth + 170 + (slot << 4), 131, 0, 0, 16, 15, 20);
                }
            } else {
                Painter.paintRegion(icons.image, labelWidth + 170 + (slot - 5 << 4), 131 + Random.nextOffset(true, 5), 16, 0, 16, 15, 20);
                if (slot < this.enemyTeam.getFilled()) {
                    Painter.paintRegion(icons.image, labelWidth + 170 + (slot - 5 << 4), 131 + Random.nextOffset(true, 5), 0, 0, 16, 15, 20);
                }
            }
        }

        icons.setAlpha(1, (byte) 100);
        Painter.paintRegion(icons.image, labelWidth + 170, 131 + Random.nextOffset(true, 5) * (twoRows ? 2 : 1), 0, 0, 8 * this.enemyTeam.getMaxHp(), 16, 20);
        icons.setFrame(1);
        Painter.paintRegion(icons.image, labelWidth + 170, 131 + Random.nextOffset(true, 5) * (twoRows ? 2 : 1), 0, 0, 8 * this.enemyTeam.getHp(), 16, 20);
        icons.setFrame(55);
        Drawer portraits = Gfx.drawer(9);
        // While a script runs, portraits come from the script instead of the teams. A
        // visible dialog overrides one side either way.
        if (Input.isRunning() && ScriptRunner.battleStarted) {
            int leftFrame = ScriptRunner.isDialogVisible() && !ScriptRunner.isDialogFlipped() ? ScriptRunner.getDialogIndex() : ScriptRunner.leftPortrait;
            int rightFrame = ScriptRunner.isDialogVisible() && ScriptRunner.isDialogFlipped() ? ScriptRunner.getDialogIndex() : ScriptRunner.rightPortrait;
            portraits.setFrame(leftFrame);
            portraits.drawAt(48, 240, 36);
            portraits.setFrame(rightFrame);
            portraits.drawAt(265 + (this.enemyTeam.getKind() == 4 ? 3 : 0), 240, 40, 2);
        } else {
            int leftFrame = ScriptRunner.isDialogVisible() && !ScriptRunner.isDialogFlipped() ? ScriptRunner.getDialogIndex() : this.playerTeam.getPortrait();
            int rightFrame = ScriptRunner.isDialogVisible() && ScriptRunner.isDialogFlipped() ? ScriptRunner.getDialogIndex() : this.enemyTeam.getPortrait();
            portraits.setFrame(leftFrame);
            portraits.drawAt(48, 240, 36);
            portraits.setFrame(rightFrame);
            portraits.drawAt(265 + (this.enemyTeam.getKind() == 4 ? 3 : 0), 240, 40, 2);
        }

        // Team animations advance only while no dialog is open.
        this.playerTeam.draw(0, 0, !Dialog.isOpen());
        this.enemyTeam.draw(0, 0, !Dialog.isOpen());
        Drawer banner = Gfx.drawer(8);
        String bannerText = "";
        // The phase 0 and 1 banners slide in over 5 frames, hold until frame 20, and slide back by
        // frame 25. With a width of 105, turnTimer 2 gives x 42, turnTimer 10 gives 105, turnTimer
        // 22 gives 105 - 2*105/5 = 63, and 25 or more gives 0. Without the banner image, the text
        // and its width plus 5 are used the same way.
        switch (this.phase) {
            case 0: {
                banner.setFrame(9);
                int bannerWidth;
                if (banner.image == null) {
                    bannerText = "Giai đoạn cổ vũ";
                    bannerWidth = TextRenderer.stringWidth("Giai đoạn cổ vũ") + 5;
                } else {
                    bannerWidth = banner.getFrameWidth(9) + 5;
                }
                int bannerX = this.turnTimer < 5 ? bannerWidth * this.turnTimer / 5
                        : this.turnTimer < 20 ? bannerWidth : this.turnTimer < 25 ? bannerWidth - (-20 + this.turnTimer) * bannerWidth / 5 : 0;
                if (banner.image != null) {
                    banner.drawAt(bannerX, 5, 24);
                    break;
                }
                TextRenderer.drawShadowText(bannerText, 16759282, 7930113, bannerX, 0, 20);
                break;
            }
            case 1: {
                banner.setFrame(10);
                int bannerWidth;
                if (banner.image == null) {
                    bannerText = "Giai đoạn tuyệt sát";
                    bannerWidth = TextRenderer.stringWidth("Giai đoạn tuyệt sát") + 5;
                } else {
                    bannerWidth = banner.getFrameWidth(10) + 5;
                }
                int bannerX = this.turnTimer < 5 ? bannerWidth * this.turnTimer / 5
                        : this.turnTimer < 20 ? bannerWidth : this.turnTimer < 25 ? bannerWidth - (-20 + this.turnTimer) * bannerWidth / 5 : 0;
                if (banner.image != null) {
                    banner.drawAt(bannerX, 5, 24);
                    break;
                }
                TextRenderer.drawShadowText(bannerText, 16759282, 7930113, bannerX, 0, 20);
                break;
            }
            default:
                break;
        }

        // All drawing is done at this point. A waiting script freezes every state change below.
        if (ScriptRunner.isWaiting()) {
            return;
        }

        // In a scripted battle the script decides every action and the phase machine below is
        // skipped.
        if (Input.isRunning() && ScriptRunner.battleStarted) {
            // The completion check comes first. Once the action has been sent and both teams are
            // back in state 0, the script resumes and the slot clears.
            if (this.pendingAction > 0) {
                if (this.enemyTeam.getState() == 0 && this.playerTeam.getState() == 0 && this.actionSent) {
                    Input.resume();
                    this.pendingAction = -1;
                } else if (this.pendingAction == 1) {
                    // The player acts only once the enemy is idle. When the player reaches its
                    // ready point, the enemy reacts with state 6 if the player is in state 4, and
                    // with 5 otherwise. Action 2 mirrors this, with the player always reacting
                    // with 5.
                    if (this.enemyTeam.getState() == 0 && !this.actionSent) {
                        this.playerTeam.setState(this.actionValue);
                        this.actionSent = true;
                    }

                    if (this.playerTeam.isReady()) {
                        this.enemyTeam.setState(this.playerTeam.getState() == 4 ? 6 : 5);
                    }
                } else if (this.pendingAction == 2 && this.playerTeam.getState() == 0) {
                    if (!this.actionSent) {
                        this.enemyTeam.setState(this.actionValue);
                        this.actionSent = true;
                    }

                    if (this.enemyTeam.isReady()) {
                        this.playerTeam.setState(5);
                    }
                }
            }

            this.playerTeam.update();
            this.enemyTeam.update();
            return;
        }

        if (ScriptRunner.isDialogVisible()) {
            return;
        }

        // A defeated team takes the key code itself, and no battle logic runs on that frame.
        if (this.playerTeam.isDefeated()) {
            this.playerTeam.act(Screen.keyCode);
            return;
        }

        if (this.enemyTeam.isDefeated()) {
            this.enemyTeam.act(Screen.keyCode);
            return;
        }

        // While the exit dialog is open it takes the frame. Confirming resets turnResult to 0 and
        // resumes the waiting script.
        if (Dialog.isOpen()) {
            if (Dialog.isConfirmed()) {
                turnResult = 0;
                Input.resume();
                Dialog.dismiss();
                Dialog.close();
            }

            if (Dialog.isDeclined()) {
                Dialog.dismiss();
                Dialog.close();
            }
            return;
        }

        // Battle's own animation has to finish before any target, hint or phase logic runs.
        if (!Battle.isAnimationDone()) {
            return;
        }

        // Mode 4 discards any pending target each frame. Otherwise, in phase 4 a confirm key
        // resumes the waiting script.
        if (Battle.mode == 4) {
            Battle.pendingTarget = null;
        } else if (this.phase == 4 && (Screen.keyCode == 103 || Screen.keyCode == -5)) {
            Input.resume();
        }

        switch (this.phase) {
            case 0: {
                // Targets are 44 px apart and centred on the player. Three targets with the player
                // at x 115 start at 115 - 44 = 71, giving 71, 115 and 159. They rise 3 px per
                // frame. While the hint overlay is up they are drawn further down, above the
                // overlay instead.
                int startX = this.playerTeam.getX() - 22 * (this.targetIds.length - 1);
                if (!HintManager.pendingExit) {
                    for (int target = 0; target < this.targetIds.length; target++) {
                        drawIconCell(startX + target * 44, this.playerTeam.getY() - 20 - this.turnTimer * 3, this.targetIds[target], this.targetHp[target] / 2);
                    }
                }
                break;
            }
            case 1:
                // Finisher prompt, shown with 3 or more points while the finisher is still unused
                // this round. The key hint flips every 2 frames, and one heart icon is drawn per
                // point along the left edge.
                if (this.playerTeam.getHp() >= 3 && !this.skillUsed) {
                    int cheers = this.playerTeam.getHp();
                    Drawer hint;
                    (hint = Gfx.drawer(8)).setFrame(4 + GameCanvas.frameCounter / 2 % 2);
                    hint.drawAt(23, 80, 3);
                    hint.setFrame(1);
                    GameCanvas.drawNumberWithAlpha(hint.image, 23, 80, 0, 3, 10);
                    if (GameCanvas.frameCounter / 2 % 2 == 1) {
                        hint.setFrame(8);
                        hint.drawAt(23, 80, 3);
                    }

                    hint.setFrame(0);
                    if (this.playerTeam.getHp() >= 3) {
                        hint.drawAt(this.playerTeam.getX(), this.playerTeam.getY() - 30 - GameCanvas.currentWaveOffset(), 33);
                    }

                    Drawer hearts;
                    (hearts = Gfx.drawer(1)).setFrame(3);
                    for (int heart = 0; heart < cheers; heart++) {
                        Painter.paintRegion(hearts.image, 0 + (heart << 4), 103 + GameCanvas.currentWaveOffset(), 0, 0, 16, 15, 20);
                    }
                }

                // Marks the enemy once it has enough points for its own finisher.
                if (this.enemyTeam.getHp() >= 3) {
                    Drawer mark;
                    (mark = Gfx.drawer(8)).setFrame(0);
                    mark.drawAt(this.enemyTeam.getX(), this.enemyTeam.getY() - 30 - GameCanvas.currentWaveOffset(), 33);
                }
                break;
            case 2:
                // The shared effect plays over each side whose cheer succeeded, and one frame is
                // added per painted frame until it ends. The +1 labels sit under the matching stat
                // box.
                if (this.playerHit) {
                    if (!this.effect.isFinished()) {
                        this.effect.draw(this.playerTeam.getX(), this.playerTeam.getY(), 20, 0, -1);
                    }

                    TextRenderer.drawText("Cổ vũ thành công!", 16512451, 5715467, this.playerTeam.getX(), this.playerTeam.getY() + 8 + GameCanvas.currentWaveOffset(), 17);
                    TextRenderer.drawText("+1", 16512451, 5715467, 150, 131 + GameCanvas.currentWaveOffset() + 24 + Random.nextOffset(true, 5) * (twoRows ? 1 : 0), 17);
                }

                if (this.enemyHit) {
                    if (!this.effect.isFinished()) {
                        this.effect.draw(this.enemyTeam.getX(), this.enemyTeam.getY(), 20, 2, -1);
                    }

                    TextRenderer.drawText("Cổ vũ thành công!", 16512451, 5715467, this.enemyTeam.getX(), this.enemyTeam.getY() + 8 + GameCanvas.currentWaveOffset(), 17);
                    TextRenderer.drawText("+1", 16512451, 5715467, 270, 131 + GameCanvas.currentWaveOffset() + 24 + Random.nextOffset(true, 5) * (twoRows ? 1 : 0), 17);
                }

                if (!this.effect.isFinished()) {
                    this.effect.nextFrame();
                }
                break;
            default:
                break;
        }

        // Hint overlay: it darkens the whole 320x240 screen at alpha 50, then redraws the targets
        // on top so they stay visible around HintManager.render.
        if (HintManager.pendingExit) {
            Painter.fillRect(0, 0, 320, 240, 0, 50);
            int startX = this.playerTeam.getX() - 22 * (this.targetIds.length - 1);

            for (int target = 0; target < this.targetIds.length; target++) {
                drawIconCell(startX + target * 44, this.playerTeam.getY() - 20 - this.turnTimer * 3, this.targetIds[target], this.targetHp[target] / 2);
            }

            HintManager.render(startX, this.playerTeam.getY() - 20 - this.turnTimer * 3, this.game);
        }

        // The exit key opens the confirm dialog unless the battle is over. The answer is read by
        // the Dialog.isOpen branch above on later frames.
        if (Screen.keyCode == -7 && this.phase != 4) {
            Dialog.show("Xác nhận thoát trận đấu bỏ?", "Có", "Không");
            return;
        }

        if (this.phase != 4) {
            Drawer backButton;
            (backButton = Gfx.drawer(1)).setFrame(15);
            Painter.paintRegion(backButton.image, 320, 238, 30, 0, 30, 30, 40);
        }

        // turnTimer advances only while no hint is pending. On frame 10 of phase 0,
        // HintManager.update is called once, which can start a hint.
        if (!HintManager.pendingExit) {
            ++this.turnTimer;
            if (this.phase == 0 && this.turnTimer == 10) {
                HintManager.update(10, this.game);
            }
        } else if (this.phase == 0) {
            this.playerHit = true;

            for (int target = 0; target < this.targetHp.length; target++) {
                if (this.targetHp[target] == 0) {
                    this.playerHit = false;
                    break;
                }
            }

            if (this.playerHit) {
                HintManager.pendingExit = false;
                HintManager.setStep(-1);
            }
        }

        if (this.phase != 4) {
            if (this.phase == 0) {
                // The symbol id is the key's position in cheerKeys, or -1 for any other key.
                // Target symbols come from Screen.randomInt(1, 9), so -1 never matches and index 0
                // is not used by this matching.
                int pressedSymbol = indexOfValue(this.cheerKeys, Screen.keyCode);

                for (int target = 0; target < this.targetIds.length; target++) {
                    // Hit targets keep counting up so their hit frames play and then vanish. A hit
                    // needs the matching symbol on an unhit target, so pressing the same key again
                    // does nothing.
                    if (this.targetHp[target] > 1) {
                        ++this.targetHp[target];
                    }

                    if (this.targetIds[target] == pressedSymbol && this.targetHp[target] == 0) {
                        this.targetHp[target] = 2;
                    }
                }
            } else if (this.phase == 1 && Screen.keyCode == 109 && this.playerTeam.getHp() >= 3 && !this.skillUsed) {
                this.skillUsed = true;
                this.playerTeam.startAction(1);
            }

            // The skill exchange is stepped by subPhase rather than the timer. Each step waits on
            // team state: isReady marks when the defender must react, and state 0 marks an idle
            // team. After the player's skill, the enemy's skill follows when enemySkillUsed is
            // set.
            if (this.phase == 3) {
                switch (this.subPhase) {
                    case 0:
                        if (this.skillUsed) {
                            this.playerTeam.triggerSkill();
                            this.subPhase = 1;
                            break;
                        }
                        this.subPhase = 3;
                        break;
                    case 1:
                        if (this.playerTeam.isReady()) {
                            this.enemyTeam.setTarget(this.playerTeam.getTarget());
                            this.enemyTeam.setState(this.playerTeam.getState() == 4 ? 6 : 5);
                            this.subPhase = 2;
                        }
                        break;
                    case 2:
                        if (this.enemyTeam.getState() == 0) {
                            // If the enemy still has filled slots after being hit, it plays action
                            // 2 and the exchange moves on. With none left the player wins: the
                            // player plays action 3, the enemy is marked done, and the phase
                            // becomes 4 with Battle mode 1 and village progress set.
                            if (this.enemyTeam.getFilled() > 0) {
                                this.subPhase = 3;
                                this.enemyTeam.startAction(2);
                                break;
                            }
                            this.playerTeam.startAction(3);
                            this.enemyTeam.setDone(true);
                            this.setPhase(4);
                            Battle.setMode(1);
                            Village.setProgress(0);
                            if (this.enemyTeam.getKind() == 1) {
                                Village.setProgress(5);
                            }

                            // Win rewards apply below level 8: the level bonus goes into
                            // bonusCount and the kind bonus into score. At 100 or more the level
                            // rises and bonusCount restarts at 0, so any excess is dropped; for
                            // example 95 + 10 means one level up and a count of 0. From level 8
                            // on, only the gold message is queued, and none at all when levelIndex
                            // is 11.
                            turnResult = 1;
                            if (GameController.gameSpeed < 8) {
                                GameController.bonusCount += this.enemyTeam.getLevelBonus();
                                GameController.setScore(GameController.score + this.enemyTeam.getKindBonus());
                                queueMessage("Đấu thắng! Nhận vàng +" + this.enemyTeam.getKindBonus() + ", kinh nghiệm bọ +" + this.enemyTeam.getLevelBonus() + "!");
                                if (GameController.bonusCount >= 100) {
                                    ++GameController.gameSpeed;
                                    GameController.bonusCount = 0;
                                    queueMessage("Oa! Bọ cánh cứng đã lên cấp " + GameController.gameSpeed + " rồi!");
                                    return;
                                }
                            } else if (GameController.levelIndex != 11) {
                                queueMessage("Đấu thắng! Nhận vàng +" + this.enemyTeam.getKindBonus());
                            }
                            return;
                        }
                        break;
                    // The enemy's turn starts only if enemySkillUsed was set in phase 1. Otherwise
                    // the round ends through subPhase 6.
                    case 3:
                        if (this.enemySkillUsed) {
                            this.enemyTeam.startAction(1);
                            this.subPhase = 7;
                            break;
                        }
                        this.subPhase = 6;
                        break;
                    case 4:
                        if (this.enemyTeam.isReady()) {
                            this.playerTeam.setTarget(this.enemyTeam.getTarget());
                            this.playerTeam.setState(5);
                            this.subPhase = 5;
                        }
                        break;
                    case 5:
                        // Player defeat mirrors the enemy case: end actions, phase 4 and Battle
                        // mode 2. turnResult stays 0.
                        if (this.playerTeam.getState() == 0) {
                            if (this.playerTeam.getFilled() > 0) {
                                this.subPhase = 6;
                                this.playerTeam.startAction(2);
                                break;
                            }
                            this.enemyTeam.startAction(3);
                            this.playerTeam.setDone(true);
                            this.setPhase(4);
                            Battle.setMode(2);
                            return;
                        }
                        break;
                    case 6:
                        this.setPhase(0);
                        break;
                    case 7:
                        this.enemyTeam.triggerSkill();
                        this.subPhase = 4;
                        break;
                    default:
                        break;
                }
            }

            // Phase 2 lasts as long as the effect, and the turnTimer > 15 check below stretches it
            // to at least 16 frames. Phases 0 and 1 last 35 frames. Phase 3 is excluded here, and
            // phase 4 never reaches this point.
            int phaseLength = this.phase == 2 ? this.effect.getDuration() : 35;
            if (this.turnTimer > phaseLength && this.phase != 3) {
                switch (this.phase) {
                    case 0:
                        // Cheer result: every target has to be hit for +1 point, otherwise the
                        // player loses one. The enemy succeeds when a roll from 0 to 99 is below
                        // its chance, so a chance of 30 succeeds on 30 rolls in 100. If neither
                        // side succeeded there is nothing to animate, and phase 1 follows
                        // directly.
                        this.playerHit = true;

                        for (int target = 0; target < this.targetHp.length; target++) {
                            if (this.targetHp[target] == 0) {
                                this.playerHit = false;
                                break;
                            }
                        }

                        this.playerTeam.setHp(this.playerHit ? this.playerTeam.getHp() + 1 : this.playerTeam.getHp() - 1);
                        if (this.playerHit) {
                            Sound.play(19);
                        } else {
                            Sound.play(18);
                        }

                        this.enemyHit = Screen.randomInt(0, 99) < this.enemyTeam.getCheerChance();
                        this.enemyTeam.setHp(this.enemyHit ? this.enemyTeam.getHp() + 1 : this.enemyTeam.getHp() - 1);
                        this.setPhase(!this.playerHit && !this.enemyHit ? 1 : 2);
                        if (this.playerHit) {
                            this.playerTeam.startAction(0);
                        }

                        if (this.enemyHit) {
                            this.enemyTeam.startAction(0);
                        }
                        break;
                    case 1:
                        // Enemy finisher: an 80 percent chance at 3 or 4 points, certain at 5 or
                        // more, and never below 3. If neither side takes a finisher, a new cheer
                        // round starts instead of phase 3.
                        this.enemySkillUsed = this.enemyTeam.getHp() >= 3 && Screen.randomInt(0, 99) < 80;
                        if (this.enemyTeam.getHp() >= 5) {
                            this.enemySkillUsed = true;
                        }

                        this.setPhase(!this.skillUsed && !this.enemySkillUsed ? 0 : 3);
                        break;
                    case 2:
                        if (this.turnTimer > 15) {
                            // After the animation, phase 1 runs only if at least one side has the
                            // 3 points a finisher needs. Otherwise the next cheer round starts.
                            this.setPhase(this.enemyTeam.getHp() < 3 && this.playerTeam.getHp() < 3 ? 0 : 1);
                        }
                        break;
                    default:
                        break;
                }
            }

            this.playerTeam.update();
            this.enemyTeam.update();
        }
    }

    /**
     * Draws one target. state is targetHp/2: 0 shows waiting frame 3, 1 and 2 show hit frames 6
     * and 7, and anything above 2 draws nothing. The symbol is drawn as a number over the frame.
     */
    private static void drawIconCell(int x, int y, int symbol, int state) {
        Drawer cell = Gfx.drawer(8);
        if (state > 2) {
            return;
        }

        cell.setFrame(state == 0 ? 3 : (state == 1 ? 6 : 7));
        cell.drawAt(x, y, 3);
        cell.setFrame(1);
        GameCanvas.drawNumberWithAlpha(cell.image, x, y, symbol, 3, 10);
    }

    /**
     * Opening round of a battle: one target, with timer and phase reset. Later rounds get more
     * targets through setPhase(0).
     */
    private void initTargets() {
        this.turnTimer = 0;
        this.phase = 0;
        this.targetIds = new int[1];
        this.targetHp = new int[this.targetIds.length];

        for (int target = 0; target < this.targetIds.length; target++) {
            int symbol;
            // Draws again until the symbol is not already in targetIds, which keeps one round's
            // symbols distinct.
            for (symbol = Screen.randomInt(1, 9); containsValue(this.targetIds, symbol); symbol = Screen.randomInt(1, 9)) {
            }

            this.targetIds[target] = symbol;
        }
    }

    private static boolean containsValue(int[] values, int value) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the index of the first equal element, or -1 if none matches. Applied to cheerKeys,
     * it turns a key code into a symbol id.
     */
    public static int indexOfValue(int[] values, int value) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == value) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Enters a phase. It restarts turnTimer and does that phase's entry work, so the phase timers
     * always count from the switch.
     */
    private void setPhase(int phase) {
        this.turnTimer = 0;
        this.phase = phase;
        switch (this.phase) {
            case 0: {
                // Targets per round grow with points: up to 3 points give 1 target, 4 or 5 give 2,
                // 6 or 7 give 3, and 8 or more give 4. The new zero-filled targetHp marks every
                // target as unhit.
                int count = 1;
                if (this.playerTeam.getHp() > 3) {
                    if (this.playerTeam.getHp() < 6) {
                        count = 2;
                    } else if (this.playerTeam.getHp() < 8) {
                        count = 3;
                    } else {
                        count = 4;
                    }
                }

                this.targetIds = new int[count];
                this.targetHp = new int[count];

                for (int target = 0; target < this.targetIds.length; target++) {
                    int symbol;
                    for (symbol = Screen.randomInt(1, 9); containsValue(this.targetIds, symbol); symbol = Screen.randomInt(1, 9)) {
                    }

                    this.targetIds[target] = symbol;
                }
                return;
            }
            case 1:
                this.enemySkillUsed = false;
                this.skillUsed = false;
                return;
            case 2:
                // Restarts the shared effect so phase 2 plays it from the beginning.
                this.effect.frame = 0;
                return;
            case 3:
                this.subPhase = 0;
                break;
            case 4:
                // Both teams go idle for the end of the battle.
                this.playerTeam.setState(0);
                this.enemyTeam.setState(0);
                return;
            default:
                break;
        }
    }

    /**
     * Rebuilds the main list with one row per activeIcons entry, three visible at a time. It picks
     * the longer table when Shop.hasData() is true. The 7 is the same number as the drawMenuCell
     * case that draws activeIcons labels.
     */
    public final void initMenu() {
        activeIcons = Shop.hasData() ? iconsAlt : iconsNormal;
        this.menu = null;
        this.menu = new Menu(7, activeIcons.length, 1, this);
        this.menu.setBounds(0, 115, 320, 96);
        this.menu.setVisibleRows(3);
        this.menus = new Menu[1];
        this.menus[0] = this.menu;
    }

    /**
     * Handles one key for the main list. It returns the activeIcons value of the confirmed row, or
     * -1. Up and down wrap through the rows. A touch code 1000+n first selects row n, and touching
     * the already selected row confirms it the way the confirm keys do.
     */
    public final int pollKey() {
        int choice = -1;
        switch (Screen.keyCode) {
            case -6:
            case -5:
            case 103:
                Sound.play(14);
                break;
            case -2:
            case 98:
                Sound.play(13);
                this.menu.setSelected(Screen.cycleUp(this.menu.getSelected(), this.menu.getCount(), true));
                return choice;
            case -1:
            case 116:
                Sound.play(13);
                this.menu.setSelected(Screen.cycleDown(this.menu.getSelected(), this.menu.getCount(), true));
                return choice;
            default:
                if (Screen.inRange(Screen.keyCode, 1000, 1000 + this.menu.getSize())) {
                    if (Screen.keyCode - 1000 != this.menu.getSelected()) {
                        this.menu.setSelected(Screen.keyCode - 1000);
                        return choice;
                    }
                    break;
                }
                return choice;
        }

        choice = activeIcons[this.menu.getSelected()];
        return choice;
    }

    /**
     * Closes any current menu, then builds the pause list with one row per itemKinds entry, four
     * visible at a time.
     */
    public final void openPauseMenu() {
        if (this.menu != null) {
            this.menu.close();
            this.menu = null;
        }

        this.menu = new Menu(3, itemKinds.length, 1, this);
        this.menu.setBounds(0, 40, 320, 180);
        this.menu.setVisibleRows(4);
        this.menus = new Menu[1];
        this.menus[0] = this.menu;
    }

    /**
     * Closes and drops every menu in menus. A second call returns at once because menus is then
     * null.
     */
    public final void closeMenus() {
        if (this.menus == null) {
            return;
        }

        for (int index = 0; index < this.menus.length; index++) {
            if (this.menus[index] != null) {
                this.menus[index].close();
                this.menus[index] = null;
            }
        }

        this.menus = null;
    }

    private void drawStatusText(int x, int y) {
        ((Menu) null).setBackground(65280);
        Screen.graphics.setColor(16777215);

        for (int index = 0; index < this.commandNames.length; index++) {
            Screen.graphics.drawString(this.commandNames[index] + ":" + Screen.randomInt(0, 100), x + 5, y + 5 + index * 18, 20);
        }
    }

    /**
     * Draws one cell of a Menu. cellType decides which screen's layout is used: 2 is the shop
     * grid, 3 the pause list, 7 the main list and 8 stage selection.
     */
    public final void drawMenuCell(int x, int y, int width, int height, int row, int column, boolean selected, int cellType, int index) {
        switch (cellType) {
            case 0:
                ((Menu) null).setBackground(65535);
                Screen.graphics.setColor(16777215);
                Screen.graphics.drawString("Nhân vật" + ((Menu) null).getSelected(), x + width / 2, y + height / 2, 33);
                Screen.graphics.drawString("<<<<", x + width / 2 - 40, y + height / 2, 40);
                Screen.graphics.drawString(">>>>", x + width / 2 + 40, y + height / 2, 36);
                return;
            case 1:
                this.drawStatusText(x, y);
                return;
            case 2: {
                Drawer cell = Gfx.drawer(1);
                // Shop cells are four to a row, so row 1, column 2 is slot 6, the same numbering
                // as shopIndex.
                int slot = (row << 2) + column;
                if (this.shopIndex == slot) {
                    cell.setFrame(9);
                    cell.drawAt(x + width / 2, y + height / 2, 3);
                    if (GameCanvas.frameCounter / 2 % 2 == 0) {
                        cell.setFrame(10);
                        cell.drawAt(x + width / 2 - 3, y + height / 2 - 4, 3);
                    }

                    cell.setFrame(12 + GameCanvas.frameCounter / 2 % 2);
                    cell.drawAt(x + width / 2 - 3, y + height / 2 - 4, 3);
                    // In state 5, items with no stock are drawn at alpha 100 and owned ones at -1.
                    // Other states draw the plain frame.
                    if (this.game.state == 5) {
                        Gfx.drawer(2).setAlpha(this.iconSprites[slot], GameController.inventory[slot] > 0 ? (byte) -1 : (byte) 100, 100);
                    } else {
                        Gfx.drawer(2).setFrame(this.iconSprites[slot]);
                    }

                    Gfx.drawer(2).drawAt(x + width / 2 - 3, y + height / 2 - 4, 3);
                    // In state 9 the selected cell shows a blinking buy prompt and returns early,
                    // so the counts below are not drawn.
                    if (this.game.state == 9) {
                        cell.setFrame(24);
                        Painter.paintRegion(cell.image, x, y + height - 5 - 5, GameCanvas.frameCounter / 2 % 2 * 19, 0, 19, 16, 20);
                        cell.setFrame(30);
                        cell.drawAt(x + 5, y + height - 6 - 5 + GameCanvas.frameCounter / 2 % 2, 20);
                        TextRenderer.drawText(" để mua", 16512451, 5715467, x + 20, y + height - 6 - 5, 20);
                        return;
                    }

                    // The selected slot 0 shows the stock of item 0, and slot 1 shows the coin
                    // total.
                    if (slot == 0) {
                        TextRenderer.drawText("" + GameController.inventory[0], 16771584, 5715467, x + 45, y + 30, 20);
                    }

                    if (slot == 1) {
                        TextRenderer.drawText("" + GameController.coins, 16771584, 5715467, x + 45, y + 30, 20);
                    }

                    if (slot == 4 && GameController.inventory[5] > 0) {
                        cell.setFrame(24);
                        Painter.paintRegion(cell.image, x, y + height - 5, GameCanvas.frameCounter / 2 % 2 * 19, 0, 19, 16, 20);
                        cell.setFrame(30);
                        cell.drawAt(x + 5, y + height - 6 + GameCanvas.frameCounter / 2 % 2, 20);
                        TextRenderer.drawText(" để sử dụng", 16512451, 5715467, x + 20, y + height - 6, 20);
                        return;
                    }
                    break;
                }

                cell.setFrame(11);
                cell.drawAt(x + width / 2, y + height / 2, 3);
                if (this.game.state == 5) {
                    Gfx.drawer(2).setAlpha(this.iconSprites[slot], GameController.inventory[slot] > 0 ? (byte) -1 : (byte) 100, 100);
                } else {
                    Gfx.drawer(2).setFrame(this.iconSprites[slot]);
                }

                Gfx.drawer(2).drawAt(x + width / 2, y + height / 2, 3);
                if (this.game.state == 5) {
                    if (slot == 0) {
                        TextRenderer.drawText("" + GameController.inventory[0], 16771584, 5715467, x + 45, y + 30 + 2, 20);
                    }

                    if (slot == 1) {
                        TextRenderer.drawText("" + GameController.coins, 16771584, 5715467, x + 45, y + 30 + 2, 20);
                        return;
                    }
                }
                break;
            }
            case 3: {
                Drawer cell = Gfx.drawer(1);
                // The first visible row also draws the panel frame, the corner buttons and the
                // scroll arrows once per repaint. Arrow positions are computed from this row, so
                // they land above the first and below the last visible row.
                if (this.menu.getFirstVisible() == row) {
                    drawBarFrame(5, 5, 310, 230);
                    cell.setFrame(50);
                    cell.setFrame(15);
                    Painter.paintRegion(cell.image, 320, 235, 30, 0, 30, 30, 40);
                    Painter.paintRegion(cell.image, 0, 235, 0, 0, 30, 30, 36);
                    cell.setFrame(37);
                    if (this.menu.canScrollUp()) {
                        cell.drawAt(x + width / 2, y - (row - this.menu.getFirstVisible()) * height - 5 + GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 33, 6);
                    }

                    if (this.menu.canScrollDown()) {
                        cell.drawAt(x + width / 2, y + (this.menu.getSize() - row + this.menu.getFirstVisible()) * height + 5 - GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 17, 5);
                    }
                }

                if (selected) {
                    cell.setFrame(22);
                    if (cell.image == null) {
                        Screen.graphics.setColor(8337684);
                        Screen.graphics.fillRect(x + 5, y, width - 10, height);
                    } else {
                        cell.drawAt(x + width / 2, y + height / 2 - 2, 3);
                    }
                } else {
                    cell.setFrame(23);
                    cell.drawAt(x + width / 2, y + height / 2, 3);
                }

                // Label strips are 32 px tall per kind when selected and 20 px otherwise, so kind
                // 6 reads from y 192 or y 120. If frame 51 has no image, the name from itemNames
                // is drawn as text instead.
                if (itemKinds[row] == 1) {
                    cell.setFrame(52);
                    cell.drawAt(x + width / 2, y + height / 2, 3);
                    break;
                }

                cell.setFrame(51);
                if (cell.image == null) {
                    if (selected) {
                        TextRenderer.drawShadowText(itemNames[labelIndexes[row]], 16768512, 5899272, x + width / 2, y + height / 2 + 9, 33);
                        break;
                    }
                    TextRenderer.drawShadowText(itemNames[labelIndexes[row]], 16512451, 5715467, x + width / 2, y + height / 2 + 9, 33);
                    break;
                }

                if (selected) {
                    Painter.paintRegion(cell.image, x + width / 2, y + height / 2, 0, itemKinds[row] << 5, 84, 32, 3);
                    break;
                }

                cell.setFrame(50);
                Painter.paintRegion(cell.image, x + width / 2, y + height / 2, 0, itemKinds[row] * 20, 79, 20, 3);
                return;
            }
            case 4:
                if (selected) {
                    Screen.graphics.setColor(16711680);
                    Screen.graphics.fillRect(x, y, width, height);
                }

                Screen.graphics.setColor(16777215);
                Screen.graphics.drawString("Loại vật phẩm" + column, x + width / 2, y, 17);
                break;
            case 7: {
                Drawer cell;
                (cell = Gfx.drawer(6)).setFrame(16);
                if (selected) {
                    cell.drawAt(x + width / 2, y + height / 2 + 2, 3);
                    cell.setFrame(GameCanvas.frameCounter / 2 % 2 == 1 ? 14 : 15);
                    cell.drawAt(x + width / 2 - 80, y + height / 2, 3);
                    cell.drawAt(x + width / 2 + 80, y + height / 2, 3);
                }

                cell.setFrame(selected ? 13 : 12);
                if (selected) {
                    // activeIcons[row] picks the label strip, 21 px tall when selected and 19 px
                    // otherwise. A value of 3 reads from y 63 or y 57.
                    Painter.paintRegion(cell.image, x + width / 2, y + height / 2, 0, 21 * activeIcons[row], 121, 21, 3);
                } else {
                    Painter.paintRegion(cell.image, x + width / 2, y + height / 2, 0, 19 * activeIcons[row], 99, 19, 3);
                }

                if (this.menu.getFirstVisible() == row) {
                    cell.setFrame(11);
                    if (this.menu.canScrollUp()) {
                        cell.drawAt(x + width / 2, y - (row - this.menu.getFirstVisible()) * height - 5 + GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 33, 3);
                    }

                    if (this.menu.canScrollDown()) {
                        cell.drawAt(x + width / 2, y + (this.menu.getSize() - row + this.menu.getFirstVisible()) * height + 5 - GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 17, 0);
                    }

                    Drawer backButton;
                    (backButton = Gfx.drawer(1)).setFrame(15);
                    Painter.paintRegion(backButton.image, 0, 235, 0, 0, 30, 30, 36);
                }
                return;
            }
            case 8: {
                Drawer cell = Gfx.drawer(1);
                if (this.menu.getFirstVisible() == row) {
                    GameCanvas.clearSoundState();
                    drawBarFrame(5, 5, 310, 230);
                    cell.setFrame(40);
                    cell.drawAt(160, 40, 10);
                    cell.drawAt(160, 40, 6, 2);
                    TextRenderer.drawShadowText("Chọn màn", 16512451, 5715467, 160, 49, 33);
                    cell.setFrame(50);
                    cell.setFrame(15);
                    Painter.paintRegion(cell.image, 320, 235, 30, 0, 30, 30, 40);
                    Painter.paintRegion(cell.image, 0, 235, 0, 0, 30, 30, 36);
                    cell.setFrame(37);
                    if (this.menu.canScrollUp()) {
                        cell.drawAt(x + width / 2, y - (row - this.menu.getFirstVisible()) * height - 5 + GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 33, 6);
                    }

                    if (this.menu.canScrollDown()) {
                        cell.drawAt(x + width / 2, y + (this.menu.getSize() - row + this.menu.getFirstVisible()) * height + 5 - GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 17, 5);
                    }
                }

                if (selected) {
                    cell.setFrame(22);
                    if (cell.image == null) {
                        Screen.graphics.setColor(8337684);
                        Screen.graphics.fillRect(x + 5, y, width - 10, height);
                    } else {
                        cell.drawAt(x + width / 2, y + height / 2 - 2, 3);
                    }
                } else {
                    cell.setFrame(23);
                    cell.drawAt(x + width / 2, y + height / 2, 3);
                }

                Drawer stages = Gfx.drawer(5);
                // Stages up to and including Shop.unlockedLevel are drawn normally. Later rows are
                // dimmed. Each stage label is a 22 px row.
                if (row <= Shop.unlockedLevel) {
                    stages.setFrame(3);
                } else {
                    stages.setAlpha(3, (byte) 100);
                }

                Painter.paintRegion(stages.image, x + width / 2, y + height / 2, 0, row * 22, 105, 22, 3);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Pause-menu input, handled only in game state 2. An open dialog takes the frame: confirming
     * switches the canvas to 3, and any answer closes it. Otherwise the keys move the selection,
     * and confirming picks itemKinds[selected]: 4 resumes through state 1, 6 and 7 switch canvas
     * screens, and 8 asks to quit.
     */
    public final void handleItemMenu() {
        switch (this.game.state) {
            case 2: {
                if (Dialog.isOpen()) {
                    if (Dialog.isConfirmed()) {
                        GameController.canvas.switchTo(3);
                    }

                    Dialog.close();
                    return;
                }

                int choice = -1;
                switch (Screen.keyCode) {
                    case -7:
                        Sound.play(14);
                        this.game.setNextState(1);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        Sound.play(14);
                        choice = itemKinds[this.menu.getSelected()];
                        break;
                    case -2:
                    case 98:
                        Sound.play(13);
                        this.menu.setSelected(Screen.cycleUp(this.menu.getSelected(), this.menu.getCount(), true));
                        break;
                    case -1:
                    case 116:
                        Sound.play(13);
                        this.menu.setSelected(Screen.cycleDown(this.menu.getSelected(), this.menu.getCount(), true));
                        break;
                    default:
                        // A touch code 1000+n selects row n. Touching the row that is already
                        // selected confirms it.
                        if (Screen.inRange(Screen.keyCode, 1000, 1000 + this.menu.getSize())) {
                            if (Screen.keyCode - 1000 == this.menu.getSelected()) {
                                choice = itemKinds[this.menu.getSelected()];
                                break;
                            }

                            this.menu.setSelected(Screen.keyCode - 1000);
                        }
                        break;
                }

                switch (choice) {
                    case 0:
                        return;
                    case 1:
                        return;
                    case 4:
                        this.game.setNextState(1);
                        return;
                    case 6:
                        GameController.canvas.switchTo(14);
                        return;
                    case 7:
                        GameController.canvas.switchTo(4);
                        return;
                    case 8:
                        Dialog.show("Xác nhận thoát?", "Có", "Không");
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Leaves grid input and clears the cursor, the selection and the hint flag.
     */
    public final void resetGrid() {
        this.gridActive = false;
        this.gridCursor = 0;
        this.gridSelected = -1;
        HintManager.hintEnabled = false;
    }

    /**
     * Exchanges two grid slots in place. A negative first index stands for no selection, and the
     * call then does nothing.
     */
    public static void swapCards(int first, int second) {
        if (first < 0) {
            return;
        }

        Card card = cards[first];
        cards[first] = cards[second];
        cards[second] = card;
    }

    /**
     * Adds one stone to the first empty slot. Its id is a random unused value from 0 to 8 and its
     * rotation is random. Once 9 stones exist the call does nothing.
     */
    public final void addCard() {
        System.out.println("Số phiến đá：" + cardCount);
        if (cardCount >= 9) {
            return;
        }

        HintManager.hintEnabled = true;
        // usedNumbers is rebuilt from the existing cards when there are any. Otherwise the grid
        // starts as nine empty slots.
        if (this.usedNumbers == null) {
            if (cards != null && cardCount != 0) {
                this.usedNumbers = new Vector();

                for (int slot = 0; slot < 9; slot++) {
                    if (cards[slot] != null) {
                        this.usedNumbers.addElement(cards[slot].getId() + "");
                    }
                }
            } else {
                this.usedNumbers = new Vector();
                cards = new Card[9];
            }
        }

        // pick chooses among the free ids in ascending order. With ids 3 and 5 taken and a pick of
        // 4, the free ids are counted as 0, 1, 2, 4 and 6, so id 6 is taken.
        int pick = Screen.randomInt(0, 8 - cardCount);
        int freeCount = -1;
        Card card = new Card();

        for (int id = 0; id < 9; id++) {
            // The getId check stops further matches once the card has an id. freeCount advances
            // only on ids not yet used.
            if (card.getId() == -1 && !this.usedNumbers.contains(id + "") && ++freeCount == pick) {
                card.setId(id);
                card.setRotation(Screen.randomBelow(3));
                this.usedNumbers.addElement(id + "");
                break;
            }
        }

        for (int slot = 0; slot < 9; slot++) {
            if (cards[slot] == null) {
                cards[slot] = card;
                break;
            }
        }

        ++cardCount;
    }

    public final void paintGrid(Graphics graphics) {
        this.drawPanel(3, false, false, true);
        if (this.gridActive) {
            Painter.fillRect(0, 0, 320, 240, 0, 50);
        }

        Drawer stones;
        (stones = Gfx.drawer(3)).setFrame(9);
        stones.drawAt(160, 41, 17);

        // Slot s sits at column s%3 and row s/3, with 60 px spacing from (65, 50); slot 5, for
        // example, is at (185, 110). A selected stone on the active grid is drawn 1 px up and
        // left, under overlay frame 10.
        for (int slot = 0; slot < 9; slot++) {
            if (cards[slot] != null) {
                stones.setFrame(0 + cards[slot].getId());
                if (slot == this.gridSelected && this.gridActive) {
                    stones.drawAt(65 + slot % 3 * 60 - 1, 50 + slot / 3 * 60 - 1, 20, rotationTransforms[cards[slot].getRotation()]);
                    stones.setFrame(10);
                    stones.drawAt(65 + slot % 3 * 60 - 2, 50 + slot / 3 * 60 - 3, 20);
                } else {
                    stones.drawAt(65 + slot % 3 * 60, 50 + slot / 3 * 60, 20, rotationTransforms[cards[slot].getRotation()]);
                }
            }
        }

        // The cursor outline blinks on even frames. On the selected slot under the cursor, arrows
        // and frames 28 and 29 bob with the wave offset.
        if (this.gridActive) {
            for (int slot = 0; slot < 9; slot++) {
                if (cards[slot] != null) {
                    if (slot == this.gridSelected) {
                        if (slot == this.gridCursor) {
                            graphics.setColor(16711680);
                            if (GameCanvas.frameCounter % 2 == 0) {
                                graphics.drawRect(65 + slot % 3 * 60 - 2, 50 + slot / 3 * 60 - 2, 60, 60);
                            }

                            stones.setFrame(12);
                            stones.drawAt(65 + slot % 3 * 60 + 30 + 15, 50 + slot / 3 * 60 - 1 - 8 + GameCanvas.currentWaveOffset(), 20, 0);
                            stones.drawAt(65 + slot % 3 * 60 + 30 - 15, 50 + slot / 3 * 60 - 1 - 8 + GameCanvas.currentWaveOffset(), 24, 2);
                            Gfx.drawer(1).setFrame(28);
                            Gfx.drawer(1).drawAt(65 + slot % 3 * 60 - 1, 50 + slot / 3 * 60 - 3 + GameCanvas.currentWaveOffset(), 24);
                            Gfx.drawer(1).setFrame(29);
                            Gfx.drawer(1).drawAt(65 + slot % 3 * 60 + 59, 50 + slot / 3 * 60 - 3 + GameCanvas.currentWaveOffset(), 20);
                        }
                    } else if (GameCanvas.frameCounter % 2 == 0 && slot == this.gridCursor) {
                        graphics.setColor(16711680);
                        graphics.drawRect(65 + slot % 3 * 60, 50 + slot / 3 * 60, 60, 60);
                    }
                } else if (GameCanvas.frameCounter % 2 == 0 && slot == this.gridCursor) {
                    graphics.setColor(16711680);
                    graphics.drawRect(65 + slot % 3 * 60, 50 + slot / 3 * 60, 60, 60);
                }
            }
        }

        if (!this.gridActive) {
            stones.setFrame(11);
            stones.drawAt(160, 238, 33);
        }

        Drawer buttons;
        (buttons = Gfx.drawer(1)).setFrame(15);
        Painter.paintRegion(buttons.image, 320, 238, 30, 0, 30, 30, 40);
        Painter.paintRegion(buttons.image, 0, 238, 0, 0, 30, 30, 36);
    }

    /**
     * Copies the text wrapped at 180 px into textLines and restarts scrolling from the top.
     */
    private void setTextLines(String text, int width) {
        String[] lines = TextRenderer.wrapText(text, null, 180, true);
        this.textLines = new String[lines.length];

        for (int line = 0; line < lines.length; line++) {
            this.textLines[line] = lines[line];
        }

        this.scrollOffset = 0;
        this.scrollTicks = 0;
        this.textWidth = 180;
    }

    /**
     * Loads the selected village's name text at 240 px; selected counts from 1. When no village is
     * selected, textLines keeps its old content.
     */
    public final void loadLineText() {
        if (Village.selected > 0) {
            String[] lines = TextRenderer.wrapText(Village.villageNames[Village.selected - 1], null, 240, true);
            this.textLines = new String[lines.length];

            for (int line = 0; line < lines.length; line++) {
                this.textLines[line] = lines[line];
            }

            this.scrollOffset = 0;
            this.scrollTicks = 0;
            this.textWidth = 240;
        }
    }

    /**
     * Draws textLines clipped to the box and scrolls them when they are taller than height.
     * Scrolling starts after 20 frames and moves 1 px per frame. Once the text has fully left the
     * top, it restarts from below the box. For example, 5 lines of 16 px in a 50 px box scroll
     * until the offset is below -80, then jump to 50.
     */
    private void drawTextArea(int x, int y, int height) {
        if (this.textLines == null) {
            return;
        }

        int width = this.textWidth;
        int lineHeight = TextRenderer.lineHeight(true);
        boolean scrolls = height < this.textLines.length * lineHeight;
        Screen.graphics.setClip(x, y, width, height);

        for (int line = 0; line < this.textLines.length; line++) {
            TextRenderer.drawText(this.textLines[line], 16512451, 5715467, x, y + lineHeight * line + this.scrollOffset, 20);
        }

        // Restores the full 320x240 clip for later drawing.
        Screen.graphics.setClip(0, 0, 320, 240);
        ++this.scrollTicks;
        if (scrolls && this.scrollTicks >= 20) {
            --this.scrollOffset;
            if (this.scrollOffset < -this.textLines.length * lineHeight) {
                this.scrollOffset = height;
            }
        }
    }

    public final void paintVillage(Graphics graphics) {
        this.drawPanel(0, false, true, true);
        Drawer portrait;
        (portrait = Gfx.drawer(1)).setFrame(48);
        portrait.drawAt(30, 50, 20);

        for (int row = 0; row < 4; row++) {
            drawProgressBar(85, 50 + row * 28, 200);
        }

        drawTitleBox(30, 170, 260, 60);
        if (Village.selected > 0) {
            TextRenderer.drawText("Trưởng làng Rocco", 16512451, 5715467, 185, 55, 17);
            TextRenderer.drawText(Village.villageLeaders[Village.selected - 1], 16512451, 5715467, 185, 83, 17);
            TextRenderer.drawText("Vàng +" + Village.villageGold[Village.selected - 1], 16512451, 5715467, 185, 111, 17);
            TextRenderer.drawText(Village.villageDone == 0 ? "Chưa hoàn thành" : "Đã hoàn thành", 16512451, 5715467, 185, 139, 17);
            // Centres the text box, so a width of 240 gives x 40.
            this.drawTextArea(160 - this.textWidth / 2, 175, 50);
        }
    }

    /**
     * Recreates the player team from the current GameController counters and sets it idle, as the
     * status page expects.
     */
    public final void resetBattleTeam() {
        this.playerTeam = Team.createTeam(GameController.gameSpeed, GameController.bonusCount, GameController.hitCount);
        this.playerTeam.setState(0);
    }

    /**
     * Status page showing the team animation, level digit, stamina hearts, cheer bar and four
     * skill rows read from resource 12.
     */
    public final void paintStatus() {
        int level = this.playerTeam.getLevel();
        int filled = this.playerTeam.getFilled();
        int hp = this.playerTeam.getHp();
        if (this.textBox == null) {
            this.textBox = new TextRenderer();

            try {
                this.textBox.load(GameCanvas.rawResources.open(12));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.drawPanel(6, false, true, true);
        Drawer panel;
        (panel = Gfx.drawer(1)).setFrame(2);
        panel.drawAt(25, 50, 20);
        this.playerTeam.getAnimation().draw(61, 86, 20, 0, -1);
        this.playerTeam.getAnimation().nextFrame();
        panel.setFrame(53);
        Painter.paintRegion(panel.image, 99, 50, 0, 0, 48, 64, 20);
        Painter.paintRegion(panel.image, 190, 40, 0, 64, 48, 32, 20);
        panel.setFrame(0);
        panel.drawAt(147, 45, 20);
        panel.setFrame(31);
        // Level glyphs are 13 px wide and start at level 1, so level 3 reads from x 26.
        Painter.paintRegion(panel.image, 158, 58, level * 13 - 13, 0, 13, 18, 20);
        panel.setFrame(3);

        // Five hearts, each worth 2 of filled. filled 5 gives two full hearts and an 8 px half
        // heart.
        for (int heart = 0; heart < 5; heart++) {
            Painter.paintRegion(panel.image, 147 + (heart << 4), 90, 16, 0, 16, 15, 20);
            if ((heart << 1) < filled) {
                Painter.paintRegion(panel.image, 147 + (heart << 4), 90, 0, 0, filled - (heart << 1) == 1 ? 8 : 16, 15, 20);
            }
        }

        drawProgressBar(237, 47, 78);
        // Cheer bar: a dimmed 64 px background, then 8 px per point on top.
        panel.setAlpha(1, (byte) 100);
        Painter.paintRegion(panel.image, 242, 52, 0, 0, 64, 16, 20);
        panel.setFrame(1);
        Painter.paintRegion(panel.image, 242, 52, 0, 0, hp * 8, 16, 20);
        TextRenderer row = new TextRenderer();

        // Each resource field splits at | into a name (field 0) and two texts. Field 2 is shown
        // once the level reaches Team.unlockLevels for that row, and field 1 before that.
        for (int index = 0; index < 4; index++) {
            row.load(this.textBox.getField(index));
            row.addSeparated(1000, "|");
            drawProgressBar(20, 128 + index * 25, 190);
            TextRenderer.drawText(row.getField(0), 16711680, 16767726, 29, 133 + index * 25, 20);
            TextRenderer.drawText(row.getField(level >= Team.unlockLevels[index] ? 2 : 1), 16512451, 5715467, 89, 133 + index * 25, 20);
        }

        if (GameCanvas.mode != 203 && !GameCanvas.gameView.isItemDone(3) && this.game.state == 6) {
            TextRenderer.drawShadowText("Bọ cánh cứng lên cấp", 0, 16711680, 0, 240, 36);
        }
    }

    /**
     * Shared panel frame: a full-height frame and a title banner with optional bobbing arrows. The
     * title comes from frame 49 (31 px per title) or from menuNames when the image is missing. The
     * corner buttons follow, and in GameCanvas mode 203 they are skipped.
     */
    private void drawPanel(int titleIndex, boolean showLeftButton, boolean showRightButton, boolean showArrows) {
        drawBarFrame(5, 0, 310, 240);
        Drawer panel;
        (panel = Gfx.drawer(1)).setFrame(40);
        panel.drawAt(160, 25, 10);
        panel.drawAt(160, 25, 6, 2);
        if (showArrows) {
            panel.setFrame(41);
            panel.drawAt(112 + GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 25, 10);
            panel.drawAt(208 - GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 25, 6, 2);
            panel.setFrame(28);
            panel.drawAt(107 + GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 25, 10);
            panel.setFrame(29);
            panel.drawAt(211 - GameCanvas.WAVE_OFFSETS[GameCanvas.frameCounter / 2 % GameCanvas.WAVE_OFFSETS.length], 25, 6);
        }

        panel.setFrame(49);
        if (panel.image == null) {
            TextRenderer.drawShadowText(this.menuNames[titleIndex], 16512451, 5715467, 160, 34, 33);
        } else {
            Painter.paintRegion(panel.image, 160, 26, 0, titleIndex * 31 + 4, 51, 27, 3);
        }

        if (GameCanvas.mode == 203) {
            return;
        }

        panel.setFrame(15);
        if (showRightButton) {
            Painter.paintRegion(panel.image, 320, 238, 30, 0, 30, 30, 40);
        }

        if (showLeftButton) {
            // In state 9 the left corner shows a blinking prompt instead of the back button. State
            // 5 shows no left button.
            if (this.game.state == 9) {
                panel.setFrame(25);
                panel.drawAt(0, 238, 36);
                panel.setFrame(26 + GameCanvas.frameCounter / 2 % 2);
                panel.drawAt(55, 233, 33);
                return;
            }

            if (this.game.state != 5) {
                Painter.paintRegion(panel.image, 0, 238, 0, 0, 30, 30, 36);
            }
        }
    }

    /**
     * Resets character panel navigation. Help resource 13 is read and wrapped only on the first
     * call, and the method then returns early.
     */
    public final void initHelp() {
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.inCommandRow = true;
        if (this.helpText == null) {
            this.helpText = new TextRenderer();

            try {
                this.helpText.load(GameCanvas.rawResources.open(13));
                this.helpLines = TextRenderer.wrapText(this.helpText.getField(6), "|", 180, true);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Draws the character panel, then handles its navigation keys for the next frame.
     */
    public final void paintCharacter(Graphics graphics, int maxHealth, int health, int capacity, int energy) {
        this.drawPanel(1, false, true, true);
        drawProgressBar(20, 50, 130);
        drawProgressBar(20, 80, 130);
        Drawer icons;
        (icons = Gfx.drawer(1)).setFrame(33);

        // Half-heart icons alternate 9 px and 11 px spacing so that pairs form whole hearts,
        // giving offsets 0, 9, 20, 29 and 40. Empty halves (source x 18 and 27) are drawn for
        // maxHealth, then full halves (source x 0 and 9) are drawn over them for health.
        int totalOffset = 0;
        for (int index = 0; index < maxHealth; index++) {
            if (index > 0) {
                totalOffset += index % 2 == 0 ? 11 : 9;
            }
            Painter.paintRegion(icons.image, totalOffset + 26, 55, index % 2 == 0 ? 18 : 27, 0, 9, 16, 20);
        }

        int collectedOffset = 0;
        for (int index = 0; index < health; index++) {
            if (index > 0) {
                collectedOffset += index % 2 == 0 ? 11 : 9;
            }
            Painter.paintRegion(icons.image, collectedOffset + 26, 55, index % 2 == 0 ? 0 : 9, 0, 9, 16, 20);
        }

        for (int index = 0; index < energy; index++) {
            icons.setFrame(index < energy ? 46 : 45);
            icons.drawAt(26 + index * 15, 87, 20);
        }

        Gfx.drawer(2).setFrame(14);
        Gfx.drawer(2).drawAt(160, 51, 20);
        // Shows maxHealth minus 6 over 6.
        TextRenderer.drawText((maxHealth - 6) + "/6", 16512451, 5715467, 193, 54, 20);
        Drawer badge;
        (badge = Gfx.drawer(2)).setFrame(15);
        badge.drawAt(162, 81, 20);
        TextRenderer.drawText("0/6", 16512451, 5715467, 193, 84, 20);
        // The description box grows to 100 px for row 2, and the lower box is then left out.
        drawTitleBox(20, 110, 220, this.selectedRow == 2 ? 100 : 50);
        if (this.selectedRow < 2) {
            drawTitleBox(20, 165, 220, 70);
            if (!this.inCommandRow) {
                this.drawTextArea(30, 166, 66);
            }
        }

        Assets.reset();
        Effect preview;
        (preview = this.selectedRow == 0 ? Assets.effectNormal : this.selectedRow == 1 ? Assets.effectAlt : Assets.effectActive)
                .draw(260, 99, 20, 2, this.game.world.flags[2] == 1 ? -1 : 100);
        preview.nextFrame();
        if (this.inCommandRow) {
            icons.setFrame(37);
            icons.drawAt(260 + GameCanvas.currentWaveOffset() - 20, 79, 10, 2);
            icons.drawAt(260 - GameCanvas.currentWaveOffset() + 20, 79, 6);
        }

        Screen.graphics.setColor(9391884);
        if (this.selectedRow == 2) {
            // Help lines stack 20 px apart and move up 10 px per line, so 3 lines sit at y 130,
            // 150 and 170.
            for (int line = 0; line < this.helpLines.length; line++) {
                TextRenderer.drawText(this.helpLines[line], 16512451, 5715467, 30, 220 - this.helpLines.length * 10 + line * 20 - 60, 20);
            }
        } else {
            // Three icon slots 60 px apart. The focused slot moves 3 px up and left and gets the
            // blinking frame. Row 0 shows skill icons and row 1 player icons, dimmed when their
            // flag is 0.
            for (int column = 0; column < 3; column++) {
                boolean focused = !this.inCommandRow && this.selectedCol == column;
                int iconX = 10 + column * 60 + 50 + (focused ? -3 : 0);
                int iconY = 135 + (focused ? -3 : 0);
                icons.setFrame(focused ? 9 : 11);
                icons.drawAt(10 + column * 60 + 50, 135, 3);
                if (this.selectedRow == 0) {
                    Gfx.drawer(2).setAlpha(GameController.skillIconFrames[column], (byte) (GameController.skillFlags[column] == 0 ? 100 : -1));
                } else {
                    Gfx.drawer(2).setAlpha(GameController.playerIconFrames[column], (byte) (GameController.playerFlags[column] == 0 ? 100 : -1));
                }

                Gfx.drawer(2).drawAt(iconX, iconY, 3);
                if (focused) {
                    icons.setFrame(12 + GameCanvas.frameCounter / 2 % 2);
                    icons.drawAt(iconX, iconY, 3);
                }
            }
        }

        boolean refreshText = false;
        // Left and right wrap selectedRow in the command row and wrap selectedCol in the icon row,
        // where they also reload the text. Down enters the icon row at column 0, and up returns to
        // the command row. Touch codes 1000+n pick row n and 2000+n pick column n.
        switch (Screen.keyCode) {
            case -4:
            case 104:
                if (this.inCommandRow) {
                    this.selectedRow = Screen.cycleUp(this.selectedRow, 3, false);
                    break;
                }
                this.selectedCol = Screen.cycleUp(this.selectedCol, 3, false);
                refreshText = true;
                break;
            case -3:
            case 102:
                if (this.inCommandRow) {
                    this.selectedRow = Screen.cycleDown(this.selectedRow, 3, false);
                    break;
                }
                this.selectedCol = Screen.cycleDown(this.selectedCol, 3, false);
                refreshText = true;
                break;
            case -2:
            case 98:
                if (this.inCommandRow) {
                    this.inCommandRow = false;
                    this.selectedCol = 0;
                    refreshText = true;
                }
                break;
            case -1:
            case 116:
                this.inCommandRow = true;
                break;
            default:
                if (Screen.inRange(Screen.keyCode, 1000, 1010) && this.selectedRow != Screen.keyCode - 1000) {
                    this.selectedRow = Screen.keyCode - 1000;
                    if (this.selectedRow < 2) {
                        this.setTextLines(this.helpText.getField(this.selectedRow * 3 + this.selectedCol), 180);
                    }
                }

                if (Screen.inRange(Screen.keyCode, 2000, 2010) && this.selectedCol != Screen.keyCode - 2000) {
                    this.selectedCol = Screen.keyCode - 2000;
                    if (this.selectedRow < 2) {
                        this.setTextLines(this.helpText.getField(this.selectedRow * 3 + this.selectedCol), 180);
                    }
                }
                break;
        }

        // Rows 0 and 1 take their text from help field row*3+col, so row 1, column 2 reads field
        // 5.
        if (refreshText && this.selectedRow < 2) {
            this.setTextLines(this.helpText.getField(this.selectedRow * 3 + this.selectedCol), 180);
        }
    }

    /**
     * Loads the shop resource once, then formats entry shopIndex: the name followed by a colon,
     * the wrapped description from field 1, and the price from field 3 as the last line. The price
     * is also stored in itemPrices.
     */
    private void buildShop(int width) {
        this.textWidth = 175;
        if (this.shopText == null) {
            this.shopText = new TextRenderer();

            try {
                this.shopText.load(GameCanvas.rawResources.open(15));
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.itemPrices = new int[this.shopText.size()];
        }

        TextRenderer entry = new TextRenderer();
        entry.load(this.shopText.getField(this.shopIndex));
        entry.addSeparated(100000000, "|");
        String[] lines = TextRenderer.wrapText(entry.getField(1), null, 175, true);
        this.textLines = new String[lines.length + 2];
        this.textLines[0] = entry.getField(0) + ":";

        for (int line = 0; line < lines.length; line++) {
            this.textLines[line + 1] = lines[line];
        }

        this.textLines[lines.length + 1] = entry.getField(3);
        // Integer.parseInt throws NumberFormatException if field 3 is not a whole number.
        this.itemPrices[this.shopIndex] = Integer.parseInt(entry.getField(3));
        this.scrollOffset = 0;
        this.scrollTicks = 0;
    }

    public final void openShop() {
        this.shopIndex = 0;
        this.buildShop(175);
    }

    /**
     * Shop panel in state 9, where items are bought, and item panel in state 5, where they are
     * used. It draws the grid and the entry text every frame but handles dialogs and keys only in
     * GameCanvas mode 7.
     */
    public final void paintShop(Graphics graphics) {
        if (this.game.state == 9) {
            this.drawPanel(7, false, true, false);
        } else {
            this.drawPanel(8, true, true, true);
        }

        if (this.shopList == null) {
            this.shopList = new Menu(2, 2, 4, this);
            this.shopList.setBounds(20, 40, 280, 100);
            this.shopList.setVisibleRows(2);
            this.shopList.setSelected(0);
        }

        drawTitleBox(35, 140, 250, 90);
        this.shopList.refresh();
        if (this.textLines != null) {
            int width = this.textWidth;
            int lineHeight = TextRenderer.lineHeight(true);
            // Only the description lines scroll, inside a 60 px window under the title. Outside
            // the buy screen the title is cut before *5, and the price line is drawn only when
            // buying.
            boolean scrolls = 60 < (this.textLines.length - 2) * lineHeight;
            int markIndex = this.textLines[0].indexOf("*5");
            TextRenderer.drawText(this.game.state != 9 && markIndex > 0 ? this.textLines[0].substring(0, markIndex) : this.textLines[0], 16771584, 5715467, 54, 152, 20);
            Screen.graphics.setClip(54, 152 + TextRenderer.lineHeight(true), width, 60 - TextRenderer.lineHeight(true));

            for (int line = 1; line < this.textLines.length - 1; line++) {
                TextRenderer.drawText(this.textLines[line], 16512451, 5715467, 54, 152 + TextRenderer.lineHeight(true) * line + this.scrollOffset, 20);
            }

            Screen.graphics.setClip(0, 0, 320, 240);
            if (this.game.state == 9) {
                Gfx.drawer(1).setFrame(4);
                Gfx.drawer(1).drawAt(width + 54 - 21 - 50, 152 + lineHeight * 3, 20);
                TextRenderer.drawText(this.textLines[this.textLines.length - 1], 16512451, 10694145, width + 54 - 48, 152 + lineHeight * 3 + 3, 20);
            }

            ++this.scrollTicks;
            if (scrolls && this.scrollTicks >= 20) {
                --this.scrollOffset;
                if (this.scrollOffset < -(this.textLines.length - 2) * TextRenderer.lineHeight(true)) {
                    this.scrollOffset = 60;
                }
            }
        }

        if (this.game.state == 9) {
            Gfx.drawer(1).setFrame(4);
            Gfx.drawer(1).drawAt(220, 205, 20);
            TextRenderer.drawText(GameController.score + "", 16512451, 10694145, 245, 208, 20);
        }

        if (GameCanvas.mode != 7) {
            return;
        }

        if (this.game.state == 9) {
            Gfx.drawer(1).setFrame(26);
            Gfx.drawer(1).drawAt(0, 238, 36);
        }

        // A confirmed dialog in state 5 uses the item. In state 9 it buys it: stock goes up by 1,
        // slot 1 also adds 5 coins, the price is taken from score, progress is saved, and a
        // receipt names the item without its colon.
        if (Dialog.isOpen()) {
            if (Dialog.isConfirmed()) {
                Dialog.dismiss();
                Dialog.close();
                if (this.game.state == 5) {
                    this.useItem(this.shopIndex);
                }

                if (this.game.state == 9) {
                    ++GameController.inventory[this.shopIndex];
                    if (this.shopIndex == 1) {
                        GameController.coins += 5;
                    }

                    GameController.setScore(GameController.score - this.itemPrices[this.shopIndex]);
                    Shop.save(0);
                    Dialog.show("Mua thành công, đã nhận “" + this.textLines[0].substring(0, this.textLines[0].length() - 1) + "”!", -1);
                }
            }

            if (Dialog.isDeclined()) {
                Dialog.dismiss();
                Dialog.close();
            }

            return;
        }

        boolean selectionChanged = false;
        // Left and right move by 1 and up and down by a row of 4, then clamping keeps the index
        // from 0 to 7. Pressing right from slot 3 reaches slot 4 on the next row.
        switch (Screen.keyCode) {
            case -7:
                this.game.setNextState(1);
                break;
            case -6:
                if (this.game.state == 9) {
                    System.out.println("Mua xu vàng");
                    GameCanvas.gameView.startItem(1);
                }
                break;
            case -5:
            case 103:
                if (this.game.state == 5) {
                    confirmUse(this.shopIndex);
                    break;
                }
                if (this.game.state == 9) {
                    this.confirmPurchase(this.shopIndex);
                }
                break;
            case -4:
            case 104:
                ++this.shopIndex;
                selectionChanged = true;
                break;
            case -3:
            case 102:
                --this.shopIndex;
                selectionChanged = true;
                break;
            case -2:
            case 98:
                if (this.shopIndex + 4 <= 7) {
                    this.shopIndex += 4;
                    selectionChanged = true;
                }
                break;
            case -1:
            case 116:
                if (this.shopIndex - 4 >= 0) {
                    this.shopIndex -= 4;
                    selectionChanged = true;
                }
                break;
            default:
                if (Screen.inRange(Screen.keyCode, 1000, 1050)) {
                    if (this.shopIndex != Screen.keyCode - 1000) {
                        selectionChanged = true;
                        this.shopIndex = Screen.keyCode - 1000;
                        break;
                    }
                    if (this.game.state == 5) {
                        confirmUse(this.shopIndex);
                        break;
                    }
                    if (this.game.state == 9) {
                        this.confirmPurchase(this.shopIndex);
                    }
                }
                break;
        }

        if (this.shopIndex > 7) {
            this.shopIndex = 7;
        }

        if (this.shopIndex < 0) {
            this.shopIndex = 0;
        }

        // The entry text is rebuilt only when the slot changed, which keeps the current scroll
        // position otherwise.
        if (selectionChanged) {
            this.buildShop(175);
        }
    }

    /**
     * Slots 0 and 1 can be bought again; other slots only when not owned. score must cover the
     * price. Passing both checks only opens the question, and paintShop applies the purchase once
     * it is confirmed.
     */
    private void confirmPurchase(int item) {
        if (item > 1 && GameController.inventory[item] > 0) {
            Dialog.show("Đã sở hữu vật phẩm này, không cần mua!", -1);
            return;
        }

        if (GameController.score < this.itemPrices[item]) {
            Dialog.show("Không đủ tiền! Không thể mua", -1);
            return;
        }

        Dialog.show("Xác nhận mua?", "Có", "Không");
    }

    /**
     * Needs stock. Only item 4 asks for confirmation, and paintShop calls useItem after it is
     * confirmed.
     */
    private static void confirmUse(int item) {
        if (GameController.inventory[item] <= 0) {
            return;
        }

        if (item == 4) {
            Dialog.show("Xác nhận dùng “Huy Hiệu Trở Về Tức Thì” để quay lại bản đồ chọn màn? Tiến độ màn hiện tại sẽ bị mất!", "Có", "Không");
        }
    }

    /**
     * Item 0 restores hitCount to 3, and item 4 leads to game state 11. Both use up one unit of
     * stock.
     */
    private void useItem(int item) {
        switch (item) {
            case 0:
                GameController.hitCount = 3;
                --GameController.inventory[0];
                return;
            case 4:
                --GameController.inventory[4];
                this.game.setNextState(11);
                break;
            default:
                break;
        }
    }

    /**
     * Draws end caps at x and at x+width (mirrored), then 29 px middle pieces from x+13, with the
     * last piece pulled back to end 13 px before the right cap. Width 200 gives 174/29 = 6, plus 1
     * = 7 pieces, and the seventh is clamped onto x+158. Widths from 0 to 54 give one piece, drawn
     * centred.
     */
    private static void drawProgressBar(int x, int y, int width) {
        Drawer bar;
        (bar = Gfx.drawer(1)).setFrame(18);
        bar.drawAt(x, y, 20);
        bar.drawAt(x + width, y, 24, 2);

        int segments;
        if ((segments = (width - 26) / 29) >= 0) {
            ++segments;
        }

        bar.setFrame(17);
        if (segments == 1) {
            bar.drawAt(x + width / 2, y, 17);
            return;
        }

        for (int segment = 0; segment < segments; segment++) {
            int segmentX;
            if ((segmentX = x + segment * 29 + 13) > x + width - 13 - 29) {
                segmentX = x + width - 13 - 29;
            }

            bar.drawAt(segmentX, y, 20);
        }
    }

    /**
     * Dialog-style box drawn with frame 16 of Drawer 1.
     */
    public static void drawTitleBox(int x, int y, int width, int height) {
        Drawer frame;
        (frame = Gfx.drawer(1)).setFrame(16);
        Dialog.drawBox(Screen.graphics, frame.image, 9391884, 100, x, y, width, height);
    }

    /**
     * Fills the middle, tiles the top and bottom edges with pieces of frame 5, draws three shading
     * lines down each side, then the four corners with transforms and decorations 6, 7 and 8.
     * corner is half the width of frame 5. If that is 10, a width of 310 gives 31 tiles from x+10,
     * clamped to x+290.
     */
    public static void drawBarFrame(int x, int y, int width, int height) {
        Drawer frame;
        (frame = Gfx.drawer(1)).setFrame(5);
        int corner = frame.getFrameWidth(5) / 2;
        Screen.graphics.setColor(16238981);
        Screen.graphics.fillRect(x, y + corner, width, height - (corner << 1));

        for (int tile = 0; tile < width / corner; tile++) {
            int tileX;
            if ((tileX = x + tile * corner + corner) > x + width - (corner << 1)) {
                tileX = x + width - (corner << 1);
            }

            Painter.paintRegion(frame.image, tileX, y, corner, 0, corner, corner, 20);
            Painter.paintRegion(frame.image, tileX, y + height - corner, corner, 0, corner, corner, 0, 3);
        }

        Screen.graphics.setColor(7094319);
        Screen.graphics.drawLine(x, y + corner, x, y - corner + height);
        Screen.graphics.drawLine(x + width - 1, y + corner, x + width - 1, y - corner + height);
        Screen.graphics.setColor(12615514);
        Screen.graphics.drawLine(x + 1, y + corner, x + 1, y - corner + height);
        Screen.graphics.drawLine(x + width - 2, y + corner, x + width - 2, y - corner + height);
        Screen.graphics.setColor(13997928);
        Screen.graphics.drawLine(x + 2, y + corner, x + 2, y - corner + height);
        Screen.graphics.drawLine(x + width - 3, y + corner, x + width - 3, y - corner + height);
        Painter.paintRegion(frame.image, x, y, 0, 0, corner, corner, 20);
        Painter.paintRegion(frame.image, x + width - corner, y, 0, 0, corner, corner, 0, 2);
        Painter.paintRegion(frame.image, x + width - corner, y + height - corner, 0, 0, corner, corner, 0, 3);
        Painter.paintRegion(frame.image, x, y + height - corner, 0, 0, corner, corner, 0, 1);
        frame.setFrame(6);
        frame.drawAt(x, y, 20);
        frame.setFrame(7);
        frame.drawAt(x + width, y + height, 40);
        frame.setFrame(8);
        frame.drawAt(x, y + height, 36);
    }

    /**
     * Passes value to scrollTo on each live menu. It does nothing when no menu exists.
     */
    public final void notifyMenus(int value) {
        if (this.menus != null) {
            for (int index = 0; index < this.menus.length; index++) {
                if (this.menus[index] != null) {
                    this.menus[index].scrollTo(value);
                }
            }
        }
    }

    /**
     * Refreshes each live menu. It does nothing when no menu exists.
     */
    public final void updateMenus() {
        if (this.menus != null) {
            for (int index = 0; index < this.menus.length; index++) {
                if (this.menus[index] != null) {
                    this.menus[index].refresh();
                }
            }
        }
    }

    /**
     * Draws text centred at (170, 215) in three layers. Four copies shifted 1 px left, right, up
     * and down in outlineColor form the outline. The text is drawn in textColor, then again in
     * shadeColor clipped to the half font height just above y 215, giving a two-tone fill. The
     * full 320x240 clip is restored at the end.
     */
    public static void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int textColor, int shadeColor) {
        Screen.graphics.setColor(outlineColor);
        TextRenderer.drawCentered(text, 169, 215, 36, true);
        TextRenderer.drawCentered(text, 171, 215, 36, true);
        TextRenderer.drawCentered(text, 170, 214, 36, true);
        TextRenderer.drawCentered(text, 170, 216, 36, true);
        Screen.graphics.setColor(textColor);
        TextRenderer.drawCentered(text, 170, 215, 36, true);
        Screen.graphics.setClip(0, 215 - Screen.fontHeight / 2, 320, Screen.fontHeight / 2);
        Screen.graphics.setColor(shadeColor);
        TextRenderer.drawCentered(text, 170, 215, 36, true);
        Screen.graphics.setClip(0, 0, 320, 240);
    }
}
