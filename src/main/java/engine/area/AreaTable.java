package engine.area;

/** A scene's area data as ScriptRunner.loadSceneAreas reads it: paths, events and triggers. */
public final class AreaTable {

    public int pathCount;
    public short[] pathStart;
    public short[][] pathSteps;
    public int eventCount;
    public AreaEvent[] events;
    public int triggerCount;
    public AreaTrigger[] triggers;
}
