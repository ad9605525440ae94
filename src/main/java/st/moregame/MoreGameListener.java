package st.moregame;

/**
 * What MoreGameScreen needs from the game: the current mode, mode changes, the info box and the
 * soft-key icons, and the answer of a fee item.
 */
public interface MoreGameListener {

    int getMode();

    void switchTo(int nextMode);

    void goToMainMenu();

    void loadInfo(int action, int index, String text);

    void showInfo(int action, int index, String text);

    void onDialogChoice(boolean accepted, int choice);

    void drawLeftIcon();

    void drawRightIcon();
}
