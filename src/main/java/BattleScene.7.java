import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BattleScene extends BaseScene {
    public static byte active4;
    public static int[] levels;
    public static byte bonus;
    public static byte[] cellFlags;
    public static int[] laneOffsets;
    public static byte[] laneFlags;
    public static boolean sceneReady;
    public static byte result2;
    public static int cursorX;
    public static int cursorY;
    public static byte scenePhase;
    public static int baseWidth;
    public static int baseHeight;
    public static ShapeAnimation boardSprite;
    public static int[] palette;
    public static Actor[] slots;
    public static int[] slotIndex;
    public static int[] laneBounds;
    public static int[] laneEdges;
    public static int[] sortedOrder;
    public static int orderCount;
    public static boolean isOnline;
    public static int[][] cellItems;
    public static int[] anchorX;
    public static int[] anchorY;
    public static int hitCount;
    public static int missCount;
    public static int[] cellLayout;
    public static int bonusTimer;
    public static byte buttonState;
    public static int hintTime;
    public static int[] fadeSteps;
    public static int[] scratchA;
    public static int[] pathBuffer;
    public static int[] bufferA;
    public static boolean orderDirty;
    public static int idleTimer;
    public static int camX;
    public static int camY;
    public static int centerY;
    public static int cameraX;
    public static int focusX;
    public static int focusY;
    public static int selectedCell;
    public static boolean targetLocked;
    // scales are 14-bit fixed point (16384 == 1.0)
    public static int zoomScale;
    public static int fromScale;
    public static int toScale;
    public static int farW;
    public static int farH;
    public static int nearW;
    public static int nearH;
    public static int viewWidthB;
    public static int viewHeightB;
    public static Image img;
    public static int imageWidth;
    public static int imageHeight;
    public static int edgeMarginX;
    public static int edgeMarginY;
    public static int baseX2;
    public static int boundY;
    public static int boundY2;
    public static int baseY2;
    public static int nearStepX;
    public static int nearStepY;
    public static int ptX2;
    public static int ptY2;
    public static int ptX1;
    public static int ptY1;
    public static int ptX3;
    public static int ptY3;
    public static boolean awaitingInput;
    public static boolean fireLock;
    public static boolean active2;
    public static int rateScale;
    public static int introTimer;
    public static ShapeAnimation backColor;
    public static ShapeAnimation hudColor;
    public static int progress;
    public static boolean inBattle;
    public static long battleTimer;
    public static byte[] hitFlags;
    public static boolean decorated;
    public static ShapeAnimation moveSprite;
    public static ShapeAnimation blockSprite;
    public static boolean didHit;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int baseX;
    public static int baseY;
    public static int pathWidthA;
    public static int pathHeightA;
    public static int pathWidth;
    public static int pathHeight;
    public static int fitWidth;
    public static int fitHeight;
    public static int focusX2;
    public static int focusY2;
    public static int fromX;
    public static int fromY;
    public static int toX;
    public static int toY;
    public static int animStep;
    public static boolean isAnimating;
    public static boolean isMoving;
    public static boolean isRouted;
    public static boolean needsRefresh;
    public static int cooldown;
    public static int timerB2;
    public static int result;
    public static int scaleTarget;
    public static int scaleFrom;
    public static int scaleFromB;
    public static int targetX;
    public static int targetY;
    public static int ptX0;
    public static int ptY0;
    public static int centerOffsetX;
    public static int centerOffsetY;
    public static boolean actionPending;
    public static boolean isFast;
    public static boolean blinkFlag;
    public static int[] bufferB;
    public static int[] bufferC;
    public static int[] bufferD;
    public static boolean hitPending;
    public static boolean alarmed;
    public static boolean defeated;
    public static boolean exitRequested;
    public static byte dir;
    public static boolean active;
    public static byte phase2;
    public static boolean[] slotHits;
    public static long[] slotTimes;
    public static int pointX;
    public static int pointY;
    public static byte routePhase;
    public static long[] slotDelays;
    public static int colorR;
    public static int colorG;
    public static int colorB;
    public static int fgRed;
    public static int fgGreen;
    public static int fgBlue;

    /**
     * Returns the first position in sortedOrder whose slot edge lies beyond value, or count when
     * none does; an empty order (count 0) returns 0. The scan assumes sortedOrder is ordered by
     * laneEdges.
     */
    public static final int findSlotBefore(int value, int count) {
        for (int index = 0; index < count; index++) {
            int slot = sortedOrder[index];
            if (value < laneEdges[slot]) {
                return index;
            }
        }
        return count;
    }

    public static final void render(Graphics g) {
        g.setClip(0, 0, 240, 320);


        boardSprite.setPaletteOverride(true);

        ShapeAnimation.resetDrawCount();

        drawRoute(g, boardSprite);
        drawSelection(g, active4);
    }

    public static final void drawRoute(Graphics g, ShapeAnimation sprite) {
        boolean previousOverride;
        int index;
        int color = 255;
        int offsetX = 0;
        int offsetY = 0;


        int hinting = hintTime > 0 ? 1 : 0;

        previousOverride = sprite.setPaletteOverride(true);

        if (hinting != 0) {

            if (GameMenuScreen.coinCount > 0) {

                // There are three colour and offset bands by remaining hint time: 150..200
                // exclusive, 76..150, and everything else.
                if (hintTime > 150 && hintTime < 200) {
                    color = 12576747;
                    offsetX = 2;
                    offsetY = 3;
                } else if (hintTime > 75 && hintTime <= 150) {
                    color = 5211314;
                    offsetX = 1;
                    offsetY = 2;
                } else {
                    color = 3760258;
                    offsetX = 0;
                    offsetY = 1;
                }
            } else {

                // red that fades out as the hint time runs down
                color = (255 * hintTime / 250) << 16 | (0 * hintTime / 250) << 8 | (0 * hintTime / 250);

                if (LevelScript.levelMode != 5) {
                    int shrinkX = 4 - (4 * hintTime / 250);
                    // As the hint runs out, shrinkX goes 0..4 and shrinkY goes 0..6, and the
                    // viewport widens by the same amount on each side; at hintTime 125 that is 2
                    // and 3.
                    int shrinkY = 6 - (6 * hintTime / 250);
                    scratchA[0] = palette[0] - shrinkX;
                    scratchA[2] = palette[2] + (shrinkX * 2);
                    scratchA[1] = palette[1] - shrinkY;
                    scratchA[3] = palette[3] + (shrinkY * 2);
                    sprite.applyViewport(scratchA);
                }
            }
            g.setColor(color);
        } else {
            g.setColor(fgRed, fgGreen, fgBlue);
        }

        sprite.paintOffset(g, 16386, offsetX, offsetY);


        // Slot layers are skipped on screen 107 and when the end zoom is 1%. Layer 0 draws under
        // the coloured overlay pass and layer 1 draws above it.
        if (GameMenuScreen.screenId != 107 && LevelScript.endZoomPercent != 1) {
            rebuildOrder();
            for (index = 0; index < orderCount; index++) {
                BaseScene.drawSlot(g, sprite, sortedOrder[index], 0);
            }
        }

        sprite.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
        sprite.paintWithFlags(g, 2);

        if (hinting != 0) {
            g.setColor(color);
        } else {
            g.setColor(fgRed, fgGreen, fgBlue);
        }

        sprite.paintOffset(g, 32770, offsetX, offsetY);


        if (GameMenuScreen.screenId != 107 && LevelScript.endZoomPercent != 1) {
            for (index = 0; index < orderCount; index++) {
                BaseScene.drawSlot(g, sprite, sortedOrder[index], 1);
            }
        }

        // The palette override that was in force on entry is put back, so callers keep their own
        // setting.
        sprite.setPaletteOverride(previousOverride);
    }

    // index of the 3x3 grid cell that contains the point
    public static final int bandIndex(int x, int y) {
        int cell = 0;
        if (x > anchorX[1] && x < anchorX[2]) {
            ++cell;
        } else if (x > anchorX[2] && x < anchorX[3]) {
            cell += 2;
        }
        if (y > anchorY[1] && y < anchorY[2]) {
            cell += 3;
        } else if (y > anchorY[2] && y < anchorY[3]) {
            cell += 6;
        }
        return cell;
    }

    /**
     * The keys and the state flag 4 stay disabled until setup is complete; flag 4 is set again
     * only at the end.
     */
    public static final void initRoute(String string, String string2) {


        BaseGameCanvas.stateFlags &= ~4;
        hintTime = 0;
        bonusTimer = 0;
        moveSprite = new ShapeAnimation();
        moveSprite.loadFromResource(string);
        moveSprite.playWithLoop(false);
        moveSprite.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
        blockSprite = new ShapeAnimation();
        blockSprite.copyFrom(moveSprite);

        setViewportBase();

        placeSprite(moveSprite, 8192, 8192, 120, 160, baseWidth, baseHeight);

        pathWidthA = (240 * LevelScript.fitPercent) / 100;

        // The path box has a 2:1 aspect, so a width of 204 gives a height of 102.
        pathHeightA = pathWidthA * 75 / 150;

        pathWidth = 204;

        pathHeight = pathWidth * 75 / 150;

        // Margins centre the 240x320 screen inside the base area, so centre offsets are given in
        // screen coordinates.
        int marginX = (baseWidth - 240) >> 1;
        int marginY = (baseHeight - 320) >> 1;

        ptX0 = (baseWidth >> 1) - marginX;
        ptY0 = (baseHeight >> 1) - marginY;

        centerOffsetX = ((baseWidth * 50) / 100) - marginX;
        centerOffsetY = ((baseHeight * 50) / 100) - marginY;

        baseX = centerOffsetX - (pathWidth >> 1);
        baseY = centerOffsetY - (pathHeight >> 1);

        int width = blockSprite.width;
        int height = blockSprite.height;
        // The sprite's shorter side is fitted to pathWidth and the other side is scaled by the
        // aspect ratio. A zero width or height would divide by zero.
        if (width > height) {
            fitHeight = pathWidth;
            fitWidth = (fitHeight * width) / height;
        } else {
            fitWidth = pathWidth;
            fitHeight = (fitWidth * height) / width;
        }

        placeSprite(blockSprite, 8192, 8192, ptX0, ptY0, fitWidth, fitHeight);

        cooldown = LevelScript.transitionTime;
        timerB2 = LevelScript.exitDelay;


        BaseScene.loadPath(string2 + ".path.csv", blockSprite, false);

        if (isOnline) {
            BaseScene.clearSprites();
            int slot = LevelScript.stageSlot;
            BaseScene.setSlotCount(slot);
            BaseScene.applySlot(blockSprite, slot);
            BattleScene.loadStage(slot);
        } else {
            BaseScene.loadActivation(string2 + ".activate.csv");
            BaseScene.buildActivation(blockSprite);
            BaseScene.finishActivation();
        }
        // The focus starts at a random point inside the path box, held in 14-bit fixed point.
        focusX2 = (baseX + GameMenuScreen.randomInt(0, pathWidth - 1)) << 14;
        focusY2 = (baseY + GameMenuScreen.randomInt(0, pathHeight - 1)) << 14;


        // The cursor speed ranges from 5/150 to 75/150 of the path width per second, in 14-bit
        // units; fromY and toY also use the width.
        fromX = ((5 * pathWidth) << 14) / 150;
        fromY = ((5 * pathWidth) << 14) / 150;
        toX = ((75 * pathWidth) << 14) / 150;
        toY = ((75 * pathWidth) << 14) / 150;
        isAnimating = false;
        isMoving = true;
        result = -1;
        animStep = 0;
        needsRefresh = false;

        // The current key mask is saved here so releaseRoute can restore it.
        cellLayout = BaseGameCanvas.getKeyMask();
        BaseGameCanvas.setKeyMask(GameMenuScreen.keyMask2);
        BaseGameCanvas.setKeyRepeat(2);
        BattleScene.advanceLevel(active4);
        if (isRouted) {
            BattleScene.placeAt(0, 0, moveSprite);
            BattleScene.locateTarget();
        }
        LevelScript.transitionActive = false;
        GameMenuScreen.pendingReset = true;
        BaseGameCanvas.stateFlags |= 4;
        GameMenuScreen.resetFrameTimer();
    }

    public static final void locateTarget() {
        int[] region = new int[4];
        int[] point = new int[2];

        if (!isOnline) {
            // Only the first cell of the target type counts; setting slot to 16 ends the loop. If
            // no cell matches, or the scene is online, the point stays at 0,0.
            for (int slot = 0; slot < 16; slot++) {
                if (BaseScene.getCellType(slot) == LevelScript.targetType) {
                    int actorIndex = slotIndex[slot];
                    Actor actor = slots[actorIndex];


                    actor.getRegion(LevelScript.targetRegion, region);

                    Actor.pointOf(moveSprite, region[0] + (region[2] >> 1), region[1] + (region[3] >> 1), point);

                    slot = 16;
                }
            }
        }

        pointX = point[0];
        pointY = point[1];
    }

    public static final void releaseRoute() {
        // A transit that is still running is finished before the sprites are dropped.
        if (isRouted && cooldown > 0) {
            BattleScene.finishTransit();
        }
        BaseGameCanvas.setKeyRepeat(0);
        BaseGameCanvas.setKeyMask(cellLayout);

        if (moveSprite != null) {
            moveSprite.reset();
            moveSprite = null;
        }
        if (blockSprite != null) {
            blockSprite.reset();
            blockSprite = null;
        }
        BaseScene.clearSprites();
        BaseScene.releaseBuffers();


        // The sprites and buffers released above are collected straight away.
        System.gc();
    }

    public static final void tickTimers(long elapsed) {
        // The hint timer counts down and is clamped at 0, because a negative value would produce a
        // negative colour.
        hintTime = (int)(((long)hintTime - elapsed));


        if (hintTime < 0) {
            hintTime = 0;
        }

        int step = BattleScene.stepRoute(elapsed);
        // Steps 0 and 6 keep the round going, and any other step is stored as the result and
        // starts the wait unless a result phase is already active.
        switch (step) {
            case 0:
            case 6:
                break;
            default:
                if (result2 == 0) {
                    startWait();
                }
                result = step;
                break;
        }
    }

    public static final int stepRoute(long elapsed) {
        BattleScene.decayShake(elapsed);
        didHit = false;

        boolean transitioning = cooldown > 0;
        if (transitioning) {
            if (isRouted) {
                BattleScene.locateTarget();
                BattleScene.updateRouteTimer(elapsed);
            }
            if (!isRouted || routePhase == 3) {

                isAnimating = true;
                cooldown = (int)((long)cooldown - elapsed);
                if (cooldown <= 0) {

                    LevelScript.transitionPending = false;
                    cooldown = 0;


                    // When the transition ends, the final scales are set once, straight from the
                    // percents, so that no rounding is left over from the lerp.
                    scaleFrom = (LevelScript.scaleXPercent << 14) / 100;

                    // Maps the Y percent into a 2048..14336 range: 2048 plus the 14-bit value
                    // scaled by 12288/16384, so 50% gives 2048 + 6144 = 8192 (0.5).
                    scaleFromB = 2048 + (int)((long)(((LevelScript.scaleYPercent << 14) / 100)) * 12288L >> 14);


                    scaleTarget = (LevelScript.zoomPercent << 14) / 100;

                    clipWidth = pathWidth;
                    clipHeight = pathHeight;

                    targetX = centerOffsetX;
                    targetY = centerOffsetY;
                    isAnimating = true;

                    BattleScene.resetRound();
                } else {

                    LevelScript.transitionActive = true;


                    // interpolate from the start view towards the route view
                    int done = LevelScript.transitionTime - cooldown;

                    // Both scales start at 8192 (50%) and move linearly towards their percent;
                    // with scaleXPercent 100 at half the transition, 8192 + 8192 / 2 = 12288.
                    int scaleX = 8192 + (((LevelScript.scaleXPercent - 50) << 14) / 100) * done / LevelScript.transitionTime;
                    int scaleY = 8192 + (((LevelScript.scaleYPercent - 50) << 14) / 100) * done / LevelScript.transitionTime;
                    scaleFrom = scaleX;

                    scaleFromB = 2048 + (int)((long)scaleY * 12288L >> 14);

                    // Zoom lerps from 16384 (1.0) towards zoomPercent; for zoomPercent 150 halfway
                    // through, 16384 + 8192 / 2 = 20480.
                    scaleTarget = 16384 + (((LevelScript.zoomPercent - 100) << 14) / 100) * done / LevelScript.transitionTime;


                    // The clip box grows or shrinks from the start path size to the route path
                    // size, and the target point moves from the sprite centre to the route centre
                    // at the same rate.
                    clipWidth = pathWidthA + ((pathWidth - pathWidthA) * done / LevelScript.transitionTime);
                    clipHeight = pathHeightA + ((pathHeight - pathHeightA) * done / LevelScript.transitionTime);
                    targetX = ptX0 + ((centerOffsetX - ptX0) * done / LevelScript.transitionTime);
                    targetY = ptY0 + ((centerOffsetY - ptY0) * done / LevelScript.transitionTime);


                    // Elapsed is zeroed so that sprites, slots and timers below do not advance
                    // while the transition is still playing.
                    elapsed = 0;
                }
            }
            clipX = targetX - (clipWidth >> 1);
            clipY = targetY - (clipHeight >> 1);
        } else if (result2 == 3) {
            updateTimer(elapsed);
            return 0;
        } else if (result2 == 2) {
            updateCountdown(elapsed);
            return result;
        } else if (result2 == 1) {
            BattleScene.releaseRoute();
            LevelScript.clearEffects();
            return result;
        }

        if (isMoving) {
            int width = (fitWidth * scaleTarget) >> 14;
            int height = (fitHeight * scaleTarget) >> 14;
            placeSprite(blockSprite, scaleFrom, scaleFromB, targetX, targetY, width, height);
        } else {
            placeSprite(blockSprite, 8192, 8192, 120, 160, baseWidth, baseHeight);
        }

        blockSprite.getBounds(palette);
        if (result != -1) {
            return result;
        }

        if (timerB2 != -1 && result == -1 && !transitioning) {
            if (isOnline && exitRequested) {
                if (alarmed) {
                    return 3;
                }
            } else {
                timerB2 = (int)((long)timerB2 - elapsed);
                if (timerB2 <= 0) {
                    timerB2 = 0;
                    // When the exit delay runs out, step 3 is returned unless an action is
                    // pending, the route is done and nothing is queued.
                    if (!actionPending || !BaseScene.isRouteDone() || BaseScene.queuedCount() > 0) {
                        return 3;
                    }
                }
            }
        }

        if (isOnline) {
            if (BattleScene.checkAllClear() != -1) {
                return 2;
            }
        } else {

            BaseScene.updateRoute(elapsed);
            if (BaseScene.isRouteDone() && BaseScene.activeCount() == 0 && actionPending) {
                return 2;
            }

        }

        if (!transitioning) {
            BattleScene.handleInput(elapsed);
        }

        // Adding 8192 (0.5) before the shift rounds the 14-bit focus to the nearest pixel and does
        // not truncate it.
        cursorX = focusX2 + 8192 >> 14;
        cursorY = focusY2 + 8192 >> 14;

        moveSprite.advance(elapsed);
        blockSprite.advance(elapsed);
        for (int slot = 0; slot < 16; slot++) {
            BaseScene.updateSlot(elapsed, slot);
        }
        BaseScene.flushSlots();

        int outcome = 0;
        if (didHit) {

            int hitX = (focusX2 + 8192) >> 14;
            int hitY = (focusY2 + 8192) >> 14;
            if (result == -1) {
                int[] path = BattleScene.pathBuffer;
                int target = BattleScene.pickTarget(hitX, hitY, path);
                // A found target counts as a miss and an empty shot counts as a hit; result is
                // decided only on the first shot of the round.
                if (target != -1) {
                    ++missCount;
                } else {
                    ++hitCount;
                }
                if (!actionPending && !isFast && !isOnline) {
                    if (target != -1) {
                        // 4 means a boss, 7 means the path reaches the target region and 5 covers
                        // the rest; the cursor stops moving once this result is set.
                        result = BaseScene.isBoss(target) ? 4 : (BaseScene.canReach(path, LevelScript.targetRegion) ? 7 : 5);
                        isAnimating = false;
                        isMoving = false;
                    } else {
                        outcome = 6;
                    }
                } else if (isFast && target != -1 && BaseScene.getCellType(target) == 5) {
                    LevelScript.rushFlag = true;
                }
            }
            BattleScene.triggerShake(hitX, hitY);
        }

        // A multi-frame block sprite that has stopped playing ends the round with step 1.
        if (blockSprite.frameCount > 1) {
            if (!blockSprite.playing) {
                return 1;
            }
        }

        GameMenuScreen.updateBlink(elapsed);
        return outcome;
    }

    public static final void handleInput(long elapsed) {
        if (!isAnimating) {
            return;
        }
        // cursor speed ramps up while a direction key is held
        int speedX = fromX + (toX - fromX) / 1000 * animStep;
        int speedY = fromY + (toY - fromY) / 1000 * animStep;
        boolean movedUp = false;
        boolean movedDown = false;
        boolean movedLeft = false;
        boolean movedRight = false;
        boolean firing = false;

        // Each axis moves at most once per frame, even when several keys in the buffer map to the
        // same direction; a diagonal only applies when both of its axes are still free.
        for (int index = 0; index < BaseGameCanvas.keyCount; index++) {
            switch (BaseGameCanvas.keyBuffer[index]) {
                case 524304: {
                    if (!movedLeft) {
                        BattleScene.scrollLeft(elapsed, speedX);
                        movedLeft = true;
                    }
                    break;
                }
                case 1048640: {
                    if (!movedRight) {
                        BattleScene.scrollRight(elapsed, speedX);
                        movedRight = true;
                    }
                    break;
                }
                case 2097156: {
                    if (!movedUp) {
                        BattleScene.scrollUp(elapsed, speedY);
                        movedUp = true;
                    }
                    break;
                }
                case 4194560: {
                    if (!movedDown) {
                        BattleScene.scrollDown(elapsed, speedY);
                        movedDown = true;
                    }
                    break;
                }
                case 128: {
                    if (!movedDown && !movedLeft) {
                        BattleScene.scrollDown(elapsed, speedY);
                        BattleScene.scrollLeft(elapsed, speedX);
                        movedDown = true;
                        movedLeft = true;
                    }
                    break;
                }
                case 512: {
                    if (!movedDown && !movedRight) {
                        BattleScene.scrollDown(elapsed, speedY);
                        BattleScene.scrollRight(elapsed, speedX);
                        movedDown = true;
                        movedRight = true;
                    }
                    break;
                }
                case 2: {
                    if (!movedUp && !movedLeft) {
                        BattleScene.scrollUp(elapsed, speedY);
                        BattleScene.scrollLeft(elapsed, speedX);
                        movedUp = true;
                        movedLeft = true;
                    }
                    break;
                }
                case 8: {
                    if (!movedUp && !movedRight) {
                        BattleScene.scrollUp(elapsed, speedY);
                        BattleScene.scrollRight(elapsed, speedX);
                        movedUp = true;
                        movedRight = true;
                    }
                    break;
                }
                case 1: {
                    BattleScene.advanceLevel(active4);
                    break;
                }
                // A shot needs ammo at levels[active4] and a fire key released on the previous
                // frame, because needsRefresh holds this frame's firing state. When it goes
                // through, it falls through to the switch end.
                case 6176: {
                    firing = true;
                    if (levels[active4] == 0 || needsRefresh) break;
                    didHit = true;
                    BattleScene.levels[active4] = (int)(levels[active4] - 1);
                    BattleScene.tryAdvance(active4);
                }
            }
        }


        // A direction key that is held keeps building animStep up to a cap of 1000, and a frame
        // with no movement resets it to 0, so the speed goes back to fromX.
        if (movedUp || movedDown || movedLeft || movedRight) {
            BattleScene.animStep = (int)(((long)animStep + elapsed));
            if (animStep > 1000) {
                animStep = 1000;
            }
        } else {
            animStep = 0;
        }
        needsRefresh = firing;
    }

    public static final void scrollUp(long elapsed, int speed) {

        // Speed is in 14-bit units per second, so speed*elapsed/1000 gives the step for this
        // frame; long math keeps the product from overflowing.
        focusY2 = (int)(((long)focusY2 - (((long)speed) * elapsed) / 1000L));

        if (focusY2 >> 14 < clipY) {
            focusY2 = clipY << 14;
        }
    }

    public static final void scrollDown(long elapsed, int speed) {

        focusY2 = (int)(((long)focusY2 + (((long)speed) * elapsed) / 1000L));

        // The focus stays inside [clipY, clipY + clipHeight - 1], so the lower edge is exclusive.
        if (focusY2 >> 14 >= clipY + clipHeight) {
            focusY2 = (clipY + clipHeight - 1) << 14;
        }
    }

    public static final void scrollLeft(long elapsed, int speed) {

        focusX2 = (int)(((long)focusX2 - (((long)speed) * elapsed) / 1000L));

        if (focusX2 >> 14 < clipX) {
            focusX2 = clipX << 14;
        }
    }

    public static final void scrollRight(long elapsed, int speed) {

        focusX2 = (int)(((long)focusX2 + (((long)speed) * elapsed) / 1000L));

        // The focus stays inside [clipX, clipX + clipWidth - 1] on the right edge.
        if (focusX2 >> 14 >= clipX + clipWidth) {
            focusX2 = (clipX + clipWidth - 1) << 14;
        }
    }

    public static final void drawScene2(Graphics g) {
        // Until the route reaches phase 3, only the frame is drawn.
        if (isRouted && routePhase != 3) {
            drawFrame(g);
            return;
        }
        g.setClip(0, 0, 240, 320);

        moveSprite.setPaletteOverride(true);
        g.setColor(fgRed, fgGreen, fgBlue);
        ShapeAnimation.resetDrawCount();
        blockSprite.setPaletteOverride(true);
        g.setColor(fgRed, fgGreen, fgBlue);
        drawRoute(g, blockSprite);
        BattleScene.drawShake(g);
        drawBounds(g);
        g.setClip(0, 0, 240, 320);
    }

    public static final void drawBounds(Graphics g) {
        g.setColor(16711680);
        // A 2-pixel red border is drawn outside the clip box, so the cursor area itself is left
        // uncovered.
        g.fillRect(clipX - 2, clipY - 2, 2, clipHeight + 4);
        g.fillRect(clipX + clipWidth, clipY - 2, 2, clipHeight + 4);
        g.fillRect(clipX, clipY - 2, clipWidth, 2);
        g.fillRect(clipX, clipY + clipHeight, clipWidth, 2);
    }

    public static final void drawFrame3(Graphics g) {
        drawScene2(g);
        GameMenuScreen.paintScreen(g);
    }

    public static final void advance(long elapsed) {

        if (result2 == 3) {
            updateTimer(elapsed);
            return;
        }

        if (result2 == 2) {
            updateCountdown(elapsed);
            return;
        }

        if (result2 == 1) {
            releaseStage2();

            LevelScript.clearEffects();
            return;
        }

        int step = updateGame(elapsed);
        boolean idle = step == 0;
        if (!idle) {
            // Steps 2 and 3 go to phase 3 of the level script and do not wait.
            if (step == 2 || step == 3) {


                LevelScript.setPhase(3, 10);
                LevelScript.setLoop(false);
                return;
            }
            startWait();
        }
    }

    public static final void paint2(Graphics g) {
        render(g);
    }

    public static final void startLevel(String string, String string2) {

        BaseGameCanvas.stateFlags &= ~4;
        hintTime = 0;
        bonusTimer = 0;
        selectedCell = -1;
        BattleScene.setViewMode(0);

        active2 = true;


        backColor = new ShapeAnimation();
        backColor.loadFromResource(string);
        hudColor = new ShapeAnimation();
        hudColor.copyFrom(backColor);

        zoomScale = 24576;
        // The near view is 1.5x the screen; zoomScale 24576 gives 360x480.
        nearW = 240 * zoomScale >> 14;
        nearH = 320 * zoomScale >> 14;

        fromScale = (LevelScript.startZoomPercent << 14) / 100;
        farW = 240 * fromScale >> 14;
        farH = 320 * fromScale >> 14;

        toScale = (LevelScript.endZoomPercent << 14) / 100;
        viewWidthB = 240 * toScale >> 14;
        viewHeightB = 320 * toScale >> 14;

        // These constants divide by the view sizes, so a zoom percent of 0 would divide by zero.
        edgeMarginX = 1966080 / nearW;
        edgeMarginY = 2621440 / nearH;

        baseX2 = 1310720 / nearW >> 1;
        boundY = 1310720 / nearH >> 1;
        boundY2 = 3932160 / viewWidthB >> 1;
        baseY2 = 3932160 / viewHeightB >> 1;

        int nearSize = 176 * zoomScale >> 14;
        int farSize = 176 * toScale >> 14;
        nearStepX = 163840 / nearSize;
        // Each Y step is the X step scaled by 12288/16384, which is 0.75.
        nearStepY = (int)(163840 / nearSize * 12288L >> 14);
        ptX2 = 327680 / farSize;
        ptY2 = (int)(327680 / farSize * 12288L >> 14);
        ptX1 = 819200 / nearSize;
        ptY1 = (int)(819200 / nearSize * 12288L >> 14);
        ptX3 = 1392640 / farSize;
        ptY3 = (int)(1392640 / farSize * 12288L >> 14);


        BaseGameCanvas.initDefaults();

        img = BaseGameCanvas.loadImage((short)24845, (byte)0, (short[]) null);
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();

        BaseGameCanvas.releaseResources();

        progress = 0;

        BattleScene.initWander();
        introTimer = 3000;




        camX = 8192;
        centerY = 8192;
        camY = 8192;
        cameraX = 8192;
        focusX = 120;
        focusY = 160;
        rateScale = 16384 / farW;

        awaitingInput = false;
        fireLock = false;
        cellLayout = BaseGameCanvas.getKeyMask();
        BaseGameCanvas.setKeyMask(GameMenuScreen.keyMask2);
        fitSprite(backColor, camX, camY, 120, 160, nearW, nearH);
        fitSprite(hudColor, camX, camY, 120, 160, farW, farH);

        BaseScene.loadPath(string2 + ".path.csv", hudColor, false);
        if (inBattle) {
            BaseScene.clearSprites();

            // Only the first 8 hit flags are read; a flag set to 1 activates the matching sprite
            // from spriteBase onwards.
            for (int index = 0; index < 8; index++) {
                if (hitFlags[index] != 1) continue;
                GameMenuScreen.spriteActive[index + LevelScript.spriteBase] = true;
            }
        } else if (isOnline) {
            BaseScene.clearSprites();
            int slot = LevelScript.stageSlot;
            BaseScene.setSlotCount(slot);
            BaseScene.applySlot(hudColor, slot);
            BattleScene.loadStage(slot);
        } else {
            BaseScene.loadActivation(string2 + ".activate.csv");
            BaseScene.buildActivation(hudColor);
            BaseScene.finishActivation();
        }
        stageTime = 0;

        BaseGameCanvas.setKeyRepeat(2);

        BattleScene.setSlot(3, true);
        BattleScene.setState(3);
        BattleScene.advanceLevel(3);
        GameMenuScreen.pendingReset = true;
        idleTimer = 0;
        if (inBattle) {
            battleTimer = 0L;
        }
        // Levels 2 and 3 start track 9.
        if (GameMenuScreen.currentLevel == 2 || GameMenuScreen.currentLevel == 3) {
            GameMenuScreen.playTrack(9, 56000L);
        }
        BaseGameCanvas.stateFlags |= 4;
        GameMenuScreen.resetFrameTimer();
    }

    public static int stageTime;
}
