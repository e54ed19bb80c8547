import javax.microedition.lcdui.Graphics;

public abstract class BattleScene extends BaseScene
{
    public static byte subPhase;
    public static int[] layoutX;
    public static int[] layoutDepth;
    public static byte stageIndex;
    public static byte stageStep;
    public static byte menuIndex;
    public static int[] levelValues;
    public static int[] levelLimits;
    public static int[] levelColors;
    public static boolean paused;
    public static byte combo;
    public static byte bonusPhase;
    public static ActorPose activePose;
    public static Actor[] actors;
    public static byte[] actorFlags;
    public static boolean aborted;
    public static int[] gridX;
    public static int[] gridY;
    public static int focusX;
    public static int drawY;
    public static int viewMode;
    public static boolean routeDone;
    public static boolean resetDone;
    public static boolean hitFlag;
    public static boolean stageReleased;
    public static boolean cameraUpdated;
    public static int act;
    public static boolean introShown;
    public static boolean outroShown;
    public static int battleState;
    public static Actor currentStage;
    public static boolean stageLocked;
    public static int countdown;
    public static int tintColor;
    public static int remainingRounds;
    public static int emojiValue;
    public static int activeBalls;
    public static boolean[] ballActive;
    public static boolean ballsRunning;
    public static int[] ballSize;
    public static long ballTimer;
    public static int[] ballCell;
    public static int[] ballTargetX;
    public static int[] ballTargetY;
    public static int[] ballSpeed;
    public static int[] ballOffsetX;
    public static int[] ballOffsetY;
    public static int[] ballKind;
    public static int[][] trail;
    public static int[] trailColors;
    public static int trailDelay;
    public static int[] bufferA;
    public static int[] bufferB;
    public static boolean transitionEnabled;
    public static boolean alarmed;
    public static boolean exitRequested;
    public static long sceneTimer;
    public static int bonusCount;
    public static boolean active;
    public static int[] bufferArr;
    public static byte availableDragons;
    public static int targetKind;
    public static int[] shuffleOrder;
    public static int subState;
    public static long[] timers;
    public static byte stageType;

    // Filled target disc with a crosshair and a small inner circle
    public static final void drawTarget(Graphics graphics, int x, int y, int size, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x - size / 2 - 4 * size / 80, y - 1, size + 8 * size / 80, 3);
        graphics.fillRect(x - 1, y - size / 2 - 4 * size / 80, 3, 4 * size / 80);
        graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
        // The inner circle and the vertical line are drawn over the outer disc in a second colour.
        graphics.setColor(2520976);
        graphics.fillArc(x - size / 6, y - size / 6, size / 3, size / 3, 0, 360);
        graphics.drawLine(x, y - size / 2 + 1, x, y + size / 2 - 1);
    }

    // Shifts the trail history of one slot and draws its circles, oldest first
    public static final void drawTrail(Graphics graphics, int x, int y, int size, int offsetX, int offsetY, int slot)
    {
        // trailDelay is shared by all slots, so only the first drawTrail call in a frame shifts
        // history. Calls for later slots in the same frame only draw.
        trailDelay--;
        if (trailDelay <= 0)
        {
            // Trail history is stored with a stride of 4 entries per slot. The loop shifts this
            // slot's entries one place toward the tail, dropping the oldest. trailColors.length
            // must stay within 4, or slots overlap.
            for (int k = slot * 4 + trail[0].length / 4 - 1; k > slot * 4; k--)
            {
                trail[0][k] = trail[0][k - 1];
                trail[1][k] = trail[1][k - 1];
                trail[2][k] = trail[2][k - 1];
            }
            // Each circle is two thirds of the ball size, offset by a third so it is centred on
            // the ball.
            trail[0][slot * 4] = x + offsetX - size / 3;
            trail[1][slot * 4] = y + offsetY - size / 3;
            trail[2][slot * 4] = size * 2 / 3;
            trailDelay = 1;
        }
        for (int k = trailColors.length - 1; k >= 0; k--)
        {
            // An x of 0 marks an empty entry, and resetBall zeroes them. A trail point that lands
            // exactly on x 0 is therefore never drawn.
            if (trail[0][k + slot * 4] != 0)
            {
                graphics.setColor(trailColors[k]);
                graphics.fillArc(trail[0][k + slot * 4], trail[1][k + slot * 4], trail[2][k + slot * 4],
                        trail[2][k + slot * 4], 0, 360);
            }
        }
    }

    public static final void updateScene(long delta, int status)
    {
        updateMode(delta);
        // Combo 1 finishes the level straight away in mode 0, or in mode 2 once act has run down
        // to 0 or below.
        if (combo == 1 && availableDragons == 0 || combo == 1 && availableDragons == 2 && act <= 0)
        {
            releaseStage();
            updateCamera();
            LevelScript.finishLevel();
            return;
        }
        // Combo 2 freezes the scene after the mode update, and no transition logic runs.
        if (combo == 2)
        {
            return;
        }
        if (transitionEnabled)
        {
            if (!alarmed)
            {
                if (!active)
                {
                    sceneTimer = 0L;
                    startTransition(status);
                    return;
                }
            }
            else if (transitionDone(status))
            {
                if (combo == 0)
                {
                    startWait();
                }
                if (availableDragons == 1)
                {
                    releaseStage();
                    updateCamera();
                    LevelScript.finishLevel();
                }
            }
        }
    }

    /**
     * availableDragons picks the teardown path. 0 releases the stage, 1 resets, and any other
     * value releases the route.
     */
    public static final void updateCamera()
    {
        if (!GameMenuScreen.resetting)
        {
            GameMenuScreen.playStageTrack();
        }
        if (availableDragons == 0)
        {
            releaseStage2();
            return;
        }
        if (availableDragons == 1)
        {
            reset();
            return;
        }
        releaseRoute();
    }

    /**
     * The update path is chosen by availableDragons, the same way as in drawScene and
     * updateCamera.
     */
    public static final void updateMode(long delta)
    {
        if (availableDragons == 0)
        {
            advance(delta);
            return;
        }
        if (availableDragons == 1)
        {
            update(delta);
            return;
        }
        tickTimers(delta);
    }

    public static final void startTransition(int status)
    {
        switch (status)
        {
            case 0:
                battleState = 9;
                break;
            // Status 1 does not change battleState. It arms the alarm, so the next updates wait
            // for transitionDone.
            case 1:
                transitionEnabled = true;
                alarmed = true;
                drawFocusRing(2);
                break;
            case 3:
                battleState = 4;
                break;
            case 4:
                battleState = 1;
                break;
            case 5:
                battleState = 8;
                break;
            default:
                break;
        }
        // active is set for every status, including the ones that change nothing, so the
        // transition starts only once until active is cleared.
        active = true;
    }

    public static final void updateBonus(long delta)
    {
        int[] bounds = {0, 0, 0, 0};
        currentStage.getBounds(bounds);
        bonusPhase = 1;
        sceneTimer += delta;
        // Once the count runs out and no effects are busy, the scene asks to exit. Stars are
        // spaced at least 300 ms apart and wait while effects are busy.
        if (bonusCount <= 0 && !LevelScript.effectsBusy)
        {
            GameMenuScreen.clearSprites();
            exitRequested = true;
            return;
        }
        if (sceneTimer > 300L && !LevelScript.effectsBusy)
        {
            if (availableDragons == 0)
            {
                GameMenuScreen.clearSprites();
                GameMenuScreen.spriteActive[LevelScript.currentLevel] = true;
                GameMenuScreen.showSprite(GameMenuScreen.spriteList[LevelScript.currentLevel]);
            }
            LevelScript.startShake(0, 40, 20, 250);
            // Star size is taken from the stage's average bounding extent
            int diameter = (bounds[2] + bounds[3]) / 2;
            int width = GameMenuScreen.randomInRange(diameter / 2, diameter);
            int spread = GameMenuScreen.randomInRange(diameter / 6, diameter / 3);
            LevelScript.addEffect(GameMenuScreen.randomInRange(bounds[0] - width / 2, bounds[0] + bounds[2] - width / 2),
                    GameMenuScreen.randomInRange(bounds[1] - width / 2, bounds[1] + bounds[3] - width / 2),
                    width, width, spread, 0L, 0L, 200L, 100L);
            sceneTimer = 0L;
            bonusCount--;
        }
    }

    public static final void drawFocusRing(int level)
    {
        // Levels below 2 add no effect, and view modes other than 0 and 1 add nothing.
        if (level >= 2)
        {
            int left;
            int top;
            int width;
            int height;
            int steps;
            if (viewMode == 1)
            {
                // The shift amount is level + 1 (or level * 2 + 1 in view mode 0). With level 2 in
                // view mode 1, the ring is 60 by 80, centred on focusX and drawY. In view mode 0
                // the same level gives 15 by 20.
                left = focusX - (240 >> level + 1);
                top = drawY - (320 >> level + 1);
                width = 240 >> level;
                height = 320 >> level;
                steps = 10;
            }
            else
            {
                if (viewMode != 0)
                {
                    return;
                }
                left = focusX - (240 >> level * 2 + 1);
                top = drawY - (320 >> level * 2 + 1);
                width = 240 >> level * 2;
                height = 320 >> level * 2;
                steps = 4;
            }
            LevelScript.addEffect(left, top, width, height, steps, 0L, 100L, 100L, 100L);
        }
    }

    public static final void applyLevelPreset(int mode)
    {
        switch (mode)
        {
            case 0:
                if (remainingRounds <= 0)
                {
                    remainingRounds = GameMenuScreen.randomInRange(2, 3);
                }
                // bufferB as a percentage of bufferA sets the ball count. For example, 80 / 100
                // gives 80 % and one ball, 60 % gives two and anything lower gives three.
                // bufferA[0] must not be 0.
                emojiValue = bufferB[mode] * 100 / bufferA[mode] > 75 ? 1 : bufferB[mode] * 100 / bufferA[mode] > 50 ? 2 : 3;
                battleState = 8;
                if (!currentStage.isAnimating())
                {
                    currentStage.setAnimation(battleState, false);
                }
                break;
            case 5:
                if (remainingRounds <= 0)
                {
                    int min;
                    int max;
                    if (subState == 3)
                    {
                        min = 2;
                        max = 5;
                    }
                    else
                    {
                        min = 1;
                        max = 4;
                    }
                    remainingRounds = GameMenuScreen.randomInRange(min, max);
                }
                emojiValue = GameMenuScreen.randomInRange(2, 3);
                battleState = 2;
                if (!currentStage.isAnimating())
                {
                    currentStage.setAnimation(battleState, false);
                }
                break;
            default:
                break;
        }
    }

    // Picks a free grid cell (1-9) for the ball and places its target at the cell's center
    public static final void placeBall(int index, int mode)
    {
        int duplicate = 1;
        do
        {
            if (subState == 3 && mode == 5)
            {
                ballCell[index] = GameMenuScreen.randomInRange(1, 3);
                switch (ballCell[index])
                {
                    case 1:
                        // In mode 5 with subState 3, balls in the first half of the array take the
                        // left column (cells 1, 4, 7). The rest take the right column (cells 3, 6,
                        // 9).
                        ballCell[index] = index < ballKind.length / 2 ? 1 : 3;
                        break;
                    case 2:
                        ballCell[index] = index < ballKind.length / 2 ? 4 : 6;
                        break;
                    case 3:
                        ballCell[index] = index < ballKind.length / 2 ? 7 : 9;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                ballCell[index] = GameMenuScreen.randomInRange(1, 9);
            }
            // Only the first emojiValue balls are checked for clashes, and the draw repeats until
            // the cell is unique. emojiValue must not exceed the free cells (9, or 3 per half in
            // the side-column case), or this never ends.
            for (int k = 0; k < emojiValue; k++)
            {
                if (ballCell[index] == ballCell[k] && index != k)
                {
                    duplicate = 1;
                    break;
                }
                duplicate = 0;
            }
        } while (duplicate != 0);
        // Cells are numbered row by row, 1 to 9, over a 3x3 grid bounded by gridX[0..3] and
        // gridY[0..3]. Cells 7 to 9 break out of the switch so they share the bottom-row Y set
        // after it. Every other case returns early.
        switch (ballCell[index])
        {
            case 1:
                ballTargetX[index] = (gridX[1] - gridX[0]) / 2;
                ballTargetY[index] = (gridY[1] - gridY[0]) / 2;
                return;
            case 2:
                ballTargetX[index] = gridX[1] + (gridX[2] - gridX[1]) / 2;
                ballTargetY[index] = (gridY[1] - gridY[0]) / 2;
                return;
            case 3:
                ballTargetX[index] = gridX[2] + (gridX[3] - gridX[2]) / 2;
                ballTargetY[index] = (gridY[1] - gridY[0]) / 2;
                return;
            case 4:
                ballTargetX[index] = (gridX[1] - gridX[0]) / 2;
                ballTargetY[index] = gridY[1] + (gridY[2] - gridY[1]) / 2;
                return;
            case 5:
                ballTargetX[index] = gridX[1] + (gridX[2] - gridX[1]) / 2;
                ballTargetY[index] = gridY[1] + (gridY[2] - gridY[1]) / 2;
                return;
            case 6:
                ballTargetX[index] = gridX[2] + (gridX[3] - gridX[2]) / 2;
                ballTargetY[index] = gridY[1] + (gridY[2] - gridY[1]) / 2;
                return;
            case 7:
                ballTargetX[index] = (gridX[1] - gridX[0]) / 2;
                break;
            case 8:
                ballTargetX[index] = gridX[1] + (gridX[2] - gridX[1]) / 2;
                break;
            case 9:
                ballTargetX[index] = gridX[2] + (gridX[3] - gridX[2]) / 2;
                break;
            default:
                return;
        }
        ballTargetY[index] = gridY[2] + (gridY[3] - gridY[2]) / 2;
    }

    public static final void resetBalls()
    {
        // Four slots are always reset, so every ball array must hold at least 4 entries.
        for (int k = 0; k < 4; k++)
        {
            resetBall(k);
        }
        BaseScene.clearEffects();
        ballTimer = 0L;
        ballsRunning = false;
        activeBalls = 0;
    }

    public static final void resetBall(int index)
    {
        ballSize[index] = 8;
        ballOffsetX[index] = 0;
        ballOffsetY[index] = 0;
        ballSpeed[index] = 0;
        ballCell[index] = 0;
        ballTargetX[index] = 0;
        ballTargetY[index] = 0;
        ballKind[index] = 0;
        ballActive[index] = false;
        for (int k = 0; k < trailColors.length; k++)
        {
            trail[0][k + index * 4] = 0;
            trail[1][k + index * 4] = 0;
            trail[2][k + index * 4] = 0;
        }
        BaseScene.clearEffect(index);
    }

    public static final int ballDeltaX(int index)
    {
        int[] deltas = {0, 0, 0, 0};
        deltas[index] = ballTargetX[index] - currentStage.getX();
        // The factor 100 * size / 80 is an integer percentage, so size 8 gives 10 and size 80
        // gives 100. The result is scaled by 100, and callers divide by 100. As a ball grows, it
        // moves from the stage position toward its target.
        return deltas[index] * (100 * ballSize[index] / 80);
    }

    public static final int ballDeltaY(int index)
    {
        int[] deltas = {0, 0, 0, 0};
        deltas[index] = ballTargetY[index] - currentStage.getY();
        return deltas[index] * (100 * ballSize[index] / 80);
    }

    // Fills bounds with x, y, width, height of the ball
    public static final void getBallBounds(int index, int[] bounds)
    {
        int deltaX = ballDeltaX(index);
        int deltaY = ballDeltaY(index);
        bounds[0] = currentStage.getX() + deltaX / 100 - ballSize[index] / 2 + ballOffsetX[index];
        bounds[1] = currentStage.getY() + deltaY / 100 - ballSize[index] / 2 + ballOffsetY[index];
        bounds[2] = bounds[3] = ballSize[index];
    }

    public static final void randomizeStagePose()
    {
        int pose = GameMenuScreen.randomInRange(0, 3);
        // Poses 0 and 2 use state 2, and poses 1 and 3 use state 1. Poses 1 and 3 are mirrored,
        // and poses 2 and 3 sit lower and set transform 2 on the pose.
        battleState = pose != 0 && pose != 2 ? 1 : 2;
        currentStage.setAnimation(battleState, true);
        ActorPose actorPose;
        int transform;
        switch (pose)
        {
            case 0:
                currentStage.setPlacement(-5461, 8192, 16384);
                currentStage.setMirrored(false);
                actorPose = currentStage.getPose();
                transform = 0;
                break;
            case 1:
                currentStage.setPlacement(19115, 8192, 16384);
                currentStage.setMirrored(true);
                actorPose = currentStage.getPose();
                transform = 0;
                break;
            case 2:
                currentStage.setPlacement(-5461, 4914, 16384);
                currentStage.setMirrored(false);
                actorPose = currentStage.getPose();
                transform = 2;
                break;
            case 3:
                currentStage.setPlacement(19115, 4914, 16384);
                currentStage.setMirrored(true);
                actorPose = currentStage.getPose();
                transform = 2;
                break;
            default:
                return;
        }
        actorPose.transform = transform;
    }

    // Fills shuffleOrder with a random permutation of 0..length-1
    public static final void shuffle()
    {
        // The array is prefilled with -1 so that unfilled entries never count as clashes. Values
        // are drawn again until each one is unused.
        boolean duplicate = false;
        for (int k = 0; k < shuffleOrder.length; k++)
        {
            shuffleOrder[k] = -1;
        }
        int k = 0;
        while (k < shuffleOrder.length)
        {
            while (true)
            {
                int value = GameMenuScreen.randomInRange(0, shuffleOrder.length - 1);
                shuffleOrder[k] = value;
                for (int other = 0; other < shuffleOrder.length; other++)
                {
                    if (shuffleOrder[other] == value && k != other)
                    {
                        duplicate = true;
                        break;
                    }
                    duplicate = false;
                }
                if (!duplicate)
                {
                    k++;
                    break;
                }
            }
        }
    }

    // Blends the stage placement and tint color towards their targets over 4000 ms (14-bit fixed point)
    public static final void tweenTint(long delta, int startX, int startY, int startScale, int r1, int g1, int b1,
            int r2, int g2, int b2, int nextState, boolean applyPalette)
    {
        // countdown holds the milliseconds left. When it reaches zero or below, the animation
        // resets, the state switches to nextState and aborted is set, with no final blend.
        countdown = (int) (countdown - delta);
        if (applyPalette)
        {
            currentStage.applyPalette(bufferArr);
        }
        if (countdown <= 0)
        {
            currentStage.resetAnimation();
            battleState = nextState;
            currentStage.setAnimation(battleState, false);
            aborted = true;
            return;
        }
        // Progress runs from 0 to 16384 (14-bit fixed point). The subtraction happens before the
        // shift, so countdown 1000 gives (3000 << 14) / 4000 = 12288.
        int progress = (4000 - countdown << 14) / 4000;
        // X and Y blend from their start values toward 8192, and scale blends from half of
        // startScale toward 12288. The long cast keeps the difference times 16384 from overflowing
        // int.
        currentStage.setPlacement(startX + (int) ((long) (8192 - startX) * progress >> 14),
                startY + (int) ((long) (8192 - startY) * progress >> 14),
                (startScale >> 1) + (int) ((long) (12288 - (startScale >> 1)) * progress >> 14));
        // Each channel is interpolated and then shifted into place, because + binds tighter than
        // <<. For example, r1 0, r2 255 and progress 8192 give a red channel of 127.
        tintColor = r1 + ((r2 - r1) * progress >> 14) << 16 | g1 + ((g2 - g1) * progress >> 14) << 8
                | b1 + ((b2 - b1) * progress >> 14);
    }

    public static final void updateBalls(long delta, int mode)
    {
        ballTimer += delta;
        for (int k = 0; k < emojiValue; k++)
        {
            if (ballActive[k])
            {
                // A -1 in the first field of the ball's effect record means no effect exists yet.
                // A new one is spawned at the ball's current bounds, with the cell index starting
                // from 0.
                if (BaseScene.effectData[k * 14 + 0] == -1)
                {
                    BaseScene.spawnEffect(3, currentStage.getX() + ballDeltaX(k) / 100 + ballOffsetX[k] - ballSize[k] / 2,
                            currentStage.getY() + ballDeltaY(k) / 100 + ballOffsetY[k] - ballSize[k] / 2, 0,
                            ballCell[k] - 1, 0, 0);
                    BaseScene.effectData[k * 14 + 6] = BaseScene.effectData[k * 14 + 1];
                    BaseScene.effectData[k * 14 + 7] = BaseScene.effectData[k * 14 + 2];
                }
                if (ballSpeed[k] == 0)
                {
                    int duplicate = 1;
                    while (true)
                    {
                        switch (mode)
                        {
                            case 0:
                                ballSpeed[k] = GameMenuScreen.randomInRange(2, 4);
                                break;
                            case 5:
                                if (subState == 3)
                                {
                                    ballSpeed[k] = GameMenuScreen.randomInRange(1, 2);
                                    break;
                                }
                                ballSpeed[k] = GameMenuScreen.randomInRange(2, 4);
                                break;
                            default:
                                break;
                        }
                        for (int other = 0; other < emojiValue; other++)
                        {
                            if (ballSpeed[k] == ballSpeed[other] && k != other)
                            {
                                duplicate = 1;
                                break;
                            }
                            duplicate = 0;
                        }
                        // In mode 5 with subState 3, the only possible speeds are 1 and 2, so
                        // equal speeds are accepted instead of retrying.
                        if (duplicate == 0 || mode == 5 && subState == 3)
                        {
                            // With the default size 8 and speed 3, this is 100 * 72 / 3 = 2400.
                            // Speed is never 0 here in modes 0 and 5, because both ranges start at
                            // 1.
                            BaseScene.effectData[k * 14 + 12] = 100 * (80 - ballSize[k]) / ballSpeed[k];
                            break;
                        }
                    }
                }
            }
        }
        for (int k = 0; k < emojiValue; k++)
        {
            // Growth scales with the elapsed time. A ballTimer of 90 and speed 3 grow a ball by
            // 90/30 * 3 * 2/3 = 6. When that rounds to 0, the ball grows by its speed instead.
            if (ballTimer / 30L * ballSpeed[k] * 2L / 3L != 0L)
            {
                ballSize[k] = (int) (ballSize[k] + ballTimer / 30L * ballSpeed[k] * 2L / 3L);
            }
            else
            {
                ballSize[k] = ballSize[k] + ballSpeed[k];
            }
            // A ball ends on reaching size 80. In mode 5 with subState 3, the ball counts as a
            // failure only when its kind equals targetKind. Otherwise it succeeds and plays effect
            // 5.
            if (ballSize[k] >= 80)
            {
                boolean success = true;
                switch (mode)
                {
                    case 0:
                        BaseScene.finishEffect(k, true);
                        playEffect(5);
                        break;
                    case 5:
                        if (ballKind[k] != targetKind && subState == 3 || subState != 3)
                        {
                            playEffect(5);
                            break;
                        }
                        success = false;
                        break;
                    default:
                        break;
                }
                BaseScene.finishEffect(k, success);
                activeBalls--;
                ballActive[k] = false;
                // Resetting the ball here sets its speed to 0, so the orbit step below skips it
                // for this frame.
                resetBall(k);
            }
            if (ballSpeed[k] != 0)
            {
                // Angle in milliradians; the ball circles with a radius of half its size
                int angle = 6280 * ballSize[k] * (5 / ballSpeed[k]) / 1000;
                ballOffsetX[k] = MathUtil.cos(angle + k * 40) * ballSize[k] / 2 / 1000;
                ballOffsetY[k] = MathUtil.sin(angle + k * 40) * ballSize[k] / 2 / 1000;
            }
        }
        // Elapsed time is used up on every update, so growth never counts the same milliseconds
        // twice.
        ballTimer = 0L;
        if (activeBalls != 0)
        {
            currentStage.setAnimation(battleState, false);
        }
        if (activeBalls <= 0)
        {
            ballsRunning = false;
            resetBalls();
            switch (mode)
            {
                case 0:
                    currentStage.setMirrored(false);
                    if (remainingRounds <= 0)
                    {
                        currentStage.resetAnimation();
                        // When all balls are gone and no rounds remain, the stage's anchorX picks
                        // the idle state. 8192 gives 0, 2731 gives 3 and any other value gives 4.
                        if (currentStage.anchorX == 8192)
                        {
                            battleState = 0;
                            break;
                        }
                        battleState = currentStage.anchorX == 2731 ? 3 : 4;
                    }
                    break;
                case 5:
                    if (remainingRounds <= 0)
                    {
                        currentStage.resetAnimation();
                        battleState = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        currentStage.tick(delta);
    }

    /**
     * The overlay is drawn last, so it always sits above the mode's drawing.
     */
    public static final void drawScene(Graphics graphics)
    {
        if (availableDragons == 0)
        {
            drawAdvance(graphics);
        }
        else if (availableDragons == 1)
        {
            drawUpdate(graphics);
        }
        else
        {
            drawTimers(graphics);
        }
        GameMenuScreen.drawOverlay(graphics);
    }
}
