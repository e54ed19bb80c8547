/**
 * State 2 of GameMenuScreen: the "more games" link has been handed to the platform, and the game
 * has nothing left to show, so it closes, as GameMenuScreen.run does for that state.
 */
public final class BlockScreen {

    /**
     * Ends the program through M.shutdown, which runs destroyApp before notifyDestroyed.
     */
    public static final void show() {
        M.shutdown();
    }
}
