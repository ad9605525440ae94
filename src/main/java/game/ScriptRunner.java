/*
 * Turns numbered commands from the Lua script engine (Input) into game actions such as shops,
 * battles, dialogs, effect sprites, camera moves, fades and state changes. It also loads each
 * scene's script text and data and its area triggers. Each frame the host is expected to call
 * updateAreaTriggers, which may start an area script and then polls the engine, and then
 * renderOverlays, which draws sprites, fades, the ending screen and dialogs. When a wait, fade,
 * effect, dialog or key press ends, these methods call Input.resume to continue a waiting script
 * (LuaState.getbWait). Most state is static, so it is shared across runner instances until
 * resetScriptState or a command changes it.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import se.krka.kahlua.vm.LuaState;

import engine.script.Config;
import engine.core.input.Input;
import engine.script.Save;
import engine.script.CommandHandler;
import engine.core.game.actor.Assets;
import engine.core.game.actor.Battle;
import engine.world.entity.Sprite;
import engine.core.game.view.Camera;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.ui.TextRenderer;
import engine.core.image.Drawer;
import engine.area.AreaEvent;
import engine.area.AreaTable;
import engine.area.AreaTrigger;
import engine.core.draw.Painter;

/**
 * The Input built in the constructor is given this runner as its CommandHandler. runCommand reads
 * each command's arguments from Input.args, starting at index 1.
 */
public final class ScriptRunner implements CommandHandler {

    /**
     * -1 means no timed wait. Command 15 sets it to 0, and updateAreaTriggers counts it up while
     * the script waits, resumes at waitLimit and sets it back to -1.
     */
    private int waitFrames = -1; //LuaState.bWait 转换帧数
    /**
     * With a limit of 0 the script resumes on the first counted frame, because the counter is
     * already 1 at that point.
     */
    private int waitLimit = 0;// 转换延迟
    /**
     * Starts true, is cleared by resetScriptState and command 19, and is set again by command 100;
     * isScriptEnabled also requires the engine to be running.
     */
    private static boolean scriptEnabled = true;
    /**
     * -2 draws nothing, -1 clears the screen, and 0 or more picks a frame of drawer 7. It is only
     * drawn outside state 12 while the camera is not following.
     */
    private static int overlayIconId = -2;
    private static boolean followCamera = true;
    /**
     * Set by command 115. While true, updateAreaTriggers does not poll the engine; tryResumeWait
     * clears it once the host has left state 10.
     */
    private static boolean pausedForInput = false;
    private static boolean spareFlag = false;
    private static boolean spareFlagAlt = false;
    /**
     * Fade timer started by startWait; tickWait advances it, and while it runs updateAreaTriggers
     * does not poll.
     */
    private static boolean waitActive = false;
    private static boolean waitFadeIn = true;
    /**
     * Runs from -1 up to 6. renderOverlays turns it into the fade darkness.
     */
    private static int waitFadeStep = 0;
    /**
     * Set by command 50 and left set after the timer ends, so a fade-out keeps the screen dark
     * until command 49 or resetScriptState clears it.
     */
    private static boolean fadeActive = false;
    /**
     * 0-based portrait frames stored by command 99; this class does not read them.
     */
    public static int leftPortrait;
    public static int rightPortrait;
    /**
     * Set by command 99 and cleared by command 72. In state 12 it decides whether the speech
     * bubble resumes the script when it closes.
     */
    public static boolean battleStarted = false;
    /**
     * Up to 10 script-placed sprites, created on first use by command 2, removed by 12, restyled
     * by 83 and animated each frame by renderOverlays.
     */
    private Sprite[] effectSlots;
    /**
     * While a script runs, isCommandAllowed returns this flag; with no script running it returns
     * true.
     */
    private static boolean commandFlagZ = true; //37, 89
    private static boolean commandFlagA = true; //36 ,88
    /**
     * Command 59 sets it while starting a sound, 102 sets it while stopping sound, and 61 clears
     * it and starts a Transition.
     */
    public static boolean menuOpen = false;//59,61
    private static boolean pendingInput = false; // 53
    /**
     * Set by command 55. renderOverlays then draws the ending screen for as long as a script is
     * running.
     */
    private static boolean completeShowing = false; //55
    /**
     * Frames since command 55. After 20 the banner slides in, and after 25 the key prompt appears
     * and any key returns to the menu.
     */
    private int completeTimer = 0;
    private static int dialogIndex; //67
    private static int dialogOffset; //67
    private static boolean dialogVisible = false; //67
    private static boolean dialogFlipped;    //67
    /**
     * Set by command 71. While the script waits, renderOverlays plays Battle.effect, then resumes
     * the script and clears this flag.
     */
    private static boolean effectWait = false; //71

    /**
     * Script engine polled once per frame in updateAreaTriggers.
     */
    private Input scriptEngine;
    private GameController host;
    /**
     * Text rows of the current scene; commands look up strings by the ids in their arguments.
     */
    private TextRenderer textTable;

    /**
     * The text and data packs are loaded together on the first loadSceneScript call and indexed by
     * scene id.
     */
    private Drawer scriptTextPack;
    private Drawer scriptDataPack;

    /**
     * Returns true only when the flag is set and the engine reports it is running.
     */
    public static boolean isScriptEnabled()
    {
        if (!scriptEnabled) return false;
        return Input.isRunning();
    }

    public static boolean isFollowCamera()
    {
        return followCamera;
    }
    public static int getDialogIndex()
    {
        return dialogIndex;
    }
    public static boolean isDialogFlipped()
    { return dialogFlipped; }
    /**
     * Returns true when no script runs; otherwise it returns the flag that commands 37 and 89
     * toggle.
     */
    public static boolean isCommandAllowed()
    {
        return !Input.isRunning() || commandFlagZ;
    }
    public static boolean isCommandAllowedA()
    {
        return !Input.isRunning() || commandFlagA;
    }
    /**
     * Returns false whenever the engine stops, so the ending screen is drawn only while a script
     * runs.
     */
    public static boolean isCompleteShowing()
    {
        if (!Input.isRunning()) return false;
        return completeShowing;
    }

    public ScriptRunner(GameController host) {
        scriptEngine = new Input(this);
        this.host = host;
    }
    /**
     * Holds one int per data row of raw resource 7, taken from that row's third field. It is null
     * until loadFieldTable runs, and markPlayed needs it to be loaded.
     */
    public static int[] parsedFieldValues;
    /**
     * Runs at most once. Row 0 of the table is skipped, so a table of a header plus 3 rows gives
     * an array of length 3, with entry i read from row i + 1.
     */
    public static void loadFieldTable() {
            if (parsedFieldValues!= null) {
                return;
            }
            TextRenderer table = new TextRenderer();
            TextRenderer row = new TextRenderer();

            try {
            	table.load(GameCanvas.rawResources.open(7));
            } catch (Exception error) {
                error.printStackTrace();
            }
            parsedFieldValues = new int[table.size() - 1];
            for (int i = 0; i < table.size()-1; i++) {
            	// Each row is reloaded into the same renderer and split with '|'. Field 2 must
            	// parse as an integer, or NumberFormatException leaves this method.
            	row.load(table.getField(1+i));
            	row.addSeparated(1000,"|");
               parsedFieldValues[i] = Integer.parseInt(row.getField(2));
            }
    }
    /**
     * Adds a leading '0' to any value below 10, so 7 gives "07" and 12 gives "12".
     */
    public static String padTwoDigits(int i) {
        if (i < 10) {
            return "0"+i;
        }
        return i+"";
    }


    // Scenes played since the last new game (Shop.reset), by scene index (row i + 1 of raw entry 7).
    static boolean[] scenePlayed;
    /**
     * Set and cleared by suspend and resume. While true, updateAreaTriggers stops before polling
     * the engine.
     */
    private boolean suspended;

    /**
     * Reports a scene as pending when nothing has been played yet (the array is still null) or
     * this index has not been marked.
     */
    public final boolean isPending(int sceneIndex)
    {
        return scenePlayed == null || !scenePlayed[sceneIndex];
    }
    public static void markPlayed(int sceneIndex)
    {
        // The array is sized from parsedFieldValues, so loadFieldTable must have run before the
        // first call.
        if (scenePlayed == null) {
            scenePlayed = new boolean[parsedFieldValues.length];
        }
        scenePlayed[sceneIndex] = true;
        // Map 1's scene is also kept in the save record.
        if (parsedFieldValues[sceneIndex] == 1) {
            Shop.script01Shown = true;
        }
    }
    /**
     * App pause hooks: while suspended the running script is not continued.
     */
    public final void suspend()
    {
        suspended = true;
    }
    public final void resume()
    {
        suspended = false;
    }
// Script Running

    public final boolean loadSceneScript(int sceneId)
    {
        // Only the data pack is checked, because both packs are always loaded together here.
        if (scriptDataPack == null) {
            scriptTextPack = Drawer.load("scripttxt", 0);
            scriptDataPack = Drawer.load("scriptdata", 0);
        }
        if (textTable == null) {
            textTable = new TextRenderer();
        }
        // Ids of 21 and above are rejected before any pack is opened.
        if (sceneId >= 21)
            return false;
        try {
            // Text is loaded before the script data. If the second step throws, the method returns
            // false but the new text stays in textTable.
            DataInputStream stream = scriptTextPack.open(sceneId);
            textTable.load(stream);
            Input.loadScript(scriptDataPack.open(sceneId));
            return true;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }
    public static void runLuaCode(String code) {
        Input.runScript(code);
    }
    /**
     * Clears the script, camera, menu, dialog and fade flags, but leaves the timers (waitActive,
     * waitFrames), effectWait, the effect slots and the dialog text as they are.
     */
    public static void resetScriptState()
    {
        scriptEnabled = false;
        overlayIconId = -2;
        followCamera = true;
        pausedForInput = false;
        fadeActive = false;
        commandFlagZ = true;
        commandFlagA = true;

        menuOpen = false;
        pendingInput = false;
        completeShowing = false;

        dialogVisible = false;
        spareFlag = false;
        spareFlagAlt = false;
    }
    /**
     * Resumes only when all of these hold: there is a host, command 115 paused the script, the
     * script is waiting, and the host has left state 10.
     */
    public static void tryResumeWait(GameController host) {
        if (host == null) return;
        if (!pausedForInput) return;
        if (!LuaState.getbWait()) return;
        if (host.state != 10) {
            pausedForInput = false;
            Input.resume();
        }
    }
    /**
     * Starting at -1 means the fade lasts seven tickWait calls: the first call brings the step to
     * 0 and the seventh brings it to 6, which ends the timer.
     */
    private static void startWait(boolean fadeIn) {
        waitFadeStep = -1;
        waitActive = true;
        waitFadeIn = fadeIn;
    }
    public static void tickWait() {
        if (waitActive) {
            // A fade-out advances only while the script waits, but a fade-in advances every tick.
            if (!waitFadeIn && !LuaState.getbWait()) return;
            waitFadeStep++;
            if (waitFadeStep > 5) {
                waitActive = false;
                // The script is resumed only if it is still waiting when the timer ends.
                if (LuaState.getbWait()) Input.resume();
            }
        }
    }
    /**
     * Stays true for the whole dark period after a fade-out, because fadeActive remains set.
     */
    public static boolean isWaiting()
    {
        return (waitActive || fadeActive);
    }
    public static boolean isPendingInput()
    {
        return Input.isRunning() && pendingInput;
    }
    /**
     * Does nothing when Config.enabled is false. Ids without a case are ignored. Most cases only
     * set state that renderOverlays or the host acts on in later frames.
     */
    public final void runCommand(int commandId)
    {
        System.out.println(" RunCommand="+commandId);
        if(!Config.enabled)
            return;
        switch (commandId) {
            case 0: {
                // The shop id is stored as the battle id before the shop opens.
                int shopId = Input.readArg(Input.args[1]);
                BattleState.setBattleId(shopId);
                Shop.open(host);
                return;
            }
            case 2: {
                int kind = Input.readArg(Input.args[1]);
                int state = Input.readArg(Input.args[2]);
                int nx = Input.readArg(Input.args[3]);
                int ny = Input.readArg(Input.args[4]);
                int flip = Input.readArg(Input.args[5]);
                int slot = Input.readArg(Input.args[6]);
                if (effectSlots == null) {
                    effectSlots = new Sprite[10];
                }
                // Slots above 9 are ignored. The sprite kind is shifted down by 2, so kind 5
                // creates sprite kind 3. A flip of 0 gives direction 2, and any other value gives
                // 1.
                if (slot <= effectSlots.length - 1) {
                    effectSlots[slot] = new Sprite(kind-2, nx, ny);
                    effectSlots[slot].setState(state);
                    effectSlots[slot].setDirection((flip == 0) ? 2 : 1);
                }
                return;
            }
            case 9: {
                return;
            }
            case 11: {
                // Uses args 2 and 3. The text is split at its first '|', so "A|B" shows A and B as
                // the two parts.
                int labelId = Input.readArg(Input.args[2]);
                int textId = Input.readArg(Input.args[3]);

                String text = textTable.getField(textId);
                int sep = text.indexOf("|");
                String left = text.substring(0, sep);
                String right = text.substring(sep + 1);
                Dialog.show(textTable.getField(labelId), left, right);
                Dialog.pending = true;
                return;
            }
            case 12: {
                int slot = Input.readArg(Input.args[1]);
                // Slots outside 0..9, or any slot before the array exists, are ignored.
                if(effectSlots != null && Screen.inRange(slot, 0, effectSlots.length - 1)) effectSlots[slot] = null;
                break;
            }
            case 15: {
                // Starts the frame counter that updateAreaTriggers advances while the script
                // waits.
                waitFrames = 0;
                waitLimit = Input.readArg(Input.args[1]);
                return;
            }
            case 18: {
                host.setNextState(host.getPreviousState());
                break;
            }
            case 19: {
                scriptEnabled = false;
                break;
            }
            case 29: {
                // Copies the battle counters, game speed and turn result into save slots 21, 22, 3
                // and 0.
                Save.set(21, -1, BattleState.remaining);
                Save.set(22, -1, BattleState.result);
                Save.set(3, -1, GameController.gameSpeed);
                Save.set(0, -1, BattleScreen.turnResult);
                System.out.println(" GUI.battleResult="+BattleScreen.turnResult);
                break;
            }
            case 36: {
                commandFlagA = false;
                break;
            }
            case 37: {
                commandFlagZ = false;
                break;
            }
            case 44: {
                Dialog.show(textTable.getField(Input.readArg(Input.args[1])), Input.readArg(Input.args[2]));
                Dialog.pending = true;
                break;
            }
            case 49: {
            	// Command 49 fades in and clears the held darkness; command 50 fades out and keeps
            	// the screen dark afterwards.
            	ScriptRunner.startWait(true);
                fadeActive = false;
                break;
            }
            case 50: {
            	ScriptRunner.startWait(false);
                fadeActive = true;
                break;
            }
            case 53: {
                pendingInput = true;
                break;
            }
            case 54: {
                host.setNextState(9);
                break;
            }
            case 55: {
                completeShowing = true;
                completeTimer = 0;
                break;
            }
            case 56: {
                BattleState.reset();
                break;
            }
            case 59: {
                int bgm = Input.readArg(Input.args[1]);
                Sound.play(bgm);
                menuOpen = true;
                break;
            }
            case 61: {
                menuOpen = false;
                Transition.start(host);
                break;
            }
            case 66: {
            	Shop.show();
                break;
            }
            case 67: {
                int portrait = Input.readArg(Input.args[1]);
                int flip = Input.readArg(Input.args[2]);
                int textId = Input.readArg(Input.args[3]);

                // A flip argument of 1 shows the portrait on the right side; any other value keeps
                // it on the left.
                show(portrait, (flip == 1), textTable.getField(textId));

                break;
            }
            case 71: {
                int sheet = Input.readArg(Input.args[1]);
                int x = Input.readArg(Input.args[2]);
                int y = Input.readArg(Input.args[3]);
                   
                // The effect is placed at the given position and played by renderOverlays, which
                // resumes the script when the effect finishes.
                Battle.effect = Battle.effectFactory.create(sheet, 777);
                Battle.effect.start();
                effectWait = true;
                Battle.effectX = x;
                Battle.effectY = y;
                break;
            }
            case 72: {
                battleStarted = false;
                // battleStarted is cleared before entering the battle, so a state-12 bubble shown
                // later does not resume the script by itself.
                host.enterBattle(Input.readArg(Input.args[1]));
                break;
            }
            case 73: {
                GameController.mapMenu.setPendingAction(Input.readArg(Input.args[1]), Input.readArg(Input.args[2]));
                break;
            }
            case 78: {
                overlayIconId = Input.readArg(Input.args[1]);
                break;
            }
            case 79: {
                // The target is turned into an offset from the camera: a target x of 300 with the
                // camera at 100 scrolls by 200.
                int targetX = Input.readArg(Input.args[1]) - Camera.getX();
                int targetY = Input.readArg(Input.args[2]) - Camera.getY();
                host.world.scrollCamera(targetX, targetY);
                break;
            }
            case 81: {
                host.setNextState(11);
                break;
            }
            case 82: {
            	 BattleState.setPhase(9);
            	 host.finishLevel(100);
                break;
            }
            case 83: {
                int spriteId = Input.readArg(Input.args[1]);
                int state = Input.readArg(Input.args[2]);
                // Setting a sprite to state 0 also resumes the script. Unknown or empty slots do
                // neither.
                if (effectSlots != null && spriteId <= effectSlots.length - 1
                        && effectSlots[spriteId] != null) {
                    effectSlots[spriteId].setState(state);
                    if (state == 0) {
                        Input.resume();
                    }
                }
                break;
            }
            case 84: {
                // Only logs its four arguments.
                int event = Input.readArg(Input.args[1]);
                int layer = Input.readArg(Input.args[2]);
                int front = Input.readArg(Input.args[3]);    
                int time = Input.readArg(Input.args[4]);
                System.out.println(" "+event+" "+layer+"  "+front+"  "+time);
                break;
            }
            case 85: {
                // An argument of 0 turns camera following on; any other value turns it off and
                // enables the overlay icon.
                followCamera = (0 == Input.readArg(Input.args[1]));
                break;
            }
            case 88: {
                commandFlagA = true;
                break;
            }
            case 89: {
                commandFlagZ = true;
                break;
            }
            case 99: {
                // Script portrait frames are 1-based, so a value of 3 is stored as 2.
                int leftFrame = Input.readArg(Input.args[1]) - 1;
                int rightFrame = Input.readArg(Input.args[2]) - 1;
                int playerKind = Input.readArg(Input.args[3]);
                int enemyKind = Input.readArg(Input.args[4]);
                // The portraits are stored before the skirmish starts and the host moves to state
                // 12.
                leftPortrait = leftFrame;
                rightPortrait = rightFrame;
                
                GameController.mapMenu.startSkirmish(playerKind, enemyKind);
                host.setNextState(12);
                battleStarted = true;
                break;
            }
            case 100: {
                scriptEnabled = true;
                break;
            }
            case 101: {
                Stage.setStage(Input.readArg(Input.args[1]));
                // Stage 3 also sets the first three world flags to 1.
                if (Input.readArg(Input.args[1]) == 3) {
                    for (int i = 0; i < 3; i++) {
                        host.world.flags[i] = 1;
                    }
                }
                break;
            }
            case 102: {
                Sound.stop();
                menuOpen = true;
                break;
            }
            case 115: {
                pausedForInput = true;
                break;
            }
            case 116: {
                // Costs 100 score and refills health to the maximum. With less than 100, a message
                // is shown and nothing changes.
                if (GameController.score < 100) {
                    // not enough gold coins
                    Dialog.show("Không đủ xu vàng!", -1);
                    return;
                }
                GameController.health = GameController.maxHealth;
                GameController.setScore(GameController.score - 100);
                break;
            }
        }       
    }
    public static void onHostUpdate(GameController host) {
    }
    // area trigger state
    static AreaTable areaTable;
    /**
     * The "scene" pack, loaded on the first loadSceneAreas call.
     */
    private static Drawer sceneData;
    /**
     * Once set, runAreaScripts returns false without scanning the triggers.
     */
    public static boolean areaTriggered = false;
    
    /**
     * Runs in two parts. First, in state 1, a key press can start an area script. Then, unless the
     * runner is suspended, paused or fading, it polls the engine and advances a timed wait.
     */
    public final void updateAreaTriggers()
    {
        // 处理区域事件，在 GAME_PLAY 状态且按下 '5' 键时
        if (host.state == 1) {
            Assets player = host.player;
            // Needs the area table, a player with health 0, no running script, no open dialog, and
            // key code -5 or 103. Only the first trigger that overlaps the player runs; trigger id
            // 4 calls "area_4()".
            if (areaTable != null && player != null && player.getHealth() == 0 && !Input.isRunning() && !Dialog.isOpen() && (Screen.keyCode == -5 || Screen.keyCode == 103)) {
                for (int i = 0; i < areaTable.triggerCount; i++) {
                    AreaTrigger trigger = areaTable.triggers[i];
                    if (Collision.intersects(trigger.area, player.bounds)) {
                        String script = "area_" + areaTable.triggers[i].areaId + "()";
                        System.out.println(" key 5 run Script() = " + script);
                        Input.runScript(script);
                        break;
                    }
                }
            }
        }
        // 处理等待帧逻辑
        if (suspended) return;
        if (pausedForInput) return;
        if (waitActive) return;
        scriptEngine.poll();
        if (LuaState.getbWait()) {
            // With waitLimit 30, the script resumes after 30 polled frames spent waiting.
            if (waitFrames >= 0) {
                waitFrames++;
                if (waitFrames >= waitLimit) {
                    Input.resume();
                    waitFrames = -1;
                }
            }
        }
    }
    
    /**
     * Draws in this order: overlay icon, area markers, ending screen, effect sprites, battle
     * effect, fade, then dialog. In state 12 it returns after the speech bubble, so the bottom
     * dialog bar is skipped.
     */
    public final void renderOverlays()
    {
        if (host.state != 12 && !followCamera) {
            if (0 <= overlayIconId) {
                Drawer icons = Gfx.drawer(7);
                icons.setFrame(overlayIconId);
                icons.drawAt(160, 120, 3);
            } else if (overlayIconId == -1) {
                Screen.clear(0);
            }
        }
        if (host.state == 1) {
            Assets player = host.player;
            if (areaTable != null && player != null) {
                Drawer sprites = Gfx.drawer(0);
                sprites.setFrame(0x1A);
                Gfx.drawer(1);
                
                for (int i = 0; i < areaTable.triggerCount; i++) {
                    Drawer fx = Gfx.drawer(1);
                    AreaTrigger trigger = areaTable.triggers[i];
                    // Kind-0 triggers are drawn only while the player (health 0) overlaps them.
                    // Other kinds always show a marker and a status frame chosen from BattleState.
                    if (trigger.kind == 0) {
                        // 提示区域
                        if (player.getHealth() == 0 && Collision.intersects(trigger.area, player.bounds)) {
                            sprites.setFrame(0x1A);

                            sprites.drawAt(trigger.area.x + trigger.area.width / 2 - Camera.getX(), trigger.area.y - 0x23 - Camera.getY(), 0x21);
                            
                            Screen.graphics.setColor(16750080);
                            // Draws 0 to 5 dots, 8 px apart. The count steps every two frames and
                            // repeats every 12 frames.
                            for (int j = 0; j < (GameCanvas.frameCounter / 2) % 6; j++) {
                                Screen.graphics.drawString(".", trigger.area.x + trigger.area.width / 2 - 20 + (j << 3) - Camera.getX(), trigger.area.y - 0x23 - 30 - Camera.getY(), 36);
                            }

                            fx.setFrame(0x18);
                            // The source x alternates between 0 and 19 every two frames, picking
                            // one of two 19x16 cells.
                            Painter.paintRegion(fx.image, trigger.area.x + 8 + trigger.area.width / 2 - Camera.getX(), trigger.area.y - 0x23 - 27 - Camera.getY(), ((GameCanvas.frameCounter / 2) % 2) * 19, 0, 19, 16, 20);

                            fx.setFrame(0x1E);
                            fx.drawAt(trigger.area.x + trigger.area.width / 2 - Camera.getX() + 8 + 5, trigger.area.y - 0x23 - 30 - Camera.getY() + (GameCanvas.frameCounter / 2) % 2, 20);
                        }
                    } else {
                        //气泡帧 下方   
                        sprites.setFrame(0x1A);

                        sprites.drawAt(trigger.area.x + trigger.area.width / 2 - Camera.getX(), trigger.area.y - 0x23 - Camera.getY(), 0x21);                                              
                        
                        // 根据战斗状态显示箭头
                        if (BattleState.remaining < 1) {
                            sprites.setFrame(0x1B);
                        } else {
                            sprites.setFrame(BattleState.result == 1 ? 0x1C : 0x1D);
                        }

                        // 箭头/X/O
                        sprites.drawAt(trigger.area.x + trigger.area.width / 2 - Camera.getX(), (trigger.area.y - 0x23 - 20) + GameCanvas.currentWaveOffset() - Camera.getY(), 0x21);
                       

                        if (Collision.intersects(trigger.area, player.bounds) && player.getHealth() == 0) {
                          //气泡
                            fx.setFrame(0x18);
                            Painter.paintRegion(fx.image, trigger.area.x + 8 + trigger.area.width / 2 - Camera.getX(), (trigger.area.y - 0x23 - 27) - Camera.getY(), ((GameCanvas.frameCounter / 2) % 2)*19, 0, 19, 16, 20);

                            fx.setFrame(0x1E);
                            fx.drawAt(((trigger.area.x + trigger.area.width / 2) - Camera.getX()) + 8 + 5, (((trigger.area.y - 0x23) - 30) - Camera.getY()) + (GameCanvas.frameCounter / 2) % 2, 20);
                        }
                    }
                }
            }
        }


        if (isCompleteShowing()) {
            Drawer rainbow = Gfx.drawer(6);

            // The first draw alternates its last argument between 0 and 2 every two frames, behind
            // the fixed frame 0x17.
            rainbow.setAlpha(4, (byte) 0xFF, 60);
            if (rainbow.image != null) {
                rainbow.drawAt(160, 70, 3, (GameCanvas.frameCounter / 2) % 2 == 1 ? 0 : 2);
            }
            rainbow.setFrame(0x17);
            rainbow.drawAt(160, 70, 3);

            completeTimer++;
            if (completeTimer >= 20) {
                Drawer ui = Gfx.drawer(0);
                ui.setFrame(0x19);
                if (ui.image == null) {
                    // The banner slides up from 260 while the timer is 20 to 24 (260, 246, 232,
                    // 218, 204), then stays at 180 as text or at 190 as an image.
                    TextRenderer.drawText("Hết truyện", 16512451, 5715467, 160, completeTimer - 20 < 5 ? 260 - ((completeTimer - 20) * 70) / 5 : 180, 17);
                } else {
                    ui.drawAt(160, completeTimer - 20 < 5 ? 260 - ((completeTimer - 20) * 70) / 5 : 190, 3);
                }

                if (completeTimer > 25) {
                    if ((GameCanvas.frameCounter / 2) % 2 == 1) {
                        // The prompt blinks, visible on every other pair of frames.
                        TextRenderer.drawText("Bấm phím bất kỳ để về menu chính", 16711680, 16777215, 160, 235, 33);
                    }

                    // Any key code other than 268435455 asks for mode 3 and resumes the script.
                    if (Screen.keyCode != 268435455) {
                        GameCanvas.requestMode(3, true);
                        Input.resume();
                    }
                }
            }
        }

        int offset;
        // Sprites are shifted by -40 in x when the camera is not following. A sprite whose
        // animation has finished in a non-zero state is put back to state 0.
        if (effectSlots != null) {
            for (int i = 0; i < effectSlots.length; i++) {
                if (effectSlots[i] != null) {
                    if (followCamera) {
                        effectSlots[i].update(0, 0, true);
                    } else {
                        effectSlots[i].update(-40, 0, true);
                    }
                    if (effectSlots[i].getAnim().isFinished() && effectSlots[i].getState() != 0) {
                        effectSlots[i].setState(0);
                    }
                }
            }
        }
        if (effectWait && LuaState.getbWait()) {
            // Draws at effectX + 40, so an effectX of 10 lands at x 50.
            Battle.effect.draw(160+Battle.effectX - 120, Battle.effectY, 20, 0, -1);
            if (Battle.effect.isFinished()) {
                Input.resume();
                Battle.effect = null;
                effectWait = false;
            } else {
                Battle.effect.nextFrame();
            }
        }

        // screen fade
        if (waitActive || fadeActive) {
            // Turns the step into a percentage. A fade-in goes from 100 at step 0 to 0 at step 5;
            // a fade-out goes from 0 to 100 and then holds 120 at step 6. At step -1 the value is
            // 120 for a fade-in and -20 for a fade-out.
            offset = waitFadeIn ? 100 - (100 * waitFadeStep) / 5 : (100 * waitFadeStep) / 5;
            Painter.fillRect(0, 0, 320, 240, 0, offset);
        }
        
        // The speech bubble lasts 10 frames and resumes the script only when battleStarted is set.
        if (host.state == 12) {
            if (dialogVisible && LuaState.getbWait()) {
                Drawer ui = Gfx.drawer(0);
                // Allows 21 px per line with a minimum of 44, so 1 line gives 44 and 3 lines give
                // 63.
                int textHeight = dialogText.size() * 21;
                if (textHeight < 44) {
                    textHeight = 44;
                }
                
                ui.setFrame(1);
               
                Dialog.drawBox(Screen.graphics, ui.image, 0xFFFFFF, 100, 100, 140, 120, textHeight);
                
                
                ui.setFrame(0);
                if (!dialogFlipped) {
                    ui.drawAt(102, 140 + (textHeight * 2) / 3 + 2, 40);
                } else {
                    ui.drawAt(218, 140 + (textHeight * 2) / 3 + 2, 36, 2);
                }
                Screen.graphics.setColor(7218185);
                for (int i = 0; i < dialogText.size(); i++) {
                    TextRenderer.drawText(dialogText.getField(i), 103, 143 + (i * 18), 20);
                }

                dialogFrame++;
                if (dialogFrame >= 10) {
                    if (battleStarted) {
                        Input.resume();
                    }
                    dialogVisible = false;
                }
            }
            return;
        }

        // dialogue bar at the bottom of the screen
        if (dialogVisible) {
            // The bar slides up to 240, 222 and 204 during frames 0 to 2, then stays at 184.
            offset = dialogFrame < 3 ? (240 - dialogFrame * 18) : 184;
            BattleScreen.drawBarFrame(0, offset, 320, 128);
            Drawer ui = Gfx.drawer(9);
            int spriteIndex = dialogIndex;
            int x = 160 - dialogWidth / 2 + 10;
            if (spriteIndex >= 0) {
                ui.setFrame(spriteIndex);

                int right = x + ui.getFrameWidth(spriteIndex);
                Screen.graphics.setClip(160 - dialogWidth / 2, 0, dialogWidth, 240);

                if (!dialogFlipped) {
                    // During frames 0 to 2 the portrait x is right * (frame - 3) / 3, so it enters
                    // from off the left edge (or the right edge when flipped). The clip keeps it
                    // inside the bar.
                    ui.drawAt(dialogFrame < 3 ? (right * (dialogFrame - 3)) / 3 : x, 184, 36);
                } else {
                   ui.drawAt(dialogFrame < 3 ? (320 - (right * (dialogFrame - 3)) / 3) : (320 - x), 184, 40, 2);
                }

                Screen.graphics.setClip(0, 0, 320, 240);

                ui.setFrame(0x1B);
                if (dialogFrame >= 3) {
                    if (dialogFlipped) {
                        ui.drawAt(320 - right, offset + 5, 40, 0);
                    } else {
                        ui.drawAt(right, offset + 5, 36, 2);
                    }
                }
            }

            Screen.graphics.setColor(7283977);

            // Shows two lines per page, starting at dialogOffset.
            for (int i = 0; i < 2; i++) {
                if (dialogOffset + i < dialogText.size()) {
                    TextRenderer.drawText(dialogText.getField(dialogOffset + i), 160 - dialogWidth / 2 + 5, offset + 20 + i * 18, 20);
                }
            }
            dialogFrame++;
            // After 8 frames, a confirm key pages forward by two lines. With 5 lines the offsets
            // are 0, 2 and 4, and the press on the last page resumes the script and closes the
            // bar.
            if (dialogFrame >= 8) {
                switch (Screen.keyCode) {
                    case 103:
                    case -5: {
                        boolean lastPage = dialogOffset + 2 >= dialogText.size();
                        if (!lastPage) {
                            dialogOffset += 2;
                            break;
                        }
                        Input.resume();
                        dialogVisible = false;
                        break;
                    }
                }
            }
        }
    }
    /**
     * Frames since show was called; it drives both slide-ins and the input delay.
     */
    private int dialogFrame = 0;
    /**
     * Set only when the dialog is shown outside state 12.
     */
    private int dialogWidth = 0;
    /**
     * Writes the shared static dialog fields and restarts the frame count. The wrap width is 120
     * for the state-12 bubble and 290 for the bottom bar.
     */
    public final void show(int dialogIndex, boolean dialogFlipped, String text)
    {
        this.dialogFlipped = dialogFlipped;
        this.dialogIndex = dialogIndex;
        this.dialogOffset = 0;
        if (dialogText == null) {
            dialogText = new TextRenderer();
        }
        this.dialogText.load(text);
        if (host.state == 12) {
            dialogText.setWidth(120);
        } else {
            dialogText.setWidth(290);
            this.dialogWidth = 320;
        }
        this.dialogVisible = true;
        this.dialogFrame = 0;
    }
    private static TextRenderer dialogText;
    
    public static boolean isDialogVisible() { return dialogVisible; }
    /**
     * Refills the same AreaTable from the scene record. It skips two shorts, reads the paths (a
     * length byte, then a start short and length - 1 step shorts), skips a byte, skips the events,
     * and reads the triggers.
     */
    public static void loadSceneAreas(int sceneId) {
        if (sceneData == null) 
        {
        	sceneData = Drawer.load("scene", 0);
        }
        if (areaTable == null) {
            areaTable = new AreaTable();
        }
        try {
            AreaTable sceneInfo = areaTable;
            DataInputStream stream = sceneData.open(sceneId);
            
            try {
            	stream.readShort();
            	stream.readShort();
                             
                sceneInfo.pathCount = stream.readByte();
                        
                sceneInfo.pathStart  = new short[sceneInfo.pathCount];
                sceneInfo.pathSteps  = new short[sceneInfo.pathCount][];
                for (int i = 0; i < sceneInfo.pathCount; i++) {
                    int pathLen = stream.readByte();
                                        
                    sceneInfo.pathSteps[i] = new short[pathLen - 1];
                    
                    for (int j = 0; j < pathLen; j++) {
                        if (j == 0) {
                            sceneInfo.pathStart[i] = stream.readShort();
                                                       
                        } else {
                            sceneInfo.pathSteps[i][j - 1] = stream.readShort();
                        }
                    }
                }
             
                stream.readByte();
                sceneInfo.eventCount = stream.readByte();
                sceneInfo.events = new AreaEvent[sceneInfo.eventCount];
               
                for (int k = 0; k < sceneInfo.eventCount; k++) {
                    sceneInfo.events[k] = new AreaEvent();
                   
                    stream.readByte();
                    sceneInfo.events[k].type = stream.readByte();
                    // Event payloads are skipped by type: 4 bytes for type 0, 7 for type 1 and 2
                    // each for types 2 and 3. Any other type has no payload.
                    switch (sceneInfo.events[k].type) {
                        case 0:
                            stream.readShort();
                            stream.readByte();
                            stream.readByte();
                            break;
                        case 1:
                            stream.readShort();
                            stream.readByte();
                            stream.readShort();
                            stream.readShort();
                            break;
                        case 2:
                            stream.readShort();
                            break;
                        case 3:
                            stream.readShort();
                            break;
                    }
                }
                
                sceneInfo.triggerCount = stream.readByte();
                sceneInfo.triggers = new AreaTrigger[sceneInfo.triggerCount];
                
                for (int l = 0; l < sceneInfo.triggerCount; l++) {
                    sceneInfo.triggers[l] = new AreaTrigger();
                    sceneInfo.triggers[l].areaId = stream.readByte();
                    sceneInfo.triggers[l].top = stream.readByte();
                    sceneInfo.triggers[l].bottom = stream.readByte();
                    sceneInfo.triggers[l].left = stream.readByte();
                    sceneInfo.triggers[l].right = stream.readByte();
                    sceneInfo.triggers[l].kind = stream.readByte();
                    
                    // Trigger bounds are in 20 px tiles and inclusive. Left 2, right 4, top 1,
                    // bottom 1 gives x 40, y 20, width 60 and height 20.
                    sceneInfo.triggers[l].area = new Rect(
                    								sceneInfo.triggers[l].left * 20, 
                    								sceneInfo.triggers[l].top * 20, 
                    								(sceneInfo.triggers[l].right - sceneInfo.triggers[l].left + 1) * 20, 
                    								(sceneInfo.triggers[l].bottom - sceneInfo.triggers[l].top + 1) * 20);
                }
            } catch (IOException error) {
                error.printStackTrace();
            }
        } catch (Exception error) {
        	error.printStackTrace();
        }
    }
    /**
     * Runs only the first kind-2 trigger's area function, and only once until areaTriggered is
     * cleared. It returns true when a script was started.
     */
    public static boolean runAreaScripts() {
        if (areaTriggered) {
            return false;
        } else if (areaTable == null) {
            return false;
        }
        for (int i = 0; i < areaTable.triggerCount; i++) {
            System.out.println("run  "+areaTable.triggers[i].kind+"  "+"area_"+areaTable.triggers[i].areaId + "()");
            if (areaTable.triggers[i].kind == 2) {
                String script = "area_" + areaTable.triggers[i].areaId + "()";
                Input.runScript(script);
                areaTriggered = true;
                return true;
            }
        }
        return false;
    }


}
