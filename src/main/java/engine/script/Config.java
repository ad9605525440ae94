package engine.script;

/** Script switches. */
public final class Config {

    /** While false every script command is ignored. */
    public static boolean enabled = true;
}
