package engine.area;

import game.Rect;

/**
 * A script area: bounds in 20 px cells (inclusive), the area_K() script it runs, and its kind
 * (0 talk, 2 runs by itself when the map is ready, others show the battle marker).
 */
public final class AreaTrigger {

    public int areaId;
    public int top;
    public int bottom;
    public int left;
    public int right;
    public int kind;
    /** The bounds in pixels. */
    public Rect area;
}
