package engine.script;

/** Carries out the numbered commands a script calls; the arguments are in Input.args. */
public interface CommandHandler {

    void runCommand(int commandId);
}
