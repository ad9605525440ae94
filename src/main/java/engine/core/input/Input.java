package engine.core.input;

import java.io.DataInputStream;
import java.io.IOException;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.vm.LuaState;

import engine.core.image.Drawer;
import engine.script.CommandHandler;
import engine.script.Save;

/**
 * The scene-script engine. A script is Lua code that calls one function, cmd(id, ...): each call
 * hands the command to the handler with its arguments in args. After a blocking command the
 * script waits until resume(); poll() then continues it.
 */
public final class Input {

    /** The current command: args[0] is its id, then its Lua arguments (Double or String; null when absent). */
    public static Object[] args = new Object[0];

    private static final LuaState lua = new LuaState();
    private static CommandHandler handler;

    static {
        lua.register("save", Save.values);
        lua.register("cmd", new VarArgFunction() {
            public Varargs invoke(Varargs call) {
                int id = call.checkint(1);
                Object[] next = new Object[Math.max(call.narg(), 8)];
                for (int i = 0; i < call.narg(); i++) {
                    LuaValue v = call.arg(i + 1);
                    next[i] = v.isnil() ? null : v.type() == LuaValue.TNUMBER ? Double.valueOf(v.todouble()) : v.tojstring();
                }
                args = next;
                try {
                    handler.runCommand(id);
                } catch (RuntimeException e) {
                    // A failing command ends the script, not the game.
                    e.printStackTrace();
                    throw new LuaError(e);
                }
                if (blocks(id)) {
                    LuaState.setbWait(true);
                    lua.yield();
                }
                return NONE;
            }
        });
    }

    public Input(CommandHandler handler) {
        Input.handler = handler;
    }

    /**
     * Commands the game ends, not the script: timed wait 15, fades 49/50, the ending 55, the
     * dialog bar 67, effect 71, battles 72/73, wait for input 115, and the boxes 11/44 (resumed
     * when the box closes, through Dialog.pending).
     */
    private static boolean blocks(int id) {
        switch (id) {
            case 11: case 15: case 44: case 49: case 50: case 55: case 67: case 71: case 72: case 73: case 115:
                return true;
            default:
                return false;
        }
    }

    public static int readArg(Object arg) {
        return arg == null ? 0 : ((Double) arg).intValue();
    }

    /** Runs a scene's Lua source: it defines the scene_NN() and area_K() functions. */
    public static void loadScript(DataInputStream stream) throws IOException {
        lua.load(Drawer.readText(stream));
    }

    /** Makes code the running script (dropping any other); poll() runs it. */
    public static void runScript(String code) {
        lua.start(code);
    }

    /** Continues the script until its next blocking command, unless it waits. */
    public final void poll() {
        if (lua.isRunning() && !LuaState.getbWait()) {
            lua.resume();
        }
    }

    /** Ends the script's wait (nothing when it does not wait); the next poll() continues it. */
    public static void resume() {
        LuaState.setbWait(false);
    }

    public static boolean isRunning() {
        return lua.isRunning();
    }
}
