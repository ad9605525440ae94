package engine.area;

/** A scene event; only its type is kept. */
public final class AreaEvent {

    public int type;
}
