package engine.script;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/** Results the game hands to scripts: Lua reads save[slot], or save[slot][idx]. */
public final class Save {

    /** The Lua global table "save". */
    public static final LuaTable values = new LuaTable();

    /** idx -1 sets the slot itself, idx >= 0 an element of the slot's row. */
    public static void set(int slot, int idx, int value) {
        if (idx < 0) {
            values.set(slot, LuaValue.valueOf(value));
            return;
        }
        LuaValue row = values.get(slot);
        if (!row.istable()) {
            values.set(slot, row = new LuaTable());
        }
        row.set(idx, LuaValue.valueOf(value));
    }
}
