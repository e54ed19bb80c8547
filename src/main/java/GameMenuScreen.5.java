import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends LevelScript {

    // Menu screen IDs
    private static final int STATE_INIT                  = 0;
    private static final int STATE_LOADING               = 1;
    private static final int STATE_BLOCKED               = 2;
    private static final int STATE_PAUSED                = 3;
    private static final int STATE_INTRO_LOGO            = 100;
    private static final int STATE_INTRO_TEXT            = 101;
    private static final int STATE_INTRO_LOGO2           = 102;
    private static final int STATE_INTRO_TEXT2           = 103;
    private static final int STATE_MAIN_MENU             = 104;
    private static final int STATE_REGISTRATION          = 105;
    private static final int STATE_LOAD_ASSETS           = 106;
    private static final int STATE_PAUSE_MENU            = 107;
    private static final int STATE_GAME_OVER             = 108;

    private static final int MAX_ACTORS     = 35;

    public static int stage;
    public static int lastEvent;
    public static int frameCount;
    public static int drawMode;
    public static int barHeight;
    public static int menuIndex;
    public static int menuOffset;
    public static int scrollOffset;
    public static boolean barVisible;
    public static int baseHeight2 = 212;
    public static int endRed = 12;
    public static int endGreen = 44;
    public static int endBlue = 48;
    public static int currentTrack = -1;
    public static long pendingDelay;
    public static int pendingIndex = -1;
    public static long elapsedTime2;
    public static int[] clipBounds = { 0, 0, 240, 320 };
    public static int[] workBuffer = new int[3200];
    public static int layerIndex;
    public static int[] barColors;
    public static boolean flashOn;
    public static Image[] frameImages;
    public static Image backgroundImage;
    public static boolean blinkFlag;
    public static boolean isPaused;
    public static int screenKind;
    public static long animTimer2;
    public static int flagBits;
    public static boolean soundEnabled;
    public static int screenId = STATE_INIT;
    public static int prevScreenId;
    public static boolean autoAdvance;
    public static boolean pendingScreenChange;
    public static boolean switchRequested;
    public static int[] colorTable;
    public static int levelSelect = -1;
    public static int coinCount;
    public static boolean dirty;
    public static byte currentLevel;
    public static boolean exitRequested;
    public static int menuAt = 0;
    public static boolean gamePaused = false;
    public static long hudTimer;
    public static boolean inputLocked = false;
    public static boolean bonusUnlocked = false;
    public static boolean fullVersion = false;
    public static boolean premiumUnlocked = false;
    public static int checkpointB = -1;
    public static boolean hasSaveFile = false;
    public static int bonusCount2 = 0;
    public static long sceneTimer;
    public static boolean transitioning = false;
    public static boolean loadFromSave = false;
    public static ShapeAnimation[] spriteList;
    public static boolean[] spriteVisible;
    public static byte[] spriteKinds;
    public static boolean[] spriteActive;
    public static boolean[] spriteFlag;
    public static ShapeAnimation animation = null;
    public static boolean loadingLevel = false;
    public static boolean levelReloading = false;
    public static boolean resetting = false;
    public static Actor[] effectList;
    public static byte[] effectLayer;
    public static boolean pendingReset;
    public static long comboTimer;
    public static byte savedLevel;
    public static long stateTimer;
    public static int[] scoreTable;
    public static int[] bonusTable;

    /**
     * Advances the screen state machine by one frame; elapsed is the milliseconds since the
     * previous call. Does nothing at all while gamePaused is set, so timers and blink toggles
     * freeze with it.
     */
    private static void updateState(long elapsed) {
        if (gamePaused) {
            return;
        }

        // Values 1 and 3 of Engine.pendingFlags set fullVersion, and so does any value whose bits
        // above bit 0 equal 1 (2 or 3). fullVersion is only ever set to true here, never cleared.
        if (Engine.pendingFlags == 1 || Engine.pendingFlags == 3) {
            fullVersion = true;
        }

        if (Engine.pendingFlags >> 1 == 1) {
            fullVersion = true;
        }
        
        // A pending reset zeroes this frame's elapsed time so the frame after a reset advances no
        // timer.
        if (pendingReset) {
            pendingReset = false;
            elapsed = 0;
        }
        
        // While a screen change is pending, nothing below runs, including the state switch and the
        // blink timer.
        if (pendingScreenChange) {
            return;
        }
        
        // On a requested switch, a deferred track resumes unless the pause menu is showing. Its
        // saved position moves back into pendingDelay, and elapsed is zeroed so the switch frame
        // advances no timers.
        if (switchRequested == true) {
            if (pendingIndex != -1 && screenId != STATE_PAUSE_MENU) {
                playTrackIndex(pendingIndex, true);
                pendingDelay = elapsedTime2;
                pendingIndex = -1;
                elapsedTime2 = 0;
            }
            switchRequested = false;
            elapsed = 0;
        }

        // The case order matters: STATE_REGISTRATION falls through into default, which sets
        // STATE_MAIN_MENU, and STATE_GAME_OVER falls through into STATE_PAUSE_MENU. Any unknown id
        // also lands on the main menu.
        switch (screenId) {
            case STATE_INIT:
                prevScreenId = screenId;
                screenId = STATE_INTRO_LOGO;
                LevelScript.scriptMode = -1;
                initIntro();
                Engine.inputHeld = true;
                break;
            case STATE_LOADING:
                // Play time only counts while a sequence of a type other than 0 is set;
                // sequenceType is -1 when idle, so idle time counts too.
                if (LevelScript.sequenceType != 0) {
                    LevelScript.playTime += elapsed;
                }
                updateMusicTimer(elapsed);
                levelReloading = false;
                // Checking for a pending event can itself pause the game. In that case the whole
                // in-level update is skipped for this frame.
                if (!hasPendingEvent()) {
                    // With no sequence running and a non-empty queue, the idle countdown runs
                    // unless frozen. Sequence 0 starts once it reaches zero or below.
                    if (LevelScript.sequenceActive == false && LevelScript.queueLength > 0) {
                        if (LevelScript.timerFrozen == false) {
                            if (LevelScript.idleTimer > 0) {
                                LevelScript.idleTimer -= elapsed;
                            }
                            if (LevelScript.idleTimer <= 0) {
                                LevelScript.startSequence(0);
                            }
                        }
                    }
                    // Sequence phases: step 0 saves the key mask and repeat, step 1 runs the fade
                    // and the sequence body, step 2 restores input and chains the next sequence.
                    // The trailing break leaves the in-level update for the rest of the frame, so
                    // world, effects and blink wait until the sequence ends.
                    if (LevelScript.sequenceActive == true) {
                        switch (LevelScript.sequenceStep) {
                        case 0:
                            LevelScript.savedKeyMask = Engine.getKeyMask();
                            LevelScript.savedKeyRepeat = Engine.keyRepeat;
                            LevelScript.sequenceStep = 1;
                            break;
                        case 1:
                            // Type 0 has no transition and jumps fadeStep straight to 3. Other
                            // types fade out (steps 0 to 2), run their body, then fade back in
                            // from step 4 to step 5.
                            if (LevelScript.sequenceType == 0) {
                                LevelScript.fadeStep = 3;
                            } else {
                                switch (LevelScript.fadeStep) {
                                case 0:
                                    LevelScript.fadeStep = 1;
                                    Scene.prepareFade();
                                    Scene.fadeLevel = 0;
                                    LevelScript.beginFadeOut(0);
                                    LevelScript.startColorFade(0, 1000, Scene.colorR, Scene.colorG, Scene.colorB, Scene.shadeR, Scene.shadeG, Scene.shadeB, 0, 0, 0, 0, 0, 0);
                                    LevelScript.startSlide(240, 1500, 100, false, true);
                                    break;
                                case 1:
                                    // Step 1 holds until both the slide and the colour fade report
                                    // done, then moves to step 2, where the type-specific body
                                    // takes over.
                                    if (LevelScript.slideRunning == true) {
                                        Scene.updateSlide(elapsed, LevelScript.slideTarget, LevelScript.slideSpeed);
                                    }
                                    if (LevelScript.fadeRunning == true) {
                                        Scene.updateFade(elapsed, LevelScript.effectLength, LevelScript.easing);
                                    }
                                    if (LevelScript.fadeRunning == false && LevelScript.slideRunning == false) {
                                        LevelScript.fadeStep = 2;
                                    }
                                    break;
                                case 4:
                                    LevelScript.fadeStep = 5;
                                    LevelScript.beginFadeIn(0);
                                    LevelScript.startColorFade(0, 1000, 0, 0, 0, 0, 0, 0, Scene.colorR, Scene.colorG, Scene.colorB, Scene.shadeR, Scene.shadeG, Scene.shadeB);
                                    LevelScript.startSlide(240, 1500, 100, true, true);
                                    break;
                                case 5:
                                    if (LevelScript.slideRunning == true) {
                                        Scene.updateSlide(elapsed, LevelScript.slideTarget, LevelScript.slideSpeed);
                                    }
                                    if (LevelScript.fadeRunning == true) {
                                        Scene.updateFade(elapsed, LevelScript.effectLength, LevelScript.easing);
                                    }
                                    if (LevelScript.fadeRunning == false && LevelScript.slideRunning == false) {
                                        LevelScript.fadeStep = 0;
                                        LevelScript.sequenceStep = 2;
                                    }
                                    break;
                                }
                            }
                            // Type-specific body. Types 2 and 3 start their content once fadeStep
                            // reaches 2; type 0 runs the queue directly.
                            switch (LevelScript.sequenceType) {
                            case 0:
                                // A sequenceTimer of -1 marks a queue not yet started. resetGame
                                // sets it back to -1.
                                if (LevelScript.sequenceTimer == -1) {
                                    LevelScript.sequenceTimer = 0;
                                    LevelScript.startQueue();
                                } else {
                                    LevelScript.updateQueue(elapsed);
                                }
                                if (LevelScript.queueLength == 0) {
                                    LevelScript.queueIndex = 0;
                                    LevelScript.sequenceStep = 2;
                                }
                                break;
                            case 2:
                                switch (LevelScript.fadeStep) {
                                case 2:
                                    LevelScript.fadeStep = 3;
                                    LevelScript.setFadeColors(0, 0, 0, 255, 255, 255);
                                    // The viewport offset of -40 centres a 320-wide animation on
                                    // the 240-wide screen.
                                    LevelScript.loadAnimation("/a61", true, 0);
                                    spriteList[0].setViewport(-40, 0, 320, 320);
                                    spriteList[0].getBounds(Scene.bounds);
                                    // animationCenter is half of bounds[1]; for example, a
                                    // bounds[1] of 320 gives 160.
                                    LevelScript.animationCenter = Scene.bounds[1] >> 1;
                                    LevelScript.endingStep = 0;
                                    break;
                                case 3:
                                    // endingStep cases fall through on purpose. When the animation
                                    // ends in the same frame, the 2000 ms hold starts counting at
                                    // once, and once the hold passes, step 2 runs in that same
                                    // frame and sets step 4. finishSequence is then called on the
                                    // following frame.
                                    switch (LevelScript.endingStep) {
                                    case 0:
                                        spriteList[0].advance(elapsed);
                                        if (spriteList[0].playing == false) {
                                            Scene.clock = 0;
                                            LevelScript.endingStep = 1;
                                        }
                                    case 1:
                                        Scene.clock += elapsed;
                                        if (Scene.clock >= 2000) {
                                            LevelScript.endingStep = 2;
                                        } else {
                                            break;
                                        }
                                    case 2:
                                        LevelScript.endingStep = 4;
                                        break;
                                    case 4:
                                        LevelScript.finishSequence();
                                        break;
                                    default:
                                        break;
                                    }
                                // This default comes after fadeStep case 3, which has no break, so
                                // it exists only to end that fall-through.
                                default:
                                    break;
                                }
                                break;
                            case 3:
                                switch (LevelScript.fadeStep) {
                                case 2:
                                    LevelScript.fadeStep = 3;
                                    LevelScript.setFadeColors(0, 0, 0, 255, 255, 255);
                                    LevelScript.showMessage(2000, 157);
                                    break;
                                case 3:
                                    stateTimer += elapsed;
                                    // Type 3 shows message 157 for 2000 ms, but the sequence
                                    // finishes after stepDuration, measured on stateTimer. That is
                                    // the same timer updateByMode mode 0 uses.
                                    if (stateTimer >= LevelScript.stepDuration) {
                                        stateTimer = 0;
                                        LevelScript.finishSequence();
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        case 2:
                            Engine.setKeyMask(LevelScript.savedKeyMask);
                            Engine.setKeyRepeat(LevelScript.savedKeyRepeat);
                            LevelScript.sequenceActive = false;
                            LevelScript.sequenceStep = 0;
                            LevelScript.sequenceType = -1;
                            LevelScript.fadeStep = 0;
                            // A chained sequence takes priority; advancePending is then left set
                            // and is only handled after the chained sequence ends.
                            if (LevelScript.nextSequence != -1) {
                                LevelScript.startSequence(LevelScript.nextSequence);
                                LevelScript.nextSequence = -1;
                                break;
                            }
                            if (LevelScript.advancePending != false) {
                                LevelScript.advancePending = false;
                                LevelScript.nextStep();
                            }
                            break;
                        }
                        break;
                    }
                    updateEffectsTimers(elapsed);
                    if (LevelScript.delayActive != false) {
                        LevelScript.delayElapsed += elapsed;
                        if (LevelScript.delayElapsed >= LevelScript.delayLength) {
                            LevelScript.delayActive = false;
                            LevelScript.changeMode(LevelScript.delayedMode, LevelScript.delayedParam);
                        }
                    }
                    updateCombo(elapsed);
                    World.update(elapsed);
                    // Refill countdowns are skipped on screen kind 3.
                    if (screenKind != 3) {
                        updateCountdowns(elapsed);
                    }
                    updateByMode(LevelScript.scriptMode, elapsed);
                    switch (LevelScript.actorMode) {
                    case 1:
                        updateEffects(elapsed);
                        break;
                    case 3:
                        updateEffects(elapsed);
                        // In actor mode 3, the script waits until the focus actor is idle.
                        // focusActor must be a valid index into effectList, and that slot must be
                        // non-null.
                        if (effectList[LevelScript.focusActor].isBusy() == false && LevelScript.waitForActor != false) {
                            LevelScript.actorDone();
                        }
                        break;
                    }
                    updateBlink(elapsed);
                }
                break;
            case STATE_BLOCKED:
                // Blocked is a terminal state that only shows BlockScreen; nothing here leaves it.
                BlockScreen.show();
                break;
            case STATE_PAUSED:
                updateMusicTimer(elapsed);
                updateSprites(elapsed);
                updateMenu(elapsed);
                updateEffectsTimers(elapsed);
                updateByMode(LevelScript.scriptMode, elapsed);
                break;
            case STATE_INTRO_LOGO:
                // Each intro splash is followed by a transition state that moves on to the next
                // splash, and the last one leads into asset loading.
                showSplash("/v.png", STATE_INTRO_TEXT);
                break;
            case STATE_INTRO_TEXT:
                updateTransition(elapsed, STATE_INTRO_LOGO2);
                break;
            case STATE_INTRO_LOGO2:
                showSplash("/d.png", STATE_INTRO_TEXT2);
                break;
            case STATE_INTRO_TEXT2:
                updateTransition(elapsed, STATE_LOAD_ASSETS);
                break;
            case STATE_MAIN_MENU:
                // Loading screen pattern: enterLoadingScreen, work interleaved with
                // updateAnimation(100) to advance the loading animation, then restoreScreen. The
                // screen then switches to STATE_GAME_OVER, which is the menu state run by
                // updateMenu.
                enterLoadingScreen();
                LevelScript.scriptMode = -1;
                LevelScript.selection = -1;
                barVisible = false;
                LevelScript.round = 1;
                LevelScript.playTime = 0;
                updateAnimation(100);
                // 375 is the coin cap that updateCombo also enforces.
                coinCount = 375;
                updateAnimation(100);
                // On stage 3, packs 6 and 8 are not reloaded here.
                if (stage != 3) {
                    Engine.loadPack(6);
                    updateAnimation(100);
                    Engine.loadPack(8);
                }
                updateAnimation(100);
                Engine.beginLoad();
                updateAnimation(100);
                Scene.resetStats();
                updateAnimation(100);
                // Scene limits are set per slot, 0 to 3, before applyLimits commits them. Slot 3
                // is only given its limit after slot 0 is selected.
                Scene.setLimit(0, 999);
                updateAnimation(100);
                Scene.setEnabled(0, true);
                Scene.setLimit(2, 64);
                Scene.setEnabled(2, true);
                Scene.setLimit(1, 80);
                Scene.setEnabled(1, true);
                updateAnimation(100);
                Scene.selectSlot(0);
                updateAnimation(100);
                Scene.setLimit(3, 50);
                Scene.applyLimits();
                Engine.endLoad();
                LevelScript.pauseState = 0;
                updateAnimation(100);
                inputLocked = false;
                queueTimeoutTrack();
                updateAnimation(100);
                selectItem(0);
                updateAnimation(100);
                restoreScreen();
                screenId = STATE_GAME_OVER;
                break;
            case STATE_REGISTRATION:
                enterLoadingScreen();
                bonusCount2 = 0;
                updateAnimation(100);
                applyTableA();
                updateAnimation(100);
                LevelScript.pauseState = 0;
                stopAllMusic();
                clearState();
                restoreScreen();
            // STATE_REGISTRATION reaches this line by fall-through after its loading work, so it
            // always continues into the main-menu setup on the next frame.
            default:
                screenId = STATE_MAIN_MENU;
                break;
            case STATE_LOAD_ASSETS:
                enterLoadingScreen();
                updateAnimation(100);
                loadAssets();
                updateAnimation(100);
                applyTableA();
                updateAnimation(100);
                LevelScript.pauseState = 0;
                clearState();
                updateAnimation(100);
                loadSettings();
                updateAnimation(100);
                // The saved-game check has to run after loadSettings.
                autoAdvance = hasSavedGame();
                updateAnimation(100);
                levelSelect = 0;
                Engine.selectVariant(levelSelect);
                updateAnimation(100);
                Engine.loadPack(6);
                updateAnimation(100);
                Engine.loadPack(8);
                updateAnimation(100);
                initTracks();
                updateAnimation(100);
                // hasSaveFile is set to true unconditionally, whatever hasSavedGame returned.
                hasSaveFile = true;
                selectItem(3);
                updateAnimation(100);
                restoreScreen();
                screenId = STATE_GAME_OVER;
                // Input stays held from STATE_INIT until asset loading finishes.
                Engine.inputHeld = false;
                break;
            case STATE_GAME_OVER:
                updateMusicTimer(elapsed);
            case STATE_PAUSE_MENU:
                updateMenu(elapsed);
                break;
        }

        // The blink toggles every 250 ms for the current screen kind. Time beyond 250 is dropped
        // rather than carried over: an elapsed of 300 resets the timer to 0, not 50.
        animTimer2 += elapsed;
        if (animTimer2 > 250) {
            animTimer2 = 0;
            switch (screenKind) {
            case 1:
                LevelScript.cursorBlink = !LevelScript.cursorBlink;
                return;
            case 2:
                LevelScript.promptBlink = !LevelScript.promptBlink;
                return;
            case 3:
                LevelScript.hintBlink = !LevelScript.hintBlink;
                return;
            }
        }
    }

    /**
     * Sets or clears bit index of flagBits. index must be 0 to 31, because Java masks the shift
     * count, so 32 would act on bit 0.
     */
    public static final void setBit(int index, boolean value) {
        flagBits = value ? flagBits | (1 << index) : flagBits & ~(1 << index);
    }

    /**
     * Reads bit index of flagBits; the same 0 to 31 range applies.
     */
    private static boolean isBitSet(int index) {
        if ((1 & flagBits >> index) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Slots 0 and 3 regain one level each when both the level and the frame id are 0. Slot 0
     * refills every 1500 ms and slot 3 every 2500 ms.
     */
    private static void updateCountdowns(long elapsed) {
        if (Scene.levels[0] == 0 && Scene.frameIds[0] == 0) {
            Scene.refillTimer += elapsed;
            if (Scene.refillTimer >= 1500) {
                // Subtracting keeps the leftover time, so with 1600 ms accumulated, 100 ms carries
                // into the next period. Because each slot only refills while its level is 0, it
                // rises by at most one level per frame.
                Scene.refillTimer -= 1500;
                Scene.levels[0]++;
            }
        }
        if (Scene.levels[3] == 0 && Scene.frameIds[3] == 0) {
            Scene.slowRefillTimer += elapsed;
            if (Scene.slowRefillTimer >= 2500) {
                Scene.slowRefillTimer -= 2500;
                Scene.levels[3]++;
            }
        }
    }

    /**
     * Outside modes 11, 15, 16 and 22, one coin is added every 3000 ms, capped at 375. The time
     * beyond 3000 is dropped.
     */
    private static void updateCombo(long elapsed) {
        switch (LevelScript.scriptMode) {
        case 11:
        case 15:
        case 16:
        case 22:
            return;
        default:
            comboTimer += elapsed;
            if (comboTimer > 3000) {
                comboTimer = 0;
                coinCount++;
                if (coinCount > 375) {
                    coinCount = 375;
                }
            }
            return;
        }
    }

    /**
     * Ends the game once the budget reaches zero or below.
     */
    public static final void checkCooldown() {
        if (Scene.budget <= 0) {
            LevelScript.endGame(true);
        }
    }

    /**
     * Per-frame work for the current script mode. Modes 0 and 23 advance the script after
     * stepDuration, each on its own timer; unknown modes do nothing.
     */
    private static void updateByMode(int modeIndex, long elapsed) {
        switch (modeIndex) {
        case 0:
            stateTimer += elapsed;
            if (stateTimer >= LevelScript.stepDuration) {
                LevelScript.nextStep();
                stateTimer = 0;
                return;
            }
            break;
        case 1:
            LevelScript.updateDialog(elapsed);
            return;
        case 2:
            LevelScript.updateChoice(elapsed, LevelScript.stepDuration);
            return;
        case 3:
            Scene.updateText(elapsed, LevelScript.stepDuration, LevelScript.textSpeed);
            return;
        case 4:
            Scene.updateShake(elapsed);
            return;
        case 5:
            Scene.updateFlash(elapsed);
            return;
        case 6:
            Scene.updateRain(elapsed);
            return;
        case 7:
            Scene.updateScroll(elapsed, LevelScript.scrollTarget);
            return;
        case 15:
            LevelScript.updateWait(elapsed);
            return;
        case 23:
            Scene.clock += elapsed;
            if (Scene.clock >= LevelScript.stepDuration) {
                LevelScript.nextStep();
                Scene.clock = 0;
                return;
            }
            break;
        case 30:
            // Text state 3 closes the box and advances the script instead of updating it.
            if (Scene.textState == 3) {
                Scene.closeText();
                LevelScript.nextStep();
                return;
            }
            Scene.updateTextBox(elapsed);
            return;
        default:
            break;
        }
    }

    /**
     * Stops every running script state and effect. resetting stays true for the whole call.
     */
    public static final void resetGame() {
        resetting = true;
        LevelScript.clearQueue();
        LevelScript.sequenceTimer = -1;
        LevelScript.lineIndex = 0;
        LevelScript.queueIndex = 0;
        LevelScript.queueLength = 0;
        LevelScript.timerFrozen = false;
        Scene.hitFlags = null;
        LevelScript.sequenceActive = false;
        LevelScript.advancePending = false;
        LevelScript.sequenceStep = 0;
        LevelScript.nextSequence = -1;
        LevelScript.sequenceType = -1;
        LevelScript.fadeStep = 0;
        LevelScript.endingStep = 0;
        screenKind = 0;
        // Unwinds the mode stack from the top, down to stackTop -1, stopping the effect each
        // stacked mode owns.
        while (LevelScript.stackTop >= 0) {
            switch (LevelScript.modeStack[LevelScript.stackTop]) {
            case 4:
                Scene.stopShake();
                break;
            case 5:
                Scene.stopFlash();
                break;
            case 6:
                Scene.stopRain();
                break;
            case 7:
                Scene.stopScroll();
                Scene.resetScroll();
                break;
            case 15:
                LevelScript.stopWait();
                break;
            }
            LevelScript.stackTop--;
        }
        if (LevelScript.slideRunning != false) {
            Scene.stopSlide();
        }
        if (LevelScript.panRunning != false) {
            Scene.stopPan();
        }
        if (LevelScript.zoomRunning != false) {
            Scene.stopZoom();
        }
        if (LevelScript.moveRunning != false) {
            Scene.stopMove();
        }
        if (LevelScript.fadeRunning != false) {
            Scene.stopFade();
        }
        if (LevelScript.quakeRunning) {
            LevelScript.stopQuake();
        }
        if (LevelScript.tintRunning != false) {
            Scene.stopTint();
        }
        if (Scene.glowRunning != false) {
            Scene.stopGlow();
        }
        if (LevelScript.mixRunning != false) {
            Scene.stopMix();
            LevelScript.mixRunning = false;
        }
        if (LevelScript.swirlRunning) {
            Scene.stopSwirl(true);
            LevelScript.swirlRunning = false;
        }
        if (LevelScript.rippleRunning) {
            Scene.stopRipple();
        }
        // This line is the last one while the resetting flag is set.
        LevelScript.setLayers(false, false, false, false);
        resetting = false;
    }

    /**
     * Unloads the level and state, resets the script, sets budget 600 and coins 375, then goes to
     * registration. From there the update falls through to the main menu.
     */
    public static final void startNewGame() {
        enterLoadingScreen();
        unloadLevel();
        updateAnimation(100);
        unloadState();
        updateAnimation(100);
        resetGame();
        updateAnimation(100);
        restoreScreen();
        enterLoadingScreen();
        updateAnimation(100);
        Engine.unloadPack(7);
        updateAnimation(100);
        Scene.budget = 600;
        coinCount = 375;
        pendingIndex = -1;
        restoreScreen();
        screenId = STATE_REGISTRATION;
    }

    /**
     * Opens the menu at index and switches the script to mode 22, a mode in which coins do not
     * accrue.
     */
    private static void setMenuAt(int index) {
        menuAt = index;
        Scene.prepareMenu();
        LevelScript.changeMode(22, 0);
    }

    /**
     * Unlocks both full and premium. Bonus is only unlocked at menu index 0, and the settings are
     * saved afterwards.
     */
    public static final void onResumeRequest() {
        fullVersion = true;
        premiumUnlocked = true;
        if (menuAt == 0 && bonusUnlocked == false) {
            bonusUnlocked = true;
        }
        saveSettings();
    }

    public static final void startLevel(int level) {
        loadLevel(level, false);
    }

    /**
     * Level -1 loads pack 5; any other level n loads pack n+1. While loadingLevel is set (a
     * reload), beginLevel and marking dirty are skipped.
     */
    public static final void loadLevel(int level, boolean bonusFlag) {
        Scene.result2 = 1;
        if (!loadingLevel) {
            Scene.beginLevel();
        }
        Engine.loadPack(level == -1 ? 5 : 1 + level);
        currentLevel = (byte)level;
        if (!loadingLevel) {
            dirty = true;
        }
        Scene.refillTimer = 0;
        Scene.slowRefillTimer = 0;
        if (bonusFlag == true) {
            LevelScript.firstVisit = false;
        }
        World.load();
        Scene.loadLevelData();
        // A missing image is ignored, and the old reference is kept. That reference is null after
        // unloadLevel.
        try {
            Scene.imageNormal = Image.createImage("/c8.png");
            Scene.imageAlt = Image.createImage("/c9.png");
        } catch (Exception exc) { }
        Scene.fadeLevel = 0;
        LevelScript.delayActive = false;
        World.active = false;
        Scene.autoHint = false;
        isPaused = false;
    }

    /**
     * Pack choice here mirrors loadLevel. Level -1 also clears flagBits and, when a checkpoint is
     * set, picks phase 1 if its segment flag is 124 and phase 0 otherwise.
     */
    public static final void unloadLevel() {
        if (currentLevel == -1) {
            Engine.unloadPack(5);
            flagBits = 0;
            if (checkpointB != -1) {
                if (segmentFlags[checkpointB] == 124) {
                    Scene.phaseIndex = 1;
                    Scene.setPhase(1);
                } else {
                    Scene.phaseIndex = 0;
                    Scene.setPhase(0);
                }
            }
        } else {
            Engine.unloadPack(1 + currentLevel);
        }
        World.unload();
        Scene.unloadLevelData();
        Scene.imageNormal = null;
        Scene.imageAlt = null;
        clearSprites();
        for (int i = 0; i < spriteList.length; i++) {
            spriteList[i].reset();
        }
    }

    /**
     * Reloads the current level. Without loadFromSave it restarts in STATE_LOADING; with it, the
     * level is loaded as a bonus and the game enters STATE_PAUSED.
     */
    private static void restartLevel() {
        enterLoadingScreen();
        levelReloading = true;
        unloadLevel();
        if (LevelScript.pauseState == 1) {
            resetGame();
        }
        updateAnimation(100);
        unloadState();
        updateAnimation(100);
        loadGame();
        if (currentTrack != -1) {
            // A track is deferred rather than played while a screen change is pending; the switch
            // handling in updateState resumes it.
            if (!pendingScreenChange) {
                playTrackIndex(currentTrack, true);
            } else {
                pendingIndex = currentTrack;
                elapsedTime2 = pendingDelay;
            }
        }
        updateAnimation(100);
        if (loadFromSave == false) {
            loadingLevel = true;
            startLevel(currentLevel);
            loadingLevel = false;
            updateAnimation(100);
            Engine.loadPack(7);
            updateAnimation(100);
            Engine.loadPack(9);
            updateAnimation(100);
            restoreScreen();
            LevelScript.pauseState = -1;
            screenId = STATE_LOADING;
            LevelScript.scriptMode = -1;
            inputLocked = false;
            LevelScript.setFadeColors(255, 255, 255, 0, 0, 0);
        } else {
            screenId = STATE_PAUSED;
            LevelScript.pauseState = 2;
            enterLoadingScreen();
            updateAnimation(100);
            loadLevel(currentLevel, true);
            resetPendingDelay();
            updateAnimation(100);
            Engine.loadPack(10);
            updateAnimation(100);
            applyTableB();
            updateAnimation(100);
            clearState();
            updateAnimation(100);
            Engine.loadPack(7);
            updateAnimation(100);
            Engine.loadPack(9);
            updateAnimation(100);
            restoreScreen();
        }
        LevelScript.onLevelStart();
    }
   
    /**
     * Key 32768 in the ready list pauses the game, and the scan stops at the first match.
     */
    private static boolean hasPendingEvent() {
        for (int index = 0; index < Engine.readyCount; index++) {
            switch (Engine.readyKeys[index]) {
            case 32768:
                pauseGame();
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Saves the screen, music position and input settings, then opens the pause menu (item 10)
     * behind a dimmed overlay. resumeFromPause restores these in reverse.
     */
    private static void pauseGame() {
        prevScreenId = screenId;
        pendingIndex = currentTrack;
        elapsedTime2 = pendingDelay;
        stopAllMusic();
        colorTable = Engine.getKeyMask();
        savedLevel = Engine.keyRepeat;
        LevelScript.pauseState = 1;
        applyTableA();
        clearState();
        selectItem(10);
        screenId = STATE_PAUSE_MENU;
        LevelScript.openOverlay(2, clampColor(Scene.colorR), clampColor(Scene.colorG), clampColor(Scene.colorB), 150, 150, 150);
    }

    // Shifts a color channel by 50 towards the middle and clamps it to 0..255
    private static int clampColor(int value) {
        int result;
        if ((result = value > 125 ? value - 50 : value + 50) > 255) {
            result = 255;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    private static void resumeFromPause() {
        // Bit 4 of inputFlags is cleared while state is restored and set again at the end.
        Engine.inputFlags &= ~4;
        unloadState();
        barVisible = false;
        Engine.setKeyMask(colorTable);
        Engine.setKeyRepeat(savedLevel);
        LevelScript.beginFadeIn(2);
        screenId = prevScreenId;
        if (pendingIndex != -1) {
            playTrackIndex(pendingIndex, true);
            pendingDelay = elapsedTime2;
        }
        pendingIndex = -1;
        Engine.inputFlags |= 4;
        afterResume();
    }

    /**
     * Like pauseGame but without saving music or key settings, and it opens item 20 in save mode.
     */
    public static final void enterSaveMode() {
        prevScreenId = screenId;
        LevelScript.pauseState = 1;
        Engine.inputHeld = true;
        LevelScript.saveMode = true;
        clearState();
        selectItem(20);
        screenId = STATE_PAUSE_MENU;
        LevelScript.openOverlay(2, clampColor(Scene.colorR), clampColor(Scene.colorG), clampColor(Scene.colorB), 150, 150, 150);
    }

    private static void leaveSaveMode() {
        unloadState();
        barVisible = false;
        Engine.inputHeld = false;
        LevelScript.saveMode = false;
        colorTable = null;
        // Fades back in only when returning to STATE_LOADING (id 1). colorTable was cleared above,
        // and resumeFromPause also uses colorTable for the key mask.
        if (prevScreenId == 1) {
            LevelScript.beginFadeIn(2);
        }
        screenId = prevScreenId;
        if (LevelScript.advancePending != false) {
            LevelScript.advancePending = false;
            LevelScript.nextStep();
        }
    }

    private static void setSoundEnabled(boolean state) {
        soundEnabled = state;
        LevelScript.nextStep();
    }

    /**
     * Advances every running effect. A zero elapsed skips all of them.
     */
    private static void updateEffectsTimers(long elapsed) {
        if (elapsed != 0) {
            if (LevelScript.tintRunning != false) {
                Scene.updateTint(elapsed, LevelScript.effectStart, LevelScript.effectLength, LevelScript.effectEnd, LevelScript.effectTarget, LevelScript.effectFlag);
            }
            if (LevelScript.panRunning != false) {
                Scene.updatePan(elapsed, LevelScript.panTarget);
            }
            if (LevelScript.zoomRunning != false) {
                Scene.updateZoom(elapsed, LevelScript.zoomTarget);
            }
            if (LevelScript.slideRunning != false) {
                Scene.updateSlide(elapsed, LevelScript.slideTarget, LevelScript.slideSpeed);
            }
            if (LevelScript.moveRunning != false) {
                Scene.updateMove(elapsed, LevelScript.moveX, LevelScript.moveY, LevelScript.easing);
            }
            if (LevelScript.quakeRunning != false) {
                Scene.updateQuake(elapsed);
            }
            if (LevelScript.mixRunning != false) {
                Scene.updateMix(elapsed, LevelScript.mixSourceX, LevelScript.mixSourceY, LevelScript.mixTargetX, LevelScript.mixTargetY, LevelScript.effectStart, LevelScript.effectLength, LevelScript.effectEnd, LevelScript.effectStartAlt, LevelScript.effectEndAlt);
            }
            if (LevelScript.swirlRunning) {
                Scene.updateSwirl(elapsed);
            }
            if (Scene.glowRunning != false) {
                Scene.updateGlow(elapsed);
            }
            if (LevelScript.fadeRunning != false) {
                Scene.updateFade(elapsed, LevelScript.effectLength, LevelScript.easing);
            }
            if (LevelScript.rippleRunning) {
                Scene.updateRipple(elapsed);
            }
        }
    }

    /**
     * Unlike clearSprites, this also resets each non-null animation.
     */
    public static final void resetSprites() {
        for (int i = 0; i < spriteList.length; i++) {
            spriteActive[i] = false;
            spriteVisible[i] = false;
            spriteKinds[i] = 0;
            spriteFlag[i] = false;
            if (spriteList[i] != null) {
                spriteList[i].reset();
            }
        }
    }

    public static final void clearSprites() {
        for (int i = 0; i < spriteList.length; i++) {
            spriteActive[i] = false;
            spriteVisible[i] = false;
            spriteKinds[i] = 0;
            spriteFlag[i] = false;
        }
    }

    public static final void updateSprites(long elapsed) {
        for (int i = 0; i < spriteActive.length; i++) {
            if (spriteActive[i] && spriteList[i] != null) {
                spriteList[i].advance(elapsed);
            }
        }
    }

    private static void updateEffects(long elapsed) {
        for (int i = 0; i < effectList.length; i++) {
            if (effectList[i] != null) {
                effectList[i].update(elapsed);
            }
        }
    }

    private static int countActiveEffects() {
        int count = 0;
        for (int i = 0; i < effectList.length; i++) {
            // && binds tighter than ||, so any slot with layer 1 counts even when null, while a
            // slot with layer 0 counts only when non-null.
            if (effectList[i] != null && effectLayer[i] == 0 || effectLayer[i] == 1) {
                count++;
            }
        }
        return count;
    }

    public static final void applyPalette(ShapeAnimation clip) {
        clip.applyViewport(clipBounds);
    }

    /**
     * Allocates MAX_ACTORS (35) slots for every sprite and effect array. Every sprite slot gets an
     * animation, but effect slots start null.
     */
    private static void initSprites() {
        spriteList = new ShapeAnimation[MAX_ACTORS];
        effectList = new Actor[MAX_ACTORS];
        effectLayer = new byte[MAX_ACTORS];
        spriteVisible = new boolean[MAX_ACTORS];
        spriteKinds = new byte[MAX_ACTORS];
        spriteActive = new boolean[MAX_ACTORS];
        spriteFlag = new boolean[MAX_ACTORS];
        for (int i = 0; i < MAX_ACTORS; i++) {
            spriteList[i] = new ShapeAnimation();
            spriteActive[i] = false;
            spriteVisible[i] = false;
            spriteKinds[i] = 0;
            spriteFlag[i] = false;
        }
    }

    public static final void clearArrays(int[][] arrays) {
        if (arrays != null) {
            for (int i = 0; i < arrays.length; i++) {
                arrays[i] = null;
            }
        }
    }

    /**
     * Maps 3 to 11 to digits 1 to 9, then 12 to 0. Value 0 gives the budget and any unlisted value
     * gives "X".
     */
    public static final String formatLabel(int value) {
        String s = "X";
        switch (value) {
        case 0:
            return "" + Scene.budget;
        case 1:
            return "*";
        case 2:
            return "#";
        case 3:
            return "1";
        case 4:
            return "2";
        case 5:
            return "3";
        case 6:
            return "4";
        case 7:
            return "5";
        case 8:
            return "6";
        case 9:
            return "7";
        case 10:
            return "8";
        case 11:
            return "9";
        case 12:
            return "0";
        case 16:
            return "\"1.3.4\"";
        default:
            return s;
        }
    }

}
