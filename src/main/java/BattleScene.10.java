import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state and per-frame logic of the battle scenes.
 */
public abstract class BattleScene extends BaseScene {

    /* ------------------------------------------------------------------ */
    /* Static state                                                       */
    /* ------------------------------------------------------------------ */

    public static byte active4;

    public static int[] cooldowns;

    public static byte charges;

    public static int[] angles;

    public static ShapeAnimation boardSprite;

    public static byte[] gridCells3;

    /** X anchors of the board layout. */
    public static int[] anchorX;

    /** Y anchors of the board layout. */
    public static int[] anchorY;

    /** Set while the closing messages of the bonus round are queued. */
    public static boolean blinkFlag;

    public static boolean actionPending;

    /** Current state of the stage's state machine. */
    public static int phase;

    /** Currently active stage actor. */
    public static Actor currentStage;

    public static boolean hitPending;

    /** Fade timer of the bonus round. */
    public static int countdown2;

    /** Colour used while fading the stage sprite. */
    public static int colorValue;

    /** Rounds left before the bonus may be triggered at random. */
    public static int remainingRounds;

    /** Number of slots in use. */
    public static int activeCount;

    public static int activeCount2;

    /** Per-slot "is this slot currently shown" flag. */
    public static boolean[] slotActive;

    /** Set while the slots are launched. */
    public static boolean launched;

    public static int[] slotKinds;

    public static int[] kinds;

    public static int[] fadeSteps;

    public static int[] slotOffsetX;

    public static int[] slotOffsetY;

    /** Per-slot colour / lane value. */
    public static int[] slotLane;

    /** Maximum health per stage kind. */
    public static int[] bufferA;

    /** Current health per stage kind. */
    public static int[] bufferB;

    /** Set once the stage's health has dropped to zero. */
    public static boolean defeated;

    public static boolean alarmed;

    public static boolean exitRequested;

    public static int bonusCount;

    public static boolean active;

    public static boolean aimVisible;

    public static int[] bufferArr;

    public static int bonusColor;

    public static int penaltyColor;

    public static Image imgA;

    public static Image endImage;

    public static Image bodyImage;

    public static boolean decorated;

    public static int leftPad;

    public static int markerB;

    public static int markerC;

    /** Time since the last flash colour swap. */
    public static long stepAccum;

    /** Total time spent flashing. */
    public static long totalElapsed;

    /** Current flash colour. */
    public static int currentTone;

    public static int toneHigh;

    public static int toneLow;

    public static int[] pickHigh;

    public static int[] pickLow;

    public static boolean flag;

    public static boolean autoCorrect;

    public static int phaseIndex2;

    public static int[] script;

    public static int subState;

    public static int offsetY2;

    /** Step of the bonus round sequence. */
    public static byte bonus;

    public static boolean useGradient;

    public static int counter;

    public static boolean flagH;

	/**
	 * Advances one frame of the stage state machine by dt ms for the given level, and always
	 * returns true. Order matters: exit first, then the phase 8 settle, then the scripted path
	 * while not active, else the active path.
	 */
	public static final boolean advance(final long dt, final int level) {
        if (exitRequested) {
            raiseAlarm(level);

            currentStage.refresh();
            return true;
        }
        // Phase 8 waits for the current move to finish. Then it returns to idle and picks a new
        // bonusCount in 4..6.
        if (phase == 8) {
            launched = false;
            resetSlots();
            if (!currentStage.isMoving()
                    && phase == 8) {
                currentStage.setAnimation(phase, false);
                phase = 0;
                bonusCount = GameMenuScreen.randomInRange(4, 6);
            }
            currentStage.update(dt);
            return true;
        }
        if (exitRequested
                || !active) {
            if (flag
                    && currentStage.angle == 0x2000
                    && !launched) {
                // phaseIndex2 == -1 marks the first use, so the script order is shuffled before
                // its first entry is read. A new shuffle happens after each 3 entries.
                if (phaseIndex2 == -1) {
                    shuffleOrderIndices();
                }
                hitPending = false;
                phaseIndex2 += 1;
                if (phaseIndex2 == 3) {
                    shuffleOrderIndices();
                    phaseIndex2 = 0;
                }
                subState = script[phaseIndex2];
                if (subState == 1) {
                    // Pick one matching pair of flash colours. pickHigh and pickLow must be the
                    // same length.
                    final int pick = GameMenuScreen.randomInRange(0, pickHigh.length - 1);
                    toneHigh = pickHigh[pick];
                    toneLow = pickLow[pick];
                    hitPending = true;
                }
                if (subState == 2) {
                    phase = 1;
                    bonus = 0;

                    // Both sprite slots are reloaded and repaletted and stay hidden until used.
                    // The step 10 reload swaps which of 10 and 11 is bufferA.
                    GameMenuScreen.spriteList[10].load("/b34");
                    GameMenuScreen.spriteList[11].load("/b35");
                    GameMenuScreen.bufferA = 10;
                    GameMenuScreen.bufferB = 11;
                    GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.bufferA]);
                    GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.bufferB]);
                    GameMenuScreen.spriteActive[GameMenuScreen.bufferA] = false;
                    GameMenuScreen.spriteActive[GameMenuScreen.bufferB] = false;
                } else {
                    applyLevelPreset(level);
                }
                flag = false;
            }
            // Bonus round: scripted sequence stepped by bonus
            if (subState == 2) {
                hitPending = true;

                switch (bonus) {
                    case 0: {
                        currentStage.setAnimation(phase, false);
                        currentStage.update(dt);
                        runTransition(dt, 0L, 1000L);
                        return true;
                    }
                    case 1: {
                        currentStage.setAnimation(4, false);
                        currentStage.update(dt);
                        ++bonus;
                        break;
                    }
                    case 2: {
                        currentStage.update(dt);
                        if (!currentStage.isAnimating()) {
                            currentStage.setAnimation(5, false);
                            currentStage.update(dt);
                            currentStage.moveTo(currentStage.angle, currentStage.offset - 0xaaa, currentStage.scale, 1000);
                            ++bonus;
                        }
                        break;
                    }
                    case 3: {
                        currentStage.update(dt);
                        if (!currentStage.isMoving()) {
                            ++bonus;
                            // Start the fade from one frame's worth of time, not from zero, so the
                            // colour changes on the first frame of step 4.
                            countdown2 = (int) (dt * 3);
                        }

                        useGradient = true;
                        break;
                    }
                    case 4: {
                        currentStage.update(dt);

                        // The fade runs at three times frame time: about 4000/3 ms of dt to reach
                        // white.
                        countdown2 += dt * 3;
                        if (countdown2 >= 4000) {
                            ++bonus;
                            colorValue = 0xffffff;
                        } else {
                            // Fade-in ratio in 14-bit fixed point. It starts near 1<<14 because
                            // countdown2 is only dt*3 on entry. With countdown2 = 2000 it gives
                            // (6000<<14)/4000, 1.5 in fixed point, so each channel is 255*1.5 =
                            // 382. That overflows the 8-bit field and spills into the next one;
                            // only the countdown2 >= 4000 branch sets pure white.
                            final int ratio = (4000 + countdown2 << 14) / 4000;
                            colorValue = 0 + (255 * ratio >> 14) << 16
                                | 0 + (255 * ratio >> 14) << 8
                                | 0 + (255 * ratio >> 14);
                        }
                        break;
                    }
                    case 5: {
                        aimVisible = true;
                        hitPending = false;
                        playEffect(1);
                        if (!currentStage.isMoving()) {
                            switch (GameMenuScreen.randomInRange(0, 1)) {
                                case 0: {
                                    // The stage moves between three angles 5461 apart: 2731, 8192
                                    // (0x2000) and 13653. At an outer angle, the move that would
                                    // leave the range is reversed instead.
                                    if (currentStage.angle != 13653) {
                                        currentStage.moveTo(currentStage.angle + 5461, currentStage.offset, currentStage.scale, 1000);
                                        break;
                                    }
                                    currentStage.moveTo(currentStage.angle - 5461, currentStage.offset, currentStage.scale, 1000);
                                    break;
                                }
                                case 1: {
                                    if (currentStage.angle != 2731) {
                                        currentStage.moveTo(currentStage.angle - 5461, currentStage.offset, currentStage.scale, 1000);
                                        break;
                                    }
                                    currentStage.moveTo(currentStage.angle + 5461, currentStage.offset, currentStage.scale, 1000);
                                    break;
                                }
                            }
                        }

                        currentStage.update(dt);
                        break;
                    }
                    case 6: {
                        currentStage.update(dt);

                        countdown2 -= dt * 3;
                        // When the fade-out ends, another pass through steps 4 to 6 follows until
                        // counter reaches 2. Then the sequence moves on and counter is cleared for
                        // the next bonus round.
                        if (countdown2 <= 0) {
                            flagH = false;

                            if (counter >= 2) {
                                ++bonus;
                                counter = 0;
                            } else {
                                countdown2 = (int) (dt * 3);
                                bonus = 4;
                            }
                        } else {
                            // Fade-out ratio. With countdown2 = 4000 the ratio is 0 and each
                            // channel is 255, white. With countdown2 = 1000 it is 0.75, so each
                            // channel is 255 - 191 = 64.
                            final int ratio = (4000 - countdown2 << 14) / 4000;
                            colorValue = 255 + (-255 * ratio >> 14) << 16
                                | 255 + (-255 * ratio >> 14) << 8
                                | 255 + (-255 * ratio >> 14);
                        }
                        break;
                    }
                    case 7: {
                        currentStage.setAnimation(5, false);
                        // 0x2000 is the centre angle. The same value is used as the resting angle
                        // for starting a script step and for autoCorrect.
                        currentStage.moveTo(0x2000, currentStage.offset, currentStage.scale, 1000);
                        offsetY2 = 0xaaa;
                        ++bonus;
                        currentStage.update(dt);
                        break;
                    }
                    // No break here on purpose: once the move starts, step 9 is checked in the
                    // same frame.
                    case 8: {
                        currentStage.update(dt);
                        if (!currentStage.isMoving()) {
                            currentStage.moveTo(currentStage.angle, currentStage.offset + offsetY2, currentStage.scale, 1000);
                            ++bonus;
                        }
                        // falls through
                    }
                    case 9: {
                        if (!currentStage.isMoving()) {
                            currentStage.setAnimation(3, false);
                            ++bonus;
                        }
                        currentStage.update(dt);
                        break;
                    }
                    case 10: {
                        currentStage.update(dt);
                        if (!currentStage.isAnimating()) {
                            useGradient = false;

                            ++bonus;
                            phase = 1;

                            GameMenuScreen.spriteList[10].load("/b34");
                            GameMenuScreen.spriteList[11].load("/b35");
                            GameMenuScreen.bufferA = 11;
                            GameMenuScreen.bufferB = 10;
                            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.bufferA]);
                            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.bufferB]);
                            GameMenuScreen.spriteActive[GameMenuScreen.bufferA] = false;
                            GameMenuScreen.spriteActive[GameMenuScreen.bufferB] = false;
                            // blinkFlag ensures the closing messages are queued only once. They
                            // are cleared in the active branch after they are shown.
                            if (!blinkFlag) {
                                if (LevelScript.altScript) {
                                    LevelScript.queueMessage(5, 42);
                                    LevelScript.queueMessage(2, 43);
                                    LevelScript.queueMessage(5, 44);
                                } else {
                                    LevelScript.queueMessage(5, 45);
                                    LevelScript.queueMessage(2, 46);
                                    LevelScript.queueMessage(5, 47);
                                }
                                blinkFlag = true;
                            }
                        }
                        break;
                    }
                    case 11: {
                        currentStage.setAnimation(phase, false);
                        currentStage.update(dt);
                        runTransition(dt, 0L, 1000L);
                        return true;
                    }
                    case 12: {
                        currentStage.setAnimation(0, false);
                        currentStage.update(dt);

                        flag = true;
                        bonus = 0;
                        break;
                    }
                }
                return true;
            }
            if (launched) {
                updateSlots(dt, level);
            } else {
                if (subState == 1) {
                    // Flash between the two picked colours, then move on
                    stepAccum += dt;
                    totalElapsed += dt;
                    // Swap colours every 100 ms. After 2 s the flash stops and subState 3 waits
                    // for the next launch, which uses the final colour.
                    if (stepAccum > 100) {
                        stepAccum = 0;
                        currentTone = ((currentTone == toneHigh) ? toneLow : toneHigh);
                    }
                    if (totalElapsed > 2000) {
                        subState = 3;
                        totalElapsed = 0;
                    }
                } else if (!currentStage.isAnimating()
                        && !currentStage.isMoving()) {
                    if (subState != 1
                            && subState != 3) {
                        if (phase == 6
                                && !autoCorrect) {
                            currentStage.moveTo(currentStage.angle - 5461, currentStage.offset, currentStage.scale, 1000);
                        }
                        if (phase == 7
                                && !autoCorrect) {
                            currentStage.moveTo(currentStage.angle + 5461, currentStage.offset, currentStage.scale, 1000);
                        }
                        if (currentStage.angle != 0x2000
                                && autoCorrect) {
                            currentStage.setAnimation(phase, false);
                            currentStage.moveTo(0x2000, currentStage.offset, currentStage.scale, 1000);
                        }

                        if (!autoCorrect) {
                            currentStage.setAnimation(phase, false);
                        }
                    }

                    switch (phase) {
                        case 7:
                        case 6: {
                            if (autoCorrect) {
                                flag = true;
                                autoCorrect = false;
                            } else if (subState != 1 && subState != 3) {
                                applyLevelPreset(level);
                            }
                            break;
                        }
                        case 0: {
                            autoCorrect = false;
                            // autoCorrect makes the next side move return the stage to the centre
                            // and re-arm the script (flag). This happens at random once
                            // remainingRounds is used up, and always after a colour flash.
                            if (remainingRounds <= 0
                                    && GameMenuScreen.randomInRange(0, 1) == 0) {
                                autoCorrect = true;
                            }
                            if (subState == 3) {
                                autoCorrect = true;
                            }
                            switch (GameMenuScreen.randomInRange(0, 1)) {
                                case 0: {
                                    // Choose the side direction. Phase 6 then moves the angle down
                                    // by 5461 and phase 7 moves it up. At the outer angle the move
                                    // that stays in range is forced.
                                    phase = ((currentStage.angle == 13653) ? 6 : 7);
                                    break;
                                }
                                case 1: {
                                    phase = ((currentStage.angle == 2731) ? 7 : 6);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            aimVisible = false;

                            resetSlots();
                            if (subState == 3) {
                                // Between 1 and length-2 slots get the other colour. The four
                                // slots are never all one colour, assuming slotLane has at least 4
                                // entries.
                                final int lowCount = GameMenuScreen.randomInRange(1, slotLane.length - 2);
                                activeCount = 4;
                                // Normalise so that toneHigh is the colour shown when the flash
                                // stopped. The majority colour below is therefore the one on
                                // screen last.
                                if (currentTone == toneLow) {
                                    final int swap = toneLow;
                                    toneLow = toneHigh;
                                    toneHigh = swap;
                                }
                                for (int k = 0; k < activeCount; ++k) {
                                    slotLane[k] = toneHigh;
                                }
                                for (int j = 1; j <= lowCount; ++j) {
                                    boolean replaced = false;
                                    // Retry until a slot still holding toneHigh is found. This
                                    // ends only while lowCount is below 4, which the range above
                                    // ensures for a lane array of 5 or fewer.
                                    while (!replaced) {
                                        final int slot = GameMenuScreen.randomInRange(0, 3);
                                        if (slotLane[slot] == toneHigh) {
                                            slotLane[slot] = toneLow;
                                            replaced = true;
                                        }
                                    }
                                }
                            }
                            activeCount2 = activeCount;

                            for (int slot = 0; slot < activeCount2; ++slot) {
                                slotActive[slot] = true;

                                if (kinds[slot] == 0) {
                                    assignSlot(slot, level);
                                }
                                // In colour rounds the lane colours just assigned are kept.
                                // Otherwise lanes are cleared to 0.
                                if (subState == 3) {
                                    continue;
                                }
                                slotLane[slot] = 0;
                            }
                            launched = true;
                            --remainingRounds;
                            phase = 2;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

                currentStage.update(dt);
            }
        } else {
            if (!currentStage.isAnimating()
                    && !currentStage.isMoving()) {
                if (blinkFlag) {
                    if (LevelScript.altScript) {
                        LevelScript.queueMessage(3, 48);
                        LevelScript.queueMessage(3, 49);
                        LevelScript.queueMessage(3, 50);
                    } else {
                        LevelScript.queueMessage(5, 51);
                        LevelScript.queueMessage(5, 52);
                        LevelScript.queueMessage(5, 53);
                        LevelScript.queueMessage(5, 54);
                        LevelScript.queueMessage(5, 55);
                    }
                    blinkFlag = false;
                }
                updateActive(dt);
            }
            currentStage.update(dt);
        }
        return true;
    }

	/**
	 * Actions are allowed only when no hit is pending and the slots are not launched.
	 */
	public static final boolean canAct2() {
        if (hitPending) {
            return false;
        }
        if (!launched) {
            return true;
        }
        return false;
    }

	/**
	 * Applies damage to a stage kind and always returns false. While the bonus round runs
	 * (subState 2), kind 5 takes no health loss; hits only count toward the bonus. At zero health
	 * or below, any colour flash (subState 1 or 3) is cancelled.
	 */
	public static final boolean damage(final int kind, final int amount) {
        if (kind != 5
                || (kind == 5
                && subState != 2)) {
            bufferB[kind] -= amount;
        }
        if (bufferB[kind] <= 0) {
            defeated = true;
            if (subState == 1
                    || subState == 3) {
                subState = 0;
            }
        }
        switch (kind) {
            case 5: {
                if (subState == 2) {
                    if (!flagH) {
                        counter += 1;

                        // A hit in bonus step 5 moves the sequence to step 6 and restarts the
                        // fade-out from full white. flagH blocks further counting until that fade
                        // ends.
                        bonus += 1;
                        countdown2 = 4000;

                        flagH = true;
                    }
                    break;
                }
                break;
            }
        }
        return false;
    }

	/**
	 * Actions 0 and 3 to 5 need the alarm raised and the stage not animating. Action 1 needs the
	 * alarm raised and the script not locked. All other actions are refused.
	 */
	public static final boolean isActionEnabled(final int action) {
        switch (action) {
            case 0:
            case 3:
            case 4:
            case 5: {
                if (alarmed
                        && !currentStage.isAnimating()) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (alarmed
                        && !LevelScript.locked) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

	/**
	 * Sets the alarm. On level 3 it also queues the closing messages once, guarded by blinkFlag.
	 */
	public static final void raiseAlarm(final int level) {
        alarmed = true;
        if (level == 3
                && !blinkFlag) {
            if (LevelScript.altScript) {
                LevelScript.queueMessage(3, 48);
                LevelScript.queueMessage(3, 49);
                LevelScript.queueMessage(3, 50);
            } else {
                LevelScript.queueMessage(5, 51);
                LevelScript.queueMessage(5, 52);
                LevelScript.queueMessage(5, 53);
                LevelScript.queueMessage(5, 54);
                LevelScript.queueMessage(5, 55);
            }
            blinkFlag = true;
        }
    }

	/**
	 * Draws the stage, health bar and level decorations. The tint state is restored afterward, so
	 * the flash and fade colours do not affect later painting.
	 */
	public static final boolean drawHud(final Graphics graphics, final int level) {
        final int[] bounds = {
                0, 0, 0, 0 };
        final int[] spareBounds = {
                0, 0, 0, 0 };

        final boolean fading = phase == 32 || (level == 5 && bonus >= 4 && bonus <= 8),
                flashing = (subState == 1 || subState == 3) && level == 5;

        boolean tinted = false;
        ShapeAnimation shapeAnimation = null;
        Label_0438:
        {
            if (fading && (shapeAnimation = currentStage.getShape()) != null) {
                tinted = shapeAnimation.setTintEnabled(true);
                graphics.setColor(colorValue);
            }
            shapeAnimation = currentStage.getShape();
            if (flashing && shapeAnimation != null) {
                tinted = shapeAnimation.setTintEnabled(true);
                graphics.setColor(currentTone);

                // While flashing, the tinted shape replaces the normal stage paint for this frame.
                currentStage.getShape().paint(graphics, 16386, 0, 1);
                break Label_0438;
            }
            currentStage.paint(graphics);
        }
        if (fading || flashing) {
            if (shapeAnimation != null) {
                shapeAnimation.setTintEnabled(tinted);
            }
        }
        if (subState == 2 && level == 5) {
            if (bonus == 0
                    || bonus >= 11) {
                drawBonusBackground(graphics);
            }
        }
        // Health bar
        graphics.setColor(0xff0000);
        currentStage.getBounds(bounds);
        if (level == 3
                && currentStage.offset == 4914) {
            // Every width divides by bufferA[level], so maximum health must be non-zero for each
            // level drawn.
            graphics.fillRect(currentStage.getScreenX() - bufferArr[2] / 2, bounds[3] + bounds[1] + 5, bufferArr[2] * bufferB[level] / bufferA[level], 5);
        } else if (level == 4) {
            graphics.fillRect(currentStage.getScreenX(), bounds[1] - 5, bufferArr[2] * bufferB[level] / bufferA[level], 5);
        } else if (bonus < 4) {
            // Keep a 1-pixel sliver when integer division rounds a live health bar to zero width.
            // This way a surviving stage never looks empty.
            if (bufferArr[2] * bufferB[level] / bufferA[level] == 0
                    && !defeated) {
                graphics.fillRect(currentStage.getScreenX() - bufferArr[2] / 2, bounds[1] - 5, 1, 5);
            } else {
                graphics.fillRect(currentStage.getScreenX() - bufferArr[2] / 2, bounds[1] - 5, bufferArr[2] * bufferB[level] / bufferA[level], 5);
            }
        }
        switch (level) {
            case 5: {
                if (useGradient) {
                    graphics.setColor(0);
                    final int lineY = 160 + bufferArr[3];
                    graphics.drawLine(currentStage.getScreenX() - bounds[2] / 8, lineY, currentStage.getScreenX() + bounds[2] / 8, lineY);
                    graphics.drawLine(currentStage.getScreenX() - bounds[2] / 6, lineY + 1, currentStage.getScreenX() + bounds[2] / 6, lineY + 1);
                    graphics.drawLine(currentStage.getScreenX() - bounds[2] / 5, lineY + 2, currentStage.getScreenX() + bounds[2] / 5, lineY + 2);
                    graphics.drawLine(currentStage.getScreenX() - bounds[2] / 6, lineY + 3, currentStage.getScreenX() + bounds[2] / 6, lineY + 3);
                    graphics.drawLine(currentStage.getScreenX() - bounds[2] / 8, lineY + 4, currentStage.getScreenX() + bounds[2] / 8, lineY + 4);
                }
                if (launched) {
                    paintSlots(graphics);
                    break;
                }
                break;
            }
            case 0: {
                if (currentStage != null
                        && aimVisible
                        && !defeated) {
                    final int jitterX = GameMenuScreen.randomInRange(-2, 2),
                            jitterY = GameMenuScreen.randomInRange(-2, 2);
                    drawFlame(graphics, currentStage.getScreenX() - 5 * bufferArr[2] / 6 + jitterX,
                            currentStage.getScreenY() - 5 * bufferArr[3] / 9 + jitterY, bonusColor, 0xfa, currentStage.scale * bounds[3]);
                }
                if (launched) {
                    paintSlots(graphics);
                    break;
                }
                break;
            }
            case 3: {
                if (decorated) {
                    graphics.drawImage(imgA, anchorX[2] / 2 - 2, anchorY[1] + (anchorY[2] - anchorY[1]) / 2, 3);
                    // Chain length in whole body images. The 100* and /100 cancel, so this is half
                    // the span divided by image height, truncated. Negative or zero counts draw
                    // only the end pieces.
                    int count1 = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    if (leftPad > 0) {
                        count1 -= leftPad;
                    }
                    for (int i = 1; i < count1 + 1; ++i) {
                        graphics.drawImage(bodyImage, anchorX[2] / 2 - 2 + 2 + i * (bodyImage.getWidth() / 2 + 1), anchorY[1] + (anchorY[2] - anchorY[1]) / 2 + i * bodyImage.getHeight(), 3);
                    }
                    graphics.drawImage(endImage, anchorX[2] / 2 - 2 + 3 + (count1 + 1) * (bodyImage.getWidth() / 2 + 1), anchorY[1] + (anchorY[2] - anchorY[1]) / 2 + (count1 + 1) * bodyImage.getHeight(), 3);

                    graphics.drawImage(imgA, anchorX[2] / 2, anchorY[1] / 2, 3);
                    int count2 = 100 * (anchorY[3] + anchorY[2] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    if (markerB > 0) {
                        count2 -= markerB;
                    }
                    for (int j = 1; j < count2 + 1; ++j) {
                        graphics.drawImage(bodyImage, anchorX[2] / 2 + j * (bodyImage.getWidth() / 2 + 1), anchorY[1] / 2 + j * bodyImage.getHeight(), 3);
                    }
                    graphics.drawImage(endImage, anchorX[2] / 2 + 1 + (count2 + 1) * (bodyImage.getWidth() / 2 + 1), anchorY[1] / 2 + (count2 + 1) * bodyImage.getHeight(), 3);

                    graphics.drawImage(imgA, anchorX[1] + (anchorX[2] - anchorX[1]) / 2, anchorY[1] / 2 + 2, 3);
                    int count3 = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    if (markerC > 0) {
                        count3 -= markerC;
                    }
                    for (int k = 1; k < count3 + 1; ++k) {
                        graphics.drawImage(bodyImage, anchorX[1] + (anchorX[2] - anchorX[1]) / 2 + k * (bodyImage.getWidth() / 2 + 1), anchorY[1] / 2 + 2 - 2 + k * bodyImage.getHeight(), 3);
                    }
                    graphics.drawImage(endImage, anchorX[1] + (anchorX[2] - anchorX[1]) / 2 + 1 + (count3 + 1) * (bodyImage.getWidth() / 2 + 1), anchorY[1] / 2 + 2 - 2 + (count3 + 1) * bodyImage.getHeight(), 3);
                }
                if (currentStage != null
                        && aimVisible
                        && !defeated) {
                    final int jitterX = GameMenuScreen.randomInRange(-2, 2),
                            jitterY = GameMenuScreen.randomInRange(-2, 2);
                    if (currentStage.offset == 4914) {
                        drawFlame(graphics, currentStage.getScreenX() + bounds[2] / 2 + jitterX,
                                currentStage.getScreenY() - bounds[3] * 3 / 8 + jitterY, penaltyColor, 0xfa,
                                currentStage.scale * bounds[3] / 2);
                    } else {
                        drawFlame(graphics, currentStage.getScreenX() - bounds[2] / 2 + jitterX,
                                currentStage.getScreenY() + bounds[3] * 3 / 8 + jitterY, penaltyColor, 0xfa,
                                currentStage.scale * bounds[3] / 2);
                    }
                }
                break;
            }
        }
        return true;
    }

	/**
	 * Draws each shown slot relative to the stage's screen position. Slot screen coordinates are
	 * in hundredths of a pixel, hence /100.
	 */
	public static final void paintSlots(final Graphics graphics) {
        for (int i = 0; i < activeCount; ++i) {
            if (slotActive[i]) {
                drawParticles(graphics, slotScreenX(i) / 100 + slotOffsetX[i],
                        slotScreenY(i) / 100 + slotOffsetY[i], slotKinds[i],
                        currentStage.getScreenX(), currentStage.getScreenY(), i);
                drawBall(graphics, currentStage.getScreenX() + slotScreenX(i) / 100 + slotOffsetX[i],
                        currentStage.getScreenY() + slotScreenY(i) / 100 + slotOffsetY[i],
                        slotKinds[i], slotLane[i]);
            }
        }
    }
}
