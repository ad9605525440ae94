// Stand-in for Kahlua's LuaState (se.krka.kahlua, not served by any registry): the same static
// wait flag, over LuaJ. One script runs at a time as a LuaJ coroutine.
package se.krka.kahlua.vm;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

public final class LuaState {

    /** True while the running script waits for the game to resume it. */
    public static boolean bWait;

    public static boolean getbWait() {
        return bWait;
    }

    public static void setbWait(boolean wait) {
        bWait = wait;
    }

    private final Globals globals = JsePlatform.standardGlobals();
    private LuaThread thread;
    private Varargs result;

    /** Runs a chunk (it only defines functions). */
    public final void load(String source) {
        globals.load(source, "scene").call();
    }

    /** Makes code the running script; it runs from the next resume(). The old one is dropped. */
    public final void start(String code) {
        thread = new LuaThread(globals, globals.load(code));
        bWait = false;
    }

    /** Runs the script until it yields or ends. */
    public final void resume() {
        LuaThread running = thread;
        if (running.state.status == LuaThread.STATUS_INITIAL) {
            // LuaJ starts a Java thread for the coroutine here; started from a daemon thread it is
            // a daemon too, so a dropped script never keeps the program from exiting.
            Thread starter = new Thread(() -> result = running.resume(LuaValue.NONE));
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            result = running.resume(LuaValue.NONE);
        }
        if (!result.arg1().toboolean()) {
            System.out.println("Lua error: " + result.arg(2));
        }
        if (running.state.status == LuaThread.STATUS_DEAD) {
            thread = null;
        }
    }

    public final boolean isRunning() {
        return thread != null;
    }

    /** Suspends the running script; called from a function the script called. */
    public final void yield() {
        globals.yield(LuaValue.NONE);
    }

    public final void register(String name, LuaValue value) {
        globals.set(name, value);
    }
}
