import javax.microedition.lcdui.Graphics;

/**
 * Player values kept in the saved game (record 2) beside the battle slots, and the HUD parts that
 * GameMenuScreen draws when their show flags are on. Nothing in the game switches those flags on,
 * and no script state selects render layer 30, so the painters have nothing to draw.
 */
public final class GameState {

    // Saved and restored with the game; nothing else reads them.
    public static int statHealth;
    public static int statMaxHealth;
    public static int statMaxPower;
    public static int statPower;
    public static int statLives;
    public static byte equippedItem;
    public static boolean showHint;

    // Empties the slots before a saved game is read back into BattleScene.levels.
    public static final void resetInventory() {
        BattleScene.allocateArrays();
    }

    // A saved slot holds its whole count; setSlotValue splits it again into the loaded part and
    // the reserve, and rebuilds the slot's gauge, whose images need the sprite buffers.
    public static final void applyInventory() {
        // initDefaults must run before the loop because the gauges built by setSlotValue draw into
        // the sprite buffers.
        BaseGameCanvas.initDefaults();
        // There are six slots, 0 to 5, each read from levels as saved.
        for (int i = 0; i < 6; i++) {
            BattleScene.setSlotValue(i, BattleScene.levels[i]);
        }
        // The buffers are released only after every slot's gauge is built.
        BaseGameCanvas.releaseResources();
    }

    /**
     * This painter and the ones below draw nothing.
     */
    public static final void drawStatusBar(Graphics g) {
    }

    public static final void drawTimer(Graphics g) {
    }

    public static final void drawScore(Graphics g) {
    }

    public static final void drawLives(Graphics g) {
    }

    public static final void drawItems(Graphics g) {
    }

    public static final void drawMessage(Graphics g) {
    }

    public static final void drawHint(Graphics g) {
    }

    public static final void drawEnding(Graphics g) {
    }
}
