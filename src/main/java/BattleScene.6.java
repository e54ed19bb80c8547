import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 Battle scene state and logic, kept in statics: turn and round handling,
 viewport and grid layout, hit testing, input dispatch and small effects.
 */
public abstract class BattleScene extends BaseScene {
    // Players and their counters
    public static byte currentPlayer;
    public static int[] levels;
    public static int[] frameIds;
    public static byte phase;
    public static boolean pending;
    public static byte animStage;
    public static int animTimer;
    public static byte counter2;
    public static byte startPlayer;
    public static boolean[] playerActive;
    public static byte charges;
    public static int[] capacity;
    public static int[] bounds;
    public static boolean animDone;
    // Round start / end state machine
    public static byte roundState;
    public static int roundTimer;
    public static byte subState;
    // Viewport
    public static int pivotX;
    public static int pivotY;
    public static int viewWidth;
    public static int viewHeight;
    public static int zoom;
    public static int projA;
    public static int projB;
    public static ShapeAnimation boardSprite;
    public static int[] boardBounds;
    public static Image imageNormal;
    public static Image imageAlt;
    public static int handoverStep;
    // Pools (room for simultaneous actors)
    public static Actor[] slots;
    public static int[] slotIndex;
    // Sorted draw list by priority (simple insertion sort, no Comparator)
    public static int[] priorities;
    public static int[] sortedOrder;
    public static int orderCount;
    public static boolean isOnline;
    public static boolean finished;
    public static boolean roundFlag;
    public static boolean winFlag;
    public static boolean loseFlag;
    public static boolean buttonFlag;
    public static int[][] cellItems;
    public static int pendingAction;
    public static boolean soundOn;
    public static int phaseIndex;
    // Grid anchors (cached)
    public static int[] anchorX;
    public static int[] anchorY;
    public static int health;
    public static int offsetY;
    public static int offsetX;
    public static int hitCount;
    public static int missCount;
    public static int[] cellLayout;
    public static int bonusTimer;
    public static int shakeX;
    public static int shakeY;
    public static byte buttonState;
    public static int hintTime;
    // Scratch buffers (avoid per-frame `new`)
    public static int[] scratchA;
    public static int[] scratchB;
    public static long idleTime;
    public static boolean autoHint;
    public static int idleTimer;
    public static boolean extraFlag;
    // Cursor sprites
    public static ShapeAnimation moveSprite;
    public static ShapeAnimation blockSprite;
    public static int[] bufferA;
    public static int[] bufferB;
    public static int[] bufferC;
    public static boolean alarmed;
    public static boolean modeFlag;
    public static String[][] labelTexts;
    public static int[] extraValues;
    public static byte subMode;
    public static boolean stageLocked;
    public static byte stageVariant;
    public static ShapeAnimation overlaySprite;
    public static boolean[] eventUsed;
    public static byte[][] mapData;
    public static int colorR;
    public static int colorG;
    public static int colorB;

    /**
     * Moves as much of the reserve as fits into the player's current amount. For example, with
     * capacity 10, level 3 and reserve 5 the room is 7, so level becomes 8 and the reserve 0. With
     * reserve 9 instead, level becomes 10 and 2 stay in reserve.
     */
    public static final void advanceLevel(int player) {
        int room = capacity[player] - levels[player];
        // Move as much as fits from the reserve into the current amount
        if (frameIds[player] >= room) {
            levels[player] += room;
            frameIds[player] -= room;
        } else {
            levels[player] += frameIds[player];
            frameIds[player] = 0;
        }
    }

    public static final byte randomBit() {
        return (byte) GameCanvas.randomInRange(0, 1);
    }

    public static final void autoAdvanceLevel(int player) {
        if (GameCanvas.menuAt == 1 && levels[player] == 0 && GameCanvas.currentLevel != -1) {
            advanceLevel(player);
        }
    }

    public static final void resetRound() {
        roundState = 3;
        roundTimer = 300;
        handoverStep = 1;
        GameCanvas.freezeInput();
    }

    /**
     * Returns true while the 300 ms start delay runs. Input stays frozen on every call until the
     * delay ends.
     */
    public static final boolean updateRoundStart(long elapsed) {
        GameCanvas.freezeInput();
        advance(currentPlayer, elapsed);
        GameCanvas.updateBlink(elapsed);
        roundTimer = (int) (roundTimer - elapsed);
        if (roundTimer >= 0) {
            return true;
        }
        roundState = 0;
        // Only modes 4, and 7 with subMode 0, hand the turn back to the stored starting player
        // once the start delay ends.
        if ((GameSession.gameMode == 4 || GameSession.gameMode == 7 && subMode == 0) && startPlayer != -1 && startPlayer != currentPlayer) {
            advanceLevel(startPlayer);
            // If the starting player is still active and has nothing left after refilling, no turn
            // is handed over.
            if (levels[startPlayer] == 0 && playerActive[startPlayer]) {
                return false;
            }
            counter2 = 0;
            int player = currentPlayer;
            // Count the active players between the current one and the starting one
            while (player != startPlayer) {
                counter2++;
                do {
                    player = (player + 1) % 6;
                } while (!playerActive[player]);
            }
            advanceTurn();
        }
        return false;
    }

    public static final void startRoundEnd() {
        if (GameSession.gameMode == 4 || GameSession.gameMode == 7 && subMode == 0) {
            startPlayer = currentPlayer;
        }
        roundState = 2;
        roundTimer = 300;
        // handoverStep 1 asks for the extra wait in updateRoundEnd once player 0 has control.
        handoverStep = currentPlayer == 0 ? 1 : 0;
    }

    /**
     * Returns true while the round-end sequence is still running. Control first passes to player
     * 0; after that, one extra 300 ms wait starts when handoverStep is still 1 and no animation is
     * running.
     */
    public static final boolean updateRoundEnd(long elapsed) {
        advance(currentPlayer, elapsed);
        GameCanvas.updateBlink(elapsed);
        if (currentPlayer != 0) {
            selectPlayer(0);
            return true;
        }
        if (animStage == 0 && handoverStep == 1) {
            handoverStep = 3;
            roundTimer = 300;
            return true;
        }
        roundTimer = (int) (roundTimer - elapsed);
        if (roundTimer >= 0) {
            return true;
        }
        roundState = 1;
        return false;
    }

    /**
     * Outside phase 2, the turn is marked pending, and the mode also toggles unless the phase is
     * 3. In phase 2 the animation starts instead, but only if none is already running.
     */
    public static final void advanceTurn() {
        if (phase != 2) {
            pending = true;
            if (phase != 3) {
                toggleMode(currentPlayer);
            }
        } else if (animStage == 0) {
            animStage = 1;
            animTimer = 0;
            animDone = false;
        }
    }

    public static final void initAssets() {
        computeGridBounds();

        // Preallocate drawable pool once.
        for (int i = 0; i < 16; i++) {
            slots[i] = new Actor();
        }

        BaseScene.initResources();
        BaseScene.loadResource("/ch");
    }

    /**
     * The order matters here. Input flag 4 is cleared for the whole load and set again only at the
     * end. The current key mask is saved in cellLayout before the battle mask replaces it. The
     * viewport is set before the path loads, and boardBounds is read after the viewport is
     * updated.
     */
    public static final void loadStage(String name, String path) {
        InputManager.stateFlags &= ~4;
        hintTime = 0;
        bonusTimer = 0;

        boardSprite = GameCanvas.spriteList[GameSession.stageSpriteIndex];
        boardSprite.loadFromResource(name);
        boardSprite.playWithLoop(true);
        // Packs the three colour channels as 0xRRGGBB; each one is expected to be in 0..255.
        boardSprite.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
        setViewportBase();
        updateViewport();

        BaseScene.resetCellMarks();
        BaseScene.loadPath(path + ".path.csv", boardSprite, false);

        // Object setup depends on whether participants are network vs local.
        if (isOnline) {
            BaseScene.resetObjects();
            int slot = GameSession.sharedSlot;
            BaseScene.selectSlot(slot);
            BaseScene.bindSprite(boardSprite, slot);
            loadSharedStage(slot);
        } else {
            BaseScene.loadActivation(path + ".activate.csv");
            BaseScene.attachSprite(boardSprite);
            BaseScene.activateObjects();
        }

        setPhase(phaseIndex);

        cellLayout = InputManager.getKeyMask();
        InputManager.setKeyMask(GameCanvas.battleKeyMask);
        InputManager.setKeyRepeat(0);

        boardSprite.getViewport(boardBounds);

        if (GameCanvas.screenKind != 7) {
            advanceLevel(currentPlayer);
        }

        resetRound();

        idleTimer = 0;
        InputManager.stateFlags |= 4;

        GameCanvas.resetFrameTimer();

        GameCanvas.stageReady = true;
    }

    public static final void releaseStage() {
        boardSprite.reset();
        BaseScene.resetObjects();
        BaseScene.releaseResources();
        clearEvents(false);
        System.gc();
    }

    public static final void setViewportBase() {
        viewWidth = 240;
        viewHeight = 320;
    }

    /**
     * i and i2 are pivot fractions in 14-bit fixed point. The sprite's top-left is placed so that
     * this pivot lands on (i3, i4); for example, 8192, 8192 centres the sprite there.
     */
    public static final void placeSprite(ShapeAnimation sprite, int i, int i2, int i3, int i4, int i5, int i6) {
        sprite.setViewport(i3 - (i * i5 >> 14), i4 - (i2 * i6 >> 14), i5, i6);
    }

    /**
     * projA and projB convert board coordinates through the current viewport, with 14-bit
     * precision. For example, a viewport 240 wide gives projB 16384, a scale of one.
     */
    public static final void computeTransform(ShapeAnimation spriteSheet) {
        int[] iArr = scratchA;
        spriteSheet.getViewport(iArr);
        projA = (-iArr[0] << 14) / iArr[2];
        projB = (240 << 14) / iArr[2];
    }

    /**
     * zoom is 14-bit fixed point, so 16384 shows the view at 1:1. The pivot, also a fraction of
     * the scaled size, is placed at the screen centre (120, 160).
     */
    public static final void updateViewport() {
        int i = viewWidth * zoom >> 14;
        int i2 = viewHeight * zoom >> 14;
        int i3 = pivotX * i >> 14;
        int i4 = pivotY * i2 >> 14;
        boardSprite.setViewport(120 - i3, 160 - i4, i, i2);
        computeTransform(boardSprite);
    }

    /**
     * Lays out the anchors of a 3x3 square grid that is centred in the view, using 14-bit fixed
     * point (16384 is one pixel). Adding 8192, half a unit, before the shift rounds each anchor to
     * the nearest pixel. For a 240x320 view the board is 240 wide, giving anchorX 0, 80, 160, 240
     * and anchorY 40, 120, 200, 280. anchorX and anchorY need four entries each, one edge more
     * than the cell count.
     */
    public static final void computeGridBounds() {
        int minDimension = viewWidth < viewHeight ? viewWidth : viewHeight;

        int boardSize = minDimension << 14;
        int cellWidth = boardSize / 3;
        int cellHeight = boardSize / 3;

        // Shifts bind looser than subtraction, so this is ((viewWidth - minDimension) << 14) >> 1,
        // the fixed-point half of the leftover width.
        int boardX = viewWidth - minDimension << 14 >> 1;
        int boardY = viewHeight - minDimension << 14 >> 1;

        // 16.14 fixed point, centered on the screen, rounded to pixels
        for (int i = 0; i < 4; i++) {
            int gridX = (120 << 14) + (boardX + i * cellWidth) - (viewWidth << 14 >> 1);
            anchorX[i] = 8192 + gridX >> 14;
        }

        for (int j = 0; j < 4; j++) {
            int gridY = (160 << 14) + (boardY + j * cellHeight) - (viewHeight << 14 >> 1);
            anchorY[j] = 8192 + gridY >> 14;
        }
    }

    public static final void resetCounters() {
        offsetX = 0;
        offsetY = 0;
        hitCount = 0;
        missCount = 0;
    }

    /**
     * The size unit is i5 scaled by 3276/16384, about one fifth, and then by one more 14-bit
     * shift. It is clamped to min(240, 320) / 64 = 3 and / 48 = 5 pixels. The pattern depends on
     * how i3 compares with four, three and two fifths of i4; at or below two fifths, nothing is
     * drawn.
     */
    public static final void drawMarker(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        int i7 = (int) (i5 * 3276L >> 14) >> 14;
        if (i7 > Math.min(240, 320) / 48) {
            i7 = Math.min(240, 320) / 48;
        }

        if (i7 < Math.min(240, 320) >> 6) {
            i7 = Math.min(240, 320) >> 6;
        }

        graphics.setColor(16770337);

        if (i3 > 4 * i4 / 5) {
            graphics.fillRect(i - i7, i2 - i7, i7 * 2, i7 * 2);
            int i10 = 2 * i7 / 3;
            GameCanvas.fillCircle(graphics, i - i7 - i10, i2 - i7 - i10, i10 * 2);
            GameCanvas.fillCircle(graphics, i - i7 - i10, i2 + i7 - i10, i10 * 2);
            GameCanvas.fillCircle(graphics, i + i7 - i7, i2 - i7 - i7, i7 * 2);
            GameCanvas.fillCircle(graphics, i + i7 - i7, i2 + i7 - i7, i7 * 2);
            graphics.setColor(16737825);

            int arm = i10 >> 1;

            // Adjust arm size to keep symmetry
            if (arm % 2 != 0) {
                arm++; // ensure arm is even
            }

            // Horizontal bar
            graphics.fillRect(i - arm, i2 - (arm >> 1), arm * 2, arm);

            // Vertical bar
            graphics.fillRect(i - (arm >> 1), i2 - arm, arm, arm * 2);

            return;
        } else if (i3 > 3 * i4 / 5) {
            int i11 = 3 * i7 / 2;
            int i12 = 2 * i7 / 3;
            // Forces a radius of at least 1 so that small markers still draw the dots.
            if (i12 == 0) {
                i12 = 1;
            }

            GameCanvas.fillCircle(graphics, i - i11 - i12, i2 - i11 - i12, i12 * 2);
            GameCanvas.fillCircle(graphics, i - i7 - i12, i2 + i7 - i12, i12 * 2);
            GameCanvas.fillCircle(graphics, i + i7 - i12, i2 - i7 - i12, i12 * 2);
            int i13 = 7 * i7 / 4;
            GameCanvas.fillCircle(graphics, i + i13 - i12, i2 + i13 - i12, i12 * 2);
        } else if (i3 > 2 * i4 / 5) {
            int i13 = 2 * i7;
            int i14 = 3 * i7 / 5;
            if (i14 == 0) {
                i14 = 1;
            }

            GameCanvas.fillCircle(graphics, i - i13 - i14, i2 - i13 - i14, i14 * 2);
            int i16 = 7 * i7 / 4;
            GameCanvas.fillCircle(graphics, i + i16 - i14, i2 + i16 - i14, i14 * 2);

            int i15 = 2 * i7 / 5;
            if (i15 == 0) {
                i15 = 1;
            }

            int i17 = 5 * i7 / 4;
            GameCanvas.fillCircle(graphics, i - i17 - i15, i2 + i17 - i15, i15 * 2);
            int i18 = 6 * i7 / 4;
            GameCanvas.fillCircle(graphics, i + i18 - i15, i2 - i18 - i15, i15 * 2);
        }
    }

    public static final void drawCursor(Graphics graphics, int i, int i2, byte b) {
        if (b == 0) {
            graphics.drawImage(imageNormal, i, i2, 3);
        } else {
            graphics.drawImage(imageAlt, i, i2, 3);
        }
    }

    /**
     * The effect shows for 250 ms at the given point with up to 2 pixels of random jitter, and
     * picks which of the two cursor images to draw.
     */
    public static final void triggerShake(int i, int i2) {
        bonusTimer = 250;
        shakeX = i + GameCanvas.randomInRange(-2, 2);
        shakeY = i2 + GameCanvas.randomInRange(-2, 2);
        buttonState = randomBit();
    }

    /**
     * Clamped at 0, so drawShake stops once the time has run out.
     */
    public static final void decayShake(long j) {
        bonusTimer = (int) (bonusTimer - j);
        if (bonusTimer < 0) {
            bonusTimer = 0;
        }

    }

    public static final void drawShake(Graphics graphics) {
        if (bonusTimer > 0) {
            drawCursor(graphics, shakeX, shakeY, buttonState);
        }

    }

    /**
     * Returns 0 while play continues, otherwise the nonzero result of the win or all-clear check.
     * Online games skip the local object update and judge only by the all-clear check.
     */
    public static final int updateGame(long elapsed) {
        hintTime = (int) (hintTime - elapsed);
        if (hintTime < 0) {
            hintTime = 0;
        }

        int i = 0;
        if (isOnline) {
            i = checkAllClear();
        } else {
            BaseScene.updateObjects(elapsed);
            i = checkWinState();
        }

        if (i == -1) {
            decayShake(elapsed);
            // Cleared every frame so processInputs accepts at most one cell selection per frame.
            // The switch below then clears the matching bit, 1 to 9, for the cell chosen.
            pendingAction = -1;
            if (finished) {
                processInputs();
            }

            GameCanvas.updateSprites(elapsed);

            for (int i2 = 0; i2 < 16; i2++) {
                BaseScene.updateObject(elapsed, i2);
            }

            refreshCellMarks();
            BaseScene.commitUpdate();
            advance(currentPlayer, elapsed);
            if (levels[currentPlayer] == 0) {
                if (GameCanvas.screenKind == 7) {
                    GameCanvas.screenKind = 8;
                    GameSession.queueMessage(3, 70);
                } else if (autoHint) {
                    // When the player is out, a hint message is queued every 5000 ms for as long
                    // as autoHint stays set.
                    idleTimer = (int) (idleTimer + elapsed);
                    if (idleTimer >= 5000) {
                        idleTimer = 0;
                        GameSession.queueMessage(3, 70);
                    }
                }
            } else {
                idleTimer = 0;
            }

            if (GameCanvas.screenKind == 3 || GameCanvas.screenKind == 4 || GameCanvas.screenKind == 11) {
                // After 10000 ms on these screens an idle hint is queued and the count restarts.
                // Phase 1 keeps resetting the count, so no hint appears in that phase.
                idleTime += elapsed;
                if (idleTime > 10000L) {
                    if (currentPlayer == 0) {
                        GameSession.queueMessage(3, 73);
                    }

                    if (currentPlayer == 2 && phase == 2) {
                        GameSession.queueMessage(3, 75);
                    }

                    idleTime = 0L;
                }

                if (phase == 1) {
                    idleTime = 0L;
                }
            }

            switch (pendingAction) {
                case 0:
                    GameCanvas.setBit(1, false);
                    break;
                case 1:
                    GameCanvas.setBit(2, false);
                    break;
                case 2:
                    GameCanvas.setBit(3, false);
                    break;
                case 3:
                    GameCanvas.setBit(4, false);
                    break;
                case 4:
                    GameCanvas.setBit(5, false);
                    break;
                case 5:
                    GameCanvas.setBit(6, false);
                    break;
                case 6:
                    GameCanvas.setBit(7, false);
                    break;
                case 7:
                    GameCanvas.setBit(8, false);
                    break;
                case 8:
                    GameCanvas.setBit(9, false);
            }

            GameCanvas.updateBlink(elapsed);
            return 0;
        } else {
            return i;
        }
    }

    /**
     * Checks in a fixed order. Once roundFlag is set, only winFlag matters; while loseFlag is set,
     * only buttonFlag matters. In those cases -1 is returned without checking whether the scene is
     * finished.
     */
    public static final int checkWinState() {
        if (roundFlag) {
            if (winFlag) {
                return 2;
            }
        } else if (loseFlag) {
            if (buttonFlag) {
                return 3;
            }
        } else if (BaseScene.isFinished() && BaseScene.pendingCount() == 0) {
            return 1;
        }

        return -1;
    }

    /**
     * Returns 1 only when every active object has its action enabled; an empty scene also counts
     * as clear.
     */
    public static final int checkAllClear() {
        int count = 0;

        for (int i = 0; i < 16; i++) {
            if (BaseScene.isActive(i) && !isActionEnabled(i)) {
                count++;
            }
        }

        if (count == 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Cells are numbered row-major, so i % 3 is the column; the centre is halfway between that
     * column's two anchors.
     */
    public static final int gridCenterX(int i) {
        int i2 = i % 3;

        return anchorX[i2] + ((anchorX[i2 + 1] - anchorX[i2]) >> 1);
    }

    /**
     * i / 3 is the row, which is only valid for cells 0 to 8; higher values run past the four
     * anchors.
     */
    public static final int gridCenterY(int i) {
        int i2 = i / 3;

        return anchorY[i2] + ((anchorY[i2 + 1] - anchorY[i2]) >> 1);
    }

    /**
     * Returns a column from 0 to 2. Points left of anchorX[1] fall in column 0 and points past
     * anchorX[2] in column 2, so values off the board still give a valid column. A point exactly
     * on an anchor belongs to the cell before it.
     */
    public static final int columnOf(int i) {
        int i2;
        for (i2 = 1; i2 < 3 && i > anchorX[i2]; i2++) {
        }

        return i2 - 1;
    }

    public static final int rowOf(int i) {
        int i2;
        for (i2 = 1; i2 < 3 && i > anchorY[i2]; i2++) {
        }

        return i2 - 1;
    }

    /**
     * Rebuilds which grid cells each active object covers. Cell ids are row * 3 + column, from 0
     * to 8, and an object spanning several cells marks all of them.
     */
    public static final void refreshCellMarks() {
        BaseScene.resetCellMarks();

        for (int i = 0; i < 16; i++) {
            if (BaseScene.isActive(i)) {
                int[] iArr = scratchB;
                BaseScene.getCellBounds(i, iArr);
                int i2 = columnOf(iArr[0]);
                int i3 = rowOf(iArr[1]);
                // One is subtracted because x + width is the first pixel outside the object.
                // Without it, an edge lying exactly on an anchor would also mark the next cell.
                int i4 = columnOf((iArr[0] + iArr[2]) - 1);
                int i5 = rowOf((iArr[1] + iArr[3]) - 1);

                for (int j = i3; j <= i5; j++) {
                    for (int k = i2; k <= i4; k++) {
                        BaseScene.markCell(j * 3 + k, i);
                    }
                }
            }
        }

    }

    /**
     * Before input is handled, the current player is refilled if they are empty but still have
     * reserve.
     */
    public static final void processInputs() {
        if (levels[currentPlayer] == 0 && frameIds[currentPlayer] != 0 && GameCanvas.menuAt == 1 && GameCanvas.currentLevel != -1 && GameCanvas.screenKind != 3) {
            advanceLevel(currentPlayer);
        }

        for (int i = 0; i < InputManager.readyCount; i++) {
            if (levels[currentPlayer] == 0) {
                // A player other than player 0 who has neither amount nor reserve ends the action
                // automatically and frees their slot.
                if (frameIds[currentPlayer] == 0 && currentPlayer != 0 && animStage == 0 && GameCanvas.screenKind != 3) {
                    tryActionCommand();
                    setSlot(currentPlayer, false);
                } else {
                    switch (InputManager.readyKeys[i]) {
                        case 1:
                            if (GameCanvas.screenKind == 8) {
                                GameCanvas.screenKind = 0;
                                GameSession.queueMessage(3, 71);
                            }

                            advanceLevel(currentPlayer);
                            break;
                        case 1024:
                            tryActionCommand();
                    }
                }
            } else {
                switch (InputManager.readyKeys[i]) {
                    case 1:
                        advanceLevel(currentPlayer);
                        break;
                    // Key codes are single bits. Bits 2 through 512 select cells 0 to 8, but only
                    // when no selection was made this frame and no animation is running.
                    case 2:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 0;
                            selectCell(currentPlayer, 0);
                        }
                        break;
                    case 4:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 1;
                            selectCell(currentPlayer, 1);
                        }
                        break;
                    case 8:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 2;
                            selectCell(currentPlayer, 2);
                        }
                        break;
                    case 16:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 3;
                            selectCell(currentPlayer, 3);
                        }
                        break;
                    case 32:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 4;
                            selectCell(currentPlayer, 4);
                        }
                        break;
                    case 64:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 5;
                            selectCell(currentPlayer, 5);
                        }
                        break;
                    case 128:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 6;
                            selectCell(currentPlayer, 6);
                        }
                        break;
                    case 256:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 7;
                            selectCell(currentPlayer, 7);
                        }
                        break;
                    case 512:
                        if (pendingAction < 0 && animStage == 0) {
                            pendingAction = 8;
                            selectCell(currentPlayer, 8);
                        }
                        break;
                    case 1024:
                        if (canAct()) {
                            advanceTurn();
                            counter2++;
                        }
                        break;
                    case 32768:
                        // Cycles the phase through 0, 1 and 2.
                        phaseIndex++;
                        if (phaseIndex >= 3) {
                            phaseIndex = 0;
                        }

                        setPhase(phaseIndex);
                        break;
                    case 262144:
                        toggleMode(currentPlayer);
                }
            }
        }

    }

    /**
     * Requires at least two charges.
     */
    public static final boolean canAct() {
        return charges > 1;
    }

    public static final void tryActionCommand() {
        if (canAct()) {
            if (phase != 2) {
                pending = true;
                toggleMode(currentPlayer);
            } else {
                animTimer = 0;
                animStage = 1;
            }

            counter2++;
        }
    }

    /**
     * Takes the first item in row i of cellItems that passes the target check, where -1 marks an
     * empty entry. All other slots have their hit cleared for the current player.
     */
    public static final int findTargetIndex(int i) {
        int i2 = -1;

        for (int i3 = 0; i3 < 16 && i2 == -1; i3++) {
            int i4;
            if ((i4 = cellItems[i][i3]) != -1 && BaseScene.checkTarget(i4, currentPlayer, bounds[currentPlayer])) {
                i2 = i4;
            }
        }

        for (int i5 = 0; i5 < 16; i5++) {
            if (i5 != i2) {
                BaseScene.clearHit(i5, currentPlayer);
            }
        }

        return i2;
    }

    /**
     * Only the picked object keeps a hit for the current player; the hit state of every other slot
     * is cleared, including when nothing is hit.
     */
    public static final int pickTarget(int i, int i2, int[] iArr) {
        iArr[0] = -1;
        boolean hit = false;
        int i3 = 0;

        if ((i3 = hitTest(i, i2, iArr)) != -1) {
            hit = BaseScene.hitTarget(i3, currentPlayer, bounds[currentPlayer]);
        }

        for (int i4 = 0; i4 < 16; i4++) {
            if (i4 != i3) {
                BaseScene.clearHit(i4, currentPlayer);
            }
        }

        if (hit) {
            return i3;
        } else {
            return -1;
        }
    }

    /**
     * Slots are scanned in index order and the first hit wins. A hit on a layer-0 object under
     * blockSprite returns -1 at once, so objects after it are not tried.
     */
    public static final int hitTest(int i, int i2, int[] output) {
        for (int i3 = 0; i3 < 16; i3++) {
            int i4;
            if ((i4 = slotIndex[i3]) != -1) {
                boolean flag;
                Actor actor;
                if ((actor = slots[i4]).hasShape()) {
                    actor.probe(i, i2, output);
                    flag = BaseScene.countHits(output) > 0;
                } else {
                    // Objects without a shape fall back to their rectangle, whose right and bottom
                    // edges are exclusive. This branch reports hit type 2 with no sub-part.
                    int[] iArr = new int[4];
                    BaseScene.getHitRect(i3, iArr);
                    flag = i >= iArr[0]
                            && i < iArr[0] + iArr[2]
                            && i2 >= iArr[1]
                            && i2 < iArr[1] + iArr[3];
                    output[0] = 2;
                    output[1] = -1;
                }

                if (flag) {
                    if (BaseScene.layerOf(i3) == 0 && blockSprite.containsPoint(i, i2)) {
                        return -1;
                    }

                    return i3;
                }
            }
        }

        return -1;
    }

    /**
     * Armor is used up first. With armor 3 and damage 5, armor drops to 0 and health loses 2; with
     * armor 7, armor drops to 2 and health is unchanged. Damage is ignored once health is 0 or
     * less.
     */
    public static final void applyDamage(int amount) {
        if (health <= 0) {
            return;
        }
        // Armor absorbs the damage first; the rest goes to health
        if (GameCanvas.armor != 0) {
            if (GameCanvas.armor > amount) {
                GameCanvas.armor -= amount;
            } else {
                amount -= GameCanvas.armor;
                GameCanvas.armor = 0;
                health -= amount;
            }
        } else {
            health -= amount;
        }
        // The hint flash is slightly shorter while armor remains.
        hintTime = GameCanvas.armor > 0 ? 200 : 250;
        GameCanvas.notifyDamage();
    }

    /**
     * Every palette entry is set to the single tint colour. The result goes into a new array, so
     * the old palette array object itself is left unchanged. Nothing happens when the slot shows
     * no frame.
     */
    public static final void setTileTint(int i, int tint) {
        int slot = slotIndex[i];

        int frame;

        if ((frame = slots[slot].currentFrame()) == -1) {
            return;
        }

        ShapeAnimation spriteSheet = slots[slot].getAnimation(frame);

        int length;
        int[] tmp_palette = spriteSheet.palette;
        int[] c2 = new int[length = tmp_palette.length];
        System.arraycopy(tmp_palette, 0, c2, 0, length);

        for (int j = 0; j < length; j++) {
            c2[j] = tint;
        }

        spriteSheet.palette = c2;
    }

    /**
     * Only phase 1 turns sound on. Values outside 0 to 2 leave soundOn as it is but are still
     * stored.
     */
    public static final void setPhase(int phase) {
        switch (phase) {
            case 0:
                soundOn = false;
                break;
            case 1:
                soundOn = true;
                break;
            case 2:
                soundOn = false;
                break;
        }

        phaseIndex = phase;
    }

    /**
     * Rebuilds the draw order of active slots by insertion sort on priority. arraycopy copies
     * overlapping ranges correctly, so the tail can shift right by one in place.
     */
    public static final void rebuildOrder() {
        for (int i = 0; i < 16; i++) {
            int n;
            if (BaseScene.isActive(i)) {
                Actor c3 = slots[n = slotIndex[i]];
                priorities[i] = c3.priority;
            }
        }

        int count = 0;

        for (int i = 0; i < 16; i++) {
            if (BaseScene.isActive(i)) {
                int insertAt = 0;
                if (count != 0) {
                    int i2 = priorities[i];

                    if ((insertAt = findSlotBefore(i2, count)) < count) {
                        System.arraycopy(sortedOrder, insertAt, sortedOrder, (insertAt + 1), (count - insertAt));
                    } else {
                        insertAt = count;
                    }
                } else {
                    insertAt = 0;
                }

                sortedOrder[insertAt] = i;
                count++;
            }
        }

        orderCount = count;

    }
}
